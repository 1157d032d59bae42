public class SorFile {

	public FxdParams    fxdParams;	    // FxdParams information 

	public DataPts      dataPts;		// SOR file DataPts data block representation
	
	/**
	 * A straight line y = a·x + b. The no-argument form is the zero line.
	 */
	public class LSALineParameters {	
		private float private_a;
		private float private_b;
		
		
		public LSALineParameters(float a, float b) {
			private_a = a;
			private_b = b;
		}
		
		public LSALineParameters() {
			this(0.0f, 0.0f);
		}
		
		float getA() { return private_a; }
		float getB() { return private_b; }
		
		void setA(float a) { private_a = a; }
		void setB(float b) { private_b = b; }
		
		float getY(long x) {
			return (float) (private_a * x + private_b);
		}
	}
	
	public class RoughKeyEventsItem {
		public int eventBeginDataIndex;
		public int eventEndDataIndex;
		public float reflectance;
		public float eventLoss;
		
		public boolean isEndOfFiber;  // point this item as the end of fiber.
		
		public RoughKeyEventsItem() {
			// A value of -1 means the index is not set.
			eventBeginDataIndex = -1;
			eventEndDataIndex = -1;
			reflectance = 0.0f;
			eventLoss = 0.0f;
			
			isEndOfFiber = false;
		}
		
		public RoughKeyEventsItem(RoughKeyEventsItem event) {
			eventBeginDataIndex = event.eventBeginDataIndex;
			eventEndDataIndex = event.eventEndDataIndex;
			reflectance = event.reflectance;
			eventLoss = event.eventLoss;
			
			isEndOfFiber = event.isEndOfFiber;
		}
	}
	
	/**
	 * Finds reflective events and the end of fibre first, then looks for non-reflective loss and
	 * gain events only in the gaps between consecutive reflective events, and returns both kinds
	 * together. et and rt go to the reflective search only; lt is the threshold for non-reflective
	 * events.
	 */
	private RoughKeyEvents doRoughAuto(float et, float rt, float lt) {
		
		// Per-index debug output prints only for dataIndex within these limits.
		final int DEBUG_DATA_INDEX_LEFT_LIMIT = -1;
		final int DEBUG_DATA_INDEX_RIGHT_LIMIT =  -1;
		
		RoughKeyEventsItem tmpRoughEventItem = new RoughKeyEventsItem();
		
		int startIndex = getIndexAfterPulse();
		// Searching never starts before index 3.
		if (3 > startIndex) startIndex = 3;

		RoughKeyEvents reflectRoughKeyEvents = new RoughKeyEvents();
		MainClass.QDEBUG("^^^^^^^^^^^^^^^^^^^^^^^^^^REFLECTED EVENTS SEARCHING STARTED^^^^^^^^^^^^^^^^^^^^^^^^^^\n");
	    long testNanoTime = System.nanoTime();
	    	reflectRoughKeyEvents = findReflectRoughEventsAndEndOfFiber(startIndex, et, rt);
	    testNanoTime = System.nanoTime() - testNanoTime;
	    MainClass.QDEBUG(">>>>>>>>>>>>>>>>>>>>>>>>>>>> findReflectRoughEventsAndEndOfFiber elapsed %d ns\n", testNanoTime);
		
		// From now we can search non-reflect events
		MainClass.QDEBUG("-------------------------NON REFLECTED EVENTS SEARCHING STARTED-------------------------\n");

		testNanoTime = System.nanoTime();
		
		RoughKeyEvents retRoughKeyEvents = new RoughKeyEvents();
		// The result starts with every reflective event, and non-reflective ones are added to it.
		for(int i = 0; i < reflectRoughKeyEvents.numberOfKeyEvents; i++) {
			retRoughKeyEvents.insertEvent(reflectRoughKeyEvents.events[i]);
		}
		
		 int eventIndexLimit = reflectRoughKeyEvents.numberOfKeyEvents;

		// The window width is half the post-pulse index, but at least 3. For example, 20 gives 10
		// and 4 gives 3.
		int tstIndex = getIndexAfterPulse(true) / 2;
		if (tstIndex < 3) tstIndex = 3;
		MainClass.QDEBUG("\n----------\ntstIndex = %d, startIndex = %d\n++++++++++\n",
				tstIndex, startIndex);
		
		int minPulseWidth_i = getPulseWidthOnTheScreenInDataPoints(
				fxdParams.pulseWidthsUsed[0],
				100
				);
		MainClass.QDEBUG("minPulseWidth_i = %d\n", minPulseWidth_i);
		
		float minPulseWidth_ns = getPulseWidthOnTheScreenInNanoseconds(
				fxdParams.pulseWidthsUsed[0],
				100
				);
		
		// Starts at 1 so there is always a previous event, which means fewer than two reflective
		// events leave no gap to scan. Each gap runs from the previous event's end to this event's
		// begin.
		for(int eventIndex = 1; eventIndex < eventIndexLimit; eventIndex++) {
    		int dataIndex_limit = reflectRoughKeyEvents.events[eventIndex].eventBeginDataIndex;
    		int leftLimit = reflectRoughKeyEvents.events[eventIndex - 1].eventEndDataIndex + tstIndex + 1;
    		// With end = 100 and tstIndex = 10, both dataIndex and leftLimit become 111, so the
    		// first position skips the angle search and is tested at once; later positions are
    		// greater than leftLimit and search first.
    		int dataIndex = reflectRoughKeyEvents.events[eventIndex - 1].eventEndDataIndex + 1;
    		
    		dataIndex += tstIndex;
    		// Stays tstIndex short of the next event so the windows fit inside the gap.
    		while(dataIndex < dataIndex_limit - tstIndex) {
    			if (dataIndex > leftLimit) {
    				int addLine2_i0 = tstIndex;
    				int line1_i0 = dataIndex - tstIndex;
    				int line1_i1 = dataIndex;
    				int line2_i0 = (int) Math.min(dataIndex + 1, dataIndex_limit - 1);
    				int line2_i1 = (int) Math.min(dataIndex + 1 + addLine2_i0, dataIndex_limit - 1);
    				
    				boolean isBreak = false;
    				LSALineParameters line1, line2;
    				double angle = 0;
    				// Two adjacent windows slide right one sample at a time until the angle
    				// between their fitted lines, multiplied by 180/π, reaches 0.1. If the second
    				// window reaches the gap's end, the whole gap is abandoned.
    				while(angle < 0.1) {    			
	    				if (line2_i1 < dataIndex_limit) {
	    					line1 = getLSALine(line1_i0++, line1_i1++);
	    					line2 = getLSALine(line2_i0++, line2_i1++);
	    					
	    					angle = getAngleBetweenLSALines(line1, line2) * 57.29577951308232;
	    				} else {
	    					isBreak = true;
	    					break;
	    				}
    				}
    				
    				if (isBreak) 
    					break;

    				// Resumes at the end of the first window, where the slope changed.
    				dataIndex = line1_i1;	// go to found position of constant attenuation...    				
    			}
    				
					int lsa0_i = dataIndex; 
					int lsa1_i = (int) Math.min(lsa0_i + tstIndex, dataIndex_limit - 1);

					LSALineParameters lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
					float eventLoss = lsaLineParameters.getY(lsa1_i) - lsaLineParameters.getY(lsa0_i);
					
					boolean isGain = true;
					boolean isLoss = true;
					
					// additional check: event2PLoss
					if (dataPts.scaledData[dataIndex + 1] - dataPts.scaledData[dataIndex] <= 0)
						isLoss = false;
					if (dataPts.scaledData[dataIndex + 1] - dataPts.scaledData[dataIndex] >= 0)
						isGain = false;
					if (eventLoss <= 0)
						isLoss = false;
					if (eventLoss > 0)
						isGain = false;
					
					// check attenuation coefficient sign:
					float attenuationCoefficient = eventLoss / (float) recalcDistance(lsa0_i, lsa1_i);
					if (isGain && attenuationCoefficient > 0) isGain = false;
					if (isLoss && attenuationCoefficient < 0.5f) isLoss = false;
					
					
					if (((eventLoss > lt / 2.0f) && isLoss) || 
						((eventLoss <= 0) && isGain)
						) {							
						tmpRoughEventItem.eventBeginDataIndex = dataIndex;
						MainClass.QDEBUG(
								DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
								"1. possible %s [%d-%d] eventLoss ~ %f dB\n", 
								isGain ? "Gain": "Loss",
								lsa0_i, lsa1_i, eventLoss);
						
						// check one more time for noise or constant attenuation coefficient:
						int right_j_limit = (int) Math.min(dataIndex_limit - 1, tmpRoughEventItem.eventBeginDataIndex + tstIndex * 4);
						int extremum_j = (int) Math.min(dataIndex_limit - 1, tmpRoughEventItem.eventBeginDataIndex + (tstIndex / 3) + 1);
						int j = extremum_j;
						float extremumAttCoeff = (float) getLSAAttenuationCoefficient(tmpRoughEventItem.eventBeginDataIndex, j);
						
						boolean isContinue = false; 
					    while(j < right_j_limit) {
					    	// A sample that returns to the start level in the wrong direction
					    	// marks noise, but the scan still goes on to find the extremum.
					    	if (	(isGain && ((dataPts.scaledData[j] - dataPts.scaledData[tmpRoughEventItem.eventBeginDataIndex]) >= 0)) ||
					    			(isLoss && ((dataPts.scaledData[j] - dataPts.scaledData[tmpRoughEventItem.eventBeginDataIndex]) <= 0))
					    	) {
					    		MainClass.QDEBUG(
										DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
										"[%d] NOISE on %s!!! \n",
										tmpRoughEventItem.eventBeginDataIndex, isGain? "gain" : "loss"
										);
					    		
						    	isContinue = true;
					    	}
						    		
					    	// Stops once the next window's slope lies strictly between 0 and 1,
					    	// taken as constant attenuation again.
					    	if ((getLSAAttenuationCoefficient(j, j + tstIndex) > 0) && 
					    			(getLSAAttenuationCoefficient(j, j + tstIndex) < 1) )
						    break;
					    	float tmpAtt = (float) getLSAAttenuationCoefficient(tmpRoughEventItem.eventBeginDataIndex, j);
					    	if ((isGain && tmpAtt < extremumAttCoeff) ||
					    			(isLoss && tmpAtt > extremumAttCoeff)) {
					    		extremumAttCoeff = tmpAtt;
					    		extremum_j = j;
					    	}
						    j++;
					    }
					    
					    // Noise: retry one sample further on.
					    if (isContinue) {
					    	dataIndex++;
					    	continue;
					    }
					    
					    
					    j = extremum_j;
					    
					    MainClass.QDEBUG(
								DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
								"1/2 maximization, [%d-%d]\n",
								tmpRoughEventItem.eventBeginDataIndex, j
								);

					    // Uses the line fitted at the candidate start, evaluated at the extremum.
					    float extremum_lsa_loss = lsaLineParameters.getY(j) - lsaLineParameters.getY(tmpRoughEventItem.eventBeginDataIndex);
					    int extremum_local_i = tmpRoughEventItem.eventBeginDataIndex;
					    
					    int local_i = tmpRoughEventItem.eventBeginDataIndex;
					    int noiseTestLimitIndex = j;
					    // Refines the start by trying each of tstIndex starts with the end shifted
					    // by the same amount, and keeps the largest loss or the most negative
					    // gain. The noise test covers only starts before the first end.
					    for(local_i = tmpRoughEventItem.eventBeginDataIndex; local_i < tmpRoughEventItem.eventBeginDataIndex + tstIndex; local_i++) {
					    	lsaLineParameters = getLSALine(local_i, j);
					    	eventLoss = lsaLineParameters.getY(j) - lsaLineParameters.getY(local_i);
					    	float event2PLoss = dataPts.scaledData[j] - dataPts.scaledData[local_i];
					    	
					    	MainClass.QDEBUG(
									DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
									"%s[%d-%d]=%f\n",
									isGain ? "gain:" : "loss", local_i, j, eventLoss, event2PLoss
									);
					    	
					    	if (noiseTestLimitIndex > local_i) {
							    	if (isGain && 
							    			(
							    					(event2PLoss > 0) ||
							    					(eventLoss > 0)
							    			)
							    	) {
							    		MainClass.QDEBUG(
												DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
												"[%d] NOISE on Gain: event2PLoss = %f, eventLoss = %f\n",
												tmpRoughEventItem.eventBeginDataIndex,
												event2PLoss, eventLoss
												);
							    		
								    	isContinue = true;
								    	break;
							    	}
							    	if (isLoss && 
							    			(
							    					(event2PLoss < 0) ||
							    					(eventLoss < 0)
							    			)
							    	) {
							    		MainClass.QDEBUG(
												DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
												"[%d] NOISE on Loss: event2PLoss = %f, eventLoss = %f\n",
												tmpRoughEventItem.eventBeginDataIndex,
												event2PLoss, eventLoss
												);
							    		
								    	isContinue = true;
								    	break;
							    	}
					    	}
					   
					    	if ((isGain && (extremum_lsa_loss > eventLoss)) ||
									(isLoss && (extremum_lsa_loss < eventLoss)))
					    	{
					    		extremum_lsa_loss = eventLoss;
					    		extremum_local_i = local_i;
					    		extremum_j = j;
					    	}

					    	j++;
					    }
					    
					    if (isContinue) {
					    	dataIndex++;
					    	continue;
					    }
					    
					    if (extremum_local_i != tmpRoughEventItem.eventBeginDataIndex) {
					    	MainClass.QDEBUG(
									DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
									"event index changed from %d to %d, line end at %d, extremum_j = %d\n",
									tmpRoughEventItem.eventBeginDataIndex,
									extremum_local_i,
									j,
									extremum_j
									);
					    	
					    	tmpRoughEventItem.eventBeginDataIndex = extremum_local_i;
					    	j = extremum_j;
					    }
					    
					    if (j < dataIndex_limit) {
					    	MainClass.QDEBUG(
									DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
									"good... %d = j < dataIndex_limit = %d\n",
									j, dataIndex_limit
									);		
              
					    	// An event narrower than a quarter of the shortest pulse width is
					    	// treated as noise.
					    	float tmpPulseWidth_ns  = 
				    			((getIndexTime(j - tmpRoughEventItem.eventBeginDataIndex) - getIndexTime(0)) * 100.0f / 1000.0f);
					    	if (tmpPulseWidth_ns < minPulseWidth_ns / 4.0f) {
					    		MainClass.QDEBUG(
												DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
												"[%d] NOISE: tmpPulseWidth_ns = %f, minPulseWidth_ns = %f\n",
												tmpRoughEventItem.eventBeginDataIndex, tmpPulseWidth_ns, minPulseWidth_ns
												);
					    		
						    	dataIndex++;
						    	continue;
					    	}

					    	// end-1: tmpRoughEventItem.eventBeginDataIndex
					    	// end: j
					    	lsaLineParameters = getLSALine(tmpRoughEventItem.eventBeginDataIndex, j);
					    	// Fits the fibre section from the previous event's end to the new
					    	// start. The loss is how far the data at j lies from that line
					    	// extended to j.
					    	lsaLineParameters = getLSALine(
					    			reflectRoughKeyEvents.events[eventIndex - 1].eventEndDataIndex,
									tmpRoughEventItem.eventBeginDataIndex	    					
									);
					    	
					    	eventLoss = dataPts.scaledData[j] - lsaLineParameters.getY(j);
					    	
					    	MainClass.QDEBUG(
									DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
									"2. %s+%s: eventLoss ~ %f, lt = %f\n",
                                    isGain ? "GAIN" : "", isLoss ? "LOSS" : "",
                                    eventLoss, lt
                                    );
					    	
					    	// A loss must reach +lt/2 and a gain −lt/2 to be accepted.
					    	if (	((isLoss && (eventLoss >= lt / 2.0f)) ||
					    			(isGain && (eventLoss <= -lt / 2.0f )) )
					    	) {
					    		tmpRoughEventItem.reflectance = 0.0f;
					    		tmpRoughEventItem.eventEndDataIndex = j;
					    		
					    		retRoughKeyEvents.insertEvent(tmpRoughEventItem);
					    		
					    		MainClass.QDEBUG(
										DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
										"inserted %s event from %d to %d\n",
										(isGain? "GAIN" : "LOSS"),
										tmpRoughEventItem.eventBeginDataIndex, tmpRoughEventItem.eventEndDataIndex
										);

							    // Skips a window so the same event is not detected again.
							    dataIndex += tstIndex;
					    	}
					    	else {
					    		MainClass.QDEBUG(
										DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
										"samll loss value = %f, need be grate than %f\n",
										eventLoss, isGain ? -lt : lt
								);
							    dataIndex++;
					    	}
					    }
					    else {
					    	dataIndex++;
					    }
					}
    			else {
    				dataIndex++;
    			}
    		}
    	} // eventIndex
    	
    	MainClass.QDEBUG("startIndex = %d\n", startIndex);
	    testNanoTime = System.nanoTime() - testNanoTime;
	    MainClass.QDEBUG("<<<<<<<<<<<<<<<<<<<<<<<<< non reflected search elapsed %d ns\n", testNanoTime);

		return retRoughKeyEvents;
	}
}
