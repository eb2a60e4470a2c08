// Stand-in for Fabric API's LevelRenderEvents: START_MAIN is fired by the stand-in level renderer when a
// frame's main level pass begins.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<StartMain> START_MAIN = EventFactory.createArrayBacked(StartMain.class,
            listeners -> context -> {
                for (StartMain l : listeners) l.startMain(context);
            });

    @FunctionalInterface
    public interface StartMain {
        void startMain(LevelRenderContext context);
    }
}
