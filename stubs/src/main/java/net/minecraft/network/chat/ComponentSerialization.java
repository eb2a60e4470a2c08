// Stand-in for Minecraft's ComponentSerialization: the codec that saves a text as
// {text} or {translate, with}, plus {extra} for appended siblings. Styles are not saved here.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(encode(ops, input));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(decode(ops, input));
            } catch (IllegalStateException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    private ComponentSerialization() {}

    private static <T> T encode(DynamicOps<T> ops, Component c) {
        MutableComponent m = (MutableComponent) c;
        Map<String, T> map = new LinkedHashMap<>();
        if (m.getKey() == null) {
            // A plain literal is always written as a map with a text entry here, whereas the
            // game's codec writes an unstyled literal with no siblings as a bare string.
            map.put("text", ops.createString(m.getText()));
        } else {
            map.put("translate", ops.createString(m.getKey()));
            List<T> args = new ArrayList<>();
            for (Object a : m.getArgs()) args.add(a instanceof Component ac ? encode(ops, ac) : ops.createString(String.valueOf(a)));
            if (!args.isEmpty()) map.put("with", ops.createList(args.stream()));
        }
        if (!m.getSiblings().isEmpty()) map.put("extra", ops.createList(m.getSiblings().stream().map(s -> encode(ops, s))));
        return ops.createMap(map);
    }

    // Errors surface as IllegalStateException from getOrThrow.
    private static <T> MutableComponent decode(DynamicOps<T> ops, T input) {
        // Only a map decodes here; a bare string or a list, which the game's codec also accepts as
        // a component, fails with an error result.
        Map<String, T> map = ops.getMap(input).getOrThrow();
        MutableComponent c;
        if (map.containsKey("translate")) {
            List<Object> args = new ArrayList<>();
            for (T a : list(ops, map.get("with"))) {
                DataResult<String> s = ops.getStringValue(a);
                args.add(s.error().isEmpty() ? s.getOrThrow() : decode(ops, a));
            }
            c = Component.translatable(ops.getStringValue(map.get("translate")).getOrThrow(), args.toArray());
        } else if (map.containsKey("text")) {
            c = Component.literal(ops.getStringValue(map.get("text")).getOrThrow());
        } else {
            throw new IllegalStateException("Neither text nor translate in " + input);
        }
        for (T s : list(ops, map.get("extra"))) c.append(decode(ops, s));
        return c;
    }

    private static <T> List<T> list(DynamicOps<T> ops, T value) {
        return value == null ? List.of() : ops.getStream(value).getOrThrow().toList();
    }
}
