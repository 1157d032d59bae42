/*
 * Builds a modal dialog where the user edits OTDR measurement settings held in the main class's
 * module parameters, and sends each change to the TL1 client as soon as it is made. The
 * constructor lays out one row per dialogElements entry and names every control after that entry's
 * caption key; updateView and the listeners later find controls only by that name. Showing the
 * dialog takes a snapshot of the parameters and fills the controls. Combo and checkbox changes go
 * through itemStateChanged and text fields through focusLost, each writing one parameter field and
 * calling the matching client change method. Cancel restores the snapshot and requeues all
 * parameters, while OK just hides.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class OTDRParametersDialog extends JDialog implements ActionListener, ItemListener, FocusListener {

    static final long serialVersionUID = 25;

    /**
     * Describes one row: the class of its input control, the resource key that supplies both the
     * caption text and the component name, and the resource key for the units text.
     */
    private static class DialogElement {
        public Class<?> clss;
        public String captionID;
        public String unitsID;

        DialogElement(Class<?> cls,  String capID, String unID) {
            this.clss = cls;
            this.captionID = capID;
            this.unitsID = unID;
        }
    }

    /**
     * Rows in display order; the position of each entry is the index named by the matching PDE_
     * constant, so reordering entries means renumbering those constants too.
     */
    static DialogElement dialogElements[] = new DialogElement[] {
            new DialogElement(JComboBox.class,  "OpticalFiberType", ""),
            new DialogElement(JComboBox.class,  "LMax", "km"),
            new DialogElement(JComboBox.class,  "ResolutionDL", "m"),
            new DialogElement(JComboBox.class,  "PulseWidth", "ns"),
            new DialogElement(JTextField.class, "BackscatterCoefficient", "dB"),
            new DialogElement(JTextField.class, "RefractiveIndexN", ""),
            new DialogElement(JComboBox.class,  "NAVR", ""),
            new DialogElement(JComboBox.class,  "TAVR", ""),
            new DialogElement(JCheckBox.class,  "ISLP", ""),
            new DialogElement(JCheckBox.class,  "ISHR", ""),
            new DialogElement(JCheckBox.class,  "ISFL", "")
    };

    /**
     * Indices into dialogElements; the constructor uses them to pick which rows get a checkbox,
     * and the listeners use them to look up caption keys for matching controls by name.
     */
    public static final int PDE_FIBER_TYPE  = 0;
    public static final int PDE_L_MAX       = 1;
    public static final int PDE_RES         = 2;
    public static final int PDE_PULSE       = 3;
    public static final int PDE_BC          = 4;
    public static final int PDE_N           = 5;
    public static final int PDE_NAVR        = 6;
    public static final int PDE_TAVR        = 7;
    public static final int PDE_ISLP        = 8;
    public static final int PDE_ISHR        = 9;
    public static final int PDE_ISFL        = 10;

    /**
     * Values written to the on/off parameter fields; stored values are upper-cased before
     * comparison, so a lowercase value from the parameters still matches.
     */
    public static final String onString   = "ON";
    public static final String offString  = "OFF";

    private MainClass mainClass;
    private GridBagLayout gbLayout;
    private GridBagConstraints gbConstraints;
    private JPanel buttonsPanel;
    private JButton okButton;
    private JButton cancelButton;
    private JButton defaultButton;
    /**
     * Copy of the parameters taken each time the dialog is shown, which Cancel puts back.
     */
    private OTDRModuleParameters bakOTDRModuleParameters;

    /**
     * Builds the whole layout once; the controls are left empty here and are filled by updateView
     * when the dialog is shown.
     */
    OTDRParametersDialog(MainClass mClass) {
        super(mClass.mainFrame);
        this.mainClass = mClass;
        this.setModal(true);
        this.setTitle(mainClass.getResourceString("OTDRParametersDialogCaption"));
        this.setResizable(false);
        this.gbLayout = new GridBagLayout();
        this.setLayout(gbLayout);
        this.gbConstraints = new GridBagConstraints();
        // One constraints object is reused and changed before each add; setConstraints stores a
        // copy per component, so later changes do not affect controls already added.
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.gridy = GridBagConstraints.RELATIVE;
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridheight = 1;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.anchor = GridBagConstraints.NORTH;
        gbConstraints.weightx = 1;
        gbConstraints.weighty = 1;
        gbConstraints.ipadx = 0;
        gbConstraints.ipady = 0;
        gbConstraints.insets = new Insets(2, 2, 2, 2);

        // The NAVR and TAVR checkboxes join this group, so selecting one deselects the other.
        ButtonGroup bgAveraging = new ButtonGroup();

        for(int i = 0; i < OTDRParametersDialog.dialogElements.length; i++) {
            gbConstraints.gridwidth = 1;
            // Checkbox-only rows start at column 0 so they line up under the caption labels.
            if (PDE_ISLP == i || PDE_ISHR == i || PDE_ISFL == i ) {
                gbConstraints.gridx = 0;
            } else {
                gbConstraints.gridx = GridBagConstraints.RELATIVE;
            }
            gbConstraints.weightx = 1.0f;
            // The two averaging rows and the three flag rows show a checkbox where the other rows
            // show a caption label.
            if (PDE_NAVR != i && PDE_TAVR != i && PDE_ISLP != i && PDE_ISHR != i && PDE_ISFL != i) {
                JLabel tmpLabel = new JLabel();
                tmpLabel.setName(OTDRParametersDialog.dialogElements[i].captionID);
                tmpLabel.setText(mainClass.getResourceString(OTDRParametersDialog.dialogElements[i].captionID));
                tmpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                this.gbLayout.setConstraints(tmpLabel, this.gbConstraints);
                this.add(tmpLabel);
            } else {
                JCheckBox tmpCheckBox = new JCheckBox();
                tmpCheckBox.setName(OTDRParametersDialog.dialogElements[i].captionID);
                tmpCheckBox.setText(mainClass.getResourceString(OTDRParametersDialog.dialogElements[i].captionID));
                tmpCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
                this.gbLayout.setConstraints(tmpCheckBox, this.gbConstraints);
                this.add(tmpCheckBox);
                switch (i) {
                    case PDE_NAVR:
                    case PDE_TAVR:
                        // Only the averaging pair is grouped; the three flag checkboxes toggle
                        // independently.
                        bgAveraging.add(tmpCheckBox);
                }
            }
            // A RELATIVE width makes the input control next-to-last in its row, leaving the last
            // cell for the units label.
            gbConstraints.gridwidth = GridBagConstraints.RELATIVE;
            gbConstraints.gridx = GridBagConstraints.RELATIVE;
            gbConstraints.weightx = 1.0f;
            // JCheckBox rows add no control here, so their checkbox is followed directly by the
            // units label.
            if (JTextField.class == OTDRParametersDialog.dialogElements[i].clss) {
                JTextField tmpTextField = new JTextField();
                // The component name is the caption key, which is how updateView, itemStateChanged
                // and focusLost tell the controls apart.
                tmpTextField.setName(OTDRParametersDialog.dialogElements[i].captionID);
                tmpTextField.setEditable(true);
                // Text field values are only checked and sent when focus leaves the field.
                tmpTextField.addFocusListener(this);
                this.gbLayout.setConstraints(tmpTextField, this.gbConstraints);
                this.add(tmpTextField);
            } else if (JComboBox.class == OTDRParametersDialog.dialogElements[i].clss) {
                JComboBox tmpComboBox = new JComboBox();
                tmpComboBox.setName(OTDRParametersDialog.dialogElements[i].captionID);
                tmpComboBox.setEnabled(true);
                tmpComboBox.setEditable(false);
                this.gbLayout.setConstraints(tmpComboBox, this.gbConstraints);
                this.add(tmpComboBox);
            }

            // REMAINDER ends the row, so the next element starts on a new line.
            gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gbConstraints.gridx = GridBagConstraints.RELATIVE;
            gbConstraints.weightx = 1.0f;
            JLabel labelUnits = new JLabel();
            labelUnits.setName(OTDRParametersDialog.dialogElements[i].unitsID);
            // Every row gets a units label, even where the units key is empty; the leading space
            // keeps the units apart from the control.
            labelUnits.setText(" " + mainClass.getResourceString(OTDRParametersDialog.dialogElements[i].unitsID));
            labelUnits.setHorizontalAlignment(SwingConstants.LEFT);
            this.gbLayout.setConstraints(labelUnits, this.gbConstraints);
            this.add(labelUnits);

        }
        gbConstraints.gridx = GridBagConstraints.RELATIVE;
        gbConstraints.gridy = GridBagConstraints.RELATIVE;
        gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gbConstraints.gridheight = 1;
        gbConstraints.fill = GridBagConstraints.HORIZONTAL;
        gbConstraints.anchor = GridBagConstraints.NORTH;
        gbConstraints.weightx = 0;
        gbConstraints.weighty = 0;
        gbConstraints.ipadx = 0;
        gbConstraints.ipady = 0;
        // The buttons row spans the full width, with extra space above and below and no stretch
        // weight.
        gbConstraints.insets = new Insets(10, 0, 20, 0);
        this.buttonsPanel = new JPanel();
        this.gbLayout.setConstraints(this.buttonsPanel, this.gbConstraints);
        this.add(this.buttonsPanel);
        // The panel reuses the dialog's GridBagLayout object, so the buttons' constraints are
        // stored in gbLayout too and resizeButtons can read them from there.
        this.buttonsPanel.setLayout(this.gbLayout);

        gbConstraints.gridwidth = 1;
        gbConstraints.gridheight = 1;
        gbConstraints.fill = GridBagConstraints.NONE;
        gbConstraints.insets = new Insets(0, 0, 0, 0);

        // OK, Cancel and Default sit in one row, anchored east, center and west in their cells.
        gbConstraints.anchor = GridBagConstraints.EAST;
        this.okButton = new JButton();
        this.okButton.addActionListener(this);
        this.okButton.setText(mainClass.getResourceString("ok"));
        this.gbLayout.setConstraints(this.okButton, this.gbConstraints);
        this.buttonsPanel.add(this.okButton);

        gbConstraints.anchor = GridBagConstraints.CENTER;
        this.cancelButton = new JButton();
        this.cancelButton.addActionListener(this);
        this.cancelButton.setText(mainClass.getResourceString("cancel"));
        this.gbLayout.setConstraints(this.cancelButton, this.gbConstraints);
        this.buttonsPanel.add(this.cancelButton);

        gbConstraints.anchor = GridBagConstraints.WEST;
        this.defaultButton = new JButton();
        this.defaultButton.addActionListener(this);
        this.defaultButton.setText(mainClass.getResourceString("default"));
        this.gbLayout.setConstraints(this.defaultButton, this.gbConstraints);
        this.buttonsPanel.add(this.defaultButton);

        // Packing here gives the buttons real widths, which resizeButtons reads the first time the
        // dialog is shown.
        this.pack();
        this.setLocationRelativeTo(mainClass.otdrWindow);
    }

    /**
     * Pads every button to the width of the widest, so OK, Cancel and Default end up the same
     * width. For widths 60, 80 and 70 the ipadx values become 20, 0 and 10. Widths come from the
     * last layout, so the pack done in the constructor must have happened first; the padding
     * already in them from an earlier showing is taken off.
     */
    private void resizeButtons() {
        int maxButtonWidth = 0;

        for (Component comp : this.buttonsPanel.getComponents()) {
            if (comp instanceof JButton) {
                maxButtonWidth = Math.max(comp.getWidth() - this.gbLayout.getConstraints(comp).ipadx, maxButtonWidth);
            }
        }
        for (Component comp : this.buttonsPanel.getComponents()) {
            if (comp instanceof JButton) {
                // getConstraints returns a copy, so the new ipadx only applies once it is written
                // back with setConstraints.
                GridBagConstraints tmpConstraints = this.gbLayout.getConstraints(comp);
                if (tmpConstraints != null) {
                    tmpConstraints.ipadx = Math.max(0, maxButtonWidth - comp.getWidth() + tmpConstraints.ipadx);
                    gbLayout.setConstraints(comp, tmpConstraints);
                }
            }
        }
        // Lays out the panel again so the new padding shows without repacking the dialog.
        this.buttonsPanel.validate();
    }

    @Override
    public void setVisible(boolean b) {
        // Order matters: the snapshot is taken before any edit can happen, and the buttons are
        // resized from the previous layout before updateView repacks.
        if (b) {
            this.bakOTDRModuleParameters = mainClass.getOTDRModuleParameters().clone();
            this.resizeButtons();
            this.updateView();
        }
        super.setVisible(b);
    }

    /**
     * Copies the current module parameters into every control by matching component names to
     * caption keys; it runs on show, after Default, and after most edits so that dependent
     * controls show current values.
     */
    public void updateView() {
        // Without a connection the controls keep whatever they last showed and the dialog is not
        // repacked.
        if (!this.mainClass.getTL1RTUClient().isConnected()) { // not connected, exiting...
            return;
        }

        // Only the content pane's direct children are visited; the buttons live inside
        // buttonsPanel and are skipped.
        for (Component comp : this.getContentPane().getComponents()) {
            if (comp instanceof JCheckBox) {
                JCheckBox tmpCheckBox = (JCheckBox) comp;
                // The listener is removed while the state is set in code, so a refresh does not
                // fire itemStateChanged and send the value back to the client.
                tmpCheckBox.removeItemListener(this);
                boolean check = false;
                // NAVR is checked when time averaging is OFF and TAVR when it is ON.
                if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_NAVR].captionID) == 0) {
                    if (this.mainClass.getOTDRModuleParameters().isTA.toUpperCase().compareTo(OTDRParametersDialog.offString) == 0) {
                        check = true;
                    }
                } else if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_TAVR].captionID) == 0) {
                    if (this.mainClass.getOTDRModuleParameters().isTA.toUpperCase().compareTo(OTDRParametersDialog.onString) == 0) {
                        check = true;
                    }
                } else if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_ISLP].captionID) == 0) {
                    if (this.mainClass.getOTDRModuleParameters().isLP.toUpperCase().compareTo(OTDRParametersDialog.onString) == 0) {
                        check = true;
                    }
                } else if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_ISHR].captionID) == 0) {
                    if (this.mainClass.getOTDRModuleParameters().isHR.toUpperCase().compareTo(OTDRParametersDialog.onString) == 0) {
                        check = true;
                    }
                } else if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_ISFL].captionID) == 0) {
                    if (this.mainClass.getOTDRModuleParameters().isFl.toUpperCase().compareTo(OTDRParametersDialog.onString) == 0) {
                        check = true;
                    }
                }
                tmpCheckBox.setSelected(check);
                tmpCheckBox.addItemListener(this);
            } else if (comp instanceof JTextField) {
                JTextField tmpTextField = (JTextField) comp;
                // Text fields show the stored strings as they are; formatting happens only in
                // focusLost.
                if (tmpTextField.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_BC].captionID) == 0) {
                    tmpTextField.setText(this.mainClass.getOTDRModuleParameters().bC);
                } else if (tmpTextField.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_N].captionID) == 0) {
                    tmpTextField.setText(this.mainClass.getOTDRModuleParameters().rI);
                }
            } else if (comp instanceof JComboBox) {
                JComboBox tmpComboBox = (JComboBox) comp;
                // Removing the listener first matters because removeAllItems, addItem and
                // setSelectedItem all fire item events.
                tmpComboBox.removeItemListener(this);

                String currentItem = null;
                String[] cbItemsArray = null;

                if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_FIBER_TYPE].captionID) == 0) {
                    cbItemsArray = this.mainClass.getOTDRModuleParameters().wLList;
                    currentItem = this.mainClass.getOTDRModuleParameters().wL;
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_L_MAX].captionID) == 0) {
                    cbItemsArray = this.mainClass.getOTDRModuleParameters().lMaxList;
                    currentItem = this.mainClass.getOTDRModuleParameters().lMax;
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_RES].captionID) == 0) {
                    cbItemsArray = this.mainClass.getOTDRModuleParameters().resList;
                    currentItem = this.mainClass.getOTDRModuleParameters().res;
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_PULSE].captionID) == 0) {
                    cbItemsArray = this.mainClass.getOTDRModuleParameters().plsList;
                    currentItem = this.mainClass.getOTDRModuleParameters().pls;
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_NAVR].captionID) == 0) {
                    cbItemsArray = this.mainClass.getOTDRModuleParameters().navrList;
                    currentItem = this.mainClass.getOTDRModuleParameters().nAvr;
                    // The NAVR list is usable only when time averaging is OFF, and the TAVR list
                    // below uses the opposite test, so exactly one of the two is enabled.
                    if (this.mainClass.getOTDRModuleParameters().isTA.toUpperCase().compareTo(OTDRParametersDialog.offString) == 0) {
                        tmpComboBox.setEnabled(true);
                    } else {
                        tmpComboBox.setEnabled(false);
                    }
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_TAVR].captionID) == 0) {
                    cbItemsArray = this.mainClass.getOTDRModuleParameters().tavrList;
                    currentItem = this.mainClass.getOTDRModuleParameters().tAvr;
                    if (this.mainClass.getOTDRModuleParameters().isTA.toUpperCase().compareTo(OTDRParametersDialog.offString) == 0) {
                        tmpComboBox.setEnabled(false);
                    } else {
                        tmpComboBox.setEnabled(true);
                    }
                }
                // The list is rebuilt from the parameter arrays on every refresh; a null array
                // leaves the box empty.
                tmpComboBox.removeAllItems();
                if (cbItemsArray != null) {
                    for (int l = 0; l < cbItemsArray.length; l++) {
                        tmpComboBox.addItem(cbItemsArray[l]);
                    }
                    if (currentItem != null) {
                        // The first added item is already selected, and setSelectedItem only moves
                        // the selection when the value is one of the entries, so an unknown value
                        // leaves the first item shown.
                        tmpComboBox.setSelectedItem(currentItem);
                    }
                }
                tmpComboBox.addItemListener(this);
            }
        }
        // Repacks because new list contents and texts can change preferred widths.
        this.pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Component source = (Component)e.getSource();
        Cursor oldCursor = this.getCursor();
        // Shows a wait cursor while the client calls run and restores the previous cursor at the
        // end.
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        MainClass.QDEBUG("action for %s\n", source.getName());
        if (source == this.okButton) {
            // Changes were already sent as they were made, so OK only hides the dialog.
            this.setVisible(false);
        } else if (source == this.cancelButton) {
            // Puts back a copy of the snapshot taken at show, leaving the snapshot itself
            // untouched, and queues sending every parameter so the device matches it again.
            this.mainClass.setOTDRModuleParameters(this.bakOTDRModuleParameters.clone());
            this.mainClass.getTL1RTUClient().queueSetAllPrm();
            this.setVisible(false);
        } else if (source == this.defaultButton) {
            // Loads a copy of the defaults, queues them all and refreshes the controls, leaving
            // the dialog open.
            this.mainClass.setOTDRModuleParameters(this.mainClass.getOTDRModuleParameters().getDefaultOTDRModuleParameters().clone());
            this.mainClass.getTL1RTUClient().queueSetAllPrm();
            this.updateView();
        }
        this.setCursor(oldCursor);
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Writes the picked value into the matching parameter field and then calls the client's
        // matching change method; the control that fired is identified by its name.
        Object source = e.getSource();
        Cursor oldCursor = this.getCursor();
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        if (source instanceof JCheckBox) {
            JCheckBox tmpCheckBox = (JCheckBox) source;

            // Unselected boxes report OFF. The averaging pair is only handled when selected, so
            // the deselect event the button group fires for the other box changes nothing.
            String tmpParam = OTDRParametersDialog.offString;
            if (tmpCheckBox.isSelected()) {
                MainClass.QDEBUG("selected %s\n", tmpCheckBox.getName());
                if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_TAVR].captionID) == 0) {
                    this.mainClass.getOTDRModuleParameters().isTA = OTDRParametersDialog.onString;
                    this.mainClass.getTL1RTUClient().changeIsTAvr();
                    // The refresh swaps which of the two averaging lists is enabled.
                    this.updateView();
                } else if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_NAVR].captionID) == 0) {
                    this.mainClass.getOTDRModuleParameters().isTA = OTDRParametersDialog.offString;
                    this.mainClass.getTL1RTUClient().changeIsTAvr();
                    this.updateView();
                }
                tmpParam = OTDRParametersDialog.onString;
            }
            // The three flag checkboxes send their new ON or OFF state on both select and
            // deselect.
            if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_ISLP].captionID) == 0) {
                this.mainClass.getOTDRModuleParameters().isLP = tmpParam;
                this.mainClass.getTL1RTUClient().changeLP();
                this.updateView();
            } else if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_ISHR].captionID) == 0) {
                this.mainClass.getOTDRModuleParameters().isHR = tmpParam;
                this.mainClass.getTL1RTUClient().changeHR();
                this.updateView();
            } else if (tmpCheckBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_ISFL].captionID) == 0) {
                this.mainClass.getOTDRModuleParameters().isFl = tmpParam;
                this.mainClass.getTL1RTUClient().changeFL();
                this.updateView();
            }
        } else if (source instanceof JComboBox) {
            JComboBox tmpComboBox = (JComboBox) source;
            // only react to the event of the newly selected item
            if (tmpComboBox.getSelectedItem() == e.getItem()) {
                // A reference comparison is enough because both values are the same string object
                // taken from the box's list.
                String sItem = (String) tmpComboBox.getSelectedItem();
                MainClass.QDEBUG("ID = %d, itemStateChanged for %s, item %s\n", e.getID(), tmpComboBox.getName(), e.getItem().toString());
                // Fiber type and pulse width are sent without a refresh; the other lists call
                // updateView so every control is read again from the parameters after the change
                // is sent.
                if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_FIBER_TYPE].captionID) == 0) {
                    this.mainClass.getOTDRModuleParameters().wL = sItem;
                    this.mainClass.getTL1RTUClient().changeWL();
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_L_MAX].captionID) == 0) {
                    this.mainClass.getOTDRModuleParameters().lMax = sItem;
                    this.mainClass.getTL1RTUClient().changeLMax();
                    this.updateView();
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_RES].captionID) == 0) {
                    this.mainClass.getOTDRModuleParameters().res = sItem;
                    this.mainClass.getTL1RTUClient().changeRes();
                    this.updateView();
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_PULSE].captionID) == 0) {
                    this.mainClass.getOTDRModuleParameters().pls = sItem;
                    this.mainClass.getTL1RTUClient().changePls();
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_NAVR].captionID) == 0) {
                    this.mainClass.getOTDRModuleParameters().nAvr = sItem;
                    this.mainClass.getTL1RTUClient().changeNAvr();
                    this.updateView();
                } else if (tmpComboBox.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_TAVR].captionID) == 0) {
                    this.mainClass.getOTDRModuleParameters().tAvr = sItem;
                    this.mainClass.getTL1RTUClient().changeTAvr();
                    this.updateView();
                }
            }
        }
        this.setCursor(oldCursor);
    }

    /**
     * Nothing happens on focus gain; values are handled only in focusLost.
     */
    @Override
    public void focusGained(FocusEvent e) {

    }

    @Override
    public void focusLost(FocusEvent e) {
        // Parses, clamps and formats the text of the index or backscatter field, stores it in the
        // parameters and sends it only if the number changed.
        Object source = e.getSource();
        Cursor oldCursor = this.getCursor();
        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        if (source instanceof JTextField) {
            JTextField tmpTextField = (JTextField)source;
            String sVal = tmpTextField.getText();

            // A decimal comma is accepted, e.g. 1,4682 becomes 1.4682.
            sVal = sVal.replace(",",".");

            if (tmpTextField.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_N].captionID) == 0) {
                try {
                    float oldVal = Float.valueOf(this.mainClass.getOTDRModuleParameters().rI);
                    float val = Float.valueOf(sVal);

                    // The refractive index is clamped to 1..2 and stored with five decimals, e.g.
                    // 2.3 becomes 2.00000.
                    if (val < 1.0f) val = 1.0f;
                    if (val > 2.0f) val = 2.0f;
                    sVal = String.format("%.5f", val);
                    // String.format uses the default locale, which may write a decimal comma, so
                    // it is turned back into a dot before storing.
                    sVal = sVal.replace(",",".");
                    this.mainClass.getOTDRModuleParameters().rI = sVal;

                    // The change is sent only when the clamped value differs from the stored one,
                    // so reformatting alone, such as 1.4682 to 1.46820, sends nothing.
                    if (oldVal != val) {
                        this.mainClass.getTL1RTUClient().changeRI();
                    }
                    this.updateView();
                } catch (Exception exception) {
                    System.out.printf("Exception: %s\n", exception.getMessage());
                    sVal = this.mainClass.getOTDRModuleParameters().rI;
                }
            } else if (tmpTextField.getName().compareTo(OTDRParametersDialog.dialogElements[PDE_BC].captionID) == 0) {
                try {
                    float oldVal = Float.valueOf(this.mainClass.getOTDRModuleParameters().bC);
                    float val = Float.valueOf(sVal);

                    // The backscatter coefficient is clamped to -90..-40 and kept to two decimals,
                    // e.g. -30 becomes -40.00; unlike the index branch, this one does not refresh
                    // the view.
                    if (val < -90.0f) val = -90.0f;
                    if (val > -40.0f) val = -40.0f;
                    sVal = String.format("%.2f", val);
                    sVal = sVal.replace(",",".");
                    this.mainClass.getOTDRModuleParameters().bC = sVal;
                    if (oldVal != val) {
                        this.mainClass.getTL1RTUClient().changeBC();
                    }
                } catch (Exception exception) {
                    System.out.printf("Exception: %s\n", exception.getMessage());
                    sVal = this.mainClass.getOTDRModuleParameters().bC;
                }
            }
            // The field always ends up showing the formatted, clamped or restored value.
            tmpTextField.setText(sVal);
        }
        this.setCursor(oldCursor);
    }
}
