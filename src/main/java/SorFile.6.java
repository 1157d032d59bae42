public class SorFile {
    public FxdParams fxdParams;
    public DataPts dataPts;

    // Straight line y = a * x + b
    public class LSALineParameters {
        /**
         * The line is y = a * x + b in float; the no-argument constructor gives a line that is 0
         * everywhere.
         */
        private float private_a;
        private float private_b;

        public LSALineParameters(float a, float b) {
            private_a = a;
            private_b = b;
        }

        public LSALineParameters() {
            this(0.0f, 0.0f);
        }

        float getA() {
            return private_a;
        }

        float getB() {
            return private_b;
        }

        void setA(float a) {
            private_a = a;
        }

        void setB(float b) {
            private_b = b;
        }

        float getY(long x) {
            return private_a * x + private_b;
        }
    }

    // Data index range where an event may be searched for
    class RoughEventLimit {
        /**
         * right is also the farthest index any test window in the search may reach.
         */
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

    public class RoughKeyEventsItem {
        public int eventBeginDataIndex;
        public int eventEndDataIndex;
        public float reflectance;
        public float eventLoss;
        public boolean isEndOfFiber;

        public RoughKeyEventsItem() {
            // -1 marks an index not yet set. The search starts at eventEndDataIndex + 1 of the
            // previous item, so an unset previous item starts it at index 0.
            eventBeginDataIndex = -1;
            eventEndDataIndex = -1;
            reflectance = 0.0f;
            eventLoss = 0.0f;
            isEndOfFiber = false;
        }

        /**
         * Copies all five fields, so later changes to either item do not reach the other.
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
     * Searches for the next reflective (or non reflective end of fiber) event after the previous one.
     *
     * @param et                 end of fiber threshold
     * @param minRT              minimal reflectance
     * @param startIndex         base width in data points
     * @param peakPulseOffset    offset used to test the pulse falling
     * @param prevRoughEventItem previous event, the search starts after its end
     * @param roughEventLimits   index ranges to search in
     * @param prevEvents         events found before, the last one may be marked as end of fiber
     * @return found event or null
     */
    private RoughKeyEventsItem findNextReflection(float et, float minRT, int startIndex, int peakPulseOffset,
            RoughKeyEventsItem prevRoughEventItem, RoughEventLimit[] roughEventLimits, RoughKeyEvents prevEvents) {
        int DEBUG_DATA_INDEX_LEFT_LIMIT = 293;
        int DEBUG_DATA_INDEX_RIGHT_LIMIT = 293;
        RoughKeyEventsItem tmpRoughEventItem = null;
        int testIndexOffset = startIndex * 3;
        int dataIndex = prevRoughEventItem.eventEndDataIndex + 1;
        // Both width bounds come from the first used pulse width and are computed once per call.
        float maxPulseWidth_ns = getPulseWidthOnTheScreenInNanoseconds(fxdParams.pulseWidthsUsed[0], 0.33f);
        float minPulseWidth_ns = getPulseWidthOnTheScreenInNanoseconds(fxdParams.pulseWidthsUsed[0], 100.0f);
        // Counts iterations of the first pulse scan; it is only printed at the end.
        long someActionCounter = 0L;
        // The loop over ranges stops as soon as an event is found, and the method returns null
        // when no range yields one.
        for (int limitsIndex = 0; limitsIndex < roughEventLimits.length && tmpRoughEventItem == null; limitsIndex++) {
            int dataIndexLimit = roughEventLimits[limitsIndex].right;
            MainClass.QDEBUG("left=%d, dataIndex=%d, dataIndexLimit=%d\n",
                    roughEventLimits[limitsIndex].left, dataIndex, dataIndexLimit);
            // The ranges are walked in array order, and dataIndex carries over from one range to
            // the next. If the next range starts beyond where the scan stopped, the whole search
            // ends with null instead of jumping the gap. A later range is reached only when it
            // begins at or before the current index.
            if (dataIndex < roughEventLimits[limitsIndex].left) {
                break;
            }
            if (dataIndex <= dataIndexLimit) {
                int line1_width = startIndex;
                int line2_width = Math.min(3, peakPulseOffset);
                int leftLimitForAngleCalc = prevRoughEventItem.eventEndDataIndex + line1_width + 1;
                int rightLimitForAngleCalc = roughEventLimits[limitsIndex].right - line2_width - 1;
                // The last index of a range is never a candidate itself; it only serves as the far
                // end of test windows. With a right bound of 500, candidates stop at 499.
                while (dataIndex < dataIndexLimit) {
                    boolean isEndOfFiber = false;
                    int tstIndex1 = Math.min(dataIndex + 1, roughEventLimits[limitsIndex].right);
                    int tstIndex2 = Math.min(dataIndex + peakPulseOffset, roughEventLimits[limitsIndex].right);
                    // A candidate needs lower values both one point and peakPulseOffset points
                    // ahead. Everything in this block treats values below data[dataIndex] as being
                    // inside the pulse.
                    if (dataPts.scaledData[dataIndex] - dataPts.scaledData[tstIndex1] > 0.0f
                            && dataPts.scaledData[dataIndex] - dataPts.scaledData[tstIndex2] > 0.0f) {
                        // The angle test runs only when both fitting windows fit. The back window
                        // must start after the previous event's end, and the forward window, at
                        // most 3 points wide, must end before the range's right bound. Candidates
                        // where the slope bends by under 5 degrees are skipped one point at a
                        // time.
                        if (dataIndex > leftLimitForAngleCalc && dataIndex < rightLimitForAngleCalc) {
                            LSALineParameters line1 = getLSALine(dataIndex - line1_width, dataIndex);
                            LSALineParameters line2 = getLSALine(dataIndex, dataIndex + line2_width);
                            double angle = getAngleBetweenLSALines(line1, line2);
                            angle *= 57.29577951308232; // radians to degrees
                            if (angle < 5.0) {
                                dataIndex++;
                                continue;
                            }
                        }
                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "[%d]reflect?\n", dataIndex);
                        boolean isContinue = false;
                        int extremumIndex = dataIndex;
                        int maxIndex = dataIndex;
                        int minIndex = dataIndex;
                        float maxDelta = dataPts.scaledData[maxIndex] - dataPts.scaledData[maxIndex + 1];
                        float minDelta = dataPts.scaledData[minIndex] - dataPts.scaledData[minIndex + 1];
                        // The first scan covers at most 3 * startIndex points, e.g. 24 points for
                        // startIndex 8, and is cut at the range's right bound. It tracks maxIndex
                        // (largest single drop while the next value is still below the start),
                        // extremumIndex (lowest value below the start) and minIndex (most negative
                        // step inside the pulse).
                        int testEndIndex = Math.min(dataIndex + testIndexOffset, dataIndexLimit);
                        int i;
                        // find the pulse rise, its top and the start of its falling
                        for (i = dataIndex; i < testEndIndex; i++) {
                            someActionCounter++;
                            if (dataIndex < i && dataPts.scaledData[dataIndex] - dataPts.scaledData[i] <= 0.0f) {
                                MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                        && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                        "%d = \u043f\u0440\u043e\u0441\u0435\u0447\u043a\u0430-\u0441\u043f\u0430\u0434!!!\n", i);
                                break;
                            }
                            if (dataPts.scaledData[i] - dataPts.scaledData[i + 1] < minDelta
                                    && dataPts.scaledData[dataIndex] - dataPts.scaledData[i] > 0.0f) {
                                minDelta = dataPts.scaledData[i] - dataPts.scaledData[i + 1];
                                minIndex = i;
                            }
                            if (dataPts.scaledData[i] - dataPts.scaledData[i + 1] > maxDelta
                                    && dataPts.scaledData[dataIndex] - dataPts.scaledData[i + 1] > 0.0f) {
                                maxDelta = dataPts.scaledData[i] - dataPts.scaledData[i + 1];
                                maxIndex = i;
                            }
                            if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[i] > 0.0f
                                    && dataPts.scaledData[dataIndex] - dataPts.scaledData[i] > 0.0f) {
                                extremumIndex = i;
                            }
                            if (dataPts.scaledData[i]
                                    - dataPts.scaledData[Math.min(i + 1, dataPts.numberOfDataPoints - 1)] < 0.0f) {
                                // When a step goes up, a line is fitted over the next min(10,
                                // startIndex) points, clipped at the last data point. Only a slope
                                // above 10 per recalcDistance unit starts the follow-up scan. If
                                // that scan reaches i_end without the values coming back down to
                                // data[i], i is taken as the start of the falling edge. j stays -1
                                // when the slope is too small, so the outer scan then goes on.
                                int i_end = i + Math.min(10, startIndex);
                                if (i_end > dataPts.numberOfDataPoints - 1) {
                                    i_end = dataPts.numberOfDataPoints - 1;
                                }
                                float tstVal = 0.0f;
                                if (i < i_end) {
                                    LSALineParameters lsaLineParameters = getLSALine(i, i_end);
                                    tstVal = (lsaLineParameters.getY(i_end) - lsaLineParameters.getY(i))
                                            / (float) recalcDistance(i, i_end);
                                }
                                MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                        && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "1. tstVal[%d-%d]=%f\n",
                                        i, i_end, tstVal);
                                int j = -1;
                                if (tstVal > 10.0f) {
                                    for (j = i + 1; j < i_end; j++) {
                                        if (dataPts.scaledData[j] - dataPts.scaledData[j + 1] < minDelta
                                                && dataPts.scaledData[dataIndex] - dataPts.scaledData[j] > 0.0f) {
                                            minDelta = dataPts.scaledData[j] - dataPts.scaledData[j + 1];
                                            minIndex = j;
                                        }
                                        if (dataPts.scaledData[i] - dataPts.scaledData[j] >= 0.0f) {
                                            break;
                                        }
                                    }
                                }
                                if (j == i_end) {
                                    MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                            && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                            "pulse falling starts from %d\n", i);
                                    if (minIndex < extremumIndex) {
                                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                                "%d = minIndex < extremumIndex = %d, correcting...\n",
                                                minIndex, extremumIndex);
                                        // minIndex must not precede the lowest point, or the order
                                        // check below would reject the pulse.
                                        minIndex = extremumIndex;
                                    }
                                    break;
                                }
                            }
                        }
                        // Required index order: dataIndex <= maxIndex < extremumIndex <= minIndex,
                        // that is, steepest rise, then the peak, then the steepest fall.
                        if (dataIndex > maxIndex || maxIndex >= extremumIndex || extremumIndex > minIndex) {
                            isContinue = true;
                        }
                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "1. isContinue=%s\n",
                                isContinue ? "yes" : "no");
                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                "[%d](dataIndexLimit=%d, startIndex=%d), maxIndex=%d, extremumIndex=%d, minIndex=%d\n",
                                dataIndex, dataIndexLimit, startIndex, maxIndex, extremumIndex, minIndex);
                        // Required value order: the start at or above maxIndex, maxIndex strictly
                        // above the peak, and minIndex at or above the peak.
                        if (!(dataPts.scaledData[dataIndex] - dataPts.scaledData[maxIndex] >= 0.0f)
                                || !(dataPts.scaledData[maxIndex] - dataPts.scaledData[extremumIndex] > 0.0f)
                                || !(dataPts.scaledData[minIndex] - dataPts.scaledData[extremumIndex] >= 0.0f)) {
                            isContinue = true;
                        }
                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "2. isContinue=%s\n",
                                isContinue ? "yes" : "no");
                        int eventBeginDataIndex = dataIndex;
                        // This default end is used only for a rejected candidate; an accepted one
                        // always gets the end found below.
                        int eventEndDataIndex = dataIndex + testIndexOffset;
                        if (!isContinue) {
                            // find the end of the pulse
                            int lsa0_i = maxIndex;
                            // The end search slides a window of fixed width, starting startIndex
                            // past minIndex, along with i; both ends stop moving at
                            // dataIndexLimit. It stops after 2 * startIndex points past maxIndex.
                            // It also stops when the data climbs back to the start level with
                            // positive attenuation from dataIndex to the window start, or, past
                            // minIndex, when the window's slope falls under 1 per distance unit.
                            int lsa1_i = Math.min(minIndex + startIndex, dataIndexLimit);
                            for (i = maxIndex; i < dataIndexLimit; i++) {
                                if (dataPts.scaledData[i] - dataPts.scaledData[i + 1] < minDelta) {
                                    minDelta = dataPts.scaledData[i] - dataPts.scaledData[i + 1];
                                    minIndex = i;
                                }
                                if (i - maxIndex > startIndex * 2) {
                                    MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                            && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "LONG END OF PULSE [%d-%d]\n",
                                            maxIndex, i);
                                    break;
                                }
                                float tstVal1 = (float) getLSAAttenuationCoefficient(dataIndex, lsa0_i);
                                if (dataPts.scaledData[i] - dataPts.scaledData[dataIndex] >= 0.0f && i > dataIndex
                                        && tstVal1 > 0.0f) {
                                    MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                            && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                            "%f = data[i=%d] > data[dataIndex=%d] = %f\n",
                                            dataPts.scaledData[i], i, dataIndex, dataPts.scaledData[dataIndex]);
                                    break;
                                }
                                LSALineParameters lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
                                if (i > minIndex && lsa0_i != lsa1_i) {
                                    float tstVal = lsaLineParameters.getY(lsa1_i) - lsaLineParameters.getY(lsa0_i);
                                    tstVal = (float) (tstVal / recalcDistance(lsa0_i, lsa1_i));
                                    MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                            && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "2. tstVal[%d-%d] = %f\n",
                                            lsa0_i, lsa1_i, tstVal);
                                    if (tstVal < 1.0f && tstVal1 > 0.0f) {
                                        break;
                                    }
                                }
                                if (lsa0_i < dataIndexLimit) {
                                    lsa0_i++;
                                }
                                if (lsa1_i < dataIndexLimit) {
                                    lsa1_i++;
                                }
                            }
                            eventEndDataIndex = i;
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                    "[%d] before minimization (dataIndexLimit=%d, startIndex=%d), maxIndex=%d, extremumIndex=%d, minIndex=%d\n",
                                    dataIndex, dataIndexLimit, startIndex, maxIndex, extremumIndex, minIndex);
                            // Walks maxIndex forward while the next value keeps dropping and the
                            // previous step was a drop under 0.1. maxIndex ends on the last index
                            // that met this.
                            for (i = maxIndex; i < minIndex && (i + 1 <= dataIndexLimit
                                    && !(dataPts.scaledData[i + 1] - dataPts.scaledData[i] >= 0.0f)
                                    && !(dataPts.scaledData[i - 1] - dataPts.scaledData[i] >= 0.1f)); i++) {
                                maxIndex = i;
                            }
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "middle minimization maxIndex = %d\n",
                                    maxIndex);
                            // move the pulse start back while the rise is steep
                            for (; maxIndex > dataIndex && (!(dataPts.scaledData[maxIndex - 1]
                                    - dataPts.scaledData[maxIndex] < 0.1f)
                                    || !(dataPts.scaledData[maxIndex - 2] - dataPts.scaledData[maxIndex - 1] < 0.1f)); maxIndex--) {
                            }
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "after minimization maxIndex = %d\n",
                                    maxIndex);
                            eventBeginDataIndex = maxIndex;
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                    "BEFORE LSA Line end pulse calibrating: eventBeginDataIndex = %d, eventEndDataIndex = %d\n",
                                    eventBeginDataIndex, eventEndDataIndex);
                            // Grows the fitted line from the begin until its end value is at or
                            // above the data, then shrinks it until the line ends below the data
                            // and steps one point forward. An end not greater than the begin is
                            // left as is.
                            lsa0_i = eventBeginDataIndex;
                            lsa1_i = eventEndDataIndex;
                            if (lsa1_i > lsa0_i) {
                                LSALineParameters lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
                                for (; lsa1_i < dataIndexLimit; lsa1_i++) {
                                    lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
                                    if (lsaLineParameters.getY(lsa1_i) - dataPts.scaledData[lsa1_i] >= 0.0f) {
                                        break;
                                    }
                                }
                                for (; lsa1_i > lsa0_i; lsa1_i--) {
                                    lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
                                    if (lsaLineParameters.getY(lsa1_i) - dataPts.scaledData[lsa1_i] < 0.0f) {
                                        lsa1_i++;
                                        break;
                                    }
                                }
                                eventEndDataIndex = lsa1_i;
                            }
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                    "AFTER LSA Line end pulse calibrating: eventBeginDataIndex = %d, eventEndDataIndex = %d\n",
                                    eventBeginDataIndex, eventEndDataIndex);
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                    "eventBeginDataIndex = %d, eventEndDataIndex = %d\n",
                                    eventBeginDataIndex, eventEndDataIndex);
                            // Two noise tests: an attenuation coefficient under 0.1 over the
                            // pulse, or a standard deviation under 0.2.
                            if (0.10000000149011612
                                    > getLSAAttenuationCoefficient(eventBeginDataIndex, eventEndDataIndex)) {
                                MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                        && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "NOISE ^ pulse attenuation!\n");
                                isContinue = true;
                            } else if (0.2f > calcStandardDeviation(eventBeginDataIndex, eventEndDataIndex)) {
                                MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                        && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "NOISE ^ standard deviation!\n");
                                isContinue = true;
                            }
                            // Width is (T(n) - T(0)) * 100 / 1000, so a time difference of 50
                            // gives 5.0 ns. Widths over 6 times maxPulseWidth_ns or under
                            // minPulseWidth_ns reject the candidate.
                            float tmpPulseWidth_ns = (getIndexTime(eventEndDataIndex - eventBeginDataIndex)
                                    - getIndexTime(0)) * 100.0f / 1000.0f;
                            if (tmpPulseWidth_ns > maxPulseWidth_ns * 6.0f) {
                                MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                        && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                        "LONG ^ pulse  (tmpPulseWidth_ns=%f, maxPulseWidth_ns=%f)!\n",
                                        tmpPulseWidth_ns, maxPulseWidth_ns);
                                isContinue = true;
                            } else if (tmpPulseWidth_ns < minPulseWidth_ns) {
                                MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                        && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                        "NOISE ^ pulse 1 (tmpPulseWidth_ns=%f, minPulseWidth_ns=%f)!\n",
                                        tmpPulseWidth_ns, minPulseWidth_ns);
                                isContinue = true;
                            }
                            // Clamped because the end-of-fiber windows below start here and must
                            // stay in range.
                            if (eventEndDataIndex > dataIndexLimit) {
                                eventEndDataIndex = dataIndexLimit;
                            }
                            // look for the end of fiber after the pulse
                            lsa0_i = eventEndDataIndex;
                            // The window moves on while its attenuation coefficient is at least 1.
                            // tstVal is read before the move, so the window stops one step past
                            // the first position under 1, or at dataIndexLimit.
                            lsa1_i = Math.min(eventEndDataIndex + startIndex, dataIndexLimit);
                            LSALineParameters lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
                            float tstVal = (float) getLSAAttenuationCoefficient(lsa0_i, lsa1_i);
                            while (tstVal >= 1.0f) {
                                tstVal = (float) getLSAAttenuationCoefficient(lsa0_i, lsa1_i);
                                lsa0_i++;
                                if (++lsa1_i > dataIndexLimit) {
                                    break;
                                }
                            }
                            int endOFFiberTestIndexLimit = Math.min(lsa1_i, dataIndexLimit);
                            int endOfFiberLossCounter = 0;
                            // A single point at least et above the event's begin value is not
                            // enough; at least two are needed to mark end of fiber.
                            for (i = eventEndDataIndex; i <= endOFFiberTestIndexLimit; i++) {
                                if (dataPts.scaledData[i] - dataPts.scaledData[eventBeginDataIndex] >= et) {
                                    endOfFiberLossCounter++;
                                    MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                            && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "EOF#%d loss from %d to %d\n",
                                            endOfFiberLossCounter, eventBeginDataIndex, i);
                                }
                            }
                            if (endOfFiberLossCounter > 1) {
                                MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                        && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                        "[minRT = %f]: reflect END of fiber from %d to %d \n",
                                        minRT, eventBeginDataIndex, eventEndDataIndex);
                                isEndOfFiber = true;
                            }
                            // the rising edge must lie above its LSA line
                            lsa0_i = eventBeginDataIndex;
                            lsa1_i = minIndex + 1;
                            lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
                            LSALineParameters tpLineParameters = get2PLine(lsa0_i, lsa1_i);
                            // Both ends of the segment must lie above the LSA line, and the
                            // straight line through the two end points must stay strictly above it
                            // at every point before lsa1_i. A touch rejects the candidate. An
                            // end-of-fiber or already rejected candidate skips this test.
                            if (!isEndOfFiber && !isContinue) {
                                if (dataPts.scaledData[lsa0_i] - lsaLineParameters.getY(lsa0_i) > 0.0f
                                        && dataPts.scaledData[lsa1_i] - lsaLineParameters.getY(lsa1_i) > 0.0f) {
                                    for (i = lsa0_i; i < lsa1_i; i++) {
                                        if (tpLineParameters.getY(i) - lsaLineParameters.getY(i) <= 0.0f) {
                                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                                    "LSA and 2P lines were crossed %d\n", i);
                                            isContinue = true;
                                            break;
                                        }
                                    }
                                } else {
                                    isContinue = true;
                                }
                            }
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "[%d-%d]isContinue = %s\n",
                                    lsa0_i, lsa1_i, isContinue ? "yes" : "no");
                            // The peak must be the lowest value from maxIndex up to startIndex
                            // past the end. Before minIndex, unless at end of fiber, no value may
                            // sit above the value at maxIndex. Nor may a step drop more than
                            // maxDelta with the value two points on still lower, which would be a
                            // second rise.
                            for (i = maxIndex; i < Math.min(eventEndDataIndex + startIndex, dataIndexLimit); i++) {
                                if (dataPts.scaledData[extremumIndex] - dataPts.scaledData[i] > 0.0f) {
                                    isContinue = true;
                                    break;
                                }
                                if (i < minIndex && !isEndOfFiber) {
                                    if (dataPts.scaledData[i] - dataPts.scaledData[maxIndex] > 0.0f) {
                                        isContinue = true;
                                        break;
                                    }
                                    if (dataPts.scaledData[i] - dataPts.scaledData[i + 1] > maxDelta
                                            && dataPts.scaledData[i] - dataPts.scaledData[i + 2] > 0.0f) {
                                        isContinue = true;
                                        break;
                                    }
                                }
                            }
                        }
                        float reflectance = calcReflectance(eventBeginDataIndex, extremumIndex);
                        // NaN or infinite reflectance counts as 0. A reflectance of 0 or anything
                        // below minRT rejects the candidate unless it was marked end of fiber, so
                        // an end-of-fiber event can carry a reflectance of 0.
                        if (Float.isNaN(reflectance) || Float.isInfinite(reflectance)) {
                            reflectance = 0.0f;
                        }
                        if ((0.0f == reflectance || reflectance - minRT < 0.0f) && !isEndOfFiber) {
                            isContinue = true;
                        }
                        if (isContinue) {
                            // Always moves at least one point, so the loop ends; jumping to
                            // maxIndex skips a rise already examined.
                            dataIndex = Math.max(dataIndex + 1, maxIndex);
                            continue;
                        }
                        tmpRoughEventItem = new RoughKeyEventsItem();
                        tmpRoughEventItem.eventBeginDataIndex = eventBeginDataIndex;
                        tmpRoughEventItem.eventEndDataIndex = eventEndDataIndex;
                        tmpRoughEventItem.reflectance = reflectance;
                        tmpRoughEventItem.isEndOfFiber = isEndOfFiber;
                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex || isEndOfFiber,
                                "reflect %s event from %d to %d,",
                                isEndOfFiber ? "End Of Fiber" : " ",
                                tmpRoughEventItem.eventBeginDataIndex,
                                tmpRoughEventItem.eventEndDataIndex);
                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex || isEndOfFiber,
                                "maxIndex=%d, extremumIndex=%d, minIndex=%d\n",
                                maxIndex, extremumIndex, minIndex);
                        break;
                    }
                    // non reflective end of fiber test
                    boolean isContinue = false;
                    // Non-reflective end test, reached only when the candidate test above fails.
                    // The window is startIndex / 2 points, e.g. 4 for startIndex 8, clipped at the
                    // range's right bound.
                    int testIndex = Math.min(dataIndex + startIndex / 2, dataIndexLimit);
                    LSALineParameters lsaLineParameters = getLSALine(dataIndex, testIndex);
                    float testLoss = lsaLineParameters.getY(testIndex) - lsaLineParameters.getY(dataIndex);
                    MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                            && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "testLoss[%d-%d] = %f\n",
                            dataIndex, testIndex, testLoss);
                    int dI0 = dataIndex;
                    int dI1 = Math.min(dataIndex + 1, dataIndexLimit);
                    int dI2 = Math.min(dataIndex + 2, dataIndexLimit);
                    // A jump of at least et on both of the next two points marks end of fiber. It
                    // creates an event only if the step and loss test below also passes, and it
                    // then overrides the check that no point in the window falls below the start.
                    if (dataPts.scaledData[dI1] - dataPts.scaledData[dI0] >= et
                            && dataPts.scaledData[dI2] - dataPts.scaledData[dI0] >= et) {
                        isEndOfFiber = true;
                    }
                    if (dataPts.scaledData[dataIndex + 1] - dataPts.scaledData[dataIndex] > 0.03f && testLoss >= et) {
                        for (int i = dataIndex; i < testIndex; i++) {
                            if (dataPts.scaledData[dataIndex] - dataPts.scaledData[i] > 0.0f) {
                                isContinue = true;
                                break;
                            }
                        }
                        if (!isContinue || isEndOfFiber) {
                            isEndOfFiber = true;
                            tmpRoughEventItem = new RoughKeyEventsItem();
                            tmpRoughEventItem.eventBeginDataIndex = dataIndex;
                            tmpRoughEventItem.eventEndDataIndex = testIndex;
                            tmpRoughEventItem.reflectance = 0.0f;
                            tmpRoughEventItem.isEndOfFiber = isEndOfFiber;
                            MainClass.QDEBUG("non reflect END from %d to %d \n",
                                    tmpRoughEventItem.eventBeginDataIndex,
                                    tmpRoughEventItem.eventEndDataIndex);
                            break;
                        }
                    }
                    dataIndex++;
                }
            }
        }
        // dataIndex here is the candidate index, not the event begin. If it lies within startIndex
        // of the last recorded event's begin and the new event has reflectance 0, the previous
        // event is also marked end of fiber. For example, with startIndex 8, a previous begin of
        // 100 and a new index of 106, 6 <= 8 marks it. The new event is still returned.
        if (prevEvents.numberOfKeyEvents > 0 && tmpRoughEventItem != null) {
            boolean isEndOfFiberInPreviousEvent = false;
            if (dataIndex - prevEvents.events[prevEvents.numberOfKeyEvents - 1].eventBeginDataIndex <= startIndex
                    && 0.0f == tmpRoughEventItem.reflectance) {
                isEndOfFiberInPreviousEvent = true;
            }
            if (isEndOfFiberInPreviousEvent) {
                MainClass.QDEBUG("END OF FIBER OF IN PREVIOUS EVENT[%d-%d] FOUND\n",
                        prevEvents.events[prevEvents.numberOfKeyEvents - 1].eventBeginDataIndex,
                        prevEvents.events[prevEvents.numberOfKeyEvents - 1].eventEndDataIndex);
                prevEvents.events[prevEvents.numberOfKeyEvents - 1].isEndOfFiber = true;
            }
        }
        MainClass.QDEBUG("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n");
        MainClass.QDEBUG("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ someActionCounter = %d\n",
                someActionCounter);
        MainClass.QDEBUG("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n");
        return tmpRoughEventItem;
    }
}
