// Stand-in for Minecraft's CommandBuildContext: what command builders may look up while the tree
// is built (registries, in the game). Handed to CommandRegistrationCallback listeners; the mod's
// commands look nothing up, so it has no members.
package net.minecraft.commands;

public interface CommandBuildContext {
}
