// Stand-in for Minecraft's BuiltInRegistries: the global registries, looked up by key too.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> BY_KEY = new HashMap<>();

    public static final DefaultedRegistry<Block> BLOCK = make(Registries.BLOCK, "air");
    public static final DefaultedRegistry<Item> ITEM = make(Registries.ITEM, "air");
    public static final DefaultedRegistry<Fluid> FLUID = make(Registries.FLUID, "empty");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = make(Registries.MENU, null);

    /** Stand-in: the registry named by key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> get(ResourceKey<? extends Registry<T>> key) {
        // Only the five registries made below can be found here. A key for any other built-in
        // registry, such as sound events or particle types, gives null, where the game returns its
        // registry.
        return (Registry<T>) BY_KEY.get(key);
    }

    private static <T> MappedRegistry<T> make(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        BY_KEY.put(key, registry);
        return registry;
    }
}
