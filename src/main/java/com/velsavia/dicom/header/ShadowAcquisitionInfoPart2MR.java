/*
 * Reads one fixed-layout block of MR acquisition values from a RandomAccessFile and renders it two
 * ways. The constructor seeks to byte 2048 and reads every field in strict file order. Numbers
 * come from big-endian RandomAccessFile primitives, and structured parts come from the nested
 * readers such as FilterType, FilterParameter and CoilPosition. The file position is the only
 * state passed between steps, so each read relies on every earlier one having consumed exactly its
 * width. toInfoList and toString use only the stored fields, turning arrays into comma-joined
 * text, and neither touches the file. An exception from any reader ends construction, so no partly
 * filled object reaches a caller.
 */
package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * MR Shadow Acquisition Information Part 2.
 * This stores information that is specific to MR imaging.
 */
class ShadowAcquisitionInfoPart2MR extends ShadowAcquisitionInfo
  {
  /** The total measurement time. */
  double totalMeasurementTime;

  /** The start delay time. */
  double startDelayTime;

  /** The number of phases. */
  int    numberOfPhases;

  /** The sequence control mask. */
  int    sequenceControlMask[] = new int[2];

  /** The number of fourier lines nominal. */
  int    numberOfFourierLinesNominal;

  /** The number of fourier lines current. */
  int    numberOfFourierLinesCurrent;

  /** The number of fourier lines after zero. */
  int    numberOfFourierLinesAfterZero;

  /** The first measured fourier line. */
  int    firstMeasuredFourierLine;

  /** The acquisition columns. */
  int    acquisitionColumns;

  /** The reconstruction columns. */
  int    reconstructionColumns;

  /** The number of averages. */
  int    numberOfAverages;

  /** The flip angle. */
  double flipAngle;

  /** The number of prescans. */
  int numberOfPrescans;
  
  /** The filter type - raw data. */
  FilterType filterTypeRawData;

  /** The filter parameter - raw data. */
  FilterParameter filterParameterRawData;

  /** The filter type - image data. */
  ImageFilterType filterTypeImageData;

  /** The filter parameter - image data. */
  FilterParameter filterParameterImageData;

  /** The filter type - phase correction. */
  FilterType filterTypePhaseCorrection;

  /** The filter parameter - phase correction. */
  FilterParameter filterParameterPhaseCorrection;

  /** The number of saturation regions. */
  int    numberOfSaturationRegions;

  /** The image rotation angle. */
  double imageRotationAngle;

  /** The dwell time. */
  double dwellTime;

  /** The coil ID mask. */
  int    coilIdMask[] = new int[3];

  /** The coil position. */
  CoilPosition coilPosition;

  /** The total measurement time - cur. */
  double totalMeasurementTimeCur;

  /** The measurement status mask. */
  int    measurementStatusMask;

  /** The filter type - normalize image data. */
  ImageFilterType filterTypeNormalizeImageData;

  /** The filter parameter - normalize image data. */
  NormalizeFilterParameter filterParameterNormalizeImageData;

  /** The AC ADC pair number. */
  int acAdcPairNumber;

  /** The coil class mask. */
  int coilClassMask[] = new int[2];

  /** The AC combination mask. */
  int acCombinationMask;

  /** The AC element number. */
  int acElementNumber;

  /** The AC element select mask. */
  int acElementSelectMask;

  /** The AC element data mask. */
  int acElementDataMask;

  /** The AC element to ADC connect. */
  int acElementToAdcConnect[] = new int[16];

  /** The AC element noise level. */
  float acElementNoiseLevel[] = new float[16];

  /** The phase encoding vector sag. */
  float phaseEncodingVectorSag[] = new float[6];

  /** The readout vector sag. */
  float readoutVectorSag[] = new float[6];

  /**
   * Constructor - reads the data from the stream object passed in.
   * @param file the binary data to read
   * @throws SiemensFormatException if any codes in the header are illegal
   * @throws IOException if an I/O error occurs
   */
  public ShadowAcquisitionInfoPart2MR(final RandomAccessFile file) throws SiemensFormatException, IOException
    {
    /* jump to correct point in file */
    file.seek(2048L);
    // After the seek, each double takes 8 bytes, so this value fills bytes 2048 to 2055 and the
    // start delay fills 2056 to 2063.
    this.totalMeasurementTime = file.readDouble();
    this.startDelayTime = file.readDouble();
    // Ints take 4 bytes each, so the phase count is at 2064 and the two mask words are at 2068 and
    // 2072, which puts the next read at 2076.
    this.numberOfPhases = file.readInt();
    this.sequenceControlMask[0] = file.readInt();
    this.sequenceControlMask[1] = file.readInt();
    // The result is not kept, so only the call's effect on the file position matters here; if it
    // consumes the 8 bytes asked for, the nominal fourier-line count is read at 2084, and removing
    // it would shift every later field.
    Input.ByteArray(file, 8);
    // These counts are stored exactly as read, with no range checks, so zero or negative values
    // pass through unchanged to the InfoList and the text output.
    this.numberOfFourierLinesNominal = file.readInt();
    this.numberOfFourierLinesCurrent = file.readInt();
    this.numberOfFourierLinesAfterZero = file.readInt();
    this.firstMeasuredFourierLine = file.readInt();
    // The acquisition and reconstruction column counts are separate reads at 2100 and 2104, and
    // the averages count follows them at 2108.
    this.acquisitionColumns = file.readInt();
    this.reconstructionColumns = file.readInt();
    this.numberOfAverages = file.readInt();
    // This is the only double in this run, covering 2112 to 2119, so the prescan count sits at
    // 2120.
    this.flipAngle = file.readDouble();
    this.numberOfPrescans = file.readInt();

    // With the widths above, this filter type starts at byte 2124. From here on, each filter group
    // is a type read followed by a parameter read, and the two must stay in this order.
    this.filterTypeRawData = FilterType.read(file);
    this.filterParameterRawData = new FilterParameter(file);

    this.filterTypeImageData = ImageFilterType.read(file);
    // An int is read and dropped between the image filter type and its parameter, unlike the
    // raw-data pair above, so the parameter starts 4 bytes further on; deleting this read would
    // make FilterParameter take those 4 bytes as its own.
    file.readInt();
    this.filterParameterImageData = new FilterParameter(file);

    this.filterTypePhaseCorrection = FilterType.read(file);
    // The same dropped 4-byte int sits between the phase-correction filter type and its parameter.
    file.readInt();
    this.filterParameterPhaseCorrection = new FilterParameter(file);

    this.numberOfSaturationRegions = file.readInt();
    // The result is again unused, and the rotation angle is read from wherever this call leaves
    // the position, as with the earlier skip before the fourier-line counts.
    Input.ByteArray(file, 4);
    this.imageRotationAngle = file.readDouble();
    this.dwellTime = file.readDouble();
    // The three coil mask words are read one at a time into the fixed 3-element array, and the two
    // ints after them are consumed but not stored, so CoilPosition starts 20 bytes after the first
    // mask word.
    this.coilIdMask[0] = file.readInt();
    this.coilIdMask[1] = file.readInt();
    this.coilIdMask[2] = file.readInt();
    file.readInt(); // not used
    file.readInt(); // not used
    this.coilPosition = new CoilPosition(file);
    // CoilPosition parses itself from the current position, and this further call comes before the
    // current measurement time, again with its result unused.
    Input.ByteArray(file, 4);
    this.totalMeasurementTimeCur = file.readDouble();
    this.measurementStatusMask = file.readInt();
    // The normalize filter uses ImageFilterType like the image-data filter but a
    // NormalizeFilterParameter for its parameter, and no int is dropped between these two.
    this.filterTypeNormalizeImageData = ImageFilterType.read(file);
    this.filterParameterNormalizeImageData = new NormalizeFilterParameter(file);
    // The seven ints from here to the element data mask take 28 bytes with no gaps between them.
    this.acAdcPairNumber = file.readInt();
    this.coilClassMask[0] = file.readInt();
    this.coilClassMask[1] = file.readInt();
    this.acCombinationMask = file.readInt();
    this.acElementNumber = file.readInt();
    this.acElementSelectMask = file.readInt();
    this.acElementDataMask = file.readInt();
    // The loop counts of 16, 16, 6 and 6 match the array sizes set in the field initialisers, so
    // this tail reads 64 + 64 + 24 + 24 = 176 bytes; acElementNumber is stored but does not set
    // how many elements are read.
    for (int i = 0; i < 16; i++)
      this.acElementToAdcConnect[i] = file.readInt();
    // Noise levels are 4-byte floats, not doubles, so each of the 16 steps moves the position by
    // 4.
    for (int i = 0; i < 16; i++)
      this.acElementNoiseLevel[i] = file.readFloat();
    // The two 6-float vectors are read phase encoding first, and the constructor leaves the file
    // positioned right after the last readout value.
    for (int i = 0; i < 6; i++)
      this.phaseEncodingVectorSag[i] = file.readFloat();
    for (int i = 0; i < 6; i++)
      this.readoutVectorSag[i] = file.readFloat();
    } // end constructor

  /**
   * Get the fields as an InfoList.
   * @return the fields as an InfoList.
   */
  @Override
  public InfoList toInfoList()
    {
    // The list is built on each call from the stored fields only, so the file is never read again
    // here.
    final InfoList il = new InfoList();
    il.putInfo("total_measurement_time", this.totalMeasurementTime);
    il.putInfo("start_delay_time", this.startDelayTime);
    il.putInfo("number_of_phases", this.numberOfPhases);
    // Arrays are flattened to comma-joined strings with no spaces, such as "5,0" for mask words 5
    // and 0. Each chain starts with an int followed by a String, so Java concatenates; writing two
    // elements side by side before the first "," would add them, turning 3 and 4 into "7,".
    il.putInfo("sequence_control_mask", this.sequenceControlMask[0] + "," + this.sequenceControlMask[1]);
    il.putInfo("number_of_fourier_lines_nominal", this.numberOfFourierLinesNominal);
    il.putInfo("number_of_fourier_lines_current", this.numberOfFourierLinesCurrent);
    il.putInfo("number_of_fourier_lines_after_zero", this.numberOfFourierLinesAfterZero);
    il.putInfo("first_measured_fourier_line", this.firstMeasuredFourierLine);
    il.putInfo("acquisition_columns", this.acquisitionColumns);
    il.putInfo("reconstruction_columns", this.reconstructionColumns);
    il.putInfo("number_of_averages", this.numberOfAverages);
    il.putInfo("flip_angle", this.flipAngle);
    il.putInfo("number_of_prescans", this.numberOfPrescans);
    // Enums and nested objects are stored through their toString text, so the list holds those
    // labels rather than the objects themselves.
    il.putInfo("filter_type_raw_data", this.filterTypeRawData.toString());
    il.putInfo("filter_parameter_raw_data", this.filterParameterRawData.toString());
    il.putInfo("filter_type_image_data", this.filterTypeImageData.toString());
    il.putInfo("filter_parameter_image_data", this.filterParameterImageData.toString());
    il.putInfo("filter_type_phase_correction", this.filterTypePhaseCorrection.toString());
    il.putInfo("filter_parameter_phase_correction", this.filterParameterPhaseCorrection.toString());
    il.putInfo("number_of_saturation_regions", this.numberOfSaturationRegions);
    il.putInfo("image_rotation_angle", this.imageRotationAngle);
    il.putInfo("dwell_time", this.dwellTime);
    // Elements are listed in index order, three here and two for the coil class mask below,
    // matching the array sizes.
    il.putInfo("coil_ID_mask", this.coilIdMask[0] + "," + this.coilIdMask[1] + "," + this.coilIdMask[2]);
    il.putInfo("coil_position", this.coilPosition.toString());
    il.putInfo("total_measurement_time_cur", this.totalMeasurementTimeCur);
    il.putInfo("measurement_status_mask", this.measurementStatusMask);
    il.putInfo("filter_type_normalize_image_data", this.filterTypeNormalizeImageData.toString());
    // Keys are written exactly as consumers must look them up, including the capital F here and
    // the uppercase AC and ADC parts below; changing any spelling changes the key a consumer sees.
    il.putInfo("Filter_parameter_normalize_image_data", this.filterParameterNormalizeImageData.toString());
    il.putInfo("AC_ADC_pair_number", this.acAdcPairNumber);
    il.putInfo("coil_class_mask", this.coilClassMask[0] + "," + this.coilClassMask[1]);
    il.putInfo("AC_combination_mask", this.acCombinationMask);
    il.putInfo("AC_element_number", this.acElementNumber);
    il.putInfo("AC_element_select_mask", this.acElementSelectMask);
    il.putInfo("AC_element_data_mask", this.acElementDataMask);
    // All 16 connect values are listed by explicit index, so changing the array length also means
    // editing this chain and the matching one in toString.
    il.putInfo("AC_element_to_ADC_connect",
                    this.acElementToAdcConnect[0] + "," +
                    this.acElementToAdcConnect[1] + "," +
                    this.acElementToAdcConnect[2] + "," +
                    this.acElementToAdcConnect[3] + "," +
                    this.acElementToAdcConnect[4] + "," +
                    this.acElementToAdcConnect[5] + "," +
                    this.acElementToAdcConnect[6] + "," +
                    this.acElementToAdcConnect[7] + "," +
                    this.acElementToAdcConnect[8] + "," +
                    this.acElementToAdcConnect[9] + "," +
                    this.acElementToAdcConnect[10] + "," +
                    this.acElementToAdcConnect[11] + "," +
                    this.acElementToAdcConnect[12] + "," +
                    this.acElementToAdcConnect[13] + "," +
                    this.acElementToAdcConnect[14] + "," +
                    this.acElementToAdcConnect[15]);
    // Float elements go through Java's float-to-string conversion, so a level of 0.5 prints as
    // "0.5" and a whole value such as 2 prints as "2.0".
    il.putInfo("AC_element_noise_level",
                    this.acElementNoiseLevel[0] + "," + this.acElementNoiseLevel[1] + "," +
                    this.acElementNoiseLevel[2] + "," + this.acElementNoiseLevel[3] + "," +
                    this.acElementNoiseLevel[4] + "," + this.acElementNoiseLevel[5] + "," +
                    this.acElementNoiseLevel[6] + "," + this.acElementNoiseLevel[7] + "," +
                    this.acElementNoiseLevel[8] + "," + this.acElementNoiseLevel[9] + "," +
                    this.acElementNoiseLevel[10] + "," + this.acElementNoiseLevel[11] + "," +
                    this.acElementNoiseLevel[12] + "," + this.acElementNoiseLevel[13] + "," +
                    this.acElementNoiseLevel[14] + "," + this.acElementNoiseLevel[15]);
    // Each vector gets six values, one for each float read into that array in the constructor.
    il.putInfo("phase_encoding_vector_sag",
                    this.phaseEncodingVectorSag[0] + "," + this.phaseEncodingVectorSag[1] + "," + this.phaseEncodingVectorSag[2] + "," +
                    this.phaseEncodingVectorSag[3] + "," + this.phaseEncodingVectorSag[4] + "," + this.phaseEncodingVectorSag[5]);
    il.putInfo("readout_vector_sag",
                    this.readoutVectorSag[0] + "," + this.readoutVectorSag[1] + "," + this.readoutVectorSag[2] + "," +
                    this.readoutVectorSag[3] + "," + this.readoutVectorSag[4] + "," + this.readoutVectorSag[5]);
    // A new list is returned on every call, and this instance keeps no reference to it.
    return il;
    } // end toInfoList() method

  /**
   * Return a String representation of this ShadowAcquisitionInfoPart2MR object.
   * @return this ShadowAcquisitionInfoPart2MR.
   */
  @Override
  public String toString()
    {
    // The heading comes first, and every value line, the last one included, ends with
    // Platform.LINE_SEPARATOR. Labels here use spaces and "=", while toInfoList uses underscore
    // keys, but the comma-joined array text has the same form in both.
    return "Shadow Acquisition Information Part2 (MR) (Group 0x19):" + Platform.LINE_SEPARATOR +
           "  Total measurement time=" + this.totalMeasurementTime + Platform.LINE_SEPARATOR +
           "  Start delay time=" + this.startDelayTime + Platform.LINE_SEPARATOR +
           "  Number of phases=" + this.numberOfPhases + Platform.LINE_SEPARATOR +
           "  Sequence control mask=" + this.sequenceControlMask[0] + "," + this.sequenceControlMask[1] + Platform.LINE_SEPARATOR +
           "  Number of fourier lines nominal=" + this.numberOfFourierLinesNominal + Platform.LINE_SEPARATOR +
           "  Number of fourier lines current=" + this.numberOfFourierLinesCurrent + Platform.LINE_SEPARATOR +
           "  Number of fourier lines after zero=" + this.numberOfFourierLinesAfterZero + Platform.LINE_SEPARATOR +
           "  First measured fourier line=" + this.firstMeasuredFourierLine + Platform.LINE_SEPARATOR +
           "  Acquisition columns=" + this.acquisitionColumns + Platform.LINE_SEPARATOR +
           "  Reconstruction columns=" + this.reconstructionColumns + Platform.LINE_SEPARATOR +
           "  Number of averages=" + this.numberOfAverages + Platform.LINE_SEPARATOR +
           "  Flip angle=" + this.flipAngle + Platform.LINE_SEPARATOR +
           "  Number of prescans=" + this.numberOfPrescans + Platform.LINE_SEPARATOR +
           "  Filter type raw data=" + this.filterTypeRawData.toString() + Platform.LINE_SEPARATOR +
           "  Filter parameter raw data=" + this.filterParameterRawData.toString() + Platform.LINE_SEPARATOR +
           "  Filter type image data=" + this.filterTypeImageData.toString() + Platform.LINE_SEPARATOR +
           "  Filter parameter image data=" + this.filterParameterImageData.toString() + Platform.LINE_SEPARATOR +
           "  Filter type phase correction=" + this.filterTypePhaseCorrection.toString() + Platform.LINE_SEPARATOR +
           "  Filter parameter phase correction=" + this.filterParameterPhaseCorrection.toString() + Platform.LINE_SEPARATOR +
           "  Number of saturation regions=" + this.numberOfSaturationRegions + Platform.LINE_SEPARATOR +
           "  Image rotation angle=" + this.imageRotationAngle + Platform.LINE_SEPARATOR +
           "  Dwell time=" + this.dwellTime + Platform.LINE_SEPARATOR +
           "  Coil ID mask=" + this.coilIdMask[0] + "," + this.coilIdMask[1] + "," + this.coilIdMask[2] + Platform.LINE_SEPARATOR +
           "  Coil position=" + this.coilPosition.toString() + Platform.LINE_SEPARATOR +
           "  Total measurement time cur=" + this.totalMeasurementTimeCur + Platform.LINE_SEPARATOR +
           "  Measurement status mask=" + this.measurementStatusMask + Platform.LINE_SEPARATOR +
           "  Filter type normalize image data=" + this.filterTypeNormalizeImageData.toString() + Platform.LINE_SEPARATOR +
           "  Filter parameter normalize image data=" + this.filterParameterNormalizeImageData.toString() + Platform.LINE_SEPARATOR +
           "  AC ADC pair number=" + this.acAdcPairNumber + Platform.LINE_SEPARATOR +
           "  Coil class mask=" + this.coilClassMask[0] + "," + this.coilClassMask[1] + Platform.LINE_SEPARATOR +
           "  AC combination mask=" + this.acCombinationMask + Platform.LINE_SEPARATOR +
           "  AC element number=" + this.acElementNumber + Platform.LINE_SEPARATOR +
           "  AC element select mask=" + this.acElementSelectMask + Platform.LINE_SEPARATOR +
           "  AC element data mask=" + this.acElementDataMask + Platform.LINE_SEPARATOR +
           "  AC element to ADC connect=" + this.acElementToAdcConnect[0] + "," + this.acElementToAdcConnect[1] + "," +
                                            this.acElementToAdcConnect[2] + "," + this.acElementToAdcConnect[3] + "," +
                                            this.acElementToAdcConnect[4] + "," + this.acElementToAdcConnect[5] + "," +
                                            this.acElementToAdcConnect[6] + "," + this.acElementToAdcConnect[7] + "," +
                                            this.acElementToAdcConnect[8] + "," + this.acElementToAdcConnect[9] + "," +
                                            this.acElementToAdcConnect[10] + "," + this.acElementToAdcConnect[11] + "," +
                                            this.acElementToAdcConnect[12] + "," + this.acElementToAdcConnect[13] + "," +
                                            this.acElementToAdcConnect[14] + "," + this.acElementToAdcConnect[15] + Platform.LINE_SEPARATOR +
           "  AC element noise level=" + this.acElementNoiseLevel[0] + "," + this.acElementNoiseLevel[1] + "," +
                                         this.acElementNoiseLevel[2] + "," + this.acElementNoiseLevel[3] + "," +
                                         this.acElementNoiseLevel[4] + "," + this.acElementNoiseLevel[5] + "," +
                                         this.acElementNoiseLevel[6] + "," + this.acElementNoiseLevel[7] + "," +
                                         this.acElementNoiseLevel[8] + "," + this.acElementNoiseLevel[9] + "," +
                                         this.acElementNoiseLevel[10] + "," + this.acElementNoiseLevel[11] + "," +
                                         this.acElementNoiseLevel[12] + "," + this.acElementNoiseLevel[13] + "," +
                                         this.acElementNoiseLevel[14] + "," + this.acElementNoiseLevel[15] + Platform.LINE_SEPARATOR +
           "  Phase encoding vector sag=" + this.phaseEncodingVectorSag[0] + "," +
                                            this.phaseEncodingVectorSag[1] + "," +
                                            this.phaseEncodingVectorSag[2] + "," +
                                            this.phaseEncodingVectorSag[3] + "," +
                                            this.phaseEncodingVectorSag[4] + "," +
                                            this.phaseEncodingVectorSag[5] + Platform.LINE_SEPARATOR +
           "  Readout vector sag=" + this.readoutVectorSag[0] + "," +
                                     this.readoutVectorSag[1] + "," +
                                     this.readoutVectorSag[2] + "," +
                                     this.readoutVectorSag[3] + "," +
                                     this.readoutVectorSag[4] + "," +
                                     this.readoutVectorSag[5] + Platform.LINE_SEPARATOR;
    } // end toString() method

  } // end class ShadowAcquisitionInfoPart2MR
