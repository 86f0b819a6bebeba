/*
 * Wraps a File as a SourceItem that is saved by canonical path under the "Source" key. fromStore()
 * rebuilds it and attaches the object to the store entry so later lookups reuse it.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlWriter;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlChildReader;

import java.io.File;
import java.io.IOException;

public class SourceFile implements ElementWriter {
    File file;
    /**
     * Computed on the first getPath() call and cleared by setFile().
     */
    String canonicalPath;

    public SourceFile(File file) {
        this.file=file;
    }

    /** Canonical path of the file, or its absolute path if that cannot be determined. */
    public static String canonicalPathOf(File file) {
        // The initial "none" is always overwritten, by the canonical path or, on IOException, by
        // the absolute path.
        String result="none";
        try {
            result=file.getCanonicalPath();
        } catch (IOException E) {
            result=file.getAbsolutePath();
        }
        return result;
    }

    /** Sets the file and clears the cached canonical path. */
    public void setFile(File file) {
        this.file=file;
        this.canonicalPath=null;    //re-compute canonical path

    }

    public String getPath() {
        if (canonicalPath==null) this.canonicalPath=canonicalPathOf(file);
        return canonicalPath;
    }
  public String getName()
    {return file.getName();}

    static String sourceKey="Source";
    @Override
    public void write(XmlWriter doc) {
        doc.writeString(sourceKey, getPath());
    }

    /**
     * Returns the object already attached to the entry. Otherwise it builds one from the stored
     * path and attaches it, so repeated calls share one instance. Any exception is printed and
     * null is returned.
     */
    public static SourceFile fromStore(XmlReader store, String key) {
        SourceFile entry=null;
        try{
        XmlChildReader me=store.readObject(key);
        if (me.hasReference()) {
            entry=(SourceFile) me.getReference();
        } else {
            String path=me.readString(sourceKey);
            entry=new SourceFile(new File(path));
            me.setReference(entry);
        }
    } catch (Exception E) {E.printStackTrace();}
        return entry;
    }
}
