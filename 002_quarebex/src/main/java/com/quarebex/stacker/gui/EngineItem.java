package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.PreviewCache;

////////////////////////////////////////////////////////////////////////////////////////////////////
// EngineItem
//
// This class is used to display an image engine's description in a combo box.
//
////////////////////////////////////////////////////////////////////////////////////////////////////

public class EngineItem
  {
  /**
   * toString reads the engine's description for the combo label, so the engine must be non-null
   * before the item is displayed.
   */
  PreviewCache engine;

  public EngineItem( PreviewCache engine )
    {
    this.engine = engine;
    } 
  
  
  // Returns the label for display in the combo box
  public String toString()
    {
    return engine.getDescription();
    }
  
  
  // Returns the actual engine
  public PreviewCache getEngine()
    {
    return engine;
    }
  
  }
