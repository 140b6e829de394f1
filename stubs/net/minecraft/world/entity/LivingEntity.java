// Stand-in for Minecraft's LivingEntity: an entity of a type.
package net.minecraft.world.entity;

public record LivingEntity(EntityType getType) {}
