/*
 * Scores an open-sky action position that no mapped room contains, using landmarks and action
 * sites that share its coarse cell, then stores the resulting role and confidence on that cell.
 */
package com.quararen.removed.memory.place;

import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Classifies open-sky cells outside mapped rooms from nearby landmarks and action sites. */
public final class OutdoorLearning {
    private OutdoorLearning() {}

    public static void refresh(ServerLevel level, PlaceMap map, BlockPos actionPos, long now) {
        // Positions that are unloaded, under cover, or already inside a mapped room are returned
        // from without any change.
        if (!level.isLoaded(actionPos) || !level.canSeeSky(actionPos.above())
                || !map.rooms().at(level.dimension(), actionPos).isEmpty()) return;
        var origin = PlaceCell.origin(actionPos);
        // Middle of the 8×4×8 cell, used as the search centre; results that fall outside this cell
        // are still filtered out below.
        var centre = origin.offset(4, 2, 4);
        var scores = new TreeMap<String, Double>();
        // Every cell starts with this baseline score, so the map passed to RoomPurpose.decide is
        // never empty.
        scores.put("familiar_place", 1.0);
        int flowerLandmarks = 0;
        for (var landmark : map.nearby(level.dimension(), centre, 12, 128, Set.of("farm", "river", "flowers"))) {
            if (!PlaceCell.origin(landmark.pos()).equals(origin)) continue;
            if (landmark.kind().equals("farm")) scores.merge("farm", 4.0, Double::sum);
            // Farms add 4 per landmark, but rivers set a fixed 12 however many there are.
            if (landmark.kind().equals("river")) scores.put("riverside", 12.0);
            if (landmark.kind().equals("flowers")) ++flowerLandmarks;
        }
        // Three flower landmarks give garden 6; ten or more give the cap of 20.
        if (flowerLandmarks >= 3) scores.put("garden", Math.min(20.0, flowerLandmarks * 2.0));
        for (var site : map.rooms().sitesNear(level.dimension(), centre, 12)) {
            if (!PlaceCell.origin(site.pos()).equals(origin)) continue;
            site.support().forEach((role, value) -> {
                if (Set.of("farm", "garden", "mine").contains(role))
                    scores.merge(role, value, Double::sum);
            });
        }
        // Makes sure the cell exists before it is read; any survey origin already stored is kept,
        // otherwise the action position becomes the origin.
        map.ensureCell(level.dimension(), actionPos, now);
        var cell = map.cell(level.dimension(), actionPos);
        var label = RoomPurpose.decide(cell.role(), scores);
        map.classify(level.dimension(), actionPos, label.role(), label.confidence(),
                cell.surveyOrigin().isPresent() ? cell.surveyOrigin() : Optional.of(actionPos));
    }
}
