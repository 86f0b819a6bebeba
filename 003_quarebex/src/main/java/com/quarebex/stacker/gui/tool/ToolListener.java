/*
 * Callbacks that ToolManager calls on each registered listener. The on methods receive dispatched
 * events, and getCursorFlags reports scroll directions, or -1 for none. repaint, setCursor and
 * isOverlayVisible let the manager redraw and style the listener.
 */
package com.quarebex.stacker.gui.tool;

import java.awt.Cursor;
import java.awt.Rectangle;

public interface ToolListener {
    void onSelectionChanged(ToolEvent e);
    void onPropertiesChanged(ToolEvent p);
    void onMoved2D(ToolEvent p);
    void onPressed(ToolEvent p);       
    void onReleased(ToolEvent p);  
    void onDragged2D(ToolEvent p); 
    void onMoved1D(ToolEvent p);
    int getCursorFlags(ToolEvent p);
    void repaint(Rectangle b);
    void setCursor(Cursor c);
    boolean isOverlayVisible();    
    void onKeyEvent(ToolEvent e);
}
