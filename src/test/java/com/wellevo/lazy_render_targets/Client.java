package com.wellevo.lazy_render_targets;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.PostChain;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Starts the client once, through the start in stubs/, for every test in the run. */
final class Client {
    static final Path CONFIG = Path.of("target/test-config");
    static final Path FILE = CONFIG.resolve("lazy_render_targets-client.toml");
    private static Window window;

    static void start() throws Exception {
        if (window == null) {
            window = Main.start(64, 64, CONFIG);
        }
        load(null);
    }

    /** Writes the config file (none: the loader writes the defaults) and has the loader load it. */
    static void load(String toml) throws Exception {
        Files.createDirectories(CONFIG);
        Files.deleteIfExists(FILE);
        if (toml != null) {
            Files.writeString(FILE, toml);
        }
        ModLoader.loadConfigs(CONFIG);
    }

    static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** A target made by a post chain, as the game makes them. */
    static RenderTarget chainTarget() {
        return new PostChain(16, 16, "t").getTempTarget("t");
    }

    static LazyTargets.Target lazy(RenderTarget target) {
        return (LazyTargets.Target) target;
    }
}
