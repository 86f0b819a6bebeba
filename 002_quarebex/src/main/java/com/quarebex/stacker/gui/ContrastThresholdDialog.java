/*
 * Lets the user pick a contrast threshold for a depth stack, previewing in the main frame's output
 * window which pixels fall below it. The constructor builds a table of n+1 thresholds taken as
 * percentiles of the stack's sorted maximum-contrast values, so a slider position acts as a
 * percentile and maps to the value at that rank. Each slider change runs updatePreview, which
 * tints below-threshold and externally masked pixels in parallel, renders the result and applies
 * the threshold to the stack. If either fixed-threshold preference is set, the dialog stays hidden
 * and the threshold goes straight to the stack. saveAndClose stores the choice and hides the
 * dialog; closeDialog later releases the buffers and disposes it.
 */
package com.quarebex.stacker.gui;

import com.quarebex.stacker.engine.Canvas;
import com.quarebex.stacker.engine.DepthStacker;
import com.quarebex.stacker.engine.FloatImage;
import com.quarebex.stacker.engine.MaskCache;
import com.quarebex.stacker.engine.ParallelRunner;
import com.quarebex.stacker.engine.imageops.ImageOps;
import com.quarebex.util.ButtonHelper;
import com.quarebex.debug.KeyListenerDumper;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.TextUtils;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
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
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ContrastThresholdDialog
    {
        ContrastPanel thresholdPanel;
        /**
         * thresholds[i] is the contrast value for slider position i; its length is
         * getSliderMax()+1.
         */
        float[] thresholds;
        MainFrame mainFrame;
        Canvas sourceStack;
        Canvas previewStack;
        Canvas thresholdStack;
        FloatImage maskImage;
        /**
         * lumaValues is the stack's maximum-contrast array at full size. luminance holds the same
         * data, possibly downscaled, so its length matches previewStack's pixel count.
         */
        float[] lumaValues;
        float[] luminance;
        float threshold;
        float thresholdPercent;
        JSlider thresholdSlider;
        JButton okButton;
        DepthStacker stack;
        BufferedImage previewImage;
        JDialog dialog;
        /**
         * Set by saveAndClose so that late slider events do nothing once the values are stored.
         */
        boolean closing = false;
        JPanel panel;
        /**
         * Registered as a main-frame shutdown listener so that a shutdown stores and hides the
         * dialog. Both close methods remove it again.
         */
        Callback closeListener;
        ChangeListener sliderListener;

        /**
         * Sets everything up and then either shows the non-modal dialog or applies the threshold
         * at once. It returns without waiting; waitForCompletion does the waiting.
         */
        public ContrastThresholdDialog(MainFrame mainFrameArg, DepthStacker stackArg)
            {
                mainFrame = mainFrameArg;
                GuiProperties properties = mainFrame.getGUIProperties();

                // Create the panel
                thresholdPanel = new ContrastPanel(mainFrame);

                this.stack = stackArg;
                // The sort runs on a clone, so the stack's own array stays in pixel order for
                // lumaValues and the preview.
                float[] sortedCopy = stack.getMaxContrast().clone();
                Arrays.sort(sortedCopy);

                int n = thresholdPanel.getSliderMax();
                thresholds = new float[n+1];
                for(int i=0; i<=n; ++i)
                    {
                        // Takes rank (length-1)*i/n, computed in long so the product cannot
                        // overflow int for large images. With 1001 values and n=100, i=50 gives
                        // index 500, the median, and i=n gives the largest value.
                        thresholds[i] = sortedCopy[(int)( ( (long)(sortedCopy.length-1) * (long)i ) / n )];
                        }

                lumaValues = stack.getMaxContrast();
                // Create the dialog
                dialog = new JDialog(mainFrameArg, "Set contrast threshold", false);
                dialog.setName("Contrast Threshold Dialog");
                Rectangle mainFrameBounds = mainFrameArg.getBounds();
                // The default is 500 by 110. A saved size is stored in physical pixels and
                // converted back to logical ones here.
                Rectangle dialogBounds = new Rectangle(500, 110);
                String savedSize = mainFrame.getGUIProperties().getProperty(PreferenceDefaults.contrastThresholdDialogSizeKey);
                if(savedSize!=null)
                    {
                        int[] wh = TextUtils.parseIntArray(savedSize);
                        dialogBounds.width = DisplayScale.toLogical(wh[0]);
                        dialogBounds.height = DisplayScale.toLogical(wh[1]);
                        }
                // Centers the dialog on the main frame and clamps it at 0. A frame at x=100 with
                // width 800 and a dialog width of 500 give x = 100+400-250 = 250.
                dialogBounds.x = mainFrameBounds.x+mainFrameBounds.width/2-dialogBounds.width/2;
                if(dialogBounds.x<0)
                    dialogBounds.x = 0;
                dialogBounds.y = mainFrameBounds.y+mainFrameBounds.height/2-dialogBounds.height/2;
                if(dialogBounds.y<0)
                    dialogBounds.y = 0;
                dialog.setBounds(dialogBounds);

                dialog.addWindowListener(new WindowAdapter()
                    {
                        public void windowClosing(WindowEvent windowEvent)
                            {
                                // Saves only while the dialog is still showing, so closing it
                                // after saveAndClose has hidden it stores nothing twice.
                                if(dialog.isVisible())
                                    saveAndClose();
                                }

                        //Invoked the first time a Window is made visible. 
                        public void windowOpened(WindowEvent windowEvent)
                            {
                                resizeDialog();
                                KeyListenerDumper.printKeyListeners(okButton);
                                // Request the focus for the OK button half a second later
                                Timer timer = new Timer(500,
                                                        new ActionListener()
                                                            {
                                                                public void actionPerformed(ActionEvent actionEvent)
                                                                    {
                                                                        okButton.requestFocusInWindow();
                                                                        System.out.println("mOKButton.requestFocusInWindow() issued.");
                                                                        }
                                                                });
                                timer.setRepeats(false);
                                timer.start();
                                }
                        });

                // Every resize checks again that the panel's content still fits.
                dialog.addComponentListener(new ComponentAdapter()
                    {
                        public void componentResized(ComponentEvent componentEvent)
                            {
                                resizeDialog();
                                }
                        });
                Container contentPane = dialog.getContentPane();
                panel = new JPanel();
                panel.setName("Contrast Threshold Setting Panel");
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                contentPane.add(panel);
                thresholdPanel.setAlignmentX(0.5f);
                thresholdPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
                panel.add(thresholdPanel);
                thresholdSlider = thresholdPanel.getSlider();
                int sliderValue = thresholdSlider.getValue();
                // The starting threshold comes from the slider's initial position, and the percent
                // is that position over n times 100: position 25 of 100 gives 25.0.
                threshold = thresholds[sliderValue];
                thresholdPercent = 100 * sliderValue / (float)n;
                // A fixed level overrides the default. The slider goes to the entry before the
                // first table value above the level, or to n if none is above it; with table
                // values 0.1, 0.2, 0.3 and a level of 0.25, that is position 1. The threshold
                // keeps the exact stored level. The slider listener is added only later, so these
                // setValue calls trigger no preview.
                if(properties.getBoolean(PreferenceDefaults.useFixedContrastThresholdLevelKey))
                    {
                        threshold = properties.getFloat(PreferenceDefaults.contrastThresholdLevelKey);
                        thresholdSlider.setValue(n); // In case the threshold is not found below
                        for(int i=0; i<n; ++i)
                            {
                                if(thresholds[i]>threshold)
                                    {
                                        thresholdSlider.setValue(i-1);
                                        break;
                                        }
                                }
                        thresholdPercent = 100 * thresholdSlider.getValue() / (float)n;
                        }
                sliderListener = new ChangeListener()
                    {
                        public void stateChanged(ChangeEvent changeEvent)
                            {
                                if(closing)
                                    return;
                                int sliderValue = thresholdSlider.getValue();
                                thresholdPercent = 100 * sliderValue / (float)n;
                                // The slider position indexes the table directly, so its range
                                // must stay 0 to n.
                                threshold = thresholds[sliderValue];
                                updatePreview();
                                }
                        };
                thresholdSlider.addChangeListener(sliderListener);
                okButton = new JButton("OK");
                okButton.setName("Contrast Threshold OK Button");
                okButton.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent actionEvent)
                            {
                                saveAndClose();
                                }
                        });
                ButtonHelper.setDefaultButton(okButton);
                okButton.setAlignmentX(0.5f);
                panel.add(okButton);
                // Builds the first preview before the dialog is shown; updatePreview also applies
                // this threshold to the stack.
                updatePreview();

                // On shutdown, refreshes the main frame and then stores and hides the dialog.
                closeListener = new Callback()
                    {
                        public void execute()
                            {
                                mainFrame.refreshAfterEdit();
                                saveAndClose();
                                }
                        };
                mainFrame.addShutdownListener(closeListener);

                boolean useDialog = true;

                // Either fixed preference skips the interactive dialog.
                if(properties.getBoolean(PreferenceDefaults.useFixedContrastThresholdPercentileKey)
                   || properties.getBoolean(PreferenceDefaults.useFixedContrastThresholdLevelKey))
                    useDialog = false;

                if(useDialog)
                    {
                        mainFrame.deiconify();
                        dialog.setVisible(true);
                        Toolkit.getDefaultToolkit().beep();

                        // Hides the stack dialog if it is showing when this dialog opens.
                        if(mainFrame.isStackDialogVisible())
                            mainFrame.hideStackDialog();
                        }
                else
                    {
                        // The dialog is never shown in this case, so the threshold from the fixed
                        // preferences is applied directly.
                        stack.setThreshold(threshold);
                        }
                }

        /**
         * Stores percentile and level, detaches the listeners, saves the size in physical pixels
         * and hides the dialog. Canvases and the dialog itself are kept until closeDialog.
         */
        void saveAndClose()
            {
                mainFrame.getGUIProperties().setFloat(PreferenceDefaults.contrastThresholdPercentileKey, thresholdPercent);
                mainFrame.getGUIProperties().setFloat(PreferenceDefaults.contrastThresholdLevelKey, threshold);
                // The stored percentile and level are the last values set by the slider listener
                // or the constructor.
                closing = true;
                mainFrame.removeShutdownListener(closeListener);
                thresholdSlider.removeChangeListener(sliderListener);
                int[] wh = new int[2];
                // Converted to physical pixels, the inverse of the toLogical conversion applied
                // when the size is read back in the constructor.
                wh[0] = DisplayScale.toPhysical(dialog.getWidth());
                wh[1] = DisplayScale.toPhysical(dialog.getHeight());
                String savedSize = TextUtils.intArrayToString(wh);
                System.out.println("savedSize = "+savedSize);
                mainFrame.getGUIProperties().setProperty(PreferenceDefaults.contrastThresholdDialogSizeKey, savedSize);
                dialog.setVisible(false);
                // Also closes the shared mask color chooser, which drops all of its registered
                // listeners.
                MaskColorChooser.hideDialog();
                }

        /**
         * Grows the dialog height by the amount the panel is clipped and makes that height the
         * minimum. A preferred height of 140, a visible height of 110 and a dialog height of 170
         * give 200. It never shrinks the dialog.
         */
        void resizeDialog()
            {
                if(dialog.isVisible())
                    {
                        int preferredHeight = panel.getPreferredSize().height;
                        int visibleHeight = panel.getVisibleRect().height;
                        int dialogHeight = dialog.getHeight();
                        if(visibleHeight<preferredHeight)
                            {
                                int adjustedHeight = dialogHeight+(preferredHeight-visibleHeight);
                                dialog.setSize(new Dimension(dialog.getWidth(), adjustedHeight));
                                dialog.setMinimumSize(new Dimension(100, adjustedHeight));
                                dialog.validate();
                                }
                        System.out.println("preferredHeight = "+preferredHeight
                                           +", visibleHeight = "+visibleHeight
                                           +", dialogHeight = "+dialogHeight);
                        }
                }

        void updatePreview()
            {
                // Buffers are set up only on the first call; later calls reuse previewStack,
                // thresholdStack, luminance and maskImage.
                if(thresholdStack==null)
                    {
                        previewStack = stack;
                        FloatImage lum = new FloatImage(lumaValues, stack.getWidth(), stack.getHeight());
                        maskImage = MaskCache.getMaskYUV();
                        // A cached mask whose size differs from the stack is dropped, so any mask
                        // that is used has the stack's dimensions.
                        if(maskImage!=null
                           && (maskImage.getWidth() != stack.getWidth()
                               || maskImage.getHeight()!=stack.getHeight()))
                            maskImage = null;
                        // Above 1500 on the shorter side, the preview uses stack.halfSize() and
                        // the luma and mask are downscaled. The loop below uses one pixel index
                        // for all of them, so their lengths must match previewStack.
                        if(Math.min(stack.getWidth(), stack.getHeight())>1500)
                            {
                                // Large image: build the preview at reduced size
                                previewStack = stack.halfSize();
                                // Downscale the luma and the mask.
                                ImageOps downscaler = new ImageOps();
                                lum = downscaler.reduce(lum);
                                if(maskImage!=null)
                                    maskImage = downscaler.reduce(maskImage);
                                }
                        // thresholdStack receives the output, while previewStack stays the
                        // unmodified source.
                        thresholdStack = previewStack.copy();
                        luminance = lum.getData();

                        // Make sure the output window is visible
                            {
                                try
                                    {
                                        mainFrame.outputFrame.setIcon(false);
                                        }
                                catch(PropertyVetoException propertyVetoException)
                                    {
                                        }
                                }
                        mainFrame.outputFrame.toFront();
                        }

                // Channels are read from previewStack and written to thresholdStack at the same
                // index.
                final float[] red = previewStack.getY();
                final float[] green = previewStack.getU();
                final float[] blue = previewStack.getV();

                final float[] redOut = thresholdStack.getY();
                final float[] greenOut = thresholdStack.getU();
                final float[] blueOut = thresholdStack.getV();

                final float[] maskPixels;
                if(maskImage!=null)
                    maskPixels = maskImage.getData();
                else
                    maskPixels = null;

                // Iterate over all pixels
                final AtomicInteger nextIndex = new AtomicInteger();
                // Every thread running this Runnable claims batches of 10000 indices from the
                // shared counter, so each pixel is handled exactly once. For 25000 pixels the
                // batches are 0-9999, 10000-19999 and 20000-24999.
                ParallelRunner.runParallel(new Runnable()
                    {
                        public void run()
                            {
                                GuiProperties guiProperties = mainFrame.getGUIProperties();
                                // Colors are stored as "r,g,b,a" with components from 0 to 255;
                                // alpha becomes a 0 to 1 blend weight.
                                int[] rgba = TextUtils.parseIntArray(guiProperties.getProperty(PreferenceDefaults.externalMaskColorKey));
                                float[] rgb = Canvas.toFloats(new int[] { rgba[0], rgba[1], rgba[2] }, null);
                                float rOut = rgb[0];
                                float gOut = rgb[1];
                                float bOut = rgb[2];
                                float aOut = rgba[3]/255.0f;
                                rgba = TextUtils.parseIntArray(guiProperties.getProperty(PreferenceDefaults.thresholdMaskColorKey));
                                rgb = Canvas.toFloats(new int[] { rgba[0], rgba[1], rgba[2] }, null);
                                float rTh = rgb[0];
                                float gTh = rgb[1];
                                float bTh = rgb[2];
                                float aTh = rgba[3]/255.0f;
                                final int batchSize = 10000;
                                int start;
                                while((start=nextIndex.getAndAdd(batchSize))<luminance.length)
                                    {
                                        int end = Math.min(luminance.length, start+batchSize);
                                        for(int i=start; i<end; ++i)
                                            {
                                                // Masked-out pixels (mask below 0.5) take the
                                                // external mask color first; otherwise pixels below
                                                // the threshold take the threshold color, and the
                                                // rest are copied. Each blend is color*a +
                                                // source*(1-a): alpha 128 (about 0.502), color 1.0
                                                // and source 0.2 give about 0.602.
                                                if(maskPixels!=null
                                                   && maskPixels[i]<0.5f)
                                                    {
                                                        redOut[i] = (rOut*aOut+red[i]*(1.0f-aOut));
                                                        greenOut[i] = (gOut*aOut+green[i]*(1.0f-aOut));
                                                        blueOut[i] = (bOut*aOut+blue[i]*(1.0f-aOut));
                                                        }
                                                else if(luminance[i]<threshold)
                                                    {
                                                        redOut[i] = (rTh*aTh+red[i]*(1.0f-aTh));
                                                        greenOut[i] = (gTh*aTh+green[i]*(1.0f-aTh));
                                                        blueOut[i] = (bTh*aTh+blue[i]*(1.0f-aTh));
                                                        }
                                                else
                                                    {
                                                        redOut[i] = red[i];
                                                        greenOut[i] = green[i];
                                                        blueOut[i] = blue[i];
                                                        }
                                                }
                                        }
                                }
                        });

                // Paint the result
                previewImage = thresholdStack.renderToImage(previewImage, 0, 0, null, true);
                mainFrame.outputFrame.setImage("Contrast Threshold Setting", previewImage);
                mainFrame.outputFrame.setZoom(mainFrame.outputFrame.getZoom());
                // Apply the current threshold to the stack.
                stack.setThreshold(threshold);
                }

        /**
         * Polls every 500 ms until the dialog is hidden and ignores interrupts. It blocks its
         * caller, so calling it on the event dispatch thread would stop the OK button from ever
         * being handled.
         */
        void waitForCompletion()
            {
                while(dialog.isVisible())
                    {
                        try
                            {
                                Thread.sleep(500L);
                                }
                        catch(InterruptedException interruptedException)
                            {
                                }
                        }
                }

        /**
         * Releases the stack reference and all image buffers, disposes the dialog and clears the
         * canvas pool. dialog is null afterwards, so no other method of this object can be used.
         */
        void closeDialog()
            {
                mainFrame.removeShutdownListener(closeListener);
                thresholdSlider.removeChangeListener(sliderListener);
                thresholds = null;
                sourceStack = null;
                previewStack = null;
                thresholdStack = null;
                lumaValues = null;
                luminance = null;
                stack = null;
                previewImage = null;
                dialog.dispose();
                dialog = null;
                Canvas.clearPool();
                }
        }
