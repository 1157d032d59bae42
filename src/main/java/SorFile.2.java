public class SorFile {

    public Map map;
    public GenParams genParams;
    public SupParams supParams;
    public FxdParams fxdParams;
    public KeyEvents keyEvents;
    public LnkParams lnkParams;

    public DataPts dataPts;
    public SVPReferenceParams svpReferenceParams;

    public OTDRCursor[] cursor;
    public LSALineParameters[] lsaLine;
    public int positiveDistanceIndex; //dataPts.data index of 0 distance

    public boolean isKeyEventsPresent = false;
    public boolean isLnkParamsPresent = false;
    public boolean isDataPtsPresent = false;
    public boolean isSVPReferenceParamsPresent = false;

    private byte[] tmpBuffer;// temporary buffer of bytes
    private byte[] sorFileBuffer; // sorFile loaded to this buffer
    private int bufferOffset; // offset in sorFileBuffer
    private float exactMaxData; // maximum of scaled data before rounding to the 5 dB grid

    /**
     * Writes the characters followed by a NUL byte, mirroring extractString. No bounds check is
     * done, so tmpBuffer must have room.
     */
    private void packValue(String str) {
        int i;

        for (i = 0; i < str.length(); i++) {
            tmpBuffer[bufferOffset] = str.getBytes()[i];
            bufferOffset++;
        }
        tmpBuffer[bufferOffset] = 0;
        bufferOffset++;
    }

    private void packValue(byte[] bytes) {
        int i;
        for (i = 0; i < bytes.length; i++) {
            tmpBuffer[bufferOffset] = bytes[i];
            bufferOffset++;
        }
    }

    private void packValue(byte value) {
        tmpBuffer[bufferOffset] = value;
        bufferOffset++;
    }

    /**
     * Only the low 32 bits are written, little-endian, matching extractUnsignedLong.
     */
    private void packValue(long value) {
        tmpBuffer[bufferOffset] = (byte) (value & 0xff);
        tmpBuffer[bufferOffset + 1] = (byte) ((value >> 8) & 0xff);
        tmpBuffer[bufferOffset + 2] = (byte) ((value >> 16) & 0xff);
        tmpBuffer[bufferOffset + 3] = (byte) ((value >> 24) & 0xff);
        bufferOffset += 4;
    }

    private void packValue(int value) {
        tmpBuffer[bufferOffset] = (byte) (value & 0xff);
        tmpBuffer[bufferOffset + 1] = (byte) ((value >> 8) & 0xff);
        tmpBuffer[bufferOffset + 2] = (byte) ((value >> 16) & 0xff);
        tmpBuffer[bufferOffset + 3] = (byte) ((value >> 24) & 0xff);
        bufferOffset += 4;
    }

    private void packValue(short value) {
        tmpBuffer[bufferOffset] = (byte) (value & 0xff);
        tmpBuffer[bufferOffset + 1] = (byte) ((value >> 8) & 0xff);
        bufferOffset += 2;
    }

    private void packUnsignedShort(int value) {
        tmpBuffer[bufferOffset] = (byte) (value & 0xff);
        tmpBuffer[bufferOffset + 1] = (byte) ((value >> 8) & 0xff);
        bufferOffset += 2;
    }

    private void startExtraction() {
        bufferOffset = 0;
    }

    private int remainingBytes() {
        // Clamped because the offset can move past the buffer end.
        return Math.max(0, sorFileBuffer.length - bufferOffset);
    }

    private String extractString() {
        byte[] bytes;
        int nBytes, index;
        nBytes = 0;
        index = bufferOffset;
        if (index < sorFileBuffer.length) {
            do {
                if (sorFileBuffer[index] == 0) {
                    break;
                } else {
                    nBytes++;
                    index++;
                }
            } while (index < sorFileBuffer.length);
        }

        // Reads up to the NUL byte, and the increment then skips the terminator. Without a
        // terminator the offset ends one past the buffer end, and later reads return zeros or
        // empty strings.
        bytes = extractByteArray(nBytes);
        bufferOffset++;
        String ret1 = new String(bytes);
        return ret1;
    }

    private byte[] extractByteArray(int size) {
        int i, j;

        byte[] ret = new byte[size];
        j = 0;
        for (i = bufferOffset; i < (bufferOffset + size) && i < sorFileBuffer.length; i++) {
            ret[j] = sorFileBuffer[i];
            j++;
        }
        // Advances by the full size even when the buffer ends early. The missing tail of the array
        // stays zero.
        bufferOffset += size;
        return ret;
    }

    private byte extractByte() {
        int retByte;
        retByte = 0;
        if (bufferOffset < sorFileBuffer.length) {
            retByte = sorFileBuffer[bufferOffset];
            bufferOffset++;
        }
        return (byte) retByte;
    }

    private long extractUnsignedLong() {
        long ret = 0;
        if ((bufferOffset + 3) < sorFileBuffer.length) {
            // All four bytes are masked, so the result ranges from 0 to 4294967295.
            ret = 0xff & sorFileBuffer[bufferOffset + 3];
            ret <<= 8;
            ret |= 0xff & sorFileBuffer[bufferOffset + 2];
            ret <<= 8;
            ret |= 0xff & sorFileBuffer[bufferOffset + 1];
            ret <<= 8;
            ret |= 0xff & sorFileBuffer[bufferOffset];

            bufferOffset += 4;
        }
        return ret;
    }

    private int extractLong() {
        int retInt;
        retInt = 0;
        if ((bufferOffset + 3) < sorFileBuffer.length) {
            // The top byte is not masked, so its sign carries into the result: a signed 32-bit
            // little-endian value. With fewer than four bytes left it returns 0 and the offset
            // does not move; the other multi-byte readers behave the same way.
            retInt = sorFileBuffer[bufferOffset + 3];
            retInt <<= 8;
            retInt |= 0xff & sorFileBuffer[bufferOffset + 2];
            retInt <<= 8;
            retInt |= 0xff & sorFileBuffer[bufferOffset + 1];
            retInt <<= 8;
            retInt |= 0xff & sorFileBuffer[bufferOffset];

            bufferOffset += 4;
        }
        return retInt;
    }

    private short extractShort() {
        short retShort;
        retShort = 0;
        if ((bufferOffset + 1) < sorFileBuffer.length) {
            retShort = sorFileBuffer[bufferOffset + 1];
            retShort <<= 8;
            retShort |= 0xff & sorFileBuffer[bufferOffset];
            bufferOffset += 2;
        }
        return retShort;
    }

    private int extractUnsignedShort() {
        int retInt;
        retInt = 0;
        if ((bufferOffset + 1) < sorFileBuffer.length) {
            retInt = 0xff & sorFileBuffer[bufferOffset + 1];
            retInt <<= 8;
            retInt |= 0xff & sorFileBuffer[bufferOffset];
            bufferOffset += 2;
        }
        return retInt;
    }

    private boolean extractMapBlock() {
        MapItem mapItem;
        boolean ret;
        int blockNumber;

        ret = true;
        // The map block is always read from offset 0, so it must be the first block of the file.
        startExtraction();
        map.blockID = extractString();
        if (map.blockID.toUpperCase().compareToIgnoreCase("MAP") != 0) {
            ret = false;
            return ret;
        }
        map.revisionNo = extractUnsignedShort();

        map.size = extractLong();
        map.numberOfBlocks = extractShort();
        if (map.numberOfBlocks < 1) {
            ret = false;
            return ret;
        }

        if (map.mapItems != null) {
            map.mapItems = null;
        }

        // The block count includes the map block itself, so 5 blocks give 4 items. Counts below 1
        // were rejected above, so the size is never negative.
        map.mapItems = new MapItem[map.numberOfBlocks - 1];
        if (map.mapItems == null) {
            MainClass.QDEBUG("Bertram - you are wrong!!!\n");
        }

        //reset all flags
        isKeyEventsPresent = false;
        isLnkParamsPresent = false;
        isDataPtsPresent = false;
        isSVPReferenceParamsPresent = false;

        // Flags are set only on exact, case-sensitive id matches. They were cleared just before,
        // so a reused object reflects only this map.
        for (blockNumber = 0; blockNumber < (map.numberOfBlocks - 1); blockNumber++) {
            mapItem = new MapItem();
            mapItem.id = extractString();
            mapItem.revisionNo = extractUnsignedShort();
            mapItem.size = extractLong();

            map.mapItems[blockNumber] = mapItem;

            if (map.mapItems[blockNumber].id.compareTo("KeyEvents") == 0) {
                isKeyEventsPresent = true;
            }

            if (map.mapItems[blockNumber].id.compareTo("LnkParams") == 0) {
                isLnkParamsPresent = true;
            }

            if (map.mapItems[blockNumber].id.compareTo("DataPts") == 0) {
                isDataPtsPresent = true;
            }

            if (map.mapItems[blockNumber].id.compareTo("SVPReferenceParams") == 0) {
                isSVPReferenceParamsPresent = true;
            }

        }
        return ret;

    }

    private void extractGenParamsBlock() {

        genParams.blockID = extractString();
        genParams.languageCode = extractByteArray(2);
        genParams.cableID = extractString();
        genParams.fiberID = extractString();
        genParams.fiberType = extractShort();
        genParams.nominalWaveLength = extractShort();
        genParams.originatingLocation = extractString();
        genParams.terminatingLocation = extractString();
        genParams.cableCode = extractString();

        genParams.currentDataFlag = extractByteArray(2);
        genParams.userOffset = extractLong();
        genParams.userOffsetDistance = extractLong();
        genParams.operatorCode = extractString();
        genParams.comment = extractString();

    }

    private void extractSupParamsBlock() {

        supParams.blockID = extractString();
        supParams.supplierName = extractString();
        supParams.otdrMainFrameID = extractString();
        supParams.otdrMainFrameSN = extractString();
        supParams.opticalModuleID = extractString();
        supParams.opticalModuleSN = extractString();
        supParams.softwareRevision = extractString();
        supParams.other = extractString();
    }

    private void extractFxdParamsBlock() {
        int i;

        fxdParams.blockID = extractString();
        fxdParams.dateTimeStamp = extractUnsignedLong();
        fxdParams.unitsOfDistance = extractByteArray(2);
        // The multiplier converts distances to kilometres: 0.001 for metres, 0.0003048 for feet,
        // 0.3048 for "kf" (1000 feet) and 1.609344 for miles. Any other code is treated as
        // kilometres.
        if (fxdParams.unitsOfDistance[0] == 'k' && fxdParams.unitsOfDistance[1] == 'm') {
            fxdParams.distanceMultiplier = 1.0f;
        } else if (fxdParams.unitsOfDistance[0] == 'm' && fxdParams.unitsOfDistance[1] == 't') {
            fxdParams.distanceMultiplier = .001f;
        } else if (fxdParams.unitsOfDistance[0] == 'f' && fxdParams.unitsOfDistance[1] == 't') {
            fxdParams.distanceMultiplier = .0003048f;
        } else if (fxdParams.unitsOfDistance[0] == 'k' && fxdParams.unitsOfDistance[1] == 'f') {
            fxdParams.distanceMultiplier = .3048f;
        } else if (fxdParams.unitsOfDistance[0] == 'm' && fxdParams.unitsOfDistance[1] == 'i') {
            fxdParams.distanceMultiplier = 1.609344f;
        } else {
            fxdParams.distanceMultiplier = 1.0f;
        }
        fxdParams.actualWaveLength = extractShort();
        fxdParams.acquisitionOffset = extractLong();
        fxdParams.acquisitionOffsetDistance = extractLong();
        fxdParams.totalNumberOfPulseWidthsUsed = extractShort();
        // A negative count becomes 0 so the array sizes and loops below stay valid.
        if (fxdParams.totalNumberOfPulseWidthsUsed < 0) {
            fxdParams.totalNumberOfPulseWidthsUsed = 0;
        }
        fxdParams.createFxdParamsItems(fxdParams.totalNumberOfPulseWidthsUsed);
        // All pulse widths are read first, then all spacings, then all point counts; the order of
        // these loops must match the byte order.
        for (i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            fxdParams.pulseWidthsUsed[i] = extractShort();
        }
        for (i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            fxdParams.dataSpacing[i] = extractLong();
        }
        for (i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            fxdParams.numberOfDataPointsForEachPulseWidth[i] = extractLong();
        }
        fxdParams.groupIndex = extractLong();
        fxdParams.backscatterCoefficient = extractShort();
        fxdParams.numberOfAverages = extractLong();
        fxdParams.averagingTime = extractUnsignedShort();
        fxdParams.acquisitionRange = extractLong();
        fxdParams.acquisitionRangeDistance = extractLong();
        fxdParams.frontPannelOffset = extractLong();
        fxdParams.noiseFloorLevel = extractUnsignedShort();
        fxdParams.noiseFloorScaleFactor = extractShort();
        fxdParams.powerOffsetFirstPoint = extractUnsignedShort();
        fxdParams.lossThreshold = extractUnsignedShort();
        fxdParams.reflectanceThreshold = extractUnsignedShort();
        fxdParams.endOfFiberThreshold = extractUnsignedShort();
        fxdParams.traceType = extractByteArray(2);
        for (i = 0; i < 4; i++) {
            fxdParams.windowCoordinates[i] = extractLong();
        }

    }

    private void extractKeyEventsBlock() {
        KeyEventsItem keyEventItem;
        int eventIndex;
        int i;

        keyEvents.blockID = extractString();
        keyEvents.numberOfKeyEvents = extractShort();
        if (keyEvents.numberOfKeyEvents < 0) {
            keyEvents.numberOfKeyEvents = 0;
        }
        keyEvents.createKeyEventsItems(keyEvents.numberOfKeyEvents);
        for (eventIndex = 0; eventIndex < keyEvents.numberOfKeyEvents; eventIndex++) {
            keyEventItem = new KeyEventsItem();
            keyEventItem.eventNumber = extractShort();
            keyEventItem.eventPropagationTime = extractLong();
            keyEventItem.attenuationCoefficientLeadInFiber = extractShort();
            keyEventItem.eventLoss = extractShort();
            keyEventItem.eventReflectance = extractLong();
            keyEventItem.eventCode = extractByteArray(6);
            keyEventItem.lossMeasurmentTechnique = extractByteArray(2);
            for (i = 0; i < 5; i++) {
                keyEventItem.markerLocations[i] = extractLong();
            }
            keyEventItem.comment = extractString();
            keyEvents.events[eventIndex] = keyEventItem;
        }

        keyEvents.endToEndLoss = extractLong();
        keyEvents.endToEndMarkerPosition[0] = extractLong();
        keyEvents.endToEndMarkerPosition[1] = extractLong();
        keyEvents.opticalReturnLoss = extractUnsignedShort();
        keyEvents.opticalReturnLossMarkerPosition[0] = extractLong();
        keyEvents.opticalReturnLossMarkerPosition[1] = extractLong();
    }

    private void extractLnkParamsBlock() {
        Landmark landmark;
        int landmarkIndex;

        lnkParams.blockID = extractString();
        lnkParams.totalNumberOfLandmarks = extractShort();
        if (lnkParams.totalNumberOfLandmarks < 0) {
            lnkParams.totalNumberOfLandmarks = 0;
        }
        lnkParams.createLnkParamsItem(lnkParams.totalNumberOfLandmarks);
        for (landmarkIndex = 0; landmarkIndex < lnkParams.totalNumberOfLandmarks; landmarkIndex++) {
            landmark = new Landmark();
            landmark.landmarkNumber = extractShort();
            landmark.landmarkCode = extractByteArray(2);
            landmark.landmarkLocation = extractLong();
            landmark.relatedEventNumber = extractShort();
            landmark.gpsInformation[0] = extractLong();
            landmark.gpsInformation[1] = extractLong();
            landmark.fiberCorrectionFactorLeadInFiber = extractShort();
            landmark.sheathMarkerEnteringLandmark = extractLong();
            landmark.sheathMarkerLeavingLandmark = extractLong();
            landmark.unitsOfSheathMarkerLeavingLandmark = extractByteArray(2);
            landmark.modeFieldDiameterLeavingLandmark = extractShort();
            landmark.comment = extractString();
            lnkParams.landmarks[landmarkIndex] = landmark;
        }

    }

    private void extractDataPtsBlock() {
        int dataIndex;
        int i, j;
        float tmp;

        dataPts.blockID = extractString();
        dataPts.numberOfDataPoints = extractLong();
        dataPts.totalNumberScaleFactorsUsed = extractShort();
        if (dataPts.totalNumberScaleFactorsUsed < 0) {
            dataPts.totalNumberScaleFactorsUsed = 0;
        }
        // each data point occupies two bytes of the remaining buffer
        dataPts.numberOfDataPoints = Math.max(0, Math.min(dataPts.numberOfDataPoints, remainingBytes() / 2));
        dataPts.createDataPtsItems(dataPts.numberOfDataPoints, dataPts.totalNumberScaleFactorsUsed);
        // Sentinels that any real sample replaces. They survive only when no point lies at or
        // after positiveDistanceIndex.
        dataPts.maxData = -2147.3853f;
        dataPts.minData = 2147.3853f;
        // Must run before the loop, because the loop uses positiveDistanceIndex to keep points
        // before distance zero out of the min and max.
        updatePositiveDistanceIndex();
        dataIndex = 0;
        for (i = 0; i < dataPts.totalNumberScaleFactorsUsed; i++) {
            dataPts.totalDataPointsUsingScaleFactor[i] = extractLong();
            dataPts.scaleFactors[i] = extractShort();
            // Stops at numberOfDataPoints even if a scale factor claims more points. The extra raw
            // values are then never consumed.
            for (j = 0; j < dataPts.totalDataPointsUsingScaleFactor[i] && dataIndex < dataPts.numberOfDataPoints; j++) {
                dataPts.data[dataIndex] = extractUnsignedShort();
                // For example, scale factor 1000 and raw value 20000 give 20.0.
                dataPts.scaledData[dataIndex] = dataPts.scaleFactors[i] * dataPts.data[dataIndex] / 1000000f;
                if (dataIndex >= positiveDistanceIndex) {
                    dataPts.maxData = Math.max(dataPts.maxData, dataPts.scaledData[dataIndex]);
                    dataPts.minData = Math.min(dataPts.minData, dataPts.scaledData[dataIndex]);
                }
                dataIndex++;

            }
        }
        // recalculate ranges of scaled data
        this.exactMaxData = dataPts.maxData;
        // Rounds the maximum up to the next 5 dB step strictly above it, scanning from -65. For
        // example, 17.3 becomes 20 and exactly 20 becomes 25. A maximum of -75 or lower matches no
        // step and stays unrounded, and so does the sentinel when no point lies at or after
        // distance zero.
        for (tmp = -65.0f; tmp < dataPts.maxData + 10.0f; tmp += 5.0f) {
            if (dataPts.maxData < tmp) {
                dataPts.maxData = tmp;
                break;
            }
        }
        // Rounds the minimum down to the 5 dB step at or below it, scanning down from 65. For
        // example, 3.2 becomes 0 and exactly 5 stays 5. A minimum of 75 or more is left as it is,
        // and that includes the sentinel when no point lies at or after distance zero.
        for (tmp = 65.0f; tmp > dataPts.minData - 10.0f; tmp -= 5.0f) {
            if (dataPts.minData >= tmp) {
                dataPts.minData = tmp;
                break;
            }
        }
        recalcIndexAfterPulse();

    }

    public void extractSVPReferenceParamsBlock() {
        svpReferenceParams.blockID = extractString();
        svpReferenceParams.lossDeviation = extractUnsignedShort();
        svpReferenceParams.reflectanceDeviation = extractUnsignedShort();
        svpReferenceParams.lossCoefficientDeviation = extractUnsignedShort();
        svpReferenceParams.fullLossDeviation = extractUnsignedShort();
        // The sizes of the filterCode and reserved arrays already held by svpReferenceParams
        // decide how many bytes are consumed.
        svpReferenceParams.filterCode = extractByteArray(svpReferenceParams.filterCode.length);
        svpReferenceParams.isLowPower = extractByte();
        svpReferenceParams.isHighResolution = extractByte();
        svpReferenceParams.reserved = extractByteArray(svpReferenceParams.reserved.length);
    }

    public LSALineParameters get2PLine(int x1, int x2) {
        LSALineParameters ret = new LSALineParameters();
        double y1, y2;
        if (dataPts == null) {
            return ret;
        }
        if (dataPts.scaledData == null) {
            return ret;
        }

        y1 = (double) dataPts.scaledData[x1];
        y2 = (double) dataPts.scaledData[x2];

        // x1 and x2 must differ and be valid indices of scaledData.
        double a = (y1 - y2) / (x1 - x2);
        double b = y1 - (double) x1 * a;

        ret.setA((float) a);
        ret.setB((float) b);

        return ret;
    }

    public double getAngleBetweenLSALines(LSALineParameters line1, LSALineParameters line2) {
        double k1 = line1.getA();
        double k2 = line2.getA();
        // Angle in radians between the direction vectors (1,k1) and (1,k2). The absolute value
        // keeps it in 0..π/2, and parallel lines give 0.
        double ret = Math.acos(Math.abs(1.0f + k1 * k2) / (Math.sqrt(1.0f + k1 * k1) * Math.sqrt(1.0f + k2 * k2)));
        return ret;
    }

    public LSALineParameters getLSALine(int ix1, int ix2) {
        LSALineParameters ret = new LSALineParameters();
        if (dataPts == null) {
            return ret;
        }
        if (dataPts.scaledData == null) {
            return ret;
        }

        // Swapped so the caller may pass the ends in either order.
        if (ix1 > ix2) {
            int tmpIX = ix1;
            ix1 = ix2;
            ix2 = tmpIX;
        }

        double n = ix2 - ix1 + 1;
        int ix;
        double averY, averX, sumXY, sumX2;
        averY = 0.0;
        averX = 0.0;
        sumXY = 0.0;
        sumX2 = 0.0;

        for (ix = ix1; ix <= ix2; ix++) {
            averY += (double) dataPts.scaledData[ix];
            averX += (double) ix;
            sumXY += ((double) ix) * ((double) dataPts.scaledData[ix]);
            sumX2 += (double) ix * (double) ix;
        }
        averY /= n;
        averX /= n;

        // Least-squares normal equations. For example, points (0,1),(1,3),(2,5) give denominator
        // 2, a = 2 and b = 1. A single index makes the denominator 0.
        double denominator = sumX2 - n * averX * averX;
        double b = (averY * sumX2 - averX * sumXY) / denominator;
        double a = (sumXY - n * averX * averY) / denominator;

        ret.setA((float) a);
        ret.setB((float) b);
        return ret;
    }

    public double getLSAAttenuationCoefficient(int lsa0_i, int lsa1_i) {
        double ret = 0.0;
        if (lsa0_i > lsa1_i) {
            int tmp_i = lsa0_i;
            lsa0_i = lsa1_i;
            lsa1_i = tmp_i;
        }

        // Returns 0 for equal or out-of-range indices. Otherwise it returns the fitted line's
        // change between the two indices divided by recalcDistance over the same span.
        if (lsa0_i != lsa1_i && lsa0_i >= 0 && lsa1_i >= 0 && lsa0_i < dataPts.numberOfDataPoints && lsa1_i < dataPts.numberOfDataPoints) {
            LSALineParameters lsaLP = getLSALine(lsa0_i, lsa1_i);
            ret = (lsaLP.getY(lsa1_i) - lsaLP.getY(lsa0_i)) / recalcDistance(lsa0_i, lsa1_i);
        }
        return ret;
    }

    public DeadZones calcDeadZones(MainClass.MeasureMode measureMode) {
        DeadZones retDZ = new DeadZones();
        retDZ.eventDeadZone = -1.0f;
        retDZ.eventDeadZoneTelcordia = -1.0f;
        retDZ.attenuationDeadZone = -1.0f;
        // Computed only in LSA loss mode; otherwise all three stay -1, meaning not computed. The
        // loops assume cursor[4] lies before cursor[1].
        if (dataPts.scaledData != null && MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode) {
            LSALineParameters lsaLine = getLSALine(cursor[1].getDataIndex(), cursor[3].getDataIndex());
            int i;
            //calc attenuation dead zone
            //find beginning
            for (i = cursor[1].getDataIndex(); cursor[4].getDataIndex() < i; i--) {
                // Walks back from cursor[1] toward cursor[4] until the trace leaves the fitted
                // line. The gap is rounded to 0.1, so raw gaps from 0.05 count. If it never
                // leaves, i ends at cursor[4] and the zone is 0.
                float diff = (Math.round((lsaLine.getY(i) - dataPts.scaledData[i]) * 10.0f)) / 10.0f;
                if (diff >= 0.05f) {
                    break;
                }
            }
            // Every zone is scaled by 1000 from the recalcDistance result.
            retDZ.attenuationDeadZone = (float) recalcDistance(cursor[4].getDataIndex(), i) * 1000f;

            //DEBUG START
            MainClass.QDEBUG("aDZ[%d-%d]=%f\n", cursor[4].getDataIndex(), i, retDZ.attenuationDeadZone);
            //DEBUG END

            //calc event dead zone
            //find minimum
            int minIndex = cursor[4].getDataIndex();
            float min = dataPts.scaledData[minIndex];
            for (i = cursor[4].getDataIndex(); i < cursor[1].getDataIndex(); i++) {
                if (min > dataPts.scaledData[i]) {
                    minIndex = i;
                    min = dataPts.scaledData[minIndex];
                }
            }
            //find end
            for (i = minIndex; i < cursor[1].getDataIndex(); i++) {
                // The end is where the trace has risen 1.5 above the minimum, after rounding to
                // 0.1. If it never rises that far, the end is cursor[1].
                float diff = (Math.round((dataPts.scaledData[i] - min) * 10.0f)) / 10.0f;
                if (diff >= 1.5f) {
                    break;
                }
            }
            int end = i;
            //find beginning
            for (i = minIndex; i > cursor[4].getDataIndex(); i--) {
                // The beginning is the first point, walking back from the minimum, at or above the
                // level at the end. If there is none, it is cursor[4].
                if (dataPts.scaledData[i] - dataPts.scaledData[end] >= 0.0f) {
                    break;
                }
            }
            int begin = i;
            retDZ.eventDeadZone = (float) recalcDistance(begin, end) * 1000f;
            // Same end point, but measured from cursor[4] instead of from the beginning found
            // above.
            retDZ.eventDeadZoneTelcordia = (float) recalcDistance(cursor[4].getDataIndex(), end) * 1000f;
            //DEBUG START
            MainClass.QDEBUG("eDZ[%d-%d]=%f\n", begin, end, retDZ.eventDeadZone);
            MainClass.QDEBUG("eDZTelcordia[%d-%d]=%f\n", cursor[4].getDataIndex(), end, retDZ.eventDeadZoneTelcordia);
            //DEBUG END
            return retDZ;
        }
        return retDZ;
    }

    public class MapItem {

        public String id;
        public int revisionNo;
        public int size;

        public MapItem() {
            this.id = "";
            this.revisionNo = 0;
            this.size = 0;
        }

    }

    public class LSALineParameters {

        private float private_a; // y = private_a*x +private_b
        private float private_b;

        public LSALineParameters(float a, float b) {
            this.private_a = a;
            this.private_b = b;
        }

        public LSALineParameters() {
            this(0.0f, 0.0f);
        }

        float getA() {
            return this.private_a;
        }

        float getB() {
            return this.private_b;
        }

        void setA(float a) {
            this.private_a = a;
        }

        void setB(float b) {
            this.private_b = b;
        }

        float getY(long x) {
            return this.private_a * (float) x + this.private_b;
        }
    }

    public class DeadZones {

        /**
         * Java also defaults this to 0.
         */
        public float eventDeadZone;
        public float eventDeadZoneTelcordia = 0.0f;
        public float attenuationDeadZone = 0.0f;

        DeadZones() {
        }
    }
}
