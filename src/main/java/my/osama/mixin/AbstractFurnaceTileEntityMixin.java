/*
 * Makes a server-side furnace tick faster and lets it skip ticks while idle, by mixing into its
 * tick method. At the head of each tick, the hook cancels the tick if the furnace is marked
 * dormant and both its three slots and the RecipeCacheEpoch value are unchanged. Otherwise it runs
 * extra nested ticks for the configured speed multiplier. At the tail, dormancy is decided from
 * the slot snapshots and from the BurnTime and CookTime values written to NBT, and then the
 * snapshots are refreshed. Recipe lookups inside tick go through a per-furnace cache, and
 * FurnaceTickGuard marks nested ticks so that the head and tail hooks skip them.
 */
package my.osama.mixin;

import java.util.Optional;

import my.osama.FurnaceOptimizerConfig;
import my.osama.optimization.FurnaceTickGuard;
import my.osama.optimization.RecipeCacheEpoch;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipeType;
import net.minecraft.item.crafting.RecipeManager;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tileentity.AbstractFurnaceTileEntity;
import net.minecraft.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AbstractFurnaceTileEntity.class, remap = false)
abstract class AbstractFurnaceTileEntityMixin {

    /**
     * Holds the last recorded contents of slots 0, 1 and 2, refreshed at the tail of each outer
     * tick and compared with func_77989_b.
     */
    @Unique
    private ItemStack furnaceOptimizer$inputSnapshot;

    @Unique
    private ItemStack furnaceOptimizer$fuelSnapshot;

    @Unique
    private ItemStack furnaceOptimizer$outputSnapshot;

    /**
     * Stays false until the first tail hook fills the snapshots, so before then no comparison can
     * match and the furnace cannot go dormant.
     */
    @Unique
    private boolean furnaceOptimizer$snapshotInitialized;

    /**
     * Set at the tail when no slot changed and BurnTime and CookTime are both zero; the next head
     * hook then cancels ticks until a slot or the epoch changes.
     */
    @Unique
    private boolean furnaceOptimizer$dormant;

    /**
     * Holds the epoch read when the snapshots were last taken; any different current epoch ends
     * dormancy.
     */
    @Unique
    private long furnaceOptimizer$snapshotEpoch = -1L;

    /**
     * Carries the head-time slot comparison to the tail hook.
     */
    @Unique
    private boolean furnaceOptimizer$inventoryUnchangedBeforeTick;

    /**
     * Holds the leftover fraction of the speed multiplier, added to the next tick's budget.
     */
    @Unique
    private double furnaceOptimizer$fractionalTickCredit;

    /**
     * Holds the slot 0 key and the result of the last real recipe lookup, valid only for the epoch
     * stored with them.
     */
    @Unique
    private ItemStack furnaceOptimizer$cachedRecipeInput;

    @Unique
    private Optional<?> furnaceOptimizer$cachedRecipe;

    @Unique
    private boolean furnaceOptimizer$recipeCacheInitialized;

    @Unique
    private long furnaceOptimizer$recipeCacheEpoch = -1;

    @Inject(method = {"tick()V", "func_73660_a()V"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void furnaceOptimizer$beforeTick(CallbackInfo callback) {
        // Calls to func_73660_a made by runExtraTicks re-enter this hook; returning here stops
        // them from recursing into more extra ticks or cancelling themselves.
        if (FurnaceTickGuard.isExtraTick()) {
            return;
        }

        final AbstractFurnaceTileEntity furnace = (AbstractFurnaceTileEntity) (Object) this;
        final World level = furnace.func_145831_w();
        // Runs only when a world exists and field_72995_K is false.
        if (level == null || level.field_72995_K) {
            return;
        }

        // Skip the whole tick while the furnace is idle and nothing has changed since it went dormant.
        final long epoch = RecipeCacheEpoch.current();
        if (this.furnaceOptimizer$dormant
                && this.furnaceOptimizer$snapshotEpoch == epoch
                && this.furnaceOptimizer$inventoryMatchesSnapshot(furnace)) {
            callback.cancel();
            return;
        }

        // Clearing dormant here means a woken furnace needs at least one full quiet tick before it
        // can go dormant again.
        this.furnaceOptimizer$dormant = false;
        this.furnaceOptimizer$runExtraTicks(furnace);
        // Evaluated after the extra ticks, so any slot change they made also blocks dormancy.
        this.furnaceOptimizer$inventoryUnchangedBeforeTick = this.furnaceOptimizer$inventoryMatchesSnapshot(furnace);
    }

    @Inject(method = {"tick()V", "func_73660_a()V"}, at = @At("TAIL"), remap = false)
    private void furnaceOptimizer$afterTick(CallbackInfo callback) {
        if (FurnaceTickGuard.isExtraTick()) {
            return;
        }

        final AbstractFurnaceTileEntity furnace = (AbstractFurnaceTileEntity) (Object) this;
        final World level = furnace.func_145831_w();
        if (level == null || level.field_72995_K) {
            return;
        }

        // Both checks must pass: nothing changed before the real tick, and the real tick itself
        // changed no slot either.
        final boolean inventoryStillUnchanged = this.furnaceOptimizer$inventoryUnchangedBeforeTick
                && this.furnaceOptimizer$inventoryMatchesSnapshot(furnace);
        boolean noActiveWork = false;
        if (inventoryStillUnchanged) {
            // Reads BurnTime and CookTime back from the NBT written by func_189515_b; both being
            // zero means the furnace is neither burning nor cooking.
            final CompoundNBT furnaceData = furnace.func_189515_b(new CompoundNBT());
            noActiveWork = furnaceData.func_74762_e("BurnTime") == 0
                    && furnaceData.func_74762_e("CookTime") == 0;
        }
        this.furnaceOptimizer$dormant = inventoryStillUnchanged && noActiveWork;
        // The snapshot and its epoch are refreshed every outer tick, so the next head check
        // compares against this tick's end state.
        this.furnaceOptimizer$updateInventorySnapshot(furnace);
        this.furnaceOptimizer$snapshotEpoch = RecipeCacheEpoch.current();
    }

    /**
     * This redirect and the next target the same lookup under two names. With require = 0 either
     * may fail alone, while the group's min and max of 1 demand that exactly one of them applies.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Redirect(
            method = {"tick()V", "func_73660_a()V"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/item/crafting/RecipeManager;getRecipeFor(Lnet/minecraft/item/crafting/IRecipeType;Lnet/minecraft/inventory/IInventory;Lnet/minecraft/world/World;)Ljava/util/Optional;",
                    remap = false
            ),
            require = 0,
            remap = false
    )
    @Group(name = "furnaceOptimizer$recipeLookup", min = 1, max = 1)
    private Optional furnaceOptimizer$getCachedRecipeMojmap(final RecipeManager manager,
                                                            final IRecipeType recipeType,
                                                            final IInventory inventory,
                                                            final World recipeLevel) {
        return this.furnaceOptimizer$getCachedRecipe(manager, recipeType, inventory, recipeLevel);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Redirect(
            method = {"tick()V", "func_73660_a()V"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/item/crafting/RecipeManager;func_215371_a(Lnet/minecraft/item/crafting/IRecipeType;Lnet/minecraft/inventory/IInventory;Lnet/minecraft/world/World;)Ljava/util/Optional;",
                    remap = false
            ),
            require = 0,
            remap = false
    )
    @Group(name = "furnaceOptimizer$recipeLookup", min = 1, max = 1)
    private Optional furnaceOptimizer$getCachedRecipeSrg(final RecipeManager manager,
                                                         final IRecipeType recipeType,
                                                         final IInventory inventory,
                                                         final World recipeLevel) {
        return this.furnaceOptimizer$getCachedRecipe(manager, recipeType, inventory, recipeLevel);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Unique
    private Optional furnaceOptimizer$getCachedRecipe(final RecipeManager manager,
                                                      final IRecipeType recipeType,
                                                      final IInventory inventory,
                                                      final World recipeLevel) {
        final AbstractFurnaceTileEntity furnace = (AbstractFurnaceTileEntity) (Object) this;
        final ItemStack currentInput = furnace.func_70301_a(0);
        final long epoch = RecipeCacheEpoch.current();
        // A hit needs an earlier lookup, an unchanged epoch and slot 0 equal under func_77989_b;
        // only slot 0 is part of the key. For example, after a new stack is placed the lookup runs
        // once, and later ticks then hit.
        if (this.furnaceOptimizer$recipeCacheInitialized
                && this.furnaceOptimizer$recipeCacheEpoch == epoch
                && ItemStack.func_77989_b(
                this.furnaceOptimizer$cachedRecipeInput,
                currentInput
        )) {
            return this.furnaceOptimizer$cachedRecipe;
        }

        // The miss path calls func_215371_a on the manager directly, so the redirect does not call
        // itself.
        final Optional recipe = manager.func_215371_a(recipeType, inventory, recipeLevel);
        this.furnaceOptimizer$cachedRecipeInput = currentInput.func_77946_l();
        this.furnaceOptimizer$cachedRecipe = recipe;
        this.furnaceOptimizer$recipeCacheInitialized = true;
        this.furnaceOptimizer$recipeCacheEpoch = epoch;
        return recipe;
    }

    @Unique
    private void furnaceOptimizer$runExtraTicks(final AbstractFurnaceTileEntity furnace) {
        // Fractional speed-ups carry over between ticks; the small epsilon absorbs rounding error.
        final double additionalTickBudget =
                FurnaceOptimizerConfig.speedMultiplier() - 1.0D + this.furnaceOptimizer$fractionalTickCredit;
        // With a multiplier of 2.5, the budget is 1.5, giving one extra tick and 0.5 credit; on
        // the next tick the budget is 2.0, giving two extra ticks and 0 credit. A multiplier of 1
        // or less gives no extra ticks.
        final int additionalTicks = (int) Math.floor(additionalTickBudget + 1.0E-9D);
        this.furnaceOptimizer$fractionalTickCredit = additionalTickBudget - additionalTicks;

        if (additionalTicks <= 0) {
            return;
        }

        // The flag is cleared in finally, so an exception in a nested tick cannot leave later real
        // ticks bypassing the hooks.
        FurnaceTickGuard.setExtraTick(true);
        try {
            // These nested ticks still pass through the recipe redirect, so they share the cache.
            for (int i = 0; i < additionalTicks; i++) {
                furnace.func_73660_a();
            }
        } finally {
            FurnaceTickGuard.setExtraTick(false);
        }
    }

    @Unique
    private boolean furnaceOptimizer$inventoryMatchesSnapshot(final AbstractFurnaceTileEntity furnace) {
        // Returning false before the first snapshot exists forces a normal tick and blocks
        // dormancy.
        if (!this.furnaceOptimizer$snapshotInitialized) {
            return false;
        }

        return ItemStack.func_77989_b(this.furnaceOptimizer$inputSnapshot, furnace.func_70301_a(0))
                && ItemStack.func_77989_b(this.furnaceOptimizer$fuelSnapshot, furnace.func_70301_a(1))
                && ItemStack.func_77989_b(this.furnaceOptimizer$outputSnapshot, furnace.func_70301_a(2));
    }

    @Unique
    private void furnaceOptimizer$updateInventorySnapshot(final AbstractFurnaceTileEntity furnace) {
        final ItemStack input = furnace.func_70301_a(0);
        final ItemStack fuel = furnace.func_70301_a(1);
        final ItemStack output = furnace.func_70301_a(2);
        // Each slot's snapshot is replaced only on first use or when that slot differs, so
        // unchanged slots keep their stored stack.
        if (!this.furnaceOptimizer$snapshotInitialized
                || !ItemStack.func_77989_b(this.furnaceOptimizer$inputSnapshot, input)) {
            this.furnaceOptimizer$inputSnapshot = input.func_77946_l();
        }
        if (!this.furnaceOptimizer$snapshotInitialized
                || !ItemStack.func_77989_b(this.furnaceOptimizer$fuelSnapshot, fuel)) {
            this.furnaceOptimizer$fuelSnapshot = fuel.func_77946_l();
        }
        if (!this.furnaceOptimizer$snapshotInitialized
                || !ItemStack.func_77989_b(this.furnaceOptimizer$outputSnapshot, output)) {
            this.furnaceOptimizer$outputSnapshot = output.func_77946_l();
        }
        this.furnaceOptimizer$snapshotInitialized = true;
    }
}
