package talveno.minecraft.minecraft;

/**
 * The form a {@link GarbageCollectAction} belongs to. It offers the action nothing to call.
 */
public interface GuiForm {
}
