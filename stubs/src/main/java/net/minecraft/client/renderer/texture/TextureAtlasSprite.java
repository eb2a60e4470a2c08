// Stand-in for Minecraft's TextureAtlasSprite: one named sprite of an atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier atlas, Identifier contents) {
}
