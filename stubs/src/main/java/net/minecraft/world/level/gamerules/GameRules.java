// Stand-in for Minecraft's GameRules: the world settings the mod reads; nothing here changes one, so each
// stays at its default.
package net.minecraft.world.level.gamerules;

public final class GameRules {
    public static final GameRule<Boolean> ADVANCE_TIME = new GameRule<>("advance_time", true);
    public static final GameRule<Boolean> MOB_GRIEFING = new GameRule<>("mob_griefing", true);

    public <T> T get(GameRule<T> rule) {
        return rule.defaultValue();
    }
}
