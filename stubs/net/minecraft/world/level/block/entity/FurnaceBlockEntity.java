// Stand-in for Minecraft's FurnaceBlockEntity: the plain furnace.
package net.minecraft.world.level.block.entity;

/**
 * Empty here, unlike Minecraft's furnace class.
 */
public final class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
}
