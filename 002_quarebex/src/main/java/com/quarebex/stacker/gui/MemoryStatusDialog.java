/*
 * Shows a non-modal dialog of Java heap figures from Runtime, built on the first show and reused
 * afterwards. All state is static: the option pane, the last report shown, the peak used memory
 * and a one-second timer. The refresh, garbage-collect and auto-refresh buttons all end in
 * refreshReport, which rebuilds the text. Only changed text is pushed to the pane and System.out.
 */
package com.quarebex.stacker.gui;

import com.quarebex.util.ArrayFactory;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class MemoryStatusDialog
    {
    static Runtime runtime = Runtime.getRuntime();
    static JDialog dialog = null;
    static JOptionPane pane = null;
    static JButton autoRefreshButton = null;
    static boolean autoRefreshing = false;
    static Timer refreshTimer = null;
    /**
     * Highest used figure seen at a report build; peaks between builds are not captured.
     */
    static long peakUsed = 0;
    static String lastReport = null;
    
    public static void show()
        {
        buildDialog();
        dialog.setVisible( true );    
        }
    
    /**
     * Rounds up to whole megabytes: 0 bytes gives "0 MB", 1 and 1048576 bytes give "1 MB", and
     * 1048577 gives "2 MB".
     */
    public static String formatMegabytes( long bytes )
        {
        return Long.toString( ((bytes + ((1024 * 1024) - 1)) / 1024 / 1024 ) ) + " MB";
        }
    
    static String buildReport()
        {
        Runtime runtime = MemoryStatusDialog.runtime;
        long alloc = runtime.totalMemory();
        long free = runtime.freeMemory();
        long max = runtime.maxMemory();
        long used = alloc - free;
        // Headroom before the maximum, memory the VM has not yet allocated included.
        long remaining = max - used;
        if( peakUsed < used )
            peakUsed = used;
        
        String report = 
              "  Runtime report:"
            + "\n      .totalMemory() = " + formatMegabytes( alloc ) + " (currently held by the Java virtual machine)"
            + "\n      .freeMemory() = " + formatMegabytes( free ) + " (currently held and known free for use)"
            + "\n      .maxMemory() = " + formatMegabytes( max ) + " (maximum that the Java virtual machine will attempt to use)"
            
            + "\n       currently used = " + formatMegabytes( used ) + " (total - free)"
            + "\n       total available = " + formatMegabytes( remaining ) + " (max - used)"
            + "\n       maximum used = " + formatMegabytes( peakUsed )
            ;
        int pixels = 0;
        
        // Pixels come from the ArrayFactory image bounds, or, when those are null, from the first
        // calculator dialog's image; with neither, the count stays 0 and the per-pixel note is
        // left out.
        Rectangle r = ArrayFactory.getImageBounds();
        if( r == null )
            {
            // See whether we just might have an image
            ScrolledImageFrame ic = MainFrame.getInstance().firstCalculatorDialog;
            if( ic != null )
                {
                BufferedImage i = ic.getImage();
                if( i != null )
                    pixels = i.getWidth() * i.getHeight();
                }
            }
        else             
            pixels = r.width * r.height;
        if( pixels > 1 )
            {
            // Integer division to tenths of a megapixel truncates before Math.round sees it:
            // 12,399,999 pixels give 123 and then 12.3.
            float megapixels = Math.round( pixels / 100000 ) / 10.0f;
            // Peak bytes per pixel, rounded up by adding 0.9999 before truncating: 209,715,200
            // bytes over 12,000,000 pixels is 17.48, shown as 18.
            report += "  (" + ( (int)( (float) peakUsed / (float) pixels + 0.9999 ))
                + " bytes per pixel for " + megapixels + " megapixels)";
            }
        return report;
        }
    
    static void buildDialog()
        {
        // Later calls reuse this dialog, its timer and its auto-refresh state.
        if( dialog == null )
            {
            JButton refresh = new JButton( "Refresh" );
            refresh.setToolTipText( "Triggers a single collection of memory usage statistics." );
            refresh.addActionListener
                (
                new ActionListener()
                    {
                    public void actionPerformed( ActionEvent e )
                        {
                        System.out.println( "Refresh button pressed" );
                        refreshReport();
                        }
                    }
                );
            
            JButton gc = new JButton( "Runtime.gc()" );
            gc.setToolTipText( "Makes a Runtime.gc() call to run the garbage collector." );
            gc.addActionListener
                (
                new ActionListener()
                    {
                    public void actionPerformed( ActionEvent e )
                        {
                        System.out.println( "gc button pressed" );
                        runtime.gc();
                        refreshReport();
                        }
                    }
                );
            
            // Created stopped; only the auto-refresh button starts or stops it.
            refreshTimer = new Timer
                (
                1000,
                new ActionListener()
                    {
                    public void actionPerformed( ActionEvent e )
                        {
                        refreshReport();
                        }
                    }
                );
            
            autoRefreshButton = new JButton( "Start Auto Refresh" );
            autoRefreshButton.setToolTipText( "Starts automatic collection at 1 sample per second." );
            autoRefreshButton.addActionListener
                (
                new ActionListener()
                    {
                    public void actionPerformed( ActionEvent e )
                        {
                        System.out.println( "auto refresh button pressed" );
                        if( autoRefreshing )
                            {
                            refreshTimer.stop();
                            autoRefreshing = false;
                            autoRefreshButton.setText( "Start Auto Refresh" );
                            }
                        else
                            {
                            refreshTimer.start();
                            autoRefreshing = true;
                            autoRefreshButton.setText( "Stop Auto Refresh" );
                            }
                        }
                    }
                );
            
            Object[] optionArray = { refresh, autoRefreshButton, gc };
            String report = buildReport();

            pane = new JOptionPane
                (
                report,
                JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                optionArray, // final arg: the default button
                optionArray[0] 
                ); 
            // lastReport is still null here, so this first call always sets the message and echoes
            // it to System.out.
            refreshReport();
            dialog = new JDialog( 
                MainFrame.getInstance(), // parent 
                "Memory Status", 
                false // non-modal dialog
                );
            dialog.setContentPane( pane );
            dialog.pack();

            // Centers over the main frame: a frame at x 100 that is 800 wide with a 400-wide
            // dialog gives x = 100 + 400 − 200 = 300.
            Rectangle me = MainFrame.getInstance().getBounds();
            Dimension d = dialog.getSize();
            int x = me.x + me.width/2 - d.width/2;
            int y = me.y + me.height/2 - d.height/2;
            dialog.setLocation( x, y );
            }
        }
    
    static void refreshReport()
        {
        String report = buildReport();
        // The whole text is compared, so a new peak or per-pixel figure alone also triggers an
        // update.
        if( !report.equals( lastReport ) )
            {
            // Don't update if nothing has changed
            lastReport = report;
            System.out.println( report );
            pane.setMessage( report );
            }
        
        }
    
    }
