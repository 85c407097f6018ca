/*
 * Checks two features of one sketch shared by both tests: the r key, which writes the next frame
 * to one PDF in the sketch folder, and the database's getCalls, which groups an element's outside
 * callees by package or class. The sketch starts once before all tests and closes after them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordAndCallsTest {

  private static RunningSketch running;

  @BeforeClass
  public static void start() throws Exception {
    running = new RunningSketch();
  }

  @AfterClass
  public static void close() {
    running.close();
  }

  private static File[] frames() {
    // Only names of the form frame-0001.pdf count, so other files in the sketch folder don't
    // change the totals.
    return new File(running.sketch.sketchPath).listFiles((dir, name) -> name.matches("frame-\\d{4}\\.pdf"));
  }

  @Test
  public void rWritesTheNextFrameToOnePdf() throws Exception {
    assertEquals(0, frames().length);
    running.press('r', 'R');
    File[] written = frames();
    try {
      assertEquals(1, written.length);
      byte[] head = new byte[4];
      try (InputStream in = new FileInputStream(written[0])) {
        in.read(head);
      }
      assertArrayEquals("%PDF".getBytes("US-ASCII"), head);
    } finally {
      // Deleting in finally keeps a failed assertion from leaving a file that would break the zero
      // count at the next run.
      for (File frame : written) frame.delete();
    }
  }

  /** Asserts the group of this id: its callee count, then the group element's name. */
  private static void assertGroup(Hashtable calls, int id, int count, String name) {
    // Rows are keyed by the group id as a decimal string; the count is kept as a string.
    Vector row = (Vector) calls.get(Integer.toString(id));
    assertEquals(Integer.toString(count), row.get(1));
    assertEquals(name, row.get(4));
  }

  @Test
  public void getCallsCountsTheCalleesOutsideAnElementPerGroup() throws Exception {
    // shop.service calls Order.total (twice), Order.addItem, Customer.getName and
    // java.util.List.add; its own Billing methods are inside its name.
    Hashtable perPackage = running.sketch.db.getCalls(2);
    assertEquals(2, perPackage.size());
    // The count is 3 because Order.total twice, Order.addItem and Customer.getName give 2 + 1 + 1
    // calls.
    assertGroup(perPackage, 1, 3, "shop.model");
    assertGroup(perPackage, 4, 1, "java.util");

    Hashtable perClass = running.sketch.db.getCalls(20); // OrderService
    assertEquals(3, perClass.size());
    assertGroup(perClass, 11, 2, "shop.model.Order");
    assertGroup(perClass, 21, 2, "shop.service.Billing");
    assertGroup(perClass, 40, 1, "java.util.List");
  }
}
