// Stand-in for Minecraft's CameraType, written from the mod's calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON
}
