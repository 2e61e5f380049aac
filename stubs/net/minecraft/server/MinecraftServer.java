// Stand-in for Minecraft's dedicated server: one level of furnaces, smelting recipes read from the JSON files
// under datapacks/ in its run directory, and typed commands, one a line.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class MinecraftServer implements Function<String, String>, Runnable {
    private static final String POS = "(-?\\d+) (-?\\d+) (-?\\d+)";
    private static final Pattern SETBLOCK = Pattern.compile("setblock " + POS + " (?:minecraft:)?furnace");
    private static final Pattern ITEM = Pattern.compile(
            "item replace block " + POS + " container\\.([0-2]) with (?:minecraft:)?(\\w+)(?: (\\d+))?");
    private static final Pattern TICK = Pattern.compile("tick step (\\d+)");
    private static final Pattern DATA = Pattern.compile("data get block " + POS);

    private final Path datapacks;
    private final ServerLevel level = new ServerLevel(this);
    private final BlockState furnaceState = new BlockState();
    private final Map<BlockPos, AbstractFurnaceBlockEntity> furnaces = new LinkedHashMap<>();
    private RecipeManager recipeManager;
    private boolean running = true;

    public MinecraftServer(Path runDir) throws IOException {
        datapacks = runDir.resolve("datapacks");
        recipeManager = readRecipes();
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** Reads commands from standard input until stop or its end, printing each answer. */
    @Override
    public void run() {
        System.out.println("Done! " + recipeManager.size() + " smelting recipes; type a command, or stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line : (Iterable<String>) in.lines()::iterator) {
            if (!line.isBlank()) {
                System.out.println(apply(line));
            }
            if (!running) {
                break;
            }
        }
    }

    /** Runs one command and gives its answer; a command that fails gives an error and the server goes on. */
    @Override
    public String apply(String line) {
        try {
            return execute(line.strip().replaceFirst("^/", "").replaceAll("\\s+", " "));
        } catch (RuntimeException exception) {
            return "Error: " + exception.getMessage();
        }
    }

    private String execute(String command) {
        Matcher matcher;
        if ((matcher = SETBLOCK.matcher(command)).matches()) {
            BlockPos pos = pos(matcher);
            furnaces.put(pos, new FurnaceBlockEntity());
            return "Changed the block at " + pos;
        } else if ((matcher = ITEM.matcher(command)).matches()) {
            BlockPos pos = pos(matcher);
            int count = matcher.group(6) == null ? 1 : Integer.parseInt(matcher.group(6));
            // copy() turns air or a count of 0 into the one empty stack.
            ItemStack stack = new ItemStack(matcher.group(5), count).copy();
            furnace(pos).setItem(Integer.parseInt(matcher.group(4)), stack);
            return "Replaced a slot at " + pos + " with " + stack;
        } else if ((matcher = TICK.matcher(command)).matches()) {
            int ticks = Integer.parseInt(matcher.group(1));
            for (int tick = 0; tick < ticks; tick++) {
                furnaces.forEach((pos, furnace) -> AbstractFurnaceBlockEntity.serverTick(level, pos, furnaceState, furnace));
            }
            return "Stepped " + ticks + " ticks";
        } else if ((matcher = DATA.matcher(command)).matches()) {
            BlockPos pos = pos(matcher);
            return "Furnace at " + pos + ": " + furnace(pos);
        } else if (command.equals("reload")) {
            return reload();
        } else if (command.equals("stop")) {
            running = false;
            return "Stopping the server";
        }
        return "Unknown or incomplete command: " + command;
    }

    private String reload() {
        boolean success = false;
        String answer;
        try {
            recipeManager = readRecipes();
            success = true;
            answer = "Reloaded " + recipeManager.size() + " smelting recipes";
        } catch (IOException | RuntimeException exception) {
            answer = "Reload failed, the old recipes stay: " + exception.getMessage();
        }
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(this, datapacks, success);
        return answer;
    }

    private RecipeManager readRecipes() throws IOException {
        Map<String, SmeltingRecipe> recipes = new HashMap<>();
        Files.createDirectories(datapacks);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(datapacks)) {
            files = walk.filter(file -> file.toString().endsWith(".json")).sorted().toList();
        }
        for (Path file : files) {
            try (Reader reader = Files.newBufferedReader(file)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                String ingredient = field(json, "ingredient").getAsString();
                recipes.put(ingredient, new SmeltingRecipe(
                        ingredient, field(json, "result").getAsString(), field(json, "cookingtime").getAsInt()));
            } catch (RuntimeException exception) {
                String why = String.valueOf(exception.getMessage()).lines().findFirst().orElse("");
                throw new IOException(datapacks.relativize(file) + ": " + why, exception);
            }
        }
        return new RecipeManager(recipes);
    }

    private static JsonElement field(JsonObject json, String name) {
        JsonElement value = json.get(name);
        if (value == null) {
            throw new JsonParseException("no " + name);
        }
        return value;
    }

    private static BlockPos pos(Matcher matcher) {
        return new BlockPos(
                Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
    }

    private AbstractFurnaceBlockEntity furnace(BlockPos pos) {
        AbstractFurnaceBlockEntity furnace = furnaces.get(pos);
        if (furnace == null) {
            throw new IllegalArgumentException("No furnace at " + pos);
        }
        return furnace;
    }
}
