package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.Project;
import com.quarebex.stacker.engine.StackResult;
import com.quarebex.stacker.listener.ImageListener;
import com.quarebex.stacker.gui.batch.BatchItem;
import com.quarebex.stacker.gui.batch.BatchList;
import com.quarebex.stacker.gui.batch.BatchModel;
import com.quarebex.stacker.gui.batch.BatchTask;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.stacker.gui.filesystem.ZipArchiveFile;
import com.quarebex.stacker.gui.stackshot.StackShotPanel;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.TextUtils;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Iterator;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

public class MainFrame extends JFrame implements ImageListener
{
	MainFrame frame = this;

	JPanel mainPanel;
	JDesktopPane desktopPane;
	JPanel topPanel;
	JLabel statusLabel;
	JList fileList;
	JPopupMenu popupMenu;
	JPanel bottomPanel2;
	JLabel bottomLabel;
	DefaultListModel bottomListModel;
	JList outputList;
	JToolBar toolBar;
	JMenu editMenu;
	JMenuItem undoMenuItem;
	JMenuItem redoMenuItem;
	JMenuItem aboutItem;
	JButton abortButton;
	JButton cancelButton;
	PreferencesDialog processor;
	BatchModel progressListener;
	JDialog dialog;
	StackShotPanel stackshotPanel;
	
	long bytesWritten;
	FileSystemView fileSystemView;


	/**
	 * Null when no project is loaded; confirmRealignment checks for this.
	 */
	Project engine = null;
	boolean batchAborted = false;
	/**
	 * Polled by the thread in startAfterDelay; the batch starts only once this is false.
	 */
	boolean busyFlag2 = false;

	static boolean autoSafe;
	static boolean keepIntermediates;
	
	GuiProperties guiProperties;
	
	static LicenseManager licenseManager;
	
	DOFCalculatorDialog dofCalculatorDialog;
	StereoCalculatorDialog stereoCalculator;

	void showDOFCalculator()
	{
		// Created once and positioned only then, so later openings keep wherever the user moved
		// it; settings are refreshed on every show.
		if (dofCalculatorDialog == null)
		{
			dofCalculatorDialog = new DOFCalculatorDialog(frame);
			positionDOFCalculator();
		}
		dofCalculatorDialog.setSettings(guiProperties);
		dofCalculatorDialog.setVisible(true);
	}
	void positionDOFCalculator()
	{
		dofCalculatorDialog.pack();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		System.out.println("screenDim = " + screenDim);
		int startX = (int)(screenDim.getWidth()/2 - dofCalculatorDialog.getWidth()/2);
		int startY = (int)(screenDim.getHeight()/2 - dofCalculatorDialog.getHeight()/2);
		dofCalculatorDialog.setBounds(startX, startY, dofCalculatorDialog.getWidth(), dofCalculatorDialog.getHeight());

		String dofcwb = guiProperties.getProperty(PreferenceDefaults.DOF_CALCULATOR_BOUNDS);
		System.out.println("dofcwb = [" + dofcwb + "]");
		// The window starts centred; saved bounds replace that only if they overlap the screen or
		// the main frame. A rectangle left entirely off-screen is ignored. For a 1920x1080 screen
		// and a 400x300 dialog the centre start is 760,390.
		if (dofcwb != null && !dofcwb.trim().equals(""))
		{
			Rectangle r = TextUtils.parseRectangle(dofcwb);
			if (r.intersects(new Rectangle(screenDim)) || r.intersects(frame.getBounds()))
			{
				System.out.println("DOFCalculator bounds set to " + r);
				dofCalculatorDialog.setBounds(r);
			}
		}
	}

	void showStereoCalculator()
	{
		if (stereoCalculator == null)
		{
			stereoCalculator = new StereoCalculatorDialog(frame);
			positionStereoCalculator();
		}
		stereoCalculator.setSettings(guiProperties);
		stereoCalculator.setVisible(true);
	}
	void positionStereoCalculator()
	{
		stereoCalculator.pack();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		System.out.println("screenDim = " + screenDim);
		int startX = (int)(screenDim.getWidth()/2 - stereoCalculator.getWidth()/2);
		int startY = (int)(screenDim.getHeight()/2 - stereoCalculator.getHeight()/2);
		stereoCalculator.setBounds(startX, startY, stereoCalculator.getWidth(), stereoCalculator.getHeight());

		String dofcwb = guiProperties.getProperty(PreferenceDefaults.STEREO_CALCULATOR_BOUNDS);
		System.out.println("dofcwb = [" + dofcwb + "]");
		if (dofcwb != null && !dofcwb.trim().equals(""))
		{
			Rectangle r = TextUtils.parseRectangle(dofcwb);
			if (r.intersects(new Rectangle(screenDim)) || r.intersects(frame.getBounds()))
			{
				System.out.println("StereoCalculator bounds set to " + r);
				stereoCalculator.setBounds(r);
			}
		}
	}

	void showStackShotDialog()
	{
		if (guiProperties.getBoolean(PreferenceDefaults.STACKSHOT_CONFIRM))
		{
			// ask whether a StackShot is actually connected
			Object[] confirmationDialogSelectionValues = { "I have a StackShot connected, please don't ask again.",
					"I have a StackShot connected, thanks for asking.",
					"I have a StackShot but it's not connected.",
					"I don't have a Stackshot, but thanks for asking.",
					"I don't have a StackShot, please don't ask again.",
			};
			String selection = (String)JOptionPane.showInputDialog(this, 
					"Please select one of the following options:",
					"StackShot Confirmation",
					JOptionPane.PLAIN_MESSAGE, null, confirmationDialogSelectionValues, 
					confirmationDialogSelectionValues[3]);
			// Null means the chooser was cancelled. Choices 0 and 1 fall through to the trial
			// check; 2, 3 and 4 return without opening the controller.
			if (selection == null)
				return;
			if (selection.equals(confirmationDialogSelectionValues[0])) 
			{
				guiProperties.setBoolean(PreferenceDefaults.STACKSHOT_CONFIRM, false);
				updateMenus();
			}
			if (selection.equals(confirmationDialogSelectionValues[1])) 
			{
				//do nothing
			}
			if (selection.equals(confirmationDialogSelectionValues[2])) 
			{
				JOptionPane.showMessageDialog(this, "OK, please try again after you have your StackShot connected.",
						"Try again after StackShot connected",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			if (selection.equals(confirmationDialogSelectionValues[3])) 
			{
				return;
			}
			if (selection.equals(confirmationDialogSelectionValues[4])) 
			{
				guiProperties.setBoolean(PreferenceDefaults.SHOW_STACKSHOT_MENU, false);
				JOptionPane.showMessageDialog(this, "OK, we've removed StackShot from the Tools menu.\nYou can restore it at Options > Preferences > Look & Feel.",
						"StackShot Menu Item Removed",
						JOptionPane.INFORMATION_MESSAGE);
				updateMenus();
				return;
			}
		}
		
		// The trial prompt runs on every request, but storeTrialInfo runs only when the dialog is
		// first built.
		if (!licenseManager.promptStartTrial(SettingKeys.stackShotController))
			return;
		
		System.out.println("openStackShotController");
		if (dialog == null)
		{
			stackshotPanel = StackShotPanel.create();
			// If create() returns null, dialog stays null and nothing opens; the next request
			// tries to create it again.
			if (stackshotPanel != null)
			{
	            dialog = new JDialog(this);
	            dialog.setName("MainFrame StackShot Controller Dialog");
	            dialog.setContentPane(stackshotPanel.getTabs());
	            dialog.setTitle("StackShot Controller");
	            positionStackShotDialog();
	            
				licenseManager.storeTrialInfo(SettingKeys.stackShotController);
	            dialog.addWindowListener(new WindowAdapter()
	            {
	            	@Override
	            	public void windowClosing(WindowEvent e)
	            	{
	            		System.out.println("StackShot controller dialog window closing");
	            		closeStackShotDialog();
	            	}
	            });
			}
		}
		if (dialog != null)
		{
    		System.out.println("StackShot controller dialog window re-open requested");

			stackshotPanel.setSettings(guiProperties);
			// The dialog is shown only after connectAndInit succeeds; settings are pushed first so
			// they are in place for the connection.
			if (stackshotPanel.connectAndInit())
			{
	            dialog.setVisible(true);
			}
		}
	}

    void positionStackShotDialog()
    {
        dialog.pack();
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        System.out.println("screenDim = " + screenDim);
        int startX = (int)(screenDim.getWidth()/2 - dialog.getWidth()/2);
        int startY = (int)(screenDim.getHeight()/2 - dialog.getHeight()/2);
        dialog.setBounds(startX, startY, dialog.getWidth(), dialog.getHeight());
        
		String ssread = guiProperties.getProperty(PreferenceDefaults.STACKSHOT_WINDOW_BOUNDS);
		System.out.println("sswb = [" + ssread + "]");
		if (ssread != null && !ssread.trim().equals(""))
		{
			Rectangle r = TextUtils.parseRectangle(ssread);
			if (r.intersects(new Rectangle(screenDim)) || r.intersects(frame.getBounds()))
			{
				System.out.println("StackShot controller dialog bounds set to " + r);
				dialog.setBounds(r);
			}
		}
    }
    
	public void closeStackShotDialog()
	{
		if (dialog != null && dialog.isVisible())
		{
			if (stackshotPanel != null)
			{
				System.out.println("Processed doStackShotWindowClosing");
				// Settings are saved before the controller is closed. Nothing happens if the
				// dialog is already hidden.
				stackshotPanel.saveSettings();
				stackshotPanel.closeController();
				dialog.setVisible(false);
			}
		}
	}


	void startAfterDelay()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Polls once a second until busyFlag2 clears, then runs every batch item from
				// index 0 to the last one on this background thread.
				while (busyFlag2)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						// do nothing
					}
				}
				BatchList list = progressListener.getBatchList();
				runBatch(0, list.getItemCount()-1);
			}
		}).start();
	}

	void checkMemoryAllocation()
	{
		int max = 0;
		boolean needSetup = false;
		
		if (ComputerConfiguration.isMacOSX() || ComputerConfiguration.isLinux())
		{
			// The preference key follows the JVM's bitness. A stored allocation that differs from
			// the one now in effect is written back, and a restart is offered since it applies
			// only at launch.
			String prefMem = PreferenceDefaults.MEMORY_ALLOCATION_32;
			if (ComputerConfiguration.getJavaBits() == 64)
				prefMem = PreferenceDefaults.MEMORY_ALLOCATION_64;
			String preferredAllocationString = guiProperties.getProperty(prefMem);
			if (preferredAllocationString != null)
			{
				int preferredAllocation = Integer.parseInt(preferredAllocationString);
				int currentAllocation;
				if (preferredAllocation != (currentAllocation = ComputerConfiguration.determineCurrentMemoryAllocation()))
				{
					ComputerConfiguration.setMemoryAllocation(prefMem, preferredAllocation);
					Object[] options = { "Restart now", "Restart later" };
					int option = JOptionPane.showOptionDialog(getDialogParent(), "Memory allocation has been reset following a software update." +
							"\nThe application must be restarted to use the new allocation.", 
							"Memory Allocation Reset", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
					if (option == 0)
						acknowledgeStartup();
				}
			}
		}
		if (ComputerConfiguration.isWindows())
		{
			if (ComputerConfiguration.getJavaBits() == 32)
			{
				File programFiles86directory = new File("C:\\Program Files (x86)");
				// The presence of this folder is taken as the sign of a 64-bit Windows install
				// under a 32-bit JVM.
				if (programFiles86directory.exists())
				{
					if (!getGUIProperties().getBoolean(PreferenceDefaults.SUPPRESS_MEMORY_HINTS))
					{
						JOptionPane.showMessageDialog(getDialogParent(), "You are running 32-bit Zerene Stacker on a 64-bit Windows system. \n" +
								" \n" +
								"This will introduce severe and unnecessary limits for memory allocation.  \n" +
								" \n" +
								"We strongly recommend installing 64-bit Zerene Stacker instead. \n" +
								" \n" +
								"(To turn off this warning, you can select \"Suppress memory allocation hints\" at Options > Preferences > Look & Feel ) \n" +
								" \n",
								"32-bit Zerene Stacker on 64-bit Windows", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
		
		// automatic safe mode
		if (autoSafe)
		{
			JOptionPane.showMessageDialog(getDialogParent(), "Zerene Stacker is running in \"safe\" mode " +
					"\nbecause it asked for more memory than your computer would allocate." +
					"\n\nYou will be taken to Options > Preferences > Memory Usage " +
					"\nso you can change the memory allocation to an acceptable amount.", "Automatic \"safe\" mode: too much memory specified", JOptionPane.ERROR_MESSAGE);
			needSetup = true;
		}
		else 
		{
			if (keepIntermediates)
			{
				JOptionPane.showMessageDialog(getDialogParent(), "Zerene Stacker is running in \"safe\" mode " +
						"\nbecause it was launched using the \"Zerene Stacker (safe)\" icon." +
						"\n\nIn this mode it is running with smaller than normal memory allocation," +
						"\nwhich may not be large enough to process full size camera images." +
						"\n\nYou should exit and relaunch in order to restore the normal allocation.\n", "Manual safe mode", JOptionPane.WARNING_MESSAGE);
			}
			else
			{
				// not in safe mode, so check memory allocation

				Runtime runtime = Runtime.getRuntime();
				long maxMemoryBytes = runtime.maxMemory();
				// Bytes to megabytes, e.g. 4294967296 bytes gives 4096.
				max = (int)(maxMemoryBytes/(1024*1024));
				System.out.println("Maximum heap size memory = " + max + " megabytes");
				

				int physicalMemory = guiProperties.getInt(PreferenceDefaults.PHYSICAL_MEMORY_MB);
				// A stored value is preferred; detection runs only when none is stored or it is
				// not positive.
				if (physicalMemory <= 0)
				{
					physicalMemory = ComputerConfiguration.physicalMemoryAvailableMB();
				}
				// Repeats until a positive number is entered. Cancelling gives null, which fails
				// to parse, shows "Invalid input" and asks again. Zero or negative input loops
				// without a message.
				while (physicalMemory <= 0)
				{
					String pm = JOptionPane.showInputDialog("Zerene Stacker cannot determine how much memory your computer has." +
					"\nHow many megabytes of physical memory (RAM) does this computer have?" +
					"\n(Example: 2 GB = 2048 megabytes, type the number 2048) ");

					try
					{
						physicalMemory = Integer.parseInt(pm);
					}
					catch (NumberFormatException      e)
					{
						JOptionPane.showMessageDialog(getInstance(), "Invalid input \""+pm+"\".  Please type an integer value like 1024","Invalid input",JOptionPane.ERROR_MESSAGE);
					}
				}
				guiProperties.setInt(PreferenceDefaults.PHYSICAL_MEMORY_MB, physicalMemory);

				String physMem = "<unknown>";
				if (physicalMemory > 0)
					physMem = Integer.toString(physicalMemory);
				System.out.println("Computer physical memory = " + physMem + " megabytes");

				// Warns when the heap ceiling is within 100 MB of physical memory, e.g. 8192 MB
				// RAM with an 8100 MB heap triggers it because 8100 > 8092.
				if (max > physicalMemory-100)
				{   
					Object[] options = { "Continue", "Quit" };

					int fixIt = JOptionPane.showOptionDialog(getInstance(), "Zerene Stacker memory allocation (megabytes): " + max +
							"\nPhysical memory on this computer(megabytes): " + physMem +
							"\n\nThe allocation is too large to run efficiently on this computer."+
							"\n\nYou will be taken to Options > Preferences > Memory Usage " +
							"\nso you can reset the memory allocation.", 
							"Too much memory allocated!",
							 JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
					needSetup = true;
					// Anything but "Continue" exits, including closing the dialog, which returns
					// -1. "Quit" is the preselected default.
					if (fixIt != 0)
					{
						exit();
					}
				}

				System.out.println("ComputerConfiguration.getJavaBits() = " + ComputerConfiguration.getJavaBits());
				System.out.println("ComputerConfiguration.determineCurrentMemoryAllocation() = " + ComputerConfiguration.determineCurrentMemoryAllocation());
				System.out.println("Runtime.getRuntime().maxMemory() = " + (Runtime.getRuntime().maxMemory()/(1024*1024)) + " MB");
				// A missing key for this JVM's bitness is treated as a new installation that still
				// needs its memory set.
				boolean suggest32 = ComputerConfiguration.getJavaBits() == 32 && !guiProperties.containsKey(PreferenceDefaults.MEMORY_ALLOCATION_32);
				boolean suggest64 = ComputerConfiguration.getJavaBits() == 64 && !guiProperties.containsKey(PreferenceDefaults.MEMORY_ALLOCATION_64);
				if (suggest32 || suggest64)
				{
					JOptionPane.showMessageDialog(getDialogParent(), "This new installation of Zerene Stacker is running with a default memory allocation," +
							"\nwhich may not be large enough to process full size camera images." +
							"\n\nYou will be taken to Options > Preferences > Memory Usage " +
							"\nso you can be sure that the settings fit your needs.", 
							"Memory allocation not specified yet", 
							JOptionPane.INFORMATION_MESSAGE);
					needSetup = true;
				}
			}
		}
		if (needSetup)
		{
			// Runs before processor is used on the next line.
			ensureApController();
			processor.autoSetMemoryAndShow();
		}
		// Runs whether or not setup was needed.
		if (keepIntermediates)
		{
			tileSideBySide();
		}
	}

	boolean isPopupGesture(MouseEvent e)
	{
		boolean b = false;
		// Any one of right button, the platform popup trigger or a held Alt key counts as a popup
		// gesture.
		if (SwingUtilities.isRightMouseButton(e))
			b = true;
		if (e.isPopupTrigger())
			b = true;
		if ((e.getModifiersEx()&InputEvent.ALT_DOWN_MASK) != 0)
			b = true;
		return b;
	}

	private void forwardMouseEvent(MouseEvent e, boolean leftClickBeep, boolean alsoOutputList)
	{
		// pass the glass pane event on to the component beneath it
		Point pt = e.getPoint();
		Container container = frame.getContentPane();
		Component glassPane = frame.getGlassPane();
		Point rootPoint = SwingUtilities.convertPoint(glassPane,
				pt, container);

		// A negative y lies above the content pane, for example over the menu bar, so it is not
		// forwarded.
		if (rootPoint.y < 0 )
			return;

		Component component = SwingUtilities.getDeepestComponentAt(
				container, rootPoint.x, rootPoint.y);
		
		// Unless alsoOutputList is set, only the abort and cancel buttons get events through the
		// glass pane. Other clicks can beep instead, including clicks where no component is found.
		if (component != null && (alsoOutputList || component.equals(abortButton) || component.equals(cancelButton)))
		{
			Point componentPoint = SwingUtilities.convertPoint(glassPane,
					pt, component);
			// The event is rebuilt in the target's own coordinates because the glass pane point
			// does not match them.
			component.dispatchEvent(new MouseEvent(component, e.getID(),
					e.getWhen(), e.getModifiers(), componentPoint.x,
					componentPoint.y, e.getClickCount(), e.isPopupTrigger()));
		}
		else if (leftClickBeep)
		{
			if (guiProperties.getBoolean(PreferenceDefaults.BEEP_ON_CLICK))
				Toolkit.getDefaultToolkit().beep();
		}
	}

	public JList getFileList()
	{
		return fileList;
	}

	public JList getOutputList()
	{
		return outputList;
	}

	public void resetWorkspace()
	{
		progressListener.reset();
		updateMenus();
	}



	public boolean isStackDialogVisible()
	{
		boolean vis = false;
		if (progressListener != null)
			vis = progressListener.isVisible();
		return vis;
	}

	public void hideStackDialog()
	{
		if (progressListener != null)
			progressListener.setVisible(false);
	}

	public boolean confirmRealignment()
	{
		boolean yes = true; // assume it's OK

		// With no project, or no source image carrying registration or brightness data,
		// realignment is allowed without asking.
		if (engine != null)
		{
			boolean foundRegistration = false;

			for (Iterator<PreviewCache> li = engine.getSourceImages().iterator();
			!foundRegistration && li.hasNext();
			)
			{
				PreviewCache pc = li.next();
				foundRegistration = pc.getRegistration() != null || pc.getBrightness() != null;
			}

			if (foundRegistration)
			{
				Object[] options = { "Yes, re-align as needed", "No, cancel this operation" };
				int selection = JOptionPane.showOptionDialog(getDialogParent(),
						"This will require re-aligning input files, \n"+
						"which may make it difficult to retouch existing output images.\n\n" +
						"Do you want to proceed?",
						"Re-alignment required",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE,
						null,
						options,
						options[1]);

				// "No" is the default, and closing the dialog returns -1, which also counts as no.
				yes = selection == 0;
			}
		}
		return yes;
	}


	
	boolean batchMode = false;
	boolean outputSet;
	
	String currentPath;
	BatchItem currentBatchItem;
	
	BatchTask currentTask;
	
	void saveOutputImage()
	{
		setInitialSaveFolder();
		// Always saves the most recent output image; outside batch mode this method does nothing
		// beyond setting the save folder.
		StackResult stackResultToSave = (StackResult)engine.getOutputImages().lastElement();
		String format = Project.getPreferences().getProperty(PreferenceDefaults.OUTPUT_FORMAT);
		File imagefile = null;
		String desc = stackResultToSave.getDescription();
		String imageFileName = desc + "." + format;

		if (batchMode)
		{
			// This local int shadows the boolean field of the same name. Modes not matched below
			// leave imagefile null, so nothing is saved.
			int batchMode = currentTask.getSaveMode();
			if (batchMode == BatchTask.SAVE_NONE)
			{
				//leave imagefile as null
			}
			else if (batchMode == BatchTask.SAVE_TO_INPUT_FOLDER)
			{
				//use first image as template
				String imageName = engine.getSourceImages().elementAt(0).getSourceName();
				File temp = fileSystemView.createFileObject(imageName);
				
				// Output cannot go into a zip archive, so the whole batch is aborted here.
				if (temp instanceof ZipArchiveFile)
				{
					JOptionPane.showMessageDialog(getDialogParent(), "Cannot save output image into a zip archive: \nAborting batch run.","Cannot save output into a zip archive", JOptionPane.ERROR_MESSAGE);
					batchAborted = true;
					return;
				}
				
				File directory = temp.getParentFile();

				imagefile = new File(directory,imageFileName);
			}
			else if (batchMode == BatchTask.SAVE_TO_PROJECT_FOLDER)
			{
				File saveDir = engine.getProjectDir();
				File newSaveDir = new File(saveDir, "SavedImages");
				// The SavedImages subfolder is created inside the project folder on demand.
				newSaveDir.mkdirs();
				imagefile = new File(newSaveDir,imageFileName);
			}
			
			else if (batchMode == BatchTask.SAVE_TO_FOLDER_WITH_PREFIX || batchMode == BatchTask.SAVE_TO_FOLDER)
			{
				String folderPath = currentTask.getOutputFolder();
				String dirName;
				// With the input-folder marker, the prefix comes from the parent folder of the
				// first source image. Otherwise it comes from the last element of currentPath,
				// e.g. "/data/bee" with "out.tif" gives "bee_out.tif".
				if (currentPath.equals(BatchModel.INPUT_FOLDER_MARKER))
				{
					//only take the parent directory of the first file
					String imageName = engine.getSourceImages().elementAt(0).getSourceName();
					File temp = fileSystemView.createFileObject(imageName);
					dirName = temp.getParentFile().getName();
				}
				else //use the single directory specified
				{
					File temp = new File(currentPath);
					dirName = temp.getName();
				}
				
				String imageName = imageFileName;
				if (batchMode == BatchTask.SAVE_TO_FOLDER_WITH_PREFIX)
				{
					imageName = dirName + "_" + imageFileName;
				}
				imagefile = new File(folderPath, imageName);
			}
			System.out.println("========== saving to imagefile = " + imagefile);
			if (imagefile != null)
			{
				// Checked only after a target file is chosen, so SAVE_NONE never hits this. An
				// unlicensed save sets batchAborted instead of writing.
				if (!licenseManager.isLicensed())
				{
					JOptionPane.showMessageDialog(getDialogParent(), "Trial expired: cannot save output image: \nAborting batch run.","Cannot save images with an expired trial", JOptionPane.ERROR_MESSAGE);
					batchAborted = true;
					return;
				}
				bytesWritten = engine.saveImage(stackResultToSave.getImage(), imagefile);
				stackResultToSave.setLoaded(true);
				
			}
		}
	}
}
