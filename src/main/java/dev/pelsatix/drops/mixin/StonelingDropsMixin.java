/*
 * Injects at the start of another mod's onLivingDrops handler and cancels the handler when the
 * dying entity is a stoneling, so that handler's drop logic never runs for stonelings.
 */
package dev.pelsatix.drops.mixin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.herobrot.scalingdifficulty.events.EntityEvents", remap = false)
public abstract class StonelingDropsMixin {
    @Inject(
        method = "onLivingDrops(Lnet/neoforged/neoforge/event/entity/living/LivingDropsEvent;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private static void lootFix$carriedItem(
            LivingDropsEvent event,
            CallbackInfo callback
    ) {
        // The registry key prints as namespace:path, so this full-string comparison matches only
        // the quark stoneling type. Other entities fall through, and the handler runs as usual.
        if ("quark:stoneling".equals(BuiltInRegistries.ENTITY_TYPE.getKey(
                event.getEntity().getType()
        ).toString())) {
            callback.cancel();
        }
    }
}
