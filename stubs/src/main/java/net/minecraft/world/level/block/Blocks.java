// Stand-in for Minecraft's Blocks: the vanilla blocks named here, registered on class init.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

public class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = plain("stone");
    public static final Block OAK_PLANKS = plain("oak_planks");
    public static final Block OAK_LOG = plain("oak_log");
    public static final Block WHITE_WOOL = plain("white_wool");
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, replaceable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, replaceable()));
    public static final Block FIRE = register("fire", new Block(replaceable()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(replaceable()));
    /**
     * Campfires and the lava cauldron here are plain blocks with no properties such as LIT, unlike
     * Minecraft's own CampfireBlock and cauldron classes.
     */
    public static final Block CAMPFIRE = plain("campfire");
    public static final Block SOUL_CAMPFIRE = plain("soul_campfire");
    public static final Block MAGMA_BLOCK = plain("magma_block");
    public static final Block LAVA_CAULDRON = plain("lava_cauldron");
    public static final Block ICE = plain("ice");
    public static final Block PACKED_ICE = plain("packed_ice");
    public static final Block BLUE_ICE = plain("blue_ice");
    public static final Block SNOW_BLOCK = plain("snow_block");
    public static final Block COPPER_BLOCK = plain("copper_block");
    public static final Block IRON_BLOCK = plain("iron_block");
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(Properties.of()));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new RedStoneWireBlock(Properties.of().pushReaction(PushReaction.DESTROY)));

    /** Liquids and fire: replaceable, destroyed by pistons. */
    private static Properties replaceable() { return Properties.of().replaceable().pushReaction(PushReaction.DESTROY); }

    private static Block plain(String path) { return register(path, new Block(Properties.of())); }

    private static Block register(String path, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(path), block);
    }
}
