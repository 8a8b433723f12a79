// Stand-in for Minecraft's Options, written from the mod's calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> autoJump = new OptionInstance<>(false);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public OptionInstance<Boolean> autoJump() {
        return autoJump;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /** The render distance in chunks; a single-player world has no server cap below it. */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
