/*
 * Initializes the mod by loading the speed multiplier once at startup. It also drops cached
 * furnace recipes whenever data packs reload successfully, so recipe changes take effect.
 */
package my.osama;

import com.mojang.logging.LogUtils;

import my.osama.optimization.RecipeCacheEpoch;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;

public final class FurnaceOptimizer implements ModInitializer {
    public static final String MOD_ID = "furnaceoptimizer";
    public static final Logger LOGGER = LogUtils.getLogger();

    @Override
    public void onInitialize() {
        FurnaceOptimizerConfig.load();
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> {
            // A failed reload leaves the epoch alone, so recipes cached before the reload stay in
            // use.
            if (success) {
                RecipeCacheEpoch.invalidate();
            }
        });
        LOGGER.info("Furnace Optimizer loaded (speed: {}x)", FurnaceOptimizerConfig.speedMultiplier());
    }
}
