// Stand-in for Create's BlockEntityBehaviour: a piece of logic a SmartBlockEntity ticks.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

public abstract class BlockEntityBehaviour {
    public final SmartBlockEntity blockEntity;

    protected BlockEntityBehaviour(SmartBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    public void tick() {
    }
}
