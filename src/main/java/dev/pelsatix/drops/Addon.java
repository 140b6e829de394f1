/*
 * Declares the mod's entry class, which holds no code or state.
 */
package dev.pelsatix.drops;

import net.neoforged.fml.common.Mod;

@Mod("stoneling_loot_fix")
public final class Addon {}
