package com.velsavia.dicom;
import com.velsavia.io.ByteSwap;
import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.platform.ExitStatus;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.TreeSet;

/**
 * <p>Module to represent a DICOM tag.  In the DICOM standard, a tag has a group 16-bit number and
 * an element 16-bit number.  The tag is unique to the data element to which it refers.</p>
 *
 */
public class DicomTag
   implements Comparable
{
	/**
	 * The size is two bytes of group followed by two bytes of element, so 2 + 2 = 4.
	 */
	static final int TAG_SIZE = 4; // bytes per tag: fixed by the DICOM standard

	/**
	 * Tags in group 0 are built on this constant. The file meta tags in group 0x0002 further down
	 * pass their group as a literal.
	 */
	static final short GROUP_ZERO = 0x0000; // the command group number

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// System tags
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	private final short group;
	/**
	 * Stored as a signed short, so any group or element of 0x8000 and above reads back negative.
	 * Masking with 0xFFFF recovers the DICOM number: (short)0x9007 & 0xFFFF gives 36871 again,
	 * while plain widening gives -28665. Ordering or hex formatting done on the raw short sees
	 * that sign, so compared as signed, element 0x9007 falls before 0x0000 of the same group.
	 */
	private final short element;
	/**
	 * Unlike group and element, this field is not final, so it is the only per-instance state that
	 * can change after construction. An ordering used by the pool has to stay fixed while a tag is
	 * stored, so it cannot rest on a value that may change later.
	 */
	private String cachedString;

	// the pool is used to ensure DicomTags are not duplicated
	private static final TreeSet<DicomTag>pool = new TreeSet<>();

	/**
	 * Static initializers run in textual order, so the pool declared above already exists when
	 * each constant here is built. Moving the pool below these constants would leave it null
	 * during their construction, and any use of it then would throw a NullPointerException. The
	 * pool is a TreeSet, so it judges two tags the same when compareTo returns 0, not by equals or
	 * hashCode.
	 */
	public static final DicomTag TAG_0000_0000 = new DicomTag(GROUP_ZERO, (short)0x0000); // Command Group Length
	public static final DicomTag TAG_0000_0001 = new DicomTag(GROUP_ZERO, (short)0x0001); // Command Length to End
	public static final DicomTag TAG_0000_0002 = new DicomTag(GROUP_ZERO, (short)0x0002);        // Command Affected SOP Class UID
	public static final DicomTag TAG_0000_0003 = new DicomTag(GROUP_ZERO, (short)0x0003);        // Command Requested SOP Class UID
	public static final DicomTag TAG_0000_0010 = new DicomTag(GROUP_ZERO, (short)0x0010);       // Command Recognition Code
	public static final DicomTag TAG_0000_0100 = new DicomTag(GROUP_ZERO, (short)0x0100);      // Command Field
	public static final DicomTag TAG_0000_0110 = new DicomTag(GROUP_ZERO, (short)0x0110);      // Message ID
	public static final DicomTag TAG_0000_0120 = new DicomTag(GROUP_ZERO, (short)0x0120);      // Message ID being Responded to
	public static final DicomTag TAG_0000_0200 = new DicomTag(GROUP_ZERO, (short)0x0200);      // Initiator
	public static final DicomTag TAG_0000_0300 = new DicomTag(GROUP_ZERO, (short)0x0300);      // Receiver
	public static final DicomTag TAG_0000_0400 = new DicomTag(GROUP_ZERO, (short)0x0400);     // Find Location
	public static final DicomTag TAG_0000_0600 = new DicomTag(GROUP_ZERO, (short)0x0600);     // Move Destination
	public static final DicomTag TAG_0000_0700 = new DicomTag(GROUP_ZERO, (short)0x0700);     // Priority
	public static final DicomTag TAG_0000_0800 = new DicomTag(GROUP_ZERO, (short)0x0800);     // Data Set Type
	public static final DicomTag TAG_0000_0850 = new DicomTag(GROUP_ZERO, (short)0x0850);     // Num Matches
	public static final DicomTag TAG_0000_0860 = new DicomTag(GROUP_ZERO, (short)0x0860);     // Response Sequence Number
	public static final DicomTag TAG_0000_0900 = new DicomTag(GROUP_ZERO, (short)0x0900);     // Status
	public static final DicomTag TAG_0000_0901 = new DicomTag(GROUP_ZERO, (short)0x0901);     // Offending Element
	public static final DicomTag TAG_0000_0902 = new DicomTag(GROUP_ZERO, (short)0x0902);     // Error Comment
	public static final DicomTag TAG_0000_0903 = new DicomTag(GROUP_ZERO, (short)0x0903);     // Error ID
	public static final DicomTag TAG_0000_1000 = new DicomTag(GROUP_ZERO, (short)0x1000);     // Affected SOP Instance UID
	public static final DicomTag TAG_0000_1001 = new DicomTag(GROUP_ZERO, (short)0x1001);     // Requested SOP Instance UID
	public static final DicomTag TAG_0000_1002 = new DicomTag(GROUP_ZERO, (short)0x1002);     // Event Type/Action Type ID
	public static final DicomTag TAG_0000_1005 = new DicomTag(GROUP_ZERO, (short)0x1005);
	public static final DicomTag TAG_0000_1008 = new DicomTag(GROUP_ZERO, (short)0x1008);     // Action Type ID
	public static final DicomTag TAG_0000_1020 = new DicomTag(GROUP_ZERO, (short)0x1020);     // Number of Remaining Sub-operations
	public static final DicomTag TAG_0000_1021 = new DicomTag(GROUP_ZERO, (short)0x1021);     // Num Completed Suboperations
	public static final DicomTag TAG_0000_1022 = new DicomTag(GROUP_ZERO, (short)0x1022);     // Number of Failed Suboperations
	public static final DicomTag TAG_0000_1023 = new DicomTag(GROUP_ZERO, (short)0x1023);     // Number of Warning Suboperations
	public static final DicomTag TAG_0000_1030 = new DicomTag(GROUP_ZERO, (short)0x1030);     // Move Originator Application Title
	public static final DicomTag TAG_0000_1031 = new DicomTag(GROUP_ZERO, (short)0x1031);     // Move Originator Message ID
	public static final DicomTag TAG_0000_4000 = new DicomTag(GROUP_ZERO, (short)0x4000);
	public static final DicomTag TAG_0000_4010 = new DicomTag(GROUP_ZERO, (short)0x4010);
	public static final DicomTag TAG_0000_5010 = new DicomTag(GROUP_ZERO, (short)0x5010);
	public static final DicomTag TAG_0000_5020 = new DicomTag(GROUP_ZERO, (short)0x5020);
	public static final DicomTag TAG_0000_5110 = new DicomTag(GROUP_ZERO, (short)0x5110);
	public static final DicomTag TAG_0000_5120 = new DicomTag(GROUP_ZERO, (short)0x5120);
	public static final DicomTag TAG_0000_5130 = new DicomTag(GROUP_ZERO, (short)0x5130);
	public static final DicomTag TAG_0000_5140 = new DicomTag(GROUP_ZERO, (short)0x5140);
	public static final DicomTag TAG_0000_5150 = new DicomTag(GROUP_ZERO, (short)0x5150);
	public static final DicomTag TAG_0000_5160 = new DicomTag(GROUP_ZERO, (short)0x5160);
	public static final DicomTag TAG_0000_5170 = new DicomTag(GROUP_ZERO, (short)0x5170);
	public static final DicomTag TAG_0000_5180 = new DicomTag(GROUP_ZERO, (short)0x5180);
	public static final DicomTag TAG_0000_5190 = new DicomTag(GROUP_ZERO, (short)0x5190);
	public static final DicomTag TAG_0000_51A0 = new DicomTag(GROUP_ZERO, (short)0x51A0);

	public static final DicomTag TAG_0000_51B0 = new DicomTag(GROUP_ZERO, (short)0x51B0);
	public static final DicomTag TAG_0002_0000 = new DicomTag((short)0x0002, (short)0x0000); // File Meta Group Length
	public static final DicomTag TAG_0002_0001 = new DicomTag((short)0x0002, (short)0x0001); // File Meta Information Version
	public static final DicomTag TAG_0002_0002 = new DicomTag((short)0x0002, (short)0x0002); // Media Stored SOP Class UID
	public static final DicomTag TAG_0002_0003 = new DicomTag((short)0x0002, (short)0x0003); // Media Stored SOP Instance UID
	public static final DicomTag TAG_0002_0010 = new DicomTag((short)0x0002, (short)0x0010); // Transfer Syntax UID
	public static final DicomTag TAG_0002_0012 = new DicomTag((short)0x0002, (short)0x0012); // Implementation Class UID
	public static final DicomTag TAG_0002_0013 = new DicomTag((short)0x0002, (short)0x0013); // Implementation Version Name
	public static final DicomTag TAG_0002_0016 = new DicomTag((short)0x0002, (short)0x0016); // Source Application Entity Title
	public static final DicomTag TAG_0002_0100 = new DicomTag((short)0x0002, (short)0x0100); // Private Information Creator Uid
	public static final DicomTag TAG_0002_0102 = new DicomTag((short)0x0002, (short)0x0102); // Private Information


	//////////////////////////////////////////////////////////////////////
	// standard DICOM object tags
	//////////////////////////////////////////////////////////////////////

	// DICOM tags in group 0004
	public static final DicomTag TAG_0004_1130 = new DicomTag((short)0x0004, (short)0x1130);   // File set ID
	public static final DicomTag TAG_0004_1141 = new DicomTag((short)0x0004, (short)0x1141);
	public static final DicomTag TAG_0004_1142 = new DicomTag((short)0x0004, (short)0x1142);
	public static final DicomTag TAG_0004_1200 = new DicomTag((short)0x0004, (short)0x1200);
	public static final DicomTag TAG_0004_1202 = new DicomTag((short)0x0004, (short)0x1202);
	public static final DicomTag TAG_0004_1212 = new DicomTag((short)0x0004, (short)0x1212);
	public static final DicomTag TAG_0004_1220 = new DicomTag((short)0x0004, (short)0x1220); // Directory record sequence

	public static final DicomTag TAG_0004_1400 = new DicomTag((short)0x0004, (short)0x1400);

	public static final DicomTag TAG_0004_1410 = new DicomTag((short)0x0004, (short)0x1410);
	public static final DicomTag TAG_0004_1420 = new DicomTag((short)0x0004, (short)0x1420);
	public static final DicomTag TAG_0004_1430 = new DicomTag((short)0x0004, (short)0x1430);
	public static final DicomTag TAG_0004_1432 = new DicomTag((short)0x0004, (short)0x1432);
	public static final DicomTag TAG_0004_1500 = new DicomTag((short)0x0004, (short)0x1500);
	public static final DicomTag TAG_0004_1504 = new DicomTag((short)0x0004, (short)0x1504);
	public static final DicomTag TAG_0004_1510 = new DicomTag((short)0x0004, (short)0x1510);
	public static final DicomTag TAG_0004_1511 = new DicomTag((short)0x0004, (short)0x1511);
	public static final DicomTag TAG_0004_1512 = new DicomTag((short)0x0004, (short)0x1512);
	public static final DicomTag TAG_0004_151A = new DicomTag((short)0x0004, (short)0x151A);
	public static final DicomTag TAG_0004_1600 = new DicomTag((short)0x0004, (short)0x1600);


	// DICOM tags in group 0008
	public static final DicomTag TAG_0008_0001 = new DicomTag((short)0x0008, (short)0x0001);     // LengthToEnd
	public static final DicomTag TAG_0008_0005 = new DicomTag((short)0x0008, (short)0x0005);     // Specific Character Set
	public static final DicomTag TAG_0008_0008 = new DicomTag((short)0x0008, (short)0x0008);     // Image Type
	public static final DicomTag TAG_0008_0010 = new DicomTag((short)0x0008, (short)0x0010);    // Recognition Code
	public static final DicomTag TAG_0008_0012 = new DicomTag((short)0x0008, (short)0x0012);    // Instance Creation Date
	public static final DicomTag TAG_0008_0013 = new DicomTag((short)0x0008, (short)0x0013);    // Instance Creation Time
	public static final DicomTag TAG_0008_0014 = new DicomTag((short)0x0008, (short)0x0014);    // Instance Creator UID
	public static final DicomTag TAG_0008_0016 = new DicomTag((short)0x0008, (short)0x0016);    // SOP Class UID
	public static final DicomTag TAG_0008_0018 = new DicomTag((short)0x0008, (short)0x0018);    // SOP Instance UID
	public static final DicomTag TAG_0008_001A = new DicomTag((short)0x0008, (short)0x001A);    // Related General SOP Class UID
	public static final DicomTag TAG_0008_001B = new DicomTag((short)0x0008, (short)0x001B);    // Original Specialized SOP Class UID
	public static final DicomTag TAG_0008_0020 = new DicomTag((short)0x0008, (short)0x0020);    // Study Date
	public static final DicomTag TAG_0008_0021 = new DicomTag((short)0x0008, (short)0x0021);    // Series Date
	public static final DicomTag TAG_0008_0022 = new DicomTag((short)0x0008, (short)0x0022);    // Acquisition Date
	public static final DicomTag TAG_0008_0023 = new DicomTag((short)0x0008, (short)0x0023);    // Image Date
	public static final DicomTag TAG_0008_0024 = new DicomTag((short)0x0008, (short)0x0024);    // Overlay Date
	public static final DicomTag TAG_0008_0025 = new DicomTag((short)0x0008, (short)0x0025);    // Curve Date
	public static final DicomTag TAG_0008_002A = new DicomTag((short)0x0008, (short)0x002A);    // Acq Datetime
	public static final DicomTag TAG_0008_0030 = new DicomTag((short)0x0008, (short)0x0030);    // Study Time
	public static final DicomTag TAG_0008_0031 = new DicomTag((short)0x0008, (short)0x0031);    // Series Time
	public static final DicomTag TAG_0008_0032 = new DicomTag((short)0x0008, (short)0x0032);    // Acquisition Time
	public static final DicomTag TAG_0008_0033 = new DicomTag((short)0x0008, (short)0x0033);    // Image Time
	public static final DicomTag TAG_0008_0034 = new DicomTag((short)0x0008, (short)0x0034);    // Overlay Time
	public static final DicomTag TAG_0008_0035 = new DicomTag((short)0x0008, (short)0x0035);    // Curve Time
	public static final DicomTag TAG_0008_0040 = new DicomTag((short)0x0008, (short)0x0040);    // Data Set Type
	public static final DicomTag TAG_0008_0041 = new DicomTag((short)0x0008, (short)0x0041);    // Data Set Subtype
	public static final DicomTag TAG_0008_0042 = new DicomTag((short)0x0008, (short)0x0042);    // Nuclear Medicine Series Type
	public static final DicomTag TAG_0008_0050 = new DicomTag((short)0x0008, (short)0x0050);    // Accession Number
	public static final DicomTag TAG_0008_0052 = new DicomTag((short)0x0008, (short)0x0052);    // Query/Retrieve Level
	public static final DicomTag TAG_0008_0054 = new DicomTag((short)0x0008, (short)0x0054);    // Retrieve AE Title
	public static final DicomTag TAG_0008_0056 = new DicomTag((short)0x0008, (short)0x0056);    // Instance Availability
	public static final DicomTag TAG_0008_0058 = new DicomTag((short)0x0008, (short)0x0058);    // Failed SOP Instance UID List
	public static final DicomTag TAG_0008_0060 = new DicomTag((short)0x0008, (short)0x0060);    // Modality
	public static final DicomTag TAG_0008_0061 = new DicomTag((short)0x0008, (short)0x0061);    // Modalities
	public static final DicomTag TAG_0008_0062 = new DicomTag((short)0x0008, (short)0x0062);
	public static final DicomTag TAG_0008_0064 = new DicomTag((short)0x0008, (short)0x0064);   // Conversion Type
	public static final DicomTag TAG_0008_0068 = new DicomTag((short)0x0008, (short)0x0068);   // Presentation Intent Type
	public static final DicomTag TAG_0008_0070 = new DicomTag((short)0x0008, (short)0x0070);   // Manufacturer
	public static final DicomTag TAG_0008_0080 = new DicomTag((short)0x0008, (short)0x0080);   // Institution Name
	public static final DicomTag TAG_0008_0081 = new DicomTag((short)0x0008, (short)0x0081);   // Institution Address
	public static final DicomTag TAG_0008_0082 = new DicomTag((short)0x0008, (short)0x0082);   // Institution Code Sequence
	public static final DicomTag TAG_0008_0090 = new DicomTag((short)0x0008, (short)0x0090);   // Referring Physician Name
	public static final DicomTag TAG_0008_0092 = new DicomTag((short)0x0008, (short)0x0092);   // Referring Physician Address
	public static final DicomTag TAG_0008_0094 = new DicomTag((short)0x0008, (short)0x0094);   // Referring Physician Telephone Numbers
	public static final DicomTag TAG_0008_0096 = new DicomTag((short)0x0008, (short)0x0096);   // Referring Physician Identification Sequence
	public static final DicomTag TAG_0008_0100 = new DicomTag((short)0x0008, (short)0x0100);   // Code Value
	public static final DicomTag TAG_0008_0102 = new DicomTag((short)0x0008, (short)0x0102);   // Coding Scheme Designator
	public static final DicomTag TAG_0008_0103 = new DicomTag((short)0x0008, (short)0x0103);   // Coding Scheme Version
	public static final DicomTag TAG_0008_0104 = new DicomTag((short)0x0008, (short)0x0104);   // Code Meaning
	public static final DicomTag TAG_0008_0105 = new DicomTag((short)0x0008, (short)0x0105);   // Mapping Resource
	public static final DicomTag TAG_0008_0106 = new DicomTag((short)0x0008, (short)0x0106);   // Context Group Version
	public static final DicomTag TAG_0008_0107 = new DicomTag((short)0x0008, (short)0x0107);   // Context Group Local Version
	public static final DicomTag TAG_0008_010B = new DicomTag((short)0x0008, (short)0x010B);   // Context Group Extension Flag
	public static final DicomTag TAG_0008_010C = new DicomTag((short)0x0008, (short)0x010C);   // Coding Scheme UID
	public static final DicomTag TAG_0008_010D = new DicomTag((short)0x0008, (short)0x010D);   // Context Group Extension Creator UID
	public static final DicomTag TAG_0008_010F = new DicomTag((short)0x0008, (short)0x010F);   // Context Identifier
	public static final DicomTag TAG_0008_0110 = new DicomTag((short)0x0008, (short)0x0110);   // Coding Scheme Identification Sequence
	public static final DicomTag TAG_0008_0112 = new DicomTag((short)0x0008, (short)0x0112);
	public static final DicomTag TAG_0008_0114 = new DicomTag((short)0x0008, (short)0x0114);
	public static final DicomTag TAG_0008_0115 = new DicomTag((short)0x0008, (short)0x0115);   // Coding Scheme Name
	public static final DicomTag TAG_0008_0116 = new DicomTag((short)0x0008, (short)0x0116);   // Coding Scheme Responsible Organization
	public static final DicomTag TAG_0008_0117 = new DicomTag((short)0x0008, (short)0x0117);
	public static final DicomTag TAG_0008_0201 = new DicomTag((short)0x0008, (short)0x0201);   // Timezone Offset From UTC
	public static final DicomTag TAG_0008_1000 = new DicomTag((short)0x0008, (short)0x1000);  // Network ID
	public static final DicomTag TAG_0008_1010 = new DicomTag((short)0x0008, (short)0x1010);  // Station Name
	public static final DicomTag TAG_0008_1030 = new DicomTag((short)0x0008, (short)0x1030);  // Study Description
	public static final DicomTag TAG_0008_1032 = new DicomTag((short)0x0008, (short)0x1032);  // Procedure Code Sequence
	public static final DicomTag TAG_0008_103E = new DicomTag((short)0x0008, (short)0x103E);  // Series Description
	public static final DicomTag TAG_0008_103F = new DicomTag((short)0x0008, (short)0x103F);  // Series Descriptor Code Sequence
	public static final DicomTag TAG_0008_1040 = new DicomTag((short)0x0008, (short)0x1040);  // Institutional Department Name
	public static final DicomTag TAG_0008_1048 = new DicomTag((short)0x0008, (short)0x1048);  // Physician(s) of Record
	public static final DicomTag TAG_0008_1049 = new DicomTag((short)0x0008, (short)0x1049);  // Physician(s) of Record ID Sequence
	public static final DicomTag TAG_0008_1050 = new DicomTag((short)0x0008, (short)0x1050);  // Performing Physician Name
	public static final DicomTag TAG_0008_1052 = new DicomTag((short)0x0008, (short)0x1052);  // Performing Physician ID Sequence
	public static final DicomTag TAG_0008_1060 = new DicomTag((short)0x0008, (short)0x1060);  // Name of Physician(s) Reading Study
	public static final DicomTag TAG_0008_1062 = new DicomTag((short)0x0008, (short)0x1062);  // Physician(s) Reading Study ID Sequence
	public static final DicomTag TAG_0008_1070 = new DicomTag((short)0x0008, (short)0x1070);  // Operator Name
	public static final DicomTag TAG_0008_1080 = new DicomTag((short)0x0008, (short)0x1080);  // Admitting Diagnoses
	public static final DicomTag TAG_0008_1084 = new DicomTag((short)0x0008, (short)0x1084);  // Admitting Diagnoses Code Sequence
	public static final DicomTag TAG_0008_1090 = new DicomTag((short)0x0008, (short)0x1090);  // Manufacturer Model Name
	public static final DicomTag TAG_0008_1100 = new DicomTag((short)0x0008, (short)0x1100);  // Referenced Results Sequence
	public static final DicomTag TAG_0008_1110 = new DicomTag((short)0x0008, (short)0x1110);  // Referenced Study Sequence
	public static final DicomTag TAG_0008_1111 = new DicomTag((short)0x0008, (short)0x1111);
	public static final DicomTag TAG_0008_1115 = new DicomTag((short)0x0008, (short)0x1115);  // Series Sequence
	public static final DicomTag TAG_0008_1120 = new DicomTag((short)0x0008, (short)0x1120);  // Referenced Patient Sequence
	public static final DicomTag TAG_0008_1125 = new DicomTag((short)0x0008, (short)0x1125);  // Referenced Visit Sequence
	public static final DicomTag TAG_0008_1130 = new DicomTag((short)0x0008, (short)0x1130);
	public static final DicomTag TAG_0008_1134 = new DicomTag((short)0x0008, (short)0x1134);
	public static final DicomTag TAG_0008_113A = new DicomTag((short)0x0008, (short)0x113A);  // Referenced Waveform Sequence
	public static final DicomTag TAG_0008_1140 = new DicomTag((short)0x0008, (short)0x1140);  // Referenced Image Sequence
	public static final DicomTag TAG_0008_1145 = new DicomTag((short)0x0008, (short)0x1145);  // Referenced Curve Sequence
	public static final DicomTag TAG_0008_114A = new DicomTag((short)0x0008, (short)0x114A);  // Referenced Instance Sequence
	public static final DicomTag TAG_0008_114B = new DicomTag((short)0x0008, (short)0x114B);  // Referenced Real World Value Mapping Instance
	public static final DicomTag TAG_0008_1150 = new DicomTag((short)0x0008, (short)0x1150);  // Referenced SOP Class UID
	public static final DicomTag TAG_0008_1155 = new DicomTag((short)0x0008, (short)0x1155);  // Referenced SOP Instance UID
	public static final DicomTag TAG_0008_115A = new DicomTag((short)0x0008, (short)0x115A);  // SOP Class Supported
	public static final DicomTag TAG_0008_1160 = new DicomTag((short)0x0008, (short)0x1160);  // Referenced Frame Number
	public static final DicomTag TAG_0008_1161 = new DicomTag((short)0x0008, (short)0x1161);  // Simple Frame List
	public static final DicomTag TAG_0008_1162 = new DicomTag((short)0x0008, (short)0x1162);  // Calculated Frame List
	public static final DicomTag TAG_0008_1163 = new DicomTag((short)0x0008, (short)0x1163);  // Time Range
	public static final DicomTag TAG_0008_1164 = new DicomTag((short)0x0008, (short)0x1164);  // Frame Extraction Sequence
	public static final DicomTag TAG_0008_1167 = new DicomTag((short)0x0008, (short)0x1167);  // Multi-Frame Source SOP Instance UID
	public static final DicomTag TAG_0008_1195 = new DicomTag((short)0x0008, (short)0x1195);  // Transaction UID
	public static final DicomTag TAG_0008_1197 = new DicomTag((short)0x0008, (short)0x1197);  // Failure Reason
	public static final DicomTag TAG_0008_1198 = new DicomTag((short)0x0008, (short)0x1198);  // Failed SOP Sequence
	public static final DicomTag TAG_0008_1199 = new DicomTag((short)0x0008, (short)0x1199);  // Referenced SOP Sequence
	public static final DicomTag TAG_0008_1200 = new DicomTag((short)0x0008, (short)0x1200);  // Studies Containing Other Referenced Instances Sequence
	public static final DicomTag TAG_0008_1250 = new DicomTag((short)0x0008, (short)0x1250);  // Related Series Sequence
	public static final DicomTag TAG_0008_2110 = new DicomTag((short)0x0008, (short)0x2110);  // Lossy Image Compression
	public static final DicomTag TAG_0008_2111 = new DicomTag((short)0x0008, (short)0x2111);  // DERIVATION DESCRIPTION
	public static final DicomTag TAG_0008_2112 = new DicomTag((short)0x0008, (short)0x2112);  // Source Image Sequence
	public static final DicomTag TAG_0008_2120 = new DicomTag((short)0x0008, (short)0x2120);  // Stage Name
	public static final DicomTag TAG_0008_2122 = new DicomTag((short)0x0008, (short)0x2122);  // Stage Number
	public static final DicomTag TAG_0008_2124 = new DicomTag((short)0x0008, (short)0x2124);  // Number of Stages
	public static final DicomTag TAG_0008_2127 = new DicomTag((short)0x0008, (short)0x2127);  // View Name
	public static final DicomTag TAG_0008_2128 = new DicomTag((short)0x0008, (short)0x2128);  // View Number
	public static final DicomTag TAG_0008_2129 = new DicomTag((short)0x0008, (short)0x2129);  // Number of Event Timers
	public static final DicomTag TAG_0008_212A = new DicomTag((short)0x0008, (short)0x212A);  // Number of Views in Stage
	public static final DicomTag TAG_0008_2130 = new DicomTag((short)0x0008, (short)0x2130);  // Event Elapsed Time(s)
	public static final DicomTag TAG_0008_2132 = new DicomTag((short)0x0008, (short)0x2132);  // Event Timer Name(s)
	public static final DicomTag TAG_0008_2133 = new DicomTag((short)0x0008, (short)0x2133);  // Event Timer Sequence
	public static final DicomTag TAG_0008_2134 = new DicomTag((short)0x0008, (short)0x2134);  // Event Time Offset
	public static final DicomTag TAG_0008_2135 = new DicomTag((short)0x0008, (short)0x2135);  // Event Code Sequence
	public static final DicomTag TAG_0008_2142 = new DicomTag((short)0x0008, (short)0x2142);  // Start Trim
	public static final DicomTag TAG_0008_2143 = new DicomTag((short)0x0008, (short)0x2143);  // Stop Trim
	public static final DicomTag TAG_0008_2144 = new DicomTag((short)0x0008, (short)0x2144);  // Recommended Display Frame Rate
	public static final DicomTag TAG_0008_2200 = new DicomTag((short)0x0008, (short)0x2200);  // Transducer Position
	public static final DicomTag TAG_0008_2204 = new DicomTag((short)0x0008, (short)0x2204);  // Transducer Orientation
	public static final DicomTag TAG_0008_2208 = new DicomTag((short)0x0008, (short)0x2208);  // Anatomic Structure
	public static final DicomTag TAG_0008_2218 = new DicomTag((short)0x0008, (short)0x2218);  // Anatomic Region Sequence
	public static final DicomTag TAG_0008_2220 = new DicomTag((short)0x0008, (short)0x2220);  // Anatomic Region Modifier Sequence
	public static final DicomTag TAG_0008_2228 = new DicomTag((short)0x0008, (short)0x2228);  // Primary Anatomic Structure Sequence
	public static final DicomTag TAG_0008_2229 = new DicomTag((short)0x0008, (short)0x2229);  // Anatomic Structure
	public static final DicomTag TAG_0008_2230 = new DicomTag((short)0x0008, (short)0x2230);  // Primary Anatomic Structure Modifier Sequence
	public static final DicomTag TAG_0008_2240 = new DicomTag((short)0x0008, (short)0x2240);  // Transducer Position Modifier Sequence
	public static final DicomTag TAG_0008_2242 = new DicomTag((short)0x0008, (short)0x2242);  // Transducer Position Modifier
	public static final DicomTag TAG_0008_2244 = new DicomTag((short)0x0008, (short)0x2244);  // Transducer Orientation Modifier Sequence
	public static final DicomTag TAG_0008_2246 = new DicomTag((short)0x0008, (short)0x2246);  // Transducer Orientation Modifier
	public static final DicomTag TAG_0008_3001 = new DicomTag((short)0x0008, (short)0x3001); // Alternate Representation Sequence
	public static final DicomTag TAG_0008_3010 = new DicomTag((short)0x0008, (short)0x3010); // Irradiation Event UID
	public static final DicomTag TAG_0008_4000 = new DicomTag((short)0x0008, (short)0x4000); // Identifying Comments
	/**
	 * Elements from 0x8000 up do not fit a positive Java short, so the cast wraps them. 0x9007 is
	 * 36871, and 36871 - 65536 gives -28665.
	 */
	public static final DicomTag TAG_0008_9007 = new DicomTag((short)0x0008, (short)0x9007); // Frame Type
	public static final DicomTag TAG_0008_9092 = new DicomTag((short)0x0008, (short)0x9092); // Referenced Image Evidence Sequence
	public static final DicomTag TAG_0008_9121 = new DicomTag((short)0x0008, (short)0x9121); // Referenced Raw Data Sequence
	public static final DicomTag TAG_0008_9123 = new DicomTag((short)0x0008, (short)0x9123); // Creator-Version UID
	public static final DicomTag TAG_0008_9124 = new DicomTag((short)0x0008, (short)0x9124); // Derivation Image Sequence
	public static final DicomTag TAG_0008_9154 = new DicomTag((short)0x0008, (short)0x9154); // Frame Content Sequence
	public static final DicomTag TAG_0008_9205 = new DicomTag((short)0x0008, (short)0x9205); // Pixel Presentation
	public static final DicomTag TAG_0008_9206 = new DicomTag((short)0x0008, (short)0x9206); // Volumetric Properties
	public static final DicomTag TAG_0008_9207 = new DicomTag((short)0x0008, (short)0x9207); // Volume Based Calculation Technique
	public static final DicomTag TAG_0008_9208 = new DicomTag((short)0x0008, (short)0x9208); // Complex Image Component
	public static final DicomTag TAG_0008_9209 = new DicomTag((short)0x0008, (short)0x9209); // Acquisition Contrast
	public static final DicomTag TAG_0008_9215 = new DicomTag((short)0x0008, (short)0x9215); // Derivation Code Sequence
	public static final DicomTag TAG_0008_9237 = new DicomTag((short)0x0008, (short)0x9237);
	public static final DicomTag TAG_0008_9410 = new DicomTag((short)0x0008, (short)0x9410);
	public static final DicomTag TAG_0008_9458 = new DicomTag((short)0x0008, (short)0x9458);
	public static final DicomTag TAG_0008_9459 = new DicomTag((short)0x0008, (short)0x9459);
	public static final DicomTag TAG_0008_9460 = new DicomTag((short)0x0008, (short)0x9460);

	// DICOM tags in group 0010
	public static final DicomTag TAG_0010_0010 = new DicomTag((short)0x0010, (short)0x0010);    // Patient Name
	public static final DicomTag TAG_0010_0020 = new DicomTag((short)0x0010, (short)0x0020);    // Patient ID
	public static final DicomTag TAG_0010_0021 = new DicomTag((short)0x0010, (short)0x0021);    // Issuer of Patient ID
	public static final DicomTag TAG_0010_0022 = new DicomTag((short)0x0010, (short)0x0022);
	public static final DicomTag TAG_0010_0024 = new DicomTag((short)0x0010, (short)0x0024);
	public static final DicomTag TAG_0010_0030 = new DicomTag((short)0x0010, (short)0x0030);    // Patient's Birth Date
	public static final DicomTag TAG_0010_0032 = new DicomTag((short)0x0010, (short)0x0032);    // Patient's Birth Time
	public static final DicomTag TAG_0010_0040 = new DicomTag((short)0x0010, (short)0x0040);    // Patient Sex
	public static final DicomTag TAG_0010_0050 = new DicomTag((short)0x0010, (short)0x0050);
	public static final DicomTag TAG_0010_0101 = new DicomTag((short)0x0010, (short)0x0101);
	public static final DicomTag TAG_0010_0102 = new DicomTag((short)0x0010, (short)0x0102);
	public static final DicomTag TAG_0010_1000 = new DicomTag((short)0x0010, (short)0x1000);  // Other Patient IDs
	public static final DicomTag TAG_0010_1001 = new DicomTag((short)0x0010, (short)0x1001);  // Other Patient Names
	public static final DicomTag TAG_0010_1002 = new DicomTag((short)0x0010, (short)0x1002);  // Other Patient IDs Sequence
	public static final DicomTag TAG_0010_1005 = new DicomTag((short)0x0010, (short)0x1005);  // Patient's Birth Name
	public static final DicomTag TAG_0010_1010 = new DicomTag((short)0x0010, (short)0x1010);  // Patient Age
	public static final DicomTag TAG_0010_1020 = new DicomTag((short)0x0010, (short)0x1020);  // Patient Size
	public static final DicomTag TAG_0010_1021 = new DicomTag((short)0x0010, (short)0x1021);
	public static final DicomTag TAG_0010_1030 = new DicomTag((short)0x0010, (short)0x1030);  // Patient's Weight
	public static final DicomTag TAG_0010_1040 = new DicomTag((short)0x0010, (short)0x1040);  // Patient Address
	public static final DicomTag TAG_0010_1050 = new DicomTag((short)0x0010, (short)0x1050);  // Insurance Plan Identification
	public static final DicomTag TAG_0010_1060 = new DicomTag((short)0x0010, (short)0x1060);  // Patient's Mother's Birth Name
	public static final DicomTag TAG_0010_1080 = new DicomTag((short)0x0010, (short)0x1080);  // Military Rank
	public static final DicomTag TAG_0010_1081 = new DicomTag((short)0x0010, (short)0x1081);  // Branch of Service
	public static final DicomTag TAG_0010_1090 = new DicomTag((short)0x0010, (short)0x1090);  // Medical Record Locator
	public static final DicomTag TAG_0010_2000 = new DicomTag((short)0x0010, (short)0x2000);  // Medical Alerts
	public static final DicomTag TAG_0010_2110 = new DicomTag((short)0x0010, (short)0x2110);  // Allergies
	public static final DicomTag TAG_0010_2150 = new DicomTag((short)0x0010, (short)0x2150);  // Country of Residence
	public static final DicomTag TAG_0010_2152 = new DicomTag((short)0x0010, (short)0x2152);  // Region of Residence
	public static final DicomTag TAG_0010_2154 = new DicomTag((short)0x0010, (short)0x2154);  // Patient Telephone Numbers
	public static final DicomTag TAG_0010_2160 = new DicomTag((short)0x0010, (short)0x2160);  // Ethnic Group
	public static final DicomTag TAG_0010_2180 = new DicomTag((short)0x0010, (short)0x2180);  // Occupation
	public static final DicomTag TAG_0010_21A0 = new DicomTag((short)0x0010, (short)0x21A0);  // Smoking Status
	public static final DicomTag TAG_0010_21B0 = new DicomTag((short)0x0010, (short)0x21B0);  // Additional Patient History
	public static final DicomTag TAG_0010_21C0 = new DicomTag((short)0x0010, (short)0x21C0);  // Pregnancy Status
	public static final DicomTag TAG_0010_21D0 = new DicomTag((short)0x0010, (short)0x21D0);  // Last Menstrual Date
	public static final DicomTag TAG_0010_21F0 = new DicomTag((short)0x0010, (short)0x21F0);  // Patient Religious Preference
	public static final DicomTag TAG_0010_2201 = new DicomTag((short)0x0010, (short)0x2201);
	public static final DicomTag TAG_0010_2202 = new DicomTag((short)0x0010, (short)0x2202);
	public static final DicomTag TAG_0010_2203 = new DicomTag((short)0x0010, (short)0x2203);
	public static final DicomTag TAG_0010_2210 = new DicomTag((short)0x0010, (short)0x2210);
	public static final DicomTag TAG_0010_2292 = new DicomTag((short)0x0010, (short)0x2292);
	public static final DicomTag TAG_0010_2293 = new DicomTag((short)0x0010, (short)0x2293);
	public static final DicomTag TAG_0010_2294 = new DicomTag((short)0x0010, (short)0x2294);
	public static final DicomTag TAG_0010_2295 = new DicomTag((short)0x0010, (short)0x2295);
	public static final DicomTag TAG_0010_2296 = new DicomTag((short)0x0010, (short)0x2296);
	public static final DicomTag TAG_0010_2297 = new DicomTag((short)0x0010, (short)0x2297);
	public static final DicomTag TAG_0010_2298 = new DicomTag((short)0x0010, (short)0x2298);
	public static final DicomTag TAG_0010_2299 = new DicomTag((short)0x0010, (short)0x2299);
	public static final DicomTag TAG_0010_4000 = new DicomTag((short)0x0010, (short)0x4000);
	public static final DicomTag TAG_0010_9431 = new DicomTag((short)0x0010, (short)0x9431);

	// DICOM tags in group 0012
	public static final DicomTag TAG_0012_0010 = new DicomTag((short)0x0012, (short)0x0010);    // Clinical Trial Sponsor Name
	public static final DicomTag TAG_0012_0020 = new DicomTag((short)0x0012, (short)0x0020);    // Clinical Trial Protocol ID
	public static final DicomTag TAG_0012_0021 = new DicomTag((short)0x0012, (short)0x0021);    // Clinical Trial Protocol Name
	public static final DicomTag TAG_0012_0030 = new DicomTag((short)0x0012, (short)0x0030);    // Clinical Trial Site ID
	public static final DicomTag TAG_0012_0031 = new DicomTag((short)0x0012, (short)0x0031);    //Clinical Trial Site Name
	public static final DicomTag TAG_0012_0040 = new DicomTag((short)0x0012, (short)0x0040);    //Clinical Trial Subject ID
	public static final DicomTag TAG_0012_0042 = new DicomTag((short)0x0012, (short)0x0042);    //Clinical Trial Subject Reading ID
	public static final DicomTag TAG_0012_0050 = new DicomTag((short)0x0012, (short)0x0050);    //Clinical Trial Time Point ID
	public static final DicomTag TAG_0012_0051 = new DicomTag((short)0x0012, (short)0x0051);    //Clinical Trial Time Point Description
	public static final DicomTag TAG_0012_0060 = new DicomTag((short)0x0012, (short)0x0060);    //Clinical Trial Coordinating Center Name
	public static final DicomTag TAG_0012_0062 = new DicomTag((short)0x0012, (short)0x0062);    //Patient Identity Removed
	public static final DicomTag TAG_0012_0063 = new DicomTag((short)0x0012, (short)0x0063);    //De-identification Method
	public static final DicomTag TAG_0012_0064 = new DicomTag((short)0x0012, (short)0x0064);   //De-identification Method Code Sequence
	public static final DicomTag TAG_0012_0071 = new DicomTag((short)0x0012, (short)0x0071);   // Clinical Trial Series ID
	public static final DicomTag TAG_0012_0072 = new DicomTag((short)0x0012, (short)0x0072);   // Clinical Trial Series Description
	public static final DicomTag TAG_0012_0081 = new DicomTag((short)0x0012, (short)0x0081);   // Clinical Trial Protocol Ethics Committee Name
	public static final DicomTag TAG_0012_0082 = new DicomTag((short)0x0012, (short)0x0082);   // Clinical Trial Protocol Ethics Committee Approval Number
	public static final DicomTag TAG_0012_0083 = new DicomTag((short)0x0012, (short)0x0083);   // Consent for Clinical Trial Use Sequence
	public static final DicomTag TAG_0012_0084 = new DicomTag((short)0x0012, (short)0x0084);   // Distribution Type
	public static final DicomTag TAG_0012_0085 = new DicomTag((short)0x0012, (short)0x0085);   // Consent for Distribution Flag

	// DICOM tags in group 0018
	public static final DicomTag TAG_0018_0010 = new DicomTag((short)0x0018, (short)0x0010);    // Contrast/Bolus Agent
	public static final DicomTag TAG_0018_0012 = new DicomTag((short)0x0018, (short)0x0012);    // Contrast/Bolus Agent Sequence
	public static final DicomTag TAG_0018_0014 = new DicomTag((short)0x0018, (short)0x0014);    // Contrast/Bolus Administration Route Sequence
	public static final DicomTag TAG_0018_0015 = new DicomTag((short)0x0018, (short)0x0015);    // Body Part Examined
	public static final DicomTag TAG_0018_0020 = new DicomTag((short)0x0018, (short)0x0020);    // Scanning Sequence
	public static final DicomTag TAG_0018_0021 = new DicomTag((short)0x0018, (short)0x0021);    // Sequence Variant
	public static final DicomTag TAG_0018_0022 = new DicomTag((short)0x0018, (short)0x0022);    // Scan Options
	public static final DicomTag TAG_0018_0023 = new DicomTag((short)0x0018, (short)0x0023);    // MR Acquisition Type
	public static final DicomTag TAG_0018_0024 = new DicomTag((short)0x0018, (short)0x0024);    // Sequence Name
	public static final DicomTag TAG_0018_0025 = new DicomTag((short)0x0018, (short)0x0025);    // Angio Flag
	public static final DicomTag TAG_0018_0026 = new DicomTag((short)0x0018, (short)0x0026);    // Intervention Drug Information Sequence
	public static final DicomTag TAG_0018_0027 = new DicomTag((short)0x0018, (short)0x0027);    // Intervention Drug Stop Time
	public static final DicomTag TAG_0018_0028 = new DicomTag((short)0x0018, (short)0x0028);    // Intervention Drug Dose
	public static final DicomTag TAG_0018_0029 = new DicomTag((short)0x0018, (short)0x0029);    // Intervention Drug Code Sequence
	public static final DicomTag TAG_0018_002A = new DicomTag((short)0x0018, (short)0x002a);    // Additional Drug Sequence
	public static final DicomTag TAG_0018_0030 = new DicomTag((short)0x0018, (short)0x0030);    // Radionuclide
	public static final DicomTag TAG_0018_0031 = new DicomTag((short)0x0018, (short)0x0031);    // Radiopharmaceutical
	public static final DicomTag TAG_0018_0032 = new DicomTag((short)0x0018, (short)0x0032);    // Energy Window Centerline
	public static final DicomTag TAG_0018_0033 = new DicomTag((short)0x0018, (short)0x0033);    // Energy Window Total Width
	public static final DicomTag TAG_0018_0034 = new DicomTag((short)0x0018, (short)0x0034);    // Intervention Drug Name
	public static final DicomTag TAG_0018_0035 = new DicomTag((short)0x0018, (short)0x0035);    // Intervention Drug Start Time
	public static final DicomTag TAG_0018_0036 = new DicomTag((short)0x0018, (short)0x0036);    // Intervention Sequence
	public static final DicomTag TAG_0018_0037 = new DicomTag((short)0x0018, (short)0x0037);    // Therapy Type
	public static final DicomTag TAG_0018_0038 = new DicomTag((short)0x0018, (short)0x0038);    // Intervention Status
	public static final DicomTag TAG_0018_0039 = new DicomTag((short)0x0018, (short)0x0039);    // Therapy Description
	public static final DicomTag TAG_0018_003A = new DicomTag((short)0x0018, (short)0x003a);    // Intervention Description
	public static final DicomTag TAG_0018_0040 = new DicomTag((short)0x0018, (short)0x0040);    // Cine Rate
	public static final DicomTag TAG_0018_0050 = new DicomTag((short)0x0018, (short)0x0050);    // Slice Thickness
	public static final DicomTag TAG_0018_0060 = new DicomTag((short)0x0018, (short)0x0060);    // KVP
	public static final DicomTag TAG_0018_0070 = new DicomTag((short)0x0018, (short)0x0070);   // Counts Accumulated
	public static final DicomTag TAG_0018_0071 = new DicomTag((short)0x0018, (short)0x0071);   // Acquisition Termination Condition
	public static final DicomTag TAG_0018_0072 = new DicomTag((short)0x0018, (short)0x0072);   // Effective Duration
	public static final DicomTag TAG_0018_0073 = new DicomTag((short)0x0018, (short)0x0073);   // Acquisition Start Condition
	public static final DicomTag TAG_0018_0074 = new DicomTag((short)0x0018, (short)0x0074);   // Acquisition Start Condition Data
	public static final DicomTag TAG_0018_0075 = new DicomTag((short)0x0018, (short)0x0075);   // Acquisition Termination Condition Data
	public static final DicomTag TAG_0018_0080 = new DicomTag((short)0x0018, (short)0x0080);   // Repetition Time
	public static final DicomTag TAG_0018_0081 = new DicomTag((short)0x0018, (short)0x0081);   // Echo Time
	public static final DicomTag TAG_0018_0082 = new DicomTag((short)0x0018, (short)0x0082);   // Inversion Time
	public static final DicomTag TAG_0018_0083 = new DicomTag((short)0x0018, (short)0x0083);   // Number of Averages
	public static final DicomTag TAG_0018_0084 = new DicomTag((short)0x0018, (short)0x0084);   // Imaging Frequency
	public static final DicomTag TAG_0018_0085 = new DicomTag((short)0x0018, (short)0x0085);   // Imaged Nucleus
	public static final DicomTag TAG_0018_0086 = new DicomTag((short)0x0018, (short)0x0086);   // Echo Number
	public static final DicomTag TAG_0018_0087 = new DicomTag((short)0x0018, (short)0x0087);   // Magnetic Field Strength
	public static final DicomTag TAG_0018_0088 = new DicomTag((short)0x0018, (short)0x0088);   // Spacing Between Slices
	public static final DicomTag TAG_0018_0089 = new DicomTag((short)0x0018, (short)0x0089);   // Number of Phase Encoding Steps
	public static final DicomTag TAG_0018_0090 = new DicomTag((short)0x0018, (short)0x0090);   // Data Collection Diameter
	public static final DicomTag TAG_0018_0091 = new DicomTag((short)0x0018, (short)0x0091);   // ECHO Train Length
	public static final DicomTag TAG_0018_0093 = new DicomTag((short)0x0018, (short)0x0093);   // Percent Sampling (RG)
	public static final DicomTag TAG_0018_0094 = new DicomTag((short)0x0018, (short)0x0094);   // PERCENTAGE PHASE FIELD OF VIEW (RG)
	public static final DicomTag TAG_0018_0095 = new DicomTag((short)0x0018, (short)0x0095);   // Pixel Bandwidth
	public static final DicomTag TAG_0018_1000 = new DicomTag((short)0x0018, (short)0x1000);  // Device Serial Number
	public static final DicomTag TAG_0018_1002 = new DicomTag((short)0x0018, (short)0x1002);  // Device UID
	public static final DicomTag TAG_0018_1003 = new DicomTag((short)0x0018, (short)0x1003);  // Device ID
	public static final DicomTag TAG_0018_1004 = new DicomTag((short)0x0018, (short)0x1004);  // Plate ID
	public static final DicomTag TAG_0018_1005 = new DicomTag((short)0x0018, (short)0x1005);  // Generator ID
	public static final DicomTag TAG_0018_1006 = new DicomTag((short)0x0018, (short)0x1006);  // Grid ID
	public static final DicomTag TAG_0018_1007 = new DicomTag((short)0x0018, (short)0x1007);  // Cassette ID
	public static final DicomTag TAG_0018_1008 = new DicomTag((short)0x0018, (short)0x1008);  // Gantry ID
	public static final DicomTag TAG_0018_1010 = new DicomTag((short)0x0018, (short)0x1010);  // Secondary Capture Device ID
	public static final DicomTag TAG_0018_1011 = new DicomTag((short)0x0018, (short)0x1011);  // Hardcopy Creation Device ID
	public static final DicomTag TAG_0018_1012 = new DicomTag((short)0x0018, (short)0x1012);  // Date of Secondary Capture
	public static final DicomTag TAG_0018_1014 = new DicomTag((short)0x0018, (short)0x1014);
	public static final DicomTag TAG_0018_1016 = new DicomTag((short)0x0018, (short)0x1016);  // Secondary Capture Device Manufacturer
	public static final DicomTag TAG_0018_1017 = new DicomTag((short)0x0018, (short)0x1017);  // Hardcopy Device Manufacturer
	public static final DicomTag TAG_0018_1018 = new DicomTag((short)0x0018, (short)0x1018);  // Secondary Capture Device Manufacturers Model Name
	public static final DicomTag TAG_0018_1019 = new DicomTag((short)0x0018, (short)0x1019);  // Secondary Capture Device Software Versions
	public static final DicomTag TAG_0018_101A = new DicomTag((short)0x0018, (short)0x101a);  // Hardcopy Device Software Version
	public static final DicomTag TAG_0018_101B = new DicomTag((short)0x0018, (short)0x101b);  // Hardcopy Device Manufacturers Model Name
	public static final DicomTag TAG_0018_1020 = new DicomTag((short)0x0018, (short)0x1020);  // Software Versions
	public static final DicomTag TAG_0018_1022 = new DicomTag((short)0x0018, (short)0x1022);  // Video Image Format Acquired
	public static final DicomTag TAG_0018_1023 = new DicomTag((short)0x0018, (short)0x1023);  // Digital Image Format Acquired
	public static final DicomTag TAG_0018_1030 = new DicomTag((short)0x0018, (short)0x1030);  // Protocol Name
	public static final DicomTag TAG_0018_1040 = new DicomTag((short)0x0018, (short)0x1040);  // Contrast/bolus Route
	public static final DicomTag TAG_0018_1041 = new DicomTag((short)0x0018, (short)0x1041);  // Contrast/Bolus Volume
	public static final DicomTag TAG_0018_1042 = new DicomTag((short)0x0018, (short)0x1042);  // Contrast/Bolus Start Time
	public static final DicomTag TAG_0018_1043 = new DicomTag((short)0x0018, (short)0x1043);  // Contrast/Bolus Stop Time
	public static final DicomTag TAG_0018_1044 = new DicomTag((short)0x0018, (short)0x1044);  // Contrast/Bolus Total Dose
	public static final DicomTag TAG_0018_1045 = new DicomTag((short)0x0018, (short)0x1045);  // Syringe Counts
	public static final DicomTag TAG_0018_1046 = new DicomTag((short)0x0018, (short)0x1046);  // Contrast Flow Rate


	////////////////////////////////////////////////////////////////////////////////////////////////
	// merged from part 2 of this class

    /**
     * Entries are listed in ascending order of group, then element. Element numbers that have no
     * constant are skipped, so consecutive lines need not differ by one.
     */
    public static final DicomTag TAG_0018_1047 = new DicomTag((short) 0x0018, (short) 0x1047);
    public static final DicomTag TAG_0018_1048 = new DicomTag((short) 0x0018, (short) 0x1048);
    public static final DicomTag TAG_0018_1049 = new DicomTag((short) 0x0018, (short) 0x1049);
    public static final DicomTag TAG_0018_1050 = new DicomTag((short) 0x0018, (short) 0x1050);
    public static final DicomTag TAG_0018_1060 = new DicomTag((short) 0x0018, (short) 0x1060);
    public static final DicomTag TAG_0018_1061 = new DicomTag((short) 0x0018, (short) 0x1061);
    public static final DicomTag TAG_0018_1062 = new DicomTag((short) 0x0018, (short) 0x1062);
    public static final DicomTag TAG_0018_1063 = new DicomTag((short) 0x0018, (short) 0x1063);
    public static final DicomTag TAG_0018_1064 = new DicomTag((short) 0x0018, (short) 0x1064);
    public static final DicomTag TAG_0018_1065 = new DicomTag((short) 0x0018, (short) 0x1065);
    public static final DicomTag TAG_0018_1066 = new DicomTag((short) 0x0018, (short) 0x1066);
    public static final DicomTag TAG_0018_1067 = new DicomTag((short) 0x0018, (short) 0x1067);
    public static final DicomTag TAG_0018_1068 = new DicomTag((short) 0x0018, (short) 0x1068);
    public static final DicomTag TAG_0018_1069 = new DicomTag((short) 0x0018, (short) 0x1069);
    public static final DicomTag TAG_0018_106A = new DicomTag((short) 0x0018, (short) 0x106a);
    public static final DicomTag TAG_0018_106C = new DicomTag((short) 0x0018, (short) 0x106c);
    public static final DicomTag TAG_0018_106E = new DicomTag((short) 0x0018, (short) 0x106e);
    public static final DicomTag TAG_0018_1070 = new DicomTag((short) 0x0018, (short) 0x1070);
    public static final DicomTag TAG_0018_1071 = new DicomTag((short) 0x0018, (short) 0x1071);
    public static final DicomTag TAG_0018_1072 = new DicomTag((short) 0x0018, (short) 0x1072);
    public static final DicomTag TAG_0018_1073 = new DicomTag((short) 0x0018, (short) 0x1073);
    public static final DicomTag TAG_0018_1074 = new DicomTag((short) 0x0018, (short) 0x1074);
    public static final DicomTag TAG_0018_1075 = new DicomTag((short) 0x0018, (short) 0x1075);
    public static final DicomTag TAG_0018_1076 = new DicomTag((short) 0x0018, (short) 0x1076);
    public static final DicomTag TAG_0018_1077 = new DicomTag((short) 0x0018, (short) 0x1077);
    public static final DicomTag TAG_0018_1078 = new DicomTag((short) 0x0018, (short) 0x1078);
    public static final DicomTag TAG_0018_1079 = new DicomTag((short) 0x0018, (short) 0x1079);
    public static final DicomTag TAG_0018_1080 = new DicomTag((short) 0x0018, (short) 0x1080);
    public static final DicomTag TAG_0018_1081 = new DicomTag((short) 0x0018, (short) 0x1081);
    public static final DicomTag TAG_0018_1082 = new DicomTag((short) 0x0018, (short) 0x1082);
    public static final DicomTag TAG_0018_1083 = new DicomTag((short) 0x0018, (short) 0x1083);
    public static final DicomTag TAG_0018_1084 = new DicomTag((short) 0x0018, (short) 0x1084);
    public static final DicomTag TAG_0018_1085 = new DicomTag((short) 0x0018, (short) 0x1085);
    public static final DicomTag TAG_0018_1086 = new DicomTag((short) 0x0018, (short) 0x1086);
    public static final DicomTag TAG_0018_1088 = new DicomTag((short) 0x0018, (short) 0x1088);
    public static final DicomTag TAG_0018_1090 = new DicomTag((short) 0x0018, (short) 0x1090);
    public static final DicomTag TAG_0018_1094 = new DicomTag((short) 0x0018, (short) 0x1094);
    public static final DicomTag TAG_0018_1100 = new DicomTag((short) 0x0018, (short) 0x1100);
    public static final DicomTag TAG_0018_1110 = new DicomTag((short) 0x0018, (short) 0x1110);
    public static final DicomTag TAG_0018_1111 = new DicomTag((short) 0x0018, (short) 0x1111);
    public static final DicomTag TAG_0018_1114 = new DicomTag((short) 0x0018, (short) 0x1114);
    public static final DicomTag TAG_0018_1120 = new DicomTag((short) 0x0018, (short) 0x1120);
    public static final DicomTag TAG_0018_1121 = new DicomTag((short) 0x0018, (short) 0x1121);
    public static final DicomTag TAG_0018_1130 = new DicomTag((short) 0x0018, (short) 0x1130);
    public static final DicomTag TAG_0018_1131 = new DicomTag((short) 0x0018, (short) 0x1131);
    public static final DicomTag TAG_0018_1134 = new DicomTag((short) 0x0018, (short) 0x1134);
    public static final DicomTag TAG_0018_1135 = new DicomTag((short) 0x0018, (short) 0x1135);
    public static final DicomTag TAG_0018_1136 = new DicomTag((short) 0x0018, (short) 0x1136);
    public static final DicomTag TAG_0018_1137 = new DicomTag((short) 0x0018, (short) 0x1137);
    public static final DicomTag TAG_0018_1138 = new DicomTag((short) 0x0018, (short) 0x1138);
    public static final DicomTag TAG_0018_113A = new DicomTag((short) 0x0018, (short) 0x113a);
    public static final DicomTag TAG_0018_1140 = new DicomTag((short) 0x0018, (short) 0x1140);
    public static final DicomTag TAG_0018_1141 = new DicomTag((short) 0x0018, (short) 0x1141);
    public static final DicomTag TAG_0018_1142 = new DicomTag((short) 0x0018, (short) 0x1142);
    public static final DicomTag TAG_0018_1143 = new DicomTag((short) 0x0018, (short) 0x1143);
    public static final DicomTag TAG_0018_1144 = new DicomTag((short) 0x0018, (short) 0x1144);
    public static final DicomTag TAG_0018_1145 = new DicomTag((short) 0x0018, (short) 0x1145);
    public static final DicomTag TAG_0018_1146 = new DicomTag((short) 0x0018, (short) 0x1146);
    public static final DicomTag TAG_0018_1147 = new DicomTag((short) 0x0018, (short) 0x1147);
    public static final DicomTag TAG_0018_1149 = new DicomTag((short) 0x0018, (short) 0x1149);
    public static final DicomTag TAG_0018_1150 = new DicomTag((short) 0x0018, (short) 0x1150);
    public static final DicomTag TAG_0018_1151 = new DicomTag((short) 0x0018, (short) 0x1151);
    public static final DicomTag TAG_0018_1152 = new DicomTag((short) 0x0018, (short) 0x1152);
    public static final DicomTag TAG_0018_1153 = new DicomTag((short) 0x0018, (short) 0x1153);
    public static final DicomTag TAG_0018_1154 = new DicomTag((short) 0x0018, (short) 0x1154);
    public static final DicomTag TAG_0018_1155 = new DicomTag((short) 0x0018, (short) 0x1155);
    public static final DicomTag TAG_0018_1156 = new DicomTag((short) 0x0018, (short) 0x1156);
    public static final DicomTag TAG_0018_115A = new DicomTag((short) 0x0018, (short) 0x115a);
    public static final DicomTag TAG_0018_115E = new DicomTag((short) 0x0018, (short) 0x115e);
    public static final DicomTag TAG_0018_1160 = new DicomTag((short) 0x0018, (short) 0x1160);
    public static final DicomTag TAG_0018_1161 = new DicomTag((short) 0x0018, (short) 0x1161);
    public static final DicomTag TAG_0018_1162 = new DicomTag((short) 0x0018, (short) 0x1162);
    public static final DicomTag TAG_0018_1164 = new DicomTag((short) 0x0018, (short) 0x1164);
    public static final DicomTag TAG_0018_1166 = new DicomTag((short) 0x0018, (short) 0x1166);
    public static final DicomTag TAG_0018_1170 = new DicomTag((short) 0x0018, (short) 0x1170);
    public static final DicomTag TAG_0018_1180 = new DicomTag((short) 0x0018, (short) 0x1180);
    public static final DicomTag TAG_0018_1181 = new DicomTag((short) 0x0018, (short) 0x1181);
    public static final DicomTag TAG_0018_1182 = new DicomTag((short) 0x0018, (short) 0x1182);
    public static final DicomTag TAG_0018_1183 = new DicomTag((short) 0x0018, (short) 0x1183);
    public static final DicomTag TAG_0018_1184 = new DicomTag((short) 0x0018, (short) 0x1184);
    public static final DicomTag TAG_0018_1190 = new DicomTag((short) 0x0018, (short) 0x1190);
    public static final DicomTag TAG_0018_1191 = new DicomTag((short) 0x0018, (short) 0x1191);
    public static final DicomTag TAG_0018_11A0 = new DicomTag((short) 0x0018, (short) 0x11a0);
    public static final DicomTag TAG_0018_11A2 = new DicomTag((short) 0x0018, (short) 0x11a2);
    public static final DicomTag TAG_0018_1200 = new DicomTag((short) 0x0018, (short) 0x1200);
    public static final DicomTag TAG_0018_1201 = new DicomTag((short) 0x0018, (short) 0x1201);
    public static final DicomTag TAG_0018_1210 = new DicomTag((short) 0x0018, (short) 0x1210);
    public static final DicomTag TAG_0018_1240 = new DicomTag((short) 0x0018, (short) 0x1240);
    public static final DicomTag TAG_0018_1242 = new DicomTag((short) 0x0018, (short) 0x1242);
    public static final DicomTag TAG_0018_1243 = new DicomTag((short) 0x0018, (short) 0x1243);
    public static final DicomTag TAG_0018_1244 = new DicomTag((short) 0x0018, (short) 0x1244);
    public static final DicomTag TAG_0018_1250 = new DicomTag((short) 0x0018, (short) 0x1250);
    public static final DicomTag TAG_0018_1251 = new DicomTag((short) 0x0018, (short) 0x1251);
    public static final DicomTag TAG_0018_1260 = new DicomTag((short) 0x0018, (short) 0x1260);
    public static final DicomTag TAG_0018_1261 = new DicomTag((short) 0x0018, (short) 0x1261);
    public static final DicomTag TAG_0018_1300 = new DicomTag((short) 0x0018, (short) 0x1300);
    public static final DicomTag TAG_0018_1301 = new DicomTag((short) 0x0018, (short) 0x1301);
    public static final DicomTag TAG_0018_1302 = new DicomTag((short) 0x0018, (short) 0x1302);
    public static final DicomTag TAG_0018_1310 = new DicomTag((short) 0x0018, (short) 0x1310);
    public static final DicomTag TAG_0018_1312 = new DicomTag((short) 0x0018, (short) 0x1312);
    public static final DicomTag TAG_0018_1314 = new DicomTag((short) 0x0018, (short) 0x1314);
    public static final DicomTag TAG_0018_1315 = new DicomTag((short) 0x0018, (short) 0x1315);
    public static final DicomTag TAG_0018_1316 = new DicomTag((short) 0x0018, (short) 0x1316);
    public static final DicomTag TAG_0018_1318 = new DicomTag((short) 0x0018, (short) 0x1318);
    public static final DicomTag TAG_0018_1400 = new DicomTag((short) 0x0018, (short) 0x1400);
    public static final DicomTag TAG_0018_1401 = new DicomTag((short) 0x0018, (short) 0x1401);
    public static final DicomTag TAG_0018_1402 = new DicomTag((short) 0x0018, (short) 0x1402);
    public static final DicomTag TAG_0018_1403 = new DicomTag((short) 0x0018, (short) 0x1403);
    public static final DicomTag TAG_0018_1404 = new DicomTag((short) 0x0018, (short) 0x1404);
    public static final DicomTag TAG_0018_1405 = new DicomTag((short) 0x0018, (short) 0x1405);
    public static final DicomTag TAG_0018_1411 = new DicomTag((short) 0x0018, (short) 0x1411);
    public static final DicomTag TAG_0018_1412 = new DicomTag((short) 0x0018, (short) 0x1412);
    public static final DicomTag TAG_0018_1413 = new DicomTag((short) 0x0018, (short) 0x1413);
    public static final DicomTag TAG_0018_1450 = new DicomTag((short) 0x0018, (short) 0x1450);
    public static final DicomTag TAG_0018_1460 = new DicomTag((short) 0x0018, (short) 0x1460);
    public static final DicomTag TAG_0018_1470 = new DicomTag((short) 0x0018, (short) 0x1470);
    public static final DicomTag TAG_0018_1480 = new DicomTag((short) 0x0018, (short) 0x1480);
    public static final DicomTag TAG_0018_1490 = new DicomTag((short) 0x0018, (short) 0x1490);
    public static final DicomTag TAG_0018_1491 = new DicomTag((short) 0x0018, (short) 0x1491);
    public static final DicomTag TAG_0018_1495 = new DicomTag((short) 0x0018, (short) 0x1495);
    public static final DicomTag TAG_0018_1500 = new DicomTag((short) 0x0018, (short) 0x1500);
    public static final DicomTag TAG_0018_1508 = new DicomTag((short) 0x0018, (short) 0x1508);
    /**
     * This constant has the same element number 0x1510 as TAG_0004_1510, but the group is 0x0018
     * instead of 0x0004, so the two are different tags. Only the group and element together
     * identify one, and the names differ only in their first number.
     */
    public static final DicomTag TAG_0018_1510 = new DicomTag((short) 0x0018, (short) 0x1510);
    public static final DicomTag TAG_0018_1511 = new DicomTag((short) 0x0018, (short) 0x1511);
    public static final DicomTag TAG_0018_1520 = new DicomTag((short) 0x0018, (short) 0x1520);
    public static final DicomTag TAG_0018_1521 = new DicomTag((short) 0x0018, (short) 0x1521);
    public static final DicomTag TAG_0018_1530 = new DicomTag((short) 0x0018, (short) 0x1530);
    public static final DicomTag TAG_0018_1531 = new DicomTag((short) 0x0018, (short) 0x1531);
    public static final DicomTag TAG_0018_1600 = new DicomTag((short) 0x0018, (short) 0x1600);
    public static final DicomTag TAG_0018_1602 = new DicomTag((short) 0x0018, (short) 0x1602);
    public static final DicomTag TAG_0018_1604 = new DicomTag((short) 0x0018, (short) 0x1604);
    public static final DicomTag TAG_0018_1606 = new DicomTag((short) 0x0018, (short) 0x1606);
    public static final DicomTag TAG_0018_1608 = new DicomTag((short) 0x0018, (short) 0x1608);
    public static final DicomTag TAG_0018_1610 = new DicomTag((short) 0x0018, (short) 0x1610);
    public static final DicomTag TAG_0018_1612 = new DicomTag((short) 0x0018, (short) 0x1612);
    public static final DicomTag TAG_0018_1620 = new DicomTag((short) 0x0018, (short) 0x1620);
    public static final DicomTag TAG_0018_1622 = new DicomTag((short) 0x0018, (short) 0x1622);
    public static final DicomTag TAG_0018_1623 = new DicomTag((short) 0x0018, (short) 0x1623);
    public static final DicomTag TAG_0018_1624 = new DicomTag((short) 0x0018, (short) 0x1624);
    public static final DicomTag TAG_0018_1700 = new DicomTag((short) 0x0018, (short) 0x1700);
    public static final DicomTag TAG_0018_1702 = new DicomTag((short) 0x0018, (short) 0x1702);
    public static final DicomTag TAG_0018_1704 = new DicomTag((short) 0x0018, (short) 0x1704);
    public static final DicomTag TAG_0018_1706 = new DicomTag((short) 0x0018, (short) 0x1706);
    public static final DicomTag TAG_0018_1708 = new DicomTag((short) 0x0018, (short) 0x1708);
    public static final DicomTag TAG_0018_1710 = new DicomTag((short) 0x0018, (short) 0x1710);
    public static final DicomTag TAG_0018_1712 = new DicomTag((short) 0x0018, (short) 0x1712);
    public static final DicomTag TAG_0018_1720 = new DicomTag((short) 0x0018, (short) 0x1720);
    public static final DicomTag TAG_0018_1800 = new DicomTag((short) 0x0018, (short) 0x1800);
    public static final DicomTag TAG_0018_1801 = new DicomTag((short) 0x0018, (short) 0x1801);
    public static final DicomTag TAG_0018_1802 = new DicomTag((short) 0x0018, (short) 0x1802);
    public static final DicomTag TAG_0018_1803 = new DicomTag((short) 0x0018, (short) 0x1803);
    public static final DicomTag TAG_0018_2001 = new DicomTag((short) 0x0018, (short) 0x2001);
    public static final DicomTag TAG_0018_2002 = new DicomTag((short) 0x0018, (short) 0x2002);
    public static final DicomTag TAG_0018_2003 = new DicomTag((short) 0x0018, (short) 0x2003);
    public static final DicomTag TAG_0018_2004 = new DicomTag((short) 0x0018, (short) 0x2004);
    public static final DicomTag TAG_0018_2005 = new DicomTag((short) 0x0018, (short) 0x2005);
    public static final DicomTag TAG_0018_2006 = new DicomTag((short) 0x0018, (short) 0x2006);
    public static final DicomTag TAG_0018_2010 = new DicomTag((short) 0x0018, (short) 0x2010);
    public static final DicomTag TAG_0018_2020 = new DicomTag((short) 0x0018, (short) 0x2020);
    public static final DicomTag TAG_0018_2030 = new DicomTag((short) 0x0018, (short) 0x2030);
    public static final DicomTag TAG_0018_3100 = new DicomTag((short) 0x0018, (short) 0x3100);
    public static final DicomTag TAG_0018_3101 = new DicomTag((short) 0x0018, (short) 0x3101);
    public static final DicomTag TAG_0018_3102 = new DicomTag((short) 0x0018, (short) 0x3102);
    public static final DicomTag TAG_0018_3103 = new DicomTag((short) 0x0018, (short) 0x3103);
    public static final DicomTag TAG_0018_3104 = new DicomTag((short) 0x0018, (short) 0x3104);
    public static final DicomTag TAG_0018_3105 = new DicomTag((short) 0x0018, (short) 0x3105);
    public static final DicomTag TAG_0018_4000 = new DicomTag((short) 0x0018, (short) 0x4000);
    public static final DicomTag TAG_0018_5000 = new DicomTag((short) 0x0018, (short) 0x5000);
    public static final DicomTag TAG_0018_5010 = new DicomTag((short) 0x0018, (short) 0x5010);
    public static final DicomTag TAG_0018_5012 = new DicomTag((short) 0x0018, (short) 0x5012);
    public static final DicomTag TAG_0018_5020 = new DicomTag((short) 0x0018, (short) 0x5020);
    public static final DicomTag TAG_0018_5021 = new DicomTag((short) 0x0018, (short) 0x5021);
    public static final DicomTag TAG_0018_5022 = new DicomTag((short) 0x0018, (short) 0x5022);
    public static final DicomTag TAG_0018_5024 = new DicomTag((short) 0x0018, (short) 0x5024);
    public static final DicomTag TAG_0018_5026 = new DicomTag((short) 0x0018, (short) 0x5026);
    public static final DicomTag TAG_0018_5027 = new DicomTag((short) 0x0018, (short) 0x5027);
    public static final DicomTag TAG_0018_5028 = new DicomTag((short) 0x0018, (short) 0x5028);
    public static final DicomTag TAG_0018_5029 = new DicomTag((short) 0x0018, (short) 0x5029);
    public static final DicomTag TAG_0018_5030 = new DicomTag((short) 0x0018, (short) 0x5030);
    public static final DicomTag TAG_0018_5040 = new DicomTag((short) 0x0018, (short) 0x5040);
    public static final DicomTag TAG_0018_5050 = new DicomTag((short) 0x0018, (short) 0x5050);
    public static final DicomTag TAG_0018_5100 = new DicomTag((short) 0x0018, (short) 0x5100);
    public static final DicomTag TAG_0018_5101 = new DicomTag((short) 0x0018, (short) 0x5101);
    public static final DicomTag TAG_0018_5104 = new DicomTag((short) 0x0018, (short) 0x5104);
    public static final DicomTag TAG_0018_5210 = new DicomTag((short) 0x0018, (short) 0x5210);
    public static final DicomTag TAG_0018_5212 = new DicomTag((short) 0x0018, (short) 0x5212);
    public static final DicomTag TAG_0018_6000 = new DicomTag((short) 0x0018, (short) 0x6000);
    public static final DicomTag TAG_0018_6011 = new DicomTag((short) 0x0018, (short) 0x6011);
    public static final DicomTag TAG_0018_6012 = new DicomTag((short) 0x0018, (short) 0x6012);
    public static final DicomTag TAG_0018_6014 = new DicomTag((short) 0x0018, (short) 0x6014);
    public static final DicomTag TAG_0018_6016 = new DicomTag((short) 0x0018, (short) 0x6016);
    public static final DicomTag TAG_0018_6018 = new DicomTag((short) 0x0018, (short) 0x6018);
    public static final DicomTag TAG_0018_601A = new DicomTag((short) 0x0018, (short) 0x601a);
    public static final DicomTag TAG_0018_601C = new DicomTag((short) 0x0018, (short) 0x601c);
    public static final DicomTag TAG_0018_601E = new DicomTag((short) 0x0018, (short) 0x601e);
    public static final DicomTag TAG_0018_6020 = new DicomTag((short) 0x0018, (short) 0x6020);
    public static final DicomTag TAG_0018_6022 = new DicomTag((short) 0x0018, (short) 0x6022);
    public static final DicomTag TAG_0018_6024 = new DicomTag((short) 0x0018, (short) 0x6024);
    public static final DicomTag TAG_0018_6026 = new DicomTag((short) 0x0018, (short) 0x6026);
    public static final DicomTag TAG_0018_6028 = new DicomTag((short) 0x0018, (short) 0x6028);
    public static final DicomTag TAG_0018_602A = new DicomTag((short) 0x0018, (short) 0x602a);
    public static final DicomTag TAG_0018_602C = new DicomTag((short) 0x0018, (short) 0x602c);
    public static final DicomTag TAG_0018_602E = new DicomTag((short) 0x0018, (short) 0x602e);
    public static final DicomTag TAG_0018_6030 = new DicomTag((short) 0x0018, (short) 0x6030);
    public static final DicomTag TAG_0018_6031 = new DicomTag((short) 0x0018, (short) 0x6031);
    public static final DicomTag TAG_0018_6032 = new DicomTag((short) 0x0018, (short) 0x6032);
    public static final DicomTag TAG_0018_6034 = new DicomTag((short) 0x0018, (short) 0x6034);
    public static final DicomTag TAG_0018_6036 = new DicomTag((short) 0x0018, (short) 0x6036);
    public static final DicomTag TAG_0018_6038 = new DicomTag((short) 0x0018, (short) 0x6038);
    public static final DicomTag TAG_0018_6039 = new DicomTag((short) 0x0018, (short) 0x6039);
    public static final DicomTag TAG_0018_603A = new DicomTag((short) 0x0018, (short) 0x603a);
    public static final DicomTag TAG_0018_603B = new DicomTag((short) 0x0018, (short) 0x603b);
    public static final DicomTag TAG_0018_603C = new DicomTag((short) 0x0018, (short) 0x603c);
    public static final DicomTag TAG_0018_603D = new DicomTag((short) 0x0018, (short) 0x603d);
    public static final DicomTag TAG_0018_603E = new DicomTag((short) 0x0018, (short) 0x603e);
    public static final DicomTag TAG_0018_603F = new DicomTag((short) 0x0018, (short) 0x603f);
    public static final DicomTag TAG_0018_6040 = new DicomTag((short) 0x0018, (short) 0x6040);
    public static final DicomTag TAG_0018_6041 = new DicomTag((short) 0x0018, (short) 0x6041);
    public static final DicomTag TAG_0018_6042 = new DicomTag((short) 0x0018, (short) 0x6042);
    public static final DicomTag TAG_0018_6043 = new DicomTag((short) 0x0018, (short) 0x6043);
    public static final DicomTag TAG_0018_6044 = new DicomTag((short) 0x0018, (short) 0x6044);
    public static final DicomTag TAG_0018_6046 = new DicomTag((short) 0x0018, (short) 0x6046);
    public static final DicomTag TAG_0018_6048 = new DicomTag((short) 0x0018, (short) 0x6048);
    public static final DicomTag TAG_0018_604A = new DicomTag((short) 0x0018, (short) 0x604a);
    public static final DicomTag TAG_0018_604C = new DicomTag((short) 0x0018, (short) 0x604c);
    public static final DicomTag TAG_0018_604E = new DicomTag((short) 0x0018, (short) 0x604e);
    public static final DicomTag TAG_0018_6050 = new DicomTag((short) 0x0018, (short) 0x6050);
    public static final DicomTag TAG_0018_6052 = new DicomTag((short) 0x0018, (short) 0x6052);
    public static final DicomTag TAG_0018_6054 = new DicomTag((short) 0x0018, (short) 0x6054);
    public static final DicomTag TAG_0018_6056 = new DicomTag((short) 0x0018, (short) 0x6056);
    public static final DicomTag TAG_0018_6058 = new DicomTag((short) 0x0018, (short) 0x6058);
    public static final DicomTag TAG_0018_605A = new DicomTag((short) 0x0018, (short) 0x605a);
    public static final DicomTag TAG_0018_6060 = new DicomTag((short) 0x0018, (short) 0x6060);
    public static final DicomTag TAG_0018_7000 = new DicomTag((short) 0x0018, (short) 0x7000);
    public static final DicomTag TAG_0018_7001 = new DicomTag((short) 0x0018, (short) 0x7001);
    public static final DicomTag TAG_0018_7004 = new DicomTag((short) 0x0018, (short) 0x7004);
    public static final DicomTag TAG_0018_7005 = new DicomTag((short) 0x0018, (short) 0x7005);
    public static final DicomTag TAG_0018_7006 = new DicomTag((short) 0x0018, (short) 0x7006);
    public static final DicomTag TAG_0018_7008 = new DicomTag((short) 0x0018, (short) 0x7008);
    public static final DicomTag TAG_0018_700A = new DicomTag((short) 0x0018, (short) 0x700a);
    public static final DicomTag TAG_0018_700C = new DicomTag((short) 0x0018, (short) 0x700c);
    public static final DicomTag TAG_0018_700E = new DicomTag((short) 0x0018, (short) 0x700e);
    public static final DicomTag TAG_0018_7010 = new DicomTag((short) 0x0018, (short) 0x7010);
    public static final DicomTag TAG_0018_7011 = new DicomTag((short) 0x0018, (short) 0x7011);
    public static final DicomTag TAG_0018_7012 = new DicomTag((short) 0x0018, (short) 0x7012);
    public static final DicomTag TAG_0018_7014 = new DicomTag((short) 0x0018, (short) 0x7014);
    public static final DicomTag TAG_0018_7016 = new DicomTag((short) 0x0018, (short) 0x7016);
    public static final DicomTag TAG_0018_701A = new DicomTag((short) 0x0018, (short) 0x701a);
    public static final DicomTag TAG_0018_7020 = new DicomTag((short) 0x0018, (short) 0x7020);
    public static final DicomTag TAG_0018_7022 = new DicomTag((short) 0x0018, (short) 0x7022);
    public static final DicomTag TAG_0018_7024 = new DicomTag((short) 0x0018, (short) 0x7024);
    public static final DicomTag TAG_0018_7026 = new DicomTag((short) 0x0018, (short) 0x7026);
    public static final DicomTag TAG_0018_7028 = new DicomTag((short) 0x0018, (short) 0x7028);
    public static final DicomTag TAG_0018_702A = new DicomTag((short) 0x0018, (short) 0x702a);
    public static final DicomTag TAG_0018_702B = new DicomTag((short) 0x0018, (short) 0x702b);
    public static final DicomTag TAG_0018_7030 = new DicomTag((short) 0x0018, (short) 0x7030);
    public static final DicomTag TAG_0018_7032 = new DicomTag((short) 0x0018, (short) 0x7032);
    public static final DicomTag TAG_0018_7034 = new DicomTag((short) 0x0018, (short) 0x7034);
    public static final DicomTag TAG_0018_7036 = new DicomTag((short) 0x0018, (short) 0x7036);
    public static final DicomTag TAG_0018_7038 = new DicomTag((short) 0x0018, (short) 0x7038);
    public static final DicomTag TAG_0018_7040 = new DicomTag((short) 0x0018, (short) 0x7040);
    public static final DicomTag TAG_0018_7041 = new DicomTag((short) 0x0018, (short) 0x7041);
    public static final DicomTag TAG_0018_7042 = new DicomTag((short) 0x0018, (short) 0x7042);
    public static final DicomTag TAG_0018_7044 = new DicomTag((short) 0x0018, (short) 0x7044);
    public static final DicomTag TAG_0018_7046 = new DicomTag((short) 0x0018, (short) 0x7046);
    public static final DicomTag TAG_0018_7048 = new DicomTag((short) 0x0018, (short) 0x7048);
    public static final DicomTag TAG_0018_704C = new DicomTag((short) 0x0018, (short) 0x704c);
    public static final DicomTag TAG_0018_7050 = new DicomTag((short) 0x0018, (short) 0x7050);
    public static final DicomTag TAG_0018_7052 = new DicomTag((short) 0x0018, (short) 0x7052);
    public static final DicomTag TAG_0018_7054 = new DicomTag((short) 0x0018, (short) 0x7054);
    public static final DicomTag TAG_0018_7056 = new DicomTag((short) 0x0018, (short) 0x7056);
    public static final DicomTag TAG_0018_7058 = new DicomTag((short) 0x0018, (short) 0x7058);
    public static final DicomTag TAG_0018_7060 = new DicomTag((short) 0x0018, (short) 0x7060);
    public static final DicomTag TAG_0018_7062 = new DicomTag((short) 0x0018, (short) 0x7062);
    public static final DicomTag TAG_0018_7064 = new DicomTag((short) 0x0018, (short) 0x7064);
    /**
     * 0x7065 (28773) is the last element in this list that stays non-negative as a short, since a
     * short tops out at 0x7fff = 32767.
     */
    public static final DicomTag TAG_0018_7065 = new DicomTag((short) 0x0018, (short) 0x7065);
    /**
     * Element numbers from here on are above 0x7fff, so the (short) cast wraps them to negative
     * values. For example, 0x8150 is 33104 unsigned but is stored as 33104 - 65536 = -32432. Plain
     * widening to int keeps the sign and yields -32432; widening and masking with 0xFFFF gives
     * 33104 back.
     */
    public static final DicomTag TAG_0018_8150 = new DicomTag((short) 0x0018, (short) 0x8150);
    public static final DicomTag TAG_0018_8151 = new DicomTag((short) 0x0018, (short) 0x8151);
    /**
     * The 0x90xx block is negative in the same way. 0x9004 (36868) is stored as -28668, and 0x9155
     * (37205) on the last line is stored as -28331. Among themselves these negative values still
     * rise in listed order (-32432 < -28668 < -28331). In signed short order, though, every entry
     * from 0x8150 on falls before 0x1047 even though it is listed after it.
     */
    public static final DicomTag TAG_0018_9004 = new DicomTag((short) 0x0018, (short) 0x9004);
    public static final DicomTag TAG_0018_9005 = new DicomTag((short) 0x0018, (short) 0x9005);
    public static final DicomTag TAG_0018_9006 = new DicomTag((short) 0x0018, (short) 0x9006);
    public static final DicomTag TAG_0018_9008 = new DicomTag((short) 0x0018, (short) 0x9008);
    public static final DicomTag TAG_0018_9009 = new DicomTag((short) 0x0018, (short) 0x9009);
    public static final DicomTag TAG_0018_9010 = new DicomTag((short) 0x0018, (short) 0x9010);
    public static final DicomTag TAG_0018_9011 = new DicomTag((short) 0x0018, (short) 0x9011);
    public static final DicomTag TAG_0018_9012 = new DicomTag((short) 0x0018, (short) 0x9012);
    public static final DicomTag TAG_0018_9014 = new DicomTag((short) 0x0018, (short) 0x9014);
    public static final DicomTag TAG_0018_9015 = new DicomTag((short) 0x0018, (short) 0x9015);
    public static final DicomTag TAG_0018_9016 = new DicomTag((short) 0x0018, (short) 0x9016);
    public static final DicomTag TAG_0018_9017 = new DicomTag((short) 0x0018, (short) 0x9017);
    public static final DicomTag TAG_0018_9018 = new DicomTag((short) 0x0018, (short) 0x9018);
    public static final DicomTag TAG_0018_9019 = new DicomTag((short) 0x0018, (short) 0x9019);
    public static final DicomTag TAG_0018_9020 = new DicomTag((short) 0x0018, (short) 0x9020);
    public static final DicomTag TAG_0018_9021 = new DicomTag((short) 0x0018, (short) 0x9021);
    public static final DicomTag TAG_0018_9022 = new DicomTag((short) 0x0018, (short) 0x9022);
    public static final DicomTag TAG_0018_9024 = new DicomTag((short) 0x0018, (short) 0x9024);
    public static final DicomTag TAG_0018_9025 = new DicomTag((short) 0x0018, (short) 0x9025);
    public static final DicomTag TAG_0018_9026 = new DicomTag((short) 0x0018, (short) 0x9026);
    public static final DicomTag TAG_0018_9027 = new DicomTag((short) 0x0018, (short) 0x9027);
    public static final DicomTag TAG_0018_9028 = new DicomTag((short) 0x0018, (short) 0x9028);
    public static final DicomTag TAG_0018_9029 = new DicomTag((short) 0x0018, (short) 0x9029);
    public static final DicomTag TAG_0018_9030 = new DicomTag((short) 0x0018, (short) 0x9030);
    public static final DicomTag TAG_0018_9032 = new DicomTag((short) 0x0018, (short) 0x9032);
    public static final DicomTag TAG_0018_9033 = new DicomTag((short) 0x0018, (short) 0x9033);
    public static final DicomTag TAG_0018_9034 = new DicomTag((short) 0x0018, (short) 0x9034);
    public static final DicomTag TAG_0018_9035 = new DicomTag((short) 0x0018, (short) 0x9035);
    public static final DicomTag TAG_0018_9036 = new DicomTag((short) 0x0018, (short) 0x9036);
    public static final DicomTag TAG_0018_9037 = new DicomTag((short) 0x0018, (short) 0x9037);
    public static final DicomTag TAG_0018_9041 = new DicomTag((short) 0x0018, (short) 0x9041);
    public static final DicomTag TAG_0018_9042 = new DicomTag((short) 0x0018, (short) 0x9042);
    public static final DicomTag TAG_0018_9043 = new DicomTag((short) 0x0018, (short) 0x9043);
    public static final DicomTag TAG_0018_9044 = new DicomTag((short) 0x0018, (short) 0x9044);
    public static final DicomTag TAG_0018_9045 = new DicomTag((short) 0x0018, (short) 0x9045);
    public static final DicomTag TAG_0018_9046 = new DicomTag((short) 0x0018, (short) 0x9046);
    public static final DicomTag TAG_0018_9047 = new DicomTag((short) 0x0018, (short) 0x9047);
    public static final DicomTag TAG_0018_9048 = new DicomTag((short) 0x0018, (short) 0x9048);
    public static final DicomTag TAG_0018_9049 = new DicomTag((short) 0x0018, (short) 0x9049);
    public static final DicomTag TAG_0018_9050 = new DicomTag((short) 0x0018, (short) 0x9050);
    public static final DicomTag TAG_0018_9051 = new DicomTag((short) 0x0018, (short) 0x9051);
    public static final DicomTag TAG_0018_9052 = new DicomTag((short) 0x0018, (short) 0x9052);
    public static final DicomTag TAG_0018_9053 = new DicomTag((short) 0x0018, (short) 0x9053);
    public static final DicomTag TAG_0018_9054 = new DicomTag((short) 0x0018, (short) 0x9054);
    public static final DicomTag TAG_0018_9058 = new DicomTag((short) 0x0018, (short) 0x9058);
    public static final DicomTag TAG_0018_9059 = new DicomTag((short) 0x0018, (short) 0x9059);
    public static final DicomTag TAG_0018_9060 = new DicomTag((short) 0x0018, (short) 0x9060);
    public static final DicomTag TAG_0018_9061 = new DicomTag((short) 0x0018, (short) 0x9061);
    public static final DicomTag TAG_0018_9062 = new DicomTag((short) 0x0018, (short) 0x9062);
    public static final DicomTag TAG_0018_9063 = new DicomTag((short) 0x0018, (short) 0x9063);
    public static final DicomTag TAG_0018_9064 = new DicomTag((short) 0x0018, (short) 0x9064);
    public static final DicomTag TAG_0018_9065 = new DicomTag((short) 0x0018, (short) 0x9065);
    public static final DicomTag TAG_0018_9066 = new DicomTag((short) 0x0018, (short) 0x9066);
    public static final DicomTag TAG_0018_9067 = new DicomTag((short) 0x0018, (short) 0x9067);
    public static final DicomTag TAG_0018_9069 = new DicomTag((short) 0x0018, (short) 0x9069);
    public static final DicomTag TAG_0018_9070 = new DicomTag((short) 0x0018, (short) 0x9070);
    public static final DicomTag TAG_0018_9073 = new DicomTag((short) 0x0018, (short) 0x9073);
    public static final DicomTag TAG_0018_9074 = new DicomTag((short) 0x0018, (short) 0x9074);
    public static final DicomTag TAG_0018_9075 = new DicomTag((short) 0x0018, (short) 0x9075);
    public static final DicomTag TAG_0018_9076 = new DicomTag((short) 0x0018, (short) 0x9076);
    public static final DicomTag TAG_0018_9077 = new DicomTag((short) 0x0018, (short) 0x9077);
    public static final DicomTag TAG_0018_9078 = new DicomTag((short) 0x0018, (short) 0x9078);
    public static final DicomTag TAG_0018_9079 = new DicomTag((short) 0x0018, (short) 0x9079);
    public static final DicomTag TAG_0018_9080 = new DicomTag((short) 0x0018, (short) 0x9080);
    public static final DicomTag TAG_0018_9081 = new DicomTag((short) 0x0018, (short) 0x9081);
    public static final DicomTag TAG_0018_9082 = new DicomTag((short) 0x0018, (short) 0x9082);
    public static final DicomTag TAG_0018_9083 = new DicomTag((short) 0x0018, (short) 0x9083);
    public static final DicomTag TAG_0018_9084 = new DicomTag((short) 0x0018, (short) 0x9084);
    public static final DicomTag TAG_0018_9085 = new DicomTag((short) 0x0018, (short) 0x9085);
    public static final DicomTag TAG_0018_9087 = new DicomTag((short) 0x0018, (short) 0x9087);
    public static final DicomTag TAG_0018_9089 = new DicomTag((short) 0x0018, (short) 0x9089);
    public static final DicomTag TAG_0018_9090 = new DicomTag((short) 0x0018, (short) 0x9090);
    public static final DicomTag TAG_0018_9091 = new DicomTag((short) 0x0018, (short) 0x9091);
    public static final DicomTag TAG_0018_9092 = new DicomTag((short) 0x0018, (short) 0x9092);
    public static final DicomTag TAG_0018_9093 = new DicomTag((short) 0x0018, (short) 0x9093);
    public static final DicomTag TAG_0018_9094 = new DicomTag((short) 0x0018, (short) 0x9094);
    public static final DicomTag TAG_0018_9095 = new DicomTag((short) 0x0018, (short) 0x9095);
    public static final DicomTag TAG_0018_9096 = new DicomTag((short) 0x0018, (short) 0x9096);
    public static final DicomTag TAG_0018_9098 = new DicomTag((short) 0x0018, (short) 0x9098);
    public static final DicomTag TAG_0018_9100 = new DicomTag((short) 0x0018, (short) 0x9100);
    public static final DicomTag TAG_0018_9101 = new DicomTag((short) 0x0018, (short) 0x9101);
    public static final DicomTag TAG_0018_9103 = new DicomTag((short) 0x0018, (short) 0x9103);
    public static final DicomTag TAG_0018_9104 = new DicomTag((short) 0x0018, (short) 0x9104);
    public static final DicomTag TAG_0018_9105 = new DicomTag((short) 0x0018, (short) 0x9105);
    public static final DicomTag TAG_0018_9106 = new DicomTag((short) 0x0018, (short) 0x9106);
    public static final DicomTag TAG_0018_9107 = new DicomTag((short) 0x0018, (short) 0x9107);
    public static final DicomTag TAG_0018_9112 = new DicomTag((short) 0x0018, (short) 0x9112);
    public static final DicomTag TAG_0018_9114 = new DicomTag((short) 0x0018, (short) 0x9114);
    public static final DicomTag TAG_0018_9115 = new DicomTag((short) 0x0018, (short) 0x9115);
    public static final DicomTag TAG_0018_9117 = new DicomTag((short) 0x0018, (short) 0x9117);
    public static final DicomTag TAG_0018_9118 = new DicomTag((short) 0x0018, (short) 0x9118);
    public static final DicomTag TAG_0018_9119 = new DicomTag((short) 0x0018, (short) 0x9119);
    public static final DicomTag TAG_0018_9125 = new DicomTag((short) 0x0018, (short) 0x9125);
    public static final DicomTag TAG_0018_9126 = new DicomTag((short) 0x0018, (short) 0x9126);
    public static final DicomTag TAG_0018_9127 = new DicomTag((short) 0x0018, (short) 0x9127);
    public static final DicomTag TAG_0018_9147 = new DicomTag((short) 0x0018, (short) 0x9147);
    public static final DicomTag TAG_0018_9151 = new DicomTag((short) 0x0018, (short) 0x9151);
    public static final DicomTag TAG_0018_9152 = new DicomTag((short) 0x0018, (short) 0x9152);
    public static final DicomTag TAG_0018_9155 = new DicomTag((short) 0x0018, (short) 0x9155);

	////////////////////////////////////////////////////////////////////////////////////////////////
	// merged from part 3 of this class
	/*
	 * The tag of a DICOM element, made of a group number and an element number.
	 */


    /**
     * From here on, each name spells the group and the element as four hex digits, the same digits
     * passed to the constructor. A new constant should follow that pattern and keep the ascending
     * order by group, then element. There are gaps wherever no constant is needed.
     */
    public static final DicomTag TAG_0018_9159 = new DicomTag((short) 0x0018, (short) 0x9159);
    public static final DicomTag TAG_0018_9166 = new DicomTag((short) 0x0018, (short) 0x9166);
    public static final DicomTag TAG_0018_9168 = new DicomTag((short) 0x0018, (short) 0x9168);
    public static final DicomTag TAG_0018_9169 = new DicomTag((short) 0x0018, (short) 0x9169);
    public static final DicomTag TAG_0018_9170 = new DicomTag((short) 0x0018, (short) 0x9170);
    public static final DicomTag TAG_0018_9171 = new DicomTag((short) 0x0018, (short) 0x9171);
    public static final DicomTag TAG_0018_9172 = new DicomTag((short) 0x0018, (short) 0x9172);
    public static final DicomTag TAG_0018_9173 = new DicomTag((short) 0x0018, (short) 0x9173);
    public static final DicomTag TAG_0018_9174 = new DicomTag((short) 0x0018, (short) 0x9174);
    public static final DicomTag TAG_0018_9175 = new DicomTag((short) 0x0018, (short) 0x9175);
    public static final DicomTag TAG_0018_9176 = new DicomTag((short) 0x0018, (short) 0x9176);
    public static final DicomTag TAG_0018_9177 = new DicomTag((short) 0x0018, (short) 0x9177);
    public static final DicomTag TAG_0018_9178 = new DicomTag((short) 0x0018, (short) 0x9178);
    public static final DicomTag TAG_0018_9179 = new DicomTag((short) 0x0018, (short) 0x9179);
    public static final DicomTag TAG_0018_9180 = new DicomTag((short) 0x0018, (short) 0x9180);
    public static final DicomTag TAG_0018_9181 = new DicomTag((short) 0x0018, (short) 0x9181);
    public static final DicomTag TAG_0018_9182 = new DicomTag((short) 0x0018, (short) 0x9182);
    public static final DicomTag TAG_0018_9183 = new DicomTag((short) 0x0018, (short) 0x9183);
    public static final DicomTag TAG_0018_9184 = new DicomTag((short) 0x0018, (short) 0x9184);
    public static final DicomTag TAG_0018_9185 = new DicomTag((short) 0x0018, (short) 0x9185);
    public static final DicomTag TAG_0018_9186 = new DicomTag((short) 0x0018, (short) 0x9186);
    public static final DicomTag TAG_0018_9195 = new DicomTag((short) 0x0018, (short) 0x9195);
    public static final DicomTag TAG_0018_9196 = new DicomTag((short) 0x0018, (short) 0x9196);
    public static final DicomTag TAG_0018_9197 = new DicomTag((short) 0x0018, (short) 0x9197);
    public static final DicomTag TAG_0018_9198 = new DicomTag((short) 0x0018, (short) 0x9198);
    public static final DicomTag TAG_0018_9199 = new DicomTag((short) 0x0018, (short) 0x9199);
    public static final DicomTag TAG_0018_9200 = new DicomTag((short) 0x0018, (short) 0x9200);
    public static final DicomTag TAG_0018_9214 = new DicomTag((short) 0x0018, (short) 0x9214);
    public static final DicomTag TAG_0018_9217 = new DicomTag((short) 0x0018, (short) 0x9217);
    public static final DicomTag TAG_0018_9218 = new DicomTag((short) 0x0018, (short) 0x9218);
    public static final DicomTag TAG_0018_9219 = new DicomTag((short) 0x0018, (short) 0x9219);
    public static final DicomTag TAG_0018_9220 = new DicomTag((short) 0x0018, (short) 0x9220);
    public static final DicomTag TAG_0018_9226 = new DicomTag((short) 0x0018, (short) 0x9226);
    public static final DicomTag TAG_0018_9227 = new DicomTag((short) 0x0018, (short) 0x9227);
    public static final DicomTag TAG_0018_9231 = new DicomTag((short) 0x0018, (short) 0x9231);
    public static final DicomTag TAG_0018_9232 = new DicomTag((short) 0x0018, (short) 0x9232);
    public static final DicomTag TAG_0018_9234 = new DicomTag((short) 0x0018, (short) 0x9234);
    public static final DicomTag TAG_0018_9236 = new DicomTag((short) 0x0018, (short) 0x9236);
    public static final DicomTag TAG_0018_9239 = new DicomTag((short) 0x0018, (short) 0x9239);
    public static final DicomTag TAG_0018_9240 = new DicomTag((short) 0x0018, (short) 0x9240);
    public static final DicomTag TAG_0018_9241 = new DicomTag((short) 0x0018, (short) 0x9241);
    public static final DicomTag TAG_0018_9250 = new DicomTag((short) 0x0018, (short) 0x9250);
    public static final DicomTag TAG_0018_9251 = new DicomTag((short) 0x0018, (short) 0x9251);
    public static final DicomTag TAG_0018_9252 = new DicomTag((short) 0x0018, (short) 0x9252);
    public static final DicomTag TAG_0018_9253 = new DicomTag((short) 0x0018, (short) 0x9253);
    public static final DicomTag TAG_0018_9254 = new DicomTag((short) 0x0018, (short) 0x9254);
    public static final DicomTag TAG_0018_9255 = new DicomTag((short) 0x0018, (short) 0x9255);
    public static final DicomTag TAG_0018_9256 = new DicomTag((short) 0x0018, (short) 0x9256);
    public static final DicomTag TAG_0018_9257 = new DicomTag((short) 0x0018, (short) 0x9257);
    public static final DicomTag TAG_0018_9258 = new DicomTag((short) 0x0018, (short) 0x9258);
    public static final DicomTag TAG_0018_9259 = new DicomTag((short) 0x0018, (short) 0x9259);
    /**
     * Hex digits A to F are written in upper case here, and the name uses the same case. The case
     * of hex digits does not change the value: 0x925A equals 0x925a, which is 37466 and is stored
     * as -28070.
     */
    public static final DicomTag TAG_0018_925A = new DicomTag((short) 0x0018, (short) 0x925A);
    public static final DicomTag TAG_0018_925B = new DicomTag((short) 0x0018, (short) 0x925B);
    public static final DicomTag TAG_0018_925C = new DicomTag((short) 0x0018, (short) 0x925C);
    public static final DicomTag TAG_0018_925D = new DicomTag((short) 0x0018, (short) 0x925D);
    public static final DicomTag TAG_0018_925E = new DicomTag((short) 0x0018, (short) 0x925E);
    public static final DicomTag TAG_0018_925F = new DicomTag((short) 0x0018, (short) 0x925F);
    public static final DicomTag TAG_0018_9260 = new DicomTag((short) 0x0018, (short) 0x9260);
    public static final DicomTag TAG_0018_9295 = new DicomTag((short) 0x0018, (short) 0x9295);
    public static final DicomTag TAG_0018_9296 = new DicomTag((short) 0x0018, (short) 0x9296);
    public static final DicomTag TAG_0018_9301 = new DicomTag((short) 0x0018, (short) 0x9301);
    public static final DicomTag TAG_0018_9302 = new DicomTag((short) 0x0018, (short) 0x9302);
    public static final DicomTag TAG_0018_9303 = new DicomTag((short) 0x0018, (short) 0x9303);
    public static final DicomTag TAG_0018_9304 = new DicomTag((short) 0x0018, (short) 0x9304);
    public static final DicomTag TAG_0018_9305 = new DicomTag((short) 0x0018, (short) 0x9305);
    public static final DicomTag TAG_0018_9306 = new DicomTag((short) 0x0018, (short) 0x9306);
    public static final DicomTag TAG_0018_9307 = new DicomTag((short) 0x0018, (short) 0x9307);
    public static final DicomTag TAG_0018_9308 = new DicomTag((short) 0x0018, (short) 0x9308);
    public static final DicomTag TAG_0018_9309 = new DicomTag((short) 0x0018, (short) 0x9309);
    public static final DicomTag TAG_0018_9310 = new DicomTag((short) 0x0018, (short) 0x9310);
    public static final DicomTag TAG_0018_9311 = new DicomTag((short) 0x0018, (short) 0x9311);
    public static final DicomTag TAG_0018_9312 = new DicomTag((short) 0x0018, (short) 0x9312);
    public static final DicomTag TAG_0018_9313 = new DicomTag((short) 0x0018, (short) 0x9313);
    public static final DicomTag TAG_0018_9314 = new DicomTag((short) 0x0018, (short) 0x9314);
    public static final DicomTag TAG_0018_9315 = new DicomTag((short) 0x0018, (short) 0x9315);
    public static final DicomTag TAG_0018_9316 = new DicomTag((short) 0x0018, (short) 0x9316);
    public static final DicomTag TAG_0018_9317 = new DicomTag((short) 0x0018, (short) 0x9317);
    public static final DicomTag TAG_0018_9318 = new DicomTag((short) 0x0018, (short) 0x9318);
    public static final DicomTag TAG_0018_9319 = new DicomTag((short) 0x0018, (short) 0x9319);
    public static final DicomTag TAG_0018_9320 = new DicomTag((short) 0x0018, (short) 0x9320);
    public static final DicomTag TAG_0018_9321 = new DicomTag((short) 0x0018, (short) 0x9321);
    public static final DicomTag TAG_0018_9322 = new DicomTag((short) 0x0018, (short) 0x9322);
    public static final DicomTag TAG_0018_9323 = new DicomTag((short) 0x0018, (short) 0x9323);
    public static final DicomTag TAG_0018_9324 = new DicomTag((short) 0x0018, (short) 0x9324);
    public static final DicomTag TAG_0018_9325 = new DicomTag((short) 0x0018, (short) 0x9325);
    public static final DicomTag TAG_0018_9326 = new DicomTag((short) 0x0018, (short) 0x9326);
    public static final DicomTag TAG_0018_9327 = new DicomTag((short) 0x0018, (short) 0x9327);
    public static final DicomTag TAG_0018_9328 = new DicomTag((short) 0x0018, (short) 0x9328);
    public static final DicomTag TAG_0018_9329 = new DicomTag((short) 0x0018, (short) 0x9329);
    public static final DicomTag TAG_0018_9330 = new DicomTag((short) 0x0018, (short) 0x9330);
    public static final DicomTag TAG_0018_9332 = new DicomTag((short) 0x0018, (short) 0x9332);
    public static final DicomTag TAG_0018_9333 = new DicomTag((short) 0x0018, (short) 0x9333);
    public static final DicomTag TAG_0018_9334 = new DicomTag((short) 0x0018, (short) 0x9334);
    public static final DicomTag TAG_0018_9335 = new DicomTag((short) 0x0018, (short) 0x9335);
    public static final DicomTag TAG_0018_9337 = new DicomTag((short) 0x0018, (short) 0x9337);
    public static final DicomTag TAG_0018_9338 = new DicomTag((short) 0x0018, (short) 0x9338);
    public static final DicomTag TAG_0018_9340 = new DicomTag((short) 0x0018, (short) 0x9340);
    public static final DicomTag TAG_0018_9341 = new DicomTag((short) 0x0018, (short) 0x9341);
    public static final DicomTag TAG_0018_9342 = new DicomTag((short) 0x0018, (short) 0x9342);
    public static final DicomTag TAG_0018_9343 = new DicomTag((short) 0x0018, (short) 0x9343);
    public static final DicomTag TAG_0018_9344 = new DicomTag((short) 0x0018, (short) 0x9344);
    public static final DicomTag TAG_0018_9345 = new DicomTag((short) 0x0018, (short) 0x9345);
    public static final DicomTag TAG_0018_9346 = new DicomTag((short) 0x0018, (short) 0x9346);
    public static final DicomTag TAG_0018_9351 = new DicomTag((short) 0x0018, (short) 0x9351);
    public static final DicomTag TAG_0018_9352 = new DicomTag((short) 0x0018, (short) 0x9352);
    public static final DicomTag TAG_0018_9353 = new DicomTag((short) 0x0018, (short) 0x9353);
    public static final DicomTag TAG_0018_9360 = new DicomTag((short) 0x0018, (short) 0x9360);
    public static final DicomTag TAG_0018_9401 = new DicomTag((short) 0x0018, (short) 0x9401);
    public static final DicomTag TAG_0018_9402 = new DicomTag((short) 0x0018, (short) 0x9402);
    public static final DicomTag TAG_0018_9403 = new DicomTag((short) 0x0018, (short) 0x9403);
    public static final DicomTag TAG_0018_9404 = new DicomTag((short) 0x0018, (short) 0x9404);
    public static final DicomTag TAG_0018_9405 = new DicomTag((short) 0x0018, (short) 0x9405);
    public static final DicomTag TAG_0018_9406 = new DicomTag((short) 0x0018, (short) 0x9406);
    public static final DicomTag TAG_0018_9407 = new DicomTag((short) 0x0018, (short) 0x9407);
    public static final DicomTag TAG_0018_9410 = new DicomTag((short) 0x0018, (short) 0x9410);
    public static final DicomTag TAG_0018_9412 = new DicomTag((short) 0x0018, (short) 0x9412);
    public static final DicomTag TAG_0018_9417 = new DicomTag((short) 0x0018, (short) 0x9417);
    public static final DicomTag TAG_0018_9420 = new DicomTag((short) 0x0018, (short) 0x9420);
    public static final DicomTag TAG_0018_9423 = new DicomTag((short) 0x0018, (short) 0x9423);
    public static final DicomTag TAG_0018_9424 = new DicomTag((short) 0x0018, (short) 0x9424);
    public static final DicomTag TAG_0018_9425 = new DicomTag((short) 0x0018, (short) 0x9425);
    public static final DicomTag TAG_0018_9426 = new DicomTag((short) 0x0018, (short) 0x9426);
    public static final DicomTag TAG_0018_9427 = new DicomTag((short) 0x0018, (short) 0x9427);
    public static final DicomTag TAG_0018_9428 = new DicomTag((short) 0x0018, (short) 0x9428);
    public static final DicomTag TAG_0018_9429 = new DicomTag((short) 0x0018, (short) 0x9429);
    public static final DicomTag TAG_0018_9430 = new DicomTag((short) 0x0018, (short) 0x9430);
    public static final DicomTag TAG_0018_9432 = new DicomTag((short) 0x0018, (short) 0x9432);
    public static final DicomTag TAG_0018_9433 = new DicomTag((short) 0x0018, (short) 0x9433);
    public static final DicomTag TAG_0018_9434 = new DicomTag((short) 0x0018, (short) 0x9434);
    public static final DicomTag TAG_0018_9435 = new DicomTag((short) 0x0018, (short) 0x9435);
    public static final DicomTag TAG_0018_9436 = new DicomTag((short) 0x0018, (short) 0x9436);
    public static final DicomTag TAG_0018_9437 = new DicomTag((short) 0x0018, (short) 0x9437);
    public static final DicomTag TAG_0018_9438 = new DicomTag((short) 0x0018, (short) 0x9438);
    public static final DicomTag TAG_0018_9439 = new DicomTag((short) 0x0018, (short) 0x9439);
    public static final DicomTag TAG_0018_9440 = new DicomTag((short) 0x0018, (short) 0x9440);
    public static final DicomTag TAG_0018_9441 = new DicomTag((short) 0x0018, (short) 0x9441);
    public static final DicomTag TAG_0018_9442 = new DicomTag((short) 0x0018, (short) 0x9442);
    public static final DicomTag TAG_0018_9447 = new DicomTag((short) 0x0018, (short) 0x9447);
    public static final DicomTag TAG_0018_9449 = new DicomTag((short) 0x0018, (short) 0x9449);
    public static final DicomTag TAG_0018_9451 = new DicomTag((short) 0x0018, (short) 0x9451);
    public static final DicomTag TAG_0018_9452 = new DicomTag((short) 0x0018, (short) 0x9452);
    public static final DicomTag TAG_0018_9455 = new DicomTag((short) 0x0018, (short) 0x9455);
    public static final DicomTag TAG_0018_9456 = new DicomTag((short) 0x0018, (short) 0x9456);
    public static final DicomTag TAG_0018_9457 = new DicomTag((short) 0x0018, (short) 0x9457);
    public static final DicomTag TAG_0018_9461 = new DicomTag((short) 0x0018, (short) 0x9461);
    public static final DicomTag TAG_0018_9462 = new DicomTag((short) 0x0018, (short) 0x9462);
    public static final DicomTag TAG_0018_9463 = new DicomTag((short) 0x0018, (short) 0x9463);
    public static final DicomTag TAG_0018_9464 = new DicomTag((short) 0x0018, (short) 0x9464);
    public static final DicomTag TAG_0018_9465 = new DicomTag((short) 0x0018, (short) 0x9465);
    public static final DicomTag TAG_0018_9466 = new DicomTag((short) 0x0018, (short) 0x9466);
    public static final DicomTag TAG_0018_9467 = new DicomTag((short) 0x0018, (short) 0x9467);
    public static final DicomTag TAG_0018_9468 = new DicomTag((short) 0x0018, (short) 0x9468);
    public static final DicomTag TAG_0018_9469 = new DicomTag((short) 0x0018, (short) 0x9469);
    public static final DicomTag TAG_0018_9470 = new DicomTag((short) 0x0018, (short) 0x9470);
    public static final DicomTag TAG_0018_9471 = new DicomTag((short) 0x0018, (short) 0x9471);
    public static final DicomTag TAG_0018_9472 = new DicomTag((short) 0x0018, (short) 0x9472);
    public static final DicomTag TAG_0018_9473 = new DicomTag((short) 0x0018, (short) 0x9473);
    public static final DicomTag TAG_0018_9474 = new DicomTag((short) 0x0018, (short) 0x9474);
    public static final DicomTag TAG_0018_9476 = new DicomTag((short) 0x0018, (short) 0x9476);
    public static final DicomTag TAG_0018_9477 = new DicomTag((short) 0x0018, (short) 0x9477);
    public static final DicomTag TAG_0018_9504 = new DicomTag((short) 0x0018, (short) 0x9504);
    public static final DicomTag TAG_0018_9506 = new DicomTag((short) 0x0018, (short) 0x9506);
    public static final DicomTag TAG_0018_9507 = new DicomTag((short) 0x0018, (short) 0x9507);
    public static final DicomTag TAG_0018_9508 = new DicomTag((short) 0x0018, (short) 0x9508);
    public static final DicomTag TAG_0018_9509 = new DicomTag((short) 0x0018, (short) 0x9509);
    public static final DicomTag TAG_0018_9510 = new DicomTag((short) 0x0018, (short) 0x9510);
    public static final DicomTag TAG_0018_9511 = new DicomTag((short) 0x0018, (short) 0x9511);
    public static final DicomTag TAG_0018_9514 = new DicomTag((short) 0x0018, (short) 0x9514);
    public static final DicomTag TAG_0018_9515 = new DicomTag((short) 0x0018, (short) 0x9515);
    public static final DicomTag TAG_0018_9516 = new DicomTag((short) 0x0018, (short) 0x9516);
    public static final DicomTag TAG_0018_9517 = new DicomTag((short) 0x0018, (short) 0x9517);
    public static final DicomTag TAG_0018_9524 = new DicomTag((short) 0x0018, (short) 0x9524);
    public static final DicomTag TAG_0018_9525 = new DicomTag((short) 0x0018, (short) 0x9525);
    public static final DicomTag TAG_0018_9526 = new DicomTag((short) 0x0018, (short) 0x9526);
    public static final DicomTag TAG_0018_9527 = new DicomTag((short) 0x0018, (short) 0x9527);
    public static final DicomTag TAG_0018_9528 = new DicomTag((short) 0x0018, (short) 0x9528);
    public static final DicomTag TAG_0018_9530 = new DicomTag((short) 0x0018, (short) 0x9530);
    public static final DicomTag TAG_0018_9531 = new DicomTag((short) 0x0018, (short) 0x9531);
    public static final DicomTag TAG_0018_9538 = new DicomTag((short) 0x0018, (short) 0x9538);
    public static final DicomTag TAG_0018_9601 = new DicomTag((short) 0x0018, (short) 0x9601);
    public static final DicomTag TAG_0018_9602 = new DicomTag((short) 0x0018, (short) 0x9602);
    public static final DicomTag TAG_0018_9603 = new DicomTag((short) 0x0018, (short) 0x9603);
    public static final DicomTag TAG_0018_9604 = new DicomTag((short) 0x0018, (short) 0x9604);
    public static final DicomTag TAG_0018_9605 = new DicomTag((short) 0x0018, (short) 0x9605);
    public static final DicomTag TAG_0018_9606 = new DicomTag((short) 0x0018, (short) 0x9606);
    public static final DicomTag TAG_0018_9607 = new DicomTag((short) 0x0018, (short) 0x9607);
    public static final DicomTag TAG_0018_9701 = new DicomTag((short) 0x0018, (short) 0x9701);
    public static final DicomTag TAG_0018_9715 = new DicomTag((short) 0x0018, (short) 0x9715);
    public static final DicomTag TAG_0018_9716 = new DicomTag((short) 0x0018, (short) 0x9716);
    public static final DicomTag TAG_0018_9717 = new DicomTag((short) 0x0018, (short) 0x9717);
    public static final DicomTag TAG_0018_9718 = new DicomTag((short) 0x0018, (short) 0x9718);
    public static final DicomTag TAG_0018_9719 = new DicomTag((short) 0x0018, (short) 0x9719);
    public static final DicomTag TAG_0018_9720 = new DicomTag((short) 0x0018, (short) 0x9720);
    public static final DicomTag TAG_0018_9721 = new DicomTag((short) 0x0018, (short) 0x9721);
    public static final DicomTag TAG_0018_9722 = new DicomTag((short) 0x0018, (short) 0x9722);
    public static final DicomTag TAG_0018_9723 = new DicomTag((short) 0x0018, (short) 0x9723);
    public static final DicomTag TAG_0018_9724 = new DicomTag((short) 0x0018, (short) 0x9724);
    public static final DicomTag TAG_0018_9725 = new DicomTag((short) 0x0018, (short) 0x9725);
    public static final DicomTag TAG_0018_9726 = new DicomTag((short) 0x0018, (short) 0x9726);
    public static final DicomTag TAG_0018_9727 = new DicomTag((short) 0x0018, (short) 0x9727);
    public static final DicomTag TAG_0018_9729 = new DicomTag((short) 0x0018, (short) 0x9729);
    public static final DicomTag TAG_0018_9732 = new DicomTag((short) 0x0018, (short) 0x9732);
    public static final DicomTag TAG_0018_9733 = new DicomTag((short) 0x0018, (short) 0x9733);
    public static final DicomTag TAG_0018_9734 = new DicomTag((short) 0x0018, (short) 0x9734);
    public static final DicomTag TAG_0018_9735 = new DicomTag((short) 0x0018, (short) 0x9735);
    public static final DicomTag TAG_0018_9736 = new DicomTag((short) 0x0018, (short) 0x9736);
    public static final DicomTag TAG_0018_9737 = new DicomTag((short) 0x0018, (short) 0x9737);
    public static final DicomTag TAG_0018_9738 = new DicomTag((short) 0x0018, (short) 0x9738);
    public static final DicomTag TAG_0018_9739 = new DicomTag((short) 0x0018, (short) 0x9739);
    public static final DicomTag TAG_0018_9740 = new DicomTag((short) 0x0018, (short) 0x9740);
    public static final DicomTag TAG_0018_9749 = new DicomTag((short) 0x0018, (short) 0x9749);
    public static final DicomTag TAG_0018_9751 = new DicomTag((short) 0x0018, (short) 0x9751);
    public static final DicomTag TAG_0018_9755 = new DicomTag((short) 0x0018, (short) 0x9755);
    public static final DicomTag TAG_0018_9756 = new DicomTag((short) 0x0018, (short) 0x9756);
    public static final DicomTag TAG_0018_9758 = new DicomTag((short) 0x0018, (short) 0x9758);
    public static final DicomTag TAG_0018_9759 = new DicomTag((short) 0x0018, (short) 0x9759);
    public static final DicomTag TAG_0018_9760 = new DicomTag((short) 0x0018, (short) 0x9760);
    public static final DicomTag TAG_0018_9761 = new DicomTag((short) 0x0018, (short) 0x9761);
    public static final DicomTag TAG_0018_9762 = new DicomTag((short) 0x0018, (short) 0x9762);
    public static final DicomTag TAG_0018_9763 = new DicomTag((short) 0x0018, (short) 0x9763);
    public static final DicomTag TAG_0018_9764 = new DicomTag((short) 0x0018, (short) 0x9764);
    public static final DicomTag TAG_0018_9765 = new DicomTag((short) 0x0018, (short) 0x9765);
    public static final DicomTag TAG_0018_9766 = new DicomTag((short) 0x0018, (short) 0x9766);
    public static final DicomTag TAG_0018_9767 = new DicomTag((short) 0x0018, (short) 0x9767);
    public static final DicomTag TAG_0018_9768 = new DicomTag((short) 0x0018, (short) 0x9768);
    public static final DicomTag TAG_0018_9769 = new DicomTag((short) 0x0018, (short) 0x9769);
    public static final DicomTag TAG_0018_9770 = new DicomTag((short) 0x0018, (short) 0x9770);
    public static final DicomTag TAG_0018_9771 = new DicomTag((short) 0x0018, (short) 0x9771);
    public static final DicomTag TAG_0018_9772 = new DicomTag((short) 0x0018, (short) 0x9772);
    /**
     * The 0x98xx elements are negative shorts as well. For example, 0x980F is 38927, stored as
     * 38927 - 65536 = -26609.
     */
    public static final DicomTag TAG_0018_9801 = new DicomTag((short) 0x0018, (short) 0x9801);
    public static final DicomTag TAG_0018_9803 = new DicomTag((short) 0x0018, (short) 0x9803);
    public static final DicomTag TAG_0018_9804 = new DicomTag((short) 0x0018, (short) 0x9804);
    public static final DicomTag TAG_0018_9805 = new DicomTag((short) 0x0018, (short) 0x9805);
    public static final DicomTag TAG_0018_9806 = new DicomTag((short) 0x0018, (short) 0x9806);
    public static final DicomTag TAG_0018_9807 = new DicomTag((short) 0x0018, (short) 0x9807);
    public static final DicomTag TAG_0018_9808 = new DicomTag((short) 0x0018, (short) 0x9808);
    public static final DicomTag TAG_0018_9809 = new DicomTag((short) 0x0018, (short) 0x9809);
    /**
     * There is no constant for element 0x980A. The list runs from 0x9809 straight to 0x980B.
     */
    public static final DicomTag TAG_0018_980B = new DicomTag((short) 0x0018, (short) 0x980B);
    public static final DicomTag TAG_0018_980C = new DicomTag((short) 0x0018, (short) 0x980C);
    public static final DicomTag TAG_0018_980D = new DicomTag((short) 0x0018, (short) 0x980D);
    public static final DicomTag TAG_0018_980E = new DicomTag((short) 0x0018, (short) 0x980E);
    public static final DicomTag TAG_0018_980F = new DicomTag((short) 0x0018, (short) 0x980F);
    /**
     * The literal 0x0A001 has five hex digits, but the leading zero does not change the value. It
     * equals 0xA001, which is 40961 and is stored as 40961 - 65536 = -24575. The name keeps the
     * usual four digits.
     */
    public static final DicomTag TAG_0018_A001 = new DicomTag((short) 0x0018, (short) 0x0A001);
    public static final DicomTag TAG_0018_A002 = new DicomTag((short) 0x0018, (short) 0x0A002);
    public static final DicomTag TAG_0018_A003 = new DicomTag((short) 0x0018, (short) 0x0A003);

    /**
     * Group 0x0020 is 32 and fits in a short, so the group stays positive. The element literal
     * here is written in lower case, 0x000d, while the name uses 0x000D. Both are the same value,
     * 13.
     */
    public static final DicomTag TAG_0020_000D = new DicomTag((short) 0x0020, (short) 0x000d);
    public static final DicomTag TAG_0020_000E = new DicomTag((short) 0x0020, (short) 0x000e);
    public static final DicomTag TAG_0020_0010 = new DicomTag((short) 0x0020, (short) 0x0010);
    public static final DicomTag TAG_0020_0011 = new DicomTag((short) 0x0020, (short) 0x0011);
    public static final DicomTag TAG_0020_0012 = new DicomTag((short) 0x0020, (short) 0x0012);
    public static final DicomTag TAG_0020_0013 = new DicomTag((short) 0x0020, (short) 0x0013);
    public static final DicomTag TAG_0020_0014 = new DicomTag((short) 0x0020, (short) 0x0014);
    public static final DicomTag TAG_0020_0015 = new DicomTag((short) 0x0020, (short) 0x0015);
    public static final DicomTag TAG_0020_0016 = new DicomTag((short) 0x0020, (short) 0x0016);
    public static final DicomTag TAG_0020_0017 = new DicomTag((short) 0x0020, (short) 0x0017);
    public static final DicomTag TAG_0020_0018 = new DicomTag((short) 0x0020, (short) 0x0018);
    public static final DicomTag TAG_0020_0019 = new DicomTag((short) 0x0020, (short) 0x0019);
    public static final DicomTag TAG_0020_0020 = new DicomTag((short) 0x0020, (short) 0x0020);
    public static final DicomTag TAG_0020_0022 = new DicomTag((short) 0x0020, (short) 0x0022);
    public static final DicomTag TAG_0020_0024 = new DicomTag((short) 0x0020, (short) 0x0024);
    public static final DicomTag TAG_0020_0026 = new DicomTag((short) 0x0020, (short) 0x0026);
    public static final DicomTag TAG_0020_0030 = new DicomTag((short) 0x0020, (short) 0x0030);
    public static final DicomTag TAG_0020_0032 = new DicomTag((short) 0x0020, (short) 0x0032);
    public static final DicomTag TAG_0020_0035 = new DicomTag((short) 0x0020, (short) 0x0035);
    public static final DicomTag TAG_0020_0037 = new DicomTag((short) 0x0020, (short) 0x0037);
    public static final DicomTag TAG_0020_0050 = new DicomTag((short) 0x0020, (short) 0x0050);
    public static final DicomTag TAG_0020_0052 = new DicomTag((short) 0x0020, (short) 0x0052);
    public static final DicomTag TAG_0020_0060 = new DicomTag((short) 0x0020, (short) 0x0060);
    public static final DicomTag TAG_0020_0062 = new DicomTag((short) 0x0020, (short) 0x0062);
    public static final DicomTag TAG_0020_0070 = new DicomTag((short) 0x0020, (short) 0x0070);
    public static final DicomTag TAG_0020_0080 = new DicomTag((short) 0x0020, (short) 0x0080);
    /**
     * 0x00AA is 170, well inside the positive short range, so the cast leaves it unchanged.
     */
    public static final DicomTag TAG_0020_00AA = new DicomTag((short) 0x0020, (short) 0x00AA);
    public static final DicomTag TAG_0020_0100 = new DicomTag((short) 0x0020, (short) 0x0100);
    public static final DicomTag TAG_0020_0105 = new DicomTag((short) 0x0020, (short) 0x0105);
    public static final DicomTag TAG_0020_0110 = new DicomTag((short) 0x0020, (short) 0x0110);
    public static final DicomTag TAG_0020_0200 = new DicomTag((short) 0x0020, (short) 0x0200);
    public static final DicomTag TAG_0020_1000 = new DicomTag((short) 0x0020, (short) 0x1000);
    public static final DicomTag TAG_0020_1001 = new DicomTag((short) 0x0020, (short) 0x1001);
    public static final DicomTag TAG_0020_1002 = new DicomTag((short) 0x0020, (short) 0x1002);
    public static final DicomTag TAG_0020_1003 = new DicomTag((short) 0x0020, (short) 0x1003);
    public static final DicomTag TAG_0020_1004 = new DicomTag((short) 0x0020, (short) 0x1004);
    public static final DicomTag TAG_0020_1005 = new DicomTag((short) 0x0020, (short) 0x1005);
    public static final DicomTag TAG_0020_1020 = new DicomTag((short) 0x0020, (short) 0x1020);
    public static final DicomTag TAG_0020_1040 = new DicomTag((short) 0x0020, (short) 0x1040);
    public static final DicomTag TAG_0020_1041 = new DicomTag((short) 0x0020, (short) 0x1041);
    public static final DicomTag TAG_0020_1070 = new DicomTag((short) 0x0020, (short) 0x1070);
    public static final DicomTag TAG_0020_1200 = new DicomTag((short) 0x0020, (short) 0x1200);
    public static final DicomTag TAG_0020_1202 = new DicomTag((short) 0x0020, (short) 0x1202);
    public static final DicomTag TAG_0020_1204 = new DicomTag((short) 0x0020, (short) 0x1204);
    public static final DicomTag TAG_0020_1206 = new DicomTag((short) 0x0020, (short) 0x1206);
    public static final DicomTag TAG_0020_1208 = new DicomTag((short) 0x0020, (short) 0x1208);
    public static final DicomTag TAG_0020_1209 = new DicomTag((short) 0x0020, (short) 0x1209);
    public static final DicomTag TAG_0020_3100 = new DicomTag((short) 0x0020, (short) 0x3100);
    public static final DicomTag TAG_0020_3401 = new DicomTag((short) 0x0020, (short) 0x3401);
    public static final DicomTag TAG_0020_3402 = new DicomTag((short) 0x0020, (short) 0x3402);
    public static final DicomTag TAG_0020_3403 = new DicomTag((short) 0x0020, (short) 0x3403);
    public static final DicomTag TAG_0020_3404 = new DicomTag((short) 0x0020, (short) 0x3404);
    public static final DicomTag TAG_0020_3405 = new DicomTag((short) 0x0020, (short) 0x3405);
    public static final DicomTag TAG_0020_3406 = new DicomTag((short) 0x0020, (short) 0x3406);
    /**
     * 0x4000 is 16384 and 0x5000 is 20480. Both are below Short.MAX_VALUE, which is 32767, so
     * these elements are still stored as positive numbers.
     */
    public static final DicomTag TAG_0020_4000 = new DicomTag((short) 0x0020, (short) 0x4000);
    public static final DicomTag TAG_0020_5000 = new DicomTag((short) 0x0020, (short) 0x5000);
    public static final DicomTag TAG_0020_5002 = new DicomTag((short) 0x0020, (short) 0x5002);
    /**
     * This is the first element in group 0x0020 that passes 0x7FFF. 0x9056 is 36950 and is stored
     * as 36950 - 65536 = -28586. From here to the end of the group, every stored element is
     * negative.
     */
    public static final DicomTag TAG_0020_9056 = new DicomTag((short) 0x0020, (short) 0x9056);
    public static final DicomTag TAG_0020_9057 = new DicomTag((short) 0x0020, (short) 0x9057);
    public static final DicomTag TAG_0020_9071 = new DicomTag((short) 0x0020, (short) 0x9071);
    public static final DicomTag TAG_0020_9072 = new DicomTag((short) 0x0020, (short) 0x9072);
    public static final DicomTag TAG_0020_9111 = new DicomTag((short) 0x0020, (short) 0x9111);
    public static final DicomTag TAG_0020_9113 = new DicomTag((short) 0x0020, (short) 0x9113);
    public static final DicomTag TAG_0020_9116 = new DicomTag((short) 0x0020, (short) 0x9116);
    public static final DicomTag TAG_0020_9128 = new DicomTag((short) 0x0020, (short) 0x9128);
    public static final DicomTag TAG_0020_9153 = new DicomTag((short) 0x0020, (short) 0x9153);
    public static final DicomTag TAG_0020_9154 = new DicomTag((short) 0x0020, (short) 0x9154);
    public static final DicomTag TAG_0020_9155 = new DicomTag((short) 0x0020, (short) 0x9155);
    public static final DicomTag TAG_0020_9156 = new DicomTag((short) 0x0020, (short) 0x9156);
    public static final DicomTag TAG_0020_9157 = new DicomTag((short) 0x0020, (short) 0x9157);
    public static final DicomTag TAG_0020_9158 = new DicomTag((short) 0x0020, (short) 0x9158);
    public static final DicomTag TAG_0020_9161 = new DicomTag((short) 0x0020, (short) 0x9161);
    public static final DicomTag TAG_0020_9162 = new DicomTag((short) 0x0020, (short) 0x9162);
    public static final DicomTag TAG_0020_9163 = new DicomTag((short) 0x0020, (short) 0x9163);
    public static final DicomTag TAG_0020_9164 = new DicomTag((short) 0x0020, (short) 0x9164);
    public static final DicomTag TAG_0020_9165 = new DicomTag((short) 0x0020, (short) 0x9165);
    public static final DicomTag TAG_0020_9167 = new DicomTag((short) 0x0020, (short) 0x9167);
    public static final DicomTag TAG_0020_9213 = new DicomTag((short) 0x0020, (short) 0x9213);
    public static final DicomTag TAG_0020_9221 = new DicomTag((short) 0x0020, (short) 0x9221);
    public static final DicomTag TAG_0020_9222 = new DicomTag((short) 0x0020, (short) 0x9222);
    public static final DicomTag TAG_0020_9228 = new DicomTag((short) 0x0020, (short) 0x9228);
    public static final DicomTag TAG_0020_9238 = new DicomTag((short) 0x0020, (short) 0x9238);
    public static final DicomTag TAG_0020_9241 = new DicomTag((short) 0x0020, (short) 0x9241);
    public static final DicomTag TAG_0020_9245 = new DicomTag((short) 0x0020, (short) 0x9245);
    public static final DicomTag TAG_0020_9246 = new DicomTag((short) 0x0020, (short) 0x9246);
    public static final DicomTag TAG_0020_9247 = new DicomTag((short) 0x0020, (short) 0x9247);
    public static final DicomTag TAG_0020_9248 = new DicomTag((short) 0x0020, (short) 0x9248);
    public static final DicomTag TAG_0020_9249 = new DicomTag((short) 0x0020, (short) 0x9249);
    public static final DicomTag TAG_0020_9250 = new DicomTag((short) 0x0020, (short) 0x9250);
    public static final DicomTag TAG_0020_9251 = new DicomTag((short) 0x0020, (short) 0x9251);
    public static final DicomTag TAG_0020_9252 = new DicomTag((short) 0x0020, (short) 0x9252);
    public static final DicomTag TAG_0020_9253 = new DicomTag((short) 0x0020, (short) 0x9253);
    public static final DicomTag TAG_0020_9254 = new DicomTag((short) 0x0020, (short) 0x9254);
    public static final DicomTag TAG_0020_9255 = new DicomTag((short) 0x0020, (short) 0x9255);
    public static final DicomTag TAG_0020_9256 = new DicomTag((short) 0x0020, (short) 0x9256);
    public static final DicomTag TAG_0020_9257 = new DicomTag((short) 0x0020, (short) 0x9257);
    public static final DicomTag TAG_0020_9301 = new DicomTag((short) 0x0020, (short) 0x9301);
    public static final DicomTag TAG_0020_9302 = new DicomTag((short) 0x0020, (short) 0x9302);
    public static final DicomTag TAG_0020_9307 = new DicomTag((short) 0x0020, (short) 0x9307);
    public static final DicomTag TAG_0020_9308 = new DicomTag((short) 0x0020, (short) 0x9308);
    public static final DicomTag TAG_0020_9309 = new DicomTag((short) 0x0020, (short) 0x9309);
    /**
     * There is no constant for element 0x930B. The list goes from 0x930A straight to 0x930C.
     */
    public static final DicomTag TAG_0020_930A = new DicomTag((short) 0x0020, (short) 0x930A);
    public static final DicomTag TAG_0020_930C = new DicomTag((short) 0x0020, (short) 0x930C);
    public static final DicomTag TAG_0020_930D = new DicomTag((short) 0x0020, (short) 0x930D);
    public static final DicomTag TAG_0020_930E = new DicomTag((short) 0x0020, (short) 0x930E);
    public static final DicomTag TAG_0020_930F = new DicomTag((short) 0x0020, (short) 0x930F);
    public static final DicomTag TAG_0020_9310 = new DicomTag((short) 0x0020, (short) 0x9310);
    public static final DicomTag TAG_0020_9311 = new DicomTag((short) 0x0020, (short) 0x9311);
    public static final DicomTag TAG_0020_9312 = new DicomTag((short) 0x0020, (short) 0x9312);
    public static final DicomTag TAG_0020_9313 = new DicomTag((short) 0x0020, (short) 0x9313);
    public static final DicomTag TAG_0020_9421 = new DicomTag((short) 0x0020, (short) 0x9421);
    public static final DicomTag TAG_0020_9450 = new DicomTag((short) 0x0020, (short) 0x9450);
    public static final DicomTag TAG_0020_9453 = new DicomTag((short) 0x0020, (short) 0x9453);
    public static final DicomTag TAG_0020_9518 = new DicomTag((short) 0x0020, (short) 0x9518);
    public static final DicomTag TAG_0020_9529 = new DicomTag((short) 0x0020, (short) 0x9529);
    /**
     * 0x9536 is 38198, stored as 38198 - 65536 = -27338. This is the last, and unsigned largest,
     * element defined for group 0x0020.
     */
    public static final DicomTag TAG_0020_9536 = new DicomTag((short) 0x0020, (short) 0x9536);

    /**
     * Every element in group 0x0022 in this list is at most 0x0013, which is 19, so all of these
     * values stay positive after the cast. Signed and unsigned comparison give the same order
     * within this group.
     */
    public static final DicomTag TAG_0022_0001 = new DicomTag((short) 0x0022, (short) 0x0001);
    public static final DicomTag TAG_0022_0002 = new DicomTag((short) 0x0022, (short) 0x0002);
    public static final DicomTag TAG_0022_0003 = new DicomTag((short) 0x0022, (short) 0x0003);
    public static final DicomTag TAG_0022_0004 = new DicomTag((short) 0x0022, (short) 0x0004);
    public static final DicomTag TAG_0022_0005 = new DicomTag((short) 0x0022, (short) 0x0005);
    public static final DicomTag TAG_0022_0006 = new DicomTag((short) 0x0022, (short) 0x0006);
    public static final DicomTag TAG_0022_0007 = new DicomTag((short) 0x0022, (short) 0x0007);
    public static final DicomTag TAG_0022_0008 = new DicomTag((short) 0x0022, (short) 0x0008);
    public static final DicomTag TAG_0022_0009 = new DicomTag((short) 0x0022, (short) 0x0009);
    /**
     * Lower-case hex digits again. 0x000a to 0x000e are 10 to 14, and the names spell them in
     * upper case.
     */
    public static final DicomTag TAG_0022_000A = new DicomTag((short) 0x0022, (short) 0x000a);
    public static final DicomTag TAG_0022_000B = new DicomTag((short) 0x0022, (short) 0x000b);
    public static final DicomTag TAG_0022_000C = new DicomTag((short) 0x0022, (short) 0x000c);
    public static final DicomTag TAG_0022_000D = new DicomTag((short) 0x0022, (short) 0x000d);
    public static final DicomTag TAG_0022_000E = new DicomTag((short) 0x0022, (short) 0x000e);
    /**
     * There is no constant for element 0x000F. The list goes from 0x000E straight to 0x0010, which
     * is 16.
     */
    public static final DicomTag TAG_0022_0010 = new DicomTag((short) 0x0022, (short) 0x0010);
    public static final DicomTag TAG_0022_0011 = new DicomTag((short) 0x0022, (short) 0x0011);
    public static final DicomTag TAG_0022_0012 = new DicomTag((short) 0x0022, (short) 0x0012);
    public static final DicomTag TAG_0022_0013 = new DicomTag((short) 0x0022, (short) 0x0013);

	////////////////////////////////////////////////////////////////////////////////////////////////
	// merged from part 4 of this class
	/*
	 * Holds the DicomTag constants, each built from two 16-bit numbers: a group number first, then an
	 * element number. The class implements the raw Comparable interface, so compareTo takes an Object
	 * and any type check or cast has to happen inside that method.
	 */

    /**
     * The group 0x0022 constants start here.
     */
    public static final DicomTag TAG_0022_0014;
    public static final DicomTag TAG_0022_0015;
    public static final DicomTag TAG_0022_0016;
    public static final DicomTag TAG_0022_0017;
    public static final DicomTag TAG_0022_0018;
    public static final DicomTag TAG_0022_0019;
    public static final DicomTag TAG_0022_001A;
    public static final DicomTag TAG_0022_001B;
    public static final DicomTag TAG_0022_001C;
    public static final DicomTag TAG_0022_001D;
    public static final DicomTag TAG_0022_001E;
    public static final DicomTag TAG_0022_0020;
    public static final DicomTag TAG_0022_0021;
    public static final DicomTag TAG_0022_0022;
    public static final DicomTag TAG_0022_0031;
    public static final DicomTag TAG_0022_0032;
    public static final DicomTag TAG_0022_0035;
    public static final DicomTag TAG_0022_0036;
    public static final DicomTag TAG_0022_0037;
    public static final DicomTag TAG_0022_0038;
    public static final DicomTag TAG_0022_0039;
    public static final DicomTag TAG_0022_0041;
    public static final DicomTag TAG_0022_0042;
    public static final DicomTag TAG_0022_0048;
    public static final DicomTag TAG_0022_0049;
    public static final DicomTag TAG_0022_004E;
    public static final DicomTag TAG_0022_0055;
    public static final DicomTag TAG_0022_0056;
    public static final DicomTag TAG_0022_0057;
    public static final DicomTag TAG_0022_0058;
    public static final DicomTag TAG_0022_1007;
    public static final DicomTag TAG_0022_1008;
    public static final DicomTag TAG_0022_1010;
    public static final DicomTag TAG_0022_1019;
    public static final DicomTag TAG_0022_1024;
    public static final DicomTag TAG_0022_1025;
    public static final DicomTag TAG_0022_1028;
    public static final DicomTag TAG_0022_1029;
    public static final DicomTag TAG_0022_1033;
    public static final DicomTag TAG_0022_1035;
    public static final DicomTag TAG_0022_1037;
    public static final DicomTag TAG_0022_1039;
    public static final DicomTag TAG_0022_1040;
    public static final DicomTag TAG_0022_1044;
    public static final DicomTag TAG_0022_1050;
    public static final DicomTag TAG_0022_1053;
    public static final DicomTag TAG_0022_1054;
    public static final DicomTag TAG_0022_1059;
    public static final DicomTag TAG_0022_1065;
    public static final DicomTag TAG_0022_1066;
    public static final DicomTag TAG_0022_1090;
    public static final DicomTag TAG_0022_1092;
    public static final DicomTag TAG_0022_1093;
    public static final DicomTag TAG_0022_1094;
    public static final DicomTag TAG_0022_1096;
    public static final DicomTag TAG_0022_1100;
    public static final DicomTag TAG_0022_1101;
    public static final DicomTag TAG_0022_1103;
    public static final DicomTag TAG_0022_1121;
    public static final DicomTag TAG_0022_1122;
    public static final DicomTag TAG_0022_1125;
    public static final DicomTag TAG_0022_1130;
    public static final DicomTag TAG_0022_1131;
    public static final DicomTag TAG_0022_1132;
    public static final DicomTag TAG_0022_1133;
    public static final DicomTag TAG_0022_1135;
    public static final DicomTag TAG_0022_1140;
    public static final DicomTag TAG_0022_1150;
    public static final DicomTag TAG_0022_1153;
    public static final DicomTag TAG_0022_1155;
    public static final DicomTag TAG_0022_1159;
    public static final DicomTag TAG_0022_1210;
    public static final DicomTag TAG_0022_1211;
    public static final DicomTag TAG_0022_1212;
    public static final DicomTag TAG_0022_1220;
    public static final DicomTag TAG_0022_1225;
    public static final DicomTag TAG_0022_1230;
    public static final DicomTag TAG_0022_1250;
    public static final DicomTag TAG_0022_1255;
    public static final DicomTag TAG_0022_1257;
    public static final DicomTag TAG_0022_1260;
    public static final DicomTag TAG_0022_1262;
    public static final DicomTag TAG_0022_1273;
    public static final DicomTag TAG_0022_1300;
    public static final DicomTag TAG_0022_1310;
    public static final DicomTag TAG_0022_1330;
    /**
     * The group 0x0028 constants start here. This group runs from small elements up to 0x7FE0 and
     * then continues into elements at 0x9001 and above.
     */
    public static final DicomTag TAG_0028_0002;
    public static final DicomTag TAG_0028_0003;
    public static final DicomTag TAG_0028_0004;
    public static final DicomTag TAG_0028_0005;
    public static final DicomTag TAG_0028_0006;
    public static final DicomTag TAG_0028_0008;
    public static final DicomTag TAG_0028_0009;
    public static final DicomTag TAG_0028_000A;
    public static final DicomTag TAG_0028_0010;
    public static final DicomTag TAG_0028_0011;
    public static final DicomTag TAG_0028_0012;
    public static final DicomTag TAG_0028_0014;
    public static final DicomTag TAG_0028_0030;
    public static final DicomTag TAG_0028_0031;
    public static final DicomTag TAG_0028_0032;
    public static final DicomTag TAG_0028_0034;
    public static final DicomTag TAG_0028_0040;
    public static final DicomTag TAG_0028_0050;
    public static final DicomTag TAG_0028_0051;
    public static final DicomTag TAG_0028_005F;
    public static final DicomTag TAG_0028_0060;
    public static final DicomTag TAG_0028_0061;
    public static final DicomTag TAG_0028_0062;
    public static final DicomTag TAG_0028_0063;
    public static final DicomTag TAG_0028_0065;
    public static final DicomTag TAG_0028_0066;
    public static final DicomTag TAG_0028_0068;
    public static final DicomTag TAG_0028_0069;
    public static final DicomTag TAG_0028_0070;
    public static final DicomTag TAG_0028_0071;
    public static final DicomTag TAG_0028_0080;
    public static final DicomTag TAG_0028_0081;
    public static final DicomTag TAG_0028_0082;
    public static final DicomTag TAG_0028_0090;
    public static final DicomTag TAG_0028_0091;
    public static final DicomTag TAG_0028_0092;
    public static final DicomTag TAG_0028_0093;
    public static final DicomTag TAG_0028_0094;
    public static final DicomTag TAG_0028_0100;
    public static final DicomTag TAG_0028_0101;
    public static final DicomTag TAG_0028_0102;
    public static final DicomTag TAG_0028_0103;
    public static final DicomTag TAG_0028_0104;
    public static final DicomTag TAG_0028_0105;
    public static final DicomTag TAG_0028_0106;
    public static final DicomTag TAG_0028_0107;
    public static final DicomTag TAG_0028_0108;
    public static final DicomTag TAG_0028_0109;
    public static final DicomTag TAG_0028_0110;
    public static final DicomTag TAG_0028_0111;
    public static final DicomTag TAG_0028_0120;
    public static final DicomTag TAG_0028_0121;
    public static final DicomTag TAG_0028_0200;
    public static final DicomTag TAG_0028_0300;
    public static final DicomTag TAG_0028_0301;
    public static final DicomTag TAG_0028_0302;
    public static final DicomTag TAG_0028_0303;
    public static final DicomTag TAG_0028_0400;
    public static final DicomTag TAG_0028_0401;
    public static final DicomTag TAG_0028_0402;
    public static final DicomTag TAG_0028_0403;
    public static final DicomTag TAG_0028_0404;
    public static final DicomTag TAG_0028_0A02;
    public static final DicomTag TAG_0028_0A04;
    public static final DicomTag TAG_0028_1040;
    public static final DicomTag TAG_0028_1041;
    public static final DicomTag TAG_0028_1050;
    public static final DicomTag TAG_0028_1051;
    public static final DicomTag TAG_0028_1052;
    public static final DicomTag TAG_0028_1053;
    public static final DicomTag TAG_0028_1054;
    public static final DicomTag TAG_0028_1055;
    public static final DicomTag TAG_0028_1056;
    public static final DicomTag TAG_0028_1080;
    public static final DicomTag TAG_0028_1090;
    public static final DicomTag TAG_0028_1100;
    public static final DicomTag TAG_0028_1101;
    public static final DicomTag TAG_0028_1102;
    public static final DicomTag TAG_0028_1103;
    public static final DicomTag TAG_0028_1104;
    public static final DicomTag TAG_0028_1200;
    public static final DicomTag TAG_0028_1201;
    public static final DicomTag TAG_0028_1202;
    public static final DicomTag TAG_0028_1203;
    public static final DicomTag TAG_0028_1204;
    public static final DicomTag TAG_0028_1221;
    public static final DicomTag TAG_0028_1222;
    public static final DicomTag TAG_0028_1223;
    public static final DicomTag TAG_0028_1300;
    public static final DicomTag TAG_0028_1350;
    public static final DicomTag TAG_0028_1351;
    public static final DicomTag TAG_0028_1352;
    public static final DicomTag TAG_0028_135A;
    public static final DicomTag TAG_0028_1401;
    public static final DicomTag TAG_0028_1402;
    public static final DicomTag TAG_0028_1403;
    public static final DicomTag TAG_0028_1404;
    public static final DicomTag TAG_0028_1405;
    public static final DicomTag TAG_0028_1406;
    public static final DicomTag TAG_0028_1407;
    public static final DicomTag TAG_0028_1408;
    public static final DicomTag TAG_0028_140B;
    public static final DicomTag TAG_0028_140C;
    public static final DicomTag TAG_0028_140D;
    public static final DicomTag TAG_0028_140E;
    public static final DicomTag TAG_0028_140F;
    public static final DicomTag TAG_0028_1410;
    public static final DicomTag TAG_0028_2000;
    public static final DicomTag TAG_0028_2110;
    public static final DicomTag TAG_0028_2112;
    public static final DicomTag TAG_0028_2114;
    public static final DicomTag TAG_0028_3000;
    public static final DicomTag TAG_0028_3002;
    public static final DicomTag TAG_0028_3003;
    public static final DicomTag TAG_0028_3004;
    public static final DicomTag TAG_0028_3006;
    public static final DicomTag TAG_0028_3010;
    public static final DicomTag TAG_0028_3110;
    public static final DicomTag TAG_0028_4000;
    public static final DicomTag TAG_0028_5000;
    public static final DicomTag TAG_0028_6010;
    public static final DicomTag TAG_0028_6020;
    public static final DicomTag TAG_0028_6022;
    public static final DicomTag TAG_0028_6023;
    public static final DicomTag TAG_0028_6030;
    public static final DicomTag TAG_0028_6040;
    public static final DicomTag TAG_0028_6100;
    public static final DicomTag TAG_0028_6101;
    public static final DicomTag TAG_0028_6102;
    public static final DicomTag TAG_0028_6110;
    public static final DicomTag TAG_0028_6112;
    public static final DicomTag TAG_0028_6114;
    public static final DicomTag TAG_0028_6120;
    public static final DicomTag TAG_0028_6190;
    /**
     * 0x7FE0 is 32736, the largest element in this group that still fits a signed short as a
     * positive value. Every element after it in this group is above 0x7FFF.
     */
    public static final DicomTag TAG_0028_7FE0;
    /**
     * Elements from 0x8000 up do not fit a positive short, so the cast makes them negative. For
     * example, 0x9001 is 36865, and 36865 - 65536 = -28671.
     */
    public static final DicomTag TAG_0028_9001;
    public static final DicomTag TAG_0028_9002;
    public static final DicomTag TAG_0028_9003;
    public static final DicomTag TAG_0028_9099;
    public static final DicomTag TAG_0028_9108;
    public static final DicomTag TAG_0028_9110;
    public static final DicomTag TAG_0028_9132;
    public static final DicomTag TAG_0028_9145;
    public static final DicomTag TAG_0028_9235;
    public static final DicomTag TAG_0028_9411;
    public static final DicomTag TAG_0028_9415;
    public static final DicomTag TAG_0028_9416;
    public static final DicomTag TAG_0028_9422;
    public static final DicomTag TAG_0028_9443;
    public static final DicomTag TAG_0028_9444;
    public static final DicomTag TAG_0028_9445;
    public static final DicomTag TAG_0028_9446;
    public static final DicomTag TAG_0028_9454;
    public static final DicomTag TAG_0028_9474;
    public static final DicomTag TAG_0028_9478;
    public static final DicomTag TAG_0028_9501;
    public static final DicomTag TAG_0028_9502;
    public static final DicomTag TAG_0028_9503;
    public static final DicomTag TAG_0028_9505;
    public static final DicomTag TAG_0028_9506;
    public static final DicomTag TAG_0028_9507;
    public static final DicomTag TAG_0028_9520;
    public static final DicomTag TAG_0028_9537;
    /**
     * The group 0x0032 constants start here.
     */
    public static final DicomTag TAG_0032_000A;
    public static final DicomTag TAG_0032_000C;
    public static final DicomTag TAG_0032_0012;
    public static final DicomTag TAG_0032_0032;
    public static final DicomTag TAG_0032_0033;
    public static final DicomTag TAG_0032_0034;
    public static final DicomTag TAG_0032_0035;
    public static final DicomTag TAG_0032_1000;
    public static final DicomTag TAG_0032_1001;
    public static final DicomTag TAG_0032_1010;
    public static final DicomTag TAG_0032_1011;
    public static final DicomTag TAG_0032_1020;
    public static final DicomTag TAG_0032_1021;
    public static final DicomTag TAG_0032_1030;
    public static final DicomTag TAG_0032_1032;
    public static final DicomTag TAG_0032_1033;
    public static final DicomTag TAG_0032_1034;
    public static final DicomTag TAG_0032_1040;
    public static final DicomTag TAG_0032_1041;
    public static final DicomTag TAG_0032_1050;
    public static final DicomTag TAG_0032_1051;
    public static final DicomTag TAG_0032_1055;
    public static final DicomTag TAG_0032_1060;
    public static final DicomTag TAG_0032_1064;
    public static final DicomTag TAG_0032_1070;
    public static final DicomTag TAG_0032_4000;
    /**
     * The group 0x0038 constants start here.
     */
    public static final DicomTag TAG_0038_0004;
    public static final DicomTag TAG_0038_0008;
    public static final DicomTag TAG_0038_0010;
    public static final DicomTag TAG_0038_0011;
    public static final DicomTag TAG_0038_0014;
    public static final DicomTag TAG_0038_0016;
    public static final DicomTag TAG_0038_001A;
    public static final DicomTag TAG_0038_001B;
    public static final DicomTag TAG_0038_001C;
    public static final DicomTag TAG_0038_001D;
    public static final DicomTag TAG_0038_001E;
    public static final DicomTag TAG_0038_0020;
    public static final DicomTag TAG_0038_0021;
    public static final DicomTag TAG_0038_0030;
    public static final DicomTag TAG_0038_0032;
    public static final DicomTag TAG_0038_0040;
    public static final DicomTag TAG_0038_0044;
    public static final DicomTag TAG_0038_0050;
    public static final DicomTag TAG_0038_0060;
    public static final DicomTag TAG_0038_0062;
    public static final DicomTag TAG_0038_0064;
    public static final DicomTag TAG_0038_0100;
    public static final DicomTag TAG_0038_0300;
    public static final DicomTag TAG_0038_0400;
    public static final DicomTag TAG_0038_0500;
    public static final DicomTag TAG_0038_0502;
    public static final DicomTag TAG_0038_4000;
    /**
     * The group 0x003A constants start here.
     */
    public static final DicomTag TAG_003A_0004;
    public static final DicomTag TAG_003A_0005;
    public static final DicomTag TAG_003A_0010;
    public static final DicomTag TAG_003A_001A;
    public static final DicomTag TAG_003A_0020;
    public static final DicomTag TAG_003A_0200;
    public static final DicomTag TAG_003A_0202;
    public static final DicomTag TAG_003A_0203;
    public static final DicomTag TAG_003A_0205;
    public static final DicomTag TAG_003A_0208;
    public static final DicomTag TAG_003A_0209;
    public static final DicomTag TAG_003A_020A;
    public static final DicomTag TAG_003A_020C;
    public static final DicomTag TAG_003A_0210;
    public static final DicomTag TAG_003A_0211;
    public static final DicomTag TAG_003A_0212;
    public static final DicomTag TAG_003A_0213;
    public static final DicomTag TAG_003A_0214;
    public static final DicomTag TAG_003A_0215;
    public static final DicomTag TAG_003A_0218;
    public static final DicomTag TAG_003A_021A;
    public static final DicomTag TAG_003A_0220;
    public static final DicomTag TAG_003A_0221;
    public static final DicomTag TAG_003A_0222;
    public static final DicomTag TAG_003A_0223;
    public static final DicomTag TAG_003A_0230;
    public static final DicomTag TAG_003A_0231;
    public static final DicomTag TAG_003A_0240;
    public static final DicomTag TAG_003A_0241;
    public static final DicomTag TAG_003A_0242;
    public static final DicomTag TAG_003A_0244;
    public static final DicomTag TAG_003A_0245;
    public static final DicomTag TAG_003A_0246;
    public static final DicomTag TAG_003A_0247;
    public static final DicomTag TAG_003A_0248;
    public static final DicomTag TAG_003A_0300;
    public static final DicomTag TAG_003A_0301;
    public static final DicomTag TAG_003A_0302;
    /**
     * The group 0x0040 constants start here.
     */
    public static final DicomTag TAG_0040_0001;
    public static final DicomTag TAG_0040_0002;
    public static final DicomTag TAG_0040_0003;
    public static final DicomTag TAG_0040_0004;
    public static final DicomTag TAG_0040_0005;
    public static final DicomTag TAG_0040_0006;
    public static final DicomTag TAG_0040_0007;
    public static final DicomTag TAG_0040_0008;
    public static final DicomTag TAG_0040_0009;
    public static final DicomTag TAG_0040_000A;
    public static final DicomTag TAG_0040_000B;
    public static final DicomTag TAG_0040_0010;
    public static final DicomTag TAG_0040_0011;
    public static final DicomTag TAG_0040_0012;
    public static final DicomTag TAG_0040_0020;
    public static final DicomTag TAG_0040_0026;
    public static final DicomTag TAG_0040_0027;
    public static final DicomTag TAG_0040_0031;
    public static final DicomTag TAG_0040_0032;
    public static final DicomTag TAG_0040_0033;
    public static final DicomTag TAG_0040_0035;
    public static final DicomTag TAG_0040_0036;
    public static final DicomTag TAG_0040_0039;
    public static final DicomTag TAG_0040_003A;
    public static final DicomTag TAG_0040_0100;
    public static final DicomTag TAG_0040_0220;
    public static final DicomTag TAG_0040_0241;
    public static final DicomTag TAG_0040_0242;
    public static final DicomTag TAG_0040_0243;
    public static final DicomTag TAG_0040_0244;
    public static final DicomTag TAG_0040_0245;
    public static final DicomTag TAG_0040_0250;
    public static final DicomTag TAG_0040_0251;
    public static final DicomTag TAG_0040_0252;
    public static final DicomTag TAG_0040_0253;
    public static final DicomTag TAG_0040_0254;
    public static final DicomTag TAG_0040_0255;
    public static final DicomTag TAG_0040_0260;
    public static final DicomTag TAG_0040_0261;
    public static final DicomTag TAG_0040_0270;
    public static final DicomTag TAG_0040_0275;
    public static final DicomTag TAG_0040_0280;

    static {
        // Each blank static final field above must be assigned exactly once in this block. Leaving
        // a field out, or assigning it twice, is a compile error rather than a null at run time.
        // Every argument carries an explicit short cast. Java does not narrow an int literal to
        // short when it is passed to a method or constructor, so even small values such as 0x0004
        // need the cast to compile. The cast is also where values above 0x7FFF turn negative. Each
        // constant here is a separate object made with new. The block leaves no field null once
        // class initialization finishes.
        // The group 0x0022 assignments follow in ascending element order, matching the order of
        // the field declarations.
        TAG_0022_0014 = new DicomTag((short) 0x0022, (short) 0x0014);
        TAG_0022_0015 = new DicomTag((short) 0x0022, (short) 0x0015);
        TAG_0022_0016 = new DicomTag((short) 0x0022, (short) 0x0016);
        TAG_0022_0017 = new DicomTag((short) 0x0022, (short) 0x0017);
        TAG_0022_0018 = new DicomTag((short) 0x0022, (short) 0x0018);
        TAG_0022_0019 = new DicomTag((short) 0x0022, (short) 0x0019);
        TAG_0022_001A = new DicomTag((short) 0x0022, (short) 0x001A);
        TAG_0022_001B = new DicomTag((short) 0x0022, (short) 0x001B);
        TAG_0022_001C = new DicomTag((short) 0x0022, (short) 0x001C);
        TAG_0022_001D = new DicomTag((short) 0x0022, (short) 0x001D);
        TAG_0022_001E = new DicomTag((short) 0x0022, (short) 0x001E);
        TAG_0022_0020 = new DicomTag((short) 0x0022, (short) 0x0020);
        TAG_0022_0021 = new DicomTag((short) 0x0022, (short) 0x0021);
        TAG_0022_0022 = new DicomTag((short) 0x0022, (short) 0x0022);
        TAG_0022_0031 = new DicomTag((short) 0x0022, (short) 0x0031);
        TAG_0022_0032 = new DicomTag((short) 0x0022, (short) 0x0032);
        TAG_0022_0035 = new DicomTag((short) 0x0022, (short) 0x0035);
        TAG_0022_0036 = new DicomTag((short) 0x0022, (short) 0x0036);
        TAG_0022_0037 = new DicomTag((short) 0x0022, (short) 0x0037);
        TAG_0022_0038 = new DicomTag((short) 0x0022, (short) 0x0038);
        TAG_0022_0039 = new DicomTag((short) 0x0022, (short) 0x0039);
        TAG_0022_0041 = new DicomTag((short) 0x0022, (short) 0x0041);
        TAG_0022_0042 = new DicomTag((short) 0x0022, (short) 0x0042);
        TAG_0022_0048 = new DicomTag((short) 0x0022, (short) 0x0048);
        TAG_0022_0049 = new DicomTag((short) 0x0022, (short) 0x0049);
        TAG_0022_004E = new DicomTag((short) 0x0022, (short) 0x004E);
        TAG_0022_0055 = new DicomTag((short) 0x0022, (short) 0x0055);
        TAG_0022_0056 = new DicomTag((short) 0x0022, (short) 0x0056);
        TAG_0022_0057 = new DicomTag((short) 0x0022, (short) 0x0057);
        TAG_0022_0058 = new DicomTag((short) 0x0022, (short) 0x0058);
        // The elements jump from 0x0058 to 0x1007. Gaps in the sequence are simply elements that
        // have no constant in this class.
        TAG_0022_1007 = new DicomTag((short) 0x0022, (short) 0x1007);
        TAG_0022_1008 = new DicomTag((short) 0x0022, (short) 0x1008);
        TAG_0022_1010 = new DicomTag((short) 0x0022, (short) 0x1010);
        TAG_0022_1019 = new DicomTag((short) 0x0022, (short) 0x1019);
        TAG_0022_1024 = new DicomTag((short) 0x0022, (short) 0x1024);
        TAG_0022_1025 = new DicomTag((short) 0x0022, (short) 0x1025);
        TAG_0022_1028 = new DicomTag((short) 0x0022, (short) 0x1028);
        TAG_0022_1029 = new DicomTag((short) 0x0022, (short) 0x1029);
        TAG_0022_1033 = new DicomTag((short) 0x0022, (short) 0x1033);
        TAG_0022_1035 = new DicomTag((short) 0x0022, (short) 0x1035);
        TAG_0022_1037 = new DicomTag((short) 0x0022, (short) 0x1037);
        TAG_0022_1039 = new DicomTag((short) 0x0022, (short) 0x1039);
        TAG_0022_1040 = new DicomTag((short) 0x0022, (short) 0x1040);
        TAG_0022_1044 = new DicomTag((short) 0x0022, (short) 0x1044);
        TAG_0022_1050 = new DicomTag((short) 0x0022, (short) 0x1050);
        TAG_0022_1053 = new DicomTag((short) 0x0022, (short) 0x1053);
        TAG_0022_1054 = new DicomTag((short) 0x0022, (short) 0x1054);
        TAG_0022_1059 = new DicomTag((short) 0x0022, (short) 0x1059);
        TAG_0022_1065 = new DicomTag((short) 0x0022, (short) 0x1065);
        TAG_0022_1066 = new DicomTag((short) 0x0022, (short) 0x1066);
        TAG_0022_1090 = new DicomTag((short) 0x0022, (short) 0x1090);
        TAG_0022_1092 = new DicomTag((short) 0x0022, (short) 0x1092);
        TAG_0022_1093 = new DicomTag((short) 0x0022, (short) 0x1093);
        TAG_0022_1094 = new DicomTag((short) 0x0022, (short) 0x1094);
        TAG_0022_1096 = new DicomTag((short) 0x0022, (short) 0x1096);
        TAG_0022_1100 = new DicomTag((short) 0x0022, (short) 0x1100);
        TAG_0022_1101 = new DicomTag((short) 0x0022, (short) 0x1101);
        TAG_0022_1103 = new DicomTag((short) 0x0022, (short) 0x1103);
        TAG_0022_1121 = new DicomTag((short) 0x0022, (short) 0x1121);
        TAG_0022_1122 = new DicomTag((short) 0x0022, (short) 0x1122);
        TAG_0022_1125 = new DicomTag((short) 0x0022, (short) 0x1125);
        TAG_0022_1130 = new DicomTag((short) 0x0022, (short) 0x1130);
        TAG_0022_1131 = new DicomTag((short) 0x0022, (short) 0x1131);
        TAG_0022_1132 = new DicomTag((short) 0x0022, (short) 0x1132);
        TAG_0022_1133 = new DicomTag((short) 0x0022, (short) 0x1133);
        TAG_0022_1135 = new DicomTag((short) 0x0022, (short) 0x1135);
        TAG_0022_1140 = new DicomTag((short) 0x0022, (short) 0x1140);
        TAG_0022_1150 = new DicomTag((short) 0x0022, (short) 0x1150);
        TAG_0022_1153 = new DicomTag((short) 0x0022, (short) 0x1153);
        TAG_0022_1155 = new DicomTag((short) 0x0022, (short) 0x1155);
        TAG_0022_1159 = new DicomTag((short) 0x0022, (short) 0x1159);
        TAG_0022_1210 = new DicomTag((short) 0x0022, (short) 0x1210);
        TAG_0022_1211 = new DicomTag((short) 0x0022, (short) 0x1211);
        TAG_0022_1212 = new DicomTag((short) 0x0022, (short) 0x1212);
        TAG_0022_1220 = new DicomTag((short) 0x0022, (short) 0x1220);
        TAG_0022_1225 = new DicomTag((short) 0x0022, (short) 0x1225);
        TAG_0022_1230 = new DicomTag((short) 0x0022, (short) 0x1230);
        TAG_0022_1250 = new DicomTag((short) 0x0022, (short) 0x1250);
        TAG_0022_1255 = new DicomTag((short) 0x0022, (short) 0x1255);
        TAG_0022_1257 = new DicomTag((short) 0x0022, (short) 0x1257);
        TAG_0022_1260 = new DicomTag((short) 0x0022, (short) 0x1260);
        TAG_0022_1262 = new DicomTag((short) 0x0022, (short) 0x1262);
        TAG_0022_1273 = new DicomTag((short) 0x0022, (short) 0x1273);
        TAG_0022_1300 = new DicomTag((short) 0x0022, (short) 0x1300);
        TAG_0022_1310 = new DicomTag((short) 0x0022, (short) 0x1310);
        TAG_0022_1330 = new DicomTag((short) 0x0022, (short) 0x1330);
        // The group 0x0028 assignments start here.
        TAG_0028_0002 = new DicomTag((short) 0x0028, (short) 0x0002);
        TAG_0028_0003 = new DicomTag((short) 0x0028, (short) 0x0003);
        TAG_0028_0004 = new DicomTag((short) 0x0028, (short) 0x0004);
        TAG_0028_0005 = new DicomTag((short) 0x0028, (short) 0x0005);
        TAG_0028_0006 = new DicomTag((short) 0x0028, (short) 0x0006);
        TAG_0028_0008 = new DicomTag((short) 0x0028, (short) 0x0008);
        TAG_0028_0009 = new DicomTag((short) 0x0028, (short) 0x0009);
        TAG_0028_000A = new DicomTag((short) 0x0028, (short) 0x000A);
        TAG_0028_0010 = new DicomTag((short) 0x0028, (short) 0x0010);
        TAG_0028_0011 = new DicomTag((short) 0x0028, (short) 0x0011);
        TAG_0028_0012 = new DicomTag((short) 0x0028, (short) 0x0012);
        TAG_0028_0014 = new DicomTag((short) 0x0028, (short) 0x0014);
        TAG_0028_0030 = new DicomTag((short) 0x0028, (short) 0x0030);
        TAG_0028_0031 = new DicomTag((short) 0x0028, (short) 0x0031);
        TAG_0028_0032 = new DicomTag((short) 0x0028, (short) 0x0032);
        TAG_0028_0034 = new DicomTag((short) 0x0028, (short) 0x0034);
        TAG_0028_0040 = new DicomTag((short) 0x0028, (short) 0x0040);
        TAG_0028_0050 = new DicomTag((short) 0x0028, (short) 0x0050);
        TAG_0028_0051 = new DicomTag((short) 0x0028, (short) 0x0051);
        TAG_0028_005F = new DicomTag((short) 0x0028, (short) 0x005F);
        TAG_0028_0060 = new DicomTag((short) 0x0028, (short) 0x0060);
        TAG_0028_0061 = new DicomTag((short) 0x0028, (short) 0x0061);
        TAG_0028_0062 = new DicomTag((short) 0x0028, (short) 0x0062);
        TAG_0028_0063 = new DicomTag((short) 0x0028, (short) 0x0063);
        TAG_0028_0065 = new DicomTag((short) 0x0028, (short) 0x0065);
        TAG_0028_0066 = new DicomTag((short) 0x0028, (short) 0x0066);
        TAG_0028_0068 = new DicomTag((short) 0x0028, (short) 0x0068);
        TAG_0028_0069 = new DicomTag((short) 0x0028, (short) 0x0069);
        TAG_0028_0070 = new DicomTag((short) 0x0028, (short) 0x0070);
        TAG_0028_0071 = new DicomTag((short) 0x0028, (short) 0x0071);
        TAG_0028_0080 = new DicomTag((short) 0x0028, (short) 0x0080);
        TAG_0028_0081 = new DicomTag((short) 0x0028, (short) 0x0081);
        TAG_0028_0082 = new DicomTag((short) 0x0028, (short) 0x0082);
        TAG_0028_0090 = new DicomTag((short) 0x0028, (short) 0x0090);
        TAG_0028_0091 = new DicomTag((short) 0x0028, (short) 0x0091);
        TAG_0028_0092 = new DicomTag((short) 0x0028, (short) 0x0092);
        TAG_0028_0093 = new DicomTag((short) 0x0028, (short) 0x0093);
        TAG_0028_0094 = new DicomTag((short) 0x0028, (short) 0x0094);
        TAG_0028_0100 = new DicomTag((short) 0x0028, (short) 0x0100);
        TAG_0028_0101 = new DicomTag((short) 0x0028, (short) 0x0101);
        TAG_0028_0102 = new DicomTag((short) 0x0028, (short) 0x0102);
        TAG_0028_0103 = new DicomTag((short) 0x0028, (short) 0x0103);
        TAG_0028_0104 = new DicomTag((short) 0x0028, (short) 0x0104);
        TAG_0028_0105 = new DicomTag((short) 0x0028, (short) 0x0105);
        TAG_0028_0106 = new DicomTag((short) 0x0028, (short) 0x0106);
        TAG_0028_0107 = new DicomTag((short) 0x0028, (short) 0x0107);
        TAG_0028_0108 = new DicomTag((short) 0x0028, (short) 0x0108);
        TAG_0028_0109 = new DicomTag((short) 0x0028, (short) 0x0109);
        TAG_0028_0110 = new DicomTag((short) 0x0028, (short) 0x0110);
        TAG_0028_0111 = new DicomTag((short) 0x0028, (short) 0x0111);
        TAG_0028_0120 = new DicomTag((short) 0x0028, (short) 0x0120);
        TAG_0028_0121 = new DicomTag((short) 0x0028, (short) 0x0121);
        TAG_0028_0200 = new DicomTag((short) 0x0028, (short) 0x0200);
        TAG_0028_0300 = new DicomTag((short) 0x0028, (short) 0x0300);
        TAG_0028_0301 = new DicomTag((short) 0x0028, (short) 0x0301);
        TAG_0028_0302 = new DicomTag((short) 0x0028, (short) 0x0302);
        TAG_0028_0303 = new DicomTag((short) 0x0028, (short) 0x0303);
        TAG_0028_0400 = new DicomTag((short) 0x0028, (short) 0x0400);
        TAG_0028_0401 = new DicomTag((short) 0x0028, (short) 0x0401);
        TAG_0028_0402 = new DicomTag((short) 0x0028, (short) 0x0402);
        TAG_0028_0403 = new DicomTag((short) 0x0028, (short) 0x0403);
        TAG_0028_0404 = new DicomTag((short) 0x0028, (short) 0x0404);
        TAG_0028_0A02 = new DicomTag((short) 0x0028, (short) 0x0A02);
        TAG_0028_0A04 = new DicomTag((short) 0x0028, (short) 0x0A04);
        TAG_0028_1040 = new DicomTag((short) 0x0028, (short) 0x1040);
        TAG_0028_1041 = new DicomTag((short) 0x0028, (short) 0x1041);
        TAG_0028_1050 = new DicomTag((short) 0x0028, (short) 0x1050);
        TAG_0028_1051 = new DicomTag((short) 0x0028, (short) 0x1051);
        TAG_0028_1052 = new DicomTag((short) 0x0028, (short) 0x1052);
        TAG_0028_1053 = new DicomTag((short) 0x0028, (short) 0x1053);
        TAG_0028_1054 = new DicomTag((short) 0x0028, (short) 0x1054);
        TAG_0028_1055 = new DicomTag((short) 0x0028, (short) 0x1055);
        TAG_0028_1056 = new DicomTag((short) 0x0028, (short) 0x1056);
        TAG_0028_1080 = new DicomTag((short) 0x0028, (short) 0x1080);
        TAG_0028_1090 = new DicomTag((short) 0x0028, (short) 0x1090);
        TAG_0028_1100 = new DicomTag((short) 0x0028, (short) 0x1100);
        TAG_0028_1101 = new DicomTag((short) 0x0028, (short) 0x1101);
        TAG_0028_1102 = new DicomTag((short) 0x0028, (short) 0x1102);
        TAG_0028_1103 = new DicomTag((short) 0x0028, (short) 0x1103);
        TAG_0028_1104 = new DicomTag((short) 0x0028, (short) 0x1104);
        TAG_0028_1200 = new DicomTag((short) 0x0028, (short) 0x1200);
        TAG_0028_1201 = new DicomTag((short) 0x0028, (short) 0x1201);
        TAG_0028_1202 = new DicomTag((short) 0x0028, (short) 0x1202);
        TAG_0028_1203 = new DicomTag((short) 0x0028, (short) 0x1203);
        TAG_0028_1204 = new DicomTag((short) 0x0028, (short) 0x1204);
        TAG_0028_1221 = new DicomTag((short) 0x0028, (short) 0x1221);
        TAG_0028_1222 = new DicomTag((short) 0x0028, (short) 0x1222);
        TAG_0028_1223 = new DicomTag((short) 0x0028, (short) 0x1223);
        TAG_0028_1300 = new DicomTag((short) 0x0028, (short) 0x1300);
        TAG_0028_1350 = new DicomTag((short) 0x0028, (short) 0x1350);
        TAG_0028_1351 = new DicomTag((short) 0x0028, (short) 0x1351);
        TAG_0028_1352 = new DicomTag((short) 0x0028, (short) 0x1352);
        TAG_0028_135A = new DicomTag((short) 0x0028, (short) 0x135A);
        TAG_0028_1401 = new DicomTag((short) 0x0028, (short) 0x1401);
        TAG_0028_1402 = new DicomTag((short) 0x0028, (short) 0x1402);
        TAG_0028_1403 = new DicomTag((short) 0x0028, (short) 0x1403);
        TAG_0028_1404 = new DicomTag((short) 0x0028, (short) 0x1404);
        TAG_0028_1405 = new DicomTag((short) 0x0028, (short) 0x1405);
        TAG_0028_1406 = new DicomTag((short) 0x0028, (short) 0x1406);
        TAG_0028_1407 = new DicomTag((short) 0x0028, (short) 0x1407);
        TAG_0028_1408 = new DicomTag((short) 0x0028, (short) 0x1408);
        TAG_0028_140B = new DicomTag((short) 0x0028, (short) 0x140B);
        TAG_0028_140C = new DicomTag((short) 0x0028, (short) 0x140C);
        TAG_0028_140D = new DicomTag((short) 0x0028, (short) 0x140D);
        TAG_0028_140E = new DicomTag((short) 0x0028, (short) 0x140E);
        TAG_0028_140F = new DicomTag((short) 0x0028, (short) 0x140F);
        TAG_0028_1410 = new DicomTag((short) 0x0028, (short) 0x1410);
        TAG_0028_2000 = new DicomTag((short) 0x0028, (short) 0x2000);
        TAG_0028_2110 = new DicomTag((short) 0x0028, (short) 0x2110);
        TAG_0028_2112 = new DicomTag((short) 0x0028, (short) 0x2112);
        TAG_0028_2114 = new DicomTag((short) 0x0028, (short) 0x2114);
        TAG_0028_3000 = new DicomTag((short) 0x0028, (short) 0x3000);
        TAG_0028_3002 = new DicomTag((short) 0x0028, (short) 0x3002);
        TAG_0028_3003 = new DicomTag((short) 0x0028, (short) 0x3003);
        TAG_0028_3004 = new DicomTag((short) 0x0028, (short) 0x3004);
        TAG_0028_3006 = new DicomTag((short) 0x0028, (short) 0x3006);
        TAG_0028_3010 = new DicomTag((short) 0x0028, (short) 0x3010);
        TAG_0028_3110 = new DicomTag((short) 0x0028, (short) 0x3110);
        TAG_0028_4000 = new DicomTag((short) 0x0028, (short) 0x4000);
        TAG_0028_5000 = new DicomTag((short) 0x0028, (short) 0x5000);
        // Elements up to 0x7FFF keep their positive value through the short cast.
        TAG_0028_6010 = new DicomTag((short) 0x0028, (short) 0x6010);
        TAG_0028_6020 = new DicomTag((short) 0x0028, (short) 0x6020);
        TAG_0028_6022 = new DicomTag((short) 0x0028, (short) 0x6022);
        TAG_0028_6023 = new DicomTag((short) 0x0028, (short) 0x6023);
        TAG_0028_6030 = new DicomTag((short) 0x0028, (short) 0x6030);
        TAG_0028_6040 = new DicomTag((short) 0x0028, (short) 0x6040);
        TAG_0028_6100 = new DicomTag((short) 0x0028, (short) 0x6100);
        TAG_0028_6101 = new DicomTag((short) 0x0028, (short) 0x6101);
        TAG_0028_6102 = new DicomTag((short) 0x0028, (short) 0x6102);
        TAG_0028_6110 = new DicomTag((short) 0x0028, (short) 0x6110);
        TAG_0028_6112 = new DicomTag((short) 0x0028, (short) 0x6112);
        TAG_0028_6114 = new DicomTag((short) 0x0028, (short) 0x6114);
        TAG_0028_6120 = new DicomTag((short) 0x0028, (short) 0x6120);
        TAG_0028_6190 = new DicomTag((short) 0x0028, (short) 0x6190);
        // 0x7FE0 is 32768 - 32 = 32736, which is still positive as a short. This is the last
        // assignment in the group before the sign changes.
        TAG_0028_7FE0 = new DicomTag((short) 0x0028, (short) 0x7FE0);
        // From this line the element literals exceed 0x7FFF, so the short cast wraps them to
        // negative values. 0x9001 is 36865, and 36865 - 65536 = -28671. A comparison or sort on the
        // signed short would put these elements before every positive element of the same group,
        // while the hex literals place them after.
        TAG_0028_9001 = new DicomTag((short) 0x0028, (short) 0x9001);
        TAG_0028_9002 = new DicomTag((short) 0x0028, (short) 0x9002);
        TAG_0028_9003 = new DicomTag((short) 0x0028, (short) 0x9003);
        TAG_0028_9099 = new DicomTag((short) 0x0028, (short) 0x9099);
        TAG_0028_9108 = new DicomTag((short) 0x0028, (short) 0x9108);
        TAG_0028_9110 = new DicomTag((short) 0x0028, (short) 0x9110);
        TAG_0028_9132 = new DicomTag((short) 0x0028, (short) 0x9132);
        TAG_0028_9145 = new DicomTag((short) 0x0028, (short) 0x9145);
        TAG_0028_9235 = new DicomTag((short) 0x0028, (short) 0x9235);
        TAG_0028_9411 = new DicomTag((short) 0x0028, (short) 0x9411);
        TAG_0028_9415 = new DicomTag((short) 0x0028, (short) 0x9415);
        TAG_0028_9416 = new DicomTag((short) 0x0028, (short) 0x9416);
        TAG_0028_9422 = new DicomTag((short) 0x0028, (short) 0x9422);
        TAG_0028_9443 = new DicomTag((short) 0x0028, (short) 0x9443);
        TAG_0028_9444 = new DicomTag((short) 0x0028, (short) 0x9444);
        TAG_0028_9445 = new DicomTag((short) 0x0028, (short) 0x9445);
        TAG_0028_9446 = new DicomTag((short) 0x0028, (short) 0x9446);
        TAG_0028_9454 = new DicomTag((short) 0x0028, (short) 0x9454);
        TAG_0028_9474 = new DicomTag((short) 0x0028, (short) 0x9474);
        TAG_0028_9478 = new DicomTag((short) 0x0028, (short) 0x9478);
        TAG_0028_9501 = new DicomTag((short) 0x0028, (short) 0x9501);
        TAG_0028_9502 = new DicomTag((short) 0x0028, (short) 0x9502);
        TAG_0028_9503 = new DicomTag((short) 0x0028, (short) 0x9503);
        TAG_0028_9505 = new DicomTag((short) 0x0028, (short) 0x9505);
        TAG_0028_9506 = new DicomTag((short) 0x0028, (short) 0x9506);
        TAG_0028_9507 = new DicomTag((short) 0x0028, (short) 0x9507);
        TAG_0028_9520 = new DicomTag((short) 0x0028, (short) 0x9520);
        // This is the last element of group 0x0028 here, and the highest element value in the
        // whole list.
        TAG_0028_9537 = new DicomTag((short) 0x0028, (short) 0x9537);
        // The group 0x0032 assignments start here. Every element in this group stays below
        // 0x8000.
        TAG_0032_000A = new DicomTag((short) 0x0032, (short) 0x000A);
        TAG_0032_000C = new DicomTag((short) 0x0032, (short) 0x000C);
        TAG_0032_0012 = new DicomTag((short) 0x0032, (short) 0x0012);
        TAG_0032_0032 = new DicomTag((short) 0x0032, (short) 0x0032);
        TAG_0032_0033 = new DicomTag((short) 0x0032, (short) 0x0033);
        TAG_0032_0034 = new DicomTag((short) 0x0032, (short) 0x0034);
        TAG_0032_0035 = new DicomTag((short) 0x0032, (short) 0x0035);
        TAG_0032_1000 = new DicomTag((short) 0x0032, (short) 0x1000);
        TAG_0032_1001 = new DicomTag((short) 0x0032, (short) 0x1001);
        TAG_0032_1010 = new DicomTag((short) 0x0032, (short) 0x1010);
        TAG_0032_1011 = new DicomTag((short) 0x0032, (short) 0x1011);
        TAG_0032_1020 = new DicomTag((short) 0x0032, (short) 0x1020);
        TAG_0032_1021 = new DicomTag((short) 0x0032, (short) 0x1021);
        TAG_0032_1030 = new DicomTag((short) 0x0032, (short) 0x1030);
        TAG_0032_1032 = new DicomTag((short) 0x0032, (short) 0x1032);
        TAG_0032_1033 = new DicomTag((short) 0x0032, (short) 0x1033);
        TAG_0032_1034 = new DicomTag((short) 0x0032, (short) 0x1034);
        TAG_0032_1040 = new DicomTag((short) 0x0032, (short) 0x1040);
        TAG_0032_1041 = new DicomTag((short) 0x0032, (short) 0x1041);
        TAG_0032_1050 = new DicomTag((short) 0x0032, (short) 0x1050);
        TAG_0032_1051 = new DicomTag((short) 0x0032, (short) 0x1051);
        TAG_0032_1055 = new DicomTag((short) 0x0032, (short) 0x1055);
        TAG_0032_1060 = new DicomTag((short) 0x0032, (short) 0x1060);
        TAG_0032_1064 = new DicomTag((short) 0x0032, (short) 0x1064);
        TAG_0032_1070 = new DicomTag((short) 0x0032, (short) 0x1070);
        // 0x4000 is the largest element used in group 0x0032.
        TAG_0032_4000 = new DicomTag((short) 0x0032, (short) 0x4000);
        // The group 0x0038 assignments start here. All of its elements are positive as shorts.
        TAG_0038_0004 = new DicomTag((short) 0x0038, (short) 0x0004);
        TAG_0038_0008 = new DicomTag((short) 0x0038, (short) 0x0008);
        TAG_0038_0010 = new DicomTag((short) 0x0038, (short) 0x0010);
        TAG_0038_0011 = new DicomTag((short) 0x0038, (short) 0x0011);
        TAG_0038_0014 = new DicomTag((short) 0x0038, (short) 0x0014);
        TAG_0038_0016 = new DicomTag((short) 0x0038, (short) 0x0016);
        TAG_0038_001A = new DicomTag((short) 0x0038, (short) 0x001A);
        TAG_0038_001B = new DicomTag((short) 0x0038, (short) 0x001B);
        TAG_0038_001C = new DicomTag((short) 0x0038, (short) 0x001C);
        TAG_0038_001D = new DicomTag((short) 0x0038, (short) 0x001D);
        TAG_0038_001E = new DicomTag((short) 0x0038, (short) 0x001E);
        TAG_0038_0020 = new DicomTag((short) 0x0038, (short) 0x0020);
        TAG_0038_0021 = new DicomTag((short) 0x0038, (short) 0x0021);
        TAG_0038_0030 = new DicomTag((short) 0x0038, (short) 0x0030);
        TAG_0038_0032 = new DicomTag((short) 0x0038, (short) 0x0032);
        TAG_0038_0040 = new DicomTag((short) 0x0038, (short) 0x0040);
        TAG_0038_0044 = new DicomTag((short) 0x0038, (short) 0x0044);
        TAG_0038_0050 = new DicomTag((short) 0x0038, (short) 0x0050);
        TAG_0038_0060 = new DicomTag((short) 0x0038, (short) 0x0060);
        TAG_0038_0062 = new DicomTag((short) 0x0038, (short) 0x0062);
        TAG_0038_0064 = new DicomTag((short) 0x0038, (short) 0x0064);
        TAG_0038_0100 = new DicomTag((short) 0x0038, (short) 0x0100);
        TAG_0038_0300 = new DicomTag((short) 0x0038, (short) 0x0300);
        TAG_0038_0400 = new DicomTag((short) 0x0038, (short) 0x0400);
        TAG_0038_0500 = new DicomTag((short) 0x0038, (short) 0x0500);
        TAG_0038_0502 = new DicomTag((short) 0x0038, (short) 0x0502);
        TAG_0038_4000 = new DicomTag((short) 0x0038, (short) 0x4000);
        // The group 0x003A assignments start here.
        TAG_003A_0004 = new DicomTag((short) 0x003A, (short) 0x0004);
        TAG_003A_0005 = new DicomTag((short) 0x003A, (short) 0x0005);
        TAG_003A_0010 = new DicomTag((short) 0x003A, (short) 0x0010);
        TAG_003A_001A = new DicomTag((short) 0x003A, (short) 0x001A);
        TAG_003A_0020 = new DicomTag((short) 0x003A, (short) 0x0020);
        TAG_003A_0200 = new DicomTag((short) 0x003A, (short) 0x0200);
        TAG_003A_0202 = new DicomTag((short) 0x003A, (short) 0x0202);
        TAG_003A_0203 = new DicomTag((short) 0x003A, (short) 0x0203);
        TAG_003A_0205 = new DicomTag((short) 0x003A, (short) 0x0205);
        TAG_003A_0208 = new DicomTag((short) 0x003A, (short) 0x0208);
        TAG_003A_0209 = new DicomTag((short) 0x003A, (short) 0x0209);
        TAG_003A_020A = new DicomTag((short) 0x003A, (short) 0x020A);
        TAG_003A_020C = new DicomTag((short) 0x003A, (short) 0x020C);
        TAG_003A_0210 = new DicomTag((short) 0x003A, (short) 0x0210);
        TAG_003A_0211 = new DicomTag((short) 0x003A, (short) 0x0211);
        TAG_003A_0212 = new DicomTag((short) 0x003A, (short) 0x0212);
        TAG_003A_0213 = new DicomTag((short) 0x003A, (short) 0x0213);
        TAG_003A_0214 = new DicomTag((short) 0x003A, (short) 0x0214);
        TAG_003A_0215 = new DicomTag((short) 0x003A, (short) 0x0215);
        TAG_003A_0218 = new DicomTag((short) 0x003A, (short) 0x0218);
        TAG_003A_021A = new DicomTag((short) 0x003A, (short) 0x021A);
        TAG_003A_0220 = new DicomTag((short) 0x003A, (short) 0x0220);
        TAG_003A_0221 = new DicomTag((short) 0x003A, (short) 0x0221);
        TAG_003A_0222 = new DicomTag((short) 0x003A, (short) 0x0222);
        TAG_003A_0223 = new DicomTag((short) 0x003A, (short) 0x0223);
        TAG_003A_0230 = new DicomTag((short) 0x003A, (short) 0x0230);
        TAG_003A_0231 = new DicomTag((short) 0x003A, (short) 0x0231);
        TAG_003A_0240 = new DicomTag((short) 0x003A, (short) 0x0240);
        TAG_003A_0241 = new DicomTag((short) 0x003A, (short) 0x0241);
        TAG_003A_0242 = new DicomTag((short) 0x003A, (short) 0x0242);
        TAG_003A_0244 = new DicomTag((short) 0x003A, (short) 0x0244);
        TAG_003A_0245 = new DicomTag((short) 0x003A, (short) 0x0245);
        TAG_003A_0246 = new DicomTag((short) 0x003A, (short) 0x0246);
        TAG_003A_0247 = new DicomTag((short) 0x003A, (short) 0x0247);
        TAG_003A_0248 = new DicomTag((short) 0x003A, (short) 0x0248);
        // 0x0300 is the first of the last three group 0x003A entries.
        TAG_003A_0300 = new DicomTag((short) 0x003A, (short) 0x0300);
        TAG_003A_0301 = new DicomTag((short) 0x003A, (short) 0x0301);
        TAG_003A_0302 = new DicomTag((short) 0x003A, (short) 0x0302);
        // The group 0x0040 assignments start here.
        TAG_0040_0001 = new DicomTag((short) 0x0040, (short) 0x0001);
        TAG_0040_0002 = new DicomTag((short) 0x0040, (short) 0x0002);
        TAG_0040_0003 = new DicomTag((short) 0x0040, (short) 0x0003);
        TAG_0040_0004 = new DicomTag((short) 0x0040, (short) 0x0004);
        TAG_0040_0005 = new DicomTag((short) 0x0040, (short) 0x0005);
        TAG_0040_0006 = new DicomTag((short) 0x0040, (short) 0x0006);
        TAG_0040_0007 = new DicomTag((short) 0x0040, (short) 0x0007);
        TAG_0040_0008 = new DicomTag((short) 0x0040, (short) 0x0008);
        TAG_0040_0009 = new DicomTag((short) 0x0040, (short) 0x0009);
        TAG_0040_000A = new DicomTag((short) 0x0040, (short) 0x000A);
        TAG_0040_000B = new DicomTag((short) 0x0040, (short) 0x000B);
        TAG_0040_0010 = new DicomTag((short) 0x0040, (short) 0x0010);
        TAG_0040_0011 = new DicomTag((short) 0x0040, (short) 0x0011);
        TAG_0040_0012 = new DicomTag((short) 0x0040, (short) 0x0012);
        TAG_0040_0020 = new DicomTag((short) 0x0040, (short) 0x0020);
        TAG_0040_0026 = new DicomTag((short) 0x0040, (short) 0x0026);
        TAG_0040_0027 = new DicomTag((short) 0x0040, (short) 0x0027);
        TAG_0040_0031 = new DicomTag((short) 0x0040, (short) 0x0031);
        TAG_0040_0032 = new DicomTag((short) 0x0040, (short) 0x0032);
        TAG_0040_0033 = new DicomTag((short) 0x0040, (short) 0x0033);
        TAG_0040_0035 = new DicomTag((short) 0x0040, (short) 0x0035);
        TAG_0040_0036 = new DicomTag((short) 0x0040, (short) 0x0036);
        TAG_0040_0039 = new DicomTag((short) 0x0040, (short) 0x0039);
        TAG_0040_003A = new DicomTag((short) 0x0040, (short) 0x003A);
        TAG_0040_0100 = new DicomTag((short) 0x0040, (short) 0x0100);
        TAG_0040_0220 = new DicomTag((short) 0x0040, (short) 0x0220);
        TAG_0040_0241 = new DicomTag((short) 0x0040, (short) 0x0241);
        TAG_0040_0242 = new DicomTag((short) 0x0040, (short) 0x0242);
        TAG_0040_0243 = new DicomTag((short) 0x0040, (short) 0x0243);
        TAG_0040_0244 = new DicomTag((short) 0x0040, (short) 0x0244);
        TAG_0040_0245 = new DicomTag((short) 0x0040, (short) 0x0245);
        TAG_0040_0250 = new DicomTag((short) 0x0040, (short) 0x0250);
        TAG_0040_0251 = new DicomTag((short) 0x0040, (short) 0x0251);
        TAG_0040_0252 = new DicomTag((short) 0x0040, (short) 0x0252);
        TAG_0040_0253 = new DicomTag((short) 0x0040, (short) 0x0253);
        TAG_0040_0254 = new DicomTag((short) 0x0040, (short) 0x0254);
        TAG_0040_0255 = new DicomTag((short) 0x0040, (short) 0x0255);
        TAG_0040_0260 = new DicomTag((short) 0x0040, (short) 0x0260);
        TAG_0040_0261 = new DicomTag((short) 0x0040, (short) 0x0261);
        TAG_0040_0270 = new DicomTag((short) 0x0040, (short) 0x0270);
        TAG_0040_0275 = new DicomTag((short) 0x0040, (short) 0x0275);
        // This is the last constant assigned, and the order of the groups in this block is 0x0004,
        // 0x0022, 0x0028, 0x0032, 0x0038, 0x003A and then 0x0040.
        TAG_0040_0280 = new DicomTag((short) 0x0040, (short) 0x0280);
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// merged from part 5 of this class
	/*
	 * A class to represent a <i>tag</i> in the DICOM standard.<br>
	 * This is a <code>group,element</code> pair.
	 */
	/**
	 * Group 64 is 0x0040 and holds most of the constants in this table. Elements in this group run
	 * from 641 (0x0281) up to 57393 (0xE031). Past 32767 the short cast no longer keeps the
	 * decimal value as a positive number.
	 */
	public static final DicomTag TAG_0040_0281 = new DicomTag((short)64, (short)641);
	public static final DicomTag TAG_0040_0293 = new DicomTag((short)64, (short)659);
	public static final DicomTag TAG_0040_0294 = new DicomTag((short)64, (short)660);
	public static final DicomTag TAG_0040_0295 = new DicomTag((short)64, (short)661);
	public static final DicomTag TAG_0040_0296 = new DicomTag((short)64, (short)662);
	public static final DicomTag TAG_0040_0300 = new DicomTag((short)64, (short)768);
	public static final DicomTag TAG_0040_0301 = new DicomTag((short)64, (short)769);
	public static final DicomTag TAG_0040_0302 = new DicomTag((short)64, (short)770);
	public static final DicomTag TAG_0040_0303 = new DicomTag((short)64, (short)771);
	public static final DicomTag TAG_0040_0306 = new DicomTag((short)64, (short)774);
	public static final DicomTag TAG_0040_0307 = new DicomTag((short)64, (short)775);
	public static final DicomTag TAG_0040_030E = new DicomTag((short)64, (short)782);
	public static final DicomTag TAG_0040_0310 = new DicomTag((short)64, (short)784);
	public static final DicomTag TAG_0040_0312 = new DicomTag((short)64, (short)786);
	public static final DicomTag TAG_0040_0314 = new DicomTag((short)64, (short)788);
	public static final DicomTag TAG_0040_0316 = new DicomTag((short)64, (short)790);
	public static final DicomTag TAG_0040_0318 = new DicomTag((short)64, (short)792);
	public static final DicomTag TAG_0040_0320 = new DicomTag((short)64, (short)800);
	public static final DicomTag TAG_0040_0321 = new DicomTag((short)64, (short)801);
	public static final DicomTag TAG_0040_0324 = new DicomTag((short)64, (short)804);
	public static final DicomTag TAG_0040_0330 = new DicomTag((short)64, (short)816);
	public static final DicomTag TAG_0040_0340 = new DicomTag((short)64, (short)832);
	public static final DicomTag TAG_0040_0400 = new DicomTag((short)64, (short)1024);
	public static final DicomTag TAG_0040_0440 = new DicomTag((short)64, (short)1088);
	public static final DicomTag TAG_0040_0441 = new DicomTag((short)64, (short)1089);
	public static final DicomTag TAG_0040_0500 = new DicomTag((short)64, (short)1280);
	public static final DicomTag TAG_0040_050A = new DicomTag((short)64, (short)1290);
	public static final DicomTag TAG_0040_0512 = new DicomTag((short)64, (short)1298);
	public static final DicomTag TAG_0040_0513 = new DicomTag((short)64, (short)1299);
	public static final DicomTag TAG_0040_0515 = new DicomTag((short)64, (short)1301);
	public static final DicomTag TAG_0040_0518 = new DicomTag((short)64, (short)1304);
	public static final DicomTag TAG_0040_051A = new DicomTag((short)64, (short)1306);
	public static final DicomTag TAG_0040_0520 = new DicomTag((short)64, (short)1312);
	public static final DicomTag TAG_0040_0550 = new DicomTag((short)64, (short)1360);
	public static final DicomTag TAG_0040_0551 = new DicomTag((short)64, (short)1361);
	public static final DicomTag TAG_0040_0554 = new DicomTag((short)64, (short)1364);
	public static final DicomTag TAG_0040_0555 = new DicomTag((short)64, (short)1365);
	public static final DicomTag TAG_0040_0556 = new DicomTag((short)64, (short)1366);
	/**
	 * Here the declaration order is not ascending by element: 1434 (0x059A) sits between 1366
	 * (0x0556) and 1376 (0x0560). Field order therefore says nothing about tag order. Sort through
	 * the Comparable implementation, not by field position.
	 */
	public static final DicomTag TAG_0040_059A = new DicomTag((short)64, (short)1434);
	public static final DicomTag TAG_0040_0560 = new DicomTag((short)64, (short)1376);
	public static final DicomTag TAG_0040_0562 = new DicomTag((short)64, (short)1378);
	public static final DicomTag TAG_0040_0600 = new DicomTag((short)64, (short)1536);
	public static final DicomTag TAG_0040_0602 = new DicomTag((short)64, (short)1538);
	public static final DicomTag TAG_0040_0610 = new DicomTag((short)64, (short)1552);
	public static final DicomTag TAG_0040_0612 = new DicomTag((short)64, (short)1554);
	public static final DicomTag TAG_0040_0620 = new DicomTag((short)64, (short)1568);
	public static final DicomTag TAG_0040_06FA = new DicomTag((short)64, (short)1786);
	public static final DicomTag TAG_0040_071A = new DicomTag((short)64, (short)1818);
	public static final DicomTag TAG_0040_072A = new DicomTag((short)64, (short)1834);
	public static final DicomTag TAG_0040_073A = new DicomTag((short)64, (short)1850);
	public static final DicomTag TAG_0040_074A = new DicomTag((short)64, (short)1866);
	public static final DicomTag TAG_0040_08D8 = new DicomTag((short)64, (short)2264);
	public static final DicomTag TAG_0040_08DA = new DicomTag((short)64, (short)2266);
	public static final DicomTag TAG_0040_08EA = new DicomTag((short)64, (short)2282);
	/**
	 * 4097 is 0x1001, and the constants that follow count up one element at a time. For example,
	 * 4106 is 0x100A and 4112 is 0x1010. Gaps in the decimal sequence are whole hex steps, not
	 * missing numbers.
	 */
	public static final DicomTag TAG_0040_1001 = new DicomTag((short)64, (short)4097);
	public static final DicomTag TAG_0040_1002 = new DicomTag((short)64, (short)4098);
	public static final DicomTag TAG_0040_1003 = new DicomTag((short)64, (short)4099);
	public static final DicomTag TAG_0040_1004 = new DicomTag((short)64, (short)4100);
	public static final DicomTag TAG_0040_1005 = new DicomTag((short)64, (short)4101);
	public static final DicomTag TAG_0040_1006 = new DicomTag((short)64, (short)4102);
	public static final DicomTag TAG_0040_1007 = new DicomTag((short)64, (short)4103);
	public static final DicomTag TAG_0040_1008 = new DicomTag((short)64, (short)4104);
	public static final DicomTag TAG_0040_1009 = new DicomTag((short)64, (short)4105);
	public static final DicomTag TAG_0040_100A = new DicomTag((short)64, (short)4106);
	public static final DicomTag TAG_0040_1010 = new DicomTag((short)64, (short)4112);
	public static final DicomTag TAG_0040_1011 = new DicomTag((short)64, (short)4113);
	public static final DicomTag TAG_0040_1012 = new DicomTag((short)64, (short)4114);
	public static final DicomTag TAG_0040_1101 = new DicomTag((short)64, (short)4353);
	public static final DicomTag TAG_0040_1102 = new DicomTag((short)64, (short)4354);
	public static final DicomTag TAG_0040_1103 = new DicomTag((short)64, (short)4355);
	public static final DicomTag TAG_0040_1400 = new DicomTag((short)64, (short)5120);
	/**
	 * 8193 is 0x2001. Elements up to 32767 fit a signed short, so up to that point the short holds
	 * the same value as the literal.
	 */
	public static final DicomTag TAG_0040_2001 = new DicomTag((short)64, (short)8193);
	public static final DicomTag TAG_0040_2004 = new DicomTag((short)64, (short)8196);
	public static final DicomTag TAG_0040_2005 = new DicomTag((short)64, (short)8197);
	public static final DicomTag TAG_0040_2006 = new DicomTag((short)64, (short)8198);
	public static final DicomTag TAG_0040_2007 = new DicomTag((short)64, (short)8199);
	public static final DicomTag TAG_0040_2008 = new DicomTag((short)64, (short)8200);
	public static final DicomTag TAG_0040_2009 = new DicomTag((short)64, (short)8201);
	public static final DicomTag TAG_0040_2010 = new DicomTag((short)64, (short)8208);
	public static final DicomTag TAG_0040_2016 = new DicomTag((short)64, (short)8214);
	public static final DicomTag TAG_0040_2017 = new DicomTag((short)64, (short)8215);
	public static final DicomTag TAG_0040_2400 = new DicomTag((short)64, (short)9216);
	public static final DicomTag TAG_0040_3001 = new DicomTag((short)64, (short)12289);
	/**
	 * 16385 is 0x4001. This is still below 32768, so the cast leaves it positive.
	 */
	public static final DicomTag TAG_0040_4001 = new DicomTag((short)64, (short)16385);
	public static final DicomTag TAG_0040_4002 = new DicomTag((short)64, (short)16386);
	public static final DicomTag TAG_0040_4003 = new DicomTag((short)64, (short)16387);
	public static final DicomTag TAG_0040_4004 = new DicomTag((short)64, (short)16388);
	public static final DicomTag TAG_0040_4005 = new DicomTag((short)64, (short)16389);
	public static final DicomTag TAG_0040_4006 = new DicomTag((short)64, (short)16390);
	public static final DicomTag TAG_0040_4007 = new DicomTag((short)64, (short)16391);
	public static final DicomTag TAG_0040_4009 = new DicomTag((short)64, (short)16393);
	public static final DicomTag TAG_0040_4010 = new DicomTag((short)64, (short)16400);
	public static final DicomTag TAG_0040_4011 = new DicomTag((short)64, (short)16401);
	public static final DicomTag TAG_0040_4015 = new DicomTag((short)64, (short)16405);
	public static final DicomTag TAG_0040_4016 = new DicomTag((short)64, (short)16406);
	public static final DicomTag TAG_0040_4018 = new DicomTag((short)64, (short)16408);
	public static final DicomTag TAG_0040_4019 = new DicomTag((short)64, (short)16409);
	public static final DicomTag TAG_0040_4020 = new DicomTag((short)64, (short)16416);
	public static final DicomTag TAG_0040_4021 = new DicomTag((short)64, (short)16417);
	public static final DicomTag TAG_0040_4022 = new DicomTag((short)64, (short)16418);
	public static final DicomTag TAG_0040_4023 = new DicomTag((short)64, (short)16419);
	public static final DicomTag TAG_0040_4025 = new DicomTag((short)64, (short)16421);
	public static final DicomTag TAG_0040_4026 = new DicomTag((short)64, (short)16422);
	public static final DicomTag TAG_0040_4027 = new DicomTag((short)64, (short)16423);
	public static final DicomTag TAG_0040_4028 = new DicomTag((short)64, (short)16424);
	public static final DicomTag TAG_0040_4029 = new DicomTag((short)64, (short)16425);
	public static final DicomTag TAG_0040_4030 = new DicomTag((short)64, (short)16432);
	public static final DicomTag TAG_0040_4031 = new DicomTag((short)64, (short)16433);
	public static final DicomTag TAG_0040_4032 = new DicomTag((short)64, (short)16434);
	public static final DicomTag TAG_0040_4033 = new DicomTag((short)64, (short)16435);
	public static final DicomTag TAG_0040_4034 = new DicomTag((short)64, (short)16436);
	public static final DicomTag TAG_0040_4035 = new DicomTag((short)64, (short)16437);
	public static final DicomTag TAG_0040_4036 = new DicomTag((short)64, (short)16438);
	public static final DicomTag TAG_0040_4037 = new DicomTag((short)64, (short)16439);
	public static final DicomTag TAG_0040_4040 = new DicomTag((short)64, (short)16448);
	public static final DicomTag TAG_0040_4041 = new DicomTag((short)64, (short)16449);
	public static final DicomTag TAG_0040_4050 = new DicomTag((short)64, (short)16464);
	public static final DicomTag TAG_0040_4051 = new DicomTag((short)64, (short)16465);
	public static final DicomTag TAG_0040_4052 = new DicomTag((short)64, (short)16466);
	/**
	 * This is the first element above 32767. In Java, (short)33538 keeps only the low 16 bits and
	 * gives -31998 (33538 - 65536), which is hex 0x8302. Any code that reads the element back as a
	 * short sees a negative number. Masking with 0xFFFF recovers 33538. Comparing raw shorts would
	 * put this tag before every element below 32768.
	 */
	public static final DicomTag TAG_0040_8302 = new DicomTag((short)64, (short)33538);
	public static final DicomTag TAG_0040_9094 = new DicomTag((short)64, (short)37012);
	public static final DicomTag TAG_0040_9096 = new DicomTag((short)64, (short)37014);
	public static final DicomTag TAG_0040_9098 = new DicomTag((short)64, (short)37016);
	public static final DicomTag TAG_0040_9210 = new DicomTag((short)64, (short)37392);
	public static final DicomTag TAG_0040_9211 = new DicomTag((short)64, (short)37393);
	public static final DicomTag TAG_0040_9212 = new DicomTag((short)64, (short)37394);
	public static final DicomTag TAG_0040_9216 = new DicomTag((short)64, (short)37398);
	public static final DicomTag TAG_0040_9224 = new DicomTag((short)64, (short)37412);
	public static final DicomTag TAG_0040_9225 = new DicomTag((short)64, (short)37413);
	/**
	 * 40976 is 0xA010 and is stored as -24560. All the A-range elements that follow are stored as
	 * negatives in the same way: 42800 (0xA730) becomes -22736.
	 */
	public static final DicomTag TAG_0040_A010 = new DicomTag((short)64, (short)40976);
	public static final DicomTag TAG_0040_A027 = new DicomTag((short)64, (short)40999);
	public static final DicomTag TAG_0040_A030 = new DicomTag((short)64, (short)41008);
	public static final DicomTag TAG_0040_A032 = new DicomTag((short)64, (short)41010);
	public static final DicomTag TAG_0040_A040 = new DicomTag((short)64, (short)41024);
	public static final DicomTag TAG_0040_A043 = new DicomTag((short)64, (short)41027);
	public static final DicomTag TAG_0040_A050 = new DicomTag((short)64, (short)41040);
	public static final DicomTag TAG_0040_A073 = new DicomTag((short)64, (short)41075);
	public static final DicomTag TAG_0040_A075 = new DicomTag((short)64, (short)41077);
	public static final DicomTag TAG_0040_A078 = new DicomTag((short)64, (short)41080);
	public static final DicomTag TAG_0040_A07A = new DicomTag((short)64, (short)41082);
	public static final DicomTag TAG_0040_A07C = new DicomTag((short)64, (short)41084);
	public static final DicomTag TAG_0040_A080 = new DicomTag((short)64, (short)41088);
	public static final DicomTag TAG_0040_A082 = new DicomTag((short)64, (short)41090);
	public static final DicomTag TAG_0040_A084 = new DicomTag((short)64, (short)41092);
	public static final DicomTag TAG_0040_A088 = new DicomTag((short)64, (short)41096);
	public static final DicomTag TAG_0040_A090 = new DicomTag((short)64, (short)41104);
	public static final DicomTag TAG_0040_A0B0 = new DicomTag((short)64, (short)41136);
	public static final DicomTag TAG_0040_A120 = new DicomTag((short)64, (short)41248);
	public static final DicomTag TAG_0040_A121 = new DicomTag((short)64, (short)41249);
	public static final DicomTag TAG_0040_A122 = new DicomTag((short)64, (short)41250);
	public static final DicomTag TAG_0040_A123 = new DicomTag((short)64, (short)41251);
	public static final DicomTag TAG_0040_A124 = new DicomTag((short)64, (short)41252);
	public static final DicomTag TAG_0040_A130 = new DicomTag((short)64, (short)41264);
	public static final DicomTag TAG_0040_A132 = new DicomTag((short)64, (short)41266);
	public static final DicomTag TAG_0040_A136 = new DicomTag((short)64, (short)41270);
	public static final DicomTag TAG_0040_A138 = new DicomTag((short)64, (short)41272);
	public static final DicomTag TAG_0040_A13A = new DicomTag((short)64, (short)41274);
	public static final DicomTag TAG_0040_A160 = new DicomTag((short)64, (short)41312);
	public static final DicomTag TAG_0040_A168 = new DicomTag((short)64, (short)41320);
	public static final DicomTag TAG_0040_A170 = new DicomTag((short)64, (short)41328);
	public static final DicomTag TAG_0040_A180 = new DicomTag((short)64, (short)41344);
	public static final DicomTag TAG_0040_A195 = new DicomTag((short)64, (short)41365);
	public static final DicomTag TAG_0040_A300 = new DicomTag((short)64, (short)41728);
	public static final DicomTag TAG_0040_A301 = new DicomTag((short)64, (short)41729);
	public static final DicomTag TAG_0040_A30A = new DicomTag((short)64, (short)41738);
	public static final DicomTag TAG_0040_A360 = new DicomTag((short)64, (short)41824);
	public static final DicomTag TAG_0040_A370 = new DicomTag((short)64, (short)41840);
	public static final DicomTag TAG_0040_A372 = new DicomTag((short)64, (short)41842);
	public static final DicomTag TAG_0040_A375 = new DicomTag((short)64, (short)41845);
	public static final DicomTag TAG_0040_A385 = new DicomTag((short)64, (short)41861);
	public static final DicomTag TAG_0040_A390 = new DicomTag((short)64, (short)41872);
	public static final DicomTag TAG_0040_A491 = new DicomTag((short)64, (short)42129);
	public static final DicomTag TAG_0040_A492 = new DicomTag((short)64, (short)42130);
	public static final DicomTag TAG_0040_A493 = new DicomTag((short)64, (short)42131);
	public static final DicomTag TAG_0040_A494 = new DicomTag((short)64, (short)42132);
	public static final DicomTag TAG_0040_A496 = new DicomTag((short)64, (short)42134);
	public static final DicomTag TAG_0040_A504 = new DicomTag((short)64, (short)42244);
	public static final DicomTag TAG_0040_A525 = new DicomTag((short)64, (short)42277);
	public static final DicomTag TAG_0040_A730 = new DicomTag((short)64, (short)42800);
	/**
	 * 45088 is 0xB020 and is stored as -20448.
	 */
	public static final DicomTag TAG_0040_B020 = new DicomTag((short)64, (short)45088);
	/**
	 * 56064 is 0xDB00 and is stored as -9472. The other DB-range elements that follow stay
	 * negative and ascend towards zero as the decimal value grows.
	 */
	public static final DicomTag TAG_0040_DB00 = new DicomTag((short)64, (short)56064);
	public static final DicomTag TAG_0040_DB06 = new DicomTag((short)64, (short)56070);
	public static final DicomTag TAG_0040_DB07 = new DicomTag((short)64, (short)56071);
	public static final DicomTag TAG_0040_DB0B = new DicomTag((short)64, (short)56075);
	public static final DicomTag TAG_0040_DB0C = new DicomTag((short)64, (short)56076);
	public static final DicomTag TAG_0040_DB0D = new DicomTag((short)64, (short)56077);
	public static final DicomTag TAG_0040_DB73 = new DicomTag((short)64, (short)56179);
	/**
	 * 57345 is 0xE001 and is stored as -8191. The last constant of the group, 57393 (0xE031), is
	 * stored as -8143. Both still fit in 16 unsigned bits, so no information is lost, only the
	 * sign changes.
	 */
	public static final DicomTag TAG_0040_E001 = new DicomTag((short)64, (short)57345);
	public static final DicomTag TAG_0040_E004 = new DicomTag((short)64, (short)57348);
	public static final DicomTag TAG_0040_E006 = new DicomTag((short)64, (short)57350);
	public static final DicomTag TAG_0040_E008 = new DicomTag((short)64, (short)57352);
	public static final DicomTag TAG_0040_E010 = new DicomTag((short)64, (short)57360);
	public static final DicomTag TAG_0040_E011 = new DicomTag((short)64, (short)57361);
	public static final DicomTag TAG_0040_E020 = new DicomTag((short)64, (short)57376);
	public static final DicomTag TAG_0040_E021 = new DicomTag((short)64, (short)57377);
	public static final DicomTag TAG_0040_E022 = new DicomTag((short)64, (short)57378);
	public static final DicomTag TAG_0040_E023 = new DicomTag((short)64, (short)57379);
	public static final DicomTag TAG_0040_E024 = new DicomTag((short)64, (short)57380);
	public static final DicomTag TAG_0040_E030 = new DicomTag((short)64, (short)57392);
	public static final DicomTag TAG_0040_E031 = new DicomTag((short)64, (short)57393);
	/**
	 * Group 66 is 0x0042, and elements 16 to 20 are 0x0010 to 0x0014. Every group number in this
	 * table is well below 32768, so groups are never affected by the sign change that large
	 * elements get.
	 */
	public static final DicomTag TAG_0042_0010 = new DicomTag((short)66, (short)16);
	public static final DicomTag TAG_0042_0011 = new DicomTag((short)66, (short)17);
	public static final DicomTag TAG_0042_0012 = new DicomTag((short)66, (short)18);
	public static final DicomTag TAG_0042_0013 = new DicomTag((short)66, (short)19);
	public static final DicomTag TAG_0042_0014 = new DicomTag((short)66, (short)20);
	/**
	 * Group 80 is 0x0050. Element 4 is 0x0004 and 48 is 0x0030.
	 */
	public static final DicomTag TAG_0050_0004 = new DicomTag((short)80, (short)4);
	public static final DicomTag TAG_0050_0010 = new DicomTag((short)80, (short)16);
	public static final DicomTag TAG_0050_0012 = new DicomTag((short)80, (short)18);
	public static final DicomTag TAG_0050_0014 = new DicomTag((short)80, (short)20);
	public static final DicomTag TAG_0050_0016 = new DicomTag((short)80, (short)22);
	public static final DicomTag TAG_0050_0017 = new DicomTag((short)80, (short)23);
	public static final DicomTag TAG_0050_0018 = new DicomTag((short)80, (short)24);
	public static final DicomTag TAG_0050_0019 = new DicomTag((short)80, (short)25);
	public static final DicomTag TAG_0050_0020 = new DicomTag((short)80, (short)32);
	public static final DicomTag TAG_0050_0030 = new DicomTag((short)80, (short)48);
	/**
	 * Group 84 is 0x0054. Its elements start at 16 (0x0010), and every element in this group stays
	 * below 32768.
	 */
	public static final DicomTag TAG_0054_0010 = new DicomTag((short)84, (short)16);
	public static final DicomTag TAG_0054_0011 = new DicomTag((short)84, (short)17);
	public static final DicomTag TAG_0054_0012 = new DicomTag((short)84, (short)18);
	public static final DicomTag TAG_0054_0013 = new DicomTag((short)84, (short)19);
	public static final DicomTag TAG_0054_0014 = new DicomTag((short)84, (short)20);
	public static final DicomTag TAG_0054_0015 = new DicomTag((short)84, (short)21);
	public static final DicomTag TAG_0054_0016 = new DicomTag((short)84, (short)22);
	public static final DicomTag TAG_0054_0017 = new DicomTag((short)84, (short)23);
	public static final DicomTag TAG_0054_0018 = new DicomTag((short)84, (short)24);
	public static final DicomTag TAG_0054_0020 = new DicomTag((short)84, (short)32);
	public static final DicomTag TAG_0054_0021 = new DicomTag((short)84, (short)33);
	public static final DicomTag TAG_0054_0022 = new DicomTag((short)84, (short)34);
	public static final DicomTag TAG_0054_0030 = new DicomTag((short)84, (short)48);
	public static final DicomTag TAG_0054_0031 = new DicomTag((short)84, (short)49);
	public static final DicomTag TAG_0054_0032 = new DicomTag((short)84, (short)50);
	public static final DicomTag TAG_0054_0033 = new DicomTag((short)84, (short)51);
	public static final DicomTag TAG_0054_0036 = new DicomTag((short)84, (short)54);
	public static final DicomTag TAG_0054_0038 = new DicomTag((short)84, (short)56);
	public static final DicomTag TAG_0054_0039 = new DicomTag((short)84, (short)57);
	/**
	 * 80 is 0x0050. The runs 80-83, 96-99 and 112-115 are 0x0050-0x0053, 0x0060-0x0063 and
	 * 0x0070-0x0073.
	 */
	public static final DicomTag TAG_0054_0050 = new DicomTag((short)84, (short)80);
	public static final DicomTag TAG_0054_0051 = new DicomTag((short)84, (short)81);
	public static final DicomTag TAG_0054_0052 = new DicomTag((short)84, (short)82);
	public static final DicomTag TAG_0054_0053 = new DicomTag((short)84, (short)83);
	public static final DicomTag TAG_0054_0060 = new DicomTag((short)84, (short)96);
	public static final DicomTag TAG_0054_0061 = new DicomTag((short)84, (short)97);
	public static final DicomTag TAG_0054_0062 = new DicomTag((short)84, (short)98);
	public static final DicomTag TAG_0054_0063 = new DicomTag((short)84, (short)99);
	public static final DicomTag TAG_0054_0070 = new DicomTag((short)84, (short)112);
	public static final DicomTag TAG_0054_0071 = new DicomTag((short)84, (short)113);
	public static final DicomTag TAG_0054_0072 = new DicomTag((short)84, (short)114);
	public static final DicomTag TAG_0054_0073 = new DicomTag((short)84, (short)115);
	public static final DicomTag TAG_0054_0080 = new DicomTag((short)84, (short)128);
	public static final DicomTag TAG_0054_0081 = new DicomTag((short)84, (short)129);
	public static final DicomTag TAG_0054_0090 = new DicomTag((short)84, (short)144);
	/**
	 * 256 is 0x0100 and 512 is 0x0200. The decimal jumps here are steps in the upper byte of the
	 * element.
	 */
	public static final DicomTag TAG_0054_0100 = new DicomTag((short)84, (short)256);
	public static final DicomTag TAG_0054_0101 = new DicomTag((short)84, (short)257);
	public static final DicomTag TAG_0054_0200 = new DicomTag((short)84, (short)512);
	public static final DicomTag TAG_0054_0202 = new DicomTag((short)84, (short)514);
	public static final DicomTag TAG_0054_0210 = new DicomTag((short)84, (short)528);
	public static final DicomTag TAG_0054_0211 = new DicomTag((short)84, (short)529);
	public static final DicomTag TAG_0054_0220 = new DicomTag((short)84, (short)544);
	public static final DicomTag TAG_0054_0222 = new DicomTag((short)84, (short)546);
	public static final DicomTag TAG_0054_0300 = new DicomTag((short)84, (short)768);
	public static final DicomTag TAG_0054_0302 = new DicomTag((short)84, (short)770);
	public static final DicomTag TAG_0054_0304 = new DicomTag((short)84, (short)772);
	public static final DicomTag TAG_0054_0306 = new DicomTag((short)84, (short)774);
	public static final DicomTag TAG_0054_0308 = new DicomTag((short)84, (short)776);
	public static final DicomTag TAG_0054_0400 = new DicomTag((short)84, (short)1024);
	public static final DicomTag TAG_0054_0410 = new DicomTag((short)84, (short)1040);
	public static final DicomTag TAG_0054_0412 = new DicomTag((short)84, (short)1042);
	public static final DicomTag TAG_0054_0414 = new DicomTag((short)84, (short)1044);
	public static final DicomTag TAG_0054_0500 = new DicomTag((short)84, (short)1280);
	/**
	 * 4096 is 0x1000. The 4352 (0x1100), 4608 (0x1200), 4864 (0x1300) and 5120 (0x1400) runs below
	 * follow the same pattern.
	 */
	public static final DicomTag TAG_0054_1000 = new DicomTag((short)84, (short)4096);
	public static final DicomTag TAG_0054_1001 = new DicomTag((short)84, (short)4097);
	public static final DicomTag TAG_0054_1002 = new DicomTag((short)84, (short)4098);
	public static final DicomTag TAG_0054_1004 = new DicomTag((short)84, (short)4100);
	public static final DicomTag TAG_0054_1100 = new DicomTag((short)84, (short)4352);
	public static final DicomTag TAG_0054_1101 = new DicomTag((short)84, (short)4353);
	public static final DicomTag TAG_0054_1102 = new DicomTag((short)84, (short)4354);
	public static final DicomTag TAG_0054_1103 = new DicomTag((short)84, (short)4355);
	public static final DicomTag TAG_0054_1104 = new DicomTag((short)84, (short)4356);
	public static final DicomTag TAG_0054_1105 = new DicomTag((short)84, (short)4357);
	public static final DicomTag TAG_0054_1200 = new DicomTag((short)84, (short)4608);
	public static final DicomTag TAG_0054_1201 = new DicomTag((short)84, (short)4609);
	public static final DicomTag TAG_0054_1202 = new DicomTag((short)84, (short)4610);
	public static final DicomTag TAG_0054_1203 = new DicomTag((short)84, (short)4611);
	public static final DicomTag TAG_0054_1210 = new DicomTag((short)84, (short)4624);
	public static final DicomTag TAG_0054_1220 = new DicomTag((short)84, (short)4640);
	public static final DicomTag TAG_0054_1300 = new DicomTag((short)84, (short)4864);
	public static final DicomTag TAG_0054_1310 = new DicomTag((short)84, (short)4880);
	public static final DicomTag TAG_0054_1311 = new DicomTag((short)84, (short)4881);
	public static final DicomTag TAG_0054_1320 = new DicomTag((short)84, (short)4896);
	public static final DicomTag TAG_0054_1321 = new DicomTag((short)84, (short)4897);
	public static final DicomTag TAG_0054_1322 = new DicomTag((short)84, (short)4898);
	public static final DicomTag TAG_0054_1323 = new DicomTag((short)84, (short)4899);
	public static final DicomTag TAG_0054_1324 = new DicomTag((short)84, (short)4900);
	public static final DicomTag TAG_0054_1330 = new DicomTag((short)84, (short)4912);
	public static final DicomTag TAG_0054_1400 = new DicomTag((short)84, (short)5120);
	public static final DicomTag TAG_0054_1401 = new DicomTag((short)84, (short)5121);
	/**
	 * Group 96 is 0x0060. 12288 is 0x3000, and the following even steps are 0x3002, 0x3004, 0x3006
	 * and 0x3008. Then come 12304 (0x3010) and 12320 (0x3020).
	 */
	public static final DicomTag TAG_0060_3000 = new DicomTag((short)96, (short)12288);
	public static final DicomTag TAG_0060_3002 = new DicomTag((short)96, (short)12290);
	public static final DicomTag TAG_0060_3004 = new DicomTag((short)96, (short)12292);
	public static final DicomTag TAG_0060_3006 = new DicomTag((short)96, (short)12294);
	public static final DicomTag TAG_0060_3008 = new DicomTag((short)96, (short)12296);
	public static final DicomTag TAG_0060_3010 = new DicomTag((short)96, (short)12304);
	public static final DicomTag TAG_0060_3020 = new DicomTag((short)96, (short)12320);
	/**
	 * Group 98 is 0x0062. Elements 1 to 16 are 0x0001 to 0x0010, and element 7 is absent from the
	 * list.
	 */
	public static final DicomTag TAG_0062_0001 = new DicomTag((short)98, (short)1);
	public static final DicomTag TAG_0062_0002 = new DicomTag((short)98, (short)2);
	public static final DicomTag TAG_0062_0003 = new DicomTag((short)98, (short)3);
	public static final DicomTag TAG_0062_0004 = new DicomTag((short)98, (short)4);
	public static final DicomTag TAG_0062_0005 = new DicomTag((short)98, (short)5);
	public static final DicomTag TAG_0062_0006 = new DicomTag((short)98, (short)6);
	public static final DicomTag TAG_0062_0008 = new DicomTag((short)98, (short)8);
	public static final DicomTag TAG_0062_0009 = new DicomTag((short)98, (short)9);
	public static final DicomTag TAG_0062_000A = new DicomTag((short)98, (short)10);
	public static final DicomTag TAG_0062_000B = new DicomTag((short)98, (short)11);
	public static final DicomTag TAG_0062_000C = new DicomTag((short)98, (short)12);
	public static final DicomTag TAG_0062_000D = new DicomTag((short)98, (short)13);
	public static final DicomTag TAG_0062_000E = new DicomTag((short)98, (short)14);
	public static final DicomTag TAG_0062_000F = new DicomTag((short)98, (short)15);
	public static final DicomTag TAG_0062_0010 = new DicomTag((short)98, (short)16);
	/**
	 * Group 100 is 0x0064. 15 is 0x000F and 16 is 0x0010.
	 */
	public static final DicomTag TAG_0064_0002 = new DicomTag((short)100, (short)2);
	public static final DicomTag TAG_0064_0003 = new DicomTag((short)100, (short)3);
	public static final DicomTag TAG_0064_0005 = new DicomTag((short)100, (short)5);
	public static final DicomTag TAG_0064_0007 = new DicomTag((short)100, (short)7);
	public static final DicomTag TAG_0064_0008 = new DicomTag((short)100, (short)8);
	public static final DicomTag TAG_0064_0009 = new DicomTag((short)100, (short)9);
	public static final DicomTag TAG_0064_000F = new DicomTag((short)100, (short)15);
	public static final DicomTag TAG_0064_0010 = new DicomTag((short)100, (short)16);
	/**
	 * Group 112 is 0x0070. Elements here range from 1 (0x0001) to 796 (0x031C), so all of them are
	 * positive as shorts.
	 */
	public static final DicomTag TAG_0070_0001 = new DicomTag((short)112, (short)1);
	public static final DicomTag TAG_0070_0002 = new DicomTag((short)112, (short)2);
	public static final DicomTag TAG_0070_0003 = new DicomTag((short)112, (short)3);
	public static final DicomTag TAG_0070_0004 = new DicomTag((short)112, (short)4);
	public static final DicomTag TAG_0070_0005 = new DicomTag((short)112, (short)5);
	public static final DicomTag TAG_0070_0006 = new DicomTag((short)112, (short)6);
	public static final DicomTag TAG_0070_0008 = new DicomTag((short)112, (short)8);
	public static final DicomTag TAG_0070_0009 = new DicomTag((short)112, (short)9);
	public static final DicomTag TAG_0070_0010 = new DicomTag((short)112, (short)16);
	public static final DicomTag TAG_0070_0011 = new DicomTag((short)112, (short)17);
	public static final DicomTag TAG_0070_0012 = new DicomTag((short)112, (short)18);
	public static final DicomTag TAG_0070_0014 = new DicomTag((short)112, (short)20);
	public static final DicomTag TAG_0070_0015 = new DicomTag((short)112, (short)21);
	public static final DicomTag TAG_0070_0020 = new DicomTag((short)112, (short)32);
	public static final DicomTag TAG_0070_0021 = new DicomTag((short)112, (short)33);
	public static final DicomTag TAG_0070_0022 = new DicomTag((short)112, (short)34);
	public static final DicomTag TAG_0070_0023 = new DicomTag((short)112, (short)35);
	public static final DicomTag TAG_0070_0024 = new DicomTag((short)112, (short)36);
	/**
	 * 65 is 0x0041 and 66 is 0x0042. 82, 83 and 90 are 0x0052, 0x0053 and 0x005A.
	 */
	public static final DicomTag TAG_0070_0041 = new DicomTag((short)112, (short)65);
	public static final DicomTag TAG_0070_0042 = new DicomTag((short)112, (short)66);
	public static final DicomTag TAG_0070_0052 = new DicomTag((short)112, (short)82);
	public static final DicomTag TAG_0070_0053 = new DicomTag((short)112, (short)83);
	public static final DicomTag TAG_0070_005A = new DicomTag((short)112, (short)90);
	public static final DicomTag TAG_0070_0060 = new DicomTag((short)112, (short)96);
	public static final DicomTag TAG_0070_0062 = new DicomTag((short)112, (short)98);
	public static final DicomTag TAG_0070_0066 = new DicomTag((short)112, (short)102);
	public static final DicomTag TAG_0070_0067 = new DicomTag((short)112, (short)103);
	public static final DicomTag TAG_0070_0068 = new DicomTag((short)112, (short)104);
	/**
	 * 128 is 0x0080, and the 256 run below starts at 0x0100.
	 */
	public static final DicomTag TAG_0070_0080 = new DicomTag((short)112, (short)128);
	public static final DicomTag TAG_0070_0081 = new DicomTag((short)112, (short)129);
	public static final DicomTag TAG_0070_0082 = new DicomTag((short)112, (short)130);
	public static final DicomTag TAG_0070_0083 = new DicomTag((short)112, (short)131);
	public static final DicomTag TAG_0070_0084 = new DicomTag((short)112, (short)132);
	public static final DicomTag TAG_0070_0086 = new DicomTag((short)112, (short)134);
	public static final DicomTag TAG_0070_0100 = new DicomTag((short)112, (short)256);
	public static final DicomTag TAG_0070_0101 = new DicomTag((short)112, (short)257);
	public static final DicomTag TAG_0070_0102 = new DicomTag((short)112, (short)258);
	public static final DicomTag TAG_0070_0103 = new DicomTag((short)112, (short)259);
	/**
	 * 774 is 0x0306. The constants that follow reach 796, which is 0x031C.
	 */
	public static final DicomTag TAG_0070_0306 = new DicomTag((short)112, (short)774);
	public static final DicomTag TAG_0070_0308 = new DicomTag((short)112, (short)776);
	public static final DicomTag TAG_0070_0309 = new DicomTag((short)112, (short)777);
	public static final DicomTag TAG_0070_030A = new DicomTag((short)112, (short)778);
	public static final DicomTag TAG_0070_030C = new DicomTag((short)112, (short)780);
	public static final DicomTag TAG_0070_030D = new DicomTag((short)112, (short)781);
	public static final DicomTag TAG_0070_030F = new DicomTag((short)112, (short)783);
	public static final DicomTag TAG_0070_0310 = new DicomTag((short)112, (short)784);
	public static final DicomTag TAG_0070_0311 = new DicomTag((short)112, (short)785);
	public static final DicomTag TAG_0070_0312 = new DicomTag((short)112, (short)786);
	public static final DicomTag TAG_0070_0314 = new DicomTag((short)112, (short)788);
	public static final DicomTag TAG_0070_0318 = new DicomTag((short)112, (short)792);
	public static final DicomTag TAG_0070_031A = new DicomTag((short)112, (short)794);
	/**
	 * Any new constant must have a group and element between 0 and 65535. A larger literal still
	 * compiles with the (short) cast but silently loses its upper bits: (short)65600 gives 64.
	 */
	public static final DicomTag TAG_0070_031C = new DicomTag((short)112, (short)796);


	////////////////////////////////////////////////////////////////////////////////////////////////
	// merged from part 6 of this class
	/*
	 * Each constant pairs a DICOM group number with an element number, both passed as decimal shorts.
	 * Comparable is used raw, so the compareTo this class provides takes an Object parameter rather
	 * than a DicomTag.
	 */
	/**
	 * Group 112 is 0x0070; element 798 is 0x031E.
	 */
	public static final DicomTag TAG_0070_031E = new DicomTag((short) 112, (short) 798);
	public static final DicomTag TAG_0070_0401 = new DicomTag((short) 112, (short) 1025);
	public static final DicomTag TAG_0070_0402 = new DicomTag((short) 112, (short) 1026);
	public static final DicomTag TAG_0070_0403 = new DicomTag((short) 112, (short) 1027);
	public static final DicomTag TAG_0070_0404 = new DicomTag((short) 112, (short) 1028);
	public static final DicomTag TAG_0070_0405 = new DicomTag((short) 112, (short) 1029);
	/**
	 * Group 114 is 0x0072. Its elements climb in steps of 2 within runs that start at multiples of
	 * 16, for example 32 (0x20), 48 (0x30) and 256 (0x100).
	 */
	public static final DicomTag TAG_0072_0002 = new DicomTag((short) 114, (short) 2);
	public static final DicomTag TAG_0072_0004 = new DicomTag((short) 114, (short) 4);
	public static final DicomTag TAG_0072_0006 = new DicomTag((short) 114, (short) 6);
	public static final DicomTag TAG_0072_0008 = new DicomTag((short) 114, (short) 8);
	public static final DicomTag TAG_0072_000A = new DicomTag((short) 114, (short) 10);
	public static final DicomTag TAG_0072_000C = new DicomTag((short) 114, (short) 12);
	public static final DicomTag TAG_0072_000E = new DicomTag((short) 114, (short) 14);
	public static final DicomTag TAG_0072_0010 = new DicomTag((short) 114, (short) 16);
	public static final DicomTag TAG_0072_0012 = new DicomTag((short) 114, (short) 18);
	public static final DicomTag TAG_0072_0014 = new DicomTag((short) 114, (short) 20);
	public static final DicomTag TAG_0072_0020 = new DicomTag((short) 114, (short) 32);
	public static final DicomTag TAG_0072_0022 = new DicomTag((short) 114, (short) 34);
	public static final DicomTag TAG_0072_0024 = new DicomTag((short) 114, (short) 36);
	public static final DicomTag TAG_0072_0026 = new DicomTag((short) 114, (short) 38);
	public static final DicomTag TAG_0072_0028 = new DicomTag((short) 114, (short) 40);
	public static final DicomTag TAG_0072_0030 = new DicomTag((short) 114, (short) 48);
	public static final DicomTag TAG_0072_0032 = new DicomTag((short) 114, (short) 50);
	public static final DicomTag TAG_0072_0034 = new DicomTag((short) 114, (short) 52);
	public static final DicomTag TAG_0072_0038 = new DicomTag((short) 114, (short) 56);
	public static final DicomTag TAG_0072_003A = new DicomTag((short) 114, (short) 58);
	public static final DicomTag TAG_0072_003C = new DicomTag((short) 114, (short) 60);
	public static final DicomTag TAG_0072_003E = new DicomTag((short) 114, (short) 62);
	public static final DicomTag TAG_0072_0040 = new DicomTag((short) 114, (short) 64);
	public static final DicomTag TAG_0072_0050 = new DicomTag((short) 114, (short) 80);
	public static final DicomTag TAG_0072_0052 = new DicomTag((short) 114, (short) 82);
	public static final DicomTag TAG_0072_0054 = new DicomTag((short) 114, (short) 84);
	public static final DicomTag TAG_0072_0056 = new DicomTag((short) 114, (short) 86);
	public static final DicomTag TAG_0072_0060 = new DicomTag((short) 114, (short) 96);
	public static final DicomTag TAG_0072_0062 = new DicomTag((short) 114, (short) 98);
	public static final DicomTag TAG_0072_0064 = new DicomTag((short) 114, (short) 100);
	public static final DicomTag TAG_0072_0066 = new DicomTag((short) 114, (short) 102);
	public static final DicomTag TAG_0072_0068 = new DicomTag((short) 114, (short) 104);
	public static final DicomTag TAG_0072_006A = new DicomTag((short) 114, (short) 106);
	public static final DicomTag TAG_0072_006C = new DicomTag((short) 114, (short) 108);
	public static final DicomTag TAG_0072_006E = new DicomTag((short) 114, (short) 110);
	public static final DicomTag TAG_0072_0070 = new DicomTag((short) 114, (short) 112);
	public static final DicomTag TAG_0072_0072 = new DicomTag((short) 114, (short) 114);
	public static final DicomTag TAG_0072_0074 = new DicomTag((short) 114, (short) 116);
	public static final DicomTag TAG_0072_0076 = new DicomTag((short) 114, (short) 118);
	public static final DicomTag TAG_0072_0078 = new DicomTag((short) 114, (short) 120);
	public static final DicomTag TAG_0072_007A = new DicomTag((short) 114, (short) 122);
	public static final DicomTag TAG_0072_007C = new DicomTag((short) 114, (short) 124);
	public static final DicomTag TAG_0072_007E = new DicomTag((short) 114, (short) 126);
	public static final DicomTag TAG_0072_0080 = new DicomTag((short) 114, (short) 128);
	public static final DicomTag TAG_0072_0100 = new DicomTag((short) 114, (short) 256);
	public static final DicomTag TAG_0072_0102 = new DicomTag((short) 114, (short) 258);
	public static final DicomTag TAG_0072_0104 = new DicomTag((short) 114, (short) 260);
	public static final DicomTag TAG_0072_0106 = new DicomTag((short) 114, (short) 262);
	public static final DicomTag TAG_0072_0108 = new DicomTag((short) 114, (short) 264);
	public static final DicomTag TAG_0072_010A = new DicomTag((short) 114, (short) 266);
	public static final DicomTag TAG_0072_010C = new DicomTag((short) 114, (short) 268);
	public static final DicomTag TAG_0072_010E = new DicomTag((short) 114, (short) 270);
	public static final DicomTag TAG_0072_0200 = new DicomTag((short) 114, (short) 512);
	public static final DicomTag TAG_0072_0202 = new DicomTag((short) 114, (short) 514);
	public static final DicomTag TAG_0072_0204 = new DicomTag((short) 114, (short) 516);
	public static final DicomTag TAG_0072_0206 = new DicomTag((short) 114, (short) 518);
	public static final DicomTag TAG_0072_0208 = new DicomTag((short) 114, (short) 520);
	public static final DicomTag TAG_0072_0210 = new DicomTag((short) 114, (short) 528);
	public static final DicomTag TAG_0072_0212 = new DicomTag((short) 114, (short) 530);
	public static final DicomTag TAG_0072_0214 = new DicomTag((short) 114, (short) 532);
	public static final DicomTag TAG_0072_0216 = new DicomTag((short) 114, (short) 534);
	public static final DicomTag TAG_0072_0218 = new DicomTag((short) 114, (short) 536);
	public static final DicomTag TAG_0072_0300 = new DicomTag((short) 114, (short) 768);
	public static final DicomTag TAG_0072_0302 = new DicomTag((short) 114, (short) 770);
	public static final DicomTag TAG_0072_0304 = new DicomTag((short) 114, (short) 772);
	public static final DicomTag TAG_0072_0306 = new DicomTag((short) 114, (short) 774);
	public static final DicomTag TAG_0072_0308 = new DicomTag((short) 114, (short) 776);
	public static final DicomTag TAG_0072_0310 = new DicomTag((short) 114, (short) 784);
	public static final DicomTag TAG_0072_0312 = new DicomTag((short) 114, (short) 786);
	public static final DicomTag TAG_0072_0314 = new DicomTag((short) 114, (short) 788);
	public static final DicomTag TAG_0072_0316 = new DicomTag((short) 114, (short) 790);
	public static final DicomTag TAG_0072_0318 = new DicomTag((short) 114, (short) 792);
	public static final DicomTag TAG_0072_0320 = new DicomTag((short) 114, (short) 800);
	public static final DicomTag TAG_0072_0330 = new DicomTag((short) 114, (short) 816);
	public static final DicomTag TAG_0072_0400 = new DicomTag((short) 114, (short) 1024);
	public static final DicomTag TAG_0072_0402 = new DicomTag((short) 114, (short) 1026);
	public static final DicomTag TAG_0072_0404 = new DicomTag((short) 114, (short) 1028);
	public static final DicomTag TAG_0072_0406 = new DicomTag((short) 114, (short) 1030);
	public static final DicomTag TAG_0072_0500 = new DicomTag((short) 114, (short) 1280);
	public static final DicomTag TAG_0072_0510 = new DicomTag((short) 114, (short) 1296);
	public static final DicomTag TAG_0072_0512 = new DicomTag((short) 114, (short) 1298);
	public static final DicomTag TAG_0072_0514 = new DicomTag((short) 114, (short) 1300);
	public static final DicomTag TAG_0072_0516 = new DicomTag((short) 114, (short) 1302);
	public static final DicomTag TAG_0072_0520 = new DicomTag((short) 114, (short) 1312);
	public static final DicomTag TAG_0072_0600 = new DicomTag((short) 114, (short) 1536);
	public static final DicomTag TAG_0072_0602 = new DicomTag((short) 114, (short) 1538);
	public static final DicomTag TAG_0072_0604 = new DicomTag((short) 114, (short) 1540);
	public static final DicomTag TAG_0072_0700 = new DicomTag((short) 114, (short) 1792);
	public static final DicomTag TAG_0072_0702 = new DicomTag((short) 114, (short) 1794);
	public static final DicomTag TAG_0072_0704 = new DicomTag((short) 114, (short) 1796);
	public static final DicomTag TAG_0072_0706 = new DicomTag((short) 114, (short) 1798);
	public static final DicomTag TAG_0072_0710 = new DicomTag((short) 114, (short) 1808);
	public static final DicomTag TAG_0072_0712 = new DicomTag((short) 114, (short) 1810);
	public static final DicomTag TAG_0072_0714 = new DicomTag((short) 114, (short) 1812);
	public static final DicomTag TAG_0072_0716 = new DicomTag((short) 114, (short) 1814);
	/**
	 * Element 1815 (0x0717) sits between 1814 and 1816 because of the ascending order.
	 */
	public static final DicomTag TAG_0072_0717 = new DicomTag((short) 114, (short) 1815);
	public static final DicomTag TAG_0072_0718 = new DicomTag((short) 114, (short) 1816);
	/**
	 * Group 136 is 0x0088; element 2308 is 0x0904.
	 */
	public static final DicomTag TAG_0088_0130 = new DicomTag((short) 136, (short) 304);
	public static final DicomTag TAG_0088_0140 = new DicomTag((short) 136, (short) 320);
	public static final DicomTag TAG_0088_0200 = new DicomTag((short) 136, (short) 512);
	public static final DicomTag TAG_0088_0904 = new DicomTag((short) 136, (short) 2308);
	public static final DicomTag TAG_0088_0906 = new DicomTag((short) 136, (short) 2310);
	public static final DicomTag TAG_0088_0910 = new DicomTag((short) 136, (short) 2320);
	public static final DicomTag TAG_0088_0912 = new DicomTag((short) 136, (short) 2322);
	/**
	 * Group 256 is 0x0100.
	 */
	public static final DicomTag TAG_0100_0410 = new DicomTag((short) 256, (short) 1040);
	public static final DicomTag TAG_0100_0420 = new DicomTag((short) 256, (short) 1056);
	public static final DicomTag TAG_0100_0424 = new DicomTag((short) 256, (short) 1060);
	public static final DicomTag TAG_0100_0426 = new DicomTag((short) 256, (short) 1062);
	/**
	 * Group 1024 is 0x0400; element 1377 is 0x0561.
	 */
	public static final DicomTag TAG_0400_0005 = new DicomTag((short) 1024, (short) 5);
	public static final DicomTag TAG_0400_0010 = new DicomTag((short) 1024, (short) 16);
	public static final DicomTag TAG_0400_0015 = new DicomTag((short) 1024, (short) 21);
	public static final DicomTag TAG_0400_0020 = new DicomTag((short) 1024, (short) 32);
	public static final DicomTag TAG_0400_0100 = new DicomTag((short) 1024, (short) 256);
	public static final DicomTag TAG_0400_0105 = new DicomTag((short) 1024, (short) 261);
	public static final DicomTag TAG_0400_0110 = new DicomTag((short) 1024, (short) 272);
	public static final DicomTag TAG_0400_0115 = new DicomTag((short) 1024, (short) 277);
	public static final DicomTag TAG_0400_0120 = new DicomTag((short) 1024, (short) 288);
	public static final DicomTag TAG_0400_0305 = new DicomTag((short) 1024, (short) 773);
	public static final DicomTag TAG_0400_0310 = new DicomTag((short) 1024, (short) 784);
	public static final DicomTag TAG_0400_0401 = new DicomTag((short) 1024, (short) 1025);
	public static final DicomTag TAG_0400_0402 = new DicomTag((short) 1024, (short) 1026);
	public static final DicomTag TAG_0400_0403 = new DicomTag((short) 1024, (short) 1027);
	public static final DicomTag TAG_0400_0404 = new DicomTag((short) 1024, (short) 1028);
	public static final DicomTag TAG_0400_0500 = new DicomTag((short) 1024, (short) 1280);
	public static final DicomTag TAG_0400_0510 = new DicomTag((short) 1024, (short) 1296);
	public static final DicomTag TAG_0400_0520 = new DicomTag((short) 1024, (short) 1312);
	public static final DicomTag TAG_0400_0550 = new DicomTag((short) 1024, (short) 1360);
	public static final DicomTag TAG_0400_0561 = new DicomTag((short) 1024, (short) 1377);
	public static final DicomTag TAG_0400_0562 = new DicomTag((short) 1024, (short) 1378);
	public static final DicomTag TAG_0400_0563 = new DicomTag((short) 1024, (short) 1379);
	public static final DicomTag TAG_0400_0564 = new DicomTag((short) 1024, (short) 1380);
	public static final DicomTag TAG_0400_0565 = new DicomTag((short) 1024, (short) 1381);
	/**
	 * Group 8192 is 0x2000, and element 0 here is the literal zero element of that group. The
	 * groups from here to 8704 (0x2200) step through 0x2010, 0x2020, 0x2030, 0x2040, 0x2050,
	 * 0x2100, 0x2110, 0x2120 and 0x2130. Multiply the hex group by 1 to compare, for example
	 * 0x2010 is 8208 decimal.
	 */
	public static final DicomTag TAG_2000_0000 = new DicomTag((short) 8192, (short) 0);
	public static final DicomTag TAG_2000_0010 = new DicomTag((short) 8192, (short) 16);
	public static final DicomTag TAG_2000_001E = new DicomTag((short) 8192, (short) 30);
	public static final DicomTag TAG_2000_0020 = new DicomTag((short) 8192, (short) 32);
	public static final DicomTag TAG_2000_0030 = new DicomTag((short) 8192, (short) 48);
	public static final DicomTag TAG_2000_0040 = new DicomTag((short) 8192, (short) 64);
	public static final DicomTag TAG_2000_0050 = new DicomTag((short) 8192, (short) 80);
	public static final DicomTag TAG_2000_0060 = new DicomTag((short) 8192, (short) 96);
	public static final DicomTag TAG_2000_0061 = new DicomTag((short) 8192, (short) 97);
	public static final DicomTag TAG_2000_0062 = new DicomTag((short) 8192, (short) 98);
	public static final DicomTag TAG_2000_0063 = new DicomTag((short) 8192, (short) 99);
	public static final DicomTag TAG_2000_0065 = new DicomTag((short) 8192, (short) 101);
	public static final DicomTag TAG_2000_0067 = new DicomTag((short) 8192, (short) 103);
	public static final DicomTag TAG_2000_0069 = new DicomTag((short) 8192, (short) 105);
	public static final DicomTag TAG_2000_006A = new DicomTag((short) 8192, (short) 106);
	public static final DicomTag TAG_2000_00A0 = new DicomTag((short) 8192, (short) 160);
	public static final DicomTag TAG_2000_00A1 = new DicomTag((short) 8192, (short) 161);
	public static final DicomTag TAG_2000_00A2 = new DicomTag((short) 8192, (short) 162);
	public static final DicomTag TAG_2000_00A4 = new DicomTag((short) 8192, (short) 164);
	public static final DicomTag TAG_2000_00A8 = new DicomTag((short) 8192, (short) 168);
	public static final DicomTag TAG_2000_0500 = new DicomTag((short) 8192, (short) 1280);
	public static final DicomTag TAG_2000_0510 = new DicomTag((short) 8192, (short) 1296);
	public static final DicomTag TAG_2010_0010 = new DicomTag((short) 8208, (short) 16);
	public static final DicomTag TAG_2010_0030 = new DicomTag((short) 8208, (short) 48);
	public static final DicomTag TAG_2010_0040 = new DicomTag((short) 8208, (short) 64);
	public static final DicomTag TAG_2010_0050 = new DicomTag((short) 8208, (short) 80);
	public static final DicomTag TAG_2010_0052 = new DicomTag((short) 8208, (short) 82);
	public static final DicomTag TAG_2010_0054 = new DicomTag((short) 8208, (short) 84);
	public static final DicomTag TAG_2010_0060 = new DicomTag((short) 8208, (short) 96);
	public static final DicomTag TAG_2010_0080 = new DicomTag((short) 8208, (short) 128);
	public static final DicomTag TAG_2010_00A6 = new DicomTag((short) 8208, (short) 166);
	public static final DicomTag TAG_2010_00A7 = new DicomTag((short) 8208, (short) 167);
	public static final DicomTag TAG_2010_00A8 = new DicomTag((short) 8208, (short) 168);
	public static final DicomTag TAG_2010_00A9 = new DicomTag((short) 8208, (short) 169);
	public static final DicomTag TAG_2010_0100 = new DicomTag((short) 8208, (short) 256);
	public static final DicomTag TAG_2010_0110 = new DicomTag((short) 8208, (short) 272);
	public static final DicomTag TAG_2010_0120 = new DicomTag((short) 8208, (short) 288);
	public static final DicomTag TAG_2010_0130 = new DicomTag((short) 8208, (short) 304);
	public static final DicomTag TAG_2010_0140 = new DicomTag((short) 8208, (short) 320);
	public static final DicomTag TAG_2010_0150 = new DicomTag((short) 8208, (short) 336);
	public static final DicomTag TAG_2010_0152 = new DicomTag((short) 8208, (short) 338);
	public static final DicomTag TAG_2010_0154 = new DicomTag((short) 8208, (short) 340);
	public static final DicomTag TAG_2010_015E = new DicomTag((short) 8208, (short) 350);
	public static final DicomTag TAG_2010_0160 = new DicomTag((short) 8208, (short) 352);
	public static final DicomTag TAG_2010_0376 = new DicomTag((short) 8208, (short) 886);
	public static final DicomTag TAG_2010_0500 = new DicomTag((short) 8208, (short) 1280);
	public static final DicomTag TAG_2010_0510 = new DicomTag((short) 8208, (short) 1296);
	public static final DicomTag TAG_2010_0520 = new DicomTag((short) 8208, (short) 1312);
	public static final DicomTag TAG_2020_0010 = new DicomTag((short) 8224, (short) 16);
	public static final DicomTag TAG_2020_0020 = new DicomTag((short) 8224, (short) 32);
	public static final DicomTag TAG_2020_0030 = new DicomTag((short) 8224, (short) 48);
	public static final DicomTag TAG_2020_0040 = new DicomTag((short) 8224, (short) 64);
	public static final DicomTag TAG_2020_0050 = new DicomTag((short) 8224, (short) 80);
	public static final DicomTag TAG_2020_00A0 = new DicomTag((short) 8224, (short) 160);
	public static final DicomTag TAG_2020_00A2 = new DicomTag((short) 8224, (short) 162);
	public static final DicomTag TAG_2020_0110 = new DicomTag((short) 8224, (short) 272);
	public static final DicomTag TAG_2020_0111 = new DicomTag((short) 8224, (short) 273);
	public static final DicomTag TAG_2020_0130 = new DicomTag((short) 8224, (short) 304);
	public static final DicomTag TAG_2020_0140 = new DicomTag((short) 8224, (short) 320);
	public static final DicomTag TAG_2030_0010 = new DicomTag((short) 8240, (short) 16);
	public static final DicomTag TAG_2030_0020 = new DicomTag((short) 8240, (short) 32);
	public static final DicomTag TAG_2040_0010 = new DicomTag((short) 8256, (short) 16);
	public static final DicomTag TAG_2040_0011 = new DicomTag((short) 8256, (short) 17);
	public static final DicomTag TAG_2040_0020 = new DicomTag((short) 8256, (short) 32);
	public static final DicomTag TAG_2040_0060 = new DicomTag((short) 8256, (short) 96);
	public static final DicomTag TAG_2040_0070 = new DicomTag((short) 8256, (short) 112);
	public static final DicomTag TAG_2040_0072 = new DicomTag((short) 8256, (short) 114);
	public static final DicomTag TAG_2040_0074 = new DicomTag((short) 8256, (short) 116);
	public static final DicomTag TAG_2040_0080 = new DicomTag((short) 8256, (short) 128);
	public static final DicomTag TAG_2040_0082 = new DicomTag((short) 8256, (short) 130);
	public static final DicomTag TAG_2040_0090 = new DicomTag((short) 8256, (short) 144);
	public static final DicomTag TAG_2040_0100 = new DicomTag((short) 8256, (short) 256);
	public static final DicomTag TAG_2040_0500 = new DicomTag((short) 8256, (short) 1280);
	public static final DicomTag TAG_2050_0010 = new DicomTag((short) 8272, (short) 16);
	public static final DicomTag TAG_2050_0020 = new DicomTag((short) 8272, (short) 32);
	public static final DicomTag TAG_2050_0500 = new DicomTag((short) 8272, (short) 1280);
	public static final DicomTag TAG_2100_0010 = new DicomTag((short) 8448, (short) 16);
	public static final DicomTag TAG_2100_0020 = new DicomTag((short) 8448, (short) 32);
	public static final DicomTag TAG_2100_0030 = new DicomTag((short) 8448, (short) 48);
	public static final DicomTag TAG_2100_0040 = new DicomTag((short) 8448, (short) 64);
	public static final DicomTag TAG_2100_0050 = new DicomTag((short) 8448, (short) 80);
	public static final DicomTag TAG_2100_0070 = new DicomTag((short) 8448, (short) 112);
	public static final DicomTag TAG_2100_0140 = new DicomTag((short) 8448, (short) 320);
	public static final DicomTag TAG_2100_0160 = new DicomTag((short) 8448, (short) 352);
	public static final DicomTag TAG_2100_0170 = new DicomTag((short) 8448, (short) 368);
	public static final DicomTag TAG_2100_0500 = new DicomTag((short) 8448, (short) 1280);
	public static final DicomTag TAG_2110_0010 = new DicomTag((short) 8464, (short) 16);
	public static final DicomTag TAG_2110_0020 = new DicomTag((short) 8464, (short) 32);
	public static final DicomTag TAG_2110_0030 = new DicomTag((short) 8464, (short) 48);
	public static final DicomTag TAG_2110_0099 = new DicomTag((short) 8464, (short) 153);
	public static final DicomTag TAG_2120_0010 = new DicomTag((short) 8480, (short) 16);
	public static final DicomTag TAG_2120_0050 = new DicomTag((short) 8480, (short) 80);
	public static final DicomTag TAG_2120_0070 = new DicomTag((short) 8480, (short) 112);
	public static final DicomTag TAG_2130_0010 = new DicomTag((short) 8496, (short) 16);
	public static final DicomTag TAG_2130_0015 = new DicomTag((short) 8496, (short) 21);
	public static final DicomTag TAG_2130_0030 = new DicomTag((short) 8496, (short) 48);
	public static final DicomTag TAG_2130_0040 = new DicomTag((short) 8496, (short) 64);
	public static final DicomTag TAG_2130_0050 = new DicomTag((short) 8496, (short) 80);
	public static final DicomTag TAG_2130_0060 = new DicomTag((short) 8496, (short) 96);
	public static final DicomTag TAG_2130_0080 = new DicomTag((short) 8496, (short) 128);
	public static final DicomTag TAG_2130_00A0 = new DicomTag((short) 8496, (short) 160);
	public static final DicomTag TAG_2130_00C0 = new DicomTag((short) 8496, (short) 192);
	/**
	 * Group 8704 is 0x2200. Elements 1 to 15 run consecutively, then jump to 32 (0x20).
	 */
	public static final DicomTag TAG_2200_0001 = new DicomTag((short) 8704, (short) 1);
	public static final DicomTag TAG_2200_0002 = new DicomTag((short) 8704, (short) 2);
	public static final DicomTag TAG_2200_0003 = new DicomTag((short) 8704, (short) 3);
	public static final DicomTag TAG_2200_0004 = new DicomTag((short) 8704, (short) 4);
	public static final DicomTag TAG_2200_0005 = new DicomTag((short) 8704, (short) 5);
	public static final DicomTag TAG_2200_0006 = new DicomTag((short) 8704, (short) 6);
	public static final DicomTag TAG_2200_0007 = new DicomTag((short) 8704, (short) 7);
	public static final DicomTag TAG_2200_0008 = new DicomTag((short) 8704, (short) 8);
	public static final DicomTag TAG_2200_0009 = new DicomTag((short) 8704, (short) 9);
	public static final DicomTag TAG_2200_000A = new DicomTag((short) 8704, (short) 10);
	public static final DicomTag TAG_2200_000B = new DicomTag((short) 8704, (short) 11);
	public static final DicomTag TAG_2200_000C = new DicomTag((short) 8704, (short) 12);
	public static final DicomTag TAG_2200_000D = new DicomTag((short) 8704, (short) 13);
	public static final DicomTag TAG_2200_000E = new DicomTag((short) 8704, (short) 14);
	public static final DicomTag TAG_2200_000F = new DicomTag((short) 8704, (short) 15);
	public static final DicomTag TAG_2200_0020 = new DicomTag((short) 8704, (short) 32);
	/**
	 * Group 12290 is 0x3002. The remaining groups are 12292 (0x3004), 12294 (0x3006) and 12296
	 * (0x3008), each 2 apart.
	 */
	public static final DicomTag TAG_3002_0002 = new DicomTag((short) 12290, (short) 2);
	public static final DicomTag TAG_3002_0003 = new DicomTag((short) 12290, (short) 3);
	public static final DicomTag TAG_3002_0004 = new DicomTag((short) 12290, (short) 4);
	public static final DicomTag TAG_3002_000A = new DicomTag((short) 12290, (short) 10);
	public static final DicomTag TAG_3002_000C = new DicomTag((short) 12290, (short) 12);
	public static final DicomTag TAG_3002_000D = new DicomTag((short) 12290, (short) 13);
	public static final DicomTag TAG_3002_000E = new DicomTag((short) 12290, (short) 14);
	public static final DicomTag TAG_3002_0010 = new DicomTag((short) 12290, (short) 16);
	public static final DicomTag TAG_3002_0011 = new DicomTag((short) 12290, (short) 17);
	public static final DicomTag TAG_3002_0012 = new DicomTag((short) 12290, (short) 18);
	public static final DicomTag TAG_3002_0020 = new DicomTag((short) 12290, (short) 32);
	public static final DicomTag TAG_3002_0022 = new DicomTag((short) 12290, (short) 34);
	public static final DicomTag TAG_3002_0024 = new DicomTag((short) 12290, (short) 36);
	public static final DicomTag TAG_3002_0026 = new DicomTag((short) 12290, (short) 38);
	public static final DicomTag TAG_3002_0028 = new DicomTag((short) 12290, (short) 40);
	public static final DicomTag TAG_3002_0029 = new DicomTag((short) 12290, (short) 41);
	public static final DicomTag TAG_3002_0030 = new DicomTag((short) 12290, (short) 48);
	public static final DicomTag TAG_3002_0032 = new DicomTag((short) 12290, (short) 50);
	public static final DicomTag TAG_3002_0034 = new DicomTag((short) 12290, (short) 52);
	public static final DicomTag TAG_3002_0040 = new DicomTag((short) 12290, (short) 64);
	public static final DicomTag TAG_3002_0041 = new DicomTag((short) 12290, (short) 65);
	public static final DicomTag TAG_3002_0042 = new DicomTag((short) 12290, (short) 66);
	/**
	 * Group 12292 is 0x3004.
	 */
	public static final DicomTag TAG_3004_0001 = new DicomTag((short) 12292, (short) 1);
	public static final DicomTag TAG_3004_0002 = new DicomTag((short) 12292, (short) 2);
	public static final DicomTag TAG_3004_0004 = new DicomTag((short) 12292, (short) 4);
	public static final DicomTag TAG_3004_0006 = new DicomTag((short) 12292, (short) 6);
	public static final DicomTag TAG_3004_0008 = new DicomTag((short) 12292, (short) 8);
	public static final DicomTag TAG_3004_000A = new DicomTag((short) 12292, (short) 10);
	public static final DicomTag TAG_3004_000C = new DicomTag((short) 12292, (short) 12);
	public static final DicomTag TAG_3004_000E = new DicomTag((short) 12292, (short) 14);
	public static final DicomTag TAG_3004_0010 = new DicomTag((short) 12292, (short) 16);
	public static final DicomTag TAG_3004_0012 = new DicomTag((short) 12292, (short) 18);
	public static final DicomTag TAG_3004_0014 = new DicomTag((short) 12292, (short) 20);
	public static final DicomTag TAG_3004_0040 = new DicomTag((short) 12292, (short) 64);
	public static final DicomTag TAG_3004_0042 = new DicomTag((short) 12292, (short) 66);
	public static final DicomTag TAG_3004_0050 = new DicomTag((short) 12292, (short) 80);
	public static final DicomTag TAG_3004_0052 = new DicomTag((short) 12292, (short) 82);
	public static final DicomTag TAG_3004_0054 = new DicomTag((short) 12292, (short) 84);
	public static final DicomTag TAG_3004_0056 = new DicomTag((short) 12292, (short) 86);
	public static final DicomTag TAG_3004_0058 = new DicomTag((short) 12292, (short) 88);
	public static final DicomTag TAG_3004_0060 = new DicomTag((short) 12292, (short) 96);
	public static final DicomTag TAG_3004_0062 = new DicomTag((short) 12292, (short) 98);
	public static final DicomTag TAG_3004_0070 = new DicomTag((short) 12292, (short) 112);
	public static final DicomTag TAG_3004_0072 = new DicomTag((short) 12292, (short) 114);
	public static final DicomTag TAG_3004_0074 = new DicomTag((short) 12292, (short) 116);
	/**
	 * Group 12294 is 0x3006; element 200 is 0x00C8.
	 */
	public static final DicomTag TAG_3006_0002 = new DicomTag((short) 12294, (short) 2);
	public static final DicomTag TAG_3006_0004 = new DicomTag((short) 12294, (short) 4);
	public static final DicomTag TAG_3006_0006 = new DicomTag((short) 12294, (short) 6);
	public static final DicomTag TAG_3006_0008 = new DicomTag((short) 12294, (short) 8);
	public static final DicomTag TAG_3006_0009 = new DicomTag((short) 12294, (short) 9);
	public static final DicomTag TAG_3006_0010 = new DicomTag((short) 12294, (short) 16);
	public static final DicomTag TAG_3006_0012 = new DicomTag((short) 12294, (short) 18);
	public static final DicomTag TAG_3006_0014 = new DicomTag((short) 12294, (short) 20);
	public static final DicomTag TAG_3006_0016 = new DicomTag((short) 12294, (short) 22);
	public static final DicomTag TAG_3006_0020 = new DicomTag((short) 12294, (short) 32);
	public static final DicomTag TAG_3006_0022 = new DicomTag((short) 12294, (short) 34);
	public static final DicomTag TAG_3006_0024 = new DicomTag((short) 12294, (short) 36);
	public static final DicomTag TAG_3006_0026 = new DicomTag((short) 12294, (short) 38);
	public static final DicomTag TAG_3006_0028 = new DicomTag((short) 12294, (short) 40);
	public static final DicomTag TAG_3006_002A = new DicomTag((short) 12294, (short) 42);
	public static final DicomTag TAG_3006_002C = new DicomTag((short) 12294, (short) 44);
	public static final DicomTag TAG_3006_0030 = new DicomTag((short) 12294, (short) 48);
	public static final DicomTag TAG_3006_0033 = new DicomTag((short) 12294, (short) 51);
	public static final DicomTag TAG_3006_0036 = new DicomTag((short) 12294, (short) 54);
	public static final DicomTag TAG_3006_0038 = new DicomTag((short) 12294, (short) 56);
	public static final DicomTag TAG_3006_0039 = new DicomTag((short) 12294, (short) 57);
	public static final DicomTag TAG_3006_0040 = new DicomTag((short) 12294, (short) 64);
	public static final DicomTag TAG_3006_0042 = new DicomTag((short) 12294, (short) 66);
	public static final DicomTag TAG_3006_0044 = new DicomTag((short) 12294, (short) 68);
	public static final DicomTag TAG_3006_0045 = new DicomTag((short) 12294, (short) 69);
	public static final DicomTag TAG_3006_0046 = new DicomTag((short) 12294, (short) 70);
	public static final DicomTag TAG_3006_0048 = new DicomTag((short) 12294, (short) 72);
	public static final DicomTag TAG_3006_0049 = new DicomTag((short) 12294, (short) 73);
	public static final DicomTag TAG_3006_0050 = new DicomTag((short) 12294, (short) 80);
	public static final DicomTag TAG_3006_0080 = new DicomTag((short) 12294, (short) 128);
	public static final DicomTag TAG_3006_0082 = new DicomTag((short) 12294, (short) 130);
	public static final DicomTag TAG_3006_0084 = new DicomTag((short) 12294, (short) 132);
	public static final DicomTag TAG_3006_0085 = new DicomTag((short) 12294, (short) 133);
	public static final DicomTag TAG_3006_0086 = new DicomTag((short) 12294, (short) 134);
	public static final DicomTag TAG_3006_0088 = new DicomTag((short) 12294, (short) 136);
	public static final DicomTag TAG_3006_00A0 = new DicomTag((short) 12294, (short) 160);
	public static final DicomTag TAG_3006_00A4 = new DicomTag((short) 12294, (short) 164);
	public static final DicomTag TAG_3006_00A6 = new DicomTag((short) 12294, (short) 166);
	public static final DicomTag TAG_3006_00B0 = new DicomTag((short) 12294, (short) 176);
	public static final DicomTag TAG_3006_00B2 = new DicomTag((short) 12294, (short) 178);
	public static final DicomTag TAG_3006_00B4 = new DicomTag((short) 12294, (short) 180);
	public static final DicomTag TAG_3006_00C0 = new DicomTag((short) 12294, (short) 192);
	public static final DicomTag TAG_3006_00C2 = new DicomTag((short) 12294, (short) 194);
	public static final DicomTag TAG_3006_00C4 = new DicomTag((short) 12294, (short) 196);
	public static final DicomTag TAG_3006_00C6 = new DicomTag((short) 12294, (short) 198);
	public static final DicomTag TAG_3006_00C8 = new DicomTag((short) 12294, (short) 200);
	/**
	 * Group 12296 is 0x3008. This is the last group, so an entry with a larger group goes after
	 * the final constant to keep the order.
	 */
	public static final DicomTag TAG_3008_0010 = new DicomTag((short) 12296, (short) 16);
	public static final DicomTag TAG_3008_0012 = new DicomTag((short) 12296, (short) 18);
	public static final DicomTag TAG_3008_0014 = new DicomTag((short) 12296, (short) 20);
	public static final DicomTag TAG_3008_0016 = new DicomTag((short) 12296, (short) 22);
	public static final DicomTag TAG_3008_0020 = new DicomTag((short) 12296, (short) 32);
	public static final DicomTag TAG_3008_0021 = new DicomTag((short) 12296, (short) 33);
	public static final DicomTag TAG_3008_0022 = new DicomTag((short) 12296, (short) 34);
	public static final DicomTag TAG_3008_0024 = new DicomTag((short) 12296, (short) 36);
	public static final DicomTag TAG_3008_0025 = new DicomTag((short) 12296, (short) 37);
	public static final DicomTag TAG_3008_002A = new DicomTag((short) 12296, (short) 42);
	public static final DicomTag TAG_3008_002B = new DicomTag((short) 12296, (short) 43);
	public static final DicomTag TAG_3008_002C = new DicomTag((short) 12296, (short) 44);
	public static final DicomTag TAG_3008_0030 = new DicomTag((short) 12296, (short) 48);
	public static final DicomTag TAG_3008_0032 = new DicomTag((short) 12296, (short) 50);
	public static final DicomTag TAG_3008_0033 = new DicomTag((short) 12296, (short) 51);
	public static final DicomTag TAG_3008_0036 = new DicomTag((short) 12296, (short) 54);
	public static final DicomTag TAG_3008_0037 = new DicomTag((short) 12296, (short) 55);
	public static final DicomTag TAG_3008_003A = new DicomTag((short) 12296, (short) 58);
	public static final DicomTag TAG_3008_003B = new DicomTag((short) 12296, (short) 59);
	public static final DicomTag TAG_3008_0040 = new DicomTag((short) 12296, (short) 64);
	public static final DicomTag TAG_3008_0041 = new DicomTag((short) 12296, (short) 65);
	public static final DicomTag TAG_3008_0042 = new DicomTag((short) 12296, (short) 66);
	public static final DicomTag TAG_3008_0044 = new DicomTag((short) 12296, (short) 68);
	public static final DicomTag TAG_3008_0045 = new DicomTag((short) 12296, (short) 69);
	public static final DicomTag TAG_3008_0046 = new DicomTag((short) 12296, (short) 70);

	////////////////////////////////////////////////////////////////////////////////////////////////
	// merged from part 7 of this class
	/*
	 * A Class representing a DICOM Attribute Tag.
	 *
	 */
   /* A DICOM attribute in group 0x0004 */

   /* DICOM attributes in group 0x3008 */
   public final static DicomTag TAG_3008_0047 = new DicomTag((short)0x3008, (short)0x0047);
   public final static DicomTag TAG_3008_0048 = new DicomTag((short)0x3008, (short)0x0048);
   /**
    * The explicit (short) casts are needed because a hex literal is an int, and Java does not
    * narrow an int argument implicitly in a constructor call. Without the cast, the call would
    * need an int constructor or would fail to compile. Every group and element value in this class
    * is below 0x8000, so each cast keeps the value unchanged and non-negative.
    */
   public final static DicomTag TAG_3008_0050 = new DicomTag((short)0x3008, (short)0x0050);
   public final static DicomTag TAG_3008_0052 = new DicomTag((short)0x3008, (short)0x0052);
   public final static DicomTag TAG_3008_0054 = new DicomTag((short)0x3008, (short)0x0054);
   public final static DicomTag TAG_3008_0056 = new DicomTag((short)0x3008, (short)0x0056);
   public final static DicomTag TAG_3008_005A = new DicomTag((short)0x3008, (short)0x005A);
   public final static DicomTag TAG_3008_0060 = new DicomTag((short)0x3008, (short)0x0060);
   public final static DicomTag TAG_3008_0061 = new DicomTag((short)0x3008, (short)0x0061);
   public final static DicomTag TAG_3008_0062 = new DicomTag((short)0x3008, (short)0x0062);
   public final static DicomTag TAG_3008_0063 = new DicomTag((short)0x3008, (short)0x0063);
   public final static DicomTag TAG_3008_0064 = new DicomTag((short)0x3008, (short)0x0064);
   public final static DicomTag TAG_3008_0065 = new DicomTag((short)0x3008, (short)0x0065);
   public final static DicomTag TAG_3008_0066 = new DicomTag((short)0x3008, (short)0x0066);
   public final static DicomTag TAG_3008_0068 = new DicomTag((short)0x3008, (short)0x0068);
   public final static DicomTag TAG_3008_006A = new DicomTag((short)0x3008, (short)0x006A);
   public final static DicomTag TAG_3008_0070 = new DicomTag((short)0x3008, (short)0x0070);
   public final static DicomTag TAG_3008_0072 = new DicomTag((short)0x3008, (short)0x0072);
   public final static DicomTag TAG_3008_0074 = new DicomTag((short)0x3008, (short)0x0074);
   public final static DicomTag TAG_3008_0076 = new DicomTag((short)0x3008, (short)0x0076);
   public final static DicomTag TAG_3008_0078 = new DicomTag((short)0x3008, (short)0x0078);
   public final static DicomTag TAG_3008_007A = new DicomTag((short)0x3008, (short)0x007A);
   public final static DicomTag TAG_3008_0080 = new DicomTag((short)0x3008, (short)0x0080);
   public final static DicomTag TAG_3008_0082 = new DicomTag((short)0x3008, (short)0x0082);
   public final static DicomTag TAG_3008_0090 = new DicomTag((short)0x3008, (short)0x0090);
   public final static DicomTag TAG_3008_0092 = new DicomTag((short)0x3008, (short)0x0092);
   public final static DicomTag TAG_3008_00A0 = new DicomTag((short)0x3008, (short)0x00A0);
   public final static DicomTag TAG_3008_00B0 = new DicomTag((short)0x3008, (short)0x00B0);
   public final static DicomTag TAG_3008_00C0 = new DicomTag((short)0x3008, (short)0x00C0);
   public final static DicomTag TAG_3008_00D0 = new DicomTag((short)0x3008, (short)0x00D0);
   public final static DicomTag TAG_3008_00E0 = new DicomTag((short)0x3008, (short)0x00E0);
   public final static DicomTag TAG_3008_00F0 = new DicomTag((short)0x3008, (short)0x00F0);
   public final static DicomTag TAG_3008_00F2 = new DicomTag((short)0x3008, (short)0x00F2);
   public final static DicomTag TAG_3008_00F4 = new DicomTag((short)0x3008, (short)0x00F4);
   public final static DicomTag TAG_3008_00F6 = new DicomTag((short)0x3008, (short)0x00F6);
   public final static DicomTag TAG_3008_0100 = new DicomTag((short)0x3008, (short)0x0100);
   public final static DicomTag TAG_3008_0105 = new DicomTag((short)0x3008, (short)0x0105);
   public final static DicomTag TAG_3008_0110 = new DicomTag((short)0x3008, (short)0x0110);
   public final static DicomTag TAG_3008_0116 = new DicomTag((short)0x3008, (short)0x0116);
   public final static DicomTag TAG_3008_0120 = new DicomTag((short)0x3008, (short)0x0120);
   public final static DicomTag TAG_3008_0122 = new DicomTag((short)0x3008, (short)0x0122);
   public final static DicomTag TAG_3008_0130 = new DicomTag((short)0x3008, (short)0x0130);
   public final static DicomTag TAG_3008_0132 = new DicomTag((short)0x3008, (short)0x0132);
   public final static DicomTag TAG_3008_0134 = new DicomTag((short)0x3008, (short)0x0134);
   public final static DicomTag TAG_3008_0136 = new DicomTag((short)0x3008, (short)0x0136);
   public final static DicomTag TAG_3008_0138 = new DicomTag((short)0x3008, (short)0x0138);
   public final static DicomTag TAG_3008_013A = new DicomTag((short)0x3008, (short)0x013A);
   public final static DicomTag TAG_3008_013C = new DicomTag((short)0x3008, (short)0x013C);
   public final static DicomTag TAG_3008_0140 = new DicomTag((short)0x3008, (short)0x0140);
   public final static DicomTag TAG_3008_0142 = new DicomTag((short)0x3008, (short)0x0142);
   public final static DicomTag TAG_3008_0150 = new DicomTag((short)0x3008, (short)0x0150);
   public final static DicomTag TAG_3008_0152 = new DicomTag((short)0x3008, (short)0x0152);
   public final static DicomTag TAG_3008_0160 = new DicomTag((short)0x3008, (short)0x0160);
   public final static DicomTag TAG_3008_0162 = new DicomTag((short)0x3008, (short)0x0162);
   public final static DicomTag TAG_3008_0164 = new DicomTag((short)0x3008, (short)0x0164);
   public final static DicomTag TAG_3008_0166 = new DicomTag((short)0x3008, (short)0x0166);
   public final static DicomTag TAG_3008_0168 = new DicomTag((short)0x3008, (short)0x0168);
   public final static DicomTag TAG_3008_0200 = new DicomTag((short)0x3008, (short)0x0200);
   public final static DicomTag TAG_3008_0202 = new DicomTag((short)0x3008, (short)0x0202);
   public final static DicomTag TAG_3008_0220 = new DicomTag((short)0x3008, (short)0x0220);
   public final static DicomTag TAG_3008_0223 = new DicomTag((short)0x3008, (short)0x0223);
   public final static DicomTag TAG_3008_0224 = new DicomTag((short)0x3008, (short)0x0224);
   public final static DicomTag TAG_3008_0230 = new DicomTag((short)0x3008, (short)0x0230);
   public final static DicomTag TAG_3008_0240 = new DicomTag((short)0x3008, (short)0x0240);
   public final static DicomTag TAG_3008_0250 = new DicomTag((short)0x3008, (short)0x0250);
   public final static DicomTag TAG_3008_0251 = new DicomTag((short)0x3008, (short)0x0251);

   /* DICOM attributes in group 0x300A */
   public final static DicomTag TAG_300A_0002 = new DicomTag((short)0x300A, (short)0x02);
   /**
    * The short literal 0x02 has the same value as 0x0002. The two-digit hex spelling used in the
    * first part of this group changes no value.
    */
   public final static DicomTag TAG_300A_0003 = new DicomTag((short)0x300A, (short)0x03);
   public final static DicomTag TAG_300A_0004 = new DicomTag((short)0x300A, (short)0x04);
   public final static DicomTag TAG_300A_0006 = new DicomTag((short)0x300A, (short)0x06);
   public final static DicomTag TAG_300A_0007 = new DicomTag((short)0x300A, (short)0x07);
   public final static DicomTag TAG_300A_0009 = new DicomTag((short)0x300A, (short)0x09);
   public final static DicomTag TAG_300A_000A = new DicomTag((short)0x300A, (short)0x0A);
   public final static DicomTag TAG_300A_000B = new DicomTag((short)0x300A, (short)0x0B);
   public final static DicomTag TAG_300A_000C = new DicomTag((short)0x300A, (short)0x0C);
   public final static DicomTag TAG_300A_000E = new DicomTag((short)0x300A, (short)0x0E);
   public final static DicomTag TAG_300A_0010 = new DicomTag((short)0x300A, (short)0x10);
   public final static DicomTag TAG_300A_0012 = new DicomTag((short)0x300A, (short)0x12);
   public final static DicomTag TAG_300A_0013 = new DicomTag((short)0x300A, (short)0x13);
   public final static DicomTag TAG_300A_0014 = new DicomTag((short)0x300A, (short)0x14);
   public final static DicomTag TAG_300A_0015 = new DicomTag((short)0x300A, (short)0x15);
   public final static DicomTag TAG_300A_0016 = new DicomTag((short)0x300A, (short)0x16);
   public final static DicomTag TAG_300A_0018 = new DicomTag((short)0x300A, (short)0x18);
   public final static DicomTag TAG_300A_001A = new DicomTag((short)0x300A, (short)0x1A);
   public final static DicomTag TAG_300A_0020 = new DicomTag((short)0x300A, (short)0x20);
   public final static DicomTag TAG_300A_0021 = new DicomTag((short)0x300A, (short)0x21);
   public final static DicomTag TAG_300A_0022 = new DicomTag((short)0x300A, (short)0x22);
   public final static DicomTag TAG_300A_0023 = new DicomTag((short)0x300A, (short)0x23);
   public final static DicomTag TAG_300A_0025 = new DicomTag((short)0x300A, (short)0x25);
   public final static DicomTag TAG_300A_0026 = new DicomTag((short)0x300A, (short)0x26);
   public final static DicomTag TAG_300A_0027 = new DicomTag((short)0x300A, (short)0x27);
   public final static DicomTag TAG_300A_0028 = new DicomTag((short)0x300A, (short)0x28);
   public final static DicomTag TAG_300A_002A = new DicomTag((short)0x300A, (short)0x2A);
   public final static DicomTag TAG_300A_002B = new DicomTag((short)0x300A, (short)0x2B);
   public final static DicomTag TAG_300A_002C = new DicomTag((short)0x300A, (short)0x2C);
   public final static DicomTag TAG_300A_002D = new DicomTag((short)0x300A, (short)0x2D);
   /**
    * From here the element literals in this group use four hex digits. Mixing the two spellings
    * within one group has no effect on the resulting short, so either form can be used when adding
    * entries.
    */
   public final static DicomTag TAG_300A_0040 = new DicomTag((short)0x300A, (short)0x0040);
   public final static DicomTag TAG_300A_0042 = new DicomTag((short)0x300A, (short)0x0042);
   public final static DicomTag TAG_300A_0043 = new DicomTag((short)0x300A, (short)0x0043);
   public final static DicomTag TAG_300A_0044 = new DicomTag((short)0x300A, (short)0x0044);
   public final static DicomTag TAG_300A_0046 = new DicomTag((short)0x300A, (short)0x0046);
   public final static DicomTag TAG_300A_0048 = new DicomTag((short)0x300A, (short)0x0048);
   public final static DicomTag TAG_300A_004A = new DicomTag((short)0x300A, (short)0x004A);
   public final static DicomTag TAG_300A_004B = new DicomTag((short)0x300A, (short)0x004B);
   public final static DicomTag TAG_300A_004C = new DicomTag((short)0x300A, (short)0x004C);
   public final static DicomTag TAG_300A_004E = new DicomTag((short)0x300A, (short)0x004E);
   public final static DicomTag TAG_300A_004F = new DicomTag((short)0x300A, (short)0x004F);
   public final static DicomTag TAG_300A_0050 = new DicomTag((short)0x300A, (short)0x0050);
   public final static DicomTag TAG_300A_0051 = new DicomTag((short)0x300A, (short)0x0051);
   public final static DicomTag TAG_300A_0052 = new DicomTag((short)0x300A, (short)0x0052);
   public final static DicomTag TAG_300A_0053 = new DicomTag((short)0x300A, (short)0x0053);
   public final static DicomTag TAG_300A_0055 = new DicomTag((short)0x300A, (short)0x0055);
   public final static DicomTag TAG_300A_0070 = new DicomTag((short)0x300A, (short)0x0070);
   public final static DicomTag TAG_300A_0071 = new DicomTag((short)0x300A, (short)0x0071);
   public final static DicomTag TAG_300A_0072 = new DicomTag((short)0x300A, (short)0x0072);
   public final static DicomTag TAG_300A_0078 = new DicomTag((short)0x300A, (short)0x0078);
   public final static DicomTag TAG_300A_0079 = new DicomTag((short)0x300A, (short)0x0079);
   public final static DicomTag TAG_300A_007A = new DicomTag((short)0x300A, (short)0x007A);
   public final static DicomTag TAG_300A_007B = new DicomTag((short)0x300A, (short)0x007B);
   public final static DicomTag TAG_300A_0080 = new DicomTag((short)0x300A, (short)0x0080);
   public final static DicomTag TAG_300A_0082 = new DicomTag((short)0x300A, (short)0x0082);
   public final static DicomTag TAG_300A_0084 = new DicomTag((short)0x300A, (short)0x0084);
   public final static DicomTag TAG_300A_0086 = new DicomTag((short)0x300A, (short)0x0086);
   public final static DicomTag TAG_300A_0088 = new DicomTag((short)0x300A, (short)0x0088);
   public final static DicomTag TAG_300A_0089 = new DicomTag((short)0x300A, (short)0x0089);
   public final static DicomTag TAG_300A_008A = new DicomTag((short)0x300A, (short)0x008A);
   public final static DicomTag TAG_300A_00A0 = new DicomTag((short)0x300A, (short)0x00A0);
   public final static DicomTag TAG_300A_00A2 = new DicomTag((short)0x300A, (short)0x00A2);
   public final static DicomTag TAG_300A_00A4 = new DicomTag((short)0x300A, (short)0x00A4);
   public final static DicomTag TAG_300A_00B0 = new DicomTag((short)0x300A, (short)0x00B0);
   public final static DicomTag TAG_300A_00B2 = new DicomTag((short)0x300A, (short)0x00B2);
   public final static DicomTag TAG_300A_00B3 = new DicomTag((short)0x300A, (short)0x00B3);
   public final static DicomTag TAG_300A_00B4 = new DicomTag((short)0x300A, (short)0x00B4);
   public final static DicomTag TAG_300A_00B6 = new DicomTag((short)0x300A, (short)0x00B6);
   public final static DicomTag TAG_300A_00B8 = new DicomTag((short)0x300A, (short)0x00B8);
   public final static DicomTag TAG_300A_00BA = new DicomTag((short)0x300A, (short)0x00BA);
   public final static DicomTag TAG_300A_00BB = new DicomTag((short)0x300A, (short)0x00BB);
   public final static DicomTag TAG_300A_00BC = new DicomTag((short)0x300A, (short)0x00BC);
   public final static DicomTag TAG_300A_00BE = new DicomTag((short)0x300A, (short)0x00BE);
   public final static DicomTag TAG_300A_00C0 = new DicomTag((short)0x300A, (short)0x00C0);
   public final static DicomTag TAG_300A_00C2 = new DicomTag((short)0x300A, (short)0x00C2);
   public final static DicomTag TAG_300A_00C3 = new DicomTag((short)0x300A, (short)0x00C3);
   public final static DicomTag TAG_300A_00C4 = new DicomTag((short)0x300A, (short)0x00C4);
   public final static DicomTag TAG_300A_00C6 = new DicomTag((short)0x300A, (short)0x00C6);
   public final static DicomTag TAG_300A_00C7 = new DicomTag((short)0x300A, (short)0x00C7);
   public final static DicomTag TAG_300A_00C8 = new DicomTag((short)0x300A, (short)0x00C8);
   public final static DicomTag TAG_300A_00CA = new DicomTag((short)0x300A, (short)0x00CA);
   public final static DicomTag TAG_300A_00CC = new DicomTag((short)0x300A, (short)0x00CC);
   public final static DicomTag TAG_300A_00CE = new DicomTag((short)0x300A, (short)0x00CE);
   public final static DicomTag TAG_300A_00D0 = new DicomTag((short)0x300A, (short)0x00D0);
   public final static DicomTag TAG_300A_00D1 = new DicomTag((short)0x300A, (short)0x00D1);
   public final static DicomTag TAG_300A_00D2 = new DicomTag((short)0x300A, (short)0x00D2);
   public final static DicomTag TAG_300A_00D3 = new DicomTag((short)0x300A, (short)0x00D3);
   public final static DicomTag TAG_300A_00D4 = new DicomTag((short)0x300A, (short)0x00D4);
   public final static DicomTag TAG_300A_00D5 = new DicomTag((short)0x300A, (short)0x00D5);
   public final static DicomTag TAG_300A_00D6 = new DicomTag((short)0x300A, (short)0x00D6);
   public final static DicomTag TAG_300A_00D7 = new DicomTag((short)0x300A, (short)0x00D7);
   public final static DicomTag TAG_300A_00D8 = new DicomTag((short)0x300A, (short)0x00D8);
   public final static DicomTag TAG_300A_00D9 = new DicomTag((short)0x300A, (short)0x00D9);
   public final static DicomTag TAG_300A_00DA = new DicomTag((short)0x300A, (short)0x00DA);
   public final static DicomTag TAG_300A_00DB = new DicomTag((short)0x300A, (short)0x00DB);
   public final static DicomTag TAG_300A_00DC = new DicomTag((short)0x300A, (short)0x00DC);
   public final static DicomTag TAG_300A_00DD = new DicomTag((short)0x300A, (short)0x00DD);
   public final static DicomTag TAG_300A_00E0 = new DicomTag((short)0x300A, (short)0x00E0);
   public final static DicomTag TAG_300A_00E1 = new DicomTag((short)0x300A, (short)0x00E1);
   public final static DicomTag TAG_300A_00E2 = new DicomTag((short)0x300A, (short)0x00E2);
   public final static DicomTag TAG_300A_00E3 = new DicomTag((short)0x300A, (short)0x00E3);
   public final static DicomTag TAG_300A_00E4 = new DicomTag((short)0x300A, (short)0x00E4);
   public final static DicomTag TAG_300A_00E5 = new DicomTag((short)0x300A, (short)0x00E5);
   public final static DicomTag TAG_300A_00E6 = new DicomTag((short)0x300A, (short)0x00E6);
   public final static DicomTag TAG_300A_00E7 = new DicomTag((short)0x300A, (short)0x00E7);
   public final static DicomTag TAG_300A_00E8 = new DicomTag((short)0x300A, (short)0x00E8);
   public final static DicomTag TAG_300A_00E9 = new DicomTag((short)0x300A, (short)0x00E9);
   public final static DicomTag TAG_300A_00EA = new DicomTag((short)0x300A, (short)0x00EA);
   public final static DicomTag TAG_300A_00EB = new DicomTag((short)0x300A, (short)0x00EB);
   public final static DicomTag TAG_300A_00EC = new DicomTag((short)0x300A, (short)0x00EC);
   public final static DicomTag TAG_300A_00ED = new DicomTag((short)0x300A, (short)0x00ED);
   public final static DicomTag TAG_300A_00EE = new DicomTag((short)0x300A, (short)0x00EE);
   public final static DicomTag TAG_300A_00F0 = new DicomTag((short)0x300A, (short)0x00F0);
   public final static DicomTag TAG_300A_00F2 = new DicomTag((short)0x300A, (short)0x00F2);
   public final static DicomTag TAG_300A_00F3 = new DicomTag((short)0x300A, (short)0x00F3);
   public final static DicomTag TAG_300A_00F4 = new DicomTag((short)0x300A, (short)0x00F4);
   public final static DicomTag TAG_300A_00F5 = new DicomTag((short)0x300A, (short)0x00F5);
   public final static DicomTag TAG_300A_00F6 = new DicomTag((short)0x300A, (short)0x00F6);
   public final static DicomTag TAG_300A_00F7 = new DicomTag((short)0x300A, (short)0x00F7);
   public final static DicomTag TAG_300A_00F8 = new DicomTag((short)0x300A, (short)0x00F8);
   public final static DicomTag TAG_300A_00F9 = new DicomTag((short)0x300A, (short)0x00F9);
   public final static DicomTag TAG_300A_00FA = new DicomTag((short)0x300A, (short)0x00FA);
   public final static DicomTag TAG_300A_00FB = new DicomTag((short)0x300A, (short)0x00FB);
   public final static DicomTag TAG_300A_00FC = new DicomTag((short)0x300A, (short)0x00FC);
   public final static DicomTag TAG_300A_00FE = new DicomTag((short)0x300A, (short)0x00FE);
   public final static DicomTag TAG_300A_0100 = new DicomTag((short)0x300A, (short)0x0100);
   public final static DicomTag TAG_300A_0102 = new DicomTag((short)0x300A, (short)0x0102);
   public final static DicomTag TAG_300A_0104 = new DicomTag((short)0x300A, (short)0x0104);
   public final static DicomTag TAG_300A_0106 = new DicomTag((short)0x300A, (short)0x0106);
   public final static DicomTag TAG_300A_0107 = new DicomTag((short)0x300A, (short)0x0107);
   public final static DicomTag TAG_300A_0108 = new DicomTag((short)0x300A, (short)0x0108);
   public final static DicomTag TAG_300A_0109 = new DicomTag((short)0x300A, (short)0x0109);
   public final static DicomTag TAG_300A_010A = new DicomTag((short)0x300A, (short)0x010A);
   public final static DicomTag TAG_300A_010C = new DicomTag((short)0x300A, (short)0x010C);
   public final static DicomTag TAG_300A_010E = new DicomTag((short)0x300A, (short)0x010E);
   public final static DicomTag TAG_300A_0110 = new DicomTag((short)0x300A, (short)0x0110);
   public final static DicomTag TAG_300A_0111 = new DicomTag((short)0x300A, (short)0x0111);
   public final static DicomTag TAG_300A_0112 = new DicomTag((short)0x300A, (short)0x0112);
   public final static DicomTag TAG_300A_0114 = new DicomTag((short)0x300A, (short)0x0114);
   public final static DicomTag TAG_300A_0115 = new DicomTag((short)0x300A, (short)0x0115);
   public final static DicomTag TAG_300A_0116 = new DicomTag((short)0x300A, (short)0x0116);
   public final static DicomTag TAG_300A_0118 = new DicomTag((short)0x300A, (short)0x0118);
   public final static DicomTag TAG_300A_011A = new DicomTag((short)0x300A, (short)0x011A);
   public final static DicomTag TAG_300A_011C = new DicomTag((short)0x300A, (short)0x011C);
   public final static DicomTag TAG_300A_011E = new DicomTag((short)0x300A, (short)0x011E);
   public final static DicomTag TAG_300A_011F = new DicomTag((short)0x300A, (short)0x011F);
   public final static DicomTag TAG_300A_0120 = new DicomTag((short)0x300A, (short)0x0120);
   public final static DicomTag TAG_300A_0121 = new DicomTag((short)0x300A, (short)0x0121);
   public final static DicomTag TAG_300A_0122 = new DicomTag((short)0x300A, (short)0x0122);
   public final static DicomTag TAG_300A_0123 = new DicomTag((short)0x300A, (short)0x0123);
   public final static DicomTag TAG_300A_0124 = new DicomTag((short)0x300A, (short)0x0124);
   public final static DicomTag TAG_300A_0125 = new DicomTag((short)0x300A, (short)0x0125);
   public final static DicomTag TAG_300A_0126 = new DicomTag((short)0x300A, (short)0x0126);
   public final static DicomTag TAG_300A_0128 = new DicomTag((short)0x300A, (short)0x0128);
   public final static DicomTag TAG_300A_0129 = new DicomTag((short)0x300A, (short)0x0129);
   public final static DicomTag TAG_300A_012A = new DicomTag((short)0x300A, (short)0x012A);
   public final static DicomTag TAG_300A_012C = new DicomTag((short)0x300A, (short)0x012C);
   public final static DicomTag TAG_300A_012E = new DicomTag((short)0x300A, (short)0x012E);
   public final static DicomTag TAG_300A_0130 = new DicomTag((short)0x300A, (short)0x0130);
   public final static DicomTag TAG_300A_0134 = new DicomTag((short)0x300A, (short)0x0134);
   public final static DicomTag TAG_300A_0140 = new DicomTag((short)0x300A, (short)0x0140);
   public final static DicomTag TAG_300A_0142 = new DicomTag((short)0x300A, (short)0x0142);
   public final static DicomTag TAG_300A_0144 = new DicomTag((short)0x300A, (short)0x0144);
   public final static DicomTag TAG_300A_0146 = new DicomTag((short)0x300A, (short)0x0146);
   public final static DicomTag TAG_300A_0148 = new DicomTag((short)0x300A, (short)0x0148);
   public final static DicomTag TAG_300A_014A = new DicomTag((short)0x300A, (short)0x014A);
   public final static DicomTag TAG_300A_014C = new DicomTag((short)0x300A, (short)0x014C);
   public final static DicomTag TAG_300A_014E = new DicomTag((short)0x300A, (short)0x014E);
   public final static DicomTag TAG_300A_0180 = new DicomTag((short)0x300A, (short)0x0180);
   public final static DicomTag TAG_300A_0182 = new DicomTag((short)0x300A, (short)0x0182);
   public final static DicomTag TAG_300A_0183 = new DicomTag((short)0x300A, (short)0x0183);
   public final static DicomTag TAG_300A_0184 = new DicomTag((short)0x300A, (short)0x0184);
   public final static DicomTag TAG_300A_0190 = new DicomTag((short)0x300A, (short)0x0190);
   public final static DicomTag TAG_300A_0192 = new DicomTag((short)0x300A, (short)0x0192);
   public final static DicomTag TAG_300A_0194 = new DicomTag((short)0x300A, (short)0x0194);
   public final static DicomTag TAG_300A_0196 = new DicomTag((short)0x300A, (short)0x0196);
   public final static DicomTag TAG_300A_0198 = new DicomTag((short)0x300A, (short)0x0198);
   public final static DicomTag TAG_300A_0199 = new DicomTag((short)0x300A, (short)0x0199);
   public final static DicomTag TAG_300A_019A = new DicomTag((short)0x300A, (short)0x019A);
   public final static DicomTag TAG_300A_01A0 = new DicomTag((short)0x300A, (short)0x01A0);
   public final static DicomTag TAG_300A_01A2 = new DicomTag((short)0x300A, (short)0x01A2);
   public final static DicomTag TAG_300A_01A4 = new DicomTag((short)0x300A, (short)0x01A4);
   public final static DicomTag TAG_300A_01A6 = new DicomTag((short)0x300A, (short)0x01A6);
   public final static DicomTag TAG_300A_01A8 = new DicomTag((short)0x300A, (short)0x01A8);
   public final static DicomTag TAG_300A_01B0 = new DicomTag((short)0x300A, (short)0x01B0);
   public final static DicomTag TAG_300A_01B2 = new DicomTag((short)0x300A, (short)0x01B2);
   public final static DicomTag TAG_300A_01B4 = new DicomTag((short)0x300A, (short)0x01B4);
   public final static DicomTag TAG_300A_01B6 = new DicomTag((short)0x300A, (short)0x01B6);
   public final static DicomTag TAG_300A_01B8 = new DicomTag((short)0x300A, (short)0x01B8);
   public final static DicomTag TAG_300A_01BA = new DicomTag((short)0x300A, (short)0x01BA);
   public final static DicomTag TAG_300A_01BC = new DicomTag((short)0x300A, (short)0x01BC);
   public final static DicomTag TAG_300A_01D0 = new DicomTag((short)0x300A, (short)0x01D0);
   public final static DicomTag TAG_300A_01D2 = new DicomTag((short)0x300A, (short)0x01D2);
   public final static DicomTag TAG_300A_01D4 = new DicomTag((short)0x300A, (short)0x01D4);
   public final static DicomTag TAG_300A_01D6 = new DicomTag((short)0x300A, (short)0x01D6);
   public final static DicomTag TAG_300A_0200 = new DicomTag((short)0x300A, (short)0x0200);
   public final static DicomTag TAG_300A_0202 = new DicomTag((short)0x300A, (short)0x0202);
   public final static DicomTag TAG_300A_0206 = new DicomTag((short)0x300A, (short)0x0206);
   public final static DicomTag TAG_300A_0210 = new DicomTag((short)0x300A, (short)0x0210);
   public final static DicomTag TAG_300A_0212 = new DicomTag((short)0x300A, (short)0x0212);
   public final static DicomTag TAG_300A_0214 = new DicomTag((short)0x300A, (short)0x0214);
   public final static DicomTag TAG_300A_0216 = new DicomTag((short)0x300A, (short)0x0216);
   public final static DicomTag TAG_300A_0218 = new DicomTag((short)0x300A, (short)0x0218);
   public final static DicomTag TAG_300A_021A = new DicomTag((short)0x300A, (short)0x021A);
   public final static DicomTag TAG_300A_0222 = new DicomTag((short)0x300A, (short)0x0222);
   public final static DicomTag TAG_300A_0224 = new DicomTag((short)0x300A, (short)0x0224);
   public final static DicomTag TAG_300A_0226 = new DicomTag((short)0x300A, (short)0x0226);
   public final static DicomTag TAG_300A_0228 = new DicomTag((short)0x300A, (short)0x0228);
   public final static DicomTag TAG_300A_0229 = new DicomTag((short)0x300A, (short)0x0229);
   public final static DicomTag TAG_300A_022A = new DicomTag((short)0x300A, (short)0x022A);
   public final static DicomTag TAG_300A_022C = new DicomTag((short)0x300A, (short)0x022C);
   public final static DicomTag TAG_300A_022E = new DicomTag((short)0x300A, (short)0x022E);
   public final static DicomTag TAG_300A_0230 = new DicomTag((short)0x300A, (short)0x0230);
   public final static DicomTag TAG_300A_0232 = new DicomTag((short)0x300A, (short)0x0232);
   public final static DicomTag TAG_300A_0234 = new DicomTag((short)0x300A, (short)0x0234);
   public final static DicomTag TAG_300A_0236 = new DicomTag((short)0x300A, (short)0x0236);
   public final static DicomTag TAG_300A_0238 = new DicomTag((short)0x300A, (short)0x0238);
   public final static DicomTag TAG_300A_0240 = new DicomTag((short)0x300A, (short)0x0240);
   public final static DicomTag TAG_300A_0242 = new DicomTag((short)0x300A, (short)0x0242);
   public final static DicomTag TAG_300A_0244 = new DicomTag((short)0x300A, (short)0x0244);
   public final static DicomTag TAG_300A_0250 = new DicomTag((short)0x300A, (short)0x0250);
   public final static DicomTag TAG_300A_0260 = new DicomTag((short)0x300A, (short)0x0260);
   public final static DicomTag TAG_300A_0262 = new DicomTag((short)0x300A, (short)0x0262);
   public final static DicomTag TAG_300A_0263 = new DicomTag((short)0x300A, (short)0x0263);
   public final static DicomTag TAG_300A_0264 = new DicomTag((short)0x300A, (short)0x0264);
   public final static DicomTag TAG_300A_0266 = new DicomTag((short)0x300A, (short)0x0266);
   public final static DicomTag TAG_300A_026A = new DicomTag((short)0x300A, (short)0x026A);
   public final static DicomTag TAG_300A_026C = new DicomTag((short)0x300A, (short)0x026C);
   public final static DicomTag TAG_300A_0280 = new DicomTag((short)0x300A, (short)0x0280);
   public final static DicomTag TAG_300A_0282 = new DicomTag((short)0x300A, (short)0x0282);
   public final static DicomTag TAG_300A_0284 = new DicomTag((short)0x300A, (short)0x0284);
   public final static DicomTag TAG_300A_0286 = new DicomTag((short)0x300A, (short)0x0286);
   public final static DicomTag TAG_300A_0288 = new DicomTag((short)0x300A, (short)0x0288);
   public final static DicomTag TAG_300A_028A = new DicomTag((short)0x300A, (short)0x028A);
   public final static DicomTag TAG_300A_028C = new DicomTag((short)0x300A, (short)0x028C);
   public final static DicomTag TAG_300A_0290 = new DicomTag((short)0x300A, (short)0x0290);
   public final static DicomTag TAG_300A_0291 = new DicomTag((short)0x300A, (short)0x0291);
   public final static DicomTag TAG_300A_0292 = new DicomTag((short)0x300A, (short)0x0292);
   public final static DicomTag TAG_300A_0294 = new DicomTag((short)0x300A, (short)0x0294);
   public final static DicomTag TAG_300A_0296 = new DicomTag((short)0x300A, (short)0x0296);
   public final static DicomTag TAG_300A_0298 = new DicomTag((short)0x300A, (short)0x0298);
   public final static DicomTag TAG_300A_029C = new DicomTag((short)0x300A, (short)0x029C);
   public final static DicomTag TAG_300A_029E = new DicomTag((short)0x300A, (short)0x029E);
   public final static DicomTag TAG_300A_02A0 = new DicomTag((short)0x300A, (short)0x02A0);
   public final static DicomTag TAG_300A_02A2 = new DicomTag((short)0x300A, (short)0x02A2);
   public final static DicomTag TAG_300A_02A4 = new DicomTag((short)0x300A, (short)0x02A4);
   public final static DicomTag TAG_300A_02B0 = new DicomTag((short)0x300A, (short)0x02B0);
   public final static DicomTag TAG_300A_02B2 = new DicomTag((short)0x300A, (short)0x02B2);
   public final static DicomTag TAG_300A_02B3 = new DicomTag((short)0x300A, (short)0x02B3);
   public final static DicomTag TAG_300A_02B4 = new DicomTag((short)0x300A, (short)0x02B4);
   public final static DicomTag TAG_300A_02B8 = new DicomTag((short)0x300A, (short)0x02B8);
   public final static DicomTag TAG_300A_02BA = new DicomTag((short)0x300A, (short)0x02BA);
   public final static DicomTag TAG_300A_02C8 = new DicomTag((short)0x300A, (short)0x02C8);
   public final static DicomTag TAG_300A_02D0 = new DicomTag((short)0x300A, (short)0x02D0);
   public final static DicomTag TAG_300A_02D2 = new DicomTag((short)0x300A, (short)0x02D2);
   public final static DicomTag TAG_300A_02D4 = new DicomTag((short)0x300A, (short)0x02D4);
   public final static DicomTag TAG_300A_02D6 = new DicomTag((short)0x300A, (short)0x02D6);
   public final static DicomTag TAG_300A_02E0 = new DicomTag((short)0x300A, (short)0x02E0);
   public final static DicomTag TAG_300A_02E1 = new DicomTag((short)0x300A, (short)0x02E1);
   public final static DicomTag TAG_300A_02E2 = new DicomTag((short)0x300A, (short)0x02E2);
   public final static DicomTag TAG_300A_02E3 = new DicomTag((short)0x300A, (short)0x02E3);
   public final static DicomTag TAG_300A_02E4 = new DicomTag((short)0x300A, (short)0x02E4);
   public final static DicomTag TAG_300A_02E5 = new DicomTag((short)0x300A, (short)0x02E5);
   public final static DicomTag TAG_300A_02E6 = new DicomTag((short)0x300A, (short)0x02E6);
   public final static DicomTag TAG_300A_02E7 = new DicomTag((short)0x300A, (short)0x02E7);
   public final static DicomTag TAG_300A_02E8 = new DicomTag((short)0x300A, (short)0x02E8);
   public final static DicomTag TAG_300A_02EA = new DicomTag((short)0x300A, (short)0x02EA);
   public final static DicomTag TAG_300A_0302 = new DicomTag((short)0x300A, (short)0x0302);
   public final static DicomTag TAG_300A_0304 = new DicomTag((short)0x300A, (short)0x0304);
   public final static DicomTag TAG_300A_0306 = new DicomTag((short)0x300A, (short)0x0306);
   public final static DicomTag TAG_300A_0308 = new DicomTag((short)0x300A, (short)0x0308);
   public final static DicomTag TAG_300A_030A = new DicomTag((short)0x300A, (short)0x030A);
   public final static DicomTag TAG_300A_030C = new DicomTag((short)0x300A, (short)0x030C);
   public final static DicomTag TAG_300A_030D = new DicomTag((short)0x300A, (short)0x030D);
   public final static DicomTag TAG_300A_030F = new DicomTag((short)0x300A, (short)0x030F);
   public final static DicomTag TAG_300A_0312 = new DicomTag((short)0x300A, (short)0x0312);
   public final static DicomTag TAG_300A_0314 = new DicomTag((short)0x300A, (short)0x0314);
   public final static DicomTag TAG_300A_0316 = new DicomTag((short)0x300A, (short)0x0316);
   public final static DicomTag TAG_300A_0318 = new DicomTag((short)0x300A, (short)0x0318);
   public final static DicomTag TAG_300A_0320 = new DicomTag((short)0x300A, (short)0x0320);
   public final static DicomTag TAG_300A_0322 = new DicomTag((short)0x300A, (short)0x0322);
   public final static DicomTag TAG_300A_0330 = new DicomTag((short)0x300A, (short)0x0330);
   public final static DicomTag TAG_300A_0332 = new DicomTag((short)0x300A, (short)0x0332);
   public final static DicomTag TAG_300A_0334 = new DicomTag((short)0x300A, (short)0x0334);
   public final static DicomTag TAG_300A_0336 = new DicomTag((short)0x300A, (short)0x0336);
   public final static DicomTag TAG_300A_0338 = new DicomTag((short)0x300A, (short)0x0338);
   public final static DicomTag TAG_300A_033A = new DicomTag((short)0x300A, (short)0x033A);
   public final static DicomTag TAG_300A_033C = new DicomTag((short)0x300A, (short)0x033C);
   public final static DicomTag TAG_300A_0340 = new DicomTag((short)0x300A, (short)0x0340);
   public final static DicomTag TAG_300A_0342 = new DicomTag((short)0x300A, (short)0x0342);
   public final static DicomTag TAG_300A_0344 = new DicomTag((short)0x300A, (short)0x0344);
   public final static DicomTag TAG_300A_0346 = new DicomTag((short)0x300A, (short)0x0346);
   public final static DicomTag TAG_300A_0348 = new DicomTag((short)0x300A, (short)0x0348);
   public final static DicomTag TAG_300A_034A = new DicomTag((short)0x300A, (short)0x034A);
   public final static DicomTag TAG_300A_034C = new DicomTag((short)0x300A, (short)0x034C);
   public final static DicomTag TAG_300A_0350 = new DicomTag((short)0x300A, (short)0x0350);
   public final static DicomTag TAG_300A_0352 = new DicomTag((short)0x300A, (short)0x0352);
   public final static DicomTag TAG_300A_0354 = new DicomTag((short)0x300A, (short)0x0354);
   public final static DicomTag TAG_300A_0356 = new DicomTag((short)0x300A, (short)0x0356);
   public final static DicomTag TAG_300A_0358 = new DicomTag((short)0x300A, (short)0x0358);
   public final static DicomTag TAG_300A_035A = new DicomTag((short)0x300A, (short)0x035A);
   public final static DicomTag TAG_300A_0360 = new DicomTag((short)0x300A, (short)0x0360);
   /**
    * The largest element in this group is 0x0362. That is far below 0x7FFF, so the cast to short
    * cannot wrap. An element of 0x8000 or above would turn negative after the cast, with 0x8000
    * becoming -32768. Any code reading these shorts as signed numbers would then see a negative
    * element.
    */
   public final static DicomTag TAG_300A_0362 = new DicomTag((short)0x300A, (short)0x0362);

	////////////////////////////////////////////////////////////////////////////////////////////////
	// merged from part 8 of this class
	/*
	 * A class representing a DICOM tag (the "tag" part of a data element within a DICOM message.
	 */
  /**
   * Group 12298 is 0x300A. The elements are mostly even and rise in steps of 2, for example 868 =
   * 0x0364 and 870 = 0x0366. The last three, 1025, 1026 and 1040, are 0x0401, 0x0402 and 0x0410.
   */
  public static final com.velsavia.dicom.DicomTag TAG_300A_0364 = new com.velsavia.dicom.DicomTag((short)12298, (short)868);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0366 = new com.velsavia.dicom.DicomTag((short)12298, (short)870);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0370 = new com.velsavia.dicom.DicomTag((short)12298, (short)880);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0372 = new com.velsavia.dicom.DicomTag((short)12298, (short)882);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0374 = new com.velsavia.dicom.DicomTag((short)12298, (short)884);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0380 = new com.velsavia.dicom.DicomTag((short)12298, (short)896);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0382 = new com.velsavia.dicom.DicomTag((short)12298, (short)898);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0384 = new com.velsavia.dicom.DicomTag((short)12298, (short)900);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0386 = new com.velsavia.dicom.DicomTag((short)12298, (short)902);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0388 = new com.velsavia.dicom.DicomTag((short)12298, (short)904);
  public static final com.velsavia.dicom.DicomTag TAG_300A_038A = new com.velsavia.dicom.DicomTag((short)12298, (short)906);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0390 = new com.velsavia.dicom.DicomTag((short)12298, (short)912);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0392 = new com.velsavia.dicom.DicomTag((short)12298, (short)914);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0394 = new com.velsavia.dicom.DicomTag((short)12298, (short)916);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0396 = new com.velsavia.dicom.DicomTag((short)12298, (short)918);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0398 = new com.velsavia.dicom.DicomTag((short)12298, (short)920);
  public static final com.velsavia.dicom.DicomTag TAG_300A_039A = new com.velsavia.dicom.DicomTag((short)12298, (short)922);
  public static final com.velsavia.dicom.DicomTag TAG_300A_03A0 = new com.velsavia.dicom.DicomTag((short)12298, (short)928);
  public static final com.velsavia.dicom.DicomTag TAG_300A_03A2 = new com.velsavia.dicom.DicomTag((short)12298, (short)930);
  public static final com.velsavia.dicom.DicomTag TAG_300A_03A4 = new com.velsavia.dicom.DicomTag((short)12298, (short)932);
  public static final com.velsavia.dicom.DicomTag TAG_300A_03A6 = new com.velsavia.dicom.DicomTag((short)12298, (short)934);
  public static final com.velsavia.dicom.DicomTag TAG_300A_03A8 = new com.velsavia.dicom.DicomTag((short)12298, (short)936);
  public static final com.velsavia.dicom.DicomTag TAG_300A_03AA = new com.velsavia.dicom.DicomTag((short)12298, (short)938);
  public static final com.velsavia.dicom.DicomTag TAG_300A_03AC = new com.velsavia.dicom.DicomTag((short)12298, (short)940);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0401 = new com.velsavia.dicom.DicomTag((short)12298, (short)1025);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0402 = new com.velsavia.dicom.DicomTag((short)12298, (short)1026);
  public static final com.velsavia.dicom.DicomTag TAG_300A_0410 = new com.velsavia.dicom.DicomTag((short)12298, (short)1040);
  /**
   * Group 12300 is 0x300C. For example, element 2 is 0x0002, 128 is 0x0080 and 260 is 0x0104.
   */
  public static final com.velsavia.dicom.DicomTag TAG_300C_0002 = new com.velsavia.dicom.DicomTag((short)12300, (short)2);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0004 = new com.velsavia.dicom.DicomTag((short)12300, (short)4);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0006 = new com.velsavia.dicom.DicomTag((short)12300, (short)6);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0007 = new com.velsavia.dicom.DicomTag((short)12300, (short)7);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0008 = new com.velsavia.dicom.DicomTag((short)12300, (short)8);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0009 = new com.velsavia.dicom.DicomTag((short)12300, (short)9);
  public static final com.velsavia.dicom.DicomTag TAG_300C_000A = new com.velsavia.dicom.DicomTag((short)12300, (short)10);
  public static final com.velsavia.dicom.DicomTag TAG_300C_000C = new com.velsavia.dicom.DicomTag((short)12300, (short)12);
  public static final com.velsavia.dicom.DicomTag TAG_300C_000E = new com.velsavia.dicom.DicomTag((short)12300, (short)14);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0020 = new com.velsavia.dicom.DicomTag((short)12300, (short)32);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0022 = new com.velsavia.dicom.DicomTag((short)12300, (short)34);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0040 = new com.velsavia.dicom.DicomTag((short)12300, (short)64);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0042 = new com.velsavia.dicom.DicomTag((short)12300, (short)66);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0050 = new com.velsavia.dicom.DicomTag((short)12300, (short)80);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0051 = new com.velsavia.dicom.DicomTag((short)12300, (short)81);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0055 = new com.velsavia.dicom.DicomTag((short)12300, (short)85);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0060 = new com.velsavia.dicom.DicomTag((short)12300, (short)96);
  public static final com.velsavia.dicom.DicomTag TAG_300C_006A = new com.velsavia.dicom.DicomTag((short)12300, (short)106);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0080 = new com.velsavia.dicom.DicomTag((short)12300, (short)128);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00A0 = new com.velsavia.dicom.DicomTag((short)12300, (short)160);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00B0 = new com.velsavia.dicom.DicomTag((short)12300, (short)176);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00C0 = new com.velsavia.dicom.DicomTag((short)12300, (short)192);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00D0 = new com.velsavia.dicom.DicomTag((short)12300, (short)208);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00E0 = new com.velsavia.dicom.DicomTag((short)12300, (short)224);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00F0 = new com.velsavia.dicom.DicomTag((short)12300, (short)240);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00F2 = new com.velsavia.dicom.DicomTag((short)12300, (short)242);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00F4 = new com.velsavia.dicom.DicomTag((short)12300, (short)244);
  public static final com.velsavia.dicom.DicomTag TAG_300C_00F6 = new com.velsavia.dicom.DicomTag((short)12300, (short)246);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0100 = new com.velsavia.dicom.DicomTag((short)12300, (short)256);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0102 = new com.velsavia.dicom.DicomTag((short)12300, (short)258);
  public static final com.velsavia.dicom.DicomTag TAG_300C_0104 = new com.velsavia.dicom.DicomTag((short)12300, (short)260);
  /**
   * Group 12302 is 0x300E; elements 2 to 8 are 0x0002 to 0x0008.
   */
  public static final com.velsavia.dicom.DicomTag TAG_300E_0002 = new com.velsavia.dicom.DicomTag((short)12302, (short)2);
  public static final com.velsavia.dicom.DicomTag TAG_300E_0004 = new com.velsavia.dicom.DicomTag((short)12302, (short)4);
  public static final com.velsavia.dicom.DicomTag TAG_300E_0005 = new com.velsavia.dicom.DicomTag((short)12302, (short)5);
  public static final com.velsavia.dicom.DicomTag TAG_300E_0008 = new com.velsavia.dicom.DicomTag((short)12302, (short)8);
  /**
   * Group 16384 is 0x4000. Element 16384 is also 0x4000, so that tag has identical halves.
   */
  public static final com.velsavia.dicom.DicomTag TAG_4000_0010 = new com.velsavia.dicom.DicomTag((short)16384, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_4000_4000 = new com.velsavia.dicom.DicomTag((short)16384, (short)16384);
  /**
   * Group 16392 is 0x4008. Elements 256 to 259 are 0x0100 to 0x0103, 512 is 0x0200, 768 is 0x0300
   * and 16384 is 0x4000.
   */
  public static final com.velsavia.dicom.DicomTag TAG_4008_0040 = new com.velsavia.dicom.DicomTag((short)16392, (short)64);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0042 = new com.velsavia.dicom.DicomTag((short)16392, (short)66);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0050 = new com.velsavia.dicom.DicomTag((short)16392, (short)80);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0100 = new com.velsavia.dicom.DicomTag((short)16392, (short)256);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0101 = new com.velsavia.dicom.DicomTag((short)16392, (short)257);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0102 = new com.velsavia.dicom.DicomTag((short)16392, (short)258);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0103 = new com.velsavia.dicom.DicomTag((short)16392, (short)259);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0108 = new com.velsavia.dicom.DicomTag((short)16392, (short)264);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0109 = new com.velsavia.dicom.DicomTag((short)16392, (short)265);
  public static final com.velsavia.dicom.DicomTag TAG_4008_010A = new com.velsavia.dicom.DicomTag((short)16392, (short)266);
  public static final com.velsavia.dicom.DicomTag TAG_4008_010B = new com.velsavia.dicom.DicomTag((short)16392, (short)267);
  public static final com.velsavia.dicom.DicomTag TAG_4008_010C = new com.velsavia.dicom.DicomTag((short)16392, (short)268);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0111 = new com.velsavia.dicom.DicomTag((short)16392, (short)273);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0112 = new com.velsavia.dicom.DicomTag((short)16392, (short)274);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0113 = new com.velsavia.dicom.DicomTag((short)16392, (short)275);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0114 = new com.velsavia.dicom.DicomTag((short)16392, (short)276);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0115 = new com.velsavia.dicom.DicomTag((short)16392, (short)277);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0117 = new com.velsavia.dicom.DicomTag((short)16392, (short)279);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0118 = new com.velsavia.dicom.DicomTag((short)16392, (short)280);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0119 = new com.velsavia.dicom.DicomTag((short)16392, (short)281);
  public static final com.velsavia.dicom.DicomTag TAG_4008_011A = new com.velsavia.dicom.DicomTag((short)16392, (short)282);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0200 = new com.velsavia.dicom.DicomTag((short)16392, (short)512);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0202 = new com.velsavia.dicom.DicomTag((short)16392, (short)514);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0210 = new com.velsavia.dicom.DicomTag((short)16392, (short)528);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0212 = new com.velsavia.dicom.DicomTag((short)16392, (short)530);
  public static final com.velsavia.dicom.DicomTag TAG_4008_0300 = new com.velsavia.dicom.DicomTag((short)16392, (short)768);
  public static final com.velsavia.dicom.DicomTag TAG_4008_4000 = new com.velsavia.dicom.DicomTag((short)16392, (short)16384);
  /**
   * 20478 is 0x4FFE and element 1 is 0x0001.
   */
  public static final com.velsavia.dicom.DicomTag TAG_4FFE_0001 = new com.velsavia.dicom.DicomTag((short)20478, (short)1);
  /**
   * Group 20480 is 0x5000. Element 4097 is 0x1001, 8192 is 0x2000, 9472 is 0x2500, 9744 is 0x2610
   * and 12288 is 0x3000.
   */
  public static final com.velsavia.dicom.DicomTag TAG_5000_0005 = new com.velsavia.dicom.DicomTag((short)20480, (short)5);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0010 = new com.velsavia.dicom.DicomTag((short)20480, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0020 = new com.velsavia.dicom.DicomTag((short)20480, (short)32);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0022 = new com.velsavia.dicom.DicomTag((short)20480, (short)34);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0030 = new com.velsavia.dicom.DicomTag((short)20480, (short)48);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0040 = new com.velsavia.dicom.DicomTag((short)20480, (short)64);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0103 = new com.velsavia.dicom.DicomTag((short)20480, (short)259);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0104 = new com.velsavia.dicom.DicomTag((short)20480, (short)260);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0105 = new com.velsavia.dicom.DicomTag((short)20480, (short)261);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0106 = new com.velsavia.dicom.DicomTag((short)20480, (short)262);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0110 = new com.velsavia.dicom.DicomTag((short)20480, (short)272);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0112 = new com.velsavia.dicom.DicomTag((short)20480, (short)274);
  public static final com.velsavia.dicom.DicomTag TAG_5000_0114 = new com.velsavia.dicom.DicomTag((short)20480, (short)276);
  public static final com.velsavia.dicom.DicomTag TAG_5000_1001 = new com.velsavia.dicom.DicomTag((short)20480, (short)4097);
  public static final com.velsavia.dicom.DicomTag TAG_5000_2000 = new com.velsavia.dicom.DicomTag((short)20480, (short)8192);
  public static final com.velsavia.dicom.DicomTag TAG_5000_2002 = new com.velsavia.dicom.DicomTag((short)20480, (short)8194);
  public static final com.velsavia.dicom.DicomTag TAG_5000_2004 = new com.velsavia.dicom.DicomTag((short)20480, (short)8196);
  public static final com.velsavia.dicom.DicomTag TAG_5000_2006 = new com.velsavia.dicom.DicomTag((short)20480, (short)8198);
  public static final com.velsavia.dicom.DicomTag TAG_5000_2008 = new com.velsavia.dicom.DicomTag((short)20480, (short)8200);
  public static final com.velsavia.dicom.DicomTag TAG_5000_200A = new com.velsavia.dicom.DicomTag((short)20480, (short)8202);
  public static final com.velsavia.dicom.DicomTag TAG_5000_200C = new com.velsavia.dicom.DicomTag((short)20480, (short)8204);
  public static final com.velsavia.dicom.DicomTag TAG_5000_200E = new com.velsavia.dicom.DicomTag((short)20480, (short)8206);
  public static final com.velsavia.dicom.DicomTag TAG_5000_2500 = new com.velsavia.dicom.DicomTag((short)20480, (short)9472);
  public static final com.velsavia.dicom.DicomTag TAG_5000_2600 = new com.velsavia.dicom.DicomTag((short)20480, (short)9728);
  public static final com.velsavia.dicom.DicomTag TAG_5000_2610 = new com.velsavia.dicom.DicomTag((short)20480, (short)9744);
  public static final com.velsavia.dicom.DicomTag TAG_5000_3000 = new com.velsavia.dicom.DicomTag((short)20480, (short)12288);
  /**
   * The element literal is negative in source. -28119 read as an unsigned 16-bit value is 65536 -
   * 28119 = 37417, that is 0x9229. The group 20992 is 0x5200.
   */
  public static final com.velsavia.dicom.DicomTag TAG_5200_9229 = new com.velsavia.dicom.DicomTag((short)20992, (short)-28119);
  /**
   * -28112 read unsigned is 37424, that is 0x9230, seven above the previous element.
   */
  public static final com.velsavia.dicom.DicomTag TAG_5200_9230 = new com.velsavia.dicom.DicomTag((short)20992, (short)-28112);
  /**
   * Group 21504 is 0x5400. Element 4100 is 0x1004 and 4112 is 0x1010.
   */
  public static final com.velsavia.dicom.DicomTag TAG_5400_0100 = new com.velsavia.dicom.DicomTag((short)21504, (short)256);
  public static final com.velsavia.dicom.DicomTag TAG_5400_0110 = new com.velsavia.dicom.DicomTag((short)21504, (short)272);
  public static final com.velsavia.dicom.DicomTag TAG_5400_0112 = new com.velsavia.dicom.DicomTag((short)21504, (short)274);
  public static final com.velsavia.dicom.DicomTag TAG_5400_1004 = new com.velsavia.dicom.DicomTag((short)21504, (short)4100);
  public static final com.velsavia.dicom.DicomTag TAG_5400_1006 = new com.velsavia.dicom.DicomTag((short)21504, (short)4102);
  public static final com.velsavia.dicom.DicomTag TAG_5400_100A = new com.velsavia.dicom.DicomTag((short)21504, (short)4106);
  public static final com.velsavia.dicom.DicomTag TAG_5400_1010 = new com.velsavia.dicom.DicomTag((short)21504, (short)4112);
  /**
   * Group 22016 is 0x5600; elements 16 and 32 are 0x0010 and 0x0020.
   */
  public static final com.velsavia.dicom.DicomTag TAG_5600_0010 = new com.velsavia.dicom.DicomTag((short)22016, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_5600_0020 = new com.velsavia.dicom.DicomTag((short)22016, (short)32);
  /**
   * Group 24576 is 0x6000. Element 4352 is 0x1100, 4608 is 0x1200, 4865 is 0x1301, 5376 is 0x1500
   * and 16384 is 0x4000.
   */
  public static final com.velsavia.dicom.DicomTag TAG_6000_0010 = new com.velsavia.dicom.DicomTag((short)24576, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0011 = new com.velsavia.dicom.DicomTag((short)24576, (short)17);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0012 = new com.velsavia.dicom.DicomTag((short)24576, (short)18);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0015 = new com.velsavia.dicom.DicomTag((short)24576, (short)21);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0022 = new com.velsavia.dicom.DicomTag((short)24576, (short)34);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0040 = new com.velsavia.dicom.DicomTag((short)24576, (short)64);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0045 = new com.velsavia.dicom.DicomTag((short)24576, (short)69);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0050 = new com.velsavia.dicom.DicomTag((short)24576, (short)80);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0051 = new com.velsavia.dicom.DicomTag((short)24576, (short)81);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0052 = new com.velsavia.dicom.DicomTag((short)24576, (short)82);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0060 = new com.velsavia.dicom.DicomTag((short)24576, (short)96);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0100 = new com.velsavia.dicom.DicomTag((short)24576, (short)256);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0102 = new com.velsavia.dicom.DicomTag((short)24576, (short)258);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0110 = new com.velsavia.dicom.DicomTag((short)24576, (short)272);
  public static final com.velsavia.dicom.DicomTag TAG_6000_0200 = new com.velsavia.dicom.DicomTag((short)24576, (short)512);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1001 = new com.velsavia.dicom.DicomTag((short)24576, (short)4097);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1100 = new com.velsavia.dicom.DicomTag((short)24576, (short)4352);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1101 = new com.velsavia.dicom.DicomTag((short)24576, (short)4353);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1102 = new com.velsavia.dicom.DicomTag((short)24576, (short)4354);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1103 = new com.velsavia.dicom.DicomTag((short)24576, (short)4355);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1200 = new com.velsavia.dicom.DicomTag((short)24576, (short)4608);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1201 = new com.velsavia.dicom.DicomTag((short)24576, (short)4609);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1202 = new com.velsavia.dicom.DicomTag((short)24576, (short)4610);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1203 = new com.velsavia.dicom.DicomTag((short)24576, (short)4611);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1301 = new com.velsavia.dicom.DicomTag((short)24576, (short)4865);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1302 = new com.velsavia.dicom.DicomTag((short)24576, (short)4866);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1303 = new com.velsavia.dicom.DicomTag((short)24576, (short)4867);
  public static final com.velsavia.dicom.DicomTag TAG_6000_1500 = new com.velsavia.dicom.DicomTag((short)24576, (short)5376);
  public static final com.velsavia.dicom.DicomTag TAG_6000_3000 = new com.velsavia.dicom.DicomTag((short)24576, (short)12288);
  public static final com.velsavia.dicom.DicomTag TAG_6000_4000 = new com.velsavia.dicom.DicomTag((short)24576, (short)16384);
  /**
   * 32736 is 0x7FE0 and 16 is 0x0010. Both lie within the positive short range, so no wrap occurs.
   */
  public static final com.velsavia.dicom.DicomTag TAG_7FE0_0010 = new com.velsavia.dicom.DicomTag((short)32736, (short)16); // Pixel Data
  /**
   * These two are written as negative literals instead of large positive ones. (short)-6 holds the
   * bit pattern 0xFFFA, so group and element both read 0xFFFA in hex.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FFFA_FFFA = new com.velsavia.dicom.DicomTag((short)-6, (short)-6);
  /**
   * (short)-4 holds the bit pattern 0xFFFC, in both the group and the element.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FFFC_FFFC = new com.velsavia.dicom.DicomTag((short)-4, (short)-4);
  /**
   * 65534 and 57344 do not fit in a signed short, so the casts wrap them. 65534 (0xFFFE) becomes
   * -2 and 57344 (0xE000) becomes -8192. The stored 16-bit patterns are still 0xFFFE and 0xE000;
   * only their signed reading changes. Any code that compares or prints these halves as Java
   * shorts sees the negative values, not the hex in the name.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FFFE_E000 = new com.velsavia.dicom.DicomTag((short)65534, (short)57344); // Start of Item
  /**
   * 57357 is 0xE00D. As a short it wraps to 57357 - 65536 = -8179. The group wraps to -2 exactly
   * as in TAG_FFFE_E000.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FFFE_E00D = new com.velsavia.dicom.DicomTag((short)65534, (short)57357); // End of Item
  /**
   * 57565 is 0xE0DD. As a short it wraps to 57565 - 65536 = -7971.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FFFE_E0DD = new com.velsavia.dicom.DicomTag((short)65534, (short)57565); // End of Sequence
  /**
   * 65279 is 0xFEFF, which wraps to -257 as a short, and 224 is 0x00E0. These are the halves of
   * TAG_FFFE_E000 with the two bytes inside each half swapped: 0xFFFE becomes 0xFEFF and 0xE000
   * becomes 0x00E0. Keep the pair in step if either constant changes.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FEFF_00E0 = new com.velsavia.dicom.DicomTag((short)65279, (short)224);
  /**
   * 56800 is 0xDDE0, which wraps to 56800 - 65536 = -8736. Together with the 0xFEFF group, this is
   * TAG_FFFE_E0DD with the bytes swapped inside each half.
   */
  public static final com.velsavia.dicom.DicomTag TAG_FEFF_DDE0 = new com.velsavia.dicom.DicomTag((short)65279, (short)56800);
  /**
   * From here on the groups are small odd numbers, declared after the FFFE and FEFF constants.
   * Declaration order is therefore not numeric order. Group 9 is 0x0009. The elements run 16
   * (0x0010), then 4097 (0x1001) up to 4329 (0x10E9). For instance 4135 is 0x1027 and 4323 is
   * 0x10E3.
   */
  public static final com.velsavia.dicom.DicomTag TAG_0009_0010 = new com.velsavia.dicom.DicomTag((short)9, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0009_1001 = new com.velsavia.dicom.DicomTag((short)9, (short)4097);
  public static final com.velsavia.dicom.DicomTag TAG_0009_1002 = new com.velsavia.dicom.DicomTag((short)9, (short)4098);
  public static final com.velsavia.dicom.DicomTag TAG_0009_1004 = new com.velsavia.dicom.DicomTag((short)9, (short)4100);
  public static final com.velsavia.dicom.DicomTag TAG_0009_1027 = new com.velsavia.dicom.DicomTag((short)9, (short)4135);
  public static final com.velsavia.dicom.DicomTag TAG_0009_1030 = new com.velsavia.dicom.DicomTag((short)9, (short)4144);
  public static final com.velsavia.dicom.DicomTag TAG_0009_1031 = new com.velsavia.dicom.DicomTag((short)9, (short)4145);
  public static final com.velsavia.dicom.DicomTag TAG_0009_10E3 = new com.velsavia.dicom.DicomTag((short)9, (short)4323);
  public static final com.velsavia.dicom.DicomTag TAG_0009_10E6 = new com.velsavia.dicom.DicomTag((short)9, (short)4326);
  public static final com.velsavia.dicom.DicomTag TAG_0009_10E7 = new com.velsavia.dicom.DicomTag((short)9, (short)4327);
  public static final com.velsavia.dicom.DicomTag TAG_0009_10E9 = new com.velsavia.dicom.DicomTag((short)9, (short)4329);
  /**
   * Group 17 is 0x0011. Element 4112 is 0x1010.
   */
  public static final com.velsavia.dicom.DicomTag TAG_0011_0010 = new com.velsavia.dicom.DicomTag((short)17, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0011_1010 = new com.velsavia.dicom.DicomTag((short)17, (short)4112);
  /**
   * Group 25 is 0x0019. Its elements run from 4111 (0x100F) to 4345 (0x10F9), with gaps where no
   * constant is declared.
   */
  public static final com.velsavia.dicom.DicomTag TAG_0019_0010 = new com.velsavia.dicom.DicomTag((short)25, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0019_100F = new com.velsavia.dicom.DicomTag((short)25, (short)4111);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1011 = new com.velsavia.dicom.DicomTag((short)25, (short)4113);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1012 = new com.velsavia.dicom.DicomTag((short)25, (short)4114);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1017 = new com.velsavia.dicom.DicomTag((short)25, (short)4119);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1018 = new com.velsavia.dicom.DicomTag((short)25, (short)4120);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1019 = new com.velsavia.dicom.DicomTag((short)25, (short)4121);
  public static final com.velsavia.dicom.DicomTag TAG_0019_101A = new com.velsavia.dicom.DicomTag((short)25, (short)4122);
  public static final com.velsavia.dicom.DicomTag TAG_0019_101B = new com.velsavia.dicom.DicomTag((short)25, (short)4123);
  public static final com.velsavia.dicom.DicomTag TAG_0019_101E = new com.velsavia.dicom.DicomTag((short)25, (short)4126);
  public static final com.velsavia.dicom.DicomTag TAG_0019_105A = new com.velsavia.dicom.DicomTag((short)25, (short)4186);
  public static final com.velsavia.dicom.DicomTag TAG_0019_107D = new com.velsavia.dicom.DicomTag((short)25, (short)4221);
  public static final com.velsavia.dicom.DicomTag TAG_0019_107E = new com.velsavia.dicom.DicomTag((short)25, (short)4222);
  public static final com.velsavia.dicom.DicomTag TAG_0019_107F = new com.velsavia.dicom.DicomTag((short)25, (short)4223);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1081 = new com.velsavia.dicom.DicomTag((short)25, (short)4225);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1084 = new com.velsavia.dicom.DicomTag((short)25, (short)4228);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1085 = new com.velsavia.dicom.DicomTag((short)25, (short)4229);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1087 = new com.velsavia.dicom.DicomTag((short)25, (short)4231);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1088 = new com.velsavia.dicom.DicomTag((short)25, (short)4232);
  public static final com.velsavia.dicom.DicomTag TAG_0019_108A = new com.velsavia.dicom.DicomTag((short)25, (short)4234);
  public static final com.velsavia.dicom.DicomTag TAG_0019_108B = new com.velsavia.dicom.DicomTag((short)25, (short)4235);
  public static final com.velsavia.dicom.DicomTag TAG_0019_108D = new com.velsavia.dicom.DicomTag((short)25, (short)4237);
  public static final com.velsavia.dicom.DicomTag TAG_0019_108F = new com.velsavia.dicom.DicomTag((short)25, (short)4239);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1090 = new com.velsavia.dicom.DicomTag((short)25, (short)4240);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1091 = new com.velsavia.dicom.DicomTag((short)25, (short)4241);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1092 = new com.velsavia.dicom.DicomTag((short)25, (short)4242);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1093 = new com.velsavia.dicom.DicomTag((short)25, (short)4243);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1094 = new com.velsavia.dicom.DicomTag((short)25, (short)4244);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1095 = new com.velsavia.dicom.DicomTag((short)25, (short)4245);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1096 = new com.velsavia.dicom.DicomTag((short)25, (short)4246);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1097 = new com.velsavia.dicom.DicomTag((short)25, (short)4247);
  public static final com.velsavia.dicom.DicomTag TAG_0019_1098 = new com.velsavia.dicom.DicomTag((short)25, (short)4248);
  public static final com.velsavia.dicom.DicomTag TAG_0019_109B = new com.velsavia.dicom.DicomTag((short)25, (short)4251);
  public static final com.velsavia.dicom.DicomTag TAG_0019_109C = new com.velsavia.dicom.DicomTag((short)25, (short)4252);
  public static final com.velsavia.dicom.DicomTag TAG_0019_109D = new com.velsavia.dicom.DicomTag((short)25, (short)4253);
  public static final com.velsavia.dicom.DicomTag TAG_0019_109E = new com.velsavia.dicom.DicomTag((short)25, (short)4254);
  public static final com.velsavia.dicom.DicomTag TAG_0019_109F = new com.velsavia.dicom.DicomTag((short)25, (short)4255);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A0 = new com.velsavia.dicom.DicomTag((short)25, (short)4256);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A1 = new com.velsavia.dicom.DicomTag((short)25, (short)4257);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A2 = new com.velsavia.dicom.DicomTag((short)25, (short)4258);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A3 = new com.velsavia.dicom.DicomTag((short)25, (short)4259);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A4 = new com.velsavia.dicom.DicomTag((short)25, (short)4260);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A5 = new com.velsavia.dicom.DicomTag((short)25, (short)4261);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A7 = new com.velsavia.dicom.DicomTag((short)25, (short)4263);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A8 = new com.velsavia.dicom.DicomTag((short)25, (short)4264);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10A9 = new com.velsavia.dicom.DicomTag((short)25, (short)4265);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10AA = new com.velsavia.dicom.DicomTag((short)25, (short)4266);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10AB = new com.velsavia.dicom.DicomTag((short)25, (short)4267);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10AC = new com.velsavia.dicom.DicomTag((short)25, (short)4268);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10AD = new com.velsavia.dicom.DicomTag((short)25, (short)4269);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10AE = new com.velsavia.dicom.DicomTag((short)25, (short)4270);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10AF = new com.velsavia.dicom.DicomTag((short)25, (short)4271);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B0 = new com.velsavia.dicom.DicomTag((short)25, (short)4272);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B1 = new com.velsavia.dicom.DicomTag((short)25, (short)4273);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B2 = new com.velsavia.dicom.DicomTag((short)25, (short)4274);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B3 = new com.velsavia.dicom.DicomTag((short)25, (short)4275);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B4 = new com.velsavia.dicom.DicomTag((short)25, (short)4276);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B5 = new com.velsavia.dicom.DicomTag((short)25, (short)4277);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B6 = new com.velsavia.dicom.DicomTag((short)25, (short)4278);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B7 = new com.velsavia.dicom.DicomTag((short)25, (short)4279);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B8 = new com.velsavia.dicom.DicomTag((short)25, (short)4280);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10B9 = new com.velsavia.dicom.DicomTag((short)25, (short)4281);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10BA = new com.velsavia.dicom.DicomTag((short)25, (short)4282);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10BB = new com.velsavia.dicom.DicomTag((short)25, (short)4283);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10BC = new com.velsavia.dicom.DicomTag((short)25, (short)4284);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10BD = new com.velsavia.dicom.DicomTag((short)25, (short)4285);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10BE = new com.velsavia.dicom.DicomTag((short)25, (short)4286);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C0 = new com.velsavia.dicom.DicomTag((short)25, (short)4288);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C1 = new com.velsavia.dicom.DicomTag((short)25, (short)4289);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C2 = new com.velsavia.dicom.DicomTag((short)25, (short)4290);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C3 = new com.velsavia.dicom.DicomTag((short)25, (short)4291);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C4 = new com.velsavia.dicom.DicomTag((short)25, (short)4292);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C5 = new com.velsavia.dicom.DicomTag((short)25, (short)4293);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C6 = new com.velsavia.dicom.DicomTag((short)25, (short)4294);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C7 = new com.velsavia.dicom.DicomTag((short)25, (short)4295);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C8 = new com.velsavia.dicom.DicomTag((short)25, (short)4296);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10C9 = new com.velsavia.dicom.DicomTag((short)25, (short)4297);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10CA = new com.velsavia.dicom.DicomTag((short)25, (short)4298);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10CB = new com.velsavia.dicom.DicomTag((short)25, (short)4299);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10CC = new com.velsavia.dicom.DicomTag((short)25, (short)4300);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10CD = new com.velsavia.dicom.DicomTag((short)25, (short)4301);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10CE = new com.velsavia.dicom.DicomTag((short)25, (short)4302);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10CF = new com.velsavia.dicom.DicomTag((short)25, (short)4303);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10D0 = new com.velsavia.dicom.DicomTag((short)25, (short)4304);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10D2 = new com.velsavia.dicom.DicomTag((short)25, (short)4306);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10D3 = new com.velsavia.dicom.DicomTag((short)25, (short)4307);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10D5 = new com.velsavia.dicom.DicomTag((short)25, (short)4309);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10D6 = new com.velsavia.dicom.DicomTag((short)25, (short)4310);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10D7 = new com.velsavia.dicom.DicomTag((short)25, (short)4311);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10D8 = new com.velsavia.dicom.DicomTag((short)25, (short)4312);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10D9 = new com.velsavia.dicom.DicomTag((short)25, (short)4313);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10DF = new com.velsavia.dicom.DicomTag((short)25, (short)4319);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10E0 = new com.velsavia.dicom.DicomTag((short)25, (short)4320);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10E2 = new com.velsavia.dicom.DicomTag((short)25, (short)4322);
  public static final com.velsavia.dicom.DicomTag TAG_0019_10F2 = new com.velsavia.dicom.DicomTag((short)25, (short)4338);
  public static final com.velsavia.dicom.DicomTag Tag25_4345 = new com.velsavia.dicom.DicomTag((short)25, (short)4345);
  /**
   * Group 33 is 0x0021. Elements 4099 to 4228 are 0x1003 to 0x1084.
   */
  public static final com.velsavia.dicom.DicomTag TAG_0021_0010 = new com.velsavia.dicom.DicomTag((short)33, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1003 = new com.velsavia.dicom.DicomTag((short)33, (short)4099);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1005 = new com.velsavia.dicom.DicomTag((short)33, (short)4101);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1007 = new com.velsavia.dicom.DicomTag((short)33, (short)4103);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1018 = new com.velsavia.dicom.DicomTag((short)33, (short)4120);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1019 = new com.velsavia.dicom.DicomTag((short)33, (short)4121);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1020 = new com.velsavia.dicom.DicomTag((short)33, (short)4128);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1035 = new com.velsavia.dicom.DicomTag((short)33, (short)4149);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1036 = new com.velsavia.dicom.DicomTag((short)33, (short)4150);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1037 = new com.velsavia.dicom.DicomTag((short)33, (short)4151);
  public static final com.velsavia.dicom.DicomTag TAG_0021_104F = new com.velsavia.dicom.DicomTag((short)33, (short)4175);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1050 = new com.velsavia.dicom.DicomTag((short)33, (short)4176);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1051 = new com.velsavia.dicom.DicomTag((short)33, (short)4177);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1052 = new com.velsavia.dicom.DicomTag((short)33, (short)4178);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1053 = new com.velsavia.dicom.DicomTag((short)33, (short)4179);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1054 = new com.velsavia.dicom.DicomTag((short)33, (short)4180);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1055 = new com.velsavia.dicom.DicomTag((short)33, (short)4181);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1056 = new com.velsavia.dicom.DicomTag((short)33, (short)4182);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1057 = new com.velsavia.dicom.DicomTag((short)33, (short)4183);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1058 = new com.velsavia.dicom.DicomTag((short)33, (short)4184);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1059 = new com.velsavia.dicom.DicomTag((short)33, (short)4185);
  public static final com.velsavia.dicom.DicomTag TAG_0021_105A = new com.velsavia.dicom.DicomTag((short)33, (short)4186);
  public static final com.velsavia.dicom.DicomTag TAG_0021_105B = new com.velsavia.dicom.DicomTag((short)33, (short)4187);
  public static final com.velsavia.dicom.DicomTag TAG_0021_105C = new com.velsavia.dicom.DicomTag((short)33, (short)4188);
  public static final com.velsavia.dicom.DicomTag TAG_0021_105D = new com.velsavia.dicom.DicomTag((short)33, (short)4189);
  public static final com.velsavia.dicom.DicomTag TAG_0021_105E = new com.velsavia.dicom.DicomTag((short)33, (short)4190);
  public static final com.velsavia.dicom.DicomTag TAG_0021_105F = new com.velsavia.dicom.DicomTag((short)33, (short)4191);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1081 = new com.velsavia.dicom.DicomTag((short)33, (short)4225);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1082 = new com.velsavia.dicom.DicomTag((short)33, (short)4226);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1083 = new com.velsavia.dicom.DicomTag((short)33, (short)4227);
  public static final com.velsavia.dicom.DicomTag TAG_0021_1084 = new com.velsavia.dicom.DicomTag((short)33, (short)4228);
  /**
   * Group 35 is 0x0023. Element 4097 is 0x1001 and 4224 is 0x1080.
   */
  public static final com.velsavia.dicom.DicomTag TAG_0023_0010 = new com.velsavia.dicom.DicomTag((short)35, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0023_1001 = new com.velsavia.dicom.DicomTag((short)35, (short)4097);
  public static final com.velsavia.dicom.DicomTag TAG_0023_1002 = new com.velsavia.dicom.DicomTag((short)35, (short)4098);
  public static final com.velsavia.dicom.DicomTag TAG_0023_1010 = new com.velsavia.dicom.DicomTag((short)35, (short)4112);
  public static final com.velsavia.dicom.DicomTag TAG_0023_1050 = new com.velsavia.dicom.DicomTag((short)35, (short)4176);
  public static final com.velsavia.dicom.DicomTag TAG_0023_1070 = new com.velsavia.dicom.DicomTag((short)35, (short)4208);
  public static final com.velsavia.dicom.DicomTag TAG_0023_1074 = new com.velsavia.dicom.DicomTag((short)35, (short)4212);
  public static final com.velsavia.dicom.DicomTag TAG_0023_107D = new com.velsavia.dicom.DicomTag((short)35, (short)4221);
  public static final com.velsavia.dicom.DicomTag TAG_0023_1080 = new com.velsavia.dicom.DicomTag((short)35, (short)4224);
  /**
   * Group 37 is 0x0025. Elements 4102 to 4123 are 0x1006 to 0x101B.
   */
  public static final com.velsavia.dicom.DicomTag TAG_0025_0010 = new com.velsavia.dicom.DicomTag((short)37, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0025_1006 = new com.velsavia.dicom.DicomTag((short)37, (short)4102);
  public static final com.velsavia.dicom.DicomTag TAG_0025_1007 = new com.velsavia.dicom.DicomTag((short)37, (short)4103);
  public static final com.velsavia.dicom.DicomTag TAG_0025_1010 = new com.velsavia.dicom.DicomTag((short)37, (short)4112);
  public static final com.velsavia.dicom.DicomTag TAG_0025_1011 = new com.velsavia.dicom.DicomTag((short)37, (short)4113);
  public static final com.velsavia.dicom.DicomTag TAG_0025_1014 = new com.velsavia.dicom.DicomTag((short)37, (short)4116);
  public static final com.velsavia.dicom.DicomTag TAG_0025_1017 = new com.velsavia.dicom.DicomTag((short)37, (short)4119);
  public static final com.velsavia.dicom.DicomTag TAG_0025_1018 = new com.velsavia.dicom.DicomTag((short)37, (short)4120);
  public static final com.velsavia.dicom.DicomTag TAG_0025_1019 = new com.velsavia.dicom.DicomTag((short)37, (short)4121);
  public static final com.velsavia.dicom.DicomTag TAG_0025_101A = new com.velsavia.dicom.DicomTag((short)37, (short)4122);
  public static final com.velsavia.dicom.DicomTag TAG_0025_101B = new com.velsavia.dicom.DicomTag((short)37, (short)4123);
  /**
   * Group 39 is 0x0027. Elements 4102 to 4194 are 0x1006 to 0x1062.
   */
  public static final com.velsavia.dicom.DicomTag TAG_0027_0010 = new com.velsavia.dicom.DicomTag((short)39, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1006 = new com.velsavia.dicom.DicomTag((short)39, (short)4102);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1010 = new com.velsavia.dicom.DicomTag((short)39, (short)4112);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1030 = new com.velsavia.dicom.DicomTag((short)39, (short)4144);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1031 = new com.velsavia.dicom.DicomTag((short)39, (short)4145);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1032 = new com.velsavia.dicom.DicomTag((short)39, (short)4146);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1033 = new com.velsavia.dicom.DicomTag((short)39, (short)4147);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1035 = new com.velsavia.dicom.DicomTag((short)39, (short)4149);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1036 = new com.velsavia.dicom.DicomTag((short)39, (short)4150);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1040 = new com.velsavia.dicom.DicomTag((short)39, (short)4160);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1041 = new com.velsavia.dicom.DicomTag((short)39, (short)4161);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1042 = new com.velsavia.dicom.DicomTag((short)39, (short)4162);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1043 = new com.velsavia.dicom.DicomTag((short)39, (short)4163);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1044 = new com.velsavia.dicom.DicomTag((short)39, (short)4164);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1045 = new com.velsavia.dicom.DicomTag((short)39, (short)4165);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1046 = new com.velsavia.dicom.DicomTag((short)39, (short)4166);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1047 = new com.velsavia.dicom.DicomTag((short)39, (short)4167);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1048 = new com.velsavia.dicom.DicomTag((short)39, (short)4168);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1049 = new com.velsavia.dicom.DicomTag((short)39, (short)4169);
  public static final com.velsavia.dicom.DicomTag TAG_0027_104A = new com.velsavia.dicom.DicomTag((short)39, (short)4170);
  public static final com.velsavia.dicom.DicomTag TAG_0027_104B = new com.velsavia.dicom.DicomTag((short)39, (short)4171);
  public static final com.velsavia.dicom.DicomTag TAG_0027_104C = new com.velsavia.dicom.DicomTag((short)39, (short)4172);
  public static final com.velsavia.dicom.DicomTag TAG_0027_104D = new com.velsavia.dicom.DicomTag((short)39, (short)4173);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1060 = new com.velsavia.dicom.DicomTag((short)39, (short)4192);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1061 = new com.velsavia.dicom.DicomTag((short)39, (short)4193);
  public static final com.velsavia.dicom.DicomTag TAG_0027_1062 = new com.velsavia.dicom.DicomTag((short)39, (short)4194);
  /**
   * Group 41 is 0x0029. Elements 4117 to 4149 are 0x1015 to 0x1035.
   */
  public static final com.velsavia.dicom.DicomTag Tag41_16 = new com.velsavia.dicom.DicomTag((short)41, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0029_1015 = new com.velsavia.dicom.DicomTag((short)41, (short)4117);
  public static final com.velsavia.dicom.DicomTag TAG_0029_1016 = new com.velsavia.dicom.DicomTag((short)41, (short)4118);
  public static final com.velsavia.dicom.DicomTag TAG_0029_1017 = new com.velsavia.dicom.DicomTag((short)41, (short)4119);
  public static final com.velsavia.dicom.DicomTag Tag41_4120 = new com.velsavia.dicom.DicomTag((short)41, (short)4120);
  public static final com.velsavia.dicom.DicomTag TAG_0029_101A = new com.velsavia.dicom.DicomTag((short)41, (short)4122);
  public static final com.velsavia.dicom.DicomTag TAG_0029_1026 = new com.velsavia.dicom.DicomTag((short)41, (short)4134);
  public static final com.velsavia.dicom.DicomTag TAG_0029_1034 = new com.velsavia.dicom.DicomTag((short)41, (short)4148);
  public static final com.velsavia.dicom.DicomTag TAG_0029_1035 = new com.velsavia.dicom.DicomTag((short)41, (short)4149);
  /**
   * Group 67 is 0x0043. Elements 4097 to 4103 are 0x1001 to 0x1007. As in every small odd group
   * above, the first element is 16 (0x0010).
   */
  public static final com.velsavia.dicom.DicomTag TAG_0043_0010 = new com.velsavia.dicom.DicomTag((short)67, (short)16);
  public static final com.velsavia.dicom.DicomTag TAG_0043_1001 = new com.velsavia.dicom.DicomTag((short)67, (short)4097);
  public static final com.velsavia.dicom.DicomTag TAG_0043_1002 = new com.velsavia.dicom.DicomTag((short)67, (short)4098);
  public static final com.velsavia.dicom.DicomTag TAG_0043_1003 = new com.velsavia.dicom.DicomTag((short)67, (short)4099);
  public static final com.velsavia.dicom.DicomTag TAG_0043_1004 = new com.velsavia.dicom.DicomTag((short)67, (short)4100);
  public static final com.velsavia.dicom.DicomTag TAG_0043_1005 = new com.velsavia.dicom.DicomTag((short)67, (short)4101);
  public static final com.velsavia.dicom.DicomTag TAG_0043_1006 = new com.velsavia.dicom.DicomTag((short)67, (short)4102);
  public static final com.velsavia.dicom.DicomTag TAG_0043_1007 = new com.velsavia.dicom.DicomTag((short)67, (short)4103);

	////////////////////////////////////////////////////////////////////////////////////////////////
	// merged from part 9 of this class
	/*
	 * A Tag in a DICOM Message.
	 */
   // Public Static final variables.




   public static final DicomTag TAG_0019_10F9 = new DicomTag((short) 0x0019, (short) 0x10F9); ///< Private tag
   public static final DicomTag TAG_0043_1008 = new DicomTag((short) 0x0043, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_0043_1009 = new DicomTag((short) 0x0043, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_0043_100A = new DicomTag((short) 0x0043, (short) 0x100A); ///< Private tag
   public static final DicomTag TAG_0043_100B = new DicomTag((short) 0x0043, (short) 0x100B); ///< Private tag
   public static final DicomTag TAG_0043_100C = new DicomTag((short) 0x0043, (short) 0x100C); ///< Private tag
   public static final DicomTag TAG_0043_100D = new DicomTag((short) 0x0043, (short) 0x100D); ///< Private tag
   public static final DicomTag TAG_0043_100E = new DicomTag((short) 0x0043, (short) 0x100E); ///< Private tag
   public static final DicomTag TAG_0043_100F = new DicomTag((short) 0x0043, (short) 0x100F); ///< Private tag
   public static final DicomTag TAG_0043_1010 = new DicomTag((short) 0x0043, (short) 0x1010); ///< Private tag
   public static final DicomTag TAG_0043_101C = new DicomTag((short) 0x0043, (short) 0x101C); ///< Private tag
   public static final DicomTag TAG_0043_101D = new DicomTag((short) 0x0043, (short) 0x101D); ///< Private tag
   public static final DicomTag TAG_0043_1028 = new DicomTag((short) 0x0043, (short) 0x1028); ///< Private tag
   public static final DicomTag TAG_0043_1029 = new DicomTag((short) 0x0043, (short) 0x1029); ///< Private tag
   public static final DicomTag TAG_0043_102A = new DicomTag((short) 0x0043, (short) 0x102A); ///< Private tag
   public static final DicomTag TAG_0043_102B = new DicomTag((short) 0x0043, (short) 0x102B); ///< Private tag
   public static final DicomTag TAG_0043_102C = new DicomTag((short) 0x0043, (short) 0x102C); ///< Private tag
   public static final DicomTag TAG_0043_102D = new DicomTag((short) 0x0043, (short) 0x102D); ///< Private tag
   public static final DicomTag TAG_0043_102E = new DicomTag((short) 0x0043, (short) 0x102E); ///< Private tag
   public static final DicomTag TAG_0043_102F = new DicomTag((short) 0x0043, (short) 0x102F); ///< Private tag
   public static final DicomTag TAG_0043_1030 = new DicomTag((short) 0x0043, (short) 0x1030); ///< Private tag
   public static final DicomTag TAG_0043_1031 = new DicomTag((short) 0x0043, (short) 0x1031); ///< Private tag
   public static final DicomTag TAG_0043_1032 = new DicomTag((short) 0x0043, (short) 0x1032); ///< Private tag
   public static final DicomTag TAG_0043_1033 = new DicomTag((short) 0x0043, (short) 0x1033); ///< Private tag
   public static final DicomTag TAG_0043_1034 = new DicomTag((short) 0x0043, (short) 0x1034); ///< Private tag
   public static final DicomTag TAG_0043_1035 = new DicomTag((short) 0x0043, (short) 0x1035); ///< Private tag
   public static final DicomTag TAG_0043_1036 = new DicomTag((short) 0x0043, (short) 0x1036); ///< Private tag
   public static final DicomTag TAG_0043_1037 = new DicomTag((short) 0x0043, (short) 0x1037); ///< Private tag
   public static final DicomTag TAG_0043_1038 = new DicomTag((short) 0x0043, (short) 0x1038); ///< Private tag
   public static final DicomTag TAG_0043_1039 = new DicomTag((short) 0x0043, (short) 0x1039); ///< Private tag
   public static final DicomTag TAG_0043_1060 = new DicomTag((short) 0x0043, (short) 0x1060); ///< Private tag
   public static final DicomTag TAG_0043_1061 = new DicomTag((short) 0x0043, (short) 0x1061); ///< Private tag
   public static final DicomTag TAG_0043_1062 = new DicomTag((short) 0x0043, (short) 0x1062); ///< Private tag
   public static final DicomTag TAG_0043_106F = new DicomTag((short) 0x0043, (short) 0x106F); ///< Private tag
   public static final DicomTag TAG_0043_1070 = new DicomTag((short) 0x0043, (short) 0x1070); ///< Private tag
   public static final DicomTag TAG_0043_1071 = new DicomTag((short) 0x0043, (short) 0x1071); ///< Private tag
   public static final DicomTag TAG_0043_1072 = new DicomTag((short) 0x0043, (short) 0x1072); ///< Private tag
   public static final DicomTag TAG_0043_1073 = new DicomTag((short) 0x0043, (short) 0x1073); ///< Private tag
   public static final DicomTag TAG_0043_1074 = new DicomTag((short) 0x0043, (short) 0x1074); ///< Private tag
   public static final DicomTag TAG_0043_1075 = new DicomTag((short) 0x0043, (short) 0x1075); ///< Private tag
   public static final DicomTag TAG_0043_1076 = new DicomTag((short) 0x0043, (short) 0x1076); ///< Private tag
   public static final DicomTag TAG_0043_1077 = new DicomTag((short) 0x0043, (short) 0x1077); ///< Private tag
   public static final DicomTag TAG_0043_1078 = new DicomTag((short) 0x0043, (short) 0x1078); ///< Private tag
   public static final DicomTag TAG_0043_1079 = new DicomTag((short) 0x0043, (short) 0x1079); ///< Private tag
   public static final DicomTag TAG_0043_107A = new DicomTag((short) 0x0043, (short) 0x107A); ///< Private tag
   public static final DicomTag TAG_0043_107B = new DicomTag((short) 0x0043, (short) 0x107B); ///< Private tag
   public static final DicomTag TAG_0043_107C = new DicomTag((short) 0x0043, (short) 0x107C); ///< Private tag
   public static final DicomTag TAG_0043_107D = new DicomTag((short) 0x0043, (short) 0x107D); ///< Private tag
   public static final DicomTag TAG_0043_107E = new DicomTag((short) 0x0043, (short) 0x107E); ///< Private tag
   public static final DicomTag TAG_0043_107F = new DicomTag((short) 0x0043, (short) 0x107F); ///< Private tag
   public static final DicomTag TAG_0043_1080 = new DicomTag((short) 0x0043, (short) 0x1080); ///< Private tag
   public static final DicomTag TAG_0043_1081 = new DicomTag((short) 0x0043, (short) 0x1081); ///< Private tag
   public static final DicomTag TAG_0043_1082 = new DicomTag((short) 0x0043, (short) 0x1082); ///< Private tag
   public static final DicomTag TAG_0043_1083 = new DicomTag((short) 0x0043, (short) 0x1083); ///< Private tag
   public static final DicomTag TAG_0043_1084 = new DicomTag((short) 0x0043, (short) 0x1084); ///< Private tag
   public static final DicomTag TAG_0043_1085 = new DicomTag((short) 0x0043, (short) 0x1085); ///< Private tag
   public static final DicomTag TAG_0043_1086 = new DicomTag((short) 0x0043, (short) 0x1086); ///< Private tag
   public static final DicomTag TAG_0043_1087 = new DicomTag((short) 0x0043, (short) 0x1087); ///< Private tag
   public static final DicomTag TAG_0043_1088 = new DicomTag((short) 0x0043, (short) 0x1088); ///< Private tag
   public static final DicomTag TAG_0043_1089 = new DicomTag((short) 0x0043, (short) 0x1089); ///< Private tag
   public static final DicomTag TAG_0043_108A = new DicomTag((short) 0x0043, (short) 0x108A); ///< Private tag
   public static final DicomTag TAG_0043_108B = new DicomTag((short) 0x0043, (short) 0x108B); ///< Private tag
   public static final DicomTag TAG_0043_108C = new DicomTag((short) 0x0043, (short) 0x108C); ///< Private tag
   public static final DicomTag TAG_0043_108D = new DicomTag((short) 0x0043, (short) 0x108D); ///< Private tag
   public static final DicomTag TAG_0043_108E = new DicomTag((short) 0x0043, (short) 0x108E); ///< Private tag
   public static final DicomTag TAG_0043_108F = new DicomTag((short) 0x0043, (short) 0x108F); ///< Private tag
   public static final DicomTag TAG_0043_1090 = new DicomTag((short) 0x0043, (short) 0x1090); ///< Private tag
   public static final DicomTag TAG_0043_1091 = new DicomTag((short) 0x0043, (short) 0x1091); ///< Private tag
   public static final DicomTag TAG_0043_1092 = new DicomTag((short) 0x0043, (short) 0x1092); ///< Private tag
   public static final DicomTag TAG_0043_1093 = new DicomTag((short) 0x0043, (short) 0x1093); ///< Private tag
   public static final DicomTag TAG_0043_1094 = new DicomTag((short) 0x0043, (short) 0x1094); ///< Private tag
   public static final DicomTag TAG_0043_1095 = new DicomTag((short) 0x0043, (short) 0x1095); ///< Private tag
   public static final DicomTag TAG_0043_1096 = new DicomTag((short) 0x0043, (short) 0x1096); ///< Private tag
   public static final DicomTag TAG_0043_1097 = new DicomTag((short) 0x0043, (short) 0x1097); ///< Private tag
   public static final DicomTag TAG_0043_1098 = new DicomTag((short) 0x0043, (short) 0x1098); ///< Private tag
   public static final DicomTag TAG_0043_1099 = new DicomTag((short) 0x0043, (short) 0x1099); ///< Private tag
   public static final DicomTag TAG_0043_109A = new DicomTag((short) 0x0043, (short) 0x109A); ///< Private tag
   public static final DicomTag TAG_0043_109B = new DicomTag((short) 0x0043, (short) 0x109B); ///< Private tag
   public static final DicomTag TAG_0043_109C = new DicomTag((short) 0x0043, (short) 0x109C); ///< Private tag
   public static final DicomTag TAG_0043_109D = new DicomTag((short) 0x0043, (short) 0x109D); ///< Private tag
   public static final DicomTag TAG_0043_109E = new DicomTag((short) 0x0043, (short) 0x109E); ///< Private tag
   public static final DicomTag TAG_0043_109F = new DicomTag((short) 0x0043, (short) 0x109F); ///< Private tag

   // group 0x2001 private tags
   public static final DicomTag TAG_2001_0010 = new DicomTag((short) 0x2001, (short) 0x0010); ///< Private creator tag
   public static final DicomTag TAG_2001_1010 = new DicomTag((short) 0x2001, (short) 0x1010); ///< Private tag
   public static final DicomTag TAG_2001_1011 = new DicomTag((short) 0x2001, (short) 0x1011); ///< Private tag
   public static final DicomTag TAG_2001_1012 = new DicomTag((short) 0x2001, (short) 0x1012); ///< Private tag
   public static final DicomTag TAG_2001_1013 = new DicomTag((short) 0x2001, (short) 0x1013); ///< Private tag
   public static final DicomTag TAG_2001_1014 = new DicomTag((short) 0x2001, (short) 0x1014); ///< Private tag
   public static final DicomTag TAG_2001_1015 = new DicomTag((short) 0x2001, (short) 0x1015); ///< Private tag
   public static final DicomTag TAG_2001_1021 = new DicomTag((short) 0x2001, (short) 0x1021); ///< Private tag
   public static final DicomTag TAG_2001_1031 = new DicomTag((short) 0x2001, (short) 0x1031); ///< Private tag
   public static final DicomTag TAG_2001_1041 = new DicomTag((short) 0x2001, (short) 0x1041); ///< Private tag
   public static final DicomTag TAG_2001_1051 = new DicomTag((short) 0x2001, (short) 0x1051); ///< Private tag
   public static final DicomTag TAG_2001_1060 = new DicomTag((short) 0x2001, (short) 0x1060); ///< Private tag
   public static final DicomTag TAG_2001_1061 = new DicomTag((short) 0x2001, (short) 0x1061); ///< Private tag
   public static final DicomTag TAG_2001_1071 = new DicomTag((short) 0x2001, (short) 0x1071); ///< Private tag
   public static final DicomTag TAG_2001_1072 = new DicomTag((short) 0x2001, (short) 0x1072); ///< Private tag
   public static final DicomTag TAG_2001_1073 = new DicomTag((short) 0x2001, (short) 0x1073); ///< Private tag
   public static final DicomTag TAG_2001_1080 = new DicomTag((short) 0x2001, (short) 0x1080); ///< Private tag
   public static final DicomTag TAG_2001_1081 = new DicomTag((short) 0x2001, (short) 0x1081); ///< Private tag
   public static final DicomTag TAG_2001_1086 = new DicomTag((short) 0x2001, (short) 0x1086); ///< Private tag
   public static final DicomTag TAG_2001_108A = new DicomTag((short) 0x2001, (short) 0x108A); ///< Private tag
   public static final DicomTag TAG_2001_108B = new DicomTag((short) 0x2001, (short) 0x108B); ///< Private tag
   public static final DicomTag TAG_2001_10A0 = new DicomTag((short) 0x2001, (short) 0x10A0); ///< Private tag
   public static final DicomTag TAG_2001_10A1 = new DicomTag((short) 0x2001, (short) 0x10A1); ///< Private tag
   public static final DicomTag TAG_2001_10A2 = new DicomTag((short) 0x2001, (short) 0x10A2); ///< Private tag
   public static final DicomTag TAG_2001_10B0 = new DicomTag((short) 0x2001, (short) 0x10B0); ///< Private tag
   public static final DicomTag TAG_2001_10C0 = new DicomTag((short) 0x2001, (short) 0x10C0); ///< Private tag

   // group 0x7001 private tags
   public static final DicomTag TAG_7001_0010 = new DicomTag((short) 0x7001, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_7001_1001 = new DicomTag((short) 0x7001, (short) 0x1001); ///< Private tag
   public static final DicomTag TAG_7001_1002 = new DicomTag((short) 0x7001, (short) 0x1002); ///< Private tag
   public static final DicomTag TAG_7001_1003 = new DicomTag((short) 0x7001, (short) 0x1003); ///< Private tag
   public static final DicomTag TAG_7001_1004 = new DicomTag((short) 0x7001, (short) 0x1004); ///< Private tag
   public static final DicomTag TAG_7001_1005 = new DicomTag((short) 0x7001, (short) 0x1005); ///< Private tag
   public static final DicomTag TAG_7001_1006 = new DicomTag((short) 0x7001, (short) 0x1006); ///< Private tag
   public static final DicomTag TAG_7001_1007 = new DicomTag((short) 0x7001, (short) 0x1007); ///< Private tag
   public static final DicomTag TAG_7001_1008 = new DicomTag((short) 0x7001, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_7001_1009 = new DicomTag((short) 0x7001, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_7001_100A = new DicomTag((short) 0x7001, (short) 0x100A); ///< Private tag
   public static final DicomTag TAG_7001_100B = new DicomTag((short) 0x7001, (short) 0x100B); ///< Private tag

   // group 0x0051 private tags
   public static final DicomTag TAG_0051_0010 = new DicomTag((short) 0x0051, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_0051_1001 = new DicomTag((short) 0x0051, (short) 0x1001); ///< Private tag
   public static final DicomTag TAG_0051_1002 = new DicomTag((short) 0x0051, (short) 0x1002); ///< Private tag
   public static final DicomTag TAG_0051_1003 = new DicomTag((short) 0x0051, (short) 0x1003); ///< Private tag
   public static final DicomTag TAG_0051_1004 = new DicomTag((short) 0x0051, (short) 0x1004); ///< Private tag
   public static final DicomTag TAG_0051_1005 = new DicomTag((short) 0x0051, (short) 0x1005); ///< Private tag
   public static final DicomTag TAG_0051_1006 = new DicomTag((short) 0x0051, (short) 0x1006); ///< Private tag
   public static final DicomTag TAG_0051_1007 = new DicomTag((short) 0x0051, (short) 0x1007); ///< Private tag
   public static final DicomTag TAG_0051_1008 = new DicomTag((short) 0x0051, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_0051_1009 = new DicomTag((short) 0x0051, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_0051_100A = new DicomTag((short) 0x0051, (short) 0x100A); ///< Private tag
   public static final DicomTag TAG_0051_100B = new DicomTag((short) 0x0051, (short) 0x100B); ///< Private tag
   public static final DicomTag TAG_0051_100C = new DicomTag((short) 0x0051, (short) 0x100C); ///< Private tag

   // group 0x07A1 private tag
   public static final DicomTag TAG_07A1_100A = new DicomTag((short) 0x07A1, (short) 0x100A); ///< Private tag

   // group 0x0029 private tags
   public static final DicomTag TAG_0029_0010 = new DicomTag((short) 0x0029, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_0029_1052 = new DicomTag((short) 0x0029, (short) 0x1052); ///< Private tag
   public static final DicomTag TAG_0029_1053 = new DicomTag((short) 0x0029, (short) 0x1053); ///< Private tag

   // further group 0x2001 private tags
   public static final DicomTag TAG_2001_00102 = new DicomTag((short) 0x2001, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_2001_0090 = new DicomTag((short) 0x2001, (short) 0x0090); ///< Private tag
   public static final DicomTag TAG_2001_1001 = new DicomTag((short) 0x2001, (short) 0x1001); ///< Private tag
   public static final DicomTag TAG_2001_1002 = new DicomTag((short) 0x2001, (short) 0x1002); ///< Private tag
   public static final DicomTag TAG_2001_1003 = new DicomTag((short) 0x2001, (short) 0x1003); ///< Private tag
   public static final DicomTag TAG_2001_1004 = new DicomTag((short) 0x2001, (short) 0x1004); ///< Private tag
   public static final DicomTag TAG_2001_1006 = new DicomTag((short) 0x2001, (short) 0x1006); ///< Private tag
   public static final DicomTag TAG_2001_1007 = new DicomTag((short) 0x2001, (short) 0x1007); ///< Private tag
   public static final DicomTag TAG_2001_1008 = new DicomTag((short) 0x2001, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_2001_1009 = new DicomTag((short) 0x2001, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_2001_100A = new DicomTag((short) 0x2001, (short) 0x100A); ///< Private tag
   public static final DicomTag TAG_2001_10112 = new DicomTag((short) 0x2001, (short) 0x1011); ///< Private tag
   public static final DicomTag TAG_2001_10122 = new DicomTag((short) 0x2001, (short) 0x1012); ///< Private tag
   public static final DicomTag TAG_2001_10132 = new DicomTag((short) 0x2001, (short) 0x1013); ///< Private tag
   public static final DicomTag TAG_2001_10142 = new DicomTag((short) 0x2001, (short) 0x1014); ///< Private tag
   public static final DicomTag TAG_2001_10152 = new DicomTag((short) 0x2001, (short) 0x1015); ///< Private tag
   public static final DicomTag TAG_2001_1016 = new DicomTag((short) 0x2001, (short) 0x1016); ///< Private tag
   public static final DicomTag TAG_2001_1017 = new DicomTag((short) 0x2001, (short) 0x1017); ///< Private tag
   public static final DicomTag TAG_2001_1018 = new DicomTag((short) 0x2001, (short) 0x1018); ///< Private tag
   public static final DicomTag TAG_2001_1019 = new DicomTag((short) 0x2001, (short) 0x1019); ///< Private tag
   public static final DicomTag TAG_2001_101A = new DicomTag((short) 0x2001, (short) 0x101A); ///< Private tag
   public static final DicomTag TAG_2001_101B = new DicomTag((short) 0x2001, (short) 0x101B); ///< Private tag
   public static final DicomTag TAG_2001_101C = new DicomTag((short) 0x2001, (short) 0x101C); ///< Private tag
   public static final DicomTag TAG_2001_101D = new DicomTag((short) 0x2001, (short) 0x101D); ///< Private tag
   public static final DicomTag TAG_2001_101F = new DicomTag((short) 0x2001, (short) 0x101F); ///< Private tag
   public static final DicomTag TAG_2001_1020 = new DicomTag((short) 0x2001, (short) 0x1020); ///< Private tag
   public static final DicomTag TAG_2001_10212 = new DicomTag((short) 0x2001, (short) 0x1021); ///< Private tag
   public static final DicomTag TAG_2001_1022 = new DicomTag((short) 0x2001, (short) 0x1022); ///< Private tag
   public static final DicomTag TAG_2001_1023 = new DicomTag((short) 0x2001, (short) 0x1023); ///< Private tag
   public static final DicomTag TAG_2001_1024 = new DicomTag((short) 0x2001, (short) 0x1024); ///< Private tag
   public static final DicomTag TAG_2001_1025 = new DicomTag((short) 0x2001, (short) 0x1025); ///< Private tag
   public static final DicomTag TAG_2001_1026 = new DicomTag((short) 0x2001, (short) 0x1026); ///< Private tag
   public static final DicomTag TAG_2001_102D = new DicomTag((short) 0x2001, (short) 0x102D); ///< Private tag
   public static final DicomTag TAG_2001_1032 = new DicomTag((short) 0x2001, (short) 0x1032); ///< Private tag
   public static final DicomTag TAG_2001_1033 = new DicomTag((short) 0x2001, (short) 0x1033); ///< Private tag
   public static final DicomTag TAG_2001_1035 = new DicomTag((short) 0x2001, (short) 0x1035); ///< Private tag
   public static final DicomTag TAG_2001_1036 = new DicomTag((short) 0x2001, (short) 0x1036); ///< Private tag
   public static final DicomTag TAG_2001_1058 = new DicomTag((short) 0x2001, (short) 0x1058); ///< Private tag
   public static final DicomTag TAG_2001_105F = new DicomTag((short) 0x2001, (short) 0x105F); ///< Private tag
   public static final DicomTag TAG_2001_10602 = new DicomTag((short) 0x2001, (short) 0x1060); ///< Private tag
   public static final DicomTag TAG_2001_10612 = new DicomTag((short) 0x2001, (short) 0x1061); ///< Private tag
   public static final DicomTag TAG_2001_1062 = new DicomTag((short) 0x2001, (short) 0x1062); ///< Private tag
   public static final DicomTag TAG_2001_1063 = new DicomTag((short) 0x2001, (short) 0x1063); ///< Private tag
   public static final DicomTag TAG_2001_1067 = new DicomTag((short) 0x2001, (short) 0x1067); ///< Private tag
   public static final DicomTag TAG_2001_1077 = new DicomTag((short) 0x2001, (short) 0x1077); ///< Private tag
   public static final DicomTag TAG_2001_107B = new DicomTag((short) 0x2001, (short) 0x107B); ///< Private tag
   public static final DicomTag TAG_2001_10812 = new DicomTag((short) 0x2001, (short) 0x1081); ///< Private tag
   public static final DicomTag TAG_2001_109F = new DicomTag((short) 0x2001, (short) 0x109F); ///< Private tag
   public static final DicomTag TAG_2001_10A12 = new DicomTag((short) 0x2001, (short) 0x10A1); ///< Private tag
   public static final DicomTag TAG_2001_10F1 = new DicomTag((short) 0x2001, (short) 0x10F1); ///< Private tag
   public static final DicomTag TAG_2001_10F2 = new DicomTag((short) 0x2001, (short) 0x10F2); ///< Private tag

   // group 0x2005 private tags
   public static final DicomTag TAG_2005_0010 = new DicomTag((short) 0x2005, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_2005_0013 = new DicomTag((short) 0x2005, (short) 0x0013); ///< Private tag
   public static final DicomTag TAG_2005_0014 = new DicomTag((short) 0x2005, (short) 0x0014); ///< Private tag
   public static final DicomTag TAG_2005_100D = new DicomTag((short) 0x2005, (short) 0x100D); ///< Private tag
   public static final DicomTag TAG_2005_100E = new DicomTag((short) 0x2005, (short) 0x100E); ///< Private tag
   public static final DicomTag TAG_2005_101E = new DicomTag((short) 0x2005, (short) 0x101E); ///< Private tag
   public static final DicomTag TAG_2005_101F = new DicomTag((short) 0x2005, (short) 0x101F); ///< Private tag
   public static final DicomTag TAG_2005_1020 = new DicomTag((short) 0x2005, (short) 0x1020); ///< Private tag
   public static final DicomTag TAG_2005_10A1 = new DicomTag((short) 0x2005, (short) 0x10A1); ///< Private tag
   public static final DicomTag TAG_2005_10B0 = new DicomTag((short) 0x2005, (short) 0x10B0); ///< Private tag
   public static final DicomTag TAG_2005_10B1 = new DicomTag((short) 0x2005, (short) 0x10B1); ///< Private tag
   public static final DicomTag TAG_2005_10B2 = new DicomTag((short) 0x2005, (short) 0x10B2); ///< Private tag
   public static final DicomTag TAG_2005_140F = new DicomTag((short) 0x2005, (short) 0x140F); ///< Private tag

   // further group 0x0029 private tags
   public static final DicomTag TAG_0029_00102 = new DicomTag((short) 0x0029, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_0029_0011 = new DicomTag((short) 0x0029, (short) 0x0011); ///< Private tag
   public static final DicomTag TAG_0029_1008 = new DicomTag((short) 0x0029, (short) 0x1008); ///< Private tag
   public static final DicomTag TAG_0029_1009 = new DicomTag((short) 0x0029, (short) 0x1009); ///< Private tag
   public static final DicomTag TAG_0029_1010 = new DicomTag((short) 0x0029, (short) 0x1010); ///< Private tag
   public static final DicomTag TAG_0029_1011 = new DicomTag((short) 0x0029, (short) 0x1011); ///< Private tag
   public static final DicomTag TAG_0029_1018 = new DicomTag((short) 0x0029, (short) 0x1018); ///< Private tag
   public static final DicomTag TAG_0029_1019 = new DicomTag((short) 0x0029, (short) 0x1019); ///< Private tag
   public static final DicomTag TAG_0029_1020 = new DicomTag((short) 0x0029, (short) 0x1020); ///< Private tag

   // group 0x0CAF private tags
   public static final DicomTag TAG_0CAF_0010 = new DicomTag((short) 0x0CAF, (short) 0x0010); ///< Private tag
   public static final DicomTag TAG_0CAF_1001 = new DicomTag((short) 0x0CAF, (short) 0x1001); ///< Private tag
   public static final DicomTag TAG_0CAF_1011 = new DicomTag((short) 0x0CAF, (short) 0x1011); ///< Private tag
   public static final DicomTag TAG_0CAF_1021 = new DicomTag((short) 0x0CAF, (short) 0x1021); ///< Private tag
   public static final DicomTag TAG_0CAF_1041 = new DicomTag((short) 0x0CAF, (short) 0x1041); ///< Private tag
   public static final DicomTag TAG_0CAF_1051 = new DicomTag((short) 0x0CAF, (short) 0x1051); ///< Private tag
   public static final DicomTag TAG_0CAF_1061 = new DicomTag((short) 0x0CAF, (short) 0x1061); ///< Private tag
   public static final DicomTag TAG_0CAF_1063 = new DicomTag((short) 0x0CAF, (short) 0x1063); ///< Private tag
   public static final DicomTag TAG_0CAF_1065 = new DicomTag((short) 0x0CAF, (short) 0x1065); ///< Private tag
   public static final DicomTag TAG_0CAF_1067 = new DicomTag((short) 0x0CAF, (short) 0x1067); ///< Private tag
   public static final DicomTag TAG_0CAF_1071 = new DicomTag((short) 0x0CAF, (short) 0x1071); ///< Private tag
   public static final DicomTag TAG_0CAF_1077 = new DicomTag((short) 0x0CAF, (short) 0x1077); ///< Private tag: list of anonymised elements

   /**
    * Gets a DicomTag from the pool given the group and element values. If there is a DicomTag with this group/element
    * available in the pool, it is returned, otherwise a new DicomTag is created and returned.
    *
    * @param group   the group number.
    * @param element the element number.
    */
   static DicomTag of(short group, short element) {
      // Building the lookup tag already adds it to the pool when no equal tag is there, so an
      // equal tag is always present by the time floor() runs.
      final DicomTag lookup = new DicomTag(group, element);
      DicomTag result;
      synchronized(pool) {
         // floor() returns the greatest pooled tag not above the lookup, which is the equal one:
         // the earlier pooled instance if there was one, otherwise the lookup itself. Every tag
         // returned from here is the pooled object for its group and element, which is what lets
         // read() and isDelimiter() compare tags with ==.
         result = pool.floor(lookup);
      }
      return result;
   }

   /**
    * Private constructor of a Tag with the specified group and element numbers. The newly constructed DicomTag is
    * added to the pool if it is not already there.
    *
    * @param group   the group number.
    * @param element the element number.
    */
   private DicomTag(short group, short element) {
      this.group = group;
      this.element = element;
      // The static constants are built while the class initializes, so the pool field has to stay
      // declared above them or it would still be null here. Only the first tag made for a given
      // group and element goes into the pool; any later equal object is left out of it.
      synchronized(pool) {
         if (!pool.contains(this)) {
            pool.add(this);
         }
      }
   }

   /**
    * Returns a Tag whose group is that of the DicomElement's tag, and whose element combines the DicomElement's tag
    * element (shifted up by 8 bits) with the low byte of the element of the given DicomTag.
    *
    * @param dicomElement the DicomElement to obtain the group and the upper element bits from.
    * @param tag          the DicomTag to obtain the low byte of the element field from.
    */
   static DicomTag fromDataElement(DicomElement dicomElement, DicomTag tag) {
      // The element is shifted up 8 bits and the result is cut to 16, so only its low byte
      // survives. For example, element 0x0010 with a tag element of 0x1052 gives (0x0010 << 8) |
      // 0x52 = 0x1052.
      return DicomTag.of((short) (dicomElement.tag.group() & 0xffff),
                         (short) (((dicomElement.tag.element() & 0xffff) << 8) | (tag.element() & 0xff)));
   }


   /**
    * Reads a Tag from a PushbackInputStream.
    *
    * @param in        the PushbackInputStream to read from.
    * @param byteOrder the byte order of the data in the stream.
    * @throws DicomException  if an error occurs which should terminate the parsing of the stream.
    * @throws java.io.EOFException if the end of stream has been reached so there is no more data to read.
    */
   static DicomTag read(PushbackInputStream in,
                        ByteOrder byteOrder)
           throws DicomException,
                  FileMetaException,
                  EOFException {
      return read(in, byteOrder, null, null);
   }

   /**
    * Reads a Tag from a PushbackInputStream.
    *
    * @param in        the PushbackInputStream to read from.
    * @param byteOrder the byte order of the data in the stream.
    * @param lastTag   value of last tag previously read.
    * @param stopAfter stop after this tag (if null, do not stop).
    * @throws DicomException  if an error occurs which should terminate the parsing of the stream.
    * @throws java.io.EOFException if the end of stream has been reached so there is no more data to read.
    */
   static DicomTag read(PushbackInputStream in,
                        ByteOrder byteOrder,
                        DicomTag lastTag,
                        DicomTag stopAfter)
           throws DicomException,
                  FileMetaException,
                  EOFException {
      short newGrp;
      short newEl;
      try {
         newGrp = (short) (Input.UShort(in, byteOrder) & 0xffff);
      } catch (EOFException e) {
         throw e;
      } catch (IOException e) {
         throw new FileMetaException("I/O error reading DCM Tag: " + e.getMessage());
      }
      // Only an end of stream before the group bytes reaches the caller as EOFException.
      // EOFException is an IOException, so running out after the group has been read becomes a
      // FileMetaException.
      try {
         newEl = (short) (Input.UShort(in, byteOrder) & 0xffff);
      } catch (IOException e) {
         throw new FileMetaException("I/O error reading DCM Tag: " + e.getMessage());
      }
      DicomTag newTag = DicomTag.of(newGrp, newEl);

      // For example, last tag (0x0029, 0x1010) then new group 0x0030: 0x29 <= 0x30, so the order
      // check is skipped. With new group 0x0028 it is not skipped, because 0x29 > 0x28. A new tag
      // equal to lastTag also enters this block unless that exemption applies.
      if (((lastTag != null && lastTag.compareWith(newTag) >= 0) ||
           (stopAfter != null && newTag.compareWith(stopAfter) > 0)) &&
              !(lastTag != null &&
                (lastTag.group() & 1) == 1 &&
                (lastTag.group() & 0xff) <= newGrp)) {
         // Skip this check if the last Tag was private and the low byte of its group does not exceed the new group.
         // A tag <0x0000, 0x0000> right after the pixel data tag means the file is truncated.
         // The tag group 0x0002, element 0x0013 is also let through.
         if (lastTag != null &&
             lastTag == DicomTag.TAG_7FE0_0010 &&
             newGrp == 0 &&
             newEl == 0) {
            // The identity test against TAG_7FE0_0010 holds because lastTag normally comes from a
            // previous read(), and read() returns pooled tags.
            throw new DicomException("tag " + newTag.toString() + " found after pixel data; truncating");
         } else {
            // (0x0002, 0x0013) is returned whatever its order relative to lastTag or stopAfter,
            // and nothing is pushed back for it.
            if (!(newGrp == (short) 0x0002 && newEl == (short) 0x0013)) {
               // We are out of tag order, or just got the stopping tag, so we push back the tag.
               byte[] gbytes = new byte[2];
               // The bytes are laid out most significant first and then put into the stream's
               // order. Unreading them then restores the four bytes exactly as they were read.
               gbytes[0] = (byte) ((newGrp >> 8) & 0xff);
               gbytes[1] = (byte) (newGrp & 0xff);
               byte[] ebytes = new byte[2];
               ebytes[0] = (byte) ((newEl >> 8) & 0xff);
               ebytes[1] = (byte) (newEl & 0xff);
               // swap bytes to the given byte order:
               ByteSwap.swapBytes(gbytes, byteOrder);
               ByteSwap.swapBytes(ebytes, byteOrder);
               try {
                  // Pushback is last in, first out, so the element goes back before the group; the
                  // next read sees the group first. The stream's pushback buffer needs room for
                  // four bytes, or unread throws and this becomes a FileMetaException.
                  in.unread(ebytes);
                  in.unread(gbytes);
               } catch (IOException e) {
                  throw new FileMetaException("unexpected I/O error during pushback UShort: " + e.getMessage());
               }
               // Every path that pushed the tag back ends in one of these three throws, because
               // reaching here means lastTag >= newTag or newTag is past stopAfter. The caller is
               // left with the stream positioned at this tag. Out-of-order is reported before
               // duplicate, and both before stop-after.
               if (lastTag != null && lastTag.compareWith(newTag) > 0) {
                  throw new FileMetaException("element out of order");
               }
               if (lastTag != null && lastTag.compareWith(newTag) == 0) {
                  throw new FileMetaException("duplicate element, Tag " + newTag.toString());
               }
               if (stopAfter != null && newTag.compareWith(stopAfter) > 0) {
                  throw new DicomException("stop-after tag exceeded");
               }
            }
         }
      }
      // The tag returned is the pooled instance from of().
      return newTag;
   }

   /**
    * Returns a Tag, built from the first four bytes of the specified byte[], with the given byteOrder in it.
    *
    * @param buffer    the byte[] to construct the Tag from, if it is long enough (4 or more bytes).
    * @param byteOrder the byte order to assume for the data.
    * @throws FileMetaException if the buffer is not long enough.
    */
   static DicomTag fromBytes(byte[] buffer, ByteOrder byteOrder)
           throws FileMetaException {
      // An empty or short buffer is rejected here. Bytes after the first four are ignored.
      if (buffer.length < DicomTag.TAG_SIZE) {
         throw new FileMetaException("cannot make a Tag from " + buffer.length + " bytes");
      }
      short grp;
      short el;
      byte[] shortBuf = new byte[2];
      // Bytes 0 and 1 hold the group, and bytes 2 and 3 hold the element, each in the given byte
      // order.
      shortBuf[0] = buffer[0];
      shortBuf[1] = buffer[1];
      grp = (short) (ByteSwap.UShort(shortBuf, byteOrder) & 0xffff); // limit to 16 bits
      shortBuf[0] = buffer[2];
      shortBuf[1] = buffer[3];
      el = (short) (ByteSwap.UShort(shortBuf, byteOrder) & 0xffff); // limit to 16 bits

      return DicomTag.of(grp, el);
   }

   /**
    * Constructs a Tag from a String representation.
    *
    * @param s the String to construct the Tag from.
    * @return a DicomTag
    * @throws InstantiationException if couldn't get a Tag from the String.
    */
   public static DicomTag parse(String s)
           throws InstantiationException {
      short grp;
      short el;
      // This accepts the form that toString() writes, e.g. "<0x0029, 0x1010>", and text may come
      // before or after it. The first "<0x", first ", 0x" and first ">" must occur in that order;
      // otherwise an InstantiationException is thrown.
      int i = s.indexOf("<0x");
      int c = s.indexOf(", 0x");
      int j = s.indexOf(">");
      if (i >= 0 && c > i && j > c) {
         // Digits that are not hexadecimal make Integer.parseInt throw NumberFormatException, not
         // InstantiationException. Upper and lower case digits are both accepted.
         int igrp = Integer.parseInt(s.substring(i + "<0x".length(), c), 16);
         // Values above 0xFFFF keep only their low 16 bits, e.g. 0x12345 becomes 0x2345.
         grp = (short) (igrp & 0xffff);
         int iel = Integer.parseInt(s.substring(c + ", 0x".length(), j), 16);
         el = (short) (iel & 0xffff);
         return DicomTag.of(grp, el);
      } else {
         throw new InstantiationException("couldn't get Tag from " + s);
      }
   }

   /**
    * Writes the Tag's contents (four bytes) to an OutputStream.
    *
    * @param out the OutputStream to write to.
    * @param ts  the Transfer Syntax to write in.
    * @return the number of bytes written.
    * @throws IOException if there is an I/O error writing to the OutputStream.
    */
   long write(OutputStream out, Uid ts) throws IOException {
      return write(out, ts.getByteOrder());
   }

   /**
    * Writes the Tag's contents (four bytes) to an OutputStream.
    *
    * @param out       the OutputStream to write to.
    * @param byteOrder the byte order to write in.
    * @return the number of bytes written.
    * @throws IOException if there is an I/O error writing to the OutputStream.
    */
   long write(OutputStream out, ByteOrder byteOrder) throws IOException {
      // The group is written before the element, matching the order read() and fromBytes() expect.
      // The count is the sum of what Output.UShort reports for the two fields.
      long nBytesWritten = Output.UShort(this.group, out, byteOrder);
      nBytesWritten += Output.UShort(this.element, out, byteOrder);
      return nBytesWritten;
   }

   /**
    * Returns the group number for this Tag.
    *
    * @return the group number.
    */
   int group() {return (this.group & 0xffff);}

   /**
    * Returns the element number for this Tag.
    *
    * @return the element number.
    */
   int element() {return (this.element & 0xffff);}

   /**
    * Returns true if the group number is a reserved number for private tags (odd number).
    */
   public boolean isPrivate() {
      return isPrivateGroup(this);
   }

   /**
    * Returns true if the group number is a reserved number for private tags (odd number).
    */
   public static boolean isPrivateGroup(DicomTag dcmTag) {
      // Group 0x8000 and above is negative as a short, and an odd negative value gives remainder
      // -1. That is why the test is != 0 rather than == 1; e.g. 0xFFFF is -1 and -1 % 2 = -1, so
      // it counts as private.
      return (dcmTag.group % 2) != 0;
   }

   /**
    * Returns true if the tag is a Delimiter tag.
    *
    * @return true if the tag is a Delimiter tag.
    */
   boolean isDelimiter() {
      // Identity tests, which only match pooled instances such as those from of() and read(). An
      // equal tag built any other way, such as a duplicate constant, would not match.
      return (this == TAG_FFFE_E000 ||
              this == TAG_FEFF_00E0 ||
              this == TAG_FFFE_E00D ||
              this == TAG_FFFE_E0DD ||
              this == TAG_FEFF_DDE0);
   }

   /**
    * Obtains a hash code for this object.
    *
    * @return a hash code built from the group (upper 16 bits) and element (lower 16 bits).
    */
   public int hashCode() {
      // Packs both 16-bit values, so distinct tags give distinct hashes and equal tags give equal
      // hashes. For example, (0x0029, 0x1010) gives 0x00291010. Groups of 0x8000 and above give a
      // negative hash.
      return ((this.group & 0xffff) << 16) | (this.element & 0xffff);
   }

   /**
    * Compares this Tag with another DicomTag for order.  Returns -ve, 0 or +ve integer if this object is less than,
    * equal to, or greater than the Object argument.
    *
    * @param other the other DicomTag to compare with.
    */
   public int compareWith(DicomTag other) {
      // Both fields are widened to 0..0xFFFF before subtracting, so the difference stays within
      // -65535..65535 and cannot overflow. For example, (0x0029, 0x1010) against (0x0029, 0x1008)
      // gives 8, and group 0xFFFE sorts above group 0x0002.
      if (this.group == other.group) {
         // equal groups, compare by element
         return (this.element & 0xffff) - (other.element & 0xffff);
      }
      // compare by group
      return (this.group & 0xffff) - (other.group & 0xffff);
   }

   /**
    * Tests for equality with another DicomTag.
    *
    * @param obj the object to compare with this one.
    * @return true if the object is equal to this one, false otherwise.
    */
   public boolean equals(Object obj) {
      if (obj instanceof DicomTag) {
         // Equality agrees with compareWith() and hashCode(), which the TreeSet pool relies on to
         // find a tag's equal.
         return this.compareWith((DicomTag) obj) == 0;
      } else {
         return false;
      }
   }

   /**
    * Returns a String version of the DicomTag in the form "<0xNNNN, 0xNNNN>".
    */
   public String toString() {
      // The string is built once per object and reused on later calls.
      if (this.cachedString == null) {
         StringBuilder buffer = new StringBuilder();
         buffer.append("<");
         buffer.append(DicomTag.hexOf(this.group));
         buffer.append(", ");
         buffer.append(DicomTag.hexOf(this.element));
         buffer.append(">");
         this.cachedString = buffer.toString();
      }
      return this.cachedString;
   }

   /**
    * Returns a String version of the short parameter in the form "0xNNNN".
    */
   static String hexOf(short i) {
      // The short is widened unsigned first, so 0xFFFE prints as "0xfffe" rather than as a
      // negative number.
      int ii = i & 0xffff;
      return toHex(ii);
   }

   /**
    * Returns a String version of the int parameter in the form "0xNNNN".
    */
   public static String toHex(int i) {
      if (i == 0) {
         return "0x0000";
      } else {
         StringBuilder buffer = new StringBuilder();
         String s = Integer.toString(i, 16);
         // This pads to four hex digits, e.g. 26 gives "0x001a". Digits are lower case, and
         // parse() reads them back. Values above 0xFFFF fall to the default case and print all
         // their digits without padding.
         switch (4 - s.length()) {
            case 3:
               buffer.append("0x000");
               buffer.append(s);
               break;
            case 2:
               buffer.append("0x00");
               buffer.append(s);
               break;
            case 1:
               buffer.append("0x0");
               buffer.append(s);
               break;
            default:
               buffer.append("0x");
               buffer.append(s);
               break;
         }
         return buffer.toString();
      }
   }

   /**
    * Unit testing.
    */
   public static void main(String[] args) {
      // The array has one slot per manufacturer and may hold nulls where no dictionary is
      // returned. Null slots are skipped during lookup.
      DicomDictionary[] dicomDictionaries = new DicomDictionary[Manufacturer.values().length];
      int dictCount = 0;
      for (Manufacturer manufacturer : Manufacturer.values()) {
         dicomDictionaries[dictCount] = DicomDictionary.forManufacturer(manufacturer);
         if (dicomDictionaries[dictCount] != null) {
            System.out.println("Using dictionary for manufacturer " + manufacturer);
         } else {
            System.out.println("Dictionary for manufacturer " + manufacturer + " is empty.");
         }
         dictCount++;
      }
      System.out.println("Testing " + DicomTag.class.getName());
      try { // test that all the public Tags of this class are found in a dictionary:
         // getFields() returns only public fields, including static ones. Every public field here
         // must be a DicomTag, or the cast below throws and the test fails.
         Field[] tagFields = DicomTag.class.getFields();
         for (Field tagField : tagFields) {
            // look up each tag in the dictionaries (some pseudo tags are not in DICOM, so don't count these)
            DicomTag theTag = (DicomTag) tagField.get(DicomTag.of((short) 0x0000, (short) 0x0000));
            DicomTagDescriptor tagDescriptor = null;
            // These three are left out of the lookup, so no dictionary needs to hold them for the
            // test to pass.
            if (!(theTag == TAG_FEFF_00E0 ||
                  theTag == TAG_FEFF_DDE0 ||
                  theTag == TAG_07A1_100A)) {
               System.out.print("Looking up " + theTag + " in dictionary: ");
               // The search stops at the first dictionary holding a descriptor for the tag.
               for (DicomDictionary dicomDictionary : dicomDictionaries) {
                  if (dicomDictionary != null) {
                     tagDescriptor = dicomDictionary.lookup(theTag);
                     if (tagDescriptor != null) {
                        break; // from for loop
                     }
                  }
               }
               if (tagDescriptor != null) {
                  System.out.println(" => " + tagDescriptor);
               } else {
                  System.out.println("could not find tag " + theTag + " in any dictionary.");
                  System.out.println(DicomTag.class.getName() + " *** FAILED ***");
                  // A single public tag missing from every dictionary ends the run with the
                  // unit-test failure status.
                  System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println(DicomTag.class.getName() + " *** FAILED ***");
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      System.out.println(DicomTag.class.getName() + " *** PASSED ***");
   }

   /**
    * Compares this Tag with another DicomTag for order, using compareWith().
    *
    * @param other the other DicomTag to compare this one to.
    */
   public int compareTo(Object other) {
      // A null argument or one that is not a DicomTag throws rather than returning an order.
      return this.compareWith((DicomTag) other);
   }

}
