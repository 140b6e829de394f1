/*
 * Checks ExistingPatchGuard on both sides of Mixin. shouldApplyMixin must decline each mixin whose
 * change the target class already carries, allow it where the change is absent, and stop loading
 * when the target cannot be read or matched. postApply is checked on a hand-built ASM method: only
 * CastingCapacityMixin may rewrite it, and a class without the pattern must throw.
 */
package dev.pelsatix.drops;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.*;

class ExistingPatchGuardTest {
    /**
     * Holds the shape the guard must read as already patched for each of the four mixins: capacity
     * 1000, a boolean onLivingDrops singling out quark:stoneling, steamsteel$ensureCorpseEntity,
     * and getRecipe delegating to getIngredients.
     */
    static class Patched {
        int capacity = 1000;
        static boolean onLivingDrops(Object key) { return "quark:stoneling".equals(key); }
        void steamsteel$ensureCorpseEntity() {}
        Object getRecipe() { return getIngredients(); }
        Object getIngredients() { return null; }
    }

    /**
     * The field named patched holds 1000, so that value on a field other than capacity must not
     * count as the capacity change.
     */
    static class Unpatched {
        int capacity = 144, patched = 1000;
        static void onLivingDrops(Object key) {}
    }

    static class Unknown {}

    private final ExistingPatchGuard guard = new ExistingPatchGuard();

    @Test void mixinsApplyOnlyWhereTheirChangeIsMissing() {
        for (String mixin : List.of("StonelingDropsMixin", "CastingCapacityMixin", "CorpseMenuMixin", "StoveRecipeMixin")) {
            assertFalse(guard.shouldApplyMixin(Patched.class.getName(), mixin), mixin);
        }
        assertTrue(guard.shouldApplyMixin(Unpatched.class.getName(), "StonelingDropsMixin"));
        assertTrue(guard.shouldApplyMixin(Unpatched.class.getName(), "CastingCapacityMixin"));
    }

    @Test void targetsThatCannotBeInspectedStopLoading() {
        assertEquals("Cannot inspect existing implementation: no.Target", assertThrows(IllegalStateException.class,
                () -> guard.shouldApplyMixin("no.Target", "StonelingDropsMixin")).getMessage());
        // Unknown loads fine but has no recognised shape, and that must also stop loading rather
        // than apply the mixin.
        assertThrows(IllegalStateException.class,
                () -> guard.shouldApplyMixin(Unknown.class.getName(), "CastingCapacityMixin"));
    }

    @Test void castingVisualAmountIsRewrittenAfterTheCapacityMixinAlone() {
        String tank = "net/neoforged/neoforge/fluids/capability/templates/FluidTank";
        MethodNode method = new MethodNode();
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL, tank, "getFluidAmount", "()I"));
        method.instructions.add(new InsnNode(Opcodes.I2D));
        method.instructions.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL, "net/createmod/catnip/animation/LerpedFloat", "chase", "(D)V"));
        ClassNode node = new ClassNode();
        node.methods.add(method);

        guard.postApply("Target", node, "OtherMixin", null);
        assertEquals(3, method.instructions.size());
        guard.postApply("Target", node, "CastingCapacityMixin", null);
        MethodInsnNode call = (MethodInsnNode) method.instructions.getFirst();
        // chase must directly follow the static fromTank call, which takes the tank and returns a
        // double, so both the getFluidAmount call and the I2D widening are gone.
        assertEquals(Opcodes.INVOKESTATIC + " dev/pelsatix/capacity/CapacityVisual.fromTank(L" + tank + ";)D chase",
                call.getOpcode() + " " + call.owner + "." + call.name + call.desc + " " + ((MethodInsnNode) call.getNext()).name);

        assertThrows(IllegalStateException.class,
                () -> guard.postApply("Target", new ClassNode(), "CastingCapacityMixin", null));
    }
}
