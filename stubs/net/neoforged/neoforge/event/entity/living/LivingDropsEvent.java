// Stand-in for NeoForge's LivingDropsEvent: the entity that died and its drops, as item ids.
package net.neoforged.neoforge.event.entity.living;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public record LivingDropsEvent(LivingEntity getEntity, List<String> getDrops) {}
