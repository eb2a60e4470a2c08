// Stand-in for Minecraft's EntityAnchorArgument: only its Anchor, the part of an entity
// (feet or eyes) that Entity.lookAt turns toward a target.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}
