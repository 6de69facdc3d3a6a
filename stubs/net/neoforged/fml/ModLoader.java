// Stand-in for the NeoForge loader's mod loading: constructs the @Mod class, loads its configs, posts their events.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Finds, constructs and configures a single mod from the classpath through plain static calls,
 * unlike NeoForge's loader, which discovers every mod and loads them in stages.
 */
public final class ModLoader {
    private ModLoader() {
    }

    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    public static ModContainer container;

    public static Config modsToml() throws IOException {
        try (var in = ClassLoader.getSystemResourceAsStream(MODS_TOML)) {
            return new TomlParser().parse(in);
        }
    }

    public static void construct() throws Exception {
        // Reads only the first mods entry of the mods.toml, whereas NeoForge loads each mod the
        // file lists.
        String modId = modsToml().<List<Config>>get("mods").get(0).get("modId");
        container = new ModContainer(modId);
        // The classes that sit beside the mods.toml are scanned without loading them.
        var root = Path.of(ClassLoader.getSystemResource(MODS_TOML).toURI()).getParent().getParent();
        try (var files = Files.walk(root)) {
            for (var file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                var node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (var annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (annotation.desc.equals(Type.getDescriptor(Mod.class)) && annotation.values.contains(modId)) {
                        Class.forName(node.name.replace('/', '.')).getConstructor(IEventBus.class, ModContainer.class)
                            .newInstance(MOD_BUS, container);
                    }
                }
            }
        }
    }

    /** Loads each registered config from dir/modid-type.toml and posts its Loading event on the mod bus. */
    public static void loadConfigs(Path dir) throws IOException {
        for (var config : container.configs) {
            var type = config.getType().name().toLowerCase(Locale.ROOT);
            config.getSpec().load(dir.resolve(container.modId + "-" + type + ".toml"));
            MOD_BUS.post(new ModConfigEvent.Loading(config));
        }
    }
}
