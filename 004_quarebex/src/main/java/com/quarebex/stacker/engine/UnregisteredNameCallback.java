/*
 * Stores the path of a finished unaligned preview write, or null on failure, in the cache's
 * unregistered file field.
 */
package com.quarebex.stacker.engine;

class UnregisteredNameCallback extends PreviewImageCache.FileNameCallback
{ final PreviewImageCache mySrc;
  UnregisteredNameCallback( PreviewImageCache i)
  { i.super();
    mySrc = i; }

  void setFileName(String tempFile)
  { mySrc.cachedUnregisteredFile = tempFile; }
}
