package my.osama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod and the server stand-in through the launcher, and drives the server by its commands. */
class FurnaceServerTest {
    @TempDir
    Path runDir;

    private Function<String, String> server;

    @SuppressWarnings("unchecked")
    private void start(String config) throws Exception {
        recipe("iron", "raw_iron", "iron_ingot");
        if (config != null) {
            Files.createDirectories(runDir.resolve("config"));
            Files.writeString(runDir.resolve("config/furnaceoptimizer-common.toml"), config);
        }
        server = (Function<String, String>) Launcher.launch(runDir);
    }

    private void recipe(String file, String ingredient, String result) throws IOException {
        datapack(file, "{\"ingredient\": \"" + ingredient + "\", \"result\": \"" + result + "\", \"cookingtime\": 200}");
    }

    private void datapack(String file, String json) throws IOException {
        Files.createDirectories(runDir.resolve("datapacks"));
        Files.writeString(runDir.resolve("datapacks/" + file + ".json"), json);
    }

    private String run(String... commands) {
        String answer = null;
        for (String command : commands) {
            answer = server.apply(command);
        }
        return answer;
    }

    /** Sets up a furnace at X 0 0 with its input and fuel; null leaves a slot empty. */
    private void furnace(int x, String input, String fuel) {
        run("setblock " + x + " 0 0 furnace");
        run("item replace block " + x + " 0 0 container.0 with " + input);
        if (fuel != null) {
            run("item replace block " + x + " 0 0 container.1 with " + fuel);
        }
    }

    private String data(int x) {
        return run("data get block " + x + " 0 0");
    }

    /** The mixin's own dormant flag, read from the furnace at index in the server's furnaces. */
    private boolean dormant(int index) throws ReflectiveOperationException {
        Field furnaces = server.getClass().getDeclaredField("furnaces");
        furnaces.setAccessible(true);
        Object furnace = new ArrayList<>(((Map<?, ?>) furnaces.get(server)).values()).get(index);
        Field dormant = furnace.getClass().getSuperclass().getDeclaredField("furnaceOptimizer$dormant");
        dormant.setAccessible(true);
        return dormant.getBoolean(furnace);
    }

    private long epoch() throws ReflectiveOperationException {
        return (long) Class.forName("my.osama.optimization.RecipeCacheEpoch", true, server.getClass().getClassLoader())
                .getMethod("current").invoke(null);
    }

    @Test
    void startsAndCooksTwiceAsFastWithTheSameFuelCost() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            start(null);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Furnace Optimizer loaded (speed: 2.0x)"), log.toString());
        assertTrue(Files.exists(runDir.resolve("config/furnaceoptimizer-common.toml")));

        furnace(0, "raw_iron 4", "coal");
        furnace(1, "raw_iron 10", "coal");
        run("tick step 200");
        assertTrue(data(0).contains("input 2 raw_iron, fuel 0 air, output 2 iron_ingot,"), data(0));
        run("tick step 700");
        assertTrue(data(1).contains("input 2 raw_iron, fuel 0 air, output 8 iron_ingot, lit time 0"), data(1));
    }

    @Test
    void carriesAFractionalMultiplierOver() throws Exception {
        start("[general]\nspeedMultiplier = 1.5\n");
        furnace(0, "raw_iron 4", "coal");
        run("tick step 400");
        assertTrue(data(0).contains("output 3 iron_ingot,"), data(0));
    }

    @Test
    void idleFurnacesSleepUntilASlotChangesOrASuccessfulReload() throws Exception {
        start(null);
        furnace(0, "raw_iron", null);
        furnace(1, "cobblestone", "coal");
        run("tick step 2");
        assertTrue(dormant(0) && dormant(1));

        run("item replace block 0 0 0 container.1 with coal", "tick step 100");
        assertFalse(dormant(0));
        assertTrue(data(0).contains("output 1 iron_ingot,"), data(0));

        long epoch = epoch();
        recipe("stone", "cobblestone", "stone");
        datapack("broken", "not json");
        assertTrue(run("reload").startsWith("Reload failed, the old recipes stay: broken.json: "));
        assertEquals(epoch, epoch());
        run("tick step 1");
        assertTrue(dormant(1));

        Files.delete(runDir.resolve("datapacks/broken.json"));
        assertEquals("Reloaded 2 smelting recipes", run("reload"));
        assertEquals(epoch + 1, epoch());
        run("tick step 100");
        assertTrue(data(1).contains("input 0 air, fuel 0 air, output 1 stone,"), data(1));
    }

    @Test
    void aSuccessfulReloadDropsTheCachedRecipe() throws Exception {
        start(null);
        furnace(0, "raw_iron 3", "coal");
        // The step after the first ingot looks the recipe up again with the input left unchanged.
        run("tick step 101", "item replace block 0 0 0 container.2 with air");
        recipe("iron", "raw_iron", "gold_ingot");
        run("reload", "tick step 100");
        assertTrue(data(0).contains("input 1 raw_iron, fuel 0 air, output 1 gold_ingot,"), data(0));

        recipe("iron", "raw_iron", "copper_ingot");
        datapack("broken", "{\"ingredient\": \"sand\", \"cookingtime\": 200}");
        assertTrue(run("reload").endsWith("broken.json: no result"));
        run("tick step 100");
        assertTrue(data(0).contains("output 2 gold_ingot,"), data(0));
    }
}
