/*
 * A modal dialog that lets the user set the refractive index n of the reference file and shows the
 * cursor distances it yields. Each spinner change is written straight into fxdParams.groupIndex as
 * an integer scaled by 100000, and the three distance fields are then recomputed. setVisible(true)
 * stores the current groupIndex in savedGroupIndex and loads it into the spinner. OK hides the
 * dialog and keeps the edited value. Cancel or closing the window writes the stored value back.
 * Both then refresh the main window's control panel, status bar and view.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RefractiveIndexDialog extends JDialog implements ActionListener, ChangeListener {
	
	static final long serialVersionUID = 26L;
	
	private GridBagLayout gbLayout;
	private GridBagConstraints gbConstraints;
	
	private MainClass mainClass;
	
	private JPanel dialogPane;
	
	private JLabel labelLeftCursor;
	private JTextField textFieldLeftCursor;
	private JLabel labelRightCursor;
	private JTextField textFieldRightCursor;
	private JLabel labelDistance;
	private JTextField textFieldDistance;
	private JLabel labelRI;
	private JSpinner spinnerRI;
	
	private JButton okButton;
	private JButton cancelButton;
	
	/**
	 * Value of fxdParams.groupIndex when the dialog was last shown, written back by cancelActions.
	 */
	private int savedGroupIndex;        //saved value
	
	RefractiveIndexDialog(Frame owner, MainClass mClass) {
		super(owner);

		mainClass = mClass;

		// create dialogPane
		dialogPane = new JPanel();
		// JDialog forwards setLayout and add to the content pane, so every component added below
		// ends up in dialogPane, which the button-width loops later scan.
		setContentPane( dialogPane );
		
		setModal(true);
		setTitle(mainClass.getResourceString("SpecificationOfRefractiveIndex"));
		setResizable(false);
		
		gbLayout = new GridBagLayout();
		setLayout( gbLayout );
		
		// One constraints object is reused for every component; GridBagLayout.setConstraints
		// stores a copy, so each component keeps the values set just before its own call.
		gbConstraints = new GridBagConstraints();
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth  = GridBagConstraints.REMAINDER;
		gbConstraints.gridheight = 1;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 0.7;
		gbConstraints.ipadx = 0;
		gbConstraints.ipady = 1;
		gbConstraints.insets = new Insets(0, 0, 0, 0);
		
		labelLeftCursor = new JLabel();
		labelLeftCursor.setText("L, " + mainClass.getResourceString("km"));
		// A label gets gridwidth 1 and its field gets REMAINDER, which ends the row and places
		// each label and field pair on a line of its own.
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.1;
		gbLayout.setConstraints( labelLeftCursor, gbConstraints );
		add( labelLeftCursor );
		
		textFieldLeftCursor = new JTextField();
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.9;
		gbLayout.setConstraints( textFieldLeftCursor, gbConstraints );
		textFieldLeftCursor.setEditable(false);
		textFieldLeftCursor.setHorizontalAlignment( JTextField.RIGHT );
		add( textFieldLeftCursor );
		
		labelRightCursor = new JLabel();
		labelRightCursor.setText("R, " + mainClass.getResourceString("km"));
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.1;
		gbLayout.setConstraints( labelRightCursor, gbConstraints );
		add( labelRightCursor );
		
		textFieldRightCursor = new JTextField();
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.9;
		gbLayout.setConstraints( textFieldRightCursor, gbConstraints );
		textFieldRightCursor.setEditable(false);
		textFieldRightCursor.setHorizontalAlignment( JTextField.RIGHT );
		add( textFieldRightCursor );

		labelDistance = new JLabel();
		labelDistance.setText("R-L, " + mainClass.getResourceString("km"));
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.1;
		gbLayout.setConstraints( labelDistance, gbConstraints );
		add( labelDistance );
		
		textFieldDistance = new JTextField();
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.9;
		gbLayout.setConstraints( textFieldDistance, gbConstraints );
		textFieldDistance.setEditable(false);
		textFieldDistance.setHorizontalAlignment( JTextField.RIGHT );
		add( textFieldDistance );

		labelRI = new JLabel();
		labelRI.setText("n");
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.1;
		gbLayout.setConstraints( labelRI, gbConstraints );
		add( labelRI );
		
		// The range is 1.0 to 2.0 in steps of 0.00001, and the editor shows five decimals, which
		// matches the 100000 scale used for groupIndex.
		SpinnerNumberModel sm = new SpinnerNumberModel(1.5, 1.0, 2.0, 0.00001);
		spinnerRI = new JSpinner(sm);
		spinnerRI.setEditor(new JSpinner.NumberEditor(spinnerRI, "#0.00000"));
		spinnerRI.addChangeListener(this);
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.9;
		gbLayout.setConstraints( spinnerRI, gbConstraints );
		add( spinnerRI );
		
		okButton = new JButton();
		okButton.addActionListener(this);
		okButton.setText(mainClass.getResourceString("ok"));
		okButton.setName("okButton");
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.anchor = GridBagConstraints.NORTHWEST;
		gbConstraints.ipadx = 0;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.5;
		gbLayout.setConstraints( okButton, gbConstraints );
		add( okButton );
		
		cancelButton = new JButton();
		cancelButton.addActionListener( this );
		cancelButton.setText(mainClass.getResourceString("cancel"));
		cancelButton.setName("cancelButton");
		gbConstraints.fill = GridBagConstraints.NONE;
		gbConstraints.anchor = GridBagConstraints.NORTHEAST;
		gbConstraints.ipadx = 0;
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.weightx = 0.5;
		gbLayout.setConstraints( cancelButton, gbConstraints );
		add( cancelButton );
		
		// The width is at least the title's pixel width plus 50; a height of 0 places no limit on
		// height.
		setMinimumSize(new Dimension(getFontMetrics(getFont()).stringWidth(getTitle())+50, 0));
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelActions();
			}
		});

		// The first pack gives the buttons real widths, which the padding step below needs.
		pack();
		
		int maxButtonWidth = 0;
		for (Component comp : dialogPane.getComponents()) {
			if (comp instanceof JButton) {
				maxButtonWidth = Math.max(maxButtonWidth, comp.getWidth());
			}
		}
		
		// Narrower buttons get extra internal padding up to the widest one, e.g. OK at 60 px and
		// Cancel at 80 px gives OK an ipadx of 20. The second pack then applies it.
		for (Component comp : dialogPane.getComponents()) {
			if (comp instanceof JButton) {
				GridBagConstraints tmpConstraints = gbLayout.getConstraints(comp);
				tmpConstraints.ipadx = Math.max(0, maxButtonWidth - comp.getWidth());
				gbLayout.setConstraints(comp, tmpConstraints);
			}
		}
		
		pack();
		setLocationRelativeTo(mainClass.otdrWindow);
		
	}

	/**
	 * Undoes spinner edits by writing back the value stored when the dialog was shown, then hides
	 * the dialog and refreshes the main window. If no reference file exists, it returns at once
	 * and the dialog stays open.
	 */
	private void cancelActions() {
		int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
		SorFile sorFile = mainClass.getSorFile(referenceSorFileIndex);
		if (sorFile == null) {
			return;
		}

		// Required because every spinner change was already written into groupIndex.
		sorFile.fxdParams.groupIndex = savedGroupIndex;
		
		setVisible(false);

		//refresh otdrControlPanel
		mainClass.updateOtdrControlPanel();
		mainClass.updateStatusBar();
		mainClass.otdrWindow.updateUI();
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
		SorFile sorFile = mainClass.getSorFile(referenceSorFileIndex);
		if (sorFile == null) {
			return;
		}
		
		//check component
		if (source instanceof JButton) {
			JButton button = (JButton)source;
			
			// OK needs no write, since updateView has already stored each spinner value in
			// groupIndex.
			if ("okButton" == button.getName()) {

				setVisible(false);
				
				//refresh otdrControlPanel
				mainClass.updateOtdrControlPanel();
				mainClass.updateStatusBar();
				mainClass.otdrWindow.updateUI();

			} else if ("cancelButton" == button.getName()) {

				cancelActions();

			}
			
		}
		
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();

		if (source instanceof JSpinner) {
			updateView();
		}
	}

	
	/**
	 * Writes the spinner value into the reference file, then shows the distances of both cursors
	 * and the distance between them.
	 */
	public void updateView() {
		int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
		SorFile sorFile = mainClass.getSorFile(referenceSorFileIndex);
		if (sorFile == null) {
			return;
		}

		double groupIndex;
		groupIndex = Double.valueOf(spinnerRI.getValue().toString());
		// Scales n to an integer, e.g. 1.46850 becomes 146850.0 and rounds to 146850; rounding
		// avoids losing a unit when the double lands just below the integer.
		groupIndex = groupIndex * 100000;
		// groupIndex is updated before the recalcDistance calls below.
		sorFile.fxdParams.groupIndex = (int)Math.round(groupIndex);

		int leftCursor;
		int rightCursor;
		// The left cursor is the one with the smaller data index. When both indexes are equal, the
		// else branch sets both to the same point and the distance is 0.
		if (sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex() > sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex()) {
			leftCursor = sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
			rightCursor = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
		} else {
			rightCursor = sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex();
			leftCursor = sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex();
		}
		
		//left cursor
		float distanceL = (float) sorFile.recalcDistance(leftCursor);
		// Four decimals in km, the unit given in the labels.
		String tmpS = String.format("%.4f", distanceL);
		textFieldLeftCursor.setText(tmpS);

		//right cursor
		float distanceR = (float) sorFile.recalcDistance(rightCursor);
		tmpS = String.format("%.4f", distanceR);
		textFieldRightCursor.setText(tmpS);
		
		//distance
		float distance = Math.abs(distanceR - distanceL);
		tmpS = String.format("%.4f", distance);
		textFieldDistance.setText(tmpS);

	}
	
	
	/**
	 * Showing the dialog stores the current groupIndex and loads it into the spinner. If no
	 * reference file exists, the call does nothing, so the dialog is neither shown nor hidden.
	 */
	@Override
	public void setVisible(boolean visible) {
		int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
		SorFile sorFile = mainClass.getSorFile(referenceSorFileIndex);
		if (sorFile == null) {
			return;
		}

		if (visible) {
			savedGroupIndex = sorFile.fxdParams.groupIndex;

			// Reverses the 100000 scale, e.g. 146800 becomes 1.468. This fires stateChanged only
			// if the value differs from the spinner's current one.
			spinnerRI.setValue((double)sorFile.fxdParams.groupIndex / 100000);

			// Called directly because setValue fires no change event when the value is unchanged,
			// which would otherwise leave the distance fields stale.
			updateView();
		}
		
	    super.setVisible(visible);
	}
	
}
