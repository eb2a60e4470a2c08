// Stand-in for Minecraft's FeatureRenderDispatcher: one renderer per feature type, made from Fabric's
// FeatureRendererRegistry when nodes of that type are first drawn; runs a frame's submit nodes through them,
// one group per type, prepare first, then execute.
package net.minecraft.client.renderer.feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.FeatureRendererRegistry;
import net.minecraft.client.renderer.feature.submit.SubmitNode;

public final class FeatureRenderDispatcher {
    private final Map<FeatureRendererType<?>, FeatureRenderer<?>> renderers = new LinkedHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render(FeatureFrameContext context, List<SubmitNode> submits) {
        Map<FeatureRendererType<?>, List<SubmitNode>> groups = new LinkedHashMap<>();
        for (SubmitNode s : submits) groups.computeIfAbsent(s.featureType(), k -> new ArrayList<>()).add(s);
        List<Map.Entry<FeatureRenderer, List>> work = new ArrayList<>();
        for (var e : groups.entrySet()) {
            FeatureRenderer r = renderer(e.getKey());
            if (r != null) work.add(Map.entry(r, (List) e.getValue()));
        }
        for (var w : work) w.getKey().beginPrepare(context);
        for (var w : work) w.getKey().prepareGroup(context, w.getValue(), false);
        for (var w : work) w.getKey().executeGroup(context, 0, w.getValue(), false);
        for (var w : work) w.getKey().finishExecute(context);
    }

    private FeatureRenderer<?> renderer(FeatureRendererType<?> type) {
        if (!renderers.containsKey(type)) renderers.put(type, FeatureRendererRegistry.create(type));
        return renderers.get(type);
    }

    public void close() {
        renderers.values().forEach(r -> {
            if (r != null) r.close();
        });
        renderers.clear();
    }
}
