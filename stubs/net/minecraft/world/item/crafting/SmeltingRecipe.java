// Stand-in for Minecraft's SmeltingRecipe: one ingredient item cooks into one result item.
package net.minecraft.world.item.crafting;

public record SmeltingRecipe(String ingredient, String result, int cookingTime) {
}
