// Stand-in for the game: for namespace:path=item,item an entity of that type dies with those
// drops, and Scaling Difficulty's handler gets the LivingDropsEvent.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.herobrot.scalingdifficulty.events.EntityEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.*;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class MinecraftServer implements Function<String, String> {
    @Override public String apply(String argument) {
        String[] parts = argument.split("[:=]", 3);
        EntityType type = new EntityType();
        BuiltInRegistries.ENTITY_TYPE.put(type, new ResourceLocation(parts[0], parts[1]));
        LivingDropsEvent event = new LivingDropsEvent(
                new LivingEntity(type), new ArrayList<>(List.of(parts[2].split(","))));
        EntityEvents.onLivingDrops(event);
        return BuiltInRegistries.ENTITY_TYPE.getKey(type) + " drops " + event.getDrops();
    }
}
