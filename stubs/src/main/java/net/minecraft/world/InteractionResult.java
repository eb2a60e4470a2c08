// Stand-in for Minecraft's InteractionResult: the outcome of a use, as returned by items and listeners.
package net.minecraft.world;

public interface InteractionResult {
    InteractionResult SUCCESS = new Success();
    InteractionResult FAIL = new Fail();
    InteractionResult PASS = new Pass();

    /** True when the interaction happened and nothing else should handle it. */
    default boolean consumesAction() {
        return this instanceof Success;
    }

    record Success() implements InteractionResult {}

    record Fail() implements InteractionResult {}

    record Pass() implements InteractionResult {}
}
