package com.quarebex.stacker.gui;

import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.gui.files.ExtensionFileFilter;
import com.quarebex.stacker.gui.files.ZipArchiveFile;
import com.quarebex.stacker.gui.stackshot.StackShotPanel;
import com.quarebex.util.AppProperties;
import com.quarebex.util.TextUtils;
import com.quarebex.util.ThreadUtil;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.TransferHandler;
import javax.swing.filechooser.FileSystemView;

public class MainFrame
		extends JFrame
		implements ImageListener
{
	MainFrame frame = this;
	// GUI components
	JPanel mainPanel;
	JDesktopPane desktopPane;
	DefaultListModel bottomListModel;
	JList outputList;
	JMenuItem closeMenuItem;
	JMenuItem deleteMenuItem;
	JMenuItem cropItem;
	JMenuItem batchShowDialogItem;
	JMenuItem batchLogItem;
	JMenuItem appendScriptItem;
	JMenuItem newProjectItem;
	JMenuItem openProjectItem;
	JMenuItem saveProjectItem;
	JMenuItem saveOutputItem;
	JMenuItem addFilesItem;
	JMenuItem preferencesItem;
	JMenuItem exitItem;
	AddFilesAction addInputAction;
	StackShotPanel stackshotPanel;
	JCheckBox confirmCheckBox;
	String currentFilePath;
	/**
	 * Bytes written by the most recent image save
	 */
	long bytesWritten;
	FileSystemView fileSystemView;
	/**
	 * Save-image file chooser and the format options panel shown with it.
	 */
	FileChooser currentProject = null;
	ImageSaveParamsPanel currentProjectState = null;
	Project engine = null;
	boolean batchAborted = false;
	boolean batchPending = false;
	static boolean autoStartFlag = false;
	static boolean autoSaveFlag = false;
	static boolean autoQuitFlag = false;
	static boolean noSplashFlag = false;
	static String batchScriptPath = null;
	static boolean consoleFlag = false;
	static boolean debugFlag = false;
	static boolean closeOnFinish;
	static String lastError = null;
	AppProperties guiProperties;
	boolean busyFlag;
	boolean forceFlagM;

	boolean layoutChanged = false;

	static AppProperties defaultGUIProperties = null;
	static PrintStream logStream = null;

	/*Code for save image*/
	
	
	void saveImages()
	{
		initSaveChooser();
		if(getGUIProperties().getBoolean(PreferenceDefaults.showPrefsPanelDuringImageSaveKey))
		{
			// The format dialog is shown only when the chooser is not already carrying the params
			// panel.
			if(currentProject.getParamsPanel()!=currentProjectState)
			{
				if(0!=showImageFormatDialog()) return;	//return if canceled
			}
		}
		prepareSaveChooser();
		setInitialDirectory(currentProject);
		File initialDirectory = getInitialSaveFolder();
		ProjectItem pistol = (ProjectItem)outputList.getSelectedValue();
		String initialFileName = pistol.getProject().getName();
		if(!currentProject.isNamed())
		{
			// The file type is appended only for projects not yet named, e.g. "Stack" with type
			// "tif" gives "Stack.tif".
			initialFileName += "." + getGUIProperties().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		}
		File f = new File(initialDirectory, initialFileName);
		currentProject.setSelectedFile(f);
		boolean autohallowed = false;
		File saveFile = null;
		// The dialog reopens until the chosen path canonicalizes and its parent folder is
		// writable. A null selection or an IOException also loops. Only Cancel leaves without
		// saving.
		while (!autohallowed)
		{
			restoreChooserSize(currentProject, PreferenceDefaults.saveImageFileChooserSizeKey);
			int returnVal = currentProject.showSaveDialog(frame);
			saveChooserSize(currentProject, PreferenceDefaults.saveImageFileChooserSizeKey);
			if (returnVal != FileChooser.APPROVE_OPTION)
			{
				return;
			}
			saveFile = currentProject.getSelectedFile();
			if (saveFile != null)
			{
				try
				{
					if (saveFile.getCanonicalPath() != null)
					{
						if (!saveFile.getParentFile().canWrite())
						{
							JOptionPane.showMessageDialog(getDialogOwner(),
												"Directory does not exist or is not writable: \n" 
												+ saveFile.getParentFile().getPath(),
												"Directory is not writable", JOptionPane.ERROR_MESSAGE);
							continue;
						}
						autohallowed = true;
					}
				}
				catch (IOException io)
				{
					JOptionPane.showMessageDialog(getDialogOwner(),
							"Illegal file name or directory path: \n" + saveFile.getPath(),
							"Illegal file name or directory path", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		File directoryFile = currentProject.getDirectory();
		final Object[] pistols = outputList.getSelectedValues();
		final ProjectItem[] items = new ProjectItem[pistols.length];
		for(int i=0; i<pistols.length; i++)
		{
			items[i] = (ProjectItem)pistols[i];
		}
		// With several outputs selected, each file is named after its own project in the chooser's
		// folder, so the typed name, minus any image extension, must still equal the first
		// selected project's name. For project "Stack", "Stack.tif" passes and "Other.tif" is
		// refused.
		if(items.length>1)
		{
			final String baseName = getBaseName(saveFile);
			if(!baseName.equals(pistol.getProject().getName()))
			{
				JOptionPane.showMessageDialog(getDialogOwner(), 
						"Cannot change file name when saving multiple files.", "Cannot change file name", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// Must run before fileType is read below, because it rewrites the saved file type from the
		// name the user typed.
		updateOutputType();
		final String fileType = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		String firstExistingFile = null;
		int existencount = 0;
		// This pre-scan builds each path the same way the save thread does, so the overwrite
		// prompt covers exactly the files that thread deletes and rewrites.
		for(ProjectItem item: items)
		{
			String filePath = saveFile.getPath();
			if(items.length>1)
			{
				filePath = new File(directoryFile, item.getProject().getName()).getPath();
			}
			System.out.println("doSaveImage, filePath from file chooser = \"" + filePath + "\"");
			// The extension test is case-insensitive, so "Stack.TIF" with type "tif" gets no
			// second extension, while "Stack" becomes "Stack.tif".
			if(!filePath.toLowerCase().endsWith("."+ fileType))
			{
				filePath += "." + fileType;
			}
			System.out.println("file path with type appended = \"" + filePath + "\"");
			if(new File(filePath).exists())
			{
				System.out.println("file already exists");
				existencount++;
				if(firstExistingFile==null)
				{
					firstExistingFile = filePath;
				}
			}
		}
		if(firstExistingFile != null)
		{
			int whichButton = 0;
			// Several existing files always prompt. A single one prompts only on Mac OS X or when
			// the chooser reports overwrite is not allowed. Otherwise whichButton stays 0 and the
			// save proceeds.
			if(existencount>1)
			{
				Object[] options = {"Yes, replace them all",
	            "No, cancel the save"};
				String msg = "" + existencount + " of the files to be saved already exist.\nThe first existing file is: " +  firstExistingFile + " \nDo you want to replace existing files?";
				whichButton = JOptionPane.showOptionDialog(getDialogOwner(),
				    msg,
				    "Files already exist",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,     //don't use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title
			}
			else if(ComputerConfiguration.isMacOSX() || !currentProject.isOverwriteAllowed())
			{
				// On Mac OS X always ask before replacing a single file
				Object[] options = {"Yes, replace it",
			            "No, cancel the save"};
				String msg = "File " + firstExistingFile + " already exists. \nDo you want to replace it?";
				whichButton = JOptionPane.showOptionDialog(getDialogOwner(),
				    msg,
				    "File already exists",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,     //don't use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title
			}
			// Any answer but the first option cancels, including closing the dialog, which returns
			// -1.
			if(whichButton!=0)
			{
				return;
			}
		}
		if(saveFile != null && pistol != null)
		{
			String canonicalPath = null;
			try
			{
				canonicalPath = saveFile.getCanonicalPath();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			final String canonicalFinal = canonicalPath;

			Thread saveThread;

			final File directory = directoryFile;
			// Saving runs off the event thread. An exception on one file is printed and the loop
			// moves on to the next file. endBusy runs once, after the whole loop.
			saveThread = new Thread(new Runnable()
			{
				public void run()
				{
					String outputImagePath = null;
					for(ProjectItem item: items)
					{		
						outputImagePath = canonicalFinal;
						if(items.length>1)
						{
							File outputImageFile = new File(directory, item.getProject().getName());
							outputImagePath = outputImageFile.getPath();
						}
						if(!outputImagePath.toLowerCase().endsWith("."+ fileType))
						{
							outputImagePath += "." + fileType;
						}
						File f = new File(outputImagePath);
						// Existing files are deleted only after the user has agreed to replace
						// them above.
						f.delete();	//replace any existing file
						try
						{
							bytesWritten = engine.saveImage(item.getProject().getImage(),
									new File(outputImagePath));
							item.getProject().setNamed(true);
							System.out.println("Saved file " + outputImagePath + ", writing " + bytesWritten + " bytes.");
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					// outPath and bytesWritten describe the last item in the loop.
					final String outPath = outputImagePath;
					// The beep, dialog and property update touch Swing, so they run on the event
					// thread.
					ThreadUtil.runOnEventThread(new Runnable(){
						public void run()
						{
							if(guiProperties.getBoolean(PreferenceDefaults.beepOnSaveCompletionKey))
							{
								Toolkit.getDefaultToolkit().beep();
							}
							else
							{
								DecimalFormat format = new DecimalFormat();
								format.setGroupingUsed(true);
								String msg = "";
								if(items.length>1)
								{
									msg = "Saved " + items.length + " image files.\n";
								}
								msg += "Wrote " + format.format(bytesWritten) + " bytes to file " + outPath;
								JOptionPane.showMessageDialog(getDialogOwner(), msg, "Image file size", JOptionPane.INFORMATION_MESSAGE);
							}
							// Records the parent of the chooser's path as the last-used folder, in
							// multi-file mode as well.
							getGUIProperties().setProperty(
									PreferenceDefaults.saveImageFolderPathLastUsedKey,
									new File(canonicalFinal).getParent());
						}
					});
					endBusy();
				}
			});
			
			// The busy state is set before the thread starts, so the thread's endBusy always
			// follows it.
			startBusy(true,false);
			saveThread.start();
		}
	}
	/**
	 * Strip a .jpg, .jpeg, .tif or .tiff extension from the file name if present
	 */
	String getBaseName(File file){
		String fileName = file.getName();
		String lower = fileName.toLowerCase();
		int stripBy = 0;	//Number of characters to strip from the file name
		//only for image types
		if(lower.endsWith(".jpg")||lower.endsWith(".tif"))
		{
			stripBy = 4;
		}
		if(lower.endsWith(".jpeg")||lower.endsWith(".tiff"))
		{
			stripBy = 5;
		}
		if(stripBy>0)
		{
			fileName = fileName.substring(0, fileName.length()-stripBy);
		}
		return(fileName);
		
	}
	/**
	 * Sets the output type property from the name the user typed in,
	 * falling back to the file chooser's filter selection only when the
	 * name has no known image extension.
	 */
	private void updateOutputType()
	{
		// A typed .jpg/.jpeg or .tif/.tiff decides the type. Otherwise the chooser's filter does,
		// and it must be an ExtensionFileFilter for the cast below.
		String lower =  currentProject.getSelectedFile().getName().toLowerCase();
		if(lower.endsWith(".jpg")||lower.endsWith(".jpeg"))
		{
			getGUIProperties().setProperty(PreferenceDefaults.saveImageFileTypeKey, "jpg");
			// JPEG output is fixed at 8 bits per color. TIFF keeps the current bit depth.
			getGUIProperties().setInt(PreferenceDefaults.saveImageBitsPerColorKey, 8);
		}
		else if(lower.endsWith(".tif")||lower.endsWith(".tiff"))
		{
			getGUIProperties().setProperty(PreferenceDefaults.saveImageFileTypeKey, "tif");
		}
		else
		{
			ExtensionFileFilter filter = (ExtensionFileFilter) currentProject.getFileFilter();
			String selectedExt = filter.getExtension();
			getGUIProperties().setProperty(PreferenceDefaults.saveImageFileTypeKey, selectedExt);
			if(selectedExt.equals("jpg"))
			{
				getGUIProperties().setInt(PreferenceDefaults.saveImageBitsPerColorKey, 8);
			}
		}
		//make the saveparams panel follow the output type settings
		if(currentProject.getParamsPanel()==currentProjectState)
		{
			// Keeps the params panel in step only while it is the one attached to the chooser.
			storeFormatPanel(currentProjectState);
		}
	}
	/**
	 * Asks the user before replacing existing files.
	 * 
	 * @return true if OK to proceed
	 */
	private boolean confirmOverwrite(File directory, String[] files)
	{
		boolean flagproceed = true;
		String fileType = getGUIProperties().getProperty(PreferenceDefaults.saveImageFileTypeKey);
		String firstExistingFile = null;
		int existencount = 0;
		for(String filename: files)
		{
			String filePath = new File(directory,filename).getPath();
			if(!filePath.toLowerCase().endsWith("."+ fileType))
			{
				filePath += "." + fileType;
			}
			File f = new File(filePath);
			if(f.exists())
			{
				existencount++;
				if(firstExistingFile==null)
				{
					firstExistingFile = filePath;
				}
			}
		} 
		if(firstExistingFile !=null){
			int whichButton = 0;
			if(existencount>1)
			{
				Object[] options = {"Yes, replace them all",
	            "No, cancel the save"};
				String msg = "" + existencount + " of the files to be saved already exist.\nThe first existing file is: " +  firstExistingFile + " \nDo you want to replace existing files?";
				whichButton = JOptionPane.showOptionDialog(getDialogOwner(),
				    msg,
				    "Files already exist",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,     //don't use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title
			}
			else if(!currentProject.isOverwriteAllowed())
			{
				Object[] options = {"Yes, replace it",
			            "No, cancel the save"};
				String msg = "File " + firstExistingFile + " already exists. \nDo you want to replace it";
				whichButton = JOptionPane.showOptionDialog(getDialogOwner(),
				    msg,
				    "File already exists",
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.WARNING_MESSAGE,
				    null,     //don't use a custom Icon
				    options,  //the titles of buttons
				    options[1]); //default button title
			}
			if(whichButton!=0)
			{
				flagproceed = false;
			}
		}
		return flagproceed;
	}

	
	/**
	 * Apply options from preferences that control the startup action.
	 */
	private void applyStartupOptions()
	{
    	if(guiProperties.getBoolean(PreferenceDefaults.resetLayoutForEachProjectKey))
    	{
			tileSideBySide();
    	}
    	if(guiProperties.getBoolean(PreferenceDefaults.resetScaleForEachProjectKey))
    	{
    		// Both flags are set together when scale is reset for each project.
    		busyFlag = true;
        	forceFlagM = true;
    	}
    	setStackingFlag(false);
	}
	
	/**
	 * Create a new project on the event thread.
	 * 
	 * @param files if not null, the first file decides the project folder under the "same as source" strategy
	 */
	void openProjectFromFiles(final File[] files)
	{
		ThreadUtil.runOnEventThread(new Runnable()
		{
			public void run()
			{
		    	applyStartupOptions();
				
				String prefix = Project.DEFAULT_PROJECT_NAME;
				String newName = TextUtils.appendTimestamp(prefix, true);
				File f = null;
		 		String strategy = guiProperties.getProperty(PreferenceDefaults.newProjectPlacementStrategyKey);

		 		// Loops until f is set. An unknown strategy leaves f null, which falls into the
		 		// not-writable prompt with "(none specified)".
		 		while(f == null)
		 		{
			 		if(strategy.equals(PreferenceDefaults.alwaysAskValue))
			 		{
			 			f = chooseSaveLocation();
			 			if(f == null)
			 			{
			 	    		engine = null;
			 				return;
			 			}
			 		}
			 		else if(strategy.equals(PreferenceDefaults.sameAsSourceValue))
			 		{
			 			//Is the first file a zip?
			 			if(files == null || (files[0] instanceof ZipArchiveFile))
			 			{
			 				f = new File(getApplicationTempDirectory(), newName);
			 			}
			 			else
			 			{
			 				f = new File(files[0].getParentFile(), newName);
			 			}
			 		}
			 		else if(strategy.equals(PreferenceDefaults.inSpecifiedDirectoryValue))
			 		{
			 			String openPath = guiProperties.getProperty(PreferenceDefaults.newProjectSpecifiedDefaultDirectoryKey);
			 			if(openPath != null && !openPath.trim().isEmpty())
			 			{
			 				f = new File(openPath, newName);
			 			}
			 			else
			 			{
			 				f = new File(getApplicationTempDirectory(), newName);
			 			}
			 		}
			 		else if(strategy.equals(PreferenceDefaults.inApplicationDefaultDirectoryValue))
			 		{
		 				f = new File(getApplicationTempDirectory(), newName);
			 		}
			 		if(f!=null)
			 		{
						f.mkdirs();
			 		}
			 		//confirm it is writable
					if(f==null || !f.canWrite())
					{
						String msg = "(none specified)";
						if(f != null)
						{
							msg = f.getAbsolutePath();
						}
						// The parent of temp/newName is the application temp directory itself.
						String defaultDirectory = (new File(getApplicationTempDirectory(),newName)).getParentFile().getAbsolutePath();
						Object[] options = { "Try again", "Create default", "Cancel"};
						int returnVal = 
								JOptionPane.showOptionDialog(getDialogOwner(),
							    "<html>Cannot create new project as specified.  Project name was:<br> <br>"+ msg 
							    + "<br> <br>Try again, or create a new default project?" + "<br><br>(Default would be in " + defaultDirectory +" )</html>" ,
							    "Specify New Project?",
							    JOptionPane.YES_NO_CANCEL_OPTION,
							    JOptionPane.WARNING_MESSAGE,
							    null,     //don't use a custom Icon
							    options,  //the titles of buttons
							    options[0]); //default button title
						// "Try again" clears f and switches to asking for a location. "Create
						// default" leaves the loop, and its folder is checked below. Closing the
						// dialog matches no branch and keeps the unwritable f, which then fails
						// the check below.
						if(returnVal == JOptionPane.YES_OPTION)
						{
							f = null;
					 		strategy = PreferenceDefaults.alwaysAskValue;
						}
						else if(returnVal == JOptionPane.NO_OPTION)
						{
							f = new File(getApplicationTempDirectory(), newName);
					 		strategy = PreferenceDefaults.alwaysAskValue;
						}
						else if(returnVal == JOptionPane.CANCEL_OPTION)
						{
			 	    		engine = null;
		
							return;
						}
					}
		 		}
				f.mkdirs();
				if(!f.canWrite())
				{
					JOptionPane.showMessageDialog(getDialogOwner(),
							"Cannot write project: " + f.getPath(),
							"Cannot write project",
							JOptionPane.ERROR_MESSAGE);
		    		engine = null;
		    		return;
				}
	    		engine = Project.create(f);
	 			// Project.create may return null, leaving engine null and the project uncreated.
	 			if(engine != null)
	 			{
    				// The listener is set before flush and saveOrLoad, so events from loading
    				// reach this frame.
    				engine.setListener(frame);
    				Project.setDefaultPreferences(guiProperties);
    				engine.flush();
					currentFilePath = null;
					currentProject = null;
		    		engine.saveOrLoad();
		    		refreshFileLists();
		    		// Only a location picked by the user can differ from the timestamped default
		    		// name.
		    		if(!f.getName().equals(newName))
		    		{
		    			// Then a name override was selected
		    			engine.setNamed(true);
		    		}
		    		// lastError is used as a file path here; its folder is stored as the original
		    		// source folder.
		    		if(closeOnFinish)
		    		{
		    			engine.setMoveSources(true);
		    			if(lastError != null)
		    			{
		    				File lastFile = new File(lastError);
		    				File lastfilepath = lastFile.getParentFile();
		    				String p = lastfilepath.getPath();
		    				Project.getPreferences().setProperty(PreferenceDefaults.originalSourceFilesFolderKey, p);
		    			}
		    		}
	    		}
			}
		});
		// Any menu items or buttons that affect the state of the engine need to be refreshed
    	refreshControls();
	}

	/**
	 * Closes the current Project (if it is open), confirming with the user.
	 */
	void closeProject()
	{
		if(confirmCloseProject())
		{
			// Dereference the engine
			engine = null;
			scheduleRefresh();
		}
		// Controls are refreshed even when the user declines to close.
		refreshControls();
	}
	
	/**
	 * Loads an array of files on a background thread.  A batch script among them is loaded
	 * and started; the image files are sorted and added to the current project, or to a new
	 * project if none is open.
	 * 
	 * @param files
	 */
	void addFiles(final File[] files)
	{
		if(batchPending)
		{
			ThreadUtil.runOnEventThread(new Runnable()
			{
				public void run()
				{
					if(!confirmCloseProject())
					{
						return;
					}
				}
			});
		}
		Thread furball = new Thread(new Runnable()
		{
			public void run()
			{
				boolean flagScript = false;
				Vector<File> acceptedFiles= new Vector<File>();
				for(File file: files)
				{
					collectFile(acceptedFiles, file);
					// An abort is noticed between top-level entries, not inside collectFile.
					if(batchAborted)
					{
						break;
					}
				}
				if(!batchAborted)
				{
					// Load the batch script if that is what we have
					for(int i = 0; i < acceptedFiles.size(); i++)
					{
						File file = (File) acceptedFiles.get(i);
						// Only the first file named exactly "ZereneBatch.xml" (case-sensitive) is
						// taken as a script, and it is removed so it is not added as an image.
						if (file.getName().equals("ZereneBatch.xml"))
						{
							loadBatchScript(file.getAbsolutePath(), false);
							flagScript = true;
							acceptedFiles.remove(i);
							break;
						}
					}
					Vector<File> filtered = filterAcceptedFiles(acceptedFiles);
					if(!filtered.isEmpty())
					{
						File[] chopped = new File[filtered.size()];
						for(int i = 0; i<chopped.length; i++)
						{
							chopped[i] = filtered.get(i);
						}
						sortFiles(chopped);
			
						if(engine == null)
						{
							openProjectFromFiles(chopped);
						}
						
						// Rechecked because opening a project can fail or be cancelled, which
						// leaves engine null.
						if(engine != null)
						{
							engine.addSourceImages(chopped);
						}
					}
		    		// The busy state ends before a loaded script is started.
		    		endBusy();
					if(flagScript)
					{
						startAfterDelay();
					}
				}
				// else do nothing if batch aborted
			}
		});
		startBusy(true,true);
		furball.start();
		refreshControls();
	}
	
	/**
	 * Sort files by absolute path, in reverse order if the preference asks for it.
	 * 
	 * @param validFiles
	 */
	private void sortFiles(File[] validFiles)
	{
		// Reversing negates the comparison, so equal paths stay equal.
		final boolean reverse = getGUIProperties().getBoolean(PreferenceDefaults.sortNewFilesInReverseOrderKey);
		Arrays.sort(validFiles, new Comparator()
				{
					public int compareFiles(File f1, File f2)
					{
						int base = TextUtils.compareVersions(f1.getAbsolutePath(), f2.getAbsolutePath());
						if(reverse)
						{
							return -base;
						}
						return base;
					}
					@Override
					public int compare(Object p1, Object p2)
					{
						return compareFiles((File)p1, (File)p2);
					}
				}
		);
	}

	public ExtensionFileFilter getFileFilter()
	{
		return addInputAction.getFileFilter();
	}

	public FileSystemView getFileSystemView()
	{
		return fileSystemView;
	}
	
	/**
	 * Filter out the obviously not-image files from the input list.
	 * A project file opens its project folder instead of being added.
	 * 
	 * @param files not null
	 * @return vector of image files, limited to source image files;
	 *         returns empty collection rather than null if there were no valid files
	 */
	Vector<File> filterAcceptedFiles(Vector<File> files){
		Vector<File> valid = new Vector<File>();
		//1.determine the type of files that are supported
		ExtensionFileFilter filter = getFileFilter();
		boolean flagWarned = false;
		for(File file: files)
		{
			// Directories and .zip files are dropped here without any warning.
			if(file.isFile() && !file.getName().toLowerCase().endsWith(".zip"))
			{
				String name = file.getName();
				if(filter.accept(file))
				{
					valid.add(file);
					System.out.println("accepting file " + file.getAbsolutePath());
				}
				else 
				{
					// These files are skipped without a warning.
					if(name.equals("Thumbs.db")||name.equals(".DS_Store")
							||name.toLowerCase().endsWith(".txt")
							||file.getName().toLowerCase().endsWith(".rtf"))
					{
						// Silently skip system and text files
						continue;
					}
					// A project file opens its folder as a project rather than being added as a
					// source image.
					if(name.toLowerCase().endsWith(Project.PROJECT_EXTENSION))
					{
						File parentProjectDirectory = file.getParentFile();
						if(parentProjectDirectory!=null)
						{
							openProjectDirectory(parentProjectDirectory);
						}
						continue;	//Don't include the project file as an input file
					}
					else
					{
						System.out.println("rejecting file " + file.getPath());
						// Let user know that we ignored it
						if(!flagWarned)
						{
							flagWarned = true;
							ThreadUtil.runOnEventThread(new Runnable()
							{
								public void run()
								{
									JOptionPane.showMessageDialog(frame,
										"At least one file was ignored because it is not an image type that Focus Fusion Studio can handle." +
										"\nThe first such file was: " +
										file.getPath() +
										"\n\nNote that Focus Fusion Studio only accepts JPEG and TIFF files, not any format of RAW file. \n" +
										"You must convert RAW files to TIFF or JPEG (recommended 16-bit TIFF) before stacking.",
										"File ignored, incorrect type",
										JOptionPane.ERROR_MESSAGE);
								}
							});
						}
					}
				}
			}
		}
		return valid;
	}
	/**
	 * Transfer handler for dropping or pasting files, as a file list or a URI list.
	 */
	private TransferHandler createTransferHandler()
	{
		final String uriListMimeType = "text/uri-list;class=java.lang.String";

		return new TransferHandler() {
			/**
			 * Parse a line-delimited list of file URIs.
			 */
			private List<File> parseUriList(String uris) {
				List<File> list = new ArrayList<File>(1);
				// Splitting on CR and LF skips blank lines.
				StringTokenizer st = new StringTokenizer(uris,"\r\n");
				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					// Lines beginning with "#" are comments in a text/uri-list.
					if (token.startsWith("#"))
						// the line is a comment
						continue;
					try {
						URI uri = new URI(token);
						list.add(new File(uri));
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
					catch(IllegalArgumentException e){
						// Not a plain file URI
						System.err.println("URI = " + token);
						e.printStackTrace();
					}
				}
				return list;
			}

			@Override
			public boolean canImport(JComponent c, DataFlavor[] flavors)
			{
				// If this flavor cannot be built it stays null, and only the Java file-list flavor
				// is accepted.
				DataFlavor uriListDataFlavor = null;
				try
				{
					uriListDataFlavor = new DataFlavor(uriListMimeType);
				}
				catch (ClassNotFoundException e1)
				{
					e1.printStackTrace();
				}
				// Flag to true if the data flavor is supported.
				boolean fileList = false;
				for (int i = 0; i < flavors.length; i++)
				{
					if (flavors[i].equals (DataFlavor.javaFileListFlavor)
							||flavors[i].equals (uriListDataFlavor))
					{
						fileList = true;
					}
				}
				return fileList;
			}

			@Override
			public boolean importData(JComponent c, Transferable t)
			{
				try
				{
					DataFlavor urlDF = new DataFlavor(uriListMimeType);
					List<File> uris = null;
					// The Java file list is preferred, and the URI list is used only when it is
					// absent.
					if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
					{
						@SuppressWarnings("unchecked")
						List<File> fileslist = (List<File>) (t.getTransferData(DataFlavor.javaFileListFlavor));
						uris = fileslist;
					}
					else
					{
						if (t.isDataFlavorSupported(urlDF))
						{
							String urlString = (String) (t.getTransferData(urlDF));
							uris = parseUriList(urlString);
						}
					}
					// When neither flavor yields data, the user is warned, yet the method still
					// returns true.
					if (uris == null)
					{
						JOptionPane.showMessageDialog(getDialogOwner(), "The clipboard does not contain image files.", "Invalid clipboard contents",
								JOptionPane.WARNING_MESSAGE);
					}
					else
					{
						final List<File> droppedFiles = uris;
						Thread mythread = new Thread(new Runnable()
						{
							public void run()
							{
								Vector<File> vect = new Vector<File>();
								for(File file: droppedFiles)
								{
									// An abort stops copying the list, and then no files are
									// added.
									if(batchAborted)
									{
										break;
									}
									vect.add(file);
								}
								if(!batchAborted)
								{
									addFilesFromList(vect);
								}
								endBusy();
							}
						});
						startBusy(true,true);
						mythread.start();
					}
					// Returns true once the files are handed to the background thread, before they
					// are processed.
					return true;
				}
				catch (UnsupportedFlavorException ufe)
				{
					ufe.printStackTrace();
					return false;
				}
				catch (IOException ieo)
				{
					ieo.printStackTrace();
					return false;
				}
				catch (ClassNotFoundException cnfe)
				{
					cnfe.printStackTrace();
					return false;
				}
			}
		};	
	}
}
