// Stand-in for Minecraft's FeatureRenderer: renders the submit nodes of one type, group by group, in a
// prepare pass and then an execute pass each frame.
package net.minecraft.client.renderer.feature;

import java.util.List;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

public interface FeatureRenderer<T extends SubmitNode> extends AutoCloseable {
    default void beginPrepare(FeatureFrameContext context) {
    }

    default void prepareGroup(FeatureFrameContext context, List<T> submits, boolean strictlyOrdered) {
    }

    default void executeGroup(FeatureFrameContext context, int groupIndex, List<T> submits, boolean strictlyOrdered) {
    }

    default void finishExecute(FeatureFrameContext context) {
    }

    @Override
    default void close() {
    }
}
