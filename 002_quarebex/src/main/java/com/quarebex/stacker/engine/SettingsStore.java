package com.quarebex.stacker.engine;

import com.quarebex.util.GuiProperties;
import com.quarebex.util.xml.ElementWriter;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;
import com.quarebex.stacker.gui.PreferenceDefaults;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

/** Stores/loads project preferences to/from XML */
public class SettingsStore implements ElementWriter
{
    Project project;
    GuiProperties properties;
    /** If true, force loading of saved settings, instead of looking for differences. */
    boolean forceSave = false;

    public SettingsStore( Project project )
    {
        this.project = project;
        // A project-based store works on the global preferences returned by
        // Project.getPreferences.
        this.properties = Project.getPreferences();
    }

    public SettingsStore( GuiProperties properties )
    {
        this.project = null;
        this.properties = properties;
    }

    /** If true, force loading of saved settings, instead of looking for differences. */
    public void setForceSave( boolean v )
    {
    	this.forceSave = v;
    }

    /** Return a list (as a vector) of all the keys that are persistent. */
    public static Vector<String> listPersistentKeys( GuiProperties properties )
    {
        // Keys that start with any of these prefixes, or with "XX" followed by one of them, are
        // never written to a project.
        String[] excludePrefixes = new String[]
        {
        	"AutoUpdateCheck.",
        	PreferenceDefaults.autoSaveProjectsKey,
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
        Enumeration<?> enumeration = properties.propertyNames();
        Vector<String> allKeys = new Vector<String>();
        while ( enumeration.hasMoreElements() )
        {
        	String key = (String) enumeration.nextElement();
        	boolean ok = true;
        	for ( String x : excludePrefixes )
        	{
        		// For example, both "BatchGUI.X" and "XXBatchGUI.X" are excluded.
        		if ( key.startsWith( x ) || key.startsWith( "XX" + x ) )
        			ok = false;
        	}
        	if ( ok )
        	{
        		allKeys.add( key );
        	}
        }
        // Sorted so that keys are always written in the same order.
        Collections.sort( allKeys );
        return allKeys;
    }

    @Override
    public void write( XmlWriter stream )
    {
    	Vector<String> allKeys = listPersistentKeys( properties );
        for ( String key : allKeys )
        {
        	// Write the current value of this key/value pair
            stream.writeString( key, properties.getProperty( key ) );
        }
    }

    public boolean load( XmlReader stream, String key )
    {
        boolean success = true;
        // These keys are removed from the properties before reading, so they fall back to their
        // defaults; a file value for one of them is read only when the properties have defaults.
        String[] disused = new String[] {
                PreferenceDefaults.prerotationSelectedKey,
                PreferenceDefaults.presizeUserSettingSelectedKey,
                PreferenceDefaults.precropSelectedKey,
                PreferenceDefaults.skewSequenceSelectedKey, };
        try
        {
            XmlChildReader child = stream.readNestedObject( key );
            GuiProperties properties = this.properties;
            {
	            // Migration renames keys in the in-memory properties before the file is read, so a
	            // file value lands under the new name.
	            migrateKeys(properties);
	            // Don't keep any unused parameters.
	            for ( String name : disused )
	            {
	                properties.remove( name );
	            }
	            // Read in all the permanent keys into the property object
	            Enumeration<?> enumeration = properties.propertyNames();
	            Vector<String> disusedProperties = new Vector<String>();
	            // Only keys already present in the properties are looked up; keys in the file that
	            // the properties lack are ignored.
	            while ( enumeration.hasMoreElements() )
	            {
	                String propertyKey = (String) enumeration.nextElement();
	                String value = properties.getProperty( propertyKey );
	                try
	                {
	                    String newValue = child.readString( propertyKey );
	                    // A value is set only when it differs from the file, unless forceSave is
	                    // set, in which case every value found is set.
	                    if ( !value.equals( newValue ) || forceSave )
	                    {
	                        properties.setProperty( propertyKey, newValue );
	                    }
	                }
	                catch ( XmlReader.FormatException e )
	                {
	                    // This key was not found in the XML stored in this project,
	                    // so just leave its current setting (in the `properties`
	                    // object) unchanged.
	                }
	                catch ( IndexOutOfBoundsException e )
	                {
	                	// The key keeps its current value.
	                	int xxx = 0;
	                }
	            }
            }
        }
        catch ( XmlReader.FormatException e )
        {
            // false only when the nested object itself cannot be read; keys missing inside it
            // still leave success true.
            success = false;
        }
        return success;
    }

    /**
     * Conditionally renames old parameters to their newer archived versions.
     * Migrates nothing if none of the old keys exist.
     *
     * @param properties The properties from which we are loading.
     */
    void migrateKeys(GuiProperties properties)
    {
        // Each rename takes effect only if the old key exists. A newKey that is already present is
        // overwritten.
        renameKey( properties,
                PreferenceDefaults.skewFirstImageMaxShiftXPctKey,
                PreferenceDefaults.skewShiftXPctLimit1Key );
        renameKey( properties,
                PreferenceDefaults.skewLastImageMaxShiftXPctKey,
                PreferenceDefaults.skewShiftXPctLimit2Key );
        renameKey( properties,
                PreferenceDefaults.skewFirstImageMaxShiftYPctKey,
                PreferenceDefaults.skewShiftYPctLimit1Key );
        renameKey( properties,
                PreferenceDefaults.skewLastImageMaxShiftYPctKey,
                PreferenceDefaults.skewShiftYPctLimit2Key );
        // This key is dropped outright rather than renamed.
        properties.remove( PreferenceDefaults.dofStepOverlapPercentageKey );
    }

    /**
     * If oldKey exists, stores the corresponding value in newKey and deletes the
     * old key
     */
    void renameKey( GuiProperties properties, String oldKey, String newKey )
    {
        if ( properties.containsKey( oldKey ) )
        {
            String value = properties.getProperty( oldKey );
            // The old key is removed, so running the migration again does nothing.
            properties.remove( oldKey );
            properties.setProperty( newKey, value );
        }
    }

}
