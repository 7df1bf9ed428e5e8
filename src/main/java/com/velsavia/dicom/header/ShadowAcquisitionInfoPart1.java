package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Shadow Acquisition Information Part 1.
 */
class ShadowAcquisitionInfoPart1
  {
  /** The net frequency. */
  int netFrequency;

  /** The measurement mode. */
  MeasurementMode measurementMode;

  /** The calculation mode. */
  CalculationMode calculationMode;

  /** The noise level. */
  int             noiseLevel;

  /** The number of data bytes. */
  int             numberOfDataBytes;

  /**
   * Constructor - reads the data from the stream object passed in.
   * @param file the binary data to read
   * @throws SiemensFormatException if any codes in the header are illegal
   * @throws IOException if an I/O error occurs
   */
  public ShadowAcquisitionInfoPart1(final RandomAccessFile file) throws SiemensFormatException, IOException
    {
    /* jump to correct point in file */
    file.seek(1920L);
    // Reading starts at absolute offset 1920, so the net frequency takes bytes 1920 to 1923. The
    // two mode objects then read from wherever the pointer stands. Part 2 starts at 2048, 128
    // bytes further on.
    this.netFrequency = file.readInt();
    this.measurementMode = new MeasurementMode(file);
    this.calculationMode = new CalculationMode(file);

    // Four bytes between the calculation mode and the noise level are passed over. Dropping this
    // read would shift both following ints.
    Input.ByteArray(file, 4);
    this.noiseLevel = file.readInt();

    this.numberOfDataBytes = file.readInt();
    } // end constructor


  /**
   * Get the fields as an InfoList.
   * @return the fields as an InfoList.
   */
  public InfoList toInfoList()
    {
    // The modes are stored by their toString form, and the counts are stored as ints.
    final InfoList il = new InfoList();
    il.putInfo("net_frequency", this.netFrequency);
    il.putInfo("measurement_mode", this.measurementMode.toString());
    il.putInfo("calculation_mode", this.calculationMode.toString());
    il.putInfo("noise_level", this.noiseLevel);
    il.putInfo("number_of_data_bytes", this.numberOfDataBytes);
    return il;
    } // end toInfoList() method

  /**
   * Return a String representation of this ShadowAcquisitionInfoPart1 object.
   * @return this ShadowAcquisitionInfoPart1.
   */
  @Override
  public String toString()
    {
    return "Shadow Acquisition Information Part1 (Group 0x19):" + Platform.LINE_SEPARATOR +
           "  Net frequency=" + this.netFrequency + Platform.LINE_SEPARATOR +
           "  Measurement mode=" + this.measurementMode.toString() + Platform.LINE_SEPARATOR +
           "  Calculation mode=" + this.calculationMode.toString() + Platform.LINE_SEPARATOR +
           "  Noise level=" + this.noiseLevel + Platform.LINE_SEPARATOR +
           "  Number of data bytes=" + this.numberOfDataBytes + Platform.LINE_SEPARATOR;
    } // end toString() method

  } // end class ShadowAcquisitionInfoPart1
