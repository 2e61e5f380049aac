// Stand-in for Minecraft's BlockState: a furnace block's state, which the furnace tick passes on.
package net.minecraft.world.level.block.state;

/**
 * No properties here, unlike Minecraft's BlockState.
 */
public final class BlockState {
}
