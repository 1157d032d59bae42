/*
 * Reads, edits, analyses and writes one OTDR trace held as SOR-format blocks. loadSorFileBuffer or
 * createFromBuffer fills sorFileBuffer, and extractSorFile parses the Map block and then each
 * listed block through one shared little-endian read position. createSorFileBuffer does the
 * reverse: it packs the block objects, computes block sizes, the map and a CRC into a new image,
 * which saveSorFileBuffer writes. DataPts values become scaledData in dB, and FxdParams
 * (pulse-width segments, data spacing, group index, acquisition offset) drives the index, time and
 * distance conversions that every measurement relies on. Cursors, least-squares lines, dead zones,
 * reflectance and ORL feed fixEvent. doAuto and doAnalysisByTemplateEvents build key events
 * automatically from rough searches that start after the launch-pulse index found by
 * recalcIndexAfterPulse; FxdParams must be read before DataPts, and methods that change events
 * finish with createSorFileBuffer so the image matches the fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.swing.JOptionPane;

/**
 * Every nested block class is an inner (non-static) class, so its instances belong to one SorFile.
 * KeyEvents.insertEvent and OTDRCursor.setDataIndex read or set this object's fields
 * (isKeyEventsPresent, positiveDistanceIndex, dataPts) directly.
 */
public class SorFile {

	/**
	 * Checksum block. createSorFileBuffer packs the id with a zeroed two-byte value, then
	 * overwrites the last two bytes of the image with the CRC that verifyCheckSum stores in
	 * checksum. Its packed size is 8: "Cksum" plus terminator (6) plus 2.
	 */
	public class Cksum {
		public String  blockID = "Cksum";
		public int	   size;
		public int     checksum;
	}

    /**
     * General parameters, packed and extracted field by field in declaration order. The two-byte
     * arrays are written raw, strings get a zero terminator, shorts take 2 bytes and ints 4. The
     * defaults give every string a single space, so an untouched string packs as 2 bytes.
     */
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
        /**
         * Packed length in bytes, set by createSorFileBuffer; extraction does not update it.
         */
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


	/**
	 * Straight line y = slope·x + intercept, where x is a data index and y a scaledData value in
	 * dB; getA is the slope and getB the intercept. getLSALine fills it by least squares and
	 * get2PLine through two points; both return the zero line when no data is loaded.
	 */
	public class LSALineParameters {

		private float slope;
		private float intercept; 

		public LSALineParameters(float slope, float intercept) {
			this.slope = slope;
			this.intercept = intercept;
		}

		public LSALineParameters() {
			this(0.0F, 0.0F);
		}

		float getA() {
			return this.slope;
		}

		float getB() {
			return this.intercept;
		}

		void setA(float slope) {
			this.slope = slope;
		}

		void setB(float intercept) {
			this.intercept = intercept;
		}

		/**
		 * x is a long, so int data indices widen implicitly; e.g. slope 0.002, intercept 5.0 and x
		 * 1000 give 7.0.
		 */
		float getY(long x) {
			return this.slope * x + this.intercept;
		}
	}


	/**
	 * Link parameters. totalNumberOfLandmarks drives both the pack loop and the extract loop, so
	 * it must not exceed landmarks.length.
	 */
	public class LnkParams {
		public String  blockID = "LnkParams";
		public int	   size;
		public short   totalNumberOfLandmarks = 0;
		public Landmark[]       landmarks = null;

		/**
		 * Replaces the array with numberOfLandmarks empty (null) slots and sets the count. Each
		 * slot must then receive a Landmark, as extractLnkParamsBlock does, before
		 * createSorFileBuffer dereferences them.
		 */
		public void createLnkParamsItem(short numberOfLandmarks){
			if (landmarks != null){landmarks = null;}
			landmarks = new Landmark[numberOfLandmarks];
			totalNumberOfLandmarks = numberOfLandmarks;
		}
	}

    /**
     * Map block. numberOfBlocks counts the Map block itself, so mapItems holds numberOfBlocks - 1
     * entries, one per following block in file order.
     */
    public class Map
    {
        public String blockID = null;
        public int revisionNo = 0;
        public int size = 0;
        public short numberOfBlocks = 1;
        public MapItem[] mapItems = null; // array of MapItems which describe the order and content of all the blocks in an SOR file

        /**
         * Allocates count - 1 empty slots because the Map block has no entry for itself; count
         * must be at least 1, and createSorFileBuffer fills each slot afterwards.
         */
        public void createMapItems(short count)
        {
            mapItems = null;
            mapItems = new MapItem[count - 1];
            numberOfBlocks = count;
        }
    }

    /**
     * One map entry: block id, revision and byte size. extractSorFile uses the size only to skip
     * blocks it does not recognize.
     */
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
	
	/**
	 * SVP reference parameters. The four deviations are in 1/1000 dB units;
	 * doAnalysisByTemplateEvents compares sample-versus-template differences against them and
	 * treats a zero deviation as no check. Packed as four unsigned shorts, 2 filter bytes, two
	 * flag bytes and the reserved bytes.
	 */
	class SVPReferenceParams{
		/**
		 * The reserved array length set here also fixes how many bytes
		 * extractSVPReferenceParamsBlock reads, so changing it changes the block layout in both
		 * directions.
		 */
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

	/**
	 * A block kept as raw bytes. createSorFileBuffer writes blockID with its terminator and then
	 * buffer, and derives the map size from those two, so size itself is not used when packing.
	 */
	public class SpecialProprietary {
		public String  blockID;
		public int	   size;
		public byte[]  buffer;
	}
	/**
	 * Supplier parameters: eight zero-terminated strings, packed and extracted in this order.
	 */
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

	/**
	 * createSorFileBuffer writes SOR_FILE_VERSION * 20 = 200 as the revision of the map and of
	 * every map item.
	 */
	public static final int SOR_FILE_VERSION = 10;

	/**
	 * Indices into cursor and savedCursors. In LSA mode setActiveCursorWithRangeControl keeps LA <
	 * A < CENTER < B < RB; in the other modes it keeps only A < B.
	 */
	public static final int CURSOR_A_INDEX = 0;
	public static final int CURSOR_B_INDEX = 1;
	public static final int CURSOR_LA_INDEX = 2;
	public static final int CURSOR_RB_INDEX = 3;
	public static final int CURSOR_CENTER_INDEX = 4;
	public static final int MAX_CURSORS = 5;
	/**
	 * Propagation constant in km per second. Every index-to-distance conversion multiplies a time
	 * in seconds by it and divides by the group index (stored ×100000), and calcORL uses it as c.
	 */
	public static final float const_E_per_km = 299792.47F;
	/**
	 * Default reflection threshold in dB for doAuto when the file's reflectanceThreshold is 0. It
	 * is also the lower bound of the threshold loop in findReflectRoughEventsAndEndOfFiber.
	 */
	public static final float MIN_AUTO_RT_VALUE = -65.0F; 
	/**
	 * Bandwidth bounds for the on-screen pulse width estimate: the narrow bound yields the widest
	 * pulse and the wide bound the narrowest (see getPulseWidthOnTheScreenInNanoseconds).
	 */
	private static final float MIN_PTHOTODETECTOR_BAND_WIDTH_MHZ = 0.33F;
	private static final float MAX_PTHOTODETECTOR_BAND_WIDTH_MHZ = 100.0F;
	/**
	 * Passed as the condition argument to the pulse-width QDEBUG calls.
	 */
	private final boolean SOR_CALC_PULSE_DEBUG = false;

    /**
     * Results cached by recalcIndexAfterPulse. afterPulseIndex is the first index the analysis
     * treats as past the launch pulse, and justPulseIndex is the index of steepest LSA attenuation
     * from the pulse end; both stay -1 until the first recalculation.
     */
    private int afterPulseIndex = -1;
	private int justPulseIndex = -1;

	/**
	 * The after-pulse search stops when crackCount exceeds this, so the second return of the trace
	 * into the tolerance band around its maximum ends it.
	 */
	static final int MAX_POSSIBLE_CRACK_COUNT = 1;
	/**
	 * Limits the after-pulse search to the first (numberOfDataPoints - 1) / 16 indices; e.g. 16001
	 * points give index 1000.
	 */
	static final int MAX_PULSE_WIDTH_RATIO = 16;

	/**
	 * When true, setActiveCursorWithRangeControl shifts all five cursors by the same amount
	 * instead of moving one.
	 */
	private boolean isCursorsFixed = false;

	public Map map;
	public GenParams genParams;
	public SupParams supParams;


	public FxdParams    fxdParams;	    // FxdParams information 

	public KeyEvents keyEvents;
	public LnkParams lnkParams;

	public DataPts      dataPts;		// SOR file DataPts data block representation
	public SVPReferenceParams svpReferenceParams;
	/**
	 * specialProprietaryCount, not the array length, decides how many entries createSorFileBuffer
	 * packs, and the array must hold at least that many. extractSorFile does not fill this array.
	 */
	public SpecialProprietary[] specialProprietary;
	public int specialProprietaryCount;
	public Cksum cksum;
	public OTDRCursor[] cursor;
	/**
	 * Written only by saveCursors and read by restoreCursors.
	 */
	private OTDRCursor[] savedCursors;

	/**
	 * Left [0] and right [1] LSA lines. doAuto and findEndOfFiber overwrite them while building
	 * events, and fixEvent reads lsaLine[0] in MEASURE_MODE_APPROX_LOSS.
	 */
	public LSALineParameters[] lsaLine;
    /**
     * First data index whose distance is not negative, set by updatePositiveDistanceIndex.
     * OTDRCursor.setDataIndex and setActiveCursorWithRangeControl raise lower indices to it.
     */
    public int positiveDistanceIndex;
	/**
	 * Index into cursor of the cursor that moveActiveCursor and setActiveCursorWithRangeControl
	 * move.
	 */
	public int activeCursor;
	public float realDistance;
	public String filePath;

    /**
     * Flags for the optional blocks. extractMapBlock sets them from the map, createSorFileBuffer
     * packs a block only when its flag is true, and KeyEvents.insertEvent sets isKeyEventsPresent.
     */
    public boolean isKeyEventsPresent = false;
    public boolean isLnkParamsPresent = false;
    public boolean isDataPtsPresent = false;
    public boolean isSVPReferenceParamsPresent = false;
    /**
     * View offsets: indexOffset is in data points. setDefaultMeasureParameters resets both, and
     * recalcXYSteps copies the reference file's values, converting indexOffset through time.
     */
    int indexOffset;
	int yOffset;
	int maxYOffset;

    /**
     * Scratch area that packValue and packUnsignedShort write into at bufferOffset. startPacking
     * allocates 1 MiB, and createSorFileBuffer replaces it with a map-sized array for its second
     * pass.
     */
    private byte[] tmpBuffer;// temporary buffer of bytes
    /**
     * The whole file image: filled by loadSorFileBuffer or createFromBuffer and read by the
     * extract methods, or rebuilt by createSorFileBuffer for saving.
     */
    private byte[] sorFileBuffer; // sorFile loaded to this buffer
	private int sorFileBufferSize;
    /**
     * One position shared by packing (into tmpBuffer) and extraction (from sorFileBuffer).
     * startPacking and startExtraction reset it, so a pack and an extraction must not be
     * interleaved.
     */
    private int bufferOffset; // offset in sorFileBuffer
	/**
	 * Pixels per data point and per dB, set by recalcXYSteps; pointWeight is 1 / xStep, the number
	 * of data points per pixel.
	 */
	private float xStep;
	private float yStep;
	private float pointWeight;
    private float exactMaxData; // maximum of scaled data before rounding to the 5 dB grid
    /**
     * Set by recalcIndexAfterPulse when the trace returns to its maximum level twice inside the
     * after-pulse search. findReflectRoughEventsAndEndOfFiber then marks the connector event as
     * the end of fiber and stops.
     */
    private boolean isEndOfFiberJustAfterPulse = false;

	/**
	 * Builds an empty file with default block contents. There are no data points yet (scaledData
	 * is null), so the analysis methods need a parsed buffer first.
	 */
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
		// must stay one past the highest index. savedCursors starts with null entries.
		this.cursor = new OTDRCursor[MAX_CURSORS];
		this.savedCursors = new OTDRCursor[MAX_CURSORS];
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

	/**
	 * Writes a semicolon-separated text file with "\r" line ends. It holds one line per pulse
	 * width, the group index as n, the point count, two empty lines and a header, then one "km;dB"
	 * row per point with the dB value negated. String.format uses the default locale, so the
	 * decimal separator may be a comma. Returns false on any exception.
	 */
	public boolean saveCSVFile(String filePath){
		File file = new File(filePath);
		try (FileOutputStream fout = new FileOutputStream(file)) {
			DataOutputStream out = new DataOutputStream(fout);
			String tmpS = new String(); 
			for (int i = 0; i < this.fxdParams.pulseWidthsUsed.length; i++){
				tmpS = String.format("pulse width[%d] (ns);%d\r", i, this.fxdParams.pulseWidthsUsed[i]);
				out.writeBytes(tmpS);
			}
			// groupIndex is stored ×100000; e.g. 146800 prints as 1.468000.
			tmpS = String.format("n;%f\r", ((float)this.fxdParams.groupIndex/100000.0));   
			out.writeBytes(tmpS);
			tmpS = String.format("number of samples;%d\r", this.dataPts.numberOfDataPoints);   
			out.writeBytes(tmpS);
			tmpS = "\r\r";   
			out.writeBytes(tmpS);
			tmpS = "km;dB\r";   
			out.writeBytes(tmpS);
			for (int i = 0; i < this.dataPts.numberOfDataPoints; i++){
				// Distances come from recalcDistance, so points before the first positive distance
				// print as 0.
				tmpS = String.format("%f;%f\r", (float)this.recalcDistance(i), -this.dataPts.scaledData[i]);   
				out.writeBytes(tmpS);
			}
		} catch(Exception e) {
			System.out.println("Error:"+e.getMessage());
			return false;
		}   
		return true;
	}


	/**
	 * Returns the byte count taken from the file length, or 0 when the file cannot be read.
	 */
	public int loadSorFileBuffer(String filePath){
		this.sorFileBufferSize = 0;
		try{

			File file = new File(filePath);
			// The length is cast to int and the file is read in one piece. Nothing is parsed here;
			// extractSorFile must be called afterwards to fill the block objects.
			this.sorFileBufferSize = (int)file.length();
			if (this.sorFileBufferSize == 0){
				System.out.println("Zero length file");
				throw new IOException("File length is zero: "+filePath);
			}
			try (FileInputStream fin = new FileInputStream(file)) {
				DataInputStream in = new DataInputStream(fin);
				if (this.sorFileBuffer != null)this.sorFileBuffer = null;
				this.sorFileBuffer = new byte[this.sorFileBufferSize];
				in.readFully(this.sorFileBuffer);
			}
		} catch(Exception e) {
			System.out.println("Error:"+e.getMessage());
			// On failure the size is reported as 0, but an array allocated before a failed read
			// stays in sorFileBuffer.
			this.sorFileBufferSize = 0;
		}   
		return sorFileBufferSize;
	}

	/**
	 * Rebuilds the buffer from the current fields before writing, so the file reflects any edits
	 * made since loading. Returns false when the file could not be written.
	 */
	public boolean saveSorFileBuffer(String filePath){
		this.createSorFileBuffer();

		File file = new File(filePath);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			DataOutputStream out = new DataOutputStream(fos);
			out.write(this.sorFileBuffer,0,this.sorFileBuffer.length); 
			out.flush();
		} catch(Exception e) {
			System.out.println("Error:"+e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Resets the packing state: offset 0, no image, and a 1,048,576-byte scratch buffer that all
	 * blocks after the Map block must fit into.
	 */
	private void startPacking(){
		this.sorFileBufferSize = 0;
		this.bufferOffset = 0;
		this.sorFileBuffer = null;
		this.tmpBuffer = null;
		this.tmpBuffer = new byte[1024*1024];

	}


	/**
	 * Rebuilds sorFileBuffer from the block objects in two passes. First every block but Map is
	 * packed into tmpBuffer in fixed order, recording each packed size: GenParams, SupParams,
	 * FxdParams, then KeyEvents, LnkParams, DataPts and SVPReferenceParams when their flags are
	 * set, then the special proprietary blocks and Cksum. Then the map size is computed
	 * arithmetically and the body is copied after it. The map is packed into a second buffer and
	 * copied to the front, and finally the CRC over everything but the last two bytes is written
	 * into those bytes.
	 */
	public void createSorFileBuffer(){
		int i;
		// Temporary map entries indexed by numberOfBlocks - 2; its 255 slots bound how many blocks
		// one image may have.
		MapItem[] mapItems = new MapItem[255];
		int oldBufferSize;
		this.startPacking();
		this.map.blockID = "Map";
		// Counts the Map block itself. Each block below increments first and then writes its entry
		// at numberOfBlocks - 2, so GenParams lands in slot 0.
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
		// The block size is the number of bytes written since oldBufferSize, so it includes the id
		// string and its terminator.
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
		// The three per-pulse-width arrays are written one after another, not interleaved, and
		// each must have at least totalNumberOfPulseWidthsUsed entries.
		for (i = 0; i < this.fxdParams.totalNumberOfPulseWidthsUsed; i++){this.packValue(this.fxdParams.pulseWidthsUsed[i]); }   
		for (i = 0; i < this.fxdParams.totalNumberOfPulseWidthsUsed; i++){this.packValue(this.fxdParams.dataSpacing[i]); }   
		for (i = 0; i < this.fxdParams.totalNumberOfPulseWidthsUsed; i++){this.packValue(this.fxdParams.numberOfDataPointsForEachPulseWidth[i]); }   
		this.packValue(this.fxdParams.groupIndex);
		this.packValue(this.fxdParams.backscatterCoefficient);
		this.packValue(this.fxdParams.numberOfAverages);

		// These int fields go out as unsigned 16-bit values, matching extractUnsignedShort on
		// load; only their low 16 bits are kept.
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
		// Every windowCoordinates entry is written, while extraction reads exactly 4, so the array
		// length must stay 4.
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
			// Each event is packed in the order extractKeyEventsBlock reads it: number, time,
			// lead-in coefficient, loss, reflectance, 6 code bytes, 2 technique bytes, the marker
			// locations and a terminated comment.
			for (i = 0; i < this.keyEvents.numberOfKeyEvents; i++) {
				this.packValue(this.keyEvents.events[i].eventNumber);
				this.packValue(this.keyEvents.events[i].eventPropagationTime);
				this.packValue(this.keyEvents.events[i].attenuationCoefficientLeadInFiber);
				this.packValue(this.keyEvents.events[i].eventLoss);

				this.packValue(this.keyEvents.events[i].eventReflectance);
				this.packValue(this.keyEvents.events[i].eventCode);
				this.packValue(this.keyEvents.events[i].lossMeasurmentTechnique);
				// markerLocations is written at its full length and extraction reads 5, so every
				// event must keep 5 markers.
				for (int j = 0; j < this.keyEvents.events[i].markerLocations.length; j++){
					this.packValue(this.keyEvents.events[i].markerLocations[j]);
				}
				this.packValue(this.keyEvents.events[i].comment);
			}   
			this.packValue(this.keyEvents.endToEndLoss);
			// endToEndMarkerPosition and opticalReturnLossMarkerPosition are written in full;
			// extraction reads two of each.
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
			this.lnkParams.blockID = "LnkParams";
			this.packValue(this.lnkParams.blockID);
			this.packValue(this.lnkParams.totalNumberOfLandmarks);

			// totalNumberOfLandmarks must match the filled landmarks. gpsInformation is written at
			// its full length and read back as 2 values.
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
			// numberOfDataPoints is written as given; the point values follow, grouped per scale
			// factor below.
			this.packValue(this.dataPts.numberOfDataPoints);
			this.packValue(this.dataPts.totalNumberScaleFactorsUsed);
			dataIndex = 0;
			// Points are written consecutively through dataIndex, so the per-scale-factor counts
			// must add up to no more than data.length; e.g. counts 10000 and 5000 write
			// data[0..14999].
			for (i = 0; i < this.dataPts.totalNumberScaleFactorsUsed; i++){
				this.packValue(this.dataPts.totalDataPointsUsingScaleFactor[i]);
				this.packValue(this.dataPts.scaleFactors[i]);
				for (int j = 0; j < this.dataPts.totalDataPointsUsingScaleFactor[i]; j++){
					// The raw values in data[] are written, not scaledData. Edits to scaledData
					// reach the file only if data is updated too, as doMedian() does.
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
			 // Deviations go out as unsigned shorts, so values above 65535 keep only their low 16
			 // bits.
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
			// These blocks are packed without using oldBufferSize; their map size is derived as id
			// length + 1 + buffer length, e.g. a 6-character id with a 100-byte buffer gives 107.
			this.map.numberOfBlocks++;
			this.packValue(this.specialProprietary[i].blockID);
			this.packValue(this.specialProprietary[i].buffer);
			mapItems[this.map.numberOfBlocks-2] = new MapItem();
			mapItems[this.map.numberOfBlocks-2].id = this.specialProprietary[i].blockID;
			mapItems[this.map.numberOfBlocks-2].size = this.specialProprietary[i].blockID.length()+1+this.specialProprietary[i].buffer.length;
		}

		// Checksum  block
		oldBufferSize = this.bufferOffset;
		this.map.numberOfBlocks++;
		this.cksum.blockID = "Cksum";
		this.packValue(this.cksum.blockID);
		// The checksum block is packed last in every case, with 0 as its value; the real CRC
		// replaces these two bytes once the whole image, map included, exists.
		this.cksum.checksum = 0;
		this.packUnsignedShort(this.cksum.checksum);
		this.cksum.size = this.bufferOffset - oldBufferSize;
		mapItems[this.map.numberOfBlocks-2] = new MapItem();
		mapItems[this.map.numberOfBlocks-2].id = this.cksum.blockID;
		mapItems[this.map.numberOfBlocks-2].size = this.cksum.size;

		// Now that numberOfBlocks is final, the real map entries are allocated and copied from the
		// temporary ones.
		this.map.createMapItems(this.map.numberOfBlocks);
		this.map.revisionNo = SOR_FILE_VERSION*20;
		// Map size = "Map" + terminator (4) + revision (2) + size (4) + block count (2) = 12, plus
		// id length + 1 + 2 + 4 per entry; e.g. a GenParams entry adds 10 + 6 = 16 bytes.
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
		// The image is the map followed by everything packed so far, so the body is copied
		// starting at offset map.size.
		this.sorFileBufferSize = this.bufferOffset + this.map.size;
		this.sorFileBuffer = new byte[this.sorFileBufferSize];
		for (i = this.map.size; i < this.sorFileBufferSize; i++){
			this.sorFileBuffer[i] = this.tmpBuffer[i-this.map.size];
		}   
		this.tmpBuffer = null;

		// Second packing pass: tmpBuffer is reused for the map only, sized exactly to the computed
		// map.size.
		this.bufferOffset = 0;  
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

		// The map was packed with the computed map.size as its own size field; a dialog reports
		// any mismatch with the bytes actually packed, and the build continues.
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

		// With false, verifyCheckSum only computes the CRC over all but the last two bytes and
		// stores it in cksum.checksum.
		this.verifyCheckSum(false);

		// The CRC goes in little-endian order, low byte first, as verifyCheckSum reads it back.
		this.sorFileBuffer[this.sorFileBufferSize-2] = (byte)(this.cksum.checksum & 0x00FF);
		this.sorFileBuffer[this.sorFileBufferSize-1] = (byte)((this.cksum.checksum >> 8) & 0x00FF);

		this.tmpBuffer = null;
		mapItems = null;

		// Compares the recorded size with the length of the array actually allocated.
		if (this.sorFileBufferSize != this.sorFileBuffer.length){
			String errString = String.format("error sor file sorFileBuffer.length = %d, sorFileBufferSize = %d", this.sorFileBuffer.length, this.sorFileBufferSize);
			JOptionPane.showMessageDialog(null, 
					errString, 
					"OTDR View",
					JOptionPane.ERROR_MESSAGE);
		}

	}

    /**
     * Writes the string's bytes as given by getBytes() with the default charset, one per character
     * position, then a 0 terminator; e.g. "Map" takes 4 bytes. extractString reads up to that
     * terminator.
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

    /**
     * Raw copy with no length prefix or terminator, so the reader must know the length, as with
     * the fixed 2- and 6-byte codes.
     */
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
     * Writes only the low 32 bits, little-endian, matching the 4 bytes extractUnsignedLong reads;
     * e.g. 0x01020304 goes out as 04 03 02 01.
     */
    private void packValue(long value) {
        tmpBuffer[bufferOffset] = (byte) (value & 0xff);
        tmpBuffer[bufferOffset + 1] = (byte) ((value >> 8) & 0xff);
        tmpBuffer[bufferOffset + 2] = (byte) ((value >> 16) & 0xff);
        tmpBuffer[bufferOffset + 3] = (byte) ((value >> 24) & 0xff);
        bufferOffset += 4;
    }

    /**
     * Four little-endian bytes, read back by extractLong as a signed value.
     */
    private void packValue(int value) {
        tmpBuffer[bufferOffset] = (byte) (value & 0xff);
        tmpBuffer[bufferOffset + 1] = (byte) ((value >> 8) & 0xff);
        tmpBuffer[bufferOffset + 2] = (byte) ((value >> 16) & 0xff);
        tmpBuffer[bufferOffset + 3] = (byte) ((value >> 24) & 0xff);
        bufferOffset += 4;
    }

    /**
     * Two bytes, low byte first; extractShort reads them back with sign.
     */
    private void packValue(short value) {
        tmpBuffer[bufferOffset] = (byte) (value & 0xff);
        tmpBuffer[bufferOffset + 1] = (byte) ((value >> 8) & 0xff);
        bufferOffset += 2;
    }

    /**
     * Same 2-byte layout as the short version but taking an int, so values 32768..65535 fit; e.g.
     * the default noiseFloorLevel 65535 goes out as FF FF.
     */
    private void packUnsignedShort(int value) {
        tmpBuffer[bufferOffset] = (byte) (value & 0xff);
        tmpBuffer[bufferOffset + 1] = (byte) ((value >> 8) & 0xff);
        bufferOffset += 2;
    }

    /**
     * Restarts reading at the start of sorFileBuffer. Only extractMapBlock calls it; every later
     * extract continues where the previous one stopped.
     */
    private void startExtraction() {
        bufferOffset = 0;
    }

    /**
     * Bytes left after bufferOffset, never negative; extractDataPtsBlock uses it to cap the point
     * count.
     */
    private int remainingBytes() {
        return Math.max(0, sorFileBuffer.length - bufferOffset);
    }

    /**
     * Reads bytes up to the next 0 or the end of the buffer, returns them as a String in the
     * default charset, and steps past the terminator. For example, the bytes of "Map" followed by
     * 0 give "Map" and advance 4. At the end of the buffer it returns an empty string.
     */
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

        bytes = extractByteArray(nBytes);
        bufferOffset++;
        return new String(bytes);
    }

    /**
     * Copies size bytes from bufferOffset, leaving zeros for any that lie past the end. It
     * advances by size in every case, so reads past the end yield zero-filled arrays.
     */
    private byte[] extractByteArray(int size) {
        int i, j;

        byte[] ret = new byte[size];
        j = 0;
        for (i = bufferOffset; i < (bufferOffset + size) && i < sorFileBuffer.length; i++) {
            ret[j] = sorFileBuffer[i];
            j++;
        }
        bufferOffset += size;
        return ret;
    }

    /**
     * Returns 0 and does not advance when no byte is left.
     */
    private byte extractByte() {
        int retByte;
        retByte = 0;
        if (bufferOffset < sorFileBuffer.length) {
            retByte = sorFileBuffer[bufferOffset];
            bufferOffset++;
        }
        return (byte) retByte;
    }

    /**
     * Reads 4 little-endian bytes as an unsigned value in a long (0..4294967295). When fewer than
     * 4 bytes remain it returns 0 without advancing.
     */
    private long extractUnsignedLong() {
        long ret = 0;
        if ((bufferOffset + 3) < sorFileBuffer.length) {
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

    /**
     * Little-endian signed 32-bit: the top byte is not masked, so its sign carries into the
     * result; e.g. FF FF FF FF gives -1. Near the end of the buffer it returns 0 without
     * advancing.
     */
    private int extractLong() {
        int retInt;
        retInt = 0;
        if ((bufferOffset + 3) < sorFileBuffer.length) {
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

    /**
     * Signed little-endian 16-bit; bytes FF FF give -1, which is why the counts read with it are
     * raised to 0 when negative.
     */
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

    /**
     * Unsigned little-endian 16-bit, 0..65535; bytes FF FF give 65535.
     */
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

    /**
     * Parses the Map block from offset 0 and leaves bufferOffset just after it, where the first
     * listed block starts. It fails when the first string is not "Map" in any letter case, or when
     * the block count is below 1. It also recomputes the four isXPresent flags from the listed
     * ids, matched exactly.
     */
    private boolean extractMapBlock() {
        MapItem mapItem;
        boolean ret;
        int blockNumber;

        ret = true;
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

        // One entry per block after the Map block.
        map.mapItems = new MapItem[map.numberOfBlocks - 1];
        if (map.mapItems == null) {
            MainClass.QDEBUG("Bertram - you are wrong!!!\n");
        }

        //reset all flags
        isKeyEventsPresent = false;
        isLnkParamsPresent = false;
        isDataPtsPresent = false;
        isSVPReferenceParamsPresent = false;

        // Entries are stored in file order, which extractSorFile follows when reading the blocks.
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

    /**
     * Reads the GenParams block at bufferOffset in the exact order createSorFileBuffer packs it; a
     * change to one side must be mirrored on the other.
     */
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

    /**
     * Eight terminated strings, in the same order as packing.
     */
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

    /**
     * Reads FxdParams and derives distanceMultiplier from the two unit bytes. The per-pulse-width
     * arrays are reallocated to the count read here, so FxdParams must be read before DataPts and
     * before any index/time conversion.
     */
    private void extractFxdParamsBlock() {
        int i;

        fxdParams.blockID = extractString();
        fxdParams.dateTimeStamp = extractUnsignedLong();
        fxdParams.unitsOfDistance = extractByteArray(2);
        // distanceMultiplier converts the file's distance unit to km: km 1, mt 0.001, ft
        // 0.0003048, kf 0.3048, mi 1.609344. Unknown codes fall back to 1.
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
        // A count read as negative (e.g. bytes FF FF) becomes 0, so no array of negative size is
        // created.
        if (fxdParams.totalNumberOfPulseWidthsUsed < 0) {
            fxdParams.totalNumberOfPulseWidthsUsed = 0;
        }
        fxdParams.createFxdParamsItems(fxdParams.totalNumberOfPulseWidthsUsed);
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
        // Exactly four window coordinates, matching the FxdParams default array.
        for (i = 0; i < 4; i++) {
            fxdParams.windowCoordinates[i] = extractLong();
        }

    }

    /**
     * Reads the KeyEvents block. Each event has a fixed layout followed by a terminated comment,
     * and the block ends with the end-to-end loss, the ORL value and their marker pairs.
     */
    private void extractKeyEventsBlock() {
        KeyEventsItem keyEventItem;
        int eventIndex;
        int i;

        keyEvents.blockID = extractString();
        keyEvents.numberOfKeyEvents = extractShort();
        if (keyEvents.numberOfKeyEvents < 0) {
            keyEvents.numberOfKeyEvents = 0;
        }
        // Creates numberOfKeyEvents fresh items; each is then replaced by a newly read one.
        keyEvents.createKeyEventsItems(keyEvents.numberOfKeyEvents);
        for (eventIndex = 0; eventIndex < keyEvents.numberOfKeyEvents; eventIndex++) {
            keyEventItem = new KeyEventsItem();
            keyEventItem.eventNumber = extractShort();
            keyEventItem.eventPropagationTime = extractLong();
            keyEventItem.attenuationCoefficientLeadInFiber = extractShort();
            keyEventItem.eventLoss = extractShort();
            keyEventItem.eventReflectance = extractLong();
            // Six code bytes and two technique bytes, fixed lengths that packValue(byte[]) writes
            // back unchanged.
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

    /**
     * Reads landmarks in the same fixed order createSorFileBuffer writes them.
     */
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

    /**
     * Reads DataPts: the point count, the scale-factor groups and the raw unsigned 16-bit values,
     * converting each to dB as scaleFactor * raw / 1,000,000. It then tracks the extremes from
     * positiveDistanceIndex on, rounds them out to a 5 dB grid for display, and recomputes the
     * after-pulse indices. FxdParams must already be read, because positiveDistanceIndex and the
     * pulse analysis depend on it.
     */
    private void extractDataPtsBlock() {
        int dataIndex;
        int i, j;
        float tmp;

        dataPts.blockID = extractString();
        // The header count is trusted only as far as the buffer allows: e.g. a claim of 30000
        // points with 40000 bytes left becomes 20000.
        dataPts.numberOfDataPoints = extractLong();
        dataPts.totalNumberScaleFactorsUsed = extractShort();
        if (dataPts.totalNumberScaleFactorsUsed < 0) {
            dataPts.totalNumberScaleFactorsUsed = 0;
        }
        // each data point occupies two bytes of the remaining buffer
        dataPts.numberOfDataPoints = Math.max(0, Math.min(dataPts.numberOfDataPoints, remainingBytes() / 2));
        dataPts.createDataPtsItems(dataPts.numberOfDataPoints, dataPts.totalNumberScaleFactorsUsed);
        // Start values that the first compared point replaces.
        dataPts.maxData = -2147.3853f;
        dataPts.minData = 2147.3853f;
        // Runs after numberOfDataPoints is set and before any data is read, since it depends only
        // on FxdParams and the point count.
        updatePositiveDistanceIndex();
        dataIndex = 0;
        for (i = 0; i < dataPts.totalNumberScaleFactorsUsed; i++) {
            dataPts.totalDataPointsUsingScaleFactor[i] = extractLong();
            dataPts.scaleFactors[i] = extractShort();
            // Stops at numberOfDataPoints even if a scale-factor group claims more points, so a
            // short buffer leaves the remaining groups' values unread.
            for (j = 0; j < dataPts.totalDataPointsUsingScaleFactor[i] && dataIndex < dataPts.numberOfDataPoints; j++) {
                dataPts.data[dataIndex] = extractUnsignedShort();
                // e.g. scale factor 1000 and raw value 23000 give 23.0 dB.
                dataPts.scaledData[dataIndex] = dataPts.scaleFactors[i] * dataPts.data[dataIndex] / 1000000f;
                // Points before the first non-negative distance do not set the display range.
                if (dataIndex >= positiveDistanceIndex) {
                    dataPts.maxData = Math.max(dataPts.maxData, dataPts.scaledData[dataIndex]);
                    dataPts.minData = Math.min(dataPts.minData, dataPts.scaledData[dataIndex]);
                }
                dataIndex++;

            }
        }
        // recalculate ranges of scaled data
        this.exactMaxData = dataPts.maxData;
        // exactMaxData keeps the unrounded maximum for recalcIndexAfterPulse. maxData is raised to
        // the next multiple of 5 above it, counting up from -65: e.g. 22.3 becomes 25, and an
        // exact 25 becomes 30 because the test is strict.
        for (tmp = -65.0f; tmp < dataPts.maxData + 10.0f; tmp += 5.0f) {
            if (dataPts.maxData < tmp) {
                dataPts.maxData = tmp;
                break;
            }
        }
        // Lowers minData to the multiple of 5 at or below it, counting down from 65; e.g. 3.7
        // becomes 0 and 5.0 stays 5.
        for (tmp = 65.0f; tmp > dataPts.minData - 10.0f; tmp -= 5.0f) {
            if (dataPts.minData >= tmp) {
                dataPts.minData = tmp;
                break;
            }
        }
        // Needs scaledData and exactMaxData from this block, so it runs last.
        recalcIndexAfterPulse();

    }

    /**
     * Reads the SVP block, using the current filterCode and reserved lengths (2 and 256 by
     * default) as the byte counts.
     */
    public void extractSVPReferenceParamsBlock() {
        svpReferenceParams.blockID = extractString();
        svpReferenceParams.lossDeviation = extractUnsignedShort();
        svpReferenceParams.reflectanceDeviation = extractUnsignedShort();
        svpReferenceParams.lossCoefficientDeviation = extractUnsignedShort();
        svpReferenceParams.fullLossDeviation = extractUnsignedShort();
        svpReferenceParams.filterCode = extractByteArray(svpReferenceParams.filterCode.length);
        svpReferenceParams.isLowPower = extractByte();
        svpReferenceParams.isHighResolution = extractByte();
        svpReferenceParams.reserved = extractByteArray(svpReferenceParams.reserved.length);
    }

    /**
     * Line through points x1 and x2 of scaledData; e.g. values 10 at 100 and 12 at 200 give slope
     * 0.02 and intercept 8. Equal indices divide by zero and give a non-finite slope. Both indices
     * must lie inside scaledData.
     */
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

        double a = (y1 - y2) / (x1 - x2);
        double b = y1 - (double) x1 * a;

        ret.setA((float) a);
        ret.setB((float) b);

        return ret;
    }

    /**
     * Angle in radians, 0..π/2, between lines with slopes k1 and k2, taken from the cosine between
     * their direction vectors (1, k) with the absolute value; e.g. slopes 0 and 1 give π/4. Slopes
     * are in dB per data point, so the angle depends on that scale.
     */
    public double getAngleBetweenLSALines(LSALineParameters line1, LSALineParameters line2) {
        double k1 = line1.getA();
        double k2 = line2.getA();
        return Math.acos(Math.abs(1.0f + k1 * k2) / (Math.sqrt(1.0f + k1 * k1) * Math.sqrt(1.0f + k2 * k2)));
    }

    /**
     * Ordinary least-squares fit of scaledData over ix1..ix2 inclusive, swapping the bounds if
     * needed. With averages x̄ and ȳ, slope a = (Σxy - n x̄ ȳ) / (Σx² - n x̄²) and intercept b =
     * (ȳ Σx² - x̄ Σxy) / (Σx² - n x̄²). E.g. values 0, 1, 2 at indices 0..2 give n 3, Σxy 5, Σx²
     * 5, denominator 2, so a = 1 and b = 0. A single point makes the denominator 0 and the result
     * non-finite.
     */
    public LSALineParameters getLSALine(int ix1, int ix2) {
        LSALineParameters ret = new LSALineParameters();
        if (dataPts == null) {
            return ret;
        }
        if (dataPts.scaledData == null) {
            return ret;
        }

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

        double denominator = sumX2 - n * averX * averX;
        double b = (averY * sumX2 - averX * sumXY) / denominator;
        double a = (sumXY - n * averX * averY) / denominator;

        ret.setA((float) a);
        ret.setB((float) b);
        return ret;
    }

    /**
     * Attenuation in dB/km between two indices: the rise of the LSA line across the span divided
     * by the span's distance from recalcDistance; e.g. 0.7 dB over 2 km gives 0.35. Returns 0 for
     * equal or out-of-range indices, and the argument order does not matter.
     */
    public double getLSAAttenuationCoefficient(int lsa0_i, int lsa1_i) {
        double ret = 0.0;
        if (lsa0_i > lsa1_i) {
            int tmp_i = lsa0_i;
            lsa0_i = lsa1_i;
            lsa1_i = tmp_i;
        }

        if (lsa0_i != lsa1_i && lsa0_i >= 0 && lsa1_i >= 0 && lsa0_i < dataPts.numberOfDataPoints && lsa1_i < dataPts.numberOfDataPoints) {
            LSALineParameters lsaLP = getLSALine(lsa0_i, lsa1_i);
            ret = (lsaLP.getY(lsa1_i) - lsaLP.getY(lsa0_i)) / recalcDistance(lsa0_i, lsa1_i);
        }
        return ret;
    }

    /**
     * Dead zones in meters, computed only in MEASURE_MODE_LSA_LOSS from the CENTER, B and RB
     * cursors; in other modes every value stays -1. The attenuation dead zone runs from CENTER to
     * the first point, walking back from B, where the trace sits 0.05 dB below the B..RB line. The
     * event dead zone ends at the first point after the minimum between CENTER and B that lies 1.5
     * dB above that minimum, and begins where walking back from the minimum first reaches the end
     * level.
     */
    public DeadZones calcDeadZones(MainClass.MeasureMode measureMode) {
        DeadZones retDZ = new DeadZones();
        retDZ.eventDeadZone = -1.0f;
        retDZ.eventDeadZoneTelcordia = -1.0f;
        retDZ.attenuationDeadZone = -1.0f;
        if (dataPts.scaledData != null && MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode) {
            // Reference line over the B..RB segment; getLSALine orders the two indices itself.
            LSALineParameters lsaLine = getLSALine(cursor[CURSOR_B_INDEX].getDataIndex(), cursor[CURSOR_RB_INDEX].getDataIndex());
            int i;
            //calc attenuation dead zone
            //find beginning
            for (i = cursor[CURSOR_B_INDEX].getDataIndex(); cursor[CURSOR_CENTER_INDEX].getDataIndex() < i; i--) {
                // Walks left from B while staying right of CENTER; with no hit, i stops at CENTER
                // and the zone is 0. Rounding to tenths means the test passes once the raw gap
                // reaches 0.05 dB (round(0.05 × 10) = 1).
                float diff = (Math.round((lsaLine.getY(i) - dataPts.scaledData[i]) * 10.0f)) / 10.0f;
                if (diff >= 0.05f) {
                    break;
                }
            }
            // recalcDistance is in km, so ×1000 gives meters.
            retDZ.attenuationDeadZone = (float) recalcDistance(cursor[CURSOR_CENTER_INDEX].getDataIndex(), i) * 1000f;

            //DEBUG START
            MainClass.QDEBUG("aDZ[%d-%d]=%f\n", cursor[CURSOR_CENTER_INDEX].getDataIndex(), i, retDZ.attenuationDeadZone);
            //DEBUG END

            //calc event dead zone
            //find minimum
            int minIndex = cursor[CURSOR_CENTER_INDEX].getDataIndex();
            float min = dataPts.scaledData[minIndex];
            // Index of the smallest value from CENTER up to, but not including, B.
            for (i = cursor[CURSOR_CENTER_INDEX].getDataIndex(); i < cursor[CURSOR_B_INDEX].getDataIndex(); i++) {
                if (min > dataPts.scaledData[i]) {
                    minIndex = i;
                    min = dataPts.scaledData[minIndex];
                }
            }
            //find end
            for (i = minIndex; i < cursor[CURSOR_B_INDEX].getDataIndex(); i++) {
                // Rounded to tenths, so the raw rise must reach 1.45 dB; with no such point, end
                // stays at B.
                float diff = (Math.round((dataPts.scaledData[i] - min) * 10.0f)) / 10.0f;
                if (diff >= 1.5f) {
                    break;
                }
            }
            int end = i;
            //find beginning
            for (i = minIndex; i > cursor[CURSOR_CENTER_INDEX].getDataIndex(); i--) {
                // Walks back from the minimum to the first point whose value is at least the end
                // value, stopping at CENTER.
                if (dataPts.scaledData[i] - dataPts.scaledData[end] >= 0.0f) {
                    break;
                }
            }
            int begin = i;
            retDZ.eventDeadZone = (float) recalcDistance(begin, end) * 1000f;
            // Same end point, but measured from CENTER instead of the found begin.
            retDZ.eventDeadZoneTelcordia = (float) recalcDistance(cursor[CURSOR_CENTER_INDEX].getDataIndex(), end) * 1000f;
            //DEBUG START
            MainClass.QDEBUG("eDZ[%d-%d]=%f\n", begin, end, retDZ.eventDeadZone);
            MainClass.QDEBUG("eDZTelcordia[%d-%d]=%f\n", cursor[CURSOR_CENTER_INDEX].getDataIndex(), end, retDZ.eventDeadZoneTelcordia);
            //DEBUG END
            return retDZ;
        }
        return retDZ;
    }

    /**
     * Result of calcDeadZones in meters; -1 means not calculated.
     */
    public class DeadZones {

        public float eventDeadZone;
        public float eventDeadZoneTelcordia = 0.0f;
        public float attenuationDeadZone = 0.0f;

        DeadZones() {
        }
    }

  /**
   * Parses sorFileBuffer: the Map block first, then each listed block in map order, dispatching on
   * the exact id. Known blocks advance bufferOffset by what their parser reads, not by the map
   * size. Returns false only when the Map block is rejected.
   */
  public boolean extractSorFile() {
    boolean ret = true;

    ret = extractMapBlock();
    if (!ret) {
      return ret;
    }

    // Blocks not named here, such as Cksum, are skipped by their listed map size.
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

  /**
   * Uses the caller's array as sorFileBuffer without copying, and parses it.
   */
  public boolean createFromBuffer(byte[] buffer) {
    sorFileBuffer = buffer;
    sorFileBufferSize = buffer.length;
    return extractSorFile();
  }

  /**
   * Computes the CRC over all bytes except the last two and stores it in cksum.checksum. With
   * verify true it returns whether that CRC equals the little-endian value stored in those two
   * bytes, printing both on a mismatch; with verify false it returns true. Buffers shorter than 2
   * bytes return false without computing.
   */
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

    // Start value 65535 (0xFFFF); the last two bytes are excluded because they hold the stored
    // CRC.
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

    // Stored in both modes, so createSorFileBuffer can call this with false just to compute the
    // value it writes.
    cksum.checksum = calcCRC;
    return ret;
  }

  // CRC-16-CCITT without lookup table
  private int calcCRCCCITT16(byte[] buffer, int bufferLen, int startValue) {
    // Table-free CRC, one byte at a time: each step swaps the CRC's two bytes, XORs the data byte
    // in, then folds shifted copies of the low bits back. Only the low 16 bits are returned.
    int crc = startValue;

    for (int i = 0; i < bufferLen; i++) {
      int ser_data = 0xff & buffer[i];
      // Swaps the two bytes: (crc >> 8) masked to 8 bits, ORed with crc << 8. Bits pushed above
      // bit 15 never reach the low 16 and are cut off at the return.
      crc = 0xff & crc >> 8 | crc << 8;
      crc ^= ser_data;
      crc ^= 0xff & (crc & 0xff) >> 4;
      crc ^= 0xffff & crc << 8 << 4;
      crc ^= 0xffff & (crc & 0xff) << 4 << 1;
    }

    return crc & 0xffff;
  }

  /**
   * Distance in km of data point index. It starts from the first point's distance (from
   * getFirstPointTime) and adds each pulse-width segment's points times that segment's per-point
   * distance until index points are covered. The result is negative when the acquisition offset
   * time is.
   */
  private double getRealDistance(int index) {

    double realDistance, lx, dx, rx;
    int i;
    double pointWeight;
    double fx;

    realDistance = dx = pointWeight = fx = 0. ;
    lx = 0;
    rx = (index);

    // A time in 100 ps units × 1e-10 gives seconds, × const_E_per_km gives km, and ÷ (groupIndex ×
    // 1e-5) applies the group index, e.g. 146800 → 1.468.
    realDistance += ((const_E_per_km * (1.0E-10 * getFirstPointTime())) / (fxdParams.groupIndex * 0.00001));

    // lx counts the points already converted and fx is the end of the current segment; e.g. two
    // segments of 1000 points and index 1500 add 1000 points at segment 0's spacing and 500 at
    // segment 1's, then stop.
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

      // Per-point distance for this segment from dataSpacing / 10000 × 1e-10 s: e.g. dataSpacing
      // 50000 is 5e-10 s per point, which with group index 1.468 is about 0.000102 km (0.102 m).
      pointWeight = (const_E_per_km * (1.0E-10 * fxdParams.dataSpacing[i] / 10000.0)) / (fxdParams.groupIndex * 0.00001);
      realDistance += (dx * pointWeight);


    }

    return realDistance;

  }

  /**
   * Distance in km, with negative distances (before the acquisition offset) reported as 0.
   */
  public double recalcDistance(int index) {
    double distance = getRealDistance(index);
    if (distance < 0.0) {
      distance = 0;
    }

    return distance;
  }

  /**
   * Distance between two points in km, independent of order. Both ends are clamped at 0 first, so
   * points before positiveDistanceIndex count as distance 0.
   */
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

  /**
   * Counts points from 0 until the first whose real distance is not negative; e.g. a negative
   * offset worth 12 points gives 12. With no such point the result is numberOfDataPoints, and it
   * is 0 when dataPts is null.
   */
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

  /**
   * Resets the cursors to a default layout: A and LA at the first positive-distance point, B and
   * RB half the trace further, CENTER midway, only A and B shown, and B active. E.g.
   * positiveDistanceIndex 12 with 10000 points gives A 12, B 5012 and CENTER 2512. Also resets
   * both scales to scaleList[0] and the view offsets.
   */
  public void setDefaultMeasureParameters(final MainClass mClass) {
    cursor[CURSOR_A_INDEX].setDataIndex(positiveDistanceIndex);
    cursor[CURSOR_A_INDEX].setShown(true);
    cursor[CURSOR_LA_INDEX].setDataIndex(positiveDistanceIndex);
    cursor[CURSOR_LA_INDEX].setShown(false);
    cursor[CURSOR_B_INDEX].setDataIndex(positiveDistanceIndex + dataPts.numberOfDataPoints / 2);
    cursor[CURSOR_B_INDEX].setShown(true);
    cursor[CURSOR_RB_INDEX].setDataIndex(positiveDistanceIndex + dataPts.numberOfDataPoints / 2);
    cursor[CURSOR_RB_INDEX].setShown(false);
    cursor[CURSOR_CENTER_INDEX].setDataIndex((cursor[CURSOR_A_INDEX].getDataIndex() + cursor[CURSOR_B_INDEX].getDataIndex()) / 2);
    cursor[CURSOR_CENTER_INDEX].setShown(false);
    activeCursor = CURSOR_B_INDEX;
    mClass.xScale = mClass.yScale = mClass.scaleList[0];
    indexOffset = positiveDistanceIndex;
    yOffset = 0;
  }

  /**
   * Measures one event from the current cursors, stores it in keyEvents and returns its index or
   * -1. A movedEventIndex in range is overwritten; otherwise a new event is inserted at the
   * propagation time (CENTER in LSA mode, A otherwise), and -1 is returned if an event already has
   * that exact time. Cursors and LSA lines are copied first, so the live cursors do not move.
   * After storing, the next event's lead-in attenuation is recomputed from this event's B, and
   * unknown modes delete the event and return -1.
   */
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

    // The file stores the threshold as a positive number in thousandths of dB; e.g. 40000 becomes
    // -40 dB.
    float reflectanceThreshold = -(float) fxdParams.reflectanceThreshold / 1000.0F;
    float attenuationCoefficientLeadInFiber = 0.0F;
    float eventPropagationTime = 0.0F;
    float eventLoss = 0.0F;
    float eventReflectance = 0.0F;
    float tmpDistance = 0.0F;
    byte[] lossMeasurmentTechnique = new byte[2];
    int[] markerLocations = new int[5];

    if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == measureMode) {
      eventPropagationTime = getIndexTime(eventCursor[CURSOR_CENTER_INDEX].getDataIndex());
    }
    else {
      eventPropagationTime = getIndexTime(eventCursor[CURSOR_A_INDEX].getDataIndex());
    }

    // A valid movedEventIndex re-measures that event in place; its time is still overwritten
    // below.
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

    // Outside LSA mode the left fit segment LA..A is chosen here. It starts at the previous
    // event's end marker (marker 2 for LS events, marker 1 otherwise), or for the first event at
    // the after-pulse index unless A lies before it.
    if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS != measureMode) {
      // left LSA segment starts at the end of the previous event
      if (eventIndex > 0) {
        if (keyEvents.events[eventIndex - 1].lossMeasurmentTechnique[0] == 'L'
            && keyEvents.events[eventIndex - 1].lossMeasurmentTechnique[1] == 'S') {
          eventCursor[CURSOR_LA_INDEX].setDataIndex(getTimeIndex(keyEvents.events[eventIndex - 1].markerLocations[2]));
        }
        else {
          eventCursor[CURSOR_LA_INDEX].setDataIndex(getTimeIndex(keyEvents.events[eventIndex - 1].markerLocations[1]));
        }
      }
      else {
        eventCursor[CURSOR_LA_INDEX].setDataIndex(Math.min(getIndexAfterPulse(), eventCursor[CURSOR_A_INDEX].getDataIndex()));
      }

      // From here CENTER and A refer to the same cursor object, so the event center is A's
      // position.
      eventCursor[CURSOR_CENTER_INDEX] = eventCursor[CURSOR_A_INDEX];

      // Reflectance mode derives B and RB from the trace. B moves right until its value reaches
      // A's or the next event is near, then half the after-pulse width further. RB is the next
      // event's index, or for the last event B plus a tenth of the points after it, capped at the
      // right limit.
      if (MainClass.MeasureMode.MEASURE_MODE_REFLECTANCE == measureMode) {
        int rightLimit;
        if (eventIndex < keyEvents.numberOfKeyEvents - 1) {
          rightLimit = getTimeIndex(keyEvents.events[eventIndex + 1].eventPropagationTime);
        }
        else {
          rightLimit = dataPts.numberOfDataPoints - 1;
        }

        // move the right cursor past the reflection peak
        while (dataPts.scaledData[eventCursor[CURSOR_B_INDEX].getDataIndex()] < dataPts.scaledData[eventCursor[CURSOR_A_INDEX].getDataIndex()]) {
          eventCursor[CURSOR_B_INDEX].setDataIndex(eventCursor[CURSOR_B_INDEX].getDataIndex() + 1);
          if (eventCursor[CURSOR_B_INDEX].getDataIndex() >= rightLimit - 1) {
            break;
          }
        }

        // getIndexAfterPulse recomputes the after-pulse indices on every call.
        eventCursor[CURSOR_B_INDEX].setDataIndex(eventCursor[CURSOR_B_INDEX].getDataIndex() + getIndexAfterPulse() / 2);
        if (eventCursor[CURSOR_B_INDEX].getDataIndex() >= rightLimit - 1) {
          eventCursor[CURSOR_B_INDEX].setDataIndex(rightLimit - 1);
        }

        if (eventIndex < keyEvents.numberOfKeyEvents - 1) {
          eventCursor[CURSOR_RB_INDEX].setDataIndex(rightLimit);
        }
        else {
          eventCursor[CURSOR_RB_INDEX].setDataIndex(eventCursor[CURSOR_B_INDEX].getDataIndex()
              + (dataPts.numberOfDataPoints - eventCursor[CURSOR_B_INDEX].getDataIndex()) / 10);
        }

        if (eventCursor[CURSOR_RB_INDEX].getDataIndex() >= rightLimit) {
          eventCursor[CURSOR_RB_INDEX].setDataIndex(rightLimit);
        }
      }
    }

    // Left line over LA..A and right line over B..RB; getLSALine orders the indices.
    eventLSALine[0] = getLSALine(eventCursor[CURSOR_LA_INDEX].getDataIndex(), eventCursor[CURSOR_A_INDEX].getDataIndex());
    eventLSALine[1] = getLSALine(eventCursor[CURSOR_RB_INDEX].getDataIndex(), eventCursor[CURSOR_B_INDEX].getDataIndex());

    // Lead-in attenuation in dB/km is the left line's rise over LA..A divided by its distance.
    // Equal LA and A give a non-finite value, which the next check turns into 0.
    tmpDistance = (float) recalcDistance(eventCursor[CURSOR_LA_INDEX].getDataIndex(), eventCursor[CURSOR_A_INDEX].getDataIndex());
    float attenuation = eventLSALine[0].getY(eventCursor[CURSOR_A_INDEX].getDataIndex())
        - eventLSALine[0].getY(eventCursor[CURSOR_LA_INDEX].getDataIndex());
    attenuationCoefficientLeadInFiber = attenuation / tmpDistance;
    if (Float.isNaN(attenuationCoefficientLeadInFiber) || Float.isInfinite(attenuationCoefficientLeadInFiber)) {
      attenuationCoefficientLeadInFiber = 0.0F;
    }

    switch (measureMode) {
      case MEASURE_MODE_2P_LOSS:
        // Two-point loss reads the live cursor array, not eventCursor; e.g. 12.40 dB at A and
        // 12.65 dB at B give 0.25 dB.
        eventLoss = dataPts.scaledData[cursor[CURSOR_B_INDEX].getDataIndex()] - dataPts.scaledData[cursor[CURSOR_A_INDEX].getDataIndex()];
        eventReflectance = 0.0F;
        lossMeasurmentTechnique[0] = '2';
        lossMeasurmentTechnique[1] = 'P';
        markerLocations[0] = Math.round(getIndexTime(eventCursor[CURSOR_A_INDEX].getDataIndex()));
        markerLocations[1] = Math.round(getIndexTime(eventCursor[CURSOR_B_INDEX].getDataIndex()));
        markerLocations[2] = 0;
        markerLocations[3] = 0;
        markerLocations[4] = Math.round(getIndexTime(eventCursor[CURSOR_A_INDEX].getDataIndex()));
        break;

      case MEASURE_MODE_APPROX_LOSS:
        // Uses the stored lsaLine[0], not the fit just made, evaluated at the live A and B
        // cursors.
        eventLoss = lsaLine[0].getY(cursor[CURSOR_B_INDEX].getDataIndex()) - lsaLine[0].getY(cursor[CURSOR_A_INDEX].getDataIndex());
        eventReflectance = 0.0F;
        lossMeasurmentTechnique[0] = '2';
        lossMeasurmentTechnique[1] = 'P';
        markerLocations[0] = Math.round(getIndexTime(eventCursor[CURSOR_A_INDEX].getDataIndex()));
        markerLocations[1] = Math.round(getIndexTime(eventCursor[CURSOR_B_INDEX].getDataIndex()));
        markerLocations[2] = 0;
        markerLocations[3] = 0;
        markerLocations[4] = Math.round(getIndexTime(eventCursor[CURSOR_A_INDEX].getDataIndex()));
        break;

      case MEASURE_MODE_LSA_LOSS: {
        // LSA loss is the vertical gap between the right and left lines at the event center.
        eventLoss = eventLSALine[1].getY(eventCursor[CURSOR_CENTER_INDEX].getDataIndex())
            - eventLSALine[0].getY(eventCursor[CURSOR_CENTER_INDEX].getDataIndex());

        // highest point between the cursors relative to the event start
        float peakHeight = 0.0F;
        for (int i = eventCursor[CURSOR_A_INDEX].getDataIndex(); i <= eventCursor[CURSOR_B_INDEX].getDataIndex(); i++) {
          peakHeight = Math.max(dataPts.scaledData[eventCursor[CURSOR_A_INDEX].getDataIndex()] - dataPts.scaledData[i], peakHeight);
        }

        // The largest drop below A's level between A and B is passed as a negative height: e.g. a
        // 10 dB peak gives calcReflectance(-10), about -40 dB with the default backscatter and a
        // 100 ns pulse. Results below the threshold are stored as 0.
        eventReflectance = calcReflectance(-peakHeight);
        if (reflectanceThreshold > eventReflectance) {
          eventReflectance = 0.0F;
        }
        lossMeasurmentTechnique[0] = 'L';
        lossMeasurmentTechnique[1] = 'S';
        markerLocations[0] = Math.round(getIndexTime(eventCursor[CURSOR_LA_INDEX].getDataIndex()));
        markerLocations[1] = Math.round(getIndexTime(eventCursor[CURSOR_A_INDEX].getDataIndex()));
        markerLocations[2] = Math.round(getIndexTime(eventCursor[CURSOR_B_INDEX].getDataIndex()));
        markerLocations[3] = Math.round(getIndexTime(eventCursor[CURSOR_RB_INDEX].getDataIndex()));
        markerLocations[4] = Math.round(getIndexTime(eventCursor[CURSOR_CENTER_INDEX].getDataIndex()));
        break;
      }

      case MEASURE_MODE_REFLECTANCE:
        eventLoss = eventLSALine[1].getY(eventCursor[CURSOR_CENTER_INDEX].getDataIndex())
            - eventLSALine[0].getY(eventCursor[CURSOR_CENTER_INDEX].getDataIndex());
        // Reflectance from the live A and B cursors, with no threshold applied.
        eventReflectance = calcReflectance(cursor[CURSOR_A_INDEX].getDataIndex(), cursor[CURSOR_B_INDEX].getDataIndex());
        lossMeasurmentTechnique[0] = 'L';
        lossMeasurmentTechnique[1] = 'S';
        markerLocations[0] = Math.round(getIndexTime(eventCursor[CURSOR_LA_INDEX].getDataIndex()));
        markerLocations[1] = Math.round(getIndexTime(eventCursor[CURSOR_A_INDEX].getDataIndex()));
        markerLocations[2] = Math.round(getIndexTime(eventCursor[CURSOR_B_INDEX].getDataIndex()));
        markerLocations[3] = Math.round(getIndexTime(eventCursor[CURSOR_RB_INDEX].getDataIndex()));
        markerLocations[4] = Math.round(getIndexTime(eventCursor[CURSOR_CENTER_INDEX].getDataIndex()));
        break;

      default:
        // Sets result to -1, which makes the block below delete the event.
        result = -1;
        break;
    }

    if (result >= 0) {
      // Values are stored in thousandths: e.g. loss 0.253 dB becomes 253 and reflectance -45.2 dB
      // becomes -45200. eventNumber is 1-based.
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

      // First code byte: '1' when a non-zero reflectance was computed, '0' otherwise.
      if (0.0F != eventReflectance) {
        keyEvents.events[eventIndex].eventCode[0] = '1';
      }
      else {
        keyEvents.events[eventIndex].eventCode[0] = '0';
      }

      // End-of-fiber threshold in dB, e.g. the default 3000 is 3 dB. Only the last event can be
      // marked 'D'; all others get 'A'.
      float et = fxdParams.endOfFiberThreshold / 1000.0F;
      if (Math.abs(eventLoss) >= et && eventIndex == keyEvents.numberOfKeyEvents - 1) {
        keyEvents.events[eventIndex].eventCode[1] = 'D';
      }
      else {
        keyEvents.events[eventIndex].eventCode[1] = 'A';
      }
      // Code bytes 2..5 are set to '9'.
      keyEvents.events[eventIndex].eventCode[2] = '9';
      keyEvents.events[eventIndex].eventCode[3] = '9';
      keyEvents.events[eventIndex].eventCode[4] = '9';
      keyEvents.events[eventIndex].eventCode[5] = '9';
      keyEvents.events[eventIndex].markerLocations = markerLocations;
      keyEvents.events[eventIndex].comment = "";

      // recalculate the lead-in attenuation of the following event
      if (eventIndex < keyEvents.numberOfKeyEvents - 1) {
        int index0 = eventCursor[CURSOR_B_INDEX].getDataIndex();
        int index1;
        // If the next event is LS, its fit runs from this B to its own A (marker 1) and its marker
        // 0 is moved to this B; otherwise the span ends at its marker 0.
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
      // Removes the event at eventIndex, whether it was newly inserted or the moved one.
      keyEvents.deleteEvent(eventIndex);
    }

    eventCursor = null;
    eventLSALine = null;
    return result;
  }

  /**
   * Deletes every event whose propagation time lies between the two points' times, both ends
   * included; the argument order does not matter.
   */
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

  /**
   * Estimated pulse width in ns: the square root of the real width squared plus (0.35/bandwidth)
   * squared, both in seconds, halved. E.g. 100 ns at 100 MHz gives sqrt(100² + 3.5²) / 2 ≈ 50.03
   * ns, and at 0.33 MHz about 1065.3 / 2 ≈ 532.7 ns.
   */
  private float getPulseWidthOnTheScreenInNanoseconds(float nsRealPw, float mHzBandWidth) {
    float pW = (float) Math.sqrt(
        Math.pow(nsRealPw / 1e9f, 2) + Math.pow(0.35f / (mHzBandWidth * 1e6f), 2));

    pW *= 1.0e9f;
    pW /= 2.0f;
    MainClass.QDEBUG(SOR_CALC_PULSE_DEBUG, "pWOnScreen(ns) = %f\n", pW);
    return pW;
  }

  /**
   * Converts that width to a data index: ns × 10 gives 100 ps units, which are added to the first
   * point's time and mapped with getTimeIndex; e.g. 50 ns adds 500 units.
   */
  private int getPulseWidthOnTheScreenInDataPoints(float nsRealPw, float mHzBandWidth) {
    float pulseWidth_ns = getPulseWidthOnTheScreenInNanoseconds(nsRealPw, mHzBandWidth);
    int pIndex = getTimeIndex((int) Math.ceil(getIndexTime(0)) + Math.round(pulseWidth_ns * 10));
    MainClass.QDEBUG(SOR_CALC_PULSE_DEBUG, "pIndex (screen) = %d\n", pIndex);
    return pIndex;
  }

  public int getIndexAfterPulse() {
    return getIndexAfterPulse(false);
  }

  /**
   * Recomputes both cached indices and returns justPulseIndex when pulseWidthOnly is true, else
   * afterPulseIndex; each call repeats the whole after-pulse search.
   */
  public int getIndexAfterPulse(boolean pulseWidthOnly) {
    int indexAfterPulse = 0;

    recalcIndexAfterPulse();

    MainClass.QDEBUG(SOR_CALC_PULSE_DEBUG, "GIAP 1. indexAfterPulse= %d, justPulseIndex = %d\n", afterPulseIndex, justPulseIndex);

    if (pulseWidthOnly) {
      indexAfterPulse = justPulseIndex;
    }
    else {
      indexAfterPulse = afterPulseIndex;
    }

    return indexAfterPulse;
  }

    /**
     * Finds where the launch pulse ends; nothing changes when no data is loaded. The bounds come
     * from the pulse width at the two bandwidth limits. The first stage walks right until a short
     * window's attenuation first becomes plausible (0..1 dB/km) and then leaves that range, or
     * until the trace returns to the maximum level twice. The second stage walks from the lowest
     * point found toward that limit and stops where an LSA line to the limit fits the data within
     * 0.4 dB at both ends. Results go to afterPulseIndex and justPulseIndex.
     */
    private void recalcIndexAfterPulse() {
        if (null == dataPts.scaledData) {
            return;
        }

        int maxPulseIndex = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], MIN_PTHOTODETECTOR_BAND_WIDTH_MHZ);
        int minPulseIndex = getPulseWidthOnTheScreenInDataPoints(fxdParams.pulseWidthsUsed[0], MAX_PTHOTODETECTOR_BAND_WIDTH_MHZ);
        MainClass.QDEBUG(SOR_CALC_PULSE_DEBUG, "RIAP 1. minPulseIndex = %d, maxPulseIndex = %d\n", minPulseIndex, maxPulseIndex);
        // Keeps the narrow estimate at least 2 points and the wide one at least 3 points wider;
        // e.g. estimates 1 and 2 become 2 and 5.
        minPulseIndex = (2 > minPulseIndex) ? (2) : (minPulseIndex);
        maxPulseIndex = (minPulseIndex + 3 > maxPulseIndex) ? (minPulseIndex + 3) : (maxPulseIndex);

        // Indices counted from the point at time 0, never below 0.
        int minPulseEndIndex = Math.max(0, getTimeIndex(0) + minPulseIndex);
        int maxPulseEndIndex = Math.max(0, getTimeIndex(0) + maxPulseIndex);
        int testEndIndex = maxPulseEndIndex;

        // Crack tolerance is 0.2 dB per km of trace, at most 1 dB; e.g. a 3 km trace gives 0.6 dB
        // and a 10 km trace 1.0 dB.
        float possibleDeltaDBForCrackDetermination = 0.2f * (float) recalcDistance(dataPts.numberOfDataPoints - 1);
        possibleDeltaDBForCrackDetermination = Math.min(possibleDeltaDBForCrackDetermination, 1.0f);

        MainClass.QDEBUG("possibleDeltaDBForCrackDetermination = %f dB\n", possibleDeltaDBForCrackDetermination);

        // First index between the two pulse-end bounds whose value is within the tolerance of the
        // exact maximum, or the wide bound if there is none.
        for (int j = minPulseEndIndex; j <= maxPulseEndIndex; j++) {
            testEndIndex = j;
            if (Math.abs(dataPts.scaledData[j] - exactMaxData) < possibleDeltaDBForCrackDetermination) {
                break;
            }
        }

        //-----------------------------------------------------
        MainClass.QDEBUG(SOR_CALC_PULSE_DEBUG, "RIAP 2. minPulseEndIndex = %d, maxPulseEndIndex = %d, testEndIndex = %d\n",
                minPulseEndIndex, maxPulseEndIndex, testEndIndex);
        //-----------------------------------------------------
        boolean testIndexBecomesAdecvate = false;
        // rightExtremumIndex tracks the lowest value at index i (ties move it right); i advances
        // together with testEndIndex from the narrow bound.
        int rightExtremumIndex = minPulseEndIndex;
        float tmpV;
        int i = minPulseEndIndex;
        float rightExtremumData = dataPts.scaledData[rightExtremumIndex];

        // Move right until the attenuation first becomes plausible and then leaves the plausible range,
        // or until a second crack near the maximum level is found
        boolean isCrackStarted = false;
        int crackCount = 0;
        int firstCrackDataIndex = rightExtremumIndex;

        // Search limit: the first sixteenth of the trace, or 9 wide widths past the wide bound
        // minus the narrow width, whichever is smaller.
        int rightLimitIndex = Math.min((dataPts.numberOfDataPoints - 1) / MAX_PULSE_WIDTH_RATIO, maxPulseEndIndex + 9 * maxPulseIndex - minPulseIndex);
        while (testEndIndex < rightLimitIndex) {
            // A crack is an entry into the tolerance band around the maximum, and leaving the band
            // ends it. A second entry jumps back to the first crack and stops.
            if (Math.abs(dataPts.scaledData[testEndIndex] - exactMaxData) < possibleDeltaDBForCrackDetermination) {
                if (!isCrackStarted) {
                    if (crackCount == 0) {
                        firstCrackDataIndex = testEndIndex;
                    }
                    isCrackStarted = true;
                    crackCount++;
                    if (MAX_POSSIBLE_CRACK_COUNT < crackCount) {
                        testEndIndex = firstCrackDataIndex;
                        break;
                    }
                }
            } else {
                if (isCrackStarted) {
                    isCrackStarted = false;
                }
            }

            if (rightExtremumData - dataPts.scaledData[i] >= 0.0f) {
                rightExtremumIndex = i;
                rightExtremumData = dataPts.scaledData[rightExtremumIndex];
            }

            // Attenuation over a window of the narrow pulse width starting at testEndIndex.
            tmpV = (float) getLSAAttenuationCoefficient(testEndIndex, testEndIndex + minPulseIndex);
            if (false == testIndexBecomesAdecvate) {
                if (tmpV > 0.0f && tmpV < 1.0f) {
                    testIndexBecomesAdecvate = true;
                }
            }
            // Once a plausible value has been seen, any value below 0 or above 1 dB/km ends the
            // walk.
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
        MainClass.QDEBUG(SOR_CALC_PULSE_DEBUG, "RIAP 3. testEndIndex(adecvate:)) = %d, rightExtremumIndex = %d\n", testEndIndex, rightExtremumIndex);
        //-----------------------------------------------------

        float maxAttCoeff = 0.0f;
        // Second stage: starts at the lowest point found and scans up to the first-stage limit.
        int maxAttCoeffIndex = rightExtremumIndex;
        isCrackStarted = false;
        crackCount = 0;
        firstCrackDataIndex = rightExtremumIndex;

        for (i = rightExtremumIndex; i < testEndIndex; i++) {
            // justPulseIndex ends up at the point where the LSA attenuation measured from the
            // narrow pulse end is largest.
            if ((float) getLSAAttenuationCoefficient(minPulseEndIndex, i) > maxAttCoeff) {
                maxAttCoeff = (float) getLSAAttenuationCoefficient(minPulseEndIndex, i);
                maxAttCoeffIndex = i;
            }

            // 1.0 is the attenuation above which the point is skipped
            if (!(getLSAAttenuationCoefficient(i, Math.min(i + minPulseIndex, testEndIndex)) > 1.0)) {
                // Reset for every point that is not skipped, so only the stopping case below
                // leaves it true.
                isEndOfFiberJustAfterPulse = false;
                if (Math.abs(dataPts.scaledData[i] - exactMaxData) < possibleDeltaDBForCrackDetermination) {
                    if (!isCrackStarted) {
                        if (crackCount == 0) {
                            firstCrackDataIndex = i;
                        }
                        isCrackStarted = true;
                        crackCount++;
                        // A second crack moves the result back to the first crack and flags an end
                        // of fiber right after the pulse.
                        if (MAX_POSSIBLE_CRACK_COUNT < crackCount) {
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

                // Stops when the line from i to the limit lies less than 0.4 dB above the data at
                // both ends; if no point passes, i ends at testEndIndex.
                LSALineParameters lsaLine = getLSALine(i, testEndIndex);

                if ((lsaLine.getY(i) - dataPts.scaledData[i]) < 0.4f
                        && (lsaLine.getY(testEndIndex) - dataPts.scaledData[testEndIndex]) < 0.4f) {
                    break;
                }
            }
        }
        // afterPulseIndex is where the second stage stopped.
        afterPulseIndex = i;

        justPulseIndex = maxAttCoeffIndex;
    }

    /**
     * Inverse of getIndexTime: converts a time in 100 ps units to a data index, capped at the last
     * point. With one pulse width it is round(10000 × (t - firstPointTime) / dataSpacing[0]); e.g.
     * 1000 units past the first point with dataSpacing 50000 gives 200. With several widths it
     * adds whole segments until their time covers t, then steps back by the excess points.
     */
    public int getTimeIndex(int psec100time) {
        int index = 0;

        // subtract time of first point on screen
        psec100time -= getFirstPointTime();
        double sectime = psec100time * 100.0 * 1.0e-11; // from 100-ps units to seconds

        double time = 0.0;
        double pointWeight;

        if (1 == fxdParams.totalNumberOfPulseWidthsUsed) {
            index = (int) Math.round(10000.0 * psec100time / fxdParams.dataSpacing[0]);
            if (index > (dataPts.numberOfDataPoints - 1)) {
                index = dataPts.numberOfDataPoints - 1;
            }
        } else {
            // Each segment contributes numberOfDataPointsForEachPulseWidth - 1 intervals, matching
            // getIndexTime; a time beyond all segments yields the end of the last segment.
            for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
                time += (fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1) * (9.999999717180685e-10 * fxdParams.dataSpacing[i] / 10000.0);
                index += (fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1);

                if (time >= sectime) {
                    pointWeight = const_E_per_km * (9.999999717180685e-10 * fxdParams.dataSpacing[i] / 10000.0) / (fxdParams.groupIndex * 9.999999747378752E-5);
                    double overtime = time - sectime;
                    int overindex = (int) Math.round(const_E_per_km * overtime / (fxdParams.groupIndex * 9.999999747378752E-5) / pointWeight);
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
        // Time of data point index in 100 ps units: the first point's time plus dataSpacing /
        // 10000 per interval, accumulated segment by segment. E.g. dataSpacing 50000 adds 5 units
        // per point, so index 200 lies 1000 units after the first point. Indices beyond the last
        // segment get its end time.
        float psec100time;

        psec100time = getFirstPointTime();

        int tmp_index = 0;
        for (int i = 0; i < fxdParams.totalNumberOfPulseWidthsUsed; i++) {
            tmp_index += fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1;
            psec100time += (fxdParams.numberOfDataPointsForEachPulseWidth[i] - 1) * (fxdParams.dataSpacing[i] / 10000.0f);

            // Stops in the segment that contains index and subtracts the intervals beyond it.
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
            // The distance offset is divided by 10 and scaled to km by distanceMultiplier before
            // being turned into time through the group index.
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
     * Moves activeCursor to the next shown cursor after it, wrapping to index 0; at least one
     * cursor must be shown for the loop to end.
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
     * Shifts every cursor by the amount the active one would move. The amount is limited by the
     * outermost cursor in the direction of motion (LA or RB in LSA mode, A or B otherwise): on the
     * right up to the last point, on the left down to index 1. Each cursor is then clamped again
     * by OTDRCursor.setDataIndex.
     */
    private void setFixedCursorsAccordingToActive(int dataIndexForActiveCursor, MainClass.MeasureMode mm) {
        int oldDataIndexForActiveCursor = cursor[activeCursor].getDataIndex();
        int deltaIndex = dataIndexForActiveCursor - oldDataIndexForActiveCursor;
        int boundingCursor;

        if (deltaIndex < 0) {
            if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == mm) {
                boundingCursor = CURSOR_LA_INDEX;
            } else {
                boundingCursor = CURSOR_A_INDEX;
            }
        } else {
            if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS == mm) {
                boundingCursor = CURSOR_RB_INDEX;
            } else {
                boundingCursor = CURSOR_B_INDEX;
            }
        }

        // e.g. RB at 9990 of 10000 points and a request of +20 becomes +9.
        if (cursor[boundingCursor].getDataIndex() + deltaIndex > dataPts.numberOfDataPoints - 1) {
            deltaIndex = dataPts.numberOfDataPoints - 1 - cursor[boundingCursor].getDataIndex();
        }

        // A leftward shift that would put the bounding cursor below 0 is cut so that it lands on
        // 1.
        if (cursor[boundingCursor].getDataIndex() + deltaIndex < 0) {
            deltaIndex = -(cursor[boundingCursor].getDataIndex() - 1);
        }

        for (int i = 0; i < MAX_CURSORS; i++) {
            cursor[i].setDataIndex(cursor[i].getDataIndex() + deltaIndex);
        }
    }

    /**
     * Moves the active cursor to dataIndex while keeping the cursor order. If the active cursor is
     * adjacent to its neighbor and pushed onto or past it, activeCursor switches to that neighbor
     * and nothing moves in this call. Otherwise dataIndex is limited to the gap between neighbors
     * and finally clamped to positiveDistanceIndex..last point. With fixed cursors all of them
     * shift instead.
     */
    public void setActiveCursorWithRangeControl(int dataIndex, MainClass.MeasureMode mm) {
        if (isCursorsFixed) {
            setFixedCursorsAccordingToActive(dataIndex, mm);
            return;
        }

        int oldActiveCursor = activeCursor;

        if (MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS != mm) {
            if (CURSOR_B_INDEX == activeCursor) {
                // e.g. A at 100, B at 101 and a request of 95 for B: A becomes active and no index
                // changes.
                if ((cursor[CURSOR_B_INDEX].getDataIndex() - cursor[CURSOR_A_INDEX].getDataIndex() == 1) && (dataIndex <= cursor[CURSOR_A_INDEX].getDataIndex())) {
                    activeCursor = CURSOR_A_INDEX;
                } else {
                    // Otherwise B stays at least one point right of A.
                    dataIndex = Math.max(dataIndex, cursor[CURSOR_A_INDEX].getDataIndex() + 1);
                }
            } else if (activeCursor == CURSOR_A_INDEX) {
                if ((cursor[CURSOR_B_INDEX].getDataIndex() - cursor[CURSOR_A_INDEX].getDataIndex() == 1) && (dataIndex >= cursor[CURSOR_B_INDEX].getDataIndex())) {
                    activeCursor = CURSOR_B_INDEX;
                } else {
                    dataIndex = Math.min(dataIndex, cursor[CURSOR_B_INDEX].getDataIndex() - 1);
                }
            }
        } else {
            // The LSA-mode order is LA < A < CENTER < B < RB. Each case also re-clamps the active
            // cursor's current position into its gap before the final move.
            switch (activeCursor) {
                case CURSOR_A_INDEX:
                    if ((cursor[CURSOR_CENTER_INDEX].getDataIndex() - cursor[CURSOR_A_INDEX].getDataIndex()) == 1 && (dataIndex >= cursor[CURSOR_CENTER_INDEX].getDataIndex())) {
                        activeCursor = CURSOR_CENTER_INDEX;
                    } else if ((cursor[CURSOR_A_INDEX].getDataIndex() - cursor[CURSOR_LA_INDEX].getDataIndex()) == 1 && (dataIndex <= cursor[CURSOR_LA_INDEX].getDataIndex())) {
                        activeCursor = CURSOR_LA_INDEX;
                    } else {
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_CENTER_INDEX].getDataIndex() - 1);
                        dataIndex = Math.max(dataIndex, cursor[CURSOR_LA_INDEX].getDataIndex() + 1);
                    }

                    int tmpDataIndex = Math.min(cursor[CURSOR_CENTER_INDEX].getDataIndex() - 1, cursor[CURSOR_A_INDEX].getDataIndex());
                    tmpDataIndex = Math.max(cursor[CURSOR_LA_INDEX].getDataIndex() + 1, tmpDataIndex);
                    cursor[CURSOR_A_INDEX].setDataIndex(tmpDataIndex);

                    break;
                case CURSOR_B_INDEX:
                    if ((cursor[CURSOR_RB_INDEX].getDataIndex() - cursor[CURSOR_B_INDEX].getDataIndex()) == 1 && (dataIndex >= cursor[CURSOR_RB_INDEX].getDataIndex())) {
                        activeCursor = CURSOR_RB_INDEX;
                    } else if ((cursor[CURSOR_B_INDEX].getDataIndex() - cursor[CURSOR_CENTER_INDEX].getDataIndex()) == 1 && (dataIndex <= cursor[CURSOR_CENTER_INDEX].getDataIndex())) {
                        activeCursor = CURSOR_CENTER_INDEX;
                    } else {
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_RB_INDEX].getDataIndex() - 1);
                        dataIndex = Math.max(dataIndex, cursor[CURSOR_CENTER_INDEX].getDataIndex() + 1);
                    }

                    int tmpDataIndex1 = Math.min(cursor[CURSOR_RB_INDEX].getDataIndex() - 1, cursor[CURSOR_B_INDEX].getDataIndex());
                    tmpDataIndex1 = Math.max(cursor[CURSOR_CENTER_INDEX].getDataIndex() + 1, tmpDataIndex1);
                    cursor[CURSOR_B_INDEX].setDataIndex(tmpDataIndex1);

                    break;
                case CURSOR_LA_INDEX:
                    if (cursor[CURSOR_A_INDEX].getDataIndex() - cursor[CURSOR_LA_INDEX].getDataIndex() == 1 && (dataIndex >= cursor[CURSOR_A_INDEX].getDataIndex())) {
                        activeCursor = CURSOR_A_INDEX;
                    } else {
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_A_INDEX].getDataIndex() - 1);
                    }

                    // Puts LA one point left of A.
                    int tmpDataIndex2 = Math.min(cursor[CURSOR_A_INDEX].getDataIndex() - 1, cursor[CURSOR_A_INDEX].getDataIndex());
                    cursor[CURSOR_LA_INDEX].setDataIndex(tmpDataIndex2);

                    break;
                case CURSOR_RB_INDEX:
                    if ((cursor[CURSOR_RB_INDEX].getDataIndex() - cursor[CURSOR_B_INDEX].getDataIndex()) == 1 && (dataIndex <= cursor[CURSOR_B_INDEX].getDataIndex())) {
                        activeCursor = CURSOR_B_INDEX;
                    } else {
                        dataIndex = Math.max(dataIndex, cursor[CURSOR_B_INDEX].getDataIndex() + 1);
                    }

                    int tmpDataIndex3 = Math.max(cursor[CURSOR_B_INDEX].getDataIndex() + 1, cursor[CURSOR_RB_INDEX].getDataIndex());
                    cursor[CURSOR_RB_INDEX].setDataIndex(tmpDataIndex3);

                    break;
                case CURSOR_CENTER_INDEX:
                    if (cursor[CURSOR_CENTER_INDEX].getDataIndex() - cursor[CURSOR_A_INDEX].getDataIndex() == 1 && (dataIndex <= cursor[CURSOR_A_INDEX].getDataIndex())) {
                        activeCursor = CURSOR_A_INDEX;
                    } else if ((cursor[CURSOR_B_INDEX].getDataIndex() - cursor[CURSOR_CENTER_INDEX].getDataIndex()) == 1 && (dataIndex >= cursor[CURSOR_B_INDEX].getDataIndex())) {
                        activeCursor = CURSOR_B_INDEX;
                    } else {
                        dataIndex = Math.min(dataIndex, cursor[CURSOR_B_INDEX].getDataIndex() - 1);
                        dataIndex = Math.max(dataIndex, cursor[CURSOR_A_INDEX].getDataIndex() + 1);
                    }

                    int tmpDataIndex4 = Math.min(cursor[CURSOR_B_INDEX].getDataIndex() - 1, cursor[CURSOR_CENTER_INDEX].getDataIndex());
                    tmpDataIndex4 = Math.max(cursor[CURSOR_A_INDEX].getDataIndex() + 1, tmpDataIndex4);
                    cursor[CURSOR_CENTER_INDEX].setDataIndex(tmpDataIndex4);

                    break;
                default:
                    break;
            }
        }

        // The cursor is moved only when the active cursor did not change, and the clamp keeps it
        // inside the valid data range.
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
     * Moves the active cursor by offset points under the same ordering rules, e.g. offset -1 for
     * one step left.
     */
    public void moveActiveCursor(int offset, MainClass.MeasureMode mm) {
        int dataIndex = cursor[activeCursor].getDataIndex();
        dataIndex += offset;
        setActiveCursorWithRangeControl(dataIndex, mm);
    }

    /**
     * Sets pixel scales from the drawing area. Without mainClass the whole trace fits: yStep =
     * (height - 1) / dB range and xStep = width / points, e.g. 1000 px for 10000 points gives 0.1
     * px per point. For the reference file the same values are multiplied by the current scales.
     * Any other file takes the reference's offsets and yStep, and an xStep scaled by the ratio of
     * data spacings so equal times line up.
     */
    public void recalcXYSteps(MainClass mainClass, float width, float height, SorFile referenceSorFile) {
        if (null == dataPts.scaledData) {
            return;
        }

        if (null == mainClass) {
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
                // e.g. a reference spacing of 50000 at 0.1 px per point and this file's spacing of
                // 100000 give 0.2 px per point.
                xStep = referenceSorFile.xStep * fxdParams.dataSpacing[0] / referenceSorFile.fxdParams.dataSpacing[0];
                pointWeight = 1 / xStep;
            }
        }
    }

    /**
     * Optical return loss in dB between two points: a backscatter term over the span length plus a
     * sum over the events in the span with positive reflectance, combined as -10 log10(sum).
     * Negative results become 0. The attenuation constants depend on nominalWaveLength (1310, 1550
     * or other).
     */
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

        if (isKeyEventsPresent) {
            for (int i = 0; i < keyEvents.numberOfKeyEvents; i++) {
                eventIndex = getTimeIndex(keyEvents.events[i].eventPropagationTime);

                // events on the interval bounds are counted too
                if (eventIndex >= index0 && eventIndex <= index1) {
                    // The event's stored lead-in attenuation in thousandths of dB/km, or the
                    // wavelength default when it is 0; e.g. 350 gives 0.35.
                    if (0 != keyEvents.events[i].attenuationCoefficientLeadInFiber) {
                        ct = keyEvents.events[i].attenuationCoefficientLeadInFiber / 1000.0f;
                    } else {
                        ct = alpha_dB;
                    }

                    eventRefl = keyEvents.events[i].eventReflectance / 1000.0f;

                    // Only events with positive stored reflectance count. Each adds 10^(R/10) ×
                    // e^(-2 ct L), with L its distance in km from index0.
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
        // q = -backscatter/10 + 10 log10(pulse width in ns); e.g. the default 800 and a 100 ns
        // pulse give -80 + 20 = -60, so Q = 1e-6.
        float Q = (float) Math.pow(10, q / 10.0f);
        float c = const_E_per_km;
        float n = fxdParams.groupIndex / 100000.0f;
        float t = fxdParams.pulseWidthsUsed[0] / (1e9f);
        float v = c / n;
        // v is the propagation speed in km/s and t the pulse width in seconds, so S1 scales Q by 1
        // / (alpha_p × v × t/2).
        float S1 = Q / alpha_p / v / (t / 2.0f);

        float L = (float) recalcDistance(index0, index1);
        // The backscatter contribution grows with length as S1 × (1 - e^(-2 alpha L)) / 2.
        float logarifm_arg = S1 * (1.0f - (float) Math.exp(-2.0f * alpha_dB * L)) / 2.0f;

        retORL = -10.0f * (float) Math.log10(logarifm_arg + reflTerm);
        if (retORL < 0) {
            retORL = 0;
        }

        return retORL;
    }

    /**
     * Reflectance in dB from a peak height H in the trace's dB scale (negative for a peak). With q
     * = backscatter/10 - 10 log10(pulse width), R = -q + 10 log10(10^(-0.2 H) - 1). E.g.
     * backscatter 800, 100 ns and H = -10 give q = 60 and R = -60 + 10 log10(99) ≈ -40.0 dB. H ≥ 0
     * makes the log argument ≤ 0, so the result is -infinity or NaN.
     */
    public float calcReflectance(float attenuationBetweenCursors) {
        float retReflectance = 0.0f;
        float q = fxdParams.backscatterCoefficient / 10.0f
                + 10 * (float) Math.log10(1.0f / (float) fxdParams.pulseWidthsUsed[0]);

        retReflectance = -q + 10 * (float) Math.log10((float) Math.pow(10, (0.2f) * (-attenuationBetweenCursors)) - 1.0f);

        return retReflectance;
    }

    /**
     * Uses the value at the higher index minus the value at the lower one as the height; e.g. 25.0
     * at the start and 15.0 at the peak give -10.
     */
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

    /**
     * Replaces scaledData in place by forward differences data[i+1] - data[i]. The last point
     * keeps its old value, the range covers indices 0..n-3, and the raw data array is not touched.
     */
    public void doDerivative() {
        dataPts.maxData = -2147.3853f;
        dataPts.minData = 2147.3853f;
        if (null == dataPts.scaledData) {
            return;
        }

        for (int i = 0; i < dataPts.numberOfDataPoints - 1; i++) {
            dataPts.scaledData[i] = dataPts.scaledData[i + 1] - dataPts.scaledData[i];

            if (i < dataPts.numberOfDataPoints - 2) {
                dataPts.maxData = Math.max(dataPts.maxData, dataPts.scaledData[i]);
                dataPts.minData = Math.min(dataPts.minData, dataPts.scaledData[i]);
            }
        }
    }
	
	/**
	 * Re-analyses this trace against a template file. It first finds this trace's end of fiber and
	 * compares it with the template's last event, flagging a breakage (0x40) or a longer fiber
	 * (0x80), or 0x20 when no end is found. Then it rebuilds the events: a front connector event,
	 * plus one event per template event measured with fixEvent at the template's marker positions.
	 * When the template has SVP reference data, differences above its deviations set per-event
	 * flags (0x01 loss, 0x02 reflectance, 0x04 coefficient) and 0x08 for total loss. All flags are
	 * ORed into the block flag and the image is rebuilt.
	 */
	public void doAnalysisByTemplateEvents(SorFile otdrTemplate )
	{ 
		SorFile otdrSample=this;
		
		keyEvents.flagOfComparisonWithTemplate=0;
		if( otdrTemplate==null) return;
    	if( otdrTemplate.keyEvents==null ) return;

    	// Computed before the events are removed; it depends only on the trace.
    	int startIndex = otdrSample.getIndexAfterPulse();
    	short i;
    	int eventPropagationTime;
    	int eventIndex,maxIndex,minIndex;
		MainClass.MeasureMode measureMode;
    	
    	// Removes all events from the end of the list.
    	while( otdrSample.keyEvents.numberOfKeyEvents>0 )
    	{
    		otdrSample.keyEvents.deleteEvent((short)(otdrSample.keyEvents.numberOfKeyEvents -1));
    	}
    	
    	// Appends an end-of-fiber event when one is found; its position is compared with the
    	// template's below.
    	boolean isEndOfFiberFound = otdrSample.findEndOfFiber(true,false);
    	if(isEndOfFiberFound )
    	{
    		if( (otdrSample.keyEvents.numberOfKeyEvents>0) && (otdrTemplate.keyEvents.numberOfKeyEvents>0) )
    		{
    			// Both last events converted to indices of this trace.
    			int cursor1 = otdrSample.getTimeIndex(otdrSample.keyEvents.events[otdrSample.keyEvents.numberOfKeyEvents -1].eventPropagationTime );
    			int cursor2 = otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[otdrTemplate.keyEvents.numberOfKeyEvents -1].eventPropagationTime );
    			boolean isShorter = false;
    			if( cursor1 < cursor2 )
    			{
    				isShorter = true;
    			}
    			float distanceInMeters = (float)(1000 * otdrSample.recalcDistance(cursor1, cursor2));
    			// Point spacing in meters, e.g. dataSpacing 50000 and groupIndex 146800 give about
    			// 0.102 m. The tolerance is the larger of 15 m and three points.
    			float pointWeight0InMeters = (float)((2.9979248E08 * (0.0000000001 * otdrSample.fxdParams.dataSpacing[0] / 10000.0))/(otdrSample.fxdParams.groupIndex * 0.00001 ));
    			float minimumDistanceInMeters = 15;
    			minimumDistanceInMeters =Math.max(pointWeight0InMeters * 3 ,minimumDistanceInMeters);
    			// A sample shorter by more than the tolerance sets 0x40 and a longer one by more
    			// than ten tolerances sets 0x80, the values of KEY_EVENT_FLAG_FIBER_BREAKAGE and
    			// KEY_EVENT_FLAG_TEMPLATE_IS_SHORTER.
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
    			
    			if( (0 != (otdrSample.keyEvents.flagOfComparisonWithTemplate & 0x40)) || (0 != (otdrSample.keyEvents.flagOfComparisonWithTemplate & 0x80)) )
    			{
    				// The breakage distance in km is the sample's own end position.
    				otdrSample.keyEvents.breakageDistanceKM = (float)otdrSample.recalcDistance(cursor1);
    			}
    		}

        }
        else
        {
            // 0x20 is KEY_EVENT_FLAG_END_OF_FIBER_NOT_FOUND.
            otdrSample.keyEvents.flagOfComparisonWithTemplate |= 0x20;
        }
    	
    	// Keeps the current cursor references so restoreCursors can put them back after the
    	// template markers are applied.
    	otdrSample.saveCursors();
    	
    	// The end event found above is deleted too; only the flags derived from it remain.
    	while( otdrSample.keyEvents.numberOfKeyEvents>0 )
    	{
    		otdrSample.keyEvents.deleteEvent((short)(otdrSample.keyEvents.numberOfKeyEvents -1));
    	}

    	
    	// Front connector event at the first point's time, with the reflectance of the pulse
    	// region; non-normal values become 0.
    	eventPropagationTime = Math.round(otdrSample.getIndexTime(0));
        float reflectance=otdrSample.calcRefclectanceFromConnecter(startIndex);
        if( !MainClass.isFloatNormal(reflectance) ) reflectance=0;
    	
    	eventIndex = otdrSample.keyEvents.insertKeyEvent(eventPropagationTime);

        if( -1 != eventIndex )
        {
        	otdrSample.keyEvents.events[eventIndex].eventPropagationTime = eventPropagationTime;
        	otdrSample.keyEvents.events[eventIndex].eventReflectance     = Math.round(1000 * reflectance);
        	
        	// Technique 'O','T' with markers at the first point and the after-pulse index, and 'F'
        	// as the second code byte.
        	otdrSample.keyEvents.events[eventIndex].lossMeasurmentTechnique[0]  = 'O';
        	otdrSample.keyEvents.events[eventIndex].lossMeasurmentTechnique[1]  = 'T';
        	
        	otdrSample.keyEvents.events[eventIndex].markerLocations[0] = Math.round(otdrSample.getIndexTime(0));
        	otdrSample.keyEvents.events[eventIndex].markerLocations[1] = Math.round(otdrSample.getIndexTime(startIndex));
        	otdrSample.keyEvents.events[eventIndex].markerLocations[2] = 0;
        	otdrSample.keyEvents.events[eventIndex].markerLocations[3] = 0;
        	otdrSample.keyEvents.events[eventIndex].markerLocations[4] = 0;
        	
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
        
        // For each template event, the sample's cursors are placed at the template's marker times
        // converted to this trace's indices, and the mode is chosen from the template event's
        // technique and code.
        for(eventIndex=0;eventIndex<otdrTemplate.keyEvents.numberOfKeyEvents ;eventIndex++)
    	{
    		// LS events (either letter case) use all five markers and LSA mode; RB is capped at
    		// the last point and B kept left of it.
    		if( 
    				(otdrTemplate.keyEvents.events[eventIndex].lossMeasurmentTechnique[0]=='L'||otdrTemplate.keyEvents.events[eventIndex].lossMeasurmentTechnique[0]=='l')&&
    				(otdrTemplate.keyEvents.events[eventIndex].lossMeasurmentTechnique[1]=='S'||otdrTemplate.keyEvents.events[eventIndex].lossMeasurmentTechnique[1]=='s')
    		 )
    		{

        		otdrSample.cursor[CURSOR_LA_INDEX].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[0]));
        		otdrSample.cursor[CURSOR_A_INDEX].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[1]));
        	    otdrSample.cursor[CURSOR_B_INDEX].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[2]));
        	    otdrSample.cursor[CURSOR_RB_INDEX].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[3]));
        	    otdrSample.cursor[CURSOR_CENTER_INDEX].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[4]));
        	    
        	    
        	    if( otdrSample.cursor[CURSOR_RB_INDEX].getDataIndex() > otdrSample.dataPts.numberOfDataPoints -1 )
        	    {
        	    	otdrSample.cursor[CURSOR_RB_INDEX].setDataIndex( otdrSample.dataPts.numberOfDataPoints -1 );
        	    }
        	    
        	    if( otdrSample.cursor[CURSOR_B_INDEX].getDataIndex() >= otdrSample.cursor[CURSOR_RB_INDEX].getDataIndex() )
        	    {
        	    	otdrSample.cursor[CURSOR_B_INDEX].setDataIndex( otdrSample.cursor[CURSOR_RB_INDEX].getDataIndex()-1 );
        	    }

        	    maxIndex = otdrSample.cursor[CURSOR_CENTER_INDEX].getDataIndex();
        	    minIndex = otdrSample.cursor[CURSOR_CENTER_INDEX].getDataIndex();
        	    measureMode = MainClass.MeasureMode.MEASURE_MODE_LSA_LOSS;
    		}
        	else
    		{
        		// Other events use markers 0 and 1 for A and B; code '1' selects reflectance mode,
        		// anything else two-point loss.
        		otdrSample.cursor[CURSOR_A_INDEX].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[0]));
        		otdrSample.cursor[CURSOR_B_INDEX].setDataIndex(otdrSample.getTimeIndex(otdrTemplate.keyEvents.events[eventIndex].markerLocations[1]));
        	    minIndex = otdrSample.cursor[CURSOR_A_INDEX].getDataIndex();
        	    maxIndex = otdrSample.cursor[CURSOR_B_INDEX].getDataIndex();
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
        	
        	// Stops at the first template event that falls past the end of this trace.
        	if( maxIndex > otdrSample.dataPts.numberOfDataPoints -1 )
        	{
        		break;
        	}
        	
        	
	        // Template events inside the launch pulse are not re-measured; if one has the same
	        // time as the sample's first event, only its reflectance deviation is checked.
	        if( minIndex < startIndex )
	    	{
	    		
	    		if( (otdrSample.keyEvents.numberOfKeyEvents>0)&&otdrTemplate.isSVPReferenceParamsPresent )
	    		if( otdrSample.keyEvents.events[0].eventPropagationTime == otdrTemplate.keyEvents.events[eventIndex].eventPropagationTime )
	    		{
	    			otdrSample.keyEvents.events[0].templateEventReflectance = otdrTemplate.keyEvents.events[eventIndex].eventReflectance;
					float dRefl=otdrSample.keyEvents.events[0].eventReflectance/1000.0f-otdrTemplate.keyEvents.events[eventIndex].eventReflectance/1000.0f;
	    			
					if( dRefl > otdrTemplate.svpReferenceParams.reflectanceDeviation/1000f && 0 != otdrTemplate.svpReferenceParams.reflectanceDeviation ) 
	    			{ 
						otdrSample.keyEvents.events[0].flagOfComparisonWithTemplate   |= 0x02;
	    			}
	    		}
	    	}
	   	 	else
	   	 	{
	   	 		MainClass.QDEBUG("trying to fix event for template event number %d\n",eventIndex );
	   	 		
	   	 		// -1 forces insertion of a new event at the cursor time; fixEvent returns -1 if an
	   	 		// event already exists there.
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
	    			 
	    			
	    			 // Reflectance is compared signed, so only a sample reflectance higher than
	    			 // the template's by more than the deviation sets 0x02. A zero deviation
	    			 // disables each of these checks.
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
	    			 
	    			 // Coefficient differences use the absolute value.
	    			 if( ( Math.abs(dLossCoeff)> otdrTemplate.svpReferenceParams.lossCoefficientDeviation/1000f ) && 0 != otdrTemplate.svpReferenceParams.lossCoefficientDeviation  )
	    			 {
	    				 otdrSample.keyEvents.events[newEventIndex].flagOfComparisonWithTemplate   |= 0x04;
	    			 }
	    		}
	   	 	}

    	}
        
        // Puts the saved cursor references back.
        otdrSample.restoreCursors();
    	
    	// The block flag collects every event's flags on top of the block-level ones set above.
    	for(i=0;i<otdrSample.keyEvents.numberOfKeyEvents ;i++)
		{
			otdrSample.keyEvents.flagOfComparisonWithTemplate  |= otdrSample.keyEvents.events[i].flagOfComparisonWithTemplate;
		}
        
    	// End-to-end and ORL marker times come from the template; they are converted to this
    	// trace's indices and clamped before the values are recomputed.
    	otdrSample.keyEvents.endToEndMarkerPosition[0]= otdrTemplate.keyEvents.endToEndMarkerPosition[0];
    	otdrSample.keyEvents.endToEndMarkerPosition[1]= otdrTemplate.keyEvents.endToEndMarkerPosition[1];
    	int c1 = otdrSample.clampDataIndex(otdrSample.getTimeIndex(otdrSample.keyEvents.endToEndMarkerPosition[0]));
		int c2 = otdrSample.clampDataIndex(otdrSample.getTimeIndex(otdrSample.keyEvents.endToEndMarkerPosition[1]));
		float endToEndLoss=otdrSample.dataPts.scaledData[c2]-otdrSample.dataPts.scaledData[c1];
		otdrSample.keyEvents.endToEndLoss = Math.round(1000 * endToEndLoss);

		otdrSample.keyEvents.opticalReturnLossMarkerPosition[0]= otdrTemplate.keyEvents.opticalReturnLossMarkerPosition[0];
		otdrSample.keyEvents.opticalReturnLossMarkerPosition[1]= otdrTemplate.keyEvents.opticalReturnLossMarkerPosition[1];
		c1 = otdrSample.clampDataIndex(otdrSample.getTimeIndex(otdrSample.keyEvents.opticalReturnLossMarkerPosition[0]));
		c2 = otdrSample.clampDataIndex(otdrSample.getTimeIndex(otdrSample.keyEvents.opticalReturnLossMarkerPosition[1]));
		float orl = otdrSample.calcORL(c1,c2);
		if( !MainClass.isFloatNormal(orl) ) orl=0;
		
		// Stored in thousandths of dB, e.g. 32.5 becomes 32500.
		otdrSample.keyEvents.opticalReturnLoss = Math.round(1000 * orl);
		
		if(otdrTemplate.isSVPReferenceParamsPresent)
		{
			otdrSample.keyEvents.templateEndToEndLoss= otdrTemplate.keyEvents.endToEndLoss;
			otdrSample.keyEvents.templateOpticalReturnLoss= otdrTemplate.keyEvents.opticalReturnLoss;
			
			float dFulloss=(otdrSample.keyEvents.endToEndLoss-otdrTemplate.keyEvents.endToEndLoss)/1000f;
			// 0x08 is set when the sample's total loss exceeds the template's by more than
			// fullLossDeviation; a lower loss does not count.
			if( dFulloss > otdrTemplate.svpReferenceParams.fullLossDeviation/1000f && 0 != otdrTemplate.svpReferenceParams.fullLossDeviation )
			{
				otdrSample.keyEvents.flagOfComparisonWithTemplate    |= 0x08;
			}
		}

		// Rebuilds the file image so the new events and flags reach sorFileBuffer.
		otdrSample.createSorFileBuffer();
	}
    
    private int clampDataIndex(int index)
    {
    	return Math.max(0, Math.min(index, dataPts.numberOfDataPoints - 1));
    }
    
    /**
     * Connector reflectance: finds the smallest value in 0..startIndex-1 and uses its difference
     * to the value at startIndex as the height; e.g. 10 at the minimum and 20 at startIndex give
     * calcReflectance(-10).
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
		
		return calcReflectance( dataPts.scaledData[minIndex] - dataPts.scaledData[startIndex]);
    }
    
    /**
     * Adds an end-of-fiber event as the last key event and returns true when it did. If the last
     * event is coded E, O or D (any case), it returns true when deleteIfExists is false; otherwise
     * it deletes that event and searches again. The end comes from the last rough event of
     * findReflectRoughEventsAndEndOfFiber, and with moveEndIfBeforeIndexAfterPulse an end inside
     * the pulse is moved to the after-pulse index. Loss and reflectance come from LSA lines, and
     * the insertion must land at the end of the list, otherwise false is returned.
     */
    private boolean findEndOfFiber(boolean deleteIfExists, boolean moveEndIfBeforeIndexAfterPulse) 
    {
    	boolean ret=false;
    	
    	if( (keyEvents.numberOfKeyEvents>0)&& ( ('E' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1])||('O' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1]) || ('D' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1]) ||('e' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1])||('o' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1])||('d' == keyEvents.events[keyEvents.numberOfKeyEvents -1].eventCode[1])  ) )
    	{
    		if(!deleteIfExists) return true;
    		keyEvents.deleteEvent((short)(keyEvents.numberOfKeyEvents -1));
    	}
    
		// The left fit segment starts at the later of the after-pulse index and the current last
		// event's end marker (marker 2 for LS, 1 otherwise).
		int leftLimit=0;
    	int startIndex = getIndexAfterPulse();
    	int leftMarkerIndex=startIndex;
    	
        if( keyEvents.numberOfKeyEvents>0 )
		{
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
    	
    	
    	// Thresholds converted from thousandths of dB, e.g. 3000 gives 3 dB.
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
        	int tmpCursor[] = new int[MAX_CURSORS];
        	int eventPropagationTime;
        	int i =roughKeyEvents.numberOfKeyEvents -1,j;
        	
        	// afterPulseIndex is current because getIndexAfterPulse ran above.
        	if( moveEndIfBeforeIndexAfterPulse && roughKeyEvents.events[i].eventBeginDataIndex < afterPulseIndex )
        	{
        		roughKeyEvents.events[i].eventBeginDataIndex = afterPulseIndex;
        		roughKeyEvents.events[i].eventEndDataIndex = Math.min(roughKeyEvents.events[i].eventBeginDataIndex +1, dataPts.numberOfDataPoints-1);
        	}
        	
        	
        	// Cursor layout for the end event: CENTER at its begin, A one point before, LA at the
        	// later of the left limit and the previous rough event's end, RB at the last point and
        	// B one before it.
        	tmpCursor[CURSOR_CENTER_INDEX]=roughKeyEvents.events[i].eventBeginDataIndex;
        	tmpCursor[CURSOR_A_INDEX]=Math.max(0,roughKeyEvents.events[i].eventBeginDataIndex-1);
        	if( i>0 )
        	{
        		tmpCursor[CURSOR_LA_INDEX]=Math.max(leftMarkerIndex,roughKeyEvents.events[i-1].eventEndDataIndex);
        	}
        	else
        	{
        		tmpCursor[CURSOR_LA_INDEX]=leftMarkerIndex;
        	}
			tmpCursor[CURSOR_RB_INDEX]=dataPts.numberOfDataPoints-1;
			tmpCursor[CURSOR_B_INDEX]=tmpCursor[CURSOR_RB_INDEX]-1;
			
			
			lsaLine[0] = getLSALine(tmpCursor[CURSOR_LA_INDEX],tmpCursor[CURSOR_A_INDEX]);
        	lsaLine[1] = getLSALine(tmpCursor[CURSOR_RB_INDEX],tmpCursor[CURSOR_B_INDEX]);
			
			
        	// Without a measured reflectance, one is derived from the begin point and the lowest
        	// value before the end index.
        	if( 0 == roughKeyEvents.events[i].reflectance )
        	{
        		int min_j=roughKeyEvents.events[i].eventBeginDataIndex;
				for(j=roughKeyEvents.events[i].eventBeginDataIndex;j<roughKeyEvents.events[i].eventEndDataIndex;j++)
				{
					if( dataPts.scaledData[j] < dataPts.scaledData[min_j])
					{
						min_j=j;	
					}
				}
        		roughKeyEvents.events[i].reflectance = calcReflectance(roughKeyEvents.events[i].eventBeginDataIndex,min_j);
        	}

			// Loss is the gap between the right and left lines at CENTER; non-normal loss or
			// reflectance becomes 0.
			roughKeyEvents.events[i].eventLoss = lsaLine[1].getY(tmpCursor[CURSOR_CENTER_INDEX]) - lsaLine[0].getY(tmpCursor[CURSOR_CENTER_INDEX]);
			
			if( !MainClass.isFloatNormal(roughKeyEvents.events[i].eventLoss) ) roughKeyEvents.events[i].eventLoss=0;
			if( !MainClass.isFloatNormal(roughKeyEvents.events[i].reflectance) ) roughKeyEvents.events[i].reflectance=0;
			
			eventPropagationTime = Math.round(getIndexTime(roughKeyEvents.events[i].eventBeginDataIndex));
			
			int eventIndex = keyEvents.insertKeyEvent(eventPropagationTime);
			if( -1 == eventIndex )
			{
				MainClass.QDEBUG("2. findEndOfFiber: eventIndex = -1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!!\n");
				return ret;
			}
			
			// The end event must be the last one; an insertion anywhere else returns false and
			// leaves that event in the list.
			if(eventIndex!=keyEvents.numberOfKeyEvents -1)
			{
				MainClass.QDEBUG("3. findEndOfFiber: eventIndex != keyEvents->numberOfKeyEvents - 1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!!\n");
				return ret;
			}
			
			keyEvents.events[eventIndex].eventPropagationTime = eventPropagationTime;
			keyEvents.events[eventIndex].eventReflectance     = Math.round(1000 * roughKeyEvents.events[i].reflectance);
			
			float tmpDistance = (float)recalcDistance(tmpCursor[CURSOR_LA_INDEX],tmpCursor[CURSOR_A_INDEX]);
			// Lead-in coefficient in thousandths of dB/km from the left line's rise over LA..A.
			keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber
			= (short)(((lsaLine[0].getY(tmpCursor[CURSOR_A_INDEX]) - lsaLine[0].getY(tmpCursor[CURSOR_LA_INDEX]))/tmpDistance)*1000);
			
			keyEvents.events[eventIndex].lossMeasurmentTechnique[0]  = 'L';
			keyEvents.events[eventIndex].lossMeasurmentTechnique[1]  = 'S';
			
			keyEvents.events[eventIndex].markerLocations[0] = Math.round(getIndexTime(tmpCursor[CURSOR_LA_INDEX]));
			keyEvents.events[eventIndex].markerLocations[1] = Math.round(getIndexTime(tmpCursor[CURSOR_A_INDEX]));
			keyEvents.events[eventIndex].markerLocations[2] = Math.round(getIndexTime(tmpCursor[CURSOR_B_INDEX]));
			keyEvents.events[eventIndex].markerLocations[3] = Math.round(getIndexTime(tmpCursor[CURSOR_RB_INDEX]));
			keyEvents.events[eventIndex].markerLocations[4] = Math.round(getIndexTime(tmpCursor[CURSOR_CENTER_INDEX]));
    		
    		if( keyEvents.events[eventIndex].eventReflectance == 0 )
        	{
    			keyEvents.events[eventIndex].eventCode[0] ='0';
        	}
    		else
    		{
    			keyEvents.events[eventIndex].eventCode[0] ='1';
    		}
    		
    		// An end at the very last point means the trace ran out, so the code is 'O' instead of
    		// 'E'.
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
			if(tmpVal < -32768) tmpVal = -32768;
			if(tmpVal >  32767) tmpVal =  32767;
			keyEvents.events[eventIndex].eventLoss=(short) tmpVal;
    		
    		ret=true;
        }

    	return ret;
    }

    // Data index range where an event may be searched for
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
     * Candidate event from the rough search: a data index range, reflectance in dB (0 for
     * non-reflective), loss in dB and the end-of-fiber mark.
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
            reflectance = 0.0f;
            eventLoss = 0.0f;
            isEndOfFiber = false;
        }

        /**
         * Copy used by RoughKeyEvents.insertEvent, so callers can reuse one item between
         * insertions.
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
        // Bounds on dataIndex that form the condition passed to the QDEBUG calls below.
        int DEBUG_DATA_INDEX_LEFT_LIMIT = 293;
        int DEBUG_DATA_INDEX_RIGHT_LIMIT = 293;
        RoughKeyEventsItem tmpRoughEventItem = null;
        // Reflection checks look at most three startIndex widths past the candidate.
        int testIndexOffset = startIndex * 3;
        // The scan starts right after the previous event.
        int dataIndex = prevRoughEventItem.eventEndDataIndex + 1;
        // Longest and shortest plausible pulse widths in ns for the width test below.
        float maxPulseWidth_ns = getPulseWidthOnTheScreenInNanoseconds(fxdParams.pulseWidthsUsed[0], MIN_PTHOTODETECTOR_BAND_WIDTH_MHZ);
        float minPulseWidth_ns = getPulseWidthOnTheScreenInNanoseconds(fxdParams.pulseWidthsUsed[0], MAX_PTHOTODETECTOR_BAND_WIDTH_MHZ);
        long someActionCounter = 0L;
        // Ranges are tried in order until an event is found; a scan position before a range's left
        // edge ends the search.
        for (int limitsIndex = 0; limitsIndex < roughEventLimits.length && tmpRoughEventItem == null; limitsIndex++) {
            int dataIndexLimit = roughEventLimits[limitsIndex].right;
            MainClass.QDEBUG("left=%d, dataIndex=%d, dataIndexLimit=%d\n",
                    roughEventLimits[limitsIndex].left, dataIndex, dataIndexLimit);
            if (dataIndex < roughEventLimits[limitsIndex].left) {
                break;
            }
            if (dataIndex <= dataIndexLimit) {
                int line1_width = startIndex;
                // Slopes are fitted over startIndex points before the candidate and up to 3 points
                // after it; the angle test applies only where both windows fit inside the range.
                int line2_width = Math.min(3, peakPulseOffset);
                int leftLimitForAngleCalc = prevRoughEventItem.eventEndDataIndex + line1_width + 1;
                int rightLimitForAngleCalc = roughEventLimits[limitsIndex].right - line2_width - 1;
                while (dataIndex < dataIndexLimit) {
                    boolean isEndOfFiber = false;
                    int tstIndex1 = Math.min(dataIndex + 1, roughEventLimits[limitsIndex].right);
                    int tstIndex2 = Math.min(dataIndex + peakPulseOffset, roughEventLimits[limitsIndex].right);
                    // Candidate: the value drops to both the next point and the point
                    // peakPulseOffset ahead, with indices capped at the range end.
                    if (dataPts.scaledData[dataIndex] - dataPts.scaledData[tstIndex1] > 0.0f
                            && dataPts.scaledData[dataIndex] - dataPts.scaledData[tstIndex2] > 0.0f) {
                        if (dataIndex > leftLimitForAngleCalc && dataIndex < rightLimitForAngleCalc) {
                            LSALineParameters line1 = getLSALine(dataIndex - line1_width, dataIndex);
                            LSALineParameters line2 = getLSALine(dataIndex, dataIndex + line2_width);
                            double angle = getAngleBetweenLSALines(line1, line2);
                            angle *= 57.29577951308232; // radians to degrees
                            // Less than 5 degrees between the two fits means no real bend, so the
                            // scan moves on.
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
                        // During the rise, maxIndex tracks the largest one-step drop, minIndex the
                        // smallest step while still below the start level, and extremumIndex the
                        // lowest value.
                        float maxDelta = dataPts.scaledData[maxIndex] - dataPts.scaledData[maxIndex + 1];
                        float minDelta = dataPts.scaledData[minIndex] - dataPts.scaledData[minIndex + 1];
                        // The rise and its top must appear within testIndexOffset points of the
                        // candidate.
                        int testEndIndex = Math.min(dataIndex + testIndexOffset, dataIndexLimit);
                        int i;
                        // find the pulse rise, its top and the start of its falling
                        for (i = dataIndex; i < testEndIndex; i++) {
                            // Counts inner iterations for the debug summary at the end.
                            someActionCounter++;
                            // The trace is back at or above the starting level, so the scan of
                            // this candidate ends.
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
                            // A rising next point may start the falling edge. It counts only if
                            // the next min(10, startIndex) points climb faster than 10 dB/km and
                            // all stay above this point.
                            if (dataPts.scaledData[i]
                                    - dataPts.scaledData[Math.min(i + 1, dataPts.numberOfDataPoints - 1)] < 0.0f) {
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
                                // j reaches i_end only when that loop ran to the end without
                                // meeting a point at or below i, confirming the falling edge.
                                if (j == i_end) {
                                    MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                            && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                            "pulse falling starts from %d\n", i);
                                    if (minIndex < extremumIndex) {
                                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                                "%d = minIndex < extremumIndex = %d, correcting...\n",
                                                minIndex, extremumIndex);
                                        minIndex = extremumIndex;
                                    }
                                    break;
                                }
                            }
                        }
                        // Requires candidate ≤ maxIndex < extremumIndex ≤ minIndex; any other
                        // order rejects the candidate.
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
                        // The values must agree too: candidate at or above maxIndex, maxIndex
                        // above the extremum, and minIndex at or above the extremum.
                        if (!(dataPts.scaledData[dataIndex] - dataPts.scaledData[maxIndex] >= 0.0f)
                                || !(dataPts.scaledData[maxIndex] - dataPts.scaledData[extremumIndex] > 0.0f)
                                || !(dataPts.scaledData[minIndex] - dataPts.scaledData[extremumIndex] >= 0.0f)) {
                            isContinue = true;
                        }
                        MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "2. isContinue=%s\n",
                                isContinue ? "yes" : "no");
                        // Defaults used when rejected; overwritten when the candidate is examined
                        // further.
                        int eventBeginDataIndex = dataIndex;
                        int eventEndDataIndex = dataIndex + testIndexOffset;
                        if (!isContinue) {
                            // find the end of the pulse
                            int lsa0_i = maxIndex;
                            // Sliding fit window of startIndex points after minIndex, used to find
                            // where the attenuation returns below 1 dB/km.
                            int lsa1_i = Math.min(minIndex + startIndex, dataIndexLimit);
                            // Walks right from maxIndex while updating minIndex. It stops after
                            // two startIndex widths, when the trace climbs back to the candidate
                            // level with positive attenuation, or when the window's attenuation
                            // drops below 1 dB/km past minIndex.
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
                            // End of the pulse, refined by the line-fit step below.
                            eventEndDataIndex = i;
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                    "[%d] before minimization (dataIndexLimit=%d, startIndex=%d), maxIndex=%d, extremumIndex=%d, minIndex=%d\n",
                                    dataIndex, dataIndexLimit, startIndex, maxIndex, extremumIndex, minIndex);
                            // Moves maxIndex forward while the trace keeps dropping and the step
                            // before stays under 0.1 dB.
                            for (i = maxIndex; i < minIndex && (i + 1 <= dataIndexLimit
                                    && !(dataPts.scaledData[i + 1] - dataPts.scaledData[i] >= 0.0f)
                                    && (i == 0 || !(dataPts.scaledData[i - 1] - dataPts.scaledData[i] >= 0.1f))); i++) {
                                maxIndex = i;
                            }
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "middle minimization maxIndex = %d\n",
                                    maxIndex);
                            // move the pulse start back while the rise is steep
                            for (; maxIndex > dataIndex && (!(dataPts.scaledData[maxIndex - 1]
                                    - dataPts.scaledData[maxIndex] < 0.1f)
                                    || (maxIndex > 1 && !(dataPts.scaledData[maxIndex - 2] - dataPts.scaledData[maxIndex - 1] < 0.1f))); maxIndex--) {
                            }
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "after minimization maxIndex = %d\n",
                                    maxIndex);
                            // The event begins where the rise starts, after stepping back over
                            // steep steps.
                            eventBeginDataIndex = maxIndex;
                            MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                                    && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
                                    "BEFORE LSA Line end pulse calibrating: eventBeginDataIndex = %d, eventEndDataIndex = %d\n",
                                    eventBeginDataIndex, eventEndDataIndex);
                            // Moves the end right until the line from begin to the end lies at or
                            // above the data there. It then moves left while that holds, ending
                            // one point right of the first point where the line falls below the
                            // data.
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
                            // Rejects as noise an attenuation from begin to end below about 0.1
                            // dB/km, or a spread around the fit below 0.2 dB.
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
                            // Width in ns of begin..end: the index difference converted to time,
                            // minus the time of index 0, in 100 ps units × 100 / 1000. Wider than
                            // 6 × the widest estimate or narrower than the narrowest rejects the
                            // candidate.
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
                            if (eventEndDataIndex > dataIndexLimit) {
                                eventEndDataIndex = dataIndexLimit;
                            }
                            // look for the end of fiber after the pulse
                            lsa0_i = eventEndDataIndex;
                            lsa1_i = Math.min(eventEndDataIndex + startIndex, dataIndexLimit);
                            LSALineParameters lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
                            float tstVal = (float) getLSAAttenuationCoefficient(lsa0_i, lsa1_i);
                            // Skips right while the window attenuation stays at or above 1 dB/km.
                            while (tstVal >= 1.0f) {
                                tstVal = (float) getLSAAttenuationCoefficient(lsa0_i, lsa1_i);
                                lsa0_i++;
                                if (++lsa1_i > dataIndexLimit) {
                                    break;
                                }
                            }
                            // More than one point between the event end and this limit lying at
                            // least et above the begin level marks an end of fiber; e.g. et 3 dB
                            // with two points 3.5 dB above.
                            int endOFFiberTestIndexLimit = Math.min(lsa1_i, dataIndexLimit);
                            int endOfFiberLossCounter = 0;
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
                            // Fit over the rise from begin to just past minIndex. Both ends must
                            // lie above the LSA line, and the two-point line may not touch or
                            // cross it.
                            lsa1_i = minIndex + 1;
                            lsaLineParameters = getLSALine(lsa0_i, lsa1_i);
                            LSALineParameters tpLineParameters = get2PLine(lsa0_i, lsa1_i);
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
                            // Final shape checks after the pulse: no point below the peak, and for
                            // non-end events no point above maxIndex and no drop larger than
                            // maxDelta before minIndex.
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
                        // Reflectance from begin to the peak; a non-finite value becomes 0, and 0
                        // or anything below minRT rejects a non-end event.
                        float reflectance = calcReflectance(eventBeginDataIndex, extremumIndex);
                        if (Float.isNaN(reflectance) || Float.isInfinite(reflectance)) {
                            reflectance = 0.0f;
                        }
                        if ((0.0f == reflectance || reflectance - minRT < 0.0f) && !isEndOfFiber) {
                            isContinue = true;
                        }
                        if (isContinue) {
                            // A rejected candidate resumes at maxIndex when that lies further
                            // right, skipping the rise just examined.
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
                    // Non-reflective end test over half a startIndex width.
                    int testIndex = Math.min(dataIndex + startIndex / 2, dataIndexLimit);
                    LSALineParameters lsaLineParameters = getLSALine(dataIndex, testIndex);
                    float testLoss = lsaLineParameters.getY(testIndex) - lsaLineParameters.getY(dataIndex);
                    MainClass.QDEBUG(DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex
                            && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex, "testLoss[%d-%d] = %f\n",
                            dataIndex, testIndex, testLoss);
                    int dI0 = dataIndex;
                    int dI1 = Math.min(dataIndex + 1, dataIndexLimit);
                    int dI2 = Math.min(dataIndex + 2, dataIndexLimit);
                    // Two following points each at least et above the current one mark an end of
                    // fiber directly.
                    if (dataPts.scaledData[dI1] - dataPts.scaledData[dI0] >= et
                            && dataPts.scaledData[dI2] - dataPts.scaledData[dI0] >= et) {
                        isEndOfFiber = true;
                    }
                    // Otherwise a rise above 0.03 dB with a window loss of at least et counts,
                    // provided no point in the window falls below the start.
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
        // A non-reflective end found within startIndex of the previous event's begin moves the
        // end-of-fiber mark onto that previous event; the new item is still returned.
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
	
	/**
	 * Rough automatic analysis: first all reflective events and the end of fiber, then a search
	 * for non-reflective loss or gain events in each gap between consecutive reflective events.
	 * Returns all of them together in one list.
	 */
	private RoughKeyEvents doRoughAuto(float et, float rt, float lt) {
		
		final int DEBUG_DATA_INDEX_LEFT_LIMIT = -1;
		final int DEBUG_DATA_INDEX_RIGHT_LIMIT =  -1;
		
		RoughKeyEventsItem tmpRoughEventItem = new RoughKeyEventsItem();
		
		// At least 3 points, so the fit windows below are never shorter.
		int startIndex = getIndexAfterPulse();
		if (3 > startIndex) startIndex = 3;

		RoughKeyEvents reflectRoughKeyEvents = new RoughKeyEvents();
		MainClass.QDEBUG("^^^^^^^^^^^^^^^^^^^^^^^^^^REFLECTED EVENTS SEARCHING STARTED^^^^^^^^^^^^^^^^^^^^^^^^^^\n");
	    long testNanoTime = System.nanoTime();
	    	// Uses startIndex and et for the reflective search; rt is passed through.
	    	reflectRoughKeyEvents = findReflectRoughEventsAndEndOfFiber(startIndex, et, rt);
	    testNanoTime = System.nanoTime() - testNanoTime;
	    MainClass.QDEBUG(">>>>>>>>>>>>>>>>>>>>>>>>>>>> findReflectRoughEventsAndEndOfFiber elapsed %d ns\n", testNanoTime);
		
		// From now we can search non-reflect events
		MainClass.QDEBUG("-------------------------NON REFLECTED EVENTS SEARCHING STARTED-------------------------\n");

		testNanoTime = System.nanoTime();
		
		RoughKeyEvents retRoughKeyEvents = new RoughKeyEvents();
		for(int i = 0; i < reflectRoughKeyEvents.numberOfKeyEvents; i++) {
			retRoughKeyEvents.insertEvent(reflectRoughKeyEvents.events[i]);
		}
		
		 // Only gaps between consecutive reflective events are searched; nothing after the last
		 // one is.
		 int eventIndexLimit = reflectRoughKeyEvents.numberOfKeyEvents;

		// Fit window width: half the steepest-attenuation index, at least 3.
		int tstIndex = getIndexAfterPulse(true) / 2;
		if (tstIndex < 3) tstIndex = 3;
		MainClass.QDEBUG("\n----------\ntstIndex = %d, startIndex = %d\n++++++++++\n",
				tstIndex, startIndex);
		
		int minPulseWidth_i = getPulseWidthOnTheScreenInDataPoints(
				fxdParams.pulseWidthsUsed[0],
				MAX_PTHOTODETECTOR_BAND_WIDTH_MHZ
				);
		MainClass.QDEBUG("minPulseWidth_i = %d\n", minPulseWidth_i);
		
		float minPulseWidth_ns = getPulseWidthOnTheScreenInNanoseconds(
				fxdParams.pulseWidthsUsed[0],
				MAX_PTHOTODETECTOR_BAND_WIDTH_MHZ
				);
		
		for(int eventIndex = 1; eventIndex < eventIndexLimit; eventIndex++) {
    		int dataIndex_limit = reflectRoughKeyEvents.events[eventIndex].eventBeginDataIndex;
    		// The scan starts tstIndex points after the previous event's end and must stay
    		// tstIndex points before the next event's begin.
    		int leftLimit = reflectRoughKeyEvents.events[eventIndex - 1].eventEndDataIndex + tstIndex + 1;
    		int dataIndex = reflectRoughKeyEvents.events[eventIndex - 1].eventEndDataIndex + 1;
    		
    		dataIndex += tstIndex;
    		while(dataIndex < dataIndex_limit - tstIndex) {
    			// Past the first position, two adjacent windows slide right until their fits
    			// differ by at least 0.1 degree; if the right window reaches the limit, this gap
    			// is done.
    			if (dataIndex > leftLimit) {
    				int addLine2_i0 = tstIndex;
    				int line1_i0 = dataIndex - tstIndex;
    				int line1_i1 = dataIndex;
    				int line2_i0 = Math.min(dataIndex + 1, dataIndex_limit - 1);
    				int line2_i1 = Math.min(dataIndex + 1 + addLine2_i0, dataIndex_limit - 1);
    				
    				boolean isBreak = false;
    				LSALineParameters line1, line2;
    				double angle = 0;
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

    				dataIndex = line1_i1;	// go to found position of constant attenuation...    				
    			}
    				
					// Classifies the window after dataIndex. It is a loss when the next step
					// rises, the fit rises and the coefficient is at least 0.5 dB/km; it is a gain
					// when the step falls, the fit does not rise and the coefficient is not
					// positive.
					int lsa0_i = dataIndex; 
					int lsa1_i = Math.min(lsa0_i + tstIndex, dataIndex_limit - 1);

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
					
					
					// A loss must exceed half the loss threshold; any qualifying gain is examined
					// further.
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
						int right_j_limit = Math.min(dataIndex_limit - 1, tmpRoughEventItem.eventBeginDataIndex + tstIndex * 4);
						int extremum_j = Math.min(dataIndex_limit - 1, tmpRoughEventItem.eventBeginDataIndex + (tstIndex / 3) + 1);
						int j = extremum_j;
						float extremumAttCoeff = (float) getLSAAttenuationCoefficient(tmpRoughEventItem.eventBeginDataIndex, j);
						
						boolean isContinue = false; 
					    while(j < right_j_limit) {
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
						    		
					    	if ((getLSAAttenuationCoefficient(j, j + tstIndex) > 0) && 
					    			(getLSAAttenuationCoefficient(j, j + tstIndex) < 1) )
						    break;
					    	// Remembers the end point with the largest (loss) or smallest (gain)
					    	// attenuation from the begin.
					    	float tmpAtt = (float) getLSAAttenuationCoefficient(tmpRoughEventItem.eventBeginDataIndex, j);
					    	if ((isGain && tmpAtt < extremumAttCoeff) ||
					    			(isLoss && tmpAtt > extremumAttCoeff)) {
					    		extremumAttCoeff = tmpAtt;
					    		extremum_j = j;
					    	}
						    j++;
					    }
					    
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

					    // Slides the begin over one window with the end moving along, keeping the
					    // pair with the biggest fitted loss or gain; an opposite sign before the
					    // original end rejects it as noise.
					    float extremum_lsa_loss = lsaLineParameters.getY(j) - lsaLineParameters.getY(tmpRoughEventItem.eventBeginDataIndex);
					    int extremum_local_i = tmpRoughEventItem.eventBeginDataIndex;
					    
					    int local_i = tmpRoughEventItem.eventBeginDataIndex;
					    int noiseTestLimitIndex = j;
					    for(local_i = tmpRoughEventItem.eventBeginDataIndex; local_i < tmpRoughEventItem.eventBeginDataIndex + tstIndex && j < dataPts.numberOfDataPoints; local_i++) {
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
					    
					    // Adopts the better begin and its matching end.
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
              
					    	// Width in ns of begin..end; below a quarter of the narrowest pulse it
					    	// counts as noise.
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
					    	// Loss is measured at the end point against the line through the fiber
					    	// before the event, fitted from the previous reflective event's end to
					    	// the begin.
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
					    	
					    	// Accepts at half the loss threshold in either direction; e.g. lt 0.2
					    	// dB needs at least 0.1 dB of loss or -0.1 dB of gain.
					    	if (	((isLoss && (eventLoss >= lt / 2.0f)) ||
					    			(isGain && (eventLoss <= -lt / 2.0f )) )
					    	) {
					    		tmpRoughEventItem.reflectance = 0.0f;
					    		tmpRoughEventItem.eventLoss = eventLoss;
					    		tmpRoughEventItem.eventEndDataIndex = j;
					    		
					    		retRoughKeyEvents.insertEvent(tmpRoughEventItem);
					    		
					    		MainClass.QDEBUG(
										DEBUG_DATA_INDEX_LEFT_LIMIT <= dataIndex && DEBUG_DATA_INDEX_RIGHT_LIMIT >= dataIndex,
										"inserted %s event from %d to %d\n",
										(isGain? "GAIN" : "LOSS"),
										tmpRoughEventItem.eventBeginDataIndex, tmpRoughEventItem.eventEndDataIndex
										);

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


        float nomPulseWidth_ns = (getIndexTime(startIndex) - getIndexTime(0)) * 100f / 1000f; //ns
        nomPulseWidth_ns = Math.min(fxdParams.pulseWidthsUsed[0], nomPulseWidth_ns);
        int peakPulseOffset = Math.round(getTimeIndex((int) (getIndexTime(0) + (10f * nomPulseWidth_ns) / 3f)));
        if (peakPulseOffset < 1) {
            peakPulseOffset = 1;
        }

        for (float
                tmpRT = -65f; tmpRT >= MIN_AUTO_RT_VALUE; tmpRT -= 5f) {

            MainClass.QDEBUG("+++++++++++++ ANALYSIS FOR REFLECTION THRESHOLD = %f +++++++++++++\n", tmpRT);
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
                    lsa1_i = Math.min(lsa1_flow, lsa0_i + startIndex);
                    float attenuation = (float) getLSAAttenuationCoefficient(lsa0_i, lsa1_i);

                    MainClass.QDEBUG("event#%d attenuation[%d-%d]=%f\n", i, lsa0_i, lsa1_i, attenuation);

                    float maxPositiveAttenuation;
                    float minNegativeAttenuation;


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

        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
            roughKeyEventsForReturn.insertEvent(roughKeyEvents.events[i]);
            if (roughKeyEvents.events[i].isEndOfFiber) {
                isEndOfFiberFound = true;
                break;
            }

        }

        if (!isEndOfFiberFound) {

            float lsatAttenuation = 0;
            if (roughKeyEventsForReturn.numberOfKeyEvents > 0) {
                lsatAttenuation = (float) getLSAAttenuationCoefficient(roughKeyEventsForReturn.events[roughKeyEventsForReturn.numberOfKeyEvents - 1].eventEndDataIndex, dataPts.numberOfDataPoints - 1);
            }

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

    public void doAuto(MainClass mainClass) {

        float et = fxdParams.endOfFiberThreshold / 1000f;
        float rt = -(float) fxdParams.reflectanceThreshold / 1000f;
        float lt = fxdParams.lossThreshold / 1000f;
        while (keyEvents.numberOfKeyEvents > 0) {
            keyEvents.deleteEvent((short) (keyEvents.numberOfKeyEvents - 1));
        }
        if (0f == lt) {
            lt = 0.05f;
        }
        if (0f == rt) {
            rt = MIN_AUTO_RT_VALUE;
        }
        if (0f == et) {
            et = 5f;
        }

        RoughKeyEvents roughKeyEvents = doRoughAuto(et, rt, lt);
        int tmpCursor[] = new int[MAX_CURSORS];
        for (int i = 1; i < roughKeyEvents.numberOfKeyEvents - 1; i++) {

            tmpCursor[CURSOR_CENTER_INDEX] = roughKeyEvents.events[i].eventBeginDataIndex;
            tmpCursor[CURSOR_A_INDEX] = roughKeyEvents.events[i].eventBeginDataIndex - 1;
            if (i > 0) {
                tmpCursor[CURSOR_LA_INDEX] = roughKeyEvents.events[i - 1].eventEndDataIndex;
            } else {
                tmpCursor[CURSOR_LA_INDEX] = 0;
            }
            tmpCursor[CURSOR_B_INDEX] = roughKeyEvents.events[i].eventEndDataIndex;

            tmpCursor[CURSOR_RB_INDEX] = roughKeyEvents.events[i + 1].eventBeginDataIndex;
            lsaLine[0] = getLSALine(tmpCursor[CURSOR_LA_INDEX], tmpCursor[CURSOR_A_INDEX]);

            lsaLine[1] = getLSALine(tmpCursor[CURSOR_RB_INDEX], tmpCursor[CURSOR_B_INDEX]);

            roughKeyEvents.events[i].eventLoss = lsaLine[1].getY(tmpCursor[CURSOR_CENTER_INDEX]) - lsaLine[0].getY(tmpCursor[CURSOR_CENTER_INDEX]);
            if (Float.isInfinite(roughKeyEvents.events[i].eventLoss) || Float.isNaN(roughKeyEvents.events[i].eventLoss)) {
                roughKeyEvents.events[i].eventLoss = 0;
            }

            if (roughKeyEvents.events[i].eventLoss < lt
                    && roughKeyEvents.events[i].eventLoss > -lt
                    && roughKeyEvents.events[i].reflectance == 0
                    && i < roughKeyEvents.numberOfKeyEvents) {

                MainClass.QDEBUG("[%d] OOOOHHHHH, false event[%d-%d] fixed!!! eventLoss = %f, lt = %f\n", i, roughKeyEvents.events[i].eventBeginDataIndex, roughKeyEvents.events[i].eventEndDataIndex, roughKeyEvents.events[i].eventLoss, lt);
                roughKeyEvents.deleteEvent(i);
                i = 0; // events renumbered, restart from the second element
            }
        }


        for (int i = 0; i < roughKeyEvents.numberOfKeyEvents; i++) {
            MainClass.QDEBUG("roughEvent[%d], beginIndex = %d, endIndex = %d, reflectance = %f\n", i, roughKeyEvents.events[i].eventBeginDataIndex, roughKeyEvents.events[i].eventEndDataIndex, roughKeyEvents.events[i].reflectance);
            if (i != roughKeyEvents.numberOfKeyEvents - 1 && i != 0) {
                if (0f != roughKeyEvents.events[i].reflectance && rt > roughKeyEvents.events[i].reflectance) {
                    MainClass.QDEBUG("reflectance = %f < %f = rt", roughKeyEvents.events[i].reflectance, rt);
                    continue;
                }
            }

            tmpCursor[CURSOR_CENTER_INDEX] = roughKeyEvents.events[i].eventBeginDataIndex;
            tmpCursor[CURSOR_A_INDEX] = Math.max(0, roughKeyEvents.events[i].eventBeginDataIndex - 1);
            if (i > 0) {
                tmpCursor[CURSOR_LA_INDEX] = roughKeyEvents.events[i - 1].eventEndDataIndex;
            } else {
                tmpCursor[CURSOR_LA_INDEX] = 0;
            }
            if (i == roughKeyEvents.numberOfKeyEvents - 1) {
                tmpCursor[CURSOR_RB_INDEX] = dataPts.numberOfDataPoints - 1;
                tmpCursor[CURSOR_B_INDEX] = tmpCursor[CURSOR_RB_INDEX] - 1;
            } else {
                tmpCursor[CURSOR_B_INDEX] = roughKeyEvents.events[i].eventEndDataIndex;

                tmpCursor[CURSOR_RB_INDEX] = roughKeyEvents.events[i + 1].eventBeginDataIndex;

            }
            lsaLine[0] = getLSALine(tmpCursor[CURSOR_LA_INDEX], tmpCursor[CURSOR_A_INDEX]);

            lsaLine[1] = getLSALine(tmpCursor[CURSOR_RB_INDEX], tmpCursor[CURSOR_B_INDEX]);

            if (i == roughKeyEvents.numberOfKeyEvents - 1) { // if end of fiber
                if (0f == roughKeyEvents.events[i].reflectance) { // calc reflectance if need
                    int min_j = roughKeyEvents.events[i].eventBeginDataIndex;
                    for (int j = roughKeyEvents.events[i].eventBeginDataIndex; j < roughKeyEvents.events[i].eventEndDataIndex; j++) {
                        if (dataPts.scaledData[j] < dataPts.scaledData[min_j]) {
                            min_j = j;
                        }
                    }
                    roughKeyEvents.events[i].reflectance = calcReflectance(roughKeyEvents.events[i].eventBeginDataIndex, min_j);
                }
                roughKeyEvents.events[i].eventLoss = lsaLine[1].getY(tmpCursor[CURSOR_CENTER_INDEX]) - lsaLine[0].getY(tmpCursor[CURSOR_CENTER_INDEX]); // calc loss
                if (Float.isInfinite(roughKeyEvents.events[i].eventLoss) || Float.isNaN(roughKeyEvents.events[i].eventLoss)) {
                    roughKeyEvents.events[i].eventLoss = 0;
                }
            }

            if (Float.isInfinite(roughKeyEvents.events[i].reflectance) || Float.isNaN(roughKeyEvents.events[i].reflectance)) {
                roughKeyEvents.events[i].reflectance = 0;
            }

            int eventPropagationTime = Math.round(getIndexTime(roughKeyEvents.events[i].eventBeginDataIndex));
            int eventIndex = keyEvents.insertKeyEvent(eventPropagationTime);

            if (eventIndex == -1) {
                MainClass.QDEBUG("eventIndex = -1!!!!!!!!!!!!!!!!!!!!! ERROR!!!!!!!!!!! \n");
                i--; // retry the same rough event
                continue;
            }

            keyEvents.events[eventIndex].eventPropagationTime = eventPropagationTime;
            keyEvents.events[eventIndex].eventReflectance = (int) (1000f * roughKeyEvents.events[i].reflectance);
            float tmpDistance = (float) recalcDistance(tmpCursor[CURSOR_LA_INDEX], tmpCursor[CURSOR_A_INDEX]);
            float attCoeff = ((lsaLine[0].getY(tmpCursor[CURSOR_A_INDEX]) - lsaLine[0].getY(tmpCursor[CURSOR_LA_INDEX])) / tmpDistance) * 1000f;
            if (attCoeff > 32767f) {
                attCoeff = 32767f;
            }
            if (attCoeff < -32768f) {
                attCoeff = -32768f;
            }

            keyEvents.events[eventIndex].attenuationCoefficientLeadInFiber = (short) Math.round(attCoeff);
            keyEvents.events[eventIndex].lossMeasurmentTechnique[0] = 0x4c;
            keyEvents.events[eventIndex].lossMeasurmentTechnique[1] = 0x53;
            keyEvents.events[eventIndex].markerLocations[0] = Math.round(getIndexTime(tmpCursor[CURSOR_LA_INDEX]));
            keyEvents.events[eventIndex].markerLocations[1] = Math.round(getIndexTime(tmpCursor[CURSOR_A_INDEX]));
            keyEvents.events[eventIndex].markerLocations[2] = Math.round(getIndexTime(tmpCursor[CURSOR_B_INDEX]));
            keyEvents.events[eventIndex].markerLocations[3] = Math.round(getIndexTime(tmpCursor[CURSOR_RB_INDEX]));
            keyEvents.events[eventIndex].markerLocations[4] = Math.round(getIndexTime(tmpCursor[CURSOR_CENTER_INDEX]));

            if (keyEvents.events[eventIndex].eventReflectance == 0) {
                keyEvents.events[eventIndex].eventCode[0] = 0x30;
            } else {
                keyEvents.events[eventIndex].eventCode[0] = 0x31;
            }

            if (i == roughKeyEvents.numberOfKeyEvents - 1) {
                MainClass.QDEBUG("eventIndex = %d\n", eventIndex);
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

            float tmpVal = Math.round(roughKeyEvents.events[i].eventLoss * 1000f);
            if (tmpVal < -32768f) {
                tmpVal = -32768f;
            }
            if (tmpVal > 32767f) {
                tmpVal = 32767f;
            }
            keyEvents.events[eventIndex].eventLoss = (short) tmpVal;
        }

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

        createSorFileBuffer();


        isKeyEventsPresent = true;
    }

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
        return (float) Math.sqrt(sum / (i2 - i1 + 1));
    }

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

        dataPts.maxData = -2147.3853F;
        dataPts.minData = 2147.3853F;
        for (int i = 0;i < dataPts.numberOfDataPoints; i++){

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
            levels[i] = (float) Math.pow(10, dataPts.scaledData[i] / -5);
        }
        levels = doMedian(levels);
        for (int i = 0;i < dataPts.numberOfDataPoints; i++) {
            dataPts.scaledData[i] = -5 * (float) Math.log10(levels[i]);
        }
    }

    public float[] doMedian(float[] dataPtsBuffer){
        float[] tmpData= dataPtsBuffer.clone();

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
            for (int a_i = 0;a_i<nOfA;a_i++)
                tmpAperture[a_i] = tmpData[Math.min(dataIndex - n_offset + a_i, dataPts.numberOfDataPoints - 1)];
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
            dataPts.data[dataIndex] = (int) Math.round((dataPts.scaledData[dataIndex] * 1000000.0) / dataPts.scaleFactors[0]);
        }

    }

    public String getFileName(){
        File file = new File(this.filePath);
        return file.getName();
    }

    private void saveCursors(){
        for (int i = 0; i < MAX_CURSORS; i++){
            savedCursors[i] = cursor[i];
        }
    }

    private void restoreCursors(){
        for (int i = 0; i < MAX_CURSORS; i++){
            cursor[i] = savedCursors[i];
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
            dateTimeStamp = (curDate.getTime() / 1000);
            unitsOfDistance = new byte[2];
            unitsOfDistance[0] = 0x6b; // "km"
            unitsOfDistance[1] = 0x6d;
            actualWaveLength = 1310; // nm
            acquisitionOffset = 0;
            acquisitionOffsetDistance = 0;
            totalNumberOfPulseWidthsUsed = 0;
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
                    tmpEvents[i] = new KeyEventsItem();
                    if (i != index)
                        tmpEvents[i] = events[j++];
                    tmpEvents[i].eventNumber = (short) (i + 1);
                }
                createKeyEventsItems(numberOfKeyEvents);
                for (i = 0; i < numberOfKeyEvents; i++)
                    events[i] = tmpEvents[i];
                tmpEvents = null;
            } else createKeyEventsItems((short) 1);

            isKeyEventsPresent = true;
        }

        short insertKeyEvent(int psec100Time){
        // returns index of inserted event, or -1 in the case of coinciding
            short i = 0;
            if (numberOfKeyEvents > 0) {
                for (i = 0; i < numberOfKeyEvents; i++){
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

                if (deltaTime < neighborhood100PsecTime) {
                    ret = events[i].copy();
                    break;
                }
            }
            return ret;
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

		public OTDRCursor(int dIndex, boolean isShown){
			dataIndex = dIndex;
			shown = isShown;
			state = STATE_FREE;
		}
		public int getDataIndex() {
			return dataIndex;
		}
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
	public class RoughKeyEvents {
		public short numberOfKeyEvents = 0;
		public RoughKeyEventsItem[] events = null;

		public void createKeyEventsItems(short nfKeyEvents){
			if(events != null)
				events = null;
			numberOfKeyEvents = nfKeyEvents;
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
			RoughKeyEventsItem localEvent = new RoughKeyEventsItem(event);
			boolean isEqual;

			if(numberOfKeyEvents > 0){
				RoughKeyEventsItem[] tmpEvents = new RoughKeyEventsItem[numberOfKeyEvents+1];
				for(int k = 0; k < numberOfKeyEvents+1; k++)
					tmpEvents[k] = new RoughKeyEventsItem();
				i = 0; 
				j = 0;
				isEqual = false;
				for(; i < numberOfKeyEvents; i++){
					if(i > 0){
						if(localEvent.eventBeginDataIndex < events[i].eventBeginDataIndex && localEvent.eventBeginDataIndex > events[i-1].eventEndDataIndex
								&& localEvent.eventEndDataIndex < events[i].eventBeginDataIndex){
								tmpEvents[j] = localEvent;
								j++;
						}
					}
					// Before the first event it needs only to end before that event's begin.
					else if(localEvent.eventEndDataIndex < events[0].eventBeginDataIndex){
						tmpEvents[j] = localEvent;
						j++;
					}
					if(localEvent.eventBeginDataIndex == events[i].eventBeginDataIndex){
						tmpEvents[j] = localEvent;
						isEqual = true;
					}
					else			
						tmpEvents[j] = events[i];
					j++;
				}
				if(i != j)
					numberOfKeyEvents++;
				if(i == j && !isEqual){
					if (localEvent.eventBeginDataIndex > events[numberOfKeyEvents-1].eventEndDataIndex) {
						numberOfKeyEvents++;
						tmpEvents[numberOfKeyEvents-1] = localEvent;
					} 
				}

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
				createKeyEventsItems(numberOfKeyEvents);	
				for(i = 0; i < numberOfKeyEvents; i++)
					events[i] = tmpEvents[i];
			}
		}
	}

}
