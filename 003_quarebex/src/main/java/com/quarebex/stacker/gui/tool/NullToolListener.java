/*
 * Implements every ToolListener method as a no-op: events, repaint and cursor requests are
 * ignored, and isOverlayVisible answers false. getCursorFlags returns -1, which
 * ToolManager.updateDepthCursor skips when combining flags, so this listener never affects the
 * choice of depth cursor.
 */
package com.quarebex.stacker.gui.tool;

import java.awt.Cursor;
import java.awt.Rectangle;

public class NullToolListener implements ToolListener {

 	public void onSelectionChanged(ToolEvent tometim){}
	public void onPropertiesChanged(ToolEvent tometim){}
	public void onMoved2D(ToolEvent tometim){}
	public void onPressed(ToolEvent tometim){}       
	public void onReleased(ToolEvent tometim){}  
	public void onDragged2D(ToolEvent tometim){} 
	public void onMoved1D(ToolEvent tometim){}
    
	public int getCursorFlags(ToolEvent tometim) {
      // -1: no cursor flags contributed
      return -1;
    }
    
	public void repaint(Rectangle tometim){}
	public void setCursor(Cursor tometim){}
	public boolean isOverlayVisible(){return false;}   
    public void onKeyEvent(ToolEvent e){}
}
