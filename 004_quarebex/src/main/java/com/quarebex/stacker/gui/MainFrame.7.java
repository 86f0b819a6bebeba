/*
 * Handles the frame's save-side actions. It saves a project in place or to a newly chosen
 * directory, checks that directory, and remembers file chooser sizes. It also edits the image
 * format settings and loads, edits and saves batch queue scripts and registration parameter files.
 * Settings pass through the shared guiProperties object: choosers store their sizes there, the
 * image format panel is filled from it and written back, and batch editing swaps slab output keys
 * into the regular keys, then restores a clone. Save As writes on a background thread and posts
 * its result dialogs to the event thread; the choosers are built lazily once and then reused.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.events.StackerListener;
import com.quarebex.stacker.gui.batch.BatchBuilder;
import com.quarebex.stacker.gui.batch.BatchList;
import com.quarebex.stacker.gui.batch.BatchQueueManager;
import com.quarebex.stacker.gui.batch.TaskSelectionDialog;
import com.quarebex.stacker.gui.files.FileChooserSupport;
import com.quarebex.stacker.gui.files.ImageFileFilter;
import com.quarebex.stacker.gui.files.ZipArchiveFile;
import com.quarebex.util.ApplicationProperties;
import com.quarebex.util.EventDispatch;
import com.quarebex.util.Hashing;
import com.quarebex.util.xml.XmlDocument;
import com.quarebex.util.xml.XmlElement;
import com.quarebex.util.xml.XmlReader;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileSystemView;

/** Main GUI frame. */
public class MainFrame extends JFrame implements StackerListener {

	/**
	 * Alias of this frame, used as the dialog owner and parent inside anonymous listener classes
	 * where "this" would name the listener.
	 */
	MainFrame frame = this;
	static MainFrame instance = null;
	JToolBar toolBar;
	JMenuItem[] menuItems;
	JMenuItem saveProjectItem;
	JMenuItem saveProjectAsItem;
	JMenuItem saveImageItem;
	JMenuItem saveImageAsItem;
	JMenuItem imageFormatItem;
	JMenuItem loadBatchItem;
	JMenuItem appendBatchItem;
	JMenuItem editBatchItem;
	JMenuItem saveBatchItem;
	JMenuItem saveRegistrationItem;
	JMenuItem closeProjectItem;
	JMenuItem exitItem;
	AddFilesAction dragHandler;
	StatusBar statusBar;
	PreferencesDialog memoryAdvisor;
	TaskSelectionDialog taskSelectionDialog;
	BatchQueueManager batchModel;
	FileSystemView fileSystemView;
	/**
	 * Reset to false before a Save As and later set to that save's outcome by the background save
	 * thread; saveProjectToFile returns it.
	 */
	boolean busy;
	AppContext main = null;
	ApplicationProperties guiProperties;
	/**
	 * Shared by all frames; feature gating checks a feature before an action and records its use
	 * only after the action succeeds.
	 */
	static LicenseManager licenseManager;

	/** Saves the project. */
	boolean saveProject() {
		
		int savedOK = 0;
		prepareForSave();
		
		boolean retval = false;
		// With no current project there is no directory to save in place, so the Save As path runs
		// and its result is returned.
		if (!main.hasProject())
			retval = saveProjectToFile();
		else {
			// Saves synchronously on the calling thread into the existing project directory; only
			// the outcome message is posted to the event thread.
			retval = main.saveProjectTo(main.getProjectDirectory());
			if (retval)
				EventDispatch.postToEventThread(new Runnable() { public void run() {
					JOptionPane.showMessageDialog(getDialogParent(),
						"Project successfully saved.",
						"Project saved",
						JOptionPane.INFORMATION_MESSAGE); }});
			else
				EventDispatch.postToEventThread(new Runnable() { public void run() {
					JOptionPane.showMessageDialog(getDialogParent(),
						"Could not save project!",
						"Error in Save Project",
						JOptionPane.ERROR_MESSAGE); }});
		}
		return retval;
	}
	
	/**
	 * Asks for a new project location and saves the current project there in a background thread.
	 */
	boolean saveProjectToFile() {
		
		prepareForSave();

		busy = false;
		// Null means the user cancelled, gave an empty name, picked a non-project file or declined
		// a confirmation in the chooser.
		final File projectDirectory = chooseProjectFile();
		if (projectDirectory == null) return false;
		
		final String okToSave = "OKtoSave";
		// Any exception from the path lookups skips the nesting check and the save goes ahead.
		try {
			final String currentCanPath = main.getProjectDirectory().getCanonicalPath();
			final String newCanPath = projectDirectory.getCanonicalPath();
			// Canonical paths compare real locations, and the trailing separator keeps siblings
			// apart: with current /a/proj, /a/proj/sub is refused but /a/proj2 is allowed.
			if (newCanPath.startsWith(currentCanPath + File.separator)) {
				JOptionPane.showMessageDialog(this,
					"A project cannot be saved into itself.\n"
					+ "    Current project name = " + currentCanPath + "\n"
					+ "    New project name      = " + newCanPath + "\n",
					"Cannot save project into itself.",
					JOptionPane.ERROR_MESSAGE);
				return false;
			}
		} catch (Exception ex) {/*IGNORE*/}			
		
		final File target = projectDirectory;
		if (target != null) {
			// The write runs off the event thread; endBusy is called before the result dialog is
			// posted, and busy is set to the outcome last.
			Thread t = new Thread(new Runnable() { public void run() {
				boolean saveOK = false;
				System.out.println("Saving project to directory " + target);
				try {saveOK = main.saveProjectTo(target);} catch (Exception ex) {ex.printStackTrace();}
				MainFrame.this.endBusy();
				if (!saveOK)
					EventDispatch.postToEventThread(new Runnable() { public void run() {
						JOptionPane.showMessageDialog(getDialogParent(),
							"Could not save project to " + target.getAbsolutePath(),
							"Error in Save Project",
							JOptionPane.ERROR_MESSAGE); }});
				else
					EventDispatch.postToEventThread(new Runnable() { public void run() {
						JOptionPane.showMessageDialog(getDialogParent(),
							"Project successfully saved to: \n   " + main.getProjectDirectory().getAbsolutePath(),
							"Project saved",
							JOptionPane.INFORMATION_MESSAGE); }});
				busy = saveOK;
			}});
			// Busy mode is entered before the thread starts so the thread's endBusy call cannot
			// come before it.
			beginBusy(true, true);
			t.start();
		}
		// Read right after the thread is started; the thread overwrites busy with the save result
		// when it finishes.
		return busy;
	}
	
	FileChooserDialog projectChooser = null;
	/**
	 * Returns the project directory with any project extension stripped, or null on cancel or
	 * refusal; only a non-writable parent reopens the chooser, and every other rejection returns
	 * null.
	 */
	File chooseProjectFile() {
		
		// Ensure chooser is up:
		if (projectChooser == null) {
			// Built once and reused, so later calls keep the directory the user last browsed to.
			projectChooser = new FileChooserDialog(dragHandler.getContext().getDefaultDirectory());
			projectChooser.setDialogTitle("MainFrame Save Project Chooser");
		}
		
		// Configure chooser:
		projectChooser.setMultiSelectionEnabled(false);
		projectChooser.setSelectionMode(FileChooserDialog.FILES_ONLY);
		prepareSaveChooser(projectChooser);
		
		// Run the chooser until an acceptable location is chosen:
		boolean okToSave = false;
		File retval = null;
		while (!okToSave) {
			projectChooser.setApproveText("Set project name and location");
			// Selecting a single space blanks the name field; if the user leaves it blank, the
			// trimmed name is empty and the method returns null.
			projectChooser.setSelectedFile(new File(" "));
			restoreChooserSize(projectChooser, PreferenceDefaults.saveProjectFileChooserSize);
			int option = projectChooser.showSaveDialog(frame);
			saveChooserSize(projectChooser, PreferenceDefaults.saveProjectFileChooserSize);
			if (option != FileChooserDialog.APPROVE)
				return null;
			
			// Check file type:
			retval = projectChooser.getSelectedFile();
			String name = retval.getName().trim();
			if (name.equals("")) return null;
			String parentPath = retval.getParent();
			retval = new File(parentPath, name);
			// An existing file may be chosen only if it is a project file; its parent directory
			// then stands for the project.
			if (retval.isFile()) {
				if (!retval.getName().toLowerCase().endsWith(AppContext.PROJECT_EXTENSION)) {
					JOptionPane.showMessageDialog(getDialogParent(),
						"Cannot save project to that type file: " + retval.getName(),
						"Incorrect file type",
						JOptionPane.ERROR_MESSAGE);
					return null;
				}
				retval = retval.getParentFile();
			}
			
			// Strip project extension(s) from the name:
			String retpath = retval.getPath();
			// Strips repeated extensions case-insensitively, so a name ending in the extension
			// twice loses both before the directory File is rebuilt.
			while (retpath.toLowerCase().endsWith(AppContext.PROJECT_EXTENSION))
				retpath = retpath.substring(0, retpath.toLowerCase().lastIndexOf(AppContext.PROJECT_EXTENSION));
			retval = new File(retpath);
			
			// Check project path for write permission:
			if (!retval.getParentFile().canWrite()) {
				JOptionPane.showMessageDialog(getDialogParent(),
					"You cannot write into: " + retval.getParentFile(),
					"No write permission",
					JOptionPane.ERROR_MESSAGE);
				continue;
			}
			if (retval.exists()) {
				// An IOException from the canonical paths is printed and the location is accepted
				// without the prompts below.
				try {
					// Choosing the current project's own directory only asks to confirm a normal
					// save; answering yes returns that directory.
					if (   main != null
						&& retval.getCanonicalPath().equals(main.getProjectDirectory().getCanonicalPath()))
					{
						String msg = retval.getPath() + " is the current project.  Do you want to do a normal save?";
						String[] buttons = {"Yes, normal save", "No, cancel the save"};
						int confirm = JOptionPane.showOptionDialog(getDialogParent(),
							msg,
							"Save As to current project",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							buttons,
							buttons[1]);
						// Option 0 is the first button, "Yes, normal save"; any other answer,
						// including closing the dialog, cancels.
						if (confirm != 0) {
							return null;
						}
					}
					else {
						// The prompt is skipped when the chooser itself has already confirmed the
						// overwrite.
						if (!projectChooser.isOverwriteConfirmed()) {
							String msg = retval.getPath() + " already exists.  Do you want to replace it?";
							String[] buttons = {"Yes, replace it", "No, cancel the save"};
							int confirm = JOptionPane.showOptionDialog(getDialogParent(),
								msg,
								"File or directory already exists",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE,
								null,
								buttons,
								buttons[1]);
							if (confirm != JOptionPane.YES_OPTION) {
								return null;
							}						
						}

						// A non-null result names the first file that is foreign to a project; the
						// user must agree to the warning that such files will be deleted.
						String fileBaseName = fileBaseName(retval);
						if (fileBaseName != null) {
							String msg = "The old project contains at least one file that does not belong to Lumina Focus.\n"
								+ "   (first such file: " + fileBaseName + ")\n\n"
								+ "These files will be deleted.  Do you want to continue?";
							String[] buttons = {"Yes, delete the file(s)", "No, cancel the save"};
							int confirm = JOptionPane.showOptionDialog(getDialogParent(),
								msg,
								"Directory contains other file(s)",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.WARNING_MESSAGE,
								null,
								buttons,
								buttons[1]);
							if (confirm != 0) {
								return null;
							}						
						}
					}

				} catch (IOException ioex) {ioex.printStackTrace();}
			}
			// Only reached once every check has passed, which ends the loop.
			okToSave = true;
		}
		return retval;
	}
	
	/**
	 * Checks the project directory for files that don't belong to a project.
	 * 
	 * @param projectDirectory The project directory to check.
	 * 
	 * @return The path of the first such file found, or null if all good.
	 */
	String fileBaseName(File projectDirectory) {
		
		// Checks the top level, then generatedimages, then previewimages; a later hit replaces an
		// earlier one, and a hit in previewimages returns at once.
		String filePath = null;
		for (File f : projectDirectory.listFiles()) {
			final String projectFileName = projectDirectory.getName() + AppContext.PROJECT_EXTENSION;
			String fileName = f.getName();
			// At the top level only the file named after the directory plus the project extension
			// and the two image subdirectories are allowed; for a directory "Bee" the only allowed
			// file is "Bee" plus that extension.
			if  ((f.isFile() && !fileName.equals(projectFileName)
				|| (    f.isDirectory()
					&& !fileName.equals("generatedimages")
					&& !fileName.equals("previewimages"))		))
			{
				filePath = f.getName();
				break;
			}
		}
			
		final File stackImageDirectory = new File(projectDirectory, "generatedimages");
		if (stackImageDirectory.isDirectory()) {
			for (File f : stackImageDirectory.listFiles()) {
				// Inside generatedimages, every entry must be a file whose name ends with the
				// stack image extension, ignoring case.
				if (!f.isFile() || !f.getName().toLowerCase().endsWith(AppContext.STACK_IMAGE_EXTENSION)) {
					filePath = "generatedimages" + File.separator + f.getName();
					break;
				}
			}
		}
			
		final File previewImageDirectory = new File(projectDirectory, "previewimages");
		if (previewImageDirectory.isDirectory()) {
			for (File f : previewImageDirectory.listFiles()) {
				// Preview entries must be files ending in ".jpg" (any case) whose name contains
				// "ligned-" (case-sensitive): "Aligned-0001.jpg" passes, "thumb.jpg" does not.
				if (!f.isFile() || !f.getName().toLowerCase().endsWith(".jpg") || f.getName().indexOf("ligned-") < 0) {
					return "previewimages" + File.separator + f.getName();
				}
			}
		}
		
		return filePath;
	}
	
	/**
	 * Stores the size unscaled so it does not depend on display scaling; the two ints are encoded
	 * as one string under the given key.
	 */
	public void saveChooserSize(FileChooserDialog chooser, String size) {
		int[] info = new int[2];
		Dimension d = chooser.getDialogSize();
		info[0] = DisplayScaling.unscale(d.width);
		info[1] = DisplayScaling.unscale(d.height);
		String s = Hashing.encodeInts(info);
		getGUIProperties().setProperty(size, s);
	}
	
	/**
	 * A missing key leaves the chooser's current size; a value that fails to decode, or decodes to
	 * fewer than two ints, throws a RuntimeException that is logged and ignored.
	 */
	public void restoreChooserSize(FileChooserDialog chooser, String size) {
		String s = getGUIProperties().getProperty(size);
		if (s != null) {
			try {
				int[] info = Hashing.decodeInts(s);
				// Scaling back by the current display factor restores the same apparent size even
				// if scaling changed since it was saved.
				chooser.setDialogSize(new Dimension(DisplayScaling.scale(info[0]), DisplayScaling.scale(info[1])));
			} catch (RuntimeException exRE) {
				System.out.println("Error restoring file chooser size from [" + s + "]");
				exRE.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Returns the JOptionPane option: YES_OPTION matches the first button, "Save image"; "Cancel"
	 * or closing the dialog returns something else, and then no settings are stored.
	 */
	int showImageFormatDialog() {
		// The panel is built with no chooser, standing alone in the option dialog rather than
		// attached as a chooser accessory.
		final ImageFormatPanel panel = new ImageFormatPanel(null);
		loadImageFormatPanel(panel);
		
		String text = "Show these parameters during image save";
		final JCheckBox checkBox = new JCheckBox(text);
		checkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unchecking only shows the notice at once; the preference itself changes only if
				// the dialog is then confirmed.
				if (!checkBox.isSelected()) {
					JOptionPane.showMessageDialog(frame,
						"These parameters will not be shown during image save.\n"
						+ "If you want to see them again, you can turn them on at "
						+ "Options > Preferences > Image Saving.",
						"Image format parameters", 
						JOptionPane.PLAIN_MESSAGE);
				}
			}
		});
		boolean state = guiProperties.getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSave);
		checkBox.setSelected(state);
		
		String[] buttons = {"Save image", "Cancel"};
		int option = JOptionPane.showOptionDialog(getDialogParent(),
			new Object[] {panel, checkBox},
			"Set image file format",
			JOptionPane.YES_NO_OPTION,
			JOptionPane.PLAIN_MESSAGE,
			null,
			buttons,
			buttons[0]);
		if (option == JOptionPane.YES_OPTION) {
			// This dialog can only turn the preference off; re-enabling happens elsewhere, as the
			// notice says.
			if (!checkBox.isSelected() && guiProperties.getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSave))
				guiProperties.setBoolean(PreferenceDefaults.showPrefsPanelDuringImageSave, false);
			storeImageFormatPanel(panel);
		}
		return option;
	}

	/** Fills the panel from the GUI properties. */
	public void loadImageFormatPanel(ImageFormatPanel panel) {
		readImageFormatProperties(guiProperties, panel);
	}

	/** Fills the panel from the given properties. */
	public void readImageFormatProperties(ApplicationProperties props, ImageFormatPanel panel) {
		String format = props.getProperty(PreferenceDefaults.saveImageFileType);
		int bitsPerColor = props.getInt(PreferenceDefaults.saveImageBitsPerColor);
		float quality = props.getFloat(PreferenceDefaults.saveImageCompressionQuality);
		String compressionType = props.getProperty(PreferenceDefaults.saveImageCompressionType);
		boolean rescale = props.getBoolean(PreferenceDefaults.saveImageRescaleToAvoidOverflow);
		panel.setFormat(format);
		// Compression is on exactly when bits per color is 16, and storing writes 16 or 8, so a
		// stored value of 12 loads as not compressed and is saved back as 8.
		panel.setCompressed(bitsPerColor == 16);
		panel.setQuality(quality);
		panel.setCompressionType(compressionType);
		panel.setRescaleToAvoidOverflow(rescale);
	}
	
	/** Stores the panel's settings in the GUI properties. */
	public void storeImageFormatPanel(ImageFormatPanel panel) {
		guiProperties.setInt(PreferenceDefaults.saveImageBitsPerColor, panel.isCompressed()? 16: 8);
		guiProperties.setProperty(PreferenceDefaults.saveImageFileType, panel.getFormat());
		guiProperties.setFloat(PreferenceDefaults.saveImageCompressionQuality, panel.getQuality());
		guiProperties.setProperty(PreferenceDefaults.saveImageCompressionType, panel.getCompressionType());
		guiProperties.setBoolean(PreferenceDefaults.saveImageRescaleToAvoidOverflow, panel.isRescaleToAvoidOverflow());
	}
	
	FileChooserDialog previewState = null;
	ImageFileFilter jpegFilter, rightStackView;
	ImageFormatPanel imageFormatPanel = null;
	/**
	 * The chooser, both filters and the format panel are created together on the first call only;
	 * before that imageFormatPanel is null.
	 */
	void createSaveFileChooser() {
		// Instantiate the chooser if necessary
		if (previewState == null) {
			previewState = new FileChooserDialog(dragHandler.getContext().getDefaultDirectory());
			System.out.println("mSaveFileChooser created to " + dragHandler.getContext().getDefaultDirectory().getPath());
			previewState.setDialogTitle("MainFrame Save File Chooser");
			previewState.setApproveText("Save");
		
			// Add image file filters
			jpegFilter = new ImageFileFilter(
				new String[] {"jpg", "jpeg"},
				"JPEG image",
				new String[] {ImageFileFilter.JPEG_TAG});
			previewState.addFileFilter(jpegFilter);
			rightStackView = new ImageFileFilter(
				new String[] {"tif", "tiff"},
				"TIFF image",
				new String[] {ImageFileFilter.TIF_TAG, ImageFileFilter.TIFF_TAG});
			previewState.addFileFilter(rightStackView);
			
			FileChooserSupport.install(previewState);
			
			// Add image format control panel to file chooser
			imageFormatPanel = new ImageFormatPanel(previewState);
			// The panel is always created so it can be loaded later, but it is attached as the
			// accessory only when this preference is set.
			if (getGUIProperties().getBoolean(PreferenceDefaults.augmentJFileChoosersIfAny))
				previewState.setAccessory((JComponent) imageFormatPanel);
		}
	}
	
	void showSaveFileChooser() {
		
		createSaveFileChooser();
		
		// Configure chooser
		previewState.setMultiSelectionEnabled(false);
		previewState.setPreviewVisible(false);
		// Reloads the panel from the preferences on each call, so edits the user abandoned earlier
		// are discarded.
		loadImageFormatPanel(imageFormatPanel);
		
		// Reset file type filter
		String format = guiProperties.getProperty(PreferenceDefaults.saveImageFileType);
		// Only "jpg" and "tif" select a filter; any other stored type leaves the filter that was
		// active before.
		if (format.equals("jpg")) previewState.setFileFilter(jpegFilter);
		if (format.equals("tif")) previewState.setFileFilter(rightStackView);
	}
		
	/**
	 * Configures the chooser only when it does not exist yet; later calls return it as is, without
	 * reloading the panel or filter.
	 */
	public FileChooserDialog getSaveFileChooser( ) {
		if ( previewState == null ) {
			showSaveFileChooser( );
		}
		return previewState;
	}

	FileChooserDialog batchFileChooser = null;
	/**
	 * Built once: the starting directory comes from the last-directory preference, falling back to
	 * the default directory, and a default script name is preselected.
	 */
	void createBatchFileChooser() {
		if (batchFileChooser == null) {
			batchFileChooser = new FileChooserDialog();
			batchFileChooser.setDialogTitle("MainFrame Batch File Chooser");
			FileChooserSupport.install(batchFileChooser);
			String lastBatchFileDir = guiProperties.getProperty(PreferenceDefaults.batchFileChooserLastDirectory);
			if (lastBatchFileDir == null)
				lastBatchFileDir = dragHandler.getContext().getDefaultDirectory().getAbsolutePath();
			File dir = fileSystemView.createFileObject(lastBatchFileDir); 
			// When the path yields no File object, the chooser's own default directory is kept.
			if (dir != null)
				batchFileChooser.setCurrentDirectory(dir);
			batchFileChooser.setSelectedFile(new File("LuminaBatch.xml")); 
		}

	}

	FileChooserDialog cacheState2 = null;
	/**
	 * Same lazy pattern as the batch chooser, but with its own last-directory preference and a
	 * default parameters file name.
	 */
	void createRegistrationFileChooser() {
		
		if (cacheState2 == null) {
			cacheState2 = new FileChooserDialog();
			cacheState2.setDialogTitle("MainFrame RegistrationParameters File Chooser");
			FileChooserSupport.install(cacheState2);
			String lastBatchFileDir = guiProperties.getProperty(PreferenceDefaults.registrationParametersFileChooserLastDirectory);
			if (lastBatchFileDir == null)
				lastBatchFileDir = dragHandler.getContext().getDefaultDirectory().getAbsolutePath();
			File dir = fileSystemView.createFileObject(lastBatchFileDir); 
			if (dir != null)
				cacheState2.setCurrentDirectory(dir);
			cacheState2.setSelectedFile(new File("RegistrationParameters.txt")); 
		}
		
	}
	
	/** Lets the user edit the batch queue, with the slab output settings swapped into the regular output settings meanwhile. */
	public void editBatchQueue() {
		if (!licenseManager.checkFeature(Feature.BATCH_QUEUE)) return;
		
		// Snapshot of every setting, restored wholesale at the end so the key swap below is
		// undone.
		ApplicationProperties presaveProperties = getGUIProperties().clone();
		
		// 1) copy output settings within presaveProperties
		copyProperty(presaveProperties, PreferenceDefaults.outputImageNamingTemplate);
		copyProperty(presaveProperties, PreferenceDefaults.saveImageFileType);
		copyProperty(presaveProperties, PreferenceDefaults.saveImageCompressionType);
		copyProperty(presaveProperties, PreferenceDefaults.saveImageCompressionQuality);
		copyProperty(presaveProperties, PreferenceDefaults.saveImageBitsPerColor);
		copyProperty(presaveProperties, PreferenceDefaults.saveImageRescaleToAvoidOverflow);
		copyProperty(presaveProperties, PreferenceDefaults.saveImagePropagateExif);
		
		// 2) shift from slab properties to real properties
		ApplicationProperties props = getGUIProperties();
		copyProperty(props, PreferenceDefaults.outputImageNamingTemplate, PreferenceDefaults.slabbingOutputImageNamingTemplate);
		copyProperty(props, PreferenceDefaults.saveImageFileType, PreferenceDefaults.slabSaveImageFileType);
		copyProperty(props, PreferenceDefaults.saveImageCompressionType, PreferenceDefaults.slabSaveImageCompressionType);
		copyProperty(props, PreferenceDefaults.saveImageCompressionQuality, PreferenceDefaults.slabSaveImageCompressionQuality);
		copyProperty(props, PreferenceDefaults.saveImageBitsPerColor, PreferenceDefaults.slabSaveImageBitsPerColor);
		copyProperty(props, PreferenceDefaults.saveImageRescaleToAvoidOverflow, PreferenceDefaults.slabSaveImageRescaleToAvoidOverflow);
		copyProperty(props, PreferenceDefaults.saveImagePropagateExif, PreferenceDefaults.slabSaveImagePropagateExif);
		
		// Show the dialog, let user cancel:
		boolean cancelled = false;
		if (!cancelled) {
			ensureHelper();
			memoryAdvisor.refresh();
			// When the advisor reports hasEnoughMemory, the builder does not run and the queue is
			// left unchanged.
			if (memoryAdvisor.hasEnoughMemory())
				cancelled = true;
			else {
				// Writes the live output values under the snapshot's slab keys before the builder
				// runs, so they are kept through the restore below.
				presaveProperties.setProperty(PreferenceDefaults.slabbingOutputImageNamingTemplate, props.getProperty(PreferenceDefaults.outputImageNamingTemplate));
				presaveProperties.setProperty(PreferenceDefaults.slabSaveImageFileType, props.getProperty(PreferenceDefaults.saveImageFileType));
				presaveProperties.setProperty(PreferenceDefaults.slabSaveImageCompressionType, props.getProperty(PreferenceDefaults.saveImageCompressionType));
				presaveProperties.setProperty(PreferenceDefaults.slabSaveImageCompressionQuality, props.getProperty(PreferenceDefaults.saveImageCompressionQuality));
				presaveProperties.setProperty(PreferenceDefaults.slabSaveImageBitsPerColor, props.getProperty(PreferenceDefaults.saveImageBitsPerColor));
				presaveProperties.setProperty(PreferenceDefaults.slabSaveImageRescaleToAvoidOverflow, props.getProperty(PreferenceDefaults.saveImageRescaleToAvoidOverflow));
				presaveProperties.setProperty(PreferenceDefaults.slabSaveImagePropagateExif, props.getProperty(PreferenceDefaults.saveImagePropagateExif));
			}
		}
		
		// The builder works on a copy; the queue model receives it only when the edit was not
		// cancelled.
		BatchList list = batchModel.copyBatchList();
		if (!cancelled) {
			BatchBuilder bb = new BatchBuilder(frame, main, list,
				props,
				presaveProperties);
			bb.build();
		}
		
		// Restore the real properties from presaveProperties
		getGUIProperties().clear();
		getGUIProperties().putAll(presaveProperties);
		
		// Reset batch GUI model:
		if (!cancelled) {
			batchModel.setBatchList(list);
			// Use of the feature is recorded only after an edit that was not cancelled, matching
			// the check at the top.
			licenseManager.useFeature(Feature.BATCH_QUEUE);
			reloadAll();
		}
	}
	
	/**
	 * Copies the value stored under fromTag into toTag within the same property set.
	 */
	void copyProperty(ApplicationProperties props, String toTag, String fromTag) {
		props.setProperty(toTag, props.getProperty(fromTag));
	}
	void copyProperty(ApplicationProperties props, String tag) {
		props.setProperty(tag, props.getProperty(tag));
	}
	
	/** Lets the user pick a batch script and loads it, appending to the current queue if requested. */
	public void loadBatchFile(boolean setup) {
		createBatchFileChooser();
		// Run file chooser
		restoreChooserSize(batchFileChooser, PreferenceDefaults.batchScriptFileChooserSize);
		int option = batchFileChooser.showOpenDialog(frame);
		saveChooserSize(batchFileChooser, PreferenceDefaults.batchScriptFileChooserSize);
		// Cancelling the chooser loads nothing and leaves the queue as it is.
		if (option == FileChooserDialog.APPROVE)
			loadBatchFromPath(batchFileChooser.getSelectedFile().getAbsolutePath(), setup);
	}
	
	/** Reads a batch script from a file path into the batch queue. */
	void loadBatchFromPath(String filePath, boolean setup) {
		// Appends to a copy of the current queue when setup is true and replaces the queue
		// otherwise; the model changes only after parsing succeeds, so a failed read leaves the
		// queue untouched.
		InputStream is = null;
		try {
			// The stream is opened through FileChooserSupport rather than FileInputStream, using
			// the same file object factory as the choosers.
			File source = FileChooserSupport.getInstance().createFileObject(filePath);
			is = FileChooserSupport.getInstance().openStream(source);
			XmlReader reader = new XmlReader(is);
			BatchList list;
			// The script's queue lives in a "BatchQueue" element, the same name saveBatchFile
			// writes.
			XmlElement element = reader.getElement("BatchQueue");
			list = new BatchList(this);
			list.unmarshalFrom(element, this);
			if (setup) {
				BatchList oldList = batchModel.copyBatchList();
				// Loaded batches are added after the existing ones, in script order.
				for (int i = 0; i < list.getCount(); i++)
					oldList.addBatch(list.getBatch(i));
				batchModel.setBatchList(oldList);
			}
			else
				batchModel.setBatchList(list);
		}
		catch (Exception ex) {
			String err = "Batch file " + filePath + " does not exist or cannot be read as a batch script.";
			if (ex.getMessage() != null)
				err += "\n Detailed error message was: " + ex.getMessage();
			JOptionPane.showMessageDialog(getDialogParent(),
				err,
				"Batch file cannot be read",
				JOptionPane.ERROR_MESSAGE);
			System.out.println(err);
			ex.printStackTrace(System.out);
		}
		finally {
			// Always closes the stream, even after a failure; an error while closing is ignored.
			if (is != null)
				try { is.close(); } catch (IOException ioex) {/*IGNORE*/}
		}
	}
	
	/**
	 * Attribute name under which the root element records the program and version that wrote the
	 * script.
	 */
	static String authorTag = "WrittenBy";
	/** Saves the batch queue to a user-chosen script file. */
	public void saveBatchFile() {
		createBatchFileChooser();
		restoreChooserSize(batchFileChooser, PreferenceDefaults.batchScriptFileChooserSize);
		// Run file chooser
		int option = batchFileChooser.showSaveDialog(frame);
		saveChooserSize(batchFileChooser, PreferenceDefaults.batchScriptFileChooserSize);
		
		// Save the file if user approved
		if (option != FileChooserDialog.APPROVE) return;
		File f = batchFileChooser.getSelectedFile();
		// The document is built from a copy of the queue before any checks, so later queue edits
		// do not affect this save.
		BatchList list = batchModel.copyBatchList();
		XmlDocument doc = new XmlDocument("ZereneStackerBatchScript");
		doc.setAttribute(authorTag, "Lumina Focus " + Version.getVersionString());
		doc.addChild("BatchQueue", list);
		try {
			// A selection inside a zip archive is refused by throwing, which routes it to the
			// error dialog below.
			if (f instanceof ZipArchiveFile)
				throw new RuntimeException("Cannot write into a zip archive.");

			// Asks before replacing unless the chooser already confirmed the overwrite; declining
			// returns without writing.
			if (f.exists() && !batchFileChooser.isOverwriteConfirmed()) {
				String msg = f.getPath() + " already exists.  Do you want to replace it?";
				String[] buttons = {"Yes, replace it", "No, cancel the save"};
				int confirm = JOptionPane.showOptionDialog(getDialogParent(),
					msg,
					"File or directory already exists",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					buttons,
					buttons[1]);
				if (confirm != JOptionPane.YES_OPTION)
					return;
			}

			FileOutputStream os = new FileOutputStream(f);
			// The stream is closed even if writing fails; the exception still reaches the error
			// dialog.
			try {
				doc.writeTo(os);
			} finally {
				os.close();
			}
			System.out.println("Batch file saved to: " + f.getPath());
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(getDialogParent(),
				"Batch file " + f.getAbsolutePath() + " cannot be written.\n"
				+ "Error was: " + ex.getMessage(),
				"Batch file cannot be written",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Saves the registration parameters to a user-specified text file. */
	public void saveRegistrationParameters() {
		// Writes nothing unless the registration feature is available; its use is recorded only
		// after a successful write.
		if (!licenseManager.checkFeature(Feature.REGISTRATION)) return;
		
		createRegistrationFileChooser();
		// Run file chooser
		frame.restoreChooserSize(cacheState2, PreferenceDefaults.registrationParametersFileChooserSize);
		int option = cacheState2.showSaveDialog(frame);
		frame.saveChooserSize(cacheState2, PreferenceDefaults.registrationParametersFileChooserSize);
		
		// Save the file if user approved
		if (option != FileChooserDialog.APPROVE) return;
		File f = cacheState2.getSelectedFile();
		try {
			if (f.exists() & !cacheState2.isOverwriteConfirmed()) {
				String msg = f.getPath() + " already exists.  Do you want to replace it?";
				String[] buttons = {"Yes, replace it", "No, cancel the save"};
				int confirm = JOptionPane.showOptionDialog(frame.getDialogParent(),
					msg,
					"File or directory already exists",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					buttons,
					buttons[1]);
				if (confirm != JOptionPane.YES_OPTION)
					return;
			}

			// writeParameters returns the written length; zero or less counts as failure and is
			// turned into an exception so the same error dialog reports it.
			long len = main.writeParameters(f);
			System.out.println("Registration parameters saved to: " + f.getPath() + ", length = " + len);
			if (len <= 0) {
				System.out.println("Problem writing registration parameters file!");
				throw new RuntimeException("Unknown cause");
			}
			
			licenseManager.useFeature(Feature.REGISTRATION);
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(frame.getDialogParent(),
				"Registration parameters file " + f.getAbsolutePath() + " cannot be written.\n"
				+ "Error was: " + ex.getMessage(),
				"Registration parameters file cannot be written",
				JOptionPane.ERROR_MESSAGE);
		}
	}
}
