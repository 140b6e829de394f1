// Stand-in for NeoForge's loader, and Mixin's service in it: loads the mod that
// META-INF/neoforge.mods.toml names, with its mixins, and runs a stand-in game.
package net.neoforged.fml.loading;

import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Stream;

import net.neoforged.fml.common.Mod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.*;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;
import org.spongepowered.asm.util.Annotations;
import org.tomlj.*;

public final class FMLLoader extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    private record Key(String name) implements IPropertyKey {}

    private static final List<String> SHARED = List.of(
            "java.", "org.spongepowered.", "org.objectweb.", "net.neoforged.fml.loading.");
    private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();

    // Mixin allows one transformer in a JVM, so the loader boots once.
    private static ClassLoader loader;
    private static String loaded;

    public static void main(String[] args) throws Exception {
        start(args).forEach(System.out::println);
    }

    /** Boots once, then tells which mod it loaded and, for each argument, what its entity drops. */
    @SuppressWarnings("unchecked")
    public static synchronized List<String> start(String... args) throws Exception {
        if (loader == null) boot();
        List<String> lines = new ArrayList<>(List.of(loaded));
        Function<String, String> game = (Function<String, String>) loader
                .loadClass("net.minecraft.server.MinecraftServer").getConstructor().newInstance();
        for (String argument : args) lines.add(game.apply(argument));
        return lines;
    }

    private static void boot() throws Exception {
        MixinBootstrap.init();
        Path toml = Path.of(FMLLoader.class.getResource("/META-INF/neoforge.mods.toml").toURI());
        TomlParseResult mods = Toml.parse(toml);
        // Only the first [[mods]] entry is read here, whereas NeoForge loads every mod that its
        // neoforge.mods.toml lists.
        String modId = mods.getArray("mods").getTable(0).getString("modId");
        TomlArray mixins = mods.getArray("mixins");
        for (int i = 0; i < mixins.size(); i++) {
            Mixins.addConfiguration(mixins.getTable(i).getString("config"));
        }
        IMixinTransformer transformer = ((FMLLoader) MixinService.getService())
                .getInternal(IMixinTransformerFactory.class).createTransformer();
        // Defines every class but the JDK's, Mixin's, ASM's and this loader's, through the transformer.
        loader = new ClassLoader(FMLLoader.class.getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (SHARED.stream().anyMatch(name::startsWith)) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    if (type == null) {
                        byte[] bytes = transformer.transformClassBytes(name, name, bytes(name));
                        type = defineClass(name, bytes, 0, bytes.length);
                    }
                    return type;
                }
            }
        };

        // Read with ASM, so that no class, a mixin least of all, is loaded to look.
        try (Stream<Path> files = Files.walk(toml.getParent().getParent())) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                AnnotationNode mod = Annotations.getVisible(node, Mod.class);
                if (mod != null && modId.equals(Annotations.getValue(mod))) {
                    String name = node.name.replace('/', '.');
                    // The mod class is built with its no-argument constructor alone; NeoForge can
                    // also pass a mod constructor arguments such as its event bus.
                    loader.loadClass(name).getConstructor().newInstance();
                    loaded = "Loaded mod " + modId + ": " + name;
                }
            }
        }
    }

    private static byte[] bytes(String name) throws ClassNotFoundException {
        try (InputStream in = FMLLoader.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException exception) {
            throw new ClassNotFoundException(name, exception);
        }
    }

    @Override public String getName() { return "FMLLoader"; }
    @Override public boolean isValid() { return true; }
    @Override public Phase getInitialPhase() { return Phase.DEFAULT; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream("/" + name); }
    @Override public URL[] getClassPath() { return new URL[0]; }

    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return findClass(name, true); }

    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader);
    }

    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, getClass().getClassLoader());
    }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true); }

    @Override public ClassNode getClassNode(String name, boolean transform) throws ClassNotFoundException {
        return getClassNode(name, transform, 0);
    }

    @Override public ClassNode getClassNode(String name, boolean transform, int flags) throws ClassNotFoundException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(name)).accept(node, flags);
        return node;
    }

    @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
    @Override public <T> T getProperty(IPropertyKey key) { return getProperty(key, null); }
    @Override public void setProperty(IPropertyKey key, Object value) { PROPERTIES.put(key, value); }

    @SuppressWarnings("unchecked")
    @Override public <T> T getProperty(IPropertyKey key, T value) { return (T) PROPERTIES.getOrDefault(key, value); }

    @Override public String getPropertyString(IPropertyKey key, String value) {
        return Objects.toString(PROPERTIES.get(key), value);
    }
}
