/*
 * Checks that a stoneling's drops survive unchanged while a zombie's become scaled loot.
 */
package dev.pelsatix.drops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.neoforged.fml.loading.FMLLoader;

import org.junit.jupiter.api.Test;

class StonelingDropsTest {
    @Test void stonelingKeepsItsDropsWhileOthersGetScaledLoot() throws Exception {
        // Each argument reads as namespace:path=item. EntityEvents.onLivingDrops rewrites every
        // drop, so the diamond line passes only if stoneling drops escape that handler.
        assertEquals(List.of(
                "Loaded mod stoneling_loot_fix: dev.pelsatix.drops.Addon",
                "quark:stoneling drops [minecraft:diamond]",
                "minecraft:zombie drops [scalingdifficulty:scaled_loot]"
        ), FMLLoader.start("quark:stoneling=minecraft:diamond", "minecraft:zombie=minecraft:rotten_flesh"));
    }
}
