/*
 * Shows a modal form for four analysis thresholds of the reference trace file, each on a row with
 * a label, an editable number field and a dB unit, with OK and Cancel beneath. Showing the dialog
 * loads the file's fixed parameters into the fields, scaled to decibels, and edits are clamped to
 * per-row limits as they are committed. OK scales the values back and writes them into the file's
 * fixed parameters, while Cancel reloads the file values and discards edits. Loading, saving and
 * showing each look up the reference file through the main class first and return early when there
 * is none. Button widths are equalized once, after the first layout.
 */
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class AnalisysParametersDialog extends JDialog  implements ActionListener, PropertyChangeListener{

    static final long serialVersionUID = 10;
    /**
     * Formatted field that carries its own inclusive lower and upper bound; both are 0 until set,
     * and only propertyChange reads them.
     */
    private class ParametersTextField extends JFormattedTextField
    {

        static final long serialVersionUID = 11;
        public ParametersTextField()
        {

        }

        public void setMaxValue(float val)
        {
            maxValue = val;
        }
        public void setMinValue(float val)
        {
            minValue = val;
        }

        public float getMaxValue()
        {
            return maxValue;
        }
        public float getMinValue()
        {
            return minValue;
        }


        private float maxValue;
        private float minValue;
    }
    
    /**
     * Row indices shared by the three static tables and the field array; the count must match the
     * length of each table.
     */
    public static final int MISC_PARAMETERS_NUMBER = 4;
    public static final int LT_PARAMETER_INDEX = 0;
    public static final int RT_PARAMETER_INDEX = 1;
    public static final int ET_PARAMETER_INDEX = 2;
    public static final int BC_PARAMETER_INDEX = 3;
    
    private static final String[] parametersString =
    {
        "LT_STRING",
        "RT_STRING",
        "ET_STRING",
        "BC_STRING"
    };


    private static final String[] parametersDimensionString =
    {
        "dB",
        "dB",
        "dB",
        "dB"
    };
    /**
     * Pairs of {minimum, maximum} in dB for each row, in index order; for example, the reflectance
     * row accepts -65 to 0.
     */
    private static final float[][] parametersMinMax =
    {
        {0.f, 65.f},
        {-65.f, 0.f},
        {0.f, 65.f},
        {-90.f, -40.f}
    };

    private JLabel[] labelMiscParameters;
    private ParametersTextField[] textFieldMiscParameters;
    private JLabel[] labelMiscParametersDimension;

    private JButton cancelButton;
    private JButton okButton;

    private MainClass mainClass;

    private GridBagLayout gbLayout;
    private GridBagConstraints gbConstraints;

    private int buttonWidth;

    private JPanel dialogPane;
    AnalisysParametersDialog(Frame owner, MainClass mClass)
    {
        super(owner);
        mainClass = mClass;
        dialogPane = new JPanel();
        setContentPane(dialogPane);
        setModal(true);
        setTitle(mainClass.getResourceString("Analisys_parameters"));
        setResizable(false);
        gbLayout = new GridBagLayout();
        // JDialog forwards setLayout and add to its content pane, so this layout and every
        // component added below end up on dialogPane, which reallocButtons later scans.
        setLayout(gbLayout);


        gbConstraints = new GridBagConstraints();
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.gridy = GridBagConstraints.RELATIVE;
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridheight = 1;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.anchor = GridBagConstraints.NORTH;
        gbConstraints.weightx = 1.0;
        gbConstraints.weighty = 0.7;
        gbConstraints.ipadx = 0;
        gbConstraints.ipady = 0;
        gbConstraints.insets = new Insets(0, 0, 0, 0);

        labelMiscParameters = new JLabel[MISC_PARAMETERS_NUMBER];
        textFieldMiscParameters = new ParametersTextField[MISC_PARAMETERS_NUMBER];
        labelMiscParametersDimension = new JLabel[MISC_PARAMETERS_NUMBER];

        // Each pass adds one row: the label and the field take one cell each, and the unit label
        // ends the row with REMAINDER; weights of 0.6, 0.3 and 0.2 share spare width across the
        // three columns.
        for( int i = 0; i < labelMiscParameters.length; ++i )
        {
            gbConstraints.gridwidth = 1;
            gbConstraints.gridx = GridBagConstraints.RELATIVE;
            gbConstraints.weightx = 0.6;
            labelMiscParameters[i] = new JLabel();
            labelMiscParameters[i].setText(mainClass.getResourceString(parametersString[i]));
            labelMiscParameters[i].setHorizontalAlignment(JLabel.RIGHT);
            gbLayout.setConstraints(labelMiscParameters[i], gbConstraints);
            add(labelMiscParameters[i]);
            textFieldMiscParameters[i] = new ParametersTextField();
            // Listening only to the "value" property means propertyChange runs when a committed
            // value changes, not on each keystroke.
            textFieldMiscParameters[i].addPropertyChangeListener("value", this);
            textFieldMiscParameters[i].setMinValue(parametersMinMax[i][0]);
            textFieldMiscParameters[i].setMaxValue(parametersMinMax[i][1]);
            gbConstraints.gridwidth = 1;
            gbConstraints.gridx = GridBagConstraints.RELATIVE;
            gbConstraints.weightx = 0.3;
            gbLayout.setConstraints(textFieldMiscParameters[i], gbConstraints);
            textFieldMiscParameters[i].setEditable(true);
            textFieldMiscParameters[i].setHorizontalAlignment(JFormattedTextField.RIGHT);
            add(textFieldMiscParameters[i]);
            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gbConstraints.gridx = GridBagConstraints.RELATIVE;
            gbConstraints.weightx = 0.2;
            labelMiscParametersDimension[i] = new JLabel();
            labelMiscParametersDimension[i].setText(parametersDimensionString[i]);
            gbLayout.setConstraints(labelMiscParametersDimension[i], gbConstraints);
            add(labelMiscParametersDimension[i]);
        }

        okButton = new JButton();
        okButton.addActionListener(this);
        okButton.setText(mainClass.getResourceString("ok"));
        okButton.setName("okButton");
        // The two buttons share the last row: OK takes one cell anchored left, and Cancel ends the
        // row anchored right, both at preferred size.
        gbConstraints.fill = GridBagConstraints.NONE;
        gbConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbConstraints.gridwidth = 1;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.5;
        gbLayout.setConstraints(okButton, gbConstraints);
        add(okButton);
        cancelButton = new JButton();
        cancelButton.addActionListener(this);
        cancelButton.setText(mainClass.getResourceString("cancel"));
        cancelButton.setName("cancelButton");
        gbConstraints.fill = GridBagConstraints.NONE;
        gbConstraints.anchor = GridBagConstraints.NORTHEAST;
        gbConstraints.ipadx = 0;
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.5;
        gbLayout.setConstraints(cancelButton, gbConstraints);
        add(cancelButton);
        pack();
        setLocationRelativeTo(mainClass.otdrWindow);


        // Resizing the content pane retries the width equalization, which takes effect only while
        // buttonWidth is still 0.
        dialogPane.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e)
            {
                reallocButtons();
            }
        });
        buttonWidth = 0;
    }

    // Keeps the edited value within the field's allowed range
    public void propertyChange(PropertyChangeEvent evt)
    {
        Object source = evt.getSource();
        if( source instanceof ParametersTextField)
        {
            ParametersTextField prmFld = (ParametersTextField)source;
            // The value is expected to be a Float, as updateView stores it. Setting a bound fires
            // this listener again, and that second pass finds the value in range and stops. For
            // example, 70 entered in the loss field is replaced by 65.
            float value = (Float)prmFld.getValue();
            if( prmFld.getMinValue() > value)
                prmFld.setValue(prmFld.getMinValue());
            if( prmFld.getMaxValue() < value)
                prmFld.setValue(prmFld.getMaxValue());
        }
    }


    @Override
    public void setVisible(boolean b)
    {
        // With no reference file the call returns before reaching super.setVisible, so the
        // dialog's visibility stays as it was.
        SorFile sorFile = mainClass.getSorFile(mainClass.getReferenceSorFileIndex() );
        if(  null == sorFile )
        {
            return;
        }
        if( b )
        {
            setTitle(mainClass.getResourceString("Analisys_parameters") + " - " + sorFile.getFileName());
            reallocButtons();
        }
        // Fields are refreshed before super.setVisible because showing a modal dialog blocks until
        // it is hidden.
        updateView();

        cancelButton.requestFocus();
        super.setVisible(b);
    }

    // Gives all buttons the width of the widest one (done once)
    private void reallocButtons()
    {
        // Widths come from the current layout, so this must run after pack. If every button still
        // measures 0, buttonWidth stays 0 and a later call tries again. For example, OK at 60 px
        // and Cancel at 82 px give OK an ipadx of 22, so both reach 82.
        if( 0 == buttonWidth )
        {
            int maxWidth = 0;

            for( Component comp : dialogPane.getComponents() )
            {
                if( comp instanceof JButton || comp instanceof JToggleButton)
                {
                    maxWidth = Math.max(maxWidth, comp.getWidth());
                    
                }
            }
            for( Component comp : dialogPane.getComponents() )
            {
                if( comp instanceof JButton || comp instanceof JToggleButton)
                {
                    GridBagConstraints tmpConstraints = gbLayout.getConstraints(comp);
                    tmpConstraints.ipadx = Math.max(0, maxWidth - comp.getWidth());
                    gbLayout.setConstraints(comp, tmpConstraints);
                }
            }
            dialogPane.validate();
            buttonWidth = maxWidth;
        }
    }


    public void updateView()
    {

        SorFile sorFile = mainClass.getSorFile(mainClass.getReferenceSorFileIndex() );
        if(  null == sorFile )
        {
            return;
        }
        // The float cast applies before the division, so fractions are kept; for example, a stored
        // loss threshold of 200 shows as 0.2.
        textFieldMiscParameters[LT_PARAMETER_INDEX].setValue((float)sorFile.fxdParams.lossThreshold/1000);
        // Reflectance and backscatter are shown negated; for example, a stored backscatter
        // coefficient of 800 divided by 10 shows -80.0 dB, inside its -90 to -40 range.
        textFieldMiscParameters[RT_PARAMETER_INDEX].setValue((float)-sorFile.fxdParams.reflectanceThreshold/1000);
        textFieldMiscParameters[ET_PARAMETER_INDEX].setValue((float)sorFile.fxdParams.endOfFiberThreshold/1000);
        textFieldMiscParameters[BC_PARAMETER_INDEX].setValue((float)-sorFile.fxdParams.backscatterCoefficient/10);

        // Repacking fits the dialog to the new field contents.
        pack();
    }


    public void actionPerformed(ActionEvent evt)
    {

        Object src = evt.getSource();

        if( okButton == src )
        {
            SorFile sorFile = mainClass.getSorFile(mainClass.getReferenceSorFileIndex());
            if(  null == sorFile )
            {
                return;
            }
            //Setup parameters;
            sorFile.fxdParams.lossThreshold = Math.round(1000* (Float)textFieldMiscParameters[LT_PARAMETER_INDEX].getValue());
            // Like the loss threshold above, each write reverses the scaling in updateView and
            // rounds to the nearest integer: -40.0 dB reflectance times -1000 gives 40000, and
            // -80.0 dB backscatter times -10 gives 800, narrowed to short.
            sorFile.fxdParams.reflectanceThreshold = Math.round(-1000* (Float)textFieldMiscParameters[RT_PARAMETER_INDEX].getValue());
            sorFile.fxdParams.endOfFiberThreshold = Math.round(1000* (Float)textFieldMiscParameters[ET_PARAMETER_INDEX].getValue());
            sorFile.fxdParams.backscatterCoefficient = (short)Math.round(-10* (Float)textFieldMiscParameters[BC_PARAMETER_INDEX].getValue());

            setVisible(false);
        }
        else if( cancelButton == src )
        {
            // Reloading from the file overwrites any edits, so the next opening starts from the
            // stored values.
            updateView();
            setVisible(false);
        }
    }
}
