/*
 * Runs an interactive retouching session that copies pixels from a chosen, aligned source image
 * into the selected stacked output. startSession arranges the two panes and installs one shared
 * ToolManager whose listener sends presses, drags, releases and keys back here. It also loads the
 * output either as a layered PMaxStacker (details brush) or as a flat Canvas (the other brushes).
 * Each brush press syncs the layer form to the current mode, starts an undo stroke and calls
 * applyBrushAt, which updates the per-pixel mask and image data and records undo entries. Loading,
 * undo, redo and refresh run on low-priority threads bracketed by startBusy/endBusy. close or
 * saveRetouched hand the panes back through releaseResources.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.BrightnessCorrectionParameters;
import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.FloatImage;
import com.quarebex.stacker.engine.GammaLut;
import com.quarebex.stacker.engine.PMaxStacker;
import com.quarebex.stacker.engine.MaskPyramid;
import com.quarebex.stacker.engine.OpenedImageFile;
import com.quarebex.stacker.engine.PreviewCache;
import com.quarebex.stacker.engine.RegistrationParameters;
import com.quarebex.stacker.engine.StackResult;
import com.quarebex.stacker.gui.undo.RedoHandler;
import com.quarebex.stacker.gui.undo.UndoHandler;
import com.quarebex.stacker.gui.undo.UndoBuffer;
import com.quarebex.stacker.gui.undo.UndoBuffer2;
import com.quarebex.stacker.gui.tool.ToolEvent;
import com.quarebex.stacker.gui.tool.NullToolListener;
import com.quarebex.stacker.gui.tools.ToolManager;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.LowPriorityThread;
import com.quarebex.util.ThreadUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JViewport;

/**
 * Manages a manual retouching session: the retouched image is brushed with pixels
 * taken from a selected source image.
 */
public class RetouchSession implements ViewportListener {
	/**
	 * Lets the anonymous listeners and undo appliers below call back into this session rather than
	 * into themselves.
	 */
	RetouchSession self = this;

	/**
	 * Despite the name, this and savedSourceImage hold the retouched pane's own name and image
	 * while the source is flashed into that pane, so onSourceToggle can put them back.
	 */
	String savedSourceName;

	/**
	 * Project whose output is being retouched; its contributing frames supply per-frame
	 * registration, and its settings are reused when saving.
	 */
	StackResult currentStack;

	MainFrame mainFrame;
	
	/**
	 * Pane that started the current viewport sync; non-null only during viewportChanged, so that the
	 * echoed call from the other pane does not bounce back.
	 */
	ScrolledImageFrame scrollSource;

	/**
	 * Tool manager installed on both panes while the session is active.
	 */
	ToolManager brushTool;

	/**
	 * Relays the tool events of brushTool to this session.
	 */
	NullToolListener editListener;

	/**
	 * The source pane is the main frame's firstCalculatorDialog and the retouched pane is its
	 * outputFrame, both assigned in startSession.
	 */
	ScrolledImageFrame sourcePane;
	ScrolledImageFrame retouchedPane;

	BufferedImage savedSourceImage;
	/**
	 * True while the retouched pane is showing the source image; refreshSource uses it to push a
	 * newly loaded source into that pane as well.
	 */
	boolean showingSource;
	
	/**
	 * Brush modes.  LAYERED brushes into the layered PMaxStacker.
	 */
	static int MODE_LAYERED = 1;
	static int MODE_NORMAL = 2;
	/**
	 * updateMode maps the darken brush to MODE_LIGHTEST and the lighten brush to MODE_DARKEST;
	 * applyBrushAt then copies only darker or only brighter source pixels respectively.
	 */
	static int MODE_LIGHTEST = 3;
	static int MODE_DARKEST = 4;
	/**
	 * Exactly one of retouchLayer/retouchImage, and one of editLayer/editImage, is meant to be
	 * non-null for the current mode; syncRetouchLayer and syncEditLayer convert between them.
	 */
	int retouchMode = MODE_LAYERED;

	/**
	 * Retouch layer in layered mode.
	 */
	PMaxStacker retouchLayer;
	/**
	 * Retouch image in the other modes.
	 */
	Canvas retouchImage;
	/**
	 * Rendered retouched image shown in the retouched pane.
	 */
	BufferedImage retouchedImage;

	/**
	 * Edit (source) layer in layered mode.
	 */
	PMaxStacker editLayer;
	/**
	 * Edit (source) image in the other modes.
	 */
	Canvas editImage;

	/**
	 * Per-pixel brush mask, backed by maskValues.
	 */
	FloatImage maskBuffer;
	/**
	 * One float per pixel, row-major (index = y*imageWidth + x), in the 0-1 range. In layered mode
	 * only 0 and 1 are written; in the other modes it holds the blend weight last applied to each
	 * pixel.
	 */
	float[] maskValues;
	/**
	 * Copied from the retouch layer or image by initMaskState/initImageState; applyBrushAt clips
	 * and indexes with these.
	 */
	int imageHeight;
	int imageWidth;
	/**
	 * Read from the tool's radius on every press and drag, truncated to whole pixels.
	 */
	int brushRadius;

	/**
	 * True between a brush press and its release; while set, key commands and depth-selector moves
	 * are refused.
	 */
	boolean brushPressed = false;

	/**
	 * Holds the retouched file's path during startSession and the selected source's path after
	 * loadSourceSelection; null when nothing is selected.
	 */
	String sourcePath;

	/**
	 * Holds the registration and brightness parameters read on the event thread
	 * for loadSourceSelection.
	 */
	HashMap<String, Object> pendingParams = new HashMap<String, Object>();

	/**
	 * Exists only in layered mode; initImageState sets it to null, so other modes must not touch
	 * it.
	 */
	MaskPyramid maskStack;

	UndoBuffer undoManager;
	/**
	 * Current chunk of the undo stroke; applyBrushAt asks undoManager for a fresh 5000-entry
	 * buffer whenever position reaches capacity.
	 */
	UndoBuffer2 undoBuffer;

	/**
	 * Path of the image last loaded as source; used to skip reloading the same source.
	 */
	String lastSelectedPath = "";

	/**
	 * Layout saved by arrangePanes and put back by restorePanes.
	 */
	boolean savedSourceMaximized;
	boolean savedRetouchedMaximized;
	double savedSourceZoom;
	double savedRetouchedZoom;
	Rectangle savedSourceBounds;
	Rectangle savedRetouchedBounds;
	/**
	 * The panes' own tool managers, swapped out for brushTool during the session and reinstalled
	 * by releaseResources.
	 */
	ToolManager sourceTool;
	ToolManager retouchedTool;

	long lastEventTime;
	long lastPressTime;

	/**
	 * Set while a source or stack load runs; drags and depth-selector events are ignored
	 * meanwhile.
	 */
	boolean busy = false;

	/**
	 * Set at the end of releaseResources so that a second release, or a late load, does nothing.
	 */
	boolean disposed = false;

	/**
	 * Set once close or saveRetouched has started.  Exceptions in setSelectedEditFrame
	 * are then ignored.
	 */
	boolean closing = false;

	/**
	 * Delay before flashing the source image in or out, taken from the preferences.
	 */
	int flashDelayMillis = 0;

	/**
	 * The flash delay is read only if the preference key is present; otherwise it stays 0 and the
	 * source toggles without pausing.
	 */
	public RetouchSession(MainFrame mainFrame) {
		this.mainFrame = mainFrame;
		if ( this.mainFrame.getGUIProperties().getProperty(PreferenceDefaults.retouchingManagerFlashSourceDelayMillisKey)!=null ) {
			flashDelayMillis = this.mainFrame.getGUIProperties().getInt(PreferenceDefaults.retouchingManagerFlashSourceDelayMillisKey);
			System.out.println("setting flash source delay = "+flashDelayMillis+" millis");
		}
	}



	/**
	 * Starts the session: arranges the panes, loads the selected project's image as the
	 * retouched image and sets up the mask state.
	 */
	public void startSession() {
		// Empties the canvas pool before the full-size images of the session are allocated.
		Canvas.clearPool();
		
		retouchedPane = mainFrame.outputFrame;
		sourcePane = mainFrame.firstCalculatorDialog;
		sourceState = STATE_NONE;

		// Pane arrangement and reading the selected project happen on the event thread; this sets
		// currentStack and sourcePath, which the image load below uses.
		ThreadUtil.runOnEventThread(new Runnable() {
			public void run() {
				arrangePanes();
				scrollSource = null;
				retouchedPane.clearImage();
				retouchedPane.setDisplayEnabled(false);
				ProjectItem i = (ProjectItem) mainFrame.outputList.getSelectedValue();
				currentStack = i.getProject();
				sourcePath = currentStack.getFileName();
				GuiProperties g = currentStack.getSettings();
				if ( g != null ) {
					mainFrame.getStacker().setPreferencesOverride(g);
				}
			}
		});
	
		// The canvas is kept after the file is disposed and becomes either the retouch layer or
		// the retouch image.
		OpenedImageFile opened = OpenedImageFile.open(mainFrame.getStacker(), sourcePath);
		Canvas canvas = opened.getFloatImage();
		opened.dispose();
		
		// Sizes the ArrayFactory and the undo storage to the image dimensions before any brushing.
		ArrayFactory.setDimensions(canvas.getWidth(), canvas.getHeight());

		//Allocate combined undo buffer
		undoManager = new UndoBuffer();
		undoManager.determineUndoMemory(canvas.getWidth(), canvas.getHeight());

		//Make sure the brush radius is within limits:
		float radius = MainFrame.getInstance().getGUIProperties().getFloat(PreferenceDefaults.retouchingBrushWidthKey);
		// Half the smaller side, computed in integer arithmetic; for a 4000x3001 image the limit
		// is 3001/2 = 1500. An infinite, NaN or larger stored radius is replaced by it.
		float limit = Math.min(canvas.getWidth(), canvas.getHeight())/2;
		if (Float.isInfinite(radius) || Float.isNaN(radius) || radius > limit) {
			MainFrame.getInstance().getGUIProperties().setFloat(PreferenceDefaults.retouchingBrushWidthKey, limit);
			brushTool.loadBrushRadius();
		}
		

		// Sets retouchMode from the brush preferences before choosing which form to build; at this
		// point both layer fields are still unset, so the sync calls inside have nothing to
		// convert.
		updateMode();
		if (retouchMode == MODE_LAYERED) {
			retouchLayer = new PMaxStacker(canvas, true);
			retouchImage = null;
			// The canvas now belongs to the PMaxStacker; dropping the local reference avoids
			// keeping two holders.
			canvas = null;
			
			//Build rendered image
			retouchedImage = retouchLayer.toCanvas().toBufferedImage(0, 0, true);
		}
		else {
			retouchImage = canvas;
			retouchedImage = retouchImage.toBufferedImage(0, 0, true);
		}

		ThreadUtil.invokeLater(new Runnable() {
			public void run() {
				retouchedPane.setImage("Current Retouched Image", retouchedImage);
				if (mainFrame.fileList.getSelectedValue() == null) {
					// A 1x1 placeholder keeps the source pane from being empty until a source is
					// chosen.
					sourcePane.setImage("<no source selected>", new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
				}
				sourcePane.setDisplayEnabled(true);
			}
		});
		
		if (retouchMode == MODE_LAYERED) {
			// Mask state must follow the choice of layer form, since initMaskState reads
			// retouchLayer and initImageState reads retouchImage.
			initMaskState();
		}
		else {
			initImageState();
		}
		// Both panes report scroll and zoom changes here so viewportChanged can keep them aligned.
		retouchedPane.addViewportListener(self);
		sourcePane.addViewportListener(self);

		//Keep multiple selection turned off as long as retouching manager is active
		mainFrame.disableMultiSelect();
	}

	/**
	 * Saves the layout of the source and retouched panes, arranges them side by side
	 * or one above the other, and installs the brush tool on both.  restorePanes puts
	 * the saved layout back.
	 */
	private void arrangePanes() {
		// Saves the current layout first, so restorePanes can undo everything changed here.
		ThreadUtil.assertEdt();
		savedSourceZoom = sourcePane.getZoom();
		savedRetouchedZoom = retouchedPane.getZoom();
		
		savedSourceMaximized = sourcePane.isMaximum();
		savedRetouchedMaximized = retouchedPane.isMaximum();
		try {
			// Panes are un-maximized so that their real bounds can be read and reset; a vetoed
			// change is ignored.
			sourcePane.setMaximum(false);
			sourcePane.setMaximizable(false);
			retouchedPane.setMaximum(false);
		}
		catch (PropertyVetoException pve) {			
		}
		
		savedSourceBounds = sourcePane.getBounds();
		savedRetouchedBounds = retouchedPane.getBounds();
		
		//Decide whether to do the arrangement left--right or top--bottom based on
		//the existing relationship between the source and target boxes.
		int xDelta = savedRetouchedBounds.x-savedSourceBounds.x;
		int yDelta = savedRetouchedBounds.y-savedSourceBounds.y;
		int height = mainFrame.desktopPane.getHeight();
		int width = mainFrame.desktopPane.getWidth();
		// Example: retouched pane 300 px right and 50 px below the source gives |300| >= |50| and
		// xDelta >= 0, so on a 1600-wide desktop the source gets x 0-800 and the retouched pane x
		// 800-1600. Ties go side by side.
		if (Math.abs(xDelta) >= Math.abs(yDelta)) {
			if (xDelta >= 0) {
				sourcePane.setBounds(0, 0, width/2, height);
				retouchedPane.setBounds(width/2, 0, width/2, height);
			}
			else {
				sourcePane.setBounds(width/2, 0, width/2, height);
				retouchedPane.setBounds(0, 0, width/2, height);
			}
		}
		else {
			if (yDelta >= 0) {
				sourcePane.setBounds(0, 0, width, height/2);
				retouchedPane.setBounds(0, height/2, width, height/2);
			}
			else {
				sourcePane.setBounds(0, height/2, width, height/2);
				retouchedPane.setBounds(0, 0, width, height/2);
			}
		}
		//Preferences setting is sticky here
		try {
			// The retouched pane is maximized again only if the preference saved at the last
			// restorePanes says so.
			if ( mainFrame.getGUIProperties().getBoolean(PreferenceDefaults.retouchingWindowMaximizedKey))
			retouchedPane.setMaximum(true);		//Throws PropertyVetoException
		}
		catch (PropertyVetoException pve) {
		}
		
		// One ToolManager is shared by both panes, so a stroke in either pane reaches the same
		// listener; it starts with the source pane tool's radius.
		brushTool = new ToolManager();
		brushTool.setBrushActive(true);
		
		sourceTool = sourcePane.getToolManager();
		retouchedTool = retouchedPane.getToolManager();
		
		float radius = sourceTool.getRadius();
		brushTool.setBrushRadius(radius);
		sourcePane.setToolManager(brushTool);
		retouchedPane.setToolManager(brushTool);
		
		// Every tool event is forwarded to the methods of the same name on this session.
		editListener =  new NullToolListener() {
			@Override
			public void onPressed(ToolEvent d) {			
				self.onPressEvent(d);
			}
			@Override
			public void onDragged2D(ToolEvent d) {			
				self.onBrushDrag(d);
			}
			@Override
			public void onReleased(ToolEvent d) {			
				self.onPointerRelease(d);
			}
			@Override
			public void onPropertiesChanged(ToolEvent d) {
				self.onSourceToggle(d);
			}
			@Override
			public void onMoved1D(ToolEvent d) {			
				self.onPointerHold(d);
			}
			@Override
			public int getCursorFlags(ToolEvent d) {			
				return self.onPointerQuery(d);
			}
			/**
			 * The key functions are undo and redo.
			 */
			@Override
			public void onKeyEvent(ToolEvent d) {			
				self.onKeyPressed(d);
			}
		};

		// Registered after the tool is installed on both panes; releaseResources removes it with
		// removeListener.
		brushTool.addListener(editListener, false);
		
		// Matching zoom and scroll position let the same image coordinates line up in both panes
		// before brushing.
		sourcePane.setZoom(retouchedPane.getZoom());
		if (retouchedPane.isScaleFit()) {
			sourcePane.fitToWindow();
		}
		sourcePane.setViewPosition(retouchedPane.getViewPosition());
	}

	/**
	 * Restores the pane layout saved by arrangePanes.
	 */
	private void restorePanes() {
		// Must run on the event thread, as it resizes Swing internal frames.
		ThreadUtil.assertEdt();
		try {
			sourcePane.setBounds(savedSourceBounds);
			sourcePane.setMaximizable(true);
			sourcePane.setMaximum(savedSourceMaximized);
			// Stores whether the user left the retouched pane maximized before its old state is
			// restored, making that choice sticky for the next session.
			mainFrame.getGUIProperties().setBoolean(PreferenceDefaults.retouchingWindowMaximizedKey, retouchedPane.isMaximum());
			retouchedPane.setMaximum(savedRetouchedMaximized);	//Throws PropertyVetoException
			retouchedPane.setBounds(savedRetouchedBounds);
		}
		catch (PropertyVetoException pve) {
		}
		sourcePane.setZoom(savedSourceZoom);
		retouchedPane.setZoom(savedRetouchedZoom);
	}
	
	/**
	 * Hands the panes back to their own tools and layout, then drops all image, mask and undo
	 * storage so it can be collected.
	 */
	private void releaseResources() {
		ThreadUtil.assertEdt();

		// A non-1 gamma is reset first and the LUT disabled; if the session was already released,
		// nothing more is done.
		if (currentGamma != 1) {
			setGamma(1);	
			GammaLut.setEnabled(false);
			if (disposed) {
				return;
			}
		}
		
		
		// Listeners and tools are detached before the fields are nulled, so no event can reach a
		// half-released session; the source tool inherits the brush radius.
		retouchedPane.removeViewportListener(self);
		sourcePane.removeViewportListener(self);
		brushTool.removeListener(editListener);
		sourcePane.setToolManager(sourceTool);
		sourceTool.setBrushRadius(brushTool.getRadius());
		retouchedPane.setToolManager(retouchedTool);
		restorePanes();

		retouchLayer = null;
		retouchImage = null;
		retouchedImage = null;
		editLayer = null;
		editImage = null;
		maskBuffer = null;
		
		maskValues = null;
		if (maskStack != null) {
			maskStack.dispose();
			maskStack = null;
		}
		if (undoManager != null) {
			undoManager.dispose();
			undoManager = null;
		}

		// Later loads and releases check this flag and return early.
		disposed = true;
		
		Canvas.clearPool();
		System.gc();
	}

	/**
	 * Ends the session without saving and releases its resources.
	 */
	public void close() {
		closing = true;
		ThreadUtil.invokeLater(new Runnable() {
			public void run() {
				// Must be read before releaseResources, which resets currentGamma to 1.
				boolean needReselect = (currentGamma != 1);
				releaseResources();
				mainFrame.getStacker().clearPreferencesOverride();
				if (needReselect) {
					mainFrame.refreshFileLists();
				}
			}
		});
		mainFrame.enableMultiSelect();
	}

	/**
	 * Saves the retouched image as a new output and ends the session, like "close".
	 */
	public void saveRetouched() {
		// closing is set at once so that pending loads stop and errors in setSelectedEditFrame are
		// tolerated.
		closing = true;
		// Source state is dropped before flattening to free memory for the result canvas.
		editLayer = null;
		editImage = null;
		maskBuffer = null;
		
		Canvas.clearPool();
		System.gc();
		
		// Captured before releaseResources nulls retouchLayer and retouchImage, so the save still
		// has the pixels.
		final Canvas retouchResult;
		if (retouchMode == MODE_LAYERED) {
			retouchResult = retouchLayer.toCanvas();
		}
		else {
			retouchResult = retouchImage;
		}
		Canvas.clearPool();
		ThreadUtil.invokeLater(new Runnable() {
			public void run() {
				releaseResources();
				// Saved as a new output named "retouched" with the project's contributing frames
				// and settings.
				mainFrame.getStacker().writeOutput(retouchResult, "retouched", -1, currentStack.getContributingFrames(), currentStack.getSettings());
				mainFrame.getStacker().clearPreferencesOverride();
			}
		});
		mainFrame.enableMultiSelect();
	}

	/**
	 * Runs on the event thread and clears the mask stack's contents but keeps the stack itself, so
	 * the layered setup survives.
	 */
	public void clearEditLayers() {
		ThreadUtil.invokeLater(new Runnable() {
			public void run() {
				Canvas.clearPool();
				editLayer = null;
				editImage = null;
				if (maskStack != null) {
					maskStack.clear();
				}
			}
		});
	}

	/**
	 * Called after a new source image is installed, so a flashed source in the retouched pane
	 * shows the new one.
	 */
	public void refreshSource() {
		if (showingSource) {
			retouchedPane.setImage("<source image>", sourcePane.getImage());
		}
	}

	/**
	 * Serializes the background load threads of loadSourceSelection and loadStackSelection.
	 */
	Object lock = new Object();

	/**
	 * Loads the image selected in the file list as the source image, aligned and
	 * brightness-corrected, in a background thread.
	 */
	public void loadSourceSelection() {
		// Ignored once the session is released or closing.
		if (disposed || closing) {
			return;
		}
		busy = true;
		
		Runnable runnable = new Runnable() {
			public void run() {
				synchronized (lock) {
					
					//Read the selection and its parameters on the event thread; they are
					//picked up below from the hash map.
					ThreadUtil.runOnEventThread(new Runnable() {
						public void run() {
							
							EngineItem item = (EngineItem) mainFrame.fileList.getSelectedValue();
							sourcePath = null;
							if (item != null) {
								PreviewCache cache = item.getEngine();
								RegistrationParameters rp = cache.getRegistration();
								pendingParams.put("rp", rp);
								BrightnessCorrectionParameters bcp = cache.getBrightness();
								pendingParams.put("bcp", bcp);
								sourcePath = cache.getSource().getPath();
							}
						}
					});

					//Now pick up parameters from hash map.  Use defaults if hash map
					//result is null.
					RegistrationParameters rp = (RegistrationParameters) pendingParams.get("rp");
					// Falls back to default registration and brightness when the event-thread read
					// left nothing in the map.
					if (rp == null) {
						rp = new RegistrationParameters();
					}
					BrightnessCorrectionParameters bcp = (BrightnessCorrectionParameters) pendingParams.get("bcp");
					if (bcp == null) {
						bcp = new BrightnessCorrectionParameters();
					}

					// Entries are removed so a later call cannot reuse stale parameters.
					pendingParams.remove("rp");
					pendingParams.remove("bcp");

					// Three outcomes: no selection, the same path already loaded (nothing to do),
					// or a new source that is loaded, aligned and installed.
					if (rp == null || sourcePath == null) {
						//Failed to get a selection
					}
					else if (sourcePath.equals(lastSelectedPath) &&
							((editLayer != null) || (editImage != null))) {
						//Already on-screen.
					}
					else {
						//New source selection
						clearEditLayers();
						Canvas canvas = null;
						OpenedImageFile opened = null;
						try {
							opened = OpenedImageFile.open(mainFrame.getStacker(), sourcePath);
							canvas = opened.getFloatImage();
							opened.dispose();
						}
						catch (RuntimeException exc) {
							if (opened != null) {
								opened.dispose();
							}
							mainFrame.showImageError(sourcePath, exc);
							//Set up scratch image
							canvas = new Canvas(retouchedPane.getImage().getWidth(), retouchedPane.getImage().getHeight());
							canvas.fillPattern();
						}
						if (canvas != null) {
							String simpleName = new File(sourcePath).getName();
							//Apply stored alignment parameters, if any
							if (currentStack != null) {
								// A contributing frame whose preview image name equals the file's
								// simple name overrides the registration from the selection; if
								// several match, the last one wins.
								Vector<PreviewCache> frames = currentStack.getContributingFrames();
								if (frames != null) {
									for (int i=0; i<frames.size(); i++) {
										PreviewCache cache = frames.get(i);
										if (simpleName.equals(cache.getSource().getName())) {
											rp = cache.getRegistration();
										}
									}
								}
							}
							// Alignment first, then brightness correction, so the source lines up
							// with and matches the stacked output.
							canvas = mainFrame.engine.transformImage(canvas, rp);
							bcp.apply(canvas);
							
							final Canvas finalCanvas = canvas;
							canvas = null;
							setSelectedEditFrame(sourcePath, finalCanvas);
							releaseRegionProbe();
	
						}
					}
					// Set and lastSelectedPath updated even when no source was loaded, and endBusy
					// pairs with startBusy below.
					sourceState = STATE_STACK_SELECTED;
					lastSelectedPath = sourcePath;
					mainFrame.endBusy();
					busy = false;
				}
			}
		};

		mainFrame.startBusy(false, true);
		(new LowPriorityThread(runnable)).start();
	}

	/**
	 * Loads the project's own output as the source, which lets brushing restore the output's
	 * original pixels.
	 */
	public void loadStackSelection() {
		if (disposed || closing) {
			return;
		}

		Runnable runnable = new Runnable() {
			public void run() {
				synchronized (lock) {
					// busy is set inside the lock, after any earlier load holding it has finished.
					busy = true;

					//Clear any accumulated edit layers and the mask
					editLayer = null;
					editImage = null;
					if (maskStack != null) {
						maskStack.clear();
					}
					//Clear image cache in an attempt to free up needed memory
					Canvas.clearPool();
					editLayer = null;
					editImage = null;
					
					String path = ((ProjectItem) mainFrame.outputList.getSelectedValue()).getProject().getFileName();
					OpenedImageFile opened = OpenedImageFile.open(mainFrame.getStacker(), path);
					Canvas canvas = opened.getFloatImage();
					opened.dispose();
					
					// Installs the canvas as the source and zeroes the mask, as with an ordinary
					// source.
					setSelectedEditFrame(path, canvas);
					canvas = null;
					releaseRegionProbe();
					sourceState = STATE_SOURCE_SELECTED;
					lastSelectedPath = path;
					mainFrame.endBusy();
					busy = false;
				}
			}
		};

		mainFrame.startBusy(false, true);
		(new LowPriorityThread(runnable)).start();
	}

	/**
	 * Value last given to setGamma; 1 means the gamma LUT is left alone at release.
	 */
	float currentGamma = 1;

	/**
	 * Enables the display gamma LUT with the given value and refreshes the retouched
	 * image unless the main frame is busy.
	 */
	public void setGamma(float gamma) {
		currentGamma = gamma;
		GammaLut.setEnabled(true);
		GammaLut.getInstance().setGamma(gamma);

		if ( ! mainFrame.isBusyFlag2() ) {
			refreshImage();
		}
	}

	/**
	 * A value of 1 turns the LUT off; otherwise the LUT gamma is set and the whole source image is
	 * re-rendered into its existing BufferedImage in place.
	 */
	public void setSourceGamma(float gamma) {
		if (gamma == 1) {
			GammaLut.setEnabled(false);
		}
		else {
			GammaLut.setEnabled(true);
			GammaLut.getInstance().setGamma(gamma);
		}
		BufferedImage image = sourcePane.getImage();
		if (image != null) {
			Rectangle area = new Rectangle(0, 0, image.getWidth(), image.getHeight());
			if (editLayer != null) {
				// A layered source is flattened for the area, rendered and its canvas returned to
				// the pool.
				Canvas canvas = editLayer.getRegion(area);
				canvas.renderToImage(image, 0, 0, area, true);
				Canvas.recycle(canvas);
			}
			if (editImage != null) {
				editImage.renderToImage(image, 0, 0, area, true);
			}
			sourcePane.repaintRegion(area);
		}
	}

	/**
	 * Installs a new source canvas: checks its size, shows it in the source pane, zeroes the mask
	 * and stores it as the edit layer or edit image.
	 */
	private void setSelectedEditFrame(String name, Canvas canvas) {
		//Not on the event thread
		
		//Put up next image
		sourcePane.clearImage();
		// A size mismatch with the retouched image would break the shared pixel indexing, so the
		// user is told and a patterned canvas of imageWidth x imageHeight is used instead.
		if (canvas.getWidth() != retouchedPane.getImage().getWidth() ||
			canvas.getHeight() != retouchedPane.getImage().getHeight()) {
			JOptionPane.showMessageDialog(mainFrame, "Source image is a different size from the image being retouched.\n"+
				"("+canvas.getWidth()+","+canvas.getHeight()+") versus "+
				"("+retouchedPane.getImage().getWidth()+","+retouchedPane.getImage().getHeight()+")\n\n"+
				"This problem is probably caused by a change in Image Pre-sizing or Pre-rotation\n"+
				"at Options > Preferences > Preprocessing.", "Mismatching Image Sizes", JOptionPane.ERROR_MESSAGE);
			canvas = new Canvas(imageWidth, imageHeight);
			canvas.fillPattern();
		}

		// The BufferedImage is built on this thread; only the pane update is passed to the event
		// thread.
		final BufferedImage edge = canvas.toBufferedImage(0, 0, true);

		ThreadUtil.invokeLater(new Runnable() {
			public void run() {
				sourcePane.setImage(name, edge);
				refreshSource();
			}
		});
		//Initialize editLayer and mask

		//Mask starts all zeros
		try {
			// The mask starts at zero for each new source, so strokes with it begin afresh.
			for (int i=0; i<maskValues.length; i++) {
				maskValues[i] = 0;
			}

			if (retouchMode == MODE_LAYERED) {
				editLayer = new PMaxStacker(canvas, true);
				editImage = null;
				// The old mask stack contents are reset and the new layer is attached, so the
				// layered brush draws from this source.
				maskStack.reset();
				maskStack.setEditLayer(editLayer);
			}
			else {
				editImage = canvas;
			}
			canvas = null;
		}
		catch (Exception exc) {
			// Errors are rethrown while the session is live but only logged once it is closing or
			// released, since fields may already be null.
			if ( ! (disposed || closing)) {
				throw new RuntimeException("Exception during setSelectedEditFrame", exc);
			}
			//Exceptions are tolerated while the session is being closed
			System.out.println("Exception ignored in setSelectedEditFrame:");
			exc.printStackTrace(System.out);
		}
	}

	private void releaseRegionProbe() {
		//Borrow and return a tiny region of the retouch layer
		if (retouchMode == MODE_LAYERED) {
			if (retouchLayer != null) {
				Canvas canvas = retouchLayer.getRegion(new Rectangle(0, 0, 1, 1));
				Canvas.recycle(canvas);
				canvas = null;
			}
		}
	}

	/**
	 * When showing brushes is turned off, the details brush is forced whatever brush type is
	 * stored.
	 */
	public void updateMode() {
		String brush = mainFrame.getGUIProperties().getProperty(PreferenceDefaults.retouchingBrushTypeKey);
		//Details is forced by the show brushes flag
		if ( ! mainFrame.getGUIProperties().getBoolean(PreferenceDefaults.retouchingBrushShowBrushesKey)) {
			brush = PreferenceDefaults.detailsValue;
		}
		if (brush.equals(PreferenceDefaults.detailsValue)) {
			retouchMode = MODE_LAYERED;
		}
		if (brush.equals(PreferenceDefaults.cloneValue)) {
			retouchMode = MODE_NORMAL;
		}
		if (brush.equals(PreferenceDefaults.darkenValue)) {
			retouchMode = MODE_LIGHTEST;
		}
		if (brush.equals(PreferenceDefaults.lightenValue)) {
			retouchMode = MODE_DARKEST;
		}
		// Converts the existing layers to the form the new mode needs.
		syncRetouchLayer(retouchMode);
		syncEditLayer(retouchMode);
	}

	private void syncEditLayer(int mode) {
		if (mode == MODE_LAYERED) {
			// Layered mode wraps a flat edit image in a PMaxStacker and attaches it to the mask
			// stack; the other modes flatten the layer back to a Canvas.
			if (editLayer == null & editImage != null) {
				editLayer = new PMaxStacker(editImage, true);
				editImage = null;
				maskStack.reset();	//Clear old one
				maskStack.setEditLayer(editLayer);	//Attach new one
			}
		}
		else {
			if (editImage == null && editLayer != null) {
				editImage = editLayer.toCanvas();
				editLayer = null;	//Toss it!
			}
		}
	}

	private void syncRetouchLayer(int mode) {
		if (mode == MODE_LAYERED) {
			// Converting the retouch data also rebuilds the mask state, so the mask is all zeros
			// after a mode switch.
			if (retouchLayer == null && retouchImage != null) {
				retouchLayer = new PMaxStacker(retouchImage, true);
				retouchImage = null;
				initMaskState();
			}
		}
		else {
			if (retouchImage == null && retouchLayer != null) {
				retouchImage = retouchLayer.toCanvas();
				retouchLayer = null;
				initImageState();
			}
		}
	}

	private void initMaskState() {
		imageWidth = retouchLayer.getWidth();
		imageHeight = retouchLayer.getHeight();
		// The mask array covers the whole image; the MaskPyramid receives the retouch layer, the
		// mask and the undo manager, and an existing edit layer is attached at once.
		maskValues = ArrayFactory.newFloatArray(imageWidth*imageHeight);
		maskBuffer = new FloatImage(maskValues, imageWidth, imageHeight);
		maskStack = new MaskPyramid(null, retouchLayer, maskBuffer, null, undoManager);
		if (editLayer != null) {
			maskStack.setEditLayer(editLayer);
		}
	}

	private void initImageState() {
		imageWidth = retouchImage.getWidth();
		imageHeight = retouchImage.getHeight();
		maskValues = ArrayFactory.newFloatArray(imageWidth*imageHeight);
		maskBuffer = new FloatImage(maskValues, imageWidth, imageHeight);
		// There is no MaskPyramid in the flat modes; blending there is done directly in
		// applyBrushAt.
		maskStack = null;
	}

	/**
	 * Applies one brush dab centred at (x, y) in image coordinates; nothing happens until a source
	 * exists.
	 */
	private void applyBrushAt(double x, double y) {
		if (editLayer == null && editImage == null) {
			return;
		}
		int cx = (int) x;
		int cy = (int) y;
		int radius = brushRadius;

		//Detail-mode brushes do not care about hardness.  All other modes must care
		//about hardness, and this requires an expanded radius for non-hard brushes.
		final float sh;	//Brush hardness
		if (retouchMode == MODE_LAYERED) {
			sh = 1;
		}
		else {
			// Softer brushes widen the radius: hardness 0.5 gives kh = 1 + 0.4*0.5 = 1.2, so a
			// brush radius of 10 becomes (int)(12 + 0.5) = 12.
			sh = MainFrame.getInstance().getGUIProperties().getFloat(PreferenceDefaults.retouchingBrushHardnessKey);
			float kh = 1 + 0.4f*(1 - sh);
			radius = (int) (kh*brushRadius + .5f);
		}

		int radius2 = radius*radius;

		// Clips the bounding square to the image; cx = 5, radius 10 in a 100-wide image gives x0 =
		// 0, x1 = 15, dx = 16.
		int x0 = Math.max( 0, cx - radius );
		int x1 = Math.min( imageWidth-1, cx + radius );
		int y0 = Math.max( 0, cy - radius );
		int y1 = Math.min( imageHeight-1, cy + radius );

		int dx = x1-x0+1;
		int dy = y1-y0+1;
		if (dx<=0 || dy<=0) {
			//Whole area is off-image
			return;
		}

		// Read once per dab, so all pixels of the dab are either recorded or not.
		final boolean recording = undoManager.isEnabled();
		Rectangle area;
		if (retouchMode == MODE_LAYERED) {

			for (int px=x0; px<=x1; px++) {
				for (int py=y0; py<=y1; py++) {
					// Only pixels inside the circle of squared radius radius2 are touched.
					int i = py*imageWidth + px;
					int dxp = cx-px;
					int dyp = cy-py;
					int r2xy = dxp*dxp+dyp*dyp;
					if (r2xy > radius2) {
						continue;
					}

					if (recording) {
						// Each pixel is recorded only the first time its mask reaches 1, so
						// re-dabbing the same area adds no entries. An entry holds type 2, x, y
						// and the old mask value in slots 0-3.
						if (maskValues[i] < 1) {
							if (undoBuffer.filledCount >= undoBuffer.capacity) {
								//This buffer is full; get another one
								undoBuffer = undoManager.getBuffer(5000);
							}
							int b = undoBuffer.filledCount;
							float[] data = undoBuffer.data;
							data[b+0] = 2.0f;
							data[b+1] = px;
							data[b+2] = py;
							data[b+3] = maskValues[i];
							data[b+4] = 1.0f;
							undoBuffer.filledCount += undoBuffer.channels;
						}
					}
					maskValues[i] = 1;
				}
			}
			// The repaint is limited to the dab's rectangle as clipped by the mask stack; that
			// region of the layer is flattened, rendered and recycled.
			area = maskStack.clipRegion(new Rectangle(x0, y0, dx, dy));

			Canvas frame = retouchLayer.getRegion(area);
			frame.renderToImage(retouchedImage, 0, 0, area, true);
			Canvas.recycle(frame);
		}
		else {
			float[] yData = retouchImage.getY();
			float[] uData = retouchImage.getU();
			float[] vData = retouchImage.getV();
			float[] yEData = editImage.getY();
			float[] uEData = editImage.getU();
			float[] vEData = editImage.getV();

			//A pixel is only affected if its mask value is less than the new brush
			//value, in 0-1 mask range.
			float rin = radius*sh;
			float rout = radius;

			for (int px=x0; px<=x1; px++) {
				for (int py=y0; py<=y1; py++) {
					int i = py*imageWidth + px;
					int dxp = cx-px;
					int dyp = cy-py;
					int r2xy = dxp*dxp+dyp*dyp;
					if (r2xy > radius2) {
						continue;
					}
					float m0 = maskValues[i];
					float r = (float) Math.sqrt(r2xy);
					float cos;
					if (r <= rin) {
						//Hard
						cos = 0;
					}
					else if (r <= rout) {
						//Ramp
						cos = (r-rin)/(rout-rin);
					}
					else {
						//Outside
						cos = 1;
					}
					float t = cos;
					//Smooth falloff: 1 at the inner radius, 0 at the outer radius
					float m2 = (2*t-3)*t*t+1;
					// A pixel only gets stronger within a stroke; since m2 > m0 here and m2 <= 1,
					// m0 is below 1 and the division below is defined.
					if (m2 <= m0) {
						//Old pixel is better
						continue;
					}
					if (
						 retouchMode == MODE_NORMAL
						|| (retouchMode==MODE_LIGHTEST && (yEData[i]<yData[i]))
						|| (retouchMode==MODE_DARKEST && (yEData[i]>yData[i]))
						) {
						float yNew, uNew, vNew;
						if (m2 == 1) {
							//No alpha merge by definition
							yNew = yEData[i];
							uNew = uEData[i];
							vNew = vEData[i];
						}
						else {
							// Recovers the background the pixel had before earlier blending, since
							// y = yb*(1-m0) + m0*yE. Example: m0 = 0.5, yE = 0.8, y = 0.6 gives yb
							// = 0.4; with m2 = 0.75 the new value is 0.4*0.25 + 0.75*0.8 = 0.7.
							float yb = (yData[i] - m0*yEData[i])/(1-m0);
							float ub = (uData[i] - m0*uEData[i])/(1-m0);
							float vb = (vData[i] - m0*vEData[i])/(1-m0);
							yNew = yb*(1-m2) + m2*yEData[i];
							uNew = ub*(1-m2) + m2*uEData[i];
							vNew = vb*(1-m2) + m2*vEData[i];
						}
						if (recording) {
							if (undoBuffer.filledCount >= undoBuffer.capacity) {
								//This buffer is full; get another one
								undoBuffer = undoManager.getBuffer(5000);
							}
							int b = undoBuffer.filledCount;
							float[] data = undoBuffer.data;
							if (data == null) {
								System.err.println("Say what again??!!");
							}
							// Flat-mode entry layout: py, px, old y, u, v, old mask, new y, u, v,
							// new mask; undoEdit reads the old values and redoEdit the new ones.
							data[b+0] = py;
							data[b+1] = px;
							data[b+2] = yData[i];
							data[b+3] = uData[i];
							data[b+4] = vData[i];
							data[b+5] = maskValues[i];
							data[b+6] = yNew;
							data[b+7] = uNew;
							data[b+8] = vNew;
							data[b+9] = m2;
							undoBuffer.filledCount += undoBuffer.channels;
						}
						maskValues[i] = m2;
						yData[i] = yNew;
						uData[i] = uNew;
						vData[i] = vNew;
					}
				}
			}
			// Only the dab's rectangle is re-rendered into the displayed image.
			area = new Rectangle(x0, y0, dx, dy);
			retouchImage.renderToImage(retouchedImage, 0, 0, area, true);
		}
		retouchedPane.repaintRegion(area);
	}

	/**
	 * Handles a press.  With the brush tool, starts undo recording and applies the
	 * brush; with the depth selector, relays the event to the main frame.
	 */
	void onPressEvent(final ToolEvent d) {
		ThreadUtil.assertEdt();
		if (d.getSubtype()==ToolManager.BRUSH_TOOL) {
			// Unless the advanced undo preference is on, the undo history is cleared at every
			// press.
			if ( ! mainFrame.getGUIProperties().getBoolean(PreferenceDefaults.retouchingUndoAdvancedEnabledKey)) {
				undoManager.clear();
			}
			// Layers are brought to the current mode before the stroke, so the stroke and its undo
			// data share one form.
			syncRetouchLayer(retouchMode);
			syncEditLayer(retouchMode);

			//Handle undo event
			if (undoManager.isEnabled()) {
				float[] params = new float[1];
				// The mode is stored with the stroke so undo and redo can convert the retouch data
				// to the form the entries were written in.
				params[0] = retouchMode;
				undoManager.pushBlock(new UndoHandler() {
					public void apply(float[] params, UndoBuffer2 undoBuffer) {
						self.undoEdit(params, undoBuffer);								
					}
				}, new RedoHandler() {
					public void apply(float[] params, UndoBuffer2 undoBuffer) {
						self.redoEdit(params, undoBuffer);								
					}
				}, params, 10);
				//Get some space in the buffer
				undoBuffer = undoManager.getBuffer(5000);
			}

			brushPressed = true;
			// The radius is taken from the event's tool so a changed brush size applies from this
			// press on.
			brushRadius = (int) d.getBrushSize().getRadius();

			Point2D p = d.getZoomedPoint();
			double x = p.getX();
			double y = p.getY();
			applyBrushAt(x, y);
		}
		// Depth-selector presses go to the main frame only when no load is running.
		if (!busy) {
			if (d.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL) {
				mainFrame.onItemEventEnable(d);
			}
		}
		lastPressTime = -1;
	}

	/**
	 * Undo-related method.  Called by UndoHandler interface.
	 */
	public void undoEdit(float[] params, UndoBuffer2 undoBuffer)  {
		// Entries are replayed from the end of the buffer back to 0, restoring the oldest values
		// last.
		syncRetouchLayer((int) params[0]);
		float[] data = undoBuffer.data;
		int ib = undoBuffer.filledCount;
		if (params[0] == MODE_NORMAL || params[0] == MODE_DARKEST || params[0] == MODE_LIGHTEST) {
			float[] yData = retouchImage.getY();
			float[] uData = retouchImage.getU();
			float[] vData = retouchImage.getV();
			while (ib>0) {
				ib -= undoBuffer.channels;
				int x = (int) data[ib+0];
				int y = (int) data[ib+1];
				// Slot 0 holds py and slot 1 holds px, so this equals py*imageWidth + px as
				// written in applyBrushAt.
				int i = x*imageWidth + y;
				yData[i] = data[ib+2];
				uData[i] = data[ib+3];
				vData[i] = data[ib+4];
				maskValues[i] = data[ib+5];
			}
		}
		else if (params[0] == MODE_LAYERED) {
			while (ib>0) {
				ib -= undoBuffer.channels;
				// Type 1 entries restore a pixel of canvas j of the retouch layer's canvases in
				// that canvas's own row-major indexing; type 2 entries restore a mask value.
				if ( (int) data[ib+0]==1 ) {
					int j = (int) data[ib+1];
					Canvas canvas = (Canvas) retouchLayer.getCanvases().get(j);
					int w = canvas.getWidth();
					int x = (int) data[ib+2];
					int y = (int) data[ib+3];
					int i = y*w + x;
					canvas.getY()[i] = data[ib+4];
					canvas.getU()[i] = data[ib+5];
					canvas.getV()[i] = data[ib+6];
				}
				else if ( (int) data[ib+0]==2 ) {
					//Mask change
					int x = (int) data[ib+1];
					int y = (int) data[ib+2];
					int i = y*imageWidth + x;
					maskValues[i] = data[ib+3];
				}
				else {
					System.err.println("Illegal undobuffer[ib+0] = "+data[ib+0]+
							", ib = "+ib);
				}
			}
		}
		else {
			System.err.println("Illegal params[0] = "+params[0]);
		}
	}

	/**
	 * Redo-related method.  Called by RedoHandler interface.
	 */
	public void redoEdit(float[] params, UndoBuffer2 undoBuffer)  {
		// Redo replays entries forward from 0 to position, writing the new values recorded with
		// each entry.
		syncRetouchLayer((int) params[0]);
		float[] data = undoBuffer.data;
		int ib = 0;
		if (params[0] == MODE_NORMAL || params[0] == MODE_DARKEST || params[0] == MODE_LIGHTEST) {
			float[] yData = retouchImage.getY();
			float[] uData = retouchImage.getU();
			float[] vData = retouchImage.getV();
			while (ib< undoBuffer.filledCount) {
				int x = (int) data[ib+0];
				int y = (int) data[ib+1];
				int i = x*imageWidth + y;
				yData[i] = data[ib+6];
				uData[i] = data[ib+7];
				vData[i] = data[ib+8];
				maskValues[i] = data[ib+9];
				ib += undoBuffer.channels;
			}
		}
		else if (params[0] == MODE_LAYERED) {
			while (ib< undoBuffer.filledCount) {
				if ( (int) data[ib+0]==1 ) {
					int j = (int) data[ib+1];
					Canvas canvas = (Canvas) retouchLayer.getCanvases().get(j);
					int w = canvas.getWidth();
					int x = (int) data[ib+2];
					int y = (int) data[ib+3];
					int i = y*w + x;
					canvas.getY()[i] = data[ib+7];
					canvas.getU()[i] = data[ib+8];
					canvas.getV()[i] = data[ib+9];
				}
				else if ( (int) data[ib+0]==2 ) {
					//Mask change
					int x = (int) data[ib+1];
					int y = (int) data[ib+2];
					int i = y*imageWidth + x;
					maskValues[i] = data[ib+4];
				}
				else {
					System.err.println("Illegal undobuffer[ib+0] = "+data[ib+0]+
							", ib = "+ib);
				}
				ib += undoBuffer.channels;
			}
		}
		else {
			System.err.println("Illegal params[0] = "+params[0]);
		}
	}

	/**
	 * While the toggle modifier is held, shows the source image in the retouched pane;
	 * when it is released, the retouched image is shown again.
	 */
	void onSourceToggle(ToolEvent d) {
		ThreadUtil.assertEdt();
		// The toggle flag held means show the source; the saved retouched image comes back when it
		// is released.
		if (((d.getKeyState() & ToolManager.TOGGLE_FLAG)!=0)) {
			if ( !showingSource) {
				if ( sourcePane.getImage() != null) {
					if (flashDelayMillis > 0) {
						try {
							// The preference delay blocks the event thread before the swap.
							Thread.sleep(flashDelayMillis);
						}
						catch (InterruptedException exc) {
						}
					}
					savedSourceImage = retouchedPane.getImage();
					savedSourceName = retouchedPane.getImageName();
					showingSource = true;

					retouchedPane.setImage("<source image>", sourcePane.getImage());
					retouchedPane.setDisplayEnabled(true);
				}
			}
		}
		else {
			if (showingSource) {
				if (flashDelayMillis > 0) {
					try {
						Thread.sleep(flashDelayMillis);
					}
					catch (InterruptedException exc) {
					}
				}
				showingSource = false;
				retouchedPane.setImage(savedSourceName, savedSourceImage);
				retouchedPane.setDisplayEnabled(false);
			}
		}
		// The key event is always consumed so the toggle key does nothing else.
		d.getKeyEvent().consume();
	}

	private void beep2() {
		// The beep is made only if the ignored-input sound preference is on.
		if ( mainFrame.getGUIProperties().getBoolean(PreferenceDefaults.makeSoundOnIgnoredInputEventKey) ) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public void viewportChanged(ScrolledImageFrame sender, JViewport view, double zoom) {
		ThreadUtil.assertEdt();

		// Only the outermost call relays: applying zoom and position to the other pane may call
		// back here, and since scrollSource is then the first sender, the reply is skipped.
		boolean relayUpdates = false;
		if (scrollSource == null) {
			scrollSource =  sender;
			relayUpdates = true;
		}
		
		// Whichever pane did not send receives the sender's zoom and view position.
		ScrolledImageFrame recipient = retouchedPane;
		if (sender == retouchedPane) {
			recipient = sourcePane;
		}
		if (recipient != scrollSource) {
			Point p0 = view.getViewRect().getLocation();
			recipient.setZoom(zoom);
			recipient.setViewPosition(p0);
		}
	
		if (relayUpdates) {
			scrollSource =  null;
		}
	}

	/**
	 * Applies the brush while dragging, if a brush press was seen first.
	 */
	void onBrushDrag(final ToolEvent d) {
		ThreadUtil.assertEdt();
		if (busy) {
			return;
		}
		if (d.getSubtype()==ToolManager.BRUSH_TOOL) {
			// A drag without a seen press is logged and dropped, so no dab is applied outside an
			// undo stroke.
			if ( ! brushPressed) {
				System.out.println("Ignoring brush drag without corresponding press first.");
			}
			else {
				brushRadius = (int) d.getBrushSize().getRadius();
				Point2D p = d.getZoomedPoint();
				double x = p.getX();
				double y = p.getY();
				applyBrushAt(x, y);
			}
		}
	}
	
	/**
	 * Handle Ctrl+Z and Ctrl+Y.
	 */
	void onKeyPressed(final ToolEvent d) {
		ThreadUtil.assertEdt();
		// Undo and redo are refused during a stroke, since the stroke's undo record is still open.
		if (brushPressed) {
			beep2();
			return;
		}

		KeyEvent ke = d.getKeyEvent();
		int kc = ke.getKeyCode();
		int mm = ke.getModifiersEx();
		int mask = KeyEvent.CTRL_DOWN_MASK;
		// On macOS Command counts as well as Ctrl.
		if (ComputerConfiguration.isMacOSX()) {
			mask = mask | KeyEvent.META_DOWN_MASK;
		}

		if (kc==KeyEvent.VK_Z && ((mm & mask)!=0)) {
			ke.consume();
			if (undoManager.canUndo()) {
				undo();
			}
			else {
				beep2();
			}
		}
		if (kc==KeyEvent.VK_Y && ((mm & mask)!=0)) {
			ke.consume();
			if (undoManager.canRedo()) {
				redo();
			}
			else {
				beep2();
			}
		}
	}
	
	/**
	 * Relays depth-selector moves to the main frame, unless the brush is pressed or a
	 * load is in progress.
	 */
	void onPointerHold(final ToolEvent d) {
		ThreadUtil.assertEdt();
		// Depth-selector moves are blocked during a brush stroke and also while loading.
		if (brushPressed && d.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL) {
			return;
		}
		if (!busy && d.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL) {
			mainFrame.onItemEventMoveSelection(d);
		}
	}

	/**
	 * Returns the main frame's navigation state for the depth selector while the brush
	 * is not pressed, else 0.
	 */
	int onPointerQuery(final ToolEvent d) {
		ThreadUtil.assertEdt();
		int result = 0;
		if ((!brushPressed) && d.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL) {
			result = mainFrame.getNavigationState(d);
		}
		return result;
	}

	/**
	 * Handles a release: the depth selector loads the selected source, the brush ends
	 * its stroke and refreshes the retouched image.
	 */
	void onPointerRelease(final ToolEvent d) {
		ThreadUtil.assertEdt();
		// Releasing the depth selector loads the chosen frame as the source, unless a load is
		// running or nothing is selected.
		if (d.getSubtype() == ToolManager.DEPTH_SELECTOR_TOOL && !busy) {
			mainFrame.onItemEventDisable(d);
			if (mainFrame.fileList.getSelectedValue() != null) {
				loadSourceSelection();
			}
		}
		if (d.getSubtype()==ToolManager.BRUSH_TOOL && brushPressed) {
			//Flush any pending undo event
			if (undoManager.isEnabled()) {
				undoManager.commitLastBuffer();
			}
			brushPressed = false;
			refreshImage();
		}
	}

	/**
	 * Re-renders the whole retouched image in a background thread and repaints the
	 * retouched pane.
	 */
	private void refreshImage() {
		// Renders the whole image from whichever form is present, then repaints and ends busy on
		// the event thread, pairing with startBusy below.
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					if (retouchLayer != null) {
						Rectangle area = new Rectangle(0, 0, retouchedImage.getWidth(), retouchedImage.getHeight());
						Canvas canvas = retouchLayer.getRegion(area);
						canvas.renderToImage(retouchedImage, 0, 0, area, true);
						Canvas.recycle(canvas);
					}
					else if (retouchImage != null) {
						Rectangle area = new Rectangle(0, 0, imageWidth, imageHeight);
						retouchImage.renderToImage(retouchedImage, 0, 0, area, true);
					}
					ThreadUtil.invokeLater(new Runnable() {
						public void run() {
							retouchedPane.repaint();
							mainFrame.endBusy();
						}
					});
				}
				catch (Exception exc) {
					exc.printStackTrace();
					mainFrame.endBusy();
				}
			}
		};
		mainFrame.startBusy(false, true);
		(new LowPriorityThread(runnable)).start();
	}

	/**
	 * Holds off brushing and depth-selector events, as a running load does, while the main frame
	 * puts a preview into the source pane; resume lets them through again.
	 */
	public void suspend() {
		busy = true;
	}

	public void resume() {
		busy = false;
	}

	public void setUndoRecording(boolean b) {
		undoManager.setEnabled(b);
	}

	/**
	 * Resets all mask values to zero.
	 */
	private void clearMask() {
		// After undo or redo the mask is zeroed, so the next stroke blends against the restored
		// pixels from scratch.
		for (int i=0; i<maskValues.length; i++) {
			maskValues[i] = 0;
		}
	}

	/**
	 * Undoes the last stroke in a background thread and re-renders the retouched image.
	 */
	void undo() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// The manager replays the stroke through undoEdit; the whole retouched image
					// is then re-rendered from its current form.
					undoManager.undo();
					clearMask();
					if (retouchImage != null) {
						Rectangle area = new Rectangle(0, 0, retouchedImage.getWidth(), retouchedImage.getHeight());
						retouchImage.renderToImage(retouchedImage, 0, 0, area, true);
					}
					else {
						Rectangle area = new Rectangle(0, 0, retouchedImage.getWidth(), retouchedImage.getHeight());
						Canvas canvas = retouchLayer.getRegion(area);
						canvas.renderToImage(retouchedImage, 0, 0, area, true);
						Canvas.recycle(canvas);

						if (maskStack != null) {
							// The mask stack is reset because its state no longer matches the
							// restored layer.
							maskStack.reset();
						}
					}
				}
				catch (Exception exc) {
					exc.printStackTrace();
				}
				retouchedPane.repaint();
				mainFrame.endBusy();
			}
		};
		mainFrame.startBusy(false, true);
		(new LowPriorityThread(runnable)).start();
	}

	/**
	 * Mirror of undo using redoEdit, with the same re-render, mask clearing and busy bracketing.
	 */
	void redo() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					undoManager.redo();
					clearMask();
					if (retouchImage != null) {
						Rectangle area = new Rectangle(0, 0, retouchedImage.getWidth(), retouchedImage.getHeight());
						retouchImage.renderToImage(retouchedImage, 0, 0, area, true);
					}
					else {
						Rectangle area = new Rectangle(0, 0, retouchedImage.getWidth(), retouchedImage.getHeight());
						Canvas canvas = retouchLayer.getRegion(area);
						canvas.renderToImage(retouchedImage, 0, 0, area, true);
						Canvas.recycle(canvas);
						maskStack.reset();
					}
				}
				catch (Exception exc) {
					exc.printStackTrace();
				}
				retouchedPane.repaint();
				mainFrame.endBusy();
			}
		};
		mainFrame.startBusy(false, true);
		(new LowPriorityThread(runnable)).start();
	}

	public boolean canUndo() {
		boolean result = false;
		// Null-safe, since releaseResources nulls undoManager.
		if (undoManager != null && undoManager.canUndo()) {
			result = true;
		}
		return result;
	}

	public boolean canRedo() {
		boolean result = false;
		if (undoManager != null && undoManager.canRedo()) {
			result = true;
		}
		return result;
	}


	ToolManager getBrushTool() {
		return brushTool;
	}
	
	//State flags
	
	
	static int STATE_NONE = 0,
		STATE_STACK_SELECTED = 1,
		STATE_SOURCE_SELECTED = 2;
	
	/**
	 * Which kind of selection last supplied the source image.
	 * <ul>
	 *	<li>STATE_NONE: No selection yet.
	 *	<li>STATE_STACK_SELECTED: Set by loadSourceSelection.
	 *	<li>STATE_SOURCE_SELECTED: Set by loadStackSelection.
	 * </ul>
	 */
	int sourceState;

	static int DEFAULT_CAPACITY = 100;
	int itemCount = 0;
	
	
}
