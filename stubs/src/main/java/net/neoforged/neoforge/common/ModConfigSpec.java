// Stand-in for the loader's class, not the real one: values keep their default until set or loaded.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    /** Reads "key = value" lines; a value that is unknown or fails its check keeps the default. */
    @Override
    public void load(Path file) throws IOException {
        // Each line's whole left side is looked up as a key path, so values under a TOML [section]
        // header are missed and a trailing # comment stays in the value, unlike NeoForge.
        for (String line : Files.readAllLines(file)) {
            String[] pair = line.split("=", 2);
            ConfigValue<?> value = values.get(pair[0].trim());
            if (pair.length == 2 && value != null) {
                value.load(pair[1].trim());
            }
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /**
         * The comment is dropped here; NeoForge writes it above the next value in the config file.
         */
        public Builder comment(String comment) {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(path, new ConfigValue<>(defaultValue,
                    o -> o instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        private <V extends ConfigValue<?>> V add(String path, V value) {
            values.put(path, value);
            return value;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Predicate<Object> validator;
        private volatile T value;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.value = defaultValue;
            this.validator = validator;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        private void load(String text) {
            // List entries always stay strings here, while TOML keeps numbers typed.
            Object parsed = value instanceof Boolean ? (Object) Boolean.parseBoolean(text)
                    : value instanceof Integer ? (Object) Integer.valueOf(text)
                    : Arrays.stream(text.replaceAll("[\\[\\]\"]", "").split(","))
                            .map(String::trim).filter(s -> !s.isEmpty()).toList();
            if (validator.test(parsed)) {
                value = (T) parsed;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, o -> o instanceof Boolean);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }
}
