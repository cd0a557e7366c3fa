// Stand-in for Create's item list: the Create items the mod recognises, registered under create:* on class init.
package com.simibubi.create;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    public static final Item WRENCH = register("wrench");
    public static final Item COPPER_SHEET = register("copper_sheet");

    private AllItems() {
    }

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("create", name), new Item(new Item.Properties()));
    }
}
