// Stand-in for Minecraft's TeleportTransition: where a portal takes an entity: the level, the position and
// the rotation there.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, float yRot, float xRot) {
}
