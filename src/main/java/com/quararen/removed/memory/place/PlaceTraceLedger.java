/*
 * Records small staged block changes, called traces, around an anchor. Each stage turns one grass
 * or dirt block into coarse dirt while no player can see it, and the original block is put back
 * once the trace expires. start opens a trace and performs its first stage. maintain must be
 * called periodically to grow due traces and restore expired ones in round-robin order.
 * playerChanged gives a position back to the player and ends nearby traces early. history keeps
 * finished traces too, so start can enforce the reuse cooldown, and every change runs the dirty
 * callback so the owner can persist the codec form.
 */
package com.quararen.removed.memory.place;

import com.quararen.removed.memory.HerobrineWorldState;
import com.quararen.removed.structure.ProtectedBlockTracker;
import com.quararen.removed.structure.StructureSafety;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Authority and history for bounded world disturbances. Only blocks owned by a
 * trace may return to their remembered form.
 */
public final class PlaceTraceLedger {
	/**
	 * Upper bound on traces flagged active at once; checked by hasCapacity and used to cap the
	 * work done per maintain call.
	 */
	private static final int MAX_ACTIVE = 8;
	private static final long REUSE_COOLDOWN_TICKS = PlaceDefaults.TRACE_SITE_COOLDOWN;
	private static final long GROWTH_DELAY_TICKS = PlaceDefaults.TRACE_STAGE_GAP;
	private static final long ACTIVE_FOR_TICKS = PlaceDefaults.TRACE_LIFETIME;

	public static final Codec<PlaceTraceLedger> CODEC =
			Trace.CODEC.listOf().xmap(PlaceTraceLedger::new, PlaceTraceLedger::snapshot);

	/**
	 * One block change: the state before the change, the state placed, and whether the trace still
	 * has the right to undo it.
	 */
	public record Edit(BlockPos pos, BlockState original, BlockState expected, boolean owned) {
		public static final Codec<Edit> CODEC = RecordCodecBuilder.create(i -> i.group(
				BlockPos.CODEC.fieldOf("pos").forGetter(Edit::pos),
				BlockState.CODEC.fieldOf("original").forGetter(Edit::original),
				BlockState.CODEC.fieldOf("expected").forGetter(Edit::expected),
				Codec.BOOL.fieldOf("owned").forGetter(Edit::owned)
		).apply(i, Edit::new));
		/**
		 * Keeps the record for history but gives up the right to restore it; restore then skips
		 * it.
		 */
		public Edit relinquish() { return new Edit(this.pos, this.original, this.expected, false); }
		/**
		 * Restoring is allowed only while the edit is owned, the block is not player-protected,
		 * and nobody has altered the block since it was placed.
		 */
		public boolean canRestore(BlockState current, boolean protectedByPlayer) {
			return this.owned && !protectedByPlayer && current.equals(this.expected);
		}
	}

	public record Trace(ResourceKey<Level> dimension, BlockPos anchor, long started, long next,
			long expires, int stage, List<Edit> edits, boolean active) {
		public static final Codec<Trace> CODEC = RecordCodecBuilder.create(i -> i.group(
				Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Trace::dimension),
				BlockPos.CODEC.fieldOf("anchor").forGetter(Trace::anchor),
				Codec.LONG.fieldOf("started").forGetter(Trace::started),
				Codec.LONG.fieldOf("next").forGetter(Trace::next),
				Codec.LONG.fieldOf("expires").forGetter(Trace::expires),
				Codec.INT.fieldOf("stage").forGetter(Trace::stage),
				Edit.CODEC.listOf().fieldOf("edits").forGetter(Trace::edits),
				Codec.BOOL.fieldOf("active").forGetter(Trace::active)
		).apply(i, Trace::new));
		/**
		 * Freezes the anchor and takes an immutable copy of the edits, so a stored trace cannot
		 * change under the ledger.
		 */
		public Trace { anchor = anchor.immutable(); edits = List.copyOf(edits); }
	}

	private record Key(ResourceKey<Level> dimension, BlockPos pos) {}

	/**
	 * Every trace ever started, keyed by dimension and anchor; inactive entries stay so the
	 * cooldown scan in start can see them.
	 */
	private final Map<Key, Trace> history = new HashMap<>();
	/**
	 * Keys of traces still flagged active, in the order maintain visits them; maintain takes keys
	 * from the front and re-adds survivors at the back.
	 */
	private final ArrayDeque<Key> active = new ArrayDeque<>();
	private Runnable dirty = () -> {};

	public PlaceTraceLedger() { this(List.of()); }

	/**
	 * Rebuilds both maps from saved traces, re-queuing only those whose active flag is set.
	 */
	private PlaceTraceLedger(List<Trace> traces) {
		for (Trace trace : traces) {
			Key key = new Key(trace.dimension(), trace.anchor());
			this.history.put(key, trace);
			if (trace.active()) this.active.add(key);
		}
	}

	public void setDirtyCallback(Runnable callback) { this.dirty = callback; }
	public List<Trace> snapshot() { return List.copyOf(this.history.values()); }

	public int activeCount() { return this.active.size(); }
	public boolean hasCapacity() { return this.active.size() < MAX_ACTIVE; }

	/**
	 * The scan rejects the anchor if any stored trace anchored within 8 blocks horizontally and 2
	 * vertically is still active or started less than REUSE_COOLDOWN_TICKS ago. The first growth
	 * is attempted immediately, and a trace that could not place its first block is dropped
	 * without being recorded.
	 */
	public boolean start(ServerLevel level, BlockPos anchor, long now) {
		if (!this.hasCapacity()) return false;
		Key key = new Key(level.dimension(), anchor.immutable());
		for (int x = -8; x <= 8; ++x) for (int z = -8; z <= 8; ++z) for (int y = -2; y <= 2; ++y) {
			Trace prior = this.history.get(new Key(level.dimension(), anchor.offset(x, y, z)));
			if (prior != null && (prior.active() || now - prior.started() < REUSE_COOLDOWN_TICKS)) return false;
		}
		Trace trace = new Trace(level.dimension(), anchor, now, now, now + ACTIVE_FOR_TICKS, 0, List.of(), true);
		trace = grow(level, trace, now);
		if (trace.stage() == 0) return false;
		this.history.put(key, trace);
		this.active.add(key);
		this.dirty.run();
		return true;
	}

	public void maintain(MinecraftServer server, long now) {
		// Visits each active key at most once per call. Keys from unloaded levels or chunks are
		// put back unchanged and retried later.
		int count = Math.min(this.active.size(), MAX_ACTIVE);
		for (int i = 0; i < count; ++i) {
			Key key = this.active.removeFirst();
			Trace trace = this.history.get(key);
			ServerLevel level = server.getLevel(trace.dimension());
			Trace next = trace;
			if (level != null && level.isLoaded(trace.anchor())) {
				if (now >= trace.expires()) {
					next = restore(level, trace);
				}
				else if (now >= trace.next() && trace.stage() < PlaceDefaults.TRACE_STAGES) next = grow(level, trace, now);
			}
			// Record equality covers every field including the edit list, so storage and the dirty
			// callback are touched only on a real change.
			if (!next.equals(trace)) {
				this.history.put(key, next);
				this.dirty.run();
			}
			if (next.active()) this.active.addLast(key);
		}
	}

	/**
	 * A player changing a block within 4 blocks of an active anchor (squared distance 16) ends
	 * that trace now. The edit at that exact position is relinquished and expires is set to now,
	 * so the next maintain restores the remaining owned edits.
	 */
	public void playerChanged(ResourceKey<Level> dimension, BlockPos pos, long now) {
		for (Key key : this.active) {
			if (!key.dimension().equals(dimension)) continue;
			Trace trace = this.history.get(key);
			if (trace.anchor().distSqr(pos) > 16.0D) continue;
			List<Edit> edits = trace.edits().stream()
					.map(e -> e.pos().equals(pos) ? e.relinquish() : e).toList();
			this.history.put(key, new Trace(dimension, trace.anchor(), trace.started(),
					trace.next(), now, trace.stage(), edits, true));
			this.dirty.run();
		}
	}

	/**
	 * Growth is abandoned for now if an earlier edit's chunk is unloaded. If an earlier edit no
	 * longer shows the placed state, the trace is expired immediately. Stage 0 targets the anchor,
	 * stage 1 the block east of it (+x) and stage 2 the block south of it (+z). An unsuitable
	 * target also expires the trace. A success appends an owned edit, advances the stage and
	 * schedules the next growth GROWTH_DELAY_TICKS later.
	 */
	private static Trace grow(ServerLevel level, Trace trace, long now) {
		for (Edit edit : trace.edits()) {
			if (!level.isLoaded(edit.pos())) return trace;
			if (!edit.expected().equals(level.getBlockState(edit.pos()))) {
				return new Trace(trace.dimension(), trace.anchor(), trace.started(),
						trace.next(), now, trace.stage(), trace.edits(), true);
			}
		}
		BlockPos pos = trace.anchor().offset(trace.stage() == 1 ? 1 : 0, 0, trace.stage() == 2 ? 1 : 0);
		// Unloaded or visible targets leave the trace unchanged, so a later maintain simply tries
		// the same stage again.
		if (!level.isLoaded(pos) || !level.isLoaded(pos.above()) || visible(level, pos)) return trace;
		BlockState before = level.getBlockState(pos);
		if (!(before.is(Blocks.GRASS_BLOCK) || before.is(Blocks.DIRT))
				|| !level.getBlockState(pos.above()).isAir()
				|| !StructureSafety.mayModify(level, pos)) {
			return new Trace(trace.dimension(), trace.anchor(), trace.started(),
					trace.next(), now, trace.stage(), trace.edits(), true);
		}
		BlockState after = Blocks.COARSE_DIRT.defaultBlockState();
		if (!level.setBlock(pos, after, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS)) return trace;
		ArrayList<Edit> edits = new ArrayList<>(trace.edits());
		edits.add(new Edit(pos, before, after, true));
		return new Trace(trace.dimension(), trace.anchor(), trace.started(),
				now + GROWTH_DELAY_TICKS, trace.expires(), trace.stage() + 1, edits, true);
	}

	/**
	 * Each owned edit is restored only if it is still loaded, still allowed and out of sight;
	 * otherwise it stays owned and is retried on a later call, since expires is left unchanged.
	 * Edits that may no longer be restored, or were just restored, become relinquished. The trace
	 * stays active while any owned edit remains.
	 */
	private static Trace restore(ServerLevel level, Trace trace) {
		ArrayList<Edit> edits = new ArrayList<>();
		ProtectedBlockTracker protection = HerobrineWorldState.get(level.getServer()).protectedBlocks();
		for (Edit edit : trace.edits()) {
			if (!edit.owned()) edits.add(edit);
			else if (!level.isLoaded(edit.pos())) edits.add(edit);
			else if (!edit.canRestore(level.getBlockState(edit.pos()),
					protection.isProtected(level.dimension(), edit.pos()))) edits.add(edit.relinquish());
			else if (visible(level, edit.pos())
					|| !level.setBlock(edit.pos(), edit.original(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS)) {
				edits.add(edit);
			}
			else edits.add(edit.relinquish());
		}
		return new Trace(trace.dimension(), trace.anchor(), trace.started(), trace.next(),
				trace.expires(), trace.stage(), edits, edits.stream().anyMatch(Edit::owned));
	}

	/**
	 * Deliberately pessimistic: any doubt counts as seen. The target point sits just above the
	 * block's top face. A player within 8 blocks counts regardless of facing. Players beyond 128
	 * blocks or looking away (dot product below 0.1) are ignored. For the rest, an unloaded chunk
	 * anywhere along the sight line counts as visible. Example: at 10 blocks, 11 points spaced one
	 * block apart are checked before the ray clip.
	 */
	private static boolean visible(ServerLevel level, BlockPos pos) {
		Vec3 point = Vec3.atCenterOf(pos).add(0.0D, 0.51D, 0.0D);
		for (ServerPlayer player : level.players()) {
			Vec3 to = point.subtract(player.getEyePosition());
			if (to.lengthSqr() < 64.0D) return true;
			if (to.lengthSqr() > 16_384.0D || player.getLookAngle().dot(to.normalize()) < 0.1D) continue;
			int steps = Math.max(1, (int) Math.ceil(to.length()));
			for (int i = 0; i <= steps; ++i) {
				if (!level.isLoaded(BlockPos.containing(player.getEyePosition().add(to.scale((double) i / steps)))))
					return true;
			}
			BlockHitResult hit = level.clip(new ClipContext(player.getEyePosition(), point,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			// A miss means nothing blocks the line to the point above the block, and a hit on the
			// block itself means its top is exposed; both count as seen.
			if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos)) return true;
		}
		return false;
	}
}
