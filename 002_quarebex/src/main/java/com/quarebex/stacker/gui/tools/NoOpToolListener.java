package com.quarebex.stacker.gui.tools;

import java.awt.Cursor;
import java.awt.Rectangle;

/**  No-op tool listener, to be used to avoid having null listener pointers, and to reduce branches in logic.
 */
public class NoOpToolListener implements ToolListener {
   public NoOpToolListener() {                  
   }

/** Repaint - zap */
   @Override
   public void repaint(Rectangle c) {      
   }

/** set cursor - zap */
   @Override
   public void setCursor(Cursor cursor) {      
   }

/** Wheel step - empty */
   @Override
   public void wheelStepped(FrameEvent event) {      
   }
   
/** Drag - empty */
   @Override
   public void toolDragged(FrameEvent event) {      
   }

/** Hover notification - empty */
   @Override
   public void mouseHovered(FrameEvent event) {      
   }

/** Update start - empty */
   @Override
   public void updateStarted(FrameEvent event) {      
   }
   
/** Update end - empty */
   @Override
   public void updateEnded(FrameEvent event) {      
   }
      
/** Reset - empty */
   @Override
   public void toolReset(FrameEvent event) {      
   }
   
/** Modifiers changed - empty */
   @Override
   public void modifiersChanged(FrameEvent event) {      
   }

/** Accepting input - never */
   @Override
   public boolean isAcceptingInput() {      
      // With false, paintCursor skips the depth selector's cursor image for this listener.
      return false;
   }

/** get scroll directions - none known */
   @Override
   public int getScrollDirections(FrameEvent event) {
      // updateDepthCursor skips -1, so this listener adds no scroll direction to the combined
      // flags.
      return -1;
   }

/** Key event - zap */
   @Override
   public void keyAction(FrameEvent event) {      
   }   
}
