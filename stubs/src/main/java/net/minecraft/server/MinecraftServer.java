// Stand-in for Minecraft's MinecraftServer: the overworld and the nether, the player list, commands, game rules, the day
// clocks, saved data (per level, saved to NBT when it stops), queued tasks, and tickServer() advancing the
// game one tick.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.commands.EmoteCommands;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.MsgCommand;
import net.minecraft.server.commands.SayCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TickCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final ServerClockManager clockManager;
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private final long[] tickTimes = new long[100];
    private GameProfile singleplayerProfile;
    private boolean running;
    private int tickCount;

    /** A server with the overworld and the nether; the server thread is the one that makes it. */
    public MinecraftServer() {
        MappedRegistry<WorldClock> clocks = new MappedRegistry<>(Registries.WORLD_CLOCK);
        Holder.Reference<WorldClock> overworldClock = clocks.register(WorldClocks.OVERWORLD, new WorldClock());
        this.registryAccess = new RegistryAccess.ImmutableRegistryAccess(List.of(
                BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.FLUID, BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.BLOCK_ENTITY_TYPE, BuiltInRegistries.SOUND_EVENT, BuiltInRegistries.PARTICLE_TYPE,
                BuiltInRegistries.DATA_COMPONENT_TYPE, clocks));
        this.clockManager = new ServerClockManager(List.of(overworldClock));
        this.playerList = new PlayerList(this);
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
        TimeCommand.register(commands.getDispatcher());
        SummonCommand.register(commands.getDispatcher());
        GameModeCommand.register(commands.getDispatcher());
        TickCommand.register(commands.getDispatcher());
        SayCommand.register(commands.getDispatcher());
        EmoteCommands.register(commands.getDispatcher());
        MsgCommand.register(commands.getDispatcher());
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The server itself as a command source: all permissions, at the overworld's spawn. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level, Vec3.atLowerCornerOf(level.getRespawnData().pos()),
                new Vec2(0, 0), null, 4);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isSingleplayer() {
        return true;
    }

    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues a task for the server thread; queued tasks run at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Mean time of the recent ticks. */
    public long getAverageTickTimeNanos() {
        int n = Math.min(tickCount, tickTimes.length);
        long sum = 0;
        for (int i = 0; i < n; i++) sum += tickTimes[i];
        return n == 0 ? 0 : sum / n;
    }

    /** Starts the server: fires SERVER_STARTING, then SERVER_STARTED. */
    public void start() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Stops the server: fires SERVER_STOPPING, disconnects every player, saves each level, fires SERVER_STOPPED. */
    public void stop() {
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
        for (ServerLevel level : levels.values()) level.save();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** One server tick: queued tasks, START_SERVER_TICK, the clocks (unless frozen) and every level, END_SERVER_TICK. */
    public void tickServer() {
        long start = System.nanoTime();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        if (tickRateManager.runsNormally()) clockManager.tick(gameRules.get(GameRules.ADVANCE_TIME));
        for (ServerLevel level : levels.values()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
        tickTimes[tickCount % tickTimes.length] = System.nanoTime() - start;
    }
}
