import java.io.File;
import java.util.Date;

public class SorFile {

    public DataPts dataPts;

    public OTDRCursor cursor[];

    private OTDRCursor savedCursorPrivate[];

    public String filePath;

    public boolean isKeyEventsPresent;
    public boolean isDataPtsPresent;

    private float xStep;
    private float yStep;
    private float pointWeight;

    private float[] bSort(int max_n, float buff[])
    {
        float tmp;
        for (int i = max_n - 1; i >= 0; i--)
        {
            for (int j = 0; j <= i; j++)
            if (buff[j] <= buff[j+1])
            {
                tmp = buff[j+1];
                buff[j+1] = buff[j];
                buff[j] = tmp;
            }
        }

        return buff;
    }

    public void convertToPowerLevels(){
        if (!isDataPtsPresent) return;
        if (dataPts.scaledData == null) return;

        // Sentinels outside the expected range, so the first point always replaces both bounds.
        dataPts.maxData = -2147.3853F;
        dataPts.minData = 2147.3853F;
        for (int i = 0;i < dataPts.numberOfDataPoints; i++){

            // Replaces each value with the linear level 10^(x / -5), so 5 becomes 0.1 and 0
            // becomes 1. After this, maxData and minData describe levels, not the previous values.
            dataPts.scaledData[i] = (float) Math.pow(10, dataPts.scaledData[i] / -5);

            dataPts.maxData = Math.max(dataPts.maxData, dataPts.scaledData[i]);
            dataPts.minData = Math.min(dataPts.minData, dataPts.scaledData[i]);
        }

    }

    public void doMedianFromLevels(){
        if (!isDataPtsPresent) return;
        if (dataPts.scaledData == null) return;
        float[] levels = new float[dataPts.numberOfDataPoints];

        for (int i = 0;i < dataPts.numberOfDataPoints; i++) {
            // Filtering runs on linear levels and the result is converted back with -5 * log10,
            // which reverses 10^(x / -5). A level of 0.1 maps back to 5.
            levels[i] = (float) Math.pow(10, dataPts.scaledData[i] / -5);
        }
        levels = doMedian(levels);
        for (int i = 0;i < dataPts.numberOfDataPoints; i++) {
            dataPts.scaledData[i] = -5 * (float) Math.log10(levels[i]);
        }
    }

    public float[] doMedian(float[] dataPtsBuffer){
        // Windows read from this copy, so values already filtered in this pass never feed into
        // later windows.
        float[] tmpData= dataPtsBuffer.clone();

        // The aperture is a third of the pulse length in points, at least 3, and rounded up to
        // odd. For example, 20 / 3 = 6 becomes 7 with n_offset 3, and 5 / 3 = 1 becomes 3.
        int nOfA = getIndexAfterPulse(true) / 3;
        // minimum aperture size = 3
        if (nOfA < 3)
            nOfA = 3;

        // only odd number can be accepted as the aperture size
        if (nOfA == (nOfA / 2) * 2)
            nOfA += 1;

        float[] tmpAperture = new float[nOfA];
        int n_offset = nOfA / 2;

        MainClass.QDEBUG("nOfA = %d\n", nOfA);

        //loop through all of the data points and apply the filter
        // the FOR statement is modified accordingly to the current aperture size
        for (int dataIndex = (n_offset);dataIndex<dataPts.numberOfDataPoints;dataIndex++)
        {
            // The window runs from dataIndex - n_offset to dataIndex + n_offset. Indices past the
            // end are clamped to the last point, so the tail repeats that value instead of reading
            // out of range. The first n_offset points are never rewritten.
            for (int a_i = 0;a_i<nOfA;a_i++)
                tmpAperture[a_i] = tmpData[Math.min(dataIndex - n_offset + a_i, dataPts.numberOfDataPoints - 1)];
            // The window is sorted in descending order, but the middle element is the median
            // either way. With nOfA odd, bSort stops at index nOfA - 2, so reading buff[j+1]
            // reaches exactly the last slot.
            tmpAperture = bSort(nOfA - 1, tmpAperture);
            // selecting the middle element, corresponding to the median value, from the array
            try {
                dataPtsBuffer[dataIndex] = tmpAperture[n_offset];
            }
            catch (Exception e){
                System.out.printf("Exception:%s\n",e.getMessage());
                System.out.printf("dataIndex = %d (from %d), n_offset = %d (from %d)\n", dataIndex, dataPts.numberOfDataPoints,
                        n_offset, nOfA);
            }
        }

        return dataPtsBuffer;
    }

    public void doMedian(){

        float[] tmpData= dataPts.scaledData.clone();

        int nOfA = getIndexAfterPulse(true) / 3;
        // minimum aperture size = 3
        if (nOfA < 3)
            nOfA = 3;

        // only odd number can be accepted as the aperture size
        if (nOfA == (nOfA / 2) * 2)
            nOfA += 1;

        float[] tmpAperture = new float[nOfA];
        int n_offset = nOfA / 2;

        MainClass.QDEBUG("nOfA = %d\n", nOfA);

        //loop through all of the data points and apply the filter
        // the FOR statement is modified accordingly to the current aperture size
        for (int dataIndex = (n_offset);dataIndex<dataPts.numberOfDataPoints;dataIndex++)
        {
            // Same clamped window as in doMedian(float[]); the source is the clone, not scaledData
            // itself.
            for (int a_i = 0;a_i<nOfA;a_i++)
                tmpAperture[a_i] = tmpData[Math.min(dataIndex - n_offset + a_i, dataPts.numberOfDataPoints - 1)];
            tmpAperture = bSort(nOfA - 1, tmpAperture);
            // selecting the middle element, corresponding to the median value, from the array
            try {
                dataPts.scaledData[dataIndex] = tmpAperture[n_offset];
            }
            catch (Exception e){
                System.out.printf("Exception:%s\n",e.getMessage());
                System.out.printf("dataIndex = %d (from %d), n_offset = %d (from %d)\n", dataIndex, dataPts.numberOfDataPoints,
                n_offset, nOfA);
            }
            // Rebuilds the integer sample from the filtered value, e.g. 1.5 * 1000000 / 1000 =
            // 1500. Only filtered indices are updated, so data and scaledData stay in step.
            dataPts.data[dataIndex] = (int) Math.round((dataPts.scaledData[dataIndex] * 1000000.0) / (double)dataPts.scaleFactors[0]);
        }

    }

    /**
     * Returns only the last path component. The file system is not accessed.
     */
    public String getFileName(){
        File file = new File(this.filePath);
        return file.getName();
    }

    /**
     * Copies references only, for exactly 5 entries. Both arrays must hold at least 5, and changes
     * made to the cursor objects themselves are not undone by restoreCursors.
     */
    private void saveCursors(){
        for (int i = 0; i < 5; i++){
            savedCursorPrivate[i] = cursor[i];
        }
    }

    private void restoreCursors(){
        for (int i = 0; i < 5; i++){
            cursor[i] = savedCursorPrivate[i];
        }
    }
    float getXStep() {
        return xStep;
    }

    float getYStep() {
        return yStep;
    }

    float getPointWeight() {
        return pointWeight;
    }

    public class LSALineParameters{
        private float private_a;
        private float private_b;
        public LSALineParameters(float a, float b)
        {private_a = a; private_b = b;}
        public LSALineParameters(){this(0, 0);}
        float getA() { return private_a; }
        float getB() { return private_b; }
        void setA(float a){ private_a = a;}
        void setB(float b){ private_b = b;}
        /**
         * y = a * x + b; for example, a = 2, b = 1 and x = 3 give 7.
         */
        float getY(long x) {return private_a*x+private_b;}
    }

    public class  DataPts
    {
        public String blockID = "DataPts";
        public int numberOfDataPoints = 0;
        public short totalNumberScaleFactorsUsed = 0;
        public int[] totalDataPointsUsingScaleFactor = null;
        public short[] scaleFactors = null;
        public int[] data = null;
        public float[] scaledData = null;
        public float maxData = -2147.3853F;
        public float minData = 2147.3853F;
        public int size;

        /**
         * Any previous arrays are dropped and replaced with zero-filled ones, so existing data and
         * scale factors are lost. Sizes and counts are updated together.
         */
        public void createDataPtsItems(int nDataPoints, short nScaleFactors)
        {
            if (totalDataPointsUsingScaleFactor != null)
                totalDataPointsUsingScaleFactor = null;
            if (scaleFactors != null)
                scaleFactors = null;
            if (data != null)
                data = null;
            if (scaledData != null)
                scaledData = null;

            totalDataPointsUsingScaleFactor = new int[nScaleFactors];
            scaleFactors = new short[nScaleFactors];
            data = new int[nDataPoints];
            scaledData = new float[nDataPoints];
            totalNumberScaleFactorsUsed = nScaleFactors;

            numberOfDataPoints = nDataPoints;
        }
    }

    public class DeadZones
    {
        public float eventDeadZone;
        public float eventDeadZoneTelcordia = 0.0F;
        public float attenuationDeadZone = 0.0F;

        DeadZones() {}
    }

    public class Cksum
    {
        public String blockID = "Cksum";
        public int checksum;
        public int size;
    }

    public class MapItem
    {
        public String id = "";
        public int revisionNo = 0;
        public int size = 0;
    }

    public class Map
    {
        public String blockID = null;
        public int revisionNo = 0;
        public int size = 0;
        public short numberOfBlocks = 1;
        public MapItem[] mapItems = null; // array of MapItems which describe the order and content of all the blocks in an SOR file

        public void createMapItems(short count)
        {
            mapItems = null;
            // Holds count - 1 entries while numberOfBlocks keeps the full count. The entries start
            // null, and a count of 0 throws NegativeArraySizeException.
            mapItems = new MapItem[count - 1];
            numberOfBlocks = count;
        }
    }

    public class FxdParams
    {
        public String blockID;
        public long dateTimeStamp;
        public byte[] unitsOfDistance;
        public short actualWaveLength;
        public int acquisitionOffset;
        public int acquisitionOffsetDistance;
        public short totalNumberOfPulseWidthsUsed;
        public short[] pulseWidthsUsed;
        public int[] dataSpacing;
        public int[] numberOfDataPointsForEachPulseWidth;
        public int groupIndex;
        public short backscatterCoefficient;
        public int numberOfAverages;
        public int averagingTime;
        public int acquisitionRange;
        public int acquisitionRangeDistance;
        public int frontPannelOffset;
        public int noiseFloorLevel;
        public short noiseFloorScaleFactor;
        public int powerOffsetFirstPoint;
        public int lossThreshold;
        public int reflectanceThreshold;
        public int endOfFiberThreshold;
        public byte[] traceType;
        public int[] windowCoordinates;
        public int size;
        public float distanceMultiplier;

        public  FxdParams()
        {
            Date curDate = new java.util.Date();
            blockID = "FxdParams";
            // Seconds since the Unix epoch, taken when the object is built.
            dateTimeStamp = (curDate.getTime() / 1000);
            unitsOfDistance = new byte[2];
            unitsOfDistance[0] = 0x6b; // "km"
            unitsOfDistance[1] = 0x6d;
            actualWaveLength = 1310; // nm
            acquisitionOffset = 0;
            acquisitionOffsetDistance = 0;
            totalNumberOfPulseWidthsUsed = 0;
            // These stay null until createFxdParamsItems sizes them.
            pulseWidthsUsed = null;
            dataSpacing = null;
            numberOfDataPointsForEachPulseWidth = null;
            groupIndex = 0;
            backscatterCoefficient = 800; // 8.00*100
            numberOfAverages = 0;
            averagingTime = 0;
            acquisitionRange = 0;
            acquisitionRangeDistance = 0;
            frontPannelOffset = 0;
            noiseFloorLevel = 65535;
            noiseFloorScaleFactor = 1000;
            powerOffsetFirstPoint = 0;
            lossThreshold = 200;
            reflectanceThreshold = 40000;
            endOfFiberThreshold = 3000;
            traceType = new byte[2];
            traceType[0] = 83; // "ST"
            traceType[1] = 84;
            windowCoordinates = new int[4];
            windowCoordinates[0] = 0;
            windowCoordinates[1] = 0;
            windowCoordinates[2] = 0;
            windowCoordinates[3] = 0;
            distanceMultiplier = 1.0F;
        }

        /**
         * Dropped arrays are replaced with zero-filled ones of the new length, and the pulse-width
         * count is kept equal to that length.
         */
        void createFxdParamsItems(short numberOfPulseWidths)
        {
            if (pulseWidthsUsed != null)
                pulseWidthsUsed = null;
            if (dataSpacing != null)
                dataSpacing = null;
            if (numberOfDataPointsForEachPulseWidth != null)
                numberOfDataPointsForEachPulseWidth = null;
            pulseWidthsUsed = new short[numberOfPulseWidths];
            dataSpacing = new int[numberOfPulseWidths];
            numberOfDataPointsForEachPulseWidth = new int[numberOfPulseWidths];
            totalNumberOfPulseWidthsUsed = numberOfPulseWidths;
        }
    }

    public class GenParams
    {
        public String blockID = "GenParams";
        public byte[] languageCode = new byte[2]; // "EN"
        public String cableID;
        public String fiberID;
        public short fiberType;
        public short nominalWaveLength;
        public String originatingLocation;
        public String terminatingLocation;
        public String cableCode;
        public byte[] currentDataFlag;
        public int userOffset;
        public int userOffsetDistance;
        public String operatorCode;
        public String comment;
        public int size;

        public GenParams()
        {
            languageCode[0]= 0x45; // "EN"
            languageCode[1]= 0x4e;
            cableID = " ";
            fiberID = " ";
            fiberType = 652;
            nominalWaveLength = 1310; // nm
            originatingLocation = " ";
            terminatingLocation = " ";
            cableCode = " ";
            currentDataFlag = new byte[2];
            currentDataFlag[0] = 0x42; // "BC"
            currentDataFlag[1] = 0x43;
            userOffset = 0;
            userOffsetDistance = 0;
            operatorCode = " ";
            comment = " ";
        }
    }

    public class KeyEventsItem {
        public short eventNumber = 1;
        public int eventPropagationTime = 0;
        public short attenuationCoefficientLeadInFiber = 0;
        public short eventLoss = 0;
        public int eventReflectance = 0;
        public byte[] eventCode = new byte[6];
        public byte[] lossMeasurmentTechnique;
        public int[] markerLocations;
        public String comment;
        public static final  long KEY_EVENT_FLAG_OK = 0;
        public static final  long KEY_EVENT_FLAG_LOSS = 0x01;
        public static final  long KEY_EVENT_FLAG_REFLECTANCE = 0x02;
        public static final  long KEY_EVENT_FLAG_LOSS_COEFFICIENT = 0x04;
        public static final  long KEY_EVENT_FLAG_FULL_LOSS = 0x08;
        public static final  long KEY_EVENT_FLAG_ORL = 0x10;
        public static final  long KEY_EVENT_FLAG_END_OF_FIBER_NOT_FOUND = 0x20;
        public static final  long KEY_EVENT_FLAG_FIBER_BREAKAGE = 0x40;
        public static final  long KEY_EVENT_FLAG_TEMPLATE_IS_SHORTER = 0x80;
        /**
         * A bitmask of the KEY_EVENT_FLAG_* values; 0 means no difference was flagged.
         */
        public long flagOfComparisonWithTemplate;
        public short templateAttenuationCoefficientLeadInFiber;
        public short templateEventLoss;
        public int templateEventReflectance;

        public KeyEventsItem()
        {
            for (int i = 0; i < 6; i++)
                eventCode[i] = 0;
            lossMeasurmentTechnique = new byte[2];
            lossMeasurmentTechnique[0] = 0x32; // "2P"
            lossMeasurmentTechnique[1] = 0x50;
            markerLocations = new int[5];
            for (int i = 0; i < 5; i++)
                markerLocations[i] = 0;
            comment = " ";
        }

        /**
         * The flag and template fields are not copied and stay at their defaults. comment shares
         * the same String, which is immutable.
         */
        KeyEventsItem copy() {
            KeyEventsItem event = new KeyEventsItem();

            event.eventNumber = eventNumber;
            event.eventPropagationTime =eventPropagationTime;
            event.attenuationCoefficientLeadInFiber = attenuationCoefficientLeadInFiber;
            event.eventLoss = eventLoss;
            event.eventReflectance = eventReflectance;
            event.eventCode = new byte[6];
            for (int i = 0; i < 6; i++)
                event.eventCode[i] = eventCode[i];
            event.lossMeasurmentTechnique = new byte[2];
            event.lossMeasurmentTechnique[0] = lossMeasurmentTechnique[0]; // "2P"
            event.lossMeasurmentTechnique[1] = lossMeasurmentTechnique[1];
            event.markerLocations = new int[5];
            for (int i = 0; i < 5; i++)
                event.markerLocations[i] = markerLocations[i];
            event.comment = comment;
            return event;
        }
    }

    public class KeyEvents
    {
        public String blockID = "KeyEvents";
        public short numberOfKeyEvents = 0;
        public KeyEventsItem[] events = null;
        public int endToEndLoss = 0;
        public int[] endToEndMarkerPosition = new int[2];
        public int opticalReturnLoss;
        public int[] opticalReturnLossMarkerPosition;
        public int size;
        public long flagOfComparisonWithTemplate;
        public long templateEndToEndLoss;
        public int templateOpticalReturnLoss;
        public float breakageDistanceKM;

        public KeyEvents()
        {
            endToEndMarkerPosition[0] = 0;
            endToEndMarkerPosition[1] = 0;
            opticalReturnLoss = 0;
            opticalReturnLossMarkerPosition = new int[2];
            opticalReturnLossMarkerPosition[0] = 0;
            opticalReturnLossMarkerPosition[1] = 0;
        }

        /**
         * With a count of 0 or less, events is left null while numberOfKeyEvents still takes the
         * value given.
         */
        void createKeyEventsItems(short nfKeyEvents)
        {
            if (events != null)
                events = null;
            numberOfKeyEvents = nfKeyEvents;
            if (numberOfKeyEvents > 0)
            {
                events = new KeyEventsItem[nfKeyEvents];
                for (int i = 0; i < nfKeyEvents; i++) events[i] = new KeyEventsItem();
            }
        }

        /**
         * The index is clamped into 0..numberOfKeyEvents. On an empty list a single event is
         * created whatever the index.
         */
        void insertEvent(short index) {
            // index : insertion position
            // (0 - at the beginning, numberOfKeyEvents - at the end)
            if (index < 0) index = 0;
            if (index > numberOfKeyEvents) index = numberOfKeyEvents;
            if (numberOfKeyEvents > 0) {
                numberOfKeyEvents++;
                KeyEventsItem[] tmpEvents = new KeyEventsItem[numberOfKeyEvents];
                short i, j = 0;
                for (i = 0; i < numberOfKeyEvents; i++) {
                    // The slot at index keeps this fresh default item. Every other slot takes the
                    // existing object, so references held elsewhere remain valid.
                    tmpEvents[i] = new KeyEventsItem();
                    if (i != index)
                        tmpEvents[i] = events[j++];
                    // Every event is renumbered from 1, so numbers always match array order after
                    // insertion.
                    tmpEvents[i].eventNumber = (short) (i + 1);
                }
                // This allocates new default items and then overwrites each of them with the
                // entries gathered above.
                createKeyEventsItems(numberOfKeyEvents);
                for (i = 0; i < numberOfKeyEvents; i++)
                    events[i] = tmpEvents[i];
                tmpEvents = null;
            } else createKeyEventsItems((short) 1);

            isKeyEventsPresent = true;
        }

        /**
         * Keeps events sorted by ascending propagation time, assuming they already are. The loop
         * stops at the first later event, or at numberOfKeyEvents to append. Times 100 and 300
         * with 200 inserted give index 1 and numbers 1, 2, 3.
         */
        short insertKeyEvent(int psec100Time){
        // returns index of inserted event, or -1 in the case of coinciding
            short i = 0;
            if (numberOfKeyEvents > 0) {
                for (i = 0; i < numberOfKeyEvents; i++){
                    // An exact match returns -1 and leaves the list unchanged.
                    if (events[i].eventPropagationTime == psec100Time){
                        return -1;
                    }
                    if (events[i].eventPropagationTime > psec100Time) break;
                }
            }

            insertEvent(i);
            events[i].eventPropagationTime = psec100Time;
            isKeyEventsPresent = true;

            return i;
        }

        void deleteEvent(short index)
        {
            // index : the index of the deleted event
            // (0 - beginning, numberOfKeyEvents - 1 - the end)
            if ((index <= numberOfKeyEvents -1) && (index >= 0))
            {
                // Indices outside 0..numberOfKeyEvents - 1 are ignored. Deleting the last
                // remaining event leaves events null, and isKeyEventsPresent stays as it was.
                KeyEventsItem[] tmpEvents = new KeyEventsItem[numberOfKeyEvents - 1];
                short i, j = 0;
                for (i = 0; i < numberOfKeyEvents; i++) {
                    if (i != index) {
                        tmpEvents[j] = new KeyEventsItem();
                        tmpEvents[j] = events[i];
                        tmpEvents[j].eventNumber = (short) (j + 1);
                        j++;
                    }
                }
                numberOfKeyEvents--;
                createKeyEventsItems(numberOfKeyEvents);
                for (i = 0; i < numberOfKeyEvents; i++) events[i] = tmpEvents[i];
                tmpEvents = null;
            }
        }

        public KeyEventsItem getEventInNeighborhood(int eventPropagationTime, int neighborhood100PsecTime){

            KeyEventsItem ret = null;
            int deltaTime;

            for (int i = 0; i < numberOfKeyEvents; i++){
                deltaTime = Math.abs(events[i].eventPropagationTime - eventPropagationTime);

                // The match uses strict less-than. The first event in array order within range is
                // returned, not necessarily the closest. Returns null when none match.
                if (deltaTime < neighborhood100PsecTime) {
                    // A copy is returned, so changes to it do not reach the stored event.
                    ret = events[i].copy();
                    break;
                }
            }
            return ret;
        }

    }

    public class LnkParams
    {
        public String blockID = "LnkParams";
        public short totalNumberOfLandmarks = 0;
        public Landmark[] landmarks = null;
        public int size;

        /**
         * The array entries start null and must be filled with Landmark objects before use.
         */
        public void createLnkParamsItem(short numberOfLandmarks)
        {
            if (landmarks != null) landmarks = null;
            landmarks = new Landmark[numberOfLandmarks];
            totalNumberOfLandmarks = numberOfLandmarks;
        }

    }

    public class Landmark
    {
        public short landmarkNumber = 1;
        public byte[] landmarkCode = new byte[2];
        public int landmarkLocation;
        public short relatedEventNumber;
        public int[] gpsInformation;
        public short fiberCorrectionFactorLeadInFiber;
        public int sheathMarkerEnteringLandmark;
        public int sheathMarkerLeavingLandmark;
        public byte[] unitsOfSheathMarkerLeavingLandmark;
        public short modeFieldDiameterLeavingLandmark;
        String comment;

        public Landmark()
        {
            landmarkCode[0]= 0x0;
            landmarkCode[1]= 0x0;
            landmarkLocation = 0;
            relatedEventNumber = 1;
            gpsInformation = new int[2];
            gpsInformation[0] = 0;
            gpsInformation[1] = 0;
            fiberCorrectionFactorLeadInFiber = 0;
            sheathMarkerEnteringLandmark = 0;
            sheathMarkerLeavingLandmark = 0;
            unitsOfSheathMarkerLeavingLandmark = new byte[2];
            unitsOfSheathMarkerLeavingLandmark[0] = 0x46; // "FT"
            unitsOfSheathMarkerLeavingLandmark[1] = 0x54;
            modeFieldDiameterLeavingLandmark = 88;
            comment = " ";
        }
    }
};
