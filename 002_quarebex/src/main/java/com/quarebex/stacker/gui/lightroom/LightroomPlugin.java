/*
 * Installs, refreshes and deletes a set of editor plugin scripts, which are built from text
 * templates bundled as class resources. createPlugin shows a modal dialog whose buttons pick a
 * target folder and call installPlugin, which saves the chosen color space and temporary folder to
 * the GUI properties and then calls writeScripts. writeScripts reads those properties back through
 * writeScript for each template. The shared succeeded flag runs through the whole chain: any
 * failing step clears it, and the remaining steps and the caller check it. updatePluginIfNeeded
 * reuses the same writer without the dialog, and only when the version recorded in the properties
 * differs from the running version.
 */
package com.quarebex.stacker.gui.lightroom;

import com.quarebex.util.TextUtils;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.ComputerConfiguration;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stacker.gui.VersionInfo;
import com.quarebex.stacker.gui.DirectoryChooserPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *  This class installs and updates the Lightroom plugin scripts.
 */
public class LightroomPlugin {
    
    MainFrame frame;
    /**
     * Folder that receives the plugin folder; it must be set before writeScripts runs, either by a
     * dialog button or by updatePluginIfNeeded.
     */
    File pluginFolder = null;
    /**
     * Cached by getApplicationPath, so the OS-specific lookup and the decoding happen once per
     * instance.
     */
    String applicationPath = null;
    JDialog dialog;
    JPanel contentPanel;
    DirectoryChooserPanel locationChooser;
    DirectoryChooserPanel tempImagesChooser;
    JComboBox colorSpaceBox;
    JButton standardButton;
    JButton specifiedButton;
    JButton deleteButton;
    JButton cancelButton;
    /**
     * Shared result flag: installPlugin and updatePluginIfNeeded set it true, writeScript clears
     * it on any exception, and createPlugin returns it after the modal dialog closes.
     */
    boolean succeeded;
    
    /**
     * writeScript prefixes every destination with the same stem, so a source under "lrplugin/"
     * lands inside a folder of exactly this name; the delete button and updateButtons rely on that
     * to find the plugin.
     */
    static String pluginFolderName = "ZereneStacker.lrplugin"; //name of plugin folder
    
    public LightroomPlugin(MainFrame frame){
        this.frame = frame;
    }
    
    /**
     * Returns false at once when the application path is unstable. Otherwise it builds the dialog
     * on the first call only and keeps it in fields for later calls, then blocks until a button
     * closes it.
     */
    public boolean createPlugin() {
        if (!isAppPathStable()) {
            JOptionPane.showMessageDialog(frame,
            "The Lightroom plugin cannot be created because Acme Stack Studio is not placed in a stable location. \n \n"+
            "If Acme Stack Studio is currently located in your Downloads folder, then you must move it to a stable location \n"+
            "such as the Applications folder or your Desktop.",
            "Unstable path to application, cannot create plugin",
            JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Reset before showing, so closing via Cancel or the window frame reports no plugin
        // created.
        succeeded = false;
        if (dialog==null) {
            dialog = new JDialog(frame, "Create Lightroom Plugin?", true);
            contentPanel = new JPanel();
            contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.PAGE_AXIS));
            contentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

            // getModulesPath throws on platforms other than Mac and Windows, so the dialog can't
            // be built elsewhere.
            String message = "<html>This option will create a set of Lightroom plugin scripts for Acme Stack Studio.<br> <br>" +
                    "The standard location is " + (new File(getModulesPath())).getPath() + " , <br>" +
                    "where the plugin will be automatically detected by Lightroom. <br> <br>" +
                    "You can also put the scripts anywhere else and install them into Lightroom yourself. <br> <br> <br></html>";
            contentPanel.add(new JLabel(message));
            
            String defaultColorSpace = frame.getGUIProperties().getProperty(PreferenceDefaults.defaultColorSpaceKey);
            String[] colorSpaceArray = new String[] {"sRGB","AdobeRGB","ProPhotoRGB"};
            Vector colorSpaceVector = new Vector();
            colorSpaceVector.add(defaultColorSpace);
            // Puts the saved default first and appends the other known spaces without repeating
            // it; a saved "AdobeRGB" gives AdobeRGB, sRGB, ProPhotoRGB. A null saved value is
            // still added first as its own entry.
            for (String s : colorSpaceArray) if (!s.equals(defaultColorSpace)) colorSpaceVector.add(s);

            locationChooser = new DirectoryChooserPanel(frame);
            locationChooser.setName("Lightroom Plugin Directory Chooser Panel");
            locationChooser.setChooserTitle("Select folder where the Lightroom plugin will be installed");
            locationChooser.setToolTipText("Specifies the folder where the Lightroom plugin is installed.");
            locationChooser.setPathText(frame.getGUIProperties().getProperty(PreferenceDefaults.currentInstallationFolderKey));
            JPanel locationChooserPanel = new JPanel();
            locationChooserPanel.setLayout(new BoxLayout(locationChooserPanel, BoxLayout.X_AXIS));
            locationChooserPanel.add(new JLabel("Plugin location:          "));
            locationChooser.getPathField().setMinimumSize(new Dimension(350, 10));
            // Re-checks the folder after every edit, so the specified and delete buttons track
            // whatever is typed or chosen.
            locationChooser.getPathField().getDocument().addDocumentListener(new DocumentListener() {
            	public void changedUpdate(DocumentEvent e) { onTextChanged(); }
            	public void insertUpdate(DocumentEvent e) { onTextChanged(); }
            	public void removeUpdate(DocumentEvent e) { onTextChanged(); }
            	void onTextChanged() { updateButtons(); }
            });
            locationChooserPanel.add(locationChooser);
            locationChooserPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            contentPanel.add(locationChooserPanel);

            tempImagesChooser = new DirectoryChooserPanel(frame);
            tempImagesChooser.setName("Lightroom Plugin Directory Chooser Panel Temporary Images");
            tempImagesChooser.setChooserTitle("Select folder to export temporary images");
            tempImagesChooser.setToolTipText("Specifies the folder where temporary images will be exported to.  Blank means to use Lightroom's default temporary folder.");
            tempImagesChooser.setPathText(frame.getGUIProperties().getProperty(PreferenceDefaults.temporaryImagesFolderKey));
            JPanel tempImagesChooserPanel = new JPanel();
            tempImagesChooserPanel.setLayout(new BoxLayout(tempImagesChooserPanel, BoxLayout.X_AXIS));
            tempImagesChooserPanel.add(new JLabel("Temporary images location:          "));
            tempImagesChooser.getPathField().setMinimumSize(new Dimension(350, 10));
            tempImagesChooserPanel.add(tempImagesChooser);
            tempImagesChooserPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            contentPanel.add(tempImagesChooserPanel);
            
            contentPanel.add(new JLabel(" "));
            
            colorSpaceBox = new JComboBox(colorSpaceVector);
            colorSpaceBox.setName("Lightroom Plugin ColorSpace Combo Box");
            colorSpaceBox.setToolTipText("Specifies the color space to be used by Lightroom Export to Acme Imaging");
            JPanel colorSpacePanel = new JPanel();
            colorSpacePanel.setLayout(new BoxLayout(colorSpacePanel, BoxLayout.X_AXIS));
            colorSpacePanel.add(new JLabel("Default Color Space:        "));
            colorSpacePanel.add(colorSpaceBox);
            colorSpacePanel.add(Box.createHorizontalGlue());
            colorSpacePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            contentPanel.add(colorSpacePanel);
        	
            contentPanel.add(new JLabel(" "));

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));

            standardButton = new JButton("Create plugin, standard location");
            standardButton.setName("Lightroom Plugin Yes Standard Button");
            standardButton.setToolTipText("Creates the Lightroom plugin at the standard location where Lightroom looks for plugins.");
            standardButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // The standard folder is created if missing, but no writability check is made
                    // here; a write failure surfaces later through writeScript's error dialog.
                    pluginFolder = new File(getModulesPath());
                    pluginFolder.mkdirs();
                    installPlugin();
                    updateButtons();
                }
            });
            specifiedButton = new JButton("Create plugin, specified location");
            specifiedButton.setName("Lightroom Plugin Yes Specified Button");
            specifiedButton.setToolTipText("Creates the Lightroom plugin at the location specified above.");
            specifiedButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    String pluginPath = locationChooser.getPath();
                    File directory = new File(pluginPath);
                    // The specified folder must already exist and be writable; unlike the standard
                    // location it is never created.
                    if (directory.exists() && directory.canWrite()) {
                        pluginFolder = directory;
                        installPlugin();
                    } else {
                        JOptionPane.showMessageDialog(dialog,
                            "This folder does not exist or cannot be written: " + pluginPath,
                            "Invalid folder for plugin",
                            JOptionPane.ERROR_MESSAGE);
                    }
                    updateButtons();
                }
            });
            
            deleteButton = new JButton("Delete plugin");
            deleteButton.setName("Lightroom Plugin Delete Button");
            deleteButton.setToolTipText("Deletes the lightroom plugin at the location specified above.");
            deleteButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    String pluginInstallationPath = locationChooser.getPath();
                    // Looks for the plugin subfolder inside the chosen folder, not the folder
                    // itself, so deleting never removes the user's parent folder.
                    File pluginPath = new File(pluginInstallationPath, pluginFolderName);
                    if (!pluginPath.exists()) {
                        JOptionPane.showMessageDialog(dialog,
                            "Plugin does not currently exist at this location: " + pluginInstallationPath,
                            "Invalid folder for plugin",
                            JOptionPane.ERROR_MESSAGE);
                        updateButtons();
                        return;
                    } else {
                        // the following code is only executed if the plugin
                        //  is confirmed to exist at the specified location
                        Project.deleteRecursively(pluginPath);
                        // delete relevant gui properties
                        frame.getGUIProperties().remove(PreferenceDefaults.currentInstallationFolderKey);
                        // With the installation key gone, a later updatePluginIfNeeded returns
                        // early instead of rewriting deleted scripts.
                        frame.getGUIProperties().remove(PreferenceDefaults.createdByZsVersionKey);
                        locationChooser.setPathText(""); // update the GUI to show empty path
                        JOptionPane.showMessageDialog(dialog,
                            "Lightroom plugin scripts deleted from "+pluginPath.getPath()+".",
                            "Plugin scripts deleted.",
                            JOptionPane.PLAIN_MESSAGE);
                        System.out.println("Deleted Lightroom plugin, "+pluginPath.getPath());
                        // Saves the configuration so the removed keys persist.
                        refreshApp();
                        closeDialog();
                    }
                }
            });

            cancelButton = new JButton("Cancel");
            cancelButton.setName("Lightroom Plugin Cancel Button");
            cancelButton.setToolTipText("Cancels creation and closes this window.");
            cancelButton.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    closeDialog();
                }
            });

            buttonPanel.add(standardButton);
            buttonPanel.add(new JLabel("  "));
            buttonPanel.add(specifiedButton);
            buttonPanel.add(new JLabel("  "));
            buttonPanel.add(deleteButton);
            buttonPanel.add(new JLabel("  "));
            buttonPanel.add(cancelButton);
            buttonPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
            contentPanel.add(buttonPanel);

            dialog.getContentPane().add(contentPanel);
            dialog.pack();
            
            // center dialog on main frame
            Rectangle rect0 = dialog.getBounds();
            Rectangle rect1 = frame.getBounds();
            int x0 = (int)rect1.getCenterX();
            int y0 = (int)rect1.getCenterY();
            // Centers the dialog on the frame; a frame at x 100 with width 800 has center 500, and
            // a 600-wide dialog goes to x 200. Negative results are clamped to 0 so the title bar
            // stays reachable.
            int x = (int)(x0-rect0.getWidth()/2);
            int y = (int)(y0-rect0.getHeight()/2);
            if (x<0) x = 0;
            if (y<0) y = 0;
            Point pt = new Point(x, y);
            dialog.setLocation(pt);
        }
        updateButtons();
        dialog.setVisible(true); // blocks here until dialog closed
        return succeeded;
    }
    
    /**
     * Called by Cancel and after a delete; installPlugin closes the dialog itself after a
     * successful install.
     */
    void closeDialog() {
        dialog.setVisible(false);
        dialog.dispose();
    }
    
    /**
     * Enables the specified button only for an existing writable folder, and the delete button
     * only when that folder also holds the plugin subfolder.
     */
    void updateButtons() {
        // deleteButton is assigned during dialog construction, so null means the buttons don't
        // exist yet.
        if (deleteButton != null) {
            boolean validPath = false;
            boolean pluginExists = false;
            String pluginInstallationPath = locationChooser.getPath();
            File folder = new File(pluginInstallationPath);
            if (folder.exists() && folder.canWrite()) {
            	validPath = true;
                File pluginPath = new File(folder, pluginFolderName);
	        	if (pluginPath.exists()) pluginExists = true;
            }
        	specifiedButton.setEnabled(validPath);
            deleteButton.setEnabled(pluginExists);
        } // else dialog is first being created, don't do anything here yet
    }
    
    /**
     * Runs with pluginFolder already set by the calling button. Order matters here: the properties
     * are written before writeScripts because writeScript reads the color space and temporary
     * folder from the properties, not from the widgets.
     */
    void installPlugin() {
        succeeded = true;

        // validate folder
        String temporaryImagesPath = tempImagesChooser.getPath();
        // A blank or whitespace-only path skips validation and later makes the scripts use the
        // editor's own temporary folder.
        if (!temporaryImagesPath.trim().equals("") ){ // if blank, that means use lightroom default
        	File temporaryImagesFolder = new File(temporaryImagesPath);
        	// mkdirs is tried first, so a missing but creatable folder passes; the exists and
        	// canWrite checks then catch folders that could not be made.
        	temporaryImagesFolder.mkdirs();
        	if (!temporaryImagesFolder.exists() || !temporaryImagesFolder.canWrite()) {
        		JOptionPane.showMessageDialog(dialog,
                        "Temporary images folder "+temporaryImagesPath+" cannot be written. " +
                        "\nChoose another folder, or delete the folder name entirely.",
                        "Invalid temporary images folder",
                        JOptionPane.ERROR_MESSAGE);
        		succeeded = false;
	            return;
        	}
        }
        
        String colorSpace = (String)colorSpaceBox.getSelectedItem();
        frame.getGUIProperties().setProperty(PreferenceDefaults.defaultColorSpaceKey, colorSpace);
        
        // The raw path is stored, even if it is only whitespace; writeScript later tests it
        // against the empty string only.
        frame.getGUIProperties().setProperty(PreferenceDefaults.temporaryImagesFolderKey, tempImagesChooser.getPath());

        writeScripts();

        // On failure the dialog stays open so the user can pick another folder; writeScript has
        // already shown the error.
        if (succeeded) {
            // informational dialog
            frame.getGUIProperties().setProperty(PreferenceDefaults.currentInstallationFolderKey, pluginFolder.getPath());
            locationChooser.setPathText(pluginFolder.getPath());
            JOptionPane.showMessageDialog(dialog,
                "Plugin scripts successfully created in "+(new File(pluginFolder, pluginFolderName)).getPath()+"\n"+
                "using default color space "+colorSpace+" .",
                "Lightroom plugin scripts created",
                JOptionPane.PLAIN_MESSAGE);
            // Closing the modal dialog releases the blocked setVisible call in createPlugin, which
            // then returns the true succeeded value.
            dialog.setVisible(false);
            dialog.dispose();
        }
        // Saves the configuration whether or not writing succeeded, so the chosen color space and
        // temporary folder persist either way.
        refreshApp();
    }
    
    void refreshApp(){
    	frame.saveConfiguration();
    }
    
    /**
     * Each write is guarded by succeeded, so the first failure stops the rest. The version key is
     * recorded only when every write succeeded, which lets updatePluginIfNeeded retry on the next
     * run after a partial write.
     */
    void writeScripts() {
    	if (succeeded) writeScript("lrplugin/presets/ZereneStacker.lrtemplate");
        if (succeeded) writeScript("lrplugin/ZereneStackerApp.lua");
        if (succeeded) writeScript("lrplugin/ExportToZereneStacker.lua");
        if (succeeded) writeScript("lrplugin/Info.lua");
        if (succeeded) writeScript("lrplugin/ZereneStackerExportServiceProvider.lua");
        if (succeeded) writeScript("lrplugin/ZereneStackerUploadTask.lua");
        if (succeeded) writeScript("lrplugin/ExportToZereneStacker.lua");
        if (succeeded) {
            frame.getGUIProperties().setProperty(PreferenceDefaults.createdByZsVersionKey, VersionInfo.getVersionString());
            System.out.println("Created Lightroom plugin at "+pluginFolder.getPath());
        }
    }
    
    /** Silently update the plugin scripts, if needed.
     *  @return True if changes were made to the plugin scripts. */
    public boolean updatePluginIfNeeded() {
        // Three early exits leave the scripts untouched: no recorded installation folder, an
        // unstable application path, or a recorded version equal to the running one.
        boolean pluginUpdated = false;
        String pluginInstallationPath = frame.getGUIProperties().getProperty(PreferenceDefaults.currentInstallationFolderKey);
        if (pluginInstallationPath==null || pluginInstallationPath.equals("")) {
            System.out.println("Lightroom plugin is up to date.");
            return pluginUpdated;
        }
        if (!isAppPathStable()) {
            // application location is not stable
            System.out.println("Lightroom plugin not updated because application path is not stable");
            return pluginUpdated;
        }

        String lastVersionChecked = frame.getGUIProperties().getProperty(PreferenceDefaults.createdByZsVersionKey);
        if (VersionInfo.getVersionString().equals(lastVersionChecked)) {
            // scripts were already written by this version
            return pluginUpdated;
        }
        // Must be true before writeScripts, whose guards would otherwise skip every script.
        succeeded = true;
        // Reuses the folder saved by the last successful install; it is not checked for
        // writability, so a failure shows up through writeScript.
        pluginFolder = new File(pluginInstallationPath);
        writeScripts();
        if (succeeded) {
            // The configuration is saved only on success; on failure the old version key remains,
            // so another update is attempted next time.
            frame.saveConfiguration();
            pluginUpdated = true;
            System.out.println("Lightroom plugin was updated.");
        } else {
            System.out.println("Lightroom plugin was not updated due to problems reported above.");
        }
        return pluginUpdated;
    }
    
    /** Returns the folder where Lightroom looks for plugin modules. */
    String getModulesPath() {
        String modulesPath = null;
        String temp = null;
        // On Mac the base is two levels above the application data directory; if that directory
        // were A/B/C, the Modules path would start at A.
        if (ComputerConfiguration.isMacOSX()) {
            temp = MainFrame.getApplicationDataDirectory().getParentFile().getParentFile().getPath();
            temp += "/Application Support/Adobe/Lightroom/Modules";
        } else if (ComputerConfiguration.isWindows()) {
            // On Windows the base is the immediate parent of the application data directory.
            temp = MainFrame.getApplicationDataDirectory().getParentFile().getPath();
            temp += "/Adobe/Lightroom/Modules";
        } else {
            throw new RuntimeException("Lightroom plugin not supported except on Windows or Mac");
        }
        // The path is URL-decoded before use, so encoded characters such as %20 become their plain
        // form in the dialog text and the created folder.
        modulesPath = TextUtils.urlDecode(temp);
        System.out.println("Lightroom plugin Modules path = "+modulesPath);
        return modulesPath;
    }

    /** The path is unstable when macOS runs the application from a translocated location. */
    boolean isAppPathStable() {
        boolean stable = true;
        // A case-insensitive substring test on the whole application path; any path containing the
        // marker counts as unstable.
        String appPath = getApplicationPath().toLowerCase();
        if (appPath.contains("apptranslocation")) stable = false;
        return stable;
    }
    
    String getApplicationPath() {
        if (applicationPath == null) {
            String temp = null;
            File appRoot = MainFrame.getApplicationRootDirectory();
            if (ComputerConfiguration.isMacOSX()) {
                // On Mac the stored path is three folder levels above the application root
                // directory.
                temp = appRoot.getParentFile().getParentFile().getParentFile().getAbsolutePath();
            } else if (ComputerConfiguration.isWindows()) {
            	// Backslashes become forward slashes, so a root of C:\Apps\Stack yields
            	// C:/Apps/Stack/ followed by the fixed executable name.
            	String correct = (appRoot.getPath()+"/zsnocons.exe").replaceAll("\\\\", "/");
                temp = correct;
            } else {
                throw new RuntimeException("Lightroom plugin not supported except on Windows or Mac");
            }
            // Any version string containing "Unknown" replaces the computed path with a fixed
            // literal path.
            if (VersionInfo.getVersionString().contains("Unknown")) {
                temp = "C:/Program Files/ZereneStacker/zsnocons.exe";
            }
            applicationPath = TextUtils.urlDecode(temp);
            System.out.println("Lightroom plugin application path = " + applicationPath);
        }
        return applicationPath;
    }
	
    /**
     * Copies one bundled template to the plugin folder, substituting placeholders line by line.
     * Any exception (missing resource, unwritable file) is reported in a dialog and clears
     * succeeded instead of propagating.
     */
    void writeScript(String sourceName) {
        String applicationPath = getApplicationPath();
        String colorSpace = frame.getGUIProperties().getProperty(PreferenceDefaults.defaultColorSpaceKey);
        String[] colorSpaceArray = new String[] {"sRGB","AdobeRGB","ProPhotoRGB"}; // attention: kept in two places
        String allowedColorSpaces = "";
        String c = "'"+colorSpace+"'";
        allowedColorSpaces += c;
        // Builds a quoted, comma-separated list with the default first; default "sRGB" gives
        // 'sRGB','AdobeRGB','ProPhotoRGB'.
        for (String s : colorSpaceArray) if (!s.equals(colorSpace)) allowedColorSpaces += ","+"'"+s+"'";

        String setTempPathCommand = "local parentTempPath = LrPathUtils.getStandardFilePath( \"temp\" )";
        String defaultParentPath = frame.getGUIProperties().getProperty(PreferenceDefaults.temporaryImagesFolderKey);
        // An empty saved folder keeps the command that asks the editor for its standard temporary
        // path.
        if (!defaultParentPath.equals("")){
        	String encoded = TextUtils.urlDecode(defaultParentPath);
        	// Each backslash is doubled so a Windows path survives inside the double-quoted string
        	// literal, turning C:\Temp into C:\\Temp.
        	encoded = encoded.replace("\\","\\\\");
        	setTempPathCommand = "local parentTempPath = \""+encoded+"\"";
        }

        try {
            // Templates are looked up relative to MainFrame's package under resources, with ".txt"
            // appended to the source name.
            InputStream istream = MainFrame.class.getResourceAsStream("resources/"+sourceName+".txt");
            InputStreamReader istreamReader = new InputStreamReader(istream);
            BufferedReader reader = new BufferedReader(istreamReader);
            try {
            // For "lrplugin/Info.lua" the destination is the plugin folder name followed by
            // "/Info.lua" under pluginFolder; mkdirs creates that subfolder and any preset
            // subfolder.
            File destFile = new File(pluginFolder, "ZereneStacker."+sourceName);
            destFile.getParentFile().mkdirs();
            PrintStream ostream = new PrintStream(destFile);
            // The nested finally blocks close the output and then the reader, even when reading or
            // writing throws.
            try {
            BufferedReader dialogReader = null;
            String textLine;
            while ((textLine=reader.readLine()) != null) {
                textLine = textLine.replaceAll("%ZS_APP_PATH%", applicationPath);
                textLine = textLine.replaceAll("%DEFAULT_COLORSPACE%", colorSpace);
                textLine = textLine.replaceAll("%ALLOWED_COLORSPACES%", allowedColorSpaces);
                // Plain replace is used here, so the command text, including its doubled
                // backslashes and quotes, is copied literally.
                textLine = textLine.replace("%SET_PARENTTEMPPATH_COMMAND%", setTempPathCommand);
                ostream.println(textLine);
            }
            } finally {
                ostream.close();
            }
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            // The error goes over the dialog when one exists, and over the main frame during a
            // silent update before the dialog has been built.
            Window w = dialog;
            if (w==null) w = frame;
            JOptionPane.showMessageDialog(w,
                    "Problem writing script file: \n"
                    +ex.getMessage(),
                    "Problem writing script file",
                    JOptionPane.ERROR_MESSAGE);
            succeeded = false;
        }
    }
	
}
