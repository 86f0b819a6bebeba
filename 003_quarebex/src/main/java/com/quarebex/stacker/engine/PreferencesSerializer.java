/*
 * Moves preference properties between the given properties object and a project file's XML. saveTo
 * writes every property that passes a prefix filter, sorted by name. loadFrom reads one named
 * element. For each key the target already holds, it stores the file's value when that value
 * differs or when overwrite is set. Keys found only in the file are never added. Before copying,
 * loadFrom renames legacy skew keys and removes a fixed set of selection keys. The one-argument
 * StackProject constructor binds to the global preferences.
 */
package com.quarebex.stacker.engine;

import com.quarebex.util.GuiProperties;
import com.quarebex.debug.xml.MetadataEntry;
import com.quarebex.debug.xml.SourceItem;
import com.quarebex.debug.xml.XmlDocument;
import com.quarebex.debug.xml.XmlNode;
import com.quarebex.stacker.gui.PreferenceKeys;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores and retrieves preferences from within project file.
 */
public class PreferencesSerializer implements SourceItem
{
    StackProject stacker;

    GuiProperties properties;

    /**
     * When true, loadFrom writes every value found in the file, even one equal to the current
     * value.
     */
    boolean overwrite = false;

    public PreferencesSerializer (StackProject stacker)
    {
        this.stacker = stacker;
        this.properties = StackProject.getPreferences ();
    }

    public PreferencesSerializer (GuiProperties properties)
    {
        this.stacker = null;
        this.properties = properties;
    }

    public void setOverwrite (boolean overwrite)
    {
        this.overwrite = overwrite;
    }

    public Vector <String> getFilteredPropertyNames (GuiProperties prefs)
    {
        // Matching is by prefix, and a key is also excluded when it starts with "XX" plus an
        // entry, so both "UIStyle.Foo" and "XXUIStyle.Foo" are left out.
        String [] exclude = new String [] {
            "AutoUpdateCheck.",
            "BatchGUI.",
            "CacheControl.",
            "ComputerConfiguration.",
            "Developer.",
            "HintsProvider.",
            "IOControl.",
            "LaunchConfiguration.",
            "LightroomPlugin.",
            "MemoryUsageMonitoring.",
            "NewProject.",
            "ScreenLayout.",
            "UIStyle.",
            "SourceFileChooser.",
            "ProjectFileChooser.",
            "WatchDirectoryChooser.",
            "RetouchingManager.",
            "RetouchingUndo.",
            "DepthMapControl.UseExternalMaskFile",
        };
        Enumeration keys = prefs.propertyNames ();
        Vector <String> propertyNames = new Vector <String> ();
        while (keys.hasMoreElements ()) {
            String key = (String) keys.nextElement ();
            boolean ok = true;
            for (String e : exclude)
                if (key.startsWith (e) || key.startsWith ("XX" + e))
                    ok = false;
            if (ok)
                propertyNames.add (key);
        }
        // Sorting gives the saved entries a stable order by name.
        Collections.sort (propertyNames);
        return propertyNames;
    }

    public void saveTo (XmlDocument document)
    {
        for (String propertyName : getFilteredPropertyNames (properties))
            document.addEntry (propertyName, properties.getProperty (propertyName));
    }

    public boolean loadFrom (XmlNode document, String elementName)
    {
        boolean ok = true;
        String [] dontTouch = new String [] {
                PreferenceKeys.prerotationSelected,
                PreferenceKeys.presizeUserSettingSelected,
                PreferenceKeys.precropSelected,
                PreferenceKeys.skewSequenceSelected,
        };
        try {
            GuiProperties prefs;
            // getEntry runs before any change to prefs, so a missing element makes loadFrom return
            // false and leaves the properties untouched.
            MetadataEntry properties = document.getEntry (elementName);
            prefs = this.properties;
            // Migration runs before the key names are listed, so renamed keys are matched against
            // the file under their new names.
            migrateLegacyKeys (prefs);
            // The selection keys are removed from the live properties before the copy loop.
            for (String d : dontTouch)
                prefs.remove (d);
            Enumeration existingNames = prefs.propertyNames ();
            while (existingNames.hasMoreElements ()) {
                String key = (String) existingNames.nextElement ();
                String oldValue = prefs.getProperty (key);
                try {
                    // A key absent from the file throws XmlMissingValueException, which is caught,
                    // so that key keeps its current value.
                    String newValue = properties.getValue (key);
                    if (!oldValue.equals (newValue) || overwrite) {
                        prefs.setProperty (key, newValue);
                    }
                }
                catch (XmlNode.XmlMissingValueException xmve) {
                }
                catch (IndexOutOfBoundsException ioobe) {
                    boolean stop = true;
                }
            }
        }
        catch (XmlNode.XmlMissingValueException xmve) {
            ok = false;
        }
        return ok;
    }

    void migrateLegacyKeys (GuiProperties prefs)
    {
        renameKey (prefs, PreferenceKeys.skewFirstImageMaximumShiftXPct, PreferenceKeys.skewShiftXPctLimit1);
        renameKey (prefs, PreferenceKeys.skewLastImageMaximumShiftXPct, PreferenceKeys.skewShiftXPctLimit2);
        renameKey (prefs, PreferenceKeys.skewFirstImageMaximumShiftYPct, PreferenceKeys.skewShiftYPctLimit1);
        renameKey (prefs, PreferenceKeys.skewLastImageMaximumShiftYPct, PreferenceKeys.skewShiftYPctLimit2);
    }

    /**
     * Moves the value to newKey only when oldKey exists, replacing any value newKey already had;
     * otherwise nothing changes.
     */
    void renameKey (GuiProperties prefs, String oldKey, String newKey)
    {
        if (prefs.containsKey (oldKey)) {
            String value = prefs.getProperty (oldKey);
            prefs.remove (oldKey);
            prefs.setProperty (newKey, value);
        }
    }
}
