/*
 * Turns fixed text tables of dictionary entries into per-group descriptor arrays, which are built
 * lazily and cached. A caller asks lookup for a manufacturer and a group. Lookup picks that
 * manufacturer's table and scans it for lines whose first four hex digits equal the group. It
 * parses each such line into a DicomTagDescriptor holding the tag, VR, VM range and name, then
 * stores the result under a key made of the manufacturer and the group. Later calls for the same
 * pair return that same cached object. The cache is a plain static HashMap shared by all callers,
 * and lookup is static synchronized, so each read and write of it happens under the class lock.
 */
package com.velsavia.dicom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dictionary entries of one group of DICOM elements, for one manufacturer: the Value
 * Representation, Value Multiplicity and name of each element of the group.
 * <p>
 * The standard (DICOM) entries are those of the data dictionary of the DICOM standard (PS3.6)
 * for the elements that this software reads and writes; elements not listed are read with the
 * VR given in the stream, or as UN.
 * </p>
 *
 */
class DicomElementGroup
{
	/**
	 * The group number.
	 */
	private final short group;

	/**
	 * The dictionary entries of this group.
	 */
	final DicomTagDescriptor[] elements;

	/**
	 * The groups made so far, by manufacturer and group number.
	 */
	private static final Map<String, DicomElementGroup> cache = new HashMap<>();

	/**
	 * Standard entries: tag (group and element in hex), VR, VM ("n", "n-m" or "n-n"), name.
	 */
	private static final String[] DICOM_ENTRIES = {
		// command group
		"00000000 UL 1 Command Group Length",
		"00000002 UI 1 Affected SOP Class UID",
		"00000003 UI 1 Requested SOP Class UID",
		"00000100 US 1 Command Field",
		"00000110 US 1 Message ID",
		"00000120 US 1 Message ID Being Responded To",
		"00000600 AE 1 Move Destination",
		"00000700 US 1 Priority",
		"00000800 US 1 Command Data Set Type",
		"00000900 US 1 Status",
		"00000901 AT 1-n Offending Element",
		"00000902 LO 1 Error Comment",
		"00000903 US 1 Error ID",
		"00001000 UI 1 Affected SOP Instance UID",
		"00001001 UI 1 Requested SOP Instance UID",
		"00001002 US 1 Event Type ID",
		"00001005 AT 1-n Attribute Identifier List",
		"00001008 US 1 Action Type ID",
		"00001020 US 1 Number of Remaining Sub-operations",
		"00001021 US 1 Number of Completed Sub-operations",
		"00001022 US 1 Number of Failed Sub-operations",
		"00001023 US 1 Number of Warning Sub-operations",
		"00001030 AE 1 Move Originator Application Entity Title",
		"00001031 US 1 Move Originator Message ID",
		// file meta information
		"00020000 UL 1 File Meta Information Group Length",
		"00020001 OB 1 File Meta Information Version",
		"00020002 UI 1 Media Storage SOP Class UID",
		"00020003 UI 1 Media Storage SOP Instance UID",
		"00020010 UI 1 Transfer Syntax UID",
		"00020012 UI 1 Implementation Class UID",
		"00020013 SH 1 Implementation Version Name",
		"00020016 AE 1 Source Application Entity Title",
		"00020100 UI 1 Private Information Creator UID",
		"00020102 OB 1 Private Information",
		// directory
		"00041130 CS 1 File-set ID",
		"00041200 UL 1 Offset of the First Directory Record of the Root Directory Entity",
		"00041202 UL 1 Offset of the Last Directory Record of the Root Directory Entity",
		"00041212 US 1 File-set Consistency Flag",
		"00041220 SQ 1 Directory Record Sequence",
		"00041400 UL 1 Offset of the Next Directory Record",
		"00041410 US 1 Record In-use Flag",
		"00041420 UL 1 Offset of Referenced Lower-Level Directory Entity",
		"00041430 CS 1 Directory Record Type",
		"00041500 CS 1-8 Referenced File ID",
		"00041510 UI 1 Referenced SOP Class UID in File",
		"00041511 UI 1 Referenced SOP Instance UID in File",
		"00041512 UI 1 Referenced Transfer Syntax UID in File",
		// identifying
		"00080005 CS 1-n Specific Character Set",
		"00080008 CS 2-n Image Type",
		"00080012 DA 1 Instance Creation Date",
		"00080013 TM 1 Instance Creation Time",
		"00080014 UI 1 Instance Creator UID",
		"00080016 UI 1 SOP Class UID",
		"00080018 UI 1 SOP Instance UID",
		"00080020 DA 1 Study Date",
		"00080021 DA 1 Series Date",
		"00080022 DA 1 Acquisition Date",
		"00080023 DA 1 Content Date",
		"0008002A DT 1 Acquisition DateTime",
		"00080030 TM 1 Study Time",
		"00080031 TM 1 Series Time",
		"00080032 TM 1 Acquisition Time",
		"00080033 TM 1 Content Time",
		"00080050 SH 1 Accession Number",
		"00080052 CS 1 Query/Retrieve Level",
		"00080054 AE 1-n Retrieve AE Title",
		"00080056 CS 1 Instance Availability",
		"00080060 CS 1 Modality",
		"00080061 CS 1-n Modalities in Study",
		"00080062 UI 1-n SOP Classes in Study",
		"00080064 CS 1 Conversion Type",
		"00080070 LO 1 Manufacturer",
		"00080080 LO 1 Institution Name",
		"00080081 ST 1 Institution Address",
		"00080090 PN 1 Referring Physician's Name",
		"00080092 ST 1 Referring Physician's Address",
		"00080094 SH 1-n Referring Physician's Telephone Numbers",
		"00080100 SH 1 Code Value",
		"00080102 SH 1 Coding Scheme Designator",
		"00080104 LO 1 Code Meaning",
		"00081010 SH 1 Station Name",
		"00081030 LO 1 Study Description",
		"0008103E LO 1 Series Description",
		"00081040 LO 1 Institutional Department Name",
		"00081048 PN 1-n Physician(s) of Record",
		"00081050 PN 1-n Performing Physician's Name",
		"00081060 PN 1-n Name of Physician(s) Reading Study",
		"00081070 PN 1-n Operators' Name",
		"00081080 LO 1-n Admitting Diagnoses Description",
		"00081090 LO 1 Manufacturer's Model Name",
		"00081110 SQ 1 Referenced Study Sequence",
		"00081115 SQ 1 Referenced Series Sequence",
		"00081140 SQ 1 Referenced Image Sequence",
		"00081150 UI 1 Referenced SOP Class UID",
		"00081155 UI 1 Referenced SOP Instance UID",
		"00082111 ST 1 Derivation Description",
		"00082218 SQ 1 Anatomic Region Sequence",
		"00089007 CS 4 Frame Type",
		"00089123 UI 1 Creator-Version UID",
		"00089205 CS 1 Pixel Presentation",
		"00089206 CS 1 Volumetric Properties",
		"00089207 CS 1 Volume Based Calculation Technique",
		"00089208 CS 1 Complex Image Component",
		"00089209 CS 1 Acquisition Contrast",
		// patient
		"00100010 PN 1 Patient's Name",
		"00100020 LO 1 Patient ID",
		"00100021 LO 1 Issuer of Patient ID",
		"00100030 DA 1 Patient's Birth Date",
		"00100032 TM 1 Patient's Birth Time",
		"00100040 CS 1 Patient's Sex",
		"00101000 LO 1-n Other Patient IDs",
		"00101001 PN 1-n Other Patient Names",
		"00101005 PN 1 Patient's Birth Name",
		"00101010 AS 1 Patient's Age",
		"00101020 DS 1 Patient's Size",
		"00101030 DS 1 Patient's Weight",
		"00101040 LO 1 Patient's Address",
		"00101050 LO 1-n Insurance Plan Identification",
		"00101060 PN 1 Patient's Mother's Birth Name",
		"00101080 LO 1 Military Rank",
		"00101081 LO 1 Branch of Service",
		"00101090 LO 1 Medical Record Locator",
		"00102000 LO 1-n Medical Alerts",
		"00102110 LO 1-n Allergies",
		"00102150 LO 1 Country of Residence",
		"00102152 LO 1 Region of Residence",
		"00102154 SH 1-n Patient's Telephone Numbers",
		"00102160 SH 1 Ethnic Group",
		"00102180 SH 1 Occupation",
		"001021A0 CS 1 Smoking Status",
		"001021B0 LT 1 Additional Patient History",
		"001021C0 US 1 Pregnancy Status",
		"001021D0 DA 1 Last Menstrual Date",
		"001021F0 LO 1 Patient's Religious Preference",
		"00102201 LO 1 Patient Species Description",
		"00102297 PN 1 Responsible Person",
		"00102299 LO 1 Responsible Organization",
		"00104000 LT 1 Patient Comments",
		// clinical trial
		"00120010 LO 1 Clinical Trial Sponsor Name",
		"00120020 LO 1 Clinical Trial Protocol ID",
		"00120021 LO 1 Clinical Trial Protocol Name",
		"00120030 LO 1 Clinical Trial Site ID",
		"00120031 LO 1 Clinical Trial Site Name",
		"00120040 LO 1 Clinical Trial Subject ID",
		"00120042 LO 1 Clinical Trial Subject Reading ID",
		"00120050 LO 1 Clinical Trial Time Point ID",
		"00120051 ST 1 Clinical Trial Time Point Description",
		"00120060 LO 1 Clinical Trial Coordinating Center Name",
		"00120062 CS 1 Patient Identity Removed",
		"00120063 LO 1-n De-identification Method",
		"00120071 LO 1 Clinical Trial Series ID",
		"00120072 LO 1 Clinical Trial Series Description",
		// acquisition
		"00180010 LO 1 Contrast/Bolus Agent",
		"00180015 CS 1 Body Part Examined",
		"00180020 CS 1-n Scanning Sequence",
		"00180021 CS 1-n Sequence Variant",
		"00180022 CS 1-n Scan Options",
		"00180023 CS 1 MR Acquisition Type",
		"00180024 SH 1 Sequence Name",
		"00180025 CS 1 Angio Flag",
		"00180050 DS 1 Slice Thickness",
		"00180060 DS 1 KVP",
		"00180080 DS 1 Repetition Time",
		"00180081 DS 1 Echo Time",
		"00180082 DS 1 Inversion Time",
		"00180083 DS 1 Number of Averages",
		"00180084 DS 1 Imaging Frequency",
		"00180085 SH 1 Imaged Nucleus",
		"00180086 IS 1-n Echo Number(s)",
		"00180087 DS 1 Magnetic Field Strength",
		"00180088 DS 1 Spacing Between Slices",
		"00180089 IS 1 Number of Phase Encoding Steps",
		"00180091 IS 1 Echo Train Length",
		"00180093 DS 1 Percent Sampling",
		"00180094 DS 1 Percent Phase Field of View",
		"00180095 DS 1 Pixel Bandwidth",
		"00181000 LO 1 Device Serial Number",
		"00181020 LO 1-n Software Versions",
		"00181030 LO 1 Protocol Name",
		"00181060 DS 1 Trigger Time",
		"00181063 DS 1 Frame Time",
		"00181088 IS 1 Heart Rate",
		"00181250 SH 1 Receive Coil Name",
		"00181251 SH 1 Transmit Coil Name",
		"00181310 US 4 Acquisition Matrix",
		"00181312 CS 1 In-plane Phase Encoding Direction",
		"00181314 DS 1 Flip Angle",
		"00181316 DS 1 SAR",
		"00185100 CS 1 Patient Position",
		"00189004 CS 1 Content Qualification",
		"00189005 SH 1 Pulse Sequence Name",
		"00189073 FD 1 Acquisition Duration",
		"00189074 DT 1 Frame Acquisition DateTime",
		"00189075 CS 1 Diffusion Directionality",
		"00189076 SQ 1 Diffusion Gradient Direction Sequence",
		"00189082 FD 1 Effective Echo Time",
		"00189087 FD 1 Diffusion b-value",
		"00189089 FD 3 Diffusion Gradient Orientation",
		"00189112 SQ 1 MR Timing and Related Parameters Sequence",
		"00189114 SQ 1 MR Echo Sequence",
		"00189117 SQ 1 MR Diffusion Sequence",
		"00189118 SQ 1 Cardiac Synchronization Sequence",
		"00189174 CS 1 Applicable Safety Standard Agency",
		"00189175 LO 1 Applicable Safety Standard Description",
		"00189226 SQ 1 MR Image Frame Type Sequence",
		"00189601 SQ 1 Diffusion b-matrix Sequence",
		"00189602 FD 1 Diffusion b-value XX",
		"00189603 FD 1 Diffusion b-value XY",
		"00189604 FD 1 Diffusion b-value XZ",
		"00189605 FD 1 Diffusion b-value YY",
		"00189606 FD 1 Diffusion b-value YZ",
		"00189607 FD 1 Diffusion b-value ZZ",
		// relationship
		"0020000D UI 1 Study Instance UID",
		"0020000E UI 1 Series Instance UID",
		"00200010 SH 1 Study ID",
		"00200011 IS 1 Series Number",
		"00200012 IS 1 Acquisition Number",
		"00200013 IS 1 Instance Number",
		"00200020 CS 2 Patient Orientation",
		"00200030 DS 3 Image Position",
		"00200032 DS 3 Image Position (Patient)",
		"00200035 DS 6 Image Orientation",
		"00200037 DS 6 Image Orientation (Patient)",
		"00200052 UI 1 Frame of Reference UID",
		"00200060 CS 1 Laterality",
		"00200100 IS 1 Temporal Position Identifier",
		"00200105 IS 1 Number of Temporal Positions",
		"00200110 DS 1 Temporal Resolution",
		"00201002 IS 1 Images in Acquisition",
		"00201040 LO 1 Position Reference Indicator",
		"00201041 DS 1 Slice Location",
		"00201206 IS 1 Number of Study Related Series",
		"00201208 IS 1 Number of Study Related Instances",
		"00201209 IS 1 Number of Series Related Instances",
		"00204000 LT 1 Image Comments",
		"00209056 SH 1 Stack ID",
		"00209057 UL 1 In-Stack Position Number",
		"00209071 SQ 1 Frame Anatomy Sequence",
		"00209072 CS 1 Frame Laterality",
		"00209111 SQ 1 Frame Content Sequence",
		"00209113 SQ 1 Plane Position Sequence",
		"00209116 SQ 1 Plane Orientation Sequence",
		"00209128 UL 1 Temporal Position Index",
		"00209153 FD 1 Nominal Cardiac Trigger Delay Time",
		"00209157 UL 1-n Dimension Index Values",
		"00209453 LO 1 Frame Label",
		// image presentation
		"00280002 US 1 Samples per Pixel",
		"00280004 CS 1 Photometric Interpretation",
		"00280006 US 1 Planar Configuration",
		"00280008 IS 1 Number of Frames",
		"00280010 US 1 Rows",
		"00280011 US 1 Columns",
		"00280030 DS 2 Pixel Spacing",
		"00280034 IS 2 Pixel Aspect Ratio",
		"00280100 US 1 Bits Allocated",
		"00280101 US 1 Bits Stored",
		"00280102 US 1 High Bit",
		"00280103 US 1 Pixel Representation",
		"00280106 US 1 Smallest Image Pixel Value",
		"00280107 US 1 Largest Image Pixel Value",
		"00281050 DS 1-n Window Center",
		"00281051 DS 1-n Window Width",
		"00281052 DS 1 Rescale Intercept",
		"00281053 DS 1 Rescale Slope",
		"00281054 LO 1 Rescale Type",
		"00281055 LO 1-n Window Center & Width Explanation",
		"00289110 SQ 1 Pixel Measures Sequence",
		"00289132 SQ 1 Frame VOI LUT Sequence",
		"00289145 SQ 1 Pixel Value Transformation Sequence",
		// study, procedure and results
		"0032000A CS 1 Study Status ID",
		"00321032 PN 1 Requesting Physician",
		"00321060 LO 1 Requested Procedure Description",
		"00324000 LT 1 Study Comments",
		"00400006 PN 1 Scheduled Performing Physician's Name",
		"00400244 DA 1 Performed Procedure Step Start Date",
		"00400245 TM 1 Performed Procedure Step Start Time",
		"00400253 SH 1 Performed Procedure Step ID",
		"00400254 LO 1 Performed Procedure Step Description",
		"00400275 SQ 1 Request Attributes Sequence",
		"00400555 SQ 1 Acquisition Context Sequence",
		"00401001 SH 1 Requested Procedure ID",
		"00401010 PN 1-n Names of Intended Recipients of Results",
		"00401103 LO 1-n Person's Telephone Numbers",
		"00402008 PN 1 Order Entered By",
		"00404037 PN 1 Human Performer's Name",
		"0040A075 PN 1 Verifying Observer Name",
		"0040A123 PN 1 Person Name",
		"00540081 US 1 Number of Slices",
		"00700084 PN 1 Content Creator's Name",
		"0072006A PN 1-n Selector PN Value",
		"21000140 AE 1 Destination AE",
		"300600A6 PN 1 ROI Interpreter",
		"300E0008 PN 1 Reviewer Name",
		"40080102 PN 1 Interpretation Recorder",
		"4008010A PN 1 Interpretation Transcriber",
		"4008010C PN 1 Interpretation Author",
		"40080114 PN 1 Physician Approving Interpretation",
		"40080119 PN 1 Distribution Name",
		// functional groups, pixel data and delimiters
		"52009229 SQ 1 Shared Functional Groups Sequence",
		"52009230 SQ 1 Per-frame Functional Groups Sequence",
		"7FE00010 OW 1 Pixel Data",
		"FFFEE000 ^^ 1 Item",
		"FFFEE00D ^^ 1 Item Delimitation Item",
		"FFFEE0DD ^^ 1 Sequence Delimitation Item",
	};

	/**
	 * Private entries of this software's own group.
	 */
	private static final String[] VELSAVIA_ENTRIES = {
		"0CAF0010 LO 1 Private Creator",
		"0CAF1061 SQ 1 Anonymisation Information Sequence",
		"0CAF1063 CS 1 Anonymisation Status",
		"0CAF1065 DA 1 Anonymisation Date",
		"0CAF1067 TM 1 Anonymisation Time",
		"0CAF1077 LT 1 Anonymised Elements",
	};

	/**
	 * Private entries of Philips.
	 */
	private static final String[] PHILIPS_ENTRIES = {
		"2005140F SQ 1 Philips Per-frame Private Sequence",
	};

	/**
	 * Only lookup calls this private constructor, so each instance in the shown code comes from
	 * parsing a table and is stored in the cache.
	 */
	private DicomElementGroup(final short group, final DicomTagDescriptor[] elements)
	{
		// The group is kept as the raw signed short; getGroup masks it back into the range 0 to
		// 0xFFFF.
		this.group = group;
		// Every caller of lookup for the same key sees this same array, because the cached object
		// itself is returned each time.
		this.elements = elements;
	}

	/**
	 * Gets the dictionary entries of a group for a manufacturer.
	 *
	 * @param manufacturer the manufacturer whose dictionary is wanted.
	 * @param group        the group number.
	 * @return the group's entries (none if the group has no known entries).
	 * @throws UnknownManufacturerException if the manufacturer's groups are not known.
	 */
	static synchronized DicomElementGroup lookup(final Manufacturer manufacturer, final short group)
			throws UnknownManufacturerException
	{
		// The table is chosen before the cache is touched, so an unknown manufacturer throws even
		// when nothing is cached, and a null manufacturer makes the switch itself throw
		// NullPointerException.
		final String[] entries;
		switch (manufacturer)
		{
			case DICOM:
				entries = DICOM_ENTRIES;
				break;
			case VELSAVIA:
				entries = VELSAVIA_ENTRIES;
				break;
			case PHILIPS:
				entries = PHILIPS_ENTRIES;
				break;
			// These manufacturers have no entries, so every group parses to an empty descriptor
			// array, and that empty array is still cached under its key.
			case GEMS:
			case SIEMENS:
				entries = new String[0];
				break;
			// Any Manufacturer constant not named in the cases above ends here.
			default:
				throw new UnknownManufacturerException("dictionary for manufacturer " + manufacturer + " is not known");
		}
		// Masking makes the key use the unsigned group. Group 0xFFFE arrives as the short -2, and
		// group & 0xffff gives 65534, so the key is "DICOM:65534".
		final String key = manufacturer.name() + ":" + (group & 0xffff);
		// A cache miss, including the first call for a pair, falls through to a full scan of the
		// chosen table.
		DicomElementGroup result = cache.get(key);
		if (result == null)
		{
			final List<DicomTagDescriptor> descriptors = new ArrayList<>();
			// Every line of the table is scanned, because lines are not indexed by group. A group
			// with no lines yields an empty result rather than null.
			for (String entry : entries)
			{
				// Each entry starts with eight hex digits, and the first four are the group. For
				// "00280010 US 1 Rows", g is 0x0028, which is 40.
				final int g = Integer.parseInt(entry.substring(0, 4), 16);
				// The masked group is used here so that high groups such as 0x7FE0 and 0xFFFE
				// match their positive parsed values. For "FFFEE000", g is 65534, the same as -2 &
				// 0xffff.
				if (g != (group & 0xffff))
					continue;
				// Digits five to eight are the element number; for the Rows entry, e is 0x0010,
				// which is 16.
				final int e = Integer.parseInt(entry.substring(4, 8), 16);
				// Skipping the space at index 8 leaves "US 1 Rows". The split limit of 3 separates
				// only the VR and the VM, so a name with spaces, such as "Samples per Pixel",
				// stays whole in parts[2].
				final String[] parts = entry.substring(9).split(" ", 3);
				// A code that matches no VR ends in an InternalError from vrOf; the entry is not
				// skipped.
				final VR vr = DicomElementGroup.vrOf(parts[0]);
				final int vmMin;
				final int vmMax;
				// A VM without a dash is one fixed count, so "4" gives both a minimum and a
				// maximum of 4.
				final int dash = parts[1].indexOf('-');
				if (dash < 0)
					vmMin = vmMax = Integer.parseInt(parts[1]);
				else
				{
					// For a range, the lower bound is the text before the dash; "2-n" for Image
					// Type gives 2.
					vmMin = Integer.parseInt(parts[1].substring(0, dash));
					final String max = parts[1].substring(dash + 1);
					// An upper bound of n means unbounded and is stored as Integer.MAX_VALUE. A
					// number such as the 8 in "1-8" is parsed as it stands.
					vmMax = max.equals("n") ? Integer.MAX_VALUE : Integer.parseInt(max);
				}
				// The casts narrow g and e back to shorts with the same 16 bits, so 0xE000 becomes
				// a negative short. The descriptor gets its name text exactly as written in the
				// table.
				descriptors.add(new DicomTagDescriptor(DicomTag.of((short)g, (short)e), vr, vmMin, vmMax, parts[2]));
			}
			// The descriptors keep the order of their lines in the table.
			result = new DicomElementGroup(group, descriptors.toArray(new DicomTagDescriptor[0]));
			// Empty results are cached too, so repeated lookups of a group with no entries do not
			// rescan the table.
			cache.put(key, result);
		}
		// All callers share this cached instance and its elements array, so the array must not be
		// changed by them.
		return result;
	}

	/**
	 * Gets the VR for its two-character code.
	 */
	private static VR vrOf(final String code)
	{
		// Each VR is tried against both its string form and its enum name, and the first match
		// wins. Only a code that matches neither is passed on to VR.fromString.
		for (VR vr : VR.values())
			if (vr.toString().equals(code) || vr.name().equals(code))
				return vr;
		try
		{
			// VR.fromString is the last resort, used only for codes that no constant matched
			// directly in the loop above.
			return VR.fromString(code);
		}
		catch (FileMetaException e)
		{
			// The tables are fixed inside this class, so a code that cannot be resolved is raised
			// as an Error. Callers of lookup therefore need not declare or catch it, unlike the
			// checked FileMetaException.
			throw new InternalError("unknown VR " + code + " in the DICOM dictionary");
		}
	}

	/**
	 * Gets the group number.
	 *
	 * @return the group number, from 0 to 0xFFFF.
	 */
	int getGroup()
	{
		// Masking undoes sign extension, so a group stored as the short -2 is returned as 0xFFFE,
		// which is 65534.
		return this.group & 0xffff;
	}
} // class DicomElementGroup
