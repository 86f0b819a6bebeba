package com.quarebex.stacker.gui;

import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.engine.BrightnessAdjustment;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.Registration;
import com.quarebex.stacker.engine.SourceImage;
import com.quarebex.stacker.engine.StackImage;
import com.quarebex.stacker.gui.batch.BatchList;
import com.quarebex.stacker.gui.batch.BatchModel;
import com.quarebex.stacker.gui.batch.ParameterSynchronizer;
import com.quarebex.stacker.gui.chooser.ChooserRegistry;
import com.quarebex.stacker.gui.chooser.ExtensionFileFilter;
import com.quarebex.stacker.gui.chooser.ZipArchiveFile;
import com.quarebex.stacker.gui.stackshot.StackShotPanel;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.ThreadUtil;
import com.quarebex.util.xml.XmlChildReader;
import com.quarebex.util.xml.XmlReader;
import com.quarebex.util.xml.XmlWriter;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

public class MainFrame extends JFrame implements ImageListener {

    /**
     * Gives anonymous inner classes a reference to this frame.
     */
    MainFrame frame = this;

    JPanel topPanel;

    JLabel statusLabel;
    JList fileList;
    JPopupMenu popupMenu;
    JMenuBar menuBar;
    JToolBar toolBar;
    JMenuItem alignItem;
    JMenuItem alignAllItem;
    JMenuItem stackItem;
    JMenuItem saveAsItem;
    JMenuItem exitItem;
    JMenuItem metricsItem;
    JMenuItem batchItem;
    JMenuItem adjustItem;
    JMenuItem openBatchItem;
    JMenuItem closeBatchItem;
    JMenuItem batchShowDialogItem;
    JMenuItem aboutMenuItem;
    AddFilesAction addInputAction;

    PreferencesDialog processor;
    BatchModel progressListener;

    StackShotPanel stackshotPanel;

    /**
     * Written by the save worker thread and read on the event thread when saving completes.
     */
    long bytesWritten;
    int imagesSaved;
    FileSystemView fileSystemView;

    FileChooser batchChooser = null;
    FileChooser adjustmentChooser = null;
    FileChooser currentProject = null;
    ImageSaveParamsPanel currentProjectState = null;
    ExtensionFileFilter jpegFilter, rightChooser;

    Project engine = null;

    /**
     * Read by the save worker between stages to stop early.
     */
    boolean batchAborted = false;

    GuiProperties guiProperties; //the properties associated with the gui

    static LicenseManager licenseManager;

    boolean busy = false;

    static GuiProperties cachedGUIProperties = null;
    static PrintStream logStream = null;


    int showImageFormatDialog() {
        final ImageSaveParamsPanel panel = new ImageSaveParamsPanel(null);
        loadFormatPanel(panel); //fill it with stored values
        final JCheckBox showBox = new JCheckBox("Show these parameters during image save");
        showBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!showBox.isSelected()) {
                    JOptionPane.showMessageDialog(frame, "These parameters will not be shown during image save.\nIf you want to see them again, you can turn them on at Options > Preferences > Image Saving.",
                        "Image format parameters", JOptionPane.PLAIN_MESSAGE);
                }
            }
        });
        // setSelected does not fire ActionEvents, so the listener's notice appears only when the
        // user clicks the box.
        showBox.setSelected(guiProperties.getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey));
        Object options[] = {"Save image", "Cancel"};
        int answer = JOptionPane.showOptionDialog(getDialogParent(), new Object[]{panel, showBox},
            "Set image file format",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // The options array maps "Save image" to index 0, which equals OK_OPTION. Closing the
        // dialog stores nothing.
        if (answer == JOptionPane.OK_OPTION) {
            // Only switching the panel off is saved here. Ticking the box while the preference is
            // off does not turn it back on.
            if (!showBox.isSelected()) {
                //hide prefs panel
                if (guiProperties.getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey)) {
                    guiProperties.setBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey, false);
                }
            }
            storeFormatPanel(panel); //make the panel contents come from the user-set values
        }
        return answer;
    }


    public void loadFormatPanel(ImageSaveParamsPanel panel) {
        readFormatProperties(guiProperties, panel);
    }


    public void readFormatProperties(GuiProperties from, ImageSaveParamsPanel panel) {
        String fileType = from.getProperty(PreferenceDefaults.saveImageFileTypeKey);
        int bitDepth = from.getInt(PreferenceDefaults.saveImageBitsPerColorKey);
        float quality = from.getFloat(PreferenceDefaults.saveImageCompressionQualityKey);
        String tiffKind = from.getProperty(PreferenceDefaults.saveImageCompressionTypeKey);
        boolean rescaled = from.getBoolean(PreferenceDefaults.saveImageRescaleKey);
        panel.setFileType(fileType);
        // Any stored depth other than 16 is shown as 8-bit.
        panel.set16Bit(bitDepth == 16);
        panel.setQuality(quality);
        panel.setCompressionType(tiffKind);
        panel.setDynamicRangeRetained(rescaled);
    }


    public void storeFormatPanel(ImageSaveParamsPanel panel) {
        writeFormatProperties(guiProperties, panel);
    }


    public void writeFormatProperties(GuiProperties to, ImageSaveParamsPanel panel) {
        // Only 8 or 16 is ever stored.
        to.setInt(PreferenceDefaults.saveImageBitsPerColorKey, panel.is16BitSelected() ? 16 : 8);
        to.setProperty(PreferenceDefaults.saveImageFileTypeKey, panel.getFileType());
        to.setFloat(PreferenceDefaults.saveImageCompressionQualityKey, panel.getQuality());
        to.setProperty(PreferenceDefaults.saveImageCompressionTypeKey, panel.getCompressionType());
        to.setBoolean(PreferenceDefaults.saveImageRescaleKey, panel.isDynamicRangeRetained());
    }


    void initSaveChooser() {
        if (currentProject == null) {
            // Created once. It starts in the input chooser's current directory.
            currentProject = new FileChooser(addInputAction.getChooser().getCurrentDirectory());
            System.out.println("mSaveFileChooser created to " + addInputAction.getChooser().getCurrentDirectory().getPath());
            currentProject.setName("MainFrame Save File Chooser");
            currentProject.setDialogTitle("Save");

            jpegFilter = new ExtensionFileFilter(new String[]{"jpg", "jpeg"}, "JPEG image",
                new String[]{ExtensionFileFilter.JPEG_ONLY});
            currentProject.addChoosableFileFilter(jpegFilter);

            rightChooser = new ExtensionFileFilter(new String[]{"tif", "tiff"}, "TIFF image",
                new String[]{ExtensionFileFilter.TIFF_FIRST,
                ExtensionFileFilter.TIFF_SECOND});
            currentProject.addChoosableFileFilter(rightChooser);

            ChooserRegistry.register(currentProject);

            currentProjectState = new ImageSaveParamsPanel(currentProject);
            // The accessory panel is attached only if the preference is on when the chooser is
            // first created. Later changes do not affect this chooser.
            if (getGUIProperties().getBoolean(PreferenceDefaults.augmentJFileChoosersKey)) {
                currentProject.setAccessory((JComponent) currentProjectState);
            }
        }
    }


    void prepareSaveChooser() {
        initSaveChooser();

        //force use of just the chosen one
        currentProject.setAcceptAllFileFilterUsed(false);

        currentProject.setMultiSelectionEnabled(false);

        loadFormatPanel(currentProjectState); //configure panel to store props
        String fileType = guiProperties.getProperty(PreferenceDefaults.saveImageFileTypeKey);
        // The file-type preference must be non-null. Values other than "jpg" and "tif" leave the
        // current filter as it is.
        if (fileType.equals("jpg")) {
            currentProject.setFileFilter(jpegFilter);
        }
        if (fileType.equals("tif")) {
            currentProject.setFileFilter(rightChooser);
        }
    }


    public FileChooser getSaveChooser() {
        // The format panel and filter are applied only on the first call. Callers that need
        // current preferences use prepareSaveChooser.
        if (currentProject == null) {
            prepareSaveChooser();
        }
        return currentProject;
    }


    void initBatchChooser() {
        if (batchChooser == null) {
            batchChooser = new FileChooser();
            batchChooser.setName("MainFrame Batch File Chooser");
            ChooserRegistry.register(batchChooser);
            // The last-used batch folder is preferred. Without one, the input chooser's folder is
            // used.
            String path = guiProperties.getProperty(PreferenceDefaults.batchFileChooserLastDirectoryKey);
            if (path == null) {
                path = addInputAction.getChooser().getCurrentDirectory().getAbsolutePath();
            }
            File dir = fileSystemView.createFileObject(path);
            if (dir != null) {
                batchChooser.setCurrentDirectory(dir);
            }
            batchChooser.setSelectedFile(new File("AcmeBatch.xml"));
        }
    }


    void initAdjustmentChooser() {
        if (adjustmentChooser == null) {
            adjustmentChooser = new FileChooser();
            adjustmentChooser.setName("MainFrame AdjustmentParameters File Chooser");
            ChooserRegistry.register(adjustmentChooser);
            String path = guiProperties.getProperty(PreferenceDefaults.adjustmentParametersFileChooserLastDirectoryKey);
            if (path == null) {
                path = addInputAction.getChooser().getCurrentDirectory().getAbsolutePath();
            }
            File dir = fileSystemView.createFileObject(path);
            if (dir != null) {
                adjustmentChooser.setCurrentDirectory(dir);
            }
            adjustmentChooser.setSelectedFile(new File("AdjustmentParameters.txt"));
        }
    }


    public void syncAdjustmentProperties() {
        if (!licenseManager.promptStartTrial(SettingKeys.batchSlabbing)) {
            return;
        }
        GuiProperties tempGUIProperties = getGUIProperties().copy();
        //store the current output values (defaults included) explicitly in the copy
        refreshProperty(tempGUIProperties, PreferenceDefaults.outputImageNamingTemplateKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageFileTypeKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageCompressionTypeKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageCompressionQualityKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageBitsPerColorKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImageRescaleKey);
        refreshProperty(tempGUIProperties, PreferenceDefaults.saveImagePropagateExifKey);

        GuiProperties props = getGUIProperties();
        //set the output properties from the slab-specific values so the dialog shows those
        copyProperty(props, PreferenceDefaults.outputImageNamingTemplateKey, PreferenceDefaults.slabbingOutputImageNamingTemplateKey);
        copyProperty(props, PreferenceDefaults.saveImageFileTypeKey, PreferenceDefaults.slabbingSaveImageFileTypeKey);
        copyProperty(props, PreferenceDefaults.saveImageCompressionTypeKey, PreferenceDefaults.slabbingSaveImageCompressionTypeKey);
        copyProperty(props, PreferenceDefaults.saveImageCompressionQualityKey, PreferenceDefaults.slabbingSaveImageCompressionQualityKey);
        copyProperty(props, PreferenceDefaults.saveImageBitsPerColorKey, PreferenceDefaults.slabbingSaveImageBitsPerColorKey);
        copyProperty(props, PreferenceDefaults.saveImageRescaleKey, PreferenceDefaults.slabbingSaveImageRescaleKey);
        copyProperty(props, PreferenceDefaults.saveImagePropagateExifKey, PreferenceDefaults.slabbingSaveImagePropagateExifKey);

        boolean propUseDialog = true;
        if (propUseDialog) {
            ensureApController();
            processor.showSlabPage();
            if (processor.isCancelled()) {
                propUseDialog = false;
            } else {
                // Moves the values edited in the dialog into the slab keys of the copy. The copy
                // then replaces the live properties.
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingOutputImageNamingTemplateKey, props.getProperty(PreferenceDefaults.outputImageNamingTemplateKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageFileTypeKey, props.getProperty(PreferenceDefaults.saveImageFileTypeKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageCompressionTypeKey, props.getProperty(PreferenceDefaults.saveImageCompressionTypeKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageCompressionQualityKey, props.getProperty(PreferenceDefaults.saveImageCompressionQualityKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageBitsPerColorKey, props.getProperty(PreferenceDefaults.saveImageBitsPerColorKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImageRescaleKey, props.getProperty(PreferenceDefaults.saveImageRescaleKey));
                tempGUIProperties.setProperty(PreferenceDefaults.slabbingSaveImagePropagateExifKey, props.getProperty(PreferenceDefaults.saveImagePropagateExifKey));
            }
        }
        //now sync
        BatchList sourceBatchList = progressListener.getBatchList();
        // Synchronizing, re-setting the batch list, recording trial use and resetting the
        // workspace happen only when the slab page was not cancelled.
        if (propUseDialog) {
            new ParameterSynchronizer(frame, engine, sourceBatchList, props, tempGUIProperties).synchronize();
        }
        // Restores every property from the copy made at the top, whether the dialog was accepted
        // or cancelled. The general output keys get back the values saved in the copy, so the slab
        // values copied into them below never stay in effect. On acceptance, the copy also carries
        // the edited slab values.
        getGUIProperties().clear();
        getGUIProperties().putAll(tempGUIProperties);
        if (propUseDialog) {
            progressListener.setBatchList(sourceBatchList);
            licenseManager.storeTrialInfo(SettingKeys.batchSlabbing);
            resetWorkspace();
        }
    }


    /**
     * The destination key comes first and the source key second.
     */
    void copyProperty(GuiProperties props, String destinationKey, String sourceKey) {
        props.setProperty(destinationKey, props.getProperty(sourceKey));
    }


    void refreshProperty(GuiProperties props, String refreshKey) {
        props.setProperty(refreshKey, props.getProperty(refreshKey));
    }


    public void openBatchFile(boolean addToExisting) {
        initBatchChooser();
        restoreChooserSize(batchChooser, PreferenceDefaults.batchScriptFileChooserSizeKey);
        int choice = batchChooser.showOpenDialog(frame);
        saveChooserSize(batchChooser, PreferenceDefaults.batchScriptFileChooserSizeKey);
        if (choice == FileChooser.APPROVE_OPTION) {
            File chosen = batchChooser.getSelectedFile();
            loadBatchScript(chosen.getAbsolutePath(), addToExisting);
        }
    }


    void loadBatchScript(String scriptPath, boolean addToExisting) {
        try {
            File file = ChooserRegistry.getInstance().createFileObject(scriptPath);
            InputStream inStrm = ChooserRegistry.getInstance().openStream(file);
            XmlReader reader = new XmlReader(inStrm);
            XmlChildReader queue = reader.readNestedObject("BatchQueue");
            BatchList batchList = new BatchList(this);
            batchList.load(queue, this);
            // Appending copies the loaded entries into the model's current list and then sets that
            // list again.
            if (addToExisting) {
                BatchList existing = progressListener.getBatchList();
                for (int i = 0; i < batchList.size(); i++) {
                    existing.add(batchList.get(i));
                }
                progressListener.setBatchList(existing);
            } else {
                progressListener.setBatchList(batchList);
            }
        } catch (Exception ex) {
            // Any failure leaves the batch model unchanged and is reported in a dialog and on
            // standard output.
            String warn = "Batch file " + scriptPath + " does not exist or cannot be read as a batch script.";
            String detail = ex.getMessage();
            if (detail != null) {
                warn = warn + "\n Detailed error message was: " + detail;
            }
            JOptionPane.showMessageDialog(getDialogParent(),
                    warn,
                    "Batch file cannot be read",
                    JOptionPane.ERROR_MESSAGE);
            System.out.println(warn);
            ex.printStackTrace(System.out);
        }
    }


    static String writtenByKey = "WrittenBy";
    boolean stateFlag;


    public void saveBatchFile() {
        initBatchChooser();
        restoreChooserSize(batchChooser, PreferenceDefaults.batchScriptFileChooserSizeKey);
        int choice = batchChooser.showSaveDialog(frame);
        saveChooserSize(batchChooser, PreferenceDefaults.batchScriptFileChooserSizeKey);
        if (choice != FileChooser.APPROVE_OPTION) {
            return;
        }
        File batchScriptFile = batchChooser.getSelectedFile();
        BatchList batchList = progressListener.getBatchList();
        // The XML is built before the file checks, so a cancelled overwrite discards it.
        XmlWriter writer = new XmlWriter("ZereneStackerBatchScript");
        writer.writeString(writtenByKey, "Acme Imager " + VersionInfo.getVersionString());
        writer.writeObject("BatchQueue", batchList);
        try {
            // Entries inside zip archives are read-only here. Rejecting them goes to the error
            // dialog.
            if (batchScriptFile instanceof ZipArchiveFile) {
                throw new RuntimeException("Cannot write into a zip archive.");
            }
            // The prompt appears only if the chooser has not already allowed overwriting. The
            // default button cancels the save.
            if (batchScriptFile.exists() && !batchChooser.isOverwriteAllowed()) {
                Object overwriteOptions[] = {"Yes, replace it", "No, cancel the save"};
                int overwriteAnswer = JOptionPane.showOptionDialog(getDialogParent(),
                        batchScriptFile.getPath() + " already exists.  Do you want to replace it?",
                        "File or directory already exists",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,     //no custom icon
                        overwriteOptions,  //button titles
                        overwriteOptions[1] //default button = "No, cancel the save"
                );
                if (overwriteAnswer != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            FileOutputStream out = new FileOutputStream(batchScriptFile);
            writer.write(out);
            out.close();
            System.out.println("Batch file saved to: " + batchScriptFile.getPath());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Batch file " + batchScriptFile.getAbsolutePath() + " cannot be written.\nError was: " + ex.getMessage(),
                    "Batch file cannot be written",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
    }


    public void saveAdjustmentParameters() {
        if (!licenseManager.promptStartTrial(SettingKeys.exportAdjustmentParameters)) {
            return;
        }
        initAdjustmentChooser();
        frame.restoreChooserSize(adjustmentChooser, PreferenceDefaults.adjustmentParametersFileChooserSizeKey);
        int choice = adjustmentChooser.showSaveDialog(frame);
        frame.saveChooserSize(adjustmentChooser, PreferenceDefaults.adjustmentParametersFileChooserSizeKey);
        if (choice != FileChooser.APPROVE_OPTION) {
            return;
        }
        File adjustmentParametersFile = adjustmentChooser.getSelectedFile();
        try {
            // Both sides of the non-short-circuit & are always evaluated.
            if (adjustmentParametersFile.exists() & !adjustmentChooser.isOverwriteAllowed()) {
                Object overwriteOptions[] = {"Yes, replace it", "No, cancel the save"};
                int overwriteAnswer = JOptionPane.showOptionDialog(frame.getDialogParent(),
                        adjustmentParametersFile.getPath() + " already exists.  Do you want to replace it?",
                        "File or directory already exists",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,     //no custom icon
                        overwriteOptions,  //button titles
                        overwriteOptions[1] //default button = cancel
                );
                if (overwriteAnswer != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // A count of zero or less counts as failure. Trial use is recorded only on success.
            if (engine.saveAdjustmentParameters(adjustmentParametersFile) > 0) {
                licenseManager.storeTrialInfo(SettingKeys.exportAdjustmentParameters);
            } else {
                System.out.println("Problem writing adjustment parameters file!");
                throw new RuntimeException("Unknown cause");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(frame.getDialogParent(),
                    "Adjustment parameters file " + adjustmentParametersFile.getAbsolutePath() + " cannot be written.\nError was: " + ex.getMessage(),
                    "Adjustment parameters file cannot be written",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
    }


    //exports images after alignment adjustments
    void saveAdjustedImages() {
        if (!licenseManager.promptStartTrial(SettingKeys.saveAdjustedInputImages)) {
            return;
        }
        EngineItem selectedItem = null;
        prepareSaveChooser();
        boolean allAligned = true;

        // The dirty flag marks which images the worker will save. All flags are cleared first,
        // then set again only for aligned selected items. Without the reset, images marked by an
        // earlier export would be saved again.
        for (SourceImage src : engine.getSourceImages()) {
            src.setDirty(false);
        }

        final Vector<String> fileNames = new Vector<String>();
        Object values[] = fileList.getSelectedValues();
        // With no selection, the whole export is skipped without any message.
        if (values != null && values.length > 0) {
            for (Object value : values) {
                if (value instanceof EngineItem) {
                    EngineItem item = (EngineItem) value;
                    if (selectedItem == null) {
                        selectedItem = item;
                    }
                    if (item.getEngine().getRegistration() == null) {
                        allAligned = false;
                    } else {
                        item.getEngine().setDirty(true);
                        String result = item.getEngine().getSource().getFileName();
                        // The file name must contain a dot; the base name is the text before the
                        // last dot. For example, "IMG_0012.JPG" gives "IMG_0012". These base names
                        // are what confirmOverwrite checks.
                        fileNames.add(result.substring(0, result.lastIndexOf(".")));
                    }
                }
            }
            if (!allAligned) {
                Object options[] = {"Yes, proceed", "No, cancel the save"};
                int answer = JOptionPane.showOptionDialog(getDialogParent(),
                        "Some selected images have not been aligned yet.  \nDo you want to proceed with just the ones that have?",
                        "Some images have not been aligned.",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,     //no custom icon
                        options,  //button titles
                        options[1] //default button = "No, cancel the save"
                );
                if (answer != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            //operation approved - ask where to put output images
            final File previousCurrentDirectory = currentProject.getCurrentDirectory();
            // The save chooser is shared with ordinary image saves. Its directory, selected file,
            // dialog type and title are saved here and restored at the end of this block.
            final File previousSelectedFile = currentProject.getSelectedFile();
            File subfolder = null;
            if (engine.getProjectDir().canWrite()) {
                subfolder = new File(engine.getProjectDir(), "AdjustedSourceImages");
                subfolder.mkdir();
            }

            final int previousDialogType = currentProject.getDialogType();
            final String previousDialogTitle = currentProject.getDialogTitle();
            currentProject.setDialogType(FileChooser.SAVE_DIALOG);
            currentProject.setSelectedFile(subfolder);
            currentProject.setCurrentDirectory(getInitialSaveFolder());
            currentProject.setDialogTitle("Save Adjusted Source Images in...");

            boolean gotImageType = false;
            int choice;
            File outPath = null;
            currentProject.setCurrentDirectory(getInitialSaveFolder());
            // Loops until the user cancels, which leaves outPath null, or approves a non-null
            // selection. An approval with nothing selected shows the dialog again.
            while (!gotImageType) {
                restoreChooserSize(currentProject, PreferenceDefaults.saveImageFileChooserSizeKey);
                choice = currentProject.showSaveDialog(frame);
                saveChooserSize(currentProject, PreferenceDefaults.saveImageFileChooserSizeKey);
                if (choice != FileChooser.APPROVE_OPTION) {
                    //did not click "save" in the FileChooser
                    gotImageType = true;
                    continue;
                }
                //user has clicked the "save" button
                File selected = currentProject.getSelectedFile();
                if (selected != null) {
                    gotImageType = true;
                    outPath = selected; //get filename (sans extension!) and path
                }
            }
            if (!(outPath == null)) {
                // The preselected subfolder name can end up as the file name inside that same
                // folder. For example, .../AdjustedSourceImages/AdjustedSourceImages becomes
                // .../AdjustedSourceImages, so the folder itself is used.
                if (outPath.getName().equals(outPath.getParentFile().getName())) { //filename matches directory name
                    outPath = outPath.getParentFile();
                }

                updateOutputType();
                final String[] names = new String[fileNames.size()];
                for (int k = 0; k < names.length; k++) {
                    names[k] = (String) fileNames.get(k);
                }
                if (confirmOverwrite(outPath, names)) {
                    final File outDirectory = outPath;
                    // Transforming and saving run off the event thread. The completion message
                    // goes back through runOnEventThread.
                    Thread worker = new Thread(new Runnable() {
                        public void run() {
                            // These fields are reset on every run. The completion message on the
                            // event thread reads them after the loop.
                            bytesWritten = 0;
                            imagesSaved = 0;
                            String extension = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileTypeKey);
                            for (SourceImage engineImage : engine.getSourceImages()) {
                                if (!engineImage.isDirty()) {
                                    continue;
                                }
                                // The maximum equals the number of aligned selected images, which
                                // is also the number of dirty images.
                                setProgressMax(names.length);
                                setProgress(imagesSaved);
                                String inPath = engineImage.getSource().getFileName();
                                String outFilename = inPath.substring(0, inPath.lastIndexOf("."));
                                String outPath = new File(outDirectory, outFilename).getPath();
                                // The extension comes from the file-type preference and is added
                                // only when missing, compared in lower case. For example, with
                                // "tif", IMG_0012 becomes IMG_0012.tif.
                                if (!outPath.toLowerCase().endsWith("." + extension)) {
                                    outPath = outPath + "." + extension;
                                }
                                //overwrite any existing file
                                File file = new File(outPath);
                                // Any existing file is deleted before writing. The delete result
                                // is not checked.
                                file.delete();
                                try {
                                    // batchAborted is checked between loading, transforming and
                                    // saving. A break ends the whole loop, not just the current
                                    // image.
                                    if (!batchAborted) {
                                        StackImage alignmentETC = engineImage.getAlignmentData();
                                        if (!batchAborted) {
                                            Registration registration = engineImage.getRegistration();
                                            StackImage toSave = engine.transformImage(alignmentETC, registration);
                                            if (!batchAborted) {
                                                BrightnessAdjustment brightnessInstructions = engineImage.getBrightness();
                                                if (brightnessInstructions != null) {
                                                    brightnessInstructions.applyTo(toSave);
                                                }
                                                Object dm = null;
                                                long numBytes = engine.saveImage(toSave, new File(outPath));
                                                bytesWritten = bytesWritten + numBytes;
                                                imagesSaved++;
                                                System.out.println("Saved file " + outPath + ", writing " + numBytes + " bytes.");
                                                getGUIProperties().setProperty(PreferenceDefaults.saveImageFolderPathLastUsedKey, new File(outPath).getParent());
                                            } else {
                                                break;
                                            }
                                        } else {
                                            break;
                                        }
                                    } else {
                                        break;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            ThreadUtil.runOnEventThread(new Runnable() {
                                public void run() {
                                    // The user gets either a beep or the summary dialog, never
                                    // both.
                                    if (guiProperties.getBoolean(PreferenceDefaults.beepOnSaveCompletionKey)) {
                                        Toolkit.getDefaultToolkit().beep();
                                    } else {
                                        DecimalFormat f = new DecimalFormat();
                                        f.setGroupingUsed(true);
                                        String done = "Saved " + imagesSaved + " image files.\n";
                                        String message = done + "Wrote " + f.format(bytesWritten) + " bytes of image files to directory " + outDirectory;
                                        JOptionPane.showMessageDialog(frame.getDialogParent(), message, "Image file size", JOptionPane.INFORMATION_MESSAGE);
                                    }
                                }
                            });
                            // Trial use is recorded unless the run was aborted, even if some
                            // images failed.
                            if (!batchAborted) {
                                //output images were saved successfully
                                licenseManager.storeTrialInfo(SettingKeys.saveAdjustedInputImages);
                            }
                            endBusy();
                        }
                    });
                    // Busy state is set before the worker starts; the worker clears it when it
                    // finishes.
                    startBusy(true, false);
                    worker.start();
                }
            }
            // This runs as soon as the worker starts, not when it finishes. The worker uses only
            // the captured outDirectory, not the chooser.
            currentProject.setCurrentDirectory(previousCurrentDirectory);
            currentProject.setSelectedFile(previousSelectedFile);
            currentProject.setDialogType(previousDialogType);
            currentProject.setDialogTitle(previousDialogTitle);
        }
    }


    void setInitialDirectory(FileChooser chooser) {
        //use the original source folder from preferences, if one is set
        String folderPath = Project.getPreferences().getProperty(PreferenceDefaults.originalSourceFilesFolderKey);
        // An empty or missing preference leaves the chooser untouched. A path that is not a
        // directory passes null, so the chooser falls back to its own default.
        if (folderPath != null && !folderPath.equals("")) {
            File initialDir = new File(folderPath);
            if (!initialDir.isDirectory()) {
                initialDir = null;
            }
            chooser.setCurrentDirectory(initialDir);
            System.out.println("for LR project, saveChooser.getCurrentDirectory() = " + chooser.getCurrentDirectory());
        }
    }


    File getInitialSaveFolder() {
        File saveFolder = null;
        String strategy = getGUIProperties().getProperty(PreferenceDefaults.saveImageDefaultFolderStrategyKey);
        System.out.println("strategy for initial save output folder: " + strategy);
        // The strategy must be non-null. An unknown value leaves saveFolder null, which gives the
        // home-directory warning.
        if (strategy.equals(PreferenceDefaults.withSourceValue)) {
            File dir = null;
            String specifiedPath = Project.getPreferences().getProperty(PreferenceDefaults.originalSourceFilesFolderKey);
            // With no explicit source folder, the first source image's folder is used. A project
            // with no images yields null.
            if (specifiedPath == null || specifiedPath.equals("")) {
                SourceImage engineImage = null;
                if (engine.getSourceImages().size() > 0) {
                    engineImage = engine.getSourceImages().get(0);
                }
                if (engineImage != null) {
                    File sourceImagePath = new File(engineImage.getSource().getPath());
                    dir = sourceImagePath.getParentFile();
                }
            } else {
                dir = new File(specifiedPath);
            }
            saveFolder = dir;
        }
        if (strategy.equals(PreferenceDefaults.usePreviousValue)) {
            String specifiedPath = getGUIProperties().getProperty(PreferenceDefaults.saveImageFolderPathLastUsedKey);
            if (specifiedPath != null) {
                saveFolder = new File(specifiedPath);
            }
        }
        if (strategy.equals(PreferenceDefaults.useSpecifiedValue)) {
            String specifiedPath = getGUIProperties().getProperty(PreferenceDefaults.saveImageFolderPathSpecifiedKey);
            if (specifiedPath != null) {
                saveFolder = new File(specifiedPath);
            }
        }
        if (saveFolder == null) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Warning: Default initial folder could not be determined.\nThe file navigator panel will use your home directory as a default folder.",
                    "Default folder could not be determined",
                    JOptionPane.WARNING_MESSAGE);
        } else if (!saveFolder.exists() || !saveFolder.canWrite()) {
            JOptionPane.showMessageDialog(getDialogParent(),
                    "Warning: Folder " + saveFolder.getPath() + " does not exist or cannot be written.\nThe file navigator panel will use your home directory as a default folder.",
                    "Default folder is not usable",
                    JOptionPane.WARNING_MESSAGE);
            saveFolder = null;
        }
        if (saveFolder == null) {
            saveFolder = (new File(System.getProperty("user.home")));
        }
        System.out.println("Returning save output image initial folder = " + saveFolder);
        return saveFolder;
    }

}
