/*
 * Drives a StackShot focusing rail through a StackShotRailController and a MotorController, and
 * builds three tabs: the rail controls themselves, a configuration form, and an editable table of
 * named step sizes. Buttons, key bindings, the focus dials and the position bar all end up
 * changing the position field or the bar value, and that value is sent to the motor as a move.
 * Jogging instead runs a pair of tasks on the event thread that resubmit each other until stopJog
 * sets a flag. Shooting a stack, going to Start or End, and firing the shutter are handed to a
 * ShootSequence, whose progress events update the bar, the status text and the time estimate.
 * Numeric inputs are NumericFields that write each change into the shared GuiProperties, and the
 * estimate, precision mode and step count read their values back from there. Use create() to
 * connect and build the tabs, then setSettings; the updating and userChangesEnabled flags keep
 * changes made by the code from being treated as user moves.
 */
package com.quarebex.stacker.gui.stackshot;

import com.quarebex.stacker.gui.FileChooserDialog;
import com.quarebex.stacker.gui.LoggingDialog;
import com.quarebex.stacker.gui.MainFrame;
import com.quarebex.stacker.gui.PreferenceDefaults;
import com.quarebex.stackshotcontroller.MotorController;
import com.quarebex.stackshotcontroller.ShootSequence;
import com.quarebex.stackshotcontroller.StackShotConstants;
import com.quarebex.stackshotcontroller.StackShotRailController;
import com.quarebex.util.GuiProperties;
import com.quarebex.util.PropertiesWriter;
import com.quarebex.util.ThreadUtil;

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
import javax.swing.JComponent;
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
 * Control panel for a StackShot rail: jogging and stepping the rail, marking
 * the Start and End of a stack, shooting the stack, and maintaining the rail
 * configuration and a table of step sizes.
 * <p/>
 * The "Zero" button labels the current rail position as being "0.0".
 */
public class StackShotPanel extends JPanel
                            implements MotorController.PositionListener,
                                       StackShotRailController.FaultListener
{
    /**
     * Refers to this panel from inside anonymous classes, where this would mean the inner object;
     * the deferred sizing task in the constructor uses it.
     */
    StackShotPanel selfPanel;

    /**
     * Graphical rail position; its change events become moveTo calls, and it is tied to the motor
     * by attachController in connect.
     */
    RailPositionPanel positionBar;
    FocusDials dials;

    /**
     * Created once in connect and kept across reconnects; it is also the source of the fault
     * callbacks routed to onFault.
     */
    StackShotRailController controller;
    /**
     * Axis-0 motor wrapper, created only after the first successful connection and then reused;
     * the panel registers itself as its position listener.
     */
    MotorController railMover;

    JFormattedTextField positionField;
    JButton backStepButton;
    JButton fwdStepButton;

    JFormattedTextField startField;
    JFormattedTextField endField;
    NumericField stepSizeField;
    NumericField stepCountField;
    JLabel stepsLabel;
    JButton shootButton;
    JButton panicButton;
    JButton pauseButton;
    JLabel statusLabel;

    /**
     * True from the start branch of toggleRun until resetRunUi; togglePause and closeController
     * decide their behaviour from it.
     */
    boolean running;
    boolean paused;
    java.awt.Color defaultButtonColor;

    /**
     * While true, NumericField listeners skip writing settings and updateStepCount returns at
     * once; change it only through setUpdating so userChangesEnabled stays its inverse.
     */
    boolean updating;

    /**
     * Numeric entry box whose value is stored in the settings under its name.
     */
    class NumericField
    {
        JFormattedTextField field;
        java.text.NumberFormat format;
        String name;
        PropertyChangeListener listener;

        /**
         * Builds a formatted field from the decimal pattern. On each value change not made while
         * updating, it stores the value as a float under name in the settings, echoes it to the
         * console, then calls the optional extra listener. The store comes first, so extra
         * listeners that read settings, such as updateEstimate and updateDirection, already see
         * the new value.
         */
        NumericField(String name,
                     String decimalPattern,
                     PropertyChangeListener listener)
        {
            this.name = name;
            format = new java.text.DecimalFormat(decimalPattern);

            field = new JFormattedTextField(format);
            this.listener = listener;

            field.addPropertyChangeListener("value", new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent ev)
                {
                    if (updating)
                        return;

                    // Before setSettings has run, settings is null, so a change stays only in the
                    // field and is not stored.
                    if (settings != null && field != null)
                    {
                        settings.setFloat(StackShotPanel.NumericField.this.name, ((Number)field.getValue()).floatValue());
                        System.out.println(StackShotPanel.NumericField.this.name + "=" + settings.getFloat(StackShotPanel.NumericField.this.name));
                    }

                    if (StackShotPanel.NumericField.this.listener != null)
                        StackShotPanel.NumericField.this.listener.propertyChange(ev);
                }
            });
        }

        JTextField getField()
        {
            return field;
        }

        /**
         * An empty field yields 0 rather than null, so getInt, getFloat and getDouble do not fail
         * on a blank entry; a field holding 3.7 gives getInt 3 by truncation.
         */
        Number getValue()
        {
            Number v = (Number)field.getValue();

            if (v == null)
                v = new Double(0);

            return v;
        }

        int getInt()
        {
            return (int)getValue().intValue();
        }

        float getFloat()
        {
            return (float)getValue().floatValue();
        }

        double getDouble()
        {
            return (double)getValue().doubleValue();
        }

        void setValue(Object value)
        {
            field.setValue(value);
        }

        String getName()
        {
            return name;
        }

        void setTooltip(String t)
        {
            field.setToolTipText(t);
        }
    }

    /**
     * Set only by a successful controller.connect and cleared on failure or by closeController;
     * connect skips reconnecting while it is true.
     */
    boolean connected = false;

    // Prevents user from changing stuff temporarily.
    boolean userChangesEnabled = true;

    // Prevents events from triggering other events.
    boolean suppressEvents = false;

    GuiProperties settings;

    // Configuration tab.
    JTabbedPane tabs;
    JPanel configPanel;
    java.awt.GridBagConstraints configConstraints;
    Vector<NumericField> numericFields = new Vector<NumericField>();// All numeric fields backed by settings.
    NumericField settlingTime;
    NumericField pulseTime;
    NumericField pulseGap;
    NumericField postPulseDelay;
    NumericField pulsesPerStep;
    NumericField maxSpeed;
    NumericField rampTime;
    NumericField mmPerRotation;
    NumericField microsteps;
    NumericField backlash;
    NumericField prerunDistance;
    NumericField precisionThreshold;
    JCheckBox logCheckBox;
    JCheckBox keepParamsCheckBox;
    JTextField externalCommandField;
    NumericField leftPosition;
    NumericField rightPosition;
    JCheckBox swapCheckBox;

    ShootSequence sequence;
    String pendingCommand;

    double[] dialScale; ///< Proportional displacement (mm) per full rotation.

    /**
     * Number of steps already completed in a long operation; 0 when
     * starting afresh.
     */
    int completedSteps;

    Thread worker; ///< Non-null while a jog is in progress.
    volatile boolean stopRequested; ///< Set by another thread to abort loop after rail comes to a stop.

    /** Start time when most recent long operation began, before first move. */
    long startTime;

    /** Start position where most recent long operation began. */
    double startPosition;

    /** Target position of most recent long operation. */
    double targetPosition;

    int moveSteps; ///< Direction of the current jog (+1 or -1).

    /**
     * Motor callback. While user changes are disabled (jogging, running a sequence, zeroing,
     * initialising), the position field mirrors the motor, and the field's own listener leaves the
     * bar alone because the same flag is false. While the user has control, the field keeps what
     * was typed.
     */
    @Override
    public void onPositionChanged()
    {
        if (!userChangesEnabled)
            positionField.setValue(railMover.getPosition());
    }

    /**
     * Constructs a new panel but doesn't make connection to MotorController and controller.
     */
    private StackShotPanel()
    {
        super(new java.awt.GridBagLayout());

        selfPanel = this;

        // Holds off settings writes and user-driven moves while the widgets are built and given
        // initial values; it is released near the end of the constructor.
        setUpdating(true);

        // The last KeyStroke argument selects key press (false) or key release (true).
        int cond = JComponent.WHEN_IN_FOCUSED_WINDOW;
        KeyStroke shift;

        // Bindings use WHEN_IN_FOCUSED_WINDOW, so the keys work whichever child of the window has
        // focus. A Space press calls panicStop; the release is bound to an action that does
        // nothing.
        shift = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false);
        getInputMap(cond).put(shift, "PRESS"); // Space bar is a panic stop.
        getActionMap().put("PRESS", new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
                panicStop(true);
            }
        });

        shift = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true);
        getInputMap(cond).put(shift, "RELEASE");
        getActionMap().put("RELEASE", new AbstractAction()
        {
            public void actionPerformed(ActionEvent ae)
            {
            }
        });

        addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
            }
        });

        // A press of Right arrow or S starts a forward jog and the release stops it. Keyboard
        // auto-repeat sends further presses, which startJog absorbs because a jog loop already
        // exists.
        int[] keysFwd = { KeyEvent.VK_RIGHT, KeyEvent.VK_S };
	{
            for (int key : keysFwd)
            {
                shift = KeyStroke.getKeyStroke(key, 0, false);
                getInputMap(cond).put(shift, "FWD");
            }
            getActionMap().put("FWD", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    jogFwd();
                }
            });

            for (int key : keysFwd)
            {
                shift = KeyStroke.getKeyStroke(key, 0, true);
                getInputMap(cond).put(shift, "FWDrelease");
            }
            getActionMap().put("FWDrelease", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    stopJog();
                }
            });
        }

        // The same press-to-jog and release-to-stop pattern for Left arrow and A, moving backward.
        int[] keysBack = { KeyEvent.VK_LEFT, KeyEvent.VK_A };
	{
            for (int key : keysBack)
            {
                shift = KeyStroke.getKeyStroke(key, 0, false);
                getInputMap(cond).put(shift, "BACK");
            }
            getActionMap().put("BACK", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    jogBack();
                }
            });

            for (int key : keysBack)
            {
                shift = KeyStroke.getKeyStroke(key, 0, true);
                getInputMap(cond).put(shift, "BACKrelease");
            }
            getActionMap().put("BACKrelease", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    stopJog();
                }
            });
        }

        // F marks End and D marks Start, each from the current position field value, as the Set
        // End and Set Start buttons do.
        int[] keysEnd = { KeyEvent.VK_F };
	{
            for (int key : keysEnd)
            {
                shift = KeyStroke.getKeyStroke(key, 0, false);
                getInputMap(cond).put(shift, "SetEnd");
            }
            getActionMap().put("SetEnd", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    markEnd();
                }
            });
        }

        int[] keysStart = { KeyEvent.VK_D };
	{
            for (int key : keysStart)
            {
                shift = KeyStroke.getKeyStroke(key, 0, false);
                getInputMap(cond).put(shift, "SetStart");
            }
            getActionMap().put("SetStart", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    markStart();
                }
            });
        }

        int[] keysBackStep = { KeyEvent.VK_J };
	{
            // J and K act through the step buttons with doClick(0), so they run the same action
            // listeners as a mouse click, with no pressed-look delay.
            for (int key : keysBackStep)
            {
                shift = KeyStroke.getKeyStroke(key, 0);
                getInputMap(cond).put(shift, "BackStep");
            }
            getActionMap().put("BackStep", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    System.out.println("----------- Back Step ----------");
                    backStepButton.doClick(0);
                }
            });
        }

        int[] keysFwdStep = { KeyEvent.VK_K };
	{
            for (int key : keysFwdStep)
            {
                shift = KeyStroke.getKeyStroke(key, 0);
                getInputMap(cond).put(shift, "FwdStep");
            }
            getActionMap().put("FwdStep", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    System.out.println("----------- Fwd Step ----------");
                    fwdStepButton.doClick(0);
                }
            });
        }

        int[] keysShoot = { KeyEvent.VK_X };
	{
            for (int key : keysShoot)
            {
                shift = KeyStroke.getKeyStroke(key, 0);
                getInputMap(cond).put(shift, "Shoot");
            }
            getActionMap().put("Shoot", new AbstractAction()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    System.out.println("----------- Shoot ----------, ae = " + ae);
                    // Only starts a stack; does not stop one that is running.
                    if (sequence == null || !sequence.isRunning())
                        shootButton.doClick(0);
                }
            });
        }

        // **** LAYOUT PANEL ****
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
        // All main controls share one GridBagConstraints. Each section sets gridx, gridy,
        // gridwidth and gridheight before adding, so the order of the blocks below fixes the rows.
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.insets = new java.awt.Insets(4, 4, 4, 4);

        // Position-bar indicator
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 4;
        positionBar = new RailPositionPanel();
        // Dragging the bar copies its value into the position field and commands the motor to that
        // position directly.
        positionBar.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                double p = positionBar.getValue();
                positionField.setValue(p);
                railMover.moveTo(p);
            }
        });
        add(positionBar, gbc);
        gbc.gridx = 3;
        gbc.weightx = 1.0;
        add(new JLabel(" "), gbc);
        gbc.weightx = 0;

        // Position field and "Zero" button
        gbc.weighty = 1.0;
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        JPanel positionPanel = new JPanel(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints pgbc = new java.awt.GridBagConstraints();
        pgbc.weightx = 1.0;
        pgbc.weighty = 0.0;
        pgbc.gridx = 0;
        pgbc.gridy = 0;
        pgbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // Shared by the position, Start and End fields, which all show five decimal places in
        // millimetres.
        DecimalFormat smallFormat = new DecimalFormat("#0.00000");
        positionField = new JFormattedTextField(smallFormat);
        positionField.setToolTipText("Current target position of the rail (mm)");
        positionField.setValue(new Float(-10));
        // Typed positions are forwarded to the bar only while the user has control; otherwise the
        // field is only mirroring the motor through onPositionChanged.
        positionField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                double p = ((Number)positionField.getValue()).doubleValue();
                if (userChangesEnabled)
                    positionBar.setValue(p);
            }
        });
        positionPanel.add(positionField, pgbc);
        pgbc.weightx = 0.0;
        pgbc.gridx++;
        JButton zeroButton = new JButton("Zero");
        zeroButton.setToolTipText("Relabels the current position of the rail to be 0 mm.");
        zeroButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                zeroPosition();
            }
        });
        positionPanel.add(zeroButton, pgbc);
        add(positionPanel, gbc);

        // Back and Fwd buttons
        gbc.gridx = 1;
        final JButton backButton = new JButton("Back");
        backButton.setToolTipText("Moves the rail continuously in the \"Back\" direction.");
        add(backButton, gbc);
        // Pressing starts a continuous jog and releasing stops it, so the rail moves only while
        // the mouse button is held.
        backButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                jogBack();
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                stopJog();
            }
        });
        gbc.gridx++;
        final JButton fwdButton = new JButton("Fwd");
        fwdButton.setToolTipText("Moves the rail continuously in the \"Fwd\" direction.");
        add(fwdButton, gbc);
        fwdButton.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                jogFwd();
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                stopJog();
            }
        });
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = java.awt.GridBagConstraints.BOTH;
        gbc.gridheight = 5;

        // Focus dials.
        dials = new FocusDials(2, (int)(1.5 * MainFrame.getInstance().getTopLabelHeight()));

        dialScale = new double[] { 0.2, 2.0 };

        dials.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                double[] v = dials.getDeltas();
                // Each dial change becomes a relative move: the rotation of dial 0 in degrees
                // times 0.2 mm per turn, plus that of dial 1 times 2.0, negated. For example, +90
                // degrees on dial 0 and none on dial 1 gives -(90*0.2/360) = -0.05 mm.
                double p = -(v[0] * dialScale[0] / 360 + v[1] * dialScale[1] / 360);
                positionBar.movePosition(p);
            }
        });

        add(dials, gbc);
        gbc.gridheight = 1;
        gbc.fill = java.awt.GridBagConstraints.NONE;
        gbc.gridx++;

        // Backwards step button
        backStepButton = new JButton("Back Step");
        backStepButton.setToolTipText("Moves the rail one Step in the \"Back\" direction.");
        add(backStepButton, gbc);
        backStepButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Back Step and Fwd Step pass -1 and +1; stepRail applies the swap option and the
                // current step size.
                stepRail(-1);
            }
        });
        gbc.gridx++;

        // Fwd step button
        fwdStepButton = new JButton("Fwd Step");
        fwdStepButton.setToolTipText("Moves the rail one Step in the \"Fwd\" direction.");
        add(fwdStepButton, gbc);
        fwdStepButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                stepRail(1);
            }
        });
        gbc.gridy++;

        // Set Start button and display
        gbc.gridx = 1;
        JButton startButton = new JButton("Set Start");
        startButton.setToolTipText("Marks current position as being Start of stack.");
        add(startButton, gbc);
        startButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                markStart();
            }
        });
        gbc.gridx++;
        gbc.fill = GridBagConstraints.BOTH;
        // Edits to Start and End recompute # Steps through updateStepCount, which does nothing
        // while updating.
        startField = new JFormattedTextField(smallFormat);
        startField.setToolTipText("Start position for the stack (mm).");
        startField.setValue(new Float(-10.0001));
        startField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                updateStepCount();
            }
        });
        add(startField, gbc);
        gbc.gridy++;

        // Set End button and display
        gbc.gridx = 1;
        JButton endButton = new JButton("Set End");
        endButton.setToolTipText("Marks current position as being End of stack.");
        add(endButton, gbc);
        endButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                markEnd();
            }
        });
        gbc.gridx++;
        endField = new JFormattedTextField(smallFormat);
        endField.setToolTipText("End position for the stack (mm).");
        endField.setValue(new Float(-10.0001));
        endField.addPropertyChangeListener("value", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                updateStepCount();
            }
        });
        add(endField, gbc);
        gbc.gridy++;

        // Go to start button(s)
        gbc.gridx = 1;
        JButton goToStartButton = new JButton("Go to Start");
        goToStartButton.setToolTipText("Moves to the Start position (with pre-run if appropriate).");
        goToStartButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Go to Start, Go to End and Shutter reuse the run machinery: each sets
                // pendingCommand and calls toggleRun, so a second press while running stops the
                // action instead of starting another.
                pendingCommand = ShootSequence.GO_TO_START;
                toggleRun();
            }
        });
        add(goToStartButton, gbc);
        gbc.gridx++;
        JButton goToEndButton = new JButton("Go to End");
        goToEndButton.setToolTipText("Moves to the End position (with pre-run if appropriate.)");
        goToEndButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                pendingCommand = ShootSequence.GO_TO_END;
                toggleRun();
            }
        });
        add(goToEndButton, gbc);
        gbc.gridy++;

        // Shutter button
        gbc.gridx = 1;
        JButton shutterButton = new JButton("Shutter");
        shutterButton.setToolTipText("Does a StackShot \"Shutter\" press, plus external trigger commands if any.");
        shutterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                pendingCommand = ShootSequence.FIRE_SHUTTER;
                toggleRun();
            }
        });
        add(shutterButton, gbc);
        gbc.gridy++;
        gbc.gridx = 0;

        // "Shoot Stack" button, positioned to the left of the "Step Size" and "# Steps" fields.
        gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.BOTH;
        shootButton = new JButton("Shoot Stack");
        shootButton.setToolTipText("Starts or stops shooting a stack.");
        shootButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                shootStack();
            }
        });
        add(shootButton, gbc);
        gbc.gridx++;
        gbc.gridheight = 1;
        add(new JLabel("Step Size (mm)"), gbc);
        gbc.gridx++;
        // A change of step size recomputes the step count, the precision mode and the time
        // estimate; all three run after NumericField has stored the new value in settings.
        stepSizeField = new NumericField(PreferenceDefaults.stepSizeKey, "#0.000000", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                updateStepCount();
                updateDirection();
                updateEstimate();
            }
        });
        numericFields.add(stepSizeField);

        add(stepSizeField.getField(), gbc);
        gbc.gridx = 1;
        gbc.gridy++;
        stepsLabel = new JLabel("# Steps");
        stepsLabel.setAlignmentX(0.5f);
        add(stepsLabel, gbc);
        gbc.gridx++;
        // Only the time estimate depends on the step count; updateStepCount also writes this
        // field, so Start, End and step size changes reach the estimate through here too.
        stepCountField = new NumericField(PreferenceDefaults.numberOfStepsKey, "#0", new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                updateEstimate();
            }
        });
        numericFields.add(stepCountField);
        add(stepCountField.getField(), gbc);
        gbc.gridy++;
        gbc.gridx = 0;

        // Panic-stop button, and estimate labels
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;
        panicButton = new JButton("<html><b>Panic Stop</b></html>");
        panicButton.setToolTipText("Instantly stops the StackShot rail if at all possible.");
        panicButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                panicStop(true);
            }
        });

        // This makes the button be taller than it needs to be.
        java.awt.Dimension dim = panicButton.getPreferredSize();
        // Only the height is forced to 50 pixels; the width stays at the preferred width of the
        // label.
        dim.setSize(dim.getWidth(), 50.0);
        panicButton.setPreferredSize(dim);
        add(panicButton, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.gridwidth = 1;
        pauseButton = new JButton("Pause");
        pauseButton.setToolTipText("Pauses and resumes shooting a stack");
        pauseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                togglePause();
            }
        });
        // The pause button takes the same preferred size as the panic button.
        java.awt.Dimension pauseDim = pauseButton.getPreferredSize();
        pauseDim.setSize(pauseDim.getWidth(), 50.0);
        pauseButton.setPreferredSize(dim);
        add(pauseButton, gbc);
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.gridy++;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        statusLabel = new JLabel("");
        add(statusLabel, gbc);

        setUpdating(false);

        // Runs on the event thread after the constructor returns. The panel's size at that moment
        // becomes its minimum size, and the estimate is shown once settings may be present.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                setUpdating(true);
                
                java.awt.Dimension dim = selfPanel.getSize();
                selfPanel.setMinimumSize(dim);
                
                setUpdating(false);
                
                updateEstimate();
            }
        });
    }

    /**
     * Every place that wants to set things should set updating to true before
     * the operation, and false afterward.  This disables user actions and
     * keeps field listeners from reacting to programmatic changes.
     */
    void setUpdating(boolean bool)
    {
        updating = bool;
        userChangesEnabled = !bool;
    }

    void updateEstimate()
    {
        // Resets completedSteps so the estimate covers the whole stack; during a run the sequence
        // listener sets completedSteps and calls showRemainingTime instead.
        completedSteps = 0;
        showTimeEstimate("Estimated time to shoot stack");
        System.out.println(statusLabel.getText());
    }

    void showRemainingTime()
    {
        showTimeEstimate("Estimated time remaining");
    }

    void showTimeEstimate(String prefix)
    {
        if (settings == null)
            return;

        // Every input is read from settings, not from the fields, so the values are those already
        // stored by the NumericField listeners.
        double step = settings.getDouble(PreferenceDefaults.stepSizeKey);
        int steps = (int)settings.getDouble(PreferenceDefaults.numberOfStepsKey);
        double rampTime = settings.getDouble(PreferenceDefaults.movementRampTimeKey);
        double speed = settings.getDouble(PreferenceDefaults.maximumMmPerSecondKey);

        // Acceleration in mm/s², with the ramp time floored at 0.1 s so a zero ramp does not
        // divide by zero; 2 mm/s over a 0.5 s ramp gives 4.
        double accel = speed / Math.max(rampTime, 0.1);

        double settlingTime = settings.getDouble(PreferenceDefaults.settlingTimeKey);
        double gap = settings.getDouble(PreferenceDefaults.shutterBetweenTimeKey);
        int pulses = (int)settings.getDouble(PreferenceDefaults.shutterActivationsPerStepKey);
        double delay = settings.getDouble(PreferenceDefaults.shutterAfterTimeKey);
        double pulse = settings.getDouble(PreferenceDefaults.shutterPulseTimeKey);

        // Estimate the time the rail takes to move one step.  If the step is
        // long enough to ramp up and ramp down, it moves at top speed for the
        // difference.  Otherwise, it's always ramping up and down.
        double dt;
        // With speed 2 and ramp 0.5, steps of 1 mm or more take the first branch. A 0.1 mm step
        // takes the second: 2*sqrt(0.1/4) ≈ 0.316 s.
        if (step >= rampTime * speed)
        {
            // Move: ramp up, then at constant top speed, then ramp down
            dt = rampTime + step / Math.max(speed, 0.001);
        }
        else
        {
            // Accelerate over half the distance and decelerate over the other half.
            dt = 2 * Math.sqrt(step / accel);
        }

        // Adds 0.2 seconds of overhead per step, and 0.999 seconds so that
        // truncation to whole seconds rounds up.
        double total = (steps - completedSteps)
                     * dt
                     + (steps + 1 - completedSteps)
                     * (settlingTime + (pulses * pulse + (pulses - 1) * gap + delay))
                     + (steps - completedSteps) * 0.2 + 0.999;

        // Traced: 10 steps, none done, dt 0.316, settling 1 s, one 0.1 s pulse, gap 0 and delay
        // 0.5 give 10*0.316 + 11*1.6 + 10*0.2 + 0.999 ≈ 23.76. That makes tm 0 and ts 23, and the
        // label reads 23 seconds. Frames count as steps+1, and gaps fall only between pulses.
        int tm = (int)(total / 60.0);
        int ts = (int)(total - tm * 60);
        String str = "" + tm + " minutes, " + ts + " seconds";
        if (tm == 0)
            str = "" + ts + " seconds";
        statusLabel.setText(prefix + " = " + str);
    }

    /**
     * Moves by editing the position field; its listener forwards the value to the bar, whose
     * change listener commands the move. Position 2.0, step 0.05 and direction -1 give 1.95; the
     * swap box reverses the direction first.
     */
    void stepRail(int direction)
    {
        if (swapCheckBox.isSelected())
            direction = -direction;
        
        double step = stepSizeField.getDouble();

        double p = ((Number)positionField.getValue()).doubleValue();
        positionField.setValue(p + step * direction);
    }

    void markStart()
    {
        // Copies the value in the position field, which is the commanded target, not a position
        // read back from the motor.
        startField.setValue(((Number)positionField.getValue()).doubleValue());
        updateStepCount();
    }

    void markEnd()
    {
        endField.setValue(((Number)positionField.getValue()).doubleValue());
        updateStepCount();
    }

    void zeroPosition()
    {
        userChangesEnabled = false;

        // Waits for any move to finish before homing, then labels the spot 0 in the mover, the bar
        // and the field. User changes stay disabled throughout, so the field update is not
        // forwarded to the bar as a move.
        controller.waitWhileMoving();
        controller.homeRail();
        railMover.setPosition(0);
        positionBar.reset();
        positionField.setValue(0.0);

        userChangesEnabled = true;
    }

    boolean loggingEnabled = false; ///< debugging turned on and off by preference
    Runnable currentTask; ///< Jog task; the two tasks resubmit each other.
    Runnable nextTask; ///< Jog task; the two tasks resubmit each other.
    Thread idleThread = new Thread(); ///< Placeholder assigned to worker while a jog is in progress.

    void startJog(int direction)
    {
        // moveSteps and the flags are updated even when a loop already runs, so a press in the
        // other direction during a jog reverses the running loop on its next cycle.
        if (swapCheckBox.isSelected())
            direction = -direction;
        
        userChangesEnabled = false;
        positionBar.setMoving(true);

        moveSteps = direction;

        // The logging preference is read once per jog start, not on each cycle.
        loggingEnabled = settings.getBoolean(PreferenceDefaults.commandLoggingKey);

        // Create two tasks that submit each other to be run on the event thread,
        // with a sleep of 0.1 seconds in each cycle.

        if (worker == null)
        {
            // The two passes leave currentTask as the first Runnable created and nextTask as the
            // second. Each run posts the other one, so only one cycle of the pair is queued at a
            // time.
            for (int queue = 0; queue < 2; queue++)
            {
                currentTask = nextTask;

                nextTask = new Runnable()
                {
                    public void run()
                    {
                        // Stop path: wait until the motor reports stopped, halt, give control back
                        // to the user, show the final position, and clear worker so the next press
                        // starts a new loop.
                        if (stopRequested)
                        {
                            // Let dust settle...
                            controller.flush();
                            while (railMover.isMoving())
                            {
                                Thread.yield();
                            }
                            controller.flush();

                            // ... continue as usual.
                            railMover.halt();
                            positionBar.setMoving(false);
                            positionBar.refresh();
                            userChangesEnabled = true;
                            positionField.setValue(railMover.getPosition());
                            worker = null;
                            return;
                        }

                        float dt = 0.001f * (System.currentTimeMillis() - startTime);
                        // Each cycle aims maxSpeed millimetres, one second of travel, beyond the
                        // current position, so the target keeps moving ahead while the key is
                        // held; at 2 mm/s moving forward from 10.0, the target becomes 12.0. After
                        // 100 seconds from the start no new targets are sent, but the loop keeps
                        // cycling until a stop is requested.
                        if (dt < 100.0)
                        {
                            double speed = maxSpeed.getDouble();
                            targetPosition = railMover.getPosition() + moveSteps * speed;
                            if (loggingEnabled)
                                System.out.println("Fwd/Back moving to new position " + targetPosition);
                            railMover.moveTo(targetPosition);
                        }

                        // The 100 ms sleep runs on the event thread and sets the pace of the
                        // cycles.
                        try { Thread.sleep(100); }
                        catch (InterruptedException ie) { }

                        // Queue up the other task for the next cycle.
                        if (this == currentTask)
                            SwingUtilities.invokeLater(nextTask);
                        else
                            SwingUtilities.invokeLater(currentTask);
                    }
                };
            }

            // Kick off the loop on the event thread.
            worker = idleThread;
            // worker holds a placeholder thread only as a marker that a loop exists. stopRequested
            // is cleared, and the start time and position are recorded, before the first cycle is
            // posted.
            stopRequested = false;
            startTime = System.currentTimeMillis();
            startPosition = railMover.getPosition();
            SwingUtilities.invokeLater(currentTask);
        }
    }

    void togglePause()
    {
        // Pauses only while a run is active and not already paused; every other case resumes, so
        // pressing Pause with nothing running only resets the button text.
        if (running && !paused)
            pause();
        else
            resume();
    }

    void pause()
    {
        // With no sequence, only the local flag and the button label change.
        if (sequence != null)
            sequence.setPaused(true);
        paused = true;
        pauseButton.setText("Resume");
    }

    void resume()
    {
        if (sequence != null)
            sequence.setPaused(false);
        paused = false;
        pauseButton.setText("Pause");
    }

    void jogBack()
    {
        startJog(-1);
    }

    void jogFwd()
    {
        startJog(1);
    }

    void stopJog()
    {
        // Only sets the flag; the jog loop sees it at the start of its next cycle and does the
        // actual halt there.
        stopRequested = true;
    }

    /**
     * Creates and connects a StackShotPanel;  null on failure.
     */
    public static StackShotPanel create()
    {
        StackShotPanel panel = new StackShotPanel();
        // Tabs are built only after a successful connection; loadSettings and initController later
        // depend on controls that buildTabs creates.
        if (!panel.connect())
            panel = null;
        else
            panel.buildTabs();
        return panel;
    }

    void buildTabs()
    {
        // Creates application panel.
        tabs = new javax.swing.JTabbedPane();
        tabs.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent ev)
            {
                // Returning to Common Controls refreshes the estimate, because Configuration edits
                // change the settings it reads.
                if (tabs.getSelectedIndex() == 0)
                {
                    updateEstimate();
                }
            }
        });
        validate();
        // The panel itself is tab 0; useSelectedStepSize switches back to that index.
        tabs.addTab("Common Controls", this);
        tabs.addTab("Configuration", createConfigPanel());
        tabs.addTab("Step Sizes", createStepSizesTab());

        // When the logging dialog fires this listener, any jog is asked to stop and any running
        // sequence is cancelled.
        LoggingDialog.getInstance().addListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Stops any jog and cancels any running sequence.
                stopRequested = true;
                
                if (sequence != null)
                    sequence.cancel();
            }
        });
    }

    /**
     * Returns the incrementally built set of tabs.
     */
    public JTabbedPane getTabs()
    {
        return tabs;
    }

    /**
     * Establishes communications with underlying controller.  If this is
     * the first connection, then a new controller is constructed.
     *
     * @return true on success, false on failure.
     */
    boolean connect()
    {
        boolean success = false;

        // The controller is built once; later calls reuse it, so the fault listener is registered
        // only once.
        if (controller == null)
        {
            controller = new StackShotRailController();
            controller.setFaultListener(this);
        }

        if (!connected)
        {
            // Logging and keep-params preferences come from the main frame's properties and are
            // applied before each connection attempt.
            controller.setLogging(MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.commandLoggingKey));
            controller.setKeepParams(MainFrame.getInstance().getGUIProperties().getBoolean(PreferenceDefaults.shortcutParamsOnStartupKey));

            if (controller.connect())
            {
                connected = true;
            }
            else
            {
                String message = "Could not establish communications with StackShot controller.\n";
                Throwable e = controller.getLastException();
                if (e != null)
                    message += e.getMessage();
                // On failure the message includes the controller's last exception if it has one,
                // and the session is ended so a later connect starts fresh.
                JOptionPane.showMessageDialog(MainFrame.getInstance(), message, "StackShot Error", JOptionPane.ERROR_MESSAGE);
                controller.endSession();
                connected = false;
            }
        }

        if (connected)
        {
            // The motor wrapper and the bar link are made only on the first successful connection;
            // reconnects keep them.
            if (railMover == null)
            {
                railMover = new MotorController(controller, 0);
                railMover.addListener(this);

                positionBar.attachController(railMover);
            }

            success = true;
        }
        
        return success;
    }

    /**
     * Connect and initialize controller.
     * 
     * @return true on success, false on failure
     */
    public boolean connectAndInit()
    {
        boolean success = false;
        if (connect())
        {
            // initController runs only after a successful connection, because it reads the rail
            // position through the controller.
            initController();
            success = true;
        }
        return success;
    }
    
    /**
     * Sends the configuration values to the controller and rail mover, and
     * reads back the current rail position.
     */
    void initController()
    {
        // Pushes each configuration field to the controller or the mover. Each apply method checks
        // its field for null, so values reach the hardware only after buildTabs has created the
        // fields.
        applyMicrosteps();
        applyMmPerRotation();
        applyBacklash();
        applyMaxSpeed();
        applyRampTime();
        applyIndicatorBounds();
        updateDirection();

        setUpdating(true);
        // Runs under setUpdating(true), so setting the field does not feed back to the bar or
        // write settings; the position read from the controller is truncated to an int before it
        // is given to the mover.
        int location = (int)controller.readAxisValue(StackShotConstants.CHANNEL_POSITION);
        railMover.setPosition(location);
        positionBar.onPositionChanged();
        positionBar.refresh();
        positionField.setValue(positionBar.getValue());
        setUpdating(false);
    }

    void shootStack()
    {
        // Set stored command and start the sequence, as for the other actions.
        // It will stop when stack finishes or button is pressed again.
        pendingCommand = ShootSequence.SHOOT_STACK;
        toggleRun();
    }

    /**
     * Either starts up a shoot-stack operation, or stops it.
     */
    void toggleRun()
    {
        if (!running) // Start it up!
        {
            // pendingCommand is compared by reference; every assignment to it in this class uses
            // the ShootSequence constants.
            if (pendingCommand == ShootSequence.SHOOT_STACK)
                logSettings("At start of sequence");
            running = true;

            // This resets paused and the button text
            resume();

            // Saved so that resetRunUi can restore the button's original text colour.
            defaultButtonColor = shootButton.getForeground();

            userChangesEnabled = false; // lock out user for duration of running
            setStatusAction("");

            // Position bar must get updates from sequence!

            if (sequence == null)
            {
                // A new sequence is set up only when none exists; the completion handler below
                // clears the old one.
                sequence = new ShootSequence(railMover);

                sequence.addListener(new ChangeListener()
                {
                    public void stateChanged(ChangeEvent ev)
                    {
                        // Progress is dropped while suppressEvents is set, after a cancel or
                        // during a panic stop, but the completion check below still runs so
                        // cleanup happens anyway.
                        if (!suppressEvents)
                        {
                            ThreadUtil.runOnEventThread(new Runnable()
                            {
                                public void run()
                                {
                                    positionBar.setValue(sequence.getTargetPosition());

                                    int n = sequence.getFramesDone();
                                    stepsLabel.setText("# Steps: " + n);

                                    // Makes showRemainingTime estimate only the frames still to
                                    // shoot.
                                    completedSteps = n;
                                    setStatusAction(sequence.getStatus());
                                    showRemainingTime();
                                }
                            });
                        }
                        if (!sequence.isRunning())
                        {
                            ThreadUtil.runOnEventThread(new Runnable()
                            {
                                public void run()
                                {
                                    // Completion: restore the button, wait for the motor to stop,
                                    // halt and refresh, then clear sequence and re-enable user
                                    // changes and events. Clearing sequence lets the next
                                    // toggleRun build a fresh one.
                                    resetRunUi();

                                    // Let dust settle...
                                    controller.flush();
                                    while (railMover.isMoving())
                                    {
                                        Thread.yield();
                                    }
                                    controller.flush();

                                    // ... continue as usual.
                                    railMover.halt();
                                    positionBar.refresh();

                                    stepsLabel.setText("# Steps: ");

                                    updateEstimate();

                                    sequence = null;

                                    userChangesEnabled = true;
                                    suppressEvents = false;
                                }
                            });
                        }
                    }
                });

                // Timings are taken from the configuration fields as they stand when the run
                // starts.
                sequence.setSettleDelay(settlingTime.getFloat());
                sequence.setPauseBetween(pulseGap.getFloat());
                sequence.setShutterTime(pulseTime.getFloat());
                sequence.setBurstCount(pulsesPerStep.getInt());
                sequence.setPauseAfter(postPulseDelay.getFloat());

                sequence.setPreRunOffset(prerunDistance.getFloat());

                double start = ((Number)startField.getValue()).doubleValue();
                sequence.setStartPosition(start);

                // Count and size are taken as magnitudes, and the sign is worked out below.
                int steps = Math.abs(stepCountField.getInt());
                double step = Math.abs(stepSizeField.getDouble());
                
                double end = ((Number)endField.getValue()).doubleValue();
                sequence.setEndPosition(end);

                // Concoct appropriate signed stepping direction for supplied start-
                // and end- positions (deduced from recorded step-size and end pos'n).
                if (end < start || stepSizeField.getDouble() < 0.0)
                    step = -step;
                // For example, start 5, end 3 and step 0.1 give -0.1; start 3, end 5 with -0.1 in
                // the field also gives -0.1.
                sequence.setStepSize(step);

                sequence.setFrameCount(steps);

                String extern = externalCommandField.getText();
                // A blank or whitespace-only command is not passed on, so the sequence runs
                // without an external script.
                if (extern != null && extern.trim().length() > 0)
                    sequence.setRobotScript(extern);

                sequence.setAction(pendingCommand);

                sequence.start();
            }
        }
        else // Stop it.
        {
            if (sequence != null)
            {
                sequence.cancel();
                
                // Ignore further progress events until the sequence has
                // finished shutting down.
                suppressEvents = true;
            }

            // The button is reset at once; the sequence's completion event finishes the cleanup
            // later and re-enables user changes.
            resetRunUi();
        }
    }

    void setStatusAction(String text)
    {
        // Turns the Shoot button into a red Stop button, labelled Shooting for a stack and Action
        // otherwise, with the status text in small type below.
        String action = "Shooting";
        if (pendingCommand != ShootSequence.SHOOT_STACK)
            action = "Action";
        shootButton.setText("<html><center><font color=\"#ff0000\"><b>Stop " + action + "</b></font><br><font size=\"2\">" + text + "</i></center></html>");
    }

    /**
     * Returns Shoot button back to original text and look, and clears the
     * running and paused state.
     */
    void resetRunUi()
    {
        shootButton.setForeground(defaultButtonColor);
        shootButton.setText("Shoot Stack");

        running = false;
        // resume also clears paused and puts Pause back on the pause button.
        resume(); //  Also clears the value.

        controller.flush();
    }

    void updateStepCount()
    {
        if (updating)
            return;

        double start = ((Number)startField.getValue()).doubleValue();
        double end = ((Number)endField.getValue()).doubleValue();
        double size = stepSizeField.getDouble();
        int n = 0;
        // The tiny epsilon lets quotients that land just under a whole number truncate to it:
        // start 0.3, end 0 and step 0.1 give 2.9999999999999996, then 3 after the fudge. A step
        // size of zero leaves the count at 0.
        if (size != 0)
            n = (int)(Math.abs((start - end) / size) + 1.0e-11); // fudge-finger rule

        stepCountField.setValue(new Integer(n));
    }

    /**
     * Stops any running stack and closes the controller.
     */
    public void closeController()
    {
        // An active run is stopped without the acknowledge dialog, and a warning explains why
        // instead.
        if (running)
        {
            panicStop(false);
            JOptionPane.showMessageDialog(MainFrame.getInstance(),
                                          "Closing the StackShot Controller window has aborted the stack"
                                        + " and stopped the rail.",
                                          "Closing controller aborted stack",
                                          JOptionPane.WARNING_MESSAGE);
        }
        if (controller != null)
            controller.endSession();
        connected = false;
    }

    /**
     * Controller callback: performs a panic stop from a separate thread.
     */
    @Override // Listener
    public void onFault()
    {
        // The fault callback returns at once; a new thread passes panicStop to the event thread
        // through ThreadUtil, so the Swing work and the modal dialog happen there.
        new Thread(new Runnable()
        {
            public void run()
            {
                ThreadUtil.runOnEventThread(new Runnable()
                {
                    public void run()
                    {
                        panicStop(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Does an immediate abort of any pending operations, and makes rail stop
     * wherever it happens to be.
     * <p/>
     * If the flag says so, the user is told that the rail has been stopped.
     */
    void panicStop(boolean announce)
    {
        // suppressEvents stays set until the end, so sequence progress posted during the stop does
        // not move the bar.
        suppressEvents = true;
        
        // Both kinds of activity are stopped: the jog loop by its flag, and any sequence by cancel
        // after the controller halts.
        stopJog();
        controller.halt();
        if (sequence != null)
            sequence.cancel();
        // When announcing, the modal dialog holds this method until it is acknowledged, so
        // controller.resetAbort() waits for the user.
        if (announce)
        {
            JOptionPane.showMessageDialog(MainFrame.getInstance(),
                                          "The StackShot rail has been stopped."
                                        + "  Please correct the difficulty.",
                                          "Acknowledge Stop",
                                          JOptionPane.WARNING_MESSAGE);
        }
        controller.resetAbort();

        // After the abort is reset, the mover is halted and the bar and field are brought in line
        // with the motor's actual position.
        railMover.halt();
        positionBar.refresh();
        positionField.setValue(railMover.getPosition());
        
        suppressEvents = false;
    }

    public static void main(String args[])
    {
        // Builds the panel without connecting, so this stand-alone frame has no controller or
        // motor.
        final StackShotPanel panel = new StackShotPanel();
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JFrame frame = new JFrame()
                {
                    // Intercept the close event, and quit.
                    @Override
                    protected void processWindowEvent(WindowEvent wev)
                    {
                        // Only WINDOW_CLOSING is acted on; it ends the controller session and
                        // exits.
                        if (wev.getID() == WindowEvent.WINDOW_CLOSING)
                        {
                            panel.closeController();
                            System.exit(0);
                        }
                    }
                };
                frame.getContentPane().add(panel);
                frame.setSize(500, 250);
                frame.setContentPane(panel);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    /**
     * Updates rail mover's copy of backlash value.
     */
    void applyBacklash()
    {
        // Passes the Backlash field value to the mover; nothing happens until both the field and
        // the mover exist.
        if (backlash != null && railMover != null)
        {
            double inches = backlash.getDouble();
            railMover.setBacklash(inches);
        }
    }

    /**
     * Sets high precision mode when the step size is below the threshold.
     */
    void updateDirection()
    {
        if (settings != null)
        {
            // Reads step size and threshold from settings, which NumericField updates before
            // calling this. Step 0.01 with threshold 0.05 turns high precision on; 0.05 with 0.05
            // turns it off.
            double step = settings.getDouble(PreferenceDefaults.stepSizeKey);
            double crossOver = settings.getDouble(PreferenceDefaults.precisionThresholdKey);

            railMover.setHighPrecision(step < crossOver);
        }
    }

    /**
     * Builds the Configuration tab.
     */
    JPanel createConfigPanel()
    {
        String decimalPattern = "#0.000000";
        String integerPattern = "#0";

        // configPanel and configConstraints must be set before any createNumericRow call, because
        // each row adds its label and field to them and moves gridy on.
        configPanel = new JPanel(new GridBagLayout());
        configPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        configConstraints = new GridBagConstraints();
        configConstraints.anchor = GridBagConstraints.LINE_START;
        configConstraints.fill = GridBagConstraints.HORIZONTAL;
        configConstraints.insets = new Insets(2, 0, 0, 0);
        configConstraints.weightx = 0.0;
        configConstraints.gridy = 0;
        configConstraints.gridx = 0;
        configPanel.add(new JLabel("<html><b>Stack Settings</b></html>"), configConstraints);
        configConstraints.gridy++;

        // Stack timing rows have no extra listener; their values are read from the fields when a
        // sequence is configured, and from settings for the estimate.
        settlingTime = createNumericRow(PreferenceDefaults.settlingTimeKey, "Settling time (seconds)  ", decimalPattern, null,
                "Number of seconds after movement stops, before triggering the shutter.");
        pulseTime = createNumericRow(PreferenceDefaults.shutterPulseTimeKey, "Shutter pulse time (seconds)  ", decimalPattern, null,
                "Number of seconds that the shutter is kept triggered.");
        pulsesPerStep = createNumericRow(PreferenceDefaults.shutterActivationsPerStepKey, "Number of shutter pulses per focus step  ", integerPattern, null,
                "Typically 1 if mirror lockup is not used, 2 if mirror lockup must be triggered first, followed by the exposure.");
        pulseGap = createNumericRow(PreferenceDefaults.shutterBetweenTimeKey, "Time between shutter pulses (seconds)  ", decimalPattern, null,
                "Also serves as the mirror lockup time, if mirror lockup is triggered by the first of two shutter pulses.");
        postPulseDelay = createNumericRow(PreferenceDefaults.shutterAfterTimeKey, "Time after last shutter pulse per focus step (seconds)  ", decimalPattern, null,
                "Delay time after the last shutter pulse, for the camera to capture its image.");

        configConstraints.gridx = 0;
        configPanel.add(new JLabel(" "), configConstraints);
        configConstraints.gridy++;
        configConstraints.gridx = 0;
        configPanel.add(new JLabel("<html><b>Device Settings</b></html>"), configConstraints);
        configConstraints.gridy++;

        // Device rows send each new value to the controller at once through the matching apply
        // method.
        maxSpeed = createNumericRow(PreferenceDefaults.maximumMmPerSecondKey, "Maximum rail speed (mm/sec) ", decimalPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                applyMaxSpeed();
            }
        }, "Maximum speed to be used by the rail, typically a few mm per second.");
        rampTime = createNumericRow(PreferenceDefaults.movementRampTimeKey, "Ramp time (sec) ", decimalPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                applyRampTime();
            }
        }, "Number of seconds for the rail to accelerate from stopped to the maximum speed set above.");
        mmPerRotation = createNumericRow(PreferenceDefaults.distancePerStepperRotationKey, "Millimeters per rotation of stepper motor  ", decimalPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                applyMmPerRotation();
            }
        }, "Millimeters of carriage movement per rotation of the stepper motor.  1.5875 for the standard rail.");
        microsteps = createNumericRow(PreferenceDefaults.microstepsPerRotationKey, "Microsteps per rotation  ", integerPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                applyMicrosteps();
            }
        }, "The number of microsteps per rotation of the stepper motor.  3200 for the standard rail.");
        backlash = createNumericRow(PreferenceDefaults.backlashMillimetersKey, "Backlash distance (millimeters)  ", decimalPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                applyBacklash();
            }
        }, "Amount of free play in the carriage position, due to slack between the lead screw and the carriage nut.");
        // Prerun has an empty extra listener; its value is used only when toggleRun configures a
        // sequence.
        prerunDistance = createNumericRow(PreferenceDefaults.prerunMillimetersKey, "Prerun distance (millimeters)  ", decimalPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
            }
        }, "Back off this much farther before advancing to start shooting a stack.");
        precisionThreshold = createNumericRow(PreferenceDefaults.precisionThresholdKey, "High precision threshold (millimeters)  ", decimalPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                updateDirection();
            }
        }, "High precision mode is set whenever the step size is less than this value.");

        logCheckBox = new JCheckBox("");
        logCheckBox.setToolTipText("For troubleshooting purposes, write all communications with StackShot rail to the console log.");
        // The checkbox is not a NumericField, so it updates both the controller and the settings
        // itself.
        logCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                controller.setLogging(logCheckBox.isSelected());
                settings.setBoolean(PreferenceDefaults.commandLoggingKey, logCheckBox.isSelected());
            }
        });
        configConstraints.gridx = 0;
        JLabel logLabel = new JLabel("Log all communications");
        configPanel.add(logLabel, configConstraints);
        logLabel.setToolTipText(logCheckBox.getToolTipText());
        configConstraints.gridx++;
        configPanel.add(logCheckBox, configConstraints);

        externalCommandField = new JTextField(5);
        externalCommandField.setToolTipText("External command to be issued at same time shutter is triggered.");
        configConstraints.gridy++;
        configConstraints.gridx = 0;
        JLabel commandLabel = new JLabel("External trigger command");
        commandLabel.setToolTipText(externalCommandField.getToolTipText());
        configPanel.add(commandLabel, configConstraints);
        configConstraints.gridx++;
        configConstraints.weightx = 1.0;
        configPanel.add(externalCommandField, configConstraints);
        configConstraints.gridy++;

        // Either bound changing re-applies both to the bar.
        leftPosition = createNumericRow(PreferenceDefaults.rppIndicatorLeftKey, "Rail position at left of indicator bar (mm)", decimalPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                applyIndicatorBounds();
            }
        }, "Position of the rail shown at left end of indicator bar.  Typically -(rail length).");
        rightPosition = createNumericRow(PreferenceDefaults.rppIndicatorRightKey, "Rail position at right of indicator bar (mm)", decimalPattern, new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent ev)
            {
                applyIndicatorBounds();
            }
        }, "Position of the rail shown at right end of indicator bar.  Typically +(rail length).");

        swapCheckBox = new JCheckBox("");
        swapCheckBox.setToolTipText("Swaps the direction moved by the Back / Fwd and Back Step / Fwd Step buttons.");
        // Only the setting is written; stepRail and startJog read the checkbox itself each time.
        swapCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                settings.setBoolean(PreferenceDefaults.swapBackAndFwdButtonsKey, swapCheckBox.isSelected());
            }
        });
        configConstraints.gridx = 0;
        JLabel swapLabel = new JLabel("Swap Back/Fwd directions");
        configPanel.add(swapLabel, configConstraints);
        swapLabel.setToolTipText(swapCheckBox.getToolTipText());
        configConstraints.gridx++;
        configPanel.add(swapCheckBox, configConstraints);

        // This option is kept in the settings but not shown on the panel.
        keepParamsCheckBox = new JCheckBox("");
        keepParamsCheckBox.setToolTipText("Avoid resetting some persistent parameters at startup.  Clear this option if maximum rail speed is not getting set properly.");
        keepParamsCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                settings.setBoolean(PreferenceDefaults.shortcutParamsOnStartupKey, keepParamsCheckBox.isSelected());
            }
        });

        // configPanel is replaced by its scroll wrapper, which is what the tab shows, so every row
        // must be added before this point.
        JPanel scrollPanel = new JPanel(new BorderLayout());
        scrollPanel.add(new JScrollPane(configPanel), BorderLayout.CENTER);
        scrollPanel.setPreferredSize(new Dimension(100, 100));
        configPanel = scrollPanel;
        configPanel.validate();
        return configPanel;
    }

    /**
     * Updates position-bar with correct selected limits from left and right.
     */
    void applyIndicatorBounds()
    {
        if (leftPosition != null && rightPosition != null && positionBar != null)
        {
            double left = leftPosition.getDouble();
            double right = rightPosition.getDouble();
            positionBar.setRange(left, right);
        }
    }

    /**
     * Updates controller's copy of mm-per-rotation value.
     */
    void applyMmPerRotation()
    {
        if (mmPerRotation != null && controller != null)
        {
            double mm = mmPerRotation.getDouble();
            // Sent as given in millimetres; the mover or controller uses it for its distance
            // conversions.
            controller.setDistanceScale(mm);
        }
    }

    /**
     * Updates controller's copy of microstep value.
     */
    void applyMicrosteps()
    {
        if (microsteps != null && railMover != null)
        {
            double mu = microsteps.getDouble();
            // The microstep count is passed as a double.
            controller.setStepScale(mu);
        }
    }

    /**
     * Updates controller's copy of ramp-time value.
     */
    void applyRampTime()
    {
        if (rampTime != null && controller != null)
        {
            double dt = rampTime.getDouble();
            controller.setRampTime(dt);
        }
    }

    /**
     * Updates controller's copy of max-speed value.
     */
    void applyMaxSpeed()
    {
        if (maxSpeed != null && controller != null)
        {
            double units = maxSpeed.getDouble();
            // The field holds mm per second; the controller receives the value converted by
            // distanceToSteps.
            units = controller.distanceToSteps(units);
            controller.setMaxSpeed(units);
        }
    }

    NumericField createNumericRow(String name,
                                  String description,
                                  String defaultLabel,
                                  PropertyChangeListener listener)
    {
        // Same as the five-argument form with no tooltip; the third argument is used as the
        // field's decimal pattern.
        return createNumericRow(name, description, defaultLabel, listener, null);
    }

    NumericField createNumericRow(String name,
                                  String description,
                                  String defaultLabel,
                                  PropertyChangeListener listener,
                                  String tip)
    {
        // This creates a field that's already set to read/write to preferences
        // as user updates and saves.
        NumericField field = new NumericField(name, defaultLabel, listener);

        configConstraints.gridx = 0;
        JLabel label = new JLabel(description);
        configPanel.add(label, configConstraints);
        configConstraints.gridx++;

        field.setValue(new Double(-10.000100135803223)); // Placeholder until settings are loaded.
        configPanel.add(field.getField(), configConstraints);
        configConstraints.gridy++;

        // Registering the field makes loadSettings and saveSettings cover it.
        numericFields.add(field);

        if (tip != null)
        {
            label.setToolTipText(tip);
            field.getField().setToolTipText(tip);
        }

        return field;
    }

    /**
     * Transfers loaded preferences to class variables and GUI controls.
     */
    public void loadSettings()
    {
        // Each registered field is loaded from the setting with its own name. This runs under
        // setSettings with updating true, so the assignments neither write back to settings nor
        // trigger step count updates.
        for (NumericField field : numericFields)
        {
            field.setValue(settings.getDouble(field.getName()));
        }
        startField.setValue(settings.getDouble(PreferenceDefaults.startPositionKey));
        endField.setValue(settings.getDouble(PreferenceDefaults.endPositionKey));
        logCheckBox.setSelected(settings.getBoolean(PreferenceDefaults.commandLoggingKey));
        swapCheckBox.setSelected(settings.getBoolean(PreferenceDefaults.swapBackAndFwdButtonsKey));
        keepParamsCheckBox.setSelected(settings.getBoolean(PreferenceDefaults.shortcutParamsOnStartupKey));
        externalCommandField.setText(settings.getProperty(PreferenceDefaults.externalTriggerCommandKey, ""));

        loggingEnabled = logCheckBox.isSelected();
        
        // The step sizes file path comes from the main frame's properties, not from this panel's
        // settings, and is read only when it is set and non-empty.
        String path = MainFrame.getInstance().getGUIProperties().getProperty(PreferenceDefaults.stepSizesFileKey);
        if (path != null && !path.equals(""))
        {
            readStepSizes(new File(path));
        }

        logSettings("StackShot controller on load:");
    }

    void logSettings(String header)
    {
        PropertiesWriter writer = new PropertiesWriter(settings);
        try
        {
            // Only entries matched by the given filter string are written to standard output; a
            // write error is printed and otherwise ignored.
            writer.writeFiltered(System.out, header, "AcquisitionSequencer.");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Move all configuration settings into preferences.
     */
    public void saveSettings()
    {
        for (NumericField field : numericFields)
        {
            // Compared as floats, so a field whose value rounds to the stored float is not written
            // again.
            if (settings.getFloat(field.getName()) != field.getValue().floatValue())
            {
                setFloatIfChanged(field.getName(), field.getValue().floatValue());
            }
        }

        setFloatIfChanged(PreferenceDefaults.startPositionKey, (float)((Number)startField.getValue()).doubleValue());
        setFloatIfChanged(PreferenceDefaults.endPositionKey, (float)((Number)endField.getValue()).doubleValue());
        setBoolIfChanged(PreferenceDefaults.commandLoggingKey, logCheckBox.isSelected());
        setBoolIfChanged(PreferenceDefaults.swapBackAndFwdButtonsKey, swapCheckBox.isSelected());
        setBoolIfChanged(PreferenceDefaults.shortcutParamsOnStartupKey, keepParamsCheckBox.isSelected());
        String extern = externalCommandField.getText();
        setStringIfChanged(PreferenceDefaults.externalTriggerCommandKey, extern);

        logSettings("StackShot controller on store");
    }

    void setFloatIfChanged(String name, float value)
    {
        if (settings.getFloat(name) != value)
        {
            settings.setFloat(name, value);
        }
    }

    void setBoolIfChanged(String name, boolean value)
    {
        if (settings.getBoolean(name) != value)
        {
            settings.setBoolean(name, value);
        }
    }

    void setStringIfChanged(String name, String value)
    {
        // A missing key is stored only for a non-blank value, so an empty command box does not
        // create the setting. An existing key is overwritten whenever the text differs, including
        // when it is cleared to an empty string.
        if ((settings.getProperty(name) == null && value != null && !value.trim().equals(""))
          || (settings.getProperty(name) != null && !settings.getProperty(name).equals(value)))
        {
            settings.setProperty(name, value);
        }
    }

    /**
     * Stores the supplied settings and immediately loads them into the gui.
     *
     * @param settings Object that manages the preferences the user can control.
     */
    public void setSettings(GuiProperties settings)
    {
        // loadSettings needs the controls from buildTabs, so call this after create has returned a
        // panel.
        setUpdating(true);
        this.settings = settings;
        loadSettings();
        setUpdating(false);
    }

    /**
     * Step Sizes tab.
     */
    JPanel stepSizesPanel;

    JPanel tablePanel;
    JPanel searchPanel;
    JScrollPane tableScroll;
    JTable stepTable;
    JTextField searchField;
    JButton unusedButton;
    JPanel tableButtonPanel;
    JButton upButton;
    JButton downButton;
    JButton deleteButton;
    JButton addButton;
    JPanel adjustPanel;

    JPanel adjustFactorPanel;           // Row 1:  prompt label & multiplier field.
    JPanel useSelectionPanel;           // Row 2:  selection button & show-all checkbox.
    JPanel fileButtonPanel;             // Row 3:  load-from-file & save-to-file buttons.

    NumericField adjustmentFactor;
    JButton useSelectedButton;

    JCheckBox showAllCheckBox;

    JButton loadButton;
    JButton saveButton;

    /**
     * Backing vectors for the table; readStepSizes replaces the model's data and reassigns
     * tableRows.
     */
    Vector columnNames;
    Vector tableRows;

    boolean showAllInitially = false;

    private boolean stepSizesWriteFailed; ///< Set by writeStepSizes when the file could not be written.

    /**
     * Builds the Step Sizes tab.
     */
    JPanel createStepSizesTab()
    {
        stepSizesPanel = new JPanel(new BorderLayout());
        tablePanel = new JPanel(new BorderLayout());
        searchPanel = new JPanel();
        searchField = new JTextField(25);
        // Pressing Enter in the search box and clicking the Search button both run searchSteps,
        // which continues from the current selection.
        searchField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                searchSteps();
            }
        });
        searchField.setToolTipText("Any string to be found within the Description fields");
        searchPanel.add(searchField);
        JButton searchButton = new JButton("Search");
        searchButton.setToolTipText("Search contents of the Description fields");
        searchButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                searchSteps();
            }
        });
        searchPanel.add(searchButton);
        tablePanel.add(searchPanel, BorderLayout.NORTH);

        columnNames = new Vector();
        columnNames.add("Description");
        columnNames.add("Step Size");
        tableRows = new Vector();
        stepTable = new JTable(tableRows, columnNames);
        stepTable.setRowHeight((int)(1.4 * MainFrame.getInstance().getTopLabelHeight()));
        // Both row and column selection changes refresh the button states.
        stepTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent ev)
            {
                updateTableButtons();
            }
        });
        stepTable.getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent ev)
            {
                updateTableButtons();
            }
        });
        tableScroll = new JScrollPane(stepTable);
        stepTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
        tablePanel.add(tableScroll, BorderLayout.CENTER);

        tableButtonPanel = new JPanel();
        upButton = new JButton("Up");
        upButton.setToolTipText("Moves selected row(s) up by one row.");
        upButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                moveRowsUp();
            }
        });
        tableButtonPanel.add(upButton);
        downButton = new JButton("Down");
        downButton.setToolTipText("Moves selected row(s) down by one row.");
        downButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                moveRowsDown();
            }
        });
        tableButtonPanel.add(downButton);
        deleteButton = new JButton("Delete");
        deleteButton.setToolTipText("Deletes selected row(s).");
        deleteButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                deleteRows();
            }
        });
        tableButtonPanel.add(deleteButton);
        addButton = new JButton("Add");
        addButton.setToolTipText("Adds blank row(s) following the current selection.");
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                addRows();
            }
        });
        tableButtonPanel.add(addButton);
        tablePanel.add(tableButtonPanel, BorderLayout.SOUTH);
        tablePanel.setBorder(BorderFactory.createTitledBorder(""));
        stepSizesPanel.add(tablePanel, BorderLayout.CENTER);

        adjustPanel = new JPanel();
        adjustPanel.setLayout(new BoxLayout(adjustPanel, BoxLayout.PAGE_AXIS));

        adjustFactorPanel = new JPanel();
        adjustFactorPanel.add(new JLabel("Adjustment Factor"));
        // Registered like the configuration fields, so its value is loaded from and saved to
        // settings; loadSettings replaces the 0.0 set here.
        adjustmentFactor = new NumericField(PreferenceDefaults.stepSizeAdjustmentFactorKey, "0.000", null);
        adjustmentFactor.setTooltip("<html>This value is multiplied by the value from selected row of table, to determine the step size.</html>");
        adjustmentFactor.setValue(new Double(0.0));
        numericFields.add(adjustmentFactor);
        adjustFactorPanel.add(adjustmentFactor.field);
        adjustPanel.add(adjustFactorPanel);

        useSelectionPanel = new JPanel();
        useSelectedButton = new JButton("   Use Selected Step Size   ");
        useSelectedButton.setToolTipText("<html>Sets the step size on Common Controls tab to be the selected row multiplied by the Adjustment Factor.</html>");
        useSelectedButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                useSelectedStepSize();
            }
        });
        useSelectionPanel.add(useSelectedButton);
        showAllCheckBox = new JCheckBox("Show all controls");
        showAllCheckBox.setToolTipText("Toggles visibility of advanced controls for maintaining and updating the table.");
        showAllCheckBox.setSelected(showAllInitially);
        showAllCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent ev)
            {
                updateAdvancedVisibility();
            }
        });
        useSelectionPanel.add(showAllCheckBox);
        adjustPanel.add(useSelectionPanel);

        fileButtonPanel = new JPanel();
        loadButton = new JButton("Load...");
        loadButton.setToolTipText("Loads table of step sizes from an external file.");
        loadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                loadStepSizes();
            }
        });
        fileButtonPanel.add(loadButton);
        saveButton = new JButton("Save...");
        saveButton.setToolTipText("Saves table of step sizes to an external file.");
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                saveStepSizes();
            }
        });
        fileButtonPanel.add(saveButton);
        adjustPanel.add(fileButtonPanel);

        stepSizesPanel.add(adjustPanel, BorderLayout.SOUTH);

        // Run once here so the initial visibility and enabled states match the checkbox and the
        // empty selection.
        updateAdvancedVisibility();
        updateTableButtons();
        stepSizesPanel.validate();
        return stepSizesPanel;
    }

    /**
     * Scrolls the step table so that the given row is visible.  The cell
     * bounds are converted to be relative to the current view position.
     */
    void scrollToRow(final int row)
    {
        JViewport view = (JViewport)stepTable.getParent();

        // The cell bounds are shifted by the current view position before scrollRectToVisible is
        // called on the viewport.
        Rectangle bounds = stepTable.getCellRect(row, 0, true);
        Point point = view.getViewPosition();
        bounds.setLocation(bounds.x - point.x, bounds.y - point.y);

        view.scrollRectToVisible(bounds);
    }

    void updateTableButtons()
    {
        int[] rows = stepTable.getSelectedRows();
        // Use Selected needs exactly one row, Up needs the first selected row below the top, and
        // Down and Delete need any selection. Down stays enabled on the last row because
        // moveRowsDown appends a blank row there.
        useSelectedButton.setEnabled(rows.length == 1);
        upButton.setEnabled(rows.length >= 1 && rows[0] > 0);
        downButton.setEnabled(rows.length >= 1);
        addButton.setEnabled(true);
        deleteButton.setEnabled(rows.length >= 1);
    }

    /**
     * Performs a table search, looking for the search words to appear within
     * a description field, starting after the current selection and wrapping
     * around.  The matching row is selected and scrolled into view.  If no
     * match is found, then a warning message is displayed.
     */
    void searchSteps()
    {
        String sought = searchField.getText();
        // With no selection, current is -1, so the first loop scans every row and the wrap-around
        // loop does not run. With 5 rows and row 3 selected, rows 4, then 0 to 3, are checked.
        int current = stepTable.getSelectedRow();
        int next = current;
        int found = -1;
        while (found < 0 && next < stepTable.getRowCount() - 1)
        {
            next++;
            String value = (String)stepTable.getValueAt(next, 0); // 0 is description column.
            if (matchesSearch(value, sought))
                found = next;
        }
        int start = -1;
        while (found < 0 && start < current)
        {
            start++;
            String value = (String)stepTable.getValueAt(start, 0); // 0 is description column.
            if (matchesSearch(value, sought))
                found = start;
        }
        // A beep marks that the only match is the row already selected.
        if (found == current)
        {
            Toolkit.getDefaultToolkit().beep();
        }
        if (found == -1)
        {
            JOptionPane.showMessageDialog(this,
                                          "Step size description not found:" + sought,
                                          "Step size search failed",
                                          JOptionPane.ERROR_MESSAGE);
        }
        else
        {
            stepTable.getSelectionModel().clearSelection();
            stepTable.getSelectionModel().addSelectionInterval(found, found);
            scrollToRow(found);
        }
    }

    /** Returns true if every word in search string is found in value. */
    boolean matchesSearch(String value, String search)
    {
        // Case-insensitive; the search is split on single spaces and every piece must be a
        // substring. An empty search splits to one empty string, which every value contains.
        value = value.toLowerCase();
        boolean match = true;
        for (String s : search.toLowerCase().split(" "))
        {
            if (!value.contains(s))
                match = false;
        }
        return match;
    }

    /**
     * Moves selected rows upward, deselecting them all, and then reselects
     * them in their new positions.
     * <p/>
     * Flags buttons appropriately, depending on whether there is still a
     * move-available for any selected row.
     */
    void moveRowsUp()
    {
        int[] rows = stepTable.getSelectedRows();
        DefaultTableModel model = (DefaultTableModel)stepTable.getModel();
        // Rows are handled in ascending order, so each moves into the slot above after the earlier
        // ones have moved. Selected {2,3} become {1,2}, and the rows at 1, 2 and 3 end up in the
        // order 2, 3, 1.
        if (rows != null && rows[0] > 0)
        {
            for (int i = 0; i < rows.length; i++)
            {
                int row = rows[i];
                rows[i]--;  // Will select every row, in its new position.

                // Swap with the row above.
                Vector vec = (Vector<?>)model.getDataVector().elementAt(row);
                model.removeRow(row);
                model.insertRow(row - 1, vec);
            }

            stepTable.getSelectionModel().clearSelection();
            for (int i = 0; i < rows.length; i++)
                stepTable.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
        }

        updateTableButtons();
    }

    /**
     * Moves selected rows downward, first adding a blank row at the end if
     * the last row is selected, and then reselects them in their new
     * positions.
     */
    void moveRowsDown()
    {
        int[] rows = stepTable.getSelectedRows();
        DefaultTableModel model = (DefaultTableModel)stepTable.getModel();

        // If the last row is selected, a blank row is appended first so it has somewhere to move;
        // the loop then runs from the bottom so each swap does not disturb rows still to move.
        // With 5 rows and {3,4} selected, a sixth row is added and the selection becomes {4,5}.
        if (rows[rows.length - 1] == stepTable.getRowCount() - 1)
        {
            insertBlankRow(stepTable.getRowCount());
        }
        if (rows != null && rows[rows.length - 1] < model.getRowCount() - 1)
        {
            for (int i = rows.length - 1; i >= 0; i--)
            {
                int row = rows[i];
                rows[i]++;  // Will select every row, in its new position.

                // Swap with the row below.
                Vector vec = (Vector<?>)model.getDataVector().elementAt(row);
                model.removeRow(row);
                model.insertRow(row + 1, vec);
            }

            stepTable.getSelectionModel().clearSelection();
            for (int i = 0; i < rows.length; i++)
                stepTable.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
        }

        updateTableButtons();
    }

    /**
     * Removes the selected rows and selects the row now at the first
     * selected position.
     */
    void deleteRows()
    {
        int[] rows = stepTable.getSelectedRows();

        DefaultTableModel model = (DefaultTableModel)stepTable.getModel();
        // Removal runs from the highest index so earlier indices stay valid. The new selection is
        // clamped to the last row: deleting {3,4} from 5 rows leaves 3 rows and selects row 2.
        for (int i = rows.length - 1; i >= 0; i--)
            model.removeRow(rows[i]);

        // Leave first selected row as new selection.
        int row = rows[0];
        if (row >= stepTable.getRowCount())
            row = stepTable.getRowCount() - 1;
        stepTable.getSelectionModel().clearSelection();
        stepTable.getSelectionModel().addSelectionInterval(row, row);
    }

    void addRows()
    {
        // Put one new row per selected row immediately following the current
        // selection.  If no selection, then just insert at end of table.

        int[] rows = stepTable.getSelectedRows();
        // With no selection the insertion point becomes the end of the table.
        if (rows.length == 0)
        {
            rows = new int[1];
            rows[0] = stepTable.getRowCount() - 1;
        }

        for (int i = 0; i < rows.length; i++)
        {
            // All new rows go in at the same index just after the last selected row, so they stack
            // there; selecting {1,2} inserts two blank rows at 3 and then selects row 3.
            insertBlankRow(rows[rows.length - 1] + 1);
        }

        stepTable.getSelectionModel().clearSelection();
        stepTable.getSelectionModel().addSelectionInterval(rows[rows.length - 1] + 1, rows[rows.length - 1] + 1);
    }

    void insertBlankRow(int index)
    {
        DefaultTableModel model = (DefaultTableModel)stepTable.getModel();
        Vector vec = new Vector();
        // Blank rows hold empty strings, so matchesSearch and writeStepSizes can call string
        // methods on their cells.
        vec.add("");
        vec.add("");
        model.insertRow(index, vec);
    }

    /**
     * Loads table of step-size values from file.
     */
    void loadStepSizes()
    {
        boolean loaded = false;
        File file = null;

        // The chooser starts at the step sizes file path stored in the main frame's properties.
        String sourcePath = MainFrame.getInstance().getGUIProperties().getProperty(PreferenceDefaults.stepSizesFileKey);
        FileChooserDialog chooser = new FileChooserDialog(sourcePath);
        chooser.setSelectedFile(new File(sourcePath));
        // The dialog repeats until a readable file is loaded or the user cancels; an unreadable
        // file or a path that cannot be resolved shows an error and opens the chooser again.
        while (!loaded)
        {
            int status = chooser.showOpenDialog((Component)this);
            if (status != FileChooserDialog.APPROVE_OPTION)
                return;
            File fn = chooser.getSelectedFile();
            if (fn != null)
            {
                try
                {
                    String path = fn.getCanonicalPath();
                    if (path != null)
                    {
                        if (fn.exists() && fn.canRead())
                        {
                            file = fn;
                            readStepSizes(file);
                            loaded = true;
                        }
                        else
                        {
                            JOptionPane.showMessageDialog(MainFrame.getInstance(), "Step sizes file does not exist or is not readable: \n"
                                                          + fn, "Step sizes file is not readable", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                catch (IOException ex)
                {
                    JOptionPane.showMessageDialog(MainFrame.getInstance(), "Illegal file name or directory path: \n"
                                                  + fn.getPath(), "Illegal file name or directory path", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Saves table of step-size values to file.
     */
    void saveStepSizes()
    {
        boolean saved = false;
        File file = null;

        String sourcePath = MainFrame.getInstance().getGUIProperties().getProperty(PreferenceDefaults.stepSizesFileKey);
        FileChooserDialog chooser = new FileChooserDialog(sourcePath);
        chooser.setSelectedFile(new File(sourcePath));
        while (!saved)
        {
            int status = chooser.showSaveDialog(this);
            if (status != FileChooserDialog.APPROVE_OPTION)
                return;
            File fn = chooser.getSelectedFile();
            if (fn != null)
            {
                try
                {
                    String path = fn.getCanonicalPath();
                    if (path != null)
                    {
                        // The file must be writable, or be creatable in its directory.
                        if (fn.exists() && fn.canWrite()
                         || !fn.exists() && fn.getParentFile().canWrite())
                        {
                            file = fn;
                            writeStepSizes(file);
                            // writeStepSizes reports failure through stepSizesWriteFailed rather
                            // than an exception; a failed write leaves saved false, and the
                            // chooser opens again.
                            saved = !stepSizesWriteFailed;

                            if (saved)
                                JOptionPane.showMessageDialog(this, "Step sizes successfully written to: \n"
                                                          + file, "Step sizes file successfully written", JOptionPane.INFORMATION_MESSAGE);
                        }
                        else
                        {
                            JOptionPane.showMessageDialog(this, "Step sizes file is not writable: \n"
                                                          + fn, "Step sizes file is not writable", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                catch (IOException ex)
                {
                    JOptionPane.showMessageDialog(this, "Illegal file name or directory path: \n"
                                                  + fn.getPath(), "Illegal file name or directory path", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    Vector makeRow(String description, double step)
    {
        Vector v = new Vector();
        v.add(description);
        // The step is stored as its Double text, the same kind of string cell that the file reader
        // produces.
        v.add(new Double(step).toString());
        return v;
    }

    void updateAdvancedVisibility()
    {
        boolean visible = showAllCheckBox.isSelected();
        // Only the file buttons and the row-editing buttons are hidden; search, the adjustment
        // factor and Use Selected stay visible.
        fileButtonPanel.setVisible(visible);
        tableButtonPanel.setVisible(visible);
    }

    void useSelectedStepSize()
    {
        // Cell text is parsed in the default locale, the same format readStepSizes uses for
        // display.
        NumberFormat format = NumberFormat.getInstance();
        int row = stepTable.getSelectedRow();
        if (row >= 0)
        {
            String str = stepTable.getModel().getValueAt(row, 1).toString();
            try
            {
                double value = format.parse(str).doubleValue();
                // For example, a row value of 0.05 with factor 2.0 sets the step size to 0.1; the
                // step size field's listener then stores it and refreshes the count, precision and
                // estimate.
                value *= adjustmentFactor.getDouble();
                stepSizeField.setValue(new Double(value));
                tabs.setSelectedIndex(0);
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, "Invalid stepsize: " + str,
                                              "Invalid step size", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Writes current table contents to the specified file, one tab-separated
     * row per line.  Step sizes shown in the local format are written in
     * US-locale format.
     */
    void writeStepSizes(File file)
    {
        // For display in widgets.
        NumberFormat localeFormat = NumberFormat.getInstance();

        // For storage in file.
        NumberFormat fileFormat = NumberFormat.getInstance(Locale.US);

        // Both formats keep up to six fraction digits.
        localeFormat.setMaximumFractionDigits(6);
        fileFormat.setMaximumFractionDigits(6);
        stepSizesWriteFailed = false;
        try
        {
            PrintStream stream = new PrintStream(file);
            TableModel model = stepTable.getModel();
            for (int row = 0; row < model.getRowCount(); row++)
            {
                String description = model.getValueAt(row, 0).toString();
                // Tabs inside a description become spaces, so the single tab per line still
                // separates the two columns when the file is read back.
                description = description.replaceAll("\t", " ");
                String value = model.getValueAt(row, 1).toString();
                try
                {
                    // In a locale with a decimal comma, 0,0125 parses to 0.0125 and is written as
                    // 0.0125; a value that does not parse is written as it appears in the table.
                    double value2 = localeFormat.parse(value).doubleValue();
                    value = fileFormat.format(value2);
                }
                catch (Exception ex)
                {
                }
                stream.println(description + "\t" + value);
            }
            stream.close();
            // PrintStream does not throw on write errors, so checkError after close is how a
            // failed write is turned into an exception and reported.
            if (stream.checkError())
                throw new IOException("Error writing file");
        }
        catch (Exception e)
        {
            stepSizesWriteFailed = true;
            JOptionPane.showMessageDialog(this, "Problem saving step sizes:"
                                          + "\n   File " + file.getPath() + "\n" + e.getMessage(), "Problem saving step sizes", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Reads table data from specified file, splitting each line at tabs into
     * description and step size and ignoring excess fields.  Step sizes are
     * reformatted for the local format.
     */
    void readStepSizes(File file)
    {
        // For display in the table.
        NumberFormat format = NumberFormat.getInstance();
        // Step sizes in the file are parsed with Double.parseDouble and shown in the local format
        // with at most six fraction digits.
        format.setMaximumFractionDigits(6);

        // Kept for the error message if reading fails.
        String line = null;
        int lineNumber = 0;
        BufferedReader reader = null;
        try
        {
            Vector rows = new Vector();
            reader = new BufferedReader(new FileReader(file));
            while ((line = reader.readLine()) != null)
            {
                lineNumber++;
                // A blank line splits to a single empty field, giving a row with an empty
                // description and value; fields after the second are ignored.
                String fields[] = line.split("\t");
                String description = "";
                String value = "";
                
                if (fields.length >= 1)
                    description = fields[0];
                
                if (fields.length >= 2)
                {
                    value = fields[1];

                    try
                    {
                        // A value that Double.parseDouble cannot read is kept as raw text in the
                        // cell.
                        double val2 = Double.parseDouble(value);
                        value = format.format(val2);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                Vector row = new Vector();
                row.add(description);
                row.add(value);
                rows.add(row);
            }
            ((DefaultTableModel)stepTable.getModel()).setDataVector(rows, columnNames);
            // The table's data is replaced only after the whole file has been read, so a read
            // error leaves the old rows in place.
            this.tableRows = rows;
            stepTable.getColumnModel().getColumn(0).setPreferredWidth(100);
            stepTable.getColumnModel().getColumn(1).setPreferredWidth(30);

            updateTableButtons();

            reader.close();

            // The path is remembered only after a full read, so the next load or save dialog
            // starts from the file that was read successfully.
            MainFrame.getInstance().getGUIProperties().setProperty(PreferenceDefaults.stepSizesFileKey, file.getPath());
        }
        catch (Exception e)
        {
            String message = "Problem loading step sizes:"
                   + "\n   File " + file.getPath() + "\n" + e.getMessage();
            // When a line had been read before the failure, the message also shows its number and
            // text.
            if (line != null)
                message += "After line #" + lineNumber + ": " + line;
            JOptionPane.showMessageDialog(MainFrame.getInstance(), message,
                                          "Problem loading step sizes", JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            if (reader != null)
            {
                try { reader.close(); }
                catch (IOException ex) { }
            }
        }
    }
}
