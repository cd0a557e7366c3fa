// Stand-in for Minecraft's InteractionResult: the outcome of a use.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, PASS, FAIL;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME; }

    public static InteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }
}
