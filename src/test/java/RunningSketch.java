import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the sketch as its main does, on the local database (the build sets -Dlocal=true for the
 * tests), and drives it with the mouse and key events that its window would post.
 */
class RunningSketch {

  final softvis13_eclipse sketch = new softvis13_eclipse();

  RunningSketch() throws Exception {
    PApplet.runSketch(new String[] { "softvis13_eclipse" }, sketch);
    frames(40);
  }

  /** Waits until the sketch has drawn n more frames. */
  void frames(int n) throws Exception {
    int target = sketch.frameCount + n;
    long deadline = System.currentTimeMillis() + 30000;
    while (sketch.frameCount < target) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("the sketch stopped drawing");
      Thread.sleep(10);
    }
  }

  /** Moves the mouse to x, y and lets the frames pass that the elements need to settle. */
  void moveTo(float x, float y) throws Exception {
    mouse(MouseEvent.MOVE, x, y);
    frames(40);
  }

  void click(float x, float y) throws Exception {
    mouse(MouseEvent.MOVE, x, y);
    mouse(MouseEvent.CLICK, x, y);
    frames(40);
  }

  void click(softvis13_eclipse.Element _element) throws Exception {
    click(_element.x(), _element.t() + _element.h() / 2);
  }

  /**
   * Stops the loop after one more whole frame, so that the states that a frame sets and resets
   * while it draws can be read as that frame left them.
   */
  void holdAfterOneFrame() throws Exception {
    sketch.noLoop();
    Thread.sleep(200);
    int drawn = sketch.frameCount;
    sketch.redraw();
    while (sketch.frameCount == drawn) Thread.sleep(10);
  }

  void press(char key, int keyCode) throws Exception {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, keyCode));
    frames(3);
  }

  private void mouse(int action, float x, float y) {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, (int) x, (int) y, PApplet.LEFT, 1));
  }

  int levelCount() throws Exception {
    return levels().size();
  }

  /** The elements that the level at this depth holds, top to bottom. */
  Vector elements(int depth) throws Exception {
    return (Vector) field(levels().get(depth), "containedElements");
  }

  /** The element with this id among the ones that the level at this depth holds. */
  softvis13_eclipse.Element element(int depth, int id) throws Exception {
    return ((softvis13_eclipse.Level) levels().get(depth)).getElement(id);
  }

  private Vector levels() throws Exception {
    return (Vector) field(sketch.levelController, "levels");
  }

  /** The sketch keeps its levels private to itself, so the tests read them by reflection. */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** The visible column of an element's row, read on a connection of its own. */
  static int visible(int id) throws Exception {
    try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost/softviz_test", "processing", "")) {
      PreparedStatement select = connection.prepareStatement("select visible from elements where id = ?");
      select.setInt(1, id);
      ResultSet row = select.executeQuery();
      row.next();
      return row.getInt(1);
    }
  }

  void close() {
    sketch.noLoop();
    sketch.frame.dispose();
    sketch.dispose();
  }
}
