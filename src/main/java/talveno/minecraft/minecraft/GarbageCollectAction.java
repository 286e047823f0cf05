/*
 * Swing action whose handler asks the JVM for a garbage collection through System.gc, a request
 * the JVM may ignore.
 */
package talveno.minecraft.minecraft;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class GarbageCollectAction extends AbstractAction {

    final GuiForm guiForm;

    GarbageCollectAction(final GuiForm guiForm, String name) {
        super(name);
        this.guiForm = guiForm;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        System.gc();
    }
}
