// Stand-in for Fabric API's ServerLifecycleEvents: the event fired at the end of a data pack reload.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD = new Event<>(listeners ->
            (server, resourceManager, success) -> {
                for (EndDataPackReload listener : listeners) {
                    listener.endDataPackReload(server, resourceManager, success);
                }
            });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface EndDataPackReload {
        /** resourceManager: the stand-in server's data pack folder that was read. */
        void endDataPackReload(MinecraftServer server, Path resourceManager, boolean success);
    }
}
