/*
 * Parses one series header block from a file opened for random access, starting at a byte position
 * the caller gives, and keeps each field for later display. The constructor seeks once and then
 * reads every field in strict sequence, so the order of its statements is the byte layout. Coded
 * shorts and ints are turned into text labels or patient-position constants, and codes that match
 * nothing become "<unknown>" or null. An extended flag adds two extra gaps of six and two bytes
 * and raises the offset field from 1020 to 1028, which getOffset reports. toInfoList and toString
 * only read the stored fields, so either may be called any number of times after construction.
 */
package com.velsavia.dicom.genesis;

import com.velsavia.dicom.PatientPosition;
import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/**
 * A class to represent the Series Header in the Genesis file header.
 */
class SeriesHeader
{
	/**
	 * The offset of the next field in the file.
	 */
	int offset = 1020;
	
	/**
	 * Byte counts handed to ByteStrings.readString for the fixed-width text fields; changing any
	 * of them shifts every field read after it, since the constructor reads strictly in sequence.
	 */
	public static final int DESCRIPTION_LENGTH = 30;
	public static final int NAME_LENGTH = 9;
	public static final int ANATOMY_LENGTH = 3;
	public static final int PROTOCOL_NAME_LENGTH = 25;

	/**
	 * Series suite ID.
	 */
	String suiteId;
	/**
	 * Series study number.
	 */
	int studyNumber;
	/**
	 * Series number.
	 */
	int seriesNumber;
	/**
	 * Allocation series date and time.
	 */
	Date allocationDateTime;
	/**
	 * Actual series date and time.
	 */
	Date actualDateTime;
	
	/**
	 * Series description.
	 */
	String description;
	/**
	 * Primary receiver suite plus host name.
	 */
	String primaryReceiver;
	/**
	 * Archive receiver suite plus host name.
	 */
	String archiveReceiver;
	/**
	 * Series type description.
	 */
	String seriesType;	
	/**
	 * Series type this series was prescribed from.
	 */
	short prescribedFrom;
	/**
	 * Most-like plane of the series.
	 */
	String mostLikePlane;
	
	/**
	 * Scan type.
	 */
	String scanType;
	/**
	 * Patient position.
	 */
	PatientPosition patientPosition = null;
	/**
	 * Anatomical reference.
	 */
	String anatomicalReference;
	/**
	 * Horizontal landmark position.
	 */
	float horizontalLandmark;	

	/**
     * Scan protocol name.
     */
	String protocolName;
	/**
     * Contrast used
     */
	short contrastUsed;
	/**
     * First scan R/A/S.
     */
	String firstScanRas;
	/**
     * First scan location.
     */
	float firstScanLocation;
	/**
     * Last scan R/A/S.
     */
	String lastScanRas;
	/**
     * Last scan slice location.
     */
	float lastScanLocation;
	/**
     * Last sequence type used.
     */
	String lastSequenceType;
	/**
     * Image sorting order code.
     */
	short sortingOrderCode;
	/**
     * Landmark counter.
     */
	int landmarkCounter;
	/**
     * Number of acquisitions.
     */
	short numberOfAcquisitions;
	/**
	 * Baseline scans start number.
	 */
	short baselineStartNumber;
	/**
	 * Baseline scans end number.
	 */
	short baselineEndNumber;
	/**
	 * Enhanced scans start number.
	 */
	short enhancedStartNumber;
	/**
	 * Enhanced scans end number.
	 */
	short enhancedEndNumber;
	/**
	 * Date/time this series was last changed.
	 */
	Date lastChangeDateTime;
	/**
     * Allocation key.
     */
	String allocationKey;
	/**
     * Genesis version that created this series.
     */
	String creatingGenesisVersion;
	/**
     * Current Genesis version.
     */
	String currentGenesisVersion;
	/**
     * Pixel data size as stored.
     */
	float pixelSizeStored;
	/**
     * Pixel data size compressed.
     */
	float pixelSizeCompressed;
	/**
     * Pixel data size uncompressed.
     */
	float pixelSizeUncompressed;

	/**
     * Echo 1 alpha.
     */
	float echo1Alpha;
	/**
     * Echo 1 beta.
     */
	float echo1Beta;
	/**
     * Echo 1 window.
     */
	int echo1Window;
	/**
     * Echo 1 level.
     */
	short echo1Level;
	/**
     * Echo 2 alpha.
     */
	float echo2Alpha;
	/**
     * Echo 2 beta.
     */
	float echo2Beta;
	/**
     * Echo 2 window.
     */
	int echo2Window;
	/**
     * Echo 2 level.
     */
	short echo2Level;
	
	/**
     * Echo 3 alpha.
     */
	float echo3Alpha;
	/**
     * Echo 3 beta.
     */
	float echo3Beta;
	/**
     * Echo 3 window.
     */
	int echo3Window;
	/**
     * Echo 3 level.
     */
	short echo3Level;
	/**
     * Echo 4 alpha.
     */
	float echo4Alpha;
	/**
     * Echo 4 beta.
     */
	float echo4Beta;
	/**
     * Echo 4 window.
     */
	int echo4Window;
	/**
     * Echo 4 level.
     */
	short echo4Level;
	
	/**
     * Echo 5 alpha.
     */
	float echo5Alpha;
	/**
     * Echo 5 beta.
     */
	float echo5Beta;
	/**
     * Echo 5 window.
     */
	int echo5Window;
	/**
     * Echo 5 level.
     */
	short echo5Level;
	/**
     * Echo 6 alpha.
     */
	float echo6Alpha;
	/**
     * Echo 6 beta.
     */
	float echo6Beta;
	/**
     * Echo 6 window.
     */
	int echo6Window;
	/**
     * Echo 6 level.
     */
	short echo6Level;
	
	/**
     * Echo 7 alpha.
     */
	float echo7Alpha;
	/**
     * Echo 7 beta.
     */
	float echo7Beta;
	/**
     * Echo 7 window.
     */
	int echo7Window;
	/**
     * Echo 7 level.
     */
	short echo7Level;
	/**
     * Echo 8 alpha.
     */
	float echo8Alpha;
	/**
     * Echo 8 beta.
     */
	float echo8Beta;
	/**
     * Echo 8 window.
     */
	int echo8Window;
	/**
     * Echo 8 level.
     */
	short echo8Level;

	/**
	 * Constructor.
	 * @param file the RandomAccessFile to read the header from.
	 * @param startOffset offset within the file where the header starts.
	 * @param extended true if the series header is an extended one.
	 */
	SeriesHeader(RandomAccessFile file, 
				 long startOffset,
				 boolean extended)
	throws IOException
	{
		// All later reads continue from here with no further seek, so each field's position is the
		// sum of the byte counts before it, and inserting, removing or reordering a read moves
		// every field after it. If each helper consumes exactly the count it is given, a plain
		// header spans 336 bytes from startOffset and an extended one 344.
		file.seek(startOffset);
		this.suiteId = ByteStrings.readString(file, 4);	
		// Four bytes after the four-byte suite ID are passed over and not kept, so the study
		// number starts eight bytes into the header.
		Input.ByteArray(file, 4);
		// RandomAccessFile.readShort reads two bytes, high byte first, and sign-extends, so stored
		// values from 0x8000 upward arrive negative and are adjusted just below.
		this.studyNumber = (int)file.readShort();
		// A negative study number is raised by 0x10000 to its unsigned value. A negative series
		// number or echo window is raised by 0x7FFF rather than kept negative; for example, -100
		// becomes 32667.
		if (this.studyNumber < 0) this.studyNumber += 0x10000; // shift negative values up by 0x10000
		this.seriesNumber = (int)file.readShort();
		if (this.seriesNumber < 0) this.seriesNumber += 0x7FFF; // shift negative values up by 0x7FFF
		// Both date/time fields are four-byte big-endian ints handed unchanged to
		// GenesisDateReader.toDate.
		this.allocationDateTime = GenesisDateReader.toDate(file.readInt());
		this.actualDateTime = GenesisDateReader.toDate(file.readInt());
		// The description and the two receiver names of NAME_LENGTH bytes each take 30 + 9 + 9 =
		// 48 bytes and end 68 bytes into the header.
		this.description = ByteStrings.readString(file, DESCRIPTION_LENGTH);		
		this.primaryReceiver = ByteStrings.readString(file, NAME_LENGTH);		
		this.archiveReceiver = ByteStrings.readString(file, NAME_LENGTH);		
		// Only series type codes 1 through 9 have labels; zero, negative or larger codes all give
		// "<unknown>", and the raw code is not kept anywhere.
		switch (file.readShort())
		{
			case 1:
				this.seriesType = "Prospective";
				break;
			case 2:
				this.seriesType = "Retrospective";
				break;
			case 3:
				this.seriesType = "Scout series";
				break;
			case 4:
				this.seriesType = "Reformatted";
				break;
			case 5:
				this.seriesType = "Screen save";
				break;
			case 6:
				this.seriesType = "Xenon";
				break;
			case 7:
				this.seriesType = "3D";
				break;
			case 8:
				this.seriesType = "Service";
				break;
			case 9:
				this.seriesType = "Projected";
				break;
			default:
				this.seriesType = "<unknown>";
		}
		// series this series thing was prescribed from
		this.prescribedFrom = file.readShort();
		
		// most like plane
		switch (file.readShort())
		{
			// Codes are matched exactly: 18, 20 and 24 equal 16 plus the Axial, Sagittal and
			// Coronal codes 2, 4 and 8, but any other sum, such as 17 or 48, falls through to
			// "<unknown>".
			case 1:
				this.mostLikePlane = "Scout";
				break;
			case 2:
				this.mostLikePlane = "Axial";
				break;
			case 4:
				this.mostLikePlane = "Sagittal";
				break;
			case 8:
				this.mostLikePlane = "Coronal";
				break;
			case 16:
				this.mostLikePlane = "Oblique";
				break;
			case 18:
				this.mostLikePlane = "Oblique Axial";
				break;
			case 20:
				this.mostLikePlane = "Oblique Sagittal";
				break;
			case 24:
				this.mostLikePlane = "Oblique Coronal";
				break;
			case 32:
				this.mostLikePlane = "ParAxial";
				break;
			case 64:
				this.mostLikePlane = "Reformated";
				break;
			case 128:
				this.mostLikePlane = "Projected";
				break;
			case 256:
				this.mostLikePlane = "Mixed";
				break;
			default:
				this.mostLikePlane = "<unknown>";
		}
		// scan type
		switch (file.readShort())
		{
			// Only scan type codes 1 to 3 are labelled; any other code becomes "<unknown>".
			case 1:
				this.scanType = "Scout";
				break;
			case 2:
				this.scanType = "Axial";
				break;
			case 3:
				this.scanType = "Screen save";
				break;
			default:
				this.scanType = "<unknown>";
		}
		
		// patient position
		int position = file.readInt();
		// Position and orientation are two four-byte ints, both read before matching, so the file
		// pointer is past both whichever branch below runs.
		int orientation = file.readInt();
		
		// The position code (1, 2, 4 or 8) picks the group and the orientation picks within it: 1
		// gives the HF... constant and 2 the FF... constant, so position 4 with orientation 2
		// gives FFDL. Any other position, or an orientation other than 1 or 2, leaves
		// patientPosition null, which toInfoList shows as "<unknown>" and toString as "null".
		switch (position)
		{
			case 1: // supine
				switch (orientation)
				{
					case 1:
						this.patientPosition = PatientPosition.HFS;
						break;
					case 2:
						this.patientPosition = PatientPosition.FFS;
						break;
					default:
						this.patientPosition = null;
				}
				break;
			case 2: // prone
				switch (orientation)
				{
					case 1:
						this.patientPosition = PatientPosition.HFP;
						break;
					case 2:
						this.patientPosition = PatientPosition.FFP;
						break;
					default:
						this.patientPosition = null;
				}
				break;
			case 4: // decubitus left
				switch (orientation)
				{
					case 1:
						this.patientPosition = PatientPosition.HFDL;
						break;
					case 2:
						this.patientPosition = PatientPosition.FFDL;
						break;
					default:
						this.patientPosition = null;
				}
				break;
			case 8: // decubitus right
				switch (orientation)
				{
					case 1:
						this.patientPosition = PatientPosition.HFDR;
						break;
					case 2:
						this.patientPosition = PatientPosition.FFDR;
						break;
					default:
						this.patientPosition = null;
				}
				break;
			default:
				this.patientPosition = null;
		}
		
		// The three-byte reference plus one passed-over byte take four bytes, which puts the
		// landmark float at byte 88 of the header.
		this.anatomicalReference = ByteStrings.readString(file, ANATOMY_LENGTH);	
		Input.ByteArray(file, 1);
		// readFloat takes four big-endian bytes as an IEEE 754 float; every float in this header
		// is read this way.
		this.horizontalLandmark = file.readFloat();
		// The 25 bytes of protocol name and one passed-over byte, 26 in all, bring the contrast
		// short to byte 118.
		this.protocolName = ByteStrings.readString(file, PROTOCOL_NAME_LENGTH);	
		Input.ByteArray(file, 1);
		this.contrastUsed = file.readShort();
		// Each R/A/S value is a single byte followed by one unused byte and then its four-byte
		// location float; the first and last scan use the same six-byte pattern.
		this.firstScanRas = ByteStrings.readString(file, 1);	
		Input.ByteArray(file, 1);
		this.firstScanLocation = file.readFloat();
		this.lastScanRas = ByteStrings.readString(file, 1);	
		Input.ByteArray(file, 1);
		this.lastScanLocation = file.readFloat();
		// last sequence type used
		switch (file.readShort())
		{
			// Sequence codes 0 through 25 are labelled, and here 0 is a valid code ("SE"), unlike
			// the other lookups; anything outside that range becomes "<unknown>".
			case 0:
				this.lastSequenceType = "SE";
				break;
			case 1:
				this.lastSequenceType = "IR";
				break;
			case 2:
				this.lastSequenceType = "RM";
				break;
			case 3:
				this.lastSequenceType = "RMGE";
				break;
			case 4:
				this.lastSequenceType = "GRE";
				break;
			case 5:
				this.lastSequenceType = "MPGR";
				break;
			case 6:
				this.lastSequenceType = "MPIR sequential";
				break;
			case 7:
				this.lastSequenceType = "MPIR interleaved";
				break;
			case 8:
				this.lastSequenceType = "3D GRE";
				break;
			case 9:
				this.lastSequenceType = "Cine GRE";
				break;
			case 10:
				this.lastSequenceType = "SPGR";
				break;
			case 11:
				this.lastSequenceType = "SSFP";
				break;
			case 12:
				this.lastSequenceType = "TOF";
				break;
			case 13:
				this.lastSequenceType = "PC";
				break;
			case 14:
				this.lastSequenceType = "Cine SPGR";
				break;
			case 15:
				this.lastSequenceType = "TOF GR";
				break;
			case 16:
				this.lastSequenceType = "TOF SPGR";
				break;
			case 17:
				this.lastSequenceType = "PC GR";
				break;
			case 18:
				this.lastSequenceType = "PC SPGR";
				break;
			case 19:
				this.lastSequenceType = "FSE";
				break;
			case 20:
				this.lastSequenceType = "FGR";
				break;
			case 21:
				this.lastSequenceType = "FMPGR";
				break;
			case 22:
				this.lastSequenceType = "FSPGR";
				break;
			case 23:
				this.lastSequenceType = "FMPSPGR";
				break;
			case 24:
				this.lastSequenceType = "SPECT";
				break;
			case 25:
				this.lastSequenceType = "Mixed";
				break;
			default:
				this.lastSequenceType = "<unknown>";
		}	
		
		// image sorting order code
		this.sortingOrderCode = file.readShort();
		
		// The landmark counter is a four-byte int; the five shorts after it are stored as read
		// with no adjustment, so a stored value above 32767 appears negative.
		this.landmarkCounter = file.readInt();
		this.numberOfAcquisitions = file.readShort();
		this.baselineStartNumber = file.readShort();
		this.baselineEndNumber = file.readShort();
		this.enhancedStartNumber = file.readShort();
		this.enhancedEndNumber = file.readShort();
		
		// The extended layout adds six bytes here, before the last-change date, and the offset
		// field records the growth, going from 1020 to 1026 at this point.
		if (extended)
		{
			Input.ByteArray(file, 6);
			this.offset += 6;
		}
		
		// This date comes after the extended gap, so it starts at byte 150 in a plain header and
		// at byte 156 in an extended one.
		this.lastChangeDateTime = GenesisDateReader.toDate(file.readInt());
		// A thirteen-byte allocation key and then five passed-over bytes, 18 in all.
		this.allocationKey = ByteStrings.readString(file, 13);	
		Input.ByteArray(file, 5);
		
		// The second extended gap of two bytes completes the eight-byte difference, so offset ends
		// as 1028 for an extended header and stays 1020 otherwise.
		if (extended)
		{
			Input.ByteArray(file, 2);
			this.offset += 2;
		}
		
		// Two two-byte version strings, then three four-byte pixel-size floats.
		this.creatingGenesisVersion = ByteStrings.readString(file, 2);	
		this.currentGenesisVersion = ByteStrings.readString(file, 2);	
		this.pixelSizeStored = file.readFloat();
		this.pixelSizeCompressed = file.readFloat();
		this.pixelSizeUncompressed = file.readFloat();
		// These 52 bytes are not stored; the first echo block starts right after them, 240 bytes
		// into a plain header.
		Input.ByteArray(file, 52);	
		
		// Eight echo blocks follow, each 12 bytes: alpha and beta floats, a window short widened
		// to int and adjusted like the series number, and a level short kept as read. All eight
		// share this layout, so their reads must stay in this order.
		this.echo1Alpha = file.readFloat();
		this.echo1Beta = file.readFloat();
		this.echo1Window = (int)file.readShort();
		if (this.echo1Window < 0) this.echo1Window += 0x7FFF; // shift negative values up by 0x7FFF
		this.echo1Level = file.readShort();
		
		this.echo2Alpha = file.readFloat();
		this.echo2Beta = file.readFloat();
		this.echo2Window = (int)file.readShort();
		if (this.echo2Window < 0) this.echo2Window += 0x7FFF; // shift negative values up by 0x7FFF
		this.echo2Level = file.readShort();
		
		this.echo3Alpha = file.readFloat();
		this.echo3Beta = file.readFloat();
		this.echo3Window = (int)file.readShort();
		if (this.echo3Window < 0) this.echo3Window += 0x7FFF; // shift negative values up by 0x7FFF
		this.echo3Level = file.readShort();
		
		this.echo4Alpha = file.readFloat();
		this.echo4Beta = file.readFloat();
		this.echo4Window = (int)file.readShort();
		if (this.echo4Window < 0) this.echo4Window += 0x7FFF; // shift negative values up by 0x7FFF
		this.echo4Level = file.readShort();
		
		this.echo5Alpha = file.readFloat();
		this.echo5Beta = file.readFloat();
		this.echo5Window = (int)file.readShort();
		if (this.echo5Window < 0) this.echo5Window += 0x7FFF; // shift negative values up by 0x7FFF
		this.echo5Level = file.readShort();
		
		this.echo6Alpha = file.readFloat();
		this.echo6Beta = file.readFloat();
		this.echo6Window = (int)file.readShort();
		if (this.echo6Window < 0) this.echo6Window += 0x7FFF; // shift negative values up by 0x7FFF
		this.echo6Level = file.readShort();
		
		this.echo7Alpha = file.readFloat();
		this.echo7Beta = file.readFloat();
		this.echo7Window = (int)file.readShort();
		if (this.echo7Window < 0) this.echo7Window += 0x7FFF; // shift negative values up by 0x7FFF
		this.echo7Level = file.readShort();
		
		this.echo8Alpha = file.readFloat();
		this.echo8Beta = file.readFloat();
		this.echo8Window = (int)file.readShort();
		if (this.echo8Window < 0) this.echo8Window += 0x7FFF; // shift negative values up by 0x7FFF
		// This level short ends the header; nothing after it is read, and the file pointer is left
		// just past it.
		this.echo8Level = file.readShort();
	} // Constructor	
	
	/**
	 * Offset in the file of the next field in the header.
	 * @return the offset in the file of the next field in the header.
	 */
	public int getOffset()
	{
		// Not tied to startOffset or to how many bytes were read: the value is 1020 for a plain
		// header and 1028 for an extended one, and only the constructor changes it.
		return this.offset;
	}
	
	/**
	 * Returns the Series header as an information list.
	 */
	public InfoList toInfoList()
	{
		// Builds a new list on each call from the stored fields, in the order they were read; keys
		// are fixed strings, so callers looking up a value must use them exactly.
		InfoList list = new InfoList();
		list.putInfo("series_suite_ID", this.suiteId); 
		list.putInfo("series_study_number", this.studyNumber); 
		list.putInfo("series_number", this.seriesNumber); 
		list.putInfo("allocation_series_date_time", this.allocationDateTime); 
		list.putInfo("actual_series_date_time", this.actualDateTime); 
		list.putInfo("series_description", this.description); 
		list.putInfo("primary_receiver_suite_plus_host", this.primaryReceiver); 
		list.putInfo("archive_receiver_suite_plus_host", this.archiveReceiver); 
		list.putInfo("series_type_description", this.seriesType); 
		list.putInfo("series_this_series_was_prescribed_from", this.prescribedFrom); 
		list.putInfo("most-like_plane_of_series", this.mostLikePlane); 
		list.putInfo("scan_type", this.scanType); 
		// This is the only field given a substitute: a null position becomes "<unknown>", while
		// all other fields are passed on as they are.
		list.putInfo("patient_position", this.patientPosition != null ? this.patientPosition.toString() : "<unknown>"); 
		list.putInfo("anatomical_reference", this.anatomicalReference); 
		list.putInfo("horizontal_landmark position", this.horizontalLandmark); 
		list.putInfo("scan_protocol_name", this.protocolName); 
		list.putInfo("contrast_used", this.contrastUsed); 
		list.putInfo("first_scan_RAS", this.firstScanRas); 
		list.putInfo("first_scan_location", this.firstScanLocation); 
		list.putInfo("last_scan_RAS", this.lastScanRas); 
		list.putInfo("last_scan_location", this.lastScanLocation); 
		list.putInfo("last_sequence_type_used", this.lastSequenceType); 
		list.putInfo("image_sorting_order_code", this.sortingOrderCode); 
		list.putInfo("landmark_counter", this.landmarkCounter); 
		list.putInfo("number_of_acquisitions", this.numberOfAcquisitions); 
		list.putInfo("baseline_scans_starting_number", this.baselineStartNumber); 
		list.putInfo("baseline_scans_end_number", this.baselineEndNumber); 
		list.putInfo("enhanced_scan_starting_number", this.enhancedStartNumber); 
		list.putInfo("enhanced_scan_end_number", this.enhancedEndNumber); 
		list.putInfo("series_last_change_date_time", this.lastChangeDateTime); 
		list.putInfo("series_allocation_key", this.allocationKey); 
		list.putInfo("series_creating_genesis_version", this.creatingGenesisVersion); 
		list.putInfo("series_current_genesis_version", this.currentGenesisVersion); 
		list.putInfo("pixel_data_size_as_stored", this.pixelSizeStored); 
		list.putInfo("pixel_data_size_compressed", this.pixelSizeCompressed); 
		list.putInfo("pixel_data_size_uncompressed", this.pixelSizeUncompressed); 
		// Window values were already adjusted in the constructor, so the list holds the shifted
		// ints and not the raw shorts.
		list.putInfo("echo_1_alpha", this.echo1Alpha); 
		list.putInfo("echo_1_beta", this.echo1Beta); 
		list.putInfo("echo_1_window", this.echo1Window); 
		list.putInfo("echo_1_level", this.echo1Level); 
		list.putInfo("echo_2_alpha", this.echo2Alpha); 
		list.putInfo("echo_2_beta", this.echo2Beta); 
		list.putInfo("echo_2_window", this.echo2Window); 
		list.putInfo("echo_2_level", this.echo2Level); 
		list.putInfo("echo_3_alpha", this.echo3Alpha); 
		list.putInfo("echo_3_beta", this.echo3Beta); 
		list.putInfo("echo_3_window", this.echo3Window); 
		list.putInfo("echo_3_level", this.echo3Level); 
		list.putInfo("echo_4_alpha", this.echo4Alpha); 
		list.putInfo("echo_4_beta", this.echo4Beta); 
		list.putInfo("echo_4_window", this.echo4Window); 
		list.putInfo("echo_4_level", this.echo4Level); 
		list.putInfo("echo_5_alpha", this.echo5Alpha); 
		list.putInfo("echo_5_beta", this.echo5Beta); 
		list.putInfo("echo_5_window", this.echo5Window); 
		list.putInfo("echo_5_level", this.echo5Level); 
		list.putInfo("echo_6_alpha", this.echo6Alpha); 
		list.putInfo("echo_6_beta", this.echo6Beta); 
		list.putInfo("echo_6_window", this.echo6Window); 
		list.putInfo("echo_6_level", this.echo6Level); 
		list.putInfo("echo_7_alpha", this.echo7Alpha); 
		list.putInfo("echo_7_beta", this.echo7Beta); 
		list.putInfo("echo_7_window", this.echo7Window); 
		list.putInfo("echo_7_level", this.echo7Level); 
		list.putInfo("echo_8_alpha", this.echo8Alpha); 
		list.putInfo("echo_8_beta", this.echo8Beta); 
		list.putInfo("echo_8_window", this.echo8Window); 
		list.putInfo("echo_8_level", this.echo8Level); 
		
		return list;
	} // toInfoList
	 
	/**
	 * Returns a String representation of this header.
	 * @return a String representation of the header.
	 */
	@Override
	public String toString()
	{
		// Built as two concatenations joined at the end; each line is indented two spaces and
		// ended with Platform.LINE_SEPARATOR. A null patientPosition prints as "null" here, unlike
		// toInfoList, which substitutes "<unknown>".
		String firstPart = 
			"Series Header:" + Platform.LINE_SEPARATOR +
			"  Series suite ID=" + this.suiteId + Platform.LINE_SEPARATOR +
			"  Series study number=" + this.studyNumber + Platform.LINE_SEPARATOR +
			"  Series number=" + this.seriesNumber + Platform.LINE_SEPARATOR +
			"  Allocation series date/time=" + this.allocationDateTime + Platform.LINE_SEPARATOR +
			"  Actual series date/time=" + this.actualDateTime + Platform.LINE_SEPARATOR +
			"  Series description=" + this.description + Platform.LINE_SEPARATOR +
			"  Primary receiver suite plus host=" + this.primaryReceiver + Platform.LINE_SEPARATOR +
			"  Archive receiver suite plus host=" + this.archiveReceiver + Platform.LINE_SEPARATOR +
			"  Series type description=" + this.seriesType + Platform.LINE_SEPARATOR +
			"  Series type this series was prescribed from=" + this.prescribedFrom + Platform.LINE_SEPARATOR +
			"  Most-like plane of the series=" + this.mostLikePlane + Platform.LINE_SEPARATOR +
			"  Scan type=" + this.scanType + Platform.LINE_SEPARATOR +
			"  Patient position=" + this.patientPosition + Platform.LINE_SEPARATOR +
			"  Anatomical reference=" + this.anatomicalReference + Platform.LINE_SEPARATOR +
			"  Horizontal landmark position=" + this.horizontalLandmark + Platform.LINE_SEPARATOR +
			"  Scan protocol name=" + this.protocolName + Platform.LINE_SEPARATOR +
			"  Contrast used?=" + this.contrastUsed + Platform.LINE_SEPARATOR +
			"  First scan R/A/S=" + this.firstScanRas + Platform.LINE_SEPARATOR +
			"  First scan location=" + this.firstScanLocation + Platform.LINE_SEPARATOR +
			"  Last scan R/A/S =" + this.lastScanRas + Platform.LINE_SEPARATOR +
			"  Last scan location  =" + this.lastScanLocation + Platform.LINE_SEPARATOR +
			"  Last sequence type used=" + this.lastSequenceType + Platform.LINE_SEPARATOR +
			"  Image sorting order code=" + this.sortingOrderCode + Platform.LINE_SEPARATOR +
			"  Landmark counter=" + this.landmarkCounter + Platform.LINE_SEPARATOR +
			"  Number of Acquisitions=" + this.numberOfAcquisitions + Platform.LINE_SEPARATOR +
			"  Baseline scans starting number=" + this.baselineStartNumber + Platform.LINE_SEPARATOR +
			"  Baseline scans end number=" + this.baselineEndNumber + Platform.LINE_SEPARATOR +
			"  Enhanced scan starting number=" + this.enhancedStartNumber + Platform.LINE_SEPARATOR +
			"  Enhanced scan end number=" + this.enhancedEndNumber + Platform.LINE_SEPARATOR +
			"  Date / time this series was last changed=" + this.lastChangeDateTime + Platform.LINE_SEPARATOR +
			"  Series allocation key=" + this.allocationKey + Platform.LINE_SEPARATOR +
			"  Genesis version that created this series=" + this.creatingGenesisVersion + Platform.LINE_SEPARATOR +
			"  Current Genesis version=" + this.currentGenesisVersion + Platform.LINE_SEPARATOR +
			"  Pixel data size as stored=" + this.pixelSizeStored + Platform.LINE_SEPARATOR +
			"  Pixel data size compressed=" + this.pixelSizeCompressed + Platform.LINE_SEPARATOR +
			"  Pixel data size uncompressed=" + this.pixelSizeUncompressed + Platform.LINE_SEPARATOR +
			"  Echo 1 alpha=" + this.echo1Alpha + Platform.LINE_SEPARATOR +
			"  Echo 1 beta=" + this.echo1Beta + Platform.LINE_SEPARATOR +
			"  Echo 1 window=" + this.echo1Window + Platform.LINE_SEPARATOR +
			"  Echo 1 level=" + this.echo1Level + Platform.LINE_SEPARATOR +
			"  Echo 2 alpha=" + this.echo2Alpha + Platform.LINE_SEPARATOR +
			"  Echo 2 beta=" + this.echo2Beta + Platform.LINE_SEPARATOR +
			"  Echo 2 window=" + this.echo2Window + Platform.LINE_SEPARATOR +
			"  Echo 2 level=" + this.echo2Level + Platform.LINE_SEPARATOR +
			"  Echo 3 alpha=" + this.echo3Alpha + Platform.LINE_SEPARATOR +
			"  Echo 3 beta=" + this.echo3Beta + Platform.LINE_SEPARATOR +
			"  Echo 3 window=" + this.echo3Window + Platform.LINE_SEPARATOR +
			"  Echo 3 level=" + this.echo3Level + Platform.LINE_SEPARATOR +
			"  Echo 4 alpha=" + this.echo4Alpha + Platform.LINE_SEPARATOR +
			"  Echo 4 beta=" + this.echo4Beta + Platform.LINE_SEPARATOR +
			"  Echo 4 window=" + this.echo4Window + Platform.LINE_SEPARATOR +
			"  Echo 4 level=" + this.echo4Level + Platform.LINE_SEPARATOR +
			"  Echo 5 alpha=" + this.echo5Alpha + Platform.LINE_SEPARATOR +
			"  Echo 5 beta=" + this.echo5Beta + Platform.LINE_SEPARATOR +
			"  Echo 5 window=" + this.echo5Window + Platform.LINE_SEPARATOR +
			"  Echo 5 level=" + this.echo5Level + Platform.LINE_SEPARATOR +
			"  Echo 6 alpha=" + this.echo6Alpha + Platform.LINE_SEPARATOR +
			"  Echo 6 beta=" + this.echo6Beta + Platform.LINE_SEPARATOR +
			"  Echo 6 window=" + this.echo6Window + Platform.LINE_SEPARATOR +
			"  Echo 6 level=" + this.echo6Level + Platform.LINE_SEPARATOR +
			"  Echo 7 alpha=" + this.echo7Alpha + Platform.LINE_SEPARATOR +
			"  Echo 7 beta=" + this.echo7Beta + Platform.LINE_SEPARATOR +
			"  Echo 7 window=" + this.echo7Window + Platform.LINE_SEPARATOR +
			"  Echo 7 level=" + this.echo7Level + Platform.LINE_SEPARATOR +
			"  Echo 8 alpha=" + this.echo8Alpha + Platform.LINE_SEPARATOR +
			"  Echo 8 beta=" + this.echo8Beta;
		// Starts with a separator because the first part ends on the Echo 8 beta value without
		// one.
		String secondPart = 
			Platform.LINE_SEPARATOR +
			"  Echo 8 window=" + this.echo8Window + Platform.LINE_SEPARATOR +
			"  Echo 8 level=" + this.echo8Level + Platform.LINE_SEPARATOR;
		// The result always ends with a line separator after the Echo 8 level line.
		return firstPart + secondPart;	
	} // toString()
   
} // class SeriesHeader
