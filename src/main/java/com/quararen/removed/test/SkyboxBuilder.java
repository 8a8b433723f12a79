package com.quararen.removed.test;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Fluent terrain primitives for building test arenas. All coordinates are local. */
public final class SkyboxBuilder {
    private final TestContext ctx;

    SkyboxBuilder(TestContext ctx) {
        this.ctx = ctx;
    }

    /** Solid floor occupying y=0 over [0,size-1]^2. */
    public SkyboxBuilder floor(int size, Block block) {
        ctx.fill(0, 0, 0, size - 1, 0, size - 1, block);
        return this;
    }

    public SkyboxBuilder openPlatform(int size) {
        return floor(size, Blocks.STONE);
    }

    /** Four-walled room with a ceiling at y=height. */
    public SkyboxBuilder room(int w, int height, int d) {
        // The floor is square at max(w, d), so a 5x3 room gets a 5x5 floor that extends past the
        // south wall.
        floor(Math.max(w, d), Blocks.STONE);
        int mx = w - 1, mz = d - 1;
        // Walls start at y=1 to sit on the floor and reach y=height, so the ceiling fill overlaps
        // their top row.
        ctx.fill(0, 1, 0, mx, height, 0, Blocks.STONE);   // north wall
        ctx.fill(0, 1, mz, mx, height, mz, Blocks.STONE); // south wall
        ctx.fill(0, 1, 0, 0, height, mz, Blocks.STONE);   // west wall
        ctx.fill(mx, 1, 0, mx, height, mz, Blocks.STONE); // east wall
        ctx.fill(0, height, 0, mx, height, mz, Blocks.STONE); // ceiling
        return this;
    }

    /** Stair run rising one block per step along +z starting at (x, y=1, startZ). */
    public SkyboxBuilder stairs(int x, int startZ, int width, int steps) {
        for (int rise = 0; rise < steps; rise++) {
            // Each step is a one-block slab with nothing beneath it; steps=3 puts blocks at y=1..3
            // over z=startZ..startZ+2.
            ctx.fill(x, 1 + rise, startZ + rise, x + width - 1, 1 + rise, startZ + rise, Blocks.STONE);
        }
        return this;
    }

    /** Enclosed shelter: floor, four walls and a ceiling at y=wallY. */
    public SkyboxBuilder house(int x0, int z0, int x1, int z1, int wallY) {
        ctx.fill(x0, 0, z0, x1, 0, z1, Blocks.STONE);                      // floor
        ctx.fill(x0, 1, z0, x1, wallY, z0, Blocks.STONE);                  // north wall
        ctx.fill(x0, 1, z1, x1, wallY, z1, Blocks.STONE);                  // south wall
        ctx.fill(x0, 1, z0, x0, wallY, z1, Blocks.STONE);                  // west wall
        ctx.fill(x1, 1, z0, x1, wallY, z1, Blocks.STONE);                  // east wall
        ctx.fill(x0, wallY, z0, x1, wallY, z1, Blocks.STONE);              // ceiling
        return this;
    }

    public SkyboxBuilder wall(int x0, int z0, int x1, int z1, int y) {
        ctx.fill(x0, 1, z0, x1, y, z1, Blocks.STONE);
        return this;
    }

    public SkyboxBuilder pillar(int x, int z, int height) {
        ctx.fill(x, 1, z, x, height, z, Blocks.STONE);
        return this;
    }

    /** Straight oak-log trunk from y=1 up to y=height, without leaves. */
    public SkyboxBuilder treeTrunk(int x, int z, int height) {
        ctx.fill(x, 1, z, x, height, z, Blocks.OAK_LOG);
        return this;
    }

    /** Staggered rows of trunks every 4 blocks over the given area — a forest margin. */
    public SkyboxBuilder forestMargin(int x0, int z0, int x1, int z1) {
        for (int z = z0; z <= z1; z += 4) {
            // Rows are indexed by (z-z0)/4, and every odd row is shifted 2 blocks in x so trunks
            // stagger between rows.
            int xs = ((z - z0) / 4) % 2 == 0 ? 0 : 2;
            for (int x = x0 + xs; x <= x1; x += 4) {
                treeTrunk(x, z, 4);
                // Both x and z are bounded for the paired trunk at (x+1, z-1), so on the first row
                // it is skipped.
                if (x + 1 <= x1 && z - 1 >= z0) {
                    treeTrunk(x + 1, z - 1, 4);
                }
            }
        }
        return this;
    }

    /** Oak with a persistent leaf canopy. */
    public SkyboxBuilder oakTree(int x, int z) {
        int trunkTop = 4;
        ctx.fill(x, 1, z, x, trunkTop, z, Blocks.OAK_LOG);
        return canopy(x, z, trunkTop, 4, 6, 1);
    }

    /**
     * Taller, wider leaf-canopy oak (trunk to y=5, canopy to y=7, radius 2) — the
     * "large canopy" variant.
     */
    public SkyboxBuilder canopyOak(int x, int z) {
        int trunkTop = 5;
        ctx.fill(x, 1, z, x, trunkTop, z, Blocks.OAK_LOG);
        return canopy(x, z, trunkTop, 4, 7, 2);
    }

    /**
     * 2x2 trunk with two overlapping canopies centred on (x,z) and (x+1,z+1) — a
     * wide-trunk tree whose footprint spans four columns.
     */
    public SkyboxBuilder canopyBole(int x, int z) {
        int trunkTop = 5;
        canopy(x, z, trunkTop, 4, 7, 2);
        canopy(x + 1, z + 1, trunkTop, 4, 7, 2);
        treeTrunk(x, z, trunkTop);
        treeTrunk(x + 1, z, trunkTop);
        treeTrunk(x, z + 1, trunkTop);
        treeTrunk(x + 1, z + 1, trunkTop);
        return this;
    }

    private SkyboxBuilder canopy(int x, int z, int trunkTop, int yFrom, int yTo, int radius) {
        // Persistent leaves do not decay, so the canopy survives even where no log is close enough
        // to sustain it.
        BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        for (int y = yFrom; y <= yTo; y++) {
            // Layers count down from the top: the top layer has radius 0, the next is clamped to
            // 1, and the rest use the full radius.
            int layer = yTo - y;
            int r = layer == 0 ? 0 : (layer == 1 ? Math.min(radius, 1) : radius);
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Skips the centre column at or below the trunk top so the logs are not
                    // overwritten.
                    if (dx == 0 && dz == 0 && y <= trunkTop) {
                        continue;
                    }
                    // Drops the four corners of wide layers to round the canopy.
                    if (r >= 2 && Math.abs(dx) == r && Math.abs(dz) == r) {
                        continue;
                    }
                    ctx.setBlock(ctx.block(x + dx, y, z + dz), leaves);
                }
            }
        }
        return this;
    }

    /** Open pit: clears (x,z) from y=0 down to y=1-drop, with stone at y=-drop. */
    public SkyboxBuilder pit(int x, int z, int drop) {
        // Clears y=1-drop..0, so drop=3 opens y=-2..0 and puts the stone bottom at y=-3.
        ctx.fill(x, 1 - drop, z, x, 0, z, Blocks.AIR);
        ctx.setBlock(x, -drop, z, Blocks.STONE); // pit bottom
        return this;
    }

    /** Cliff accessible only by dropping `drop` blocks: high deck z in [0,length). */
    public SkyboxBuilder cliff(int width, int length, int drop) {
        ctx.fill(0, 0, 0, width - 1, 0, length - 1, Blocks.STONE);
        // low shelf below
        ctx.fill(0, -drop, length, width - 1, -drop, length + 6, Blocks.STONE);
        return this;
    }

    public SkyboxBuilder waterPool(int x0, int z0, int x1, int z1, int depth) {
        // With depth=2 this lines y=-2..0, one block wider than the water on every side.
        for (int y = -depth; y <= 0; y++) {
            ctx.fill(x0 - 1, y, z0 - 1, x1 + 1, y, z1 + 1, Blocks.STONE);
        }
        ctx.fill(x0, 1 - depth, z0, x1, 0, z1, Blocks.WATER);
        return this;
    }

    public SkyboxBuilder lavaPool(int x0, int z0, int x1, int z1) {
        // Replaces the floor layer itself, so the lava is level with the surrounding surface.
        ctx.fill(x0, 0, z0, x1, 0, z1, Blocks.LAVA);
        return this;
    }

    /** Single chest at (x, y=1, z). */
    public SkyboxBuilder chest(int x, int z) {
        ctx.setBlock(x, 1, z, Blocks.CHEST);
        return this;
    }

    public SkyboxBuilder furnace(int x, int z) {
        ctx.setBlock(x, 1, z, Blocks.FURNACE);
        return this;
    }

    public SkyboxBuilder cobble(int x, int z) {
        ctx.setBlock(x, 1, z, Blocks.COBBLESTONE);
        return this;
    }

    /** Hollow stone tunnel running along +z, open at both ends. */
    public SkyboxBuilder tunnel(int width, int height, int length) {
        // A solid block with a one-block shell: x 0..width+1 and y 0..height+1, later hollowed out
        // to x 1..width and y 1..height.
        ctx.fill(0, 0, 0, width + 1, height + 1, length - 1, Blocks.STONE);
        // Skipping the carve for non-positive sizes leaves the fill solid instead of giving it an
        // inverted range.
        if (width > 0 && height > 0 && length > 0) {
            ctx.fill(1, 1, 0, width, height, length - 1, Blocks.AIR);
        }
        return this;
    }

    /** World position of an open, stand-able cell (feet) at local (lx,lz). */
    public Vec3 stand(int lx, int lz) {
        return ctx.stand(lx, lz);
    }
}
