// Stand-in for Minecraft's EntityType: known by the key it is registered under.
package net.minecraft.world.entity;

public final class EntityType {}
