/*
 * Handles several main-window tasks: asking before input images are re-aligned, opening the
 * depth-of-field, stereo and StackShot tool dialogs, checking the heap allocation at startup,
 * passing glass-pane mouse clicks on, and choosing where a batch run saves its output image. Each
 * tool dialog is built on first use and centred on the screen. It is then moved to bounds saved in
 * guiProperties if those still overlap the screen or the main frame, and later opens reuse the
 * same instance. Batch saving reads batchRunning, currentBatchTask and currentPath, and reports
 * failure by setting batchAborted. selectAfterLoad hands work to a background thread that waits on
 * the volatile busy2 flag before running batches 0 through the last one.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ApplicationProperties;
import com.quarebex.util.Hashing;
import com.quarebex.stacker.core.StackerListener;
import com.quarebex.stacker.engine.AppContext;
import com.quarebex.stacker.engine.PreviewImageCache;
import com.quarebex.stacker.engine.ResultEntry;
import com.quarebex.stacker.gui.batch.Batch;
import com.quarebex.stacker.gui.batch.BatchList;
import com.quarebex.stacker.gui.batch.BatchQueueManager;
import com.quarebex.stacker.gui.batch.TaskEntry;
import com.quarebex.stacker.gui.panel.PanelController;
import com.quarebex.stacker.gui.filesystem.ZipArchiveFile;
import com.quarebex.stacker.gui.dofcalculator.DOFCalculatorDialog;
import com.quarebex.stacker.gui.stackshot.StackShotController;
import com.quarebex.stacker.gui.stereocalculator.StereoCalculatorDialog;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

public class MainFrame extends JFrame implements StackerListener {

	/**
	 * Alias of this, used as the dialog owner and as the bounds reference in the saved-bounds
	 * overlap checks.
	 */
	MainFrame frame = this;
	static MainFrame instance = null;
	
	JSplitPane splitPane;
	
	JList imageList;
	
	JPopupMenu popupMenu;
	
	JScrollPane listScrollPane;
	JPanel contentPanel;
	
	JLabel statusLabel;
	DefaultListModel listModel2;
	JList outputList;
	
	JToolBar toolBar;
	
	JMenu editMenu;

    PanelController controller;
    
    JMenuItem alignAllFramesItem, aboutItem4, helpItem;
    
	JButton abortButton, cancelButton;
	
    StackTask detailPanel;
    
    PreferencesDialog memoryAdvisor;
    
    BatchQueueManager batchModel;
    JDialog progressDialog;
    StackShotController saveProgressListener;
    /**
     * Holds the return value of the last engine.saveImage call made by saveOutputImage.
     */
    long lastSaveResult;
    
	FileSystemView fileSystemView;
	AppContext engine = null;

	/**
	 * saveOutputImage sets this to true when a batch save cannot go ahead, either because the
	 * source is a zip archive or because saving is not allowed.
	 */
	boolean batchAborted = false;

	/**
	 * Polled once a second by the thread that selectAfterLoad starts; volatile so that thread sees
	 * a change made on another thread.
	 */
	volatile boolean busy2 = false;
	/**
	 * Safe-mode flags read by checkMemoryAllocation: autoSafe wins when both are set, and either
	 * one skips the physical-memory and new-install checks.
	 */
	static boolean autoSafe;
	static boolean manualSafe;

	ApplicationProperties guiProperties;

	
/**
 * Returns true unless a re-alignment needs confirming and the user declines. Only the first input
 * image that has registration or brightness parameters triggers the dialog, so one prompt covers
 * the whole stack. With no engine, or no image that has either parameter, it returns true without
 * asking.
 */
public boolean confirmRealignment() {	

	boolean confirmed = true;
	
		if (engine != null) {
			for (PreviewImageCache cache : engine.getInputImages()) {
				
				if ((cache.getRegistrationParameters() != null) || (cache.getBrightnessParameters() != null)) {

					Object[] options = { "Yes, re-align as needed", "No, cancel this operation" };
					int retval = JOptionPane.showOptionDialog(this.getDialogParent(),
							"This will require re-aligning input files, \n"
									+ "which may make it difficult to retouch existing output images.\n\n"
									+ "Do you want to proceed?", "Re-alignment required", JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE, null, options, options[1]);
					// Index 0 is the Yes option. Closing the dialog returns -1
					// (JOptionPane.CLOSED_OPTION), so dismissing it counts as a refusal, just as
					// index 1 does.
					if (retval != 0) {
						confirmed = false;
					}
					// One answer is enough, so scanning stops at the first aligned image whatever
					// the user chose.
					break;

				}

			}

		}		
		
		return confirmed;
}
	
	/**
	 * Static, so all MainFrame instances share it. openStackShot and saveOutputImage call it
	 * without a null check, so it must be assigned before either runs.
	 */
	static LicenseManager licenseManager;
	// ===================================================================================

	DOFCalculatorDialog dofCalculatorDialog;
	/**
	 * Both calculator dialogs are built on first open and then reused. Positioning runs only when
	 * a dialog is built, so later opens keep the dialog wherever it was last left.
	 */
	StereoCalculatorDialog stereoCalculatorDialog;

	void openDofCalculator() {
		if (dofCalculatorDialog == null) {
		    dofCalculatorDialog = new DOFCalculatorDialog( frame );
		    positionDofCalculator();
		}
		
		// Settings are reloaded on every open, not only when the dialog is created, so changes
		// made to guiProperties while it was hidden are picked up.
		dofCalculatorDialog.loadSettings(guiProperties);
		dofCalculatorDialog.setVisible(true);
	}

	/**
	 * Packs the dialog to its preferred size and centres it on the screen. For example, a 400x300
	 * dialog on a 1920x1080 screen lands at (760, 390). Saved bounds then replace the centred
	 * position if they pass the check below.
	 */
	void positionDofCalculator() {
		
	    dofCalculatorDialog.pack();
	    
	    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
	    System.out.println("screenDim = "+screenDim);
	    
	    int x_dialog = (int) (screenDim.getWidth() / 2 - dofCalculatorDialog.getWidth() / 2);
	    int y_dialog = (int) (screenDim.getHeight() / 2 - dofCalculatorDialog.getHeight() / 2);
	    dofCalculatorDialog.setBounds(x_dialog, y_dialog, dofCalculatorDialog.getWidth(), dofCalculatorDialog.getHeight());
	    
	    String dofcwb = guiProperties.getProperty(PreferenceDefaults.dofCalculatorWindowBounds);
	    System.out.println("dofcwb = ["+dofcwb+"]");
	    // A missing or blank saved value keeps the centred position. Saved bounds are applied only
	    // if they overlap the screen or the main frame, so a stored rectangle lying wholly off
	    // both is ignored.
	    if ((dofcwb != null) && (!dofcwb.trim().equals(""))) {
	    	Rectangle savedBounds = Hashing.parseRectangle(dofcwb);
	    	if ((savedBounds.intersects(new Rectangle(screenDim))) || (savedBounds.intersects(frame.getBounds()))) {
	    		System.out.println("DOFCalculator bounds set to "+savedBounds);
	    		dofCalculatorDialog.setBounds(savedBounds);
	    	}
	    }
	}

	/**
	 * Modeled after the DOF calculator.
	 */
	void openStereoCalculator() {
		if (stereoCalculatorDialog == null) {
		    stereoCalculatorDialog = new StereoCalculatorDialog( frame );
		    positionStereoCalculator();
		}
		
		// Properties are handed over on every open, in the same way openDofCalculator reloads its
		// settings.
		stereoCalculatorDialog.setProperties(guiProperties);
		stereoCalculatorDialog.setVisible(true);
	}

	/**
	 * Same centre-then-restore rule as positionDofCalculator, reading the
	 * stereoCalculatorWindowBounds key instead.
	 */
	void positionStereoCalculator() {
		
		stereoCalculatorDialog.pack();
	    
	    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
	    System.out.println("screenDim = "+screenDim);
	    
	    int x_dialog = (int) (screenDim.getWidth() / 2 - stereoCalculatorDialog.getWidth() / 2);
	    int y_dialog = (int) (screenDim.getHeight() / 2 - stereoCalculatorDialog.getHeight() / 2);
	    stereoCalculatorDialog.setBounds(x_dialog, y_dialog, stereoCalculatorDialog.getWidth(), stereoCalculatorDialog.getHeight());
	    
	    String spotcwb = guiProperties.getProperty(PreferenceDefaults.stereoCalculatorWindowBounds);
	    System.out.println("dofcwb = ["+spotcwb+"]");
	    if ((spotcwb != null) && (!spotcwb.trim().equals(""))) {
	    	Rectangle savedBounds = Hashing.parseRectangle(spotcwb);
	    	if ((savedBounds.intersects(new Rectangle(screenDim))) || (savedBounds.intersects(frame.getBounds()))) {
	    		System.out.println("StereoCalculator bounds set to "+savedBounds);
	    		stereoCalculatorDialog.setBounds(savedBounds);
	    	}
	    }
	}

	// ===================================================================================
	void openStackShot() {

		// The prompt is skipped once this preference is cleared, which happens when the user picks
		// option 0.
		if (guiProperties.getBoolean(PreferenceDefaults.showStackShotMenuConfirmation)) {
			
			Object[] options = {"I have a StackShot connected, please don't ask again.",
				    "I have a StackShot connected, thanks for asking.",
				    "I have a StackShot but it's not connected.",
				    "I don't have a Stackshot, but thanks for asking.",
				    "I don't have a StackShot, please don't ask again."};
			
			// Called with an options array, showInputDialog offers a choice among the options and
			// returns the chosen String, or null on Cancel; options[3] is preselected.
			String option = (String)JOptionPane.showInputDialog(
				    this,
				    "Please select one of the following options:",
				    "StackShot Confirmation",
				    JOptionPane.PLAIN_MESSAGE,
				    null,
				    options,
				    options[3]);
			
			// user hit "Cancel"...
			if (option == null) {
				return;
			} else if (option.equals(options[0])) { // never ask again...
				guiProperties.setBoolean(PreferenceDefaults.showStackShotMenuConfirmation, false);
				refreshAll();
			} else if  (option.equals(options[1])) { // ask me next time...
				// do nothing
			} else if (option.equals(options[2])) { // go connect stackshot first
				JOptionPane.showMessageDialog(this, "OK, please try again after you have your StackShot connected.", "Try again after StackShot connected", JOptionPane.INFORMATION_MESSAGE);
				return;
			} else if (option.equals(options[3])) {	// no StackShot this time
				return;
			} else if (option.equals(options[4])) { 
				// Clears the menu-item preference rather than the prompt preference. refreshAll
				// runs after each of the two preference writes in this chain.
				guiProperties.setBoolean(PreferenceDefaults.showStackShotMenuItem, false);
				JOptionPane.showMessageDialog(this, "OK, we've removed StackShot from the Tools menu.\n"+
							"You can restore it at Options > Preferences > Look & Feel.", "StackShot Menu Item Removed", JOptionPane.INFORMATION_MESSAGE);
				refreshAll();
				return;
			}
		
		}		
		
		// The licence check comes after the prompt, so a prompt answered with null or options 2 to
		// 4 never reaches it.
		if (!licenseManager.hasLicense(LicensedFeature.STACKSHOT)) {
			return;
		}

		System.out.println("openStackShotController");

		// The dialog is built once. If StackShotController.getInstance returns null,
		// progressDialog stays null and the next call tries again. recordUse runs only here, so a
		// use is recorded when the dialog is created, not on each reopen.
		if (progressDialog == null) {
	        saveProgressListener = StackShotController.getInstance();			
			if (saveProgressListener != null) {				
				progressDialog = new JDialog(this);
				progressDialog.setName("MainFrame StackShot Controller Dialog");
				progressDialog.setContentPane(saveProgressListener.getContentPanel());
				progressDialog.setTitle("StackShot Controller");
		        positionStackShotDialog();
				licenseManager.recordUse(LicensedFeature.STACKSHOT);
				// Closing from the window frame goes through handleStackShotWindowClosing, which
				// stops and releases the controller before hiding the dialog.
				progressDialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						System.out.println("StackShot controller dialog window closing");
						handleStackShotWindowClosing();
					}
				});				
			}
		} 

		// Runs on first open and on every reopen. Properties are pushed to the controller, and the
		// dialog is shown only when checkConnection returns true.
		if (progressDialog != null) {
			System.out.println("StackShot controller dialog window re-open requested");
			saveProgressListener.setProperties(guiProperties);
			if (saveProgressListener.checkConnection()) {
				progressDialog.setVisible(true);
			}
		}

	}
	
    /**
     * Same centre-then-restore rule as the calculator dialogs, using the stackShotWindowBounds
     * key.
     */
    void positionStackShotDialog() {
        progressDialog.pack();

        // Put the dialog in the center of the screen
        final Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        System.out.println("screenDim = " + screenDim);

        final int x_dialog = (int) (screenDim.getWidth() / 2 - progressDialog.getWidth() / 2);
        final int y_dialog = (int) (screenDim.getHeight() / 2 - progressDialog.getHeight() / 2);
        progressDialog.setBounds(x_dialog, y_dialog, progressDialog.getWidth(), progressDialog.getHeight());
	    
	    String sswb = guiProperties.getProperty(PreferenceDefaults.stackShotWindowBounds);
	    System.out.println("sswb = ["+sswb+"]");
	    if ((sswb != null) && (!sswb.trim().equals(""))) {
	    	Rectangle savedBounds = Hashing.parseRectangle(sswb);
	    	if ((savedBounds.intersects(new Rectangle(screenDim))) || (savedBounds.intersects(frame.getBounds()))) {
	    		System.out.println("StackShot controller dialog bounds set to "+savedBounds);
	    		progressDialog.setBounds(savedBounds);
	    	}
	    }
    	
    }
    
    /**
     * Acts only when the dialog exists and is visible, so a close request on a hidden dialog does
     * nothing. The controller is stopped before it is released, and the dialog is hidden rather
     * than disposed, so openStackShot can show it again.
     */
    public void handleStackShotWindowClosing() {
		
		if (progressDialog != null && progressDialog.isVisible()) {
			if (saveProgressListener != null) {		
				System.out.println("Processed doStackShotWindowClosing");
				saveProgressListener.stop();
				saveProgressListener.release();
				progressDialog.setVisible(false);
			}
		}
		
	}
	// ===================================================================================

	void selectAfterLoad() {
		// Runs on a separate thread so the caller returns at once, even while busy2 is still set.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				// Waits in one-second steps until busy2 is cleared; an interrupt is swallowed and
				// the wait goes on.
				while (busy2) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {}
				}
				
				  BatchList batches = batchModel.getBatchList();
				  // Runs batches from index 0 to the last index; with an empty list the range
				  // passed is 0 to -1.
				  runBatch(0, batches.getCount() - 1);
			}
		}).start();
	}
	
	
	
	
	 /**
	  * Runs the startup memory checks in order. It first restores a saved heap size on macOS or
	  * Linux, then warns about 32-bit Java on 64-bit Windows, then reports safe mode or compares
	  * the heap with physical memory. If any step sets showdialog, autoSetMemory runs at the end.
	  */
	 void checkMemoryAllocation() {
		
		// restore the saved heap size if it differs from the current allocation
		if (ComputerConfiguration.isMacOSX() || ComputerConfiguration.isLinux()) {
			// The saved heap size is keyed by JVM bitness, so 32-bit and 64-bit installs keep
			// separate values.
			String justjavakey = PreferenceDefaults.heapSize32bitJava;
			if (ComputerConfiguration.getJavaBits() == 64) {
				justjavakey = PreferenceDefaults.heapSize64bitJava;
			}
			String savedMem = guiProperties.getProperty(justjavakey);
			if (savedMem != null) {
				// A saved value that is not an integer makes parseInt throw NumberFormatException
				// out of this method.
				int savedMegs = Integer.parseInt(savedMem);
				if (savedMegs != ComputerConfiguration.determineCurrentMemoryAllocation()) {
					// setMemoryAllocation is called before the question, so it runs whichever
					// button is chosen; only option 0 goes on to applyStartupSettings.
					ComputerConfiguration.setMemoryAllocation(justjavakey, savedMegs);
					Object[] options = { "Restart now", "Restart later" };
					int retval = JOptionPane.showOptionDialog(getDialogParent(),
							"Memory allocation has been reset following a software update.\n"
							+ "The application must be restarted to use the new allocation.",
							"Memory Allocation Reset", JOptionPane.YES_NO_OPTION,
							JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
					if (retval == 0) {
						applyStartupSettings();
					}					
				}
			}
		}	
				
		// check if 32-bit windows install on 64-bit machine...
		if (ComputerConfiguration.isWindows() && ( ComputerConfiguration.getJavaBits() == 32) && (new File("C:\\Program Files (x86)")).exists()  ) {			
			if (!getGUIProperties().getBoolean(PreferenceDefaults.suppressMemoryAllocationHints)) {	
				JOptionPane.showMessageDialog(this.getDialogParent(),
						"You are running 32-bit Focus Merge Pro on a 64-bit Windows system. \n \n"
								+ "This will introduce severe and unnecessary limits for memory allocation.  \n \n"
								+ "We strongly recommend installing 64-bit Focus Merge Pro instead. \n \n"
								+ "(To turn off this warning, you can select \"Suppress memory allocation hints\" at Options > Preferences > Look & Feel ) \n \n",
						"32-bit Focus Merge Pro on 64-bit Windows", JOptionPane.WARNING_MESSAGE);
			}
		}		
		
		boolean showdialog = false;
		if (autoSafe) {			
			JOptionPane.showMessageDialog(
					this.getDialogParent(),
					"Focus Merge Pro is running in \"safe\" mode \n"
					+ "because it asked for more memory than your computer would allocate.\n"
					+ "\n"
					+ "You will be taken to Options > Preferences > Memory Usage \n"
					+ "so you can change the memory allocation to an acceptable amount.",
					"Automatic \"safe\" mode: too much memory specified",
					JOptionPane.ERROR_MESSAGE);
			showdialog = true;
		} else if (manualSafe) {
			JOptionPane.showMessageDialog(
					this.getDialogParent(),
					"Focus Merge Pro is running in \"safe\" mode \n"
						+ "because it was launched using the \"Focus Merge Pro (safe)\" icon.\n"
						+ "\n"
						+ "In this mode it is running with smaller than normal memory allocation,\n"
						+ "which may not be large enough to process full size camera images.\n"
						+ "\n"
						+ "You should exit and relaunch in order to restore the normal allocation.\n",
					"Manual safe mode",
					JOptionPane.WARNING_MESSAGE);
		} else {

			final long maxMemoryBytes = Runtime.getRuntime().maxMemory();
			// Converts bytes to megabytes by integer division by 1048576 (2^20); for example,
			// 4294967296 bytes gives 4096.
			final int maxMemoryMegs = (int) (maxMemoryBytes / 1048576L);
			System.out.println("Maximum heap size memory = "+maxMemoryMegs+" megabytes");

			// Physical memory comes from the saved preference first, then from
			// ComputerConfiguration, and only then from the user.
			int physicalMemoryMegs = guiProperties.getInt(PreferenceDefaults.physicalMemory);
			if (physicalMemoryMegs <= 0) {
				physicalMemoryMegs = ComputerConfiguration.physicalMemoryAvailableMB();
			}
			// Repeats until a positive number is entered. Cancel returns null, which parseInt
			// rejects with NumberFormatException, so the error is shown and the question repeats.
			// Zero or a negative number also repeats the question, without an error message.
			while (physicalMemoryMegs <= 0) {
				String megs = JOptionPane.showInputDialog("Focus Merge Pro cannot determine how much memory your computer has.\n"
										+ "How many megabytes of physical memory (RAM) does this computer have?\n" 
										+ "(Example: 2 GB = 2048 megabytes, type the number 2048) ");

				try {
					physicalMemoryMegs = Integer.parseInt(megs);
				} catch (NumberFormatException nfe) {
					JOptionPane.showMessageDialog(MainFrame.getInstance(),
							"Invalid input \"" + megs + "\".  Please type an integer value like 1024", "Invalid input",
							JOptionPane.ERROR_MESSAGE);
				}

			}
			
			// Only a positive value gets here, so the next launch finds it in the preference and
			// skips both detection and the question.
			guiProperties.setInt(PreferenceDefaults.physicalMemory, physicalMemoryMegs);

			String physicalMemoryString = "<unknown>";
			if (physicalMemoryMegs > 0) {
				physicalMemoryString = Integer.toString(physicalMemoryMegs);
			}
			System.out.println("Computer physical memory = "+physicalMemoryString+" megabytes");

			// Warns when the heap leaves less than 100 MB of physical memory. With 4096 MB of RAM,
			// any heap above 3996 MB triggers it. Any answer other than Continue, including
			// closing the dialog, quits the application.
			if (maxMemoryMegs > (physicalMemoryMegs - 100)) {

				Object[] options = { "Continue", "Quit" };

				int retval = JOptionPane.showOptionDialog(
						MainFrame.getInstance(),
						"Focus Merge Pro memory allocation (megabytes): " + maxMemoryMegs + "\n"
								+ "Physical memory on this computer(megabytes): " + physicalMemoryString + "\n\n"
								+ "The allocation is too large to run efficiently on this computer.\n\n"
								+ "You will be taken to Options > Preferences > Memory Usage \n"
								+ "so you can reset the memory allocation.",
						"Too much memory allocated!", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
						options, options[1]);
				showdialog = true;
				if (retval != 0) {
					quitApplication();
				}
			}				
			
			System.out.println("ComputerConfiguration.getJavaBits() = "+ComputerConfiguration.getJavaBits());
			System.out.println("ComputerConfiguration.determineCurrentMemoryAllocation() = "+ComputerConfiguration.determineCurrentMemoryAllocation());
			System.out.println("Runtime.getRuntime().maxMemory() = "+Runtime.getRuntime().maxMemory() / 1048576L + " MB");
			// A new install is one whose bitness-specific heap key has never been saved.
			boolean new32install = (ComputerConfiguration.getJavaBits() == 32) &&
					  (!guiProperties.containsKey(PreferenceDefaults.heapSize32bitJava));
			boolean new64install = (ComputerConfiguration.getJavaBits() == 64) &&
					  (!guiProperties.containsKey(PreferenceDefaults.heapSize64bitJava));
			if (new32install || new64install) {
				JOptionPane.showMessageDialog(
						this.getDialogParent(),
						"This new installation of Focus Merge Pro is running with a default memory allocation,\n"
						+ "which may not be large enough to process full size camera images.\n"
						+ "\n"
						+ "You will be taken to Options > Preferences > Memory Usage \n"
						+ "so you can be sure that the settings fit your needs.",
						"Memory allocation not specified yet",
						JOptionPane.INFORMATION_MESSAGE);
				showdialog = true;
			}
			
		}
		// ensureHelper is called before memoryAdvisor is used.
		if (showdialog) {
			ensureHelper();
			memoryAdvisor.autoSetMemory();
		}


		if (manualSafe) {
			hideBusyOverlay();
		}		
		
	}

	 /**
	  * Treats the event as a popup request if it is a right-button click, the platform popup
	  * trigger, or any event with Alt held. isPopupTrigger is checked separately because platforms
	  * differ on whether the trigger is set on press or on release.
	  */
	 boolean handleMouse(MouseEvent e) {
		boolean isPop = false;
		if (SwingUtilities.isRightMouseButton(e)) {
			isPop = true;
		}
		if (e.isPopupTrigger()) {
			isPop = true;
		}
		if ((e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0) {
			isPop = true;
		}

		return isPop;
	}

	// Passes a mouse event caught on the glass pane to the component beneath it;
	// unless forwardToAll is set, only the two buttons receive it.
	private void forwardGlassPaneEvent(MouseEvent e, boolean beepIfBlocked, boolean forwardToAll) {
		Point glassPoint = e.getPoint();
		Container contentPane = frame.getContentPane();
		Component glassPane = frame.getGlassPane();
		Point containerPoint = SwingUtilities.convertPoint(glassPane, glassPoint, contentPane);
		// A negative y means the point lies above the content pane, in the root pane's menu-bar
		// area, so such events are dropped without a beep.
		if (containerPoint.y >= 0) {
			Component target = SwingUtilities.getDeepestComponentAt(contentPane, containerPoint.x, containerPoint.y);
			// When no component lies under the point, or the target is not one of the two buttons
			// and forwardToAll is false, control falls to the beep branch.
			if (target != null && (forwardToAll || target.equals(abortButton) || target.equals(cancelButton))) {
				Point componentPoint = SwingUtilities.convertPoint(glassPane, glassPoint, target);
				// Dispatches a new event with the target as source and coordinates converted into
				// the target's own space.
				target.dispatchEvent(new MouseEvent(target, e.getID(), e.getWhen(), e.getModifiers(),
						componentPoint.x, componentPoint.y, e.getClickCount(), e.isPopupTrigger()));
			} else if (beepIfBlocked && guiProperties.getBoolean(PreferenceDefaults.beepOnBlockedClick)) {
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	public JList getInputList() {
		return imageList;
	}

	public JList getRightList() {
		return outputList;
	}

	/**
	 * Reloads the batch queue before calling refreshAll, so the refresh sees the reloaded data.
	 */
	public void reloadAll() {
		batchModel.reload();		
		refreshAll();
	}
	
	boolean pending;

	/**
	 * Returns false when no batchModel exists yet.
	 */
	public boolean isStackDialogVisible() {
		boolean vis = false;
		if (batchModel != null) {
			if (batchModel.isVisible()) {
				vis = true;
			}
		}

		return vis;

	}

	public void hideStackDialog() {
		// If the batchModel exists, we merely hide it.
		if (batchModel != null) {
			// Only hides it; the batchModel instance stays and can be shown again.
			batchModel.setVisible(false);
		}
	}
	

	/**
	 * Batch state read by saveOutputImage. batchRunning selects the batch path, currentBatchTask
	 * gives the disposition and output folder, and currentPath names the folder being processed.
	 */
	String currentPath;
	Batch currentBatchItem;
	TaskEntry currentBatchTask;
	boolean batchRunning = false;
	
	/**
	 * Outside a batch run, only showSaveFileChooser and the name lookup happen here. The batch
	 * branch picks the target file from the task's disposition and writes the newest output image.
	 */
	void saveOutputImage() {
		
		showSaveFileChooser();
				
		ResultEntry output = (ResultEntry) engine.getOutputImages().lastElement();
		
		String suffix = AppContext.getApplicationProperties().getProperty(
				PreferenceDefaults.saveImageFileType);	
		
		File imageFile = null;
		
		// The file name is the output name plus the configured file type; for example, name stack1
		// and type tif give stack1.tif.
		String fileName = output.getName()
				+ "."
				+ suffix;
	
		if (batchRunning) {
	
			int dispo = currentBatchTask.getDisposition();
			// DISPOSITION_SAME_FOLDER leaves imageFile null, so this method saves nothing.
			if (dispo == TaskEntry.DISPOSITION_SAME_FOLDER) {
				
			} else if (dispo == TaskEntry.DISPOSITION_SUBFOLDER) {
				// The output goes directly into the parent folder of the first input file. When
				// that input lies inside a zip archive, nothing can be written there, so the batch
				// is aborted instead.
				String name = ((PreviewImageCache) engine.getInputImages().elementAt(0)).getFilePath();
				File entry = fileSystemView.createFileObject(name);						
				if (entry instanceof ZipArchiveFile) {
					JOptionPane.showMessageDialog(this.getDialogParent(),
							"Cannot save output image into a zip archive: \n" + "Aborting batch run.",
							"Cannot save output into a zip archive",
							JOptionPane.ERROR_MESSAGE);
					batchAborted = true;
					return;
				}					
				File top = entry.getParentFile();
				File savedImagesFolder = new File(top, fileName);
				imageFile = savedImagesFolder;
			} else if (dispo == TaskEntry.DISPOSITION_THIRD) { 
				File top = engine.getProjectFolder();
								
				// Output goes to a SavedImages folder under the project folder; mkdirs creates the
				// folder if it is missing and does nothing if it already exists.
				File savedImagesFolder = new File(top, "SavedImages");
				savedImagesFolder.mkdirs();
				
				imageFile = new File(savedImagesFolder, fileName);
			} else if (dispo == TaskEntry.DISPOSITION_FOURTH || dispo == TaskEntry.DISPOSITION_FIFTH) {
				String dropbox = currentBatchTask.getOutputFolder();
				
				String table;
				// The label is the first input's parent folder name when currentPath equals
				// INPUT_FILES_FOLDER, and otherwise the last element of currentPath, which must be
				// non-null here. DISPOSITION_FOURTH prefixes the label, so currentPath /photos/bee
				// and stack1.tif give bee_stack1.tif in the output folder; DISPOSITION_FIFTH keeps
				// the plain name.
				if (currentPath.equals(BatchQueueManager.INPUT_FILES_FOLDER)) {
					String name = ((PreviewImageCache) engine.getInputImages().elementAt(0)).getFilePath();
					File entry = fileSystemView.createFileObject(name);
					table = entry.getParentFile().getName();
				} else {
					table = (new File(currentPath)).getName();
				}

				String target = fileName;
				if (dispo == TaskEntry.DISPOSITION_FOURTH) {
					target = table + "_" + fileName;
				}
				imageFile = new File(dropbox, target);
				
			}
			System.out.println("========== saving to imagefile = " + imageFile);			
			if (imageFile != null) {								
				
				// The licence is checked only once a target file exists, and a failure aborts the
				// batch before anything is written.
				if (!licenseManager.canSaveImages()) {
					JOptionPane.showMessageDialog(this.getDialogParent(),
							"Trial expired: cannot save output image: \n" + "Aborting batch run.",
							"Cannot save images with an expired trial",
							JOptionPane.ERROR_MESSAGE);
					batchAborted = true;
					return;
				}
				
				lastSaveResult = engine.saveImage(output.getImage(), imageFile);
				// The output is marked saved once saveImage returns, whatever value lastSaveResult
				// holds.
				output.setSaved(true);
			}
			
		}
	}
	
}
