// Stand-in for Minecraft's PlayerSkin: the textures a player is drawn with; here only the body texture.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body) {
}
