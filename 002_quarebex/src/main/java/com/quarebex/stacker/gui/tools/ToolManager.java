package com.quarebex.stacker.gui.tools;

import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.tool.ToolEvent;
import com.quarebex.stacker.gui.tool.ToolListener;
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
import java.net.URL;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**  Tool manager: listens to mouse, key and focus input on its components and passes tool events
 *   to its listeners. */

public class ToolManager implements FocusListener, KeyListener, MouseListener, MouseMotionListener, 
                                    MouseWheelListener {
   
   // List of tools
   
   /** Dummy tool name to no-op cleanly */
   public static String NO_TOOL = "No Tool";
   
   /** Brush tool name */
   public static String BRUSH_TOOL = "Brush Tool";
   
    /** Pan tool name */
   public static String PAN_TOOL = "Pan Tool";
   
    /** Depth selector tool name */
   public static String DEPTH_SELECTOR_TOOL = "Depth Selector Tool";
   
   // Flags to use
   
   /** Toggle flag -- set while the S or Alt key is held */
   public static int TOGGLE_FLAG = 1;
   
   /** Hold flag */
   public static int HOLD_FLAG = 2;      

   /**
    * Used by the reset timer's callback to call back into this manager.
    */
   ToolManager self;
      
   /** Current tool selected */
   String currentTool;
   
   /** Cursor image to show */
   BufferedImage cursorImage;
   
   /** Invisible cursor */
   static Cursor INVISIBLE_CURSOR;
        
   /** Cursor bound output */
   Rectangle cursorBounds;
   
   /** Current brush radius */
   float brushRadius;

   /** Current mouse position */
   int mouseX;
   int mouseY;
   
   /** Current mouse position on screen */
   int pressScreenX;
   /**
    * Also refreshed on every move and drag. The value is the component's screen location plus the
    * event coordinates.
    */
   int pressScreenY;   
   
   /** Current wheel delta value */
   int wheelDelta;
   
   /** Radius output */
   RadiusHolder radius;
   
   /** Modifier flags */
   int modifiers;
   
   /** Parent's scale */
   float scale;
   
   /** Tool selected by user */
   String selectedTool;
   
   /** Key event.
    *   
    *    We store the last key event and pass it to the listeners.      
    */
   KeyEvent lastKeyEvent;
   
   /** Tool listeners */
   Vector<ToolListener> listeners;    
   
   /** All components currently being listened to */
   Vector<Object> components;
   
   /** Depth select starting Y point */
   int dragStartY;
   
   /** Depth select Y point of the last step */
   int lastDragY;
   
   /** Depth drag distance per step */
   static int DRAG_STEP = 10;
   
   /** Reset delay */
   Timer resetTimer;
   
   /** Current hover target to restore */
   Component hoverTarget;
   
   // Various cursor images we support:
   
   static BufferedImage SCROLL_UP_IMAGE;
   
   static BufferedImage SCROLL_DOWN_IMAGE;
   
   static BufferedImage SCROLL_UP_DOWN_IMAGE;
   
   static BufferedImage SCROLL_NONE_IMAGE;
   
   static BufferedImage PAN_HAND_IMAGE;
   
   /** Cursor images loaded? */
   static boolean cursorsLoaded = false;
   
   // Diagnostics
   
   /** Debug enabled? */
   static boolean debugEnabled = false;
   
   /** Debug polling timer, which reports the focused component. */
   static Timer debugTimer = null;      
   
   /** Is the wheel locked as configured?   */
   boolean wheelLocked;

/** Get radius */
   public float getRadius() {
      return radius.getRadius();
   }
   
/** Set the current brush radius */
   public void setBrushRadius(float radius) {
      // Repaints with the old radius first and then with the new one, so both the old and the new
      // outline areas are redrawn.
      repaintListeners();
      
      this.radius.setRadius(radius);
      
      this.brushRadius = radius;
      
      // Stored as a diameter, which loadBrushRadius halves back: a radius of 12.5 is saved as 25.
      MainFrame.getInstance().getGUIProperties().setFloat(PreferenceDefaults.retouchingBrushWidthKey, 2 * this.brushRadius);
      
      repaintListeners();
   }

/** Add a tool listener and attach the associated UI elements */
   public void addListener(ToolListener listener, boolean attachInput) {
      
      // Only components given attachInput get our input listeners; the rest just receive tool
      // events. A listener added twice is in the list twice and gets every event twice.
      if (attachInput && (listener instanceof Component)) {
         Component src = (Component) listener;
         
         src.addMouseListener(this);
         src.addMouseMotionListener(this);
         src.addMouseWheelListener(this);
         src.addKeyListener(this);
         src.addFocusListener(this);
         
         // Allow the component to take keyboard focus, so that it can receive key events.
         
         src.setFocusable(true);
         
         components.add(listener);
      }
      
      listeners.add(listener);
      
      // Gives the new listener the cursor of the current tool.
      updateCursor();
   }
   
/** Remove a tool listener and detach the associated UI elements */
   public void removeListener(ToolListener listener) {
      
      // Clear the listener's cursor
      
      listener.setCursor(null);
      
      if (listener instanceof Component) {
         Component src = (Component) listener;
         
         // Runs even if input was never attached. AWT ignores removing a listener that is not
         // registered.
         src.removeMouseListener(this);
         src.removeMouseMotionListener(this);
         src.removeMouseWheelListener(this);
         src.removeKeyListener(this);
         src.removeFocusListener(this);
         
         components.remove(listener);
      }
      
      // Vector.remove drops only the first entry of a listener that was added more than once.
      listeners.remove(listener);
   }
   
/** Constructor */
   public ToolManager() {
      
      // Ends the process if a cursor image resource cannot be found.
      loadCursors();
      
      MainFrame instance = MainFrame.getInstance();
      
      /** Check to see if we're logging events. */
      
      if ((instance.getGUIProperties().getProperty(PreferenceDefaults.retouchingManagerLogEventsKey) != null)
            && instance.getGUIProperties().getBoolean(PreferenceDefaults.retouchingManagerLogEventsKey)) {
         // This flag is static, so once set it stays on for every later manager too.
         debugEnabled = true;

         /** Create a debug timer which lets us know which component was focused, e.g to tell when we're
          *  seeing keyboard events leak through.*/

         if (debugTimer == null && instance.getGUIProperties().getProperty(PreferenceDefaults.retouchingManagerFocusPollMillisKey) != null) {

            // The poll timer is created once per process, and only when the poll interval property
            // exists.
            int millis = instance.getGUIProperties().getInt(PreferenceDefaults.retouchingManagerFocusPollMillisKey);

            debugTimer = new Timer(millis, new ActionListener() {
               @Override
               public void actionPerformed(ActionEvent e) {
                  System.out.println("focused component = " + MainFrame.getInstance().getFocusOwner());

                  KeyListenerDumper.printKeyListeners(MainFrame.getInstance().getFocusOwner());
               }
            });

            // Keep this running, to keep polling the focus.

            debugTimer.setRepeats(true);

            debugTimer.start();

            System.out.println("Keyboard focus manager = " + KeyboardFocusManager.getCurrentKeyboardFocusManager());

            // Listen in on key events, and log each.

            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(new KeyEventPostProcessor() {
               @Override
               public boolean postProcessKeyEvent(KeyEvent e) {
                  System.out.println("postProcessKeyEvent, KeyEvent = " + e);

                  // Returning false leaves the key event to normal processing.
                  return false;
               }
            });
         }
      }
      
      self = this;            
      
      // Allocate list of tool listeners
      
      listeners = new Vector<ToolListener>();
      
      // Allocate list of components listened to
      
      components = new Vector<Object>();
      
      // Defaults
      
      modifiers = 0;
      
      selectedTool = NO_TOOL;
      
      radius = new RadiusHolder();
      
      // startBrush runs while the listener list is still empty, so its repaints and events reach
      // nobody. That is why cursorBounds can be allocated after it. The listener list and radius
      // must exist before it runs.
      startBrush();
      
      mouseX = 0;
      mouseY = 0;
      
      // Replaces the radius with the stored width halved: a stored 40 gives 20.
      loadBrushRadius(); 
      
      // Setup cursor bounds
      
      cursorBounds = new Rectangle();
      
      // Setup the reset timer -- if focus stays lost while panning, clear the toggle flag and stop panning.
      
      resetTimer = new Timer(300, new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            // Runs 300 ms after focus is lost, unless focusGained stops it first. stopPan returns
            // to the selected tool, so panning starts again when PAN_TOOL is the selected tool.
            if (currentTool == PAN_TOOL) {
               // Clears only TOGGLE_FLAG. Setting the bit first makes the subtraction exact: 3
               // becomes 2, and 2 stays 2.
               modifiers = (modifiers | ToolManager.TOGGLE_FLAG) - ToolManager.TOGGLE_FLAG;
               
               firePanStep();
               
               self.stopPan();
            }
         }
      });
      
      // Single shot, so one loss of focus gives at most one reset.
      resetTimer.setRepeats(false);
         
      // Get scroll wheel setting. If we're locked, the wheel does nothing in pan mode.
      
      wheelLocked = MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.disableZoomBySpaceAndMousewheelKey);
         
      // Use the current tool
      
      refreshTool();
   }

   /** Load the brush radius from the stored brush width. Note the UI shows diameter, and we store
    *   it as diameter; internally we use the radius.
    */
   public void loadBrushRadius() {
      brushRadius = MainFrame.getInstance().getGUIProperties().getFloat(PreferenceDefaults.retouchingBrushWidthKey);
      
      brushRadius /= 2;
      
      radius.setRadius(brushRadius);
   }
   
/** Set whether the brush tool is active. 
 * @param brushActive Whether the brush is active vs. no tool */
   public void setBrushActive(boolean brushActive) {
      if (brushActive) {
         setTool(BRUSH_TOOL);
      }
      else {
         setTool(NO_TOOL);
      }
   }     
   
/** Set the current tool selected 
 *  @param tool The name identifying the tool
 */
   public void setTool(String tool) {
      selectedTool = tool;
      
      refreshTool();
   }
   
/** Get the tool selected, the one setTool takes */
   public String getTool() {
      return selectedTool;
   }
   
/** Load all cursors */
   public static void loadCursors() {
      // The images and the invisible cursor are static and loaded once for all managers.
      if (!cursorsLoaded) {
         SCROLL_UP_IMAGE = loadCursorImage("images/cursors/ScrollUpOnly.gif");
         SCROLL_DOWN_IMAGE = loadCursorImage("images/cursors/ScrollDownOnly.gif");
         SCROLL_UP_DOWN_IMAGE = loadCursorImage("images/cursors/ScrollUpDown.gif");
         SCROLL_NONE_IMAGE = loadCursorImage("images/cursors/ScrollNotAtAll.gif");
         PAN_HAND_IMAGE = loadCursorImage("images/cursors/PanHand.gif");
         
         // Fully transparent image for the invisible cursor
         
         BufferedImage invisibleImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
         
         Graphics2D gr = invisibleImage.createGraphics();
         
         gr.setColor(new Color(0, 0, 0, 0));
         
         gr.fillRect(0, 0, 16, 16);
         
         gr.dispose();
         
         // Create the new invisible cursor
         
         INVISIBLE_CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(invisibleImage, new Point(8, 8), "Invisible Cursor");
         
         cursorsLoaded = true;
      }
   }
   
/** Start panning */
   void startPan() { 
            
      // Ends depth selection first, so listeners get its UPDATE_END before the tool changes.
      stopDepthSelect();
      
      repaintListeners();
         
      currentTool = PAN_TOOL;
      
      cursorImage = PAN_HAND_IMAGE;
             
      // Cursor must come before update (fire plays with starting/ending the update)
      
      updateCursor();
      
      // Listeners see a reset and then UPDATE_START, with the tool already set to PAN_TOOL.
      fireToolReset();            
      fireDepthStart();
      
      repaintListeners();
   }   

/** Stop panning */
   void stopPan() {
      if (currentTool == PAN_TOOL) {
         refreshTool();
         
         updateCursor();         
      }
   }
   
/** Start depth select mode*/
   void startDepthSelect() {
      // This guard keeps key auto-repeat of shift from restarting the mode and sending the reset
      // again.
      if (currentTool != DEPTH_SELECTOR_TOOL) {
         
         // Do a forced stop, in case we were panning.
         
         stopPan();
         
         repaintListeners();
                  
         // Then switch to depth selection
         
         currentTool = DEPTH_SELECTOR_TOOL;
         
         fireToolReset();            
         fireDepthStart();
                  
         updateDepthCursor();
      }
   }
   
/** In depth select mode, ask our listeners which scroll directions are possible and pick the
 *   matching cursor image.
 */
   void updateDepthCursor() {
      
      repaintListeners();
      
      ToolEvent event = new ToolEvent(ToolEvent.propertiesChangedEvent);
      
      fillEvent(event);
       
      int canDo = -1;
      int flags = 0;
         
      for (ToolListener listener:listeners) {

         canDo = listener.getCursorFlags(event);

         if (canDo != -1) {
            // Bit 1 means up and bit 2 means down, combined across listeners; -1 adds nothing. If
            // one listener returns 1 and another returns 2, the flags are 3, which gives the
            // up/down image.
            flags |= canDo;
         }
      }
      
      // See if none/up/down/updown
      
      if (flags == 0) {
         cursorImage = SCROLL_NONE_IMAGE;
      }
      else if (flags == 1) {
         cursorImage = SCROLL_UP_IMAGE;
      }
      else if (flags == 2) {
         cursorImage = SCROLL_DOWN_IMAGE;
      }
      else {
         cursorImage = SCROLL_UP_DOWN_IMAGE;
      }
      
      updateCursor();
      
      repaintListeners();
    
   }
   
/** Stop depth select mode */
   void stopDepthSelect() {
      if (currentTool == DEPTH_SELECTOR_TOOL) {
         // Sent before refreshTool, so the event still carries DEPTH_SELECTOR_TOOL as its tool.
         fireDepthEnd();
         
         repaintListeners();
         
         currentTool = NO_TOOL;
         
         refreshTool();
         
         updateCursor();         
      }
   }      
   
/** Leave depth select mode when the shift modifier is no longer down, in mouse and key events */
   void handleShiftState(InputEvent event) {
      // Any input event without shift down ends depth selection. It therefore also ends when no
      // shift release reached keyReleased.
      if (currentTool == DEPTH_SELECTOR_TOOL) {
         if (!event.isShiftDown()) {
            stopDepthSelect();
         }
      }
   }
   
/** Start the brush tool */
   void startBrush() {      
      repaintListeners();
      
      currentTool = BRUSH_TOOL;
      
      // No cursor image for the brush.
      
      cursorImage = null;
            
      fireToolReset();
      
      updateCursor();
      
      repaintListeners();
   }
   
/** Refresh whatever tool is current*/   
   void refreshTool() {
      // Tools are compared by identity, so setTool must be given one of the name constants, not an
      // equal string. Any other value, DEPTH_SELECTOR_TOOL included, clears the tool.
      if (selectedTool == BRUSH_TOOL) {
         startBrush();
      }
      else if (selectedTool == PAN_TOOL) {
         startPan();
      }
      else {
         clearTool();
      }
   }

/** Clear the current tool */
   void clearTool() {
      repaintListeners();
      
      currentTool = NO_TOOL;
      
      cursorImage = null;
      
      fireToolReset();     
      
      repaintListeners();
   }
   
   void repaintListeners() {
      for (ToolListener listener:listeners) {
         // Bounds come from the current state, so calling this before and after a change repaints
         // both the old and the new cursor area.
         listener.repaint(getCursorBounds());
      }
   }
   
/** Fire a tool reset event. */
   void fireToolReset() {      
      fireEvent(ToolEvent.selectionChangedEvent);
   }   
   
/** Fire a hover event. */
   void fireHover() {

      fireEvent(ToolEvent.moved2DEvent);
   }   
   
/** Fire a drag event. */
   void fireDragStart() {
      fireEvent(ToolEvent.dragged2DEvent);
   }
   
/** Fire an update start event. */
   void fireDepthStart() {      
      fireEvent(ToolEvent.pressedEvent);
   }      
   
/** Fire an update end event. */
   void fireDepthEnd() {
      fireEvent(ToolEvent.releasedEvent);
   }      
  
/** Fire a modifiers-changed event. */
   void firePanStep() {
      fireEvent(ToolEvent.propertiesChangedEvent);
   }     
   
/** Step the plane. */
   void fireWheelStep() {
      fireEvent(ToolEvent.moved1DEvent);
   }  

/** Fire a key activity. */
   void fireKeyAction() {
      fireEvent(ToolEvent.keyEvent);
   }     
   
/** Fire an event of the specified type, stopping at the first listener that consumes it
 *
 * @param eventName Type of event
 */   
   void fireEvent(String eventName) {
  
      ToolEvent frameEvent = new ToolEvent(eventName);
      
      // This property is read on every event. debugEnabled, which the per-input logs use, is only
      // set in the constructor.
      if ((MainFrame.getInstance().getGUIProperties().getProperty(PreferenceDefaults.retouchingManagerLogEventsKey) != null)
         && MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.retouchingManagerLogEventsKey)) {
         
         System.out.println("UIToolManager notifies about " + eventName);
      }                 
      
      fillEvent(frameEvent);
      
      // Listeners are tried in the order they were added, and all get the same ToolEvent object.
      // The first one that consumes the event hides it from the rest.
      for (ToolListener listener:listeners) {
         
         // Event names are compared by identity, so only the ToolEvent constants are dispatched.
         if (eventName == ToolEvent.dragged2DEvent) {
            listener.onDragged2D(frameEvent);
         }
         else if (eventName == ToolEvent.moved2DEvent) {
            listener.onMoved2D(frameEvent);
         }
         else if (eventName == ToolEvent.pressedEvent) {
            listener.onPressed(frameEvent);
         }
         else if (eventName == ToolEvent.releasedEvent) {
            listener.onReleased(frameEvent);
         }
         else if (eventName == ToolEvent.selectionChangedEvent) {
            listener.onSelectionChanged(frameEvent);
         }
         else if (eventName == ToolEvent.propertiesChangedEvent) {
            listener.onPropertiesChanged(frameEvent);
         }
         else if (eventName == ToolEvent.moved1DEvent) {
            listener.onMoved1D(frameEvent);
         }
         else if (eventName == ToolEvent.keyEvent) {
            listener.onKeyEvent(frameEvent);
         }
         
         if (frameEvent.isConsumed()) {
            break;
         }
      }
   }   
   
/** Fill an event with our current UI */
   void fillEvent(ToolEvent event) {
      event.setSubtype(currentTool);
      
      event.setMousePoint(new Point(mouseX, mouseY));
      event.setScreenPoint(new Point(pressScreenX, pressScreenY));
      
      // Image coordinates are view coordinates divided by scale: mouse (200, 100) at scale 0.5
      // gives (400, 200). scale stays 0 until setScale is called.
      event.setZoomedPoint(new Point2D.Float(mouseX / scale, mouseY / scale));
      
      event.setDelta(wheelDelta);
      
      // Every event carries this same RadiusHolder, refreshed here. A listener that keeps the
      // radius should copy it.
      radius.setRadius(brushRadius);
      event.setBrushSize(radius);      
      
      event.setKeyState(modifiers);
      
      // Only key triggers, e.g. keyReleased, will need key code information.
      
      event.setKeyEvent(lastKeyEvent);
   }
   
/** Update the component's cursor accordingly */
   void updateCursor() {
      
      // Show the normal cursor if there's no tool; otherwise hide it, as we paint our own.
      
      if (currentTool == NO_TOOL) {
         // Null makes each component use its parent's cursor.
         applyCursor(null);
      }
      else {
         applyCursor(INVISIBLE_CURSOR);
      }
   }
   
   void applyCursor(Cursor cursor) {
      for (ToolListener listener:listeners) {
         listener.setCursor(cursor);
      }
   }
   
/** Load a cursor image with the given name, failing (and outputting a message box) if any error. 
 *
 * @param imageName Name of image to load
 * @return Image loaded
 */
   static BufferedImage loadCursorImage(String imageName) {
      // Load an image of interest.
      
      URL imageURL = MainFrame.class.getResource(imageName);
      
      // A missing resource ends the process after the dialog. The name is resolved relative to
      // MainFrame's package.
      if (imageURL == null) {
         JOptionPane.showMessageDialog(MainFrame.getInstance(), 
                                       "Software installation error -- cannot find resource: " + imageName,
                                       "Cannot load cursor image",
                                       JOptionPane.ERROR_MESSAGE);
         
         System.exit(1);;
      }
      
      Image image = Toolkit.getDefaultToolkit().createImage(imageURL);
      
      if (image == null) {
         JOptionPane.showMessageDialog(MainFrame.getInstance(), 
                                       "Software installation error -- cannot load cursor image: " + imageName,
                                       "Cannot load cursor image",
                                       JOptionPane.ERROR_MESSAGE);
         
         System.exit(1);;         
      }
      
      MediaTracker tracker = new MediaTracker(new JLabel());

      tracker.addImage(image, 0);

      // An interrupt is swallowed and the wait repeated, so this returns only once the tracker is
      // done with the image.
      boolean imageReady = false;

      // Wait for the image to load, retrying if interrupted

      while (!imageReady) {
         try {
            tracker.waitForID(0);

            imageReady = true;
         }
         catch (InterruptedException ex) {
         }
      }
      
      // Copied into an ARGB BufferedImage, so later sizing and painting need no image observer.
      BufferedImage finalImage = new BufferedImage(image.getWidth(null),
                                                   image.getHeight(null),
                                                   BufferedImage.TYPE_INT_ARGB);
      
      Graphics gr = finalImage.createGraphics();
      
      gr.drawImage(image, 0, 0, null);
      
      gr.dispose();      
      
      return finalImage;
   }
   
/** Mouse clicked */
   @Override
   public void mouseClicked(MouseEvent e) {
      logMouseEvent("mouseClicked", e);
      
      handleShiftState(e);
   }
   
/** Mouse entered */
   @Override
   public void mouseEntered(MouseEvent e) {
      logMouseEvent("mouseEntered", e);
      
      handleShiftState(e);
      
      Component currentlyFocused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      
      Object eventSource = e.getSource();
      
      /** Stash who was on top when we entered */
      
      if ((eventSource != currentlyFocused) && (eventSource instanceof JComponent)) {
         hoverTarget = currentlyFocused;
      }
       
      updateFocusTarget(e);
      
      MainFrame.getInstance().refreshMenuState();
   }
   
   /**
    * For JComponent sources, records the current focus owner to restore on exit, then makes the
    * source the focus target. This runs on enter, press, move and drag, so the recorded owner is
    * refreshed each time, unless the source itself owns focus.
    */
   private void updateFocusTarget(MouseEvent e) {
      Component currentlyFocused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      
      Object eventSource = e.getSource();
      
      if (eventSource instanceof JComponent) {
         
         /** Remember the current focus owner, to return to */
         
         if (currentlyFocused != eventSource) {
            hoverTarget = currentlyFocused;
         }
         
         /** Make the component under the mouse the focus target */
         
         MainFrame.getInstance().focusOrDefer((JComponent) eventSource);  
      }
   }

/** Mouse exited */
   @Override
   public void mouseExited(MouseEvent e) {
      logMouseEvent("mouseExited", e);
      
      handleShiftState(e);
      
      // hoverTarget is never cleared, so this restores the most recently recorded owner.
      if (hoverTarget != null) {
         MainFrame.getInstance().focusOrDefer(hoverTarget);
      }
      
      MainFrame.getInstance().refreshMenuState();
   }
   
/** Mouse pressed */
   @Override
   public void mousePressed(MouseEvent e) {
      logMouseEvent("mousePressed", e);
      
      handleShiftState(e);
      
      // Get exact mouse coordinate
      
      mouseX = e.getX();
      mouseY = e.getY();
         
      pressScreenX = ((Component) e.getSource()).getLocationOnScreen().x + mouseX;
      pressScreenY = ((Component) e.getSource()).getLocationOnScreen().y + mouseY;
      
      // Every press sends UPDATE_START. The matching UPDATE_END comes from mouseReleased, or from
      // stopDepthSelect for the depth selector.
      fireDepthStart();
      
      // Start selection drag control, if we're using it
      
      if (currentTool == DEPTH_SELECTOR_TOOL) {
         // Depth drags are measured in screen coordinates from this point.
         dragStartY = pressScreenY;
         
         lastDragY = dragStartY;
      }
      
      updateFocusTarget(e);
   }
   
/** Mouse released */
   @Override
   public void mouseReleased(MouseEvent e) {
      logMouseEvent("mouseReleased", e);
      
      handleShiftState(e);
      
      // Fire an update end event, if we're not in the depth selector
      
      if (currentTool != DEPTH_SELECTOR_TOOL) {         
         fireDepthEnd();
      }
   }
   
   /** Update the mouse position, both relative to the event's component and on screen.
    * 
    * @param e Event to use for the position */
   void updateMousePosition(MouseEvent e) {
      // Repaints before and after the move, so both the old and the new cursor areas are redrawn.
      repaintListeners();
      
      mouseX = e.getX();
      mouseY = e.getY();
         
      pressScreenX = ((Component) e.getSource()).getLocationOnScreen().x + mouseX;
      pressScreenY = ((Component) e.getSource()).getLocationOnScreen().y + mouseY;
            
      repaintListeners();
      
      updateFocusTarget(e);
   }
   
/** Mouse dragged */
   @Override
   public void mouseDragged(MouseEvent e) {
      logMouseEvent("mouseDragged", e);
      
      handleShiftState(e);
      
      updateMousePosition(e);
         
      // Note we fire drags for brush and pan, but not depth selector (shift).
      
      if ((currentTool == BRUSH_TOOL) || (currentTool == PAN_TOOL)) {      
         fireDragStart();
      }
      
      // Handle depth selector drags.
      
      if (currentTool == DEPTH_SELECTOR_TOOL) {
         
         // Get current Y on screen.
         
         int mouseY = ((Component) e.getSource()).getLocationOnScreen().y + e.getY();
         
         // Have we moved to a new slice?
         
         int slice = (mouseY - dragStartY) / DRAG_STEP;
         
         // Steps are counted from the drag start, not the last position, so rounding cannot drift.
         // With DRAG_STEP 10 and a start at 100, moving to 125 gives 2 - 0 = 2 steps and sets
         // lastDragY to 125; then 131 gives 3 - 2 = 1. Division truncates toward zero, so the
         // first step in either direction needs a full 10 pixels.
         int lastSlice = (lastDragY - dragStartY) / DRAG_STEP;
         
         slice = slice - lastSlice;
         
         if (slice != 0) {
            
            // Remember where we've moved to.
            
            lastDragY = mouseY;
            
            // Send the event
            
            wheelDelta = slice;
            
            fireWheelStep();
            
            // Update the cursor, in case the direction changed.
            
            updateDepthCursor();
         }        
      }
   }

/** Mouse moved */
   @Override
   public void mouseMoved(MouseEvent e) {
      logMouseEvent("mouseMoved", e);
      
      handleShiftState(e);
      
      updateMousePosition(e);
      
      fireHover();
   }
   
/** Mouse wheel */
   @Override
   public void mouseWheelMoved(MouseWheelEvent e) {
      logMouseWheelEvent("mouseWheelMoved", e);
            
      handleShiftState(e);
      
      // In pan mode, fire a wheel step unless the wheel is locked.
      
      if (currentTool == PAN_TOOL) {
         if (!wheelLocked) {
            // When the wheel is locked it does nothing in pan mode. The setting is read once, at
            // construction.
            wheelDelta = e.getWheelRotation();
            
            fireWheelStep();
         }
      }
      
      // Selection drag -- just scroll one step at a time
      
      else if (currentTool == DEPTH_SELECTOR_TOOL) {
            
         wheelDelta = e.getWheelRotation();
            
         fireWheelStep();
         
         updateDepthCursor();
      }
      
      // Otherwise the wheel resizes the brush.
      
      else {
         // Negated, so rolling the wheel away from the user (negative rotation) enlarges the
         // brush.
         zoomBySteps(-e.getWheelRotation());
      }
   }
   
/** Scale the brush radius by the given number of eighth-octave steps, keeping it at least 1 */
   void zoomBySteps(int wheelSteps) {
      float radius = brushRadius;
      
      // Each step is a factor of 2^(1/8), about 1.09, so eight steps double the radius: 10 becomes
      // 20. One step down from 10 gives about 9.17.
      radius *= Math.pow(Math.pow(2, 1.0 / 8.0), wheelSteps);                  
      
      radius = Math.max(1, radius);
                              
      setBrushRadius(radius);
   }
   
/** Key press */
   @Override
   public void keyPressed(KeyEvent e) {      
      logKeyEvent("keyPressed", e);
      
      // Remember the latest
      
      lastKeyEvent = e;
      
      handleShiftState(e);
      
      // Space, S, Alt and shift are handled whatever the tool, and never reach fireKeyAction.
      int code = e.getKeyCode();
      
      // Space starts panning
      
      if (code == KeyEvent.VK_SPACE) {
         // Key auto-repeat sends repeated presses, and this check keeps panning from restarting.
         if (currentTool != PAN_TOOL) {
            startPan();
         }
      }
            
      // S or Alt sets the toggle modifier
      
      else if ((code == KeyEvent.VK_S) || (code == KeyEvent.VK_ALT)) {
         modifiers |= TOGGLE_FLAG;
         
         firePanStep();
      }
      
      // Depth selection (shift)
      
      else if (code == KeyEvent.VK_SHIFT) {
         startDepthSelect();
      }     
      
      // Brush size control ([, {, 8 smaller; ], }, 9 larger)
      
      else if ((currentTool == BRUSH_TOOL) && ((e.getKeyChar() == 91) || (e.getKeyChar() == 123)  // [, {
           || (e.getKeyChar() == '8') || (e.getKeyChar() == ']') || (e.getKeyChar() == '}') || (e.getKeyChar() == '9'))) {
         // ], } and 9 grow the brush by one step; [, { and 8 shrink it by one.
         int steps = -1;
         
         if ((e.getKeyChar() == ']') || (e.getKeyChar() == '}') || (e.getKeyChar() == '9')) {
            steps = 1;
         }
         
         zoomBySteps(steps);
     }
     
      // Pan mode wheel steps (same keys)
      
      else if ((currentTool == PAN_TOOL) && ((e.getKeyChar() == 91) || (e.getKeyChar() == 123)  // [, {
           || (e.getKeyChar() == '8') || (e.getKeyChar() == ']') || (e.getKeyChar() == '}') || (e.getKeyChar() == '9'))) {
         int steps = -1;
         
         if ((e.getKeyChar() == ']') || (e.getKeyChar() == '}') || (e.getKeyChar() == '9')) {
            steps = 1;
         }
         
         // Negated to match the wheel's sign, so ] pans like rolling the wheel away (rotation -1).
         wheelDelta = -steps;
            
         fireWheelStep();
      }
     
      // Depth selector steps (up/down arrow keys, including keypad)
      
      else if ((currentTool == DEPTH_SELECTOR_TOOL) && ((code == KeyEvent.VK_UP) || (code == 224)
                  || (code == KeyEvent.VK_DOWN) || (code == 225))) {
         // Up steps by -1 and down by +1, the same sign as a wheel rotation.
         int steps = -1;
         
         if ((code == KeyEvent.VK_DOWN) || (code == 225)) {
            steps = 1;
         }
         
         wheelDelta = steps;
            
         fireWheelStep();
         
         updateDepthCursor();
      }
      
      // Otherwise, fire a key event.
      
      else {
         lastKeyEvent = e;
         
         fireKeyAction();
      }
  }
   
/** Key release */
   @Override
   public void keyReleased(KeyEvent e) {
      logKeyEvent("keyReleased", e);
      
      // Remember the latest
      
      lastKeyEvent = e;
      
      handleShiftState(e);
      
      int code = e.getKeyCode();
      
      // Space ends panning
      
      if ((code == KeyEvent.VK_SPACE)) {
         if (currentTool == PAN_TOOL) {
            stopPan();
         }
      }
      
      // S or Alt clears the toggle modifier
      
      if ((code == KeyEvent.VK_S) || (code == KeyEvent.VK_ALT)) {
         // Clears only TOGGLE_FLAG, as the reset timer does.
         modifiers = (modifiers | ToolManager.TOGGLE_FLAG) - ToolManager.TOGGLE_FLAG;
         
         firePanStep();
      }
            
      // Depth selection (shift)
      
      else if ((code == KeyEvent.VK_SHIFT)) {
         stopDepthSelect();
      }           
   }

/** Key typed */
   @Override
   public void keyTyped(KeyEvent e) {
      logKeyEvent("keyTyped", e);
      
      // Remember the latest
      
      lastKeyEvent = e;

      handleShiftState(e);      
   }
   
/** focus gained */
   @Override
   public void focusGained(FocusEvent e) {
      MainFrame.getInstance().refreshMenuState();
      
      // Regaining focus within 300 ms cancels the pending pan reset.
      resetTimer.stop();
   }
   
/** Focus lost */
   @Override
   public void focusLost(FocusEvent e) {
      
      resetTimer.start();
   }
   
/** Get cursor bounds, taking the parent's scale into account for the brush. */   
   public Rectangle getCursorBounds() {
      // Returns the one shared Rectangle, overwritten on every call, so callers must not keep it.
      if (currentTool == BRUSH_TOOL) {
         float r = brushRadius * scale;
         
         // A margin of 4 beyond the radius covers the rings drawn half a pixel outside it. With r
         // = 10 around (50, 50): x = 36 and width 29.
         cursorBounds.setBounds((int) (mouseX - (r + 4)), 
                              (int) (mouseY - (r + 4)), 
                              (int) (2 * r + 9),
                              (int) (2 * r + 9));             
      }
      else if (currentTool == NO_TOOL) {
         cursorBounds.setBounds(0,0,1,1);
      }
      else if (cursorImage != null) {         
         cursorBounds.setBounds(mouseX - (cursorImage.getWidth() / 2 + 1),
                                mouseY - (cursorImage.getHeight() / 2 + 1),
                                cursorImage.getWidth() + 1,
                                cursorImage.getHeight() + 1);
      }
      else { 
         cursorBounds.setBounds(0,0,1,1);
      }
         
      return cursorBounds;
   }

/** Set the current scale of our overlays, which we use to mark our position */
   public void setScale(float scale) {
      // Repaints at the old scale and then the new one, so both cursor areas are redrawn.
      repaintListeners();
      
      this.scale = scale;
      
      repaintListeners();
   }

/** Paint */
   public void paintCursor(ToolListener parent, Graphics2D g, boolean colorBase) {
      
      // Don't do anything if no tool
      
      if (currentTool == NO_TOOL) {
         return;
      }
      
      // Brush cursor
      
      if (currentTool == BRUSH_TOOL) {         
         g.setStroke(new BasicStroke(1));
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         // A gray ring sits just inside the radius and a yellow or light gray one just outside,
         // each 1 pixel wide, so the edge shows on both light and dark images. With r = 10 the
         // diameters are 19 and 21.
         float lineWidth = 1;
         
         g.setColor(Color.gray);
         
         float r = brushRadius * scale;
         
         g.draw(new Ellipse2D.Float((float) (mouseX - r + lineWidth / 2f),
                                    (float) (mouseY - r + lineWidth / 2f),
                                    (float) (2 * r - lineWidth),
                                    (float) (2 * r - lineWidth)));
         
         g.setColor(Color.yellow);
         
         if (colorBase) {
            g.setColor(Color.lightGray);
         }
         
         g.draw(new Ellipse2D.Float((float) (mouseX - r - lineWidth / 2f),
                                    (float) (mouseY - r - lineWidth / 2f),
                                    (float) (2 * r + lineWidth),
                                    (float) (2 * r + lineWidth)));
      }
      
      // All other cursors use cursor images; the depth selector's only when the frame's accepting input.
      
      else if (((cursorImage != null) && parent.isOverlayVisible()) || (currentTool != DEPTH_SELECTOR_TOOL)) {
         Rectangle bounds = getCursorBounds();
         
         g.drawImage(cursorImage, bounds.x, bounds.y, null);
      }
   }

   private void logMouseEvent(String event, MouseEvent evt) {
      if (ToolManager.debugEnabled) {
         System.out.println("Mouse event " + event + ", " + evt);
      }
   }

   private void logMouseWheelEvent(String event, MouseWheelEvent evt) {
      if (ToolManager.debugEnabled) {
         System.out.println("Mouse wheel event " + event + ", " + evt);
      }
   }

   private void logKeyEvent(String event, KeyEvent evt) {
      if (ToolManager.debugEnabled) {
         System.out.println("Key event " + event + ", " + evt);
      }
   }
}
