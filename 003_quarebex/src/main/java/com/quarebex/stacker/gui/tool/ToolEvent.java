/*
 * Carries one tool notification from ToolManager to its ToolListeners. The manager creates it with
 * one of the name constants and fills in positions, wheel delta, brush size, key state and the
 * last key event through populateEvent. It then hands the same object to each listener in turn; a
 * listener that calls consume stops delivery to the rest.
 */
package com.quarebex.stacker.gui.tool;

import com.quarebex.stacker.gui.tools.RadiusHolder;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

public class ToolEvent {
    /**
     * The manager dispatches by comparing names with ==, so these static fields must stay
     * unchanged, and events must be built from them rather than from equal strings.
     */
    public static String selectionChangedEvent = "Tool Selection Changed";
    public static String propertiesChangedEvent = "Tool Properties Changed";
    public static String moved2DEvent = "Tool 2D Moved";
    public static String dragged2DEvent = "Tool 2D Dragged";
    public static String moved1DEvent = "Tool 1D Moved";
    public static String pressedEvent = "Tool Pressed";
    public static String releasedEvent = "Tool Released";     
    public static String keyEvent = "Key Event";

    /**
     * toolName selects the listener callback; subtype holds the name of the tool in effect when
     * the event fired.
     */
    String toolName, subtype;
    /**
     * The mouse point is in the source component's coordinates; the screen point is that point
     * plus the component's screen origin.
     */
    Point mousePoint, screenPoint;
    /**
     * The mouse position divided by the manager's zoom factor.
     */
    Point2D.Float zoomedPoint;
    /**
     * Signed step count coming from the wheel, a depth drag, or the bracket and arrow keys.
     */
    int delta;
    RadiusHolder brushSize;
    /**
     * Bit flags from ToolManager, such as shiftFlag.
     */
    int keyState;
    /**
     * Starts false, and once set it is never reset.
     */
    boolean consumed;
    KeyEvent keyEventField;

    public ToolEvent(String name) {
        toolName = name;
        consumed = false;
    }       

    public void consume()                           {consumed = true;}
    public boolean isConsumed()                     {return(consumed);}
    public String getToolName()                     {return(toolName);}
    public void setSubtype(String s)                {subtype = s;}
    public String getSubtype()                      {return(subtype);}
    /**
     * The value is copied, so changes to the manager's shared RadiusHolder do not alter events
     * already delivered.
     */
    public void setBrushSize(RadiusHolder s)        {brushSize = new RadiusHolder(s);}
    public RadiusHolder getBrushSize()              {return(brushSize);}
    public void setDelta(int i)                     {delta = i;}
    public int getDelta()                           {return(delta);}
    public Point getMousePoint()                    {return(mousePoint);}
    public void setMousePoint(Point p)              {mousePoint = p;}
    public Point getScreenPoint()                   {return(screenPoint);}
    public void setScreenPoint(Point p)             {screenPoint = p;}
    public void setZoomedPoint(Point2D.Float p)     {zoomedPoint = p;}
    public Point2D.Float getZoomedPoint()           {return(zoomedPoint);}
    public int getKeyState()                        {return(keyState);}
    /**
     * ToolManager.TOGGLE_FLAG is set here while S or Alt is held.
     */
    public void setKeyState(int i)                  {keyState = i;}
    public KeyEvent getKeyEvent()                   {return keyEventField;}
    public void setKeyEvent(KeyEvent keyEvent)      {keyEventField = keyEvent;}

}
