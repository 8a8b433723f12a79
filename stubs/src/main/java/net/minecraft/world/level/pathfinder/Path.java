// Stand-in for Minecraft's pathfinder Path, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.getLast();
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

    public BlockPos getNextNodePos() {
        return getNextNode().asBlockPos();
    }

    public BlockPos getTarget() {
        return target;
    }

    public boolean canReach() {
        return reached;
    }
}
