// Stand-in for Fabric API's FeatureRendererRegistry: a mod's feature renderer per submit node type. The
// stand-in client creates a type's renderer from here when it first renders nodes of that type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.feature.FeatureRenderer;
import net.minecraft.client.renderer.feature.FeatureRendererType;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

public final class FeatureRendererRegistry {
    private static final Map<FeatureRendererType<?>, Supplier<? extends FeatureRenderer<?>>> FACTORIES = new HashMap<>();

    private FeatureRendererRegistry() {}

    public static <S extends SubmitNode> void register(FeatureRendererType<S> type,
                                                       Supplier<? extends FeatureRenderer<S>> factory) {
        FACTORIES.put(type, factory);
    }

    /** A new renderer for the type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static <S extends SubmitNode> FeatureRenderer<S> create(FeatureRendererType<S> type) {
        Supplier<? extends FeatureRenderer<?>> factory = FACTORIES.get(type);
        return factory == null ? null : (FeatureRenderer<S>) factory.get();
    }
}
