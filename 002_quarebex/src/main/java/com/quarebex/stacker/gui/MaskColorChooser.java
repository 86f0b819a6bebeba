/*
 * A lazily created single instance sits behind the static methods showFor, hideDialog and
 * isDialogOpen. The chooser's selection listener formats each color as "r,g,b,a", and setRgbaValue
 * sends it with the previous value to the listeners. The property itself is never written here.
 * Cancel resends the value read when the dialog opened and then closes; OK only closes.
 * closeDialog remembers the bounds for the next dialog.
 */
package com.quarebex.stacker.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.quarebex.util.TextUtils;

/**
 * One shared color chooser dialog for the threshold mask color. Every color change goes to the
 * listeners registered by showFor as a property change on thresholdMaskColorKey, until the dialog
 * closes.
 */
public class MaskColorChooser
    {
        /**
         * Created on first use by any of the static methods.
         */
        static MaskColorChooser instance = null;
        /**
         * Cleared on every close, so a listener must register again through showFor for each
         * dialog.
         */
        Vector<PropertyChangeListener> listeners = new Vector<PropertyChangeListener>();

        MainFrame mainFrame;
        JColorChooser colorChooser;
        JDialog dialog;
        ActionListener okListener;
        ActionListener cancelListener;
        /**
         * Null until the first close; after that, each new dialog reuses the last bounds.
         */
        Rectangle dialogBounds = null;
        /**
         * originalValue is the property read when a dialog opens. currentValue is the last value
         * sent and becomes the old value of the next event; it starts as null.
         */
        String originalValue;
        String currentValue;
        boolean active = true;

        static void ensureInstance()
            {
                if(instance==null)
                    instance = new MaskColorChooser();
                }

        private MaskColorChooser()
            {
                mainFrame = MainFrame.getInstance();
                colorChooser = new JColorChooser();
                colorChooser.setPreviewPanel(new JPanel());

                AbstractColorChooserPanel[] cps = colorChooser.getChooserPanels();
                for(AbstractColorChooserPanel ccp : cps)
                    {
                        String displayName = ccp.getDisplayName();
                        System.out.println("ccp display name = "+displayName);
                        System.out.println("ccp class = "+ccp.getClass());

                        // Panels whose display names match these entries are removed; all others
                        // stay.
                        String[] deleteNames = new String[] { "Swatches", "XXHSL", "XXRGB", "CMYK" };
                        for(String deleteName : deleteNames)
                            if(deleteName.equals(displayName))
                                colorChooser.removeChooserPanel(ccp);
                        }

                // Runs for every color change, including setColor in openDialog when that changes
                // the color. The listener from showFor is already registered by then, so it
                // receives the loaded value too.
                colorChooser.getSelectionModel().addChangeListener(new ChangeListener()
                    {
                        public void stateChanged(ChangeEvent changeEvent)
                            {
                                Color c = colorChooser.getColor();
                                int r = c.getRed();
                                int g = c.getGreen();
                                int b = c.getBlue();
                                int alpha = c.getAlpha();
                                System.out.println("cc.getColor = "+c+", alpha = "+alpha);
                                // Opaque pure red gives "255,0,0,255".
                                String rgba = ""+r+","+g+","+b+","+alpha;
                                System.out.println("rgba = ["+rgba+"]");
                                setRgbaValue(rgba);
                                }
                        });

                okListener = new ActionListener()
                    {
                        public void actionPerformed(ActionEvent actionEvent)
                            {
                                System.out.println("OK button pressed");
                                closeDialog();
                                }
                        };
                cancelListener = new ActionListener()
                    {
                        public void actionPerformed(ActionEvent actionEvent)
                            {
                                System.out.println("cancel button pressed");
                                // Resends the value from when the dialog opened so listeners
                                // revert before the list is cleared.
                                setRgbaValue(originalValue);
                                closeDialog();
                                }
                        };
                }

        /**
         * Calls each listener directly in registration order, so an event goes out even when the
         * old and new values are equal.
         */
        void setRgbaValue(String rgba)
            {
                PropertyChangeEvent event = new PropertyChangeEvent(MaskColorChooser.this,
                                                                    PreferenceDefaults.thresholdMaskColorKey,
                                                                    currentValue,
                                                                    rgba);
                for(PropertyChangeListener listener : listeners)
                    listener.propertyChange(event);
                currentValue = rgba;
                }

        /**
         * Does nothing when no dialog is open. Otherwise it saves the bounds, disposes the dialog
         * and forgets all listeners.
         */
        void closeDialog()
            {
                if(dialog!=null)
                    {
                        dialogBounds = dialog.getBounds();
                        dialog.setVisible(false);
                        dialog.dispose();
                        dialog = null;
                        listeners.clear();
                        }
                }

        public static void showFor(PropertyChangeListener listener,
                                   JComponent component)
            {
                ensureInstance();
                instance.openDialog(listener, component);
                }

        public static void hideDialog()
            {
                ensureInstance();
                instance.closeDialog();
                }

        /**
         * Creates the instance as a side effect if it does not exist yet.
         */
        public static boolean isDialogOpen()
            {
                ensureInstance();
                return instance.dialog!=null;
                }

        void openDialog(PropertyChangeListener listener,
                        JComponent component)
            {
                // Removing before adding avoids duplicates and moves the listener to the end of
                // the list.
                listeners.remove(listener);
                listeners.add(listener);
                // If a dialog is already open, only the listener is added; the color is not
                // reloaded.
                if(dialog==null)
                    {
                        ////////////////////////
                        // Open a new dialog. //
                        ////////////////////////

                        originalValue = mainFrame.getGUIProperties().getProperty(PreferenceDefaults.thresholdMaskColorKey);
                        int[] rgba = TextUtils.parseIntArray(originalValue);
                        // Scales the stored 0 to 255 components to the 0 to 1 floats the Color
                        // constructor takes.
                        Color color = new Color(rgba[0]/255.0f,
                                                rgba[1]/255.0f,
                                                rgba[2]/255.0f,
                                                rgba[3]/255.0f);
                        colorChooser.setColor(color);
                        dialog = JColorChooser.createDialog(component,
                                                            "Contrast Threshold Mask Color",
                                                            false,
                                                            colorChooser,
                                                            okListener,
                                                            cancelListener);
                        // The first dialog opens just below the component's left edge: a component
                        // at (300,200) with a height of 30 puts it at (300,230). Later dialogs use
                        // the last closed bounds.
                        if(dialogBounds==null)
                            {
                                Point point = component.getLocationOnScreen();
                                Dimension componentSize = component.getSize();
                                Rectangle bounds = dialog.getBounds();
                                dialog.setBounds(point.x,
                                                 point.y+componentSize.height,
                                                 bounds.width,
                                                 bounds.height);
                                }
                        else
                            dialog.setBounds(dialogBounds);
                        dialog.setVisible(true);
                        }
                }
        }
