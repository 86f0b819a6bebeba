/*
 * Shows an edit popup menu (cut, copy, paste, select all, then clear) for the text component under
 * a popup-trigger mouse event, working as a global AWT event listener. Every event is cast to
 * MouseEvent, so it must be registered for mouse events only. The menu is built later on the event
 * thread by ContextMenuTask, which does nothing if some menu is already open.
 */
package com.quarebex.stacker.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class ContextMenuListener implements AWTEventListener {
    @Override
    public void eventDispatched(final AWTEvent event) {
        
        MouseEvent mouseEvent = (MouseEvent)event;
        if (! mouseEvent.isPopupTrigger()) {
            return;
        }
        Component component = mouseEvent.getComponent();
        // Finds the innermost component under the click, which may be nested deep inside the
        // event's source.
        Component deepest = SwingUtilities.getDeepestComponentAt(component, mouseEvent.getX(), mouseEvent.getY());
        if (! (deepest instanceof JTextComponent)) {
            return;
        }
        // The point is converted into the text component's own coordinates; invokeLater lets the
        // current event finish dispatching before the menu is built.
        SwingUtilities.invokeLater(new ContextMenuTask(deepest,
                SwingUtilities.convertPoint(component, mouseEvent.getPoint(), deepest)));
    }

    private static class ContextMenuTask implements Runnable {

        private final Component target;
        private final Point point;

        public ContextMenuTask(Component deepest, Point point) {
            this.target = deepest;
            this.point = point;
        }

        @Override
        public void run() {
            // A non-empty selected path means a menu is already showing, so no second menu is
            // opened on top of it.
            if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
                return;
            }
            JTextComponent tc = (JTextComponent)target;
            JPopupMenu menu = new JPopupMenu();
            
            menu.add(new TextCutItem(tc));
            menu.add(new TextCopyItem(tc));
            menu.add(new TextPasteItem(tc));
            menu.add(new TextSelectAllItem(tc));
            menu.addSeparator();
            menu.add(new TextClearItem(tc));
            
            Point p = SwingUtilities.convertPoint(target, point, tc);
            menu.show(tc, p.x, p.y);
        }
    }
}
