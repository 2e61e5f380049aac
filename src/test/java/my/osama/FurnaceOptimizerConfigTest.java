package my.osama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FurnaceOptimizerConfigTest {
    @TempDir
    Path gameDir;

    private double load(String contents) throws IOException {
        FabricLoader.getInstance().setGameDir(gameDir);
        if (contents != null) {
            Files.writeString(gameDir.resolve("config/furnaceoptimizer-common.toml"), contents);
        }
        FurnaceOptimizerConfig.load();
        return FurnaceOptimizerConfig.speedMultiplier();
    }

    @Test
    void writesTheDefaultThenReadsClampsAndFallsBack() throws IOException {
        assertEquals(2.0, load(null));
        String written = Files.readString(gameDir.resolve("config/furnaceoptimizer-common.toml"));
        assertTrue(written.startsWith("# Furnace Optimizer settings.") && written.endsWith("\nspeedMultiplier = 2.0\n"));

        assertEquals(3.5, load("[general]\n  speedMultiplier = 3.5 # faster\nspeedMultiplier = 9\n"));
        assertEquals(2.0, load("speedMultiplier = 1e999\n"));
        assertEquals(1.0, load("speedMultiplier = 0.5\n"));
        assertEquals(2.0, load("speedMultiplier = fast\n"));
        assertEquals(64.0, load("speedMultiplier = 100\n"));
    }
}
