package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Relationship information.
 */
class RelationshipInfo
  {
  /** The study number. */
  int     studyNumber;

  /** The acquisition number. */
  int     acquisitionNumber;

  /** The image number. */
  int     imageNumber;

  /** The location. */
  int     location;

  /** The laterality. */
  Laterality laterality;

  /** The image geometry type. */
  ImageGeometryType imageGeometryType;

  /** The number of acquisitions in series. */
  int     acquisitionsInSeries;

  /** The reference information. */
  ReferenceInfo reference;

  /**
   * Constructor - reads the data from the stream object passed in.
   * @param file the binary data to read
   * @throws SiemensFormatException if any codes in the header are illegal
   * @throws IOException if an I/O error occurs
   */
  public RelationshipInfo(final RandomAccessFile file) throws SiemensFormatException, IOException
    {
    /* jump to correct point in file */
    file.seek(3200L);

    // Fields are read strictly in file order from absolute offset 3200. Each readInt takes 4
    // big-endian bytes, so moving or dropping a read shifts every later field. A file that ends
    // early throws EOFException, which is an IOException.
    this.studyNumber = file.readInt();
    Input.ByteArray(file, 4);
    this.acquisitionNumber = file.readInt();
    this.imageNumber = file.readInt();
    // skip unused fields
    file.readInt();
    file.readInt();
    file.readInt();
    file.readDouble();
    file.readDouble();
    file.readDouble();
    file.readDouble();
    file.readDouble();
    file.readDouble();
    // The three ints and six doubles read and discarded above span 12 + 48 = 60 bytes. The
    // location therefore starts 60 bytes after the end of the image number.
    this.location = file.readInt();
    Input.ByteArray(file, 4);
    this.laterality = Laterality.read(file);
    this.imageGeometryType = ImageGeometryType.read(file);
    this.acquisitionsInSeries = file.readInt();
    // ReferenceInfo is given the file with the pointer just past the acquisitions count, so every
    // read above decides where it starts.
    this.reference = new ReferenceInfo(file);
    } // end constructor


  /**
   * Get the fields as an InfoList.
   * @return the fields as an InfoList.
   */
  public InfoList toInfoList()
    {
    // The reference is stored as its toString form, not as a nested list.
    final InfoList il = new InfoList();
    il.putInfo("study", this.studyNumber);
    il.putInfo("acquisition", this.acquisitionNumber);
    il.putInfo("image", this.imageNumber);
    il.putInfo("location", this.location);
    il.putInfo("laterality", this.laterality.toString());
    il.putInfo("image_geometry_type", this.imageGeometryType.toString());
    il.putInfo("acquisitions_in_series", this.acquisitionsInSeries);
    il.putInfo("reference", this.reference.toString());
    return il;
    } // end toInfoList() method

  /**
   * Return a String representation of this RelationshipInfo object.
   * @return this RelationshipInfo.
   */
  @Override
  public String toString()
    {
    return "Relationship Information (Group 0x20):" + Platform.LINE_SEPARATOR +
           "  Study=" + this.studyNumber + Platform.LINE_SEPARATOR +
           "  Acquisition=" + this.acquisitionNumber + Platform.LINE_SEPARATOR +
           "  Image=" + this.imageNumber + Platform.LINE_SEPARATOR +
           "  Location=" + this.location + Platform.LINE_SEPARATOR +
           "  Laterality=" + this.laterality + Platform.LINE_SEPARATOR +
           "  Image geometry type=" + this.imageGeometryType + Platform.LINE_SEPARATOR +
           "  Acquisitions in series=" + this.acquisitionsInSeries + Platform.LINE_SEPARATOR +
           "  Reference=" + this.reference.toString() + Platform.LINE_SEPARATOR;
    } // end toString() method

  } // end class RelationshipInfo
