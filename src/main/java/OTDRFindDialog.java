/*
 * Shows a modal wait dialog during a connection attempt to the module, with a message label, an
 * optional animated icon and one button whose caption and behaviour follow a state index. A Swing
 * timer firing every 100 ms steps the icon through numbered image resources. The timer starts only
 * through startTimer and stops whenever the dialog is hidden. Showing the dialog resets the button
 * to its cancel state. Pressing the button in that state disconnects the TL1 RTU client, and in
 * either state hides the dialog.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;

public class OTDRFindDialog extends JDialog  implements ActionListener
{
    static final long serialVersionUID = 22L;

    private MainClass mainClass;

    private GridBagLayout gbLayout;
    private GridBagConstraints gbConstraints;
    private JLabel label;
    private JLabel iconLabel;
    private ImageIcon icon;
    private JButton button;
    private Timer timer;

    public OTDRFindDialog(MainClass mClass)
    {
        super(mClass.mainFrame);
        mainClass = mClass;
        setTitle(mainClass.getResourceString("OTDRFindDialogCaption"));
        setResizable(false);
        setModal(true);

        gbLayout = new GridBagLayout();
        setLayout(gbLayout);

        gbConstraints = new GridBagConstraints();
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.gridy = GridBagConstraints.RELATIVE;
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridheight = 1;
        gbConstraints.fill = GridBagConstraints.NONE;
        gbConstraints.anchor = GridBagConstraints.NORTH;
        gbConstraints.weightx = 1.0;
        gbConstraints.weighty = 1.0;
        gbConstraints.ipadx = 0;
        gbConstraints.ipady = 0;
        gbConstraints.insets = new Insets(10, 10, 10, 10);
        
        label = new JLabel();
        label.setText(mainClass.getResourceString("CONNECTING_TO_OTDR_MODULE_PLEASE_WAIT"));
        gbLayout.setConstraints(label, gbConstraints);
        add(label);
        icon = mainClass.loadImageIcon("resources/connect1.gif");
        // The icon label exists only if the first frame loads, and setIcon checks for it, so a
        // missing resource leaves the dialog without animation.
        if( null != icon )
        {
            iconLabel = new JLabel(icon);
            gbLayout.setConstraints(iconLabel, gbConstraints);
            add(iconLabel);
        }
        button = new JButton();
        button.addActionListener(this);
        gbLayout.setConstraints(button, gbConstraints);
        add(button);
        
        // The dialog itself handles timer ticks, so actionPerformed tells them apart from button
        // clicks by the event source.
        timer = new Timer(100, this);
        
        pack();
        setLocationRelativeTo(mainClass.otdrWindow);
    }

    private int iconIndex = 1;
    private int iconIndexDelta = 1;
    private static final int maxIconIndex = 5;
    public void actionPerformed(ActionEvent e)
    {
        Object source;
        source = e.getSource();
        if( source == button)
        {
            if ( buttonStateIndex == BUTTON_STATE_CANCEL )
            {
                mainClass.getTL1RTUClient().disconnect();
            }
            setVisible(false);
        }
        else if( source == timer )
        {
            // Animate the icon back and forth through connect1..connect5
            String iconString = String.format("resources/connect%d.gif", iconIndex);
            // The index bounces between 1 and 5 and repeats each end frame once: starting from 1,
            // the frames shown are 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 1, 2, and so on.
            iconIndex += iconIndexDelta;
            if( maxIconIndex < iconIndex || 1 > iconIndex )
            {
                iconIndexDelta = -iconIndexDelta;
                iconIndex += iconIndexDelta;
            }
            setIcon(mainClass.loadImageIcon(iconString));
        }
    }

    public void setButtonStateIndex(int to)
    {
        buttonStateIndex = to;
        // The index selects a resource key in buttonStrings, so only BUTTON_STATE_CANCEL and
        // BUTTON_STATE_OK are valid.
        button.setText(mainClass.getResourceString(buttonStrings[buttonStateIndex]));
    }
    public void setLabelText(String to)
    {
        label.setText(to);
    }
    public void setIcon(ImageIcon to)
    {
        icon = to;
        if( null != iconLabel )
        {
            iconLabel.setIcon(icon);
        }
    }
    public String getLabelText()
    {
        return label.getText();
    }
    public int getButtonStateIndex()
    {
        return buttonStateIndex;
    }

    public static final int BUTTON_STATE_CANCEL = 0;
    public static final int BUTTON_STATE_OK = 1;
    private static final String[] buttonStrings =
    {
        "cancel",
        "ok"
    };
    
    private int buttonStateIndex;
    
    public void setVisible(boolean b)
    {
        if( b )
        {
            // The caption is reset before super.setVisible, which blocks while a modal dialog is
            // shown.
            setButtonStateIndex(BUTTON_STATE_CANCEL);
            updateView();
        }
        else
        {
            stopTimer();
        }
        button.requestFocus();
        super.setVisible(b);
    }

    public void updateView()
    {


        pack();
    }
    
    public void startTimer()
    {
        timer.start();
    }
    public void stopTimer()
    {
        timer.stop();
    }
}
