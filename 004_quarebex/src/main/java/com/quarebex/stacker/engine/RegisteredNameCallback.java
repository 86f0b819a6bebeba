/*
 * Stores the path of a finished aligned preview write, or null on failure, in the cache's
 * registered file field.
 */
package com.quarebex.stacker.engine;

class RegisteredNameCallback extends PreviewImageCache.FileNameCallback
 { final PreviewImageCache mySrc;
   RegisteredNameCallback( PreviewImageCache i)
   {i.super();
    mySrc = i;}
   void setFileName(String tempFile)
   { mySrc.cachedRegisteredFile = tempFile; }
 }
