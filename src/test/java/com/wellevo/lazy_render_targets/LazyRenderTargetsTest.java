/*
 * Tests the mod's wiring into the client: client ticks moving LazyTargets.clock and driving the
 * sweep, self test and status log; the config file being written, parsed, range-checked and
 * applied to LazyTargets and FontPages; and no config listener on a dedicated server. Client.start
 * before each test reloads the default config.
 */
package com.wellevo.lazy_render_targets;

import static com.wellevo.lazy_render_targets.Client.chainTarget;
import static com.wellevo.lazy_render_targets.Client.lazy;
import static com.wellevo.lazy_render_targets.Client.load;
import static com.wellevo.lazy_render_targets.Client.tick;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LazyRenderTargetsTest {
    @BeforeEach
    void start() throws Exception {
        Client.start();
    }

    /**
     * One string holding every config-driven field, so a whole load is checked at once, e.g.
     * "false 5000000000 true [a][b]false".
     */
    private static String config() {
        return LazyTargets.enabled + " " + LazyTargets.idleNanos + " " + LazyTargets.log + " "
            + Arrays.toString(LazyTargets.owners) + Arrays.toString(LazyTargets.skip) + FontPages.enabled;
    }

    @Test
    void listensOnTheClientOnly() {
        long clock = LazyTargets.clock;
        tick();
        assertNotEquals(clock, LazyTargets.clock);
        // The server dist is set only while the mod is built; enabled staying false after the
        // event shows no listener was registered.
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        var bus = BusBuilder.builder().build();
        new LazyRenderTargets(bus, new ModContainer(LazyRenderTargets.MOD_ID));
        FMLEnvironment.dist = Dist.CLIENT;
        LazyTargets.enabled = false;
        bus.post(new ModConfigEvent.Loading(new ModConfig(ModConfig.Type.CLIENT, Config.SPEC)));
        assertFalse(LazyTargets.enabled);
    }

    @Test
    void configFileIsWrittenReadAndChecked() throws Exception {
        var file = Files.readString(Client.FILE);
        assertTrue(file.contains("#Seconds a buffer must sit unused") && file.contains("idleSeconds = 20"), file);
        load("enabled = false\nidleSeconds = 5\nlog = true\nowners = ['a']\nskip = ['b']\nsmallFontPages = false");
        assertEquals("false 5000000000 true [a][b]false", config());
        // Out-of-range seconds, a number among owners and a non-list skip each fall back to
        // defaults, as the assertion shows; 20 s gives 20000000000 ns.
        load("idleSeconds = 3601\nowners = ['a', 1]\nskip = 'b'");
        var defaults = "true 20000000000 false " + Arrays.toString(Config.DEFAULT_OWNERS) + "[]true";
        assertEquals(defaults, config());
        LazyTargets.enabled = false;
        var other = new ModConfigSpec.Builder().build();
        ModLoader.MOD_BUS.post(new ModConfigEvent.Loading(new ModConfig(ModConfig.Type.CLIENT, other)));
        assertFalse(LazyTargets.enabled, "another spec's event is ignored");
        System.setProperty("lazy_render_targets.bigFontPages", "true");
        load(null);
        System.clearProperty("lazy_render_targets.bigFontPages");
        assertFalse(FontPages.enabled);
    }

    @Test
    void tickSweepsEvery20TicksSelfTestsAt900AndLogsStatusAt2400() {
        // An idle time of -1 makes the target idle at any sweep: the first loop finds a sweep,
        // then 19 ticks after reallocation keep the target and the 20th releases it.
        LazyTargets.idleNanos = -1;
        var target = chainTarget();
        target.bindRead();
        for (int i = 0; i < 20 && lazy(target).lrt$allocated(); i++) {
            tick();
        }
        target.bindRead();
        for (int i = 0; i < 19; i++) {
            tick();
        }
        assertTrue(lazy(target).lrt$allocated());
        tick();
        assertTrue(lazy(target).lrt$virtual());
        LazyTargets.idleNanos = Long.MAX_VALUE;
        var err = System.err;
        var log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        int selfTest = -1;
        int i = 0;
        // selfTest gets the first index at which the self-test line had been logged; the loop
        // stops at the status line, and 1500 equals 2400 minus 900.
        for (; i < 2400 && !log.toString().contains(" small font pages"); i++) {
            selfTest = selfTest < 0 && log.toString().contains("Self test: forced ") ? i : selfTest;
            tick();
        }
        System.setErr(err);
        assertEquals(1500, i - selfTest, log.toString());
        assertTrue(lazy(target).lrt$allocated(), "forced into memory");
    }
}
