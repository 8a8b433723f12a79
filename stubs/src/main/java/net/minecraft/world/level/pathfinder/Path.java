// Stand-in for Minecraft's pathfinder Path, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;

    /**
     * Takes no target or reached flag, unlike the game's constructor.
     */
    public Path(List<Node> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public Node getNode(int index) {
        return nodes.get(index);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void setNextNodeIndex(int index) {
        nextNodeIndex = index;
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }

}
