/*
 * Shows a modal dialog with a progress bar and a Cancel button while an OTDR measurement runs.
 * Other code sets the bar's range and feeds values through setProgress. Any call to
 * setVisible(false), Cancel's included, asks the TL1 client to stop the measurement.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JProgressBar;

public class OTDRProgressDialog extends JDialog implements ActionListener {

    static final long serialVersionUID = 24;

    private MainClass mainClass;
    private GridBagLayout gbLayout;
    private GridBagConstraints gbConstraints;
    private JProgressBar progressBar;
    private JButton button;

    /**
     * The bar and the button share one constraints object and stack vertically, each ending its
     * own row.
     */
    public OTDRProgressDialog(MainClass mClass) {
        super(mClass.mainFrame);
        this.mainClass = mClass;
        this.setTitle(this.mainClass.getResourceString("OTDRMesaureProgressCaption"));
        this.setResizable(false);
        this.setModal(true);


        this.gbLayout = new GridBagLayout();
        this.setLayout(this.gbLayout);
        this.gbConstraints = new GridBagConstraints();

        this.gbConstraints.gridx = GridBagConstraints.RELATIVE;
        this.gbConstraints.gridy = GridBagConstraints.RELATIVE;
        this.gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        this.gbConstraints.gridheight = 1;
        this.gbConstraints.fill = GridBagConstraints.NONE;
        this.gbConstraints.anchor = GridBagConstraints.NORTH;
        this.gbConstraints.weightx = 1;
        this.gbConstraints.weighty = 1;
        this.gbConstraints.ipadx = 0;
        this.gbConstraints.ipady = 0;
        this.gbConstraints.insets = new Insets(10, 10, 10, 10);

        this.progressBar = new JProgressBar();
        this.progressBar.setStringPainted(true);
        this.gbLayout.setConstraints(this.progressBar, this.gbConstraints);
        this.add(this.progressBar);

        this.button = new JButton();
        this.button.addActionListener(this);
        this.button.setText(mainClass.getResourceString("cancel"));
        this.gbLayout.setConstraints(this.button, this.gbConstraints);
        this.add(this.button);

        this.pack();
        this.setLocationRelativeTo(this.mainClass.otdrWindow);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == this.button) {
            this.setVisible(false);
        }
    }

    @Override
    public void setVisible(boolean b) {
        if (!b) {
            // Every hide sends stopMeas, including when other code hides the dialog after the
            // measurement ends.
            this.mainClass.getTL1RTUClient().stopMeas();
        }
        // Because the dialog is modal, showing it blocks the caller until it is hidden.
        super.setVisible(b);
    }

    public void setMinimum(int val) {
        this.progressBar.setMinimum(val);
    }

    public void setMaximum(int val) {
        this.progressBar.setMaximum(val);
    }

    public void setProgress(int val) {
        this.progressBar.setValue(val);
        // The text is the rounded percentage of the maximum, padded to three characters, so 45 of
        // 180 shows " 25%"; it divides by the maximum alone without subtracting the minimum.
        this.progressBar.setString(String.format("%3.0f%%", 100.0f * val / this.progressBar.getMaximum()));
    }
}
