/*
 * Builds a side panel for viewing reflectograms. It holds five read-only caption/value rows, a map
 * component, and a list in which each loaded SOR file appears as a checkbox. The list model keeps
 * no items of its own: its size comes from the main class's file count, and its elements come from
 * the shared checkboxes vector, which the constructor fills with one checkbox per file. That
 * vector must therefore stay in step with the file count. The renderer returns those same checkbox
 * objects, restyled per row. Mouse and key listeners toggle or close files and then ask the main
 * class to refresh everything, while the cursor update methods write formatted distances into the
 * value fields.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OtdrControlPanel extends JPanel {
	static final long serialVersionUID = 4L; 
	
	/**
	 * Every constraint uses RELATIVE positions, so components appear in the order they are added,
	 * and a REMAINDER width ends each row; reordering the add calls reorders the panel.
	 */
	OtdrControlPanel (MainClass mClass) {
		
		int i;
		
		mainClass = mClass;
		// These become weights of 0.4 and 0.6 below, so spare width is split 2:3 between a caption
		// and its value field.
		final int miscParameterLabelsWeight = 40;
		final int miscParameterTextFieldsWeight = 60;
		
		gbLayout = new GridBagLayout();
		this.setLayout(gbLayout);
		gbConstraints = new GridBagConstraints();
		// The map keeps its own constraints object because the resize listener later changes its
		// ipady and applies it again.
		gbMapConstraints = new GridBagConstraints();

		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridheight = 1;
		gbConstraints.gridwidth = 1;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.insets = new Insets(0, 3, 0, 3);
		gbConstraints.ipadx = 0;
		gbConstraints.ipady = 0;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;
		
		labelMiscParameters = new JLabel[MISC_PARAMETERS_NUMBER];
		textFieldMiscParameters =new JTextField[MISC_PARAMETERS_NUMBER];
		
		// Each pass builds one row: a label with gridwidth 1, then a field whose REMAINDER width
		// closes the row, giving MISC_PARAMETERS_NUMBER rows in all.
		for (i = 0; i < MISC_PARAMETERS_NUMBER; i++) {
		    
		    // Прижимаем разные дополнительные виджеты к потолку
			gbConstraints.gridwidth = 1;
			gbConstraints.gridx = GridBagConstraints.RELATIVE;
			gbConstraints.weightx = miscParameterLabelsWeight/100.0; // Размещать с весом 40/100
			labelMiscParameters[i] = new JLabel();
			labelMiscParameters[i].setText("");
			// setConstraints stores a copy of the constraints, so reusing gbConstraints for the
			// next component leaves this one's settings unchanged.
			gbLayout.setConstraints(labelMiscParameters[i], gbConstraints);
			this.add(labelMiscParameters[i]);

			textFieldMiscParameters[i] = new JTextField();
			gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
			gbConstraints.gridx = GridBagConstraints.RELATIVE;
			gbConstraints.weightx = miscParameterTextFieldsWeight/100.0; // Размещать с весом 60/100
			gbLayout.setConstraints(textFieldMiscParameters[i], gbConstraints);
			// Fields are display-only; their values are written through setMiscParametersValue.
			textFieldMiscParameters[i].setEditable(false);
			textFieldMiscParameters[i].setHorizontalAlignment(JTextField.RIGHT);
			this.add(textFieldMiscParameters[i]);
		}
	
		// Добаваляем панель с кнопками zoom и unzoom и цветной рамкой
		rfgMap = new RfgMap (mClass);
		gbMapConstraints.anchor = GridBagConstraints.CENTER;
		gbMapConstraints.fill = GridBagConstraints.BOTH;
		gbMapConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gbMapConstraints.gridheight = 1;
		gbMapConstraints.gridx = GridBagConstraints.RELATIVE;
		gbMapConstraints.gridy = GridBagConstraints.RELATIVE;
		gbMapConstraints.weightx = 0.0;
		gbMapConstraints.weighty = 0.0;
		gbMapConstraints.ipadx = 0;
		gbMapConstraints.ipady = 0;
		gbMapConstraints.insets = new Insets (0, 3, 0, 3);
		// With zero weights the map gets no share of spare space; its height comes only from its
		// preferred size plus the ipady set by the resize listener.
		gbLayout.setConstraints(rfgMap, gbMapConstraints);
		this.add(rfgMap);
		
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbConstraints.fill = GridBagConstraints.HORIZONTAL;
		gbConstraints.gridheight = 1;
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.insets = new Insets (0, 3, 0, 3);
		gbConstraints.ipadx = 0;
		gbConstraints.ipady = 0;
		gbConstraints.weightx = 0.0;
		gbConstraints.weighty = 0.0;
		JLabel rfgListLabel = new JLabel();
		rfgListLabel.setHorizontalAlignment(SwingConstants.CENTER);
		rfgListLabel.setText(mainClass.getResourceString("RfgListLabelString"));
		gbLayout.setConstraints(rfgListLabel, gbConstraints);
		this.add(rfgListLabel);

		// Список загруженных рефлектограмм
		gbConstraints.anchor = GridBagConstraints.NORTH;
		gbConstraints.fill = GridBagConstraints.BOTH;
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// The list takes all remaining rows and, as the only component with a nonzero weighty,
		// absorbs all extra vertical space.
		gbConstraints.gridheight = GridBagConstraints.REMAINDER;
		gbConstraints.weightx = 1.0;
		gbConstraints.weighty = 1.0;
		gbConstraints.ipadx = 0;
		gbConstraints.ipady = 0;
		// The model reads its size from mainClass and its items from the checkboxes vector rather
		// than from its own storage.
		rfgList = new JList<Object> (new RfgListModel());  // Создаем список рефлектограмм по модели RfgListModel
		rfgList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		rfgList.setBackground(RfgView.COLOR_BACK);
		gbLayout.setConstraints(rfgList, gbConstraints);
		this.add(rfgList);
		
		// Добавляем обработчики событий
		setMiscParametersCaption(L_PARAMETER_INDEX, "L, " + mainClass.getResourceString("km"));
		setMiscParametersCaption(R_PARAMETER_INDEX, "R, " + mainClass.getResourceString("km"));
		setMiscParametersCaption(R_L_PARAMETER_INDEX, "R-L, " + mainClass.getResourceString("km"));
		
		this.addComponentListener(new ComponentAdapter () {
            public void componentResized (ComponentEvent e) {
                int w = rfgMap.getWidth();
                // The measured height holds the padding set last time, which is taken off here.
                int h = rfgMap.getHeight() - gbMapConstraints.ipady;
                super.componentResized(e);
                // Forces the map to be at least as tall as it is wide by padding its unpadded
                // height. For example, a 300 x 120 map gives ipady 180; when width minus height is
                // under 100, the padding stays at 100.
                gbMapConstraints.ipady = Math.max(100, w - h); // Задаем не малую высоту
                gbLayout.setConstraints(rfgMap, gbMapConstraints);
                // validate lays the panel out again with the new padding; without the
                // setConstraints call above, the stored copy would keep the old ipady.
                validate();
                updateUI();
            }
        });
		
		rfgList.addListSelectionListener( new ListSelectionListener () {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                Object source = e.getSource();
                if (source == rfgList) {    // Был кликнута рефлектограмма
                    // getSelectedIndex gives -1 when the selection is cleared, and that case is
                    // ignored.
                    int index = rfgList.getSelectedIndex();
                    if (index >= 0) {
                        // In two-way mode the click sets the current index of the two-way pair
                        // instead of the ordinary current file.
                        if (mainClass.isTwoWayChecked()) {  // Если отмечен двунаправленный режим
                            mainClass.setTwoWayCurrentSorFileIndex(index);  // Устанавливаем текущий индекс рефлектограммы в списке двунаправленных
                        }
                        else
                            mainClass.setCurrentSorFileIndex(index);            // Устанавливаем текущий индекс рефлектограммы в списке                       
                    }   // if (index >= 0)
                }   // if (source == rfgList)
            }
            
        }); // rfgList.addListSelectionListener( new ListSelectionListener () {
		    
		rfgList.addKeyListener(new KeyListener () {
		    public void keyTyped(KeyEvent e) {}
          	public void keyPressed(KeyEvent e) {}
            public void keyReleased(KeyEvent e) {
                final int keyCode = e.getKeyCode();
                final int index = rfgList.getSelectedIndex();
                if ((index < 0) || (index > mainClass.getSorFilesCount())) 
                    return;
                // Elements come from the checkboxes vector, so this is the same object the
                // renderer paints; toggling it changes what the list shows.
                Component comp = (Component) rfgList.getModel().getElementAt(index);
                if (!(comp instanceof JCheckBox)) 
                    return;
                JCheckBox cb = (JCheckBox)comp;
                boolean isUpdateNeed = false;
                switch (keyCode) {
                    case KeyEvent.VK_SPACE:
                    case KeyEvent.VK_ENTER:
                        // doClick toggles the box as a real click would, firing its action
                        // listeners.
                        cb.doClick();
                        isUpdateNeed = true;
                        break;
                    case KeyEvent.VK_DELETE:
                        // Delete closes the file at the selected row, and updateAll below then
                        // refreshes the views.
                        mainClass.closeSorFile(index);
                        isUpdateNeed = true;
                        break;
                    default:
                }
                if (isUpdateNeed)
                    mainClass.updateAll();
            }
        });
		
		rfgList.addMouseListener(new MouseAdapter() {
		    public void mouseClicked (MouseEvent e) {
                // locationToIndex returns the nearest row even for points below the last one, and
                // -1 only when the list is empty.
                int index = rfgList.locationToIndex (e.getPoint());
                if (index < 0)
                    return;
                Component comp = (Component) rfgList.getModel().getElementAt(index);
                if (!(comp instanceof JCheckBox))
                    return;
                JCheckBox cb = (JCheckBox)comp;
                    
                // Disabled rows belong to files with no data points or key events, and clicks on
                // them do nothing.
                if (cb.isEnabled()) {
                    // A single click toggles only when it lands over the check icon. For example,
                    // with a left inset of 2 and a 13-pixel icon, clicks at x below 15 toggle; a
                    // double click anywhere on the row also toggles.
                    if ((e.getX() < cb.getInsets().left + UIManager.getIcon("CheckBox.icon").getIconWidth()) 
                            ||  (e.getClickCount() == 2)) {
                        cb.doClick();
                        mainClass.updateAll();
                    }
                }
		    }
		});
		
		// Подумать: панель MinMax добавлять самим а не кнопками из другого окна
		// А может, сделать "Минибайкалов", активные деревья которых показывали бы, 
		// начиная от текущего события, а под окном линии можно было бы поставить
		// вертикальный scroll bar с помощью которого можно было бы прыгать с одного
		// места на другое
		
		rfgList.setToolTipText(mainClass.getResourceString("rfgListToolTipText"));
		rfgList.setCellRenderer(new RfgListCellRenderer()); // Устанавливаем специальный рендер
		
		// Заполняем список загруженных рефлектограмм
		checkboxes.removeAllElements();
		// getSize already reports the file count, so checkboxes needs an entry for every index
		// before the list is shown. The int argument selects the int overload of addElement below.
		for (i = 0; i < mainClass.getSorFilesCount(); i++) { 
			((RfgListModel)rfgList.getModel()).addElement(i); // Заполняем список флажками рефлектограмм
		}
	} // OtdrControlPanel (MainClass mClass) {
	
	/**
	 * Returns false when the element is not a checkbox; an index outside the vector throws from
	 * Vector.get.
	 */
	public boolean isRfgChecked(int index) {
		Component comp = (Component) rfgList.getModel().getElementAt(index);
		if (!(comp instanceof JCheckBox)) 
		    return false;
		JCheckBox cb = (JCheckBox)comp;
		return cb.isSelected();
	}
	
	public void setRfgChecked (int index, boolean checked) {
        Component comp = (Component) rfgList.getModel().getElementAt(index);
        if (!(comp instanceof JCheckBox))
            return;
        JCheckBox cb = (JCheckBox)comp;
        // setSelected changes the state without firing action events as doClick does, and
        // updateAll is not called; only the two-way menu item is refreshed.
        cb.setSelected(checked);
        mainClass.updateTwoWayCheckMenuItem();
	}
	
	/**
	 * Updates the text and enabled state of each existing checkbox in place, which assumes an
	 * entry exists for every file index. It then selects the current file; a change of selection
	 * reaches the selection listener in the constructor.
	 */
	public void updateRfgList() {
        for (int i = 0; i < mainClass.getSorFilesCount(); i++) {
            String tmpS = "";
            SorFile sorFile = mainClass.getSorFile(i);
            boolean enable = false;
            if (sorFile.isDataPtsPresent || sorFile.isKeyEventsPresent) {
                tmpS = sorFile.getFileName();
                enable = true;
            }
            checkboxes.get(i).setText(tmpS);
            checkboxes.get(i).setEnabled(enable);
        }
        rfgList.setSelectedIndex(mainClass.getCurrentSorFileIndex());
	}
	
	class RfgListModel extends DefaultListModel {
	    static final long serialVersionUID = 12L;

		public int getSize() {
			return mainClass.getSorFilesCount();
		}

		/**
		 * Returns the stored checkbox rather than a file name, which is why the renderer and the
		 * listeners cast elements to JCheckBox.
		 */
		public Object getElementAt(int index) {
			return checkboxes.get(index);
		}

		/**
		 * Builds one checkbox, labelled with the file name only when the file has data points or
		 * key events and otherwise blank and disabled, and appends it to checkboxes.
		 */
		public void addElement(int index) {
			SorFile sorFile = mainClass.getSorFile(index);
			String sorFileString = "";
			boolean enable = false;
			if (sorFile.isDataPtsPresent || sorFile.isKeyEventsPresent) {
				sorFileString = sorFile.getFileName();
				enable = true;
			}
			// add returns the same checkbox it receives, which also becomes a child component of
			// the list.
			final JCheckBox cb = (JCheckBox) rfgList.add(new JCheckBox(sorFileString));
			cb.setEnabled(enable);
			checkboxes.addElement(cb);
		}
		
	}
	
	protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);
	
	private static final Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
	
    /**
     * Both borders are one-pixel empty borders. The private final one is used when a security
     * manager is installed; otherwise the protected static one is used, which code in the package
     * or a subclass can replace.
     */
    private static Border getNoFocusBorder() {
    	if(System.getSecurityManager() != null) {
    		return SAFE_NO_FOCUS_BORDER;
    	} else {
    		return noFocusBorder;
    	}
    }

	private MainClass mainClass;
	
	/**
	 * Length of the caption and value arrays; the five index constants below run from 0 to 4.
	 */
	public final static int MISC_PARAMETERS_NUMBER = 5;

	public final static int L_PARAMETER_INDEX = 0;
	public final static int R_PARAMETER_INDEX = 1;
	public final static int R_L_PARAMETER_INDEX = 2;
	public final static int DB_PARAMETER_INDEX = 3;
	public final static int DB_KM_PARAMETER_INDEX = 4;
		
	// Дополнительные параметры
	private JLabel[] labelMiscParameters;
	private JTextField[] textFieldMiscParameters;  // Запихнуть это в панель MiscPanel

	private GridBagLayout gbLayout;
	private GridBagConstraints gbConstraints;
	private GridBagConstraints gbMapConstraints;
	
	private RfgMap rfgMap;     // Панель с красной рамкой и кнопками zoom и unzoom

	private JList rfgList;

	// Заполняем список загруженных рефлектограмм
	private Vector<JCheckBox> checkboxes = new Vector<JCheckBox>();

	/**
	 * Rather than painting itself, the renderer restyles and returns the checkbox passed in as the
	 * value; it returns itself only for values that are not checkboxes.
	 */
	class RfgListCellRenderer extends JCheckBox implements ListCellRenderer {
	    static final long serialVersionUID = 13L;
		
		public Component getListCellRendererComponent (
				JList list,              // the list
				Object value,            // value to display
				int index,               // cell index
				boolean isSelected,      // is the cell selected
				boolean cellHasFocus     // does the cell have focus
			)
		{
			if (!(value instanceof JCheckBox))
				return this;
			JCheckBox cb = (JCheckBox) value;
			cb.setComponentOrientation(list.getComponentOrientation());
            Color bg = null;
            Color fg = null;
            
            // A drop target that replaces a cell, not an insert, is drawn like a selection, using
            // the look and feel's drop colours when they are defined.
            JList.DropLocation dropLocation = list.getDropLocation();
            if (dropLocation != null
                    && !dropLocation.isInsert()
                    && dropLocation.getIndex() == index) {

                bg = UIManager.getColor("List.dropCellBackground");
                fg = UIManager.getColor("List.dropCellForeground");

                isSelected = true;
            }

            if (isSelected) {
                cb.setBackground(bg == null ? list.getSelectionBackground() : bg);
                cb.setForeground(fg == null ? list.getSelectionForeground() : fg);
            } else {
                cb.setBackground(list.getBackground());
                // Unselected rows take the trace colour for their index, so RfgView.COLOR_RFG must
                // hold at least as many colours as there are files.
                fg = RfgView.COLOR_RFG[index];
                cb.setForeground(fg);
            }
            
            SorFile sorFile = mainClass.getSorFile (index);
            // Files with neither data points nor key events are redrawn blank, disabled and
            // unchecked on every paint, overriding any earlier toggle.
            if ((sorFile.isDataPtsPresent == false) && (sorFile.isKeyEventsPresent == false)) {
                cb.setEnabled(false);
                cb.setSelected(false);
                cb.setText("");
            }
            else {
                String tmpS = sorFile.getFileName();
                // The reference file gets a trailing marker, so a file named line.sor is shown as
                // "line.sor *".
                if (index == mainClass.getReferenceSorFileIndex())
                    tmpS += " *";
	    	    cb.setEnabled(true);
		        cb.setText(tmpS);
            }
			cb.setFont(list.getFont());

			Border border = null;
            // A focused and selected cell prefers the look and feel's selected-focus border and
            // falls back to the plain focus border when that one is undefined.
            if (cellHasFocus) {
                if (isSelected) {
                    border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
                }
                if (border == null) {
                    border = UIManager.getBorder("List.focusCellHighlightBorder");
                }        
            } else {
                border = getNoFocusBorder();
            }
            cb.setBorder(border);
			return cb;
	    }
		
	} // class RfgListCellRenderer extends JCheckBox implements ListCellRenderer
	
	public void updateLeftCursor (float distance) {
		// The %.4f pattern gives four decimals, so 1.5f becomes 1.5000; String.format uses the
		// default locale, so the decimal separator may be a comma.
		String tmpS = String.format("%.4f", Float.valueOf(distance));
		setMiscParametersValue (L_PARAMETER_INDEX, tmpS);
	}	
	
	public void updateRightCursor (float distance) {
		String tmpS = String.format("%.4f", Float.valueOf(distance));
		setMiscParametersValue (R_PARAMETER_INDEX, tmpS);
	}
	
	public void updateRightToLeftCursor (float distance) {
		String tmpS = String.format("%.4f", Float.valueOf(distance));
		setMiscParametersValue (R_L_PARAMETER_INDEX, tmpS);
	}
	
	/**
	 * Indices outside 0 to MISC_PARAMETERS_NUMBER - 1 are ignored instead of throwing.
	 */
	public void setMiscParametersCaption (int index, String caption) {
		if (index < 0 || index >= MISC_PARAMETERS_NUMBER)
			return;
		labelMiscParameters[index].setText(caption);
	}
	
	public void setMiscParametersValue (int index, String value) {
		if (index < 0 || index >= MISC_PARAMETERS_NUMBER)
			return;
		textFieldMiscParameters[index].setText(value);
	}

	public RfgMap getRfgMap() {
		return rfgMap;
	}

}
