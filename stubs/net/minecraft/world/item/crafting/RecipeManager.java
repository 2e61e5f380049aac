// Stand-in for Minecraft's RecipeManager: a server's smelting recipes by ingredient, and the check through
// which a furnace looks them up.
package net.minecraft.world.item.crafting;

import java.util.Map;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class RecipeManager {
    private final Map<String, SmeltingRecipe> recipes;

    public RecipeManager(Map<String, SmeltingRecipe> recipes) {
        this.recipes = recipes;
    }

    public static CachedCheck createCheck() {
        return (input, level) -> level.getServer().getRecipeManager().getRecipeFor(input);
    }

    public Optional<SmeltingRecipe> getRecipeFor(RecipeInput input) {
        return Optional.ofNullable(recipes.get(input.getItem(0).getItem()));
    }

    public int size() {
        return recipes.size();
    }

    @FunctionalInterface
    public interface CachedCheck {
        Optional<SmeltingRecipe> getRecipeFor(RecipeInput input, ServerLevel level);
    }
}
