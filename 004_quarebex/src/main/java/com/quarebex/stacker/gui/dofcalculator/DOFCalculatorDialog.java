package com.quarebex.stacker.gui.dofcalculator;

import com.quarebex.util.GuiProperties;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;


/**
 * Dialog that shows a DofCalculatorPanel. Its fields stay empty until loadSettings hands the panel
 * an GuiProperties.
 */
public class DOFCalculatorDialog extends JDialog
{
	DOFCalculatorDialog dialog=this;
	DofCalculatorPanel calculator;
	public DOFCalculatorDialog(JFrame frame)
	{
		super(frame);
		calculator=new DofCalculatorPanel();
		dialog.setContentPane(calculator);
		dialog.setTitle("DOF Calculator -- macro/micro");
	}
	public void loadSettings(GuiProperties settings)
	{
		calculator.loadSettings(settings);
	}
	/**
	 * Standalone launcher with an empty GuiProperties. Closing the window calls
	 * System.exit, because no other window keeps the program running.
	 */
	public static void main(String[] args)
	{
		DOFCalculatorDialog dialog=new DOFCalculatorDialog(null);
		dialog.loadSettings(new GuiProperties());
		dialog.pack();		
		dialog.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					System.exit(0);
				}				
			});
		dialog.setVisible(true);

	}
	

}
