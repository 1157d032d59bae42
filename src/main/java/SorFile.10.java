public class SorFile {
	public DataPts dataPts;
	public int positiveDistanceIndex;

	public class OTDRCursor {
		public static final int STATE_FREE = 0;
		public static final int STATE_CAN_DRAG = 1;
		public static final int STATE_DRAG = 2;
		private int dataIndex;
		private boolean shown;
		private int state;
		public OTDRCursor(){
			dataIndex = 0;
			shown = false;
			state = STATE_FREE;
		}
		public OTDRCursor(boolean isShown){
			dataIndex = 0;
			shown = isShown;
			state = STATE_FREE;
		}

		/**
		 * The index is stored as given here; only setDataIndex clamps it.
		 */
		public OTDRCursor(int dIndex, boolean isShown){
			dataIndex = dIndex;
			shown = isShown;
			state = STATE_FREE;
		}
		public int getDataIndex() {
			return dataIndex;
		}
		/**
		 * Clamps into [positiveDistanceIndex, numberOfDataPoints-1], lower bound first, so the
		 * last index wins if the two overlap. With 1000 points and positiveDistanceIndex 5, -3
		 * becomes 5 and 1200 becomes 999.
		 */
		public void setDataIndex(int val) {
			if(val < positiveDistanceIndex)
				val = positiveDistanceIndex;
			if(val >= dataPts.numberOfDataPoints-1)
				val = dataPts.numberOfDataPoints-1;
			dataIndex = val;
		}

		public boolean isShown() {
			return shown;
		}
		public void setShown(boolean val) {
			shown = val;
		}
		public int getState() {
			return state;
		}
		public void setState(int val) {
			state = val;
		}
	}

	class RoughEventLimit{
		public int left;
		public int right;
		public RoughEventLimit(){
			left = 0;
			right = 0;
		}
		public RoughEventLimit(int l, int r){
			left = l;
			right = r;
		}
	}
	public class RoughKeyEvents {
		public short numberOfKeyEvents = 0;
		public RoughKeyEventsItem[] events = null;

		public void createKeyEventsItems(short nfKeyEvents){
			if(events != null)
				events = null;
			numberOfKeyEvents = nfKeyEvents;
			// A count of zero or less leaves events null.
			if(numberOfKeyEvents > 0){
				events = new RoughKeyEventsItem[numberOfKeyEvents];
				for(int i = 0; i < numberOfKeyEvents; i++)
					events[i] = new RoughKeyEventsItem();
			}

		}
		// Inserts the event into the gap it fits, replaces an event with the same begin index,
		// or appends it after the last event.
		public void insertEvent(RoughKeyEventsItem event){
			int i, j;
			// Stores a field copy, so later changes to the caller's object do not reach the list.
			RoughKeyEventsItem localEvent = new RoughKeyEventsItem(event);
			boolean isEqual;

			if(numberOfKeyEvents > 0){
				// One slot more than the current count leaves room for a single added event.
				RoughKeyEventsItem[] tmpEvents = new RoughKeyEventsItem[numberOfKeyEvents+1];
				for(int k = 0; k < numberOfKeyEvents+1; k++)
					tmpEvents[k] = new RoughKeyEventsItem();
				i = 0; 
				j = 0;
				isEqual = false;
				for(; i < numberOfKeyEvents; i++){
					if(i > 0){
						// The event goes into a gap only if it begins after the previous event's
						// end and ends before the next event's begin; an event overlapping either
						// neighbour is not placed here.
						if(localEvent.eventBeginDataIndex < events[i].eventBeginDataIndex && localEvent.eventBeginDataIndex > events[i-1].eventEndDataIndex
								&& localEvent.eventEndDataIndex < events[i].eventBeginDataIndex){
								tmpEvents[j] = localEvent;
								j++;
						}
					}
					if(localEvent.eventBeginDataIndex == events[i].eventBeginDataIndex){
						tmpEvents[j] = localEvent;
						isEqual = true;
					}
					else			
						tmpEvents[j] = events[i];
					j++;
				}
				// j outruns i only when a gap insertion happened.
				if(i != j)
					numberOfKeyEvents++;
				// Otherwise the event is appended only if it begins after the last event's end.
				if(i == j && !isEqual){
					if (localEvent.eventBeginDataIndex > events[numberOfKeyEvents-1].eventEndDataIndex) {
						numberOfKeyEvents++;
						tmpEvents[numberOfKeyEvents-1] = localEvent;
					} 
				}

				// createKeyEventsItems replaces the array, so tmpEvents must be filled before this
				// call and copied back after it.
				createKeyEventsItems(numberOfKeyEvents);	
				for(i = 0; i < numberOfKeyEvents; i++)
					events[i] = tmpEvents[i];
			}
			else{
				createKeyEventsItems((short)1);	
				events[0] = localEvent;
			}

		}
		public void deleteEvent(int eventIndex){
			int i,j;

			if(numberOfKeyEvents <= 0)
				return;
			// An index outside [0, numberOfKeyEvents) is ignored.
			if(eventIndex >= 0 && eventIndex < numberOfKeyEvents){
				RoughKeyEventsItem[] tmpEvents = new RoughKeyEventsItem[numberOfKeyEvents-1];
				for(i = 0; i < numberOfKeyEvents-1; i++)
					tmpEvents[i] = new RoughKeyEventsItem();
				i = 0; 
				j = 0;
				while(i < numberOfKeyEvents){
					if(eventIndex != i){
						tmpEvents[j] = events[i];
						j++;
					}
					i++;
				}
				numberOfKeyEvents--;
				// Deleting the last event leaves events null.
				createKeyEventsItems(numberOfKeyEvents);	
				for(i = 0; i < numberOfKeyEvents; i++)
					events[i] = tmpEvents[i];
			}
		}
	}
	
	
	public class RoughKeyEventsItem {
		
		public int eventBeginDataIndex;
		public int eventEndDataIndex;
		public float reflectance;
		public float eventLoss;
		public boolean isEndOfFiber;
		public RoughKeyEventsItem(){
			eventBeginDataIndex = -1;
			eventEndDataIndex = -1;
			reflectance = 0.0f;
			eventLoss = 0.0f;
			isEndOfFiber = false;
		}
		public RoughKeyEventsItem(RoughKeyEventsItem event){
			eventBeginDataIndex = event.eventBeginDataIndex;
			eventEndDataIndex = event.eventEndDataIndex;
			reflectance = event.reflectance;
			eventLoss = event.eventLoss;
			isEndOfFiber = event.isEndOfFiber;
		}
	}
	
	class SVPReferenceParams{
		private final static int RESERVED_SIZE =  256;
		public String blockID;
		public int lossDeviation;
		public int reflectanceDeviation;
		public int lossCoefficientDeviation;
		public int fullLossDeviation;
		public byte[] filterCode;
		public byte isLowPower;
		public byte isHighResolution;
		public byte[] reserved;
		public int size;
		public SVPReferenceParams(){
			blockID = "SVPReferenceParams";
			lossDeviation = 0;
			reflectanceDeviation = 0;
			lossCoefficientDeviation = 0;
			fullLossDeviation = 0;
			filterCode = new byte[2];
			filterCode[0] = 'N';
			filterCode[1] = 'O';
			isLowPower = 0;
			isHighResolution = 0;
			reserved = new byte[RESERVED_SIZE];
			for(int i = 0; i < RESERVED_SIZE; i++)
				reserved[i] = 0;
		}
	}
	public class SupParams{
		public String blockID;
		public String supplierName;
		public String otdrMainFrameID;
		public String otdrMainFrameSN;
		public String opticalModuleID;
		public String opticalModuleSN;
		public String softwareRevision;
		public String other;
		public int size;
		public SupParams(){
			blockID = "SupParams";
			supplierName = " ";
			otdrMainFrameID = " ";
			otdrMainFrameSN = " ";
			opticalModuleID = " ";
			opticalModuleSN = " ";
			softwareRevision = " ";
			other = " ";
		}
	}
	
	public class SpecialProprietary{
		public String blockID;
		public int size;
		public byte[] buffer;
	}
}
