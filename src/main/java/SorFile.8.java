public class SorFile {
    public FxdParams fxdParams;
    public KeyEvents keyEvents;
    public DataPts dataPts;
    public LSALineParameters[] lsaLine;
    public boolean isKeyEventsPresent;
    private boolean isEndOfFiberJustAfterPulse = false;

    // класс параметров линии LSA (Least Squares Approximation) линейная аппроксимация по методу наименьших квадратных отклонений
    public class LSALineParameters {

        private float private_a = 0;
        private float private_b = 0;

        public LSALineParameters(float a, float b) {
            this.private_a = a;
            this.private_b = b;
        }

        public LSALineParameters() {
            this(0, 0);
        }

        float getA() {
            return private_a;
        }

        float getB() {
            return private_b;
        }

        void setA(float a) {
            this.private_a = a;
        }

        void setB(float b) {
            this.private_b = b;
        }

        /**
         * For example, a = 0.5, b = 2 and x = 10 give 7.
         */
        float getY(long x) {
            return private_a * x + private_b;
        }
    }

    /**
     * Inclusive left and right index bounds of one search window.
     */
    class RoughEventLimit {

        public int left;
        public int right;

        public RoughEventLimit() {
            left = 0;
            right = 0;
        }

        public RoughEventLimit(int l, int r) {
            left = l;
            right = r;
        }

    }

    /**
     * Index fields hold -1 until they are assigned.
     */
    public class RoughKeyEventsItem {

        public int eventBeginDataIndex;
        public int eventEndDataIndex;
        public float reflectance;
        public float eventLoss;
        public boolean isEndOfFiber;

        public RoughKeyEventsItem() {
            eventBeginDataIndex = -1;
            eventEndDataIndex = -1;
            reflectance = 0;
            eventLoss = 0;
            isEndOfFiber = false;
        }

        /**
         * Field-by-field copy, so later edits to one item do not change the other.
         */
        public RoughKeyEventsItem(RoughKeyEventsItem event) {
            eventBeginDataIndex = event.eventBeginDataIndex;
            eventEndDataIndex = event.eventEndDataIndex;
            reflectance = event.reflectance;
            eventLoss = event.eventLoss;
            isEndOfFiber = event.isEndOfFiber;
        }


    }

    /**
     * Builds the rough event list. The first event always covers the connector from index 0 to
     * startIndex. If the end-of-fiber test already fires there, that is the only event returned.
     */
    private RoughKeyEvents findReflectRoughEventsAndEndOfFiber(int startIndex, float et, float rt) {

        RoughKeyEvents roughKeyEvents = new RoughKeyEvents();
        RoughKeyEventsItem tmpRoughEventItem = new RoughKeyEventsItem();
        tmpRoughEventItem.eventBeginDataIndex = 0;
        tmpRoughEventItem.eventEndDataIndex = startIndex;
        tmpRoughEventItem.reflectance = calcRefclectanceFromConnecter(startIndex);
        tmpRoughEventItem.isEndOfFiber = isEndOfFiberJustAfterPulse;
        roughKeyEvents.insertEvent(tmpRoughEventItem);

        if (tmpRoughEventItem.isEndOfFiber) {
            return roughKeyEvents; //если уже на коннекторе срабатывает порог конца волокна, прекращаем обработку
        }


        // Time span of the connector region scaled by 100/1000. For example, a difference of 500
        // gives 50 ns. It is then capped at the first pulse width used.
        float nomPulseWidth_ns = (getIndexTime(startIndex) - getIndexTime(0)) * 100f / 1000f; //ns
        nomPulseWidth_ns = Math.min(fxdParams.pulseWidthsUsed[0], nomPulseWidth_ns);
        // Index reached 10/3 of the pulse width after index 0. For example, a 30 ns width gives a
        // time offset of 100. It is forced to at least 1.
        int peakPulseOffset = Math.round(getTimeIndex((int) (getIndexTime(0) + (10f * nomPulseWidth_ns) / 3f)));
        if (peakPulseOffset < 1) {
            peakPulseOffset = 1;
        }

        // The start value equals the lower bound, so this loop body runs exactly once, with tmpRT
        // = -65.
        for (float
                tmpRT = -65f; tmpRT >= -65f; tmpRT -= 5f) {

            MainClass.QDEBUG("+++++++++++++ ANALYSIS FOR REFLECTION THRESHOLD = %f +++++++++++++\n", tmpRT);
            // Each pass restarts the search from the first event found so far.
            if (roughKeyEvents.numberOfKeyEvents > 0) {
                tmpRoughEventItem = roughKeyEvents.events[0];
            }
            RoughEventLimit roughEventLimits[];

            if (roughKeyEvents.numberOfKeyEvents > 0) {
                roughEventLimits = new RoughEventLimit[roughKeyEvents.numberOfKeyEvents];
            } else {
                roughEventLimits = new RoughEventLimit[1];
                roughEventLimits[0] = new RoughEventLimit(0, dataPts.numberOfDataPoints - 1);
            }

            // Search window per event. The left edge is one past the previous event's end and the
            // right edge is one past this event's begin, both clamped to the last index. The last
            // window always reaches the final data point.
            for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
                int left, right;

                if (i > 0)
                    left = Math.min(roughKeyEvents.events[i - 1].eventEndDataIndex + 1, dataPts.numberOfDataPoints - 1);
                else
                    left = 0;

                if (i < roughKeyEvents.numberOfKeyEvents - 1)
                    right = Math.min(roughKeyEvents.events[i].eventBeginDataIndex + 1, dataPts.numberOfDataPoints - 1);
                else
                    right = dataPts.numberOfDataPoints - 1;

                roughEventLimits[i] = new RoughEventLimit(left, right);
            }
            // A null result makes the while condition fail, so the continue ends the search. The
            // search also stops once an end-of-fiber event is inserted.
            while (null != tmpRoughEventItem) {
                tmpRoughEventItem = findNextReflection(et, tmpRT, startIndex, peakPulseOffset, tmpRoughEventItem, roughEventLimits, roughKeyEvents);
                if (null == tmpRoughEventItem) {
                    continue;
                }
                roughKeyEvents.insertEvent(tmpRoughEventItem);
                if (tmpRoughEventItem.isEndOfFiber) {
                    break;
                }
            }


            roughEventLimits = null;

            if (null != tmpRoughEventItem) {
                if (tmpRoughEventItem.isEndOfFiber) {
                    break;
                }
            }
        }

        RoughKeyEvents roughKeyEventsForReturn = new RoughKeyEvents();
        boolean isPreviousSuspicious = false;
        boolean isEndOfFiberFound = false;

        MainClass.QDEBUG("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB\n");
        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
            // Events that begin inside the connector region are not checked here.
            if (roughKeyEvents.events[i].eventBeginDataIndex > startIndex) {

                int lsa1_i, lsa0_i;

                lsa0_i = roughKeyEvents.events[i].eventEndDataIndex;
                int lsa1_flow;
                if (i < roughKeyEvents.numberOfKeyEvents - 1) {
                    lsa1_flow = roughKeyEvents.events[i + 1].eventBeginDataIndex;
                } else {
                    lsa1_flow = dataPts.numberOfDataPoints - 1;
                }
                lsa1_i = lsa1_flow;

                // move lsa0_i forward until the next TEST_SIZE points all lie above it
                for (; lsa0_i < lsa1_i; lsa0_i++) {

                    final int TEST_SIZE = 3;
                    int test_i[] = new int[TEST_SIZE];
                    int goodCount = 0;

                    int j = 0;
                    for (; j < TEST_SIZE; j++) {
                        // Test points are clamped to lsa1_i - 1 so they never reach the next
                        // event's begin. If no position passes, lsa0_i ends equal to lsa1_i.
                        test_i[j] = Math.min(lsa0_i + j + 1, lsa1_i - 1);
                        if (dataPts.scaledData[lsa0_i] - dataPts.scaledData[test_i[j]] < 0) {
                            goodCount++;
                        }
                    }

                    if (goodCount == j) {
                        break;
                    }
                }
                //decide correct lsa1_i by test
                boolean mustCheck = true;

                if (false == isPreviousSuspicious) {
                    // Shrinks the fit window by startIndex per step until a slope within (-1, 1)
                    // is found. This relies on startIndex being positive.
                    for (; lsa1_i > (lsa0_i + startIndex); lsa1_i -= startIndex) {

                        float tstAtt = (float) getLSAAttenuationCoefficient(lsa0_i, lsa1_i);

                        if (tstAtt < 1 && tstAtt > -1) {
                            MainClass.QDEBUG("!mustCheck[%d-%d]%f\n", lsa0_i, lsa1_i, tstAtt);
                            mustCheck = false;
                            break;
                        }
                    }
                }

                MainClass.QDEBUG("event#%d mustCheck? %s\n", i, mustCheck ? "yes!" : "no.");

                if (mustCheck) {
                    // The window is at most startIndex points long and never passes the next
                    // event's begin.
                    lsa1_i = (int) Math.min(lsa1_flow, lsa0_i + startIndex);
                    float attenuation = (float) getLSAAttenuationCoefficient(lsa0_i, lsa1_i);

                    MainClass.QDEBUG("event#%d attenuation[%d-%d]=%f\n", i, lsa0_i, lsa1_i, attenuation);

                    float maxPositiveAttenuation;
                    float minNegativeAttenuation;


                    // Right after a suspicious event the accepted slope range narrows to [-1, 2].
                    // Two out-of-range slopes in a row mark the earlier event as the end of fiber.
                    if (isPreviousSuspicious) {
                        maxPositiveAttenuation = 2;
                        minNegativeAttenuation = -1;
                    } else {
                        maxPositiveAttenuation = 10;
                        minNegativeAttenuation = -10;
                    }

                    if (attenuation < minNegativeAttenuation || maxPositiveAttenuation < attenuation) {
                        MainClass.QDEBUG("isPreviousSuspicious = %s\n", isPreviousSuspicious ? "yes" : "no");
                        if (isPreviousSuspicious) {
                            roughKeyEvents.events[i - 1].isEndOfFiber = true;
                        } else {
                            isPreviousSuspicious = true;
                        }
                    } else {
                        isPreviousSuspicious = false;
                    }

                }
            }
        }
        MainClass.QDEBUG("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE\n");

        // Copies events up to and including the first end-of-fiber event. Events after it are
        // dropped.
        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
            roughKeyEventsForReturn.insertEvent(roughKeyEvents.events[i]);
            if (roughKeyEvents.events[i].isEndOfFiber) {
                isEndOfFiberFound = true;
                break;
            }

        }

        if (!isEndOfFiberFound) {

            float lsatAttenuation = 0;
            // With no events, lsatAttenuation stays 0, so the artificial end event below is always
            // added.
            if (roughKeyEventsForReturn.numberOfKeyEvents > 0) {
                lsatAttenuation = (float) getLSAAttenuationCoefficient(roughKeyEventsForReturn.events[roughKeyEventsForReturn.numberOfKeyEvents - 1].eventEndDataIndex, dataPts.numberOfDataPoints - 1);
            }

            // If no end was found and the tail slope is below 0.5, an end event is placed at the
            // last data point. doAuto reports that case as out of range.
            if (lsatAttenuation < 0.5f) { // artificial end of fiber event
                tmpRoughEventItem = new RoughKeyEventsItem();
                tmpRoughEventItem.eventBeginDataIndex = dataPts.numberOfDataPoints - 1;
                tmpRoughEventItem.eventEndDataIndex = dataPts.numberOfDataPoints - 1;
                tmpRoughEventItem.isEndOfFiber = true;
                roughKeyEventsForReturn.insertEvent(tmpRoughEventItem);
            }
        }
        MainClass.QDEBUG("startIndex = %d, peakPulseOffset = %d\n", startIndex, peakPulseOffset);
        return roughKeyEventsForReturn;
    }

    /**
     * Rebuilds keyEvents from scratch from the trace, then fills the end-to-end loss and ORL and
     * rebuilds the file buffer.
     */
    public void doAuto(MainClass mainClass) {

        // Thresholds are stored in thousandths. The reflectance threshold is negated, so it is
        // compared as a negative value. A zero value means unset and falls back to the defaults
        // below.
        float et = fxdParams.endOfFiberThreshold / 1000f;
        float rt = -(float) fxdParams.reflectanceThreshold / 1000f;
        float lt = fxdParams.lossThreshold / 1000f;
        // Deletes from the end until the list is empty.
        while (keyEvents.numberOfKeyEvents > 0) {
            keyEvents.deleteEvent((short) (keyEvents.numberOfKeyEvents - 1));
        }
        if (0f == lt) {
            lt = 0.05f;
        }
        if (0f == rt) {
            rt = -65f;
        }
        if (0f == et) {
            et = 5f;
        }

        RoughKeyEvents roughKeyEvents = doRoughAuto(et, rt, lt);
        int tmpCursor[] = new int[5];
        // Interior events only. Loss is the gap between the lines fitted right and left of the
        // event, taken at its begin index.
        for (int i = 1; i < roughKeyEvents.numberOfKeyEvents - 1; i++) {

            tmpCursor[4] = roughKeyEvents.events[i].eventBeginDataIndex;
            tmpCursor[0] = roughKeyEvents.events[i].eventBeginDataIndex - 1;
            if (i > 0) {
                tmpCursor[2] = roughKeyEvents.events[i - 1].eventEndDataIndex;
            } else {
                tmpCursor[2] = 0;
            }
            tmpCursor[1] = roughKeyEvents.events[i].eventEndDataIndex;

            tmpCursor[3] = roughKeyEvents.events[i + 1].eventBeginDataIndex;
            lsaLine[0] = getLSALine(tmpCursor[2], tmpCursor[0]);

            lsaLine[1] = getLSALine(tmpCursor[3], tmpCursor[1]);

            roughKeyEvents.events[i].eventLoss = lsaLine[1].getY(tmpCursor[4]) - lsaLine[0].getY(tmpCursor[4]);
            if (Float.isInfinite(roughKeyEvents.events[i].eventLoss) || Float.isNaN(roughKeyEvents.events[i].eventLoss)) {
                roughKeyEvents.events[i].eventLoss = 0;
            }

            if (roughKeyEvents.events[i].eventLoss < lt
                    && roughKeyEvents.events[i].eventLoss > -lt
                    && roughKeyEvents.events[i].reflectance == 0
                    && i < roughKeyEvents.numberOfKeyEvents) {

                MainClass.QDEBUG("[%d] OOOOHHHHH, false event[%d-%d] fixed!!! eventLoss = %f, lt = %f\n", i, roughKeyEvents.events[i].eventBeginDataIndex, roughKeyEvents.events[i].eventEndDataIndex, roughKeyEvents.events[i].eventLoss, lt);
                roughKeyEvents.deleteEvent(i);
                // The loop's i++ turns this into 1, so scanning restarts at the second event after
                // the deletion renumbers the list.
                i = 0; // events renumbered, restart from the second element
            }
        }


        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
            MainClass.QDEBUG("roughEvent[%d], beginIndex = %d, endIndex = %d, reflectance = %f\n", i, roughKeyEvents.events[i].eventBeginDataIndex, roughKeyEvents.events[i].eventEndDataIndex, roughKeyEvents.events[i].reflectance);
            // Interior events with a nonzero reflectance below rt are not written. The first and
            // last events are always written.
            if (i != roughKeyEvents.numberOfKeyEvents - 1 && i != 0) {
                if (0f != roughKeyEvents.events[i].reflectance && rt > roughKeyEvents.events[i].reflectance) {
                    MainClass.QDEBUG("reflectance = %f < %f = rt", roughKeyEvents.events[i].reflectance, rt);
                    continue;
                }
            }

            tmpCursor[4] = roughKeyEvents.events[i].eventBeginDataIndex;
            tmpCursor[0] = Math.max(0, roughKeyEvents.events[i].eventBeginDataIndex - 1);
            if (i > 0) {
                tmpCursor[2] = roughKeyEvents.events[i - 1].eventEndDataIndex;
            } else {
                tmpCursor[2] = 0;
            }
            // For the last event, the right fit ends at the final data point.
            if (i == roughKeyEvents.numberOfKeyEvents - 1) {
                tmpCursor[3] = dataPts.numberOfDataPoints - 1;
                tmpCursor[1] = tmpCursor[3] - 1;
            } else {
                tmpCursor[1] = roughKeyEvents.events[i].eventEndDataIndex;

                tmpCursor[3] = roughKeyEvents.events[i + 1].eventBeginDataIndex;

            }
            lsaLine[0] = getLSALine(tmpCursor[2], tmpCursor[0]);

            lsaLine[1] = getLSALine(tmpCursor[3], tmpCursor[1]);

            if (i == roughKeyEvents.numberOfKeyEvents - 1) { // if end of fiber
                // The reflectance of an end event that has none is taken from the lowest sample
                // within the event range.
                if (0f == roughKeyEvents.events[i].reflectance) { // calc reflectance if need
                    int min_j = roughKeyEvents.events[i].eventBeginDataIndex;
                    for (int j = roughKeyEvents.events[i].eventBeginDataIndex; j < roughKeyEvents.events[i].eventEndDataIndex; j++) {
                        if (dataPts.scaledData[j] < dataPts.scaledData[min_j]) {
                            min_j = j;
                        }
                    }
                    roughKeyEvents.events[i].reflectance = calcReflectance(roughKeyEvents.events[i].eventBeginDataIndex, min_j);
                }
                roughKeyEvents.events[i].eventLoss = lsaLine[1].getY(tmpCursor[4]) - lsaLine[0].getY(tmpCursor[4]); // calc loss
                if (Float.isInfinite(roughKeyEvents.events[i].eventLoss) || Float.isNaN(roughKeyEvents.events[i].eventLoss)) {
                    roughKeyEvents.events[i].eventLoss = 0;
                }
            }

            if (Float.isInfinite(roughKeyEvents.events[i].reflectance) || Float.isNaN(roughKeyEvents.events[i].reflectance)) {
                roughKeyEvents.events[i].reflectance = 0;
            }

            // insertKeyEvent returns the slot index or -1. On -1 the same rough event is processed
            // again.
            int eventPropagationTime = Math.round(getIndexTime(roughKeyEvents.events[i].eventBeginDataIndex));
            int eventIndex = keyEvents.insertKeyEvent(eventPropagationTime);

            if (eventIndex == -1) {
                MainClass.QDEBUG("eventIndex = -1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!! \n");
                i--; // retry the same rough event
                continue;
            }

            keyEvents.events[eventIndex].eventPropagationTime = eventPropagationTime;
            // Stored in thousandths and truncated toward zero. For example, -45.5 becomes -45500.
            keyEvents.events[eventIndex].eventReflectance = (int) (1000f * roughKeyEvents.events[i].reflectance);
            float tmpDistance = (float) recalcDistance(tmpCursor[2], tmpCursor[0]);
            // Slope of the lead-in line over the distance between cursors 2 and 0, scaled by 1000
            // and clamped to the short range.
            float attCoeff = ((lsaLine[0].getY(tmpCursor[0]) - lsaLine[0].getY(tmpCursor[2])) / tmpDistance) * 1000f;
            if (attCoeff > 32767f) {
                attCoeff = 32767f;
            }
            if (attCoeff < -32768f) {
                attCoeff = -32768f;
            }

            keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber = (short) Math.round(attCoeff);
            keyEvents.events[eventIndex].lossMeasurmentTechnique[0] = 0x4c;
            keyEvents.events[eventIndex].lossMeasurmentTechnique[1] = 0x53;
            keyEvents.events[eventIndex].markerLocations[0] = Math.round(getIndexTime(tmpCursor[2]));
            keyEvents.events[eventIndex].markerLocations[1] = Math.round(getIndexTime(tmpCursor[0]));
            keyEvents.events[eventIndex].markerLocations[2] = Math.round(getIndexTime(tmpCursor[1]));
            keyEvents.events[eventIndex].markerLocations[3] = Math.round(getIndexTime(tmpCursor[3]));
            keyEvents.events[eventIndex].markerLocations[4] = Math.round(getIndexTime(tmpCursor[4]));

            // The comment chosen below keys off this first code byte: 0x30 when the stored
            // reflectance is 0, otherwise 0x31.
            if (keyEvents.events[eventIndex].eventReflectance == 0) {
                keyEvents.events[eventIndex].eventCode[0] = 0x30;
            } else {
                keyEvents.events[eventIndex].eventCode[0] = 0x31;
            }

            if (i == roughKeyEvents.numberOfKeyEvents - 1) {
                MainClass.QDEBUG("eventIndex = %d\n", eventIndex);
                // An event sitting on the final data point gets code 0x4f and the out-of-range
                // comment. Any other last event gets 0x45.
                if (roughKeyEvents.events[i].eventBeginDataIndex == dataPts.numberOfDataPoints - 1) {
                    MainClass.QDEBUG("---------------------------END OF FIBER TYPE O!!!\n");
                    keyEvents.events[eventIndex].eventCode[1] = 0x4f;
                    keyEvents.events[eventIndex].comment = mainClass.getResourceString("KEY_EVENTS_OUT_OF_RANGE");
                } else {
                    MainClass.QDEBUG("---------------------------END OF FIBER TYPE E!!!\n");
                    keyEvents.events[eventIndex].eventCode[1] = 0x45;
                    keyEvents.events[eventIndex].comment = mainClass.getResourceString("KEY_EVENTS_END_OF_FIBER");
                }
            } else {
                keyEvents.events[eventIndex].eventCode[1] = 0x46;
                if (keyEvents.events[eventIndex].eventPropagationTime == 0) {
                    keyEvents.events[eventIndex].comment = mainClass.getResourceString("KEY_EVENTS_BEGIN_OF_FIBER");
                } else if (0x31 == keyEvents.events[eventIndex].eventCode[0]) {
                    keyEvents.events[eventIndex].comment = mainClass.getResourceString("KEY_EVENTS_REFLECTED");
                } else if (0x30 == keyEvents.events[eventIndex].eventCode[0]) {
                    if (0f < roughKeyEvents.events[i].eventLoss) {
                        keyEvents.events[eventIndex].comment = mainClass.getResourceString("KEY_EVENTS_LOSS");
                    } else {
                        keyEvents.events[eventIndex].comment = mainClass.getResourceString("KEY_EVENTS_GAIN");
                    }
                } else {
                    keyEvents.events[eventIndex].comment = mainClass.getResourceString("KEY_EVENTS_SOFT");
                }
            }
            keyEvents.events[eventIndex].eventCode[2] = 0x39;
            keyEvents.events[eventIndex].eventCode[3] = 0x39;
            keyEvents.events[eventIndex].eventCode[4] = 0x39;
            keyEvents.events[eventIndex].eventCode[5] = 0x39;

            // Loss is rounded to thousandths and clamped before the short cast. For example, 0.234
            // becomes 234.
            float tmpVal = Math.round(roughKeyEvents.events[i].eventLoss * 1000f);
            if (tmpVal < -32768f) {
                tmpVal = -32768f;
            }
            if (tmpVal > 32767f) {
                tmpVal = 32767f;
            }
            keyEvents.events[eventIndex].eventLoss = (short) tmpVal;
        }

        // Measured from the end of the first event to the begin of the last one. This needs at
        // least one rough event.
        int c1 = roughKeyEvents.events[0].eventEndDataIndex;
        int c2 = roughKeyEvents.events[roughKeyEvents.numberOfKeyEvents - 1].eventBeginDataIndex;
        float endToEndLoss = dataPts.scaledData[c2] - dataPts.scaledData[c1];
        keyEvents.endToEndLoss = Math.round(endToEndLoss * 1000f);
        keyEvents.endToEndMarkerPosition[0] = (int) getIndexTime(c1);
        keyEvents.endToEndMarkerPosition[1] = (int) getIndexTime(c2);



        float orl = calcORL(c1, c2);
        if (Float.isInfinite(orl) || Float.isNaN(orl)) {
            orl = 0;
        }
        keyEvents.opticalReturnLoss = Math.round(orl * 1000f);
        keyEvents.opticalReturnLossMarkerPosition[0] = (int) getIndexTime(c1);
        keyEvents.opticalReturnLossMarkerPosition[1] = (int) getIndexTime(c2);

        MainClass.QDEBUG("et = %f, rt = %f, lt = %f, endToEndLoss = %f, ORL = %f\n", et, rt, lt, endToEndLoss, orl);

        // The buffer is built only after every key event field is filled. isKeyEventsPresent is
        // set after that.
        createSorFileBuffer();


        isKeyEventsPresent = true;
    }

    /**
     * RMS distance of the samples from their least-squares line over the inclusive range. The
     * bounds may be given in either order. It divides by the point count, so indices 2 to 5 give n
     * = 4.
     */
    public float calcStandardDeviation(int i1, int i2) {
        if (i1 > i2) {
            int tmp = i1;
            i1 = i2;
            i2 = tmp;
        }
        float sum = 0;
        LSALineParameters lsaLine = getLSALine(i1, i2);
        for (int i = i1; i <= i2; i++) {
            sum += Math.pow(dataPts.scaledData[i] - lsaLine.getY(i), 2);
        }
        float sigma = (float) Math.sqrt(sum / ((float) (i2 - i1 + 1)));
        return sigma;
    }

}
