package me.c356.weraisedamonster.story;

import net.minecraft.world.entity.Entity;

/**
 * Marks entities that belong to the story with an entity tag.
 */
public final class StoryDog {
    public static final String TAG = "weraisedamonster_story_dog";

    private StoryDog() {}

    /**
     * A null entity counts as unmarked.
     */
    public static boolean is(Entity e) {
        return e != null && e.entityTags().contains(TAG);
    }

    public static void mark(Entity e) {
        // Null is ignored, and an entity is only tagged once.
        if (e != null && !is(e)) {
            e.addTag(TAG);
        }
    }
}
