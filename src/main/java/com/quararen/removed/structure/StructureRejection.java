/*
 * Names the reasons a whole plan or a single probed site can be turned down, each paired with a
 * short readable label; the planner records them through report.reject.
 */
package com.quararen.removed.structure;

public enum StructureRejection {
    NO_PLANNABLE_REGION("no plannable region"),
    WRONG_DIMENSION("target in another dimension"),
    CHUNK_NOT_LOADED("chunk not loaded"),
    OUTSIDE_ADJACENCY_BAND("outside adjacency band"),
    Y_OUT_OF_RANGE("y out of range"),
    TOO_SHALLOW("too close to the surface"),
    LIQUID_IN_FOOTPRINT("liquid in the footprint"),
    FOOTPRINT_NOT_LOADED("footprint not loaded"),
    TOO_CLOSE_TO_PLAYER("too close to a player"),
    IN_TARGET_VIEW("in target's view"),
    UNSAFE_BLOCKS("unsafe blocks"),
    NOT_ENOUGH_SOLID("not enough solid rock"),
    NO_OPEN_MOUTH("no open mouth"),
    NO_CARVEABLE_FACE("no carveable face"),
    NOT_FLAT("ground is not flat"),
    NO_SOLID_SUPPORT("no solid support"),
    TOO_CLOSE_TO_EXISTING("too close to an existing site"),
    FLAMMABLE_NEARBY("flammable blocks nearby"),
    NO_OPEN_SKY("no open sky");

    private final String label;

    StructureRejection(String label) {
        this.label = label;
    }

    /**
     * The label is fixed per constant when the enum is declared.
     */
    public String label() {
        return label;
    }
}
