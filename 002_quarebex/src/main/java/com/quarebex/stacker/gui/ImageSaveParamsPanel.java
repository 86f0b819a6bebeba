/*
 * Shows the output-image saving options (file format, bit depth, JPEG-style quality, TIFF
 * compression type and a dynamic-range checkbox) and lets callers read and set them. The
 * constructor fills the format combo from the main save chooser's ExtensionFileFilter entries,
 * builds every control and lays them out once with all options hidden. A format change reaches
 * propertyChange, either as a FILE_FILTER_PROPERTY event from the registered FileChooserDialog or,
 * when there is no dialog, straight from the combo's listener. propertyChange records which
 * options the filter supports and its default extension, then rebuildLayout re-adds only the
 * permitted controls.
 */
package com.quarebex.stacker.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import com.quarebex.stacker.gui.chooser.ExtensionFileFilter;

////////////////////////////////////////////////////////////////////////////////////////////////////
// ImageSaveParamsPanel
//
// This panel displays compression, quality, and other parameters used to save output images, and
// provides methods to query the current state of all those fields.
//
////////////////////////////////////////////////////////////////////////////////////////////////////

public class ImageSaveParamsPanel extends JPanel implements PropertyChangeListener
{

  /**
   * Wraps a FileFilter so the combo box shows the filter's description as the item label.
   */
  class FileFilterItem
    {
    FileFilterItem( FileFilter ff ) { filter = ff; }
    FileFilter filter;
    public String toString() { return filter.getDescription(); }
    }
  
  
  /**
   * Set by propertyChange from the current filter's names and read by rebuildLayout; all start
   * false, so the first layout shows no bit-depth, quality or compression controls.
   */
  boolean sixteenBitAllowed = false;
  boolean qualityAllowed = false;
  boolean compressionAllowed = false;
  
  FileChooserDialog preferences;
  
  ExtensionFileFilter[] formatFilters;
  FileFilterItem[] filterItems;
  JComboBox formatCombo;
  JPanel formatPanel;
  /**
   * Raised while propertyChange selects a combo item itself, so the combo listener ignores that
   * selection instead of handing the filter back out again.
   */
  boolean updatingFormat = false;
  /**
   * Holds the default extension of the last ExtensionFileFilter received by propertyChange; it
   * keeps this text until then.
   */
  String fileType = "none specified";
  
  JRadioButton bits8Button;
  JRadioButton bits16Button;
  ButtonGroup bitDepthGroup;
  
  JSlider qualitySlider;
  JLabel qualityLabel;
  
  JComboBox compressionCombo;
  JPanel compressionPanel;
  
  JCheckBox dynamicRangeBox;
  JCheckBox suppressBordersBox;

  
  // constructor
  ImageSaveParamsPanel( FileChooserDialog preferences )
    {
    // Collect the extension file filters for use in the format combo box
    javax.swing.filechooser.FileFilter[] ffs = MainFrame.getInstance().getSaveChooser().getChoosableFileFilters();
    // Counts first so both arrays are sized exactly, then fills them in the same order, keeping
    // formatFilters[i] and filterItems[i] on the same filter; propertyChange and setFileType
    // depend on that shared index.
    int count = 0;
    for ( int i=0; i<ffs.length;i++ ) { if ( ffs[i] instanceof ExtensionFileFilter ) count++; }
    formatFilters = new ExtensionFileFilter[ count ];
    filterItems = new FileFilterItem[ count ];
    int where=0;
    for ( int i=0; i<ffs.length;i++ )
      {
      if ( ffs[i] instanceof ExtensionFileFilter )
        {
        formatFilters[where] = (ExtensionFileFilter) ffs[i];
        filterItems[where++] = new FileFilterItem( ffs[i] );
        }
      }
    
    JPanel xpanel = new JPanel();
    xpanel.setBorder(new TitledBorder(BorderFactory.createCompoundBorder(new LineBorder( Color.GRAY ),
                                      BorderFactory.createEmptyBorder( 0, 20, 0, 0  )),
                                      "  File format:  "));
    xpanel.setName( "Preferences Dialog Save File Filters ComboBox Panel" );
    xpanel.setLayout(new BoxLayout( xpanel, BoxLayout.LINE_AXIS ));
    formatCombo = new JComboBox( filterItems );
    formatCombo.setName( "Preferences Dialog Save File Filters ComboBox" );
    formatCombo.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        if ( updatingFormat ) return;
        FileFilterItem item = (FileFilterItem) formatCombo.getSelectedItem();
        if ( item == null ) return;
        FileFilter ff = item.filter;
        // With no dialog to forward to, an event is built here and fed to propertyChange so the
        // panel still updates for the chosen format.
        if ( ImageSaveParamsPanel.this.preferences==null )
          {
          PropertyChangeEvent event = new PropertyChangeEvent(this, FileChooserDialog.FILE_FILTER_PROPERTY, null, ff );
          propertyChange( event );
          } 
        else
          ImageSaveParamsPanel.this.preferences.setFileFilter( ff );
        }
      });
    formatCombo.setToolTipText( "Selects output file format: JPEG or TIFF." );
    formatCombo.setAlignmentX( (float) 0.0 );
    
    formatPanel = new JPanel();
    formatPanel.setLayout(new BoxLayout(formatPanel, BoxLayout.LINE_AXIS ));
    formatPanel.add( new JLabel( "File format:  " ));  // label
    formatPanel.add( formatCombo );             // dropdown
    formatPanel.setAlignmentX( (float) 0.0 );

    qualityLabel = new JLabel( "Compression Quality" );
    qualityLabel.setName( "IIOP Compression Quality Label"); 
    dynamicRangeBox = new JCheckBox( "Retain extended dynamic range" );
    dynamicRangeBox.setName( "IIOP Retail Full Dynamic Range CheckBox" ); 
    suppressBordersBox = new JCheckBox( "Suppress confidential-use borders" );
    suppressBordersBox.setName( "IIOP Suppress Confidential-use Borders CheckBox" ); 
    
    dynamicRangeBox.setToolTipText( "If checked, reduces contrast and changes brightness if necessary to prevent clipping at black and white levels." );
    
    setBorder(new TitledBorder(BorderFactory.createCompoundBorder(new LineBorder( Color.GRAY ),
                               BorderFactory.createEmptyBorder( 0, 20, 0, 0  )),
                               "  File Saving Parameters  "));

    setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));

    bits8Button = new JRadioButton( "8 bits RGB" );
    bits8Button.setName( "IIOP 8 Bits Radio Button" );

    bits8Button.setToolTipText( "For TIFF files, " +
                                "selects 8 bits for each color channel.  JPEG files always use this." );

    bits16Button = new JRadioButton( "16 bits RGB" );
    bits16Button.setName( "IIOP 16 Bits Radio Button" );
    bits16Button.setToolTipText( "For TIFF files, " + 
                                 "selects 16 bits for each color channel.  Not available for JPEG files." );

    bitDepthGroup = new ButtonGroup();
    bitDepthGroup.add( bits8Button );
    bitDepthGroup.add( bits16Button );
    
    // Horizontal slider from 0 to 12 starting at 9; major ticks every 3 give labels 0, 3, 6, 9 and
    // 12, and snapping keeps the value on the unit minor ticks.
    qualitySlider = new JSlider( 0,0, 12, 9 );
    qualitySlider.setName( "IIOP Compression Quality Slider" ); 
    qualitySlider.setMajorTickSpacing(3);
    qualitySlider.setMinorTickSpacing(1);
    qualitySlider.setPaintTicks(true);
    qualitySlider.setPaintLabels(true);
    qualitySlider.setSnapToTicks( true );
    qualitySlider.setToolTipText( "<html>Sets quality for JPEG files, " +
                  "bigger number = higher quality and larger files.</html>" );
    qualityLabel.setToolTipText( qualitySlider.getToolTipText() );

    // This two-entry list is used only if the TIFF writer cannot write compressed; otherwise it is
    // replaced by " none " followed by the writer's own compression types. next() throws
    // NoSuchElementException when no "tif" writer is registered.
    String[] algs = { " none ", " LZW " };
    ImageWriter tifftw = (ImageWriter) ImageIO.getImageWritersByFormatName( "tif" ).next();
    System.out.println( "writer class = " + tifftw.getClass() );
    ImageWriteParam tiffParam = tifftw.getDefaultWriteParam();
    if ( tiffParam.canWriteCompressed() ) 
      {
      String[] avail = tiffParam.getCompressionTypes();
      algs = new String[ avail.length + 1 ];
      algs[0] = " none ";
      for ( int i=0; i<avail.length;i++ ) algs[i+1] = avail[i];
      }

    compressionCombo = new JComboBox( algs );
    compressionCombo.setAlignmentX( (float) 0.0 );
    
    compressionPanel = new JPanel();
    compressionPanel.setLayout(new BoxLayout(compressionPanel, BoxLayout.LINE_AXIS ));
    compressionPanel.add( new JLabel( "Compression type:  " ));  // label
    compressionPanel.add( compressionCombo );             // dropdown
    compressionPanel.setAlignmentX( (float) 0.0 );

    
    // Runs while all three allowed flags are still false, and before the dialog listener is
    // attached, so no event can arrive before the controls exist.
    rebuildLayout();

    this.preferences = preferences;
    if ( this.preferences != null )
      preferences.addPropertyChangeListener( this );
    }
  

  
  // called when the filter changes in the FileDialog
  public void propertyChange( PropertyChangeEvent evt )
    {
    String propertyName = evt.getPropertyName();
    Object newValue = evt.getNewValue();

    // The name is compared with ==, so it matches only when the event carries the same String
    // object as FileChooserDialog.FILE_FILTER_PROPERTY, as events built from that constant do.
    if ( propertyName == FileChooserDialog.FILE_FILTER_PROPERTY )
      {
      FileFilter ff = (FileFilter) newValue;
      // Clearing first means a filter that is not an ExtensionFileFilter hides the 16-bit,
      // quality and compression controls.
      sixteenBitAllowed = false;
      qualityAllowed = false;
      compressionAllowed = false;
      if ( ff instanceof ExtensionFileFilter )
        {
        ExtensionFileFilter eff = (ExtensionFileFilter) ff;
        sixteenBitAllowed = eff.containsName( eff.SUPPORTS_16_BIT_RGB );
        qualityAllowed = eff.containsName( eff.SUPPORTS_COMPRESSION_QUALITY );
        compressionAllowed = eff.containsName( eff.SUPPORTS_COMPRESSION_TYPE );
        fileType = eff.getDefaultExtension();

        // Only when the combo shows a different filter is the matching item searched for and
        // selected; a filter missing from formatFilters leaves the combo unchanged.
        FileFilter selected = ((FileFilterItem) formatCombo.getSelectedItem()).filter;
        if ( selected != ff )
          {
          updatingFormat = true;
          for ( int i=0; i<filterItems.length; i++ )
            {
            if ( formatFilters[i]== ff ) formatCombo.setSelectedItem( filterItems[i] );
            }
          updatingFormat=false;
          }
        }
      rebuildLayout();
      }
    
    }

 
  // shows or hides sliders and buttons appropriate to the current output file type
  private void rebuildLayout()
    {
    // Everything is removed and re-added on each call, so the order of the add calls below is the
    // on-screen order.
    removeAll();
    setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
    add( formatPanel );
    // Capping the combo at its preferred size stops BoxLayout from stretching it across the panel
    // width; the compression combo is capped the same way below.
    formatCombo.setMaximumSize( formatCombo.getPreferredSize() );
    if ( ! sixteenBitAllowed )
      {
      // When 16-bit is not allowed the buttons are left out of the panel and 8-bit is forced, so
      // is16BitSelected returns false for such formats.
      bits8Button.setSelected( true );
      bits16Button.setSelected( false );
      bits16Button.setEnabled( false );
      }
    else
      {
      add( bits8Button );
      add( bits16Button );
      bits16Button.setEnabled( true );
      bits16Button.setEnabled( true );
      }

    if ( qualityAllowed )
      {
      add( qualityLabel );
      add( qualitySlider );
      qualitySlider.setAlignmentX( (float) 0.0 );
      qualityLabel.setEnabled( true );
      qualitySlider.setEnabled( true );
      }
    else
      {
      qualityLabel.setEnabled( false );
      qualitySlider.setEnabled( false );
      }

    if ( compressionAllowed )
      {
      add( compressionPanel );
      compressionCombo.setEnabled( true );
      }
    else
      {
      compressionCombo.setEnabled( false );
      // A blank label takes the place of the compression row to keep some vertical spacing when
      // compression is not offered.
      add( new JLabel( " " ));
      }
    compressionCombo.setMaximumSize( compressionCombo.getPreferredSize() );

    add( dynamicRangeBox );
    add( new JLabel( " " ));
    
    // The borders checkbox is set back to checked on every rebuild, so any earlier choice is lost
    // when the format changes.
    suppressBordersBox.setSelected( true );

    add( Box.createVerticalGlue() );
    
    // Validating and repainting each ancestor up to the top-level window lets enclosing containers
    // lay out again after rows were added or removed.
    Component c = this;
    while ( c != null )
      {
      c.validate();
      c.repaint();
      c = c.getParent();
      }
    }

  
  // returns true for 16 bits, false for 8 bits.
  public boolean is16BitSelected()
    {
    return bits16Button.isSelected();
    }
  
  
  // returns the file type of the current output format
  public String getFileType()
    {
    return fileType;
    }
  
  
  // selects the format whose file type matches the requested one
  public void setFileType( String requestedType )
    {
    // Every matching format is selected in turn, so the last match wins; setSelectedIndex fires
    // the combo's action listener, so this takes the same path as a user choice. No match prints a
    // stack trace but throws nothing and changes nothing.
    boolean handled = false;
    for ( int i=0; i<formatFilters.length; i++ )
      {
      if ( formatFilters[i].getDefaultExtension().equals( requestedType ))
        {
        formatCombo.setSelectedIndex( i );
        handled = true;
        }
      }
    if ( ! handled )
      new IllegalArgumentException( "ImageIOParameters.setFileType: file type "
                                    + requestedType + " is not recognized." ).printStackTrace();
    }

  
  // returns true if the checkbox is checked indicating that confidential-use borders should be suppressed
  public boolean isBordersSuppressed()
    {
    return suppressBordersBox.isSelected();
    }

    
  // returns quality from 0 to 1.0
  public float getQuality()
    {
    // Maps the slider linearly onto 0 to 1: (value - min) / (max - min); the default 9 gives (9 -
    // 0) / 12 = 0.75.
    float quality = qualitySlider.getMaximum() - qualitySlider.getMinimum();
    return ((float) ( qualitySlider.getValue() - qualitySlider.getMinimum() )) / quality;
    }

  public String getCompressionType()
    {
    // Trimming strips the padding of the " none " entry, so it comes back as "none".
    return (((String) compressionCombo.getSelectedItem()).trim() );
    }

  
  // sets the compression combo box to the named compression algorithm if it's present
  public void setCompressionType( String compt )
    {
    // Matches trimmed names without regard to case, so "lzw" selects " LZW "; with no match the
    // current selection stays.
    for ( int i=0; i < compressionCombo.getItemCount();i++ )
      {
      String current = (String) compressionCombo.getItemAt( i );
      if ( current != null )
        if ( current.trim().equalsIgnoreCase( compt.trim() ) )
          compressionCombo.setSelectedIndex( i );
      }
    }


  public boolean isDynamicRangeRetained()
    {
    return dynamicRangeBox.isSelected();
    }
  
  
  public void set16Bit( boolean x )
    {
    // Both buttons are set so that the pair stays consistent whichever value is passed.
    bits16Button.setSelected( x );
    bits8Button.setSelected( ! x );
    }

  
  // sets the slider to reflect the requested values
  public void setQuality( float quality )
    {
    // Inverse of getQuality with rounding: 0.8 * (12 - 0) + 0 + 0.5 = 10.1, which truncates to 10.
    int iquality = (int) ( quality * ( qualitySlider.getMaximum() - qualitySlider.getMinimum() )
                          + qualitySlider.getMinimum() + 0.5f );
    qualitySlider.setValue( iquality );
    }

  
  public void setDynamicRangeRetained( boolean x )
    {
    dynamicRangeBox.setSelected( x );
    }
  
  }
