// Stand-in for the Fabric loader's transforming class loader (Knot), written from what the launcher needs.
package net.fabricmc.loader.launch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Defines the game's, the mod's and the Mixin library's classes itself (child-first), so each
 * run has fresh static state; game and mod classes pass through the Mixin transformer once it is
 * set. Everything else (JDK, JUnit, slf4j, gson, netty, JOML, ASM, guava) comes from the parent.
 */
public final class TransformingClassLoader extends ClassLoader {

    private static final List<String> OWN = List.of(
            "net.minecraft.", "com.mojang.", "net.fabricmc.", "com.quararen.", "org.spongepowered.");
    private static final List<String> UNTRANSFORMED = List.of("org.spongepowered.", "net.fabricmc.loader.");
    private static final List<String> SHARED = List.of(
            TransformingClassLoader.class.getName(), Launcher.class.getName());

    /** Mixin's services, handed to ServiceLoader in place of the library's own lists. */
    private static final Map<String, String> SERVICES = Map.of(
            "META-INF/services/org.spongepowered.asm.service.IMixinService",
            "net.fabricmc.loader.launch.LaunchMixinService",
            "META-INF/services/org.spongepowered.asm.service.IGlobalPropertyService",
            "net.fabricmc.loader.launch.LaunchGlobalProperties",
            "META-INF/services/org.spongepowered.asm.service.IMixinServiceBootstrap", "");

    private volatile BiFunction<String, byte[], byte[]> transformer;

    static {
        registerAsParallelCapable();
    }

    public TransformingClassLoader(ClassLoader parent) {
        super("launch", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!own(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                c = findClass(name);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes = classBytes(name);
        BiFunction<String, byte[], byte[]> t = transformer;
        if (t != null && UNTRANSFORMED.stream().noneMatch(name::startsWith)) {
            bytes = t.apply(name, bytes);
        }
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    /**
     * Set by the Mixin service (which lives inside this loader, hence public): (name, bytes) to
     * transformed bytes; null bytes ask for a generated class.
     */
    public void setTransformer(BiFunction<String, byte[], byte[]> transformer) {
        this.transformer = transformer;
    }

    private static boolean own(String name) {
        return OWN.stream().anyMatch(name::startsWith) && !SHARED.contains(name);
    }

    /** The class file as found on the class path, or null. */
    public byte[] classBytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        String provider = SERVICES.get(name);
        if (provider == null) {
            return super.getResources(name);
        }
        return provider.isEmpty() ? Collections.emptyEnumeration()
                : Collections.enumeration(List.of(memoryUrl(name, provider + "\n")));
    }

    private static URL memoryUrl(String name, String text) throws IOException {
        byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return URL.of(URI.create("launch:/" + name), new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    @Override
                    public void connect() {
                    }

                    @Override
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(data);
                    }
                };
            }
        });
    }
}
