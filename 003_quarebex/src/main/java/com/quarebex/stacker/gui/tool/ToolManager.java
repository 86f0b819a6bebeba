/*
 * Turns raw mouse, wheel, key and focus events from registered components into ToolEvents for
 * ToolListeners, and tracks which tool is active. selectedTool is the lasting choice (brush or
 * none), while currentTool can switch for a time: holding space pans, holding Shift selects depth,
 * and releasing either returns to selectedTool through activateSelectedTool. Each state change is
 * bracketed by repaintListeners calls, so both the old and the new cursor area are redrawn. The
 * brush radius lives in brushRadius, in the BrushSize holder copied into events, and as a diameter
 * in the GUI properties; cursor images are static and loaded once for all instances.
 */
package com.quarebex.stacker.gui.tool;

import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;
import com.quarebex.debug.KeyListenerDumper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class ToolManager implements FocusListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {  
  
  //*********************************************************************
  //Brush size, also stored in the user interface properties.
  //*********************************************************************

  public float getBrushSize() { return brushSize.getValue(); }
  /**
   * Repainting before and after the change clears the old outline and draws the new one. The
   * preference stores the diameter, so a radius of 5 is saved as 10 and halved again by
   * refreshBrushRadius.
   */
  public void setBrushSize(float newSize) {
    repaintListeners();
    brushSize.setValue(newSize);
    brushRadius = newSize;
    MainFrame.getInstance().getGUIProperties().setFloat(PreferenceKeys.brushDiameter, 2 * brushRadius);
    repaintListeners();
  }

  //*********************************************************************
  //Declare primary public member variables.
  //*********************************************************************

  String selectedTool = noTool;
  /**
   * The last key event from any key handler; populateEvent copies it into every fired event,
   * including mouse-driven ones.
   */
  KeyEvent lastKeyEvent;
  /**
   * Tool names are compared with == throughout, so only these constant instances work; an equal
   * string built elsewhere matches no branch.
   */
  public static String noTool         = "No Tool";
  public static String brushTool      = "Brush Tool";
  public static String panTool        = "Pan Tool";
  public static String depthSelectorTool = "Depth Selector Tool";
  /**
   * A bit in keyState that is set while S or Alt is held. Clearing uses (keyState | shiftFlag) -
   * shiftFlag, which removes the bit whether or not it was set: 3 becomes 2, and 2 stays 2.
   */
  public static int shiftFlag = 0x1;
  public static int altFlag   = 0x2;

  //*********************************************************************
  //Declare "private" variables.
  //*********************************************************************
  
  Vector<ToolListener> listeners; 
  /**
   * Holds only listeners that were added with managedByTool and are Components, which are the ones
   * the manager also receives raw input from.
   */
  Vector<Object> components;
  /**
   * Always this; updateCursor reads currentTool through it, so it must be assigned before the
   * constructor's first activateBrush call.
   */
  ToolManager manager;
  /**
   * The tool currently in effect, which can be a temporary pan or depth selector that differs from
   * selectedTool.
   */
  String currentTool;
  Rectangle cursorBounds;
  BufferedImage cursorImage;
  float brushRadius;
  /**
   * Pointer position in the coordinate space of the component that sent the last mouse event.
   */
  int mouseX, mouseY;
  int screenX, screenY;
  /**
   * Signed step count for the next 1D move: a wheel rotation, a drag step difference, or ±1 from
   * keys.
   */
  int wheelDelta;
  BrushSize brushSize;
  int keyState;
  /**
   * Scale from image to component units: mouse coordinates are divided by it for the zoomed point,
   * and the brush radius is multiplied by it for drawing. It stays 0 until setZoom runs, so the
   * float divisions give infinity or NaN rather than throwing.
   */
  float zoom;
  int dragStartY, lastDragY;
  /**
   * Vertical screen pixels of dragging per depth step while the depth selector is active.
   */
  static int pixelsPerStep = 10;
  /**
   * Ends a pan that is still active 300 ms after focus is lost, and clears shiftFlag too;
   * focusGained stops it before it fires.
   */
  Timer shiftReleaseTimer;
  /**
   * The focus owner to hand focus back to when the pointer leaves a managed component.
   */
  Component lastFocusOwner;
    
  //*********************************************************************
  //Load mouse cursors.
  //*********************************************************************
  
  static BufferedImage scrollUpImage, scrollDownImage, scrollUpDownImage, noScrollImage, panHandImage; 
  /**
   * Makes loadCursors run its body only once across all instances.
   */
  static boolean cursorsLoaded = false;
  static Cursor invisibleCursor;

  /**
   * Loads the five cursor images and builds a fully transparent 16x16 custom cursor with its
   * hotspot in the centre; later calls return at once.
   */
  public static void loadCursors() {
   if (!cursorsLoaded) {
      scrollUpImage     = loadCursorImage("images/cursors/ScrollUpOnly.gif");
      scrollDownImage   = loadCursorImage("images/cursors/ScrollDownOnly.gif");
      scrollUpDownImage = loadCursorImage("images/cursors/ScrollUpDown.gif");
      noScrollImage     = loadCursorImage("images/cursors/ScrollNotAtAll.gif");
      panHandImage      = loadCursorImage("images/cursors/PanHand.gif");
      
      BufferedImage invisBuffer = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = invisBuffer.createGraphics();
      g.setColor(new Color(0, 0, 0, 0));
      g.fillRect(0, 0, 16, 16);
      g.dispose();
      
      String name = "Invisible Cursor";
      invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(invisBuffer, new Point(8, 8), name);
      
      cursorsLoaded = true;
    }
  }
  
  //*********************************************************************
  //Scrolling around in the image plane.
  //*********************************************************************
  
  void beginPan() {
    // Leaving depth selection first fires its Released event before the pan starts. Pressed is
    // fired here even though no mouse button is down.
    endDepthSelect();
    repaintListeners();
    currentTool = panTool;
    cursorImage = panHandImage;
    updateCursor();
    fireSelectionChanged();
    firePressed();
    repaintListeners();
  }
  
  void endPan() {
    // Acts only while pan is active, so releasing space under another tool changes nothing.
    if (currentTool==panTool) {
      activateSelectedTool();
      updateCursor();
    }
  }
  
  //*********************************************************************
  //Depth selection.
  //*********************************************************************
  
  void beginDepthSelect() {
    // The guard keeps repeated Shift presses, such as key auto-repeat, from firing Selection
    // Changed and Pressed again.
    if (currentTool!=depthSelectorTool) {
      endPan();
      repaintListeners();
      currentTool = depthSelectorTool;
      fireSelectionChanged();
      firePressed();
      updateDepthCursor();
    }
  } 
  
  /**
   * Asks each listener for flags (1 can scroll up, 2 can scroll down), skips any that return -1,
   * and ORs the rest. One listener returning 1 and another returning 2 gives 3, which picks the
   * up-and-down image.
   */
  void updateDepthCursor() {
    repaintListeners();
    ToolEvent e = new ToolEvent(ToolEvent.propertiesChangedEvent);
    populateEvent(e);
    int cursorFlags = 0;
    for (ToolListener listener : listeners) {
      int flags = listener.getCursorFlags(e);
      if (flags != -1) cursorFlags |= flags;
    }
    // Flags: 1 = can scroll up, 2 = can scroll down
    if (cursorFlags==0)                       cursorImage = noScrollImage;
    else if (cursorFlags==1)                  cursorImage = scrollUpImage;
    else if (cursorFlags==2)                  cursorImage = scrollDownImage;
    else                                      cursorImage = scrollUpDownImage;
    updateCursor();    
    repaintListeners();
  }
  
  /**
   * Released fires here rather than in mouseReleased, so depth mode gets exactly one release, when
   * it ends.
   */
  void endDepthSelect() {
    if (currentTool==depthSelectorTool) {
      fireReleased();
      activateSelectedTool();
      updateCursor();
    }
  }  
  
  /**
   * Called at the top of every raw event handler, so if the Shift release was missed, the next
   * event without Shift held ends depth selection.
   */
  void endDepthSelectIfNotShift(InputEvent e) {
    if (currentTool==depthSelectorTool && !e.isShiftDown()) {
      endDepthSelect();
    }
  }  
  
  //*********************************************************************
  //Brush.
  //*********************************************************************

  void activateBrush() {
    // A null cursorImage makes getCursorBounds use the brush outline, and updateCursor hides the
    // system pointer because the outline takes its place.
    repaintListeners();
    currentTool = brushTool;
    cursorImage = null;
    fireSelectionChanged();
    updateCursor();
    repaintListeners();
  }

  /**
   * Only brush and no tool can be the lasting choice; any other value falls back to no tool.
   */
  void activateSelectedTool() {
    if (selectedTool==brushTool)     activateBrush();
    else                             activateNoTool();
  }

  //*********************************************************************
  //Turn off tool.
  //*********************************************************************

  void activateNoTool() {
    repaintListeners();
    currentTool = noTool;
    cursorImage = null;
    fireSelectionChanged();
    repaintListeners();
  }

  //*********************************************************************
  //Register tool listeners with the manager which owns them.
  //*********************************************************************
  
  public void addListener(ToolListener listener, boolean managedByTool) {
    // Managed Components send their mouse, wheel, key and focus events to this manager, and are
    // made focusable so key events reach them; other listeners only receive notifications. Adding
    // the same listener twice registers it twice.
    if (managedByTool && listener instanceof Component) {
      Component component = (Component)listener;
      component.addMouseListener(this);
      component.addMouseMotionListener(this);
      component.addMouseWheelListener(this);
      component.addKeyListener(this);
      component.addFocusListener(this);
      component.setFocusable(true);
      components.add(listener);
    }
    listeners.add(listener);
    // Applies the current tool's cursor to the new listener along with every other listener.
    updateCursor();
  }
  
  public void removeListener(ToolListener listener) {
    // Resets the listener's cursor before it stops being managed. AWT remove calls for a listener
    // that was never added do nothing, so this also works for listeners added without
    // managedByTool.
    listener.setCursor(null);
    
    if (listener instanceof Component) {
      Component component = (Component)listener;
      component.removeMouseListener(this);
      component.removeMouseMotionListener(this);
      component.removeMouseWheelListener(this);
      component.removeKeyListener(this);
      component.removeFocusListener(this);
      components.remove(listener);
    }
    listeners.remove(listener);
  }

  //*********************************************************************
  //Constructor sets initial state.
  //*********************************************************************
  
  static boolean debugEnabled = false;
  /**
   * Static, so the focus logging timer and key post-processor are installed at most once, however
   * many managers are built.
   */
  static Timer focusLogTimer = null;  
  
  public ToolManager() {                 

    loadCursors();
    
    // Debug output turns on when the progressTitle preference is present and true; the periodic
    // focus dump also needs focusLogInterval, in milliseconds for the Swing Timer. The
    // post-processor returns false, so it only prints and never consumes key events.
    MainFrame mainFrame = MainFrame.getInstance();
    if (mainFrame.getGUIProperties().getProperty(PreferenceKeys.progressTitle) != null) 
      if (mainFrame.getGUIProperties().getBoolean(PreferenceKeys.progressTitle)) {
        
        debugEnabled = true;
        
        if (focusLogTimer == null && mainFrame.getGUIProperties().getProperty(PreferenceKeys.focusLogInterval) != null) {
          
          int interval = mainFrame.getGUIProperties().getInt(PreferenceKeys.focusLogInterval);
          ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              System.out.println("focused component = " + MainFrame.getInstance().getFocusOwner());
              KeyListenerDumper.printKeyListeners(MainFrame.getInstance().getFocusOwner());
            }
          };
          focusLogTimer = new Timer(interval, actionListener);
          focusLogTimer.setRepeats(true);
          focusLogTimer.start();
          
          System.out.println("Keyboard focus manager = " + KeyboardFocusManager.getCurrentKeyboardFocusManager());
          KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor () {
            public boolean postProcessKeyEvent(KeyEvent e) {
              System.out.println("postProcessKeyEvent, KeyEvent = " + e);
              return false;
            }
          });
          
        }
        
      }

    // Order matters: manager and listeners must exist before activateBrush, which calls
    // updateCursor and repaintListeners. cursorBounds is created only later, which works because
    // no listener is registered yet, so getCursorBounds is never reached.
    manager = this;
    listeners = new Vector<ToolListener>();
    components = new Vector<Object>();
    keyState = 0;
    brushSize = new BrushSize();
    activateBrush();
    mouseX = 0;
    mouseY = 0;
    refreshBrushRadius();
    cursorBounds = new Rectangle();
    // Runs on the event thread; if a pan is still active, it clears shiftFlag, announces the
    // change and ends the pan.
    shiftReleaseTimer = new Timer(300, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (currentTool == panTool) {
          keyState = (keyState | shiftFlag)-shiftFlag;
          firePropertiesChanged();
          manager.endPan();
        }
      }
    });
    // Fires once per start; a later focusLost starts it again.
    shiftReleaseTimer.setRepeats(false);

    wheelDisabled = (mainFrame.getGUIProperties().getBoolean(PreferenceKeys.disablePanWheel));
    
    // selectedTool starts as noTool, so despite the activateBrush call above, the manager ends up
    // with no tool until setBrushEnabled(true).
    activateSelectedTool();
  }

  /**
   * Reads the stored diameter and halves it without repainting; a diameter of 24 becomes a radius
   * of 12.
   */
  public void refreshBrushRadius() {
    brushRadius = MainFrame.getInstance().getGUIProperties().getFloat(PreferenceKeys.brushDiameter) / 2.0f;
    brushSize.setValue(brushRadius);
  }
  
  /**
   * Changes the lasting choice and switches currentTool to it at once, replacing any pan or depth
   * selection without firing their Released events.
   */
  public void setBrushEnabled(boolean enabled) {
    if (enabled) selectedTool = brushTool;
    else         selectedTool = noTool;
    activateSelectedTool();
  }
  
  //*********************************************************************
  //Methods to update view and then notify the listeners.
  //*********************************************************************

  void repaintListeners() {
    // Each listener gets the bounds for the current state, so calling this before and after a
    // change covers both the old and the new cursor area.
    for (ToolListener listener : listeners) listener.repaint(getCursorBounds());
  }
  
  void fireSelectionChanged()                 {fireEvent(ToolEvent.selectionChangedEvent);}
  void fireMoved2D()                          {fireEvent(ToolEvent.moved2DEvent);}
  void fireDragged2D()                        {fireEvent(ToolEvent.dragged2DEvent);}
  void firePressed()                          {fireEvent(ToolEvent.pressedEvent);}
  void fireReleased()                         {fireEvent(ToolEvent.releasedEvent);}
  void firePropertiesChanged()                {fireEvent(ToolEvent.propertiesChangedEvent);} 
  void fireMoved1D()                          {fireEvent(ToolEvent.moved1DEvent);}
  void fireKeyEvent()                         {fireEvent(ToolEvent.keyEvent);}

  //*********************************************************************
  //Update cursor for the current tool.
  //*********************************************************************
  
  void updateCursor() {
    // The system pointer is hidden for every tool except no tool, because paintOverlay draws the
    // tool's own cursor.
    if (manager.currentTool == ToolManager.noTool){
      applyCursor(null);
    }else{
      applyCursor(invisibleCursor);
    }
  }
  
  void applyCursor(Cursor c) {
    for (ToolListener listener : listeners) listener.setCursor(c);    
  }
  
  //*********************************************************************
  //Generic interface between AWT events and tool events.
  //*********************************************************************
  
  void fireEvent(String evt) {
    // Fills one event and passes it to listeners in registration order, choosing the callback by
    // the identity of the name; a listener that consumes it stops delivery to the rest. The debug
    // preference is read again for every event.
    ToolEvent e = new ToolEvent(evt);

    MainFrame mainFrame = MainFrame.getInstance();

    if (mainFrame.getGUIProperties().getProperty(PreferenceKeys.progressTitle) != null) 
        if (MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.progressTitle)) {

          System.out.println("UIToolManager notifies about " + evt);

    }

    populateEvent(e);
    for (ToolListener listener : listeners) {
      if      (evt==ToolEvent.dragged2DEvent)         listener.onDragged2D(e);
      else if (evt==ToolEvent.moved2DEvent)           listener.onMoved2D(e);
      else if (evt==ToolEvent.pressedEvent)           listener.onPressed(e);
      else if (evt==ToolEvent.releasedEvent)          listener.onReleased(e);
      else if (evt==ToolEvent.selectionChangedEvent)  listener.onSelectionChanged(e);
      else if (evt==ToolEvent.propertiesChangedEvent) listener.onPropertiesChanged(e);
      else if (evt==ToolEvent.moved1DEvent)           listener.onMoved1D(e);
      else if (evt==ToolEvent.keyEvent)               listener.onKeyEvent(e);
      
      if (e.isConsumed()) break;
    }
  }

  /**
   * brushSize is refreshed from brushRadius before ToolEvent copies it. The zoomed point divides
   * by zoom, so mouse (200, 80) at zoom 2 gives (100, 40).
   */
  void populateEvent(ToolEvent e) {
    e.setSubtype(currentTool);
    e.setMousePoint(new Point(mouseX, mouseY));
    e.setScreenPoint(new Point(screenX, screenY));
    e.setZoomedPoint(new Point2D.Float(mouseX / zoom, mouseY / zoom));
    e.setDelta(wheelDelta);
    brushSize.setValue(brushRadius);
    e.setBrushSize(brushSize);
    e.setKeyState(keyState);
    e.setKeyEvent(lastKeyEvent);
  }

  //*********************************************************************
  //Load a cursor image from the application resources.
  //*********************************************************************
  
  static BufferedImage loadCursorImage(String fileName) {        
    // Resources are resolved relative to MainFrame's class; a missing or unloadable image shows an
    // error dialog and ends the process with status 1.
    java.net.URL url = MainFrame.class.getResource(fileName);
    if (url==null) {
      String error = "Software installation error -- cannot find resource: " + fileName; 
      JOptionPane.showMessageDialog(MainFrame.getInstance(), error, "Cannot load cursor image", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    Image image = Toolkit.getDefaultToolkit().createImage(url);
    if (image==null) {
      String error = "Software installation error -- cannot load cursor image: " + fileName; 
      JOptionPane.showMessageDialog(MainFrame.getInstance(), error, "Cannot load cursor image", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
    // MediaTracker needs a component, so a throwaway label serves. waitForID blocks until the
    // image is loaded, and the loop retries after an interruption.
    MediaTracker tracker = new MediaTracker(new JLabel());
    tracker.addImage(image, 0);
    boolean loaded = false;
    while (!loaded) {
      try {
        tracker.waitForID(0);
        loaded = true;
      } catch (InterruptedException e) {} 
    }
    // Copying into an ARGB buffer gives an image whose getWidth and getHeight getCursorBounds can
    // call without an observer.
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    BufferedImage ret = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics g = ret.createGraphics();
    g.drawImage(image, 0, 0, null);
    g.dispose();
    return(ret);
  }

  //*********************************************************************
  //Methods to handle raw events from Swing.
  //*********************************************************************
  
  public void mouseClicked(MouseEvent e) {
    logMouseEvent("mouseClicked", e);
    endDepthSelectIfNotShift(e);
  }

  public void mouseEntered(MouseEvent e) { // not calling updatemouseposition for this one
    logMouseEvent("mouseEntered", e);
    endDepthSelectIfNotShift(e);

    // Remembers the focus owner from before entry so mouseExited can give focus back;
    // updateFocusOwner then pulls focus to the hovered component.
    Component newFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    Object sourceComponent = e.getSource();
    if (sourceComponent != newFocus && sourceComponent instanceof JComponent) {
      lastFocusOwner = newFocus;
    }
    
    updateFocusOwner(e);
    MainFrame.getInstance().updateMenuState();
  }

  /**
   * Moves keyboard focus to the JComponent under the mouse on enter, on press and on every move,
   * so key shortcuts reach it without a click.
   */
  private void updateFocusOwner(MouseEvent e) {
    Component newFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    Object sourceComponent = e.getSource();
    if (sourceComponent instanceof JComponent) {
      // Only components (not windows) get the focus put back when the mouse is over them.
      if (sourceComponent != newFocus) lastFocusOwner = newFocus;
      MainFrame.getInstance().restoreFocusTo((JComponent) sourceComponent);
    }
  }

  public void mouseExited(MouseEvent e) { // not calling updatemouseposition for this one
    logMouseEvent("mouseExited", e);
    endDepthSelectIfNotShift(e);
    // Focus goes back to the component that owned it before the pointer came in.
    if (lastFocusOwner != null) MainFrame.getInstance().restoreFocusTo(lastFocusOwner); 
    MainFrame.getInstance().updateMenuState();
  }

  public void mousePressed(MouseEvent e) { 
    logMouseEvent("mousePressed", e);
    endDepthSelectIfNotShift(e);
    mouseX = e.getX(); mouseY = e.getY();
    // Screen coordinates are the component's screen origin plus the local point, and depth
    // dragging is measured in them.
    screenX = ((Component)e.getSource()).getLocationOnScreen().x + mouseX;
    screenY = ((Component)e.getSource()).getLocationOnScreen().y + mouseY;
    firePressed();
    // Depth drag measurement starts at the press position.
    if (currentTool==depthSelectorTool) {
      dragStartY = screenY;
      lastDragY = dragStartY;
    }
    
    updateFocusOwner(e);
  }

  public void mouseReleased(MouseEvent e) { 
    logMouseEvent("mouseReleased", e);
    endDepthSelectIfNotShift(e);
    // In depth mode, Released is left to endDepthSelect.
    if (currentTool!=depthSelectorTool) fireReleased();
  }
  
  void updateMousePosition(MouseEvent e) {
    // Repaints at the old position, moves, then repaints at the new one, so the overlay leaves no
    // trail.
    repaintListeners();
    mouseX = e.getX(); mouseY = e.getY();
    screenX = ((Component)e.getSource()).getLocationOnScreen().x + mouseX;
    screenY = ((Component)e.getSource()).getLocationOnScreen().y + mouseY;
    repaintListeners();
    
    updateFocusOwner(e);
  }
  
  public void mouseDragged(MouseEvent e) { 
    logMouseEvent("mouseDragged", e);
    endDepthSelectIfNotShift(e);
    updateMousePosition(e);
    // Only brush and pan turn drags into 2D events.
    if ((currentTool==brushTool) || (currentTool==panTool)) fireDragged2D();
    if (currentTool==depthSelectorTool) {
      int newDragY = ((Component)e.getSource()).getLocationOnScreen().y + e.getY();
      // Steps are counted from the drag start with truncating division. With start 100, last 100
      // and new 125, this gives 2 - 0 = 2 steps and lastDragY becomes 125; a further move to 128
      // gives 2 - 2 = 0 and fires nothing.
      int newSteps = (newDragY - dragStartY) / pixelsPerStep;
      int oldSteps = (lastDragY - dragStartY) / pixelsPerStep;
      int deltaSteps = newSteps - oldSteps;
      if (deltaSteps != 0) {
        lastDragY = newDragY;
        wheelDelta = deltaSteps;
        fireMoved1D();
        updateDepthCursor();
      }
    }
  }
  
  public void mouseMoved(MouseEvent e) { 
    logMouseEvent("mouseMoved", e);
    endDepthSelectIfNotShift(e);
    updateMousePosition(e);
    fireMoved2D();
  }

  /**
   * Set once in the constructor from the disablePanWheel preference.
   */
  boolean wheelDisabled;

  /**
   * With the pan tool the wheel fires a 1D move; with the depth selector it fires a 1D move and
   * refreshes the depth cursor. With the brush or no tool it changes the brush size, its sign
   * flipped so a negative rotation grows the brush.
   */
  public void mouseWheelMoved(MouseWheelEvent e) {
    logMouseWheelEvent("mouseWheelMoved", e);
    endDepthSelectIfNotShift(e);
    if (currentTool==panTool) {
      //Pan tool: wheel fires a 1D move unless disabled.
      if (!wheelDisabled) {
        wheelDelta = e.getWheelRotation();
        fireMoved1D();
      }
    } else if (currentTool==depthSelectorTool) {
      wheelDelta = e.getWheelRotation();
      fireMoved1D();
      updateDepthCursor();
    } else {
      //Otherwise the wheel changes the brush size.
      adjustBrushSize(-e.getWheelRotation());
    }
  }

  /**
   * Each step scales the radius by the eighth root of 2, about 1.0905, so eight steps double it;
   * radius 10 becomes about 10.9 after one step up. The result never drops below 1.
   */
  void adjustBrushSize(int delta) {
    setBrushSize((float)Math.max(1, brushRadius * Math.pow(Math.pow(2.0, 1.0/8.0), delta)));    
  }

  public void keyPressed(KeyEvent e) {

    logKeyEvent("keyPressed", e);
    
    // Stored first so any event fired below carries it.
    lastKeyEvent = e;
    
    endDepthSelectIfNotShift(e);
    int keyCode = e.getKeyCode();

    //User pressed the space bar. Begin pan.
    if (keyCode == KeyEvent.VK_SPACE) {
      // Starts the pan only once, so repeats from a held space bar do nothing more.
      if (currentTool!=panTool) beginPan();
      return;
    }

    // S and Alt only set shiftFlag for listeners; the Shift key itself enters depth selection
    // below.
    if (keyCode == KeyEvent.VK_S || keyCode == KeyEvent.VK_ALT) {
      keyState = keyState | shiftFlag;
      firePropertiesChanged();
      return;
    }
  
    if (keyCode == KeyEvent.VK_SHIFT) {
      beginDepthSelect();
      return;
    }

    // With the brush, [, { and 8 shrink it by one step, and ], } and 9 grow it by one step.
    if (currentTool==brushTool && (
        (e.getKeyChar() == '[') ||
        (e.getKeyChar() == '{') ||
        (e.getKeyChar() == '8') ||
        (e.getKeyChar() == ']') ||
        (e.getKeyChar() == '}') ||
        (e.getKeyChar() == '9')
    )) {
      int dir = -1;
      if ((e.getKeyChar() == ']') ||
          (e.getKeyChar() == '}') ||
          (e.getKeyChar() == '9')) dir = 1;
      adjustBrushSize(dir);
      return;
    }

    if (currentTool==panTool && (
            (e.getKeyChar() == '[') ||
                    (e.getKeyChar() == '{') ||
                    (e.getKeyChar() == '8') ||
                    (e.getKeyChar() == ']') ||
                    (e.getKeyChar() == '}') ||
                    (e.getKeyChar() == '9')
    )) {
      int dir = -1;
      if ((e.getKeyChar() == ']') ||
              (e.getKeyChar() == '}') ||
              (e.getKeyChar() == '9')) dir = 1;
      // With pan the direction is inverted, so ']' sends a delta of -1 and '[' a delta of 1.
      wheelDelta = -dir;
      fireMoved1D();
      return;
    }

    // Up arrows (main or keypad) send -1 and down arrows send +1, then the depth cursor is
    // refreshed.
    if (currentTool==depthSelectorTool && (
        keyCode == KeyEvent.VK_UP
    || keyCode == KeyEvent.VK_KP_UP || keyCode == KeyEvent.VK_DOWN|| keyCode == KeyEvent.VK_KP_DOWN)) {
      int dir = -1;
      if (keyCode == KeyEvent.VK_DOWN|| keyCode == KeyEvent.VK_KP_DOWN) dir = 1;
      wheelDelta = dir;
      fireMoved1D();
      updateDepthCursor();
      return;
    }
    // Keys not handled above go to listeners as a Key Event.
    this.lastKeyEvent = e;
    fireKeyEvent();
  }
  
  /**
   * Unlike keyPressed, releasing any other key fires no Key Event.
   */
  public void keyReleased(KeyEvent e) { 
    logKeyEvent("keyReleased", e);
    lastKeyEvent = e;
    endDepthSelectIfNotShift(e);
    int keyCode = e.getKeyCode();
    if (keyCode == KeyEvent.VK_SPACE) {
      if (currentTool==panTool) endPan();
      return;
    }
    if (keyCode == KeyEvent.VK_S || keyCode == KeyEvent.VK_ALT) {
      keyState = (keyState | shiftFlag)-shiftFlag;
      firePropertiesChanged();
      return;
    }
    // Releasing Shift ends depth selection and returns to selectedTool.
    if (keyCode == KeyEvent.VK_SHIFT) {
      endDepthSelect();
      return;
    }
  }
  
  public void keyTyped(KeyEvent e) { 
    logKeyEvent("keyTyped", e);
    lastKeyEvent = e;
    endDepthSelectIfNotShift(e);
  }
  
  /**
   * Regaining focus cancels a pending pan timeout.
   */
  public void focusGained(FocusEvent e) { 
    MainFrame.getInstance().updateMenuState();

    shiftReleaseTimer.stop();
  }
  
  public void focusLost(FocusEvent e) { 
    shiftReleaseTimer.start();
  }
  
  //*********************************************************************
  //Update rectangle bounding cursor, which is needed by callers.
  //*********************************************************************
  
  public Rectangle getCursorBounds() {
    // Returns one shared Rectangle that is updated on every call, so callers must copy it if they
    // keep it. For the brush it squares the outline with a margin: radius 5 at zoom 2 gives r =
    // 10, x = mouseX - 14 and width 29.
    if (currentTool==brushTool) {
      float r = brushRadius * zoom;
      cursorBounds.setBounds((int)(mouseX - (r + 4)), (int)(mouseY - (r + 4)), (int)(2 * r + 9), (int)(2 * r + 9));
    } else if ((currentTool==noTool) || (cursorImage==null)) {
      // No tool, or a tool without an image, reports a 1x1 area at the origin.
      cursorBounds.setBounds(0, 0, 1, 1);
    } else {
      // Centres the cursor image on the pointer, with one extra pixel on each side.
      cursorBounds.setBounds(mouseX - (cursorImage.getWidth() / 2 + 1), mouseY - (cursorImage.getHeight() / 2 + 1), cursorImage.getWidth() + 1, cursorImage.getHeight() + 1);
    }
    return(cursorBounds);
  }

  //*********************************************************************
  //Update zoom factor used for the brush outline and cursor bounds.
  //*********************************************************************
  
  public void setZoom(float zoom) {
    // Repaints before and after, because the brush bounds scale with zoom.
    repaintListeners();
    this.zoom = zoom;
    repaintListeners();
  }
  
  //*********************************************************************
  //Paint the tool overlay (brush outline or cursor image).
  //*********************************************************************
    
  public void paintOverlay(ToolListener listener, Graphics2D g, boolean antialiasingEnabled) {
    // The brush is drawn as two 1-pixel circles straddling the scaled radius: gray inside, and
    // yellow outside, or light gray when antialiasingEnabled. Antialiasing is switched on either
    // way. Other tools draw their cursor image at getCursorBounds.
    if (currentTool==noTool) return;
    
    //Draw tool overlay.
    if (currentTool==brushTool) {
      g.setStroke(new BasicStroke(1.0f));
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                         RenderingHints.VALUE_ANTIALIAS_ON);
      float strokeWidth = 1.0f;
      g.setColor(Color.gray);
      float r = brushRadius * zoom;
      g.draw(new Ellipse2D.Float(mouseX - r + strokeWidth / 2, mouseY - r + strokeWidth / 2, 2 * r - strokeWidth, 2 * r - strokeWidth));
      g.setColor(Color.yellow);
      if (antialiasingEnabled) {
        g.setColor(Color.lightGray);
      }
      g.draw(new Ellipse2D.Float(mouseX - r - strokeWidth / 2, mouseY - r - strokeWidth / 2, 2 * r + strokeWidth, 2 * r + strokeWidth));
    } else {
      // && binds tighter than ||, so the image is always drawn for pan. In depth mode it is drawn
      // only if an image is set and the listener reports its overlay visible.
      if (cursorImage!=null && listener.isOverlayVisible() || (currentTool != depthSelectorTool) ) {
        Rectangle b = getCursorBounds();
        g.drawImage(cursorImage,  b.x, b.y, null);
      }
    }
  }

  /**
   * debugEnabled is static, so once any instance turns it on, every instance logs.
   */
  private void logMouseEvent(String s, MouseEvent e) {
    if (debugEnabled) {
      System.out.println("Mouse event " + s + ", " + e);
    }
  }

  private void logMouseWheelEvent(String s, MouseWheelEvent e) {
    if (debugEnabled) {
      System.out.println("Mouse wheel event " + s + ", " + e);
    }
  }

  private void logKeyEvent(String s, KeyEvent e) {
    if (debugEnabled) {
      System.out.println("Key event " + s + ", " + e);
    }
  }

}
