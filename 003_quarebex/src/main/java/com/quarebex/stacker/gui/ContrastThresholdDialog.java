/*
 * Builds a modeless dialog whose slider picks a contrast threshold as a percentile of the
 * project's per-pixel values. It also paints a live preview in the main frame's output image
 * window, where pixels below the threshold are blended with a mask color. The constructor sorts a
 * copy of the values into a lookup table indexed by slider position, then sizes and centers the
 * dialog. It then either shows the dialog or, when a fixed-threshold preference is set, only hands
 * the threshold to the stacker. Each slider or mask-color change reruns updatePreview, which also
 * passes the threshold on; closeDialog stores threshold, percentile and dialog size in the GUI
 * properties, and disposeResources drops the large arrays afterwards.
 */
package com.quarebex.stacker.gui;

import com.quarebex.debug.KeyListenerDumper;
import com.quarebex.util.GuiProperties;
import com.quarebex.debug.StringUtil;
import com.quarebex.util.ButtonHelper;
import com.quarebex.stacker.engine.CoreCounter;
import com.quarebex.stacker.engine.DepthMapStacker;
import com.quarebex.stacker.engine.FloatArrayYUVImage;
import com.quarebex.stacker.engine.FloatImage;
import com.quarebex.stacker.engine.MaskImageCache;
import com.quarebex.stacker.engine.imageops.ImageOps;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A modeless dialog box used to adjust the contrast threshold level. Also implements
 * the threshold mask color selection dialog.
 */
public class ContrastThresholdDialog 
	{
	/**
	 * The parent frame. Parent = owner = reference coordinates for window positioning
	 */
	MainFrame frame;
	/**
	 * The widget containing sliders and such
	 */
	ContrastThresholdWidget contrastPanel;
	FloatArrayYUVImage previewStack;
	FloatArrayYUVImage activeStack;  // which stack to actually preview, either the project, or the depth map
	/**
	 * Allocated once, on the first updatePreview call, as a copy of activeStack; its channels are
	 * overwritten on every later preview.
	 */
	FloatArrayYUVImage resultStack;  // modified copy of the above to display
	/**
	 * Null when the cache holds no mask or its size differs from the project; pixels below 0.5 in
	 * it are drawn in the external-mask color.
	 */
	FloatImage maskImage;            // mask
	float[] sourceData;              // per-pixel values used to build the threshold mask
	float[] luminance;               // the data to use to compute the mask
	/**
	 * Holds getSliderMax()+1 values in ascending order, so a higher slider position never gives a
	 * lower threshold.
	 */
	float[] levelTable;              // used for quick lookup of slider position to level
	float threshold;                 // the contrast threshold value to output (unreduced scale)
	float percentLevel;              // the percentile level associated with the above contrast threshold
	JSlider thresholdSlider;         // the slider, so we can force it to update when the model changes
	JButton okButton;                // so we can receive keystrokes
	DepthMapStacker project;         // so we can feed threshold info to the stacker engine
	BufferedImage previewImage;      // image used for preview display
	JDialog dialog;                  // dialog to show the whole thing in
	/**
	 * Set by closeDialog so that a slider event arriving during shutdown does not rerun the
	 * preview.
	 */
	boolean closing=false;           // flag if we're already closing
	JPanel slidersPanel;             // panel holding the sliders
	ImageResource frameListener;     // closes the dialog when the frame asks for a refresh
	ChangeListener sliderListener;   // listener for slider events
	JDialog colorDialog=null;             // the color chooser dialog, created on first use
	JColorChooser colorChooser=null;      // the color chooser we're using
	/**
	 * Captured each time the chooser is shown, so Cancel restores the exact string that was in
	 * effect when it opened.
	 */
	String savedColorSpec;           // saved mask-color values, for re-setting in case of user cancel

	/**
	 * Runs one preview before the dialog is shown; with a fixed-threshold preference the dialog is
	 * never made visible and only project.setThreshold is called.
	 */
	public ContrastThresholdDialog(MainFrame frame,DepthMapStacker project0)
		{
		this.frame=frame;
		GuiProperties gui=frame.getGUIProperties();
		contrastPanel=new ContrastThresholdWidget(frame);
		this.project=project0;
		
		// get the lookup table for converting slider positions into percentiles
		float[] ranks=(float[])project.releaseArrays().clone();
		// The sort works on a clone, so sourceData below keeps the per-pixel order that the
		// preview loop indexes by position.
		Arrays.sort(ranks);
		int maxVal=contrastPanel.getSliderMax();
		levelTable=new float[maxVal+1]; // slider positions run from 0 to maxVal inclusive, so add 1
		// Maps slider position jj linearly onto sorted rank (n-1)*jj/maxVal; with 1001 values and
		// maxVal 100, position 50 gives rank 500, the median. The long cast keeps the product from
		// overflowing int on large images.
		for(int jj=0;jj<=maxVal;jj++)levelTable[jj]=ranks[(int)(((long)(ranks.length-1))*jj/maxVal)];
		
		// Unsorted values, wrapped later by updatePreview into the luminance image that is
		// compared against the threshold.
		sourceData=project.releaseArrays();
		// build the dialog
		dialog=new JDialog(frame,"Set contrast threshold",false);  // title, modeless
		dialog.setName("Contrast Threshold Dialog");

		// set its size/position
		Rectangle parentBounds=frame.getBounds();
		// Default size used when no size has been saved yet.
		Rectangle dialogRectangle=new Rectangle(500,110);
		String savedSize=frame.getGUIProperties().getProperty(PreferenceKeys.screenContrastThresholdDialogSize);
		if(savedSize!=null)
			{
			int[] fromSave=StringUtil.parseIntArray(savedSize);
			// The size is saved in scaled units by closeDialog, so it is converted back here; the
			// saved string must hold at least two integers.
			dialogRectangle.width=DisplayScale.toUnscaled(fromSave[0]);
			dialogRectangle.height=DisplayScale.toUnscaled(fromSave[1]);
			}
		// Centers the dialog on the parent frame, clamping to 0 so it never starts above or left
		// of the screen origin.
		dialogRectangle.x=parentBounds.x+(parentBounds.width/2)-(dialogRectangle.width/2);
		if(dialogRectangle.x<0)dialogRectangle.x=0;
		dialogRectangle.y=parentBounds.y+(parentBounds.height/2)-(dialogRectangle.height/2);
		if(dialogRectangle.y<0)dialogRectangle.y=0;
		dialog.setBounds(dialogRectangle);
		// and listen to see when it closes
		dialog.addWindowListener(new WindowAdapter (){
			// The visibility check keeps closeDialog from running twice when the window is already
			// hidden.
			public void windowClosing(WindowEvent evt){if(dialog.isVisible()){closeDialog();}} 
			public void windowOpened(WindowEvent arg0)
				{
				// need to fire off a "fit dialog height" call, in case height is too small
				fitDialogHeight();
				
				KeyListenerDumper.printKeyListeners(okButton);
				
				// One-shot timer that moves keyboard focus to the OK button half a second after
				// opening; setRepeats(false) stops it from firing again.
				Timer keysOnOK=new Timer(500,new ActionListener(){
					public void actionPerformed(java.awt.event.ActionEvent e) 
						{
						okButton.requestFocusInWindow();
						System.out.println("mOKButton.requestFocusInWindow() issued.");
						}
					});
				keysOnOK.setRepeats(false);
				keysOnOK.start();
				
				}
			});
		// if resized manually, refit the height
		dialog.addComponentListener(new ComponentAdapter(){
			// A manual resize can leave the sliders clipped, so the height check runs again after
			// every resize.
			public void componentResized(ComponentEvent ce) {fitDialogHeight();}
			});
			
		// set up the components themselves
		Container contentPane=dialog.getContentPane();
		slidersPanel=new JPanel();
		slidersPanel.setName("Contrast Threshold Setting Panel");
		slidersPanel.setLayout(new BoxLayout(slidersPanel,BoxLayout.Y_AXIS));
		contentPane.add(slidersPanel);
		contrastPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		contrastPanel.setBorder(new EmptyBorder(6,6,6,6));
		slidersPanel.add(contrastPanel);
		thresholdSlider=contrastPanel.getSlider();
		
		// The initial percentile is position*100/maxVal; for example, position 25 with maxVal 100
		// gives 25%.
		int tableIndex=thresholdSlider.getValue();
		threshold=levelTable[tableIndex];
		percentLevel=(float)(tableIndex*100)/maxVal;
		
		// The change listener is not attached yet, so the slider moves below leave threshold at
		// the exact stored level while the slider only approximates it.
		if(gui.getBoolean(PreferenceKeys.useFixedContrastThresholdLevel)) // explicitly-chosen level
			{
			// figure out the closest valid threshold level
			threshold=gui.getFloat(PreferenceKeys.contrastThresholdLevel);
			// Chooses the position just before the first table entry above the stored level; with
			// table values 1, 2, 4, 8 and a level of 3, entry 2 (value 4) is the first above it,
			// so the slider goes to 1. If no entry is above the level, it stays at maxVal.
			thresholdSlider.setValue(maxVal);// default to maximum
			for(int jj=0;jj<maxVal;jj++)
				{
				if(levelTable[jj]>threshold)
					{
					thresholdSlider.setValue(jj-1);
					break;
					}
				}
			// one more time: what's the % value that actually got set?
			percentLevel=(float)(thresholdSlider.getValue()*100)/maxVal;
			}
			
		// listen to a level change
		sliderListener=new ChangeListener()
			{
			public void stateChanged(ChangeEvent ev)
				{
				// Events are ignored once closeDialog has begun.
				if(closing)return;
				int tableIndex=thresholdSlider.getValue();
				percentLevel=(float)(tableIndex*100)/maxVal;
				
				// The slider position indexes levelTable directly, so positions outside 0..maxVal
				// are not expected here.
				threshold=levelTable[tableIndex];
				updatePreview();
				}};
		thresholdSlider.addChangeListener(sliderListener);
		
		// close button
		okButton=new JButton("OK");
		okButton.setName("Contrast Threshold OK Button");
		okButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e){closeDialog();}
			});
		ButtonHelper.styleButton(okButton);
		okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		slidersPanel.add(okButton);
		
		// This first call creates resultStack and the luminance arrays that every later slider or
		// color change reuses.
		updatePreview();
		
		// When the frame asks this busy component to refresh, the view is refreshed and the dialog
		// is closed.
		frameListener=new ImageResource()
			{
			public void refresh()
				{
				frame.refreshView();
				closeDialog();
				}
			};	
		frame.addBusyComponent(frameListener);
		
		// useModal only decides whether the dialog is shown at all; the JDialog itself was created
		// modeless above.
		boolean useModal=true;
		// do not show the dialog if the threshold is fixed by preference; just pass the threshold on
		if(gui.getBoolean(PreferenceKeys.useFixedContrastThresholdPercentile) || gui.getBoolean(PreferenceKeys.useFixedContrastThresholdLevel))
			 useModal=false;
		
		if(useModal) 
			{
			frame.restoreFromMinimized();
			dialog.setVisible(true);
			// If the frame reports another dialog visible, it is hidden so that only this one is
			// shown.
			if(frame.isDialogVisible()) frame.hideDialog();
			}
		else
			{
			// In the hidden case closeDialog never runs, so nothing from this path is written back
			// to the preferences.
			project.setThreshold(threshold);
			}
		}
	/**
	 * Lets the user choose a mask color; as the color is being changed the contrast threshold preview changes as well. 
	 * <br>Cancel reverses any choice made by the user.
	 */
	public void showColorChooser()
		{
		// The chooser dialog is built on the first call only; later calls reuse it and just reload
		// its color.
		if(colorDialog==null)
			{
			colorChooser=new JColorChooser();
			// empty preview panel
			colorChooser.setPreviewPanel(new JPanel());
			AbstractColorChooserPanel panels[]=colorChooser.getChooserPanels();
			for(AbstractColorChooserPanel ccp : panels)
				{
			    String displayName=ccp.getDisplayName();
			    System.out.println("ccp display name = " + displayName);
			    System.out.println("ccp class = " + ccp.getClass());
			    // drop the unwanted chooser panels
			    {String[] removeNames=new String[]{"Swatches","XXHSL","XXRGB","CMYK"};
				// Panels are removed by display name, so names not in the list are kept.
				for(String name : removeNames) {if(name.equals(displayName)) colorChooser.removeChooserPanel(ccp);}
				}
				}
				
			// Every color change is stored at once as an "r,g,b,a" string, for example
			// "255,0,0,128", and the preview is redrawn, so the mask color updates live.
			colorChooser.getSelectionModel().addChangeListener(new ChangeListener()
				{
				public void stateChanged(ChangeEvent e)
					{
					// get the color
					Color preFilterColor=colorChooser.getColor();
					// unpack its rgba values
					int red=preFilterColor.getRed();
					int green=preFilterColor.getGreen();
					int blue=preFilterColor.getBlue();
					int alpha=preFilterColor.getAlpha();
					System.out.println("cc.getColor = " + preFilterColor + ", alpha = " + alpha);
					// spit out our reformatted color string
					StringBuilder sb=new StringBuilder();
					// The four values are joined with commas to match what
					// StringUtil.parseIntArray reads back in updatePreview.
					sb.append(""+red);sb.append(",");sb.append(""+green);sb.append(",");sb.append(""+blue);sb.append(",");sb.append(""+alpha);
					String rgba=sb.toString();
					System.out.println("rgba = [" + rgba + "]");
					frame.getGUIProperties().setProperty(PreferenceKeys.thresholdMaskColorRgba,rgba);
					updatePreview();
					}
				});
			
			ActionListener okListener=new ActionListener()
				{
				public void actionPerformed(ActionEvent arg0)
					{
					System.out.println("OK button pressed");
					}
				};
			
			// Cancel writes the string captured when the chooser was opened, undoing every live
			// change since then.
			ActionListener cancelListener=new ActionListener()
				{
				public void actionPerformed(ActionEvent arg0)
					{
					System.out.println("cancel button pressed");
					// restore previously-used values
					frame.getGUIProperties().setProperty(PreferenceKeys.thresholdMaskColorRgba,savedColorSpec);
					updatePreview();
					}
				};
			
			// OK needs no action of its own, because each change has already been stored by the
			// selection listener.
			colorDialog=JColorChooser.createDialog(frame, "Contrast Threshold Mask Color", false, colorChooser, okListener, cancelListener);
			
			// position just below the threshold dialog
			Rectangle thresholdChooserBounds=dialog.getBounds();
			Rectangle colorChooserBounds=colorDialog.getBounds();
			// Places the chooser directly below the threshold dialog, left-aligned with it,
			// keeping the chooser's own size.
			colorDialog.setBounds(thresholdChooserBounds.x,thresholdChooserBounds.y+thresholdChooserBounds.height,colorChooserBounds.width,colorChooserBounds.height);
			}
		
		// we also want to save the value of the color/RGBA string - if the user hits cancel, we want to restore it exactly
		savedColorSpec=frame.getGUIProperties().getProperty(PreferenceKeys.thresholdMaskColorRgba);
		int[] rgbaValues=StringUtil.parseIntArray(savedColorSpec);
		// Converts 0-255 components to the 0-1 floats that this Color constructor expects; the
		// stored string must contain four integers.
		Color toSetToChooser=new Color(rgbaValues[0]/255.0f,rgbaValues[1]/255.0f, rgbaValues[2]/255.0f,rgbaValues[3]/255.0f);
		colorChooser.setColor(toSetToChooser);
		colorDialog.setVisible(true);
		}
	/**
	 * Closes the threshold dialog, saving slider position to preferences.
	 */
	void closeDialog()
		{
		// save slider position for posterity!
		frame.getGUIProperties().setFloat(PreferenceKeys.contrastThresholdPercentile, percentLevel);
		frame.getGUIProperties().setFloat(PreferenceKeys.contrastThresholdLevel, threshold);
		
		// The flag is set before the listener is removed so that no late slider event can start
		// another preview.
		closing=true;
		frame.removeBusyComponent(frameListener);
		thresholdSlider.removeChangeListener(sliderListener);
		
		// size of the dialog box?
		int[] rememberDialogSize={DisplayScale.toScaled(dialog.getWidth()),DisplayScale.toScaled(dialog.getHeight())};
		String savedSize=StringUtil.intArrayToString(rememberDialogSize);
		System.out.println("savedSize = " + savedSize);
		// save the string
		frame.getGUIProperties().setProperty(PreferenceKeys.screenContrastThresholdDialogSize, savedSize);
		dialog.setVisible(false);
		// The color chooser is hidden as well, because it only makes sense while the threshold
		// dialog is open.
		if(colorDialog!=null) {colorDialog.setVisible(false);}// hide the color chooser
		}

	
	/**
	 * Checks the height of the dialog and calls for a resize to accomodate, if needed.
	 */
	void fitDialogHeight()
		{
		// too small? need to expand
		if(dialog.isVisible()==false)return;
		// The visible rect is smaller than the preferred size when the panel is clipped by the
		// dialog.
		int preferredHeight=slidersPanel.getPreferredSize().height;
		int actualHeight=slidersPanel.getVisibleRect().height;
		int currentDialogHeight=dialog.getHeight();
		if(actualHeight<preferredHeight)
			{
			// Grows the dialog by the shortfall; for example, a preferred height of 90, a visible
			// height of 70 and a dialog height of 110 give 130. That height also becomes the
			// minimum size.
			int newDialogHeight=currentDialogHeight + preferredHeight - actualHeight;
			dialog.setSize(new Dimension(dialog.getWidth(),newDialogHeight));
			// and don't let anyone else resize it below the necessary height
			dialog.setMinimumSize(new Dimension(100,newDialogHeight));
			dialog.validate();
			}
		System.out.println("preferredHeight = " + preferredHeight + ", visibleHeight = " + actualHeight + ", dialogHeight = " + currentDialogHeight);
		}


	/**
	 * Updates the preview image in the image display panel, to show how the current 
	 * settings will influence the output.
	 */
	void updatePreview()
		{
		// lazy creation of preview stack
		if(resultStack==null)
			{
			// First call only: chooses the stack to preview and builds the luminance and mask
			// images that the loop below indexes.
			activeStack=project;
			FloatImage lumImage=new FloatImage(sourceData,project.getWidth(),project.getHeight());
			// get a mask image
			maskImage=MaskImageCache.getMaskImage();
			// A mask whose size does not match the project is dropped, so it never misaligns with
			// the pixel data.
			if(maskImage!=null)
				{if(!(maskImage.getWidth()==project.getWidth() && maskImage.getHeight()==project.getHeight())) maskImage=null;}
			// large images are previewed on the depth map, at reduced size
			if(Math.min(project.getWidth(),project.getHeight())>1500)
				{
				// When the smaller side exceeds 1500, the preview uses the depth map, and the
				// luminance and mask are reduced by the same ImageOps call. The loop indexes every
				// array by the same jj, so their lengths must agree.
				activeStack=project.getDepthMap();
				// subsample the luminance image
				ImageOps imageOps=new ImageOps();
				lumImage=imageOps.reduce(lumImage);
				// and the mask
				if(maskImage!=null)maskImage=imageOps.reduce(maskImage);
				}
			// The copy stays alive between calls; each call rewrites every pixel of it from
			// activeStack.
			resultStack=activeStack.copy();
			
			luminance=lumImage.getData();
			
			// De-iconifies the output window so the preview can be seen; a veto is ignored and the
			// window is still brought to the front.
			try{frame.outputImageFrame.setIcon(false);}
				catch(PropertyVetoException e){};
			frame.outputImageFrame.toFront();
			}
	
		// channel arrays of the source and the result images
		final float[] preY=activeStack.getYChannel();
		final float[] preU=activeStack.getUChannel();
		final float[] preV=activeStack.getVChannel();
		final float[] postY=resultStack.getYChannel();
		final float[] postU=resultStack.getUChannel();
		final float[] postV=resultStack.getVChannel();
		
		final float[] maskpixels;
		if(maskImage==null) maskpixels=null;
		else maskpixels=maskImage.getData();
		
		// Shared counter through which workers claim blocks of 10000 indices; with 25000 pixels,
		// the blocks start at 0, 10000 and 20000, and the last ends at 25000 through Math.min. The
		// blocks are disjoint, so the pixel writes need no locking.
		AtomicInteger nextIndex=new AtomicInteger();
		CoreCounter.runParallel(new Runnable() 
			{
			@Override public void run()
				{
				// Each worker parses both mask colors itself, which only reads the properties.
				GuiProperties gui=frame.getGUIProperties();
				// get mask color settings for externally-masked regions
				int[] rgba=StringUtil.parseIntArray(gui.getProperty(PreferenceKeys.externalMaskColorRgba));
				float[] yuv=FloatArrayYUVImage.intRgbToYuv(new int[]{rgba[0],rgba[1],rgba[2]},null);
				float yExtColor=yuv[0];
				float uExtColor=yuv[1];
				float vExtColor=yuv[2];
				// Alpha goes from 0-255 to 0-1 and is used as output = color*a + source*(1-a); for
				// example, an alpha of 255 replaces the pixel entirely and 0 leaves it unchanged.
				float externalAlpha=(float)rgba[3]/255.0f;
				// get mask color settings for thresholded regions
				rgba=StringUtil.parseIntArray(gui.getProperty(PreferenceKeys.thresholdMaskColorRgba));
				yuv=FloatArrayYUVImage.intRgbToYuv(new int[]{rgba[0],rgba[1],rgba[2]},null);
				float yThreshColor=yuv[0];
				float uThreshColor=yuv[1];
				float vThreshColor=yuv[2];
				float thresholdAlpha=(float)rgba[3]/255.0f;

				int pad=10000;// parcel out indices in chunks to keep everybody running
				int ii=0;
				while((ii=nextIndex.getAndAdd(pad)) < luminance.length) // low sync overhead
					{
					int endPt=Math.min(luminance.length,ii+pad);
					for(int jj=ii;jj<endPt;jj++)
						{
						// The external mask is tested first, so a pixel that is both masked and
						// below the threshold gets the external-mask color.
						if(maskpixels != null && maskpixels[jj]<0.5f) // low mask values mark externally-masked pixels
							{
							// alpha-blend the external-mask color with the source image
							postY[jj]=yExtColor * externalAlpha + preY[jj]*(1.0f-externalAlpha);
							postU[jj]=uExtColor * externalAlpha + preU[jj]*(1.0f-externalAlpha);
							postV[jj]=vExtColor * externalAlpha + preV[jj]*(1.0f-externalAlpha);
							}
						else if(luminance[jj]<threshold)
							{
							// alpha-blend the threshold color with the source image
							postY[jj]=yThreshColor * thresholdAlpha + preY[jj]*(1.0f-thresholdAlpha);
							postU[jj]=uThreshColor * thresholdAlpha + preU[jj]*(1.0f-thresholdAlpha);
							postV[jj]=vThreshColor * thresholdAlpha + preV[jj]*(1.0f-thresholdAlpha);
							}
						else
							{
							postY[jj]=preY[jj];
							postU[jj]=preU[jj];
							postV[jj]=preV[jj];
							}
						}
					}
				}
			});

		// Reuses previewImage as the render target on later calls, then reapplies the window's
		// current zoom after loading the new image.
		previewImage=resultStack.renderTo(previewImage,0,0,null,true);
		frame.outputImageFrame.loadImage("Contrast Threshold Setting",previewImage);
		frame.outputImageFrame.setZoom(frame.outputImageFrame.getZoom());
		
		// Every preview also hands the current threshold to the stacker, so the engine always
		// holds the value last shown.
		project.setThreshold(threshold);
		}

	/**
	 * Blocks until the dialog is hidden.
	 */
	void waitUntilHidden()
		{
		// Polls every half second; an interrupt is swallowed and the loop keeps waiting until the
		// dialog is hidden.
		while(dialog.isVisible())
			{
			try
				{
				Thread.sleep(500);
				}
			catch(InterruptedException ex)
				{
				}
			}
		return;
		}

	/**
	 * Releases all resources used by the dialog, and disposes of the dialog itself.
	 */
	void disposeResources()
		{
		// Afterwards dialog is null, so closeDialog, fitDialogHeight and waitUntilHidden must not
		// be called once this has run.
		frame.removeBusyComponent(frameListener);
		thresholdSlider.removeChangeListener(sliderListener);
		levelTable=null;
		previewStack=null;
		activeStack=null;
		resultStack=null;
		sourceData=null;
		luminance=null;
		project=null;
		previewImage=null;
		dialog.dispose();
		dialog=null;
		if(colorDialog!=null) {colorDialog.dispose();}
		colorDialog=null;
		colorChooser=null;
		// Also clears the YUV image pool after the large arrays have been dropped.
		FloatArrayYUVImage.clearPool();
		}
	}
