public class SorFile
{
	private int afterPulseIndex = -1;
	public FxdParams fxdParams;
	public KeyEvents keyEvents;
	public DataPts dataPts;
	public SVPReferenceParams svpReferenceParams;
	public OTDRCursor cursor[];
	public LSALineParameters lsaLine[];
	public boolean isSVPReferenceParamsPresent;
	
	/**
	 * Re-analyses this trace with the template's event markers and records deviations in
	 * flagOfComparisonWithTemplate. At fiber level, 0x40 means the sample ends early, 0x80 late,
	 * 0x20 no end found and 0x08 full-loss deviation. Per event, 0x01 is loss, 0x02 reflectance
	 * and 0x04 attenuation-coefficient deviation.
	 */
	public void doAnalysisByTemplateEvents(SorFile otdrTemplate )
	{ 
		SorFile otdrSample=this;
		
		// The flag is reset before the null checks, so a missing template leaves the flag at 0
		// while the events stay untouched.
		keyEvents.flagOfComparisonWithTemplate=0;
		if( otdrTemplate==null) return;
    	if( otdrTemplate.keyEvents==null ) return;

    	int startIndex = otdrSample.getIndexAfterPulse();
    	short i;
    	int eventPropagationTime;
    	int eventIndex,maxIndex,minIndex;
		MainClass.MeasureMode measureMode;
    	
    	// With no events left, findEndOfFiber takes its left fit limit only from the index after
    	// the pulse.
    	while( otdrSample.keyEvents.numberOfKeyEvents>0 )
    	{
    		otdrSample.keyEvents.deleteEvent((short)(otdrSample.keyEvents.numberOfKeyEvents -1));
    	}
    	
    	boolean isEndOfFiberFound = otdrSample.findEndOfFiber(true,false);
    	if(isEndOfFiberFound )
    	{
    		if( (otdrSample.keyEvents.numberOfKeyEvents>0) && (otdrTemplate.keyEvents.numberOfKeyEvents>0) )
    		{
    			int cursor1 = otdrSample.getTimeIndex(otdrSample.keyEvents.events[otdrSample.keyEvents.numberOfKeyEvents -1].eventPropagationTime );
    			int cursor2 = otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[otdrTemplate.keyEvents.numberOfKeyEvents -1].eventPropagationTime );
    			boolean isShorter = false;
    			if( cursor1 < cursor2 )
    			{
    				isShorter = true;
    			}
    			// Scaled by 1000 to metres. The end event is the last event because findEndOfFiber
    			// returns false unless the new event is last.
    			float distanceInMeters = (float)(1000 * otdrSample.recalcDistance(cursor1, cursor2));
    			// Metres per data point. For example, dataSpacing 1000000 gives 1e-8 s per point,
    			// and groupIndex 146800 gives 1.468, so 2.9979e8 * 1e-8 / 1.468 is about 2.04 m.
    			float pointWeight0InMeters = (float)((2.9979248E08 * (0.0000000001 * otdrSample.fxdParams.dataSpacing[0] / 10000.0))/(otdrSample.fxdParams.groupIndex * 0.00001 ));
    			float minimumDistanceInMeters = 15;
    			// At least 15 m. With 2.04 m per point, 3 points is 6.1 m, so 15 m applies.
    			minimumDistanceInMeters =Math.max(pointWeight0InMeters * 3 ,minimumDistanceInMeters);
    			if( (distanceInMeters > minimumDistanceInMeters) && isShorter )
    			{
    				// sample fiber ends before the template's end
    				otdrSample.keyEvents.flagOfComparisonWithTemplate |= 0x40;
    			}
    			else 
    			if( (distanceInMeters > 10 * minimumDistanceInMeters) && !isShorter )
    			{
    				// sample fiber ends after the template's end
    				otdrSample.keyEvents.flagOfComparisonWithTemplate |= 0x80;
    			}
    			
    	   
    			MainClass.QDEBUG("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD\n" );
    			MainClass.QDEBUG("distanceInMeters = %.1f, pointWeight0InMeters = %.2f\n",(isShorter ? -distanceInMeters : distanceInMeters ), pointWeight0InMeters );
    			MainClass.QDEBUG("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD\n" );
    			
    			// breakageDistanceKM is written only when 0x40 or 0x80 is set; otherwise it keeps
    			// its previous value.
    			if( (0 != (otdrSample.keyEvents.flagOfComparisonWithTemplate & 0x40)) || (0 != (otdrSample.keyEvents.flagOfComparisonWithTemplate & 0x80)) )
    			{
    				otdrSample.keyEvents.breakageDistanceKM = (float)otdrSample.recalcDistance(cursor1);
    			}
    		}

        }
        else
        {
            otdrSample.keyEvents.flagOfComparisonWithTemplate |= 0x20;
        }
    	
    	// Cursors are saved here because the loop below overwrites cursors 0 to 4 for every
    	// template event. restoreCursors puts them back.
    	otdrSample.saveCursors();
    	
    	// This drops the end event just found. Only the flags and breakage distance survive; the
    	// events are rebuilt from the template.
    	while( otdrSample.keyEvents.numberOfKeyEvents>0 )
    	{
    		otdrSample.keyEvents.deleteEvent((short)(otdrSample.keyEvents.numberOfKeyEvents -1));
    	}

    	
    	// The first event sits at index 0 and takes its reflectance from the connector peak before
    	// startIndex. A non-finite result counts as 0.
    	eventPropagationTime = Math.round(otdrSample.getIndexTime(0));
        float reflectance=otdrSample.calcRefclectanceFromConnecter(startIndex);
        if( !MainClass.isFloatNormal(reflectance) ) reflectance=0;
    	
    	eventIndex = otdrSample.keyEvents.insertKeyEvent(eventPropagationTime);

        // If insertion fails, no connector event is added, but template events are still
        // processed.
        if( -1 != eventIndex )
        {
        	otdrSample.keyEvents.events[eventIndex].eventPropagationTime = eventPropagationTime;
        	otdrSample.keyEvents.events[eventIndex].eventReflectance     = Math.round(1000 * reflectance);
        	
        	otdrSample.keyEvents.events[eventIndex].lossMeasurmentTechnique[0]  = 'O';
        	otdrSample.keyEvents.events[eventIndex].lossMeasurmentTechnique[1]  = 'T';
        	
        	otdrSample.keyEvents.events[eventIndex].markerLocations[0] = Math.round(otdrSample.getIndexTime(0));
        	otdrSample.keyEvents.events[eventIndex].markerLocations[1] = Math.round(otdrSample.getIndexTime(startIndex));
        	otdrSample.keyEvents.events[eventIndex].markerLocations[2] = 0;
        	otdrSample.keyEvents.events[eventIndex].markerLocations[3] = 0;
        	otdrSample.keyEvents.events[eventIndex].markerLocations[4] = 0;
        	
        	// This tests the unrounded reflectance, so a value that stores as 0 in thousandths can
        	// still give code '1'.
        	if( 0 == reflectance )
        	{
        		otdrSample.keyEvents.events[eventIndex].eventCode[0] ='0';
        	}
    		else
    		{
    			otdrSample.keyEvents.events[eventIndex].eventCode[0] ='1';
    		}
        	
        	otdrSample.keyEvents.events[eventIndex].eventCode[1] ='F';
        	otdrSample.keyEvents.events[eventIndex].eventCode[2] ='9';
        	otdrSample.keyEvents.events[eventIndex].eventCode[3] ='9';
        	otdrSample.keyEvents.events[eventIndex].eventCode[4] ='9';
        	otdrSample.keyEvents.events[eventIndex].eventCode[5] ='9';
        }

        MainClass.QDEBUG("number of template events is %d\n",otdrTemplate.keyEvents.numberOfKeyEvents  );
        
        for(eventIndex=0;eventIndex<otdrTemplate.keyEvents.numberOfKeyEvents ;eventIndex++)
    	{
    		if( 
    				(otdrTemplate.keyEvents.events[eventIndex].lossMeasurmentTechnique[0]=='L'||otdrTemplate.keyEvents.events[eventIndex].lossMeasurmentTechnique[0]=='l')&&
    				(otdrTemplate.keyEvents.events[eventIndex].lossMeasurmentTechnique[1]=='S'||otdrTemplate.keyEvents.events[eventIndex].lossMeasurmentTechnique[1]=='s')
    		 )
    		{

        		// Template markers 0 to 4 map onto cursors 2, 0, 1, 3, 4, the same order in which
        		// findEndOfFiber writes them.
        		otdrSample.cursor[2].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[0]));
        		otdrSample.cursor[0].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[1]));
        	    otdrSample.cursor[1].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[2]));
        	    otdrSample.cursor[3].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[3]));
        	    otdrSample.cursor[4].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[4]));
        	    
        	    
        	    if( otdrSample.cursor[3].getDataIndex() > otdrSample.dataPts.numberOfDataPoints -1 )
        	    {
        	    	otdrSample.cursor[3].setDataIndex( otdrSample.dataPts.numberOfDataPoints -1 );
        	    }
        	    
        	    // This keeps cursor 1 strictly left of cursor 3 so the right-hand fit spans at
        	    // least two points.
        	    if( otdrSample.cursor[1].getDataIndex() >= otdrSample.cursor[3].getDataIndex() )
        	    {
        	    	otdrSample.cursor[1].setDataIndex( otdrSample.cursor[3].getDataIndex()-1 );
        	    }

        	    maxIndex = otdrSample.cursor[4].getDataIndex();
        	    minIndex = otdrSample.cursor[4].getDataIndex();
        	    measureMode = MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS;
    		}
        	else
    		{
        		otdrSample.cursor[0].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[0]));
        		otdrSample.cursor[1].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[1]));
        	    minIndex = otdrSample.cursor[0].getDataIndex();
        	    maxIndex = otdrSample.cursor[1].getDataIndex();
        	    // A template code '1' means reflective, so the event is refitted for reflectance
        	    // instead of two-point loss.
        	    if( '1' == otdrTemplate.keyEvents.events[eventIndex].eventCode[0] )
            	{
        	    	measureMode = MainClass.MeasureMode.MEASURE_MODE_REFLECTANCE;
            	}
        		else
        		{
        			measureMode = MainClass.MeasureMode.MEASURE_MODE_2P_LOSS;
        		}
    		}
        	
        	
    	
        	MainClass.QDEBUG("eventIndex(%d), maxIndex = %d\n",eventIndex,maxIndex );
        	
        	// This ends the whole loop, so this and every later template event are dropped once
        	// one reaches past the last data point.
        	if( maxIndex > otdrSample.dataPts.numberOfDataPoints -1 )
        	{
        		break;
        	}
        	
        	
	        // Events starting before the index after the pulse are not refitted. Only event 0 is
	        // compared, and only when its propagation time equals the template's exactly.
	        if( minIndex < startIndex )
	    	{
	    		
	    		if( (otdrSample.keyEvents.numberOfKeyEvents>0)&&otdrTemplate.isSVPReferenceParamsPresent )
	    		if( otdrSample.keyEvents.events[0].eventPropagationTime == otdrTemplate.keyEvents.events[eventIndex].eventPropagationTime )
	    		{
	    			otdrSample.keyEvents.events[0].templateEventReflectance = otdrTemplate.keyEvents.events[eventIndex].eventReflectance;
					float dRefl=otdrSample.keyEvents.events[0].eventReflectance/1000.0f-otdrTemplate.keyEvents.events[eventIndex].eventReflectance/1000.0f;
	    			
					// Only a reflectance above the template's by more than the deviation is
					// flagged. A deviation of 0 turns the check off.
					if( dRefl > otdrTemplate.svpReferenceParams.reflectanceDeviation/1000f && 0 != otdrTemplate.svpReferenceParams.reflectanceDeviation ) 
	    			{ 
						otdrSample.keyEvents.events[0].flagOfComparisonWithTemplate   |= 0x02;
	    			}
	    		}
	    	}
	   	 	else
	   	 	{
	   	 		MainClass.QDEBUG("trying to fix event for template event number %d\n",eventIndex );
	   	 		
	   	 		// A negative return means no event was created, and the template comparison is
	   	 		// skipped.
	   	 		short newEventIndex= otdrSample.fixEvent(measureMode, (short)-1);

	   	 		MainClass.QDEBUG("newEventIndex = %d\n",newEventIndex );
	   	 		
	    		if((newEventIndex >=0 )&& otdrTemplate.isSVPReferenceParamsPresent)
	    		{
	    			
	    			 otdrSample.keyEvents.events[newEventIndex].templateEventReflectance              = otdrTemplate.keyEvents.events[eventIndex].eventReflectance;
	    			 otdrSample.keyEvents.events[newEventIndex].templateEventLoss                     = otdrTemplate.keyEvents.events[eventIndex].eventLoss;
	    			 otdrSample.keyEvents.events[newEventIndex].templateAttenuationCoefficientLeadInFiber = otdrTemplate.keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber;
	    			 
	    			 
	    			 float dRefl=otdrSample.keyEvents.events[newEventIndex].eventReflectance/1000.0f-otdrTemplate.keyEvents.events[eventIndex].eventReflectance/1000.0f;
	    			 float dLoss=otdrSample.keyEvents.events[newEventIndex].eventLoss/1000.0f-otdrTemplate.keyEvents.events[eventIndex].eventLoss/1000.0f;
	    			 float dLossCoeff=otdrSample.keyEvents.events[newEventIndex].attenuationCoefficientLeadInFiber/1000.0f-otdrTemplate.keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber/1000.0f;
	    			 
	    			
	    			 if( dRefl > otdrTemplate.svpReferenceParams.reflectanceDeviation/1000f && 0 != otdrTemplate.svpReferenceParams.reflectanceDeviation  )
	    			 { 
	    				 otdrSample.keyEvents.events[newEventIndex].flagOfComparisonWithTemplate   |= 0x02;
	    			 }
	    			 
	    			 // loss deviation is not checked for end-of-fiber ('E'/'e') and 'D'/'d' events
	    			 if( 0x44 != otdrTemplate.keyEvents.events[eventIndex].eventCode[1] && 0x45 != otdrTemplate.keyEvents.events[eventIndex].eventCode[1] && 0x64 != otdrTemplate.keyEvents.events[eventIndex].eventCode[1] && 0x65 != otdrTemplate.keyEvents.events[eventIndex].eventCode[1] )
	    			 if( ( Math.abs(dLoss)> otdrTemplate.svpReferenceParams.lossDeviation/1000f )  && 0 != otdrTemplate.svpReferenceParams.lossDeviation )
    				 {   			
	    				 otdrSample.keyEvents.events[newEventIndex].flagOfComparisonWithTemplate   |= 0x01;
    				 }
	    			 
	    			 if( ( Math.abs(dLossCoeff)> otdrTemplate.svpReferenceParams.lossCoefficientDeviation/1000f ) && 0 != otdrTemplate.svpReferenceParams.lossCoefficientDeviation  )
	    			 {
	    				 otdrSample.keyEvents.events[newEventIndex].flagOfComparisonWithTemplate   |= 0x04;
	    			 }
	    		}
	   	 	}

    	}
        
        otdrSample.restoreCursors();
    	
    	// Per-event bits are ORed into the fiber-level flag, so 0x01, 0x02 and 0x04 also show
    	// there.
    	for(i=0;i<otdrSample.keyEvents.numberOfKeyEvents ;i++)
		{
			otdrSample.keyEvents.flagOfComparisonWithTemplate  |= otdrSample.keyEvents.events[i].flagOfComparisonWithTemplate;
		}
        
    	otdrSample.keyEvents.endToEndMarkerPosition[0]= otdrTemplate.keyEvents.endToEndMarkerPosition[0];
    	otdrSample.keyEvents.endToEndMarkerPosition[1]= otdrTemplate.keyEvents.endToEndMarkerPosition[1];
    	// Template marker times can map outside this trace, so the indices are clamped before
    	// scaledData is read.
    	int c1 = otdrSample.clampDataIndex(otdrSample.getTimeIndex(otdrSample.keyEvents.endToEndMarkerPosition[0]));
		int c2 = otdrSample.clampDataIndex(otdrSample.getTimeIndex(otdrSample.keyEvents.endToEndMarkerPosition[1]));
		float endToEndLoss=otdrSample.dataPts.scaledData[c2]-otdrSample.dataPts.scaledData[c1];
		// Stored in thousandths; a 12.345 loss becomes 12345.
		otdrSample.keyEvents.endToEndLoss = Math.round(1000 * endToEndLoss);

		otdrSample.keyEvents.opticalReturnLossMarkerPosition[0]= otdrTemplate.keyEvents.opticalReturnLossMarkerPosition[0];
		otdrSample.keyEvents.opticalReturnLossMarkerPosition[1]= otdrTemplate.keyEvents.opticalReturnLossMarkerPosition[1];
		c1 = otdrSample.clampDataIndex(otdrSample.getTimeIndex(otdrSample.keyEvents.opticalReturnLossMarkerPosition[0]));
		c2 = otdrSample.clampDataIndex(otdrSample.getTimeIndex(otdrSample.keyEvents.opticalReturnLossMarkerPosition[1]));
		float orl = otdrSample.calcORL(c1,c2);
		// A non-finite ORL is stored as 0.
		if( !MainClass.isFloatNormal(orl) ) orl=0;
		
		otdrSample.keyEvents.opticalReturnLoss = Math.round(1000 * orl);
		
		if(otdrTemplate.isSVPReferenceParamsPresent)
		{
			otdrSample.keyEvents.templateEndToEndLoss= otdrTemplate.keyEvents.endToEndLoss;
			otdrSample.keyEvents.templateOpticalReturnLoss= otdrTemplate.keyEvents.opticalReturnLoss;
			
			// Only an increase over the template's full loss is flagged; a deviation of 0 disables
			// the check.
			float dFulloss=(otdrSample.keyEvents.endToEndLoss-otdrTemplate.keyEvents.endToEndLoss)/1000f;
			if( dFulloss > otdrTemplate.svpReferenceParams.fullLossDeviation/1000f && 0 != otdrTemplate.svpReferenceParams.fullLossDeviation )
			{
				otdrSample.keyEvents.flagOfComparisonWithTemplate    |= 0x08;
			}
		}

		// This is called after every event and total above has been set.
		otdrSample.createSorFileBuffer();
	}
    
    /**
     * Clamps to the range 0 to numberOfDataPoints - 1.
     */
    private int clampDataIndex(int index)
    {
    	return Math.max(0, Math.min(index, dataPts.numberOfDataPoints - 1));
    }
    
    /**
     * Finds the lowest point in indexes 0 to startIndex - 1, keeping the earliest on ties, and
     * measures reflectance from it to startIndex. If startIndex is 0 or less, index 0 is used.
     */
    private float calcRefclectanceFromConnecter(int startIndex)
    {
    	int minIndex=0;
    	
    	for(int i=0;i<startIndex;i++)
		{
			if( dataPts.scaledData[minIndex] > dataPts.scaledData[i])
			{
				minIndex=i;
			}
		}
		
		float reflectance= calcReflectance( dataPts.scaledData[minIndex] - dataPts.scaledData[startIndex]);
    	
    	return reflectance;
    }
    
    /**
     * Returns true only when an end event is present or newly appended as the last event. An
     * existing end event (E, O, D in either case) is kept when deleteIfExists is false, or
     * replaced otherwise.
     */
    private boolean findEndOfFiber(boolean deleteIfExists, boolean moveEndIfBeforeIndexAfterPulse) 
    {
    	boolean ret=false;
    	
    	if( (keyEvents.numberOfKeyEvents>0)&& ( ('E' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1])||('O' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1]) || ('D' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1]) ||('e' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1])||('o' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1])||('d' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1])  ) )
    	{
    		if(!deleteIfExists) return true;
    		keyEvents.deleteEvent((short)(keyEvents.numberOfKeyEvents -1));
    	}
    
		int leftLimit=0;
    	int startIndex = getIndexAfterPulse();
    	int leftMarkerIndex=startIndex;
    	
        if( keyEvents.numberOfKeyEvents>0 )
		{
			// The left fit limit is the previous last event's right marker. For LS events this is
			// markerLocations[2], otherwise markerLocations[1]. It is never left of the index
			// after the pulse.
			if( (('L'==keyEvents.events[keyEvents.numberOfKeyEvents -1].lossMeasurmentTechnique[0])||('l'==keyEvents.events[keyEvents.numberOfKeyEvents -1].lossMeasurmentTechnique[0])) && (('S'==keyEvents.events[keyEvents.numberOfKeyEvents -1].lossMeasurmentTechnique[1])||('s'==keyEvents.events[keyEvents.numberOfKeyEvents -1].lossMeasurmentTechnique[1]) ) )
			{
				leftLimit=getTimeIndex(keyEvents.events[keyEvents.numberOfKeyEvents -1].markerLocations[2]);
			}
			else
			{
				leftLimit=getTimeIndex(keyEvents.events[keyEvents.numberOfKeyEvents -1].markerLocations[1]);
			}
		}
    	
    	leftMarkerIndex=Math.max(leftMarkerIndex,leftLimit);
    	
    	
    	// Both thresholds are stored in thousandths.
    	float et = fxdParams.endOfFiberThreshold/1000f;
    	float rt = fxdParams.reflectanceThreshold/1000f;
    	
    	RoughKeyEvents roughKeyEvents = findReflectRoughEventsAndEndOfFiber(startIndex,et,rt);
    	if( null == roughKeyEvents )
    	{
    		MainClass.QDEBUG("1. findEndOfFiber: NULL == roughKeyEvents\n");
    		return ret;
    	}
    	
        if( roughKeyEvents.numberOfKeyEvents > 0 )
        {
        	int tmpCursor[] = new int[5];
        	int eventPropagationTime;
        	int i =roughKeyEvents.numberOfKeyEvents -1,j;
        	
        	if( moveEndIfBeforeIndexAfterPulse && roughKeyEvents.events[i].eventBeginDataIndex < afterPulseIndex )
        	{
        		roughKeyEvents.events[i].eventBeginDataIndex = afterPulseIndex;
        		// The end index is kept one point past the begin, capped at the last data point.
        		roughKeyEvents.events[i].eventEndDataIndex = Math.min(roughKeyEvents.events[i].eventBeginDataIndex +1, dataPts.numberOfDataPoints-1);
        	}
        	
        	
        	// Cursor 4 is the event, 0 the point before it, and 2 the start of the lead-in fit.
        	// Cursor 3 is the last point and 1 the one before it. lsaLine[0] fits cursors 2 to 0,
        	// and lsaLine[1] fits cursors 1 to 3.
        	tmpCursor[4]=roughKeyEvents.events[i].eventBeginDataIndex;
        	tmpCursor[0]=Math.max(0,roughKeyEvents.events[i].eventBeginDataIndex-1);
        	if( i>0 )
        	{
        		tmpCursor[2]=Math.max(leftMarkerIndex,roughKeyEvents.events[i-1].eventEndDataIndex);
        	}
        	else
        	{
        		tmpCursor[2]=leftMarkerIndex;
        	}
			tmpCursor[3]=dataPts.numberOfDataPoints-1;
			tmpCursor[1]=tmpCursor[3]-1;
			
			
			lsaLine[0] = getLSALine(tmpCursor[2],tmpCursor[0]);
        	lsaLine[1] = getLSALine(tmpCursor[3],tmpCursor[1]);
			
			
        	if( 0 == roughKeyEvents.events[i].reflectance )
        	{
        		int min_j=roughKeyEvents.events[i].eventBeginDataIndex;
				// The end index is excluded. When begin equals end, the minimum stays at begin.
				for(j=roughKeyEvents.events[i].eventBeginDataIndex;j<roughKeyEvents.events[i].eventEndDataIndex;j++)
				{
					if( dataPts.scaledData[j] < dataPts.scaledData[min_j])
					{
						min_j=j;	
					}
				}
        		roughKeyEvents.events[i].reflectance = calcReflectance(roughKeyEvents.events[i].eventBeginDataIndex,min_j);
        	}

			// The loss is the tail fit minus the lead-in fit, both evaluated at the event
			// position.
			roughKeyEvents.events[i].eventLoss = lsaLine[1].getY(tmpCursor[4]) - lsaLine[0].getY(tmpCursor[4]);
			
			if( !MainClass.isFloatNormal(roughKeyEvents.events[i].eventLoss) ) roughKeyEvents.events[i].eventLoss=0;
			if( !MainClass.isFloatNormal(roughKeyEvents.events[i].reflectance) ) roughKeyEvents.events[i].reflectance=0;
			
			eventPropagationTime = Math.round(getIndexTime(roughKeyEvents.events[i].eventBeginDataIndex));
			
			int eventIndex = keyEvents.insertKeyEvent(eventPropagationTime);
			if( -1 == eventIndex )
			{
				MainClass.QDEBUG("2. findEndOfFiber: eventIndex = -1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!!\n");
				return ret;
			}
			
			// The end event must fall last in time order; otherwise false is returned.
			if(eventIndex!=keyEvents.numberOfKeyEvents -1)
			{
				MainClass.QDEBUG("3. findEndOfFiber: eventIndex != keyEvents->numberOfKeyEvents - 1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!!\n");
				return ret;
			}
			
			keyEvents.events[eventIndex].eventPropagationTime = eventPropagationTime;
			keyEvents.events[eventIndex].eventReflectance     = Math.round(1000 * roughKeyEvents.events[i].reflectance);
			
			float tmpDistance = (float)recalcDistance(tmpCursor[2],tmpCursor[0]);
			// The slope of the lead-in fit per unit of recalcDistance, in thousandths, truncated
			// toward zero.
			keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber
			= (short)(int)(((lsaLine[0].getY(tmpCursor[0]) - lsaLine[0].getY(tmpCursor[2]))/tmpDistance)*1000);
			
			keyEvents.events[eventIndex].lossMeasurmentTechnique[0]  = 'L';
			keyEvents.events[eventIndex].lossMeasurmentTechnique[1]  = 'S';
			
			keyEvents.events[eventIndex].markerLocations[0] = Math.round(getIndexTime(tmpCursor[2]));
			keyEvents.events[eventIndex].markerLocations[1] = Math.round(getIndexTime(tmpCursor[0]));
			keyEvents.events[eventIndex].markerLocations[2] = Math.round(getIndexTime(tmpCursor[1]));
			keyEvents.events[eventIndex].markerLocations[3] = Math.round(getIndexTime(tmpCursor[3]));
			keyEvents.events[eventIndex].markerLocations[4] = Math.round(getIndexTime(tmpCursor[4]));
    		
    		// Reflectance below 0.0005 rounds to 0 and gives code '0'.
    		if( keyEvents.events[eventIndex].eventReflectance == 0 )
        	{
    			keyEvents.events[eventIndex].eventCode[0] ='0';
        	}
    		else
    		{
    			keyEvents.events[eventIndex].eventCode[0] ='1';
    		}
    		
    		// An event at the last data point means the trace ran out; it is coded 'O' but still
    		// returns true.
    		if( roughKeyEvents.events[i].eventBeginDataIndex==dataPts.numberOfDataPoints-1 )
    		{
    			keyEvents.events[eventIndex].eventCode[1] ='O';
    			keyEvents.events[eventIndex].comment = "out of range without finding end of fiber";
    		}
    		else
    		{
    			keyEvents.events[eventIndex].eventCode[1] ='E';
    			keyEvents.events[eventIndex].comment = "end of fiber";
    		}
    		
		
			keyEvents.events[eventIndex].eventCode[2] ='9';
			keyEvents.events[eventIndex].eventCode[3] ='9';
			keyEvents.events[eventIndex].eventCode[4] ='9';
			keyEvents.events[eventIndex].eventCode[5] ='9';
			
			// clamp the loss to the short range of the stored value
			float tmpVal = Math.round(roughKeyEvents.events[i].eventLoss * 1000);
			// For example, a loss of 40.5 gives 40500, which is stored as 32767.
			if(tmpVal < -32768) tmpVal = -32768;
			if(tmpVal >  32767) tmpVal =  32767;
			keyEvents.events[eventIndex].eventLoss=(short) tmpVal;
    		
    		ret=true;
        }

    	return ret;
    }

    
}
