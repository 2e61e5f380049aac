// Stand-in for Minecraft's AbstractFurnaceBlockEntity: slots 0 input, 1 fuel, 2 output, and the vanilla
// furnace cycle in serverTick.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity {
    private static final Set<String> FUELS = Set.of("coal", "charcoal");
    private static final int FUEL_BURN_TIME = 1600;
    private static final int MAX_STACK_SIZE = 64;

    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private int litTimeRemaining;
    private int cookingTimer;
    private final RecipeManager.CachedCheck quickCheck = RecipeManager.createCheck();

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    private boolean isLit() {
        return litTimeRemaining > 0;
    }

    // Ends in its single return: the optimizer's after-tick hook goes there.
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (furnace.isLit()) {
            furnace.litTimeRemaining--;
        }
        ItemStack input = furnace.items.get(0);
        ItemStack fuel = furnace.items.get(1);
        if (furnace.isLit() || !fuel.isEmpty() && !input.isEmpty()) {
            SmeltingRecipe recipe = input.isEmpty()
                    ? null
                    : furnace.quickCheck.getRecipeFor(furnace.items::get, level).orElse(null);
            boolean canBurn = furnace.canBurn(recipe);
            if (!furnace.isLit() && canBurn && FUELS.contains(fuel.getItem())) {
                furnace.litTimeRemaining = FUEL_BURN_TIME;
                fuel.shrink(1);
            }
            if (furnace.isLit() && canBurn) {
                if (++furnace.cookingTimer >= recipe.cookingTime()) {
                    furnace.cookingTimer = 0;
                    furnace.burn(recipe);
                }
            } else {
                furnace.cookingTimer = 0;
            }
        } else if (furnace.cookingTimer > 0) {
            furnace.cookingTimer = Math.max(furnace.cookingTimer - 2, 0);
        }
    }

    private boolean canBurn(SmeltingRecipe recipe) {
        ItemStack output = items.get(2);
        return recipe != null
                && (output.isEmpty() || output.getItem().equals(recipe.result()) && output.getCount() < MAX_STACK_SIZE);
    }

    private void burn(SmeltingRecipe recipe) {
        if (items.get(2).isEmpty()) {
            items.set(2, new ItemStack(recipe.result(), 1));
        } else {
            items.get(2).grow(1);
        }
        items.get(0).shrink(1);
    }

    @Override
    public String toString() {
        return "input " + items.get(0) + ", fuel " + items.get(1) + ", output " + items.get(2)
                + ", lit time " + litTimeRemaining + ", cooking timer " + cookingTimer;
    }
}
