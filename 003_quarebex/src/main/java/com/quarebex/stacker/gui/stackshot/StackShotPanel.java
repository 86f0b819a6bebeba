/*
 * Builds the Swing control panel for a motorized focus rail: a position bar, two focus dials, jog
 * and step controls, stack start, end and step fields, plus Configuration and Step Sizes tabs.
 * create() builds the controls, connects a StackShotRailController, wraps it in a MotionController
 * and then adds the tabs, after which attach() loads GuiProperties into the fields and
 * ensureConnected() pushes device settings to the link. Stack shooting and single actions go
 * through beginSequence, which configures a ShootSequence from the fields and cleans up when that
 * sequence reports it is no longer running. Continuous jogging uses two Runnables that re-post
 * each other on the Swing queue about every 100 ms until stopRequested is set. The shared flags
 * allowTargetUpdate and suppressUpdates decide whether edits to the target field move the rail or
 * only mirror it. The Step Sizes tab edits a two-column table that is read from and written to
 * tab-separated text files.
 */
package com.quarebex.stacker.gui.stackshot;

import com.quarebex.util.GuiProperties;
import com.quarebex.util.PropertiesWriter;
import com.quarebex.util.ThreadUtil;
import com.quarebex.stacker.gui.FileChooserDialog;
import com.quarebex.stacker.gui.LoggingDialog;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceKeys;
import com.quarebex.stackshotcontroller.MotionController;
import com.quarebex.stackshotcontroller.ShootSequence;
import com.quarebex.stackshotcontroller.StackShotConstants;
import com.quarebex.stackshotcontroller.StackShotRailController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * Top level StackShot controller panel, holding the rail position display plus
 * the Common Controls, Configuration and Step Sizes tabs.
 */

public class StackShotPanel extends JPanel implements MotionController.MotionListener,
        StackShotRailController.FaultListener {
    // ------------- FOCUSSER CORE WIRING ----------------

    /**
     * Copy of "this" for use in inner classes, so as to avoid confusion with
     * the many different (inner class) versions of "this".
     */
    StackShotPanel panel;

    /**
     * Rail position indicator bar.
     */
    RailPositionPanel railControl;

    /**
     * Focus dials for fine manual positioning of the rail.
     */
    FocusDials dials;

    // --------------- STATE MONITOR & CONTROLS --------------

    StackShotRailController stackShotLink;    // Low level connection to the StackShot controller
    /**
     * Created in connect() once the link is connected, and reused on later connect() calls; the
     * bar, the jog ticks and the shoot sequences all drive the rail through it.
     */
    MotionController railDriver;        // High level motion controller for the rail

    /**
     * Target rail position.
     */
    JFormattedTextField targetField;
    /**
     * Also clicked from the J key binding through doClick, so the key and the button share one
     * action listener.
     */
    JButton backStepButton;
    /**
     * Also clicked from the K key binding through doClick(0).
     */
    JButton fwdStepButton;

    /**
     * Filled by Set Start or by typing; each committed value recomputes the step count, and
     * beginSequence reads it once when a sequence begins.
     */
    JFormattedTextField startField;

    /**
     * Filled by Set End or by typing; an end below the start makes beginSequence negate the step
     * size.
     */
    JFormattedTextField endField;
    /**
     * Persisted under STEP_SIZE; a committed edit stores the value, then recomputes the step count
     * and the high-precision mode.
     */
    SettingField stepSizeField;    // step size
    /**
     * Derived by updateStepCount and also editable; it has no listener, so edits reach the
     * properties only through saveToProperties, while beginSequence uses its absolute value as the
     * frame count.
     */
    SettingField stepCountField;    // number of steps
    /**
     * Shows "# Steps: n" with the frames done while a sequence runs, and is reset to "# Steps: "
     * in the cleanup.
     */
    JLabel stepCountLabel;
    /**
     * Acts as a toggle: beginSequence starts a sequence when none is shooting and stops the
     * current one otherwise.
     */
    JButton shootButton;
    /**
     * Calls stopRail(true), the same path as the space bar binding.
     */
    JButton panicButton;
    /**
     * Its text flips between "Pause" and "Resume" through pause() and resume().
     */
    JButton pauseButton;

    // Miscellaneous boolean flags
    boolean shooting;
    /**
     * Set only by pause() and cleared by resume(), which beginSequence and resetShootUi both call.
     */
    boolean paused;    // True if shooting and paused
    /**
     * Captured from the Shoot button at the start of each sequence and restored by resetShootUi.
     */
    Color defaultColor;
    /**
     * Set only through setSuppressed, which clears allowTargetUpdate in the same call.
     */
    boolean suppressUpdates; // During property updates, ignore derived field changes cascading from driving field.

    /**
     * Wraps a formatted text field bound to one property name. When built with a listener, each
     * committed value is stored in properties as a float and then the listener runs, unless
     * suppressUpdates is set; fields built without a listener are written only by
     * saveToProperties.
     */
    class SettingField {
        JFormattedTextField field;
        NumberFormat format;
        String name;    // Property name to be associated with setting
        PropertyChangeListener listener;    // Updater to call on change

        /**
         * The format is a DecimalFormat pattern, so "#0" accepts whole numbers and "#0.000000"
         * shows six decimals.
         */
        SettingField(String name, String format, PropertyChangeListener listener) {
            this.name = name;
            this.format = new DecimalFormat(format);
            field = new JFormattedTextField(this.format);
            this.listener = listener;

            if (this.listener != null) {
                // JFormattedTextField fires "value" both on committed edits and on setValue, so
                // loading values from code also runs this unless suppressUpdates is set first, as
                // attach does.
                field.addPropertyChangeListener("value", new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        if (!suppressUpdates) {
                            // Before attach the properties are null, so nothing is stored, but the
                            // listener below still runs.
                            if (properties != null && field != null) {
                                // Stored as a float, so digits beyond float precision are not kept
                                // in the properties.
                                properties.setFloat(name, ((Number) field.getValue()).floatValue());
                                System.out.println(name + "=" + properties.getFloat(name));
                            }
                            // Runs after the property was stored, which matters for
                            // updatePrecision because it reads the step size back from properties
                            // rather than from the field.
                            SettingField.this.listener.propertyChange(e);
                        }
                    }
                });
            }
        }

        /**
         * Returned for placing the field in a layout; the field holds the value that getValue
         * reads.
         */
        JTextField getTextField() {
            return field;
        }

        /**
         * An empty or never-set field has a null value, which is turned into 0 here, so getInt,
         * getFloat and getDouble return 0 for it.
         */
        Number getValue() {
            Number nx = (Number) field.getValue();

            // The 0 substitute is not written back, so the field itself stays empty.
            if (nx == null)
                nx = new Double(0);

            return nx;
        }

        int getInt() {
            return getValue().intValue();
        }

        float getFloat() {
            return getValue().floatValue();
        }

        double getDouble() {
            return getValue().doubleValue();
        }

        /**
         * Goes through the text field, so the "value" listener fires unless updates are
         * suppressed.
         */
        void setValue(Object v) {
            field.setValue(v);
        }

        String getName() {
            return name;
        }

        void setToolTip(String what) {
            field.setToolTipText(what);
        }
    }

    /**
     * Set while the rail is being stopped or a sequence aborted; suppresses
     * sequence progress updates.
     */
    boolean aborting = false;

    /**
     * If true, edits to the target field move the rail; if false, the target
     * field follows the rail position.
     */
    boolean allowTargetUpdate = true;

    /**
     * True if session with StackShot controller is active.
     */
    boolean connected = false;

    // --------------- CONFIGURATION TAB ----------------

    /**
     * Persistent properties for saving application state on exit and restoring
     * on startup.
     */
    GuiProperties properties;

    /**
     * The tabbed pane in which common controls and configuration controls are
     * displayed.
     */
    JTabbedPane tabs;

    /**
     * A configuration panel to which settings are added.
     */
    JPanel configPanel;

    /**
     * Constraints to use while adding further controls to configPanel.
     */
    GridBagConstraints configConstraints;

    /**
     * List of all SettingField objects, so that loading and storing of
     * properties is effortless.
     */
    Vector<SettingField> settingFields = new Vector<SettingField>();

    /**
     * The time following movement-stops, and before the shutter trigger press,
     * that the application waits.
     */
    SettingField settlingField;

    /**
     * Time during which the shutter is kept triggered, per pulse.
     */
    SettingField shutterPulseField;

    /**
     * Time between shutter pulses, when multiple pulses are used. Also doubles
     * as mirror lockup time if mirror lockup is triggered.
     */
    SettingField pulseGapField;

    /**
     * Number of seconds after the last shutter pulse before the controller
     * moves to the next position to be shot.
     */
    SettingField postPulseField;

    /**
     * Number of shutter pulses to do per focus step, with the gap between them
     * defined by pulseGapField. With 2 pulses, the first is often the mirror
     * lockup, and the second the actual exposure.
     */
    SettingField pulsesPerStepField;

    /**
     * Maximum rail speed (mm/sec).
     */
    SettingField maxSpeedField;

    /**
     * Time in seconds to accelerate smoothly to max speed.
     */
    SettingField rampTimeField;

    /**
     * Millimeters of carriage movement per rotation of the stepper motor.
     */
    SettingField mmPerRotationField;

    /**
     * Number of microsteps per rotation of the stepper motor.
     */
    SettingField microstepsField;

    /**
     * Backlash for the rail.
     */
    SettingField backlashField;

    /**
     * Extra distance to back off before advancing to the start of a stack.
     */
    SettingField prerunField;

    /**
     * Step size below which high precision mode is used.
     */
    SettingField precisionField;

    /**
     * If selected, all communications with the rail are written to the
     * console log.
     */
    JCheckBox logCheckBox;

    /**
     * If non-empty, this is an external command to be issued at the same time
     * the shutter is triggered.
     */
    JTextField triggerCommandField;

    /**
     * Rail positions shown at the left and right ends of the indicator bar.
     */
    SettingField railLeftField;
    SettingField railRightField;

    // --------------- SHOOT TAB ----------------

    ShootSequence shootSequence;
    String pendingAction;

    /**
     * Rail movement (mm) per full turn of dials 0 and 1.
     */
    double[] dialWeights;

    // -------------- CONTROL BUTTON THREAD --------------

    /**
     * Non-null while a continuous jog is in progress.
     */
    Thread shootThread;

    /**
     * Set to end a continuous jog from the Fwd or Back button or keys.
     */
    volatile boolean stopRequested;

    /**
     * When the current jog began (milliseconds).
     */
    long startTime;

    /**
     * Rail position when the current jog started.
     */
    double startPosition;

    /**
     * Latest target position issued during a jog.
     */
    double targetPosition;

    /**
     * Direction jogging: 1 for fwd, -1 for back.
     */
    int direction;

    /**
     * Private constructor, which builds the Common Controls GUI.
     */
    private StackShotPanel() {
        // GridBagLayout lets the controls below span several columns and rows through the shared
        // commonConstraint.
        super(new GridBagLayout());

        // Inner classes below use panel when they need the outer panel object instead of their own
        // this.
        this.panel = this;

        // Suppress updates until initial pieces are in place
        this.setSuppressed(true);

        // ----------------------- KEY HANDLING -------------------------
        // Hot keys, active whenever the window holding this panel is focused:
        //   space - panic stop
        //   right arrow / S - jog Fwd while held
        //   left arrow / A - jog Back while held
        //   F / D - Set End / Set Start
        //   J / K - Back Step / Fwd Step
        //   X - Shoot Stack

        final int focusCondition = WHEN_IN_FOCUSED_WINDOW;

        // PRESS space for key down:

        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false);
        // WHEN_IN_FOCUSED_WINDOW makes these bindings fire whenever the window holding the panel
        // is focused, not only when the panel itself has focus.
        this.getInputMap(focusCondition).put(keyStroke, "PRESS");
        this.getActionMap().put("PRESS", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                stopRail(true);
            }
        });

        // RELEASE space for key up

        keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true);
        // The release binding does nothing; stopping takes place entirely on the key press.
        this.getInputMap(focusCondition).put(keyStroke, "RELEASE");
        this.getActionMap().put("RELEASE", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            }
        });

        // Losing focus is not acted on; a running jog is ended only by a key release, a mouse
        // release or a stop.
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
            }
        });

        //-------------- Jog buttons --------------

        int[] jogFwdKeys = {KeyEvent.VK_RIGHT, KeyEvent.VK_S};
        // Both keys map to the single action name FWD; auto-repeat produces repeated press events,
        // but startJog ignores them while a jog is running, so holding the key starts one jog.
        for (int ks : jogFwdKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0, false);
            this.getInputMap(focusCondition).put(keyStroke, "FWD");
        }
        this.getActionMap().put("FWD", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                jogFwd();
            }
        });
        // The release strokes (onKeyRelease true) set stopRequested, and the next jog tick
        // performs the stop.
        for (int ks : jogFwdKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0, true); // for key up to stop moving
            this.getInputMap(focusCondition).put(keyStroke, "FWDrelease");
        }
        this.getActionMap().put("FWDrelease", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                stopJog();
            }
        });

        // Mirror of the forward bindings, with direction -1.
        int[] jogBackKeys = {KeyEvent.VK_LEFT, KeyEvent.VK_A};
        for (int ks : jogBackKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0, false);
            this.getInputMap(focusCondition).put(keyStroke, "BACK");
        }
        ;
        this.getActionMap().put("BACK", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                jogBack();
            }
        });
        // Releasing either back key ends the jog on the next tick, as for forward.
        for (int ks : jogBackKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0, true); // for key up to stop moving
            this.getInputMap(focusCondition).put(keyStroke, "BACKrelease");
        }
        this.getActionMap().put("BACKrelease", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                stopJog();
            }
        });

        // --------------------

        // Accelerator keys are essentially buttons that aren't actually drawn
        // on the screen.

        // Set End (F)
        int[] setEndKeys = {KeyEvent.VK_F};
        // Press-only binding; Set End copies the current target, not a fresh reading of the rail
        // position.
        for (int ks : setEndKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0, false);
            this.getInputMap(focusCondition).put(keyStroke, "SetEnd");
        }
        ;
        this.getActionMap().put("SetEnd", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setEndHere();
            }
        });

        // Set Start (D)
        int[] setStartKeys = {KeyEvent.VK_D};
        // Press-only binding that shares setStartHere with the Set Start button.
        for (int ks : setStartKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0, false);
            this.getInputMap(focusCondition).put(keyStroke, "SetStart");
        }
        ;
        this.getActionMap().put("SetStart", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setStartHere();
            }
        });

        // BackStep button (J)
        int[] backStepKeys = {KeyEvent.VK_J};
        // getKeyStroke(code, 0) is a key-press stroke, so each auto-repeat press takes one more
        // step.
        for (int ks : backStepKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0);
            this.getInputMap(focusCondition).put(keyStroke, "BackStep");
        }
        ;
        this.getActionMap().put("BackStep", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("----------- Back Step ----------");
                // doClick(0) fires the button's action listeners, running moveBy(-1) exactly as a
                // mouse click would.
                backStepButton.doClick(0);
            }
        });

        // FwdStep button (K)
        int[] fwdStepKeys = {KeyEvent.VK_K};
        // Press-only binding for a single forward step per key event.
        for (int ks : fwdStepKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0);
            this.getInputMap(focusCondition).put(keyStroke, "FwdStep");
        }
        ;
        this.getActionMap().put("FwdStep", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("----------- Fwd Step ----------");
                fwdStepButton.doClick(0);
            }
        });

        // ShootStack button (X)
        int[] shootKeys = {KeyEvent.VK_X};
        // Press-only binding for starting a stack from the keyboard.
        for (int ks : shootKeys) {
            keyStroke = KeyStroke.getKeyStroke(ks, 0);
            this.getInputMap(focusCondition).put(keyStroke, "Shoot");
        }
        ;
        this.getActionMap().put("Shoot", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                System.out.println("----------- Shoot ----------, ae = " + e);
                // The Shoot button toggles, so clicking it during a run would stop the run; this
                // guard lets X only start a stack.
                if (shootSequence == null || !shootSequence.isRunning()) // If running, a click would stop it
                    shootButton.doClick(0);
            }
        });

        //--------- Main controls ; i.e., the common controls that are on main tab ----------
        GridBagConstraints commonConstraint = new GridBagConstraints();
        // One GridBagConstraints object is mutated and reused for every control below, so each
        // block sets only the fields it changes.
        commonConstraint.fill = GridBagConstraints.HORIZONTAL;
        commonConstraint.insets = new Insets(4, 4, 4, 4);

        commonConstraint.gridx = 0;
        commonConstraint.gridy = 0;
        commonConstraint.gridwidth = 4;

        // Rail position indicator bar
        this.railControl = new RailPositionPanel();
        // When the bar reports a change, its position is copied into the target field and sent to
        // railDriver.moveTo.
        this.railControl.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                double position = railControl.getPosition();

                targetField.setValue(position);
                railDriver.moveTo(position);
            }
        });
        // The bar spans four columns on row 0.
        this.add(this.railControl, commonConstraint);

        // A blank label with weightx 1 in column 3 takes up extra width, and later rows get
        // weighty 1 to share extra height.
        commonConstraint.gridx = 3;
        commonConstraint.weightx = 1.0;
        this.add(new JLabel(" "), commonConstraint);
        commonConstraint.weightx = 0.0;
        commonConstraint.weighty = 1.0;

        // Target position and continuous Fwd/Back moves

        commonConstraint.gridx = 0;
        commonConstraint.gridy++;
        commonConstraint.gridwidth = 1;

        // Holds the target field and the Zero button so they share one grid cell of the main
        // panel.
        JPanel pozPanel = new JPanel(new GridBagLayout());

        GridBagConstraints pozConstraint = new GridBagConstraints();
        pozConstraint.weightx = 1.0;
        pozConstraint.weighty = 0.0;
        pozConstraint.gridx = 0;
        pozConstraint.gridy = 0;
        pozConstraint.fill = GridBagConstraints.HORIZONTAL;

        // Five decimal places of millimetres; the target, start and end fields share this one
        // format object.
        DecimalFormat posFormat = new DecimalFormat("#0.00000");
        this.targetField = new JFormattedTextField(posFormat);
        this.targetField.setToolTipText("Current target position of the rail (mm)");
        // Initial content, replaced by pushSettings with the position read from the rail.
        this.targetField.setValue(new Float(-10));

        // When allowTargetUpdate is true, each committed target (typed, moveBy, Zero) is handed to
        // the bar, which is attached to railDriver in connect(); when false the field only mirrors
        // the rail through onPositionChanged.
        this.targetField.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pe) {
                double target = ((Number) targetField.getValue()).doubleValue();
                if (allowTargetUpdate) {
                    // Not reached during jogs, sequences or suppressed updates, when
                    // allowTargetUpdate is false.
                    railControl.setPosition(target);
                }
            }
        });

        pozPanel.add(targetField, pozConstraint);

        pozConstraint.weightx = 0.0;
        pozConstraint.gridx++;
        JButton zeroButton = new JButton("Zero");
        zeroButton.setToolTipText("Relabels the current position of the rail to be 0 mm.");
        // Zero relabels the current rail position as 0; see zero().
        zeroButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                zero();
            }
        });
        pozPanel.add(zeroButton, pozConstraint);
        this.add(pozPanel, commonConstraint);

        commonConstraint.gridx = 1;
        JButton backButton = new JButton("Back");
        backButton.setToolTipText("Moves the rail continuously in the \"Back\" direction.");
        this.add(backButton, commonConstraint);
        // Pressing starts a jog and releasing ends it, so the rail moves only while the button is
        // held down.
        backButton.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                jogBack();
            }

            public void mouseReleased(MouseEvent e) {
                stopJog();
            }
        });

        commonConstraint.gridx++;
        JButton fwdButton = new JButton("Fwd");
        fwdButton.setToolTipText("Moves the rail continuously in the \"Fwd\" direction.");
        this.add(fwdButton, commonConstraint);
        // Same press-to-move and release-to-stop pattern in the forward direction.
        fwdButton.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                jogFwd();
            }

            public void mouseReleased(MouseEvent e) {
                stopJog();
            }
        });

        // Focus dials

        commonConstraint.gridx = 0;
        commonConstraint.gridy++;
        commonConstraint.fill = GridBagConstraints.BOTH;
        commonConstraint.gridheight = 5;

        // Two dials sized at 1.5 times the main frame's font size.
        this.dials = new FocusDials(2, (int) (1.5 * MainFrame.getInstance().getFontSize()));
        this.dialWeights = new double[2];
        // Turning dial 0 one full turn moves the rail 0.2 mm and dial 1 moves it 2 mm, giving fine
        // and coarse control.
        this.dialWeights[0] = 0.2;
        this.dialWeights[1] = 2;

        // Dial rotation (degrees) moves the rail position by the dial's weight per full turn.
        this.dials.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                double[] deltas = dials.getDeltas();
                // Degrees are turned into millimetres and then negated; for example dial 0 turned
                // by 90 degrees with dial 1 still gives -(90*0.2/360) = -0.05 mm.
                railControl.movePosition(-(deltas[0] * dialWeights[0] / 360 + deltas[1] * dialWeights[1] / 360));
            }
        });
        this.add(this.dials, commonConstraint);

        // Fwd/Back step, as usable in relatively high precision setting

        commonConstraint.gridheight = 1;
        commonConstraint.fill = GridBagConstraints.NONE;
        commonConstraint.gridx++;
        this.backStepButton = new JButton("Back Step");
        this.backStepButton.setToolTipText("Moves the rail one Step in the \"Back\" direction.");
        this.add(this.backStepButton, commonConstraint);
        // One step size toward smaller positions, applied through the target field.
        this.backStepButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveBy(-1);
            }
        });

        commonConstraint.gridx++;
        this.fwdStepButton = new JButton("Fwd Step");
        this.fwdStepButton.setToolTipText("Moves the rail one Step in the \"Fwd\" direction.");
        this.add(this.fwdStepButton, commonConstraint);
        this.fwdStepButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveBy(1);
            }
        });

        commonConstraint.gridy++;
        commonConstraint.gridx = 1;
        JButton setStartButton = new JButton("Set Start");
        setStartButton.setToolTipText("Marks current position as being Start of stack.");
        this.add(setStartButton, commonConstraint);
        setStartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setStartHere();
            }
        });

        commonConstraint.gridx++;
        this.startField = new JFormattedTextField(posFormat);
        this.startField.setToolTipText("Start position for the stack (mm).");
        this.startField.setValue(new Float(-10.0001F));

        // Any committed start value recounts the steps; updateStepCount itself returns early while
        // updates are suppressed.
        this.startField.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pe) {
                updateStepCount();
            }
        });

        this.add(this.startField, commonConstraint);

        commonConstraint.gridy++;
        commonConstraint.gridx = 1;
        JButton setEndButton = new JButton("Set End");
        setEndButton.setToolTipText("Marks current position as being End of stack.");
        this.add(setEndButton, commonConstraint);
        setEndButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setEndHere();
            }
        });

        commonConstraint.gridx++;
        this.endField = new JFormattedTextField(posFormat);
        this.endField.setToolTipText("End position for the stack (mm).");
        this.endField.setValue(new Float(-10.0001F));

        this.endField.addPropertyChangeListener("value", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent pe) {
                updateStepCount();
            }
        });

        this.add(this.endField, commonConstraint);

        commonConstraint.gridy++;
        commonConstraint.gridx = 1;
        JButton gotoStartButton = new JButton("Go to Start");
        gotoStartButton.setToolTipText("Moves to the Start position (with pre-run if appropriate).");
        gotoStartButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // pendingAction has to be set first because beginSequence reads it for the action,
                // the log decision and the button label.
                pendingAction = ShootSequence.GO_TO_START;
                beginSequence();
            }
        });
        this.add(gotoStartButton, commonConstraint);

        commonConstraint.gridx++;
        JButton gotoEndButton = new JButton("Go to End");
        gotoEndButton.setToolTipText("Moves to the End position (with pre-run if appropriate.)");
        gotoEndButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pendingAction = ShootSequence.GO_TO_END;
                beginSequence();
            }
        });
        this.add(gotoEndButton, commonConstraint);

        commonConstraint.gridy++;
        commonConstraint.gridx = 1;
        JButton shutterButton = new JButton("Shutter");
        shutterButton.setToolTipText("Does a StackShot \"Shutter\" press, plus external trigger commands if any.");
        shutterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                pendingAction = ShootSequence.FIRE_SHUTTER;
                beginSequence();
            }
        });
        this.add(shutterButton, commonConstraint);

        commonConstraint.gridy++;
        commonConstraint.gridx = 0;
        commonConstraint.gridheight = 2;
        commonConstraint.fill = GridBagConstraints.BOTH;

        this.shootButton = new JButton("Shoot Stack");
        this.shootButton.setToolTipText("Starts or stops shooting a stack.");
        // startShoot sets the stack action and goes through the same toggle as the other actions.
        this.shootButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                startShoot();
            }
        });
        this.add(this.shootButton, commonConstraint);

        // Column 1 is labels, column 2 is editor fields

        commonConstraint.gridx++;
        commonConstraint.gridheight = 1;
        this.add(new JLabel("Step Size (mm)"), commonConstraint);

        commonConstraint.gridx++;
        // The step size is both persisted and used to derive the step count and the high-precision
        // mode.
        stepSizeField = new SettingField(PreferenceKeys.STEP_SIZE, "#0.000000", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                updateStepCount();
                updatePrecision();
            }
        });
        this.settingFields.add(stepSizeField);
        this.add(stepSizeField.getTextField(), commonConstraint);

        commonConstraint.gridx = 1;
        commonConstraint.gridy++;
        stepCountLabel = new JLabel("# Steps");
        stepCountLabel.setAlignmentX(0.5f);
        this.add(stepCountLabel, commonConstraint);

        commonConstraint.gridx++;
        // A null listener means edits are not stored right away; the count is saved by
        // saveToProperties.
        stepCountField = new SettingField(PreferenceKeys.STEP_COUNT, "#0", null);
        this.settingFields.add(stepCountField);
        this.add(stepCountField.getTextField(), commonConstraint);

        //---------------------- add major functional buttons at very bottom -------------

        // Panic and Pause buttons are made taller than normal

        commonConstraint.gridy++;
        commonConstraint.gridx = 0;
        commonConstraint.gridheight = 1;
        commonConstraint.gridwidth = 2;
        commonConstraint.fill = GridBagConstraints.BOTH;

        // HTML text makes the label bold.
        this.panicButton = new JButton("<html><b>Panic Stop</b></html>");
        this.panicButton.setToolTipText("Instantly stops the StackShot rail if at all possible.");
        this.panicButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopRail(true);
            }
        });
        // Preferred height is fixed at 50 pixels while the width stays as computed.
        Dimension d = this.panicButton.getPreferredSize();
        d.setSize(d.getWidth(), 50.0);
        this.panicButton.setPreferredSize(d);
        this.add(this.panicButton, commonConstraint);

        commonConstraint.gridx += commonConstraint.gridwidth;
        commonConstraint.gridwidth = 1;
        this.pauseButton = new JButton("Pause");
        this.pauseButton.setToolTipText("Pauses and resumes shooting a stack");
        this.pauseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                togglePause();
            }
        });
        // The Pause button's own computed size is adjusted here, but the size applied to it comes
        // from d.
        Dimension pauseSize = this.pauseButton.getPreferredSize();
        pauseSize.setSize(pauseSize.getWidth(), 50.0);
        // Pause button is given the same preferred size as the Panic button
        this.pauseButton.setPreferredSize(d);
        this.add(this.pauseButton, commonConstraint);

        // Suppression ends once every control exists, so later edits update the rail and derived
        // fields.
        this.setSuppressed(false);
        // Queued for later on the event thread; whatever size the panel has when this runs becomes
        // its minimum size.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setSuppressed(true);
                Dimension d = panel.getSize();
                panel.setMinimumSize(d);
                setSuppressed(false);
            }
        });
    }

    /**
     * Turns both flags together: while suppressed, target edits do not move the rail and derived
     * fields do not recompute. Calls do not nest, since any false call clears both flags whatever
     * came before.
     */
    void setSuppressed(boolean suppressed) {
        suppressUpdates = suppressed;
        allowTargetUpdate = !suppressed;
    }

    // Moves the target by the given number of steps.

    void moveBy(int direction) {
        // An empty step size field gives 0, which leaves the target unchanged.
        double step = stepSizeField.getDouble();
        double now = ((Number) targetField.getValue()).doubleValue();

        // For example, step 0.05 with target 10.0 and direction -1 gives 9.95; the field listener
        // then moves the rail if allowed.
        targetField.setValue(now + (step * direction));
    }

    /**
     * Copies the target field into Start; the start field's own listener also recounts, and the
     * second call below gives the same result.
     */
    void setStartHere() {
        startField.setValue(((Number) targetField.getValue()).doubleValue());
        // Returns early if updates are suppressed.
        updateStepCount();
    }

    // Marks the current target position as being End of stack.

    void setEndHere() {
        endField.setValue(((Number) targetField.getValue()).doubleValue());
        updateStepCount();
    }

    // Button to set whatever current position is as being Zero.

    void zero() {
        // Blocking target updates keeps the rail from being commanded when the field is set to 0
        // below.
        this.allowTargetUpdate = false;
        // Waits for any motion to finish first, so the position that becomes zero is the final
        // one.
        this.stackShotLink.waitWhileMoving();
        // Homing at the link comes before resetting the driver and the bar, so all three agree on
        // 0.
        this.stackShotLink.homeRail();

        // The motion controller, the bar and then the field are reset in that order, each
        // relabelled to the new zero.
        this.railDriver.setPosition(0);
        this.railControl.reset();

        // Goes to the field while target updates are still blocked, so the 0 is only displayed.
        this.targetField.setValue(0.0);

        this.allowTargetUpdate = true;
    }

    /**
     * If true, jog moves are logged to the console.
     */
    boolean verbose = false;

    // Two alternating tasks that drive a continuous jog on the event thread.
    Runnable previousTask;
    /**
     * With previousTask, one of the two jog Runnables; each tick posts the other one.
     */
    Runnable nextTask;

    /**
     * Only ever assigned to shootThread as a non-null marker that a jog is running; the shown code
     * never starts it.
     */
    Thread idleThread = new Thread();

    // ------------- STEPSIZES PANEL DATA ---------------

    JPanel stepSizesPanel;    // contains search field, stepSize table, approve panels

    /**
     * Holds the search panel, the table scroll pane and the row-editing buttons.
     */
    JPanel tablePanel;    //scrollpane and buttons
    JPanel searchPanel;
    JScrollPane tableScroll; //  stepSize table
    JTable stepTable;

    JTextField searchField;
    JButton searchButton;

    JPanel tableButtons;
    JButton upButton;
    JButton downButton;
    JButton deleteButton;
    JButton addButton;

    JPanel lowerPanel;
    JPanel factorPanel;
    JPanel selectPanel;

    JPanel fileButtonsPanel;

    SettingField adjustmentFactor;    // field containing adjustment factor, to be multiplied
    // into step sizes before use
    JButton useSelectedButton;

    JCheckBox showAllCheck;

    // Advanced-labeled panel components

    JButton loadButton;    // Step sizes are read/written to external file separately
    JButton saveButton;

    /**
     * Kept so readStepFile can give the same column names to setDataVector.
     */
    Vector columnNames;
    /**
     * Replaced by readStepFile with the newly read rows; edits otherwise go through the table
     * model.
     */
    Vector rows;

    /**
     * Starts moving the rail continuously in the indicated direction. Every
     * 100 ms a new target one second of maximum speed ahead is issued, until
     * stopJog is called; after 100 seconds no further moves are issued.
     */

    void startJog(final int direction) {
        // From here until the stop tick, the target field follows the rail through
        // onPositionChanged instead of commanding it.
        this.allowTargetUpdate = false;
        this.railControl.setAutoAdvance(true);
        this.direction = direction;
        // Reads the properties, so attach must have run before a jog starts.
        this.verbose = this.properties.getBoolean(PreferenceKeys.LOG_COMMUNICATIONS);

        // A jog already in progress leaves shootThread non-null, so repeated press events return
        // without doing anything.
        if (this.shootThread == null) {
            // Two passes build two Runnables; afterwards previousTask holds the first and nextTask
            // the second.
            for (int i = 0; i < 2; i++) {
                this.previousTask = this.nextTask;
                // Each tick checks stopRequested first, issues a move, sleeps about 100 ms and
                // then queues the other task, so the jog runs as a chain of event-queue tasks
                // instead of a thread.
                this.nextTask = new Runnable() {
                    public void run() {
                        // The stop tick ends the chain by returning without queueing another task.
                        if (stopRequested) {
                            // Halt request from button or keyboard event.

                            // Have to repeat this, sometimes, for it to take
                            stackShotLink.stopRail();
                            // Spins on the event thread until the driver reports no motion, then
                            // sends a second stop.
                            while (railDriver.isMoving()) {
                                Thread.yield();
                            }
                            stackShotLink.stopRail();

                            // Syncing the driver and snapping the bar comes before re-enabling
                            // target updates, so setting the field afterwards moves the bar to
                            // where the rail really is.
                            railDriver.syncPositions();
                            railControl.setAutoAdvance(false);
                            railControl.snapToTarget();
                            allowTargetUpdate = true;
                            targetField.setValue(railDriver.getPosition());
                            // Clearing the marker lets the next press start a new jog.
                            shootThread = null;

                            return;
                        }

                        // Milliseconds since the jog began, turned into seconds.
                        float elapsed = (float) (System.currentTimeMillis() - startTime) * 0.001f;

                        // After 100 seconds no new targets are issued, but ticks keep running
                        // until a stop is requested.
                        if (elapsed < 100) {
                            double speed = maxSpeedField.getDouble();
                            // The target stays one second of maximum speed ahead; for example at
                            // 10 mm with a 2 mm/s maximum, a forward jog targets 12 mm.
                            targetPosition = railDriver.getPosition() + StackShotPanel.this.direction * speed;

                            if (verbose)
                                System.out.println("Fwd/Back moving to new position " + targetPosition);

                            railDriver.moveTo(targetPosition);
                        }

                        try {
                            // The sleep runs on the event thread, so other UI events are handled
                            // only between ticks.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }

                        // The first task finds itself equal to previousTask and queues nextTask,
                        // while the second queues previousTask, so the two alternate.
                        if (this == previousTask)
                            SwingUtilities.invokeLater(nextTask);
                        else
                            SwingUtilities.invokeLater(previousTask);
                    }
                };
            }

            // Set before the first tick is queued, so a second press arriving now is ignored.
            this.shootThread = this.idleThread;
            this.stopRequested = false;
            this.startTime = System.currentTimeMillis();
            this.startPosition = this.railDriver.getPosition();

            // Queues the first tick; from then on the two tasks keep each other going.
            SwingUtilities.invokeLater(this.previousTask);
        }
    }

    /**
     * Shared by the right-arrow and S keys and by a press on the Fwd button.
     */
    void jogFwd() {
        startJog(1);
    }

    /**
     * Only raises the flag; the next jog tick does the actual stopping, and with no jog running
     * the flag stays set until startJog clears it.
     */
    void stopJog() {
        stopRequested = true;
    }

    /**
     * Shared by the left-arrow and A keys and by a press on the Back button.
     */
    void jogBack() {
        startJog(-1);
    }

    /**
     * Pauses only while shooting and not paused; in every other case it resumes, which also
     * restores the "Pause" label.
     */
    void togglePause() {
        if (this.shooting && !paused)
            pause();
        else
            resume();
    }

    /**
     * With no sequence, only the flag and the label change.
     */
    void pause() {
        if (this.shootSequence != null)
            this.shootSequence.setPaused(true);
        paused = true;
        pauseButton.setText("Resume");
    }

    /**
     * Also called at the start of each sequence and by resetShootUi, so a new run never begins
     * paused.
     */
    void resume() {
        if (this.shootSequence != null)
            this.shootSequence.setPaused(false);
        paused = false;
        pauseButton.setText("Pause");
    }

    // -----------------------------------------------------------------------------------------
    //  STANDARD CONSTRUCTION & LAUNCHING ROUTINES FOLLOW.
    //
    // -----------------------------------------------------------------------------------------

    /**
     * Creates a panel and connects to the StackShot controller. Returns null
     * if the connection could not be established.
     */
    public static StackShotPanel create() {
        // The constructor builds only the Common Controls; the tabs are added only after a
        // successful connection.
        StackShotPanel panel = new StackShotPanel();

        // Make sure the StackShot controller is connected

        if (!panel.connect())
            panel = null;
        else
            panel.buildTabs();

        // A null result means the connection failed and the error dialog has already been shown.
        return panel;
    }

    /**
     * Builds the tabbed pane holding the Common Controls, Configuration and
     * Step Sizes tabs.
     */
    void buildTabs() {
        // The panel itself becomes the first tab, so callers display getTabs() rather than the
        // panel.
        this.tabs = new JTabbedPane();
        this.tabs.addTab("Common Controls", this);
        this.tabs.addTab("Configuration", this.buildConfigPanel());
        this.tabs.addTab("Step Sizes", this.buildStepSizesPanel());

        // An action from the logging dialog ends any jog and stops any running sequence.
        LoggingDialog.getInstance().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopRequested = true;
                if (shootSequence != null)
                    shootSequence.stop();
            }
        });
    }

    public JTabbedPane getTabs() {
        return tabs;
    }

    /**
     * Connects to the StackShot controller if not yet connected, and creates
     * the motion controller. Returns true if connected.
     */
    boolean connect() {
        // Safe to call repeatedly: the link and the motion controller are each created once and
        // reused.
        boolean ready = false;

        // The link is created at most once, even if connecting fails.
        if (this.stackShotLink == null) {
            this.stackShotLink = new StackShotRailController();
            // The log setting is read from the main frame's properties because this panel's own
            // properties are not attached yet when create() connects; the panel is also registered
            // as fault listener so onFault runs on controller faults.
            this.stackShotLink.setVerbose(MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceKeys.LOG_COMMUNICATIONS));

            // Callback for stopping the rail on faults

            this.stackShotLink.setFaultListener(this);
        }

        if (!this.connected) {
            // On failure, the message includes the link's last exception text when there is one.
            if (this.stackShotLink.connect()) {
                this.connected = true;
            } else {
                // Communication error on open, so report it and end the session.

                String message = "Could not establish communications with StackShot controller.\n";
                // May be null, in which case only the generic message is shown.
                Throwable error = this.stackShotLink.getLastException();
                if (error != null)
                    message += error.getMessage();

                JOptionPane.showMessageDialog(MainFrame.getInstance(), message, "StackShot Error", JOptionPane.ERROR_MESSAGE);
                // The session is ended after the user dismisses the error dialog, and connected
                // stays false.
                this.stackShotLink.endSession();
                this.connected = false;
            }
        }

        if (this.connected) {
            if (this.railDriver == null) {
                // Created only on a connected link; registering the panel makes the driver call
                // onPositionChanged, and the bar is attached to the same driver.
                this.railDriver = new MotionController(stackShotLink, 0);
                this.railDriver.addListener(this);

                this.railControl.attachController(railDriver);
            }

            ready = true;
        }

        return ready;
    }

    /**
     * Keeps the target field in step with the rail position while target
     * edits are not being applied to the rail.
     */

    public void onPositionChanged() {
        // Only while target updates are blocked (jogs, sequences, suppressed updates) does the
        // field mirror the rail; otherwise the field is the commanded target and is not
        // overwritten.
        if (!this.allowTargetUpdate)
            this.targetField.setValue(this.railDriver.getPosition());
    }

    /**
     * Connects if needed and, on success, sends all rail settings to the
     * controller. Returns true if connected.
     */
    public boolean ensureConnected() {
        boolean ready = false;

        // Settings are pushed only after a successful connection.
        if (this.connect()) {
            pushSettings();
            ready = true;
        }

        return ready;
    }

    /**
     * Sends all the rail settings to the rail controller, then synchronizes
     * the displayed position with the rail's actual position.
     */
    void pushSettings() {
        // Each push method does nothing when its field or link is still null.
        this.pushMaxSpeed();
        this.pushRampTime();
        this.pushMicrosteps();
        this.pushMmPerRotation();
        this.pushBacklash();

        // The bar range and the precision mode come from the current field and property values.
        this.updateRailBar();
        this.updatePrecision();

        // Suppression lets the target field take the rail's position without commanding a move or
        // cascading derived updates.
        this.setSuppressed(true);

        // Read the rail's current position from the controller.

        int pos = (int) this.stackShotLink.readAxisValue(StackShotConstants.CHANNEL_POSITION);
        // The reading is cast to int before it reaches the driver, dropping any fractional part.
        this.railDriver.setPosition(pos);
        this.railControl.onPositionChanged();
        this.railControl.snapToTarget();
        this.targetField.setValue(this.railControl.getPosition());

        this.setSuppressed(false);
    }

    void startShoot() {
        // Marks the run as a stack shot, which enables settings logging and the "Stop Shooting"
        // label.
        pendingAction = ShootSequence.SHOOT_STACK;
        beginSequence();
    }

    /**
     * Acts as a toggle: starts the pending action when idle, and stops the current sequence
     * otherwise.
     */
    void beginSequence() {
        if (!shooting) {
            // pendingAction is only ever assigned a ShootSequence constant, so comparing
            // references with == matches.
            if (pendingAction == ShootSequence.SHOOT_STACK)
                logSettings("At start of sequence");
            this.shooting = true;
            // Clears any pause left over from an earlier run before the new one starts.
            this.resume();
            // Captured so resetShootUi can restore the button's color.
            this.defaultColor = this.shootButton.getForeground();

            // While the sequence runs, the target field mirrors the rail instead of commanding it.
            this.allowTargetUpdate = false;

            setShootLabel("");

            // A new sequence is built only when the previous one has been cleared by its
            // completion handler.
            if (this.shootSequence == null) {
                this.shootSequence = new ShootSequence(railDriver);

                // Handles each state change of the sequence: progress updates unless aborting, and
                // full cleanup once it is no longer running.
                this.shootSequence.addListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent e) {
                        // Progress updates are skipped while stopping, so the display is not moved
                        // by an ending sequence.
                        if (!aborting) {
                            ThreadUtil.invoke(new Runnable() {
                                public void run() {
                                    // Update rail position first, so we at least
                                    // see our actual position.

                                    railControl.setPosition(shootSequence.getTargetPosition());

                                    // Update frame count next, so we know how far
                                    // through the stack we actually got.

                                    int count = shootSequence.getFramesDone();
                                    // The frame count is shown before the status text so that
                                    // progress is visible even if the run ends.
                                    stepCountLabel.setText("# Steps: " + count);

                                    // Status update to label

                                    setShootLabel(shootSequence.getStatus());
                                }
                            });
                        }

                        // Runs for normal completion, failure or a stop alike, since it only
                        // checks that the sequence is no longer running.
                        if (!shootSequence.isRunning()) {
                            // ------ done, crashed, or stopped, so cleanup host rail state -----

                            ThreadUtil.invoke(new Runnable() {
                                public void run() {
                                    // Return buttons to usable state.

                                    resetShootUi();

                                    // Halt the rail, just in case.  Have to repeat this,
                                    // sometimes, for it to take.

                                    stackShotLink.stopRail();
                                    while (railDriver.isMoving()) Thread.yield();
                                    // The stop is sent twice around a wait for motion to end, the
                                    // same pattern as in the jog stop tick.
                                    stackShotLink.stopRail();

                                    // Synchronize target and actual positions

                                    railDriver.syncPositions();
                                    // Driver and bar are synced before target updates resume, so
                                    // later edits start from the real position.
                                    railControl.snapToTarget();
                                    stepCountLabel.setText("# Steps: ");

                                    // Reset state

                                    shootSequence = null;
                                    // Clearing the sequence lets the next beginSequence build a
                                    // fresh one.
                                    allowTargetUpdate = true;

                                    aborting = false;
                                }
                            });
                        }
                    }
                });

                // The timing settings are read once here, so editing them during a run does not
                // affect that run.
                this.shootSequence.setSettleDelay(this.settlingField.getFloat());
                this.shootSequence.setPauseBetween(this.pulseGapField.getFloat());
                this.shootSequence.setShutterTime(this.shutterPulseField.getFloat());
                this.shootSequence.setBurstCount(this.pulsesPerStepField.getInt());
                this.shootSequence.setPauseAfter(this.postPulseField.getFloat());

                this.shootSequence.setPreRunOffset(this.prerunField.getFloat());

                // Start and end come from the Common Controls fields, not from the properties.
                double startPosition = ((Number) this.startField.getValue()).doubleValue();
                this.shootSequence.setStartPosition(startPosition);

                // The sign is dropped here and chosen again below from the start/end order and the
                // field's sign.
                int stepCount = Math.abs(this.stepCountField.getInt()); // Should always be positive
                double stepSize = Math.abs(this.stepSizeField.getDouble());  // Should always be positive

                double endPosition = ((Number) this.endField.getValue()).doubleValue();
                // The end position is passed as given; only the step size sign encodes direction.
                this.shootSequence.setEndPosition(endPosition);

                // An end before the start, or a negative step size, reverses the direction of motion

                if (endPosition < startPosition || this.stepSizeField.getDouble() < 0)
                    stepSize = -stepSize;   // Moving in minus direction, negate step size

                // For example, start 10, end 8 and step 0.1 give a step of -0.1; start 8, end 10
                // with a field value of -0.1 also gives -0.1.
                this.shootSequence.setStepSize(stepSize);
                this.shootSequence.setFrameCount(stepCount);

                String robotScript = this.triggerCommandField.getText();
                // A blank or whitespace-only command leaves the script unset.
                if (robotScript != null && robotScript.trim().length() > 0)
                    this.shootSequence.setRobotScript(robotScript);

                // The sequence runs one of the action constants: shoot stack, go to start, go to
                // end, or fire shutter.
                this.shootSequence.setAction(this.pendingAction);

                this.shootSequence.start();
            }
        } else {
            // Stopping through the toggle raises aborting so no more progress updates are shown;
            // the completion handler clears it again.
            if (shootSequence != null) {
                shootSequence.stop();

                aborting = true;
            }

            // The UI returns to idle at once, without waiting for the sequence to report that it
            // stopped.
            resetShootUi();
        }
    }

    /**
     * Sets the Shoot button label to "Stop Shooting" (or "Stop Action" for
     * actions other than shooting a stack), followed by the given status text.
     */
    void setShootLabel(String what) {
        // The button reads "Stop Shooting" for stacks and "Stop Action" for other actions, with
        // the status text in a smaller second line.
        String prefix = "Shooting";
        if (pendingAction != ShootSequence.SHOOT_STACK)
            prefix = "Action";
        // The HTML label puts the stop text in bold red above the status.
        this.shootButton.setText("<html><center><font color=\"#ff0000\"><b>Stop " + prefix + "</b></font><br><font size=\"2\">" + what + "</i></center></html>");
    }

    /**
     * Restores the regular-looking Shoot button, clears the shooting state and
     * stops the rail.
     */
    void resetShootUi() {
        // Restores the color captured in beginSequence.
        this.shootButton.setForeground(this.defaultColor);
        this.shootButton.setText("Shoot Stack");
        this.shooting = false;
        this.resume();
        // Also stops the rail, so every path back to idle halts motion.
        this.stackShotLink.stopRail();
    }

    /**
     * Adjusts the step count display, as appropriate.
     */
    void updateStepCount() {
        // Skipped while suppressed, so bulk loads do not overwrite the stored count with a derived
        // one.
        if (!this.suppressUpdates) {
            double startPos = ((Number) this.startField.getValue()).doubleValue();
            double endPos = ((Number) this.endField.getValue()).doubleValue();
            double stepSize = this.stepSizeField.getDouble();

            int stepCount = 0;
            // A zero step size leaves the count at 0 instead of dividing by zero.
            if (stepSize != 0.0) {
                // Counts whole steps between start and end; the tiny 1e-11 keeps rounding error
                // from losing a step, so 0.3/0.1 = 2.9999999999999996 becomes 3 rather than 2.
                stepCount = (int) (Math.abs((startPos - endPos) / stepSize) + 1e-11);
            }

            // The count field has no listener, so this update does not cascade.
            this.stepCountField.setValue(stepCount);
        }
    }

    /**
     * Stops a running sequence first, warning the user, then ends the controller session.
     */
    public void onControllerClosed() {
        // Abort any active sequence before ending the session.

        if (this.shooting) {
            // false skips the acknowledge dialog because the warning below is shown instead.
            stopRail(false);
            JOptionPane.showMessageDialog(this, "Closing the StackShot Controller window has aborted the stack and stopped the rail.", "Closing controller aborted stack", JOptionPane.WARNING_MESSAGE);
        }

        // After this, connect() has to reconnect before the rail can be used again.
        this.stackShotLink.endSession();
        this.connected = false;
    }

    /**
     * Returns at once: a new thread passes the stop to ThreadUtil.invoke, so the fault callback
     * never waits for the acknowledge dialog.
     */
    public void onFault() {
        // The stop itself, including its modal dialog, runs through ThreadUtil.invoke from this
        // separate thread.
        new Thread(new Runnable() {
            public void run() {
                ThreadUtil.invoke(new Runnable() {
                    public void run() {
                        stopRail(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Halts everything and then resynchronizes the display; aborting stays set for the whole
     * process so sequence progress updates are ignored meanwhile.
     */
    void stopRail(boolean inOriginalThread) {
        // Tell other threads, in particular the jog threads, that the rail is
        // being stopped, so they should bail out.

        this.aborting = true;

        // Only sets the flag; a running jog's next tick does its own stop and resync.
        this.stopJog();
        // The rail is halted before any dialog, so it stops before the user acknowledges.
        this.stackShotLink.halt();

        if (this.shootSequence != null)
            this.shootSequence.stop();

        if (inOriginalThread) {
            // Modal, so the resync below waits until the user dismisses it.
            JOptionPane.showMessageDialog(this, "The StackShot rail has been stopped.  Please correct the difficulty.", "Acknowledge Stop", JOptionPane.WARNING_MESSAGE);
        }

        // After the abort is reset, the driver, bar and target field are brought back to the
        // actual rail position.
        this.stackShotLink.resetAbort();
        this.railDriver.syncPositions();
        this.railControl.snapToTarget();
        this.targetField.setValue(this.railDriver.getPosition());

        this.aborting = false;
    }

    /**
     * Creates a canned application frame.
     */
    public static void main(String[] args) {
        // Built without connect(), so no tabs exist and stackShotLink is still null when the
        // window closes.
        final StackShotPanel panel = new StackShotPanel();

        // Terminate the application (returning control to the OS) on window
        // close event

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame() {
                    protected void processWindowEvent(WindowEvent e) {
                        // Closing the window ends any controller session and exits the process;
                        // other window events are not passed on.
                        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                            if (panel.stackShotLink != null)
                                panel.onControllerClosed();
                            System.exit(0);
                        }
                    }
                };

                // The panel is then made the content pane, and pack() replaces the size set just
                // before it.
                frame.getContentPane().add(panel);

                frame.setSize(500, 250);
                frame.setContentPane(panel);

                // Sizes the frame to the panel's preferred layout.
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    /**
     * Sends the backlash distance to the motion controller.
     */
    void pushBacklash() {
        // Needs both the field and the driver; before connect or buildConfigPanel, nothing is
        // sent.
        if (this.backlashField != null && this.railDriver != null) {
            double backlash = this.backlashField.getDouble();
            // The backlash distance is passed to railDriver.moveNow.
            this.railDriver.moveNow(backlash);
        }
    }

    /**
     * Uses the stored properties instead of the fields, so it relies on SettingField having stored
     * the new value before calling its listener.
     */
    void updatePrecision() {
        if (this.properties != null) {
            // Both values come from the attached properties; before attach the method does
            // nothing.
            double stepSize = properties.getDouble(PreferenceKeys.STEP_SIZE);
            double precision = properties.getDouble(PreferenceKeys.PRECISION_THRESHOLD);

            // For example, step 0.005 mm with a threshold of 0.01 mm turns the mode on, while step
            // 0.02 turns it off.
            this.railDriver.setShutter(stepSize < precision);
        }
    }

    // -----------------------------------------------------------------------------------------
    //   BUILD TABS
    // -----------------------------------------------------------------------------------------

    /**
     * Creates the Configuration tab panel.
     */
    JPanel buildConfigPanel() {
        // Time-like and distance settings use six decimals; counts use whole numbers.
        final String timeFormat = "#0.000000";
        final String countFormat = "#0";

        // The settings grid has two columns, labels in column 0 and editors in column 1, filled
        // row by row through configConstraints.
        this.configPanel = new JPanel(new GridBagLayout());
        this.configPanel.setBorder(new EmptyBorder(8, 8, 8, 8));

        // Kept as a field so addSetting can continue from the current row.
        this.configConstraints = new GridBagConstraints();
        this.configConstraints.anchor = GridBagConstraints.LINE_START;
        this.configConstraints.fill = GridBagConstraints.HORIZONTAL;
        this.configConstraints.insets = new Insets(2, 0, 0, 0);

        this.configConstraints.weightx = 0;
        this.configConstraints.gridy = 0;
        this.configConstraints.gridx = 0;

        // Section headings take a row of their own in column 0.
        this.configPanel.add(new JLabel("<html><b>Stack Settings</b></html>"), this.configConstraints);

        this.configConstraints.gridy++;

        // The stack timing fields have no listener: edits are kept in the field and read when the
        // next sequence starts.
        this.settlingField = this.addSetting(PreferenceKeys.SETTLING_TIME,
                "Settling time (seconds)  ", timeFormat, null,
                "Number of seconds after movement stops, before triggering the shutter.");

        this.shutterPulseField = this.addSetting(PreferenceKeys.SHUTTER_PULSE_TIME,
                "Shutter pulse time (seconds)  ", timeFormat, null,
                "Number of seconds that the shutter is kept triggered.");

        this.pulsesPerStepField = this.addSetting(PreferenceKeys.PULSES_PER_STEP,
                "Number of shutter pulses per focus step  ", countFormat, null,
                "Typically 1 if mirror lockup is not used, 2 if mirror lockup must be triggered first, followed by the exposure.");

        this.pulseGapField = this.addSetting(PreferenceKeys.PULSE_GAP,
                "Time between shutter pulses (seconds)  ", timeFormat, null,
                "Also serves as the mirror lockup time, if mirror lockup is triggered by the first of two shutter pulses.");

        this.postPulseField = this.addSetting(PreferenceKeys.POST_PULSE,
                "Time after last shutter pulse per focus step (seconds)  ", timeFormat, null,
                "Delay time after the last shutter pulse, for the camera to capture its image.");

        this.configConstraints.gridx = 0;
        this.configPanel.add(new JLabel(" "), this.configConstraints);
        this.configConstraints.gridy++;

        this.configConstraints.gridx = 0;
        this.configPanel.add(new JLabel("<html><b>Device Settings</b></html>"), this.configConstraints);
        this.configConstraints.gridy++;

        // Device settings with listeners are stored on each commit and sent to the rail straight
        // away.
        this.maxSpeedField = this.addSetting(PreferenceKeys.MAX_SPEED,
                "Maximum rail speed (mm/sec) ", timeFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        pushMaxSpeed();
                    }
                }, "Maximum speed to be used by the rail, typically a few mm per second.");

        this.rampTimeField = this.addSetting(PreferenceKeys.RAMP_TIME,
                "Ramp time (sec) ", timeFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        pushRampTime();
                    }
                }, "Number of seconds for the rail to accelerate from stopped to the maximum speed set above.");

        this.mmPerRotationField = this.addSetting(PreferenceKeys.MM_PER_ROTATION,
                "Millimeters per rotation of stepper motor  ", timeFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        pushMmPerRotation();
                    }
                }, "Millimeters of carriage movement per rotation of the stepper motor.  1.5875 for the standard rail.");

        // A change to microsteps updates the link's step scale through pushMicrosteps.
        this.microstepsField = this.addSetting(PreferenceKeys.MICROSTEPS,
                "Microsteps per rotation  ", countFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        pushMicrosteps();
                    }
                }, "The number of microsteps per rotation of the stepper motor.  3200 for the standard rail.");

        this.backlashField = this.addSetting(PreferenceKeys.BACKLASH,
                "Backlash distance (millimeters)  ", timeFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        pushBacklash();
                    }
                }, "Amount of free play in the carriage position, due to slack between the lead screw and the carriage nut.");

        // An empty, non-null listener still makes committed edits get stored in properties at
        // once; the value is read at sequence start.
        this.prerunField = this.addSetting(PreferenceKeys.PRERUN,
                "Prerun distance (millimeters)  ", timeFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                    }
                }, "Back off this much farther before advancing to start shooting a stack.");

        // Recomputes the mode whenever the threshold changes.
        this.precisionField = this.addSetting(PreferenceKeys.PRECISION_THRESHOLD,
                "High precision threshold (millimeters)  ", timeFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        updatePrecision();
                    }
                }, "High precision mode is set whenever the step size is less than this value.");

        // Toggling updates the link's logging and the stored property at once; jogs reread the
        // property when each jog starts.
        this.logCheckBox = new JCheckBox("");
        this.logCheckBox.setToolTipText("For troubleshooting purposes, write all communications with StackShot rail to the console log.");
        this.logCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stackShotLink.setVerbose(logCheckBox.isSelected());
                properties.setBoolean(PreferenceKeys.LOG_COMMUNICATIONS, logCheckBox.isSelected());
            }
        });

        this.configConstraints.gridx = 0;
        JLabel label = new JLabel("Log all communications");
        this.configPanel.add(label, this.configConstraints);
        label.setToolTipText(this.logCheckBox.getToolTipText());

        this.configConstraints.gridx++;
        this.configPanel.add(this.logCheckBox, this.configConstraints);

        // Its text is passed to the sequence as a script only when it is not blank.
        this.triggerCommandField = new JTextField(5);
        this.triggerCommandField.setToolTipText("External command to be issued at same time shutter is triggered.");

        this.configConstraints.gridy++;
        this.configConstraints.gridx = 0;
        label = new JLabel("External trigger command");
        label.setToolTipText(this.triggerCommandField.getToolTipText());
        this.configPanel.add(label, this.configConstraints);

        this.configConstraints.gridx++;
        this.configConstraints.weightx = 1.0;
        this.configPanel.add(this.triggerCommandField, this.configConstraints);

        // Range of the rail position indicator bar

        this.configConstraints.gridy++;
        // Each bound is applied through updateRailBar, which waits until both fields exist.
        this.railLeftField = this.addSetting(PreferenceKeys.RAIL_LEFT,
                "Rail position at left of indicator bar (mm)", timeFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        updateRailBar();
                    }
                }, "Position of the rail shown at left end of indicator bar.  Typically -(rail length).");

        this.railRightField = this.addSetting(PreferenceKeys.RAIL_RIGHT,
                "Rail position at right of indicator bar (mm)", timeFormat, new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent e) {
                        updateRailBar();
                    }
                }, "Position of the rail shown at right end of indicator bar.  Typically +(rail length).");

        // Wrap the settings in a scrollable viewport

        JPanel outer = new JPanel(new BorderLayout());
        // The scroll pane wraps the grid, so long setting lists scroll inside the tab.
        outer.add(new JScrollPane(this.configPanel), BorderLayout.CENTER);
        outer.setPreferredSize(new Dimension(100, 100));
        // configPanel now points to the BorderLayout wrapper, so addSetting has to be called
        // before this line.
        this.configPanel = outer;

        return this.configPanel;
    }

    /**
     * Guards against nulls because the left field's listener can fire before the right field or
     * the bar exists.
     */
    void updateRailBar() {
        if (this.railLeftField != null && this.railRightField != null && this.railControl != null) {
            double left = this.railLeftField.getDouble();
            double right = this.railRightField.getDouble();

            this.railControl.setRange(left, right);
        }
    }

    /**
     * Passes millimetres per motor rotation to the link's distance scale.
     */
    void pushMmPerRotation() {
        if (this.mmPerRotationField != null && this.stackShotLink != null) {
            double mmPerRotation = this.mmPerRotationField.getDouble();
            this.stackShotLink.setDistanceScale(mmPerRotation);
        }
    }

    /**
     * Checks railDriver, but the link is set whenever the driver is, because connect() creates the
     * link first.
     */
    void pushMicrosteps() {
        if (this.microstepsField != null && this.railDriver != null) {
            double microsteps = this.microstepsField.getDouble();
            // The microstep count is sent as a double to the link's step scale.
            this.stackShotLink.setStepScale(microsteps);
        }
    }

    void pushRampTime() {
        if (this.rampTimeField != null && this.stackShotLink != null) {
            double rampTime = this.rampTimeField.getDouble();
            this.stackShotLink.setRampTime(rampTime);
        }
    }

    /**
     * The speed field is in mm/s and is converted to steps through the link's current scale before
     * being sent.
     */
    void pushMaxSpeed() {
        if (this.maxSpeedField != null && this.stackShotLink != null) {
            double speed = this.maxSpeedField.getDouble();

            // distanceToSteps uses whatever scale the link holds at this moment.
            speed = this.stackShotLink.distanceToSteps(speed);
            this.stackShotLink.setMaxSpeed(speed);
        }
    }

    /**
     * Same as the five-argument form with no tooltip.
     */
    SettingField addSetting(String name, String labelText, String fmt, PropertyChangeListener listener) {
        return this.addSetting(name, labelText, fmt, listener, null);
    }

    /**
     * Given a property name and a description of the property, this constructs
     * a standard setting component containing a label for the property and a
     * text field for entering the property, and adds both to the current row
     * of configPanel. If a tip is given, it is used as tooltip for both.<br>
     * <br>
     * After this method returns, configConstraints.gridy has been incremented
     * by one to position the next setting immediately below.
     */
    SettingField addSetting(String name, String labelText, String fmt, PropertyChangeListener listener, String tip) {
        // Built with the given listener, so whether edits are stored at once depends on the
        // caller.
        SettingField sx = new SettingField(name, fmt, listener);

        this.configConstraints.gridx = 0;
        JLabel label = new JLabel(labelText);
        this.configPanel.add(label, this.configConstraints);

        this.configConstraints.gridx++;
        // Initial content, replaced by loadFromProperties once properties are attached.
        sx.setValue(new Double(-10.000100135803223)); // just want something in the box
        this.configPanel.add(sx.getTextField(), this.configConstraints);

        // Moves to the next row for the next setting or heading.
        this.configConstraints.gridy++;

        // Registered so loadFromProperties and saveToProperties cover it.
        this.settingFields.add(sx);

        // Label and field share the tip so hovering over either shows it.
        if (tip != null) {
            label.setToolTipText(tip);
            sx.setToolTip(tip);
        }

        return sx;
    }

    // --------------- PROPERTIES LOGIC -----------------

    /**
     * Reads all persisted configuration settings into the controls, and loads
     * the step sizes file if it is readable.
     */
    public void loadFromProperties() {
        // Every registered field is loaded as a double, including step size, step count and
        // adjustment factor; setValue fires listeners, which attach suppresses.
        for (SettingField sx : this.settingFields) {
            sx.setValue(this.properties.getDouble(sx.getName()));
        }

        // Start and end are persisted separately because they are plain formatted fields, not
        // SettingFields.
        this.startField.setValue(this.properties.getDouble(PreferenceKeys.START_POSITION));
        this.endField.setValue(this.properties.getDouble(PreferenceKeys.END_POSITION));

        this.logCheckBox.setSelected(this.properties.getBoolean(PreferenceKeys.LOG_COMMUNICATIONS));

        this.triggerCommandField.setText(this.properties.getProperty(PreferenceKeys.TRIGGER_COMMAND, ""));

        this.verbose = this.logCheckBox.isSelected();

        // The step table path lives in the main frame's GUI properties, not in this panel's
        // properties.
        String sizesFile = MainFrame.getInstance().getGUIProperties().getProperty(PreferenceKeys.STEP_SIZES_FILE);

        File file = new File(sizesFile);
        // A missing or unreadable file leaves the table unchanged without any message.
        if (file.exists() && file.canRead()) {
            readStepFile(file);
        }

        // Dumps the loaded settings to standard output.
        this.logSettings("StackShot controller on load:");
    }

    /**
     * Writes the properties to standard output under the header, passing the
     * "AcquisitionSequencer." prefix to PropertiesWriter.dump.
     */
    void logSettings(String header) {
        PropertiesWriter pd = new PropertiesWriter(this.properties);

        try {
            // A write failure only prints a stack trace; the caller carries on.
            pd.dump(System.out, header, "AcquisitionSequencer.");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves all persisted configuration settings.
     */
    public void saveToProperties() {
        // Only values that differ as floats are written back.
        for (SettingField sx : this.settingFields) {
            // Compares as floats because SettingField stores floats; for example a field at 0.1
            // matches a stored 0.1f.
            if (this.properties.getFloat(sx.getName()) != sx.getValue().floatValue())
                this.storeFloat(sx.getName(), sx.getValue().floatValue());
        }

        // Stored as floats, matching how SettingField stores its values.
        this.storeFloat(PreferenceKeys.START_POSITION, (float) ((Number) this.startField.getValue()).doubleValue());
        this.storeFloat(PreferenceKeys.END_POSITION, (float) ((Number) this.endField.getValue()).doubleValue());

        this.storeBoolean(PreferenceKeys.LOG_COMMUNICATIONS, this.logCheckBox.isSelected());

        String triggerCommand = this.triggerCommandField.getText();
        this.storeString(PreferenceKeys.TRIGGER_COMMAND, triggerCommand);

        this.logSettings("StackShot controller on store");
    }

    /**
     * Sets float property value for specified key, if different than existing
     * value.
     */
    void storeFloat(String key, float value) {
        // Exact float comparison, so only a real change rewrites the property.
        if (this.properties.getFloat(key) != value)
            this.properties.setFloat(key, value);
    }

    /**
     * Writes only when the stored boolean differs.
     */
    void storeBoolean(String key, boolean value) {
        if (this.properties.getBoolean(key) != value)
            this.properties.setBoolean(key, value);
    }

    void storeString(String key, String value) {
        // An absent key is written only for non-blank text, so "  " is skipped while "cmd" is
        // stored; a present key is overwritten whenever the text differs, including with blank
        // text.
        if ((this.properties.getProperty(key) == null && value != null && !value.trim().equals("")) || (this.properties.getProperty(key) != null && !this.properties.getProperty(key).equals(value)))
            this.properties.setProperty(key, value);
    }

    /**
     * Attaches the given properties and initializes controls from them.
     */
    public void attach(GuiProperties properties) {
        // Must run after create() has built the tabs, since loading touches controls from the
        // Configuration tab.
        this.setSuppressed(true);

        this.properties = properties;

        // All field setValue calls in the load fire listeners that stay quiet under suppression.
        this.loadFromProperties();

        // From here on, target edits move the rail and field edits store and cascade.
        this.setSuppressed(false);
    }

    // ----------------- CONFIGURE STEPSIZES ----------------

    boolean showAll = false;

    /**
     * Builds the step size table with search, row editing, an adjustment factor, and load and save
     * buttons.
     */
    JPanel buildStepSizesPanel() {
        // ----- set up GUI components for panel -----

        this.stepSizesPanel = new JPanel(new BorderLayout());

        this.tablePanel = new JPanel(new BorderLayout());
        this.searchPanel = new JPanel();
        this.searchField = new JTextField(25);
        this.searchField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                searchSteps();
            }
        });
        this.searchField.setToolTipText("Any string to be found within the Description fields");
        this.searchPanel.add(this.searchField);
        JButton searchButton = new JButton("Search");
        searchButton.setToolTipText("Search contents of the Description fields");
        searchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                searchSteps();
            }
        });
        this.searchPanel.add(searchButton);
        this.tablePanel.add(this.searchPanel, BorderLayout.NORTH);

        this.columnNames = new Vector();
        this.columnNames.add("Description");
        this.columnNames.add("Step Size");
        this.rows = new Vector();
        // The Vector constructor gives the table a DefaultTableModel, which the row methods below
        // cast to.
        this.stepTable = new JTable(this.rows, this.columnNames);
        this.stepTable.setRowHeight((int) (1.4 * MainFrame.getInstance().getFontSize()));
        // Both row and column selection changes refresh the button enabled states.
        this.stepTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateTableButtons();
            }
        });
        // Column selection changes get the same refresh as row selection changes.
        this.stepTable.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateTableButtons();
            }
        });
        this.tableScroll = new JScrollPane(this.stepTable);
        // A small preferred viewport lets the scroll pane, not the table, take the tab's space.
        this.stepTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
        this.tablePanel.add(this.tableScroll, BorderLayout.CENTER);

        this.tableButtons = new JPanel();
        // up button
        this.upButton = new JButton("Up");
        this.upButton.setToolTipText("Moves selected row(s) up by one row.");
        this.upButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveRowUp();
            }
        });
        this.tableButtons.add(this.upButton);
        // down button
        this.downButton = new JButton("Down");
        this.downButton.setToolTipText("Moves selected row(s) down by one row.");
        this.downButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                moveRowDown();
            }
        });
        this.tableButtons.add(this.downButton);
        // delete button
        this.deleteButton = new JButton("Delete");
        this.deleteButton.setToolTipText("Deletes selected row(s).");
        this.deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteRows();
            }
        });
        this.tableButtons.add(this.deleteButton);
        // add button
        this.addButton = new JButton("Add");
        this.addButton.setToolTipText("Adds blank row(s) following the current selection.");
        this.addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                addRows();
            }
        });
        this.tableButtons.add(this.addButton);
        // add table button panel below the table
        this.tablePanel.add(this.tableButtons, BorderLayout.SOUTH);

        // An empty titled border gives the table area a frame.
        this.tablePanel.setBorder(BorderFactory.createTitledBorder(""));
        this.stepSizesPanel.add(this.tablePanel, BorderLayout.CENTER);
        this.lowerPanel = new JPanel();
        this.lowerPanel.setLayout(new BoxLayout(this.lowerPanel, BoxLayout.PAGE_AXIS));
        this.factorPanel = new JPanel();
        this.factorPanel.add(new JLabel("Adjustment Factor"));
        // Registered in settingFields so it is loaded and saved like the other settings.
        this.adjustmentFactor = new SettingField(PreferenceKeys.ADJUSTMENT_FACTOR, "0.000", null);
        this.adjustmentFactor.setToolTip("<html>This value is multiplied by the value from " +
                "selected row of table, to determine the step size.</html>");
        this.adjustmentFactor.setValue(new Double(0.0));
        // Its initial value of 0.0 is replaced by the stored value on load.
        this.settingFields.add(this.adjustmentFactor);
        this.factorPanel.add(this.adjustmentFactor.field);
        this.lowerPanel.add(this.factorPanel);
        this.selectPanel = new JPanel();
        this.useSelectedButton = new JButton("   Use Selected Step Size   ");
        this.useSelectedButton.setToolTipText("<html>Sets the step size on Common Controls " +
                "tab to be the selected row multiplied by the Adjustment Factor.</html>");
        this.useSelectedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                useSelectedStep();
            }
        });
        this.selectPanel.add(this.useSelectedButton);
        this.showAllCheck = new JCheckBox("Show all controls");
        this.showAllCheck.setToolTipText("Toggles visibility of advanced controls" +
                " for maintaining and updating the table.");
        // Starts hidden as showAll is false; toggleAdvanced applies that state at the end of the
        // build.
        this.showAllCheck.setSelected(this.showAll);
        this.showAllCheck.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                toggleAdvanced();
            }
        });
        this.selectPanel.add(this.showAllCheck);
        this.lowerPanel.add(this.selectPanel);
        this.fileButtonsPanel = new JPanel();
        this.loadButton = new JButton("Load...");
        this.loadButton.setToolTipText("Loads table of step sizes from an external file.");
        this.loadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                loadStepSizes();
            }
        });
        this.fileButtonsPanel.add(this.loadButton);
        this.saveButton = new JButton("Save...");
        this.saveButton.setToolTipText("Saves table of step sizes to an external file.");
        this.saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveStepSizes();
            }
        });
        this.fileButtonsPanel.add(this.saveButton);
        this.lowerPanel.add(this.fileButtonsPanel);
        this.stepSizesPanel.add(this.lowerPanel, BorderLayout.SOUTH);
        // Hides the file and row-editing buttons to match the unchecked box.
        this.toggleAdvanced();
        this.updateTableButtons();

        return this.stepSizesPanel;
    }

    /**
     * Scrolls the table so the given row is visible.
     */
    void scrollToRow(int rowIndex) {
        JViewport viewport = (JViewport) this.stepTable.getParent();
        // The cell rectangle is in table coordinates, and scrollRectToVisible on a JViewport
        // expects viewport coordinates, hence the shift by the view position.
        Rectangle rect = this.stepTable.getCellRect(rowIndex, 0, true);
        Point pos = viewport.getViewPosition();
        // For example, a row at y=400 with the view scrolled to y=300 becomes y=100 relative to
        // the viewport.
        rect.setLocation(rect.x - pos.x, rect.y - pos.y);
        viewport.scrollRectToVisible(rect);
    }

    /**
     * Use Selected needs exactly one row; Up needs the first selected row below the top.
     */
    void updateTableButtons() {
        int[] rowsSelected = this.stepTable.getSelectedRows();
        // enable buttons according to the selection
        this.useSelectedButton.setEnabled(rowsSelected.length == 1);
        // Up is disabled when row 0 is selected, because moveRowUp moves the whole selection up
        // together.
        this.upButton.setEnabled(rowsSelected.length >= 1 && rowsSelected[0] > 0);
        // Down stays enabled at the last row because moveRowDown appends a blank row to make room.
        this.downButton.setEnabled(rowsSelected.length >= 1);
        this.addButton.setEnabled(true);
        this.deleteButton.setEnabled(rowsSelected.length >= 1);
    }

    /**
     * Searches the description column forward from the row after the selection, wrapping to the
     * top.
     */
    void searchSteps() {
        String key = this.searchField.getText();
        int startRow = this.stepTable.getSelectedRow();
        int foundRow = -1;
        // check downward for match
        int currentRow = startRow;
        // For example, with 5 rows and row 2 selected, rows 3 and 4 are checked first, then 0, 1
        // and 2.
        while (foundRow < 0 && currentRow < this.stepTable.getRowCount() - 1) {
            currentRow++;
            String cellValue = (String) this.stepTable.getValueAt(currentRow, 0);
            if (this.matchesDescription(cellValue, key)) {
                foundRow = currentRow;
            }
        }
        // check from beginning if need be
        currentRow = -1;
        // With no selection, startRow is -1, so the first loop has scanned every row and this one
        // does not run.
        while (foundRow < 0 && currentRow < startRow) {
            currentRow++;
            String cellValue = (String) this.stepTable.getValueAt(currentRow, 0);
            if (this.matchesDescription(cellValue, key)) {
                foundRow = currentRow;
            }
        }
        // A beep marks a search whose only match is the row already selected; that row is
        // reselected.
        if (foundRow == startRow) {
            Toolkit.getDefaultToolkit().beep();
        }
        if (foundRow != -1) {
            this.stepTable.getSelectionModel().clearSelection();
            this.stepTable.getSelectionModel().addSelectionInterval(foundRow, foundRow);
            this.scrollToRow(foundRow);
        } else {
            JOptionPane.showMessageDialog(this, "Step size description not found:" + key,
                    "Step size search failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A description matches when it contains every space-separated word of the search, ignoring
     * case; for example "5x macro" matches "Macro lens 5X".
     */
    boolean matchesDescription(String description, String searchString) {
        description=description.toLowerCase();
        // Words are matched as substrings, so "mac" matches "Macro".
        String[] words = searchString.toLowerCase().split(" ");
        boolean allMatch=true;
        for (String word:words) {
            if (!description.contains(word)) {
                allMatch=false;
            }
        }
        return allMatch;
    }

    /**
     * Moves each selected row up one place and keeps those rows selected.
     */
    void moveRowUp() {
        int[] selectedRows = this.stepTable.getSelectedRows();
        DefaultTableModel tableModel = (DefaultTableModel) this.stepTable.getModel();
        // The Up button is disabled unless rows are selected and the first is below row 0.
        if ((selectedRows != null) && (selectedRows[0] > 0)) {
            // Ascending order keeps a block together: with rows 2 and 3 selected, 2 moves to 1 and
            // then 3 moves to 2.
            for (int i = 0; i < selectedRows.length; i++) {
                int index = selectedRows[i];
                selectedRows[i]--;
                Vector row = (Vector) (tableModel.getDataVector().elementAt(index));
                tableModel.removeRow(index);
                tableModel.insertRow(index - 1, row);
            }
            // reselect
            this.stepTable.getSelectionModel().clearSelection();
            for (int i = 0; i < selectedRows.length; i++) {
                this.stepTable.getSelectionModel().addSelectionInterval(selectedRows[i], selectedRows[i]);
            }
        }
        this.updateTableButtons();
    }

    /**
     * Moves each selected row down one place and keeps those rows selected.
     */
    void moveRowDown() {
        int[] selectedRows = this.stepTable.getSelectedRows();
        DefaultTableModel tableModel = (DefaultTableModel) this.stepTable.getModel();
        // When the selection reaches the last row, a blank row is appended first so there is room
        // to move.
        if (selectedRows[selectedRows.length - 1] == this.stepTable.getRowCount() - 1) {
            this.insertBlankRow(this.stepTable.getRowCount());
        }
        if ((selectedRows != null) && (selectedRows[selectedRows.length - 1] < tableModel.getRowCount() - 1)) {
            // Descending order keeps a block together: rows 3 and 4 of a 5-row table move to 4 and
            // 5 once the blank row 5 exists.
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                int index = selectedRows[i];
                selectedRows[i]++;
                Vector row = (Vector) (tableModel.getDataVector().elementAt(index));
                tableModel.removeRow(index);
                tableModel.insertRow(index + 1, row);
            }
            // reselect
            this.stepTable.getSelectionModel().clearSelection();
            for (int i = 0; i < selectedRows.length; i++) {
                this.stepTable.getSelectionModel().addSelectionInterval(selectedRows[i], selectedRows[i]);
            }
        }
        this.updateTableButtons();
    }

    /**
     * Requires at least one selected row, which the Delete button's enabled state ensures.
     */
    void deleteRows() {
        int[] selectedRows = this.stepTable.getSelectedRows();
        DefaultTableModel tableModel = (DefaultTableModel) this.stepTable.getModel();
        // Removing from the highest index down keeps the lower indices valid.
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            tableModel.removeRow(selectedRows[i]);
        }
        // Selects the row that moved into the first deleted row's place, or the new last row if
        // the deletion reached the end.
        int selectRow = selectedRows[0];
        if (selectRow >= this.stepTable.getRowCount()) {
            selectRow = this.stepTable.getRowCount() - 1;
        }
        this.stepTable.getSelectionModel().clearSelection();
        this.stepTable.getSelectionModel().addSelectionInterval(selectRow, selectRow);
    }

    /**
     * Inserts as many blank rows as are selected, all after the last selected row; with no
     * selection one row is appended at the end.
     */
    void addRows() {
        int[] selectedRows = this.stepTable.getSelectedRows();
        // With no selection the insert point falls just after the current last row.
        if (selectedRows.length == 0) {
            selectedRows = new int[1];
            selectedRows[0] = this.stepTable.getRowCount() - 1;
        }
        // Each pass inserts at the same index, so with rows 1 and 2 selected, two blanks end up at
        // 3 and 4, and row 3 is selected.
        for (int i = 0; i < selectedRows.length; i++) {
            int index = selectedRows[selectedRows.length - 1] + 1;
            this.insertBlankRow(index);
        }
        // highlight the first added row
        this.stepTable.getSelectionModel().clearSelection();
        this.stepTable.getSelectionModel().addSelectionInterval(selectedRows[selectedRows.length - 1] + 1, selectedRows[selectedRows.length - 1] + 1);
    }

    /**
     * Blank rows hold empty strings, so the casts to String in the search and the toString calls
     * on save still work.
     */
    void insertBlankRow(int index) {
        DefaultTableModel tableModel = (DefaultTableModel) this.stepTable.getModel();
        Vector row = new Vector();
        row.add("");
        row.add("");
        tableModel.insertRow(index, row);
    }

    /**
     * The chooser reopens until a readable file is read or the user cancels.
     */
    void loadStepSizes() {
        boolean done = false;
        File file = null;
        String loadPath = MainFrame.getInstance().getGUIProperties().getProperty(PreferenceKeys.STEP_SIZES_FILE);
        FileChooserDialog fileChooser = new FileChooserDialog(loadPath);
        fileChooser.setSelectedFile(new File(loadPath));

        while (!done) {

            // Any result other than approval cancels the load with no change.
            int fileApproved = fileChooser.showOpenDialog((Component) this);
            if (fileApproved != FileChooserDialog.APPROVE_OPTION)
                return;
            file = fileChooser.getSelectedFile();

            if (file != null) {
                try {
                    // getCanonicalPath throws IOException for paths that cannot be resolved, which
                    // is reported as an illegal name.
                    if (file.getCanonicalPath() != null) {
                        if (file.exists() && file.canRead()) {
                            // readStepFile shows its own dialog if reading fails; the loop ends
                            // either way.
                            readStepFile(file);
                            done = true;
                        } else {
                            JOptionPane.showMessageDialog(this, "Step sizes file does not exist or is not readable: \n" +
                                    file, "Step sizes file is not readable", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(this, "Illegal file name or directory path: \n" + file.getPath(),
                            "Illegal file name or directory path", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * The chooser reopens until the write succeeds or the user cancels.
     */
    void saveStepSizes() {
        boolean done = false;
        File file = null;
        String loadPath = MainFrame.getInstance().getGUIProperties().getProperty(PreferenceKeys.STEP_SIZES_FILE);

        FileChooserDialog fileChooser = new FileChooserDialog(loadPath);
        fileChooser.setSelectedFile(new File(loadPath));

        while (!done) {

            int fileApproved = fileChooser.showSaveDialog(this);
            if (fileApproved != FileChooserDialog.APPROVE_OPTION)
                return;
            file = fileChooser.getSelectedFile();

            if (file != null) {
                try {
                    if (file.getCanonicalPath() != null) {
                        // Writes only to an existing writable file, or to a new file whose parent
                        // directory is writable.
                        if ((file.exists() && file.canWrite()) ||
                                ((!file.exists() && file.getParentFile().canWrite()))) {
                            // writeStepFile reports its own errors; a failed write returns false
                            // and shows the chooser again.
                            done = writeStepFile(file);
                            if (done)
                                JOptionPane.showMessageDialog(this, "Step sizes successfully written to: \n" +
                                    file, "Step sizes file successfully written", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            JOptionPane.showMessageDialog(this, "Step sizes file is not writable: \n" +
                                    file, "Step sizes file is not writable", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(this, "Illegal file name or directory path: \n" + file.getPath(),
                            "Illegal file name or directory path", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Builds a row with the size turned into text by Double.toString, so 0.05 becomes "0.05".
     */
    Vector makeStepRow(String comment, double size) {
        Vector row = new Vector();
        String sizeString = (new Double(size)).toString();
        row.add(comment);
        row.add(sizeString);
        return row;
    }

    /**
     * The row-editing and file buttons are shown only while "Show all controls" is checked.
     */
    void toggleAdvanced() {
        boolean advanced = this.showAllCheck.isSelected();
        this.fileButtonsPanel.setVisible(advanced);
        this.tableButtons.setVisible(advanced);
    }

    /**
     * Sets the main step size to the selected table value times the adjustment factor and switches
     * to the Common Controls tab.
     */
    void useSelectedStep() {
        // Parses in the default locale, matching readStepFile, which turns loaded sizes into
        // locale format.
        NumberFormat format = NumberFormat.getInstance();
        int row = this.stepTable.getSelectedRow();
        if (row >= 0) {
            String stepString = this.stepTable.getModel().getValueAt(row, 1).toString();
            try {
                // For example "0.05" with factor 2 gives 0.1; NumberFormat.parse reads a leading
                // number, so "0.05mm" also gives 0.05.
                double selectedSize = format.parse(stepString).doubleValue();
                selectedSize *= this.adjustmentFactor.getDouble();
                this.stepSizeField.setValue(new Double(selectedSize));
                // Setting the step size field fires its listener, which stores the value and
                // recomputes the step count and precision mode.
                this.tabs.setSelectedIndex(0);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this,
                        "Invalid stepsize: " + stepString,
                        "Invalid step size", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes one line per row as description, tab, step size, and returns true only if the stream
     * reports no error.
     */
    boolean writeStepFile(File stepFile) {
        NumberFormat inputFormat = NumberFormat.getInstance();
        NumberFormat stdFormat = NumberFormat.getInstance(Locale.US);
        try {
            PrintStream stream = new PrintStream(stepFile);
            TableModel model = this.stepTable.getModel();
            for (int i = 0; i < model.getRowCount(); i++) {
                String comment = model.getValueAt(i, 0).toString();
                // Tabs are turned into spaces because the tab character separates the two columns
                // when the file is read back.
                comment = comment.replaceAll("\t", " ");
                // validate and reformat stepsize number to be US standard
                String stepString = model.getValueAt(i, 1).toString();
                try {
                    // Sizes are parsed in the default locale and written in US format, so "0,05"
                    // in a comma locale becomes "0.05"; text that does not parse is written
                    // unchanged.
                    double stepVal = inputFormat.parse(stepString).doubleValue();
                    stepString = stdFormat.format(stepVal);
                } catch (Exception e) {

                }
                stream.println(comment + "\t" + stepString);
            }
            stream.close();
            // PrintStream does not throw on write errors, so checkError after close is how a
            // failed write is detected.
            if (stream.checkError())
                throw new IOException("Error writing file");
            return true;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    "Problem saving step sizes:\n   File " + stepFile.getPath() + "\n" + e.getMessage(),
                    "Problem saving step sizes", JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Replaces the whole table with the file's rows; on success the file's path becomes the stored
     * step sizes path.
     */
    void readStepFile(File stepFile) {
        NumberFormat format = NumberFormat.getInstance();
        String thisLine = null;
        int currentLine = 0;
        BufferedReader istr = null;
        try {
            Vector newRows = new Vector();
            istr = new BufferedReader(new FileReader(stepFile));
            while ((thisLine = istr.readLine()) != null) {
                currentLine++;
                // Everything before the first tab is the description and the next segment is the
                // size; a line without a tab gets an empty size.
                String[] segments = thisLine.split("\t");
                String comment = "";
                String stepString = "";
                if (segments.length >= 1) {
                    comment = segments[0];
                }
                if (segments.length >= 2) {
                    stepString = segments[1];
                    // reformat step size to locale format
                    try {
                        // File sizes are in plain decimal form and are reformatted to the default
                        // locale for display, so "0.05" shows as "0,05" in a comma locale;
                        // unparseable text stays as read.
                        double stepVal = Double.parseDouble(stepString);
                        stepString = format.format(stepVal);
                    } catch (Exception e) {

                    }
                }
                Vector r = new Vector();
                r.add(comment);
                r.add(stepString);
                newRows.add(r);
            }
            DefaultTableModel tableModel = (DefaultTableModel) this.stepTable.getModel();
            // setDataVector swaps in all rows at once; because the table rebuilds its columns, the
            // widths are set again just after.
            tableModel.setDataVector(newRows, this.columnNames);
            this.rows = newRows;
            // Description gets more width than step size.
            this.stepTable.getColumnModel().getColumn(0).setPreferredWidth(100);
            this.stepTable.getColumnModel().getColumn(1).setPreferredWidth(30);
            this.updateTableButtons();
            istr.close();
            // Recorded only after a successful read, so a failed load keeps the previous path.
            MainFrame.getInstance().getGUIProperties().setProperty(PreferenceKeys.STEP_SIZES_FILE, stepFile.getPath());
        } catch (Exception e) {
            String message = "Problem loading step sizes:\n   File " + stepFile.getPath() + "\n" + e.getMessage();
            if (thisLine != null) {
                // The message names the last line read, to help locate the problem in the file.
                message += "After line #" + currentLine + ": " + thisLine;
            }
            JOptionPane.showMessageDialog(this, message, "Problem loading step sizes", JOptionPane.ERROR_MESSAGE);
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // -------------- END STEPSIZES PANEL DATA ------------
}
