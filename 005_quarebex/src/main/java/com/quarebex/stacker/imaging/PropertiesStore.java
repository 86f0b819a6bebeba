/*
 * Saves the program settings into a project's XML and restores them from it: saveState writes each
 * setting whose name lacks an excluded prefix, sorted by name, and loadProperties overwrites
 * settings with saved values found under a given entry. Both constructors keep a reference to a
 * settings object, so loading changes that object itself, which for the project constructor is the
 * shared preferences.
 */
package com.quarebex.stacker.imaging;

import com.quarebex.util.GuiProperties;
import com.quarebex.util.xml.XmlEntry;
import com.quarebex.util.xml.XmlStore;
import com.quarebex.util.xml.XmlWritable;
import com.quarebex.util.xml.XmlWriter;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/*
 * Wraps the program settings so that they can be saved with a project
 * and restored from it.
 */
public class PropertiesStore implements XmlWritable {

    StackProject project;
    Settings properties;
    
    public PropertiesStore(StackProject project) {
        this.project = project;
        properties = StackProject.getPreferences();
    }
    
    public PropertiesStore(Settings properties) {
        this.project = null;
        this.properties = properties;
    }
    
    /**
     * Names starting with any prefix in EXCLUDE are left out; sorting keeps the written order the
     * same on every save.
     */
    public Vector<String> getFilteredPropertyNames(Settings properties) {
        final String[] EXCLUDE = {
        		"AutoUpdateCheck.",
        		"BatchGUI.",
        		"CacheControl.",
        		"ComputerConfiguration.",
                "LaunchConfiguration.",
                "MemoryUsageMonitoring.",
                "NewProject.",
                "ScreenLayout.",
                "UIStyle.",
        		"SourceFileChooser.",
        		"ProjectFileChooser.",
        		"WatchDirectoryChooser.",
                "RetouchingManager."
        };
        Enumeration<?> names = properties.propertyNames();
        Vector<String>namesWeWant = new Vector<String>();
        while(names.hasMoreElements()) {
            String restoredName = (String)names.nextElement();
            boolean isBad = false;
            for(String bad: EXCLUDE)
                if (restoredName.startsWith(bad))
                    isBad = true;
            if (!isBad)
                namesWeWant.add(restoredName);
        }
        Collections.sort(namesWeWant);
        return namesWeWant;
    }
    
    public void saveState(XmlWriter writer) {
        Vector<String> names = getFilteredPropertyNames(properties);
        for(String key: names) {
            String setting = properties.getProperty(key);
            writer.addString(key, setting);
        }
    }

    /**
     * @param reader For saved properties
     * @param key Name of an entry for subsectional reading
     * @return true if a parameter set with the given name exists
     */
    public boolean loadProperties(XmlStore reader, String key) {
        // Becomes false only when the entry for key is missing; missing individual settings don't
        // affect it.
        boolean reference = true;
        // Don't override these with project-specific values
        final String[] REVERT = {
            PreferenceDefaults.prerotationSelectedKey,
            PreferenceDefaults.presizeUserSettingSelectedKey,
            PreferenceDefaults.skewSequenceSelectedKey
        };
        try {
            XmlEntry src = reader.getEntry(key);
            // Not a copy: the removals and updates below act on the settings held by this store.
            Settings newProperties = properties;
            // These keys are removed before the scan, so they are absent from the enumeration and
            // the loop never restores them.
            for(String ignore: REVERT)
                newProperties.remove(ignore);
            // Only names currently present are looked up, so saved entries for other names are
            // ignored, and the EXCLUDE prefixes are not checked when reading.
            Enumeration<?> writableNames = newProperties.propertyNames();
            Vector<String> namesWeWant = new Vector<String>();
            while(writableNames.hasMoreElements()) {
                String writableName = (String)writableNames.nextElement();
                String currentValue = newProperties.getProperty(writableName);
                try {
                    String restoredValue = src.getString(writableName);
                    if (!currentValue.equals(restoredValue))
                        newProperties.setProperty(writableName, restoredValue);
                } catch (XmlStore.NotFoundException e) {
                    // No saved value for this property
                } catch (IndexOutOfBoundsException e) {
                    // An IndexOutOfBoundsException while reading one setting skips that setting,
                    // and the loop goes on.
                    int dbg = 0;
                }
            }
        } catch (XmlStore.NotFoundException e) {
            reference = false;
        }
        return reference;
    }
}
