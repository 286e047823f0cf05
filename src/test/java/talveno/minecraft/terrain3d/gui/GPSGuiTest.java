package talveno.minecraft.terrain3d.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import talveno.minecraft.core.Point;

class GPSGuiTest {

  /** A 3-D click due north of the route's end (smaller y, same x) extends it from the end to the click. */
  @Test
  void routeToAClickDueNorthRunsFromThePreviousPointToTheClick() throws Exception {
    Method getPointsBetween = GPSGui.class.getDeclaredMethod("getPointsBetween", int.class, int.class, int.class, int.class);
    getPointsBetween.setAccessible(true);
    @SuppressWarnings("unchecked")
    List<Point> points = (List<Point>) getPointsBetween.invoke(null, 5, 10, 5, 7);
    assertEquals(List.of(new Point(5, 10), new Point(5, 9), new Point(5, 8), new Point(5, 7)), points);
  }
}
