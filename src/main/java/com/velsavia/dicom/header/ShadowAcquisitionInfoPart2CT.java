package com.velsavia.dicom.header;

import com.velsavia.siemens.FixedStringReader;
import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * CT Shadow Acquisition Information Part 2.
 * This stores information that is specific to CT imaging.
 */
class ShadowAcquisitionInfoPart2CT extends ShadowAcquisitionInfo
  {
  /** The source side collimator aperture. */
  double sourceSideCollimatorAperture;

  /** The detector side collimator aperture. */
  double detectorSideCollimatorAperture;

  /** The exposure time. */
  int exposureTime;

  /** The exposure. */
  int exposure;

  /** The generator power. */
  double generatorPower;

  /** The generator voltage. */
  int generatorVoltage;

  /** The generator voltage - dual. */
  int generatorVoltageDual;

  /** The master control mask. */
  int masterControlMask;

  /** The processing masks. */
  short processingMasks[] = new short[5];

  /** The number of virtual channels. */
  int numberOfVirtualChannels;

  /** The number of readings. */
  int numberOfReadings;

  /** The number of projections. */
  int numberOfProjections;

  /** The number of bytes. */
  int numberOfBytes;

  /** The reconstruction algorithm set. */
  int reconstructionAlgorithmSet[] = new int[3];

  /** The reconstruction algorithm index. */
  int reconstructionAlgorithmIndex;

  /** The regeneration software version. */
  String regenerationSoftwareVersion;

  /** The reading code. */
  ReadingCode readingCode;

  /**
   * Constructor - reads the data from the stream object passed in.
   * @param file the binary data to read
   * @throws SiemensFormatException if any codes in the header are illegal
   * @throws IOException if an I/O error occurs
   */
  public ShadowAcquisitionInfoPart2CT(final RandomAccessFile file) throws SiemensFormatException, IOException
    {
    /* jump to correct point in file */
    file.seek(2048L);
    // This starts at 2048, the same offset the MR variant reads, so the same bytes are interpreted
    // under a different layout. The apertures take 2048-2063, followed by exposure time at 2064,
    // exposure at 2068, generator power at 2072, the two voltages at 2080 and 2084, and the
    // control mask at 2088.
    this.sourceSideCollimatorAperture = file.readDouble();
    this.detectorSideCollimatorAperture = file.readDouble();
    this.exposureTime = file.readInt();
    this.exposure = file.readInt();
    this.generatorPower = file.readDouble();
    this.generatorVoltage = file.readInt();
    this.generatorVoltageDual = file.readInt();
    this.masterControlMask = file.readInt();
    // Read and dropped so that the processing masks begin at 2096.
    file.readInt(); // unused
    // readShort is signed, so a mask with its top bit set shows as negative. Five masks plus three
    // unused shorts make 16 bytes, which puts the channel count at 2112.
    for (int i = 0; i < 5; i++)
      this.processingMasks[i] = file.readShort();
    for (int i = 0; i < 3; i++)
      file.readShort(); // unused
    this.numberOfVirtualChannels = file.readInt();
    this.numberOfReadings = file.readInt();
    this.numberOfProjections = file.readInt();
    this.numberOfBytes = file.readInt();
    // The set occupies 2128-2139. Two unused ints follow, which puts the index at 2148.
    for (int i = 0; i < 3; i++)
      this.reconstructionAlgorithmSet[i] = file.readInt();
    file.readInt(); // unused
    file.readInt(); // unused
    this.reconstructionAlgorithmIndex = file.readInt();
    // The version starts at 2152 in a 9-byte field.
    this.regenerationSoftwareVersion = FixedStringReader.readFixedString(file, 8);
    Input.ByteArray(file, 3); // read 3 bytes unused
    this.readingCode = ReadingCode.read(file);
    } // end constructor

  /**
   * Get the fields as an InfoList.
   * @return the fields as an InfoList.
   */
  @Override
  public InfoList toInfoList()
    {
    // Array fields are joined into one comma-separated string under a single key, by fixed index.
    // Changing an array size means changing these lines too.
    final InfoList il = new InfoList();
    il.putInfo("source_side_collimator_aperture", this.sourceSideCollimatorAperture);
    il.putInfo("detector_side_collimator_aperture", this.detectorSideCollimatorAperture);
    il.putInfo("exposure_time", this.exposureTime);
    il.putInfo("exposure", this.exposure);
    il.putInfo("generator_power", this.generatorPower);
    il.putInfo("generator_voltage", this.generatorVoltage);
    il.putInfo("generator_voltage_dual", this.generatorVoltageDual);
    il.putInfo("master_control_mask", this.masterControlMask);
    il.putInfo("processing_masks", this.processingMasks[0] + "," + this.processingMasks[1] + "," + this.processingMasks[2]
            + "," + this.processingMasks[3] + "," + this.processingMasks[4]);
    il.putInfo("number_of_virtual channels", this.numberOfVirtualChannels);
    il.putInfo("number_of_readings", this.numberOfReadings);
    il.putInfo("number_of_projections", this.numberOfProjections);
    il.putInfo("number_of_bytes", this.numberOfBytes);
    il.putInfo("reconstruction_algorithm_set", this.reconstructionAlgorithmSet[0] + "," + this.reconstructionAlgorithmSet[1]
                + "," + this.reconstructionAlgorithmSet[2]);
    il.putInfo("reconstruction_algorithm_index", this.reconstructionAlgorithmIndex);
    il.putInfo("regeneration_software_version", this.regenerationSoftwareVersion);
    il.putInfo("reading_code", this.readingCode.toString());
    return il;
    } // end toInfoList() method

  /**
   * Return a String representation of this ShadowAcquisitionInfoPart2CT object.
   * @return this ShadowAcquisitionInfoPart2CT.
   */
  @Override
  public String toString()
    {
    // Array elements are listed by fixed index, so the counts here must match the arrays the
    // constructor fills.
    return "Shadow Acquisition Information Part2 (CT) (Group 0x19):" + Platform.LINE_SEPARATOR +
           "  Source side collimator aperture=" + this.sourceSideCollimatorAperture + Platform.LINE_SEPARATOR +
           "  Detector side collimator aperture=" + this.detectorSideCollimatorAperture + Platform.LINE_SEPARATOR +
           "  Exposure time=" + this.exposureTime + Platform.LINE_SEPARATOR +
           "  Exposure=" + this.exposure + Platform.LINE_SEPARATOR +
           "  Generator power=" + this.generatorPower + Platform.LINE_SEPARATOR +
           "  Generator voltage=" + this.generatorVoltage + Platform.LINE_SEPARATOR +
           "  Generator voltage dual=" + this.generatorVoltageDual + Platform.LINE_SEPARATOR +
           "  Master control mask=" + this.masterControlMask + Platform.LINE_SEPARATOR +
           "  Processing masks=" + this.processingMasks[0] + "," + this.processingMasks[1] + "," + this.processingMasks[2] + ","
                    + this.processingMasks[3] + "," + this.processingMasks[4] + Platform.LINE_SEPARATOR +
           "  Number of virtual channels=" + this.numberOfVirtualChannels + Platform.LINE_SEPARATOR +
           "  Number of readings=" + this.numberOfReadings + Platform.LINE_SEPARATOR +
           "  Number of projections=" + this.numberOfProjections + Platform.LINE_SEPARATOR +
           "  Number of bytes=" + this.numberOfBytes + Platform.LINE_SEPARATOR +
           "  Reconstruction algorithm set=" + this.reconstructionAlgorithmSet[0] + "," + this.reconstructionAlgorithmSet[1] + "," + this.reconstructionAlgorithmSet[2] + Platform.LINE_SEPARATOR +
           "  Reconstruction algorithm index=" + this.reconstructionAlgorithmIndex + Platform.LINE_SEPARATOR +
           "  Regeneration software version=" + this.regenerationSoftwareVersion + Platform.LINE_SEPARATOR +
           "  Reading code=" + this.readingCode.toString() + Platform.LINE_SEPARATOR;
    } // end toString() method

  } // end class ShadowAcquisitionInfoPart2CT
