/*
 * Reads a software structure from the MySQL tables elements and calls and draws it as side-by-side
 * columns. Top-level packages sit in column 0, and clicking a box that has children opens the next
 * column with those children; Bezier curves between boxes show call counts. setup builds the DB
 * helper and level 0. On every frame, draw has the LevelController lay the columns out right to
 * left, and each Level draws its Elements and then its Connections. The elements.visible column is
 * state shared by all levels: levels set it as they show or drop elements, and DB.getVisibleCalls
 * uses it to roll each call up to the nearest shown ancestor, so every change in what is shown
 * ends with setAllConnectedElements rebuilding all connections.
 */
import de.bezier.mysql.MySQL;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import processing.core.PApplet;
import processing.core.PFont;

public class softvis13_eclipse extends PApplet {

  /**
   * Replaced in setup by the number of top-level package rows; the loops there use it as the array
   * length.
   */
  int mainPackageCount = 50;
  int connectionCount = 500;
  int maxClassCount = 10;
  int[] outgoing;
  int[] incoming;
  /**
   * Vertical pixels given to one line of code in column 0, so package heights add up to roughly
   * the usable window height.
   */
  float pixelsPerLoc;

  DB db;
  MySQL mysqlConnection;
  MySQL mysqlConnection2;
  
  /**
   * Owns the columns; every Level and Element reaches it through this field to open, close or
   * rewire levels.
   */
  LevelController levelController = new LevelController();

  float totalHeight = 0;
  int totalLoc = 0;
  Connection connections[] = new Connection[0];
  /**
   * Keyed by the package id as a string; each value is a Vector of strings laid out as id, type,
   * name, loc, children count.
   */
  Hashtable mainPackageData;
  Element mainPackages[];
  Element packages[];
  Element classes[] = new Element[0];

  PFont univers25;
  PFont univers10;
  PFont universBold;
  PFont univers18;
  
  /**
   * Gathers typed characters in keyPressed; nothing in the code shown reads it.
   */
  String keyBuffer = "";
  
  /**
   * Set by the r key and cleared after one frame, so each press writes exactly one PDF.
   */
  boolean record;

  public void setup() {
    frameRate(30);
    size (1000, 800);    
    noStroke();
    
    // Boolean.getBoolean is true only when the JVM system property local equals "true", which
    // picks the first set of connection settings.
    boolean local = Boolean.getBoolean("local");
    String mysqlHost;
    String mysqlDatabase;
    String mysqlUser;
    String mysqlUser2;
    String mysqlPass;

    if (local) {
      mysqlHost = "localhost";
      mysqlDatabase = "softviz_test";
      mysqlUser = "processing";
      mysqlUser2 = "processing2";
      mysqlPass = "";
    } else {
      mysqlHost = "dbserver.example";
      mysqlDatabase = "visdata";
      mysqlUser = "vis_user1";
      mysqlUser2 = "vis_user2";
      mysqlPass = "PASSWORD";
    }

    // (host,database,user,pass,application)
    mysqlConnection = new MySQL(mysqlHost, mysqlDatabase, mysqlUser, mysqlPass, this);
    // A second connection is needed because DB runs nextVisible and setVisible queries while a
    // result set on the first connection is still being read.
    mysqlConnection2 = new MySQL(mysqlHost, mysqlDatabase, mysqlUser2, mysqlPass, this);
    // The DB constructor connects both handles and sets visible = 0 on every row, so nothing
    // counts as shown until a level marks it.
    db = new DB(mysqlConnection, mysqlConnection2, this);
    // Package order on screen follows the Hashtable's enumeration order, which is not sorted by
    // id.
    mainPackageData = db.getMainPackages();
    mainPackageCount = mainPackageData.size();
    // This local array shadows the field of the same name; the field is left unassigned here.
    Element[] mainPackages = new Element[mainPackageCount];
    int p = 0;
    Vector mainElements = new Vector();
    Enumeration mainElementsData = mainPackageData.elements();
    while (mainElementsData.hasMoreElements ()) {
      Vector elementData = (Vector) mainElementsData.nextElement();
      println(elementData);
      mainPackages[p] = new Element(elementData, 0);
      mainElements.add(mainPackages[p]);
      // Index 3 of the row Vector is loc; the sum sets the scale used for package heights below.
      totalLoc += Integer.parseInt((String) elementData.get(3));
      p++;
    }
    // Level 0 must exist before setContainedElements, because getLevel reads the Vector by index;
    // filling it marks the packages visible and builds their connections.
    levelController.addLevel(0);
    levelController.setContainedElements(0, mainElements);
    // Reserves 40 px of margin and 1.5 px per package for gaps; e.g. height 800 and 20 packages
    // give 800 - 40 - 30 = 730 px, and with totalLoc 73000 that is 0.01 px per line.
    float availableHeight = height - 40 - mainPackageCount * 1.5f;
    pixelsPerLoc = availableHeight / totalLoc;

    println(availableHeight);
    println(totalLoc);
    println(pixelsPerLoc);

    for (int i=0; i<mainPackageCount; i++) {
      // ceil rounds up, so a package of 1234 lines at 0.01 px per line gets 13 px, and any package
      // with code gets at least 1 px; the sum can slightly exceed the space reserved.
      mainPackages[i].setDefaultSize(30, ceil(mainPackages[i].loc() * pixelsPerLoc));
    }  

    // Stacks packages at x 150 with a 1 px gap; these are only starting points, since Level.draw
    // sets new animation targets every frame.
    float top = 20;
    for (int i=0; i<mainPackageCount; i++) {
      mainPackages[i].setDefaultPosition(150, top);
      top += mainPackages[i].h() + 1;
    }
    univers25 = createFont("Univers", 25);
    univers10 = createFont("Univers", 10);
    univers18 = createFont("Univers", 18);
    universBold = createFont("Univers-Bold", 36); 
    textFont(univers25, 25);
    // Disabling the depth test makes shapes overlap purely in drawing order, so curves drawn after
    // boxes appear on top.
    hint(DISABLE_DEPTH_TEST);
  }

  public void draw() {
    // beginRecord must come before any drawing in the frame; the #### in the file name is replaced
    // with the frame number.
    if (record) {
      beginRecord(PDF, "frame-####.pdf");
    }    
    background (255);
    smooth();
    levelController.drawLevels();
    if (record) {
      endRecord();
      record = false;
    }
  }

  /**
   * Linear search by id; returns null when no entry matches, including when the array is empty.
   */
  public Element findClassById(int _id) {
    for (int c=0; c<classes.length; c++) {
      if (classes[c].id() == _id) {
        return classes[c];
      }
    }
    return null;
  }


public void mouseClicked() {
  levelController.mouseClicked();
}

public void keyPressed() {
  // The LEFT arrow closes the deepest column; removeLastLevel never removes column 0.
  if (keyCode==LEFT) { levelController.removeLastLevel(); }
  if (key == 'r') {
    record = true;
  }
  // The r key also falls through to default and is appended to the buffer; LEFT arrives as CODED
  // and is ignored here.
  switch (key) {
    case BACKSPACE:
      if (keyBuffer.length() > 0) {
        keyBuffer = keyBuffer.substring(0,keyBuffer.length()-1);
      }
      break;
    case ENTER:
    case RETURN:
    case ESC:
    case ' ':
    case DELETE:
    case CODED:
      break;
    default:
      keyBuffer += key;
  }
}

/**
 * Starts the sketch by class name, so the string must match the class name exactly.
 */
public static void main(String[] args) {
  PApplet.main(new String[] { "softvis13_eclipse" });
}
    
/* -------------------------------------------- Classes --------------------------------------------- */

/* --------------------------------------------- LevelController ---------------------------------------*/

  class LevelController
  {
    /**
     * Levels are stored by depth: the level for depth d is always at index d, and getLevel relies
     * on that.
     */
    private Vector levels;
    
    /**
     * Removes levels from the end until at most _depth remain, so the new level lands at index
     * _depth; e.g. with levels 0, 1, 2 present, addLevel(1) removes 2 and 1, then appends a new
     * level 1.
     */
    public void addLevel(int _depth)
    {
      while (levels.size() >= _depth+1)
      {
        removeLastLevel();
      }
      Level newLevel = new Level(_depth);
      levels.add(newLevel);
    }

    /**
     * Deselects first, so any element of the last level that opened a further column loses its
     * arrow even when the level itself is kept because it is column 0.
     */
    public void removeLastLevel()
    {
      Level lastLevel = (Level) levels.lastElement();
      lastLevel.deselectAllElements();
      if (levels.size() > 1)
      {
        // The element that opened this level is deselected, so a click on it opens the level
        // again. The remaining levels' calls are rebuilt, as the closed elements are invisible now.
        lastLevel.activeElement.deselect();
        lastLevel.clear();
        levels.remove(lastLevel);
        setAllConnectedElements();
      }
    }

    /**
     * Keeps levels 0 through _depth; e.g. with four levels, removeLevelsHigherThan(1) removes
     * levels 3 and then 2, rewiring connections after each removal.
     */
    public void removeLevelsHigherThan(int _depth)
    {
      while (levels.size() > _depth+1)
      {
        removeLastLevel();
      }
    }

    public void deselectAllElementsAt(int _depth)
    {
      getLevel(_depth).deselectAllElements();
    }

    public void setContainedElements(int _depth, Vector _containedElements)
    {
      getLevel(_depth).setContainedElements(_containedElements);
    }

    public void setActiveElement(int _depth, Element _element)
    {
      getLevel(_depth).setActiveElement(_element);
    }
    
    /**
     * Two separate passes are needed: newConnection attaches calls to target elements on any
     * level, so clearing and rebuilding level by level would let a later clear wipe calls an
     * earlier level had just added.
     */
    public void setAllConnectedElements() {
      Enumeration clearAllLevels = levels.elements();
      while (clearAllLevels.hasMoreElements()) {
        Level tempLevel = (Level) clearAllLevels.nextElement();
        tempLevel.clearCalls();
      }
      Enumeration setAllLevels = levels.elements();
      while (setAllLevels.hasMoreElements()) {
        Level tempLevel = (Level) setAllLevels.nextElement();
        tempLevel.setConnectedElements();      
      }
    }

    /**
     * Checks only each level's contained elements, from depth 0 upward, and returns the first id
     * match or null.
     */
    public Element getElement(int _id)
    {
      Enumeration allLevels = levels.elements();
      while (allLevels.hasMoreElements())
      {
        Level tempLevel = (Level) allLevels.nextElement();
        Element tempElement = tempLevel.getElement(_id);
        if (tempElement != null)
        {
          return tempElement;
        }
      }
      return null;
    }

    /**
     * Lays columns out from the deepest level back to level 0. The deepest is 200 px wide, centred
     * in the window (left 400 for width 1000), and each shallower one is two thirds the width of
     * the one to its right, placed flush against it: 200, 133.3 at 266.7, 88.9 at 177.8.
     */
    public void drawLevels()
    {
      Level previousLevel = null;
      float levelWidth = 200;
      float levelLeft = width/2 - 100;
      for (int l=levels.size()-1; l>=0; l--)
      {
        Level currentLevel = (Level) levels.get(l);
        // previousLevel here is the deeper neighbour already placed in this pass; the deepest
        // level keeps the starting width and left edge.
        if (l < levels.size()-1)
        {
          previousLevel = (Level) levels.get(l+1);
          levelWidth = previousLevel.w()/1.5f;
          levelLeft = previousLevel.l() - levelWidth;
        }
        currentLevel.setWidth(levelWidth);
        currentLevel.setL(levelLeft);
        // The deepest column is always drawn active; any other column is active only while the
        // mouse is over it.
        if (currentLevel.mouseOver() || l == levels.size()-1)
        {
          currentLevel.activate();
        }
        else
        {
          currentLevel.reduce();
        }
        currentLevel.draw();
      }
    }

    /**
     * Only the first level whose band contains mouseX handles the click; on a shared border the
     * shallower level wins because the walk starts at depth 0.
     */
    public void mouseClicked()
    {
      Enumeration allLevels = levels.elements();
      while (allLevels.hasMoreElements())
      {
        Level tempLevel = (Level) allLevels.nextElement();
        if (tempLevel.mouseOver())
        {
          tempLevel.mouseClicked();
          break;
        }
      }
    }

    private final void initFields()
    {
      levels = new Vector();
    }

    LevelController()
    {
      initFields();
    }
    /**
     * Throws if no level exists at _depth, since the Vector is read by index.
     */
    private final Level getLevel(int _depth)
    {
      return (Level) levels.get(_depth);
    }

    private final void removeLevel(int _level)
    {
      Level lvl = (Level) levels.get(_level);
      lvl.clear();
      levels.remove(lvl);
    }
  }

/* --------------------------------------------- Level -------------------------------------------------*/

  class Level
  {
    private int depth;
    /**
     * Elements this column shows as its own, as opposed to connectedElements, which clear and
     * deselectAllElements also walk.
     */
    private Vector containedElements;
    private Vector connectedElements;
    private Vector connections;
    private float w;
    private float defaultW;
    private float l;
    private boolean active;
    /**
     * The element from the shallower column whose children this level shows; null for level 0.
     */
    private Element activeElement;

    /**
     * Marks every contained and connected element invisible in the database before emptying the
     * lists; connections are left for the next setAllConnectedElements to clear.
     */
    public void clear() {
      Enumeration allElements = allElements().elements();
      while (allElements.hasMoreElements())
      {
        Element currentElement = (Element) allElements.nextElement();
        db.setVisible(currentElement.id(), false);
      }
      activeElement = null;
      containedElements.clear();
      connectedElements.clear();
    }

    public void draw()
    {
      stroke(240);
      // draw border line to next level only if depth == 0 (the rest is done by every level)
      if (depth == 0) { line (l, 0, l, height); }
      // Each level draws its own right border, so together with level 0's left border every column
      // boundary is drawn once.
      line (l+w, 0, l+w, height);
      if (active)
      {
        // draw box background only if this level is active
        fill(0, 5);
        rect(l, 0, w, height);
      }

      // write name of active element into textfield on top of level:
      fill(0, 50);
      textFont (univers10, 10);
      if (activeElement != null)
      {
        if (activeElement.name().lastIndexOf(".") > -1)
        {
          // The substring keeps the last dot, so a name like a.b.Cls shows as .Cls.
          String shortName = activeElement.name().substring(activeElement.name().lastIndexOf("."));
          text(shortName, l+3, 12);
        }
        else
        {
          text(activeElement.name(), l+3, 12);
        }
      }
      fill(0,10);
      textFont(universBold, 36);
      // The number of contained elements is drawn in large faint digits under the name line.
      text(containedElements.size(), l + 3, 45);
      Element previousElement = null;
      // Boxes are stacked from y 20 downward, each placed 1 px below the bottom of the previous
      // one's current animated height.
      float top = 20;
      Enumeration allElements = containedElements.elements();
      while (allElements.hasMoreElements())
      {
        if (previousElement != null) top += previousElement.h() + 1;
        Element currentElement = (Element) allElements.nextElement();
        // Sets the target width to a fifth of the column (40 px for a 200 px column) and keeps the
        // current height, centred horizontally at l + w/2.
        currentElement.animateSize(w/5, currentElement.h());
        currentElement.animatePosition(l+w/2, top);
        if (active) {
          currentElement.activate();
        } else {
          currentElement.reduce();
        }
        currentElement.draw();
        previousElement = currentElement;
      }
      // Connections are drawn after all boxes so their curves lie on top of them.
      Enumeration allConnections = connections.elements();
      while (allConnections.hasMoreElements()) {
        Connection tempConnection = (Connection) allConnections.nextElement();
        tempConnection.draw();
      }
    }

    public void activate()
    {
      active = true;
    }

    public void reduce()
    {
      active = false;
    }

    /**
     * Clears first, which unmarks the previous contents in the database, then marks the new set
     * visible before connections are rebuilt.
     */
    public void setContainedElements(Vector _containedElements)
    {
      clear();
      containedElements.addAll(_containedElements);
      Enumeration allElements = allElements().elements();
      while (allElements.hasMoreElements())
      {
        Element currentElement = (Element) allElements.nextElement();
        db.setVisible(currentElement.id(), true);
      }
      // As in setActiveElement, the calls on all levels follow the rows that are visible now.
      levelController.setAllConnectedElements();
    }

    /**
     * Clearing first resets the previous active element's children to invisible, so
     * getVisibleCalls no longer rolls calls up to them.
     */
    public void setActiveElement(Element _element)
    {
      clear();
      activeElement = _element;
      Hashtable containedElementsData = db.getContainedElements(activeElement.id());
      Enumeration containedElementsEnum = containedElementsData.elements();
      while (containedElementsEnum.hasMoreElements()) {
        Vector element = (Vector) containedElementsEnum.nextElement();
        Element containedElement = new Element(element, depth);
        // New children start at the parent's centre x and vertical middle, so they appear to grow
        // out of the parent box as they animate into place.
        containedElement.setDefaultPosition(_element.x(),_element.y()+_element.h()/2);
        // loc()/10 is integer division before ceil, so a loc of 95 gives 9 + 10 = 19 px; every
        // child is at least 10 px tall.
        containedElement.setDefaultSize(30,ceil(containedElement.loc()/10)+10);
        containedElements.add(containedElement);
        db.setVisible(containedElement.id(), true);
      }
      levelController.setAllConnectedElements();
    }

    /**
     * Asks the database for each contained element's calls, already rolled up to visible targets,
     * and turns each row into one Connection.
     */
    public void setConnectedElements() {
      Enumeration allElements = containedElements.elements();
      while (allElements.hasMoreElements()) {
        Element fromElement = (Element) allElements.nextElement();
        Hashtable visibleCalls = db.getVisibleCalls(fromElement.id());
        Enumeration visibleCallsEnum = visibleCalls.elements();
        while (visibleCallsEnum.hasMoreElements()) {
          Vector element = (Vector) visibleCallsEnum.nextElement();
          println(element);
          // getVisibleCalls rows hold the target id at index 0 and the rolled-up call count at
          // index 5.
          int toElementId = Integer.parseInt((String) element.get(0));
          int callCount = Integer.parseInt((String) element.get(5));
          // The target is searched in every level's contained elements; if it is not found,
          // newConnection gets null and skips the row.
          Element toElement = levelController.getElement(toElementId);
          newConnection(fromElement, toElement, callCount);
        }
      }
    }

    /**
     * Empties the call arrays of this level's own elements; elements elsewhere are reset by their
     * own level's clearCalls in the first pass of setAllConnectedElements.
     */
    public void clearCalls() {
      connections.clear();
      connectedElements.clear();
      Enumeration clearCallsForAll = containedElements.elements();
      while (clearCallsForAll.hasMoreElements()) {
        Element tempElement = (Element) clearCallsForAll.nextElement();
        tempElement.clearCalls();
      }
    }

    /**
     * Rejects an element that is already listed or that this level itself contains; returns
     * whether it was added.
     */
    public boolean addConnectedElement(Element _element)
    {
      if (connectedElements.contains(_element)) return false;
      if (containedElements.contains(_element)) return false;
      connectedElements.add(_element);
      return true;
    }

    /**
     * Skips duplicates, self-calls and null endpoints; otherwise registers the new connection on
     * both ends, so each endpoint can sum its call strengths.
     */
    public void newConnection(Element _outgoingElement, Element _incomingElement, int _strength)
    {
      // Duplicates are judged by the ordered id pair, so A to B and B to A are two separate
      // connections.
      if (connectionExists(_outgoingElement, _incomingElement)) return;
      if (_outgoingElement == _incomingElement) return;
      if (_outgoingElement == null) {
        System.out.println("_outgoingElment is NULL !");
        return;
      }
      if (_incomingElement == null) {
        System.out.println("_incomingElment is NULL !");
        return;
      }
      Connection newConnection = new Connection(_outgoingElement, _incomingElement, _strength);
      connections.add(newConnection);
      _outgoingElement.newOutgoingCall(newConnection);
      _incomingElement.newIncomingCall(newConnection);
    }

    public void deselectAllElements()
    {
      Enumeration allElements = allElements().elements();
      while (allElements.hasMoreElements())
      {
        Element tempElement = (Element) allElements.nextElement();
        tempElement.deselect();
      }
    }

    public Element getElement(int _id) {
      Enumeration allElements = containedElements.elements();
      while (allElements.hasMoreElements()) {
        Element tempElement = (Element) allElements.nextElement();
        if (tempElement.id() == _id) {
          return tempElement;
        }
      }
      // no element with this id found
      return null;
    }

    /**
     * Only the horizontal band matters and both edges count, so any mouseY inside the column's x
     * range counts as over it.
     */
    public boolean mouseOver()
    {
      if (mouseX >= l && mouseX <= l+w) return true;
      else return false;
    }

    /**
     * Clicked elements print their info and open their child column; every other element is
     * deselected. A click that hits no element closes all deeper columns.
     */
    public void mouseClicked()
    {
      boolean none = true;
      // The loop walks a fresh copy of the lists, so levels opened or closed during a click cannot
      // change the sequence being walked.
      Enumeration allElements = allElements().elements();
      while (allElements.hasMoreElements())
      {
        Element tempElement = (Element) allElements.nextElement();
        if (tempElement.mouseOver())
        {
          tempElement.mouseClicked();
          none = false;
        }
        else
        {
          tempElement.deselect();
        }
      }
      if (none)
      {
        levelController.removeLevelsHigherThan(depth);
      }
      println(connectedElements);
    }

    private final Vector allElements()
    {
      Vector allElements = new Vector();
      allElements.addAll(containedElements);
      allElements.addAll(connectedElements);
      return allElements;
    }

    /**
     * Compares ids rather than object identity, in the same ordered direction as newConnection.
     */
    private final boolean connectionExists(Element _outgoingElement, Element _incomingElement)
    {
      Enumeration allConnections = connections.elements();
      while (allConnections.hasMoreElements())
      {
        Connection tempConnection = (Connection) allConnections.nextElement();
        if (tempConnection.outgoingElementID() == _outgoingElement.id() && tempConnection.incomingElementID() == _incomingElement.id())
        {
          return true;
        }
      }
      return false;
    }

    public int depth()
    {
      return depth;
    }

    public void setWidth(float _width)
    {
      w = _width;
    }

    public void setL(float _l)
    {
      l = _l;
    }

    public float w()
    {
      return w;
    }

    public float l()
    {
      return l;
    }

    private final void initFields()
    {
      containedElements = new Vector();
      connectedElements = new Vector();
      connections = new Vector();
      defaultW = 200;
      active = false;
    }

    Level(int _depth)
    {
      initFields();
      depth = _depth;
      w = defaultW;
      // Initial placement only; drawLevels overwrites l and w on every frame.
      l = depth*defaultW;
    }
  }

/* -------------------------------------------- Connection -----------------------------------------------*/

  class Connection
  {
    private Element outgoingElement;
    private Element incomingElement;
    /**
     * Call count between the two elements; Connection.draw uses it to set how far the curve bows
     * out.
     */
    private int strength;

    public void draw()
    {
      // No curve is drawn while either end is selected, i.e. while that element has an open child
      // column.
      if (incomingElement.selected() || outgoingElement.selected() ) return;
      stroke(217,210,191,50);
      strokeWeight(1);
      // Hovering the callee tints the curve orange and hovering the caller tints it green, with
      // green winning if both apply. The activation given to the other end lasts only until its
      // level next calls activate or reduce on it in Level.draw.
      if (incomingElement.mouseOver())
      {
        outgoingElement.activate();
        strokeWeight(1);
        stroke(220,100,33);
      }
      if (outgoingElement.mouseOver())
      {
        incomingElement.activate();
        strokeWeight(1);
        stroke(96,159,100);
      }
      // The curve runs from the middle of the caller's right edge to the middle of the callee's
      // left edge.
      float x1 = outgoingElement.r();
      float y1 = outgoingElement.t() + outgoingElement.h()/2;
      float x4 = incomingElement.l();
      float y4 = incomingElement.t() + incomingElement.h()/2;
      float x2 = 0;
      float y2 = 0;
      float x3 = 0;
      float y3 = 0;
      // Control points are pushed 5 px per call plus 100 px horizontally from each end, up to 300
      // px; e.g. strength 10 gives 150, and strength 40 or more gives 300, so there is no jump at
      // the threshold.
      if (strength > 40) {
        x2 = x1+300;
        x3 = x4-300;
      } else {
        x2 = x1+strength*5+100;
        x3 = x4-strength*5-100;
      }
      y2 = y1;
      y3 = y4;
      noFill();
      bezier(x1,y1,x2,y2,x3,y3,x4,y4);
    }

    public int outgoingElementID()
    {
      return outgoingElement.id();
    }

    public int incomingElementID()
    {
      return incomingElement.id();
    }

    public Element outgoingElement()
    {
      return outgoingElement;
    }

    public Element incomingElement()
    {
      return incomingElement;
    }

    public int strength()
    {
      return strength;
    }

    public void increaseStrength()
    {
      strength++;
    }

    /**
     * Never lowers the strength below 1.
     */
    public void decreaseStrength()
    {
      if (strength > 1) { strength--; }
    }

    /**
     * The two-argument form treats the pair as a single call.
     */
    Connection(Element _outgoingElement, Element _incomingElement)
    {
      outgoingElement = _outgoingElement;
      incomingElement = _incomingElement;
      strength = 1;
    }
    
    Connection(Element _outgoingElement, Element _incomingElement, int _strength)
    {
      outgoingElement = _outgoingElement;
      incomingElement = _incomingElement;
      strength = _strength;
    }
  }

/* --------------------------------------------- Element -----------------------------------------------*/

  class Element {

    PApplet main;
    /**
     * x is the horizontal centre and y the top edge; calculateBorders derives l, r, t and b from
     * them.
     */
    private float x;// position
    private float y;
    private float h;// size
    private float w;
    private float l;// borders
    private float t;
    private float r;
    private float b;
    /**
     * Targets that animate moves x, y, w and h toward on each draw.
     */
    private float tx;// target position
    private float ty;
    private float tw;// target size
    private float th;
    private float dx;// difference to target position
    private float dy;
    private float dw;// difference to target size
    private float dh;
    private float defaultW;
    private float defaultH;
    private float defaultX;
    private float defaultY;
    private int id;
    private String name;
    private String state;
    private String type;
    private int depth;
    private int complexity;
    private int loc;
    private int childrenCount;
    private float animationSpeed;
    private boolean searchselected;
    private boolean selected;
    private boolean expanded;
    private boolean connectionselected;
    private boolean hidden;
    private boolean active;
    private boolean colored;
    private Connection[] outgoingCalls;
    private Connection[] incomingCalls;
    private Element[] connectedElements;
    private Element parent;
    private Element[] children;

    /**
     * Width 30 with a random height from 5 to 40; the setDefaultSize calls in setup and
     * setActiveElement replace this height.
     */
    private final void init()
    {
      active = false;
      defaultW = 30;
      defaultH = random (5, 40);
      setSize(defaultW, defaultH);
    }

    public void setDepth(int _depth)
    {
      depth = _depth;
    }

    public int id()
    {
      return id;
    }

    public float x()
    {
      return x;
    }

    public float y()
    {
      return y;
    }

    public float l()
    {
      return l;
    }

    public float r()
    {
      return r;
    }

    public float t()
    {
      return t;
    }

    public float b()
    {
      return b;
    }

    public float w()
    {
      return w;
    }

    public float h()
    {
      return h;
    }

    public float tw()
    {
      return tw;
    }

    public float th()
    {
      return th;
    }

    public float dx()
    {
      return dx;
    }

    public float dy()
    {
      return dy;
    }

    public float dw()
    {
      return dw;
    }

    public float dh()
    {
      return dh;
    }

    public float defaultX()
    {
      return defaultX;
    }

    public float defaultY()
    {
      return defaultY;
    }

    public float defaultW()
    {
      return defaultW;
    }

    public float defaultH()
    {
      return defaultH;
    }

    public int depth()
    {
      return depth;
    }

    public String state()
    {
      return state;
    }

    public String name()
    {
      return name;
    }

    public int complexity()
    {
      return complexity;
    }

    public int loc()
    {
      return loc;
    }

    public Element[] children()
    {
      return children;
    }

    public boolean expanded()
    {
      return expanded;
    }

    public boolean hidden()
    {
      return hidden;
    }

    public boolean selected()
    {
      return selected;
    }

    public Element parent()
    {
      return parent;
    }

    public boolean searchSelected()
    {
      return searchselected;
    }

    public Connection[] outgoingCalls()
    {
      return outgoingCalls;
    }

    public Connection[] incomingCalls()
    {
      return incomingCalls;
    }

    /**
     * Sum of strengths, not the number of connections; e.g. calls of strength 3 and 4 count as 7.
     */
    public int outgoingCallCount()
    {
      int i = 0;
      for (int c=0; c<outgoingCalls.length; c++)
      {
        i += outgoingCalls[c].strength();
      }
      return i;
    }

    public int incomingCallCount()
    {
      int i = 0;
      for (int c=0; c<incomingCalls.length; c++)
      {
        i += incomingCalls[c].strength();
      }
      return i;
    }

    // functions
    public void printInfo()
    {
      // The last line runs the full getVisibleCalls query set, so each click costs several
      // database round trips.
      println("---");
      println("id: " + id);
      println("name: " + name);
      println("type: " + type);
      println("complexity: " + complexity);
      println("loc: " + loc);
      println("children: " + childrenCount);
      println("outgoing calls: " + outgoingCallCount());
      println("incoming calls: " + incomingCallCount());
      println("calls: " + db.getVisibleCalls(id));    
    }

    /**
     * Setting the target equal to the position makes the move instant, with no animation.
     */
    public void setPosition(float _x, float _y)
    {
      x = _x;
      y = _y;
      tx = x;
      ty = y;
      calculateBorders();
    }

    /**
     * Like setPosition, this jumps at once because the target size equals the new size.
     */
    public void setSize(float _w, float _h)
    {
      w = _w;
      h = _h;
      tw = w;
      th = h;
      calculateBorders();
    }

    /**
     * Records the default, which reset and drawShadow use later, and jumps there.
     */
    public void setDefaultPosition(float _x, float _y)
    {
      defaultX = _x;
      defaultY = _y;
      setPosition(defaultX, defaultY);
      calculateBorders();
    }

    public void setDefaultSize(float _w, float _h)
    {
      defaultW = _w;
      defaultH = _h;
      setSize(defaultW, defaultH);
      calculateBorders();
    }

    /**
     * Only elements whose parent is collapsed are sent back to the parent's position.
     */
    public void resetDefaultPosition()
    {
      if (hasParent() && !parent.expanded()) {
        setDefaultPosition(parent.x(), parent.y());
      }
    }

    /**
     * Only the target changes here; animate eases toward it on later draw calls.
     */
    public void animatePosition(float _tx, float _ty)
    {
      // animates element to target position
      tx = _tx;
      ty = _ty;
    }

    public void animateSize(float _tw, float _th)
    {
      // animates element to target size
      tw = _tw;
      th = _th;
    }

    /**
     * Relative to the current position, not the current target, so calls in successive frames do
     * not add up.
     */
    public void animateRelativePosition(float _dx, float _dy) {
      tx = x + _dx;
      ty = y + _dy;
    }

    public void animateRelativeSize(float _dw, float _dh) {
      tw = w + _dw;
      th = h + _dh;
    }
    
    /**
     * Fill colours are chosen in stages, and the box is drawn with whichever fill was set last.
     */
    public void draw()
    {
      updateState();
      noStroke();
      // While SHIFT is held the divisor is tripled (4 to 12), so each frame covers a smaller part
      // of the gap and motion slows.
      if (keyPressed && keyCode == SHIFT) {
        animate(animationSpeed*3);
      } else {
        animate(animationSpeed);
      }
      fill(200);
      // Grey darkens with child count: 200 by default, 160 above 15 children, 120 above 30; e.g.
      // 20 children give 160.
      if (childrenCount > 15) {
        fill(160);
      }
      if (childrenCount > 30) {
        fill(120);
      }
      if (active) {
        noStroke();
        fill(217,210,191); // grey
        if (hasParent()) {
          // Side bars grow 1 px per 20 calls by integer division; e.g. 45 incoming calls give a 2
          // px bar on the left, and fewer than 20 give none.
          rect(l-1-incomingCallCount()/20,t,incomingCallCount()/20,h);
          rect(r+1,t,outgoingCallCount()/20,h);
        } else {
          rect(l-1-incomingCallCount()/20,t,incomingCallCount()/20,h);
          rect(r+1,t,outgoingCallCount()/20,h);
        }
        // type must be non-null here; it is set only by the Vector constructor, from column 1 of
        // the row.
        if (type.equals("Package")) {
          fill(45,139,148);
          if (childrenCount > 15) {
            fill(38,116,136);
          }
          if (childrenCount > 30) {
            fill(35,193,125);
          }
        } else if (type.equals("Class")) {
          fill(166,200,96);
          if (childrenCount > 15) {
            fill(130,180,76);
          }
          if (childrenCount > 30) {
            fill(89,161,59);
          }
        } else if (type.equals("Method")) {
          fill(231,226,123);
          if (childrenCount > 15) {
            fill(222,201,100);
          }
          if (childrenCount > 30) {
            fill(214,174,79);
          }
        } else {
          fill(0,0,0);
        }
        // The hovered element shows its details in the info panel and a larger label; drawInfo
        // leaves the fill black.
        if (mouseOver()) {
          fill(0);
          drawInfo();
          textFont(univers18,18);
        } else {
          textFont(univers10,10);
        }
        if (name.lastIndexOf(".") > -1)
        {
          // Keeps the last dot, as in the level header.
          String shortName = name.substring(name.lastIndexOf("."));
          text(shortName, r+7, t+h/2+3);
        }
        else
        {
          text(name, r+7, t+h/2+3);
        }
      }

      // Overrides the fill while the left button is held over the box, so the press shows before
      // the click is handled.
      if (mousePressed && mouseButton == LEFT && mouseOver())
      {
        fill(205, 100, 0);
      }
      // draw rect
      noStroke();
      // The box takes the last fill set above: grey for inactive elements, the type colour for
      // active ones, and black when hovered while active.
      rect(l, t, w, h);
      if (selected)
      {
        // A 10 px right-pointing arrow at the vertical middle marks an element whose children are
        // shown in the next column.
        triangle(r+1, t+h/2-5, r+6, t+h/2, r+1, b-h/2+5);
      }
    }

    public void drawColor()
    {
      noStroke();
      rect(l,t,w,h);
    }

    public void drawInfo() {
    // "MouseInfo"
      pushMatrix();
      // The panel sits at a fixed x of 660 whatever the element's position; popMatrix restores the
      // transform but not the fill or font.
      translate(660, 0);
      noStroke();
      fill(0,50);
      textFont(univers10,10);
      text("Info", 0, 12);
      translate(0, 5);
      stroke(240);
      fill(0, 5);
      fill(0);
      textFont(univers10,10);
      text("Full Name:", 0, 23);
      text(name, 75, 23);
      text("Type: ", 0, 35);
      text(type, 75, 35);
      text("Children: ", 0, 47);
      text(childrenCount, 75, 47);
      text("Lines of Code: ", 0, 59);
      text(loc, 75, 59);
      popMatrix();
    }

    public void drawShadow()
    {
      if (hasParent() && !parent.expanded())
      {
        return;
      }
      fill(0,30);
      // The shadow is centred on the default x, since x is a centre, and is skipped while the
      // parent is collapsed.
      rect(defaultX-w/2,defaultY,w,h);
    }

    /**
     * Recurses up the parent chain first, so ancestors are outlined before this element; a
     * collapsed parent is outlined instead of this element.
     */
    public void drawHighlightedShadow()
    {
      if (hasParent())
      {
        parent.drawHighlightedShadow();
        if (!parent.expanded())
        {
          fill(255,150,0,200);
          rect(parent.l(),parent.t(),parent.w(),parent.h());
          return;
        }
      }
      fill(255,150,0,200);
      rect(defaultX-w/2,defaultY,defaultW,defaultH);
    }

    public void drawConnections()
    {
      if (hidden) return;
      if (expanded) return;
      drawOutgoingCalls();
      if (hasParent()) drawIncomingCalls();
    }

/**
 * The loop returns at the first call whose callee is expanded, so later calls in the array are not
 * drawn in that frame.
 */
private final void drawOutgoingCalls()
    {
      for (int c=0; c<outgoingCalls.length; c++)
      {
        if (outgoingCalls[c].incomingElement().expanded()) return;
        outgoingCalls[c].draw();
      }
    }

    private final void drawIncomingCalls()
    {
      for (int c=0; c<incomingCalls.length; c++)
      {
        if (incomingCalls[c].outgoingElement().expanded()) return;
        incomingCalls[c].draw();
      }
    }

    public void mouseClicked()
    {
      printInfo();
      select();
    }

    /**
     * Inclusive on all four borders, computed from the borders last set by calculateBorders.
     */
    public boolean mouseOver()
    {
      if (mouseX >= l && mouseX <= r && mouseY >= t && mouseY <= b)
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    /**
     * Only an unselected element with children opens a column: addLevel(depth + 1) closes anything
     * at or beyond that depth and creates a new level, which setActiveElement fills with this
     * element's children.
     */
    public void select()
    {
      if (selected == true)
      {
        return;
      }
      if (childrenCount > 0) {
        selected = true;
        levelController.addLevel(depth+1);
        levelController.setActiveElement(depth+1,this);
      }
    }

    public void deselect()
    {
      if (selected == false)
      {
        return;
      }
      selected = false;
    }

    public void activate()
    {
      active = true;
    }

    public void reduce()
    {
      active = false;
    }

    /**
     * Clears the highlight flags and animates back to the default place and size instead of
     * jumping.
     */
    public void reset()
    {
      searchselected = false;
      colored = false;
      connectionselected = false;
      animatePosition(defaultX, defaultY);
      animateSize(defaultW, defaultH);
    }

    public void selectBySearch()
    {
      searchselected = true;
    }

    public void deselectBySearch()
    {
      searchselected = false;
    }

    public void selectByConnection()
    {
      connectionselected = true;
    }

    public void deselectByConnection()
    {
      connectionselected = false;
    }

    /**
     * Grows the array by one and adds the child's loc and complexity to this element's totals.
     */
    public void newChild(Element _element)
    {
      children = (Element[]) expand(children, children.length+1);
      children[children.length-1] = _element;
      loc += _element.loc();
      complexity += _element.complexity();
    }

    /**
     * Duplicates are detected by object identity; the call is stored only if this element is its
     * caller, and the callee is recorded as a connected element.
     */
    public void newOutgoingCall(Connection _newConnection)
    {
      for (int c=0; c<outgoingCalls.length; c++)
      {
        if (outgoingCalls[c] == _newConnection) return;
      }
      if (this == _newConnection.outgoingElement())
      {
        outgoingCalls = (Connection[]) expand(outgoingCalls, outgoingCalls.length+1);
        outgoingCalls[outgoingCalls.length-1] = _newConnection;
        newConnectedElement(_newConnection.incomingElement());
      }
      else
      {
        println("ERROR: couldn't add outgoing connection to element " + id);
      }
    }
    /**
     * Mirror of newOutgoingCall: stored only when this element is the callee, and the caller
     * becomes a connected element.
     */
    public void newIncomingCall(Connection _newConnection)
    {
      for (int c=0; c<incomingCalls.length; c++)
      {
        if (incomingCalls[c] == _newConnection) return;
      }
      System.out.println("Debug: newIncomingCall-Function started");
      if (this == _newConnection.incomingElement())
      {
        incomingCalls = (Connection[]) expand(incomingCalls, incomingCalls.length+1);
        incomingCalls[incomingCalls.length-1] = _newConnection;
        newConnectedElement(_newConnection.outgoingElement());
      }
      else
      {
        println("ERROR: couldn't add incoming connection to element " + id);
      }
    }

    /**
     * Resets only the call arrays; connectedElements keeps its entries.
     */
    public void clearCalls() {
      outgoingCalls = new Connection[0];
      incomingCalls = new Connection[0];
    }

    /**
     * Identity check so each neighbour is listed once however many calls link the two.
     */
    public void newConnectedElement(Element _element)
    {
      for (int c=0; c<connectedElements.length; c++)
      {
        if (connectedElements[c] == _element) return;
      }
      connectedElements = (Element[]) expand(connectedElements, connectedElements.length+1);
      connectedElements[connectedElements.length-1] = _element;
    }
    public void show()
    {
      hidden = false;
    }
    public void hide()
    {
      hidden = true;
    }
    public boolean hasParent()
    {
      if (parent != null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    public boolean active()
    {
      return active;
    }

    public Vector connectedElements()
    {
      return new Vector();
    }

    public Vector containedElements()
    {
      return new Vector();
    }

    private final void updateState()
    {
    }

    /**
     * Each frame closes the gap by 1/speed and snaps once it is within 1 px; with speed 4, a 100
     * px gap becomes 75, then 56.25, and so on.
     */
    private final void animate(float _animationSpeed)
    {
      dx = tx-x;
      dy = ty-y;
      dw = tw-w;
      dh = th-h;
      if (abs(dx) > 1) { x+= dx/_animationSpeed; } else { x= tx; }
      if (abs(dy) > 1) { y+= dy/_animationSpeed; } else { y= ty; }
      if (abs(dw) > 1) { w+= dw/_animationSpeed; } else { w= tw; }
      if (abs(dh) > 1) { h+= dh/_animationSpeed; } else { h= th; }
      // A child that has returned to its default spot under a collapsed parent is hidden.
      if (x == defaultX && y == defaultY && hasParent() && !parent.expanded())
      {
        hide();
      }
      calculateBorders();
    }

    /**
     * Must run after any change to x, y, w or h, because mouseOver and drawing read the derived
     * borders.
     */
    private final void calculateBorders()
    {
      l = x-w/2;
      r = x+w/2;
      t = y;
      b = y+h;
    }

    private final void resetChildrenDefaultPositions()
    {
      if (expanded) return;
      for (int c=0; c<children.length; c++)
      {
        children[c].setDefaultPosition(x, y);
      }
    }

/**
 * Adds the first outgoing call to the other element and the first incoming call from it; e.g. A to
 * B strength 3 and B to A strength 2 give 5.
 */
private final int connectionStrength(Element _otherElement)
    {
      int connectionStrength = 0;
      for (int c=0; c<outgoingCalls.length; c++)
      {
        if (_otherElement == outgoingCalls[c].incomingElement())
        {
          connectionStrength += outgoingCalls[c].strength();
          break;
        }
      }
      for (int c=0; c<incomingCalls.length; c++)
      {
        if (_otherElement == incomingCalls[c].outgoingElement())
        {
          connectionStrength += incomingCalls[c].strength();
          break;
        }
      }
      return connectionStrength;
    }

    /**
     * Buckets neighbours by strength from the highest down to 0, so elements of equal strength
     * keep array order; e.g. strengths 2, 5, 2 give the order e1, e0, e2.
     */
    private final Element[] sortedConnectedElements()
    {
      Element sortedElements[] = new Element[0];
      int biggestConnectionStrength = 0;
      // find biggest connection strength of all connected Elements
      for (int c=0; c<connectedElements.length; c++)
      {
        if (connectionStrength(connectedElements[c]) > biggestConnectionStrength)
        {
          biggestConnectionStrength = connectionStrength(connectedElements[c]);
        }
      }
      // fill array of sorted elements, starting with highest connection strength
      for (int s=biggestConnectionStrength; s>=0; s--)
      {
        for (int c=0; c<connectedElements.length; c++)
        {
          if (connectionStrength(connectedElements[c]) == s) {
            sortedElements = (Element[]) expand(sortedElements, sortedElements.length+1);
            sortedElements[sortedElements.length-1] = connectedElements[c];
          }
        }
      }
      return sortedElements;
    }

    /**
     * colored starts true and the call and child arrays start empty, so the expand calls always
     * have an array to grow.
     */
    private final void initFields() {
      complexity = 0;
      loc = 0;
      animationSpeed = 4;
      searchselected = false;
      selected = false;
      expanded = false;
      connectionselected = false;
      hidden = false;
      active = false;
      colored = true;
      outgoingCalls = new Connection[0];
      incomingCalls = new Connection[0];
      connectedElements = new Element[0];
      parent = null;
      children = new Element[0];
    }

    // Constructors
    Element(int _id, PApplet _main)
    {
      // Without a name, the label is M followed by the id.
      initFields();
      id = _id;
      main = _main;
      name = "M" + str(id);
      init();
    }
    Element(int _id, String _name, PApplet _main)
    {
      initFields();
      id = _id;
      main = _main;
      name = _name;
      init();
    }

    /**
     * _parent must not be null, since the constructor registers the new child with it and adds the
     * child's size to the parent's totals.
     */
    Element(int _id, int _complexity, int _loc, Element _parent, PApplet _main)
    {
      initFields();
      id = _id;
      main = _main;
      parent = _parent;
      complexity = _complexity;
      loc = _loc;
      parent.newChild(this);
      name = "C" + str(id);
      hidden = true;
      init();
    }

    Element(int _id, String _name, int _complexity, int _loc, Element _parent, PApplet _main)
    {
      initFields();
      id = _id;
      main = _main;
      parent = _parent;
      complexity = _complexity;
      loc = _loc;
      parent.newChild(this);
      name = _name;
      hidden = true;
      init();
    }

    Element(Vector elementData, int _depth)
    {
      initFields();
      depth = _depth;
      // Expects the string Vector layout produced by DB: id, type, name, loc, children count.
      id = Integer.parseInt((String) elementData.get(0));
      type = (String) elementData.get(1);
      name = (String) elementData.get(2);
      loc = Integer.parseInt((String) elementData.get(3));
      childrenCount = Integer.parseInt((String) elementData.get(4));
      init();
    }
  }

/* ------------------------------------------ DB -----------------------------------------------------*/

  class DB {
    
    /**
     * Handles result sets that are read row by row; db2 serves the lookups and updates made while
     * such a read is still open.
     */
    MySQL db;
    MySQL db2;
    PApplet applet;
    
    DB(MySQL _db, MySQL _db2, PApplet _applet) {
      db = _db;
      applet = _applet;
      if (db.connect()) {
        System.out.println("DB connected");
      }
      db2 = _db2;
      println("DB2 Status: " + db2.connect());
      // Resets every row to invisible at start, so visibility reflects only what this run has
      // shown.
      db.execute("update elements set visible = 0");
    }

public Hashtable getMainPackages() 
{
    println("getMainPackages starts");
    Hashtable returnData = new Hashtable();
    // Counts rows first so the loop below calls next() exactly that many times.
    db.query("select count(*) from elements where parent_id is null and type = 'package'");
    db.next();
    int countRows = db.getInt(1);
    db.query("select * from elements where parent_id is null and type = 'package'");

      for (int i=0; i < countRows; i++)
      {
        Vector tempData = new Vector();
        db.next();
        int id          = db.getInt  ("id");
        String type     = db.getString("type");
        String name     = db.getString  ("name");
        int loc         = db.getInt  ("loc");
        int children_count = db.getInt("children_count");
        tempData.addElement(Integer.toString(id));
        tempData.addElement(type);
        tempData.addElement(name);        
        tempData.addElement(Integer.toString(loc));
        tempData.addElement(Integer.toString(children_count));
        returnData.put(Integer.toString(id),tempData);
      }
    println("getMainPackages ends");
    return returnData;
}

public Hashtable getContainedElements(int _parentId)
{
    println("getContainedElements starts");
    Hashtable returnData = new Hashtable();
    // The id is an int, so only digits are concatenated into the SQL.
    db.query("select count(*) from elements e where e.parent_id = " + _parentId);
    db.next();
    int countRows = db.getInt(1);
    db.query("select * from elements e where e.parent_id = " + _parentId);
    
      for (int i=0; i < countRows; i++)
      {
        Vector tempData = new Vector();
        db.next();
        int id          = db.getInt  ("id");
        String type     = db.getString("type");
        String name     = db.getString  ("name");
        int loc         = db.getInt  ("loc");
        int children_count = db.getInt("children_count");
        tempData.addElement(Integer.toString(id));
        tempData.addElement(type);
        tempData.addElement(name);        
        tempData.addElement(Integer.toString(loc));
        tempData.addElement(Integer.toString(children_count));
        returnData.put(Integer.toString(id),tempData);
      }
    println("getContainedElements ends");
    return returnData;
}

public Hashtable getVisibleCalls( int _id )
    {
    System.out.println("Function getVCalls() starts");
    long timeBeforeCalls = System.currentTimeMillis();
    Hashtable returnData = new Hashtable();
    Hashtable elementData = new Hashtable();
    
    // Only the name is needed; callers of this element are matched by name prefix.
    db.query("select * from elements e where e.id = " + _id);
    db.next();
    String elementName = db.getString("name");

    println("Calls from " + elementName + " :");
    String elementNameLiteral = escapeLiteral(elementName);
    // Counts calls from every row whose name starts with this element's name, grouped by callee.
    // Callees that share the prefix, callees named java..., and top-level rows are excluded.
    db.query("select w.id, t.anzahl, w.name from elements w, ( select c.to_id, count(*) as anzahl from   elements e, calls c where  e.id = c.from_id and e.name like '" + elementNameLiteral + "%' group by c.to_id) t where w.id = t.to_id and w.name not like '" + elementNameLiteral + "%' and w.name not like 'java%' and w.parent_id is not null");
    
      while (db.next()) {
        int calleeId = db.getInt   ("w.id");
        int visibleCount = db.getInt  ("t.anzahl");
        // Each callee is mapped to its nearest visible ancestor, so calls into hidden rows land on
        // the box that currently stands for them.
        int visibleAncestorId = nextVisible(calleeId);
        if ( visibleAncestorId != 666) { // NullPointerCollisionAvoidance
          Hashtable visibleCallsVector = new Hashtable();
          // Counts for callees under the same visible ancestor are summed; e.g. callees 11 with 3
          // calls and 12 with 2 calls, both under visible 7, give one entry for 7 with 5.
          if (elementData.containsKey(Integer.toString(visibleAncestorId))) {
            println("VCalls: " + calleeId + " ist in " + visibleAncestorId + " enthalten");    
            int addCount = (Integer.parseInt((String) ((Hashtable)elementData.get(Integer.toString(visibleAncestorId))).get("anzahl")) + visibleCount);
            println ("Anzahl: " + addCount );
            visibleCallsVector.put("id", Integer.toString(visibleAncestorId));
            visibleCallsVector.put("anzahl", Integer.toString(addCount));
            elementData.put(Integer.toString(visibleAncestorId),visibleCallsVector);
          }
          else {
            visibleCallsVector.put("id", Integer.toString(visibleAncestorId));
            visibleCallsVector.put("anzahl", Integer.toString(visibleCount));
            elementData.put(Integer.toString(visibleAncestorId),visibleCallsVector);
          }
        }
      }
    // One extra row lookup per visible target fills in its type, name, loc and children count.
    Enumeration elementDataIncomingEnum = elementData.elements();
    while (elementDataIncomingEnum.hasMoreElements()) {
      Hashtable elementIncoming = (Hashtable) elementDataIncomingEnum.nextElement();
      Vector callingElement = new Vector();
      int vId = Integer.parseInt((String)elementIncoming.get("id"));
      println(vId);
      
      db.query("select * from elements e where e.id = " + vId);
      db.next();
      String tempType = db.getString    ("type");
      String tempName = db.getString    ("name");
      int tempLoc = db.getInt    ("loc");
      int tempChildren_count = db.getInt    ("children_count");

      callingElement.addElement(Integer.toString(vId));
      callingElement.addElement(tempType);
      callingElement.addElement(tempName); 
      callingElement.addElement(Integer.toString(tempLoc));
      callingElement.addElement(Integer.toString(tempChildren_count));
      // The rolled-up count goes at index 5, where setConnectedElements reads it.
      callingElement.addElement(elementIncoming.get("anzahl"));
      returnData.put(Integer.toString(vId),callingElement);
    }
    long myCallsTime = System.currentTimeMillis() - timeBeforeCalls;
    System.out.println("Function getVCalls() ends within " + myCallsTime + " Millisekunden" );
    return returnData;

    }

/**
 * Doubles backslashes before escaping quotes, so the quote's added backslash is not doubled again,
 * and the name fits inside a single-quoted LIKE literal.
 */
private String escapeLiteral( String _value )
{
  if (_value == null) {
    return null;
  }
  return _value.replace("\\", "\\\\").replace("'", "\\'");
}

/**
 * Returns true when the row's visible column is anything other than 1, and false when it is 1.
 */
public boolean visibleCheck( int _id )
{
  boolean returnData = false;
  db.query("select * from elements e where e.id = " + _id);
  db.next();
  int visible = db.getInt ("visible");
  if (visible == 1) {
    returnData = false;
  } else {
    returnData = true;
  }
  return returnData;
}

public int nextVisible( int _id )
{
  println("nextVisible starts");
  int returnData = 0;   
  boolean stop = false;
  int inserted_id = _id;
  // Walks up the parent chain until it reaches a row with visible = 1 and returns that row's id. An
  // invisible row whose parent_id is null ends the walk with 666. Callers treat 666 as "no visible
  // ancestor".
  while (stop == false) {
    // Uses db2 because this runs inside getVisibleCalls' loop over db's open result set; each step
    // costs one query, e.g. invisible 42 with visible parent 7 returns 7.
    db2.query("select * from elements e where e.id = " + inserted_id);
    db2.next();
    Object columnData = db2.getObject("parent_id");
    int rowId = db2.getInt ("id");
    int visibleStatus = db2.getInt ("visible");        
    if (visibleStatus == 1) {
      returnData = rowId;
      stop = true;
    } 
    else if (columnData != null) {
      inserted_id = Integer.parseInt(columnData.toString());
    } else {
      println("Error in nextVisible: parent_ID ist null im Element " +rowId+ " !!!");
      return 666;
    }
  }
  println("nextVisible ends");
  return returnData;
}

/**
 * Writes through db2 for the same reason nextVisible does; each call changes one row.
 */
public void setVisible( int _id, boolean _visible )
{
   println("setVisible starts");
  if (_visible == true) {
    println("setVisible: true --> set visible 1");
    db2.execute("update elements s set s.visible = 1 where s.id = " + _id );
  } 
  else {
    println("setVisible: false --> set visible 0");
    db2.execute("update elements s set s.visible = 0 where s.id = " + _id );
  }   
  println("setVisible ends");
}

/**
 * Aggregates the callees of this element's name prefix at a grain chosen by its type, then appends
 * row details for each aggregate.
 */
public Hashtable getCalls( int _id )
    {
    System.out.println("Function getCalls() starts");
    long timeBeforeCalls = System.currentTimeMillis();
    Hashtable returnData = new Hashtable();
    Hashtable elementData = new Hashtable();
    
    db.query("select * from elements e where e.id = " + _id);
    db.next();
    String type             = db.getString    ("type");
    String name         = db.getString    ("name");
    int loc             = db.getInt    ("loc");
    int children_count  = db.getInt    ("children_count");
    
    int anzahl = 0;        // Anzahl der Aufrufe
    int e_id = 0;           // speichert temporär ein Element das auf das selektierte Element verweisst
    
      System.out.println(type + ' ' + name);
      String nameLiteral = escapeLiteral(name);

      
      // db.query for Paket:
      if(type.equalsIgnoreCase("Package")) {
          System.out.println("Package-Query");
          // For a package, callees are grouped by the package they belong to.
          db.query("select r.package_id as e_id, count(*) as Anzahl\t" +
              "from elements r where r.id in ( " +
                "select c.to_id\t" +
                "from   elements e, calls c " +
                 "where  e.id = c.from_id and e.Name like '" + nameLiteral + "%')" +
                 "and r.parent_id is not null and r.package_id is not null and r.name not like '" + nameLiteral + "%' group by r.package_id");
           }
      
      // db.query for Klasse:
      if(type.equalsIgnoreCase("Class")) {
          System.out.println("Class-Query");
          // For a class, callees are grouped by their parent.
          db.query("select r.parent_id as e_id, count(*) as Anzahl\t" +
              "from elements r where r.id in ( " +
                "select c.to_id\t" +
                "from   elements e, calls c " +
                 "where  e.id = c.from_id and e.Name like '" + nameLiteral + "%')" +
                 "and r.parent_id is not null and r.package_id is not null and r.name not like '" + nameLiteral + "%' group by r.parent_id");
            }
      
      // db.query for Methode:
      if(type.equalsIgnoreCase("Method")) {
          System.out.println("Method-Query");
          // For a method, each callee is its own group.
          db.query("select r.id as e_id, count(*) as Anzahl\t" +
              "from elements r where r.id in ( " +
                "select c.to_id\t" +
                "from   elements e, calls c " +
                 "where  e.id = c.from_id and e.Name like '" + nameLiteral + "%')" +
                 "and r.parent_id is not null and r.package_id is not null and r.name not like '" + nameLiteral + "%' group by r.id");
            }
      
        while (db.next()) {
         Object columnData = db.getObject("e_id");
         System.out.println("ID: " + columnData);
         Vector callingElement = new Vector();
            // A null group id ends reading, so any rows after it are dropped.
            if (columnData != null) {
                e_id = Integer.parseInt(columnData.toString());
                anzahl = db.getInt  ("Anzahl");
                System.out.println("Anzahl: " + anzahl);
                callingElement.addElement(Integer.toString(e_id));
                callingElement.addElement(Integer.toString(anzahl));
                elementData.put(Integer.toString(e_id),callingElement);
            } else {
              System.out.println(columnData + "is null");
              break;
            }
        }
    Enumeration elementDataEnum = elementData.elements();
    while (elementDataEnum.hasMoreElements()) {
      Vector element = (Vector) elementDataEnum.nextElement();
      int vId = Integer.parseInt((String)element.get(0));
      anzahl = Integer.parseInt((String)element.get(1));
    
      db.query("select * from elements e where e.id = " + vId);
      db.next();
      type         = db.getString     ("type");
      name         = db.getString     ("name");
      loc          = db.getInt        ("loc");
      children_count    = db.getInt  ("children_count");
      int visible       = db.getInt  ("visible");
      // The Vector already holds id and count, so each entry ends up as id, count, id, type, name,
      // loc, children count, visible, count.
      element.addElement(Integer.toString(vId));
      element.addElement(type);
      element.addElement(name);        
      element.addElement(Integer.toString(loc));
      element.addElement(Integer.toString(children_count));
      element.addElement(Integer.toString(visible));
      element.addElement(Integer.toString(anzahl));
      returnData.put(Integer.toString(vId),element);
  }
  long myCallsTime = System.currentTimeMillis() - timeBeforeCalls;
  System.out.println("Function getCalls() ends within " + myCallsTime + " Millisekunden" );
  return returnData;

    }


  }
}
