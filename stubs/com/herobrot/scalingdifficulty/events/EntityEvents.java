// Stand-in for Scaling Difficulty's drops handler: it swaps each drop for its scaled loot.
package com.herobrot.scalingdifficulty.events;

import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class EntityEvents {
    public static void onLivingDrops(LivingDropsEvent event) {
        event.getDrops().replaceAll(item -> "scalingdifficulty:scaled_loot");
    }
}
