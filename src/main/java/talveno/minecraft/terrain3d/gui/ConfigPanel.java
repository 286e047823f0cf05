package talveno.minecraft.terrain3d.gui;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * A column of labelled fields, each found by its key, which is also its label.
 */
public class ConfigPanel extends JPanel {

	private final Map<String, JTextField> textFields = new HashMap<>();
	private final Map<String, JCheckBox> booleanFields = new HashMap<>();
	private final Map<String, JComboBox<?>> enumFields = new HashMap<>();

	/**
	 * @param textKeys the keys of the text fields, in the order shown
	 */
	public ConfigPanel(String... textKeys) {
		super(new MigLayout("wrap 2"));
		for (String key : textKeys) {
			JTextField field = new JTextField(10);
			add(new JLabel(key));
			add(field);
			textFields.put(key, field);
		}
	}

	public void setFieldValue(String key, String value) {
		textFields.get(key).setText(value);
	}

	public String getFieldValue(String key) {
		return textFields.get(key).getText();
	}

	public void addBooleanField(String key, boolean value) {
		JCheckBox checkBox = new JCheckBox();
		checkBox.setSelected(value);
		add(new JLabel(key));
		add(checkBox);
		booleanFields.put(key, checkBox);
	}

	public boolean getBooleanFieldValue(String key) {
		return booleanFields.get(key).isSelected();
	}

	public <E extends Enum<E>> void addEnumField(String key, E[] values, E value) {
		JComboBox<E> comboBox = new JComboBox<>(values);
		comboBox.setSelectedItem(value);
		add(new JLabel(key));
		add(comboBox);
		enumFields.put(key, comboBox);
	}

	/**
	 * @return the selected constant, of the enum type given to addEnumField
	 */
	public Object getEnumFieldValue(String key) {
		return enumFields.get(key).getSelectedItem();
	}
}
