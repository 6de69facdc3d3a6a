// Stand-in for the game's start, doing the loader's part too: it runs the client with the mod for the ticks given.
package net.minecraft.client.main;

import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.font.SheetGlyphInfo;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.HashMap;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.PostChain;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class Main {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;

    /** Opens the window, makes this thread the render thread, then loads the mod as the loader does. */
    public static Window start(int width, int height, Path config) throws Exception {
        var window = new Window(width, height);
        RenderSystem.initRenderThread();
        FMLEnvironment.dist = Dist.CLIENT;
        ModLoader.construct();
        ModLoader.loadConfigs(config);
        return window;
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the number of ticks to run, unlike the game's Main, which parses named
        // command-line options.
        int ticks = Integer.parseInt(args[0]);
        try (var window = start(WIDTH, HEIGHT, Path.of("config"))) {
            var main = new MainTarget(WIDTH, HEIGHT);
            // The entity outline's post chain: processed from second 5 to second 10 only.
            try (var chain = new PostChain(WIDTH, HEIGHT, "final", "swap")) {
                var outline = chain.getTempTarget("final");
                var font = new FontSet();
                var glyphs = new HashMap<Integer, BakedGlyph>();
                var pixels = new NativeImage(8, 8, true).pixels;
                SheetGlyphInfo glyph = (x, y) ->
                    glTexSubImage2D(GL_TEXTURE_2D, 0, x, y, 8, 8, GL_RGBA, GL_UNSIGNED_BYTE, pixels);
                long start = System.nanoTime();
                for (int tick = 1; tick <= ticks; tick++) {
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                    main._bindWrite(true);
                    main.clear(false);
                    outline.clear(false);
                    if (tick > 100 && tick <= 200) {
                        chain.process();
                    }
                    main._bindWrite(false);
                    outline._blitToScreen(WIDTH, HEIGHT, false);
                    // One new glyph a tick: a run of 2600 ticks needs three 1024-glyph pages.
                    ("Tick " + tick + " " + (char) (0x4E00 + tick)).codePoints()
                        .forEach(c -> glyphs.computeIfAbsent(c, k -> font.stitch(glyph)));
                    GlStateManager._glBindFramebuffer(GL_FRAMEBUFFER, 0);
                    main._blitToScreen(WIDTH, HEIGHT, true);
                    window.updateDisplay();
                    long wait = start + tick * 50_000_000L - System.nanoTime();
                    if (wait > 0) {
                        Thread.sleep(wait / 1_000_000);
                    }
                }
            }
        }
    }
}
