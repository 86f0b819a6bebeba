/*
 * Re-creates keystrokes whose press never reached the application. A global AWT listener records
 * the codes of keys currently down and drops each code on its release. A release for a code it
 * never saw pressed makes it post a new press, a typed event when the key has a character, and a
 * release to the system event queue. Each such lost keypress is counted and logged once at
 * lostKeyLimit. A repeated lost S while the frame is retouching also shows an error dialog.
 */
package com.quarebex.stacker.gui;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
    Watches all key events.  The key codes of pressed keys are remembered
    until their release.  When a KEY_RELEASED arrives for a key that was
    not seen pressed, a KEY_PRESSED, KEY_TYPED (if the key has a character)
    and KEY_RELEASED are reposted for that key, and the event is counted
    as a lost keypress.
   */
public class KeyEventFilter    
    {
    
    MainFrame frame;
    AWTEventListener keyListener;
    /**
     * Key codes seen pressed and not yet released; the contains check before add keeps each code
     * in here at most once.
     */
    Vector<Integer> pressedKeys = new Vector<Integer>();
    /**
     * Lost S presses while retouching; the dialog appears from the second on, so counts 1, 2 and 3
     * give no dialog, a dialog and a dialog.
     */
    int sKeyFailures = 0;
    int lostKeyCount = 0;
    // After this many lost keypresses, log an event
    static int lostKeyLimit = 5;
    
    
    public KeyEventFilter( MainFrame frame )
        {
        this.frame = frame;   
        keyListener = new AWTEventListener()
            {
            public void eventDispatched( AWTEvent e )
                {
                if( e instanceof KeyEvent )
                    {
                    KeyEvent ke = (KeyEvent)e;
                    // Boxed so that pressedKeys.remove below binds to remove(Object); a plain int
                    // would be taken as an index.
                    Integer key = new Integer( ke.getKeyCode() );

                    if( ke.getID() == KeyEvent.KEY_PRESSED )
                        {
                        if( !pressedKeys.contains( key ) )
                            pressedKeys.add( key );
                        }
                    if( ke.getID() == KeyEvent.KEY_RELEASED ) 
                        {
                        if(  pressedKeys.contains( key )   )
                            pressedKeys.remove( key );
                        else
                            {
                            // Release without a matching press: repost press, typed and release
                            KeyEvent pressEvent = new KeyEvent( ke.getComponent(),
                                KeyEvent.KEY_PRESSED, ke.getWhen() + 1, ke.getModifiersEx(),
                                ke.getKeyCode(), ke.getKeyChar(), ke.getKeyLocation() );
                            KeyEvent typeEvent = null;
                            if( ke.getKeyChar() != KeyEvent.CHAR_UNDEFINED )
                                typeEvent = new KeyEvent( ke.getComponent(),
                                    KeyEvent.KEY_TYPED, ke.getWhen() + 2, ke.getModifiersEx(),
                                    KeyEvent.VK_UNDEFINED, ke.getKeyChar(), KeyEvent.KEY_LOCATION_UNKNOWN );
                            // The copies carry the original time plus 1, 2 and 3 ms, so their
                            // times run press, typed, release; the typed copy uses VK_UNDEFINED,
                            // as AWT requires for KEY_TYPED.
                            KeyEvent releaseEvent = new KeyEvent( ke.getComponent(),
                                KeyEvent.KEY_RELEASED, ke.getWhen() + 3, ke.getModifiersEx(),
                                ke.getKeyCode(), ke.getKeyChar(), ke.getKeyLocation() );
                            // The press is posted first, so when it comes back through this same
                            // listener it puts the code into pressedKeys, and the reposted release
                            // then matches it instead of counting as lost again.
                            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent( pressEvent );
                            if( ke.getKeyChar() != KeyEvent.CHAR_UNDEFINED )
                                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent( typeEvent );
                            Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent( releaseEvent );
                            
                            if( ke.getKeyCode() == KeyEvent.VK_S )
                                {
                                if( frame.isRetouching() )
                                    {
                                    // Only 'notify' if flashing
                                    sKeyFailures++;
                                    if( sKeyFailures > 1 )
                                        {
                                        frame.logEvent( "user notified about s-to-flash not working" );
                                        JOptionPane.showMessageDialog( 
                                            frame, 
                                            "Oops!  On this computer the \"S\" key is not working for flash-to-source. \n\nTry using the Alt key instead. (On some keyboards, this key is labeled Option.)\n\nIf problems persist, send email to  support@vendor.example  for help.", 
                                            "S key not working for flash-to-source", 
                                            JOptionPane.ERROR_MESSAGE ); 
                                        }
                                    }
                                } 

                             lostKeyCount++;
                            // Equality rather than >= writes the log entry once, at the fifth lost
                            // keypress with the default limit, and never for later ones.
                            if( lostKeyCount == lostKeyLimit )
                                {
                                frame.logEvent( "" + lostKeyCount + " lost keypresses seen" );
                                }
                            }
                        }
                    }
                }
            };

        Toolkit.getDefaultToolkit().addAWTEventListener( keyListener, AWTEvent.KEY_EVENT_MASK );
        }
    }
