/*
 * Finds which leaves are held up by logs, using a breadth-first search that starts from every log
 * and steps through face-adjacent leaf positions. supported.add rejects repeats, so each leaf is
 * queued once, at its shortest distance. Steps at distance 6 are not expanded, so leaves up to six
 * steps from a log are included. Logs appear in the result only if they are also in the leaf set.
 */
package com.quararen.removed.filming;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class FilmLeafSupport {
	private FilmLeafSupport() {
	}

	public static Set<BlockPos> supported(Set<BlockPos> leaves, Set<BlockPos> logs) {
		HashSet<BlockPos> supported = new HashSet<>();
		ArrayDeque<Step> queue = new ArrayDeque<>();
		logs.forEach(log -> queue.add(new Step(log, 0)));
		while (!queue.isEmpty()) {
			Step step = queue.removeFirst();
			if (step.distance() >= 6) {
				continue;
			}
			for (Direction direction : Direction.values()) {
				BlockPos next = step.pos().relative(direction);
				if (leaves.contains(next) && supported.add(next)) {
					queue.addLast(new Step(next, step.distance() + 1));
				}
			}
		}
		return supported;
	}

	private record Step(BlockPos pos, int distance) {
	}
}
