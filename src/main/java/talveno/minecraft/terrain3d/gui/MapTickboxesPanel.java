package talveno.minecraft.terrain3d.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A column of tickboxes naming maps, of which exactly one is ticked: ticking one unticks the
 * others, and the ticked one cannot be unticked. The first starts ticked.
 */
public class MapTickboxesPanel extends JPanel {

	private final List<JCheckBox> tickboxes = new ArrayList<>();

	public MapTickboxesPanel(String... mapNames) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		ButtonGroup group = new ButtonGroup();
		for (String mapName : mapNames) {
			JCheckBox tickbox = new JCheckBox(mapName);
			tickbox.setOpaque(false);
			tickbox.setFocusable(false);
			group.add(tickbox);
			tickboxes.add(tickbox);
			add(tickbox);
		}
		tickboxes.get(0).setSelected(true);
	}

	/**
	 * @return the name of the ticked map
	 */
	public String getSelectedMap() {
		for (JCheckBox tickbox : tickboxes) {
			if (tickbox.isSelected()) {
				return tickbox.getText();
			}
		}
		throw new IllegalStateException("No map is ticked");
	}

	/**
	 * The listener hears once per change of map, when the new one is ticked; the unticking of the
	 * old one is not passed on.
	 */
	public void setItemListener(ItemListener listener) {
		for (JCheckBox tickbox : tickboxes) {
			tickbox.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					listener.itemStateChanged(e);
				}
			});
		}
	}
}
