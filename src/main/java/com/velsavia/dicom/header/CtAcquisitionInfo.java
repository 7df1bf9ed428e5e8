/*
 * Decodes the CT variant of a fixed-layout binary block of the header into read-only fields, then
 * renders them either as a key/value InfoList or as indented multi-line text. The constructor
 * seeks to byte 2560 and reads each field in one fixed order, using RandomAccessFile's big-endian
 * int and double reads plus the coded reads of PatientRegion and PatientPhaseOfLife. The order of
 * the statements is therefore the file layout. Both output methods only read the fields the
 * constructor set, in that same order.
 */
package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class reads in the CT-specific shadow acquisition information (Part 3) (Group 0x19) - starting at location 2560 in the DICOM header.
 * These fields are stored in the binary portion of Part 3 of the shadow acquisition information
 */
class CtAcquisitionInfo extends HeaderSection
{
	/**
	 * Every field is final and assigned exactly once by the constructor, so an instance is a
	 * read-only snapshot of the block. The declaration order matches the read order, which helps
	 * when checking the layout against the constructor.
	 */
	final int distanceSourceToSourceCollimator;
	final int distanceSourceToDetectorCollimator;
	final int numberOfPossibleChannels;
	final int meanChannelNumber;
	final double detectorSpacing;
	final double readingIntegrationTime;
	final double detectorAlignment;
	final double focusAlignment;
	final int focalSpotDeflectionAmplitude;
	final int focalSpotDeflectionPhase;
	final int focalSpotDeflectionOffset;
	final double waterScalingFactor;
	final double interpolationFactor;
	final PatientRegion patientRegion;
	final PatientPhaseOfLife patientPhaseOfLife;
	final double detectorCenter;
	final double osteoOffset;
	final double osteoRegressionLineSlope;
	final double osteoRegressionLineIntercept;
	final int osteoStandardizationCode;
	final int osteoPhantomNumber;

	/**
	 * Constructor: read the part 3 CT shadow acquisition information from the file.
	 * @param inputStream  file to read from.
	 * @throws IOException          if a read error occurred.
	 * @throws SiemensFormatException if a coded field cannot be decoded.
	 */
	public CtAcquisitionInfo(RandomAccessFile inputStream)
		throws SiemensFormatException, IOException
	{
		// An absolute seek makes the caller's earlier file position irrelevant, so several header
		// sections can be built from one open file in any order.
		inputStream.seek(2560);
		// Each readInt consumes 4 bytes, so these four ints cover 2560 to 2575 and the first
		// double starts at 2576.
		this.distanceSourceToSourceCollimator = inputStream.readInt();
		this.distanceSourceToDetectorCollimator = inputStream.readInt();
		this.numberOfPossibleChannels = inputStream.readInt();
		this.meanChannelNumber = inputStream.readInt();
		// Each readDouble consumes 8 bytes. The four doubles end at 2608, and the three ints after
		// them bring the position to 2620.
		this.detectorSpacing = inputStream.readDouble();
		this.readingIntegrationTime = inputStream.readDouble();
		this.detectorAlignment = inputStream.readDouble();
		this.focusAlignment = inputStream.readDouble();
		this.focalSpotDeflectionAmplitude = inputStream.readInt();
		this.focalSpotDeflectionPhase = inputStream.readInt();
		this.focalSpotDeflectionOffset = inputStream.readInt();
		// The returned bytes are discarded; the call only steps over a 4-byte gap, so the next
		// double starts at 2624. Dropping it would shift every later field by 4 bytes and scramble
		// all the values that follow.
		com.velsavia.io.Input.ByteArray(inputStream, 4);
		// These two doubles end at 2640, where the coded reads begin.
		this.waterScalingFactor = inputStream.readDouble();
		this.interpolationFactor = inputStream.readDouble();
		// These coded reads throw SiemensFormatException when the stored code cannot be decoded. The
		// constructor passes the exception on, so no object is created.
		this.patientRegion = PatientRegion.read(inputStream);
		// The number of bytes the two coded reads consume is set by their own types. The detector
		// center is read from wherever PatientPhaseOfLife.read leaves the position, so no fixed
		// offset is known from here on.
		this.patientPhaseOfLife = PatientPhaseOfLife.read(inputStream);
		this.detectorCenter = inputStream.readDouble();
		this.osteoOffset = inputStream.readDouble();
		this.osteoRegressionLineSlope = inputStream.readDouble();
		this.osteoRegressionLineIntercept = inputStream.readDouble();
		// These two ints are the last values read, so the stream is left just past the osteo
		// phantom number.
		this.osteoStandardizationCode = inputStream.readInt();
		this.osteoPhantomNumber = inputStream.readInt();
	} // constructor

	/**
	 * Returns the info contained in this acquisition info as an InfoList.
	 *
	 * @return a populated InfoList object.
	 */
	@Override
	public InfoList toInfoList()
	{
		// A fresh list is built on every call, so a caller can change the result without affecting
		// this object or later calls.
		InfoList infoList = new InfoList();

		// Keys are lower case with underscores and are added in read order. Numeric fields are
		// passed as numbers, while the coded fields are passed as their toString text.
		infoList.putInfo("distance_source_to_source_side_collimator", this.distanceSourceToSourceCollimator);
		infoList.putInfo("distance_source_to_detector_side_collimator", this.distanceSourceToDetectorCollimator);
		infoList.putInfo("number_of_possible_channels", this.numberOfPossibleChannels);
		infoList.putInfo("mean_channel_number ", this.meanChannelNumber);
		infoList.putInfo("detector_spacing", this.detectorSpacing);
		infoList.putInfo("reading_integration_time", this.readingIntegrationTime);
		infoList.putInfo("detector_alignment", this.detectorAlignment);
		infoList.putInfo("focus_alignment", this.focusAlignment);
		infoList.putInfo("focal_spot_deflection_amplitude", this.focalSpotDeflectionAmplitude);
		infoList.putInfo("focal_spot_deflection_phase", this.focalSpotDeflectionPhase);
		infoList.putInfo("focal_spot_deflection_offset", this.focalSpotDeflectionOffset);
		infoList.putInfo("water_scaling_factor", this.waterScalingFactor);
		infoList.putInfo("interpolation_factor", this.interpolationFactor);
		infoList.putInfo("patient_region", this.patientRegion.toString());
		infoList.putInfo("patient_phase_of_life", this.patientPhaseOfLife.toString());
		infoList.putInfo("detector_center", this.detectorCenter);
		infoList.putInfo("osteo_offset", this.osteoOffset);
		infoList.putInfo("osteo_regression_line_slope", this.osteoRegressionLineSlope);
		infoList.putInfo("osteo_regression_line_intercept", this.osteoRegressionLineIntercept);
		infoList.putInfo("osteo_standardization_code", this.osteoStandardizationCode);
		infoList.putInfo("osteo_phantom_number", this.osteoPhantomNumber);

		return infoList;
	} // toInfoList()

	/**
	 * Returns the info string contained in this acquisition info.
	 *
	 * @return a string.
	 */
	@Override
	public String toString()
	{
		// Yields a heading line and then one indented name=value line per field. Every line,
		// including the last, ends with Platform.LINE_SEPARATOR, so the text can be placed
		// directly after another section's output.
		return "Shadow Acquisition Information Part 3 (CT) (Group 0x19):" + Platform.LINE_SEPARATOR +
			"  Distance source to source side collimator=" + this.distanceSourceToSourceCollimator + Platform.LINE_SEPARATOR +
			"  Distance source to detector side collimator=" + this.distanceSourceToDetectorCollimator + Platform.LINE_SEPARATOR +
			"  Number of possible channels=" + this.numberOfPossibleChannels + Platform.LINE_SEPARATOR +
			"  Mean channel number =  " + this.meanChannelNumber + Platform.LINE_SEPARATOR +
			"  Detector spacing=" + this.detectorSpacing + Platform.LINE_SEPARATOR +
			"  Reading integration time=" + this.readingIntegrationTime + Platform.LINE_SEPARATOR +
			"  Detector alignment=" + this.detectorAlignment + Platform.LINE_SEPARATOR +
			"  Focus alignment=" + this.focusAlignment + Platform.LINE_SEPARATOR +
			"  Focal spot deflection amplitude=" + this.focalSpotDeflectionAmplitude + Platform.LINE_SEPARATOR +
			"  Focal spot deflection phase=" + this.focalSpotDeflectionPhase + Platform.LINE_SEPARATOR +
			"  Focal spot deflection offset=" + this.focalSpotDeflectionOffset + Platform.LINE_SEPARATOR +
			"  Water scaling factor=" + this.waterScalingFactor + Platform.LINE_SEPARATOR +
			"  Interpolation factor=" + this.interpolationFactor + Platform.LINE_SEPARATOR +
			"  Patient region=" + this.patientRegion.toString() + Platform.LINE_SEPARATOR +
			"  Patient phase of life=" + this.patientPhaseOfLife.toString() + Platform.LINE_SEPARATOR +
			"  Detector center=" + this.detectorCenter + Platform.LINE_SEPARATOR +
			"  Osteo offset=" + this.osteoOffset + Platform.LINE_SEPARATOR +
			"  Osteo regression line slope=" + this.osteoRegressionLineSlope + Platform.LINE_SEPARATOR +
			"  Osteo regression line intercept=" + this.osteoRegressionLineIntercept + Platform.LINE_SEPARATOR +
			"  Osteo standardization code=" + this.osteoStandardizationCode + Platform.LINE_SEPARATOR +
			"  Osteo phantom number=" + this.osteoPhantomNumber + Platform.LINE_SEPARATOR;
	} // toString()
} // class CtAcquisitionInfo
