/*
 * Swing action labelled Paste that pastes into one text component through that component's own
 * paste method.
 */
package com.quarebex.stacker.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

class PasteAction
    extends AbstractAction
    {
    JTextComponent component;
    
    public PasteAction( JTextComponent component )
        {
        super( "Paste" );
        this.component = component;
        }
    
    public void actionPerformed( ActionEvent e )
        { 
        component.paste(); 
        }
    /**
     * Computed on every call and never read from the stored flag, so setEnabled has no effect:
     * true only when the component is editable and enabled and the system clipboard offers a
     * string flavor.
     */
    public boolean isEnabled()
        {
        if( component.isEditable() && component.isEnabled() )
            {
            // Enabled only when the system clipboard holds text
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable contents = clipboard.getContents( this );
        
            return contents != null && contents.isDataFlavorSupported( DataFlavor.stringFlavor );
            }
        return false;
        }
    }
