/*
 * Builds a modal, fixed-size about box that stacks three rows in one grid column: an icon label
 * with text, a version line and an OK button, all texts taken from the main class resources. The
 * constructor lays everything out and packs it. The only event handled is the OK click, which
 * hides the dialog so that the caller's modal show call returns.
 */
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog implements ActionListener{

    static final long serialVersionUID = 14;

    AboutDialog(Frame owner, MainClass mClass)
    {
        super(owner);
        mainClass = mClass;
        setModal(true);
        setTitle(mainClass.getResourceString("AboutDialogCaption"));
        setResizable(false);
        gbLayout = new GridBagLayout();
        setLayout(gbLayout);
        
        gbConstraints = new GridBagConstraints();
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.gridy = GridBagConstraints.RELATIVE;
        // REMAINDER makes each added component end its row, so the three components stack
        // vertically without explicit grid coordinates.
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridheight = 1;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.anchor = GridBagConstraints.NORTH;
        gbConstraints.weightx = 1.0;
        gbConstraints.weighty = 1.0;
        gbConstraints.ipadx = 0;
        gbConstraints.ipady = 0;
        gbConstraints.insets = new Insets(10, 20, 0, 20);
        JLabel label = new JLabel();
        label.setText(mainClass.getResourceString("AboutDialogText"));
        label.setIcon(mainClass.loadImageIcon("AboutDialogIcon"));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        gbLayout.setConstraints(label, gbConstraints);
        this.add(label);
        gbConstraints.insets = new Insets(5, 20, 0, 20);
        JLabel verLabel = new JLabel();
        // The version line joins two resource strings with a colon and a space between them,
        // giving the version label text followed by the version number.
        String tmpS = mainClass.getResourceString("version");
        tmpS += ": ";
        tmpS += mainClass.getResourceString("versionNumber");
        verLabel.setText(tmpS);
        verLabel.setHorizontalAlignment(SwingConstants.CENTER);
        gbLayout.setConstraints(verLabel, gbConstraints);
        this.add(verLabel);
        gbConstraints.insets = new Insets(10, 20, 10, 20);
        // With fill NONE the button keeps its preferred width and, under the NORTH anchor, sits
        // centered instead of stretching across the dialog.
        gbConstraints.fill = GridBagConstraints.NONE;
        okButton = new JButton();
        okButton.addActionListener(this);
        okButton.setText(mainClass.getResourceString("ok"));
        okButton.setName("okButton");
        gbLayout.setConstraints(okButton, gbConstraints);
        this.add(okButton);
        // Packing before positioning lets setLocationRelativeTo center the final size on the main
        // frame.
        pack();
        setLocationRelativeTo(mainClass.mainFrame);
    }
    
    private MainClass mainClass;
    private JButton okButton;
    private GridBagLayout gbLayout;
    private GridBagConstraints gbConstraints;
    @Override
    public void actionPerformed(ActionEvent evt) 
    {
        Object src = evt.getSource();
        if( okButton == src )
        {
            this.setVisible(false);
        }
    }
}
