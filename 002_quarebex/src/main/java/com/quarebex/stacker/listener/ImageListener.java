package com.quarebex.stacker.listener;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.DepthStacker;
import com.quarebex.stacker.engine.ImageSource;
import com.quarebex.stacker.engine.PreviewCache;

import java.awt.Dimension;

/**
 * Implemented by the side that displays engine state. The engine calls these to report progress
 * and output, and the boolean methods return answers it acts on.
 */
public interface ImageListener {

  void refreshFileLists();

  void selectLastStackItem();

  void onEngineStateChanged( PreviewCache pcf );

  void onProgressUpdate( ImageSource is );

  void onOutputUpdate( Canvas outputCanvas );

  void setStackCount( int nStackImages );

  void setBatchIndex( int ix );

  void setSelectionEnabled( boolean b );

  void reportTime( long msElapsed );

  void setBusy( boolean busy );

  boolean isStacking();

  void onDepthStackChanged( DepthStacker depthStacker );

  boolean askSkipImage( String imageName );

  boolean checkMemoryFor( Dimension imageSize );

  void refreshAfterEdit();
}
