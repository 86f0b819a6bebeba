package com.quarebex.stacker.gui;

import com.quarebex.stacker.gui.tool.ToolEvent;
import com.quarebex.stacker.gui.tool.ToolListener;
import com.quarebex.stacker.gui.tools.ToolManager;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyVetoException;
import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.quarebex.debug.ArrayUtils;
import com.quarebex.util.ArrayFactory;
import com.quarebex.util.ThreadUtil;
import com.quarebex.stacker.engine.OpenedImageFile;

public class ScrolledImageFrame extends JInternalFrame
{
	static boolean sloshMessageShown = false;

	MainFrame mainFrame;

	/** The list of anything that wants to draw geometric overlays, marks, or labels on the image.
	 * 
	 */
	Vector<ViewportListener> overlayListeners;
	
	/** The currently-visible file of this frame. */
	private String imagePath;
	
	/** The text for the title of this window. */
	String title;
	
	/** True if I should log each repaint, false for quiet. */
	boolean verbose;
	
	/** The panel that renders and displays the image. */
	private ImageDisplayPanel displayPanel; 
	
	/** The image on display. */
	private BufferedImage image;

	/** The scale of the image.  This is the way the user thinks of it.  1.0 means one device pixel for one image pixel. */
	double zoomFactor = 1.;
	/** The actual display scale we use: the zoomFactor divided by the pixel replication factor. */
	double displayScale = 1;
	double pixelReplication = 1;

	/** The bottom panel for the frame, which contains the zoom value selection combo box.
	 * 
	 */
	private JPanel scalePanel;
	
	/** The Scale (zoom) values combo box. */
	private JComboBox scaleComboBox;

	/** A flag that is as, true, it means we are just updating the contents of the combo box,
	 * and thus should ignore notification of changes from the combo box.
	 */
	boolean updatingScale;
	
	/** The values in this array represent the possible scales (zoom values) to which the image can be stepped.
	 * The first value is 0.02, the others are 2^(-5.5 + .125*i) up to 2^4.
	 */
	double [] scaleValues;
	
	/** The number of decimal digits to display for the 'some value' item in the Scale combo box.  */
	static int decimalDigits = 2;
	
	/** Sentinel value meaning no custom scale has been set yet; it is never shown in the Scale combo box. */
	static double fitSentinel = 999.99;

	/** The text for the 'fit the display to the window size' in the window scale value combo box. */
	static String fitWindowLabel = "Fit window";
	
	/** The last value handled as 'the other', or 'some value' value.
	 * This is the item that doesn't always appear in the scale combo box.  
	 * But because it was selected a moment ago, we still need to know the value.
	 * Initially set it to some fixed value so as to disable it.
	 */
	double lastSetScale = fitSentinel;
		
	/** The set of normal scale (zoom) values.  These are the ones that always appear in the Scale combo box.
	 * 1 means 1:1.
	 */
	double [] presetScales = {.125, .25, .5, 1, 2, 4};

	/** The labels for the items in the scale (zoom value) combo box. 
	 * 
	 * These are StringBuffers rather than Strings so that I can put them into a combo box once
	 * and modify them without Swing noticing.
	 * 
	 * Element 0 is the 'Fit window' item, the rest are the scale values in ascending order.
	 */
	StringBuffer [] scaleLabels;	
	
	/** The scale value appearing with the label 'Fit'.  It is stored here so
	 * that I can tell when we're at the default zoom level.
	 */
	double fitScaleValue = -999.99;
	
	private JScrollPane scrollPane;
	
	void setDisplayEnabled( boolean flag)
	{
		ThreadUtil.assertEdt();
		
		displayPanel.setOverlayVisible( flag);
	}
	
	/** Set the maximized state of the internal frame.  */
	@Override
	public void setMaximum(boolean b) throws PropertyVetoException
	{
		try
		{
			super.setMaximum( b);
		}
		catch (PropertyVetoException e)
		{
			throw e;
		}
	}
	
	/** If this is set, then mouse input within the panel will pan 
	 * that image instead of invoking the currently-selected tool. 
	 */
	boolean panEnabled = false;
	
	Cursor panCursor;
	
	public void setPanEnabled( boolean enable)
	{
		ThreadUtil.assertEdt();
		
		panEnabled = enable;
	}
	
	public void refreshDisplay()
	{
		ThreadUtil.assertEdt();
		
		displayPanel.refresh();
	}
	
	public void addViewportListener( ViewportListener listener)
	{
		if (overlayListeners == null)
			overlayListeners = new Vector<ViewportListener>();
		
		// Adding the same listener twice has no effect. The list is created on the first add.
		if (!overlayListeners.contains( listener))
			overlayListeners.add( listener);
	}
	
	public void removeViewportListener( ViewportListener listener)
	{
		if (overlayListeners != null)
			overlayListeners.remove( listener);
	}
	
	/** Update the pixel-replication factor from the preferences, falling back to 1 if it is out of range.
	 */
	void updatePixelReplication()
	{
			double factor = MainFrame.getInstance().getGUIProperties().getDouble( com.quarebex.stacker.gui.PreferenceDefaults.hiDpiPixelFactorKey);
			// Preference values outside 0.1 to 10 fall back to 1. A message is printed only when
			// the factor changes.
			if ((factor < .1) || (factor > 10))
				factor = 1;
			if (factor != pixelReplication)
			{
				pixelReplication = factor;
				System.out.println( "Using new pixel replication factor " + pixelReplication);
			}
	}
	
	/**	Set the zoom level to that specified. */
	public void setZoom( double newZoom)
	{
		ThreadUtil.assertEdt();

		updatePixelReplication();
		
		double oldDisplayScale = displayScale;
		// With pixelReplication 2 and zoom 1, displayScale is 0.5. The panel is laid out at half
		// the image size, and paintComponent draws at zoomFactor inside a graphics scaled by 1/2,
		// so both agree.
		displayScale = newZoom / pixelReplication;
		this.zoomFactor = newZoom;
		
		// compute the new viewpoint for the new scale
		JViewport port = scrollPane.getViewport(); 
		Rectangle oldRect = port.getViewRect();

		// The view centre is converted to image coordinates with the old scale and back with the
		// new one. Example: at scale 1, a 400-wide view at x=100 has its centre at 300. At scale 2
		// that becomes 600, so the new corner is 600 - 200 = 400.
		double centerx = oldRect.getCenterX() / oldDisplayScale;
		double centery = oldRect.getCenterY() / oldDisplayScale;
		
		// this is the corner of the desired old-view that hits the center of the scroll pane's port 
		double newCornerX = centerx * displayScale - port.getWidth()/2;
		double newCornerY = centery * displayScale - port.getHeight()/2;
		
		// Only negative corners are clamped here.
		if (newCornerX < 0)
			newCornerX = 0;
		if (newCornerY < 0)
			newCornerY = 0;
		Point newLocation = new Point( (int)newCornerX, (int)newCornerY);

		// The panel must already have its new size before the view position is set, so that the
		// position fits inside it.
		displayPanel.resizeToImage();
		
		port.setViewPosition( newLocation);
		
		notifyOverlayListeners();
	}
	
	/** Step the zoom by the given number of positions in scaleValues[], starting from
	 * the value closest to the current zoom.
	 * @param offset
	 */
	void stepScale( int offset)
	{
		ThreadUtil.assertEdt();
		
		// The index of the scaleValues entry nearest the current zoom is found, then moved by
		// offset and clamped to the array. Example: at zoom 1 (index 45), offset +1 gives 2^0.125,
		// about 1.09.
		double oldScale = getZoom();
		int index = 0;
		double value = scaleValues[0];
		for (int i=1; i<scaleValues.length; i++)
			if (Math.abs( scaleValues[i] - oldScale) < Math.abs(value - oldScale))
			{
				value = scaleValues[i];
				index = i;
			}
		index = index + offset;
		if (index < 0)
			index = 0;
		if (index >= scaleValues.length)
			index = scaleValues.length-1;
		value = scaleValues[index];
		setZoom( value);
	}
	
	/** Move the view of the scrolled image so that the given <code>Point</code> is at the upper left of the viewport.
	 */
	public void setViewPosition( Point p)
	{
		ThreadUtil.assertEdt();
		
		scrollPane.getViewport().setViewPosition( p);
	}
	
	/** Move the view back to the upper left corner of the image. */
	public void resetView()
	{
		ThreadUtil.assertEdt();
		
		scrollPane.getViewport().setViewPosition( new Point( 0, 0));
	}
	
	/** While blocked, the image panel and the Scale combo box take no input. */
	public void setBlocked( boolean blocked)
	{
		displayPanel.setEnabled( !blocked);
		scaleComboBox.setEnabled( !blocked);
	}
	
	/** Show scroll bars as needed, or never. */
	public void setScrollable( boolean scrollable)
	{
		int horizontal = scrollable ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;
		int vertical = scrollable ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER;
		scrollPane.setHorizontalScrollBarPolicy( horizontal);
		scrollPane.setVerticalScrollBarPolicy( vertical);
	}
	
	/** If this is cleared, resizing the frame no longer refits an image shown at 'Fit window'. */
	boolean autoScale = true;
	
	public void setAutoScale( boolean autoScale)
	{
		this.autoScale = autoScale;
	}
	
	public Point getViewPosition()
	{
		ThreadUtil.assertEdt();
		
		return scrollPane.getViewport().getViewRect().getLocation();
	}
	
	/** Return the rectangle of the underlying image, in screen pixels, visible in this window. 
	 * This is based on the Image-size off the scroll pane.
	 */
	public Rectangle getViewRect2()
	{
		ThreadUtil.assertEdt();
		
		return scrollPane.getViewport().getViewRect();
	}
	
	/**	Return the scale of the underlying image in this window.  1.0 means device pixels are the same size as image pixels. 
	 * 
	 */
	public double getZoom()
	{ return zoomFactor; }
	
	/**	Return the file that is being display or will soon be displayed in this window. */
	public String getImageName() { return imagePath; } 
	
	/** get the current image, or null */
	public BufferedImage getImage() { return displayPanel.getImage(); }

	public void repaintRegion( Rectangle r)
	{ displayPanel.repaintRect( r); }	
	
	boolean hasNoImage() { return image == null; }

	/** Create a <b>ScrolledImageFrame</b> object, which will show the given file or image.
	 * The frame can still be resized, iconified and maximized as the user sees fit. 
	 * 
	 * @param fileName The file to load in this frame. 
	 */
	public ScrolledImageFrame( MainFrame mainFrame, String fileName, BufferedImage currentImage)
	{
		// title, resizable, closable, maximizable, iconifiable
		super( "<default>", true, false, true, true);

		this.mainFrame = mainFrame;

		setBackground( Color.GRAY);
		Container contentArea = getContentPane();
		contentArea.setBackground( Color.GRAY);
		
		// mainFrame must be set before this, because the panel constructor reads mainFrame's GUI
		// properties. The panel is built with the preferred pixelReplication already applied.
		updatePixelReplication();
		displayScale = zoomFactor / pixelReplication;
		displayPanel = new ImageDisplayPanel( this, fileName, currentImage);

		image = displayPanel.getImage();
		if (image == null)
			return;

		if (currentImage == null)
			imagePath = displayPanel.getImageSource().getCanonicalPath2();
		else
			imagePath = fileName;

		// put up a sensible title
		title = MainFrame.shortenPath( new File( imagePath));
		setTitle( title);

		// set the size and location
		scrollPane = new JScrollPane( displayPanel);
		Dimension dim = displayPanel.getPreferredSize();
		int width = Math.min( 600, dim.width + 5);
		int height = Math.min( 400, dim.height + 5);
		scrollPane.setPreferredSize( new Dimension( width, height));

		contentArea.add( scrollPane);
		
		scrollPane.getViewport().addChangeListener
		(
			new ChangeListener()
			{
				public void stateChanged( ChangeEvent event) 
				{
					// The viewport fires on every scroll. Without this check, scrolls with no
					// listeners never reach notifyOverlayListeners.
					if (overlayListeners != null)
						notifyOverlayListeners();
				}
			}
		);
		
		// make the bottom panel
		scalePanel = new JPanel();
		FlowLayout layout = new FlowLayout( FlowLayout.LEFT); 
		scalePanel.setLayout( layout);

		// set up the values the scale can have before we make the combo box...		
		buildScaleValues();
		// One slot is for 'Fit window' and one is for the extra lastSetScale item, beside the
		// presetScales entries.
		scaleLabels = new StringBuffer[ presetScales.length + 2];	// extra one for 'Fit'
		for (int i=0; i<scaleLabels.length; i++)
			scaleLabels[i] = new StringBuffer();
		scaleComboBox = new JComboBox( scaleLabels);
		// 16.1234567 formats as 1612.35% (with grouping in some locales, 1,612.35%). It fills
		// every slot with wide text so that pack() below sizes the combo box for the widest label.
		updateScaleCombo( 16.1234567); // put up an ugly scale value to make sure all slots show at least that much text
		scaleComboBox.setEditable( true);
		
		scaleComboBox.addActionListener( new ScaleComboListener());
		
		JLabel label = new JLabel( "Scale");
		scalePanel.add( label);
		scalePanel.add( scaleComboBox);
		contentArea.add( "South", scalePanel);

		setSize( displayPanel.getWidth(), displayPanel.getHeight() + 10);
		
		pack();
		// This puts 0.70711 into the extra slot as 70.71%, and the next call selects 100%. The
		// extra slot keeps showing 70.71% until another non-preset scale replaces it.
		updateScaleCombo( 0.70711);
		updateScaleCombo( 1.0);

		addComponentListener
		(
			new ComponentAdapter()
			{
				@Override
				public void componentResized( ComponentEvent event)
				{
					// Resizing the frame refits the image only while 'Fit window' is selected, and
					// only if auto scaling has not been turned off.
					if (autoScale && scaleComboBox.getSelectedItem().toString().equals( fitWindowLabel))
						fitToWindow();
				}
			}
		);
			
		setVisible( true);

		verbose = this.mainFrame.getGUIProperties().getBoolean( PreferenceDefaults.timestampPaintComponentCallsKey);
	}
	
	@Override
	public void setName( String name)
	{
		// The frame must have been built with an image, since the scroll pane and combo box are
		// used here.
		ThreadUtil.assertEdt();
		
		super.setName( name);
		displayPanel.setName( name + " Display Panel");
		scrollPane.setName( name + " JScrollPane");
		scalePanel.setName( name + " Scale Value ComboBox Panel");
		scaleComboBox.setName( name + " Scale Value ComboBox");
	}
	
	/** Set up the internal scaleValues[] array, the values to which the image scale can be set. */
	void buildScaleValues()
	{
		double low = -5.5;
		double high = 4;
		double increment = 0.125;
		// (4 - -5.5) / 0.125 = 76 steps, so 77 powers of two with both ends included, plus one
		// slot for 0.02. That makes 78. Steps of 0.125 are exact in binary, so i reaches 4
		// exactly. 2^-5.5 is about 0.0221, so 0.02 stays the smallest value. The largest is 16
		// (1600%).
		scaleValues = new double[ (int)((high -low)/increment) + 2];

		scaleValues[0] = 0.02;
		int index = 1;
		for (double i=low; i<=high; i+=increment)
			scaleValues[index++] =  Math.pow( 2, i);
	}

	/** Update the items in the scale combo box to make sure that the given scale (1.0 = 100%) is one of the options,
	 * and select it.
	 *  
	 * @param newScale The scale to select.  If it does not match one of presetScales[], it becomes the extra item.
	 */
	void updateScaleCombo( double newScale)
	{
		ThreadUtil.assertEdt();
		
		StringBuffer list[] = null;
		
		for (StringBuffer s : scaleLabels)
			s.setLength( 0);

		// Get a pre-calculated value for the label out of the presetScales[] list if possible...  
		boolean found = false;
		int foundIndex = 0;
		for (int i=0; i<presetScales.length; i++)
			if (Math.abs( presetScales[i] - newScale) < .0000001)
			{
				found = true;
				newScale = presetScales[i];
				foundIndex = i;
				break;
			}
		
		// The scale is not pre-calculated, so keep track of it, perhaps replacing a previous value.
		if (!found)
			lastSetScale = newScale;
		
		// update the list of all distinct scales we recognize, including fit and others...
		double [] temp = ArrayUtils.resize( presetScales, presetScales.length + 1);
		temp[temp.length - 1] = lastSetScale;
		double uniqueValues[] = temp;
		Arrays.sort( uniqueValues);
		
		scaleLabels[0].append( fitWindowLabel);
		for (int i=0; i<uniqueValues.length; i++)
		{
			double v = uniqueValues[i];
			// fitSentinel (999.99) sorts after every real scale, so while it is still lastSetScale
			// the last slot keeps its empty text.
			if (v != fitSentinel)
				scaleLabels[i+1].append( formatScale( v));
			// This exact comparison works because a scale within 1e-7 of a preset was already
			// snapped to that preset above.
			if (v == newScale)
				foundIndex = i+1;
		}
		// A scale equal to the last fit result is shown as 'Fit window' rather than as a
		// percentage.
		if (newScale == fitScaleValue)
			foundIndex = 0;
		
		updatingScale = true;
		// The labels are StringBuffers edited in place, so Swing does not see them change.
		// Selecting a different index first, then the wanted one, makes the combo box redisplay
		// even when the index stays the same. The modulo keeps the first index in range.
		// updatingScale is set so ScaleComboListener ignores both selections.
		scaleComboBox.setSelectedIndex( (foundIndex + 1) % (scaleLabels.length));
		scaleComboBox.setSelectedIndex( foundIndex);
		updatingScale = false;
	}
	
	/** Return the given scale as a percentage number and a '%' character, with no space between. */
	String formatScale( double scale)
	{ 
		Object obj = null;
		String result;
		
		// Whole percentages print without decimals. Example: 0.5 gives "50%", while 0.125 gives
		// "12.5%" and 0.70711 gives "70.71%".
		if (scale * 100 == (int)(scale * 100))
			result = Integer.toString( (int)(scale * 100));
		else
		{
			DecimalFormat format = new DecimalFormat();
			format.setMaximumFractionDigits( decimalDigits);
			result = format.format( scale * 100);
		}
		result += "%";
		return result; 
	}
	
	/** Fill the background gray, then paint. */
	@Override
	public void update( Graphics g)
	{
		g.setColor( Color.GRAY);
		g.fillRect( 0, 0, getWidth(), getHeight());
		paintComponent( g);
	}

	/** A custom listener for the combo box's editing events. */
	class ScaleComboListener implements ActionListener
	{
		/** Apply the scale chosen or typed in the combo box, clamping it to the allowed range. */
		public void actionPerformed( ActionEvent e)
		{
			if (updatingScale)
				return;
			
			JComboBox cb = (JComboBox)e.getSource();
			String rawScaleText = null;
			if (cb == scaleComboBox)
			{
				boolean outOfRange = false;
				Object curText = cb.getSelectedItem();
				if (curText != null)
					rawScaleText = curText.toString();

				if (rawScaleText == null)
					return;
				
				if (rawScaleText.equals( fitWindowLabel))
				{
					fitToWindow();
				}
				else
				{
					try 
					{	double newScale = getZoom();
						// Lowercasing first means both 's' and 'S' are stripped, along with '%'
						// and spaces. Example: "150 %" parses to 1.5. Empty text keeps the current
						// zoom.
						String percentString = rawScaleText.toLowerCase().replace( "%", "").replace( "s", "").replace( " ", "");
						if (!percentString.equals( ""))
						{
							newScale = (new DecimalFormat()).parse( percentString).doubleValue() / 100;
							// Typed values are clamped to the range of scaleValues, 0.02 to 16.
							if (newScale < scaleValues[0])
							{
								outOfRange = true;
								newScale = scaleValues[0];
							}
							else if (newScale > scaleValues[scaleValues.length-1])
							{
								outOfRange = true;
								newScale = scaleValues[ scaleValues.length-1];
							}
						}
						setZoom( newScale);
					} 
					catch (ParseException pe)
					{
						outOfRange = true;
						// keep the current scale, since something the user entered isn't valid...
						setZoom( getZoom());
					}
				}
				if (outOfRange)
					JOptionPane.showMessageDialog
					(
							MainFrame.getInstance(),
							"Invalid scale [" + rawScaleText + "].  A number between " 
								+ formatScale( scaleValues[0]) + " and " + formatScale( scaleValues[scaleValues.length-1]) 
								+ " is required.  Closest value inserted",
							"Invalid scale", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**	Load a new image into this frame, and display it. */
	public void setImage( String imageName, BufferedImage im)
	{
		ThreadUtil.assertEdt();

		imagePath = imageName;
	
		displayPanel.setImageSource( imagePath, im);
		image = displayPanel.getImage();
		if ((scaleComboBox.getSelectedIndex() == 0) && !imageName.equals( "<none>"))
			fitToWindow();
		// im must not be null here. A 1-pixel-wide placeholder does not make the frame visible.
		if (im.getWidth() > 1)
			setVisible( true);	// even if not currently visible
	}
	
	/** Return true if the zoom value is currently set to 'fit image to window'.
	 */
	public boolean isScaleFit()
	{ return scaleComboBox.getSelectedIndex() == 0; }
	
	/** Resize the current image to exactly fit the current viewing window. */
	public void fitToWindow()
	{
		ThreadUtil.assertEdt();
		
		if (image != null)
		{
			// Scroll bars are turned off so that the view rectangle measures the whole area, not
			// the area left beside the scroll bars. They are restored below.
			scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_NEVER);

			Rectangle rect = scrollPane.getViewport().getViewRect();
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			int viewWidth = (int)rect.getWidth();
			int viewHeight = (int)rect.getHeight();
			double scale = 1;
			// Example: a 4000x3000 image in an 800x500 view. The width gives 0.2, but 3000 * 0.2 =
			// 600 > 500, so the height gives 500/3000, about 0.167. Images are never enlarged past
			// 1.
			if (imageWidth > viewWidth)
				scale = (double)viewWidth / (double)imageWidth;
			if (imageHeight * scale > viewHeight)
				scale = (double)viewHeight / (double)imageHeight;
			if (scale > 1)
				scale = 1;
			// Multiplied here because setZoom divides by pixelReplication again.
			scale = scale * pixelReplication;
			setZoom( scale);
			// This is recorded after setZoom, so the updateScaleCombo run inside setZoom still
			// sees the previous fit value. The setSelectedIndex(0) below then selects 'Fit
			// window'.
			fitScaleValue = scale;
			
			scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		}		
		scaleComboBox.setSelectedIndex( 0);
	}
	
	/** Make it so this frame is not showing any image at all. 
	 */
	public void clearImage()
	{
		
		Runnable r = new Runnable () { public void run() 
			{
				imagePath = null;
				image = null;
				displayPanel.clearImages();
		} };
		
		// The work runs on the event thread, so clearImage can be called from any thread.
		ThreadUtil.runOnEventThread( r);
	}
	
	/** The last rectangle over which we notified the listeners. */
	private Rectangle lastViewRect;

	/** The last scale value over which we notified the listeners. */
	private double lastPaintScale;
	
	/** Notify all overlay listeners of the display area and zoom value. */
	private void notifyOverlayListeners()
	{
		ThreadUtil.assertEdt();
		
		double zoom = getZoom();
		Rectangle viewRect = scrollPane.getViewport().getViewRect(); 
		// On the first call lastPaintScale is 0, so the zoom must not be 0 while lastViewRect is
		// still null. Listeners are told only when the zoom or view rectangle really changed.
		if ((lastPaintScale == getZoom()) && lastViewRect.equals( viewRect))
			return;

		// The state is recorded even with no listeners. A listener added later is not notified
		// until the view changes.
		lastViewRect = new Rectangle( viewRect);
		lastPaintScale = zoom;

		if (overlayListeners == null)
			return;
		
		for (ViewportListener listener : overlayListeners)
		{
			listener.viewportChanged( this, scrollPane.getViewport(), zoom);
		}
				
		return;
	}
	
	public void requestDisplayFocus()
	{
		ThreadUtil.assertEdt();
		
		displayPanel.requestFocusInWindow();
	}
	
	public void setToolManager( ToolManager model)
	{
		ThreadUtil.assertEdt();
		
		displayPanel.setOverlayModel( model);
	}
	
	public ToolManager getToolManager()
	{
		ThreadUtil.assertEdt();
		
		return displayPanel.getOverlays();
	}
	
	class ImageDisplayPanel extends JPanel implements ToolListener
	{
		ImageDisplayPanel self;			// reference to this panel
		String imageFileName;			// the file from which I get the image if I don't have it in memory
		BufferedImage image;		// the image I display.  I can tell if I have it in memory or not.
		OpenedImageFile imageSource;
		Point viewOriginAtPress;
		Point pressPoint;

		/** True if we should watermark this image for being expired. */
		boolean showWatermark;

		/** The display requests by clients */
		boolean overlayVisible;

		/** True to draw the visible part of the image into an offscreen buffer first, false to draw the whole image directly. */
		boolean useSloshPrevention;

		/** The buffer that the visible part of the image is drawn into before it is copied to the screen.
		 * It is kept around and reused while its size stays the same.
		 */
		BufferedImage offscreenBuffer;

		/** The frame that owns this panel. */
		ScrolledImageFrame frame;
		
		/** The overlay model.  */
		ToolManager overlays; 
		
		/** If this is true, my event coalescing method will be disabled so event listeners see all events. */
		boolean disableCoalescing = false;
		
		/** Optionally disable event coalescing. */
		@Override
		protected AWTEvent coalesceEvents( AWTEvent existingEvent, AWTEvent newEvent)
		{
			// Returning null keeps the events separate, so listeners get every one, such as each
			// mouse move during a drag.
			return disableCoalescing ? null : super.coalesceEvents( existingEvent, newEvent);
		}

		/**	Retrieve the displayed image. */
		BufferedImage getImage() { return image; }
		
		/**	Return the source file, if there is one. */
		OpenedImageFile getImageSource()
		{
			ThreadUtil.assertEdt();
			
			return imageSource;
		}

		/** Set up the panel and load the given file or image into it. 
		 * 
		 */
		ImageDisplayPanel( ScrolledImageFrame frame, String file, BufferedImage image)
		{
			ThreadUtil.assertEdt();
			
			// The key is checked for presence first, so getBoolean is read only when the key is
			// set.
			if (mainFrame.getGUIProperties().getProperty( PreferenceDefaults.retouchingManagerDisableCoalescingKey) != null)
				if (mainFrame.getGUIProperties().getBoolean( PreferenceDefaults.retouchingManagerDisableCoalescingKey))
				{
					disableCoalescing = true;
					System.out.println( "ScrolledFrameShowingImageAndOverlays.DisplayPanel.mDisableCoalescing = true");
				}
			
			self = this;

			this.frame = frame;
			setBackground( Color.GRAY);
			// This must come before setImageSource, because resizeToImage calls overlays.setScale.
			setOverlayModel( null);		// just creates my default tool manager
			
			showWatermark = MainFrame.getAppContext().isLicenseExpired();

			useSloshPrevention = true;
			
			if (MainFrame.getInstance().getGUIProperties().getBoolean( PreferenceDefaults.useOriginalImagePaintingKey))
			{
				System.out.println( "******************* using original image painting *******************");
				useSloshPrevention = false;
			}
			setImageSource( file, image);
		}

		/** Use this instead of repaint() to get the watermark to refresh appropriately as soon as the
		 * license state changes.
		 */
		void refresh()
		{
			showWatermark = MainFrame.getAppContext().isLicenseExpired();
			repaint();
		}

		/** Set up the overlay model, or a new default one if null. */
		public void setOverlayModel( ToolManager newModel)
		{
			ThreadUtil.assertEdt();

			// The panel is removed from the old model before attaching to the new one, so it never
			// listens to two models.
			if (overlays != null)
				overlays.removeListener( this);
			if (newModel == null)
				newModel = new ToolManager();
			overlays = newModel;
			overlays.addListener( this, true); 
		} 
		
		public ToolManager getOverlays() { return overlays; }
		
		public void onSelectionChanged( ToolEvent event) {}
		
		public void onPropertiesChanged( ToolEvent event) {}

		public void onMoved2D( ToolEvent event)
		{
		}
		
		/** Handle a mouse wheel pan event by using it to step the zoom of the image. */
		@Override
		public void onMoved1D( ToolEvent event)
		{
			ThreadUtil.assertEdt();

	        if (event.getSubtype() == ToolManager.PAN_TOOL)
	    	{ 
	    		event.consume();
				int delta = event.getDelta();
				// A delta of +1 steps one position to a smaller zoom.
				frame.stepScale( -delta);
	    	}					
		}
		
		/** Do nothing, since we listen for motion-with-pressed event (drag) for panning. */
		public void onReleased( ToolEvent event)
		{
		}
		
		/** Remember the current scroll position, in screen pixels, and the press point, since we will be panning relative
		 * to that if the event turns out to be a 'pan' action.
		 */
		public void onPressed( ToolEvent event)
		{
			ThreadUtil.assertEdt();
			
			if (event.getSubtype() == ToolManager.PAN_TOOL )
			{
				viewOriginAtPress = frame.getViewPosition();
				pressPoint = event.getScreenPoint();
			} 
		}
		
		/** If a drag of the appropriate sort has happened, set the view position of the underlying image.  */
		public void onDragged2D( ToolEvent event)
		{
			ThreadUtil.assertEdt();
			
			if (event.getSubtype() == ToolManager.PAN_TOOL)
			{
				Point thisPoint = event.getScreenPoint(); 
				// Movement is measured from the press point, not from the previous drag event, so
				// errors do not add up over a drag.
				int deltax = thisPoint.x - pressPoint.x;
				int deltay = thisPoint.y - pressPoint.y;
				int newx = viewOriginAtPress.x - deltax;
				int newy = viewOriginAtPress.y - deltay;
				Rectangle viewRect = frame.getViewRect2();
				// The right and bottom limits are applied before the left and top ones. When the
				// panel is smaller than the view, 0 wins.
				if (newx + viewRect.width > getWidth())
					newx = getWidth() - viewRect.width;
				if (newy + viewRect.height > getHeight())
					newy = getHeight() - viewRect.height;
				if (newx < 0)
					newx = 0;
				if (newy < 0)
					newy = 0;
				
				Point p = new Point( newx, newy);
				frame.setViewPosition( p);
			}
		}
		
		public boolean isOverlayVisible()
		{
			return overlayVisible;
		} 
		
		@Override
		public int getCursorFlags( ToolEvent event)
	    {
	        return -1;
	    }
		
		public void onKeyEvent( ToolEvent event)
		{
		}	
		
		private void clearImages()
		{
			image = null;
			offscreenBuffer = null;
			imageSource = null;
			imageFileName = null;
		}

		private void setImageSource( String newFile, BufferedImage newImageSource)
		{
			ThreadUtil.assertEdt();
			int oldWidth = -1;
			int oldHeight = -1;
			
			if (image != null)
			{
				oldWidth = image.getWidth();
				oldHeight = image.getHeight(); 
			}
			image = newImageSource;
			offscreenBuffer = null;
			imageFileName = newFile;
			imageSource = null; 
			
			title = MainFrame.shortenPath( new File( imageFileName));
			setTitle( title);
			
			loadFromSource();
			// If loading fails, a 1x1 placeholder stands in. Other code treats a width of 1 as 'no
			// real image'.
			if (image == null)
				image = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB); 	
			
			// set my size initially to fit the image
			if ((getWidth() < (int)(getImageWidth() * displayScale)) || (getHeight() < (int)(getImageHeight() * displayScale)))
				setSize( (int)(getImageWidth() * displayScale), (int)(getImageHeight() * displayScale));
			// oldWidth starts at -1, so the first image always triggers a resize. Later images
			// trigger one only when their dimensions change.
			if ((oldWidth != image.getWidth()) || (oldHeight != image.getHeight()))
				resizeToImage();
			repaint();
		}
	
		/**	If my image is not yet available, load it from the saved file name. */
		void loadFromSource()
		{
			ThreadUtil.assertEdt();

			if (image != null)
				return;

			// On failure an error dialog is shown and image stays null. imageFileName is replaced
			// by the source path in both cases.
			imageSource = OpenedImageFile.open( frame.mainFrame.getStacker(), imageFileName);

			if (imageSource.isOpened())
			{
				image = imageSource.takePreviewImage();
				imageSource.releaseFloatImage();
			}
			else
			{
				JOptionPane.showMessageDialog( ScrolledImageFrame.this.mainFrame, 
					"ScrolledFrameShowingImageAndPoints: " + imageSource.getErrorMessage(), 
					"Problem reading image file",
					JOptionPane.ERROR_MESSAGE);
			}
			imageFileName = imageSource.getCanonicalPath2();
		}

		/** Resize this displayer to the current image size and shape, update the scale combo box, then redisplay.
		 */
		void resizeToImage()
		{
			ThreadUtil.assertEdt();

			if (image != null)
			{
				setSize( (int)(getImageWidth() * displayScale), (int)(getImageHeight() * displayScale));
				setPreferredSize( new Dimension( getWidth(), getHeight()));
			}
			frame.validate();
			// scaleComboBox is still null while the frame constructor is building this panel.
			if (scaleComboBox != null)
				updateScaleCombo( zoomFactor);
			overlays.setScale( (float)displayScale);
			frame.validate();

			repaint();
		}
		
		public int getImageWidth() { return image.getWidth( this); }
		public int getImageHeight() { return image.getHeight( this); }

		boolean repaintPending = false;
		
		/** Paint only the given area within the frame.
		 * @param r The rectangle to repaint, in actual image pixels.
		 */
		public void repaintRect( Rectangle r)
		{
			ThreadUtil.assertEdt();

			// Image coordinates are converted to panel coordinates. The +1 covers a partly covered
			// last pixel. Example: at scale 0.5, x=10 and width 5 give x0=5 and x1=8, clipped to
			// the panel width.
			int x0 = (int)(r.getX() * displayScale);
			int y0 = (int)(r.getY() * displayScale);
			int x1 = (int)(r.getMaxX() * displayScale) + 1;
			int y1 = (int)(r.getMaxY() * displayScale) + 1;
			if (x1 > getWidth())
				x1 = getWidth();
			if (y1 > getHeight())
				y1 = getHeight();
			repaintPending = true;
			repaint( x0, y0, x1-x0, y1-y0);
		}
		
		/** Repaint the specified rectangle and mark a partial repaint as pending,
		 * so the next paint does not clear the background.
		 */
		@Override
		public void repaint( Rectangle r)
		{
			super.repaint( r);
			repaintPending = true;
		}

		/** Paint the image, scaled as necessary, then the watermark and the overlays.
		 */
		@Override
		public synchronized void paintComponent( Graphics g)
		{
			if (verbose)
				System.out.println( "paintComponent for window " + title);
			Graphics2D g2d = (Graphics2D)g;

			// A partial repaint of a real image (wider than the 1x1 placeholder) skips clearing
			// the background. Only the next paint after repaintRect or repaint(Rectangle) does
			// this.
			if (repaintPending && (image != null) && (image.getWidth() > 1))
				repaintPending = false;
			else
			{
				super.paintComponent( g);
			}

			// This is undone at 1053, so the watermark and overlays draw in unscaled panel
			// coordinates.
			g2d.scale( 1/pixelReplication, 1/pixelReplication);	// user sees an image replicated n x n
			if (image != null)
			{
				if (useSloshPrevention == false)
				{
					AffineTransform xform = AffineTransform.getScaleInstance( zoomFactor, zoomFactor);
					g2d.drawImage( image, xform, this); // draw the whole image
				}
				else
				{
					// sloshMessageShown is static, so this message prints once per run for all
					// frames.
					if (!sloshMessageShown)
					{
						sloshMessageShown = true;
						System.out.println( "DisplayPanel::paintComponent -- using slosh-prevention method A");
					}
					Rectangle portBounds = frame.getViewRect2(); 
					// The buffer covers only the visible part, measured in replicated pixels.
					// Example: a 600x400 view at replication 2 needs a 1200x800 buffer.
					int w = (int)(portBounds.getWidth() * pixelReplication);
					int h = (int)(portBounds.getHeight() * pixelReplication);
					
					// The buffer is reused only while its size is unchanged and aggressive GC is
					// on. Otherwise it is reallocated on every paint.
					if ((offscreenBuffer == null) || (w != offscreenBuffer.getWidth()) || (h != offscreenBuffer.getHeight())
						|| !ArrayFactory.isAggressiveGc())
					{
						// The old buffer is dropped before allocating, so it can be collected
						// first.
						offscreenBuffer = null;	// make sure 2 copies don't exist, to save space...
						offscreenBuffer = ArrayFactory.newBufferedImage( w, h, BufferedImage.TYPE_INT_RGB);
					}
					double portX = portBounds.getX();
					double portY = portBounds.getY();
					// Shifting by minus the view origin puts the view's top-left corner at buffer
					// pixel (0,0). The second translate draws the buffer back at that corner.
					AffineTransform xlate2 = AffineTransform.getTranslateInstance( -portX * pixelReplication, -portY * pixelReplication);
					xlate2.scale( zoomFactor, zoomFactor);
					offscreenBuffer.createGraphics().drawImage( image, xlate2, this);
					xlate2 = AffineTransform.getTranslateInstance( portX * pixelReplication, portY * pixelReplication);
					g2d.drawImage( offscreenBuffer, xlate2, this);
				}
			}
			g2d.scale( pixelReplication, pixelReplication);

			drawExpiredWatermark( g2d);

			overlays.paintCursor( this, g2d, overlayVisible);
		}
		
		void setOverlayVisible( boolean flag)
		{ this.overlayVisible = flag; }
		
		/** Draw a staggered grid of "Expired Trial" text over the image if the watermark is enabled.
		 */
		private void drawExpiredWatermark( Graphics2D g2d)
		{
			if (showWatermark)
			{
				if (image != null)
				{
					double scale = displayScale;
					int xend = (int)(scale * image.getWidth());
					int yend = (int)(scale * image.getHeight());
					int stepX = 300;
					int stepY = 200;
					int startY = stepY / 2;
					// Starting points are capped at half the size for small images. Example: a
					// 200x100 image at scale 1 gets a single label at (100, 50). Rows alternate by
					// a 150-pixel shift.
					if (startY > yend/2)
						startY = yend/2;
					if (image != null)
					{
						if (xend > scale * image.getWidth())
							xend = (int)(scale * image.getWidth());
						if (yend > scale * image.getHeight())
							yend = (int)(scale * image.getHeight());
					}

					g2d.setColor( Color.YELLOW);
					boolean stagger = true;
					for (int y=startY; y<yend; y+= stepY)
					{
						stagger = !stagger;
						int xstart = stepX / 2;
						if (xstart > xend/2)
							xstart = xend/2;
						if (stagger)
							xstart += stepX / 2;	
						for (int x=xstart; x<xend; x+=stepX)
							g2d.drawString( "Expired Trial", x, y);
					}
				}
			}
		}
	} /*******************    end of ScrolledImageFrame::ImageDisplayPanel    **********************/

	/**
	 * This keeps the frame from moving focus to a subcomponent when it is activated.
	 */
	@Override
	public void restoreSubcomponentFocus() {
	}
	
} /*******************    end of ScrolledImageFrame    **********************/
