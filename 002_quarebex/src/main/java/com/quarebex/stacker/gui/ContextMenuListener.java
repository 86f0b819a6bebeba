/*
 * Adds a right-click edit menu to text throughout the application by inspecting globally
 * dispatched mouse events. A popup trigger over a text component gets the full edit menu. Over a
 * check box, label, button or radio button, a throwaway text field holding that widget's text
 * stands in, so only Copy is offered. Detection runs during dispatch, while building and showing
 * the menu is deferred to a PopupMenuTask on the event thread.
 */
package com.quarebex.stacker.gui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class ContextMenuListener implements AWTEventListener
{

  /**
   * Casts without checking, so the listener must be registered for mouse events only.
   */
  public void eventDispatched(AWTEvent event)
  {
    MouseEvent mouseEvent = (MouseEvent) event;
    if (!mouseEvent.isPopupTrigger()) {
      return;
    }
    // Finds the innermost child under the pointer, since the event source may be a container
    // rather than the widget that was clicked.
    Component originalComponent = SwingUtilities.getDeepestComponentAt(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
    Component component = originalComponent;
    if (originalComponent instanceof JCheckBox) {
      JCheckBox checkBox = (JCheckBox) originalComponent;
      JTextField newComponent = new JTextField();
      newComponent.setText(checkBox.getText());
      newComponent.selectAll();  // Causes the copy menu to be enabled in context menu
      component = newComponent;
    }
    if (originalComponent instanceof JLabel) {
      JLabel checkBox = (JLabel) originalComponent;
      JTextField newComponent = new JTextField();
      newComponent.setText(checkBox.getText());
      newComponent.selectAll();  // Causes the copy menu to be enabled in context menu
      component = newComponent;
    }
    if (originalComponent instanceof JButton) {
      JButton checkBox = (JButton) originalComponent;
      JTextField newComponent = new JTextField();
      newComponent.setText(checkBox.getText());
      newComponent.selectAll();  // Causes the copy menu to be enabled in context menu
      component = newComponent;
    }
    if (originalComponent instanceof JRadioButton) {
      JRadioButton checkBox = (JRadioButton) originalComponent;
      JTextField newComponent = new JTextField();
      newComponent.setText(checkBox.getText());
      newComponent.selectAll();  // Causes the copy menu to be enabled in context menu
      component = newComponent;
    }

    if (originalComponent instanceof JMenuItem) {
    }

    // Widgets that are neither text components nor substituted, such as panels or lists, get no
    // menu.
    if (!(component instanceof JTextComponent)) {
      return;
    }
    /*
    Actually, we just wanted to know whether or not this was a popup.
    Deque the real task for later.
    */
    Point componentPoint = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(), originalComponent);
    SwingUtilities.invokeLater(new PopupMenuTask(originalComponent, componentPoint, component));
  }

  private static class PopupMenuTask implements Runnable
  {
    private final Component component;
    private final Point point;
    private final Component textComponent;

    public PopupMenuTask(Component component, Point point, Component textComponent)
    {
      this.component = component;
      this.point = point;
      this.textComponent = textComponent;
    }

    public void run()
    {
      // Don't show a second popup menu while a menu is already open.
      if (MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
        return;
      }
      JTextComponent target = (JTextComponent) textComponent;
      JPopupMenu popup = new JPopupMenu();
      if (component == textComponent) {
        popup.add(new CutAction(target));
      }
      popup.add(new CopyAction(target));
      if (component == textComponent) {
        popup.add(new PasteAction(target));
      }
      if (component == textComponent) {
        popup.add(new DeleteAction(target));
      }
      if (component == textComponent) {
        popup.addSeparator();
      }
      if (component == textComponent) {
        popup.add(new TextClearItem(target));
      }
      if (component == textComponent) {
        popup.add(new CopyAllAction(target));
      }
      Point convertedPoint = SwingUtilities.convertPoint(component, this.point, component);
      popup.show(component, convertedPoint.x, convertedPoint.y);
    }
  }
}
