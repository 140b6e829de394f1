/*
 * Decides for each target class whether a mixin should run, and adjusts one mixin's result
 * afterwards. Before a mixin is applied, shouldApplyMixin reads the target's current bytecode and
 * skips the mixin when the target already carries its marker: a named method, a string constant, a
 * getIngredients call or a capacity constant. After CastingCapacityMixin is applied, postApply
 * finds FluidTank.getFluidAmount calls that are widened to double and soon feed LerpedFloat.chase,
 * and rewrites them into a static CapacityVisual.fromTank call. Loading fails unless one or two
 * such sites are found, and neither step keeps state between calls.
 */
package dev.pelsatix.drops;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Skips mixins whose change is already present in the target class, and
 * rewrites the casting visual calls after the capacity mixin is applied.
 */
public final class ExistingPatchGuard implements IMixinConfigPlugin {
    /**
     * These hooks do nothing, and returning null from getMixins adds no extra mixins.
     */
    @Override public void onLoad(String packageName) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> mine, Set<String> others) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode node, String mixin, IMixinInfo info) {}

    @Override public void postApply(
            String target, ClassNode node, String mixin, IMixinInfo info
    ) {
        // Only the casting capacity mixin needs the visual rewrite, so every other mixin leaves
        // the class untouched here.
        if (!mixin.endsWith("CastingCapacityMixin")) return;

        int converted = 0;

        for (MethodNode method : node.methods) {
            // Looping over a snapshot array lets the loop remove the I2D node from the live list
            // without disturbing the traversal.
            AbstractInsnNode[] instructions = method.instructions.toArray();

            for (AbstractInsnNode instruction : instructions) {
                if (!(instruction instanceof MethodInsnNode amount)) {
                    continue;
                }

                if (!amount.owner.equals("net/neoforged/neoforge/fluids/capability/templates/FluidTank")
                        || !amount.name.equals("getFluidAmount")
                        || !amount.desc.equals("()I")) {
                    continue;
                }

                AbstractInsnNode widening = amount.getNext();

                // Negative opcodes belong to labels, line numbers and frames, so this steps to the
                // next real instruction after the call.
                while (widening != null && widening.getOpcode() < 0) {
                    widening = widening.getNext();
                }

                // Only amounts that are widened to double are replaced
                if (widening == null || widening.getOpcode() != Opcodes.I2D) {
                    continue;
                }

                boolean found = false;
                int seen = 0;
                AbstractInsnNode next = widening.getNext();

                // Look for a LerpedFloat.chase call within the next six real instructions
                while (next != null && seen < 6) {
                    // Pseudo-instructions are skipped without being counted, so only opcodes of
                    // zero or more use up the six-instruction window.
                    if (next.getOpcode() < 0) {
                        next = next.getNext();
                        continue;
                    }

                    seen++;

                    if (next instanceof MethodInsnNode chase
                            && chase.owner.equals("net/createmod/catnip/animation/LerpedFloat")
                            && chase.name.equals("chase")) {
                        found = true;
                        break;
                    }

                    next = next.getNext();
                }

                if (!found) {
                    continue;
                }

                // The FluidTank receiver is already on the stack, so a static method that takes
                // the tank consumes it in place. Because fromTank returns a double, the following
                // I2D is removed to keep the stack types consistent.
                amount.setOpcode(Opcodes.INVOKESTATIC);
                amount.owner = "dev/pelsatix/capacity/CapacityVisual";
                amount.name = "fromTank";
                amount.desc = "(Lnet/neoforged/neoforge/fluids/capability/templates/FluidTank;)D";
                amount.itf = false;
                method.instructions.remove(widening);
                converted++;
            }
        }

        // Zero rewrites, or three or more, mean the target no longer has the expected shape, so
        // loading fails rather than keeping a partial change.
        if (converted < 1 || converted > 2) {
            throw new IllegalStateException(
                    "Expected one or two casting visual arguments, found " + converted
            );
        }
    }

    /**
     * Mixin asks this before applying each mixin to a target, and returning false skips that mixin
     * for that class.
     */
    @Override public boolean shouldApplyMixin(String target, String mixin) {
        try {
            ClassNode node = MixinService.getService()
                    .getBytecodeProvider()
                    .getClassNode(target, false);

            for (MethodNode method : node.methods) {
                // A method with this name in the target marks the corpse change as already
                // present.
                if (mixin.endsWith("CorpseMenuMixin")
                        && method.name.equals("steamsteel$ensureCorpseEntity")) {
                    return false;
                }

                if (mixin.endsWith("StonelingDropsMixin")
                        && method.name.equals("onLivingDrops")) {
                    // A quark:stoneling string constant inside onLivingDrops means the target
                    // already treats stonelings itself.
                    for (AbstractInsnNode instruction : method.instructions.toArray()) {
                        if (instruction instanceof LdcInsnNode value
                                && "quark:stoneling".equals(value.cst)) {
                            return false;
                        }
                    }
                }

                if (mixin.endsWith("StoveRecipeMixin")
                        && method.name.equals("getRecipe")) {
                    // Any call named getIngredients inside getRecipe counts as the stove change
                    // being in place, whatever the call's owner.
                    for (AbstractInsnNode instruction : method.instructions.toArray()) {
                        if (instruction instanceof MethodInsnNode call
                                && call.name.equals("getIngredients")) {
                            return false;
                        }
                    }
                }

                // The first constructor decides the outcome. A 144 constant means the mixin still
                // applies, and 144 wins if both values appear. A 1000 constant alone means the
                // change is already there. Neither value throws an error.
                if (mixin.endsWith("CastingCapacityMixin") && method.name.equals("<init>")) {
                    boolean has144 = false;
                    boolean has1000 = false;

                    for (AbstractInsnNode instruction : method.instructions.toArray()) {
                        if (instruction instanceof IntInsnNode value) {
                            has144 |= value.operand == 144;
                            has1000 |= value.operand == 1000;
                        }
                    }

                    if (has144) return true;
                    if (has1000) return false;
                    throw new IllegalStateException("Casting capacity constructor changed");
                }
            }

            // No method carried a marker, so the mixin applies.
            return true;
        } catch (Exception exception) {
            // Every failure, including the constructor check above, is rethrown with the target
            // name. An unreadable class therefore stops loading instead of silently applying or
            // skipping the mixin.
            throw new IllegalStateException(
                    "Cannot inspect existing implementation: " + target,
                    exception
            );
        }
    }
}
