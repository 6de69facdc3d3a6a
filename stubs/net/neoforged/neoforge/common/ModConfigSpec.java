// Stand-in for NeoForge's ModConfigSpec: values read from a TOML file, with defaults for missing or wrong ones.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values = new ArrayList<>();
    private Config config;

    /** The loader's part: reads the file, puts back the default of every missing or wrong entry, saves. */
    public void load(Path file) throws IOException {
        Files.createDirectories(file.getParent());
        var data = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        data.load();
        for (var value : values) {
            if (!value.check.test(data.get(value.path))) {
                data.set(value.path, value.defaultSupplier.get());
            }
            data.setComment(value.path, value.comment);
        }
        data.save();
        config = data;
    }

    public static class ConfigValue<T> {
        ModConfigSpec spec;
        List<String> path;
        Supplier<T> defaultSupplier;
        Predicate<Object> check;
        String comment;

        public T get() {
            // Before load has run, this gives the default, where NeoForge throws an
            // IllegalStateException for a config that is not loaded yet.
            return spec.config == null ? defaultSupplier.get() : spec.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
    }

    public static class IntValue extends ConfigValue<Integer> {
    }

    public static class Builder {
        private final ModConfigSpec spec = new ModConfigSpec();
        String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(), List.of(path), () -> defaultValue, Boolean.class::isInstance);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(), List.of(path), () -> defaultValue,
                value -> value instanceof Integer i && i >= min && i <= max);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path,
                Supplier<List<? extends T>> defaultSupplier, Supplier<T> newElementSupplier,
                Predicate<Object> elementValidator) {
            // newElementSupplier is dropped here, while NeoForge stores it with the value.
            return add(new ConfigValue<>(), path, defaultSupplier,
                value -> value instanceof List<?> list && list.stream().allMatch(elementValidator));
        }

        public ModConfigSpec build() {
            return spec;
        }

        private <T, V extends ConfigValue<T>> V add(V value, List<String> path, Supplier<T> defaultSupplier,
                Predicate<Object> check) {
            value.spec = spec;
            value.path = path;
            value.defaultSupplier = defaultSupplier;
            value.check = check;
            value.comment = comment;
            comment = null;
            spec.values.add(value);
            return value;
        }
    }
}
