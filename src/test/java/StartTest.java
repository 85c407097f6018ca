import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class StartTest {

  /** The sample's top-level packages and their lines of code: db/data.sql. */
  private static final int[][] PACKAGES = { { 1, 50 }, { 2, 163 }, { 3, 60 }, { 4, 3 } };

  @Test
  public void setupStacksTheTopLevelPackagesOnLevelZero() throws Exception {
    RunningSketch running = new RunningSketch();
    try {
      assertEquals(1, running.levelCount());
      assertEquals(PACKAGES.length, running.elements(0).size());
      Set<Integer> ids = new HashSet<Integer>();
      for (Object element : running.elements(0)) ids.add(((softvis13_eclipse.Element) element).id());
      for (int[] p : PACKAGES) {
        assertTrue(ids.contains(p[0]));
        assertEquals((float) Math.ceil(p[1] * running.sketch.pixelsPerLoc), running.element(0, p[0]).h(), 0);
        assertEquals(1, RunningSketch.visible(p[0]));
      }
      assertEquals(754f / 276, running.sketch.pixelsPerLoc, 1e-6);
      // After the first frames each package stands one pixel below the one above it.
      softvis13_eclipse.Element above = null;
      for (Object element : running.elements(0)) {
        softvis13_eclipse.Element current = (softvis13_eclipse.Element) element;
        assertEquals(above == null ? 20 : above.b() + 1, current.t(), 0);
        above = current;
      }
      // The calls between the packages are drawn from the start: shop.web calls shop.service and
      // shop.model.
      assertEquals(2, running.element(0, 3).outgoingCalls().length);
    } finally {
      running.close();
    }
  }
}
