/*
 * Decodes the MR variant of the binary block that starts at byte 2560, reading it into fields for
 * output as an InfoList or as indented text. The constructor walks the block in one fixed order:
 * big-endian doubles, ints and floats, discarded padding bytes, one fixed-width string, and nested
 * records (GradientDelayTime, SarInfo) and coded values that consume their own bytes. Because each
 * read continues from where the previous one stopped, the statement order is the layout, and a
 * wrong width anywhere shifts every later field. CtAcquisitionInfo seeks to the same offset, so
 * which of the two classes applies to a file is decided outside this class.
 */
package com.velsavia.dicom.header;

import com.velsavia.siemens.FixedStringReader;
import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class reads in the MR-specific shadow acquisition information (Part 3) (Group 0x19) - starting at location 2560 in the DICOM header.
 * These fields are stored in the binary portion of Part 3 of the shadow acquisition information
 */
class MrAcquisitionInfo extends HeaderSection
{
	/**
	 * These fields are not final and start at Java defaults, except the two arrays, which are
	 * allocated here. The constructor assigns every field and array element before it returns, so
	 * a constructed object holds only values taken from the file.
	 */
	double magneticFieldStrength;
	double adcVoltage;
	double transmitterAmplitude;
	int numberOfTransmitterAmplitudes;
	double transmitterCalibration;
	double receiverTotalGain;
	double receiverAmplifierGain;
	double receiverPreamplifierGain;
	double receiverCableAttenuation;
	double reconstructionScaleFactor;
	double phaseGradientAmplitude;
	double readoutGradientAmplitude;
	double selectionGradientAmplitude;
	GradientDelayTime gradientDelayTime;
	String sensitivityCorrectionLabel;
	/**
	 * Fixed at length 2 and filled by index. Exactly two doubles are read into it, and both output
	 * methods print elements 0 and 1 joined by a comma.
	 */
	double[] adcOffset = new double[2]; // dimension 2
	double transmitterAttenuator;
	double transmitterReference;
	double receiverReferenceGain;
	int receiverFilterFrequency;
	double referenceScaleFactor;
	double totalGradientDelayTime;
	int rfWatchdogMask;
	double rfPowerErrorIndicator;
	/**
	 * Both SarInfo fields are built by the same constructor, one right after the other, so they
	 * share one layout and each starts where the previous one ended.
	 */
	SarInfo sarWholeBody;
	SarInfo sed;
	int adjustmentStatusMask;
	float flowSensitivity;
	CalculationSubMode calculationSubMode;
	float fovRatio;
	int baseRawMatrixSize;
	int numberOf2DPhaseOversamplingLines;
	int numberOf3DPhaseOversamplingPart;
	int echoLinePosition;
	int echoColumnPosition;
	int linesPerSegment;
	PhaseCodingDirection phaseCodingDirection;
	/**
	 * Length 6, matched by six readFloat calls. The constructor and both output methods index 0 to
	 * 5 by hand, so changing a length means changing all three places.
	 */
	float[] phaseEncodingVectorCor = new float[6]; // dimension 6
	float[] readoutVectorCor = new float[6]; // dimension 6

	/**
	 * Constructor: read the part 3 MR shadow acquisition information from the file.
	 * @param inputStream  file to read from.
	 * @throws IOException          if a read error occurred.
	 * @throws SiemensFormatException if a coded field cannot be decoded.
	 */
	public MrAcquisitionInfo(RandomAccessFile inputStream)
		throws SiemensFormatException, IOException
	{
		// This seek is absolute, so the caller's earlier file position does not matter.
		inputStream.seek(2560);
		// The three doubles cover 2560 to 2583, and the int after them ends at 2588.
		this.magneticFieldStrength = inputStream.readDouble();
		this.adcVoltage = inputStream.readDouble();
		this.transmitterAmplitude = inputStream.readDouble();
		this.numberOfTransmitterAmplitudes = inputStream.readInt();
		// These discarded bytes move the position from 2588 to 2592, so transmitterCalibration
		// starts on a multiple of 8 like the doubles before it.
		com.velsavia.io.Input.ByteArray(inputStream, 4);
		// The nine doubles from 2592 end at 2664, which is where GradientDelayTime starts reading.
		this.transmitterCalibration = inputStream.readDouble();
		this.receiverTotalGain = inputStream.readDouble();
		this.receiverAmplifierGain = inputStream.readDouble();
		this.receiverPreamplifierGain = inputStream.readDouble();
		this.receiverCableAttenuation = inputStream.readDouble();
		this.reconstructionScaleFactor = inputStream.readDouble();
		this.phaseGradientAmplitude = inputStream.readDouble();
		this.readoutGradientAmplitude = inputStream.readDouble();
		this.selectionGradientAmplitude = inputStream.readDouble();
		// GradientDelayTime consumes its own bytes, so every field after it is found only by
		// position relative to this read, not at a fixed offset.
		this.gradientDelayTime = new GradientDelayTime(inputStream);
		// The 27-byte label and the 5 skipped bytes after it take 32 bytes together. The width
		// must match the file, or every later field is misread.
		this.sensitivityCorrectionLabel = FixedStringReader.readFixedString(inputStream, 26);
		// These 5 bytes are discarded so the two adcOffset doubles start right after the label and
		// its padding.
		com.velsavia.io.Input.ByteArray(inputStream, 5);
		this.adcOffset[0] = inputStream.readDouble();
		this.adcOffset[1] = inputStream.readDouble();
		this.transmitterAttenuator = inputStream.readDouble();
		this.transmitterReference = inputStream.readDouble();
		this.receiverReferenceGain = inputStream.readDouble();
		// The 4 bytes discarded after this int make int plus gap take 8 bytes, so the following
		// doubles keep their spacing. The same pattern recurs after rfWatchdogMask.
		this.receiverFilterFrequency = inputStream.readInt();
		com.velsavia.io.Input.ByteArray(inputStream, 4);
		this.referenceScaleFactor = inputStream.readDouble();
		this.totalGradientDelayTime = inputStream.readDouble();
		this.rfWatchdogMask = inputStream.readInt();
		com.velsavia.io.Input.ByteArray(inputStream, 4);
		this.rfPowerErrorIndicator = inputStream.readDouble();
		// Each SarInfo reads its own record directly from the current position. The two records
		// sit back to back, with no gap before adjustmentStatusMask.
		this.sarWholeBody = new SarInfo(inputStream);
		this.sed = new SarInfo(inputStream);
		this.adjustmentStatusMask = inputStream.readInt();
		// readFloat consumes 4 bytes. From here to the end of the block, ints, floats and coded
		// values follow each other with no discarded padding.
		this.flowSensitivity = inputStream.readFloat();
		// Coded reads like this one and PhaseCodingDirection.read throw SiemensFormatException for
		// an undecodable code.
		this.calculationSubMode = CalculationSubMode.read(inputStream);
		// The six ints after this float are read in the order they are declared: matrix size, 2D
		// and 3D oversampling, echo line and column, and lines per segment.
		this.fovRatio = inputStream.readFloat();
		this.baseRawMatrixSize = inputStream.readInt();
		this.numberOf2DPhaseOversamplingLines = inputStream.readInt();
		this.numberOf3DPhaseOversamplingPart = inputStream.readInt();
		this.echoLinePosition = inputStream.readInt();
		this.echoColumnPosition = inputStream.readInt();
		this.linesPerSegment = inputStream.readInt();
		// The phase coding direction is read like the calculation sub mode, so how many bytes it
		// consumes is set by PhaseCodingDirection.
		this.phaseCodingDirection = PhaseCodingDirection.read(inputStream);
		// The six phase encoding floats take 24 bytes. The six readout floats after them take
		// another 24 and are the last values in the block.
		this.phaseEncodingVectorCor[0] = inputStream.readFloat();
		this.phaseEncodingVectorCor[1] = inputStream.readFloat();
		this.phaseEncodingVectorCor[2] = inputStream.readFloat();
		this.phaseEncodingVectorCor[3] = inputStream.readFloat();
		this.phaseEncodingVectorCor[4] = inputStream.readFloat();
		this.phaseEncodingVectorCor[5] = inputStream.readFloat();
		this.readoutVectorCor[0] = inputStream.readFloat();
		this.readoutVectorCor[1] = inputStream.readFloat();
		this.readoutVectorCor[2] = inputStream.readFloat();
		this.readoutVectorCor[3] = inputStream.readFloat();
		this.readoutVectorCor[4] = inputStream.readFloat();
		this.readoutVectorCor[5] = inputStream.readFloat();
	} // constructor

	/**
	 * Returns the info contained in this acquisition information as an InfoList.
	 *
	 * @return a populated InfoList object.
	 */
	@Override
	public InfoList toInfoList()
	{
		// A new list is built on every call, so callers can alter it freely.
		InfoList infoList = new InfoList();

		// Keys are added in read order. Scalars go in as numbers, while records and coded values
		// go in as their toString text.
		infoList.putInfo("magnetic_field_strength", this.magneticFieldStrength);
		infoList.putInfo("ADC_voltage", this.adcVoltage);
		infoList.putInfo("transmitter_amplitude", this.transmitterAmplitude);
		infoList.putInfo("number_of_transmitter_amplitudes", this.numberOfTransmitterAmplitudes);
		infoList.putInfo("transmitter_calibration", this.transmitterCalibration);
		infoList.putInfo("receiver_total_gain", this.receiverTotalGain);
		infoList.putInfo("receiver_amplifier_gain", this.receiverAmplifierGain);
		infoList.putInfo("receiver_preamplifier_gain", this.receiverPreamplifierGain);
		infoList.putInfo("receiver_cable_attenuation", this.receiverCableAttenuation);
		infoList.putInfo("reconstruction_scale_factor", this.reconstructionScaleFactor);
		infoList.putInfo("phase_gradient_amplitude", this.phaseGradientAmplitude);
		infoList.putInfo("readout_gradient_amplitude", this.readoutGradientAmplitude);
		infoList.putInfo("selection_gradient_amplitude", this.selectionGradientAmplitude);
		infoList.putInfo("gradient_delay_time", this.gradientDelayTime.toString());
		infoList.putInfo("sensitivity_correction_label", this.sensitivityCorrectionLabel);
		// The two offsets are joined into one text value. For example, elements 1.5 and -2.0 give
		// "1.5,-2.0".
		infoList.putInfo("ADC_offset", this.adcOffset[0] + "," + this.adcOffset[1]);
		infoList.putInfo("transmitter_attenuator", this.transmitterAttenuator);
		infoList.putInfo("transmitter_reference", this.transmitterReference);
		infoList.putInfo("receiver_reference_gain", this.receiverReferenceGain);
		infoList.putInfo("receiver_filter_frequency", this.receiverFilterFrequency);
		infoList.putInfo("reference_scale_factor", this.referenceScaleFactor);
		infoList.putInfo("total_gradient_delay_time", this.totalGradientDelayTime);
		infoList.putInfo("RF_watchdog_mask", this.rfWatchdogMask);
		infoList.putInfo("RF_power_error_indicator", this.rfPowerErrorIndicator);
		infoList.putInfo("SAR_whole_body", this.sarWholeBody.toString());
		infoList.putInfo("SED", this.sed.toString());
		infoList.putInfo("adjustment_status_mask", this.adjustmentStatusMask);
		infoList.putInfo("flow_sensitivity", this.flowSensitivity);
		infoList.putInfo("calculation_sub_mode", this.calculationSubMode.toString());
		infoList.putInfo("FoV_ratio", this.fovRatio);
		infoList.putInfo("base_raw_matrix_size", this.baseRawMatrixSize);
		infoList.putInfo("number_of_2D_phase_oversampling_lines", this.numberOf2DPhaseOversamplingLines);
		infoList.putInfo("number_of_3D_phase_oversampling_part", this.numberOf3DPhaseOversamplingPart);
		infoList.putInfo("echo_line_position", this.echoLinePosition);
		infoList.putInfo("echo_column_position", this.echoColumnPosition);
		infoList.putInfo("lines_per_segment", this.linesPerSegment);
		infoList.putInfo("phase_coding_direction", this.phaseCodingDirection.toString());
		// Each six-element array becomes one comma-joined text value. For example, 1,0,0,0,1,0 as
		// floats gives "1.0,0.0,0.0,0.0,1.0,0.0".
		infoList.putInfo("phase_encoding_vector_cor", this.phaseEncodingVectorCor[0] + "," + this.phaseEncodingVectorCor[1] + "," + this.phaseEncodingVectorCor[2] + "," + this.phaseEncodingVectorCor[3] + "," + this.phaseEncodingVectorCor[4] + "," + this.phaseEncodingVectorCor[5]);
		infoList.putInfo("readout_vector_cor", this.readoutVectorCor[0] + "," + this.readoutVectorCor[1] + "," + this.readoutVectorCor[2] + "," + this.readoutVectorCor[3] + "," + this.readoutVectorCor[4] + "," + this.readoutVectorCor[5]);

		// The list carries one entry per field, with each array counted as a single entry.
		return infoList;
	} // toInfoList()

	/**
	 * Returns the info string contained in this acquisition information.
	 *
	 * @return a string.
	 */
	@Override
	public String toString()
	{
		// Yields a heading and one indented name=value line per field, each ending with
		// Platform.LINE_SEPARATOR. The arrays are joined with commas in the same way as in
		// toInfoList.
		return "Shadow Acquisition Information Part 3 (MR) (Group 0x19):" + Platform.LINE_SEPARATOR +
			"  Magnetic field strength=" + this.magneticFieldStrength + Platform.LINE_SEPARATOR +
			"  ADC voltage=" + this.adcVoltage + Platform.LINE_SEPARATOR +
			"  Transmitter amplitude=" + this.transmitterAmplitude + Platform.LINE_SEPARATOR +
			"  Number of transmitter amplitudes=" + this.numberOfTransmitterAmplitudes + Platform.LINE_SEPARATOR +
			"  Transmitter calibration=" + this.transmitterCalibration + Platform.LINE_SEPARATOR +
			"  Receiver total gain=" + this.receiverTotalGain + Platform.LINE_SEPARATOR +
			"  Receiver amplifier gain=" + this.receiverAmplifierGain + Platform.LINE_SEPARATOR +
			"  Receiver preamplifier gain=" + this.receiverPreamplifierGain + Platform.LINE_SEPARATOR +
			"  Receiver cable attenuation=" + this.receiverCableAttenuation + Platform.LINE_SEPARATOR +
			"  Reconstruction scale factor=" + this.reconstructionScaleFactor + Platform.LINE_SEPARATOR +
			"  Rhase gradient amplitude=" + this.phaseGradientAmplitude + Platform.LINE_SEPARATOR +
			"  Readout gradient amplitude=" + this.readoutGradientAmplitude + Platform.LINE_SEPARATOR +
			"  Selection gradient amplitude=" + this.selectionGradientAmplitude + Platform.LINE_SEPARATOR +
			"  Gradient delay time=" + this.gradientDelayTime.toString() + Platform.LINE_SEPARATOR +
			"  Sensitivity correction label=" + this.sensitivityCorrectionLabel + Platform.LINE_SEPARATOR +
			"  ADC offset=" + this.adcOffset[0] + "," + this.adcOffset[1] + Platform.LINE_SEPARATOR +
			"  Transmitter attenuator=" + this.transmitterAttenuator + Platform.LINE_SEPARATOR +
			"  Transmitter reference=" + this.transmitterReference + Platform.LINE_SEPARATOR +
			"  Receiver reference gain=" + this.receiverReferenceGain + Platform.LINE_SEPARATOR +
			"  Receiver filter frequency=" + this.receiverFilterFrequency + Platform.LINE_SEPARATOR +
			"  Reference scale factor=" + this.referenceScaleFactor + Platform.LINE_SEPARATOR +
			"  Total gradient delay time=" + this.totalGradientDelayTime + Platform.LINE_SEPARATOR +
			"  RF watchdog mask=" + this.rfWatchdogMask + Platform.LINE_SEPARATOR +
			"  RF power error indicator=" + this.rfPowerErrorIndicator + Platform.LINE_SEPARATOR +
			"  SAR whole body=" + this.sarWholeBody.toString() + Platform.LINE_SEPARATOR +
			"  SED=" + this.sed.toString() + Platform.LINE_SEPARATOR +
			"  Adjustment status mask=" + this.adjustmentStatusMask + Platform.LINE_SEPARATOR +
			"  Flow sensitivity=" + this.flowSensitivity + Platform.LINE_SEPARATOR +
			"  Calculation sub mode=" + this.calculationSubMode + Platform.LINE_SEPARATOR +
			"  FoV ratio=" + this.fovRatio + Platform.LINE_SEPARATOR +
			"  Base raw matrix size=" + this.baseRawMatrixSize + Platform.LINE_SEPARATOR +
			"  Number of 2D phase oversampling lines=" + this.numberOf2DPhaseOversamplingLines + Platform.LINE_SEPARATOR +
			"  Number of 3D phase oversampling part=" + this.numberOf3DPhaseOversamplingPart + Platform.LINE_SEPARATOR +
			"  Echo line position=" + this.echoLinePosition + Platform.LINE_SEPARATOR +
			"  Echo column position=" + this.echoColumnPosition + Platform.LINE_SEPARATOR +
			"  Lines per segment=" + this.linesPerSegment + Platform.LINE_SEPARATOR +
			"  Phase coding direction=" + this.phaseCodingDirection.toString() + Platform.LINE_SEPARATOR +
			"  Phase encoding vector cor=" + this.phaseEncodingVectorCor[0] + "," + this.phaseEncodingVectorCor[1] + "," + this.phaseEncodingVectorCor[2] + "," + this.phaseEncodingVectorCor[3] + "," + this.phaseEncodingVectorCor[4] + "," + this.phaseEncodingVectorCor[5] + Platform.LINE_SEPARATOR +
			"  Readout vector cor=" + this.readoutVectorCor[0] + "," + this.readoutVectorCor[1] + "," + this.readoutVectorCor[2] + "," + this.readoutVectorCor[3] + "," + this.readoutVectorCor[4] + "," + this.readoutVectorCor[5] + Platform.LINE_SEPARATOR;
	} // toString()
} // class MrAcquisitionInfo
