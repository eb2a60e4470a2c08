/*
 * Sets up the mod's server side at load time: the config, registries, sounds, station template and
 * payload types, then listeners for the shoulder-down payload, player joins, commands, guards, the
 * end of every server tick, and server start and stop. The join listener sends modded clients a
 * protocol handshake and the configured width scale. On stop, Recovery, Guards, Trap, S3Day,
 * StationTemplate and House each get their forget or invalidate call.
 */
package me.c356.weraisedamonster;

import me.c356.weraisedamonster.command.MonsterCommands;
import me.c356.weraisedamonster.config.MonsterConfig;
import me.c356.weraisedamonster.network.ModPayloads;
import me.c356.weraisedamonster.registry.ModRegistries;
import me.c356.weraisedamonster.story.Guards;
import me.c356.weraisedamonster.story.House;
import me.c356.weraisedamonster.story.ModSounds;
import me.c356.weraisedamonster.story.Recovery;
import me.c356.weraisedamonster.story.S3Day;
import me.c356.weraisedamonster.story.Shoulder;
import me.c356.weraisedamonster.story.StoryDirector;
import me.c356.weraisedamonster.story.Trap;
import me.c356.weraisedamonster.structure.StationTemplate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's common entrypoint: wires the server side's registrations and event listeners. */
public final class WeRaisedAMonsterMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("weraisedamonster");

    @Override
    public void onInitialize() {
        // Loaded before anything else here, so the config is in place before the join listener
        // reads MonsterConfig.get().
        MonsterConfig.load(FabricLoader.getInstance().getConfigDir());
        ModRegistries.init();
        ModSounds.init();
        StationTemplate.register();
        ModPayloads.register();
        // Whenever a client sends ShoulderDown, Shoulder.requestDown runs for the player who sent
        // it.
        ServerPlayNetworking.registerGlobalReceiver(ModPayloads.ShoulderDown.TYPE,
                (payload, ctx) -> Shoulder.requestDown(ctx.player()));
        // The handshake the client checks, then the width it draws the player's own species with.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // Players without the mod get neither payload.
            if (withoutMod(server, handler.player)) return;
            sender.sendPacket(new ModPayloads.Hello(ModPayloads.PROTOCOL_VERSION));
            // The config's scale is narrowed from double to float to fit the Appearance payload.
            sender.sendPacket(new ModPayloads.Appearance((float) MonsterConfig.get().s3WidthScale));
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, context, environment) ->
                MonsterCommands.register(dispatcher));
        Guards.register();
        ServerTickEvents.END_SERVER_TICK.register(StoryDirector::tick);
        // Recovery is armed on each server start and forgotten on each stop.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> Recovery.arm());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            Recovery.forget();
            Guards.forget();
            Trap.forget();
            S3Day.forgetClock();
            StationTemplate.forget();
            House.invalidate();
        });
    }

    /** A player whose client cannot receive the mod's payloads has no mod installed. */
    public static boolean withoutMod(MinecraftServer server, ServerPlayer player) {
        // canSend is true only when the client has declared it can receive the Hello payload, so
        // Hello.TYPE stands for the whole mod.
        return !ServerPlayNetworking.canSend(player, ModPayloads.Hello.TYPE);
    }
}
