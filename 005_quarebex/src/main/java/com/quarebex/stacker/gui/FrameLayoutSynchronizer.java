/*
 * Keeps two internal frames at the same place and size relative to their desktop when the desktop
 * is resized. Each frame's bounds are stored as fractions of the desktop size and refreshed
 * whenever that frame is moved or resized. A desktop resize multiplies the fractions back into
 * pixels. The updating flag stops the moves caused by that step from overwriting the stored
 * fractions.
 */
package com.quarebex.stacker.gui;

import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/***************************************************************************
*
* Keep two frames in the same relative positions if the desktop is resized.
*
****************************************************************************/

public class FrameLayoutSynchronizer
	{
	JDesktopPane desktop;
	JInternalFrame firstFrame, secondFrame;
	Rectangle2D firstBounds, secondBounds;
	boolean updating;

	FrameLayoutSynchronizer(
		 JDesktopPane desktop,
		 JInternalFrame firstFrame,
		 JInternalFrame secondFrame
		 )
		{
		this.desktop = desktop;
		this.firstFrame = firstFrame;
		this.secondFrame = secondFrame;
		firstBounds = new Rectangle2D.Double();
		secondBounds = new Rectangle2D.Double();
		captureBounds(firstFrame, firstBounds);
		captureBounds(secondFrame, secondBounds);
		updating = false;

		firstFrame.addComponentListener(
			 new ComponentAdapter()
			 {
			 public void componentMoved(ComponentEvent e)
				 {
				 componentResized(e);
				 }

			 public void componentResized(ComponentEvent e)
				 {
				 captureBounds(firstFrame, firstBounds);
				 }
			 }
			 );
		secondFrame.addComponentListener(
			 new ComponentAdapter()
			 {
			 public void componentMoved(ComponentEvent e)
				 {
				 componentResized(e);
				 }

			 public void componentResized(ComponentEvent e)
				 {
				 captureBounds(secondFrame, secondBounds);
				 }
			 }
			 );

		desktop.addComponentListener(
			 new ComponentAdapter()
			 {
			 public void componentResized(ComponentEvent e)
				 {
				 updating = true;
				 applyBounds(firstFrame, firstBounds);
				 applyBounds(secondFrame, secondBounds);
				 // Clearing the flag through invokeLater puts it after the component events that
				 // the setBounds calls have queued, so those events still see updating set.
				 SwingUtilities.invokeLater(
					 new Runnable()
					 {
					 public void run()
						 {
						 updating = false;
						 }
					 }
					 );
				 }
			 }
			 );
		}

	private void captureBounds(JInternalFrame frame, Rectangle2D relative)
		{
		if (!updating)
			{
			// getNormalBounds gives the restore bounds of a maximized frame. Example: x = 200 and
			// width = 400 on an 800-pixel-wide desktop are stored as 0.25 and 0.5.
			Rectangle r = frame.getNormalBounds();
			Rectangle dr = desktop.getBounds();
			relative.setRect(
				 r.getX() / dr.getWidth(),
				 r.getY() / dr.getHeight(),
				 r.getWidth() / dr.getWidth(),
				 r.getHeight() / dr.getHeight());
			}
		}

	private void applyBounds(JInternalFrame frame, Rectangle2D relative)
		{
		Rectangle dr = desktop.getBounds();
		// On a desktop that grows to 1200 pixels wide, this gives x = 300 and width = 600; the int
		// casts drop any fraction.
		int x = (int) (relative.getX() * dr.getWidth());
		int y = (int) (relative.getY() * dr.getHeight());
		int w = (int) (relative.getWidth() * dr.getWidth());
		int h = (int) (relative.getHeight() * dr.getHeight());
		// A maximized frame keeps filling the desktop, and only its restore bounds are updated.
		if (frame.isMaximum())
			{
			frame.setNormalBounds(new Rectangle(x, y, w, h));
			}
		else
			{
			frame.setBounds(new Rectangle(x, y, w, h));
			}
		}
	}
