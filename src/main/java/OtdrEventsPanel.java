/*
 * Presents the key events of the reference trace as a Swing table beside loss totals and
 * event-editing buttons. Each table-model call reads live state from mainClass, so one model
 * serves two layouts: the direct layout with one row per event of the reference file, and the
 * two-way layout that pairs each two-way event with matching events from the reference file and
 * from the first other checked file. Selecting a row scrolls and repaints the trace view. The
 * buttons delete, show or move the selected event and then call updateView. checkButtonsEnable
 * keeps the buttons, the table and the trace controls consistent with the selection and the move
 * toggle.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class OtdrEventsPanel 
extends JPanel
implements ActionListener
{
	final static long serialVersionUID = 7;
	/**
	 * Entries are resource keys for the headers. Their order must match the COLUMN_*_DIRECT
	 * indexes.
	 */
	static final String[] eventColumnsDirect = {
		"eventType",
		"eventNumber",
		"eventDistance",
		"eventLoss",
		"eventReflectance",
		"eventAttenuationCoeff",
		"eventTotalLoss",
		"eventComment"
	};
	
	/**
	 * Order must match the COLUMN_*_TWO_WAY indexes. Repeated keys give each per-file pair the
	 * same header.
	 */
	static final String[] eventColumnsTwoWay = {
		"eventNumber",
		"eventType",
		"eventNumber",
		"eventType",
		"eventDistance",
		"eventLoss",
		"eventLoss",
		"eventLossAverage",
		"eventAttenuationCoeff",
		"eventAttenuationCoeff",
		"eventAttenuationCoeffAverage"
	};
	
	/**
	 * Each index is the previous one plus one. Inserting a column means updating the array.
	 */
	public final static int COLUMN_EVENT_TYPE_DIRECT = 0;
	public final static int COLUMN_EVENT_NUMBER_DIRECT = COLUMN_EVENT_TYPE_DIRECT + 1;
	public final static int COLUMN_EVENT_DISTANCE_DIRECT = COLUMN_EVENT_NUMBER_DIRECT + 1;
	public final static int COLUMN_EVENT_LOSS_DIRECT = COLUMN_EVENT_DISTANCE_DIRECT + 1;
	public final static int COLUMN_EVENT_REFLECTANCE_DIRECT = COLUMN_EVENT_LOSS_DIRECT + 1;
	public final static int COLUMN_EVENT_ATTENUATION_COEFF_DIRECT = COLUMN_EVENT_REFLECTANCE_DIRECT + 1;
	public final static int COLUMN_EVENT_TOTAL_LOSS_DIRECT = COLUMN_EVENT_ATTENUATION_COEFF_DIRECT + 1;
	public final static int COLUMN_EVENT_COMMENT_DIRECT = COLUMN_EVENT_TOTAL_LOSS_DIRECT + 1;

	public final static int COLUMN_EVENT_NUMBER1_TWO_WAY = 0;
	public final static int COLUMN_EVENT_TYPE1_TWO_WAY = COLUMN_EVENT_NUMBER1_TWO_WAY + 1;
	public final static int COLUMN_EVENT_NUMBER2_TWO_WAY = COLUMN_EVENT_TYPE1_TWO_WAY + 1;
	public final static int COLUMN_EVENT_TYPE2_TWO_WAY = COLUMN_EVENT_NUMBER2_TWO_WAY + 1;
	public final static int COLUMN_EVENT_DISTANCE_TWO_WAY = COLUMN_EVENT_TYPE2_TWO_WAY + 1;
	public final static int COLUMN_EVENT_LOSS1_TWO_WAY = COLUMN_EVENT_DISTANCE_TWO_WAY + 1;
	public final static int COLUMN_EVENT_LOSS2_TWO_WAY = COLUMN_EVENT_LOSS1_TWO_WAY + 1;
	public final static int COLUMN_EVENT_LOSS_AVERAGE_TWO_WAY = COLUMN_EVENT_LOSS2_TWO_WAY + 1;
	public final static int COLUMN_EVENT_ATTENUATION_COEFF1_TWO_WAY = COLUMN_EVENT_LOSS_AVERAGE_TWO_WAY + 1;
	public final static int COLUMN_EVENT_ATTENUATION_COEFF2_TWO_WAY = COLUMN_EVENT_ATTENUATION_COEFF1_TWO_WAY + 1;
	public final static int COLUMN_EVENT_ATTENUATION_COEFF_AVERAGE_TWO_WAY = COLUMN_EVENT_ATTENUATION_COEFF2_TWO_WAY + 1;
	
	/**
	 * Source of every piece of data the panel shows: mode, reference index, loaded files,
	 * resources and the other windows; the panel stores no event data of its own.
	 */
	private MainClass mainClass;
	private JScrollPane eventsScrollPane;
	private JTable eventsTable;
	private JCheckBox checkBoxShowEvents;
	private JLabel labelTotalLoss;
	private JTextField textFieldTotalLoss;
	private JButton buttonDelete;
	private JLabel labelORL;
	private JTextField textFieldORL;
	private JButton buttonMarkers;
	private JButton buttonCancel;
	private JToggleButton buttonMove;
	private GridBagLayout gbLayout;
	private GridBagConstraints gbConstraints;
	/**
	 * Builds the model, table, renderer and column widths, then lays out the controls in four
	 * GridBag rows: the table; total loss, delete; ORL, markers; show-events, cancel, move.
	 */
	@SuppressWarnings("serial")
	public OtdrEventsPanel(
			MainClass mClass
	)
	{
		super();
		mainClass = mClass;
		
		// Every method re-reads isTwoWayChecked, so column count, headers and values follow the
		// current mode without replacing the model.
		TableModel dataModel = new AbstractTableModel()
		{
			final static long serialVersionUID = 8;
		
			// Returns 11 columns in two-way mode and 8 in direct mode, the lengths of the two
			// header arrays.
			public int getColumnCount()
			{
				int ret = 0;
				if ( mainClass.isTwoWayChecked() )
				{
					ret = eventColumnsTwoWay.length;
				}
				else
				{
					ret = eventColumnsDirect.length;	
				}
				return ret;
			}
			
			// Direct mode gives 0 rows when there is no reference file (negative index), so the
			// table is empty rather than failing.
			public int getRowCount()
			{
				int ret = 0;
				if ( mainClass.isTwoWayChecked() )
				{
					ret = mainClass.getTwoWayKeyEvents().numberOfKeyEvents;
				}
				else
				{
					int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
					if ( referenceSorFileIndex >= 0 )
					{
						ret = mainClass.getSorFile( referenceSorFileIndex ).keyEvents.numberOfKeyEvents;
					}
				}
				return ret;
			}
			
			// Headers are resource lookups keyed by the array entry, so the repeated keys in the
			// two-way array give repeated titles.
			public String getColumnName(int column)
			{
				String ret = "";
				if ( mainClass.isTwoWayChecked() )
				{
					ret = mainClass.getResourceString( eventColumnsTwoWay[column] );
				}
				else
				{
					ret = mainClass.getResourceString( eventColumnsDirect[column] );
				}
				return ret;
			}
			
			// Only the direct comment column can be edited; setValueAt writes that edit back into
			// the event.
			public boolean isCellEditable(int row, int col)
			{
				boolean ret = false;
				if (!mainClass.isTwoWayChecked())
					ret = ( COLUMN_EVENT_COMMENT_DIRECT == col );
				return ret;
			}
			
			// JTable picks a cell renderer from this class, and the class is taken from row 0's
			// value, so a column's renderer follows the type held in its first row.
			public Class<?> getColumnClass(int c) 
			{
				return getValueAt(0, c).getClass();
			}	

			// Builds one cell on demand from the reference file or the two-way list; numeric
			// fields stored in thousandths are divided by 1000 for display, and a zero value
			// leaves the cell as an empty string.
			public Object getValueAt(int row, int col) 
			{
				Object ret = "";
				int eventIndex = row;
				int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
				// Without a reference file no cell has data in either mode.
				if ( -1 == referenceSorFileIndex )
					return null;
				if ( mainClass.isTwoWayChecked() )
				{
					SorFile.KeyEvents twoWayKeyEvents = null;
					twoWayKeyEvents = mainClass.getTwoWayKeyEvents();
					if ( twoWayKeyEvents == null )
						return ret;
					// Rows past the end of the two-way list yield an empty cell.
					if ( twoWayKeyEvents.numberOfKeyEvents - 1 < eventIndex )
						return ret;
					
					SorFile sorFile = mainClass.getSorFile( referenceSorFileIndex );
					SorFile memSorFile = null;
					// The second file is the first checked file, in index order, that is not the
					// reference; the renderer repeats this search to pick its color.
					for (int i = 0; i < mainClass.getSorFilesCount(); ++i)
					{
						if ( mainClass.otdrControlPanel.isRfgChecked( i ) )
						{
							if ( referenceSorFileIndex != i )
							{
								memSorFile = mainClass.getSorFile( i );
								break;
							}
						}
					}
					// Two-way cells need both files; with only the reference checked every cell
					// stays empty.
					if ( null == memSorFile )
						return ret;
                    // The time just after the pulse, rounded to whole units, serves as the search
                    // window for matching events, so a wider pulse tolerates a larger time
                    // mismatch.
                    int pulseTime1 = Math.round( sorFile.getIndexTime( sorFile.getIndexAfterPulse( true ) ) );
                    int pulseTime2 = Math.round( memSorFile.getIndexTime( memSorFile.getIndexAfterPulse( true ) ) );
                    SorFile.KeyEventsItem event1 = null;
                    try
                    {
                    	// A failed lookup is printed and leaves event1 null, which blanks the
                    	// reference-file cells of this row instead of breaking the table.
                    	event1 = sorFile.keyEvents.getEventInNeighborhood( twoWayKeyEvents.events[eventIndex].eventPropagationTime, pulseTime1 );
                    }
                    catch (Exception e)
                    {
                    	System.out.printf( "OtdrEventsPanel: can't event1 = getEventInNeighborhood:%s\n", e.getMessage() );
                    }
                    int endEventIndex = sorFile.keyEvents.numberOfKeyEvents - 1;
                    int endEventTime = sorFile.keyEvents.events[endEventIndex].eventPropagationTime;
                    // The second file is searched at the time mirrored against the reference
                    // file's last event: with the last event at 10000 and the two-way event at
                    // 3000, the lookup time is 7000.
                    int eventPropagationTime = endEventTime - twoWayKeyEvents.events[eventIndex].eventPropagationTime;
                    SorFile.KeyEventsItem event2 = null;
                    try
                    {
                    	event2 = memSorFile.keyEvents.getEventInNeighborhood( eventPropagationTime, pulseTime2 );
                    }
                    catch (Exception e)
                    {
                    	System.out.printf( "OtdrEventsPanel: can't event2 = getEventInNeighborhood:%s\n", e.getMessage() );
                    }
					// Cells for event1 use the reference file and cells for event2 use the second
					// file; the average columns read the two-way list entry itself.
					switch(col)
					{
						// Icon choice: the first tested code value of eventCode[1] or the second
						// marks a fiber end; else eventCode[0] equal to the tested value means
						// non-reflective, shown as gain when the loss is negative; anything else
						// is reflective. A missing image, or a null event1, yields an empty icon.
						case COLUMN_EVENT_TYPE1_TWO_WAY:
						{
							ret = new ImageIcon( );
							if (null == event1)
							{
								break;
							}
							URL imageURL;
							if ( ( event1.eventCode[ 1 ] == (char) 0x45 ) || 
								 ( event1.eventCode[ 1 ] == (char) 0x44 ) )
							{
								// end of fiber
								imageURL = mainClass.getResource( "eventTableFiberEndImage" );
							}
							else 
								if( event1.eventCode[ 0 ] == (char) 0x30 )
							{
								// non reflective event
								if ( event1.eventLoss< 0.0f )
								{
									// gain
									imageURL = mainClass.getResource( "eventTableGainImage" );
								}
								else
								{
									imageURL = mainClass.getResource( "eventTableNonReflectImage" );
								}
							}
							else
							{
								// reflective event
								imageURL = mainClass.getResource( "eventTableReflectImage" );
							}
							if( imageURL != null )
							{
								ret = new ImageIcon( imageURL );
							}
							break;
						}
						// Same icon rules as the column above, applied to the second file's
						// matched event.
						case COLUMN_EVENT_TYPE2_TWO_WAY:
						{
							ret = new ImageIcon( );
							if (null == event2)
							{
								break;
							}
							URL imageURL;
							if ( ( event2.eventCode[ 1 ] == (char) 0x45 ) || 
								 ( event2.eventCode[ 1 ] == (char) 0x44 ) )
							{
								// end of fiber
								imageURL = mainClass.getResource( "eventTableFiberEndImage" );
							}
							else 
								if( event2.eventCode[ 0 ] == (char) 0x30 )
							{
								// non reflective event
								if ( event2.eventLoss< 0.0f )
								{
									// gain
									imageURL = mainClass.getResource( "eventTableGainImage" );
								}
								else
								{
									imageURL = mainClass.getResource( "eventTableNonReflectImage" );
								}
							}
							else
							{
								// reflective event
								imageURL = mainClass.getResource( "eventTableReflectImage" );
							}
							if( imageURL != null )
							{
								ret = new ImageIcon( imageURL );
							}
							break;
						}
						// Event numbers are boxed as Short so the column gets the right-aligned
						// renderer registered for Short.
						case COLUMN_EVENT_NUMBER1_TWO_WAY:
						{
							if ( null != event1 )
							{
								ret = new Short( event1.eventNumber );
							}
							break;
						}
    					case COLUMN_EVENT_NUMBER2_TWO_WAY:
						{
							if ( null != event2 )
							{
								ret = new Short( event2.eventNumber );
							}
							break;
						}
    					// The distance always comes from the reference file's matched event,
    					// converted from propagation time to a data index and then to distance
    					// with four decimals.
    					case COLUMN_EVENT_DISTANCE_TWO_WAY:
						{
							if ( null != event1 )
							{
								int index = sorFile.getTimeIndex( event1.eventPropagationTime );
					            float eventDistance = (float) sorFile.recalcDistance( index );
					            ret = String.format("%.4f", eventDistance);
							}
							break;
						}
						// A stored loss of 253 is shown as "0.253"; a loss of exactly zero stays
						// blank.
						case COLUMN_EVENT_LOSS1_TWO_WAY:
						{
							if ( ( null != event1 ) && ( 0 != event1.eventLoss ) )
							{
					            ret = String.format("%.3f",(float)event1.eventLoss/1000.0f);
							}
							break;
						}
						case COLUMN_EVENT_LOSS2_TWO_WAY:
						{
							if ( ( null != event2 ) && ( 0 != event2.eventLoss ) )
							{
					            ret = String.format("%.3f",(float)event2.eventLoss/1000.0f);
							}
							break;
						}
						case COLUMN_EVENT_LOSS_AVERAGE_TWO_WAY:
						{
							if ( 0 != twoWayKeyEvents.events[eventIndex].eventLoss )
							{
					            ret = String.format("%.3f",(float)twoWayKeyEvents.events[eventIndex].eventLoss/1000.0f);
							}
							break;
						}
						case COLUMN_EVENT_ATTENUATION_COEFF1_TWO_WAY:
						{
							if ( ( null != event1 ) && ( 0 != event1.attenuationCoefficientLeadInFiber ) )
							{
								ret = String.format("%.3f",(float)event1.attenuationCoefficientLeadInFiber/1000.0f);
							}
							break;
						}
						// The coefficient comes from the event after event2 in the second file's
						// list, taking eventNumber - 1 as event2's array index: eventNumber 3
						// reads events[3]. It stays blank when event2 is the last event.
						case COLUMN_EVENT_ATTENUATION_COEFF2_TWO_WAY:
						{
							if ( null != event2)
							{
								int j = event2.eventNumber - 1;
								if ( j < memSorFile.keyEvents.numberOfKeyEvents - 1)
								{
									short attenuationCoefficientLeadInFiber = memSorFile.keyEvents.events[j+1].attenuationCoefficientLeadInFiber;
									if ( 0 !=  attenuationCoefficientLeadInFiber )
									{
										ret = String.format("%.3f",(float)attenuationCoefficientLeadInFiber/1000.0f);
									}
								}
							}
							break;
						}
						case COLUMN_EVENT_ATTENUATION_COEFF_AVERAGE_TWO_WAY:
						{
							if ( 0 != twoWayKeyEvents.events[eventIndex].attenuationCoefficientLeadInFiber )
							{
								ret = String.format("%.3f",(float)twoWayKeyEvents.events[eventIndex].attenuationCoefficientLeadInFiber/1000.0f);
							}
							break;
						}
					
					}
            		return ret;
				}
				// Direct mode: rows index the reference file's own event list, bounded by
				// getRowCount.
				SorFile sorFile = mainClass.getSorFile( referenceSorFileIndex );
				if ( !sorFile.isKeyEventsPresent )
					return ret;
	            // Computed once for every column; index and eventDistance feed both the distance
	            // and total loss columns.
	            int afterPulseIndex = sorFile.getIndexAfterPulse();
	            int index = sorFile.getTimeIndex(
	                    sorFile.keyEvents.events[eventIndex].eventPropagationTime);
	            float eventDistance = (float) sorFile.recalcDistance(index);
	            switch( col )
				{
					// Same icon rules as in two-way mode, but the event is never null here.
					case COLUMN_EVENT_TYPE_DIRECT:
					{
						URL imageURL;
						if ( ( sorFile.keyEvents.events[eventIndex].eventCode[ 1 ] == (char) 0x45 ) || 
							 ( sorFile.keyEvents.events[eventIndex].eventCode[ 1 ] == (char) 0x44 ) )
						{
							// end of fiber
							imageURL = mainClass.getResource( "eventTableFiberEndImage" );
						}
						else 
							if( sorFile.keyEvents.events[eventIndex].eventCode[ 0 ] == (char) 0x30 )
						{
							// non reflective event
							if ( sorFile.keyEvents.events[eventIndex].eventLoss < 0f )
							{
								// gain
								imageURL = mainClass.getResource( "eventTableGainImage" );
							}
							else
							{
								imageURL = mainClass.getResource( "eventTableNonReflectImage" );
							}
						}
						else
						{
							// reflective event
							imageURL = mainClass.getResource( "eventTableReflectImage" );
						}
						if( imageURL != null )
						{
							ret = new ImageIcon( imageURL );
						}
						else
						{
							ret = new ImageIcon( );
						}
						break;
					}
					case COLUMN_EVENT_NUMBER_DIRECT:
					{
						ret = new Short( sorFile.keyEvents.events[eventIndex].eventNumber );
						break;
					}
					case COLUMN_EVENT_DISTANCE_DIRECT:
					{
						ret = String.format("%.4f",eventDistance);
						break;
					}
					case COLUMN_EVENT_LOSS_DIRECT:
					{
						if ( 0 != sorFile.keyEvents.events[eventIndex].eventLoss )
						{
							ret = String.format("%.3f",(float)sorFile.keyEvents.events[eventIndex].eventLoss/1000.0f);
						}
						break;
					}
					case COLUMN_EVENT_REFLECTANCE_DIRECT:
					{
						if ( 0 != sorFile.keyEvents.events[eventIndex].eventReflectance )
						{
							ret = String.format("%.3f",(float)sorFile.keyEvents.events[eventIndex].eventReflectance/1000.0f);
						}
						break;
					}
					case COLUMN_EVENT_ATTENUATION_COEFF_DIRECT:
					{
						if ( 0 != sorFile.keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber )
						{
							ret = String.format("%.3f",
									(float)sorFile.keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber/1000.0f);
						}
						break;
					}
					case COLUMN_EVENT_TOTAL_LOSS_DIRECT:
					{
						// Total loss is the scaled trace level at the event minus the level just
						// after the pulse, shown only for events beyond distance zero and only
						// when scaled data exists.
						if ( ( sorFile.dataPts.scaledData != null ) && ( eventDistance > 0f ) )
						{
							ret = String.format("%.3f",(sorFile.dataPts.scaledData[index] - 
									sorFile.dataPts.scaledData[afterPulseIndex]) );
						}
						break;
					}
					case COLUMN_EVENT_COMMENT_DIRECT:
					{
						ret = sorFile.keyEvents.events[eventIndex].comment;
						break;
					}
				}
				return ret;
			}    
        
        
			// Ignored in two-way mode; otherwise checks the reference file, the row range and
			// event presence before storing the edit.
			public void setValueAt(Object aValue, int row, int col)
			{
				int eventIndex = row;
				if (!mainClass.isTwoWayChecked())
				{
					int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
					if ( -1 == referenceSorFileIndex )
						return;
					SorFile sorFile = mainClass.getSorFile( referenceSorFileIndex );
					if ( sorFile.keyEvents.numberOfKeyEvents - 1 < eventIndex )
						return;
					if ( !sorFile.isKeyEventsPresent )
						return;
					// The comment is stored on the event object, so it stays with the reference
					// file's events and is read back by getValueAt.
					if ( COLUMN_EVENT_COMMENT_DIRECT == col )
					{
						sorFile.keyEvents.events[eventIndex].comment = (String)aValue;
					}
				}
			}
		};
		// The table subclass hooks selection changes to keep the selected event visible in the
		// trace view.
		eventsTable = new JTable( dataModel )
		{
			final static long serialVersionUID = 9;
			
		    // super.valueChanged runs first so the table's own repaint and selection state are
		    // updated before the view is moved.
		    public void valueChanged( ListSelectionEvent e )
		    { 
		    	super.valueChanged( e );
		    	int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
				if ( -1 == referenceSorFileIndex )
					return;
				SorFile sorFile = mainClass.getSorFile( referenceSorFileIndex );
				RfgView rfgView = mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView();
		    	// A negative index means the selection was cleared; only the button state is
		    	// refreshed.
		    	short eventIndex = (short)getCurrentEventIndex();
		    	if ( eventIndex < 0 )
		    	{
		    		// selection cleared
		    		checkButtonsEnable();
		    		return;
		    	}
		    	// In two-way mode the row indexes the two-way list.
		    	int dataIndex = sorFile.getTimeIndex( ( mainClass.isTwoWayChecked() ? mainClass.getTwoWayKeyEvents() :
		                sorFile.keyEvents ).events[eventIndex].eventPropagationTime);
		        // x is the event's horizontal pixel position in the view: xStep pixels per data
		        // index, counted from indexOffset.
		        float x = sorFile.getXStep()*(dataIndex - sorFile.indexOffset);
		        // The view scrolls only when the event is outside pixels 0 to width-1, so an event
		        // already on screen leaves the scroll position alone.
		        if( 0 > x || rfgView.getWidth() - 1 < x ) 
		        {
		        	// Centers the event: with width 800 and xStep 2, indexOffset becomes dataIndex
		        	// - 200. width/2 is integer division before the float division.
		        	sorFile.indexOffset = dataIndex - 
		        			Math.round(rfgView.getWidth()/2 / sorFile.getXStep());
		        	// The new offset is passed to rfgView.checkStartIndex before the repaint.
		        	rfgView.checkStartIndex();
		        }
		    	rfgView.invalidateView();
		    	rfgView.updateUI();
		        checkButtonsEnable();
		    }  
		    
		};
		
	    // One renderer instance draws every Short and String cell, so the foreground is set on
	    // each call rather than left from a previous cell.
	    @SuppressWarnings("serial")
		class CustomTableCellRenderer extends DefaultTableCellRenderer {
	        final static long serialVersionUID = 1;
	       
	        
	        @Override
	        public Component getTableCellRendererComponent(
	            JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	        {
			  // The base renderer fills in the text and the selection and focus colors; only the
			  // foreground is adjusted afterwards.
			  Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			  if ( !mainClass.isTwoWayChecked() )
			  {
				  cell.setForeground( Color.black  );
			  }
			  else
			  {
				  // Columns 0, 5 and 8 hold the reference file's number, loss and coefficient and
				  // take its color. Columns 2, 6 and 9 hold memSorFile's values and take the color
				  // of the first other checked file, the same search as in getValueAt.
				  if ( ( COLUMN_EVENT_NUMBER1_TWO_WAY != column ) && ( COLUMN_EVENT_LOSS1_TWO_WAY != column ) && 
						  ( COLUMN_EVENT_ATTENUATION_COEFF1_TWO_WAY != column ) ) 
				  {
					  if ( ( COLUMN_EVENT_NUMBER2_TWO_WAY != column ) && ( COLUMN_EVENT_LOSS2_TWO_WAY != column ) && 
							  ( COLUMN_EVENT_ATTENUATION_COEFF2_TWO_WAY != column ) ) 
					  {
						  cell.setForeground( Color.black  );
					  }
					  else
					  {
						  int ri = mainClass.getReferenceSorFileIndex();
						  if ( ( ri >= 0 ) && ( RfgView.COLOR_RFG.length > ri ) )
						  {
							  int mi = -1;
							  for (int i = 0; i < mainClass.getSorFilesCount(); ++i)
								  if ( ( i != ri ) && mainClass.otdrControlPanel.isRfgChecked( i ) ) {
									  mi = i;
									  break;
								  }
							  if ( ( mi >= 0 ) && ( RfgView.COLOR_RFG.length > mi ) )
							  {
								  // Each channel of the file's trace color is halved: 200,100,50
								  // becomes 100,50,25.
								  Color color = new Color( RfgView.COLOR_RFG[ mi ].getRed() / 2,
										  				   RfgView.COLOR_RFG[ mi ].getGreen() / 2,
										  				   RfgView.COLOR_RFG[ mi ].getBlue() / 2 );
								  cell.setForeground( color );
							  }
						  }														  
					  }
				  }
				  else
				  {
					  // Reference-file columns use the reference trace color halved, when the
					  // index is within the color table.
					  int ri = mainClass.getReferenceSorFileIndex();
					  if ( ( ri >= 0 ) && ( RfgView.COLOR_RFG.length > ri ) )
					  {
						  Color color = new Color( RfgView.COLOR_RFG[ ri ].getRed() / 2,
								  				   RfgView.COLOR_RFG[ ri ].getGreen() / 2,
								  				   RfgView.COLOR_RFG[ ri ].getBlue() / 2 );
						  cell.setForeground( color );
					  }
				  }
			  }
	          return cell;
	        }
	    }
	    // Registered for Short and String only; icon columns keep JTable's default icon renderer.
	    CustomTableCellRenderer renderer = new CustomTableCellRenderer();
	    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
	    eventsTable.setDefaultRenderer(Short.class, renderer);
	    eventsTable.setDefaultRenderer(String.class, renderer);
		
	    // Widths are set here once, for the mode active at construction.
	    if ( mainClass.isTwoWayChecked() )
		{
			for (int i = 0; i < eventsTable.getColumnModel().getColumnCount(); ++i)
			{
				TableColumn col = eventsTable.getColumnModel().getColumn( i );
				// Icon and event-number columns ask for 16 pixels; the others ask for their header
				// text width in the table font.
				if ( ( i == COLUMN_EVENT_TYPE1_TWO_WAY ) || 
						( i == COLUMN_EVENT_TYPE2_TWO_WAY ) || 
						( i == COLUMN_EVENT_NUMBER1_TWO_WAY ) || 
						( i == COLUMN_EVENT_NUMBER2_TWO_WAY ) ) 
				{
			        col.setPreferredWidth( 16 );
				}
				else
				{
					// A failure to measure is printed and the column keeps its current preferred
					// width.
					try
					{
						FontMetrics fm = eventsTable.getFontMetrics( eventsTable.getFont() );
						int width = fm.stringWidth(col.getHeaderValue().toString());
						col.setPreferredWidth( width );
					}
					catch (Exception e) 
					{
						System.out.printf("error %s\n", e.getMessage());
					}
				}
			}
		}
		else
		{
			for (int i = 0; i < eventsTable.getColumnModel().getColumnCount(); ++i)
			{
				TableColumn col = eventsTable.getColumnModel().getColumn( i );
		        // In direct mode a failed measurement leaves 0, which is still applied below.
		        int prefferedWidth = 0;
		        if ( ( i == COLUMN_EVENT_TYPE_DIRECT ) || ( i == COLUMN_EVENT_NUMBER_DIRECT ) ) 
		        {
		        	prefferedWidth = 16; 
		        }
		        else
		        {
		        	try
		        	{
		        		FontMetrics fm = eventsTable.getFontMetrics( eventsTable.getFont() );
		        		prefferedWidth = fm.stringWidth( col.getHeaderValue().toString() );
		        	}
		        	catch (Exception e) 
		        	{
		        		System.out.printf("error %s\n", e.getMessage());
		        	}
		        }
		        col.setPreferredWidth( prefferedWidth );
			}
		}
    	
		// The viewport shows six rows of 20 pixels, 120 pixels high and 640 wide, before
		// scrolling.
		eventsTable.setRowHeight(20);
		eventsTable.setPreferredScrollableViewportSize(
				new Dimension(640, eventsTable.getRowHeight() * 6));
		// Single selection lets getCurrentEventIndex treat the one selected row as the current
		// event.
		eventsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		eventsScrollPane = new JScrollPane( eventsTable );
		eventsScrollPane.setVerticalScrollBarPolicy(
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		eventsScrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// All cells use the single gbConstraints object, re-filled before each add;
		// GridBagLayout.setConstraints stores a copy, so later changes do not affect components
		// already added.
		gbLayout = new GridBagLayout();
		setLayout( gbLayout );
		gbConstraints = new GridBagConstraints();
		
		
		// RELATIVE places each component after the previous one; REMAINDER ends the row, so the
		// table takes a whole row and most of the vertical weight (0.7).
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.BOTH;
	    gbConstraints.anchor = GridBagConstraints.NORTH;
	    gbConstraints.weightx = 1.0;
	    gbConstraints.weighty = 0.7;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    gbConstraints.insets = new Insets(0, 0, 0, 0);
	    
	    gbLayout.setConstraints( eventsScrollPane, gbConstraints );
		add( eventsScrollPane );
		
		// Each row has a wide label, a narrower field and a right-anchored button that closes the
		// row.
		labelTotalLoss = new JLabel();
		labelTotalLoss.setText( mainClass.getResourceString("labelTotalLoss") );
		labelTotalLoss.setHorizontalAlignment( SwingConstants.RIGHT );
		
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = 1;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
	    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gbConstraints.weightx = 0.6;
	    gbConstraints.weighty = 0.1;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    gbConstraints.insets = new Insets(0, 0, 0, 0);
	    
	    gbLayout.setConstraints( labelTotalLoss, gbConstraints );
	    add( labelTotalLoss );
	    
	    textFieldTotalLoss = new JTextField();
	    textFieldTotalLoss.setEditable(false);
	    textFieldTotalLoss.setHorizontalAlignment( SwingConstants.RIGHT );
	    
	    gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = 1;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
	    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gbConstraints.weightx = 0.3;
	    gbConstraints.weighty = 0.1;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    gbConstraints.insets = new Insets(0, 0, 0, 0);
	    
	    gbLayout.setConstraints( textFieldTotalLoss, gbConstraints );
	    add( textFieldTotalLoss );
	    
	    // Button names set with setName identify them as components; actionPerformed tells buttons
	    // apart by source reference.
	    buttonDelete = new JButton( mainClass.getResourceString("buttonDeleteEvent") );
		buttonDelete.addActionListener( this );
		buttonDelete.setName("buttonDelete");
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.NONE;
	    gbConstraints.anchor = GridBagConstraints.NORTHEAST;
	    gbConstraints.weightx = 0.1;
	    gbConstraints.weighty = 0.1;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    
	    gbLayout.setConstraints( buttonDelete, gbConstraints );
	    add( buttonDelete );
	
	    
	    // The ORL row repeats the total-loss row's constraints.
	    labelORL = new JLabel();
	    labelORL.setText( mainClass.getResourceString("labelORL") );
	    labelORL.setHorizontalAlignment( SwingConstants.RIGHT );
	    gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = 1;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
	    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gbConstraints.weightx = 0.6;
	    gbConstraints.weighty = 0.1;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    gbConstraints.insets = new Insets(0, 0, 0, 0);
	    
	    gbLayout.setConstraints( labelORL, gbConstraints );
	    add( labelORL );
	    
	    textFieldORL = new JTextField();
	    textFieldORL.setEditable(false);
	    textFieldORL.setHorizontalAlignment( SwingConstants.RIGHT );
	    
	    gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = 1;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
	    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gbConstraints.weightx = 0.3;
	    gbConstraints.weighty = 0.1;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    gbConstraints.insets = new Insets(0, 0, 0, 0);
	    
	    gbLayout.setConstraints( textFieldORL, gbConstraints );
	    add( textFieldORL );
	    
	    buttonMarkers = new JButton( mainClass.getResourceString("buttonMarkersEvent") );
		buttonMarkers.addActionListener( this );
		buttonMarkers.setName("buttonMarkers");
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.NONE;
	    gbConstraints.anchor = GridBagConstraints.NORTHEAST;
	    gbConstraints.weightx = 0.1;
	    gbConstraints.weighty = 0.1;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    
	    gbLayout.setConstraints( buttonMarkers, gbConstraints );
	    add( buttonMarkers );

	    // Starts selected so events are drawn by default; its action only triggers a repaint.
	    checkBoxShowEvents = new JCheckBox();
	    checkBoxShowEvents.setText( mainClass.getResourceString("checkBoxShowEvents") );
	    checkBoxShowEvents.setHorizontalAlignment( SwingConstants.RIGHT );
	    checkBoxShowEvents.setSelected( true );
	    checkBoxShowEvents.addActionListener( this );
		
	    gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = 1;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.HORIZONTAL;
	    gbConstraints.anchor = GridBagConstraints.NORTHWEST;
	    gbConstraints.weightx = 1.0;
	    gbConstraints.weighty = 1.0;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    gbConstraints.insets = new Insets(0, 0, 0, 0);
	    
	    gbLayout.setConstraints( checkBoxShowEvents, gbConstraints );
	    add( checkBoxShowEvents );
	    
	    // Enabled only while a move is in progress.
	    buttonCancel =  new JButton( mainClass.getResourceString("cancel") );
	    buttonCancel.addActionListener( this );
	    buttonCancel.setName("buttonCancel");
	    buttonCancel.setEnabled( false );
	    gbConstraints.gridx = GridBagConstraints.RELATIVE;
	    gbConstraints.gridy = GridBagConstraints.RELATIVE;
	    gbConstraints.gridwidth = 1;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.NONE;
	    gbConstraints.anchor = GridBagConstraints.NORTHEAST;
	    gbConstraints.weightx = 0.1;
	    gbConstraints.weighty = 0.1;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    gbLayout.setConstraints( buttonCancel, gbConstraints );
	    add( buttonCancel );
	    
		// A toggle: selected while the selected event's markers are being moved, deselected to
		// store the new positions.
		buttonMove = new JToggleButton( mainClass.getResourceString("buttonMoveEvent") );
		buttonMove.addActionListener( this );
		buttonMove.setName("buttonMove");
		gbConstraints.gridx = GridBagConstraints.RELATIVE;
		gbConstraints.gridy = GridBagConstraints.RELATIVE;
		gbConstraints.gridwidth = GridBagConstraints.REMAINDER;
	    gbConstraints.gridheight = 1;
	    gbConstraints.fill = GridBagConstraints.NONE;
	    gbConstraints.anchor = GridBagConstraints.NORTHEAST;
	    gbConstraints.weightx = 0.1;
	    gbConstraints.weighty = 0.1;
	    gbConstraints.ipadx = 0;
	    gbConstraints.ipady = 0;
	    
	    gbLayout.setConstraints( buttonMove, gbConstraints );
	    add( buttonMove );
	    
	    // Equalizes button widths once, on the first resize at which the buttons have a real size.
	    this.addComponentListener(new ComponentAdapter() 
		{
		    @Override
			public void componentResized(ComponentEvent e)
		    {
		    	// buttonsWidth becomes nonzero only after a pass that found a nonzero width, so a
		    	// resize before the buttons are sized makes a later resize try again.
		    	if ( 0 != buttonsWidth )
		    		return;
		    	int maxWidth = 0;
		    	Component[] components = getComponents();
				for (Component comp : components) 
				{
					// JCheckBox extends JToggleButton, so it is excluded explicitly before the
					// button test.
					if ( ( comp instanceof JCheckBox ) )
					    continue;
					if ( !( comp instanceof JButton) && !( comp instanceof JToggleButton) )
					    continue;
					maxWidth = Math.max(maxWidth, comp.getWidth() );
				}    
				// Second pass pads each button to the widest: widths 80, 95 and 60 get ipadx 15, 0
				// and 35.
				components = getComponents();
	            for(Component comp : components) 
	            {
	                if ( ( comp instanceof JCheckBox ) )
					    continue;
					if ( !( comp instanceof JButton) && !( comp instanceof JToggleButton) )
					    continue;
	                // getConstraints returns a copy, so the padded copy has to be stored back with
	                // setConstraints.
	                GridBagConstraints tmpConstraints = gbLayout.getConstraints( comp );
	                tmpConstraints.ipadx = Math.max( 0, maxWidth - comp.getWidth() );
	                gbLayout.setConstraints( comp, tmpConstraints);
	            }
	            // validate re-runs the layout with the new padding.
	            validate();
	            updateUI();
	            buttonsWidth = maxWidth;
		    }
		});
	    // Zero means the button widths have not been equalized yet.
	    buttonsWidth = 0;
	}
	
	/**
	 * Refreshes button and table enablement before the panel is shown, since the selection or the
	 * loaded files may have changed while it was hidden.
	 */
	@Override
	public void setVisible( boolean visible )
	{
		if ( visible )
		{
			checkButtonsEnable();
		}
		super.setVisible( visible );
	}
	
	/**
	 * Puts the cursors on the stored marker locations of the reference file's event and picks the
	 * matching measure mode; the marker times are converted to data indexes.
	 */
	private void showCursors(
			SorFile sorFile,
			RfgView rfgView,
			short eventIndex
	)
	{
		// loss measurement technique "LS" (least squares)
		if ( 
			 ( 76 == sorFile.keyEvents.events[eventIndex].lossMeasurmentTechnique[0] ) &&
			 ( 83 == sorFile.keyEvents.events[eventIndex].lossMeasurmentTechnique[1] ) 
		)
		{
			// Least-squares mode uses five markers, in the order LA, A, B, RB, center.
			mainClass.setMeasureMode( MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS );
			sorFile.cursor[ SorFile.CURSOR_LA_INDEX ].setDataIndex(
					sorFile.getTimeIndex( sorFile.keyEvents.events[eventIndex].markerLocations[0]) );
	        sorFile.cursor[ SorFile.CURSOR_A_INDEX ].setDataIndex(
	                sorFile.getTimeIndex( sorFile.keyEvents.events[eventIndex].markerLocations[1]) );
	        sorFile.cursor[ SorFile.CURSOR_B_INDEX ].setDataIndex(
	                sorFile.getTimeIndex( sorFile.keyEvents.events[eventIndex].markerLocations[2]) );
	        sorFile.cursor[ SorFile.CURSOR_RB_INDEX ].setDataIndex(
	                sorFile.getTimeIndex( sorFile.keyEvents.events[eventIndex].markerLocations[3]) );
	        sorFile.cursor[ SorFile.CURSOR_CENTER_INDEX ].setDataIndex(
	                sorFile.getTimeIndex( sorFile.keyEvents.events[eventIndex].markerLocations[4]) );
	        
        	// Two fitted lines are built from the new cursor positions: LA to A, and RB to B.
        	sorFile.lsaLine[0] = 
        			sorFile.getLSALine( sorFile.cursor[SorFile.CURSOR_LA_INDEX].getDataIndex(),
        					sorFile.cursor[SorFile.CURSOR_A_INDEX].getDataIndex() );
        	sorFile.lsaLine[1] =
        		sorFile.getLSALine( sorFile.cursor[SorFile.CURSOR_RB_INDEX].getDataIndex(),
    					sorFile.cursor[SorFile.CURSOR_B_INDEX].getDataIndex() );
		}
		else
		{
			// Any other technique uses two-point loss with only cursors A and B.
			mainClass.setMeasureMode( MainClass.MeasureMode.MEASURE_MODE_2P_LOSS );
	        sorFile.cursor[ SorFile.CURSOR_A_INDEX ].setDataIndex(
	                sorFile.getTimeIndex( sorFile.keyEvents.events[eventIndex].markerLocations[0]) );
	        sorFile.cursor[ SorFile.CURSOR_B_INDEX ].setDataIndex(
	                sorFile.getTimeIndex( sorFile.keyEvents.events[eventIndex].markerLocations[1]) );
		}
		
	}
	
	/**
	 * Handles the show-events box and the four buttons; every action except the box needs a
	 * reference file and a selected row, then ends with a refresh unless two-way handling did it.
	 */
	public void actionPerformed(ActionEvent evt)
	{
		boolean needUpdate = true;
		Object src = evt.getSource();
		RfgView rfgView = mainClass.otdrWindow.getRfgBackGroundPanel().getRfgView();
		// The box only changes drawing, which reads isEventsOn, so a repaint is enough.
		if (src == checkBoxShowEvents)
		{
			rfgView.invalidateView();
			rfgView.updateUI();
			return;
		}
		int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
		if ( -1 == referenceSorFileIndex )
			return;
		SorFile sorFile = mainClass.getSorFile( referenceSorFileIndex );
        short eventIndex = (short)getCurrentEventIndex();
        if (eventIndex < 0)
        	return;
        
		// The selected row index is used as the event index in the reference file's list.
		if (src == buttonDelete)
		{
			sorFile.keyEvents.deleteEvent( eventIndex );
			// In two-way mode the two-way list is rebuilt through mainClass, and the normal
			// refresh is skipped.
			if ( mainClass.isTwoWayChecked() )
			{
				mainClass.menuEventsTwoWayChanged();
				needUpdate = false;
			}
		}
		else if (src == buttonMarkers)
		{
			showCursors( sorFile, rfgView, eventIndex );
		}
		else if (src == buttonMove)
		{	
			// Selecting the toggle places the cursors on the event's markers and enables cancel;
			// updateView then calls checkButtonsEnable, which locks the other controls while the
			// toggle stays selected.
			if ( buttonMove.isSelected() )
			{
				showCursors( sorFile, rfgView, eventIndex );
				buttonMove.setText(mainClass.getResourceString("buttonFixEvent"));
				buttonCancel.setEnabled(true);
			}
			else
			{
				buttonMove.setText(mainClass.getResourceString("buttonMoveEvent"));
				// Releasing the toggle stores the event from the current cursor positions using
				// the measure mode set by showCursors.
				sorFile.fixEvent( mainClass.getMeasureMode(), eventIndex );
				buttonCancel.setEnabled(false);
				if ( mainClass.isTwoWayChecked() )
				{
					mainClass.menuEventsTwoWayChanged();
					needUpdate = false;
				}
			}
		}
		else if (src == buttonCancel)
		{
			// Cancel puts the cursors back on the stored markers and releases the toggle without
			// calling fixEvent, so the event keeps its stored values.
			showCursors( sorFile, rfgView, eventIndex );
			resetButtonMove();
        }
		// Refresh order: control panel, trace view, then this panel's totals, table and buttons.
		if (needUpdate)
        {
			mainClass.updateOtdrControlPanel();
        	rfgView.invalidateView();
        	rfgView.updateUI();
        	updateView();
        }
	}
	
	/**
	 * Only returns the toggle to its idle label and state; the event is not changed.
	 */
	public void resetButtonMove()
	{
		if (buttonMove.isSelected())
		{
			buttonMove.setSelected(false);
			buttonMove.setText(mainClass.getResourceString("buttonMoveEvent"));
			buttonCancel.setEnabled(false);
		}
	}
	
	/**
	 * Selects the row only when it is inside the table, then refreshes the buttons either way.
	 */
	public void setCurrentEventIndex(int eventIndex) 
	{
		if ( ( eventsTable.getRowCount() > 0 ) && ( eventIndex < eventsTable.getRowCount() ) )
			eventsTable.setRowSelectionInterval( eventIndex, eventIndex );
		checkButtonsEnable();
	}
	
	/**
	 * Returns -1 when the table is empty or nothing is selected (getSelectedRow gives -1),
	 * otherwise the selected row.
	 */
	public int getCurrentEventIndex() 
	{
		int ret = -1;
		if ( ( eventsTable.getRowCount() > 0 ) && ( eventsTable.getSelectedRow() <= eventsTable.getRowCount() - 1 ) )
			ret = eventsTable.getSelectedRow();
		return ret;
	}

	public JTable getEventsTable()
	{
		return eventsTable;
	}
	
    /**
     * Reloads totals and table contents from the reference file and keeps a row selected whenever
     * rows exist.
     */
    public void updateView() 
    {
		int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
		if ( -1 == referenceSorFileIndex )
			return;
		SorFile sorFile = mainClass.getSorFile( referenceSorFileIndex );
        if(sorFile.keyEvents != null) 
        {
            // Totals are stored in thousandths: 12345 is shown as "12.345 " followed by the
            // resource unit text.
            String tmpS = String.format("%.3f ",
                    sorFile.keyEvents.endToEndLoss/1000f);
            textFieldTotalLoss.setText( tmpS + mainClass.getResourceString("dB") );
            tmpS = String.format("%.3f ",sorFile.keyEvents.opticalReturnLoss/1000f);
            textFieldORL.setText( tmpS + mainClass.getResourceString("dB") );
        }             
        // updateUI makes the table re-read the model for the current file and mode.
        eventsTable.updateUI();
        // Selecting row 0 when nothing valid is selected fires valueChanged, which also scrolls
        // the trace view to that event.
        if ( ( eventsTable.getRowCount() > 0 ) &&
        		( ( -1 == eventsTable.getSelectedRow() ) || ( eventsTable.getSelectedRow() > eventsTable.getRowCount() - 1 ) ) )
        {
            eventsTable.setRowSelectionInterval( 0, 0 ); 
        }
        checkButtonsEnable();
    }
    
    private int buttonsWidth;

    /**
     * Keeps the controls consistent with the move toggle, the reference file and the selected row.
     */
    private void checkButtonsEnable()
    {
    	boolean enable = true;
		// During a move, only the toggle stays enabled, so the user can end the move but cannot
		// change rows, delete or reset markers.
		if ( buttonMove.isSelected() )
	    {
			enable = false;
			mainClass.enableRFGControls( enable );
			eventsTable.setEnabled( enable );
			buttonDelete.setEnabled( enable );
			buttonMarkers.setEnabled( enable );
			buttonMove.setEnabled( true );
	    }
		else
		{
			mainClass.enableRFGControls( true );
			eventsTable.setEnabled( enable );
			int referenceSorFileIndex = mainClass.getReferenceSorFileIndex();
			// Without a reference file the buttons keep their previous state.
			if ( -1 == referenceSorFileIndex )
				return;
			SorFile sorFile = mainClass.getSorFile( referenceSorFileIndex );
			short eventIndex = (short)getCurrentEventIndex();
			if ( eventIndex < 0)
				enable = false;
			else
			{
				// In two-way mode the row indexes the two-way list, matching getValueAt and
				// valueChanged.
				float distance = (float) sorFile.recalcDistance( 
						sorFile.getTimeIndex( ( mainClass.isTwoWayChecked() ? mainClass.getTwoWayKeyEvents() :
						sorFile.keyEvents ).events[ eventIndex ].eventPropagationTime));
				// An event at distance exactly zero cannot be deleted, marked or moved.
				if ( 0.0f == distance )
					enable = false;
			}
			buttonDelete.setEnabled( enable );
			buttonMarkers.setEnabled( enable );
			buttonMove.setEnabled( enable );
			// Losing the selection or the right to move also releases a pressed move toggle.
			if ( !enable )
			{
				resetButtonMove();
			}
		}
    }
    
    /**
     * Read when events are drawn; the check box handler only repaints.
     */
    public boolean isEventsOn()
    {
    	return checkBoxShowEvents.isSelected();
    }

}
