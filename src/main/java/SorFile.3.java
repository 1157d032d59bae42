public class SorFile {

  private int afterPulseIndex = -1;
  private int justPulseIndex = -1;
  public Map map;
  public FxdParams fxdParams;
  public KeyEvents keyEvents;
  public DataPts dataPts;
  public Cksum cksum;
  public OTDRCursor[] cursor;
  public LSALineParameters[] lsaLine;
  public int positiveDistanceIndex;
  public int activeCursor;
  int indexOffset;
  int yOffset;
  private byte[] sorFileBuffer;
  private int sorFileBufferSize;
  private int bufferOffset;
  private static int[] $SWITCH_TABLE$MainClass$MeasureMode;

  // Straight line y = a * x + b
  public class LSALineParameters {
    private float private_a;
    private float private_b;

    public LSALineParameters(float a, float b) {
      private_a = a;
      private_b = b;
    }

    public LSALineParameters() {
      this(0.0F, 0.0F);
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

  public boolean extractSorFile() {
    boolean ret = true;

    ret = extractMapBlock();
    if (!ret) {
      return ret;
    }

    for (int i = 0; i < map.numberOfBlocks - 1; i++) {
      if (map.mapItems[i].id.compareTo("GenParams") == 0) {
        extractGenParamsBlock();
      }
      else if (map.mapItems[i].id.compareTo("SupParams") == 0) {
        extractSupParamsBlock();
      }
      else if (map.mapItems[i].id.compareTo("FxdParams") == 0) {
        extractFxdParamsBlock();
      }
      else if (map.mapItems[i].id.compareTo("KeyEvents") == 0) {
        extractKeyEventsBlock();
      }
      else if (map.mapItems[i].id.compareTo("LnkParams") == 0) {
        extractLnkParamsBlock();
      }
      else if (map.mapItems[i].id.compareTo("DataPts") == 0) {
        extractDataPtsBlock();
      }
      else if (map.mapItems[i].id.compareTo("SVPReferenceParams") == 0) {
        extractSVPReferenceParamsBlock();
      }
      else {
        // unknown block: skip it
        bufferOffset += map.mapItems[i].size;
      }
    }

    return ret;
  }

  public void createFromBuffer(byte[] buffer) {
    sorFileBuffer = buffer;
    extractSorFile();
  }

  public boolean verifyCheckSum(boolean verify) {
    boolean ret = !verify;
    int len = sorFileBufferSize;
    int storedCRC = 0;

    if (len < 2) {
      return false;
    }

    // stored checksum: last two bytes, little endian
    int iTmp = sorFileBuffer[len - 1];
    storedCRC |= (0xff & iTmp) << 8;
    iTmp = sorFileBuffer[len - 2];
    storedCRC |= 0xff & iTmp;

    int calcCRC = calcCRCCCITT16(sorFileBuffer, sorFileBufferSize - 2, 65535);

    if (verify) {
      if (calcCRC != storedCRC) {
        System.out.println("CRC failed");
        System.out.printf("storedCRC = 0x%x != 0x%x = calcTabCRC\n", storedCRC, calcCRC);
      }
      else {
        ret = true;
      }
    }

    cksum.checksum = calcCRC;
    return ret;
  }

  // CRC-16-CCITT without lookup table
  private int calcCRCCCITT16(byte[] buffer, int bufferLen, int startValue) {
    int crc = startValue;

    for (int i = 0; i < bufferLen; i++) {
      int ser_data = 0xff & buffer[i];
      crc = 0xff & crc >> 8 | crc << 8;
      crc ^= ser_data;
      crc ^= 0xff & (crc & 0xff) >> 4;
      crc ^= 0xffff & crc << 8 << 4;
      crc ^= 0xffff & (crc & 0xff) << 4 << 1;
    }

    return crc & 0xffff;
  }

  private double getRealDistance(int index) {

    double realDistance, lx, dx, rx;
    int i;
    double pointWeight;
    double fx;

    realDistance = dx = pointWeight = fx = 0. ;
    lx = 0;
    rx = (index);

    realDistance += ((299792.46875 * (1.0E-10 * getFirstPointTime())) / (((double) fxdParams.groupIndex) * 0.00001));

    for (i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
      if (lx >= rx) {
        break;
      }

      fx += fxdParams.numberOfDataPointsForEachPulseWidth[i];

      if (lx >= fx) {
        continue;
      }

      if (fx - lx > rx - lx) {
        dx = rx - lx;
      }
      else {
        dx = fx - lx;
      }

      lx += dx;

      pointWeight = (299792.46875 * (1.0E-10 * fxdParams.dataSpacing[i] / 10000.0)) / (((double) fxdParams.groupIndex) * 0.00001);
      realDistance += (dx * pointWeight);


    }

    return realDistance;

  }

  public double recalcDistance(int index) {
    double distance = getRealDistance(index);
    if (distance < 0.0) {
      distance = 0;
    }

    return distance;
  }

  public double recalcDistance(int index0, int index1) {
    if (index0 == index1) {
      return 0.0;
    }

    if (index0 > index1) {
      int tmp = index1;
      index1 = index0;
      index0 = tmp;
    }

    double tmp1 = recalcDistance(index1);

    double tmp0 = recalcDistance(index0);
    return tmp1 - tmp0;
  }

  public void updatePositiveDistanceIndex() {
    int tmpZI = 0;
    int i;

    if (null != dataPts) {
      for (i = 0, tmpZI = 0; i < dataPts.numberOfDataPoints; i++, tmpZI++) {
        double rd = getRealDistance(i);
        if (rd >= 0.0) {
          break;
        }
      }
    }


    positiveDistanceIndex = tmpZI;
  }

  public void setDefaultMeasureParameters(final MainClass mClass) {
    cursor[0].setDataIndex(positiveDistanceIndex);
    cursor[0].setShown(true);
    cursor[2].setDataIndex(positiveDistanceIndex);
    cursor[2].setShown(false);
    cursor[1].setDataIndex(positiveDistanceIndex + dataPts.numberOfDataPoints / 2);
    cursor[1].setShown(true);
    cursor[3].setDataIndex(positiveDistanceIndex + dataPts.numberOfDataPoints / 2);
    cursor[3].setShown(false);
    cursor[4].setDataIndex((cursor[0].getDataIndex() + cursor[1].getDataIndex()) / 2);
    cursor[4].setShown(false);
    activeCursor = 1;
    mClass.xScale = mClass.yScale = mClass.scaleList[0];
    indexOffset = positiveDistanceIndex;
    yOffset = 0;
  }

  public short fixEvent(MainClass.MeasureMode measureMode, short movedEventIndex) {
    short result = -1;
    short eventIndex = 0;

    // work on copies of the cursors and LSA lines
    OTDRCursor[] eventCursor = new OTDRCursor[cursor.length];
    for (int i = 0; i < eventCursor.length; i++) {
      eventCursor[i] = new OTDRCursor();
      eventCursor[i].setDataIndex(cursor[i].getDataIndex());
    }

    LSALineParameters[] eventLSALine = new LSALineParameters[lsaLine.length];
    for (int i = 0; i < eventLSALine.length; i++) {
      eventLSALine[i] = new LSALineParameters();
      eventLSALine[i].setA(lsaLine[i].getA());
      eventLSALine[i].setB(lsaLine[i].getB());
    }

    float reflectanceThreshold = -(float) fxdParams.reflectanceThreshold / 1000.0F;
    float attenuationCoefficientLeadInFiber = 0.0F;
    float eventPropagationTime = 0.0F;
    float eventLoss = 0.0F;
    float eventReflectance = 0.0F;
    float tmpDistance = 0.0F;
    byte[] lossMeasurmentTechnique = new byte[2];
    int[] markerLocations = new int[5];

    if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode) {
      eventPropagationTime = getIndexTime(eventCursor[4].getDataIndex());
    }
    else {
      eventPropagationTime = getIndexTime(eventCursor[0].getDataIndex());
    }

    if (movedEventIndex >= 0 && movedEventIndex < keyEvents.numberOfKeyEvents) {
      eventIndex = movedEventIndex;
    }
    else {
      eventIndex = keyEvents.insertKeyEvent(Math.round(eventPropagationTime));
    }

    result = eventIndex;
    if (eventIndex < 0) {
      return result;
    }

    if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS != measureMode) {
      // left LSA segment starts at the end of the previous event
      if (eventIndex > 0) {
        if (keyEvents.events[eventIndex - 1].lossMeasurmentTechnique[0] == 'L'
            && keyEvents.events[eventIndex - 1].lossMeasurmentTechnique[1] == 'S') {
          eventCursor[2].setDataIndex(getTimeIndex(keyEvents.events[eventIndex - 1].markerLocations[2]));
        }
        else {
          eventCursor[2].setDataIndex(getTimeIndex(keyEvents.events[eventIndex - 1].markerLocations[1]));
        }
      }
      else {
        eventCursor[2].setDataIndex(Math.min(getIndexAfterPulse(), eventCursor[0].getDataIndex()));
      }

      eventCursor[4] = eventCursor[0];

      if (MainClass.MeasureMode.MEASURE_MODE_REFLECTANCE == measureMode) {
        int rightLimit;
        if (eventIndex < keyEvents.numberOfKeyEvents - 1) {
          rightLimit = getTimeIndex(keyEvents.events[eventIndex + 1].eventPropagationTime);
        }
        else {
          rightLimit = dataPts.numberOfDataPoints - 1;
        }

        // move the right cursor past the reflection peak
        while (dataPts.scaledData[eventCursor[1].getDataIndex()] < dataPts.scaledData[eventCursor[0].getDataIndex()]) {
          eventCursor[1].setDataIndex(eventCursor[1].getDataIndex() + 1);
          if (eventCursor[1].getDataIndex() >= rightLimit - 1) {
            break;
          }
        }

        eventCursor[1].setDataIndex(eventCursor[1].getDataIndex() + getIndexAfterPulse() / 2);
        if (eventCursor[1].getDataIndex() >= rightLimit - 1) {
          eventCursor[1].setDataIndex(rightLimit - 1);
        }

        if (eventIndex < keyEvents.numberOfKeyEvents - 1) {
          eventCursor[3].setDataIndex(rightLimit);
        }
        else {
          eventCursor[3].setDataIndex(eventCursor[1].getDataIndex()
              + (dataPts.numberOfDataPoints - eventCursor[1].getDataIndex()) / 10);
        }

        if (eventCursor[3].getDataIndex() >= rightLimit) {
          eventCursor[3].setDataIndex(rightLimit);
        }
      }
    }

    eventLSALine[0] = getLSALine(eventCursor[2].getDataIndex(), eventCursor[0].getDataIndex());
    eventLSALine[1] = getLSALine(eventCursor[3].getDataIndex(), eventCursor[1].getDataIndex());

    tmpDistance = (float) recalcDistance(eventCursor[2].getDataIndex(), eventCursor[0].getDataIndex());
    float attenuation = eventLSALine[0].getY(eventCursor[0].getDataIndex())
        - eventLSALine[0].getY(eventCursor[2].getDataIndex());
    attenuationCoefficientLeadInFiber = attenuation / tmpDistance;
    if (Float.isNaN(attenuationCoefficientLeadInFiber) || Float.isInfinite(attenuationCoefficientLeadInFiber)) {
      attenuationCoefficientLeadInFiber = 0.0F;
    }

    switch ($SWITCH_TABLE$MainClass$MeasureMode()[measureMode.ordinal()]) {
      case 2:
        eventLoss = dataPts.scaledData[cursor[1].getDataIndex()] - dataPts.scaledData[cursor[0].getDataIndex()];
        eventReflectance = 0.0F;
        lossMeasurmentTechnique[0] = '2';
        lossMeasurmentTechnique[1] = 'P';
        markerLocations[0] = Math.round(getIndexTime(eventCursor[0].getDataIndex()));
        markerLocations[1] = Math.round(getIndexTime(eventCursor[1].getDataIndex()));
        markerLocations[2] = 0;
        markerLocations[3] = 0;
        markerLocations[4] = Math.round(getIndexTime(eventCursor[0].getDataIndex()));
        break;

      case 3:
        eventLoss = lsaLine[0].getY(cursor[1].getDataIndex()) - lsaLine[0].getY(cursor[0].getDataIndex());
        eventReflectance = 0.0F;
        lossMeasurmentTechnique[0] = '2';
        lossMeasurmentTechnique[1] = 'P';
        markerLocations[0] = Math.round(getIndexTime(eventCursor[0].getDataIndex()));
        markerLocations[1] = Math.round(getIndexTime(eventCursor[1].getDataIndex()));
        markerLocations[2] = 0;
        markerLocations[3] = 0;
        markerLocations[4] = Math.round(getIndexTime(eventCursor[0].getDataIndex()));
        break;

      case 4: {
        eventLoss = eventLSALine[1].getY(eventCursor[4].getDataIndex())
            - eventLSALine[0].getY(eventCursor[4].getDataIndex());

        // highest point between the cursors relative to the event start
        float peakHeight = 0.0F;
        for (int i = eventCursor[0].getDataIndex(); i <= eventCursor[1].getDataIndex(); i++) {
          peakHeight = Math.max(dataPts.scaledData[eventCursor[0].getDataIndex()] - dataPts.scaledData[i], peakHeight);
        }

        eventReflectance = calcReflectance(-peakHeight);
        if (reflectanceThreshold > eventReflectance) {
          eventReflectance = 0.0F;
        }
        lossMeasurmentTechnique[0] = 'L';
        lossMeasurmentTechnique[1] = 'S';
        markerLocations[0] = Math.round(getIndexTime(eventCursor[2].getDataIndex()));
        markerLocations[1] = Math.round(getIndexTime(eventCursor[0].getDataIndex()));
        markerLocations[2] = Math.round(getIndexTime(eventCursor[1].getDataIndex()));
        markerLocations[3] = Math.round(getIndexTime(eventCursor[3].getDataIndex()));
        markerLocations[4] = Math.round(getIndexTime(eventCursor[4].getDataIndex()));
        break;
      }

      case 5:
        eventLoss = eventLSALine[1].getY(eventCursor[4].getDataIndex())
            - eventLSALine[0].getY(eventCursor[4].getDataIndex());
        eventReflectance = calcReflectance(cursor[0].getDataIndex(), cursor[1].getDataIndex());
        lossMeasurmentTechnique[0] = 'L';
        lossMeasurmentTechnique[1] = 'S';
        markerLocations[0] = Math.round(getIndexTime(eventCursor[2].getDataIndex()));
        markerLocations[1] = Math.round(getIndexTime(eventCursor[0].getDataIndex()));
        markerLocations[2] = Math.round(getIndexTime(eventCursor[1].getDataIndex()));
        markerLocations[3] = Math.round(getIndexTime(eventCursor[3].getDataIndex()));
        markerLocations[4] = Math.round(getIndexTime(eventCursor[4].getDataIndex()));
        break;

      default:
        result = -1;
        break;
    }

    if (result >= 0) {
      keyEvents.events[eventIndex].eventNumber = (short) (eventIndex + 1);
      keyEvents.events[eventIndex].eventPropagationTime = Math.round(eventPropagationTime);
      keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber = (short) Math.round(attenuationCoefficientLeadInFiber * 1000.0F);

      // clamp to the signed 16 bit range
      float tmpLoss = eventLoss * 1000.0F;
      if (tmpLoss < -32768.0F) {
        tmpLoss = -32768.0F;
      }
      if (tmpLoss > 32767.0F) {
        tmpLoss = 32767.0F;
      }
      keyEvents.events[eventIndex].eventLoss = (short) Math.round(tmpLoss);
      keyEvents.events[eventIndex].eventReflectance = Math.round(eventReflectance * 1000.0F);
      keyEvents.events[eventIndex].lossMeasurmentTechnique = lossMeasurmentTechnique;

      if (0.0F != eventReflectance) {
        keyEvents.events[eventIndex].eventCode[0] = '1';
      }
      else {
        keyEvents.events[eventIndex].eventCode[0] = '0';
      }

      float et = fxdParams.endOfFiberThreshold / 1000.0F;
      if (Math.abs(eventLoss) >= et && eventIndex == keyEvents.numberOfKeyEvents - 1) {
        keyEvents.events[eventIndex].eventCode[1] = 'D';
      }
      else {
        keyEvents.events[eventIndex].eventCode[1] = 'A';
      }
      keyEvents.events[eventIndex].eventCode[2] = '9';
      keyEvents.events[eventIndex].eventCode[3] = '9';
      keyEvents.events[eventIndex].eventCode[4] = '9';
      keyEvents.events[eventIndex].eventCode[5] = '9';
      keyEvents.events[eventIndex].markerLocations = markerLocations;
      keyEvents.events[eventIndex].comment = "";

      // recalculate the lead-in attenuation of the following event
      if (eventIndex < keyEvents.numberOfKeyEvents - 1) {
        int index0 = eventCursor[1].getDataIndex();
        int index1;
        if (keyEvents.events[eventIndex + 1].lossMeasurmentTechnique[0] == 'L'
            && keyEvents.events[eventIndex + 1].lossMeasurmentTechnique[1] == 'S') {
          index1 = getTimeIndex(keyEvents.events[eventIndex + 1].markerLocations[1]);
          keyEvents.events[eventIndex + 1].markerLocations[0] = Math.round(getIndexTime(index0));
        }
        else {
          index1 = getTimeIndex(keyEvents.events[eventIndex + 1].markerLocations[0]);
        }

        eventLSALine[0] = getLSALine(index0, index1);
        tmpDistance = (float) recalcDistance(index0, index1);
        attenuation = eventLSALine[0].getY(index1) - eventLSALine[0].getY(index0);
        attenuationCoefficientLeadInFiber = attenuation / tmpDistance;
        if (Float.isNaN(attenuationCoefficientLeadInFiber) || Float.isInfinite(attenuationCoefficientLeadInFiber)) {
          attenuationCoefficientLeadInFiber = 0.0F;
        }
        keyEvents.events[eventIndex + 1].attenuationCoefficientLeadInFiber = (short) Math.round(attenuationCoefficientLeadInFiber * 1000.0F);
      }
    }
    else {
      keyEvents.deleteEvent(eventIndex);
    }

    eventCursor = null;
    eventLSALine = null;
    return result;
  }

  public void deleteEventsBetweenCursors(int index1, int index2) {
    if (index1 > index2) {
      int tmpIndex = index1;
      index1 = index2;
      index2 = tmpIndex;
    }

    float psec100time1 = getIndexTime(index1);
    float psec100time2 = getIndexTime(index2);

    int i = 0;
    while (i < keyEvents.numberOfKeyEvents) {
      float eventPsec100time = keyEvents.events[i].eventPropagationTime;
      if (eventPsec100time >= psec100time1 && eventPsec100time <= psec100time2) {
        // the following events shift down, so stay on the same index
        keyEvents.deleteEvent((short) i);
        continue;
      }
      i++;
    }
  }

  private float getPulseWidthOnTheScreenInNanoseconds(float nsRealPw, float mHzBandWidth) {
    float pW = (float) Math.sqrt(
        Math.pow(nsRealPw / 1e9f, 2) + Math.pow(0.35f / (mHzBandWidth * 1e6f), 2));

    pW *= 1.0e9f;
    pW /= 2.0f;
    MainClass.QDEBUG(false, "pWOnScreen(ns) = %f\n", pW);
    return pW;
  }

  private int getPulseWidthOnTheScreenInDataPoints(float nsRealPw, float mHzBandWidth) {
    float pulseWidth_ns = getPulseWidthOnTheScreenInNanoseconds(nsRealPw, mHzBandWidth);
    int pIndex = getTimeIndex((int) Math.ceil(getIndexTime(0)) + Math.round(pulseWidth_ns * 10));
    MainClass.QDEBUG(false, "pIndex (screen) = %d\n", pIndex);
    return pIndex;
  }

  public int getIndexAfterPulse() {
    return getIndexAfterPulse(false);
  }

  public int getIndexAfterPulse(boolean pulseWidthOnly) {
    int indexAfterPulse = 0;

    recalcIndexAfterPulse();

    MainClass.QDEBUG(false, "GIAP 1. indexAfterPulse= %d, justPulseIndex = %d\n", afterPulseIndex, justPulseIndex);

    if (pulseWidthOnly) {
      indexAfterPulse = justPulseIndex;
    }
    else {
      indexAfterPulse = afterPulseIndex;
    }

    return indexAfterPulse;
  }
}
