// Stand-in for Fabric Loader's ClientModInitializer, written from the mod's calls.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
