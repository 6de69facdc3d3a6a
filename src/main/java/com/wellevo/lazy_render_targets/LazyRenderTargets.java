/*
 * Acts as the mod entry point: it registers the client config and, on the client only, hooks a
 * config listener and a post-tick listener. The tick listener drives LazyTargets by stamping the
 * shared clock, then sweeping, and sometimes logging status or forcing allocation.
 */
package com.wellevo.lazy_render_targets;

import static java.lang.Boolean.getBoolean;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(LazyRenderTargets.MOD_ID)
public final class LazyRenderTargets {
    public static final String MOD_ID = "lazy_render_targets";
    public static final Logger LOGGER = LoggerFactory.getLogger("Lazy Render Targets");

    /**
     * Read once when the class loads. When set, every 1200 ticks all idle targets are forced back
     * into memory.
     */
    private static final boolean SELF_TEST = getBoolean("lazy_render_targets.selftest");

    /**
     * Counts client ticks and is used only to space out the periodic work below.
     */
    private static int ticks;

    public LazyRenderTargets(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener(LazyRenderTargets::config);
            NeoForge.EVENT_BUS.addListener(LazyRenderTargets::tick);
        }
    }

    private static void config(ModConfigEvent event) {
        if (event.getConfig().getSpec() == Config.SPEC) {
            Config.apply();
        }
    }

    private static void tick(ClientTickEvent.Post event) {
        // The clock is stamped before sweep so idle times are measured against this tick.
        LazyTargets.clock = System.nanoTime();
        ticks++;
        if (ticks % 20 == 0) {
            LazyTargets.sweep();
        }
        // Runs at ticks 900, 2100, 3300 and so on, which is 300 ticks out of phase with the status
        // log.
        if (SELF_TEST && ticks % 1200 == 900) {
            LOGGER.info("Self test: forced {} idle targets into memory", LazyTargets.allocateAll());
        }
        // The && binds tighter than ||, so status is logged once at tick 2400 and every 1200 ticks
        // only while logging is on.
        if (ticks == 2400 || LazyTargets.log && ticks % 1200 == 0) {
            LOGGER.info(LazyTargets.status());
        }
    }
}
