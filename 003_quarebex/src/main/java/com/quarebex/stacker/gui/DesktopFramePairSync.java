/*
 * Keeps two internal frames at the same fractional position and size within a desktop pane as the
 * pane is resized. Each frame's normal bounds are stored as fractions of the pane's width and
 * height, and refreshed whenever that frame moves or resizes. When the pane resizes, the fractions
 * are scaled back to pixels, and the adjusting flag stops the resulting frame events from
 * overwriting the stored fractions.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ThreadUtil;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/*
 * Keeps the positions and sizes of two child JInternalFrames relative to their JDesktopPane
 * when the desktop pane is resized.
 */
public class DesktopFramePairSync
{
	JDesktopPane desktopPane;
	JInternalFrame firstFrame, secondFrame;
	Rectangle2D firstBounds, secondBounds;
	/**
	 * True while a pane resize is being applied; recordNormalBounds ignores frame events during
	 * that time, so truncated pixel values do not replace the stored fractions.
	 */
	boolean adjusting;

	DesktopFramePairSync (JDesktopPane desktopPane1,
						JInternalFrame firstFrame1, JInternalFrame secondFrame1)
		{
		desktopPane = desktopPane1;
		firstFrame = firstFrame1;
		secondFrame = secondFrame1;
		firstBounds = new Rectangle2D.Double ();
		secondBounds = new Rectangle2D.Double ();
		recordNormalBounds (firstFrame, firstBounds);
		recordNormalBounds (secondFrame, secondBounds);
		adjusting = false;
		firstFrame.addComponentListener (new ComponentAdapter ()
			{
			public void componentMoved (ComponentEvent event)
				{ componentResized (event); }
			public void componentResized (ComponentEvent event)
				{
				recordNormalBounds (firstFrame, firstBounds);
				}
			} );
		secondFrame.addComponentListener (new ComponentAdapter ()
			{
			public void componentMoved (ComponentEvent event)
				{ componentResized (event); }
			public void componentResized (ComponentEvent event)
				{
				recordNormalBounds (secondFrame, secondBounds);
				}
			} );
		desktopPane.addComponentListener (new ComponentAdapter ()
			{
			public void componentResized (ComponentEvent event)
				{
				adjusting = true;
				applyRelativeBounds (firstFrame, firstBounds);
				applyRelativeBounds (secondFrame, secondBounds);
				// Resume recording user changes once the resulting frame events have been handled
				SwingUtilities.invokeLater (new Runnable ()
					{ public void run ()
						{
						adjusting = false;
						} } );
				}
			} );
		}

	private void recordNormalBounds (JInternalFrame frame, Rectangle2D bounds)
		{
		if (!adjusting)
			{
			Rectangle normalBounds = frame.getNormalBounds ();
			Rectangle desktopBounds = desktopPane.getBounds ();
			// Normal bounds are used so a maximized frame stores its restored size; for example
			// 250,200,500,400 in a 1000x800 pane becomes 0.25,0.25,0.5,0.5.
			bounds.setRect (normalBounds.getX () / desktopBounds.getWidth (),
						normalBounds.getY () / desktopBounds.getHeight (),
						normalBounds.getWidth () / desktopBounds.getWidth (),
						normalBounds.getHeight () / desktopBounds.getHeight ());
			}
		}

	private void applyRelativeBounds (JInternalFrame frame, Rectangle2D bounds)
		{
		ThreadUtil.checkEventThread ();
		Rectangle desktopBounds = desktopPane.getBounds ();
		// The casts truncate; with fractions 0.25,0.25,0.5,0.5 and a 1200x600 pane, the frame gets
		// 300,150,600,300.
		int x = (int) (bounds.getX () * desktopBounds.getWidth ());
		int y = (int) (bounds.getY () * desktopBounds.getHeight ());
		int w = (int) (bounds.getWidth () * desktopBounds.getWidth ());
		int h = (int) (bounds.getHeight () * desktopBounds.getHeight ());
		// A maximized frame keeps filling the pane; only its restore bounds are rescaled, and it
		// is then brought to the front.
		if (frame.isMaximum ())
			{
			frame.setNormalBounds (new Rectangle (x, y, w, h));
			}
		else
			{
			frame.setBounds (new Rectangle (x, y, w, h));
			}
		if (frame.isMaximum ())
			frame.moveToFront ();
		}

	}
