// Stand-in for Minecraft's ServerLevel: the level that a server's furnaces tick in.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;

public final class ServerLevel {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
