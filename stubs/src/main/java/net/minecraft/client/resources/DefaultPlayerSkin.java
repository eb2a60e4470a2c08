// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a profile gets when it has none of its own,
// picked from the profile's UUID.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final String[] SKINS = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(GameProfile profile) {
        String name = SKINS[Math.floorMod(profile.id().hashCode(), SKINS.length)];
        return new PlayerSkin(new ClientAsset.ResourceTexture(Identifier.fromNamespaceAndPath("minecraft", "entity/player/wide/" + name)));
    }
}
