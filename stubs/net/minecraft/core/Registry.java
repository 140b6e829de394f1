// Stand-in for Minecraft's Registry: the key each registered value stands under.
package net.minecraft.core;

import java.util.HashMap;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> extends HashMap<T, ResourceLocation> {
    public ResourceLocation getKey(T value) { return get(value); }
}
