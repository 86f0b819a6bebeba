/*
 * Puts two images from the main frame's image list side by side in the left frame and the output
 * frame, and keeps their zoom and scroll position matched. open loads the pair and calls
 * saveLayout on the event thread to tile the frames and give both a shared temporary tool group.
 * It then registers this object as the viewport listener of both frames. loadSelected later
 * replaces the image in whichever frame is selected, using a background thread. close, or
 * closeAsync from another thread, undoes all of this through restoreLayout and writes the chosen
 * pair back to the list selection and preferences; calling it a second time does nothing.
 */
package com.quarebex.stacker.gui;

import com.quarebex.debug.LowPriorityThread;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.ThreadUtil;
import com.quarebex.stacker.engine.FloatArrayYUVImage;
import com.quarebex.stacker.engine.ImageFile;
import com.quarebex.stacker.gui.tool.NullToolListener;
import com.quarebex.stacker.gui.tool.ToolEvent;
import com.quarebex.stacker.gui.tool.ToolManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Shows the current frame and the next frame side-by-side, and
 * keeps them in sync while scrolling.
 */
public class SideBySideView implements ViewportListener {
	/**
	 * Lets the anonymous listener classes below refer to this view explicitly.
	 */
	SideBySideView self = this;
	ToolManager linkGroup; // temporary tool group shared by both frames
	NullToolListener syncListener;
	ScrolledImageFrame rightFrame;
	ScrolledImageFrame leftFrame;
	BufferedImage previewA, previewB;
	/**
	 * List indices of the images in the left and right frames; loadSelected updates them, and
	 * close writes them back as the list selection.
	 */
	int leftIndex, rightIndex;
	InternalFrameAdapter frameListener; 

	boolean leftWasMaximized, rightWasMaximized;
	/**
	 * Zoom levels taken by saveLayout and reapplied by restoreLayout.
	 */
	double leftScroll, rightScroll;
	Rectangle leftBounds, rightBounds;
	/**
	 * Each frame's own overlay model, set aside while both frames share linkGroup and put back by
	 * close.
	 */
	ToolManager leftState, rightState;

	ScrolledImageFrame scrollSource; // if non-null, we're scrolling
	static int defaultLimit = 100;

	int counter = 0;
	MainFrame frame;

	int imageWidth, imageHeight;
	String currentName;
	HashMap<String,Object> properties = new HashMap<String,Object>();
	FloatArrayYUVImage stackResult;

	/**
	 * Set once close has run; it makes later close calls return at once and stops loadSelected
	 * from starting new loads.
	 */
	boolean closed = false;
	
	public SideBySideView(MainFrame frame) {
		this.frame = frame;
	}

	private static void runOnEdtAndWait(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	public void open() {
		FloatArrayYUVImage.clearPool();
		// synchronize the two side-by-side windows
		rightFrame = frame.outputImageFrame;
		leftFrame = frame.leftFrame;

		runOnEdtAndWait(new Runnable() {
			public void run() {
				saveLayout();
				scrollSource = null; // reset from last time
				rightFrame.clearImage();
				leftFrame.setPanEnabled(false);
				
				// grab the current selection, and map to the first 
				// item of the pair
				int[] selectedIndices = frame.imageList2.getSelectedIndices();
				// Examples: no selection gives 0 and 1; a single selection of 2 in a five-item
				// list gives 2 and 3; a single selection of the last item, 4, gives 3 and 4; a
				// selection of {1, 3} gives 1 and 3.
				if (selectedIndices==null || selectedIndices.length==0) {
					// no selection
					leftIndex = 0;
					rightIndex = 1;
				} else if (selectedIndices.length==1) {
					if (selectedIndices[0] == frame.imageList2.getModel().getSize() - 1) {
						leftIndex = selectedIndices[0] - 1;
						rightIndex = selectedIndices[0];
					} else {
						leftIndex = selectedIndices[0];
						rightIndex = selectedIndices[0] + 1;
					}
				} else {
					leftIndex = selectedIndices[0];
					rightIndex = selectedIndices[1];
				}
			}
		});
		
		// The right image is loaded first, then the left. Each is read through ImageFile as a YUV
		// image, the file is disposed, and the frame receives a BufferedImage on the event thread.
		currentName = ((StackItem) frame.imageList2.getModel().getElementAt(rightIndex)).getItem().getPath();
		ImageFile imageFile = ImageFile.open(frame.getEngine(), currentName);
		try {
			stackResult = imageFile.getYuvImage();
		} finally {
			imageFile.dispose();
		}
		
		ArrayFactory.setImageSize(stackResult.getWidth(), stackResult.getHeight());
		
		final String rightName = currentName;
		final FloatArrayYUVImage rightResult = stackResult;
		ThreadUtil.runOnEdt(new Runnable() {
			public void run() {
				rightFrame.loadImage(rightName, rightResult.toImage(0, 0, true));
			}
		});

		currentName = ((StackItem) frame.imageList2.getModel().getElementAt(leftIndex)).getItem().getPath();
		ImageFile imageFile2 = ImageFile.open(frame.getEngine(), currentName);
		stackResult = imageFile2.getYuvImage();
		imageFile2.dispose();
		
		ArrayFactory.setImageSize(stackResult.getWidth(), stackResult.getHeight());
		
		ThreadUtil.runOnEdt(new Runnable() {
			public void run() {
				leftFrame.loadImage(currentName, stackResult.toImage(0, 0, true));
			}
		});
		
		// stackResult now holds the left image, so these dimensions are the left image's.
		imageWidth = stackResult.getWidth();
		imageHeight = stackResult.getHeight();
		
		// From here on, scrolling or zooming either frame reaches viewportChanged.
		rightFrame.addOverlayListener(self);
		leftFrame.addOverlayListener(self);
		
		// Activating either frame selects that frame's image in the list, so the list follows the
		// frame the user is working in.
		frameListener = new InternalFrameAdapter() {
			public void internalFrameActivated(InternalFrameEvent event) {				
				int h;
				if (event.getInternalFrame() == leftFrame)
					h = leftIndex;
				else
					h = rightIndex;
				frame.imageList2.setSelectedIndex(h);
			}
		};
		leftFrame.addInternalFrameListener(frameListener);
		rightFrame.addInternalFrameListener(frameListener);
	}

	/**
	 * Places the two frames side by side, remembering their previous
	 * layout so that it can be restored later.
	 */
	void saveLayout() {
		ThreadUtil.checkEdt();
		this.leftScroll = leftFrame.getZoom();
		this.rightScroll = rightFrame.getZoom();

		// get out of maximized mode
		leftWasMaximized = leftFrame.isMaximum();
		rightWasMaximized = rightFrame.isMaximum();
		try {
			leftFrame.setMaximum(false);
			leftFrame.setMaximizable(false);
			rightFrame.setMaximum(false);
		} catch (PropertyVetoException e) {
		}
		
		// Bounds are read only after leaving maximized mode, so they are the normal-size bounds
		// that restoreLayout puts back.
		leftBounds = leftFrame.getBounds();
		rightBounds = rightFrame.getBounds();

		int height = frame.desktop.getHeight();
		int width = frame.desktop.getWidth();
		// deposit them side by side
		leftFrame.setBounds(0, 0, width / 2, height);
		rightFrame.setBounds(width / 2, 0, width / 2, height);

		// create a temporary tool group shared by both frames
		linkGroup = new ToolManager();
		// turn off the brush
		linkGroup.setBrushEnabled(false);

		// remember this state so we can restore it later
		leftState = leftFrame.getOverlayModel();
		rightState = rightFrame.getOverlayModel();

		// replace both graphics frames' state with the temporary tool group
		leftFrame.setOverlayModel(linkGroup);
		rightFrame.setOverlayModel(linkGroup);

		// create a listener that forwards tool events to this view
		syncListener = new NullToolListener() {
			// Of the handlers these events reach, only onFrameMoved and frameIndexOf have a body,
			// and both act only on depth selector events.
			@Override
			public void onPressed(ToolEvent e) {
				self.onFrameSelected(e);
			}

			@Override
			public void onDragged2D(ToolEvent e) {
				self.onFrameDeselected(e);
			}

			@Override
			public void onReleased(ToolEvent e) {
				self.onFrameOpening(e);
			}

			@Override
			public void onPropertiesChanged(ToolEvent e) {
				self.onFrameClosed(e);
			}

			@Override
			public void onMoved1D(ToolEvent e) {
				self.onFrameMoved(e);
			}

			@Override
			public int getCursorFlags(ToolEvent e) {
				return self.frameIndexOf(e);
			}
		};

		// add it to the temporary tool group
		linkGroup.addListener(syncListener, false);
		// adjust the viewports so they start off in sync
		if (rightFrame.isVisible()) {
			// The visible right frame is the reference: the left frame copies its zoom, its
			// fit-to-window mode and its scroll position. Otherwise the right frame follows the
			// left.
			leftFrame.setZoom(rightFrame.getZoom());
			if (rightFrame.isFitScale())
				leftFrame.fitToWindow();
			leftFrame.setViewPosition2(rightFrame.getViewPosition());
		} else {
			rightFrame.setZoom(leftFrame.getZoom());
			if (leftFrame.isFitScale())
				rightFrame.fitToWindow();
			rightFrame.setViewPosition2(leftFrame.getViewPosition());
		}
		rightFrame.setVisible(true);
		leftFrame.setVisible(true);
	}

	/**
	 * Undoes the side by side layout we set up in saveLayout().
	 */
	void restoreLayout() {
		ThreadUtil.checkEdt();
		// restore their original bounds
		try {
			// restore each one's maximizable, maximized, and bounds settings
			leftFrame.setBounds(leftBounds);
			// If any setMaximum call is vetoed, the rest of this block is skipped, but the zoom
			// levels below are still restored.
			leftFrame.setMaximizable(true);
			leftFrame.setMaximum(leftWasMaximized);
			
			// save maximized setting for future use
			frame.getGUIProperties().setBoolean(PreferenceKeys.screenRetouchingWindowMaximized, rightFrame.isMaximum());
			
			// The preference written just above records the right frame's maximized state as it
			// was in this view, before its earlier state is put back.
			rightFrame.setMaximum(rightWasMaximized);
			rightFrame.setBounds(rightBounds);
		} catch (PropertyVetoException e) {
		}

		// restore the zoom levels
		leftFrame.setZoom(leftScroll);
		rightFrame.setZoom(rightScroll);
	}

	void close() {
		ThreadUtil.checkEdt();
		// A second call, for example closeAsync after a direct close, returns here.
		if (closed)
			return;
		// Listeners are removed first, so the bounds and zoom changes made below no longer reach
		// viewportChanged or frameListener.
		leftFrame.removeOverlayListener(this);
		rightFrame.removeOverlayListener(this);
		leftFrame.removeInternalFrameListener(frameListener);
		rightFrame.removeInternalFrameListener(frameListener);

		// stop tracking the temporary tool group activity
		linkGroup.removeListener(syncListener);
		
		// restore the original frame's state
		leftFrame.setOverlayModel(leftState);
		// The brush size used in the shared group carries over to the left frame's own model.
		leftState.setBrushSize(linkGroup.getBrushSize());

		rightFrame.setOverlayModel(rightState);

		restoreLayout();
		
		frame.imageList2.clearSelection();
		// Reselects both images of the pair in the list.
		int[] h = { leftIndex, rightIndex };
		frame.imageList2.setSelectedIndices(h);
		
		// Stores the index gap of the pair; for example, left 2 and right 5 store 3.
		frame.getGUIProperties().setInt(PreferenceKeys.stereoLeftRightIndexSeparation, rightIndex - leftIndex);

		closed = true;
		
		// Frees pooled YUV buffers and requests collection once the loaded images are no longer
		// needed.
		FloatArrayYUVImage.clearPool();
		System.gc();
	}

	/**
	 * Posts close to the event thread for callers that are not on it, since close checks that it
	 * runs there.
	 */
	public void closeAsync() {
		ThreadUtil.runOnEdt(new Runnable() {
			public void run() {
				close();
			}
		});
	}

	public void onIdle() {
	}

	// serializes image loading
	Object lock = new Object();
	long stamp;
	
	/**
	 * Loads the list's selected image on a low-priority thread and shows it in the selected frame;
	 * it does nothing after close.
	 */
	void loadSelected() {
		if (closed)
			return;
		
		Runnable task = new Runnable() {
			public void run() {
				// The lock makes overlapping loads run one at a time, each clearing the pool
				// before it reads.
				synchronized (lock) {
					try {
						FloatArrayYUVImage.clearPool();
						// The selected value is read when the task runs, not when loadSelected was
						// called.
						String name = ((StackItem) frame.imageList2.getSelectedValue()).getItem().getPath();
						ImageFile imageFile = ImageFile.open(frame.getEngine(), name);
						FloatArrayYUVImage result;
						try {
							result = imageFile.getYuvImage();
						} finally {
							imageFile.dispose();
						}
						showImage(name, result);
						
						result = null;
					} finally {
						frame.endBusy();
					}
				}
			}
		};
		
		// Busy state starts on the calling thread; the task ends it after showImage has been
		// called.
		frame.beginBusy(false, true);
		new LowPriorityThread(task).start();
		
	}

	private void showImage(String name, final FloatArrayYUVImage result) {

		// Conversion to a BufferedImage happens on the worker thread; only the frame update goes
		// to the event thread.
		final BufferedImage image = result.toImage(0, 0, true);
		
		// target the correct frame
		ThreadUtil.runOnEdt(new Runnable() {
			public void run() {
				int selectedIndex = frame.imageList2.getSelectedIndex();
				// The left frame receives the image if it is the selected frame, otherwise the
				// right one does, and that side's index becomes the list's selected index.
				if (leftFrame.isSelected()) {
					leftFrame.clearImage();
					leftFrame.loadImage(name, image);
					leftIndex = selectedIndex;
				} else {
					rightFrame.clearImage();
					rightFrame.loadImage(name, image);
					rightIndex = selectedIndex;
				}
			}
		});
	}

	void onFrameSelected(ToolEvent e) {
	}

	void onFrameDeselected(ToolEvent e) {
	}

	void onFrameClosed(ToolEvent e) {
	}

	/**
	 * When one of these scrolls, we propagate the scrolling to
	 * the other one.
	 */
	public void viewportChanged(ScrolledImageFrame source, JViewport viewport,
			double zoom) {
		ThreadUtil.checkEdt();
		boolean claimOwnership = false;
		
		// if we're not in the middle of updating,
		// start updating and set this to be the source
		if (scrollSource==null) {
			// The first frame to report a change becomes the owner for the rest of this update.
			scrollSource = source;
			claimOwnership = true;
		}
		
		// The target is always the frame that did not report the change.
		ScrolledImageFrame target = rightFrame;
		if (source==rightFrame) target = leftFrame;
		
		// Trace: the user scrolls the left frame, so the left frame becomes the owner and the
		// right frame is updated. If that update reports back with the right frame as source, the
		// target is the left frame, which equals scrollSource, so nothing is sent back and the
		// loop stops. The outer call then clears ownership.
		if (target != scrollSource) {
			// propagate the source's zoom and position to the target
			Point location = viewport.getViewRect().getLocation();
			target.setZoom(zoom);
			target.setViewPosition2(location);
		}
		
		// and finally, if this was the initial event, and we
		// claimed ownership above...release ownership
		if (claimOwnership)
			scrollSource = null;
	}
	
	void onFrameOpening(ToolEvent e) {
	}

	/*
	 * Forwards depth selector events to the main frame.
	 */
	void onFrameMoved(ToolEvent e) {
		// Must run on the event thread, as the depth selector handling in the main frame is called
		// directly.
		ThreadUtil.checkEdt();
		if (e.getSubtype() == ToolManager.depthSelectorTool) {
			frame.handleDepthSelectorEvent(e);
		}
	}

	/*
	 * Returns the main frame's cursor flags for depth selector events, else 0.
	 */
	int frameIndexOf(ToolEvent e) {
		ThreadUtil.checkEdt();
		int r = 0;
		if ((e.getSubtype() == ToolManager.depthSelectorTool)) {
			r = frame.getDepthSelectorFlags(e);
		}
		return (r);
	}
}
