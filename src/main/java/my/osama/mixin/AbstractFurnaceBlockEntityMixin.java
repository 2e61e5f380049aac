/*
 * Speeds up furnace block entities by running extra server ticks, lets idle furnaces skip ticks,
 * and memoizes each furnace's recipe lookup. At the head of serverTick, a tick is cancelled when
 * the furnace was marked dormant, the recipe epoch is unchanged and its three slots still match
 * the snapshot. Otherwise the extra ticks run nested inside the head injection, before the normal
 * tick body. The tail injection decides dormancy and refreshes the snapshot. FurnaceTickGuard
 * flags nested ticks so the head and tail logic skip them, while the recipe redirect serves every
 * tick.
 */
package my.osama.mixin;

import java.util.Optional;

import my.osama.FurnaceOptimizerConfig;
import my.osama.optimization.FurnaceTickGuard;
import my.osama.optimization.RecipeCacheEpoch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractFurnaceBlockEntity.class)
abstract class AbstractFurnaceBlockEntityMixin {
    @Shadow
    protected NonNullList<ItemStack> items;

    @Shadow
    private int litTimeRemaining;

    @Shadow
    private int cookingTimer;

    /**
     * Copies of slots 0, 1 and 2 as of the end of the last normal tick. They are compared with
     * ItemStack.matches, so item, count and components must all be equal.
     */
    @Unique
    private ItemStack furnaceOptimizer$inputSnapshot;
    @Unique
    private ItemStack furnaceOptimizer$fuelSnapshot;
    @Unique
    private ItemStack furnaceOptimizer$outputSnapshot;
    @Unique
    private boolean furnaceOptimizer$snapshotInitialized;
    /**
     * Set at tail when the furnace neither burned nor cooked and its slots did not change. While
     * set and still matching, whole ticks are skipped.
     */
    @Unique
    private boolean furnaceOptimizer$dormant;
    /**
     * Stays -1 until the first tail records the epoch the snapshot belongs to.
     */
    @Unique
    private long furnaceOptimizer$snapshotEpoch = -1;
    /**
     * Recorded at head after the extra ticks, and read back at tail to compare before and after
     * the normal tick.
     */
    @Unique
    private boolean furnaceOptimizer$inventoryUnchangedBeforeTick;
    @Unique
    private int furnaceOptimizer$litTimeBeforeTick;
    @Unique
    private int furnaceOptimizer$cookingTimeBeforeTick;
    /**
     * Leftover fraction of an extra tick, carried from one normal tick to the next.
     */
    @Unique
    private double furnaceOptimizer$fractionalTickCredit;
    /**
     * Recipe cache: the slot 0 stack it was computed for, the lookup result, and the epoch it
     * belongs to.
     */
    @Unique
    private ItemStack furnaceOptimizer$cachedRecipeInput;
    @Unique
    private Optional<?> furnaceOptimizer$cachedRecipe;
    @Unique
    private boolean furnaceOptimizer$recipeCacheInitialized;
    @Unique
    private long furnaceOptimizer$recipeCacheEpoch = -1;

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void furnaceOptimizer$beforeServerTick(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            AbstractFurnaceBlockEntity blockEntity,
            CallbackInfo ci
    ) {
        // Nested extra ticks skip this so they neither cancel themselves nor start further extra
        // ticks.
        if (FurnaceTickGuard.isExtraTick()) {
            return;
        }

        AbstractFurnaceBlockEntityMixin furnace = (AbstractFurnaceBlockEntityMixin) (Object) blockEntity;
        long currentEpoch = RecipeCacheEpoch.current();
        // Cancelling at head also skips the tail injection, so the dormant flag and the snapshot
        // persist until a slot or the epoch changes.
        if (furnace.furnaceOptimizer$dormant
                && furnace.furnaceOptimizer$snapshotEpoch == currentEpoch
                && furnace.furnaceOptimizer$inventoryMatchesSnapshot()) {
            ci.cancel();
            return;
        }

        // The inventory or recipes changed, so wake the furnace and run its extra ticks.
        furnace.furnaceOptimizer$dormant = false;
        furnace.furnaceOptimizer$runExtraTicks(level, pos, state, blockEntity);

        // Compared with the previous snapshot after the extra ticks. This records whether anything
        // touched the slots since the last normal tick.
        furnace.furnaceOptimizer$inventoryUnchangedBeforeTick = furnace.furnaceOptimizer$inventoryMatchesSnapshot();
        furnace.furnaceOptimizer$litTimeBeforeTick = furnace.litTimeRemaining;
        furnace.furnaceOptimizer$cookingTimeBeforeTick = furnace.cookingTimer;
    }

    @Inject(method = "serverTick", at = @At("TAIL"))
    private static void furnaceOptimizer$afterServerTick(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            AbstractFurnaceBlockEntity blockEntity,
            CallbackInfo ci
    ) {
        if (FurnaceTickGuard.isExtraTick()) {
            return;
        }

        AbstractFurnaceBlockEntityMixin furnace = (AbstractFurnaceBlockEntityMixin) (Object) blockEntity;
        // Example: a furnace holding input but no fuel, with timers at 0, becomes dormant. Adding
        // fuel changes slot 1, which fails the head check and wakes it.
        furnace.furnaceOptimizer$dormant = furnace.furnaceOptimizer$inventoryUnchangedBeforeTick
                && furnace.furnaceOptimizer$inventoryMatchesSnapshot()
                && furnace.furnaceOptimizer$litTimeBeforeTick == 0
                && furnace.litTimeRemaining == 0
                && furnace.furnaceOptimizer$cookingTimeBeforeTick == 0
                && furnace.cookingTimer == 0;
        furnace.furnaceOptimizer$updateInventorySnapshot();
        furnace.furnaceOptimizer$snapshotEpoch = RecipeCacheEpoch.current();
    }

    @Redirect(
            method = "serverTick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/item/crafting/RecipeManager$CachedCheck;getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/server/level/ServerLevel;)Ljava/util/Optional;"
            )
    )
    private static Optional<?> furnaceOptimizer$getCachedRecipe(
            RecipeManager.CachedCheck cachedCheck,
            RecipeInput input,
            ServerLevel level,
            ServerLevel sameLevel,
            BlockPos pos,
            BlockState state,
            AbstractFurnaceBlockEntity blockEntity
    ) {
        AbstractFurnaceBlockEntityMixin furnace = (AbstractFurnaceBlockEntityMixin) (Object) blockEntity;
        ItemStack currentInput = furnace.items.getFirst();
        long currentEpoch = RecipeCacheEpoch.current();

        // Hits require the same epoch and a matching slot 0 stack, including its count. A stack
        // shrinking while it cooks therefore causes a fresh lookup.
        if (furnace.furnaceOptimizer$recipeCacheInitialized
                && furnace.furnaceOptimizer$recipeCacheEpoch == currentEpoch
                && ItemStack.matches(furnace.furnaceOptimizer$cachedRecipeInput, currentInput)) {
            return furnace.furnaceOptimizer$cachedRecipe;
        }

        Optional<?> recipe = cachedCheck.getRecipeFor(input, level);
        // Copied because the live stack in slot 0 is mutated in place.
        furnace.furnaceOptimizer$cachedRecipeInput = currentInput.copy();
        furnace.furnaceOptimizer$cachedRecipe = recipe;
        furnace.furnaceOptimizer$recipeCacheInitialized = true;
        furnace.furnaceOptimizer$recipeCacheEpoch = currentEpoch;
        return recipe;
    }

    @Unique
    private void furnaceOptimizer$runExtraTicks(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            AbstractFurnaceBlockEntity blockEntity
    ) {
        // Fractional multipliers carry their remainder over to later ticks.
        double credit = FurnaceOptimizerConfig.speedMultiplier() - 1.0 + furnaceOptimizer$fractionalTickCredit;
        // The epsilon keeps float error from losing a tick. Example at 2.5x: the first tick gives
        // credit 1.5, one extra tick and carry 0.5. The next gives 2.0, two extra ticks and carry
        // 0. At 1.0x the credit stays 0 and nothing runs.
        int whole = (int) Math.floor(credit + 1.0E-9);
        furnaceOptimizer$fractionalTickCredit = credit - whole;
        if (whole <= 0) {
            return;
        }

        // The finally block clears the flag even if a nested tick throws, so later normal ticks
        // are not mistaken for extra ones.
        FurnaceTickGuard.setExtraTick(true);
        try {
            for (int i = 0; i < whole; i++) {
                AbstractFurnaceBlockEntity.serverTick(level, pos, state, blockEntity);
            }
        } finally {
            FurnaceTickGuard.setExtraTick(false);
        }
    }

    @Unique
    private boolean furnaceOptimizer$inventoryMatchesSnapshot() {
        // Before the first snapshot this reports a mismatch, so a new or reloaded furnace is never
        // cancelled on its first tick.
        if (!furnaceOptimizer$snapshotInitialized) {
            return false;
        }

        return ItemStack.matches(furnaceOptimizer$inputSnapshot, items.get(0))
                && ItemStack.matches(furnaceOptimizer$fuelSnapshot, items.get(1))
                && ItemStack.matches(furnaceOptimizer$outputSnapshot, items.get(2));
    }

    @Unique
    private void furnaceOptimizer$updateInventorySnapshot() {
        ItemStack input = items.get(0);
        ItemStack fuel = items.get(1);
        ItemStack output = items.get(2);

        // Copies only the slots that differ, which avoids allocating three copies on every tick
        // when nothing changed.
        if (!furnaceOptimizer$snapshotInitialized || !ItemStack.matches(furnaceOptimizer$inputSnapshot, input)) {
            furnaceOptimizer$inputSnapshot = input.copy();
        }
        if (!furnaceOptimizer$snapshotInitialized || !ItemStack.matches(furnaceOptimizer$fuelSnapshot, fuel)) {
            furnaceOptimizer$fuelSnapshot = fuel.copy();
        }
        if (!furnaceOptimizer$snapshotInitialized || !ItemStack.matches(furnaceOptimizer$outputSnapshot, output)) {
            furnaceOptimizer$outputSnapshot = output.copy();
        }
        furnaceOptimizer$snapshotInitialized = true;
    }
}
