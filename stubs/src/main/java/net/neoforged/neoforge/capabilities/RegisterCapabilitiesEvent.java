// Stand-in for NeoForge's RegisterCapabilitiesEvent: binds capability providers to blocks and block entity types.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        // An empty block list silently registers nothing in this stub, unlike NeoForge, which
        // throws IllegalArgumentException.
        for (Block block : blocks) capability.register(block, provider);
    }

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, C, T> provider) {
        capability.register(type, (blockEntity, context) -> provider.getCapability((BE) blockEntity, context));
    }
}
