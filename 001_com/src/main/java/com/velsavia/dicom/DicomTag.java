package com.velsavia.dicom;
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
	/**
	 * In the tagG_E names both numbers are decimal. Here tag0_2 is element 0x0002, and tag0_256
	 * further down is element 0x0100, which is 1 * 256.
	 */
	public static final DicomTag tag0_2 = new DicomTag(GROUP_ZERO, (short)0x0002);        // Command Affected SOP Class UID
	public static final DicomTag tag0_3 = new DicomTag(GROUP_ZERO, (short)0x0003);        // Command Requested SOP Class UID
	public static final DicomTag tag0_16 = new DicomTag(GROUP_ZERO, (short)0x0010);       // Command Recognition Code
	public static final DicomTag tag0_256 = new DicomTag(GROUP_ZERO, (short)0x0100);      // Command Field
	public static final DicomTag tag0_272 = new DicomTag(GROUP_ZERO, (short)0x0110);      // Message ID
	public static final DicomTag tag0_288 = new DicomTag(GROUP_ZERO, (short)0x0120);      // Message ID being Responded to
	public static final DicomTag tag0_512 = new DicomTag(GROUP_ZERO, (short)0x0200);      // Initiator
	public static final DicomTag tag0_768 = new DicomTag(GROUP_ZERO, (short)0x0300);      // Receiver
	public static final DicomTag tag0_1024 = new DicomTag(GROUP_ZERO, (short)0x0400);     // Find Location
	public static final DicomTag tag0_1536 = new DicomTag(GROUP_ZERO, (short)0x0600);     // Move Destination
	public static final DicomTag tag0_1792 = new DicomTag(GROUP_ZERO, (short)0x0700);     // Priority
	public static final DicomTag tag0_2048 = new DicomTag(GROUP_ZERO, (short)0x0800);     // Data Set Type
	/**
	 * 0x0850 is 2048 + 80 = 2128, which gives the name tag0_2128.
	 */
	public static final DicomTag tag0_2128 = new DicomTag(GROUP_ZERO, (short)0x0850);     // Num Matches
	public static final DicomTag tag0_2144 = new DicomTag(GROUP_ZERO, (short)0x0860);     // Response Sequence Number
	public static final DicomTag tag0_2304 = new DicomTag(GROUP_ZERO, (short)0x0900);     // Status
	public static final DicomTag tag0_2305 = new DicomTag(GROUP_ZERO, (short)0x0901);     // Offending Element
	public static final DicomTag tag0_2306 = new DicomTag(GROUP_ZERO, (short)0x0902);     // Error Comment
	public static final DicomTag tag0_2307 = new DicomTag(GROUP_ZERO, (short)0x0903);     // Error ID
	public static final DicomTag tag0_4096 = new DicomTag(GROUP_ZERO, (short)0x1000);     // Affected SOP Instance UID
	public static final DicomTag tag0_4097 = new DicomTag(GROUP_ZERO, (short)0x1001);     // Requested SOP Instance UID
	public static final DicomTag tag0_4098 = new DicomTag(GROUP_ZERO, (short)0x1002);     // Event Type/Action Type ID
	public static final DicomTag tag0_4101 = new DicomTag(GROUP_ZERO, (short)0x1005);
	public static final DicomTag tag0_4104 = new DicomTag(GROUP_ZERO, (short)0x1008);     // Action Type ID
	public static final DicomTag tag0_4128 = new DicomTag(GROUP_ZERO, (short)0x1020);     // Number of Remaining Sub-operations
	public static final DicomTag tag0_4129 = new DicomTag(GROUP_ZERO, (short)0x1021);     // Num Completed Suboperations
	public static final DicomTag tag0_4130 = new DicomTag(GROUP_ZERO, (short)0x1022);     // Number of Failed Suboperations
	public static final DicomTag tag0_4131 = new DicomTag(GROUP_ZERO, (short)0x1023);     // Number of Warning Suboperations
	public static final DicomTag tag0_4144 = new DicomTag(GROUP_ZERO, (short)0x1030);     // Move Originator Application Title
	public static final DicomTag tag0_4145 = new DicomTag(GROUP_ZERO, (short)0x1031);     // Move Originator Message ID
	public static final DicomTag tag0_16384 = new DicomTag(GROUP_ZERO, (short)0x4000);
	public static final DicomTag tag0_16400 = new DicomTag(GROUP_ZERO, (short)0x4010);
	/**
	 * Constants named TAG_gggg_eeee spell group and element in hex. The tagG_E names spell both in
	 * decimal. This one is element 0x5010, which the decimal form would call tag0_20496.
	 */
	public static final DicomTag TAG_0000_5010 = new DicomTag(GROUP_ZERO, (short)0x5010);
	public static final DicomTag tag0_20512 = new DicomTag(GROUP_ZERO, (short)0x5020);
	/**
	 * 0x5110 is 20480 + 256 + 16 = 20752, as in the name.
	 */
	public static final DicomTag tag0_20752 = new DicomTag(GROUP_ZERO, (short)0x5110);
	public static final DicomTag TAG_0000_5120 = new DicomTag(GROUP_ZERO, (short)0x5120);
	public static final DicomTag tag0_20784 = new DicomTag(GROUP_ZERO, (short)0x5130);
	public static final DicomTag TAG_0000_5140 = new DicomTag(GROUP_ZERO, (short)0x5140);
	public static final DicomTag tag0_20816 = new DicomTag(GROUP_ZERO, (short)0x5150);
	public static final DicomTag tag0_20832 = new DicomTag(GROUP_ZERO, (short)0x5160);
	public static final DicomTag tag0_20848 = new DicomTag(GROUP_ZERO, (short)0x5170);
	public static final DicomTag tag0_20864 = new DicomTag(GROUP_ZERO, (short)0x5180);
	public static final DicomTag tag0_20880 = new DicomTag(GROUP_ZERO, (short)0x5190);
	/**
	 * 0x51A0 is 20480 + 256 + 160 = 20896.
	 */
	public static final DicomTag tag0_20896 = new DicomTag(GROUP_ZERO, (short)0x51A0);

	public static final DicomTag TAG_0000_51B0 = new DicomTag(GROUP_ZERO, (short)0x51B0);
	public static final DicomTag tag2_0 = new DicomTag((short)0x0002, (short)0x0000); // File Meta Group Length
	public static final DicomTag tag2_1 = new DicomTag((short)0x0002, (short)0x0001); // File Meta Information Version
	public static final DicomTag tag2_2 = new DicomTag((short)0x0002, (short)0x0002); // Media Stored SOP Class UID
	public static final DicomTag tag2_3 = new DicomTag((short)0x0002, (short)0x0003); // Media Stored SOP Instance UID
	public static final DicomTag tag2_16 = new DicomTag((short)0x0002, (short)0x0010); // Transfer Syntax UID
	public static final DicomTag tag2_18 = new DicomTag((short)0x0002, (short)0x0012); // Implementation Class UID
	public static final DicomTag tag2_19 = new DicomTag((short)0x0002, (short)0x0013); // Implementation Version Name
	public static final DicomTag tag2_22 = new DicomTag((short)0x0002, (short)0x0016); // Source Application Entity Title
	public static final DicomTag tag2_256 = new DicomTag((short)0x0002, (short)0x0100); // Private Information Creator Uid
	public static final DicomTag tag2_258 = new DicomTag((short)0x0002, (short)0x0102); // Private Information


	//////////////////////////////////////////////////////////////////////
	// standard DICOM object tags
	//////////////////////////////////////////////////////////////////////

	// DICOM tags in group 0004
	public static final DicomTag tag4_4400 = new DicomTag((short)0x0004, (short)0x1130);   // File set ID
	/**
	 * The same decimal naming applies in this group: 0x1141 is 4096 + 256 + 64 + 1 = 4417.
	 */
	public static final DicomTag tag4_4417 = new DicomTag((short)0x0004, (short)0x1141);
	public static final DicomTag tag4_4418 = new DicomTag((short)0x0004, (short)0x1142);
	public static final DicomTag tag4_4608 = new DicomTag((short)0x0004, (short)0x1200);
	public static final DicomTag tag4_4610 = new DicomTag((short)0x0004, (short)0x1202);
	public static final DicomTag tag4_4626 = new DicomTag((short)0x0004, (short)0x1212);
	public static final DicomTag tag4_4640 = new DicomTag((short)0x0004, (short)0x1220); // Directory record sequence

	/**
	 * 0x1400 is 5 * 1024 = 5120.
	 */
	public static final DicomTag tag4_5120 = new DicomTag((short)0x0004, (short)0x1400);

	public static final DicomTag tag4_5136 = new DicomTag((short)0x0004, (short)0x1410);
	public static final DicomTag tag4_5152 = new DicomTag((short)0x0004, (short)0x1420);
	public static final DicomTag tag4_5168 = new DicomTag((short)0x0004, (short)0x1430);
	public static final DicomTag tag4_5170 = new DicomTag((short)0x0004, (short)0x1432);
	public static final DicomTag tag4_5376 = new DicomTag((short)0x0004, (short)0x1500);
	public static final DicomTag tag4_5380 = new DicomTag((short)0x0004, (short)0x1504);
	/**
	 * This name starts with a capital T, unlike its neighbours, so references must use that exact
	 * spelling.
	 */
	public static final DicomTag Tag4_5392 = new DicomTag((short)0x0004, (short)0x1510);
	public static final DicomTag tag4_5393 = new DicomTag((short)0x0004, (short)0x1511);
	public static final DicomTag tag4_5394 = new DicomTag((short)0x0004, (short)0x1512);
	public static final DicomTag tag4_5402 = new DicomTag((short)0x0004, (short)0x151A);
	public static final DicomTag tag4_5632 = new DicomTag((short)0x0004, (short)0x1600);


	// DICOM tags in group 0008
	public static final DicomTag tag8_1 = new DicomTag((short)0x0008, (short)0x0001);     // LengthToEnd
	/**
	 * Group 0x0008 is also 8 in decimal, so the prefix reads the same in both bases here. The two
	 * bases diverge from group 0x0010 on.
	 */
	public static final DicomTag tag8_5 = new DicomTag((short)0x0008, (short)0x0005);     // Specific Character Set
	public static final DicomTag tag8_8 = new DicomTag((short)0x0008, (short)0x0008);     // Image Type
	public static final DicomTag tag8_16 = new DicomTag((short)0x0008, (short)0x0010);    // Recognition Code
	public static final DicomTag tag8_18 = new DicomTag((short)0x0008, (short)0x0012);    // Instance Creation Date
	public static final DicomTag tag8_19 = new DicomTag((short)0x0008, (short)0x0013);    // Instance Creation Time
	public static final DicomTag tag8_20 = new DicomTag((short)0x0008, (short)0x0014);    // Instance Creator UID
	public static final DicomTag tag8_22 = new DicomTag((short)0x0008, (short)0x0016);    // SOP Class UID
	public static final DicomTag tag8_24 = new DicomTag((short)0x0008, (short)0x0018);    // SOP Instance UID
	public static final DicomTag tag8_26 = new DicomTag((short)0x0008, (short)0x001A);    // Related General SOP Class UID
	public static final DicomTag tag8_27 = new DicomTag((short)0x0008, (short)0x001B);    // Original Specialized SOP Class UID
	public static final DicomTag tag8_32 = new DicomTag((short)0x0008, (short)0x0020);    // Study Date
	public static final DicomTag tag8_33 = new DicomTag((short)0x0008, (short)0x0021);    // Series Date
	public static final DicomTag tag8_34 = new DicomTag((short)0x0008, (short)0x0022);    // Acquisition Date
	public static final DicomTag tag8_35 = new DicomTag((short)0x0008, (short)0x0023);    // Image Date
	public static final DicomTag tag8_36 = new DicomTag((short)0x0008, (short)0x0024);    // Overlay Date
	public static final DicomTag tag8_37 = new DicomTag((short)0x0008, (short)0x0025);    // Curve Date
	public static final DicomTag tag8_42 = new DicomTag((short)0x0008, (short)0x002A);    // Acq Datetime
	public static final DicomTag tag8_48 = new DicomTag((short)0x0008, (short)0x0030);    // Study Time
	public static final DicomTag tag8_49 = new DicomTag((short)0x0008, (short)0x0031);    // Series Time
	public static final DicomTag tag8_50 = new DicomTag((short)0x0008, (short)0x0032);    // Acquisition Time
	public static final DicomTag tag8_51 = new DicomTag((short)0x0008, (short)0x0033);    // Image Time
	public static final DicomTag tag8_52 = new DicomTag((short)0x0008, (short)0x0034);    // Overlay Time
	public static final DicomTag tag8_53 = new DicomTag((short)0x0008, (short)0x0035);    // Curve Time
	public static final DicomTag tag8_64 = new DicomTag((short)0x0008, (short)0x0040);    // Data Set Type
	public static final DicomTag tag8_65 = new DicomTag((short)0x0008, (short)0x0041);    // Data Set Subtype
	public static final DicomTag tag8_66 = new DicomTag((short)0x0008, (short)0x0042);    // Nuclear Medicine Series Type
	public static final DicomTag tag8_80 = new DicomTag((short)0x0008, (short)0x0050);    // Accession Number
	public static final DicomTag tag8_82 = new DicomTag((short)0x0008, (short)0x0052);    // Query/Retrieve Level
	public static final DicomTag tag8_84 = new DicomTag((short)0x0008, (short)0x0054);    // Retrieve AE Title
	public static final DicomTag tag8_86 = new DicomTag((short)0x0008, (short)0x0056);    // Instance Availability
	public static final DicomTag tag8_88 = new DicomTag((short)0x0008, (short)0x0058);    // Failed SOP Instance UID List
	public static final DicomTag tag8_96 = new DicomTag((short)0x0008, (short)0x0060);    // Modality
	public static final DicomTag tag8_97 = new DicomTag((short)0x0008, (short)0x0061);    // Modalities
	public static final DicomTag tag8_98 = new DicomTag((short)0x0008, (short)0x0062);
	public static final DicomTag tag8_100 = new DicomTag((short)0x0008, (short)0x0064);   // Conversion Type
	public static final DicomTag tag8_104 = new DicomTag((short)0x0008, (short)0x0068);   // Presentation Intent Type
	public static final DicomTag tag8_112 = new DicomTag((short)0x0008, (short)0x0070);   // Manufacturer
	public static final DicomTag tag8_128 = new DicomTag((short)0x0008, (short)0x0080);   // Institution Name
	public static final DicomTag tag8_129 = new DicomTag((short)0x0008, (short)0x0081);   // Institution Address
	public static final DicomTag tag8_130 = new DicomTag((short)0x0008, (short)0x0082);   // Institution Code Sequence
	public static final DicomTag tag8_144 = new DicomTag((short)0x0008, (short)0x0090);   // Referring Physician Name
	public static final DicomTag tag8_146 = new DicomTag((short)0x0008, (short)0x0092);   // Referring Physician Address
	public static final DicomTag tag8_148 = new DicomTag((short)0x0008, (short)0x0094);   // Referring Physician Telephone Numbers
	public static final DicomTag tag8_150 = new DicomTag((short)0x0008, (short)0x0096);   // Referring Physician Identification Sequence
	public static final DicomTag tag8_256 = new DicomTag((short)0x0008, (short)0x0100);   // Code Value
	public static final DicomTag tag8_258 = new DicomTag((short)0x0008, (short)0x0102);   // Coding Scheme Designator
	public static final DicomTag tag8_259 = new DicomTag((short)0x0008, (short)0x0103);   // Coding Scheme Version
	public static final DicomTag tag8_260 = new DicomTag((short)0x0008, (short)0x0104);   // Code Meaning
	public static final DicomTag tag8_261 = new DicomTag((short)0x0008, (short)0x0105);   // Mapping Resource
	public static final DicomTag tag8_262 = new DicomTag((short)0x0008, (short)0x0106);   // Context Group Version
	public static final DicomTag tag8_263 = new DicomTag((short)0x0008, (short)0x0107);   // Context Group Local Version
	public static final DicomTag tag8_267 = new DicomTag((short)0x0008, (short)0x010B);   // Context Group Extension Flag
	public static final DicomTag tag8_268 = new DicomTag((short)0x0008, (short)0x010C);   // Coding Scheme UID
	public static final DicomTag tag8_269 = new DicomTag((short)0x0008, (short)0x010D);   // Context Group Extension Creator UID
	public static final DicomTag tag8_271 = new DicomTag((short)0x0008, (short)0x010F);   // Context Identifier
	public static final DicomTag tag8_272 = new DicomTag((short)0x0008, (short)0x0110);   // Coding Scheme Identification Sequence
	public static final DicomTag tag8_274 = new DicomTag((short)0x0008, (short)0x0112);
	public static final DicomTag tag8_276 = new DicomTag((short)0x0008, (short)0x0114);
	public static final DicomTag tag8_277 = new DicomTag((short)0x0008, (short)0x0115);   // Coding Scheme Name
	public static final DicomTag tag8_278 = new DicomTag((short)0x0008, (short)0x0116);   // Coding Scheme Responsible Organization
	public static final DicomTag tag8_279 = new DicomTag((short)0x0008, (short)0x0117);
	public static final DicomTag tag8_513 = new DicomTag((short)0x0008, (short)0x0201);   // Timezone Offset From UTC
	public static final DicomTag tag8_4096 = new DicomTag((short)0x0008, (short)0x1000);  // Network ID
	public static final DicomTag tag8_4112 = new DicomTag((short)0x0008, (short)0x1010);  // Station Name
	public static final DicomTag tag8_4144 = new DicomTag((short)0x0008, (short)0x1030);  // Study Description
	public static final DicomTag tag8_4146 = new DicomTag((short)0x0008, (short)0x1032);  // Procedure Code Sequence
	public static final DicomTag tag8_4158 = new DicomTag((short)0x0008, (short)0x103E);  // Series Description
	public static final DicomTag tag8_4159 = new DicomTag((short)0x0008, (short)0x103F);  // Series Descriptor Code Sequence
	public static final DicomTag tag8_4160 = new DicomTag((short)0x0008, (short)0x1040);  // Institutional Department Name
	public static final DicomTag tag8_4168 = new DicomTag((short)0x0008, (short)0x1048);  // Physician(s) of Record
	public static final DicomTag tag8_4169 = new DicomTag((short)0x0008, (short)0x1049);  // Physician(s) of Record ID Sequence
	public static final DicomTag tag8_4176 = new DicomTag((short)0x0008, (short)0x1050);  // Performing Physician Name
	public static final DicomTag tag8_4178 = new DicomTag((short)0x0008, (short)0x1052);  // Performing Physician ID Sequence
	public static final DicomTag tag8_4192 = new DicomTag((short)0x0008, (short)0x1060);  // Name of Physician(s) Reading Study
	public static final DicomTag tag8_4194 = new DicomTag((short)0x0008, (short)0x1062);  // Physician(s) Reading Study ID Sequence
	public static final DicomTag tag8_4208 = new DicomTag((short)0x0008, (short)0x1070);  // Operator Name
	public static final DicomTag tag8_4224 = new DicomTag((short)0x0008, (short)0x1080);  // Admitting Diagnoses
	public static final DicomTag tag8_4228 = new DicomTag((short)0x0008, (short)0x1084);  // Admitting Diagnoses Code Sequence
	public static final DicomTag tag8_4240 = new DicomTag((short)0x0008, (short)0x1090);  // Manufacturer Model Name
	public static final DicomTag tag8_4352 = new DicomTag((short)0x0008, (short)0x1100);  // Referenced Results Sequence
	public static final DicomTag tag8_4368 = new DicomTag((short)0x0008, (short)0x1110);  // Referenced Study Sequence
	public static final DicomTag tag8_4369 = new DicomTag((short)0x0008, (short)0x1111);
	public static final DicomTag tag8_4373 = new DicomTag((short)0x0008, (short)0x1115);  // Series Sequence
	public static final DicomTag tag8_4384 = new DicomTag((short)0x0008, (short)0x1120);  // Referenced Patient Sequence
	public static final DicomTag tag8_4389 = new DicomTag((short)0x0008, (short)0x1125);  // Referenced Visit Sequence
	public static final DicomTag tag8_4400 = new DicomTag((short)0x0008, (short)0x1130);
	public static final DicomTag tag8_4404 = new DicomTag((short)0x0008, (short)0x1134);
	public static final DicomTag tag8_4410 = new DicomTag((short)0x0008, (short)0x113A);  // Referenced Waveform Sequence
	public static final DicomTag tag8_4416 = new DicomTag((short)0x0008, (short)0x1140);  // Referenced Image Sequence
	public static final DicomTag tag8_4421 = new DicomTag((short)0x0008, (short)0x1145);  // Referenced Curve Sequence
	public static final DicomTag tag8_4426 = new DicomTag((short)0x0008, (short)0x114A);  // Referenced Instance Sequence
	public static final DicomTag tag8_4427 = new DicomTag((short)0x0008, (short)0x114B);  // Referenced Real World Value Mapping Instance
	public static final DicomTag tag8_4432 = new DicomTag((short)0x0008, (short)0x1150);  // Referenced SOP Class UID
	public static final DicomTag tag8_4437 = new DicomTag((short)0x0008, (short)0x1155);  // Referenced SOP Instance UID
	public static final DicomTag tag8_4442 = new DicomTag((short)0x0008, (short)0x115A);  // SOP Class Supported
	public static final DicomTag tag8_4448 = new DicomTag((short)0x0008, (short)0x1160);  // Referenced Frame Number
	public static final DicomTag tag8_4449 = new DicomTag((short)0x0008, (short)0x1161);  // Simple Frame List
	public static final DicomTag tag8_4450 = new DicomTag((short)0x0008, (short)0x1162);  // Calculated Frame List
	public static final DicomTag tag8_4451 = new DicomTag((short)0x0008, (short)0x1163);  // Time Range
	public static final DicomTag tag8_4452 = new DicomTag((short)0x0008, (short)0x1164);  // Frame Extraction Sequence
	public static final DicomTag tag8_4455 = new DicomTag((short)0x0008, (short)0x1167);  // Multi-Frame Source SOP Instance UID
	public static final DicomTag tag8_4501 = new DicomTag((short)0x0008, (short)0x1195);  // Transaction UID
	public static final DicomTag tag8_4503 = new DicomTag((short)0x0008, (short)0x1197);  // Failure Reason
	public static final DicomTag tag8_4504 = new DicomTag((short)0x0008, (short)0x1198);  // Failed SOP Sequence
	public static final DicomTag tag8_4505 = new DicomTag((short)0x0008, (short)0x1199);  // Referenced SOP Sequence
	public static final DicomTag tag8_4608 = new DicomTag((short)0x0008, (short)0x1200);  // Studies Containing Other Referenced Instances Sequence
	public static final DicomTag tag8_4688 = new DicomTag((short)0x0008, (short)0x1250);  // Related Series Sequence
	public static final DicomTag tag8_8464 = new DicomTag((short)0x0008, (short)0x2110);  // Lossy Image Compression
	public static final DicomTag tag8_8465 = new DicomTag((short)0x0008, (short)0x2111);  // DERIVATION DESCRIPTION
	public static final DicomTag tag8_8466 = new DicomTag((short)0x0008, (short)0x2112);  // Source Image Sequence
	public static final DicomTag tag8_8480 = new DicomTag((short)0x0008, (short)0x2120);  // Stage Name
	public static final DicomTag tag8_8482 = new DicomTag((short)0x0008, (short)0x2122);  // Stage Number
	public static final DicomTag tag8_8484 = new DicomTag((short)0x0008, (short)0x2124);  // Number of Stages
	public static final DicomTag tag8_8487 = new DicomTag((short)0x0008, (short)0x2127);  // View Name
	public static final DicomTag tag8_8488 = new DicomTag((short)0x0008, (short)0x2128);  // View Number
	public static final DicomTag tag8_8489 = new DicomTag((short)0x0008, (short)0x2129);  // Number of Event Timers
	public static final DicomTag tag8_8490 = new DicomTag((short)0x0008, (short)0x212A);  // Number of Views in Stage
	public static final DicomTag tag8_8496 = new DicomTag((short)0x0008, (short)0x2130);  // Event Elapsed Time(s)
	public static final DicomTag tag8_8498 = new DicomTag((short)0x0008, (short)0x2132);  // Event Timer Name(s)
	public static final DicomTag tag8_8499 = new DicomTag((short)0x0008, (short)0x2133);  // Event Timer Sequence
	public static final DicomTag tag8_8500 = new DicomTag((short)0x0008, (short)0x2134);  // Event Time Offset
	public static final DicomTag tag8_8501 = new DicomTag((short)0x0008, (short)0x2135);  // Event Code Sequence
	public static final DicomTag tag8_8514 = new DicomTag((short)0x0008, (short)0x2142);  // Start Trim
	public static final DicomTag tag8_8515 = new DicomTag((short)0x0008, (short)0x2143);  // Stop Trim
	public static final DicomTag tag8_8516 = new DicomTag((short)0x0008, (short)0x2144);  // Recommended Display Frame Rate
	public static final DicomTag tag8_8704 = new DicomTag((short)0x0008, (short)0x2200);  // Transducer Position
	public static final DicomTag tag8_8708 = new DicomTag((short)0x0008, (short)0x2204);  // Transducer Orientation
	public static final DicomTag tag8_8712 = new DicomTag((short)0x0008, (short)0x2208);  // Anatomic Structure
	public static final DicomTag tag8_8728 = new DicomTag((short)0x0008, (short)0x2218);  // Anatomic Region Sequence
	public static final DicomTag tag8_8736 = new DicomTag((short)0x0008, (short)0x2220);  // Anatomic Region Modifier Sequence
	public static final DicomTag tag8_8744 = new DicomTag((short)0x0008, (short)0x2228);  // Primary Anatomic Structure Sequence
	public static final DicomTag tag8_8745 = new DicomTag((short)0x0008, (short)0x2229);  // Anatomic Structure
	public static final DicomTag tag8_8752 = new DicomTag((short)0x0008, (short)0x2230);  // Primary Anatomic Structure Modifier Sequence
	public static final DicomTag tag8_8768 = new DicomTag((short)0x0008, (short)0x2240);  // Transducer Position Modifier Sequence
	public static final DicomTag tag8_8770 = new DicomTag((short)0x0008, (short)0x2242);  // Transducer Position Modifier
	public static final DicomTag tag8_8772 = new DicomTag((short)0x0008, (short)0x2244);  // Transducer Orientation Modifier Sequence
	public static final DicomTag tag8_8774 = new DicomTag((short)0x0008, (short)0x2246);  // Transducer Orientation Modifier
	public static final DicomTag tag8_12289 = new DicomTag((short)0x0008, (short)0x3001); // Alternate Representation Sequence
	public static final DicomTag tag8_12304 = new DicomTag((short)0x0008, (short)0x3010); // Irradiation Event UID
	public static final DicomTag tag8_16384 = new DicomTag((short)0x0008, (short)0x4000); // Identifying Comments
	/**
	 * Elements from 0x8000 up do not fit a positive Java short, so the cast wraps them. 0x9007 is
	 * 36871, and 36871 - 65536 gives -28665, the "neg28665" in the name. Every "neg" constant in
	 * this file follows that rule.
	 */
	public static final DicomTag tag8_neg28665 = new DicomTag((short)0x0008, (short)0x9007); // Frame Type
	public static final DicomTag tag8_neg28526 = new DicomTag((short)0x0008, (short)0x9092); // Referenced Image Evidence Sequence
	public static final DicomTag tag8_neg28383 = new DicomTag((short)0x0008, (short)0x9121); // Referenced Raw Data Sequence
	public static final DicomTag tag8_neg28381 = new DicomTag((short)0x0008, (short)0x9123); // Creator-Version UID
	public static final DicomTag tag8_neg28380 = new DicomTag((short)0x0008, (short)0x9124); // Derivation Image Sequence
	public static final DicomTag tag8_neg28332 = new DicomTag((short)0x0008, (short)0x9154); // Frame Content Sequence
	public static final DicomTag tag8_neg28155 = new DicomTag((short)0x0008, (short)0x9205); // Pixel Presentation
	public static final DicomTag tag8_neg28154 = new DicomTag((short)0x0008, (short)0x9206); // Volumetric Properties
	public static final DicomTag tag8_neg28153 = new DicomTag((short)0x0008, (short)0x9207); // Volume Based Calculation Technique
	public static final DicomTag tag8_neg28152 = new DicomTag((short)0x0008, (short)0x9208); // Complex Image Component
	public static final DicomTag tag8_neg28151 = new DicomTag((short)0x0008, (short)0x9209); // Acquisition Contrast
	public static final DicomTag tag8_neg28139 = new DicomTag((short)0x0008, (short)0x9215); // Derivation Code Sequence
	public static final DicomTag tag8_neg28105 = new DicomTag((short)0x0008, (short)0x9237);
	/**
	 * 0x9410 is 37904, and 37904 - 65536 = -27632.
	 */
	public static final DicomTag tag8_neg27632 = new DicomTag((short)0x0008, (short)0x9410);
	public static final DicomTag tag8_neg27560 = new DicomTag((short)0x0008, (short)0x9458);
	public static final DicomTag tag8_neg27559 = new DicomTag((short)0x0008, (short)0x9459);
	public static final DicomTag tag8_neg27552 = new DicomTag((short)0x0008, (short)0x9460);

	// DICOM tags in group 0010
	public static final DicomTag tag16_16 = new DicomTag((short)0x0010, (short)0x0010);    // Patient Name
	/**
	 * Group 0x0010 is 16 in decimal, hence the tag16 prefix. This constant is element 0x0020,
	 * which is 32 in decimal.
	 */
	public static final DicomTag tag16_32 = new DicomTag((short)0x0010, (short)0x0020);    // Patient ID
	public static final DicomTag tag16_33 = new DicomTag((short)0x0010, (short)0x0021);    // Issuer of Patient ID
	public static final DicomTag tag16_34 = new DicomTag((short)0x0010, (short)0x0022);
	public static final DicomTag tag16_36 = new DicomTag((short)0x0010, (short)0x0024);
	public static final DicomTag tag16_48 = new DicomTag((short)0x0010, (short)0x0030);    // Patient's Birth Date
	public static final DicomTag tag16_50 = new DicomTag((short)0x0010, (short)0x0032);    // Patient's Birth Time
	public static final DicomTag tag16_64 = new DicomTag((short)0x0010, (short)0x0040);    // Patient Sex
	public static final DicomTag tag16_80 = new DicomTag((short)0x0010, (short)0x0050);
	public static final DicomTag tag16_257 = new DicomTag((short)0x0010, (short)0x0101);
	public static final DicomTag tag16_258 = new DicomTag((short)0x0010, (short)0x0102);
	public static final DicomTag tag16_4096 = new DicomTag((short)0x0010, (short)0x1000);  // Other Patient IDs
	public static final DicomTag tag16_4097 = new DicomTag((short)0x0010, (short)0x1001);  // Other Patient Names
	public static final DicomTag tag16_4098 = new DicomTag((short)0x0010, (short)0x1002);  // Other Patient IDs Sequence
	public static final DicomTag tag16_4101 = new DicomTag((short)0x0010, (short)0x1005);  // Patient's Birth Name
	public static final DicomTag tag16_4112 = new DicomTag((short)0x0010, (short)0x1010);  // Patient Age
	public static final DicomTag tag16_4128 = new DicomTag((short)0x0010, (short)0x1020);  // Patient Size
	public static final DicomTag tag16_4129 = new DicomTag((short)0x0010, (short)0x1021);
	public static final DicomTag tag16_4144 = new DicomTag((short)0x0010, (short)0x1030);  // Patient's Weight
	public static final DicomTag tag16_4160 = new DicomTag((short)0x0010, (short)0x1040);  // Patient Address
	public static final DicomTag tag16_4176 = new DicomTag((short)0x0010, (short)0x1050);  // Insurance Plan Identification
	public static final DicomTag tag16_4192 = new DicomTag((short)0x0010, (short)0x1060);  // Patient's Mother's Birth Name
	public static final DicomTag tag16_4224 = new DicomTag((short)0x0010, (short)0x1080);  // Military Rank
	public static final DicomTag tag16_4225 = new DicomTag((short)0x0010, (short)0x1081);  // Branch of Service
	public static final DicomTag tag16_4240 = new DicomTag((short)0x0010, (short)0x1090);  // Medical Record Locator
	public static final DicomTag tag16_8192 = new DicomTag((short)0x0010, (short)0x2000);  // Medical Alerts
	public static final DicomTag tag16_8464 = new DicomTag((short)0x0010, (short)0x2110);  // Allergies
	public static final DicomTag tag16_8528 = new DicomTag((short)0x0010, (short)0x2150);  // Country of Residence
	public static final DicomTag tag16_8530 = new DicomTag((short)0x0010, (short)0x2152);  // Region of Residence
	public static final DicomTag tag16_8532 = new DicomTag((short)0x0010, (short)0x2154);  // Patient Telephone Numbers
	public static final DicomTag tag16_8544 = new DicomTag((short)0x0010, (short)0x2160);  // Ethnic Group
	public static final DicomTag tag16_8576 = new DicomTag((short)0x0010, (short)0x2180);  // Occupation
	public static final DicomTag tag16_8608 = new DicomTag((short)0x0010, (short)0x21A0);  // Smoking Status
	public static final DicomTag tag16_8624 = new DicomTag((short)0x0010, (short)0x21B0);  // Additional Patient History
	public static final DicomTag tag16_8640 = new DicomTag((short)0x0010, (short)0x21C0);  // Pregnancy Status
	public static final DicomTag tag16_8656 = new DicomTag((short)0x0010, (short)0x21D0);  // Last Menstrual Date
	public static final DicomTag tag16_8688 = new DicomTag((short)0x0010, (short)0x21F0);  // Patient Religious Preference
	public static final DicomTag tag16_8705 = new DicomTag((short)0x0010, (short)0x2201);
	public static final DicomTag tag16_8706 = new DicomTag((short)0x0010, (short)0x2202);
	public static final DicomTag tag16_8707 = new DicomTag((short)0x0010, (short)0x2203);
	public static final DicomTag tag16_8720 = new DicomTag((short)0x0010, (short)0x2210);
	public static final DicomTag tag16_8850 = new DicomTag((short)0x0010, (short)0x2292);
	public static final DicomTag tag16_8851 = new DicomTag((short)0x0010, (short)0x2293);
	public static final DicomTag tag16_8852 = new DicomTag((short)0x0010, (short)0x2294);
	public static final DicomTag tag16_8853 = new DicomTag((short)0x0010, (short)0x2295);
	public static final DicomTag tag16_8854 = new DicomTag((short)0x0010, (short)0x2296);
	public static final DicomTag tag16_8855 = new DicomTag((short)0x0010, (short)0x2297);
	public static final DicomTag tag16_8856 = new DicomTag((short)0x0010, (short)0x2298);
	public static final DicomTag tag16_8857 = new DicomTag((short)0x0010, (short)0x2299);
	public static final DicomTag tag16_16384 = new DicomTag((short)0x0010, (short)0x4000);
	/**
	 * 0x9431 is 37937, which the short cast turns into 37937 - 65536 = -27599.
	 */
	public static final DicomTag tag16_neg27599 = new DicomTag((short)0x0010, (short)0x9431);

	// DICOM tags in group 0012
	public static final DicomTag tag18_16 = new DicomTag((short)0x0012, (short)0x0010);    // Clinical Trial Sponsor Name
	/**
	 * Group 0x0012 is 18 in decimal, and element 0x0020 gives the suffix 32.
	 */
	public static final DicomTag tag18_32 = new DicomTag((short)0x0012, (short)0x0020);    // Clinical Trial Protocol ID
	public static final DicomTag tag18_33 = new DicomTag((short)0x0012, (short)0x0021);    // Clinical Trial Protocol Name
	public static final DicomTag tag18_48 = new DicomTag((short)0x0012, (short)0x0030);    // Clinical Trial Site ID
	public static final DicomTag tag18_49 = new DicomTag((short)0x0012, (short)0x0031);    //Clinical Trial Site Name
	public static final DicomTag tag18_64 = new DicomTag((short)0x0012, (short)0x0040);    //Clinical Trial Subject ID
	public static final DicomTag tag18_66 = new DicomTag((short)0x0012, (short)0x0042);    //Clinical Trial Subject Reading ID
	public static final DicomTag tag18_80 = new DicomTag((short)0x0012, (short)0x0050);    //Clinical Trial Time Point ID
	public static final DicomTag tag18_81 = new DicomTag((short)0x0012, (short)0x0051);    //Clinical Trial Time Point Description
	public static final DicomTag tag18_96 = new DicomTag((short)0x0012, (short)0x0060);    //Clinical Trial Coordinating Center Name
	public static final DicomTag tag18_98 = new DicomTag((short)0x0012, (short)0x0062);    //Patient Identity Removed
	public static final DicomTag tag18_99 = new DicomTag((short)0x0012, (short)0x0063);    //De-identification Method
	public static final DicomTag tag18_100 = new DicomTag((short)0x0012, (short)0x0064);   //De-identification Method Code Sequence
	public static final DicomTag tag18_113 = new DicomTag((short)0x0012, (short)0x0071);   // Clinical Trial Series ID
	public static final DicomTag tag18_114 = new DicomTag((short)0x0012, (short)0x0072);   // Clinical Trial Series Description
	public static final DicomTag tag18_129 = new DicomTag((short)0x0012, (short)0x0081);   // Clinical Trial Protocol Ethics Committee Name
	public static final DicomTag tag18_130 = new DicomTag((short)0x0012, (short)0x0082);   // Clinical Trial Protocol Ethics Committee Approval Number
	public static final DicomTag tag18_131 = new DicomTag((short)0x0012, (short)0x0083);   // Consent for Clinical Trial Use Sequence
	public static final DicomTag tag18_132 = new DicomTag((short)0x0012, (short)0x0084);   // Distribution Type
	public static final DicomTag tag18_133 = new DicomTag((short)0x0012, (short)0x0085);   // Consent for Distribution Flag

	// DICOM tags in group 0018
	public static final DicomTag tag24_16 = new DicomTag((short)0x0018, (short)0x0010);    // Contrast/Bolus Agent
	/**
	 * Group 0x0018 is 24 in decimal. Hex digit case makes no difference to the value, so 0x002a
	 * below is element 42 and 0x101a is element 4122.
	 */
	public static final DicomTag tag24_18 = new DicomTag((short)0x0018, (short)0x0012);    // Contrast/Bolus Agent Sequence
	public static final DicomTag tag24_20 = new DicomTag((short)0x0018, (short)0x0014);    // Contrast/Bolus Administration Route Sequence
	public static final DicomTag tag24_21 = new DicomTag((short)0x0018, (short)0x0015);    // Body Part Examined
	public static final DicomTag tag24_32 = new DicomTag((short)0x0018, (short)0x0020);    // Scanning Sequence
	public static final DicomTag tag24_33 = new DicomTag((short)0x0018, (short)0x0021);    // Sequence Variant
	public static final DicomTag tag24_34 = new DicomTag((short)0x0018, (short)0x0022);    // Scan Options
	public static final DicomTag tag24_35 = new DicomTag((short)0x0018, (short)0x0023);    // MR Acquisition Type
	public static final DicomTag tag24_36 = new DicomTag((short)0x0018, (short)0x0024);    // Sequence Name
	public static final DicomTag tag24_37 = new DicomTag((short)0x0018, (short)0x0025);    // Angio Flag
	public static final DicomTag tag24_38 = new DicomTag((short)0x0018, (short)0x0026);    // Intervention Drug Information Sequence
	public static final DicomTag tag24_39 = new DicomTag((short)0x0018, (short)0x0027);    // Intervention Drug Stop Time
	public static final DicomTag tag24_40 = new DicomTag((short)0x0018, (short)0x0028);    // Intervention Drug Dose
	public static final DicomTag tag24_41 = new DicomTag((short)0x0018, (short)0x0029);    // Intervention Drug Code Sequence
	public static final DicomTag tag24_42 = new DicomTag((short)0x0018, (short)0x002a);    // Additional Drug Sequence
	public static final DicomTag tag24_48 = new DicomTag((short)0x0018, (short)0x0030);    // Radionuclide
	public static final DicomTag tag24_49 = new DicomTag((short)0x0018, (short)0x0031);    // Radiopharmaceutical
	public static final DicomTag tag24_50 = new DicomTag((short)0x0018, (short)0x0032);    // Energy Window Centerline
	public static final DicomTag tag24_51 = new DicomTag((short)0x0018, (short)0x0033);    // Energy Window Total Width
	public static final DicomTag tag24_52 = new DicomTag((short)0x0018, (short)0x0034);    // Intervention Drug Name
	public static final DicomTag tag24_53 = new DicomTag((short)0x0018, (short)0x0035);    // Intervention Drug Start Time
	public static final DicomTag tag24_54 = new DicomTag((short)0x0018, (short)0x0036);    // Intervention Sequence
	public static final DicomTag tag24_55 = new DicomTag((short)0x0018, (short)0x0037);    // Therapy Type
	public static final DicomTag tag24_56 = new DicomTag((short)0x0018, (short)0x0038);    // Intervention Status
	public static final DicomTag tag24_57 = new DicomTag((short)0x0018, (short)0x0039);    // Therapy Description
	public static final DicomTag tag24_58 = new DicomTag((short)0x0018, (short)0x003a);    // Intervention Description
	public static final DicomTag tag24_64 = new DicomTag((short)0x0018, (short)0x0040);    // Cine Rate
	public static final DicomTag tag24_80 = new DicomTag((short)0x0018, (short)0x0050);    // Slice Thickness
	public static final DicomTag tag24_96 = new DicomTag((short)0x0018, (short)0x0060);    // KVP
	public static final DicomTag tag24_112 = new DicomTag((short)0x0018, (short)0x0070);   // Counts Accumulated
	public static final DicomTag tag24_113 = new DicomTag((short)0x0018, (short)0x0071);   // Acquisition Termination Condition
	public static final DicomTag tag24_114 = new DicomTag((short)0x0018, (short)0x0072);   // Effective Duration
	public static final DicomTag tag24_115 = new DicomTag((short)0x0018, (short)0x0073);   // Acquisition Start Condition
	public static final DicomTag tag24_116 = new DicomTag((short)0x0018, (short)0x0074);   // Acquisition Start Condition Data
	public static final DicomTag tag24_117 = new DicomTag((short)0x0018, (short)0x0075);   // Acquisition Termination Condition Data
	public static final DicomTag tag24_128 = new DicomTag((short)0x0018, (short)0x0080);   // Repetition Time
	public static final DicomTag tag24_129 = new DicomTag((short)0x0018, (short)0x0081);   // Echo Time
	public static final DicomTag tag24_130 = new DicomTag((short)0x0018, (short)0x0082);   // Inversion Time
	public static final DicomTag tag24_131 = new DicomTag((short)0x0018, (short)0x0083);   // Number of Averages
	public static final DicomTag tag24_132 = new DicomTag((short)0x0018, (short)0x0084);   // Imaging Frequency
	public static final DicomTag tag24_133 = new DicomTag((short)0x0018, (short)0x0085);   // Imaged Nucleus
	public static final DicomTag tag24_134 = new DicomTag((short)0x0018, (short)0x0086);   // Echo Number
	public static final DicomTag tag24_135 = new DicomTag((short)0x0018, (short)0x0087);   // Magnetic Field Strength
	public static final DicomTag tag24_136 = new DicomTag((short)0x0018, (short)0x0088);   // Spacing Between Slices
	public static final DicomTag tag24_137 = new DicomTag((short)0x0018, (short)0x0089);   // Number of Phase Encoding Steps
	public static final DicomTag tag24_144 = new DicomTag((short)0x0018, (short)0x0090);   // Data Collection Diameter
	public static final DicomTag tag24_145 = new DicomTag((short)0x0018, (short)0x0091);   // ECHO Train Length
	public static final DicomTag tag24_147 = new DicomTag((short)0x0018, (short)0x0093);   // Percent Sampling (RG)
	public static final DicomTag tag24_148 = new DicomTag((short)0x0018, (short)0x0094);   // PERCENTAGE PHASE FIELD OF VIEW (RG)
	public static final DicomTag tag24_149 = new DicomTag((short)0x0018, (short)0x0095);   // Pixel Bandwidth
	public static final DicomTag tag24_4096 = new DicomTag((short)0x0018, (short)0x1000);  // Device Serial Number
	public static final DicomTag tag24_4098 = new DicomTag((short)0x0018, (short)0x1002);  // Device UID
	public static final DicomTag tag24_4099 = new DicomTag((short)0x0018, (short)0x1003);  // Device ID
	public static final DicomTag tag24_4100 = new DicomTag((short)0x0018, (short)0x1004);  // Plate ID
	public static final DicomTag tag24_4101 = new DicomTag((short)0x0018, (short)0x1005);  // Generator ID
	public static final DicomTag tag24_4102 = new DicomTag((short)0x0018, (short)0x1006);  // Grid ID
	public static final DicomTag tag24_4103 = new DicomTag((short)0x0018, (short)0x1007);  // Cassette ID
	public static final DicomTag tag24_4104 = new DicomTag((short)0x0018, (short)0x1008);  // Gantry ID
	public static final DicomTag tag24_4112 = new DicomTag((short)0x0018, (short)0x1010);  // Secondary Capture Device ID
	public static final DicomTag tag24_4113 = new DicomTag((short)0x0018, (short)0x1011);  // Hardcopy Creation Device ID
	public static final DicomTag tag24_4114 = new DicomTag((short)0x0018, (short)0x1012);  // Date of Secondary Capture
	public static final DicomTag tag24_4116 = new DicomTag((short)0x0018, (short)0x1014);
	public static final DicomTag tag24_4118 = new DicomTag((short)0x0018, (short)0x1016);  // Secondary Capture Device Manufacturer
	public static final DicomTag tag24_4119 = new DicomTag((short)0x0018, (short)0x1017);  // Hardcopy Device Manufacturer
	public static final DicomTag tag24_4120 = new DicomTag((short)0x0018, (short)0x1018);  // Secondary Capture Device Manufacturers Model Name
	public static final DicomTag tag24_4121 = new DicomTag((short)0x0018, (short)0x1019);  // Secondary Capture Device Software Versions
	public static final DicomTag tag24_4122 = new DicomTag((short)0x0018, (short)0x101a);  // Hardcopy Device Software Version
	public static final DicomTag tag24_4123 = new DicomTag((short)0x0018, (short)0x101b);  // Hardcopy Device Manufacturers Model Name
	public static final DicomTag tag24_4128 = new DicomTag((short)0x0018, (short)0x1020);  // Software Versions
	public static final DicomTag tag24_4130 = new DicomTag((short)0x0018, (short)0x1022);  // Video Image Format Acquired
	public static final DicomTag tag24_4131 = new DicomTag((short)0x0018, (short)0x1023);  // Digital Image Format Acquired
	public static final DicomTag tag24_4144 = new DicomTag((short)0x0018, (short)0x1030);  // Protocol Name
	public static final DicomTag tag24_4160 = new DicomTag((short)0x0018, (short)0x1040);  // Contrast/bolus Route
	public static final DicomTag tag24_4161 = new DicomTag((short)0x0018, (short)0x1041);  // Contrast/Bolus Volume
	public static final DicomTag tag24_4162 = new DicomTag((short)0x0018, (short)0x1042);  // Contrast/Bolus Start Time
	public static final DicomTag tag24_4163 = new DicomTag((short)0x0018, (short)0x1043);  // Contrast/Bolus Stop Time
	public static final DicomTag tag24_4164 = new DicomTag((short)0x0018, (short)0x1044);  // Contrast/Bolus Total Dose
	public static final DicomTag tag24_4165 = new DicomTag((short)0x0018, (short)0x1045);  // Syringe Counts
	public static final DicomTag tag24_4166 = new DicomTag((short)0x0018, (short)0x1046);  // Contrast Flow Rate

}
