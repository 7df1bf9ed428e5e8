/*
 * Reads one fixed-layout binary image header from a RandomAccessFile into package-visible final
 * fields, then renders those fields as a name/value list or as a text dump. The constructor seeks
 * once and consumes the header strictly in file order, so each field's position is set only by the
 * order and width of the reads before it. Switch tables turn coded shorts and ints into readable
 * labels, one bitmap becomes a list of abbreviations, and the legacy flag adds padding reads while
 * growing headerOffset. The display methods only read the stored fields. Parsing leaves the file
 * position where it stopped, so a caller that reads further must seek on its own.
 */
package com.velsavia.dicom.genesis;

import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * One image header parsed field by field from a RandomAccessFile. Every field except headerOffset
 * is final and set once in the constructor, so the parsed values do not change afterwards.
 */
class ImageHeader
{
	/**
	 * Header offset for the non-legacy layout. Each legacy-only gap in the constructor adds its
	 * byte count here: 2+4+4+2+2+2+2+2+10 = 30, so a legacy header ends at 1052. It is an instance
	 * field rather than a constant because it is only correct once the constructor has finished.
	 */
	int headerOffset = 1022;

    /**
     * Bytes the legacy layout adds over the current one. It equals the sum of the legacy-only gaps
     * in the constructor (30), but the constructor never reads it, so it must be kept in step with
     * those gaps by hand.
     */
    public static final int LEGACY_SIZE = 30;
    /**
     * Fixed width of name-style strings: the two contrast agents and the coil name.
     */
    public static final int NAME_LENGTH = 17;

	/**
	 * A four-byte string read at the seek offset itself, before anything else. Counting each
	 * string and skip width as bytes consumed, every later position is measured from here, and the
	 * study number lands at offset plus 8.
	 */
	final String imageSuiteId;
	/**
	 * Held as int so the unsigned 16-bit values read for study, series and image numbers fit
	 * without going negative.
	 */
	final int studyNumber; 
	/**
	 * Read from the two bytes right after the study number and widened the same way, so it holds 0
	 * to 65535 and is never negative.
	 */
	final int seriesNumber;
	/**
	 * The last of the three unsigned numbers. The first legacy gap comes right after it, so in
	 * legacy files every later field sits at least 2 bytes further on. Unlike the study and series
	 * numbers, toInfoList lists it.
	 */
	final int imageNumber;
	/**
	 * Converted from a 4-byte integer during construction. The raw integer is not kept, so the
	 * stored Date is all that remains of it.
	 */
	final Date allocatedDateTime;
	final Date actualDateTime;
	/**
	 * The first float in the header, at offset plus 22 in the current layout or plus 24 in the
	 * legacy one.
	 */
	final float totalScanTime;
	final float sliceThickness;
	/**
	 * Kept as a signed short, unlike the study, series and image numbers, so a stored 0x8000
	 * appears here as -32768.
	 */
	final short matrixX;
	final short matrixY;
	/**
	 * The field of view, image dimension and pixel size values are six floats read back to back in
	 * x-then-y pairs. Swapping the order of any two reads would swap the axes without raising any
	 * error.
	 */
	final float fovX;
	final float fovY;
	final float imageDimX;
	final float imageDimY;
	final float pixelSizeX;
	final float pixelSizeY;
	/**
	 * Read with the fixed NAME_LENGTH width, 14 bytes after the pixel sizes. The oral agent name
	 * follows with the same width, so the two names take 34 bytes together.
	 */
	final String ivContrastAgent;
	final String oralContrastAgent;
	/**
	 * Decoded fields like this one hold a label or "<unknown>", never the raw code, so an
	 * unrecognised value cannot be recovered from the object.
	 */
	final String contrastMode;
	/**
	 * A signed short taken as stored, with no masking, so values above 32767 read as negative.
	 */
	final short prescribedSeries;
	final short prescribedImage;
	/**
	 * A raw short with no decoding, unlike the plane code read right after it.
	 */
	final short screenFormat;
	/**
	 * One of the labels from the plane code table, or "<unknown>". obliquePlane uses the same
	 * labels.
	 */
	final String planeType;
	final float scanSpacing;
	/**
	 * Holds whatever Compression.fromCode returns for the raw short. How an unlisted code is
	 * handled is decided there, not by a default branch in the constructor.
	 */
	final Compression imageCompression;
	final String scoutType;
	/**
	 * A one-character string. The byte after it is padding and is consumed by a separate read.
	 */
	final String rasLetter;
	/**
	 * The first of sixteen consecutive floats. Together with the padding byte before it, this
	 * keeps the block starting at offset plus 126 in the current layout.
	 */
	final float imageLocation; 
	/**
	 * The center point, the normal and the three corner points take three floats each, in R, A, S
	 * order. These fifteen floats end at offset plus 190, where the second legacy gap begins.
	 */
	final float centerCoordinateR;
	final float centerCoordinateA;
	final float centerCoordinateS;
	final float normalCoordinateR;
	final float normalCoordinateA;
	final float normalCoordinateS;
	final float topLeftCornerR;
	final float topLeftCornerA;
	final float topLeftCornerS;
	final float topRightCornerR;
	final float topRightCornerA;
	final float topRightCornerS;
	final float bottomRightCornerR;
	final float bottomRightCornerA;
	final float bottomRightCornerS; 
	/**
	 * A four-byte string that starts right after the second legacy gap. It sits at offset plus 190
	 * in the current layout, or plus 196 when legacy adds 2 and then 4 bytes before it.
	 */
	final String foreignImageRevision;
	/**
	 * Times are kept as the raw signed ints read from the file, with no unit conversion or
	 * scaling.
	 */
	final int repetitionTime;
	final int inversionTime;
	final int echoTime;
	final int echoTime2;
	/**
	 * The echo count and echo number are signed shorts. toInfoList lists the count early but puts
	 * the echo number near the end, beside echoTime.
	 */
	final short echoCount;
	final short echoNumber;
	final float tableDelta;
	final float excitations;
	/**
	 * Holds "Yes", "No" or "<unknown>". Several other flags, such as sarMonitored and
	 * extremityCoil, use the same three-way decoding of 0 and 1.
	 */
	final String contiguousSlices;
	final short cardiacHeartRate;
	/**
	 * A 4-byte int placed between two shorts. Reading it with a 2-byte read would shift the SAR
	 * floats that follow by two bytes.
	 */
	final int triggerDelay;
	final float averageSar;
	final float peakSar;
	final String sarMonitored;
	final short triggerWindow;
	final float cardiacTr;
	final short imagesPerCardiacCycle;
	final short transmitterGain;
	final short attenuatorR1;
	final short attenuatorR2;
	final short flipAngle;
	/**
	 * Another 4-byte int in a run of shorts, read between the flip angle and the cardiac phase
	 * count.
	 */
	final int minimumTriggerDelay;
	final short cardiacPhaseCount;
	final String frequencyPhaseSwapped;
	final short pauseInterval;
	final float pauseTime;
	/**
	 * Holds the same labels as planeType but is decoded from a 4-byte int.
	 */
	final String obliquePlane;
	/**
	 * Stored as read. Nothing in this class seeks to it, so it does not affect where fields are
	 * read.
	 */
	final int imageOffset;
	/**
	 * Two signed 4-byte frequency values kept as read. Neither is widened to unsigned the way the
	 * calibrated field strength is.
	 */
	final int centerFrequency;
	final int autoCenterFrequency;
	final short autoTransmitGain;
	final short autoAttenuatorR1;
	final short autoAttenuatorR2;
	/**
	 * Kept as the raw integer. The imaging options bitmap, by contrast, is expanded into
	 * abbreviations and its raw form is not kept.
	 */
	final int userCvBitmap;
	/**
	 * Read just before the third legacy gap, at offset plus 296 in the current layout.
	 */
	final short centerFrequencyMethod;
	/**
	 * Holds a label for codes 1 to 8. Code 0 is not listed, so it yields "<unknown>".
	 */
	final String imagingMode;
	/**
	 * Never empty: it is either a list such as "EG, RC" with no trailing separator, or "None".
	 */
	final String imagingOptions;
	/**
	 * The display name for the pulse sequence code. Both display methods show it, but neither
	 * shows the family and variant set beside it.
	 */
	final String pulseSequenceType;
    /**
     * Set by the same switch as pulseSequenceType. It is never null, because unknown codes fall
     * back to SE, with NONE for the variant.
     */
    final ScanningSequence pulseSequenceFamily;
    /**
     * NONE, MP, SP or SS, depending on the case taken. Like the family, it is never null after
     * construction.
     */
    final SequenceVariant pulseSequenceVariant;
	final String pulseSequenceMode;
	/**
	 * A 33-byte string. The padding byte after it puts the PSD date at offset plus 342 in the
	 * current layout.
	 */
	final String pulseSequenceName;
	final Date psdDateTime;
	/**
	 * A 13-byte string followed by one padding byte, read after the fifth legacy gap.
	 */
	final String psdSequenceName;
	final String coilType;
	/**
	 * Uses the same NAME_LENGTH width as the two contrast agent names.
	 */
	final String coilName;
	/**
	 * A raw signed short, not decoded, read between the coil name's padding byte and the extremity
	 * coil flag.
	 */
	final short surfaceCoilType;
	final String extremityCoil;
	/**
	 * A signed int, unlike calibratedFieldStrength read right after it, which is widened to
	 * unsigned.
	 */
	final int rawDataRunNumber;
	/**
	 * A long, because the stored value is an unsigned 32-bit integer that can exceed
	 * Integer.MAX_VALUE.
	 */
	final long calibratedFieldStrength;
	/**
	 * "None", "Fat", "Water" or "<unknown>". The sixth legacy gap comes right after it.
	 */
	final String saturation;
	/**
	 * In the current layout it occupies offset plus 394 to 397. In a legacy header a 2-byte gap
	 * sits on each side of it.
	 */
	final float variableBandwidth;
	final short slicesInScanGroup;
	final String graphicallyPrescribed;
	final int interImageLocationDelay;
	/**
	 * Variables 0 to 22 are 23 floats, 92 bytes read in index order. Variables 23 and 24 are read
	 * much later, after the collapse image code.
	 */
	final float userDefinedVariable0;
	final float userDefinedVariable1;
	final float userDefinedVariable2;
	final float userDefinedVariable3;
	final float userDefinedVariable4;
	final float userDefinedVariable5;
	final float userDefinedVariable6;
	final float userDefinedVariable7;
	final float userDefinedVariable8;
	final float userDefinedVariable9;
	final float userDefinedVariable10;
	final float userDefinedVariable11;
	final float userDefinedVariable12;
	final float userDefinedVariable13;
	final float userDefinedVariable14;
	final float userDefinedVariable15;
	final float userDefinedVariable16;
	final float userDefinedVariable17;
	final float userDefinedVariable18;
	final float userDefinedVariable19;
	final float userDefinedVariable20;
	final float userDefinedVariable21;
	final float userDefinedVariable22;
	/**
	 * The projection angle and concat sat type are both read as floats and kept as floats.
	 */
	final float projectionAngle;
	final float concatSatType;
	/**
	 * A 13-byte string plus one padding byte. The eighth legacy gap, when present, follows before
	 * the last change date.
	 */
	final String imageAllocationKey;
	final Date lastChangeDateTime;
	/**
	 * The two version strings are 2 bytes each, read back to back with no padding between them.
	 */
	final String creatingGeVersion;
	final String currentGeVersion;
	/**
	 * Three signed ints stored as read. This class does not compare them or use them to read pixel
	 * data.
	 */
	final int pixelDataSizeStored;
	final int pixelDataSizeCompressed;
	final int pixelDataSizeUncompressed; 
	/**
	 * A single-letter label, "S", "I" or "R", decoded from 0, 1 and 2.
	 */
	final String satAnnotation;
	final String intensityCorrection;
	/**
	 * Nine signed shorts, six locations and then three thicknesses, read back to back right after
	 * the ninth legacy gap.
	 */
	final short rSatLocation;
	final short lSatLocation;
	final short aSatLocation;
	final short pSatLocation;
	final short sSatLocation;
	final short iSatLocation;
	final short xSatThickness;
	final short ySatThickness;
	final short zSatThickness;
	/**
	 * "None", "S/I", "A/P", "R/L", "All" or "<unknown>".
	 */
	final String phaseContrastFlowAxis;
	/**
	 * A raw signed short read straight after the flow axis code.
	 */
	final short phaseContrastVelocityEncoding;
	final String sliceThicknessDisclaimer;
	final String autoManualPrescan;
	/**
	 * Holds at most one label, because combined bit values are not decoded.
	 */
	final String prescanChanges;
	final String imageType;
	final String collapseImage;
	/**
	 * Read right after the collapse image code, far from the run of variables 0 to 22. Both groups
	 * are floats.
	 */
	final float userDefinedVariable23;
	final float userDefinedVariable24;
	final String projectionAlgorithm;
	final String projectionAlgorithmName;
	/**
	 * Three rotation floats read back to back after the 14-byte block of the projection algorithm
	 * name.
	 */
	final float xRotation;
	final float yRotation;
	final float zRotation;
	/**
	 * Two min/max pairs of signed ints, read in the order min1, max1, min2, max2.
	 */
	final int thresholdMin1;
	final int thresholdMax1;
	final int thresholdMin2;
	final int thresholdMax2;
	final short echoTrainLength;
	final String echoType;
	final String preparatoryPulse;
	final short cardiacPhaseNumber;
	final String variableEcho;
	/**
	 * A one-byte string. With the summary flag, the two take two bytes and leave the default
	 * window at offset plus 652 in the current layout.
	 */
	final String referenceImage;
	final String summaryImage;
	/**
	 * An int, because it is read as an unsigned 16-bit value. The level below is kept signed.
	 */
	final int defaultWindow;
	/**
	 * A signed short read right after the widened window, so a stored 0xFFFF here is -1 rather
	 * than 65535.
	 */
	final short defaultLevel;
	/**
	 * Five ints, five floats and two 16-byte strings, 72 bytes in all. They are kept as read and
	 * shown by both display methods under their slot numbers.
	 */
	final int intSlop1;
	final int intSlop2;
	final int intSlop3;
	final int intSlop4;
	final int intSlop5;
	final float floatSlop1;
	final float floatSlop2;
	final float floatSlop3;
	final float floatSlop4;
	final float floatSlop5;
	final String stringSlop1;
	final String stringSlop2;
	final short scanAcquisitionNumber;
	final short magnitudeWeightingFlag;
	final float scaleWeightedVenc;
	final short geImageIntegrity;
	/**
	 * The only 4-byte field among the final shorts, at offset plus 738 in the current layout.
	 */
	final int numberOfPhases;
	final short frequencyDirection;
	/**
	 * A raw signed short, read last by the constructor.
	 */
	final short vascularMode;

	/**
	 * Parses one header starting at offset, reading every field in sequence with big-endian
	 * DataInput reads. The order and width of the reads define the file layout, so adding,
	 * removing or reordering a single read shifts every later field. When legacy is true, padding
	 * is consumed at nine points and headerOffset grows by the same amount. The file pointer is
	 * left just past vascularMode and is not restored for the caller. If the file ends early, a
	 * read throws EOFException, an IOException, and no object is created.
	 */
	ImageHeader(final RandomAccessFile fis,
				final long offset,
                final boolean legacy)
		throws IOException
	{

		// read the header
        fis.seek(offset);
        // The width passed to each string read is part of the layout, whatever the string's
        // content turns out to be.
        this.imageSuiteId = ByteStrings.readString(fis, 4);
        // Four bytes with no field. They are still read so that the study number is taken from the
        // correct position.
        Input.ByteArray(fis, 4); // skipped
        // Masking turns the signed short into its unsigned value. For example, 0x8000 reads as
        // -32768 and is stored as 32768. The same applies to the series and image numbers.
        this.studyNumber = fis.readShort() & 0xFFFF;
        this.seriesNumber = fis.readShort() & 0xFFFF;
        // Once all three numbers are read, the position is offset plus 14, which is where the
        // first legacy gap starts.
        this.imageNumber = fis.readShort() & 0xFFFF;
        // First legacy-only gap, 2 bytes between the image number and the dates. Every legacy gap
        // read below is matched by the same increment to headerOffset, and together they must
        // total LEGACY_SIZE.
        if (legacy) {
            // The gap is read with readShort and the value is discarded. Only the 2-byte advance
            // matters.
            fis.readShort(); // skipped
            // headerOffset starts at 1022, so a legacy header holds 1024 after this step.
            this.headerOffset+=2;
        }
        // Dates are stored as a 4-byte integer and converted by GenesisDateReader. The other date
        // fields use the same form.
        this.allocatedDateTime = GenesisDateReader.toDate(fis.readInt());
        // Read right after the allocated date, at offset plus 18 in the current layout or plus 20
        // in the legacy one.
        this.actualDateTime = GenesisDateReader.toDate(fis.readInt());
        // The two floats here end at offset plus 30, where the signed matrix shorts begin.
        this.totalScanTime = fis.readFloat();
        this.sliceThickness = fis.readFloat();
        // The matrix values are read as signed shorts without masking, unlike the image numbers
        // above.
        this.matrixX = fis.readShort();
        this.matrixY = fis.readShort();
        this.fovX = fis.readFloat();
        this.fovY = fis.readFloat();
        this.imageDimX = fis.readFloat();
        this.imageDimY = fis.readFloat();
        this.pixelSizeX = fis.readFloat();
        this.pixelSizeY = fis.readFloat();
        // Fourteen unused bytes between the pixel sizes and the contrast agent names. Changing the
        // count misplaces every later field.
        Input.ByteArray(fis, 14);  // skipped
        // The 14-byte skip above puts this read at offset plus 72 in the current layout. The width
        // passed is NAME_LENGTH, so changing that constant changes the layout for both agents and
        // for the coil name.
        this.ivContrastAgent = ByteStrings.readString(fis, NAME_LENGTH);
        this.oralContrastAgent = ByteStrings.readString(fis, NAME_LENGTH);
        // An unlisted code maps to "<unknown>" rather than throwing, so a header with an
        // unexpected value still parses. Every switch below follows the same rule.
        switch (fis.readShort())
        {
            // Codes 0 to 3 map to four labels. For example, a stored 3 gives "Intravenous and
            // oral" and a stored 4 gives "<unknown>".
            case 0:
                this.contrastMode = "No contrast";
                break;
            case 1:
                this.contrastMode = "Oral";
                break;
            case 2:
                this.contrastMode = "Intravenous";
                break;
            case 3:
                this.contrastMode = "Intravenous and oral";
                break;
            default:
                this.contrastMode = "<unknown>";
                break;
        }
        // Three raw signed shorts follow the contrast code, with no decoding.
        this.prescribedSeries = fis.readShort();
        this.prescribedImage = fis.readShort();
        this.screenFormat = fis.readShort();
        // Plane codes are single bits except the oblique combinations 18 = 16|2, 20 = 16|4 and 24
        // = 16|8. Any other combination, such as 17, falls through to "<unknown>".
        switch (fis.readShort())
        {
            case 1:
                this.planeType = "Scout";
                break;
            case 2:
                this.planeType = "Axial";
                break;
            case 4:
                this.planeType = "Sagittal";
                break;
            case 8:
                this.planeType = "Coronal";
                break;
            case 16:
                this.planeType = "Oblique";
                break;
            case 18:
                this.planeType = "Oblique Axial";
                break;
            case 20:
                this.planeType = "Oblique Sagittal";
                break;
            case 24:
                this.planeType = "Oblique Coronal";
                break;
            // Codes from 32 upward are single bits again. Combining one of them with another bit,
            // as in 34, is not listed and yields "<unknown>".
            case 32:
                this.planeType = "ParAxial";
                break;
            case 64:
                this.planeType = "Reformated";
                break;
            case 128:
                this.planeType = "Projected";
                break;
            case 256:
                this.planeType = "Mixed";
                break;
            default:
                this.planeType = "<unknown>";
                break;
        }
        // A float read right after the plane code, at offset plus 116 in the current layout.
        this.scanSpacing = fis.readFloat();
        // The raw short is mapped by Compression.fromCode. The result is printed with toString()
        // in both toInfoList and toString.
        this.imageCompression = Compression.fromCode(fis.readShort());
        // Scout codes 1 and 2 decode. Code 0 and every other value give "<unknown>".
        switch (fis.readShort())
        {
            case 1:
                this.scoutType = "Vertical";
                break;
            case 2:
                this.scoutType = "Horizontal";
                break;
            default:
                this.scoutType = "<unknown>";
                break;
        }
        // A single-character letter followed by one byte of padding.
        this.rasLetter = ByteStrings.readString(fis, 1);
        Input.ByteArray(fis, 1);  // skipped
        // The padding byte just consumed keeps this float at offset plus 126 in the current
        // layout. Without that skip, all sixteen floats would shift by one byte.
        this.imageLocation = fis.readFloat();
        this.centerCoordinateR = fis.readFloat();
        this.centerCoordinateA = fis.readFloat();
        this.centerCoordinateS = fis.readFloat();
        this.normalCoordinateR = fis.readFloat();
        this.normalCoordinateA = fis.readFloat();
        this.normalCoordinateS = fis.readFloat();
        this.topLeftCornerR = fis.readFloat();
        this.topLeftCornerA = fis.readFloat();
        this.topLeftCornerS = fis.readFloat();
        this.topRightCornerR = fis.readFloat();
        this.topRightCornerA = fis.readFloat();
        this.topRightCornerS = fis.readFloat();
        this.bottomRightCornerR = fis.readFloat();
        this.bottomRightCornerA = fis.readFloat();
        this.bottomRightCornerS = fis.readFloat();
        // Second legacy gap, 4 bytes between the corner coordinates and the foreign image
        // revision.
        if (legacy) {
            // The four legacy bytes are read with readInt and discarded, which advances the same
            // distance as a 4-byte skip.
            fis.readInt(); // skipped
            // After this step a legacy header holds headerOffset 1028.
            this.headerOffset+=4;
        }
        // Starts at offset plus 190 in the current layout.
        this.foreignImageRevision = ByteStrings.readString(fis, 4);
        // Four 4-byte ints read in the order repetition, inversion, echo, second echo. They end at
        // offset plus 210.
        this.repetitionTime = fis.readInt();
        this.inversionTime = fis.readInt();
        this.echoTime = fis.readInt();
        this.echoTime2 = fis.readInt();
        this.echoCount = fis.readShort();
        this.echoNumber = fis.readShort();
        this.tableDelta = fis.readFloat();
        this.excitations = fis.readFloat();
        // For this flag and the other No/Yes flags, 0 gives "No" and 1 gives "Yes". A value such
        // as 2 or -1 gives "<unknown>".
        switch (fis.readShort())
        {
            case 0:
                this.contiguousSlices = "No";
                break;
            case 1:
                this.contiguousSlices = "Yes";
                break;
            default:
                this.contiguousSlices = "<unknown>";
                break;
        }
        this.cardiacHeartRate = fis.readShort();
        // A four-byte read between two 2-byte codes.
        this.triggerDelay = fis.readInt();
        this.averageSar = fis.readFloat();
        this.peakSar = fis.readFloat();
        switch (fis.readShort())
        {
            case 0:
                this.sarMonitored = "No";
                break;
            case 1:
                this.sarMonitored = "Yes";
                break;
            default:
                this.sarMonitored = "<unknown>";
                break;
        }
        this.triggerWindow = fis.readShort();
        this.cardiacTr = fis.readFloat();
        this.imagesPerCardiacCycle = fis.readShort();
        this.transmitterGain = fis.readShort();
        this.attenuatorR1 = fis.readShort();
        this.attenuatorR2 = fis.readShort();
        this.flipAngle = fis.readShort();
        // A four-byte read between the flip angle short and the cardiac phase count short. It ends
        // at offset plus 260.
        this.minimumTriggerDelay = fis.readInt(); 
        this.cardiacPhaseCount = fis.readShort();
        switch (fis.readShort())
        {
            case 0:
                this.frequencyPhaseSwapped = "No";
                break;
            case 1:
                this.frequencyPhaseSwapped = "Yes";
                break;
            default:
                this.frequencyPhaseSwapped = "<unknown>";
                break;
        }
        this.pauseInterval = fis.readShort();
        // A float. The oblique plane int that follows starts at offset plus 270 in the current
        // layout.
        this.pauseTime = fis.readFloat();
        // Uses the same code table as planeType, but this value is stored as a 4-byte int, so the
        // read consumes 4 bytes rather than 2.
        switch (fis.readInt())
        {
            // Unlike the planeType switch, the full int is compared here. A value whose low 16
            // bits match a listed code, such as 65538, still gives "<unknown>".
            case 1:
                this.obliquePlane = "Scout";
                break;
            case 2:
                this.obliquePlane = "Axial";
                break;
            case 4:
                this.obliquePlane = "Sagittal";
                break;
            case 8:
                this.obliquePlane = "Coronal";
                break;
            case 16:
                this.obliquePlane = "Oblique";
                break;
            case 18:
                this.obliquePlane = "Oblique Axial";
                break;
            case 20:
                this.obliquePlane = "Oblique Sagittal";
                break;
            case 24:
                this.obliquePlane = "Oblique Coronal";
                break;
            case 32:
                this.obliquePlane = "ParAxial";
                break;
            case 64:
                this.obliquePlane = "Reformated";
                break;
            case 128:
                this.obliquePlane = "Projected";
                break;
            case 256:
                this.obliquePlane = "Mixed";
                break;
            default:
                this.obliquePlane = "<unknown>";
                break;
        }
        // Three 4-byte ints read back to back, ending at offset plus 286.
        this.imageOffset = fis.readInt();
        this.centerFrequency = fis.readInt();
        this.autoCenterFrequency = fis.readInt();
        this.autoTransmitGain = fis.readShort();
        this.autoAttenuatorR1 = fis.readShort();
        this.autoAttenuatorR2 = fis.readShort();
        // A four-byte bitmap kept raw. The auto gain and attenuator shorts before it end at offset
        // plus 292.
        this.userCvBitmap = fis.readInt();
        this.centerFrequencyMethod = fis.readShort();
        // Third legacy gap, 4 bytes before the imaging mode.
        if (legacy) {
            // Legacy bytes here, as in every later gap, are skipped through Input.ByteArray.
            // headerOffset reaches 1032 after this step.
            Input.ByteArray(fis, 4); // skipped
            this.headerOffset+=4;
        }
        // The imaging mode code starts at offset plus 298 in the current layout, or plus 308 in a
        // legacy header after gaps of 2, 4 and 4 bytes.
        switch (fis.readShort())
        {
            case 1:
                this.imagingMode="2D";
                break;
            case 2:
                this.imagingMode="3D Volume";
                break;
            case 3:
                this.imagingMode="3D Fourier";
                break;
            case 4:
                this.imagingMode="Cine";
                break;
            case 5:
                this.imagingMode="Angiography";
                break;
            case 6:
                this.imagingMode="Spectroscopy";
                break;
            case 7:
                this.imagingMode="Flouroscopy";
                break;
            case 8:
                this.imagingMode="Research Mode";
                break;
            default:
                this.imagingMode="<unknown>";
                break;
        }
        // Each set bit among the low 16 appends its abbreviation and ", ". Bits above 32768 are
        // ignored. For example, 0x0005 (bits 1 and 4) gives "EG, RC", and 0 gives "None".
        final int imagingOptionsBitMap = fis.readInt();
        // Built by plain concatenation in bit order, so the abbreviations always run from the
        // lowest bit to the highest.
        String imOptions = "";
        // Each test masks a single bit and checks for a nonzero result. For example, 0x8002 gives
        // "RESP, MP". The value -1, which has all of the low 16 bits set, gives all sixteen
        // abbreviations.
        if ((imagingOptionsBitMap & 1)>0) imOptions += "EG, ";
        if ((imagingOptionsBitMap & 2)>0) imOptions += "RESP, ";
        if ((imagingOptionsBitMap & 4)>0) imOptions += "RC, ";
        if ((imagingOptionsBitMap & 8)>0) imOptions += "FC, ";
        if ((imagingOptionsBitMap & 16)>0) imOptions += "CL, ";
        if ((imagingOptionsBitMap & 32)>0) imOptions += "ST, ";
        if ((imagingOptionsBitMap & 64)>0) imOptions += "PG, ";
        if ((imagingOptionsBitMap & 128)>0) imOptions += "NP, ";
        if ((imagingOptionsBitMap & 256)>0) imOptions += "NF, ";
        if ((imagingOptionsBitMap & 512)>0) imOptions += "RT, ";
        if ((imagingOptionsBitMap & 1024)>0) imOptions += "VB, ";
        if ((imagingOptionsBitMap & 2048)>0) imOptions += "ED, ";
        if ((imagingOptionsBitMap & 4096)>0) imOptions += "PM, ";
        if ((imagingOptionsBitMap & 8192)>0) imOptions += "SQ, ";
        if ((imagingOptionsBitMap & 16384)>0) imOptions += "CS, ";
        if ((imagingOptionsBitMap & 32768)>0) imOptions += "MP, ";
        // The trailing ", " is stripped. If no bit matched, the string is still empty and "None"
        // is stored instead.
        if (imOptions.endsWith(", ")) 
        	imagingOptions = imOptions.substring(0, imOptions.length()-2);
        else
        	imagingOptions = "None";
        // Fourth legacy gap, 2 bytes before the pulse sequence type.
        if (legacy) {
            Input.ByteArray(fis, 2); // skipped
            // After this gap a legacy headerOffset holds 1034.
            this.headerOffset+=2;
        }
        // Each code sets three fields together: the display name, the ScanningSequence family and
        // the SequenceVariant. Every branch, including the default, assigns all three, as the
        // final fields require. A new case that misses one will not compile.
        switch (fis.readShort())
        {
            // Code 0 gets the same family and variant as the default, so "SE" and "<unknown>"
            // differ only in the display name.
            case 0:
                this.pulseSequenceType="SE";
                this.pulseSequenceFamily = ScanningSequence.SE;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            // Codes 1, 6 and 7 all give the IR family. Codes 6 and 7 also set the MP variant,
            // while code 1 leaves NONE.
            case 1:
                this.pulseSequenceType="IR";
                this.pulseSequenceFamily = ScanningSequence.IR;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 2:
                this.pulseSequenceType="RM";
                this.pulseSequenceFamily = ScanningSequence.RM;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            // Code 3 has its own display name, but its family is GR rather than RM. Filtering on
            // pulseSequenceFamily therefore groups it with code 4.
            case 3:
                this.pulseSequenceType="RMGE";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 4:
                this.pulseSequenceType="GRE";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 5:
                this.pulseSequenceType="MPGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.MP;
                break;
            case 6:
                this.pulseSequenceType="MPIR seq";
                this.pulseSequenceFamily = ScanningSequence.IR;
                this.pulseSequenceVariant = SequenceVariant.MP;
                break;
            case 7:
                this.pulseSequenceType="MPIR interlv";
                this.pulseSequenceFamily = ScanningSequence.IR;
                this.pulseSequenceVariant = SequenceVariant.MP;
                break;
            case 8:
                this.pulseSequenceType="3D GRE";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 9:
                this.pulseSequenceType="Cine GRE";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 10:
                this.pulseSequenceType="SPGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.SP;
                break;
            // The SS variant is set only here, for code 11. The SP variant is shared by codes 10,
            // 14, 16, 18 and 22.
            case 11:
                this.pulseSequenceType="SSFP";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.SS;
                break;
            // TOF (12) and PC (13) fall under SE, while TOF GR (15), TOF SPGR (16), PC GR (17) and
            // PC SPGR (18) fall under GR.
            case 12:
                this.pulseSequenceType="TOF";
                this.pulseSequenceFamily = ScanningSequence.SE;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 13:
                this.pulseSequenceType="PC";
                this.pulseSequenceFamily = ScanningSequence.SE;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 14:
                this.pulseSequenceType="Cine SPGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.SP;
                break;
            case 15:
                this.pulseSequenceType="TOF GR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 16:
                this.pulseSequenceType="TOF SPGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.SP;
                break;
            case 17:
                this.pulseSequenceType="PC GR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 18:
                this.pulseSequenceType="PC SPGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.SP;
                break;
            case 19:
                this.pulseSequenceType="FSE";
                this.pulseSequenceFamily = ScanningSequence.SE;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 20:
                this.pulseSequenceType="FGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;
            case 21:
                this.pulseSequenceType="FMPGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.MP;
                break;
            case 22:
                this.pulseSequenceType="FSPGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.SP;
                break;
            case 23:
                this.pulseSequenceType="FMPSPGR";
                this.pulseSequenceFamily = ScanningSequence.GR;
                this.pulseSequenceVariant = SequenceVariant.MP;
                break;	
            // Codes 24 and 25 also map to SE with NONE, the same pair that the default uses.
            case 24:
                this.pulseSequenceType="SPECT";
                this.pulseSequenceFamily = ScanningSequence.SE;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;	
            case 25:
                this.pulseSequenceType="Mixed";
                this.pulseSequenceFamily = ScanningSequence.SE;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;	  
            default:
                this.pulseSequenceType="<unknown>";
                this.pulseSequenceFamily = ScanningSequence.SE;
                this.pulseSequenceVariant = SequenceVariant.NONE;
                break;	    	      
        }
        // Mode codes 1 to 3 decode. Code 0 is not listed and gives "<unknown>".
        switch (fis.readShort())
        {
            case 1:
                this.pulseSequenceMode="Product";
                break;
            case 2:
                this.pulseSequenceMode="Research Mode";
                break;
            case 3:
                this.pulseSequenceMode="Research Mode GE";
                break;
            default:
                this.pulseSequenceMode="<unknown>";
                break;
        }
        // A 33-byte name plus one padding byte, 34 bytes in all.
        this.pulseSequenceName = ByteStrings.readString(fis, 33);
        // With the 33-byte name and this byte, the PSD date starts at offset plus 342 in the
        // current layout.
        Input.ByteArray(fis, 1);  // skipped
        // A four-byte date read right after the padding byte. In a legacy header it sits at offset
        // plus 354, after 12 bytes of earlier gaps.
        this.psdDateTime = GenesisDateReader.toDate(fis.readInt());
        // Fifth legacy gap, 2 bytes between the PSD date and the PSD sequence name.
        if (legacy) {
            Input.ByteArray(fis, 2); // skipped
            // After this gap a legacy headerOffset holds 1036.
            this.headerOffset+=2;
        }
        // Thirteen bytes plus one padding byte, 14 in all.
        this.psdSequenceName = ByteStrings.readString(fis, 13);
        // This padding byte puts the coil type code at offset plus 360 in the current layout.
        Input.ByteArray(fis, 1);  // skipped
        switch (fis.readShort())
        {
            // Coil type codes 1 to 3 decode. Code 0 gives "<unknown>".
            case 1:
                this.coilType="Head";
                break;
            case 2:
                this.coilType="Body";
                break;
            case 3:
                this.coilType="Surface";
                break;
            default:
                this.coilType="<unknown>";
                break;
        }
        // NAME_LENGTH (17) plus one padding byte, 18 bytes in all.
        this.coilName = ByteStrings.readString(fis, NAME_LENGTH);
        Input.ByteArray(fis, 1);  // skipped
        // A raw short, not decoded, read just before the extremity flag.
        this.surfaceCoilType = fis.readShort();
        switch (fis.readShort())
        {
            case 0:
                this.extremityCoil="No";
                break;
            case 1:
                this.extremityCoil="Yes";
                break;
            default:
                this.extremityCoil="<unknown>";
                break;	
        }
        // A signed 4-byte int kept as read.
        this.rawDataRunNumber = fis.readInt();
        // Stored as unsigned 32-bit. A raw 0xFFFFFFFF reads as -1 and becomes 4294967295, which is
        // why the field is a long.
        this.calibratedFieldStrength = fis.readInt() & 0xFFFFFFFFL;
        // Here code 0 means "None", so only values outside 0 to 2 give "<unknown>".
        switch (fis.readShort())
        {
            case 0:
                this.saturation="None";
                break;
            case 1:
                this.saturation="Fat";
                break;
            case 2:
                this.saturation="Water";
                break;
            default:
                this.saturation="<unknown>";
                break;
        }
        // Sixth legacy gap, 2 bytes ahead of the 4-byte variable bandwidth.
        if (legacy) {
            Input.ByteArray(fis, 2); // skipped
            // After this gap a legacy headerOffset holds 1038.
            this.headerOffset+=2;
        }
        // A float read between two legacy gaps. In a legacy header it starts at offset plus 410,
        // after 16 bytes of earlier gaps.
        this.variableBandwidth = fis.readFloat();
        // Seventh legacy gap, 2 bytes right after the variable bandwidth.
        if (legacy) {
            Input.ByteArray(fis, 2); // skipped
            // After this gap a legacy headerOffset holds 1040.
            this.headerOffset+=2;
        }
        // A raw short. The graphically prescribed code after it decodes 0 to 2.
        this.slicesInScanGroup = fis.readShort();
        switch (fis.readShort())
        {
            case 0:
                this.graphicallyPrescribed="No GRX";
                break;
            case 1:
                this.graphicallyPrescribed="GRX 1 localiser";
                break;
            case 2:
                this.graphicallyPrescribed="GRX 2 localisers";
                break;
            default:
                this.graphicallyPrescribed="<unknown>";
                break;
        }
        // A four-byte int ahead of the 23 user-defined floats, ending at offset plus 406 in the
        // current layout.
        this.interImageLocationDelay = fis.readInt();	
        // In the current layout, variable 0 starts at offset plus 406 and variable 22 ends at plus
        // 498.
        this.userDefinedVariable0 = fis.readFloat();
        this.userDefinedVariable1 = fis.readFloat();
        this.userDefinedVariable2 = fis.readFloat();
        this.userDefinedVariable3 = fis.readFloat();
        this.userDefinedVariable4 = fis.readFloat();
        this.userDefinedVariable5 = fis.readFloat();
        this.userDefinedVariable6 = fis.readFloat();
        this.userDefinedVariable7 = fis.readFloat();
        this.userDefinedVariable8 = fis.readFloat();
        this.userDefinedVariable9 = fis.readFloat();
        this.userDefinedVariable10 = fis.readFloat();
        this.userDefinedVariable11 = fis.readFloat();
        this.userDefinedVariable12 = fis.readFloat();
        this.userDefinedVariable13 = fis.readFloat();
        this.userDefinedVariable14 = fis.readFloat();
        this.userDefinedVariable15 = fis.readFloat();
        this.userDefinedVariable16 = fis.readFloat();
        this.userDefinedVariable17 = fis.readFloat();
        this.userDefinedVariable18 = fis.readFloat();
        this.userDefinedVariable19 = fis.readFloat();
        this.userDefinedVariable20 = fis.readFloat();
        this.userDefinedVariable21 = fis.readFloat();
        this.userDefinedVariable22 = fis.readFloat();
        // Two floats read right after variable 22.
        this.projectionAngle = fis.readFloat();
        this.concatSatType = fis.readFloat();
        this.imageAllocationKey = ByteStrings.readString(fis, 13);
        // The padding byte after the 13-byte key. The eighth gap, when present, follows it.
        Input.ByteArray(fis, 1);  // skipped
        // Eighth legacy gap, 2 bytes before the last change date.
        if (legacy) {
            Input.ByteArray(fis, 2); // skipped
            // After this gap a legacy headerOffset holds 1042.
            this.headerOffset+=2;
        }
        // At offset plus 520 in the current layout, or plus 540 in a legacy header after 20 bytes
        // of earlier gaps.
        this.lastChangeDateTime = GenesisDateReader.toDate(fis.readInt());
        // Two-byte strings with no padding. The pixel data sizes that follow start at offset plus
        // 528 in the current layout.
        this.creatingGeVersion = ByteStrings.readString(fis, 2);
        this.currentGeVersion = ByteStrings.readString(fis, 2);
        // Three signed 4-byte ints in the order stored, compressed, uncompressed. They end at
        // offset plus 540, where the 12-byte skip begins.
        this.pixelDataSizeStored = fis.readInt();
        this.pixelDataSizeCompressed = fis.readInt();
        this.pixelDataSizeUncompressed = fis.readInt();
        // Twelve unused bytes after the three pixel data sizes.
        Input.ByteArray(fis, 12);  // skipped
        // "S", "I" or "R" for codes 0 to 2.
        switch (fis.readShort())
        {
            case 0:
                this.satAnnotation="S";
                break;
            case 1:
                this.satAnnotation="I";
                break;
            case 2:
                this.satAnnotation="R";
                break;
            default:
                this.satAnnotation="<unknown>";
                break;
        }
        // An on/off flag: 0 gives "Off" and 1 gives "On".
        switch (fis.readShort())
        {
            case 0:
                this.intensityCorrection="Off";
                break;
            case 1:
                this.intensityCorrection="On";
                break;
            default:
                this.intensityCorrection="<unknown>";
                break;    	
        }
        // Ninth and largest legacy gap, 10 bytes before the saturation locations. It brings the
        // legacy total to 30.
        if (legacy) {
            Input.ByteArray(fis, 10); // skipped
            this.headerOffset+=10;
        }
        // No legacy gap follows, so from here on every field is exactly 30 bytes later in a legacy
        // header than in a current one. This first location is at offset plus 556 in the current
        // layout.
        this.rSatLocation = fis.readShort();
        this.lSatLocation = fis.readShort();
        this.aSatLocation = fis.readShort();
        this.pSatLocation = fis.readShort();
        this.sSatLocation = fis.readShort();
        this.iSatLocation = fis.readShort();
        this.xSatThickness = fis.readShort();
        this.ySatThickness = fis.readShort();
        this.zSatThickness = fis.readShort();
        // Flow axis codes are single bits for S/I, A/P and R/L, and 7 = 1|2|4 means all three.
        // Other combinations, such as 3, give "<unknown>".
        switch (fis.readShort())
        {
            case 0:
                this.phaseContrastFlowAxis="None";
                break;
            case 1:
                this.phaseContrastFlowAxis="S/I";
                break;
            case 2:
                this.phaseContrastFlowAxis="A/P";
                break;
            case 4:
                this.phaseContrastFlowAxis="R/L";
                break;
            case 7:
                this.phaseContrastFlowAxis="All";
                break;
            default:
                this.phaseContrastFlowAxis="<unknown>";
                break;
        }
        // A raw signed short.
        this.phaseContrastVelocityEncoding = fis.readShort();
        switch (fis.readShort())
        {
            case 0:
                this.sliceThicknessDisclaimer="No";
                break;
            case 1:
                this.sliceThicknessDisclaimer="Yes";
                break;
            default:
                this.sliceThicknessDisclaimer="<unknown>";
                break;
        }
        // Prescan codes 0 to 5 map to letter combinations. Lower-case "a" (1) and upper-case "A"
        // (2) are distinct labels, and so are "aM" and "AM".
        switch (fis.readShort())
        {
            case 0:
                this.autoManualPrescan="None";
                break;
            case 1:
                this.autoManualPrescan="a";
                break;
            case 2:
                this.autoManualPrescan="A";
                break;
            case 3:
                this.autoManualPrescan="M";
                break;
            case 4:
                this.autoManualPrescan="aM";
                break;
            case 5:
                this.autoManualPrescan="AM";
                break;
            default:
                this.autoManualPrescan="<unknown>";
                break;
        }
        // The codes are single bits. Combinations such as 3 are not decoded and give "<unknown>".
        switch (fis.readShort())
        {
            // Only 1, 2, 4 and 8 decode. Code 0 is not listed either, so a value with no bits set
            // gives "<unknown>" rather than an empty label.
            case 1:
                this.prescanChanges="CF";
                break;
            case 2:
                this.prescanChanges="TA";
                break;
            case 4:
                this.prescanChanges="R1";
                break;
            case 8:
                this.prescanChanges="R2";
                break;
            default:
                this.prescanChanges="<unknown>";
                break;
        }
        // Image type codes 0 to 3 decode. Anything else gives "<unknown>".
        switch (fis.readShort())
        {
            case 0:
                this.imageType="Magnitude";
                break;
            case 1:
                this.imageType="Phase";
                break;
            case 2:
                this.imageType="Real";
                break;
            case 3:
                this.imageType="Imaginary";
                break;
            default:
                this.imageType="<unknown>";
                break;
        }
        // Collapse codes 0 to 7 give one label each. Code 7 is "All" as a single code, not decoded
        // as a combination of bits.
        switch (fis.readShort())
        {
            case 0:
                this.collapseImage="None";
                break;
            case 1:
                this.collapseImage="COL";
                break;
            case 2:
                this.collapseImage="MAG";
                break;
            case 3:
                this.collapseImage="R/L";
                break;
            case 4:
                this.collapseImage="A/P";
                break;
            case 5:
                this.collapseImage="S/I";
                break;
            case 6:
                this.collapseImage="PJN";
                break;
            case 7:
                this.collapseImage="All";
                break;
            default:
                this.collapseImage="<unknown>";
                break;
        }
        // Two floats at offset plus 588 in the current layout, after the seven shorts that run
        // from the flow axis to the collapse code.
        this.userDefinedVariable23 = fis.readFloat();
        this.userDefinedVariable24 = fis.readFloat();
        // Projection algorithm codes 0 to 3 decode. Anything else gives "<unknown>".
        switch (fis.readShort())
        {
            case 0:
                this.projectionAlgorithm="None";
                break;
            case 1:
                this.projectionAlgorithm="Prototype";
                break;
            case 2:
                this.projectionAlgorithm="Min. Pixel";
                break;
            case 3:
                this.projectionAlgorithm="Max. Pixel";
                break;
            default:
                this.projectionAlgorithm="<unknown>";
                break;
        }
        // Thirteen bytes plus one padding byte, as for the PSD sequence name and the allocation
        // key.
        this.projectionAlgorithmName = ByteStrings.readString(fis, 13);
        Input.ByteArray(fis, 1);  // skipped
        // The rotations start at offset plus 612 in the current layout, after the 13-byte name and
        // its padding byte.
        this.xRotation = fis.readFloat();
        this.yRotation = fis.readFloat();
        this.zRotation = fis.readFloat();
        // Four signed ints, 16 bytes, ending at offset plus 640.
        this.thresholdMin1 = fis.readInt();
        this.thresholdMax1 = fis.readInt();
        this.thresholdMin2 = fis.readInt();
        this.thresholdMax2 = fis.readInt();
        // A raw short, read ahead of three decoded codes and the raw cardiac phase number.
        this.echoTrainLength = fis.readShort();
        switch (fis.readShort())
        {
            case 0:
                this.echoType="Normal";
                break;
            case 1:
                this.echoType="Fractional";
                break;
            case 2:
                this.echoType="Effective";
                break;
            case 3:
                this.echoType="Effective Fractional";
                break;
            default:
                this.echoType="<unknown>";
                break;
        }
        switch (fis.readShort())
        {
            case 0:
                this.preparatoryPulse="None";
                break;
            case 1:
                this.preparatoryPulse="IR";
                break;
            case 2:
                this.preparatoryPulse="DE";
                break;
            default:
                this.preparatoryPulse="<unknown>";
                break;
        }
        // A raw short between the preparatory pulse code and the variable echo code.
        this.cardiacPhaseNumber = fis.readShort();
        switch (fis.readShort())
        {
            case 0:
                this.variableEcho="Off";
                break;
            case 1:
                this.variableEcho="On";
                break;
            default:
                this.variableEcho="<unknown>";
                break;
        }
        // Reference and summary flags are each one-byte strings read back to back with no padding.
        this.referenceImage = ByteStrings.readString(fis, 1);
        this.summaryImage = ByteStrings.readString(fis, 1);
        // The window is widened to unsigned, so 0xFFFF becomes 65535. The level that follows stays
        // a signed short.
        this.defaultWindow = fis.readShort() & 0xFFFF;
        this.defaultLevel = fis.readShort();
        // Five ints and five floats, 40 bytes starting at offset plus 656 in the current layout,
        // all kept as read.
        this.intSlop1 = fis.readInt();
        this.intSlop2 = fis.readInt();
        this.intSlop3 = fis.readInt();
        this.intSlop4 = fis.readInt();
        this.intSlop5 = fis.readInt();
        this.floatSlop1 = fis.readFloat();
        this.floatSlop2 = fis.readFloat();
        this.floatSlop3 = fis.readFloat();
        this.floatSlop4 = fis.readFloat();
        this.floatSlop5 = fis.readFloat();
        // Two fixed 16-byte string fields with no padding after them.
        this.stringSlop1 = ByteStrings.readString(fis, 16);
        this.stringSlop2 = ByteStrings.readString(fis, 16);
        // Both shorts start at offset plus 728 in the current layout, after the two 16-byte
        // strings.
        this.scanAcquisitionNumber = fis.readShort();
        this.magnitudeWeightingFlag = fis.readShort();
        // A float between two pairs of shorts.
        this.scaleWeightedVenc = fis.readFloat();
        // A raw short. The 4-byte phase count follows it.
        this.geImageIntegrity = fis.readShort();
        // A 4-byte int between short fields. Reading it as a short would misplace the last two
        // fields.
        this.numberOfPhases = fis.readInt();
        // The final two shorts of the header.
        this.frequencyDirection = fis.readShort();
        // Counting each string and skip width as bytes consumed, the file pointer ends at offset
        // plus 746 for a current header or plus 776 for a legacy one. The difference of 30 equals
        // LEGACY_SIZE.
        this.vascularMode = fis.readShort();	
	}

	/**
	 * Returns 1022 for a current header or 1052 for a legacy one. The value is fixed once the
	 * constructor has finished.
	 */
	public int getHeaderOffset()
	{
		// A plain field read. It does no parsing and does not touch the file.
		return this.headerOffset;
	}

	/**
	 * Builds a name/value list of the parsed fields for display. The study and series numbers are
	 * not included, although toString prints them.
	 */
	public InfoList toInfoList()
	{
		// A new list is created on every call.
		InfoList il = new InfoList();
		// The key text is the name shown for each entry, so editing a key changes what the list
		// displays.
		il.putInfo("image_suite_ID", this.imageSuiteId);
		// Entries are added in a fixed order that differs from file order. The image number,
		// dates, plane, location and coordinate fields, echo time and number, and pixel data sizes
		// are appended at the end.
		il.putInfo("total_scan_time", this.totalScanTime);
		il.putInfo("slice_thickness", this.sliceThickness);
		il.putInfo("matrix_in_x_direction", this.matrixX);
		il.putInfo("matrix_in_y_direction", this.matrixY);
		il.putInfo("FoV_x_direction", this.fovX);
		il.putInfo("FoV_y_direction", this.fovY);
		il.putInfo("image_dimension_x_direction", this.imageDimX);
		il.putInfo("image_dimension_y_direction", this.imageDimY);
		il.putInfo("pixel_size_x_direction", this.pixelSizeX);
		il.putInfo("pixel_size_y_direction", this.pixelSizeY);
		il.putInfo("IV_contrast+agent_used", this.ivContrastAgent);
		il.putInfo("oral_contrast_agent_used", this.oralContrastAgent);
		il.putInfo("image_contrast_mode", this.contrastMode);
		il.putInfo("series_this_image_was_prescribed_from", this.prescribedSeries);
		il.putInfo("image_this_image_was_prescribed_from", this.prescribedImage);
		il.putInfo("screen_format", this.screenFormat);		
		il.putInfo("scan_spacing_mm", this.scanSpacing);		
		// The Compression value is added in its string form rather than as the object.
		il.putInfo("image_compression", this.imageCompression.toString());		
		il.putInfo("scout_type", this.scoutType);		
		il.putInfo("foreign_image_revision", this.foreignImageRevision);
		il.putInfo("repetition_time", this.repetitionTime);
		il.putInfo("inversion_time", this.inversionTime);
		il.putInfo("echo_time_2", this.echoTime2);
		il.putInfo("number_of_echoes", this.echoCount);
		il.putInfo("table_delta", this.tableDelta);
		il.putInfo("number_of_excitations", this.excitations);
		il.putInfo("contiguous_slices", this.contiguousSlices);
		il.putInfo("cardiac_heart_rate", this.cardiacHeartRate);
		il.putInfo("delay_after_trigger", this.triggerDelay);
		il.putInfo("average_SAR", this.averageSar);		
		il.putInfo("peak_SAR", this.peakSar);		
		il.putInfo("SAR_monitored", this.sarMonitored);		
		il.putInfo("trigger_window", this.triggerWindow);		
		il.putInfo("cardiac_TR", this.cardiacTr);
		il.putInfo("images_per_cardiac_cycle", this.imagesPerCardiacCycle);
		il.putInfo("transmitter_gain", this.transmitterGain);
		il.putInfo("attenuator_R1", this.attenuatorR1);		
		il.putInfo("attenuator_R2", this.attenuatorR2);		
		il.putInfo("flip_angle", this.flipAngle);		
		il.putInfo("minimum_delay_after_trigger", this.minimumTriggerDelay);
		il.putInfo("total_number_of_cardiac_phases", this.cardiacPhaseCount);
		il.putInfo("frequency_phase_swapped", this.frequencyPhaseSwapped);
		il.putInfo("pause_interval", this.pauseInterval);		
		il.putInfo("pause_time", this.pauseTime);		
		il.putInfo("oblique_plane", this.obliquePlane);		
		il.putInfo("image_offset", this.imageOffset);
		il.putInfo("center_frequency", this.centerFrequency);
		il.putInfo("auto_center_frequency", this.autoCenterFrequency);		
		il.putInfo("auto_transmit_gain", this.autoTransmitGain);		
		il.putInfo("auto_attenuator_R1", this.autoAttenuatorR1);
		il.putInfo("auto_attenuator_R2", this.autoAttenuatorR2);
		il.putInfo("user_CV bitmap", this.userCvBitmap);
		il.putInfo("center_frequency_method", this.centerFrequencyMethod);
		il.putInfo("imaging_mode", this.imagingMode);
		// The decoded abbreviation string is listed here, while the user CV bitmap entry just
		// above holds the raw int.
		il.putInfo("imaging_options", this.imagingOptions);
		il.putInfo("pulse_sequence_type", this.pulseSequenceType);		
		il.putInfo("pulse_sequence_mode", this.pulseSequenceMode);		
		il.putInfo("pulse_sequence_name", this.pulseSequenceName);		
		// Date fields are passed as Date objects. How they appear depends on the InfoList method
		// that receives them.
		il.putInfo("PSD_creation_date_time", this.psdDateTime);		
		il.putInfo("pulse_sequnce_name_in_PSD", this.psdSequenceName);		
		il.putInfo("coil_type", this.coilType);		
		il.putInfo("coil_name", this.coilName);		
		il.putInfo("surface_coil_type", this.surfaceCoilType);		
		il.putInfo("extremity_coil", this.extremityCoil);		
		il.putInfo("raw_data_run_number", this.rawDataRunNumber);		
		// A long is passed here. The other numeric entries pass short, int or float values as
		// stored.
		il.putInfo("calibrated_field_strength", this.calibratedFieldStrength);		
		il.putInfo("saturation", this.saturation);
		il.putInfo("variable_bandwidth", this.variableBandwidth);
		il.putInfo("number_of_slices_in_scan_group", this.slicesInScanGroup);
		il.putInfo("graphically_prescribed", this.graphicallyPrescribed);		
		il.putInfo("inter_image_location_delay", this.interImageLocationDelay);
		il.putInfo("user_defined_variable_0", this.userDefinedVariable0);
		il.putInfo("user_defined_variable_1", this.userDefinedVariable1);
		il.putInfo("user_defined_variable_2", this.userDefinedVariable2);
		il.putInfo("user_defined_variable_3", this.userDefinedVariable3);
		il.putInfo("user_defined_variable_4", this.userDefinedVariable4);
		il.putInfo("user_defined_variable_5", this.userDefinedVariable5);
		il.putInfo("user_defined_variable_6", this.userDefinedVariable6);
		il.putInfo("user_defined_variable_7", this.userDefinedVariable7);
		il.putInfo("user_defined_variable_8", this.userDefinedVariable8);
		il.putInfo("user_defined_variable_9", this.userDefinedVariable9);
		il.putInfo("user_defined_variable_10", this.userDefinedVariable10);
		il.putInfo("user_defined_variable_11", this.userDefinedVariable11);
		il.putInfo("user_defined_variable_12", this.userDefinedVariable12);
		il.putInfo("user_defined_variable_13", this.userDefinedVariable13);
		il.putInfo("user_defined_variable_14", this.userDefinedVariable14);
		il.putInfo("user_defined_variable_15", this.userDefinedVariable15);
		il.putInfo("user_defined_variable_16", this.userDefinedVariable16);
		il.putInfo("user_defined_variable_17", this.userDefinedVariable17);
		il.putInfo("user_defined_variable_18", this.userDefinedVariable18);
		il.putInfo("user_defined_variable_19", this.userDefinedVariable19);
		il.putInfo("user_defined_variable_20", this.userDefinedVariable20);
		il.putInfo("user_defined_variable_21", this.userDefinedVariable21);
		il.putInfo("user_defined_variable_22", this.userDefinedVariable22);
		il.putInfo("projection_angle", this.projectionAngle);
		il.putInfo("concat_sat_type", this.concatSatType);
		il.putInfo("image_allocation_key", this.imageAllocationKey);
		il.putInfo("creating_genesis_version", this.creatingGeVersion);
		il.putInfo("current_genesis_version", this.currentGeVersion);
		il.putInfo("sat_annotation", this.satAnnotation);		
		il.putInfo("intensity_correction", this.intensityCorrection);		
		il.putInfo("R_sat_location", this.rSatLocation);		
		il.putInfo("L_sat_location", this.lSatLocation);		
		il.putInfo("A_sat_location", this.aSatLocation);		
		il.putInfo("P_sat_location", this.pSatLocation);		
		il.putInfo("S_sat_location", this.sSatLocation);
		il.putInfo("I_sat_location", this.iSatLocation);		
		il.putInfo("X_sat_thickness", this.xSatThickness);		
		il.putInfo("Y_sat_thickness", this.ySatThickness);
		il.putInfo("Z_sat_thickness", this.zSatThickness);		
		il.putInfo("phase_contrast_flow axis", this.phaseContrastFlowAxis);		
		il.putInfo("phase_contrast_velocity_encoding", this.phaseContrastVelocityEncoding);
		il.putInfo("slice_thickness_disclaimer", this.sliceThicknessDisclaimer);		
		il.putInfo("auto_manual_prescan", this.autoManualPrescan);		
		il.putInfo("prescan_changes", this.prescanChanges);		
		il.putInfo("image_type", this.imageType);		
		il.putInfo("collapse_image", this.collapseImage);		
		il.putInfo("user_defined_variable_23", this.userDefinedVariable23);
		il.putInfo("user_defined_variable_24", this.userDefinedVariable24);
		il.putInfo("projection_algorithm", this.projectionAlgorithm);		
		il.putInfo("projection_algorithm_name", this.projectionAlgorithmName);		
		il.putInfo("X_rotation", this.xRotation);		
		il.putInfo("Y_rotation", this.yRotation);		
		il.putInfo("Z_rotation", this.zRotation);		
		il.putInfo("threshold_min_1", this.thresholdMin1);		
		il.putInfo("threshold_max_1", this.thresholdMax1);
		il.putInfo("threshold_min_2", this.thresholdMin2);		
		il.putInfo("threshold_max_2", this.thresholdMax2);		
		il.putInfo("echo_train_length", this.echoTrainLength);		
		il.putInfo("echo_type", this.echoType);		
		il.putInfo("preparatory_pulse", this.preparatoryPulse);		
		il.putInfo("cardiac_phase_number", this.cardiacPhaseNumber);		
		il.putInfo("variable_echo", this.variableEcho);		
		il.putInfo("reference_image", this.referenceImage);		
		il.putInfo("summary_image", this.summaryImage);		
		// The widened window is passed as an int, so 0xFFFF on disk is listed as 65535, while the
		// level next to it can be negative.
		il.putInfo("default_window", this.defaultWindow);		
		il.putInfo("default_level", this.defaultLevel);		
		il.putInfo("int_slop_1", this.intSlop1);		
		il.putInfo("int_slop_2", this.intSlop2);		
		il.putInfo("int_slop_3", this.intSlop3);		
		il.putInfo("int_slop_4", this.intSlop4);		
		il.putInfo("int_slop_5", this.intSlop5);		
		il.putInfo("float_slop_1", this.floatSlop1);		
		il.putInfo("float_slop_2", this.floatSlop2);		
		il.putInfo("float_slop_3", this.floatSlop3);		
		il.putInfo("float_slop_4", this.floatSlop4);		
		il.putInfo("float_slop_5", this.floatSlop5);		
		il.putInfo("string_slop_1", this.stringSlop1);		
		il.putInfo("string_slop_2", this.stringSlop2);		
		il.putInfo("scan_acquisition_number", this.scanAcquisitionNumber);		
		il.putInfo("magnitude_weighting_flag", this.magnitudeWeightingFlag);		
		il.putInfo("scale_weighted_VENC", this.scaleWeightedVenc);		
		il.putInfo("GE_image_integrity", this.geImageIntegrity);		
		il.putInfo("number_of_phases", this.numberOfPhases);		
		il.putInfo("frequency_direction", this.frequencyDirection);		
		il.putInfo("vacular_mode", this.vascularMode);		
		// The image number appears here, although the study and series numbers read beside it are
		// not listed at all.
		il.putInfo("image_number", this.imageNumber);
		il.putInfo("allocated_image_date_time", this.allocatedDateTime);
		il.putInfo("actual_image_date_time", this.actualDateTime);
		il.putInfo("last_change_date_time", this.lastChangeDateTime);
		il.putInfo("plane_type", this.planeType);		
		il.putInfo("RAS_letter", this.rasLetter);		
		il.putInfo("image_location", this.imageLocation);
		il.putInfo("R_center_coordinate", this.centerCoordinateR);
		il.putInfo("A_center_coordinate", this.centerCoordinateA);
		il.putInfo("S_center_coordinate", this.centerCoordinateS);
		il.putInfo("R_Normal_coordinate", this.normalCoordinateR);
		il.putInfo("A_Normal_coordinate", this.normalCoordinateA);
		il.putInfo("S_Normal_coordinate", this.normalCoordinateS);
		il.putInfo("top_left_hand_corner_R_location", this.topLeftCornerR);
		il.putInfo("top_left_hand_corner_A_location", this.topLeftCornerA);
		il.putInfo("top_left_hand_corner_S_location", this.topLeftCornerS);
		il.putInfo("top_right_hand_corner_R_location", this.topRightCornerR);
		il.putInfo("top_right_hand_corner_A_location", this.topRightCornerA);
		il.putInfo("top_right_hand_corner_S_location", this.topRightCornerS);
		il.putInfo("bottom_right_hand_corner_R_location", this.bottomRightCornerR);
		il.putInfo("bottom_right_hand_corner_A_location", this.bottomRightCornerA);
		il.putInfo("bottom_right_hand_corner_S_location", this.bottomRightCornerS);
		il.putInfo("echo_time", this.echoTime);		
		il.putInfo("echo_number", this.echoNumber);		
		il.putInfo("pixel_data_size_as_stored", this.pixelDataSizeStored);
		il.putInfo("compressed_pixel_data_size_compressed", this.pixelDataSizeCompressed);
		il.putInfo("pixel_data_size_uncompressed", this.pixelDataSizeUncompressed);						
		// Returns the filled list. The pulse sequence family and variant and headerOffset are
		// never added to it.
		return il;
	}

	/**
	 * Prints fields in the constructor's parse order, including the study and series numbers. It
	 * prints neither headerOffset nor the pulse sequence family and variant.
	 */
	@Override
	public String toString()
	{
		// A multi-line dump of every field. Each line starts with two spaces and ends with
		// Platform.LINE_SEPARATOR, including the last one.
		return "Image Header:" + Platform.LINE_SEPARATOR 
		+ "  Image suite ID=" + this.imageSuiteId +  Platform.LINE_SEPARATOR
		+ "  Image study number=" + this.studyNumber +  Platform.LINE_SEPARATOR
		+ "  Image series number=" + this.seriesNumber +  Platform.LINE_SEPARATOR
		+ "  Image number=" + this.imageNumber +  Platform.LINE_SEPARATOR
		+ "  Allocated Image date/time=" + this.allocatedDateTime +  Platform.LINE_SEPARATOR
		+ "  Actual Image date/time=" + this.actualDateTime +  Platform.LINE_SEPARATOR
		+ "  Total scan time=" + this.totalScanTime + Platform.LINE_SEPARATOR
		+ "  Slice thickness=" + this.sliceThickness + Platform.LINE_SEPARATOR
		+ "  Matrix in the x-direction=" + this.matrixX + Platform.LINE_SEPARATOR
		+ "  Matrix in the y-direction=" + this.matrixY + Platform.LINE_SEPARATOR
		+ "  Field of view in the x-direction=" + this.fovX + Platform.LINE_SEPARATOR
		+ "  Field of view in the y-direction=" + this.fovY + Platform.LINE_SEPARATOR
		+ "  Image dimension in the x-direction=" + this.imageDimX +Platform.LINE_SEPARATOR
		+ "  Image dimension in the y-direction=" + this.imageDimY +Platform.LINE_SEPARATOR
		+ "  Pixel size in the x-direction=" + this.pixelSizeX + Platform.LINE_SEPARATOR
		+ "  Pixel size in the y-direction=" + this.pixelSizeY + Platform.LINE_SEPARATOR
		+ "  IV contrast agent used=" + this.ivContrastAgent + Platform.LINE_SEPARATOR
		+ "  Oral contrast agent used=" + this.oralContrastAgent + Platform.LINE_SEPARATOR
		+ "  Image contrast mode=" + this.contrastMode + Platform.LINE_SEPARATOR
		+ "  Series this image was prescribed from=" + this.prescribedSeries + Platform.LINE_SEPARATOR
		+ "  Image this image was prescribed from=" + this.prescribedImage + Platform.LINE_SEPARATOR
		+ "  Screen format=" + this.screenFormat + Platform.LINE_SEPARATOR
		+ "  Plane type of this image=" + this.planeType + Platform.LINE_SEPARATOR
		+ "  Scan spacing (in mm)=" + this.scanSpacing + Platform.LINE_SEPARATOR
		+ "  Image compression=" + this.imageCompression.toString() + Platform.LINE_SEPARATOR
		+ "  Scout type=" + this.scoutType + Platform.LINE_SEPARATOR
		+ "  RAS letter=" + this.rasLetter + Platform.LINE_SEPARATOR
		+ "  Image location=" + this.imageLocation + Platform.LINE_SEPARATOR
		+ "  R center coordinate location=" + this.centerCoordinateR + Platform.LINE_SEPARATOR
		+ "  A center coordinate location=" + this.centerCoordinateA + Platform.LINE_SEPARATOR
		+ "  S center coordinate location=" + this.centerCoordinateS + Platform.LINE_SEPARATOR
		+ "  R Normal coordinate=" + this.normalCoordinateR + Platform.LINE_SEPARATOR
		+ "  A Normal coordinate=" + this.normalCoordinateA + Platform.LINE_SEPARATOR
		+ "  S Normal coordinate=" + this.normalCoordinateS + Platform.LINE_SEPARATOR
		+ "  Top left hand corner R location=" + this.topLeftCornerR + Platform.LINE_SEPARATOR
		+ "  Top left hand corner A location=" + this.topLeftCornerA + Platform.LINE_SEPARATOR
		+ "  Top left hand corner S location=" + this.topLeftCornerS + Platform.LINE_SEPARATOR
		+ "  Top right hand corner R location=" + this.topRightCornerR + Platform.LINE_SEPARATOR
		+ "  Top right hand corner A location=" + this.topRightCornerA + Platform.LINE_SEPARATOR
		+ "  Top right hand corner S location=" + this.topRightCornerS + Platform.LINE_SEPARATOR
		+ "  Bottom right hand corner R location=" + this.bottomRightCornerR + Platform.LINE_SEPARATOR
		+ "  Bottom right hand corner A location=" + this.bottomRightCornerA + Platform.LINE_SEPARATOR
		+ "  Bottom right hand corner S location=" + this.bottomRightCornerS + Platform.LINE_SEPARATOR
		+ "  Foreign image revision=" + this.foreignImageRevision + Platform.LINE_SEPARATOR
		+ "  Repetition time=" + this.repetitionTime + Platform.LINE_SEPARATOR
		+ "  Inversion time=" + this.inversionTime + Platform.LINE_SEPARATOR
		+ "  Echo time=" + this.echoTime + Platform.LINE_SEPARATOR
		+ "  Echo time 2=" + this.echoTime2 + Platform.LINE_SEPARATOR
		+ "  Number of echoes=" + this.echoCount + Platform.LINE_SEPARATOR
		+ "  Echo number=" + this.echoNumber + Platform.LINE_SEPARATOR
		+ "  Table delta=" + this.tableDelta + Platform.LINE_SEPARATOR
		+ "  Number of excitations=" + this.excitations + Platform.LINE_SEPARATOR
		+ "  Contiguous slices=" + this.contiguousSlices + Platform.LINE_SEPARATOR
		+ "  Cardiac heart rate=" + this.cardiacHeartRate + Platform.LINE_SEPARATOR
		+ "  Delay after trigger=" + this.triggerDelay + Platform.LINE_SEPARATOR
		+ "  Average SAR=" + this.averageSar + Platform.LINE_SEPARATOR
		+ "  Peak SAR=" + this.peakSar + Platform.LINE_SEPARATOR
		+ "  SAR monitored=" + this.sarMonitored + Platform.LINE_SEPARATOR
		+ "  Trigger window=" + this.triggerWindow + Platform.LINE_SEPARATOR
		+ "  Cardiac TR=" + this.cardiacTr + Platform.LINE_SEPARATOR
		+ "  Images per cardiac cycle=" + this.imagesPerCardiacCycle + Platform.LINE_SEPARATOR
		+ "  Transmitter gain=" + this.transmitterGain + Platform.LINE_SEPARATOR
		+ "  Attenuator R1=" + this.attenuatorR1 + Platform.LINE_SEPARATOR
		+ "  Attenuator R2=" + this.attenuatorR2 + Platform.LINE_SEPARATOR
		+ "  Flip angle=" + this.flipAngle + Platform.LINE_SEPARATOR
		+ "  Minimum delay after trigger=" + this.minimumTriggerDelay
		+ Platform.LINE_SEPARATOR
		+ "  Total number of cardiac phases=" + this.cardiacPhaseCount + Platform.LINE_SEPARATOR
		+ "  Frequency phase swapped=" + this.frequencyPhaseSwapped + Platform.LINE_SEPARATOR
		+ "  Pause interval=" + this.pauseInterval + Platform.LINE_SEPARATOR
		+ "  Pause time=" + this.pauseTime + Platform.LINE_SEPARATOR
		+ "  Oblique plane=" + this.obliquePlane + Platform.LINE_SEPARATOR
		+ "  Image offset=" + this.imageOffset + Platform.LINE_SEPARATOR
		+ "  Center frequency=" + this.centerFrequency + Platform.LINE_SEPARATOR
		+ "  Auto center frequency=" + this.autoCenterFrequency + Platform.LINE_SEPARATOR
		+ "  Auto transmit gain=" + this.autoTransmitGain + Platform.LINE_SEPARATOR
		+ "  Auto attenuator R1=" + this.autoAttenuatorR1 + Platform.LINE_SEPARATOR
		+ "  Auto attenuator R2=" + this.autoAttenuatorR2 + Platform.LINE_SEPARATOR
		+ "  User CV bitmap=" + this.userCvBitmap + Platform.LINE_SEPARATOR
		+ "  Center frequency method=" + this.centerFrequencyMethod + Platform.LINE_SEPARATOR
		+ "  Imaging mode=" + this.imagingMode + Platform.LINE_SEPARATOR
		+ "  Imaging options=" + this.imagingOptions + Platform.LINE_SEPARATOR
		+ "  Pulse sequence type=" + this.pulseSequenceType + Platform.LINE_SEPARATOR
		+ "  Pulse sequence mode=" + this.pulseSequenceMode + Platform.LINE_SEPARATOR
		+ "  Pulse sequence name=" + this.pulseSequenceName + Platform.LINE_SEPARATOR
		+ "  PSD creation date/time=" + this.psdDateTime + Platform.LINE_SEPARATOR
		+ "  Pulse sequnce name in PSD=" + this.psdSequenceName + Platform.LINE_SEPARATOR
		+ "  Coil type=" + this.coilType + Platform.LINE_SEPARATOR
		+ "  Coil name=" + this.coilName + Platform.LINE_SEPARATOR
		+ "  Surface coil type=" + this.surfaceCoilType + Platform.LINE_SEPARATOR
		+ "  Extremity coil=" + this.extremityCoil + Platform.LINE_SEPARATOR
		+ "  Raw data run number=" + this.rawDataRunNumber + Platform.LINE_SEPARATOR
		+ "  Calibrated field strength=" + this.calibratedFieldStrength + Platform.LINE_SEPARATOR
		+ "  Saturation=" + this.saturation + Platform.LINE_SEPARATOR
		+ "  Variable bandwidth=" + this.variableBandwidth + Platform.LINE_SEPARATOR
		+ "  Number of slices in scan group=" + this.slicesInScanGroup + Platform.LINE_SEPARATOR
		+ "  Graphically prescribed=" + this.graphicallyPrescribed + Platform.LINE_SEPARATOR
		+ "  Inter-image location delay=" + this.interImageLocationDelay + Platform.LINE_SEPARATOR
		+ "  User defined variable 0=" + this.userDefinedVariable0 + Platform.LINE_SEPARATOR
		+ "  User defined variable 1=" + this.userDefinedVariable1 + Platform.LINE_SEPARATOR
		+ "  User defined variable 2=" + this.userDefinedVariable2 + Platform.LINE_SEPARATOR
		+ "  User defined variable 3=" + this.userDefinedVariable3 + Platform.LINE_SEPARATOR
		+ "  User defined variable 4=" + this.userDefinedVariable4 + Platform.LINE_SEPARATOR
		+ "  User defined variable 5=" + this.userDefinedVariable5 + Platform.LINE_SEPARATOR
		+ "  User defined variable 6=" + this.userDefinedVariable6 + Platform.LINE_SEPARATOR
		+ "  User defined variable 7=" + this.userDefinedVariable7 + Platform.LINE_SEPARATOR
		+ "  User defined variable 8=" + this.userDefinedVariable8 + Platform.LINE_SEPARATOR
		+ "  User defined variable 9=" + this.userDefinedVariable9 + Platform.LINE_SEPARATOR
		+ "  User defined variable 10=" + this.userDefinedVariable10 + Platform.LINE_SEPARATOR
		+ "  User defined variable 11=" + this.userDefinedVariable11 + Platform.LINE_SEPARATOR
		+ "  User defined variable 12=" + this.userDefinedVariable12 + Platform.LINE_SEPARATOR
		+ "  User defined variable 13=" + this.userDefinedVariable13 + Platform.LINE_SEPARATOR
		+ "  User defined variable 14=" + this.userDefinedVariable14 + Platform.LINE_SEPARATOR
		+ "  User defined variable 15=" + this.userDefinedVariable15 + Platform.LINE_SEPARATOR
		+ "  User defined variable 16=" + this.userDefinedVariable16 + Platform.LINE_SEPARATOR
		+ "  User defined variable 17=" + this.userDefinedVariable17 + Platform.LINE_SEPARATOR
		+ "  User defined variable 18=" + this.userDefinedVariable18 + Platform.LINE_SEPARATOR
		+ "  User defined variable 19=" + this.userDefinedVariable19 + Platform.LINE_SEPARATOR
		+ "  User defined variable 20=" + this.userDefinedVariable20 + Platform.LINE_SEPARATOR
		+ "  User defined variable 21=" + this.userDefinedVariable21 + Platform.LINE_SEPARATOR
		+ "  User defined variable 22=" + this.userDefinedVariable22 + Platform.LINE_SEPARATOR
		+ "  Projection angle=" + this.projectionAngle + Platform.LINE_SEPARATOR
		+ "  Concat sat type=" + this.concatSatType + Platform.LINE_SEPARATOR
		+ "  Image allocation key=" + this.imageAllocationKey + Platform.LINE_SEPARATOR
		+ "  Last change date/time for this image=" + this.lastChangeDateTime
		+ Platform.LINE_SEPARATOR
		+ "  Genesis version that created this image=" + this.creatingGeVersion
		+ Platform.LINE_SEPARATOR
		+ "  Current Genesis version=" + this.currentGeVersion + Platform.LINE_SEPARATOR
		+ "  Pixel data size as stored=" + this.pixelDataSizeStored
		+ Platform.LINE_SEPARATOR
		+ "  Compressed pixel data size compressed=" + this.pixelDataSizeCompressed
		+ Platform.LINE_SEPARATOR
		+ "  Pixel data size uncompressed=" + this.pixelDataSizeUncompressed
		+ Platform.LINE_SEPARATOR
		+ "  Sat annotation=" + this.satAnnotation + Platform.LINE_SEPARATOR
		+ "  Intensity correction=" + this.intensityCorrection + Platform.LINE_SEPARATOR
		+ "  R sat location=" + this.rSatLocation
		+ Platform.LINE_SEPARATOR
		+ "  L sat location=" + this.lSatLocation + Platform.LINE_SEPARATOR
		+ "  A sat location=" + this.aSatLocation + Platform.LINE_SEPARATOR
		+ "  P sat location=" + this.pSatLocation + Platform.LINE_SEPARATOR
		+ "  S sat location=" + this.sSatLocation + Platform.LINE_SEPARATOR
		+ "  I sat location=" + this.iSatLocation + Platform.LINE_SEPARATOR
		+ "  X sat thickness=" + this.xSatThickness + Platform.LINE_SEPARATOR
		+ "  Y sat thickness=" + this.ySatThickness + Platform.LINE_SEPARATOR
		+ "  Z sat thickness=" + this.zSatThickness + Platform.LINE_SEPARATOR
		+ "  Phase contrast flow axis=" + this.phaseContrastFlowAxis
		+ Platform.LINE_SEPARATOR
		+ "  Phase contrast velocity encoding=" + this.phaseContrastVelocityEncoding
		+ Platform.LINE_SEPARATOR
		+ "  Slice thickness disclaimer=" + this.sliceThicknessDisclaimer
		+ Platform.LINE_SEPARATOR
		+ "  Auto/manual prescan=" + this.autoManualPrescan + Platform.LINE_SEPARATOR
		+ "  Prescan changes=" + this.prescanChanges + Platform.LINE_SEPARATOR
		+ "  Image type=" + this.imageType + Platform.LINE_SEPARATOR
		+ "  Collapse image=" + this.collapseImage + Platform.LINE_SEPARATOR
		+ "  User defined variable 23=" + this.userDefinedVariable23 + Platform.LINE_SEPARATOR
		+ "  User defined variable 24=" + this.userDefinedVariable24 + Platform.LINE_SEPARATOR
		+ "  Projection algorithm=" + this.projectionAlgorithm + Platform.LINE_SEPARATOR
		+ "  Projection algorithm name=" + this.projectionAlgorithmName
		+ Platform.LINE_SEPARATOR
		+ "  X rotation=" + this.xRotation + Platform.LINE_SEPARATOR
		+ "  Y rotation=" + this.yRotation + Platform.LINE_SEPARATOR
		+ "  Z rotation=" + this.zRotation + Platform.LINE_SEPARATOR
		+ "  Threshold min 1=" + this.thresholdMin1 + Platform.LINE_SEPARATOR
		+ "  Threshold max 1=" + this.thresholdMax1 + Platform.LINE_SEPARATOR
		+ "  Threshold min 2=" + this.thresholdMin2 + Platform.LINE_SEPARATOR
		+ "  Threshold max 2=" + this.thresholdMax2 + Platform.LINE_SEPARATOR
		+ "  Echo train length=" + this.echoTrainLength + Platform.LINE_SEPARATOR
		+ "  Echo type=" + this.echoType + Platform.LINE_SEPARATOR
		+ "  Preparatory pulse=" + this.preparatoryPulse + Platform.LINE_SEPARATOR
		+ "  Cardiac phase number=" + this.cardiacPhaseNumber + Platform.LINE_SEPARATOR
		+ "  Variable echo=" + this.variableEcho + Platform.LINE_SEPARATOR
		+ "  Reference image=" + this.referenceImage + Platform.LINE_SEPARATOR
		+ "  Summary image=" + this.summaryImage + Platform.LINE_SEPARATOR
		+ "  Default window=" + this.defaultWindow + Platform.LINE_SEPARATOR
		+ "  Default level=" + this.defaultLevel + Platform.LINE_SEPARATOR
		+ "  Int slop 1=" + this.intSlop1 + Platform.LINE_SEPARATOR
		+ "  Int slop 2=" + this.intSlop2 + Platform.LINE_SEPARATOR
		+ "  Int slop 3=" + this.intSlop3 + Platform.LINE_SEPARATOR
		+ "  Int slop 4=" + this.intSlop4 + Platform.LINE_SEPARATOR
		+ "  Int slop 5=" + this.intSlop5 + Platform.LINE_SEPARATOR
		+ "  Float slop 1=" + this.floatSlop1 + Platform.LINE_SEPARATOR
		+ "  Float slop 2=" + this.floatSlop2 + Platform.LINE_SEPARATOR
		+ "  Float slop 3=" + this.floatSlop3 + Platform.LINE_SEPARATOR
		+ "  Float slop 4=" + this.floatSlop4 + Platform.LINE_SEPARATOR
		+ "  Float slop 5=" + this.floatSlop5 + Platform.LINE_SEPARATOR
		+ "  String slop 1=" + this.stringSlop1 + Platform.LINE_SEPARATOR
		+ "  String slop 2=" + this.stringSlop2 + Platform.LINE_SEPARATOR
		+ "  Scan acquisition number=" + this.scanAcquisitionNumber
		+ Platform.LINE_SEPARATOR
		+ "  Magnitude weighting flag=" + this.magnitudeWeightingFlag
		+ Platform.LINE_SEPARATOR
		+ "  Scale weighted VENC=" + this.scaleWeightedVenc + Platform.LINE_SEPARATOR
		+ "  GE Image integrity=" + this.geImageIntegrity + Platform.LINE_SEPARATOR
		+ "  Number of phases=" + this.numberOfPhases + Platform.LINE_SEPARATOR
		+ "  Frequency direction=" + this.frequencyDirection + Platform.LINE_SEPARATOR
		+ "  Vacular mode=" + this.vascularMode 
		+ Platform.LINE_SEPARATOR;
	}
}
