/*
 * Declares the client config spec in a static initializer and copies its current values into the
 * static fields of LazyTargets and FontPages through apply. Until apply runs, those fields keep
 * their own initial values, which match the defaults here. apply can run again whenever the config
 * changes, and each run overwrites every copied field. Two JVM system properties override config
 * values: one keeps logging on and one keeps font pages big.
 */
package com.wellevo.lazy_render_targets;

import static java.lang.Boolean.getBoolean;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

final class Config {
    static final ModConfigSpec SPEC;

    static final ModConfigSpec.BooleanValue ENABLED;
    static final ModConfigSpec.IntValue IDLE_SECONDS;
    static final ModConfigSpec.BooleanValue LOG;
    static final ModConfigSpec.ConfigValue<List<? extends String>> OWNERS;
    static final ModConfigSpec.ConfigValue<List<? extends String>> SKIP;
    static final ModConfigSpec.BooleanValue SMALL_FONT_PAGES;

    private Config() {
    }

    /**
     * Used both as the list default below and as the initial value of LazyTargets.owners, so
     * targets classified before the config loads use the same prefixes.
     */
    static final String[] DEFAULT_OWNERS = {
        "net.minecraft.client.renderer.PostChain",
        "com.gametechbc.traveloptics.api.client.shader.DirectPostShaderRenderer",
    };

    static {
        var b = new ModConfigSpec.Builder();
        ENABLED = b.comment(
            "Post effect buffers get their memory when something first draws to them, and give it back after sitting unused. Needs a restart to turn off fully.")
            .define("enabled", true);
        // The value is bounded to 2 to 3600 seconds, with a default of 20. apply converts it to
        // nanoseconds.
        IDLE_SECONDS = b.comment(
            "Seconds a buffer must sit unused before its memory is given back.")
            .defineInRange("idleSeconds", 20, 2, 3600);
        LOG = b.comment("Log every buffer that gets memory or gives it back.")
            .define("log", false);
        // classify compares entries as class-name prefixes with startsWith. An empty list is
        // allowed, and with no owners every target stays EAGER.
        OWNERS = b.comment(
            "Buffers created by these classes (or classes whose name starts with these) are handled. Post effect chains are the safe default.")
            .defineListAllowEmpty(List.of("owners"), () -> List.of(DEFAULT_OWNERS), () -> "", Config::className);
        SKIP = b.comment(
            "Buffers created by these classes are never handled, even if they match the list above. Add a mod's class here if one of its effects breaks.")
            .defineListAllowEmpty(List.of("skip"), List::of, () -> "", Config::className);
        SMALL_FONT_PAGES = b.comment(
            "With ImmediatelyFast every font starts with a 2048x2048 page (16 MB) even if it only ever draws a few letters. With this on, the first two pages of a font are the normal 256x256 and only later pages are big.")
            .define("smallFontPages", true);
        SPEC = b.build();
    }

    /**
     * Accepts any String value, whatever its content.
     */
    private static boolean className(Object value) {
        return value instanceof String;
    }

    static void apply() {
        LazyTargets.enabled = ENABLED.get();
        // The long literal widens the int seconds before the multiply, so 3600 seconds gives
        // 3,600,000,000,000 nanoseconds and does not overflow an int.
        LazyTargets.idleNanos = IDLE_SECONDS.get() * 1_000_000_000L;
        // When the lazy_render_targets.log system property is set, logging stays on even if the
        // config value is false.
        LazyTargets.log = LOG.get() || LazyTargets.FORCE_LOG;
        LazyTargets.owners = OWNERS.get().toArray(String[]::new);
        LazyTargets.skip = SKIP.get().toArray(String[]::new);
        // When the lazy_render_targets.bigFontPages system property is set, small font pages stay
        // off even if the config value is true.
        FontPages.enabled = SMALL_FONT_PAGES.get()
            && !getBoolean("lazy_render_targets.bigFontPages");
    }
}
