// Stand-in for Minecraft's RecipeInput: the stacks that a recipe is matched against.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface RecipeInput {
    ItemStack getItem(int index);
}
