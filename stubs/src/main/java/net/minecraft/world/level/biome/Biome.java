// Stand-in for Minecraft's Biome (only its identity matters to the mod).
package net.minecraft.world.level.biome;

public final class Biome {
    private final String name;

    public Biome(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Biome{" + name + "}";
    }
}
