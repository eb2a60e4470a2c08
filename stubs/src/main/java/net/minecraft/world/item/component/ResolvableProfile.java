// Stand-in for Minecraft's ResolvableProfile: a player-head profile given by name, resolved later.
package net.minecraft.world.item.component;

public record ResolvableProfile(String name) {
    public static ResolvableProfile createUnresolved(String name) {
        return new ResolvableProfile(name);
    }
}
