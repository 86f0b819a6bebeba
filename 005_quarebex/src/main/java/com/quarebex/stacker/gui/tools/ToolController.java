package com.quarebex.stacker.gui.tools;

import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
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

/**
 * This class contains logic which controls a pointer within a JComponent and
 * tracks changes.
 * 
 * <p>In use, it should receive mouse and key events from the component it
 * manages. As changes occur, it consolidates the state change, constructs
 * an appropriate ToolEvent, updates any internal members and notifies its
 * listeners.
 * 
 * <p>Listeners may be subscribed to the tool controller by calling addListener.
 */
public class ToolController implements FocusListener, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
	/**
	 * Modes and event types are compared with ==, so mode may only hold one of these constant
	 * instances. An equal string built elsewhere will not match.
	 */
	public static String noTool = "No Tool", brushTool = "Brush Tool", panTool = "Pan Tool",
		depthSelectorTool = "Depth Selector Tool";
	/**
	 * Bit flags copied into every ToolEvent. flagModifier follows the S key.
	 */
	public static int flagModifier = 1, flagAlt = 2;
	public float getZoom () {
		return viewState.getZoom(); 
	}

	/**
	 * Repaints before and after the change so both the old and the new brush extents are redrawn.
	 * The first repaint still sees the old zoom.
	 */
	public void setZoom ( float zoom ) {
		repaintAll();
		viewState.setZoom( zoom );
		this.zoom = zoom;
		repaintAll();
	}

	/**
	 * Add a listener to this controller. Events after the call to
	 * addListener will be dispatched to the given listener.
	 * 
	 * @param listener
	 * @param attachMouseListener
	 */
	public void addListener ( ToolListener listener, boolean attachMouseListener ) {
		// Attach mouse, key and focus listeners if desired.
		if ( attachMouseListener && listener instanceof Component ) {
			// Only components get the controller's input listeners. setFocusable lets key events
			// such as space and Shift reach them.
			Component component = (Component)listener;
			component.addMouseListener ( this );
			component.addMouseMotionListener ( this );
			component.addMouseWheelListener ( this );
			component.addKeyListener ( this );
			component.addFocusListener ( this );
			component.setFocusable ( true );
			components.add ( (Object)listener );
		}

        // Listeners added earlier receive each event first and can consume it before later ones
        // see it.
        listeners.add ( listener );
		updateCursor ();
	}

	/**
	 * Remove the given listener from this tool controller. If the listener
	 * is a component, this controller's listeners are removed from it.
	 * 
	 * @param listener
	 */
	public void removeListener ( ToolListener listener ) {
		// Restores the default cursor before detaching, since the controller may have set the
		// invisible one. Removing AWT listeners that were never added has no effect.
		listener.setCursor ( null );
        if ( listener instanceof Component ) {
            Component component = (Component)listener;
            component.removeMouseListener ( this );
            component.removeMouseMotionListener ( this );
            component.removeMouseWheelListener ( this );
            component.removeKeyListener ( this );
            component.removeFocusListener ( this );
            components.remove ( listener );
        }
        
        listeners.remove ( listener );
	}

	/**
	 * Starts at noTool, so the constructor's final refreshTool leaves the controller in noTool
	 * mode. The brush only appears after setBrushActive(true).
	 */
	String selectedTool = noTool;
	/**
	 * The timer's anonymous listener reaches the controller through this field, because this
	 * inside it is the ActionListener.
	 */
	ToolController owner;
	String mode;
	Vector<ToolListener> listeners;
	
	// Remember which components we have added listeners to
	// so that we can remove them on request.
	Vector<Object> components;
	Rectangle bounds;
	BufferedImage cursorImage;
	/**
	 * pixelScale is 0 until setPixelScale is called. While it is 0 the brush radius is 0 and
	 * scaled points come out infinite, or NaN at the origin.
	 */
	float pixelScale, zoom;
	/**
	 * delta is shared across events, and each 1D source sets it just before firing.
	 */
	int lastX, lastY, screenX, screenY, delta, flags;
	ViewState viewState;
	/**
	 * startY is the screen y where a depth-mode press anchored. lastDragY is the y at the last
	 * step change.
	 */
	int startY, lastDragY;
	/**
	 * Vertical drag distance, in pixels, per depth step.
	 */
	static int pixelsPerStep = 10;
	Timer holdTimer;
	Component hoverComponent;

	/**
	 * Construct a ToolController instance.
	 */
	public ToolController () {
		loadCursors ();
		
		// Enable debug logging if the relevant runtime option was given:
		MainFrame frame = MainFrame.getInstance ();
		// The key is read only when present. debugLogging is static, so once enabled it stays on
		// for every instance.
		if ( frame.getGUIProperties ().getProperty ( PreferenceDefaults.logRetouchingEventsKey ) != null &&
			frame.getGUIProperties ().getBoolean ( PreferenceDefaults.logRetouchingEventsKey ) ) {
			debugLogging = true;
		}
		
		owner = this;

		// Initialize internal structures:
		listeners = new Vector<ToolListener> ();
		components = new Vector<Object> ();
		flags = 0;
		viewState = new ViewState();

		// Runs before any listener exists, so it only sets mode and cursor image and its events go
		// nowhere.
		selectBrushTool ();
		lastX = lastY = 0;
		zoom = 10;
		viewState.setZoom( zoom );
		bounds = new Rectangle();

		// After focus is lost, leave the pan tool if it is still active:
		holdTimer = new Timer( 300, new ActionListener() {
			// Runs 300 ms after focus is lost unless focusGained stops it first. Key events reach
			// only the focused component, so the releases that would end panning may never arrive
			// here.
			public void actionPerformed ( ActionEvent e ) {
				if ( mode == panTool ) {
					// Clears the flagModifier bit whatever its prior state: flags 3 gives (3|1)-1
					// = 2, and flags 2 also gives 2.
					flags = ( flags | flagModifier ) - flagModifier;
					firePropertiesChanged();
					owner.resetTool();
				}
			}
		});
		// One shot, so each focus loss arms a single check.
		holdTimer.setRepeats( false );

		refreshTool();
	}
	
	/**
	 * Chooses the tool that refreshTool, and so the end of pan or depth mode, falls back to.
	 */
	public void setBrushActive ( boolean active ) {
		if ( active )
			selectedTool = brushTool;
		else
			selectedTool = noTool;
		
		refreshTool();
	}

	/**
	 * Cursor images are static and loaded once for all instances. A missing resource ends the
	 * process inside loadCursor.
	 */
	public static void loadCursors () {
		if ( !cursorsLoaded ) {
			scrollUpCursor = loadCursor ( "images/cursors/ScrollUpOnly.gif" );
			scrollDownCursor = loadCursor ( "images/cursors/ScrollDownOnly.gif" );
			scrollUpDownCursor = loadCursor ( "images/cursors/ScrollUpDown.gif" );
			noScrollCursor = loadCursor ( "images/cursors/ScrollNotAtAll.gif" );

			panCursor = loadCursor ( "images/cursors/PanHand.gif" );
			
			// Create an invisible cursor to hide the system cursor:
			BufferedImage transparentImage = new BufferedImage ( 16, 16, BufferedImage.TYPE_INT_ARGB );
			Graphics2D g2 = transparentImage.createGraphics ();
			g2.setColor ( new Color ( 0, 0, 0, 0 ) );
			g2.fillRect ( 0, 0, 16, 16 );
			g2.dispose ();
			// A fully transparent 16x16 cursor with its hot spot at the centre. It hides the
			// pointer while a tool is active so the drawn overlay stands in for it.
			invisibleCursor = Toolkit.getDefaultToolkit ().createCustomCursor ( transparentImage, new Point ( 8, 8 ), "Invisible Cursor" );
			
			cursorsLoaded = true;
		}
	}
	
	static Cursor invisibleCursor;

	/**
	 * Entered on space press. Sends selectionChanged before pressed so listeners see pan mode when
	 * the press arrives.
	 */
	void startPanTool() {
		// Repaint entire grid:
		repaintAll();

		mode = panTool;
		cursorImage = panCursor;

		// Apply changes to the UI:
		updateCursor();
		fireSelectionChanged();
		firePressed();
		repaintAll();
	}

	void resetTool() {
		refreshTool();
		updateCursor();
	}

	/**
	 * Shift auto-repeat calls this repeatedly; the mode check lets only the first press switch
	 * modes and fire events.
	 */
	void enterDepthMode () {
		if( mode != depthSelectorTool ) {
			// Repaint entire grid:
			repaintAll();

			// Change the tool:
			mode = depthSelectorTool;

			// Make the changes appear on screen:
			fireSelectionChanged();
			firePressed();
			updateDepthCursor();
		}
	}

	/**
	 * Listeners report scroll directions as flags, and -1 is skipped. The combined value picks the
	 * cursor: 0 none, 1 up only, 2 down only, anything else both.
	 */
	void updateDepthCursor() {
		// Repaint entire grid:
		repaintAll();

		// Ask the listeners which scroll directions are available:
		ToolEvent event = new ToolEvent( ToolEvent.propertiesChanged );
		fillEventState( event );

		// Get combined cursor flags
		int flag = 0;
		for( ToolListener listener : listeners ) {
			int result = listener.cursorFlags( event );
			if( result != -1 )
				flag |= result;
		}

		// Determine which scroll cursor to use
		if( flag == 0 )
			cursorImage = noScrollCursor;
		else if( flag == 1 )
			cursorImage = scrollUpCursor;
		else if( flag == 2 )
			cursorImage = scrollDownCursor;
		else
			cursorImage = scrollUpDownCursor;

		// Update user's view of the grid:
		updateCursor();
		repaintAll();
	}

	/**
	 * Called on every Shift release whatever the mode, so it always sends released and falls back
	 * to the selected tool.
	 */
	void exitPanMode () {
		// Restore previous tool:
		fireReleased();

		// Change Tools:
		refreshTool();

		// Update user's view of the grid:
		updateCursor();
	}

	void selectBrushTool() {
		// Repaint entire grid:
		repaintAll();

		// Change tools
		mode = brushTool;
		cursorImage = null;

		// Make the changes appear on screen:
		fireSelectionChanged();
		updateCursor();
		// Repaint entire grid:
		repaintAll();
	}

	void refreshTool() {
		if( selectedTool == brushTool ) {
			selectBrushTool();
		} else
			selectNoTool();
	}

	void selectNoTool() {
		// Repaint entire grid:
		repaintAll();

		// Change tools
		mode = noTool;
		cursorImage = null;

		// Make the changes appear on screen:
		fireSelectionChanged();

		// Repaint entire grid:
		repaintAll();
	}

	/**
	 * Each listener repaints the box around the pointer for the current mode. Callers therefore
	 * repaint before and after changing mode, zoom or position.
	 */
	void repaintAll () {
		for ( ToolListener listener : listeners )
			listener.repaint ( getToolBounds () );
	}

	/**
	 * Fire an event notifying each of the listeners that the selection has
	 * changed.
	 */
	void fireSelectionChanged () {
		// Compose an event for the change:
		dispatch ( ToolEvent.selectionChanged );
	}

	/**
	 * Fire an event notifying each of the listeners that the mouse has moved.
	 */
	void fireMoved () {
		dispatch ( ToolEvent.moved2D );
	}

	/**
	 * Fire an event notifying each of the listeners that the mouse has dragged.
	 */
	void fireDragged () {
		dispatch ( ToolEvent.dragged2D );
	}

	/**
	 * Fire an event notifying each of the listeners that the tool has been
	 * pressed.
	 */
	void firePressed () {
		dispatch ( ToolEvent.pressed );
	}

	/**
	 * Fire an event notifying each of the listeners that the tool has been
	 * released.
	 */
	void fireReleased () {
		dispatch ( ToolEvent.released );
	}

	/**
	 * Fire an event notifying each of the listeners that a property has
	 * changed, such as the state of a shortcut key.
	 */
	void firePropertiesChanged () {
		dispatch ( ToolEvent.propertiesChanged );
	}

	/**
	 * Fire an event notifying each of the listeners that the mouse wheel has
	 * been rotated, or some keys pressed.
	 */
	void fireMoved1D () {
		dispatch ( ToolEvent.moved1D );
	}

	/**
	 * Change the tool cursor.
	 */
	void updateCursor () {
		// A null cursor lets each listener fall back to its default. Any active tool hides the
		// pointer behind the overlay.
		if ( mode == noTool )
			applyCursor ( null );
		else
			applyCursor ( invisibleCursor );
	}

	/**
	 * Gets the Rectangle that bounds the current tool. Used for determining the
	 * repaint regions.
	 * 
	 * @return Tool bounds
	 */
	public Rectangle getToolBounds () {
		// Brush box is the radius plus a 4 pixel margin per side, plus 1. With zoom 10 and
		// pixelScale 1, radius 10 gives x = lastX - 14 and a 29 pixel square.
		if ( mode == brushTool ) {
			float radius = zoom * pixelScale;
			bounds.setBounds ( (int)( lastX - ( radius + 4 ) ),
				(int)( lastY - ( radius + 4 ) ),
				(int)( 2 * radius + 9 ), (int)( 2 * radius + 9 ) );
		} else if ( mode != noTool && cursorImage != null )
			bounds.setBounds ( lastX - ( cursorImage.getWidth () / 2 + 1 ),
				lastY - ( cursorImage.getHeight () / 2 + 1 ), cursorImage.getWidth () + 1,
				cursorImage.getHeight () + 1 );
		else
			bounds.setBounds ( 0, 0, 1, 1 );

		// Every call reuses the same Rectangle, so callers must copy it to keep it.
		return bounds;
	}

	/**
	 * When the pixel scale changes, we need to adjust our drawing routines.
	 * 
	 * @param t
	 */
	public void setPixelScale ( float t ) {
		repaintAll ();
		pixelScale = t;
		repaintAll ();
	}

	static BufferedImage scrollUpCursor, scrollDownCursor, scrollUpDownCursor, noScrollCursor, panCursor;
	static boolean cursorsLoaded = false;

	static BufferedImage loadCursor( String name ) {
		// Find the image name:
		URL url = MainFrame.class.getResource ( name );
		// Resources resolve relative to MainFrame's package. A missing one ends the process after
		// the dialog.
		if ( url == null ) {
			JOptionPane.showMessageDialog ( MainFrame.getInstance(), "Software installation error -- cannot find resource: " + name,
				"Cannot load cursor image", JOptionPane.ERROR_MESSAGE );
			System.exit ( 1 );
		}

		// Load the image:
		Image icon = Toolkit.getDefaultToolkit ().createImage ( url );

		// If the image is null, we have a problem:
		if ( icon == null ) {
			JOptionPane.showMessageDialog ( MainFrame.getInstance(),
				"Software installation error -- cannot load cursor image: " + name, "Cannot load cursor image",
				JOptionPane.ERROR_MESSAGE );
			System.exit ( 1 );
		}

		// Load the image into the tracker. This will block until
		// the image is loaded.
		MediaTracker tracker = new MediaTracker ( new JLabel () );
		tracker.addImage ( icon, 0 );
		boolean completed = false;
		// Loops until waitForID returns normally, so an interrupt never lets a partly loaded image
		// through; the interrupt itself is discarded.
		while ( completed == false ) {
			try {
				tracker.waitForID ( 0 );
				completed = true;
			} catch ( InterruptedException ie ) {}
		}

		// Copy the returned image into a new buffer:
		BufferedImage orig = new BufferedImage ( icon.getWidth ( null ), icon.getHeight ( null ),
			BufferedImage.TYPE_INT_ARGB );
		// Copied into an ARGB BufferedImage so width, height and transparency are directly
		// available for bounds and drawing.
		Graphics g = orig.createGraphics ();
		g.drawImage ( icon, 0, 0, null );
		g.dispose ();
		return orig;
	}

	/**
	 * Sets the given cursor on every listener.
	 * 
	 * @param c
	 */
	void applyCursor ( Cursor c ) {
		for ( ToolListener listener : listeners )
			listener.setCursor ( c );
	}

	/**
	 * Dispatches an event of the specified type to the listeners, stopping
	 * once a listener consumes it.
	 * 
	 * @param eventType
	 */
	void dispatch ( String eventType ) {
		// Each call builds a fresh event, and a listener that calls consume stops delivery to the
		// rest. Listeners must not be added or removed during a dispatch, as the Vector iterator
		// is fail-fast.
		ToolEvent event = new ToolEvent( eventType );

		fillEventState ( event );
		
		for ( ToolListener listener : listeners ) {
			if ( eventType == ToolEvent.dragged2D )
				listener.onDragged ( event );
			else if ( eventType == ToolEvent.moved2D )
				listener.onMoved ( event );
			else if ( eventType == ToolEvent.pressed )
				listener.onPressed ( event );
			else if ( eventType == ToolEvent.released )
				listener.onReleased ( event );
			else if ( eventType == ToolEvent.selectionChanged )
				listener.onSelectionChanged ( event );
			else if ( eventType == ToolEvent.propertiesChanged )
				listener.onPropertiesChanged ( event );
			else if ( eventType == ToolEvent.moved1D )
				listener.onMoved1D ( event );
			if ( event.isConsumed () )
				break;
		}
	}

	void fillEventState ( ToolEvent event ) {
		// Fill in the current tool mode:
		event.setToolMode ( mode );

		// Update each controller state field:
		event.setPoint ( new Point( lastX, lastY ) );
		event.setScreenPoint ( new Point( screenX, screenY ) );
		// Scaled coordinates divide by pixelScale: lastX 50 with pixelScale 2 gives 25.
		event.setScaledPoint ( new Point2D.Float( (float)lastX / pixelScale, (float)lastY / pixelScale ) );
		event.setDelta ( delta );

		// Keeps viewState in step with zoom. The event stores a copy, so listeners cannot change
		// the controller's state through it.
		viewState.setZoom( zoom );
		event.setViewState ( viewState );
		
		event.setFlags ( flags );
	}

	void updatePointer ( MouseEvent me ) {
		// Repaint at the old position, move, then repaint at the new one so the overlay leaves no
		// trail.
		repaintAll();
		lastX = me.getX();
		lastY = me.getY();
		
		// Also track the pointer position in screen coordinates:
		screenX = ((Component)me.getSource()).getLocationOnScreen().x + lastX;
		screenY = ((Component)me.getSource()).getLocationOnScreen().y + lastY;
		repaintAll();
		
		trackHover ( me );
	}

	@Override
	public void mouseClicked ( MouseEvent e ) {
		logMouseEvent ( "mouseClicked", e );
	}

	@Override
	public void mouseEntered ( MouseEvent e ) {
		logMouseEvent ( "mouseEntered", e );
		Object focus = KeyboardFocusManager.getCurrentKeyboardFocusManager ().getFocusOwner ();
		Object source = e.getSource ();
		
		if ( source != focus && source instanceof JComponent )
			hoverComponent = (Component)focus;
		
		trackHover ( e );
	}
	
	/**
	 * Focus follows the pointer: the current focus owner is remembered and focus moves to the
	 * hovered component, so space and Shift reach it without a click. mouseExited hands focus
	 * back.
	 */
	private void trackHover ( MouseEvent e ) {
		Object focus = KeyboardFocusManager.getCurrentKeyboardFocusManager ().getFocusOwner ();
		Object source = e.getSource ();
		
		if ( source instanceof JComponent ) {
			if ( source != focus )
				hoverComponent = (Component)focus;
			MainFrame.getInstance ().requestFocusFor ( (JComponent)source );
		}
	}

	@Override
	public void mouseExited ( MouseEvent e ) {
		logMouseEvent ( "mouseExited", e );
		if ( hoverComponent != null )
			MainFrame.getInstance ().requestFocusFor ( hoverComponent );
	}

	@Override
	public void mousePressed ( MouseEvent e ) {
		logMouseEvent ( "mousePressed", e );
		lastX = e.getX ();
		lastY = e.getY ();
		screenX = ((Component)e.getSource()).getLocationOnScreen().x + lastX;
		screenY = ((Component)e.getSource()).getLocationOnScreen().y + lastY;
		firePressed ();
		// The press anchors depth stepping; later drags count steps from this screen y.
		if ( mode == depthSelectorTool ) {
			startY = screenY;
			lastDragY = startY;
		}
		trackHover ( e );
	}

	@Override
	public void mouseReleased ( MouseEvent e ) {
		logMouseEvent ( "mouseReleased", e );

		// A mouse release does not end depth mode; the Shift release does, through exitPanMode.
		if ( mode != depthSelectorTool )
			fireReleased ();
	}

	@Override
	public void mouseDragged ( MouseEvent e ) {
		logMouseEvent ( "mouseDragged", e );
		updatePointer ( e );
		if ( mode == brushTool || mode == panTool )
			fireDragged ();
		
		// In depth mode, measure the vertical distance from the anchor and
		// divide it by pixelsPerStep. If the number of steps differs from
		// the number we had before, send a moved1D event with the
		// difference:
		if ( mode == depthSelectorTool ) {
			int y = ((Component)e.getSource()).getLocationOnScreen().y + e.getY ();
			// Integer division truncates toward zero, so -9 to 9 pixels around the anchor all
			// count as step 0. Example: startY 100 and lastDragY 113 give 1 step; y 125 gives 2
			// steps and delta 1.
			int steps = ( y - startY ) / pixelsPerStep;
			int oldSteps = ( lastDragY - startY ) / pixelsPerStep;
			if ( steps != oldSteps ) {
				// lastDragY only moves when the step count changes, so slow drags still add up.
				lastDragY = y;
				delta = steps - oldSteps;
				
				fireMoved1D ();
				updateDepthCursor ();
			}
		}
	}

	/**
	 * Implementation of MouseMotionListener. This handles the case where the
	 * user moves the mouse within the component, but does not press a button.
	 */
	@Override
	public void mouseMoved ( MouseEvent e ) {
		logMouseEvent ( "mouseMoved", e );

		updatePointer ( e );
		fireMoved ();
	}

	@Override
	public void mouseWheelMoved ( MouseWheelEvent e ) {
		logMouseWheelEvent ( "mouseWheelMoved", e );
		// Positive wheel rotation is toward the user. Pan and depth modes pass it on as delta;
		// otherwise it is negated, so rolling away zooms in.
		if ( mode == panTool ) {
			// Moving step changes in depth:
			delta = e.getWheelRotation ();
			fireMoved1D ();
		} else if ( mode == depthSelectorTool ) {
			delta = e.getWheelRotation ();
			fireMoved1D ();
			updateDepthCursor ();
		} else {
			// Otherwise the wheel steps the zoom value:
			zoomBy (-e.getWheelRotation() );
		}
	}

	void zoomBy ( int ticks ) {
		// Each tick scales by 2^(1/8), so 8 ticks double: zoom 10 up 8 ticks gives 20, down 1 tick
		// about 9.17. The result never drops below 1.
		setZoom ( (float)Math.max ( 1, zoom * Math.pow ( Math.pow ( 2, 1.0/8 ), ticks ) ) );
	}
	
	public void keyPressed ( KeyEvent e ) {
		logKeyEvent ( "keyPressed", e );
		int keyCode = e.getKeyCode ();
		if ( keyCode == KeyEvent.VK_SPACE ) {
			// Keeps key auto-repeat from restarting pan on every repeat.
			if ( mode != panTool )
				startPanTool ();
		} else if ( keyCode == KeyEvent.VK_S ) {
			flags |= flagModifier;
			firePropertiesChanged ();
		} else if ( keyCode == KeyEvent.VK_SHIFT )
			enterDepthMode ();
		else if ( mode == brushTool ) {
			// Checked by character so plain and shifted bracket keys both work. [ and { shrink the
			// brush, ] and } grow it.
			if ( e.getKeyChar () == '[' || e.getKeyChar () == '{' || e.getKeyChar () == ']' || e.getKeyChar () == '}' ) {
				int ticks = e.getKeyChar () == '[' || e.getKeyChar () == '{'? -1 : 1;
				zoomBy ( ticks );
			}
		}

		// For any of the arrow keys:
		if( mode == depthSelectorTool ) {
			// One depth step per press, auto-repeats included.
			if( keyCode == KeyEvent.VK_UP || keyCode ==  KeyEvent.VK_KP_UP || keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_KP_DOWN ){
				// -1 for up, +1 for down
				int change = -1;
				if( keyCode ==  KeyEvent.VK_KP_DOWN||keyCode == KeyEvent.VK_DOWN)
					change = 1;
				delta = change;
				// Make the changes appear on screen:
				fireMoved1D();
				updateDepthCursor();
			}
		}
	}

	public void keyReleased ( KeyEvent e ) {
		logKeyEvent ( "keyReleased", e );
		int keyCode = e.getKeyCode();

		// Releasing space returns to the selected tool without a released event. Releasing Shift
		// goes through exitPanMode, which sends one.
		if( keyCode == KeyEvent.VK_SPACE ) {
			if( mode == panTool )
				resetTool();
		} else if( keyCode == KeyEvent.VK_S ) {
			flags = ( flags | flagModifier ) - flagModifier;
			firePropertiesChanged ();
		} else if ( keyCode == KeyEvent.VK_SHIFT )
			exitPanMode ();
	}

	public void keyTyped ( KeyEvent e ) {
		logKeyEvent ( "keyTyped", e );
	}

	@Override
	public void focusGained ( FocusEvent e ) {
		holdTimer.stop();
	}

	@Override
	public void focusLost ( FocusEvent e ) {
		// Arms the 300 ms check; regaining focus before it fires cancels it.
		holdTimer.start();
	}

	static boolean debugLogging = false;

	/**
	 * Draws the tool overlay within the scene.
	 * 
	 * @param listener
	 * @param g2
	 */
	public void paintOverlay ( ToolListener listener, Graphics2D g2, boolean dimmed ) {
		if ( mode == noTool )
			return;
		
		// Two 1 pixel circles, one just inside and one just outside the radius, form a two-tone 2
		// pixel ring. Dimmed swaps yellow for light gray.
		if ( mode == brushTool ) {
			// Set the line width and type:
			g2.setStroke ( new BasicStroke ( 1f ) );
			g2.setRenderingHint ( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
			float lineWidth = 1f;

			// Inner gray circle:
			g2.setColor ( Color.gray );
			float radius = zoom * pixelScale;
			g2.draw ( new Ellipse2D.Float( lastX - radius + lineWidth / 2, lastY - radius + lineWidth / 2, 2 * radius - lineWidth, 2 * radius
				- lineWidth ) );

			// Outer circle, yellow or light gray when dimmed:
			g2.setColor ( Color.yellow );
			if ( dimmed )
				g2.setColor( Color.lightGray );

			g2.draw ( new Ellipse2D.Float( lastX - radius - lineWidth / 2, lastY - radius - lineWidth / 2, 2 * radius + lineWidth, 2 * radius
				+ lineWidth ) );
		} else if ( cursorImage != null && listener.wantsCursorImage () ||
			mode != depthSelectorTool ) {
			// && binds tighter than ||, so every mode but depth draws the cursor image. In depth
			// mode it is drawn only when an image is set and the listener wants it.
			Rectangle clip = getToolBounds();
			g2.drawImage ( cursorImage, clip.x, clip.y, null );
		}
	}

	private void logMouseEvent ( String name, MouseEvent e ) {
		if ( debugLogging )
			System.out.println ( "Mouse event " + name + ", " + e );
	}
	
	private void logMouseWheelEvent ( String name, MouseWheelEvent e ) {
		if ( debugLogging )
			System.out.println ( "Mouse wheel event " + name + ", " + e );
	}

	private void logKeyEvent ( String name, KeyEvent e ) {
		if ( debugLogging )
			System.out.println ( "Key event " + name + ", " + e );
	}
}
