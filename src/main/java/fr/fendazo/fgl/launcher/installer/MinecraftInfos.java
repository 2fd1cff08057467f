/*
 * Fixed settings for the game install: the game and Forge versions, the OpenLauncherLib game type
 * and NeoForge discriminator, the mods list endpoint and the minimum Java release.
 */
package fr.fendazo.fgl.launcher.installer;

import fr.flowarg.openlauncherlib.NewForgeVersionDiscriminator;
import fr.theshark34.openlauncherlib.minecraft.GameType;

public class MinecraftInfos {

    public static final String GAME_VERSION = "1.21.1";
    public static final String FORGE_VERSION = "21.1.228";
    public static final GameType OLL_GAME_TYPE = GameType.V1_13_HIGHER_FORGE;
    public static final NewForgeVersionDiscriminator OLL_FORGE_DISCRIMINATOR = new NewForgeVersionDiscriminator(FORGE_VERSION, GAME_VERSION, "net.neoforged", "20240808.144430");

    public static final String MODS_LIST_URL = "https://mc.server.example/api/mods";

    public static final int REQUIRED_JAVA_VERSION = 21;
}
