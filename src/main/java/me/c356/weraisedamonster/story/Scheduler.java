package me.c356.weraisedamonster.story;

import java.util.ArrayList;
import java.util.List;

import me.c356.weraisedamonster.WeRaisedAMonsterMod;

import net.minecraft.server.MinecraftServer;

/** A tiny delayed-task queue on the server tick. Tasks are kept in memory
 *  only. */
public final class Scheduler {
    private Scheduler() {}

    private record Task(long at, Runnable run) {}

    private static final List<Task> TASKS = new ArrayList<>();

    public static void after(MinecraftServer server, long ticks, Runnable run) {
        // Negative delays are clamped to 0, so the task runs on the next tick.
        TASKS.add(new Task(Story.now(server) + Math.max(0, ticks), run));
    }

    static void tick(MinecraftServer server) {
        if (TASKS.isEmpty()) return;
        long now = Story.now(server);
        List<Task> due = new ArrayList<>();
        // Due tasks are removed before any runs, so a task can call after() safely; tasks added
        // that way wait for a later tick.
        TASKS.removeIf(t -> {
            if (now >= t.at()) { due.add(t); return true; }
            return false;
        });
        for (Task t : due) {
            // Only RuntimeException is caught; Errors still propagate.
            try {
                t.run().run();
            } catch (RuntimeException e) {
                // A crashing task must never take the server tick down.
                WeRaisedAMonsterMod.LOGGER.error("Story scheduled task failed", e);
            }
        }
    }

    public static void clear() {
        TASKS.clear();
    }
}
