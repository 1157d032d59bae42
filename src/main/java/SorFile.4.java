public class SorFile {
    /**
     * Both stay -1 until recalcIndexAfterPulse finds the pulse end.
     */
    private int afterPulseIndex = -1;
    private int justPulseIndex = -1;
    private boolean isCursorsFixed = false;
    public GenParams genParams;
    public FxdParams fxdParams;
    public KeyEvents keyEvents;
    public DataPts dataPts;
    public OTDRCursor cursor[];
    public LSALineParameters lsaLine[];
    /**
     * Lower bound for the active cursor when it is moved without a switch.
     */
    public int positiveDistanceIndex;
    public int activeCursor;
    public boolean isKeyEventsPresent;
    /**
     * For a non-reference file, this and yOffset are taken from the reference file in
     * recalcXYSteps.
     */
    int indexOffset;
    int yOffset;
    private float xStep;
    private float yStep;
    private float pointWeight;
    private float exactMaxData;
    /**
     * This is true only when the second pass finds a second approach to the maximum level.
     */
    private boolean isEndOfFiberJustAfterPulse = false;

    /**
     * Straight line y = a*x + b. The default constructor gives the zero line.
     */
    public class LSALineParameters {
        private float private_a;
        private float private_b;

        public LSALineParameters(float a, float b) {
            private_a = a;
            private_b = b;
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
            private_a = a;
        }

        void setB(float b) {
            private_b = b;
        }

        float getY(long x) {
            return private_a * x + private_b;
        }
    }

    /**
     * This sets afterPulseIndex and justPulseIndex. Without scaled data they keep their previous
     * values, which are -1 until the first run.
     */
    private void recalcIndexAfterPulse() {
        if (null == dataPts.scaledData) {
            return;
        }

        int maxPulseIndex = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], 0.33f);
        int minPulseIndex = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], 100.f);
        MainClass.QDEBUG(false, "RIAP 1. minPulseIndex = %d, maxPulseIndex = %d\n", minPulseIndex, maxPulseIndex);
        // Enforces a window of at least 2 points and a range at least 3 points wider. For example,
        // min 1 and max 4 become 2 and 5.
        minPulseIndex = (2 > minPulseIndex) ? (2) : (minPulseIndex);
        maxPulseIndex = (minPulseIndex + 3 > maxPulseIndex) ? (minPulseIndex + 3) : (maxPulseIndex);

        int minPulseEndIndex = Math.max(0, getTimeIndex(0) + minPulseIndex);
        int maxPulseEndIndex = Math.max(0, getTimeIndex(0) + maxPulseIndex);
        int testEndIndex = maxPulseEndIndex;

        // The threshold is 0.2 times the distance to the last point, capped at 1.0 dB. A distance
        // of 3 gives 0.6 dB, and a distance of 10 or more gives 1.0 dB.
        float possibleDeltaDBForCrackDetermination = 0.2f * (float) recalcDistance(dataPts.numberOfDataPoints - 1);
        possibleDeltaDBForCrackDetermination = Math.min(possibleDeltaDBForCrackDetermination, 1.0f);

        MainClass.QDEBUG("possibleDeltaDBForCrackDetermination = %f dB\n", possibleDeltaDBForCrackDetermination);

        // If no point is within the threshold, testEndIndex stays at maxPulseEndIndex.
        for (int j = minPulseEndIndex; j <= maxPulseEndIndex; j++) {
            testEndIndex = j;
            if (Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleDeltaDBForCrackDetermination) {
                break;
            }
        }

        //-----------------------------------------------------
        MainClass.QDEBUG(false, "RIAP 2. minPulseEndIndex = %d, maxPulseEndIndex = %d, testEndIndex = %d\n",
                minPulseEndIndex, maxPulseEndIndex, testEndIndex);
        //-----------------------------------------------------
        boolean testIndexBecomesAdecvate = false;
        int rightExtremumIndex = minPulseEndIndex;
        float tmpV;
        int i = minPulseEndIndex;
        float rightExtremumData = dataPts.scaledData[rightExtremumIndex];

        // Move right until the attenuation first becomes plausible and then leaves the plausible range,
        // or until a second crack near the maximum level is found
        boolean isCrackStarted = false;
        int crackCount = 0;
        int firstCrackDataIndex = rightExtremumIndex;

        // The search never goes past 1/16 of the trace. For example, 16001 points give a limit of
        // 1000. If testEndIndex is already at the limit, the loop is skipped.
        int rightLimitIndex = Math.min((dataPts.numberOfDataPoints - 1) / 16, maxPulseEndIndex + 9 * maxPulseIndex - minPulseIndex);
        while (testEndIndex < rightLimitIndex) {
            if (Math.abs(dataPts.scaledData[testEndIndex] - exactMaxData) < possibleDeltaDBForCrackDetermination) {
                if (!isCrackStarted) {
                    if (crackCount == 0) {
                        firstCrackDataIndex = testEndIndex;
                    }
                    isCrackStarted = true;
                    crackCount++;
                    // On a second approach to the maximum level, the scan rewinds to the first
                    // approach and stops.
                    if (1 < crackCount) {
                        testEndIndex = firstCrackDataIndex;
                        break;
                    }
                }
            } else {
                if (isCrackStarted) {
                    isCrackStarted = false;
                }
            }

            // Ties move the extremum right, so the last of equal minima is kept.
            if (rightExtremumData - dataPts.scaledData[i] >= 0.0f) {
                rightExtremumIndex = i;
                rightExtremumData = dataPts.scaledData[rightExtremumIndex];
            }

            tmpV = (float) getLSAAttenuationCoefficient(testEndIndex, testEndIndex + minPulseIndex);
            // A coefficient of exactly 0 or 1 neither starts nor stops the adequate range.
            if (false == testIndexBecomesAdecvate) {
                if (tmpV > 0.0f && tmpV < 1.0f) {
                    testIndexBecomesAdecvate = true;
                }
            }
            if (testIndexBecomesAdecvate) {
                if (tmpV < 0.0f || tmpV > 1.0f) {
                    break;
                }
            }

            // advance both indices
            testEndIndex++;
            i++;
        }
        //-----------------------------------------------------
        MainClass.QDEBUG(false, "RIAP 3. testEndIndex(adecvate:)) = %d, rightExtremumIndex = %d\n", testEndIndex, rightExtremumIndex);
        //-----------------------------------------------------

        float maxAttCoeff = 0.0f;
        int maxAttCoeffIndex = rightExtremumIndex;
        isCrackStarted = false;
        crackCount = 0;
        firstCrackDataIndex = rightExtremumIndex;

        // If rightExtremumIndex is not below testEndIndex, the loop does not run. Both result
        // indices then equal rightExtremumIndex.
        for (i = rightExtremumIndex; i < testEndIndex; i++) {
            if ((float) getLSAAttenuationCoefficient(minPulseEndIndex, i) > maxAttCoeff) {
                maxAttCoeff = (float) getLSAAttenuationCoefficient(minPulseEndIndex, i);
                maxAttCoeffIndex = i;
            }

            // 1.0 is the attenuation above which the point is skipped
            if (!(getLSAAttenuationCoefficient(i, Math.min(i + minPulseIndex, testEndIndex)) > 1.0)) {
                isEndOfFiberJustAfterPulse = false;
                if (Math.abs(dataPts.scaledData[i] - exactMaxData) < possibleDeltaDBForCrackDetermination) {
                    if (!isCrackStarted) {
                        if (crackCount == 0) {
                            firstCrackDataIndex = i;
                        }
                        isCrackStarted = true;
                        crackCount++;
                        if (1 < crackCount) {
                            i = firstCrackDataIndex;
                            maxAttCoeffIndex = i;
                            isEndOfFiberJustAfterPulse = true;
                            break;
                        }
                    }
                } else {
                    if (isCrackStarted) {
                        isCrackStarted = false;
                    }
                }

                LSALineParameters lsaLine = getLSALine(i, testEndIndex);

                // The difference is signed, so a fitted line below the data always passes. The
                // scan stops once the line is less than 0.4 dB above the data at both ends.
                if ((lsaLine.getY(i) - dataPts.scaledData[i]) < 0.4f
                        && (lsaLine.getY(testEndIndex) - dataPts.scaledData[testEndIndex]) < 0.4f) {
                    break;
                }
            }
        }
        // Without a break, i ends equal to testEndIndex.
        afterPulseIndex = i;

        justPulseIndex = maxAttCoeffIndex;
    }

    public int getTimeIndex(int psec100time) {
        int index = 0;

        // subtract time of first point on screen
        psec100time -= getFirstPointTime();
        double sectime = psec100time * 100.0 * 1.0e-11; // from 100-ps units to seconds

        double time = 0.0;
        double pointWeight;

        if (1 == fxdParams.totalNumberOfPulseWidthsUsed) {
            // A time before the first point gives a negative index here. Only the upper end is
            // clamped. For example, a spacing of 50000 and a time of 500 give index 100.
            index = (int) Math.round(10000.0 * psec100time / fxdParams.dataSpacing[0]);
            if (index > (dataPts.numberOfDataPoints - 1)) {
                index = dataPts.numberOfDataPoints - 1;
            }
        } else {
            for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
                // Each segment adds its point count minus one. Once the running time passes the
                // target, the excess time is converted back into points and subtracted.
                time += (fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1) * (9.999999717180685e-10 * fxdParams.dataSpacing[i] / 10000.0);
                index += (fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1);

                if (time >= sectime) {
                    pointWeight = 299792.46875 * (9.999999717180685e-10 * fxdParams.dataSpacing[i] / 10000.0) / (fxdParams.groupIndex * 9.999999747378752E-5);
                    double overtime = time - sectime;
                    int overindex = (int) Math.round(299792.46875 * overtime / (fxdParams.groupIndex * 9.999999747378752E-5) / pointWeight);
                    index -= overindex;
                    break;
                }
            }

            if (index > (dataPts.numberOfDataPoints - 1)) {
                index = dataPts.numberOfDataPoints - 1;
            }
        }
        return index;
    }

    // returns time in 100 ps units
    public float getIndexTime(int index) {
        float psec100time;

        psec100time = getFirstPointTime();

        int tmp_index = 0;
        for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            tmp_index += fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1;
            psec100time += (fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1) * (fxdParams.dataSpacing[i] / 10000.0f);

            if (tmp_index >= index) {
                int overindex = tmp_index - index;
                float overtime = overindex * (fxdParams.dataSpacing[i] / 10000.0f);
                psec100time -= overtime; // step back by the points beyond index
                break;
            }
        }

        return psec100time;
    }

    // measured in 100 ps
    int getFirstPointTime() {
        int psec100time;

        // A non-zero acquisitionOffsetDistance is converted to time through the group index,
        // otherwise acquisitionOffset is used as is
        if (0 != fxdParams.acquisitionOffsetDistance) {
            double distance = fxdParams.acquisitionOffsetDistance / 10.0;
            distance *= fxdParams.distanceMultiplier;
            // time in 100 ps units
            psec100time = (int) Math.round(distance * (1e-5 * fxdParams.groupIndex) / 2.9979246874999998e-05);
        } else {
            psec100time = fxdParams.acquisitionOffset;
        }

        return psec100time;
    }

    /**
     * At least one cursor must be shown, otherwise this loop never ends. If only the active cursor
     * is shown, it stays active.
     */
    public void changeActiveCursor() {
        // select the next shown cursor after the active one, wrapping around
        int i = activeCursor + 1;
        while (true) {
            if (i > cursor.length - 1) {
                i = 0;
                continue;
            }
            if (cursor[i].isShown()) {
                activeCursor = i;
                return;
            }
            i++;
        }
    }

    public void setCursorsFixed(boolean to) {
        isCursorsFixed = to;
    }

    public boolean isCursorsFixed() {
        return isCursorsFixed;
    }

    /**
     * All five cursors shift by the same delta, so the cursor array needs at least five entries.
     * Only the bounding cursor in the direction of motion is range-checked. It is cursor 2 or 3 in
     * LSA mode, and 0 or 1 otherwise.
     */
    private void setFixedCursorsAccordingToActive(int dataIndexForActiveCursor, MainClass.MeasureMode mm) {
        int oldDataIndexForActiveCursor = cursor[activeCursor].getDataIndex();
        int deltaIndex = dataIndexForActiveCursor - oldDataIndexForActiveCursor;
        int boundingCursor;

        if (deltaIndex < 0) {
            if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == mm) {
                boundingCursor = 2;
            } else {
                boundingCursor = 0;
            }
        } else {
            if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == mm) {
                boundingCursor = 3;
            } else {
                boundingCursor = 1;
            }
        }

        if (cursor[boundingCursor].getDataIndex() + deltaIndex > dataPts.numberOfDataPoints - 1) {
            deltaIndex = dataPts.numberOfDataPoints - 1 - cursor[boundingCursor].getDataIndex();
        }

        if (cursor[boundingCursor].getDataIndex() + deltaIndex < 0) {
            // The lower limit leaves the bounding cursor at index 1. For example, a cursor at 10
            // with delta -15 gets delta -9.
            deltaIndex = -(cursor[boundingCursor].getDataIndex() - 1);
        }

        for (int i = 0; i < 5; i++) {
            cursor[i].setDataIndex(cursor[i].getDataIndex() + deltaIndex);
        }
    }

    public void setActiveCursorWithRangeControl(int dataIndex, MainClass.MeasureMode mm) {
        if (isCursorsFixed) {
            setFixedCursorsAccordingToActive(dataIndex, mm);
            return;
        }

        int oldActiveCursor = activeCursor;

        // Outside the LSA mode only cursors 0 and 1 are ordered, with 0 kept below 1.
        if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS != mm) {
            if (1 == activeCursor) {
                if ((cursor[1].getDataIndex() - cursor[0].getDataIndex() == 1) && (dataIndex <= cursor[0].getDataIndex())) {
                    activeCursor = 0;
                } else {
                    dataIndex = Math.max(dataIndex, cursor[0].getDataIndex() + 1);
                }
            } else if (activeCursor == 0) {
                if ((cursor[1].getDataIndex() - cursor[0].getDataIndex() == 1) && (dataIndex >= cursor[1].getDataIndex())) {
                    activeCursor = 1;
                } else {
                    dataIndex = Math.min(dataIndex, cursor[1].getDataIndex() - 1);
                }
            }
        } else {
            // In this mode the cursors are kept in the order 2 < 0 < 4 < 1 < 3. Each case clamps
            // the target between its neighbours. When the target reaches a neighbour one step
            // away, the active cursor switches to that neighbour and nothing moves.
            switch (activeCursor) {
                case 0:
                    if ((cursor[4].getDataIndex() - cursor[0].getDataIndex()) == 1 && (dataIndex >= cursor[4].getDataIndex())) {
                        activeCursor = 4;
                    } else if ((cursor[0].getDataIndex() - cursor[2].getDataIndex()) == 1 && (dataIndex <= cursor[2].getDataIndex())) {
                        activeCursor = 2;
                    } else {
                        dataIndex = Math.min(dataIndex, cursor[4].getDataIndex() - 1);
                        dataIndex = Math.max(dataIndex, cursor[2].getDataIndex() + 1);
                    }

                    int tmpDataIndex = Math.min(cursor[4].getDataIndex() - 1, cursor[0].getDataIndex());
                    tmpDataIndex = Math.max(cursor[2].getDataIndex() + 1, tmpDataIndex);
                    cursor[0].setDataIndex(tmpDataIndex);

                    break;
                case 1:
                    if ((cursor[3].getDataIndex() - cursor[1].getDataIndex()) == 1 && (dataIndex >= cursor[3].getDataIndex())) {
                        activeCursor = 3;
                    } else if ((cursor[1].getDataIndex() - cursor[4].getDataIndex()) == 1 && (dataIndex <= cursor[4].getDataIndex())) {
                        activeCursor = 4;
                    } else {
                        dataIndex = Math.min(dataIndex, cursor[3].getDataIndex() - 1);
                        dataIndex = Math.max(dataIndex, cursor[4].getDataIndex() + 1);
                    }

                    int tmpDataIndex1 = Math.min(cursor[3].getDataIndex() - 1, cursor[1].getDataIndex());
                    tmpDataIndex1 = Math.max(cursor[4].getDataIndex() + 1, tmpDataIndex1);
                    cursor[1].setDataIndex(tmpDataIndex1);

                    break;
                case 2:
                    if (cursor[0].getDataIndex() - cursor[2].getDataIndex() == 1 && (dataIndex >= cursor[0].getDataIndex())) {
                        activeCursor = 0;
                    } else {
                        dataIndex = Math.min(dataIndex, cursor[0].getDataIndex() - 1);
                    }

                    // This always resolves to one below cursor 0, whatever the target, and cursor
                    // 2 is written here and not only at the end.
                    int tmpDataIndex2 = Math.min(cursor[0].getDataIndex() - 1, cursor[0].getDataIndex());
                    cursor[2].setDataIndex(tmpDataIndex2);

                    break;
                case 3:
                    if ((cursor[3].getDataIndex() - cursor[1].getDataIndex()) == 1 && (dataIndex <= cursor[1].getDataIndex())) {
                        activeCursor = 1;
                    } else {
                        dataIndex = Math.max(dataIndex, cursor[1].getDataIndex() + 1);
                    }

                    int tmpDataIndex3 = Math.max(cursor[1].getDataIndex() + 1, cursor[3].getDataIndex());
                    cursor[3].setDataIndex(tmpDataIndex3);

                    break;
                case 4:
                    if (cursor[4].getDataIndex() - cursor[0].getDataIndex() == 1 && (dataIndex <= cursor[0].getDataIndex())) {
                        activeCursor = 0;
                    } else if ((cursor[1].getDataIndex() - cursor[4].getDataIndex()) == 1 && (dataIndex >= cursor[1].getDataIndex())) {
                        activeCursor = 1;
                    } else {
                        dataIndex = Math.min(dataIndex, cursor[1].getDataIndex() - 1);
                        dataIndex = Math.max(dataIndex, cursor[0].getDataIndex() + 1);
                    }

                    int tmpDataIndex4 = Math.min(cursor[1].getDataIndex() - 1, cursor[4].getDataIndex());
                    tmpDataIndex4 = Math.max(cursor[0].getDataIndex() + 1, tmpDataIndex4);
                    cursor[4].setDataIndex(tmpDataIndex4);

                    break;
                default:
                    break;
            }
        }

        // A switch of active cursor leaves every position unchanged. The range clamp below runs
        // after the neighbour limits, so it wins over them.
        if (oldActiveCursor == activeCursor) {
            if (dataIndex < positiveDistanceIndex) {
                dataIndex = positiveDistanceIndex;
            }

            if (dataIndex > dataPts.numberOfDataPoints - 1) {
                dataIndex = dataPts.numberOfDataPoints - 1;
            }

            cursor[activeCursor].setDataIndex(dataIndex);
        }
    }

    /**
     * This is a relative move under the same limits as an absolute one.
     */
    public void moveActiveCursor(int offset, MainClass.MeasureMode mm) {
        int dataIndex = cursor[activeCursor].getDataIndex();
        dataIndex += offset;
        setActiveCursorWithRangeControl(dataIndex, mm);
    }

    public void recalcXYSteps(MainClass mainClass, float width, float height, SorFile referenceSorFile) {
        if (null == dataPts.scaledData) {
            return;
        }

        if (null == mainClass) {
            // height - 1 puts the full data range on the last pixel row. For example, a height of
            // 401 and a 40 dB range give 10 px per dB. pointWeight is data points per pixel.
            yStep = (height - 1) / Math.abs(dataPts.maxData - dataPts.minData);
            xStep = width / dataPts.numberOfDataPoints;
            pointWeight = 1 / xStep;
        } else {
            if (this == referenceSorFile) {
                yStep = (height - 1) / Math.abs(dataPts.maxData - dataPts.minData);
                xStep = width / dataPts.numberOfDataPoints;
                // apply the current scale
                yStep *= Float.valueOf(mainClass.yScale);
                xStep *= Float.valueOf(mainClass.xScale);
                pointWeight = 1 / xStep;
            } else {
                // take offsets and steps from the reference file
                indexOffset = getTimeIndex(Math.round(referenceSorFile.getIndexTime(referenceSorFile.indexOffset)));
                yOffset = referenceSorFile.yOffset;

                yStep = referenceSorFile.yStep;
                xStep = referenceSorFile.xStep * fxdParams.dataSpacing[0] / referenceSorFile.fxdParams.dataSpacing[0];
                pointWeight = 1 / xStep;
            }
        }
    }

    public float calcORL(int index0, int index1) {
        float retORL = 0.0f;
        if (null == dataPts.scaledData) {
            return retORL;
        }

        // attenuation coefficients by nominal wavelength, with defaults for other wavelengths
        float alpha_dB;
        float alpha_p;
        if (1310 == genParams.nominalWaveLength) {
            alpha_dB = 0.33f;
            alpha_p = 0.063f;
        } else if (1550 == genParams.nominalWaveLength) {
            alpha_dB = 0.195f;
            alpha_p = 0.032f;
        } else {
            alpha_dB = 0.25f;
            alpha_p = 0.065f;
        }

        // index0 always holds the smaller index
        if (index1 < index0) {
            int tmpIndex = index0;
            index0 = index1;
            index1 = tmpIndex;
        }

        // sum over the events inside the selected interval:
        // sum(Ri * exp(-2 * ci * Li))
        // where ci falls back to alpha_dB when the event has no lead-in attenuation coefficient
        float reflTerm = 0.0f;
        float ct, eventRefl, eventL;
        int eventIndex;

        // Only events with positive reflectance add to the sum. The attenuation coefficient and
        // reflectance are stored in thousandths.
        if (isKeyEventsPresent) {
            for (int i = 0; i < keyEvents.numberOfKeyEvents; i++) {
                eventIndex = getTimeIndex(keyEvents.events[i].eventPropagationTime);

                // events on the interval bounds are counted too
                if (eventIndex >= index0 && eventIndex <= index1) {
                    if (0 != keyEvents.events[i].attenuationCoefficientLeadInFiber) {
                        ct = keyEvents.events[i].attenuationCoefficientLeadInFiber / 1000.0f;
                    } else {
                        ct = alpha_dB;
                    }

                    eventRefl = keyEvents.events[i].eventReflectance / 1000.0f;

                    if (eventRefl > 0) {
                        // distance to each event is computed separately
                        eventL = (float) recalcDistance(index0, eventIndex);

                        reflTerm += Math.pow(10, (eventRefl / 10.0f)) * Math.exp(-2 * ct * eventL);
                    }
                }
            }
        }

        // backscatter term
        float q = -(fxdParams.backscatterCoefficient / 10.0f) + 10 * (float) Math.log10((float) fxdParams.pulseWidthsUsed[0]);
        float Q = (float) Math.pow(10, q / 10.0f);
        float c = 299792.47f;
        float n = fxdParams.groupIndex / 100000.0f;
        float t = fxdParams.pulseWidthsUsed[0] / (1e9f);
        float v = c / n;
        float S1 = Q / alpha_p / v / (t / 2.0f);

        float L = (float) recalcDistance(index0, index1);
        // When L is 0 the backscatter term is 0, and only event reflections remain.
        float logarifm_arg = S1 * (1.0f - (float) Math.exp(-2.0f * alpha_dB * L)) / 2.0f;

        retORL = -10.0f * (float) Math.log10(logarifm_arg + reflTerm);
        // Negative results are reported as 0.
        if (retORL < 0) {
            retORL = 0;
        }

        return retORL;
    }

    public float calcReflectance(float attenuationBetweenCursors) {
        float retReflectance = 0.0f;
        float q = fxdParams.backscatterCoefficient / 10.0f
                + 10 * (float) Math.log10(1.0f / (float) fxdParams.pulseWidthsUsed[0]);

        // The log argument is positive only for a negative value. Zero gives negative infinity and
        // a positive value gives NaN. For example, -5 gives 10^1 - 1 = 9, which is 9.54 dB, and
        // the result is 9.54 - q.
        retReflectance = -q + 10 * (float) Math.log10((float) Math.pow(10, (0.2f) * (-attenuationBetweenCursors)) - 1.0f);

        return retReflectance;
    }

    public float calcReflectance(int index0, int index1) {
        float retReflectance = 0.0f;

        if (null == dataPts.scaledData) {
            return retReflectance;
        }

        // index0 always holds the smaller index
        if (index1 < index0) {
            int tmpIndex = index0;
            index0 = index1;
            index1 = tmpIndex;
        }

        float attenuationBetweenCursors = dataPts.scaledData[index1] - dataPts.scaledData[index0];

        retReflectance = calcReflectance(attenuationBetweenCursors);

        return retReflectance;
    }

    public void doDerivative() {
        // The sentinels are reset before the null check, so they are reset even when there is no
        // data.
        dataPts.maxData = -2147.3853f;
        dataPts.minData = 2147.3853f;
        if (null == dataPts.scaledData) {
            return;
        }

        // The difference is done in place in ascending order, which works because element i+1 has
        // not been overwritten yet. The last element keeps its old value, and the last difference
        // is left out of min/max. For example, [1,3,6,10] becomes [2,3,4,10] with min 2 and max 3.
        for (int i = 0; i < dataPts.numberOfDataPoints - 1; i++) {
            dataPts.scaledData[i] = dataPts.scaledData[i + 1] - dataPts.scaledData[i];

            if (i < dataPts.numberOfDataPoints - 2) {
                dataPts.maxData = Math.max(dataPts.maxData, dataPts.scaledData[i]);
                dataPts.minData = Math.min(dataPts.minData, dataPts.scaledData[i]);
            }
        }
    }
}
