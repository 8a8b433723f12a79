/*
 * Plans and then runs a short tunnel that the body digs to get away from a viewer. plan tries
 * candidate layouts from layout and keeps the first one where every cell is carvable rock, the
 * lower row stands on a sturdy floor, no cell borders fluid or unloaded blocks, and the exit stays
 * hidden from the viewer once the cells are gone. tick is then called once per tick: it cracks and
 * removes each cell of the current section, then walks the body to that section's feet. The fields
 * section, cell, crackTick, moveTicks, walking and cracking carry this progress between calls, and
 * cancel clears any crack overlay still shown.
 */
package com.quararen.removed.entity;

import com.quararen.removed.structure.StructureSafety;
import com.quararen.removed.world.GroundSnap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.network.protocol.game.ClientboundLevelEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Withdrawal tunnel: the entity digs a 2-wide, 2-high tunnel of six sections
 * away from the viewer (three straight ahead, then three to one side, see
 * {@link #layout}), cracking and removing the blocks one by one and walking in
 * section by section.
 *
 * <p>{@link #plan} only accepts a layout made of safe, dry rock on a sturdy floor
 * whose exit stays hidden from the viewer's eye even after the cut.
 */
final class WithdrawalTunnel {
	/**
	 * About 0.35 blocks squared; the body counts as standing at a section's feet once it is this
	 * close.
	 */
	private static final double EXIT_REACHED_SQUARED = 0.12;

	/**
	 * cells lists the blocks to remove in cutting order; feet is where the body stands once they
	 * are gone.
	 */
	record Section(BlockPos feet, List<BlockPos> cells) {
	}

	private final List<Section> sections;
	/**
	 * Index of the current section; when it equals sections.size(), the tunnel is done.
	 */
	private int section;
	private int cell;
	/**
	 * Ticks spent cracking the current cell, reset to 0 when the cell breaks.
	 */
	private int crackTick;
	/**
	 * Ticks spent walking to the current section; more than 30 ends the tunnel.
	 */
	private int moveTicks;
	private @Nullable BlockPos cracking;
	private boolean walking;

	private WithdrawalTunnel(final List<Section> sections) {
		this.sections = sections;
	}

	/**
	 * Returns null if the body is airborne or in liquid, or if none of the six inward/sideways
	 * combinations passes every check.
	 */
	static @Nullable WithdrawalTunnel plan(final HerobrinePathingEntity body, final ServerLevel level, final ServerPlayer viewer) {
		if (!body.onGround() || body.isInLiquid()) {
			return null;
		}
		final Vec3 away = body.position().subtract(viewer.position());
		// Nearest horizontal direction pointing away from the viewer; for example, away = (3, 0,
		// -5) gives NORTH.
		final Direction primary = Direction.getApproximateNearest(away.x, 0.0, away.z);
		// Candidates are tried straight away from the viewer first, then to either side, and the
		// first valid one wins.
		final Direction[] inwardChoices = {primary, primary.getClockWise(), primary.getCounterClockWise()};
		for (final Direction inward : inwardChoices) {
			final BlockPos entrance = GroundSnap.feetPos(body.getX(), body.getY(), body.getZ()).relative(inward);
			for (final Direction sideways : new Direction[]{inward.getClockWise(), inward.getCounterClockWise()}) {
				final List<Section> sections = layout(entrance, inward, sideways);
				boolean valid = true;
				final Set<BlockPos> covered = new HashSet<>();
				for (final Section slice : sections) {
					for (final BlockPos position : slice.cells()) {
						// A cell that is not safe rock, or that overlaps the body's current box,
						// rejects the whole layout.
						if (!safeRock(level, position) || body.getBoundingBox().intersects(new AABB(position))) {
							valid = false;
							break;
						}
						covered.add(position);
					}
					// Cells at entrance level must stand on a sturdy floor.
					for (final BlockPos position : slice.cells()) {
						// All feet share the entrance Y, so only the lower row needs a floor; the
						// upper row rests on carved lower cells.
						if (position.getY() == entrance.getY() && !solidFloor(level, position.below())) {
							valid = false;
						}
					}
					if (!valid) {
						break;
					}
				}
				if (valid) {
					for (final BlockPos position : covered) {
						for (final Direction face : Direction.values()) {
							final BlockPos neighbor = position.relative(face);
							if (!level.isLoaded(neighbor) || !level.getFluidState(neighbor).isEmpty()) {
								valid = false;
							}
						}
					}
					// Every sample point of a body standing at the exit must stay
					// hidden from the viewer once the tunnel is cut.
					final Vec3 exit = Vec3.atBottomCenterOf(sections.getLast().feet());
					// There are 12 sample points: three heights times four corners 0.3 out. The
					// layout fails if the viewer could see any one of them with the covered cells
					// gone.
					for (final double y : new double[]{0.1, 1.0, 1.8}) {
						for (final double x : new double[]{-0.3, 0.3}) {
							for (final double z : new double[]{-0.3, 0.3}) {
								if (!occludedAfterCut(level, viewer.getEyePosition(), exit.add(x, y, z), covered)) {
									valid = false;
								}
							}
						}
					}
					if (valid) {
						return new WithdrawalTunnel(sections);
					}
				}
			}
		}
		return null;
	}

	/** The six tunnel sections: three straight inward, then three turned sideways; each cell appears once. */
	static List<Section> layout(final BlockPos entrance, final Direction inward, final Direction sideways) {
		final List<Section> sections = new ArrayList<>();
		final Set<BlockPos> covered = new HashSet<>();
		for (int index = 0; index < 6; index++) {
			// Example with inward NORTH and sideways EAST from entrance E: the feet are E, E+1N
			// and E+2N, then E+2N+1E, E+2N+2E and E+2N+3E.
			final BlockPos feet = index < 3 ? entrance.relative(inward, index) : entrance.relative(inward, 2).relative(sideways, index - 2);
			// Straight sections widen sideways and turned sections widen back toward the viewer.
			// In the example above, section 3's two cells were already taken by sections 1 and 2,
			// so section 3 has no cells and tick walks straight through it.
			final Direction width = index < 3 ? sideways : inward.getOpposite();
			final List<BlockPos> cells = new ArrayList<>();
			for (int depth = 0; depth < 2; depth++) {
				// Within each column, the upper block comes before the lower one.
				for (int height = 1; height >= 0; height--) {
					final BlockPos cell = feet.relative(width, depth).above(height);
					if (covered.add(cell)) {
						cells.add(cell);
					}
				}
			}
			sections.add(new Section(feet, List.copyOf(cells)));
		}
		return List.copyOf(sections);
	}

	/**
	 * True if a block that stays after the cut blocks the ray from {@code eye} to
	 * {@code end}. Rays are sampled about every 0.2 blocks; very long rays and
	 * rays through unloaded chunks count as not blocked.
	 */
	private static boolean occludedAfterCut(final ServerLevel level, final Vec3 eye, final Vec3 end, final Set<BlockPos> carved) {
		final Vec3 delta = end.subtract(eye);
		// Five samples per block, so a 10-block ray has 50 steps and checks points 1 to 49,
		// skipping both ends; more than 400 means the ray is longer than 80 blocks.
		final int samples = (int) Math.ceil(delta.length() * 5.0);
		if (samples > 400) {
			return false; // too far to sample: treat as visible
		}
		for (int i = 1; i < samples; i++) {
			final BlockPos sample = BlockPos.containing(eye.add(delta.scale((double) i / samples)));
			if (!level.isLoaded(sample)) {
				return false;
			}
			// Only blocks that stay after the cut and whose collision shape actually crosses the
			// ray count as blocking.
			if (!carved.contains(sample) && level.getBlockState(sample).getCollisionShape(level, sample).clip(eye, end, sample) != null) {
				return true;
			}
		}
		return false;
	}

	private static boolean solidFloor(final ServerLevel level, final BlockPos position) {
		return level.isLoaded(position) && level.getFluidState(position).isEmpty() && level.getBlockState(position).isFaceSturdy(level, position, Direction.UP);
	}

	private static boolean safeRock(final ServerLevel level, final BlockPos position) {
		if (!level.isLoaded(position)) {
			return false;
		}
		for (final Direction direction : Direction.values()) {
			final BlockPos neighbor = position.relative(direction);
			if (!level.isLoaded(neighbor) || !level.getFluidState(neighbor).isEmpty()) {
				return false;
			}
		}
		final BlockState state = level.getBlockState(position);
		return state.isCollisionShapeFullBlock(level, position) && StructureSafety.mayModify(level, position)
			&& StructureSafety.isPreferredCarvable(state) && !state.isAir() && level.getFluidState(position).isEmpty();
	}

	boolean tick(final HerobrinePathingEntity body, final ServerLevel level) {
		// After the last section the body is held still; this returns true as soon as any player
		// it is broadcast to can see it.
		if (section == sections.size()) {
			body.getMoveControl().setWait();
			body.setSpeed(0.0F);
			for (final ServerPlayer viewer : level.players()) {
				if (body.broadcastToPlayer(viewer) && BodyVisibility.hasAnyLineOfSight(level, viewer.getEyePosition(), body.getX(), body.getY(), body.getZ(), viewer)) {
					return true;
				}
			}
			return false;
		}
		final Section current = sections.get(section);
		if (walking) {
			final Vec3 destination = Vec3.atBottomCenterOf(current.feet());
			// If the floor under the destination is lost, or on the 31st walking tick, this
			// returns true.
			if (!solidFloor(level, current.feet().below()) || ++moveTicks > 30) {
				return true;
			}
			// On arrival the next section starts from its first cell.
			if (body.position().distanceToSqr(destination) < EXIT_REACHED_SQUARED) {
				section++;
				cell = 0;
				walking = false;
				moveTicks = 0;
			} else {
				body.walkTunnelTo(destination);
			}
			return false;
		}
		// While cutting, the body is frozen: navigation stops, horizontal and upward motion are
		// zeroed, and falling is kept.
		body.getNavigation().stop();
		body.getMoveControl().setWait();
		body.setSpeed(0.0F);
		body.setJumping(false);
		body.setDeltaMovement(0.0, Math.min(0.0, body.getDeltaMovement().y), 0.0);
		if (cell == current.cells().size()) {
			walking = true;
			return false;
		}
		final BlockPos target = current.cells().get(cell);
		// 20.25 is 4.5 squared. A target that is no longer safe rock, or is beyond 4.5 blocks from
		// the eyes, clears the crack and returns true.
		if (!safeRock(level, target) || body.getEyePosition().distanceToSqr(Vec3.atCenterOf(target)) > 20.25) {
			cancel(body, level);
			return true;
		}
		body.faceTunnelBlock(Vec3.atCenterOf(target));
		cracking = target;
		// crackTick 0 shows stage 5 and crackTick 1 shows stage 9, so each cell breaks on its
		// second tick.
		sendCracks(body, level, target, Math.min(9, (crackTick + 1) * 10 / 2));
		if (++crackTick < 2) {
			return false;
		}
		// The state is read before the block becomes air, so the break event below carries the
		// broken block's id.
		final BlockState state = level.getBlockState(target);
		if (!level.setBlock(target, Blocks.AIR.defaultBlockState(), 3)) {
			cancel(body, level);
			return true;
		}
		for (final ServerPlayer viewer : level.players()) {
			if (body.broadcastToPlayer(viewer)) {
				viewer.connection.send(new ClientboundLevelEventPacket(2001, target, Block.getId(state), false));
			}
		}
		// The cell is gone, so this clears its overlay before the next cell starts.
		cancel(body, level);
		cell++;
		crackTick = 0;
		return false;
	}

	void cancel(final HerobrinePathingEntity body, final ServerLevel level) {
		if (cracking != null) {
			// Stage -1 removes the overlay registered under the body's id.
			sendCracks(body, level, cracking, -1);
		}
		cracking = null;
	}

	private void sendCracks(final HerobrinePathingEntity body, final ServerLevel level, final BlockPos target, final int stage) {
		for (final ServerPlayer viewer : level.players()) {
			if (body.broadcastToPlayer(viewer)) {
				// The body's id is the breaker id, so a new target replaces the previous overlay
				// for each viewer.
				viewer.connection.send(new ClientboundBlockDestructionPacket(body.getId(), target, stage));
			}
		}
	}
}
