/*
 * Checks that the map tickboxes act as a single choice starting on the first name. A click on
 * another box selects it and fires the listener once, and clicking the ticked box again changes
 * nothing and fires nothing.
 */
package talveno.minecraft.terrain3d.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class MapTickboxesPanelTest {

  @Test
  void exactlyOneMapIsTickedAndEachChangeIsHeardOnce() {
    MapTickboxesPanel panel = new MapTickboxesPanel("Topographic", "Image");
    assertEquals("Topographic", panel.getSelectedMap());
    List<String> heard = new ArrayList<>();
    panel.setItemListener(e -> heard.add(panel.getSelectedMap()));

    // Component index 1 is the second box, "Image", following constructor order.
    JCheckBox image = (JCheckBox) panel.getComponent(1);
    image.doClick(0);
    assertEquals("Image", panel.getSelectedMap());
    assertEquals(List.of("Image"), heard);

    // Clicking the ticked one again leaves it ticked.
    image.doClick(0);
    assertEquals("Image", panel.getSelectedMap());
    assertEquals(List.of("Image"), heard);
  }
}
