package com.quarebex.stacker.gui.chooser;

import com.quarebex.util.ArrayFactory;
import com.quarebex.stacker.engine.OpenedImageFile;
import com.quarebex.stacker.gui.FileChooserDialog;
import com.quarebex.stacker.gui.MainFrame;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.JComponent;

/**
 * Custom file chooser preview panel.
 *
 */
public class ImagePreviewPanel extends JComponent implements PropertyChangeListener {
	/** Size in pixels of the thumbnail.  (One size for width and height) */
	static int thumbnailSize = 200;
	/** Currently loaded and displayed preview image. */
	BufferedImage previewImage = null;
	/** Currently loaded and displayed image file. */
	File file = null;
	/** Cache of preview images by file path. */
	static HashMap<String, BufferedImage> imageCache = new HashMap<String, BufferedImage>();

	/**
	 * @param fd Open dialog to observe for file changes so we know when to update the preview.
	 */
	public ImagePreviewPanel(FileChooserDialog fd) {
		// Adds a 10-pixel margin to the 200-pixel thumbnail, giving 210 by 210.
		this.setPreferredSize(new Dimension(thumbnailSize + 10, thumbnailSize + 10));
		fd.addPropertyChangeListener(this);
	}

	/**
	 * Load the current file into previewImage.
	 */
	public void loadPreview() {
		// Cache entries are keyed by path. A rejected or unreadable file stores null, which reads
		// back as a miss, so that file is tried again on the next call. An exception returns
		// before anything is cached.
		if (file == null) {
			previewImage = null;
			return;
		}
		
		// If the file is in the cache, use it and exit
		previewImage = imageCache.get(file.getPath());
		if (previewImage != null) return;
		
		// Read the image
		BufferedImage img = null;
		try {
			if (MainFrame.getInstance().getFileFilter().accept(file) && file.isFile() && file.canRead()) {
				// We're allowed to load this file
				final OpenedImageFile imageFile = OpenedImageFile.open(MainFrame.getInstance().getStacker(), file.getPath());
				try {
					img = imageFile.takePreviewImage();
				} finally {
					// takePreviewImage is called before close, and the returned image is used after close.
					OpenedImageFile.close(imageFile.getCanonicalPath2());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			img = null;
			return;
		}

		// Scale the image and cache it
		if (img != null) {
			// The longer side decides whether to scale, and the factor uses the longer side. Example:
			// 800x600 gives a scale of 0.25 and a 200x150 thumbnail.
			if (Math.max(img.getWidth(), img.getHeight()) > thumbnailSize) {
				// Scale
				float scale = 1.0f/Math.max(img.getWidth(), img.getHeight()) * thumbnailSize;
				int newWidth = (int)(img.getWidth()*scale);
				int newHeight = (int)(img.getHeight()*scale);
				// TYPE_INT_RGB keeps no alpha channel.
				previewImage = ArrayFactory.newBufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
				Graphics gg = previewImage.getGraphics();
				gg.drawImage(img.getScaledInstance(newWidth, newHeight, BufferedImage.SCALE_DEFAULT), 0, 0, null);
			} else {
				previewImage = img;
			}
		}
		// The cache is static, so every preview panel shares it.
		imageCache.put(file.getPath(), previewImage);
	}
	
	/**
	* Listener to catch file chooser dialog's when the user selects a new image.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		boolean update = false;
		String prop = e.getPropertyName();

		// If the directory changed, don't show an image.
		if(FileChooserDialog.DIRECTORY_PROPERTY.equals(prop)) {
			file = null;
			update = true;

			// If a file became selected, find out which one.
		} else if(FileChooserDialog.SELECTED_FILE_PROPERTY.equals(prop)) {
			file = (File) e.getNewValue();
			update = true;
		}

		// Update the preview accordingly.
		if (update) {
			// Clearing the image lets paintComponent load it later when the panel is not showing
			// yet.
			previewImage = null;
			if (isShowing()) {
				loadPreview();
				repaint();
			}
		}
	}

	/**
	* Draw the image into the panel.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (previewImage == null) loadPreview();	// Lazy preview load
		
		if (previewImage != null) {
			// This will center the preview image
			int x = getWidth()/2 - previewImage.getWidth()/2;
			int y = getHeight()/2 - previewImage.getHeight()/2;
			// A preview larger than the panel is pinned to the top edge and stays at least 5
			// pixels from the left edge.
			if (y < 0) y = 0;

			if (x < 5) x = 5;
			g.drawImage(previewImage, x, y, null);
		}
	}
}
