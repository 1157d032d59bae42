/*
 * Modal dialog that edits four tolerance values in the reference file's svpReferenceParams, which
 * holds them as integers in thousandths and shows them as decimals. Showing it calls updateView,
 * which fills the fields; if the file has no such parameters yet, it first writes the defaults
 * into the file. Each field is normalised when it loses focus: a comma becomes a point, the number
 * is clamped to 0..65 and reformatted, and unreadable input reverts to the stored value. OK
 * multiplies the field values by 1000 and writes them back into the file, while Cancel and closing
 * the window only hide the dialog.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TemplateParametersDialog extends JDialog implements ActionListener, FocusListener {

    static final long serialVersionUID = 27L;

    /**
     * Default tolerances in display units; updateView stores them ×1000 as 50, 1000, 2 and 1000.
     */
    public final float DEFAULT_LOSS_DEVIATION = 0.05f;
    public final float DEFAULT_REFLECTANCE_DEVIATION = 1.0f;
    public final float DEFAULT_LOSS_COEFFICIENT_DEVIATION = 0.002f;
    public final float DEFAULT_FULL_LOSS_DEVIATION = 1.0f;

    private MainClass mainClass;

    private javax.swing.JPanel dialogPane;

    private GridBagLayout  gbLayout;
    private GridBagConstraints gbConstraints;

    private JLabel labelLossDeviation;
    private JTextField textFieldLossDeviation;
    private JLabel labelReflectanceDeviation;
    private JTextField textFieldReflectanceDeviation;
    private JLabel labelAttenuationDeviation;
    private JTextField textFieldAttenuationDeviation;
    private JLabel labelFullLossDeviation;
    private JTextField textFieldFullLossDeviation;
    private JButton okButton;
    private JButton cancelButton;


    /**
     * Builds a grid of label and field rows with OK and Cancel below, then sizes both buttons to
     * the wider one.
     */
    TemplateParametersDialog(Frame owner, MainClass mClass) {

        super (owner);

        mainClass = mClass;

        dialogPane = new JPanel();
        setContentPane(dialogPane);

        setModal(true);
        setTitle(mainClass.getResourceString("TemplateParameters"));
        setResizable(false);

        gbLayout = new GridBagLayout();
        // JDialog forwards setLayout and add to its content pane, so the components end up in
        // dialogPane, where the button loops below find them.
        setLayout(gbLayout);
	gbConstraints = new GridBagConstraints();

        // Base constraints: RELATIVE places each component after the previous one and REMAINDER
        // ends a row. Fields are changed per component before each setConstraints call, which
        // stores a copy, so one object can be reused.
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.gridy = GridBagConstraints.RELATIVE;
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridheight = 1;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.anchor = GridBagConstraints.NORTH;
        gbConstraints.weightx = 1;
        gbConstraints.weighty = 0.7;
        gbConstraints.ipadx = 0;
        gbConstraints.ipady = 1;
        gbConstraints.insets = new Insets(2, 4, 2, 4);

        labelLossDeviation = new JLabel();
        labelLossDeviation.setText(mainClass.getResourceString("lossDeviationString"));
        // Each label takes one cell with weight 0.1 and its field ends the row with weight 0.9, so
        // extra width goes mostly to the fields.
        gbConstraints.gridwidth = 1;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.1;
        gbLayout.setConstraints(labelLossDeviation, gbConstraints);
        add(labelLossDeviation);

        textFieldLossDeviation = new JFormattedTextField();
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.9;
        gbLayout.setConstraints(textFieldLossDeviation, gbConstraints);
        textFieldLossDeviation.addFocusListener(this);
        textFieldLossDeviation.setHorizontalAlignment(SwingConstants.RIGHT);
        add(textFieldLossDeviation);

        labelReflectanceDeviation = new JLabel();
        labelReflectanceDeviation.setText(mainClass.getResourceString("reflectanceDeviationString"));
        gbConstraints.gridwidth = 1;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.1;
        gbLayout.setConstraints(labelReflectanceDeviation, gbConstraints);
        add(labelReflectanceDeviation);

        textFieldReflectanceDeviation = new JTextField();
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.9;
        gbLayout.setConstraints(textFieldReflectanceDeviation, gbConstraints);
        textFieldReflectanceDeviation.addFocusListener(this);
        textFieldReflectanceDeviation.setHorizontalAlignment(SwingConstants.RIGHT);
        add(textFieldReflectanceDeviation);

        labelAttenuationDeviation = new JLabel();
        labelAttenuationDeviation.setText(mainClass.getResourceString("attenuationDeviationString"));
        gbConstraints.gridwidth = 1;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.1;
        gbLayout.setConstraints(labelAttenuationDeviation, gbConstraints);
        add(labelAttenuationDeviation);

        textFieldAttenuationDeviation = new JTextField();
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.9;
        gbLayout.setConstraints(textFieldAttenuationDeviation, gbConstraints);
        textFieldAttenuationDeviation.addFocusListener(this);
        textFieldAttenuationDeviation.setHorizontalAlignment(SwingConstants.RIGHT);
        add(textFieldAttenuationDeviation);

        labelFullLossDeviation = new JLabel();
        labelFullLossDeviation.setText(mainClass.getResourceString("fullLossDeviationString"));
        gbConstraints.gridwidth = 1;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.1;
        gbLayout.setConstraints(labelFullLossDeviation, gbConstraints);
        add(labelFullLossDeviation);

        textFieldFullLossDeviation = new JTextField();
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.weightx = 0.9;
        gbLayout.setConstraints(textFieldFullLossDeviation, gbConstraints);
        textFieldFullLossDeviation.addFocusListener(this);
        textFieldFullLossDeviation.setHorizontalAlignment(SwingConstants.RIGHT);
        add(textFieldFullLossDeviation);

        okButton = new JButton();
        okButton.addActionListener(this);
        okButton.setText(mainClass.getResourceString("ok"));
        okButton.setName("okButton");
        // The buttons keep their natural size instead of filling the cell, with OK anchored left
        // and Cancel right, and each gets half the row's weight.
        gbConstraints.fill = GridBagConstraints.NONE;
        gbConstraints.anchor = GridBagConstraints.NORTHWEST;
        gbConstraints.ipadx = 0;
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

        // Keeps the dialog at least as wide as its title plus 50 pixels; a height of 0 leaves the
        // height to pack.
        this.setMinimumSize(new java.awt.Dimension(this.getFontMetrics(getFont()).stringWidth(this.getTitle()) + 50, 0));

        // Closing the window counts as Cancel.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent e) {
                cancelActions();
            }
        });

        // The first pack gives the buttons real widths. The loops then add the difference as ipadx
        // to each narrower button, and the second pack applies it. Example: OK at 60 and Cancel at
        // 80 pixels wide give OK an ipadx of 20.
        pack();

        // Pad all buttons to the width of the widest one
        int maxButtonWidth = 0;

        for (Component comp : dialogPane.getComponents()) {
            if (comp instanceof JButton) {
                maxButtonWidth = Math.max(maxButtonWidth, comp.getWidth());
            }
        }

        for (Component comp : dialogPane.getComponents()) {
            if (comp instanceof JButton) {
                // getConstraints returns a copy, so the changed copy must be set back.
                GridBagConstraints tmpConstraints = gbLayout.getConstraints(comp);
                tmpConstraints.ipadx = Math.max(0, maxButtonWidth - comp.getWidth());
                gbLayout.setConstraints(comp, tmpConstraints);
            }
        }

        pack();
        // Centred once the dialog has its size.
        setLocationRelativeTo(mainClass.otdrWindow);

    }

    public void focusGained(FocusEvent e) {

    }

    /**
     * Normalises the field that lost focus; with no reference file nothing is checked or changed.
     */
    public void focusLost(FocusEvent e) {

        Object source = e.getSource();

        int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
        SorFile sorFile = mainClass.getSorFile(referenceSorFileIndex);
        if (sorFile == null){
            return;
        }

        if (source instanceof JTextField) {

            JTextField tmpTextField = (JTextField) source;
            // oldSVal becomes the stored value in the field's format and is used if the new text
            // cannot be parsed.
            String oldSVal = "bad";
            String sVal = tmpTextField.getText();
            // Float.valueOf accepts only a point as decimal separator, so a typed comma is turned
            // into a point.
            sVal = sVal.replace(",", ".");
            String format = "%.2f";

            if (textFieldLossDeviation == tmpTextField) {
                oldSVal = String.format(format, (float) sorFile.svpReferenceParams.lossDeviation/1000);
            } else if (textFieldReflectanceDeviation == tmpTextField) {
                oldSVal = String.format(format, (float) sorFile.svpReferenceParams.reflectanceDeviation/1000);
            } else if (textFieldAttenuationDeviation == tmpTextField) {
                // Attenuation is shown with three decimals, the other fields with two.
                format = "%.3f";
                oldSVal = String.format(format, (float) sorFile.svpReferenceParams.lossCoefficientDeviation/1000);
            } else if (textFieldFullLossDeviation == tmpTextField) {
                oldSVal = String.format(format, (float) sorFile.svpReferenceParams.fullLossDeviation/1000);
            }

            // String.format uses the default locale and may write a comma, so the fallback is
            // normalised the same way.
            oldSVal = oldSVal.replace(",", ".");

            try {

                float val;

                val = Float.valueOf(sVal);

                // Example: "70" becomes 65.00, "-1" becomes 0.00, and "0,125" in the attenuation
                // field becomes 0.125.
                if (val < 0) {
                    val = 0;
                }
                if (val > 65) {
                    val = 65;
                }

                sVal = String.format(format, val);
                sVal = sVal.replace(",", ".");

            } catch (Exception exception) {
                System.out.printf("Exception: %s\n", exception.getMessage());
                sVal = oldSVal;
            }

            tmpTextField.setText(sVal);

        }

    }

    /**
     * Writes each field back as round(value × 1000), e.g. 0.05 gives 50, then hides the dialog;
     * with no reference file it only hides. Text that Float.valueOf cannot parse throws before the
     * hide, after the fields above it have already been stored.
     */
    private void okActions() {

        int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
        SorFile sorFile = mainClass.getSorFile(referenceSorFileIndex);
        if (sorFile != null){

            String tmpS;

            tmpS = textFieldLossDeviation.getText();
            // Same comma-to-point step as in focusLost, so a comma in the field still parses here.
            tmpS = tmpS.replace(',', '.');
            sorFile.svpReferenceParams.lossDeviation = Math.round(Float.valueOf(tmpS)*1000);

            tmpS = textFieldReflectanceDeviation.getText();
            tmpS = tmpS.replace(',', '.');
            sorFile.svpReferenceParams.reflectanceDeviation = Math.round(Float.valueOf(tmpS)*1000);

            tmpS = textFieldAttenuationDeviation.getText();
            tmpS = tmpS.replace(',', '.');
            sorFile.svpReferenceParams.lossCoefficientDeviation = Math.round(Float.valueOf(tmpS)*1000);

            tmpS = textFieldFullLossDeviation.getText();
            tmpS = tmpS.replace(',', '.');
            sorFile.svpReferenceParams.fullLossDeviation = Math.round(Float.valueOf(tmpS)*1000);

        }

        this.setVisible(false);

    }

    /**
     * Hides without touching the file, so edits are dropped; updateView refills the fields from
     * the file on the next show.
     */
    private void cancelActions() {

        this.setVisible(false);

    }

    /**
     * Dispatches by the button names set in the constructor.
     */
    public void actionPerformed(ActionEvent e) {


        Object source = e.getSource();

        if (source instanceof JButton) {
            JButton button=(JButton)source;
            if("okButton" == button.getName()){
                okActions();
            } else if("cancelButton" == button.getName()){
                cancelActions();
            }
        }

    }

    /**
     * Fills the fields from the reference file. When the file has no SVP parameters, the defaults
     * are written into it and the flag is set first, so they stay stored even if the dialog is
     * then cancelled.
     */
    public void updateView() {

        int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
        SorFile sorFile = mainClass.getSorFile(referenceSorFileIndex);

        if (sorFile == null){
            return;
        }

        if (!sorFile.isSVPReferenceParamsPresent) {
            sorFile.isSVPReferenceParamsPresent = true;
            sorFile.svpReferenceParams.lossDeviation = Math.round(DEFAULT_LOSS_DEVIATION*1000);
            sorFile.svpReferenceParams.reflectanceDeviation = Math.round(DEFAULT_REFLECTANCE_DEVIATION*1000);
            sorFile.svpReferenceParams.lossCoefficientDeviation = Math.round(DEFAULT_LOSS_COEFFICIENT_DEVIATION*1000);
            sorFile.svpReferenceParams.fullLossDeviation = Math.round(DEFAULT_FULL_LOSS_DEVIATION*1000);
        }

        String tmpS;

        // Stored thousandths are shown as decimals, e.g. 1000 as 1.00 and 2 as 0.002.
        tmpS = String.format("%.2f", (float) sorFile.svpReferenceParams.lossDeviation/1000);
        textFieldLossDeviation.setText(tmpS);
        tmpS = String.format("%.2f", (float) sorFile.svpReferenceParams.reflectanceDeviation/1000);
        textFieldReflectanceDeviation.setText(tmpS);
        tmpS = String.format("%.3f", (float) sorFile.svpReferenceParams.lossCoefficientDeviation/1000);
        textFieldAttenuationDeviation.setText(tmpS);
        tmpS = String.format("%.2f", (float) sorFile.svpReferenceParams.fullLossDeviation/1000);
        textFieldFullLossDeviation.setText(tmpS);

    }

    /**
     * The fields are refreshed before super.setVisible, because on a modal dialog that call blocks
     * until the dialog is hidden.
     */
    @Override
    public void setVisible(boolean visible) {

        if (visible){
            updateView();
        }

        super.setVisible(visible);

    }

}
