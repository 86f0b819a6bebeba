/*
 * Declares the callbacks through which engine objects report to a listener: refresh and selection
 * requests, notifications carrying the preview cache, stacker, depth stacker or output canvas,
 * progress and timing updates, and two boolean queries, one given an image name and one an image
 * size, whose answers return to the caller.
 */
package com.quarebex.stacker.listener;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.DepthStacker;
import com.quarebex.stacker.engine.PMaxStacker;
import com.quarebex.stacker.engine.PreviewCache;

import java.awt.Dimension;

public interface ImageListener {

  void refreshFileLists();

  void selectLastStackItem();

  void onEngineStateChanged( PreviewCache pcf );

  void onProgressUpdate( PMaxStacker is );

  void onOutputUpdate( Canvas outputCanvas );

  void setProgressMax( int nStackImages );

  void setProgressValue( int ix );

  void setShowTimeRemaining( boolean b );

  void addElapsedTime( long msElapsed );

  void setIndeterminate( boolean busy );

  boolean isShowTimeRemaining();

  void onDepthStackChanged( DepthStacker depthStacker );

  boolean askSkipImage( String imageName );

  boolean checkMemoryFor( Dimension imageSize );

  void refreshAfterEdit();
}
