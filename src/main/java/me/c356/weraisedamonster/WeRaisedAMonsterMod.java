package me.c356.weraisedamonster;

import net.fabricmc.api.ModInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's common entrypoint: wires the server side's registrations and event listeners. */
public final class WeRaisedAMonsterMod implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("weraisedamonster");

    @Override
    public void onInitialize() {
    }
}
