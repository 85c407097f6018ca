import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;

/** Opening, closing and hovering levels on the sample code base of db/data.sql. */
public class LevelsTest {

  private RunningSketch running;

  @Before
  public void start() throws Exception {
    running = new RunningSketch();
  }

  @After
  public void close() {
    running.close();
  }

  /** The strength of the call curve from one element to the element with toId, or 0. */
  private static int strength(softvis13_eclipse.Element from, int toId) {
    for (softvis13_eclipse.Connection call : from.outgoingCalls()) {
      if (call.incomingElementID() == toId) return call.strength();
    }
    return 0;
  }

  @Test
  public void clickOpensTheChildrenWithTheirCalls() throws Exception {
    running.click(running.element(0, 2)); // shop.service
    assertEquals(2, running.levelCount());
    assertEquals(2, running.elements(1).size());
    assertEquals(1, RunningSketch.visible(20));
    assertEquals(1, RunningSketch.visible(21));
    // OrderService calls Billing.charge and Billing.refund: merged into one curve of 2 calls.
    assertEquals(2, strength(running.element(1, 20), 21));
    // Two methods of shop.web call OrderService.placeOrder; its three calls into shop.model,
    // whose children aren't shown, end at the package.
    softvis13_eclipse.Element web = running.element(0, 3);
    assertEquals(2, strength(web, 20));
    assertEquals(3, strength(web, 1));
    assertEquals(2, web.outgoingCalls().length);

    running.click(running.element(1, 20));
    assertEquals(3, running.levelCount());
    assertEquals(1, strength(running.element(2, 200), 21));
    // A method has no children: clicking it opens nothing.
    running.click(running.element(2, 200));
    assertEquals(3, running.levelCount());
  }

  @Test
  public void clickOnEmptySpaceClosesTheDeeperLevels() throws Exception {
    running.click(running.element(0, 2));
    running.click(running.element(1, 20));
    assertEquals(1, RunningSketch.visible(200));
    // Level 1 now lies between x = 267 and 400; its classes stand at the top.
    running.click(300, 790);
    assertEquals(2, running.levelCount());
    assertEquals(0, RunningSketch.visible(200));
    assertEquals(0, RunningSketch.visible(201));
    assertEquals(1, RunningSketch.visible(20));
  }

  @Test
  public void leftClosesTheLastLevelAndOnLevelZeroOnlyDeselects() throws Exception {
    running.click(running.element(0, 2));
    running.press((char) PApplet.CODED, PApplet.LEFT);
    assertEquals(1, running.levelCount());
    assertEquals(0, RunningSketch.visible(20));
    // The calls into the closed classes end at their package again.
    softvis13_eclipse.Element web = running.element(0, 3);
    assertEquals(0, strength(web, 20));
    assertEquals(2, strength(web, 2));
    // The package that opened the level is deselected with it: a click opens the level again.
    assertFalse(running.element(0, 2).selected());
    running.frames(40);
    running.click(running.element(0, 2));
    assertEquals(2, running.levelCount());

    running.press((char) PApplet.CODED, PApplet.LEFT);
    running.press((char) PApplet.CODED, PApplet.LEFT);
    assertEquals(1, running.levelCount());
    assertEquals(1, RunningSketch.visible(2));
  }

  @Test
  public void hoverOverACalleeActivatesItsCallers() throws Exception {
    running.click(running.element(0, 2));
    softvis13_eclipse.Element orderService = running.element(1, 20);
    running.moveTo(orderService.x(), orderService.t() + orderService.h() / 2);
    running.holdAfterOneFrame();
    // Level 0 is not under the mouse, so only the caller of OrderService stays active there.
    assertTrue(running.element(0, 3).active());
    assertFalse(running.element(0, 1).active());
  }
}
