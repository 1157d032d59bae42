import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JOptionPane;

public class SorFile {

	public class Cksum {
		public String  blockID = "Cksum";
		public int	   size;
		public int     checksum;
	}

	public class GenParams {
		public String  blockID = "GenParams";
		public int	   size;
		public byte[]  languageCode = new byte[2];
		public String  cableID;
		public String  fiberID;
		public short   fiberType;
		public short   nominalWaveLength;
		public String  originatingLocation;
		public String  terminatingLocation;
		public String  cableCode;
		public byte[]  currentDataFlag;
		public int     userOffset;   
		public int	   userOffsetDistance; 
		public String  operatorCode;
		public String  comment;

		public GenParams(){
			languageCode[0] = (byte)'E';
			languageCode[1] = (byte)'N';
			cableID = " ";
			fiberID = " ";
			fiberType = 652;
			nominalWaveLength = 1310;
			originatingLocation = " ";
			terminatingLocation = " ";
			cableCode = " ";
			currentDataFlag = new byte[2];
			currentDataFlag[0] = (byte)'B';
			currentDataFlag[1] = (byte)'C';
			userOffset = 0;   
			userOffsetDistance = 0; 
			operatorCode = " ";
			comment = " ";
		}
	}


	public class LSALineParameters {

		private float private_a;
		private float private_b; 

		public LSALineParameters(float slope, float intercept) {
			this.private_a = slope;
			this.private_b = intercept;
		}

		public LSALineParameters() {
			this(0.0F, 0.0F);
		}

		float getA() {
			return this.private_a;
		}

		float getB() {
			return this.private_b;
		}

		void setA(float slope) {
			this.private_a = slope;
		}

		void setB(float intercept) {
			this.private_b = intercept;
		}

		/**
		 * Straight line y = a*x + b; with a = 0.5, b = 2 and x = 10 it gives 7. x is converted to
		 * float, so very large indices lose precision.
		 */
		float getY(long x) {
			return this.private_a * x + this.private_b;
		}
	}


	public class LnkParams {
		public String  blockID = "LnkParams";
		public int	   size;
		public short   totalNumberOfLandmarks = 0;
		public Landmark[]       landmarks = null;

		/**
		 * The new array holds nulls; every landmark must be set before the buffer is packed, since
		 * packing reads each one up to totalNumberOfLandmarks.
		 */
		public void createLnkParamsItem(short numberOfLandmarks){
			if (landmarks != null){landmarks = null;}
			landmarks = new Landmark[numberOfLandmarks];
			totalNumberOfLandmarks = numberOfLandmarks;
		}
	}

	public class Map {
		public String  blockID = null;
		public int     revisionNo = 0;
		public int     size = 0;
		public short   numberOfBlocks = 1;
		public MapItem[] mapItems  = null;
		/**
		 * Allocates count-1 entries because the Map block is counted in numberOfBlocks but does
		 * not list itself; a count of 0 throws NegativeArraySizeException.
		 */
		public void createMapItems(short count){
			mapItems  = null;
			mapItems  = new MapItem[count-1];
			numberOfBlocks = count;
		}
	}


	public class MapItem {
		public String id = "";
		public int revisionNo = 0;
		public int size = 0;
	}

	class SVPReferenceParams {

		private static final int RESERVED_SIZE = 256;

		public String  blockID = "SVPReferenceParams";
		public int	   size;
		public int     lossDeviation = 0;
		public int     reflectanceDeviation = 0;
		public int     lossCoefficientDeviation = 0;
		public int     fullLossDeviation = 0;
		public byte[]  filterCode = new byte[2];
		public byte    isLowPower;
		public byte    isHighResolution;
		public byte[]  reserved;

		public SVPReferenceParams(){
			filterCode[0] = (byte)'N';
			filterCode[1] = (byte)'O';
			isLowPower = (byte)0;
			isHighResolution = (byte)0;
			// These 256 zero bytes are packed as they are at the end of the SVP block.
			reserved = new byte[RESERVED_SIZE];
			for (int i = 0; i < RESERVED_SIZE; i++){
				reserved[i] = (byte) 0;
			}
		}
	}

	public class SpecialProprietary {
		public String  blockID;
		public int	   size;
		public byte[]  buffer;
	}

	public class SupParams {
		public String  blockID = "SupParams";
		public int	   size;
		public String  supplierName = " ";
		public String  otdrMainFrameID = " ";
		public String  otdrMainFrameSN = " ";
		public String  opticalModuleID = " ";
		public String  opticalModuleSN = " ";
		public String  softwareRevision = " ";
		public String  other = " ";
	}

	public static final int SOR_FILE_VERSION = 10;

	public static final int CURSOR_A_INDEX = 0;
	public static final int CURSOR_B_INDEX = 1;
	public static final int CURSOR_LA_INDEX = 2;
	public static final int CURSOR_RB_INDEX = 3;
	public static final int CURSOR_CENTER_INDEX = 4;
	public static final int MAX_CURSORS = 5;
	public static final float const_E_per_km = 299792.47F;
	public static final float MIN_AUTO_RT_VALUE = -65.0F; 
	private static final float MIN_PTHOTODETECTOR_BAND_WIDTH_MHZ = 0.33F;
	private static final float MAX_PTHOTODETECTOR_BAND_WIDTH_MHZ = 100.0F;
	private final boolean SOR_CALC_PULSE_DEBUG = false;
	private int afterPulseIndex = -1;
	private int justPulseIndex = -1;

	static final int MAX_POSSIBLE_CRACK_COUNT = 1;
	static final int MAX_PULSE_WIDTH_RATIO = 16;

	private boolean isCursorsFixed = false;

	public Map map;
	public GenParams genParams;
	public SupParams supParams;
	public FxdParams fxdParams;

	public KeyEvents keyEvents;
	public LnkParams lnkParams;
	public DataPts dataPts;
	public SVPReferenceParams svpReferenceParams;
	public SpecialProprietary[] specialProprietary;
	public int specialProprietaryCount;
	public Cksum cksum;
	public OTDRCursor[] cursor;
	private OTDRCursor[] savedCursorPrivate;

	public LSALineParameters[] lsaLine;
	public int positiveDistanceIndex;
	public int activeCursor;
	public float realDistance;
	public String filePath;

	public boolean isKeyEventsPresent;
	public boolean isLnkParamsPresent;
	public boolean isDataPtsPresent;
	public boolean isSVPReferenceParamsPresent;

	int indexOffset;
	int yOffset;
	int maxYOffset;

	private byte[] tmpBuffer;
	private byte[] sorFileBuffer;
	private int sorFileBufferSize;
	private int bufferOffset;
	private float xStep;
	private float yStep;
	private float pointWeight;
	private float exactMaxData;
	private boolean isEndOfFiberJustAfterPulse=false;

	public SorFile(){
		this.filePath = "untitled.sor";
		this.sorFileBuffer = null;
		this.sorFileBufferSize = 0;

		this.map = new Map();
		this.genParams = new GenParams();
		this.supParams = new SupParams();
		this.fxdParams = new FxdParams();
		this.keyEvents = new KeyEvents();
		this.lnkParams = new LnkParams(); 
		this.dataPts = new DataPts(); 
		this.svpReferenceParams = new SVPReferenceParams();
		this.specialProprietary = null;
		this.cksum = new Cksum(); 

		// One cursor per index constant, CURSOR_A_INDEX to CURSOR_CENTER_INDEX, so MAX_CURSORS
		// must stay one past the highest index. savedCursorPrivate starts with null entries.
		this.cursor = new OTDRCursor[MAX_CURSORS];
		this.savedCursorPrivate = new OTDRCursor[MAX_CURSORS];
		for (int i = 0; i < this.cursor.length; i++){
			this.cursor[i] = new OTDRCursor(); 
		}


		this.lsaLine = new LSALineParameters[2];
		for (int i = 0; i < this.lsaLine.length; i++){
			this.lsaLine[i] = new LSALineParameters(); 
		}

		this.isKeyEventsPresent = false;
		this.isLnkParamsPresent = false;
		this.isDataPtsPresent = false;
		this.isSVPReferenceParamsPresent = false;
		this.specialProprietaryCount = 0;
		this.isEndOfFiberJustAfterPulse=false;
	}

	public void saveCSVFile(String filePath){
		try{
			File file = new File(filePath);
			FileOutputStream fout = new FileOutputStream(file);
			DataOutputStream out = new DataOutputStream(fout);
			String tmpS = new String(); 
			for (int i = 0; i < this.fxdParams.pulseWidthsUsed.length; i++){
				tmpS = String.format("pulse width[%d] (ns);%d\r", i, this.fxdParams.pulseWidthsUsed[i]);
				out.writeBytes(tmpS);
			}
			// groupIndex is stored scaled by 100000, so 146800 prints as 1.468000. %f follows the
			// default locale, so the decimal separator may be a comma.
			tmpS = String.format("n;%f\r", ((float)this.fxdParams.groupIndex/100000.0));   
			out.writeBytes(tmpS);
			tmpS = String.format("number of samples;%d\r", this.dataPts.numberOfDataPoints);   
			out.writeBytes(tmpS);
			tmpS = "\r\r";   
			out.writeBytes(tmpS);
			tmpS = "km;dB\r";   
			out.writeBytes(tmpS);
			for (int i = 0; i < this.dataPts.numberOfDataPoints; i++){
				// One row per data point: distance in km and the negated scaled level, each ended
				// by a lone carriage return. writeBytes keeps only the low byte of each char.
				tmpS = String.format("%f;%f\r", (float)this.recalcDistance(i), -this.dataPts.scaledData[i]);   
				out.writeBytes(tmpS);
			}
		} catch(Exception e) {
			System.out.println("Error:"+e.getMessage());
		}   

	}


	/**
	 * Returns the byte count taken from the file length; errors are only printed, never passed to
	 * the caller.
	 */
	public int loadSorFileBuffer(String filePath){
		this.sorFileBufferSize = 0;
		try{

			File file = new File(filePath);
			// File.length returns 0 for a missing file, so a missing or empty file both end in the
			// zero-length exception and a return of 0.
			this.sorFileBufferSize = (int)file.length();
			if (this.sorFileBufferSize == 0){
				System.out.println("Zero length file");
				throw new IOException("File length is zero: "+filePath);
			}
			FileInputStream fin = new FileInputStream(file);
			DataInputStream in = new DataInputStream(fin);
			if (this.sorFileBuffer != null)this.sorFileBuffer = null;
			this.sorFileBuffer = new byte[this.sorFileBufferSize];
			in.readFully(this.sorFileBuffer);
		} catch(Exception e) {
			System.out.println("Error:"+e.getMessage());
		}   
		return sorFileBufferSize;
	}

	/**
	 * Rebuilds the buffer from the current fields before writing, so the file reflects any edits
	 * made since loading.
	 */
	public void saveSorFileBuffer(String filePath){
		this.createSorFileBuffer();

		try{
			File file = new File(filePath);
			FileOutputStream fos = new FileOutputStream(file);
			DataOutputStream out = new DataOutputStream(fos);
			out.write(this.sorFileBuffer,0,this.sorFileBuffer.length); 
			out.flush();
		} catch(Exception e) {
			System.out.println("Error:"+e.getMessage());
		}

	}

	private void startPacking(){
		this.sorFileBufferSize = 0;
		this.bufferOffset = 0;
		this.sorFileBuffer = null;
		this.tmpBuffer = null;
		// Scratch space of 1 MiB for every block except Map; nothing here enlarges it, so the
		// packed body must fit.
		this.tmpBuffer = new byte[1024*1024];

	}


	/**
	 * Packs every block except Map into a scratch buffer first, because the Map block sits at the
	 * start of the file and its size and entries depend on the sizes of all later blocks. Each
	 * call rebuilds the whole file from the current field values.
	 */
	public void createSorFileBuffer(){
		int i;
		// Holds the entries in packing order; Map is not listed, so at most 255 other blocks fit,
		// and more throws ArrayIndexOutOfBoundsException.
		MapItem[] mapItems = new MapItem[255];
		int oldBufferSize;
		this.startPacking();
		this.map.blockID = "Map";
		// Starts at 1 for the Map block itself and is bumped before each block, so repeated calls
		// do not carry over the previous count.
		this.map.numberOfBlocks = 1;

		// General Parameters block
		oldBufferSize = this.bufferOffset;
		this.map.numberOfBlocks++;
		this.genParams.blockID = "GenParams";
		this.packValue(this.genParams.blockID);
		this.packValue(this.genParams.languageCode);
		this.packValue(this.genParams.cableID);
		this.packValue(this.genParams.fiberID);
		this.packValue(this.genParams.fiberType);
		this.packValue(this.genParams.nominalWaveLength);
		this.packValue(this.genParams.originatingLocation);
		this.packValue(this.genParams.terminatingLocation);
		this.packValue(this.genParams.cableCode);
		this.packValue(this.genParams.currentDataFlag);
		this.packValue(this.genParams.userOffset);   
		this.packValue(this.genParams.userOffsetDistance); 
		this.packValue(this.genParams.operatorCode);
		this.packValue(this.genParams.comment);
		this.genParams.size = this.bufferOffset - oldBufferSize;
		mapItems[this.map.numberOfBlocks-2] = new MapItem();
		mapItems[this.map.numberOfBlocks-2].id = this.genParams.blockID;
		mapItems[this.map.numberOfBlocks-2].size = this.genParams.size;

		// Supplier Parameters block
		oldBufferSize = this.bufferOffset;
		this.map.numberOfBlocks++;
		this.supParams.blockID = "SupParams";
		this.packValue(this.supParams.blockID);
		this.packValue(this.supParams.supplierName);
		this.packValue(this.supParams.otdrMainFrameID);
		this.packValue(this.supParams.otdrMainFrameSN);
		this.packValue(this.supParams.opticalModuleID);
		this.packValue(this.supParams.opticalModuleSN);
		this.packValue(this.supParams.softwareRevision);
		this.packValue(this.supParams.other);
		this.supParams.size = this.bufferOffset - oldBufferSize;
		mapItems[this.map.numberOfBlocks-2] = new MapItem();
		mapItems[this.map.numberOfBlocks-2].id = this.supParams.blockID;
		mapItems[this.map.numberOfBlocks-2].size = this.supParams.size;

		// Fixed Parameters block
		oldBufferSize = this.bufferOffset;
		this.map.numberOfBlocks++;
		this.fxdParams.blockID = "FxdParams";
		this.packValue(this.fxdParams.blockID);
		this.packValue(this.fxdParams.dateTimeStamp);
		this.packValue(this.fxdParams.unitsOfDistance);
		this.packValue(this.fxdParams.actualWaveLength);
		this.packValue(this.fxdParams.acquisitionOffset);
		this.packValue(this.fxdParams.acquisitionOffsetDistance);
		this.packValue(this.fxdParams.totalNumberOfPulseWidthsUsed);
		// Each of these arrays must hold at least totalNumberOfPulseWidthsUsed entries.
		for (i = 0; i < this.fxdParams.totalNumberOfPulseWidthsUsed; i++){this.packValue(this.fxdParams.pulseWidthsUsed[i]); }   
		for (i = 0; i < this.fxdParams.totalNumberOfPulseWidthsUsed; i++){this.packValue(this.fxdParams.dataSpacing[i]); }   
		for (i = 0; i < this.fxdParams.totalNumberOfPulseWidthsUsed; i++){this.packValue(this.fxdParams.numberOfDataPointsForEachPulseWidth[i]); }   
		this.packValue(this.fxdParams.groupIndex);
		this.packValue(this.fxdParams.backscatterCoefficient);
		this.packValue(this.fxdParams.numberOfAverages);

		// Fields written with packUnsignedShort are ints that must stay within 0 to 65535 to fit
		// the two-byte field.
		this.packUnsignedShort(this.fxdParams.averagingTime);
		this.packValue(this.fxdParams.acquisitionRange);
		this.packValue(this.fxdParams.acquisitionRangeDistance);
		this.packValue(this.fxdParams.frontPannelOffset);

		this.packUnsignedShort(this.fxdParams.noiseFloorLevel);
		this.packValue(this.fxdParams.noiseFloorScaleFactor);
		this.packUnsignedShort(this.fxdParams.powerOffsetFirstPoint);
		this.packUnsignedShort(this.fxdParams.lossThreshold);
		this.packUnsignedShort(this.fxdParams.reflectanceThreshold);
		this.packUnsignedShort(this.fxdParams.endOfFiberThreshold);
		this.packValue(this.fxdParams.traceType);
		for (i = 0; i < this.fxdParams.windowCoordinates.length; i++ ){this.packValue(this.fxdParams.windowCoordinates[i]); }   
		this.fxdParams.size = this.bufferOffset - oldBufferSize;
		mapItems[this.map.numberOfBlocks-2] = new MapItem();
		mapItems[this.map.numberOfBlocks-2].id = this.fxdParams.blockID;
		mapItems[this.map.numberOfBlocks-2].size = this.fxdParams.size;

		// Key Events block
		if (this.isKeyEventsPresent){
			oldBufferSize = this.bufferOffset;
			this.map.numberOfBlocks++;
			this.keyEvents.blockID = "KeyEvents";
			this.packValue(this.keyEvents.blockID);
			this.packValue(this.keyEvents.numberOfKeyEvents);
			for (i = 0; i < this.keyEvents.numberOfKeyEvents; i++) {
				this.packValue(this.keyEvents.events[i].eventNumber);
				this.packValue(this.keyEvents.events[i].eventPropagationTime);
				this.packValue(this.keyEvents.events[i].attenuationCoefficientLeadInFiber);
				this.packValue(this.keyEvents.events[i].eventLoss);

				this.packValue(this.keyEvents.events[i].eventReflectance);
				this.packValue(this.keyEvents.events[i].eventCode);
				this.packValue(this.keyEvents.events[i].lossMeasurmentTechnique);
				for (int j = 0; j < this.keyEvents.events[i].markerLocations.length; j++){
					this.packValue(this.keyEvents.events[i].markerLocations[j]);
				}
				this.packValue(this.keyEvents.events[i].comment);
			}   
			this.packValue(this.keyEvents.endToEndLoss);
			for (i = 0; i < this.keyEvents.endToEndMarkerPosition.length; i++){
				this.packValue(this.keyEvents.endToEndMarkerPosition[i]);
			}
			this.packUnsignedShort(this.keyEvents.opticalReturnLoss);
			for (i = 0; i < this.keyEvents.opticalReturnLossMarkerPosition.length; i++){
				this.packValue(this.keyEvents.opticalReturnLossMarkerPosition[i]);
			} 
			this.keyEvents.size = this.bufferOffset - oldBufferSize;
			mapItems[this.map.numberOfBlocks-2] = new MapItem();
			mapItems[this.map.numberOfBlocks-2].id = this.keyEvents.blockID;
			mapItems[this.map.numberOfBlocks-2].size = this.keyEvents.size;
		}

		// Link Parameters block
		if (this.isLnkParamsPresent){
			oldBufferSize = this.bufferOffset;
			this.map.numberOfBlocks++;
			this.lnkParams.blockID = "LnkEvents";
			this.packValue(this.lnkParams.blockID);
			this.packValue(this.lnkParams.totalNumberOfLandmarks);

			for (i = 0; i < this.lnkParams.totalNumberOfLandmarks; i++) {
				this.packValue(this.lnkParams.landmarks[i].landmarkNumber);
				this.packValue(this.lnkParams.landmarks[i].landmarkCode);
				this.packValue(this.lnkParams.landmarks[i].landmarkLocation);
				this.packValue(this.lnkParams.landmarks[i].relatedEventNumber);

				for (int j = 0; j < this.lnkParams.landmarks[i].gpsInformation.length; j++){
					this.packValue(this.lnkParams.landmarks[i].gpsInformation[j]);
				} 
				this.packValue(this.lnkParams.landmarks[i].fiberCorrectionFactorLeadInFiber);
				this.packValue(this.lnkParams.landmarks[i].sheathMarkerEnteringLandmark);
				this.packValue(this.lnkParams.landmarks[i].sheathMarkerLeavingLandmark);
				this.packValue(this.lnkParams.landmarks[i].unitsOfSheathMarkerLeavingLandmark);
				this.packValue(this.lnkParams.landmarks[i].modeFieldDiameterLeavingLandmark);
				this.packValue(this.lnkParams.landmarks[i].comment);
			}   
			this.lnkParams.size = this.bufferOffset - oldBufferSize;
			mapItems[this.map.numberOfBlocks-2] = new MapItem();
			mapItems[this.map.numberOfBlocks-2].id = this.lnkParams.blockID;
			mapItems[this.map.numberOfBlocks-2].size = this.lnkParams.size;
		}

		// Data Points block
		if (this.isDataPtsPresent){
			int dataIndex;
			oldBufferSize = this.bufferOffset;
			this.map.numberOfBlocks++;
			this.dataPts.blockID = "DataPts";
			this.packValue(this.dataPts.blockID);
			this.packValue(this.dataPts.numberOfDataPoints);
			this.packValue(this.dataPts.totalNumberScaleFactorsUsed);
			dataIndex = 0;
			// Data values are written in consecutive groups, one per scale factor; dataIndex runs
			// on through all groups, so the group counts must add up to no more than data.length.
			for (i = 0; i < this.dataPts.totalNumberScaleFactorsUsed; i++){
				this.packValue(this.dataPts.totalDataPointsUsingScaleFactor[i]);
				this.packValue(this.dataPts.scaleFactors[i]);
				for (int j = 0; j < this.dataPts.totalDataPointsUsingScaleFactor[i]; j++){
					this.packUnsignedShort(this.dataPts.data[dataIndex]);
					dataIndex += 1;
				}
			}
			this.dataPts.size = this.bufferOffset - oldBufferSize;
			mapItems[this.map.numberOfBlocks-2] = new MapItem();
			mapItems[this.map.numberOfBlocks-2].id = this.dataPts.blockID;
			mapItems[this.map.numberOfBlocks-2].size = this.dataPts.size;
		}

		// SVP Reference Parameters block
		if (this.isSVPReferenceParamsPresent){
			 oldBufferSize = this.bufferOffset;
			 this.map.numberOfBlocks++;
			 this.svpReferenceParams.blockID = "SVPReferenceParams";
			 this.packValue(this.svpReferenceParams.blockID);
			 this.packUnsignedShort(this.svpReferenceParams.lossDeviation);
			 this.packUnsignedShort(this.svpReferenceParams.reflectanceDeviation);
			 this.packUnsignedShort(this.svpReferenceParams.lossCoefficientDeviation);
			 this.packUnsignedShort(this.svpReferenceParams.fullLossDeviation);
			 this.packValue(this.svpReferenceParams.filterCode);
			 this.packValue(this.svpReferenceParams.isLowPower);
			 this.packValue(this.svpReferenceParams.isHighResolution);
			 this.packValue(this.svpReferenceParams.reserved); 
			 this.svpReferenceParams.size = this.bufferOffset - oldBufferSize;
			 mapItems[this.map.numberOfBlocks-2] = new MapItem();
			 mapItems[this.map.numberOfBlocks-2].id = this.svpReferenceParams.blockID;
			 mapItems[this.map.numberOfBlocks-2].size = this.svpReferenceParams.size;
		}

		// Special Proprietary block
		for (i = 0; i < this.specialProprietaryCount; i++){
			this.map.numberOfBlocks++;
			this.packValue(this.specialProprietary[i].blockID);
			this.packValue(this.specialProprietary[i].buffer);
			mapItems[this.map.numberOfBlocks-2] = new MapItem();
			mapItems[this.map.numberOfBlocks-2].id = this.specialProprietary[i].blockID;
			// Size is counted as the id length plus one plus the buffer length rather than
			// measured from bufferOffset; keep it in step with how these two values are packed.
			mapItems[this.map.numberOfBlocks-2].size = this.specialProprietary[i].blockID.length()+1+this.specialProprietary[i].buffer.length;
		}

		// Checksum  block
		oldBufferSize = this.bufferOffset;
		this.map.numberOfBlocks++;
		this.cksum.blockID = "Cksum";
		this.packValue(this.cksum.blockID);
		// The checksum is packed as zero here and replaced once the whole buffer exists.
		this.cksum.checksum = (int)0;
		this.packUnsignedShort(this.cksum.checksum);
		this.cksum.size = this.bufferOffset - oldBufferSize;
		mapItems[this.map.numberOfBlocks-2] = new MapItem();
		mapItems[this.map.numberOfBlocks-2].id = this.cksum.blockID;
		mapItems[this.map.numberOfBlocks-2].size = this.cksum.size;

		// numberOfBlocks counts the Map block itself, so the map lists numberOfBlocks-1 entries;
		// for the same reason each entry was stored at index numberOfBlocks-2 while packing.
		this.map.createMapItems((short)this.map.numberOfBlocks);
		// SOR_FILE_VERSION 10 gives revision 200, written as an unsigned short for the map and for
		// every entry.
		this.map.revisionNo = SOR_FILE_VERSION*20;
		// Header size is the id plus one terminating byte, 2 for the revision, 4 for the size and
		// 2 for the block count; each entry adds its id plus one, 2 and 4. With only GenParams,
		// SupParams, FxdParams and Cksum: 12 + 16 + 16 + 16 + 12 = 72 bytes. This sum must match
		// what the packing below writes, or the error dialog is shown.
		this.map.size = this.map.blockID.length()+1;
		this.map.size += 2;
		this.map.size += 4;
		this.map.size += 2;
		for (i = 0; i < this.map.numberOfBlocks-1; i++){
			this.map.mapItems[i] = new MapItem();
			this.map.mapItems[i].id = mapItems[i].id;
			this.map.mapItems[i].revisionNo = this.map.revisionNo;
			this.map.mapItems[i].size = mapItems[i].size;
			this.map.size += this.map.mapItems[i].id.length()+1;
			this.map.size += 2;
			this.map.size += 4;
		}   
		this.sorFileBufferSize = this.bufferOffset + this.map.size;
		this.sorFileBuffer = new byte[this.sorFileBufferSize];
		// The body moves up by map.size bytes so the map can fill bytes 0 to map.size-1.
		for (i = this.map.size; i < this.sorFileBufferSize; i++){
			this.sorFileBuffer[i] = this.tmpBuffer[i-this.map.size];
		}   
		this.tmpBuffer = null;

		this.bufferOffset = 0;  
		// Sized exactly to the computed map size; only that many bytes are copied to the front of
		// the file.
		this.tmpBuffer = new byte[this.map.size];

		// pack the map block, then copy it to the start of the sor file buffer

		this.packValue(this.map.blockID);
		this.packUnsignedShort(this.map.revisionNo);
		this.packValue(this.map.size);
		this.packValue(this.map.numberOfBlocks);
		for (i = 0; i < this.map.numberOfBlocks-1; i++){
			this.packValue(this.map.mapItems[i].id);
			this.packUnsignedShort(this.map.mapItems[i].revisionNo);
			this.packValue(this.map.mapItems[i].size);
		}   

		// A difference means the size sums and the packing calls disagree, and the map would not
		// line up with the body.
		if (this.bufferOffset != this.map.size){
			String errString = String.format("error sor file map size = %d, bufferOffset = %d", this.map.size, this.bufferOffset);
			JOptionPane.showMessageDialog(null, 
					errString, 
					"OTDR View",
					JOptionPane.ERROR_MESSAGE);
		}

		for (i = 0; i < this.map.size; i++){
			this.sorFileBuffer[i] = this.tmpBuffer[i];
		}

		this.verifyCheckSum(false);

		// Cksum is packed last, so its two-byte field is the final two bytes of the file; the
		// value left in cksum.checksum by verifyCheckSum is stored there low byte first.
		this.sorFileBuffer[this.sorFileBufferSize-2] = (byte)(this.cksum.checksum & 0x00FF);
		this.sorFileBuffer[this.sorFileBufferSize-1] = (byte)((this.cksum.checksum >> 8) & 0x00FF);

		this.tmpBuffer = null;
		mapItems = null;

		if (this.sorFileBufferSize != this.sorFileBuffer.length){
			String errString = String.format("error sor file sorFileBuffer.length = %d, sorFileBufferSize = %d", this.sorFileBuffer.length, this.sorFileBufferSize);
			JOptionPane.showMessageDialog(null, 
					errString, 
					"OTDR View",
					JOptionPane.ERROR_MESSAGE);
		}

	}

}
