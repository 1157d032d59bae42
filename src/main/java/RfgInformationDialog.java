/*
 * Builds a modal dialog that shows the descriptive and instrument fields of the reference SorFile
 * on two tabs and lets the user edit the description fields. The constructor turns the static tab
 * tables into one panel per tab, with one right-aligned label and one text field or combo box per
 * row; each input component is named with its row ID. That name is the key update uses to move
 * values in both directions: update(true) copies file values into the components, and
 * update(false) copies component values back into genParams, supParams and fxdParams. Showing the
 * dialog reloads from the file, OK writes back, and Cancel reloads to drop edits.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Диалоговое окно "Общие данные трассы".
 *
 */
public class RfgInformationDialog extends JDialog implements ActionListener
{
    static final long serialVersionUID = 12L;

    /**
     * One row of a tab. tabInitStringID is the resource key for the label text, the name given to
     * both label and input, and the prefix of the combo item list key; className selects the
     * input, and only "JTextField" and "JComboBox" create one.
     */
    public static class TabItem
    {
        public String tabInitStringID;
        public String className;
        /**
         * For a text field this sets editability; for a combo box it sets enabled, since the combo
         * itself is always created non-editable.
         */
        public boolean isEditable;

        public TabItem(String sID, String cName, boolean editable)
        {
            tabInitStringID = sID;
            className = cName;
            isEditable = editable;
        }
    }

    /**
     * One tab: tabNameIDString is both the resource key of the tab title and the name of its
     * panel; tabItems gives the rows top to bottom.
     */
    public static class TabParams
    {
        public String tabNameIDString;
        public TabItem[] tabItems;

        public TabParams(String tNameIDString, TabItem[] tItems)
        {
            tabNameIDString = tNameIDString;
            tabItems = tItems;
        }
    }

    /**
     * Holds the tab panels in the order of tabParams; update walks its children to find the input
     * components.
     */
    private JTabbedPane tabbedPane;
    private JButton cancelButton;
    private JButton okButton;
    private MainClass mainClass;
    private JPanel buttonPanel;
    /**
     * Width of each button as set by reallocButtons; 0 means it has not been measured yet.
     */
    private int buttonsWidth;
    
    /**
     * A single layout and constraints object serve every tab panel; the constraints are changed
     * between adds, which works because setConstraints keeps a copy for each component.
     */
    private GridBagLayout gbLayout;
    private GridBagConstraints gbConstraints;

    public RfgInformationDialog(Frame owner, MainClass mClass)
    {
        super(owner);
        mainClass = mClass;
        // Modal, so the setVisible(true) call blocks its caller until OK or Cancel hides the
        // dialog.
        setModal(true);
        setTitle(mainClass.getResourceString("Rfg_information"));
        setResizable(false);
        tabbedPane = new JTabbedPane();
        gbLayout = new GridBagLayout();
        gbConstraints = new GridBagConstraints();
        // Defaults for the first add; gridwidth, gridx and weightx are reset for every label and
        // input below, while fill, anchor, weighty and insets stay as set here.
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
        gbConstraints.insets = new Insets(2, 2, 1, 1);
        // The static tables are already initialized when the constructor runs, even though they
        // are declared further down.
        for (int i = 0; i < tabParams.length; i++)
        {
            JPanel tPanel = new JPanel();
            tPanel.setLayout(gbLayout);
            tPanel.setName(tabParams[i].tabNameIDString);
            tabbedPane.add(mainClass.getResourceString(tabParams[i].tabNameIDString), tPanel);
            for (int j = 0; j < tabParams[i].tabItems.length; j++)
            {
                // The label shares its name with the input of the same row; update tells them
                // apart only by component type, so labels are skipped.
                JLabel tmpLabel = new JLabel();
                tmpLabel.setName(tabParams[i].tabItems[j].tabInitStringID);
                tmpLabel.setText(mainClass.getResourceString(tabParams[i].tabItems[j].tabInitStringID));
                tmpLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                // A label takes one cell, and the input after it uses REMAINDER to close the row,
                // which gives a two-column grid on each tab.
                gbConstraints.gridwidth = 1;
                gbConstraints.gridx = GridBagConstraints.RELATIVE;
                // Extra width is split 0.6 to labels and 0.4 to inputs; for example, 100 spare
                // pixels give 60 to the label column and 40 to the input column.
                gbConstraints.weightx = 0.6;
                gbLayout.setConstraints(tmpLabel, gbConstraints);
                tPanel.add(tmpLabel);
                gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
                gbConstraints.gridx = GridBagConstraints.RELATIVE;
                gbConstraints.weightx = 0.4;
                // The input type is chosen by the className string of the row; a row with any
                // other className gets only its label.
                if ("JTextField" == tabParams[i].tabItems[j].className)
                {
                    JTextField tmpTextField = new JTextField();
                    tmpTextField.setName(tabParams[i].tabItems[j].tabInitStringID);
                    tmpTextField.setEditable(tabParams[i].tabItems[j].isEditable);

                    // Placeholder text only; setVisible(true) calls update(true), which overwrites
                    // it with the file value.
                    tmpTextField.setText("value");
                    gbLayout.setConstraints(tmpTextField, gbConstraints);
                    tPanel.add(tmpTextField);
                }
                else if ("JComboBox" == tabParams[i].tabItems[j].className)
                {
                    JComboBox<Object> tmpComboBox = new JComboBox<Object>();
                    tmpComboBox.setName(tabParams[i].tabItems[j].tabInitStringID);
                    // Combo boxes show isEditable through the enabled state, and
                    // setEditable(false) keeps them limited to their list.
                    tmpComboBox.setEnabled(tabParams[i].tabItems[j].isEditable);
                    tmpComboBox.setEditable(false);
                    // The item list comes from the resource key ID + "Items", split on "/", so
                    // "A/B/C" gives three items at indices 0, 1 and 2; update relies on these
                    // positions to map to file codes. A null resource leaves the combo empty.
                    String cbItems = mainClass.getResourceString(tabParams[i].tabItems[j].tabInitStringID+"Items");
                    if (cbItems != null)
                    {
                        String[] cbItemsArray = cbItems.split("/");
                        for (int l = 0; l < cbItemsArray.length; l++)
                        {
                            tmpComboBox.addItem(cbItemsArray[l]);
                        }
                    }
                    gbLayout.setConstraints(tmpComboBox, gbConstraints);
                    tPanel.add(tmpComboBox);
                }
            }
        }

        buttonPanel = new JPanel();
        GridLayout gLt = new GridLayout();
        gLt.setColumns(2);
        gLt.setRows(1);
        buttonPanel.setLayout(gLt);
        // Each resize of the button panel recomputes the gap so the buttons keep the measured
        // width.
        buttonPanel.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                reallocButtons();
            }
        });

        // Both buttons report to actionPerformed, which tells them apart by the event source.
        okButton = new JButton();
        okButton.addActionListener(this);
        okButton.setText(mainClass.getResourceString("ok"));
        buttonPanel.add(okButton);
        cancelButton = new JButton();
        cancelButton.addActionListener(this);
        cancelButton.setText(mainClass.getResourceString("cancel"));
        buttonPanel.add(cancelButton);

        // JDialog.add goes to the content pane, whose default BorderLayout places the tabs in the
        // center and the buttons at the bottom.
        add(tabbedPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);

        // pack sizes the dialog to the preferred size of the rows built above; it must come before
        // setLocationRelativeTo so centering uses the final size.
        pack();
        setLocationRelativeTo(mainClass.otdrWindow);
        // Reset to 0 so the first reallocButtons call after the buttons have graphics measures the
        // text widths.
        buttonsWidth = 0;
    }

    // Параметры для вкладки "Описание"
    private static final TabItem[] tiDescription =
    {
        new TabItem("DescriptionDateTime", "JTextField", false),
        new TabItem("DescriptionCableID", "JTextField", true),
        new TabItem("DescriptionFiberID", "JTextField", true),
        new TabItem("DescriptionFiberType", "JComboBox", true),
        new TabItem("DescriptionOriginatingLocation", "JTextField", true),
        new TabItem("DescriptionTerminatingLocation", "JTextField", true),
        new TabItem("DescriptionCondition", "JComboBox", true),
        new TabItem("DescriptionTraceType", "JComboBox", true),
        new TabItem("DescriptionOperator", "JTextField", true),
        new TabItem("DescriptionComment", "JTextField", true)
    };

    // Параметры для вкладки "Инструмент"
    private static final TabItem[] tiInstrument =
    {
        new TabItem("InstrumentSupplierName", "JTextField", false),
        new TabItem("InstrumentOTDRMainframeID", "JTextField", false),
        new TabItem("InstrumentOTDRMainframeSN", "JTextField", false),
        new TabItem("InstrumentOpticalModuleID", "JTextField", false),
        new TabItem("InstrumentOpticalModuleSN", "JTextField", false),
        new TabItem("InstrumentSoftwareRevision", "JTextField", false),
        new TabItem("InstrumentOther", "JTextField", false)
    };

    // Параметры вкладок диалогового окна
    private static final TabParams[] tabParams =
    {
        new TabParams("Description", tiDescription),
        new TabParams("Instrument", tiInstrument),
    };

    /**
     * Cancel reloads the components from the file with update(true), dropping edits; OK stores
     * them with update(false). Either way the dialog is then hidden through the overridden
     * setVisible.
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        Object source = evt.getSource();
        if (source == cancelButton)
        {
            update(true);
            setVisible(false);
        }
        else if (source == okButton)
        {
            update(false);
            setVisible(false);
        }
    }

    /**
     * Both showing and hiding first look up the reference SorFile; if none is found the call
     * returns without changing visibility.
     */
    @Override
    public void setVisible(boolean visible)
    {
        SorFile sorFile = mainClass.getSorFile(mainClass.getReferenceSorFileIndex());
        if (sorFile == null) return;
        if (visible)
        {
            // The title gets the file name appended so the user sees which trace is being edited.
            setTitle(mainClass.getResourceString("Rfg_information") + " - " + sorFile.getFileName());
            // Button sizes are set again before showing, and the components are refilled from the
            // current reference file, so values from an earlier showing or another file are
            // replaced.
            reallocButtons();
            update(true);
        }
        super.setVisible(visible);
    }

    /**
     * Обновление всех компонентов всех вкладок
     * @param isComponents true, если обновление всех компонентов вкладки значениями параметров
     * рефлектограммы, иначе - обратное обновление
     */
    public void update(boolean isComponents)
    {
        // The reference file is looked up again on each call rather than cached, so update always
        // works on the file that is currently the reference; with none, nothing is read or
        // written.
        SorFile sorFile = mainClass.getSorFile(mainClass.getReferenceSorFileIndex());
        if (sorFile == null) return;
        // Each tab child is expected to be one of the JPanels built by the constructor; any other
        // child is skipped.
        for (int tabIndex =0; tabIndex < tabbedPane.getComponentCount(); tabIndex++)
        {
            Component cTab = tabbedPane.getComponent(tabIndex);
            if (cTab instanceof JPanel)
            {
                JPanel tPanel = (JPanel) cTab;
                // Labels also appear in this list but match neither type test below, so only
                // inputs are processed.
                for(Component comp : tPanel.getComponents())
                {
                    if (comp instanceof JTextField)
                    {
                        JTextField tmpTextField = (JTextField) comp;
                        // tmpS starts as the component name; when loading, a branch below replaces
                        // it with the file value, and when saving it holds the text the user
                        // entered.
                        String tmpS = tmpTextField.getName();
                        if (isComponents)
                        {
                            tmpS = tmpTextField.getName();
                        }
                        else
                        {
                            tmpS = tmpTextField.getText();
                        }
                        // The date field is only filled and never written back, matching its
                        // non-editable row.
                        if ("DescriptionDateTime" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                // Date and time are separated by a tab character and formatted in
                                // the JVM default time zone.
                                SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy\tHH:mm:ss");
                                // The stamp is in seconds and Date needs milliseconds; for
                                // example, 86400 becomes 86,400,000 ms, one day after the epoch.
                                // The long literal keeps the product in long arithmetic.
                                Date date = new Date(sorFile.fxdParams.dateTimeStamp * 1000L);
                                tmpS = formatter.format(date);
                            }
                        }
                        else if ("DescriptionCableID" == tmpTextField.getName())
                        {
                            // Each branch below follows the same pattern: when loading, the file
                            // field becomes the text; when saving, the text is stored in that file
                            // field.
                            if (isComponents)
                            {
                                tmpS = sorFile.genParams.cableID;
                            }
                            else
                            {
                                sorFile.genParams.cableID = tmpS;
                            }
                        }
                        else if ("DescriptionFiberID" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.genParams.fiberID;
                            }
                            else
                            {
                                sorFile.genParams.fiberID = tmpS;
                            }
                        }
                        else if ("DescriptionOriginatingLocation" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.genParams.originatingLocation;
                            }
                            else
                            {
                                sorFile.genParams.originatingLocation = tmpS;
                            }
                        }
                        else if ("DescriptionTerminatingLocation" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.genParams.terminatingLocation;
                            }
                            else
                            {
                                sorFile.genParams.terminatingLocation = tmpS;
                            }
                        }
                        else if ("DescriptionOperator" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.genParams.operatorCode;
                            }
                            else
                            {
                                sorFile.genParams.operatorCode = tmpS;
                            }
                        }
                        else if ("DescriptionComment" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.genParams.comment;
                            }
                            else
                            {
                                sorFile.genParams.comment = tmpS;
                            }
                        }
                        else if ("InstrumentSupplierName" == tmpTextField.getName())
                        {
                            // Instrument rows are not editable, so when saving these branches
                            // store back the text that was loaded from the same fields.
                            if (isComponents)
                            {
                                tmpS = sorFile.supParams.supplierName;
                            }
                            else
                            {
                                sorFile.supParams.supplierName = tmpS;
                            }
                        }
                        else if ("InstrumentOTDRMainframeID" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.supParams.otdrMainFrameID;
                            }
                            else
                            {
                                sorFile.supParams.otdrMainFrameID = tmpS;
                            }
                        }
                        else if ("InstrumentOTDRMainframeSN" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.supParams.otdrMainFrameSN;
                            }
                            else
                            {
                                sorFile.supParams.otdrMainFrameSN = tmpS;
                            }
                        }
                        else if ("InstrumentOpticalModuleID" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.supParams.opticalModuleID;
                            }
                            else
                            {
                                sorFile.supParams.opticalModuleID = tmpS;
                            }
                        }
                        else if ("InstrumentOpticalModuleSN" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.supParams.opticalModuleSN;
                            }
                            else
                            {
                                sorFile.supParams.opticalModuleSN = tmpS;
                            }
                        }
                        else if ("InstrumentSoftwareRevision" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.supParams.softwareRevision;
                            }
                            else
                            {
                                sorFile.supParams.softwareRevision = tmpS;
                            }
                        }
                        else if ("InstrumentOther" == tmpTextField.getName())
                        {
                            if (isComponents)
                            {
                                tmpS = sorFile.supParams.other;
                            }
                            else
                            {
                                sorFile.supParams.other = tmpS;
                            }
                        }
                        // Text is set only when loading; when saving, the assignments in the
                        // branches above already changed the file.
                        if (isComponents)
                        {
                            tmpTextField.setText(tmpS);
                        }
                    }
                    else if (comp instanceof JComboBox)
                    {
                        JComboBox<?> tmpComboBox = (JComboBox<?>) comp;
                        // When loading, anIndex starts at 0 and the branches below choose the real
                        // index; when saving it becomes the selected index.
                        int anIndex = 0;
                        if (!isComponents)
                        {
                            anIndex = tmpComboBox.getSelectedIndex();
                        }
                        // A selected index of -1 means nothing is selected, so nothing is written
                        // back and the file keeps its current value.
                        if (-1 != anIndex)
                        {
                            if ("DescriptionFiberType" == tmpComboBox.getName())
                            {
                                if (isComponents)
                                {
                                    // File fiber codes 651, 653 and 655 map to indices 0, 2 and 3;
                                    // every other code maps to index 1.
                                    switch (sorFile.genParams.fiberType)
                                    {
                                        case 651:
                                        anIndex = 0;
                                        break;
                                        case 653:
                                        anIndex = 2;
                                        break;
                                        case 655:
                                        anIndex = 3;
                                        break;
                                        default:
                                        anIndex = 1;
                                        break;
                                    }
                                }
                                else
                                {
                                    // The reverse mapping writes 652 for index 1 and for any index
                                    // not listed, so a file code such as 657 loads as index 1 and
                                    // is saved as 652.
                                    switch (anIndex)
                                    {
                                        case 0:
                                        sorFile.genParams.fiberType = 651;
                                        break;
                                        case 2:
                                        sorFile.genParams.fiberType = 653;
                                        break;
                                        case 3:
                                        sorFile.genParams.fiberType = 655;
                                        break;
                                        default:
                                        sorFile.genParams.fiberType = 652;
                                        break;
                                    }
                                }
                            }
                            else if ("DescriptionCondition" == tmpComboBox.getName())
                            {
                                if (isComponents)
                                {
                                    // Flags BC and RC choose indices 0 and 1; any other pair of
                                    // characters shows index 2.
                                    if (('B' == sorFile.genParams.currentDataFlag[0]) && ('C' == sorFile.genParams.currentDataFlag[1]))   // BC
                                    {
                                        anIndex = 0;
                                    }
                                    else if (('R' == sorFile.genParams.currentDataFlag[0]) && ('C' == sorFile.genParams.currentDataFlag[1]))   // RC
                                    {
                                        anIndex = 1;
                                    }
                                    else // OT
                                    {
                                        anIndex = 2;
                                    }
                                }
                                else
                                {
                                    // Index 0 writes BC, index 1 writes RC, and any other index
                                    // writes OT, so an unknown flag in the file is saved as OT.
                                    switch (anIndex)
                                    {
                                        case 0:
                                        sorFile.genParams.currentDataFlag[0] = 'B';
                                        sorFile.genParams.currentDataFlag[1] = 'C';
                                        break;
                                        case 1:
                                        sorFile.genParams.currentDataFlag[0] = 'R';
                                        sorFile.genParams.currentDataFlag[1] = 'C';
                                        break;
                                        default:
                                        sorFile.genParams.currentDataFlag[0] = 'O';
                                        sorFile.genParams.currentDataFlag[1] = 'T';
                                        break;
                                    }
                                }
                            }
                            else if ("DescriptionTraceType" == tmpComboBox.getName())
                            {
                                if (isComponents)
                                {
                                    // ST, RT, DT and RF choose indices 0 to 3; with any other pair
                                    // anIndex keeps its starting value 0, so ST is shown.
                                    if (('S' == sorFile.fxdParams.traceType[0]) && ('T' == sorFile.fxdParams.traceType[1]))   // ST
                                    {
                                        anIndex = 0;
                                    }
                                    else if (('R' == sorFile.fxdParams.traceType[0]) && ('T' == sorFile.fxdParams.traceType[1])) // RT
                                    {
                                        anIndex = 1;
                                    }
                                    else if (('D' == sorFile.fxdParams.traceType[0]) && ('T' == sorFile.fxdParams.traceType[1])) // DT
                                    {
                                        anIndex = 2;
                                    }
                                    else if (('R' == sorFile.fxdParams.traceType[0]) && ('F' == sorFile.fxdParams.traceType[1])) // RF
                                    {
                                        anIndex = 3;
                                    }
                                }
                                else
                                {
                                    // Indices 0 to 3 write the pairs in the same order as the load
                                    // branch; any other index writes ST.
                                    switch (anIndex)
                                    {
                                        case 0:
                                        sorFile.fxdParams.traceType[0] = 'S';
                                        sorFile.fxdParams.traceType[1] = 'T';
                                        break;
                                        case 1:
                                        sorFile.fxdParams.traceType[0] = 'R';
                                        sorFile.fxdParams.traceType[1] = 'T';
                                        break;
                                        case 2:
                                        sorFile.fxdParams.traceType[0] = 'D';
                                        sorFile.fxdParams.traceType[1] = 'T';
                                        break;
                                        case 3:
                                        sorFile.fxdParams.traceType[0] = 'R';
                                        sorFile.fxdParams.traceType[1] = 'F';
                                        break;
                                        default:
                                        sorFile.fxdParams.traceType[0] = 'S';
                                        sorFile.fxdParams.traceType[1] = 'T';
                                        break;
                                    }
                                }
                            }
                            // JComboBox.setSelectedIndex rejects an index outside the item list,
                            // so the items resource must contain at least as many entries as the
                            // largest index chosen above.
                            if (isComponents)
                            {
                                tmpComboBox.setSelectedIndex(anIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Переопределение размеров кнопок и промежутков между ними (на основе ширины одной из кнопок)
     */
    private void reallocButtons()
    {
        // Gives both buttons the same width by widening the horizontal gap of the one-row
        // GridLayout.
        Object buttonLayout = buttonPanel.getLayout();
        int nComps = buttonPanel.getComponentCount();
        if (nComps > 0 && buttonLayout instanceof GridLayout)
        {
            // Text widths can be measured only after a button has graphics, so measuring waits for
            // that, and it happens once while buttonsWidth is still 0.
            if (cancelButton.getGraphics() != null && buttonsWidth == 0)
            {
                // Each button is made twice as wide as the wider of the two texts; for example,
                // texts 40 and 55 pixels wide give 110.
                buttonsWidth = Math.max(
                    2 * cancelButton.getGraphics().getFontMetrics().stringWidth(cancelButton.getText()),
                    2 * okButton.getGraphics().getFontMetrics().stringWidth(okButton.getText())
                );
            }
            GridLayout gLt = (GridLayout) buttonLayout;
            // GridLayout gives each of the two columns (panel width - gap) / 2; for example, a
            // 300-pixel panel with buttonsWidth 100 gets a gap of 100, so each button is (300 -
            // 100) / 2 = 100 wide. A negative gap is clamped to 0, and the buttons then share the
            // panel width.
            int hGap = Math.max(0, buttonPanel.getWidth() - nComps * buttonsWidth);
            gLt.setHgap(hGap);
        }
        // The new gap takes effect only after the panel is laid out again, which validate
        // triggers.
        buttonPanel.validate();
        buttonPanel.updateUI();
    }
}
