package com.velsavia.dicom;

import com.velsavia.platform.ExitStatus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A UID (Unique IDentifier).
 * <p>
 * A set of static Uids gives the known standard and private UIDs.
 */
public class Uid implements Comparable
{
	/**
	 * The description to use by default.
	 */
	private final static String defaultDescription = "a UID";

	/**
	 * A date and time formatter for generated UIDs.
	 */
	private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/**
	 * A TreeSet registry of all standard UIDs, indexed on value.
	 */
	private final static TreeSet<Uid> registry = new TreeSet<>();

	/**
	 * GE Medical Systems root UID.
	 */
	private static final Uid gemsRoot = new Uid(
			"1.2.840.113619", "General Electric Company");

	/**
	 * Phillips Medical Systems root UID.
	 */
	private static final Uid philipsRoot = new Uid(
			"1.3.46.670589", "Philips Medical Systems");

	/**
	 * Siemens root UID.
	 */
	private static final Uid siemensRoot = new Uid(
			"1.3.12.2.1107", "Siemens Medical");

	/**
	 * Bruker Biosciences Corp root UID.
	 */
	private static final Uid brukerRoot = new Uid(
			"2.16.756.5.5.100", "Bruker Biosciences Corp");

	/**
	 * Root UID of this software's own organisation.
	 */
	public static final Uid localRoot = new Uid(
			"1.2.826.4308531", "Example Software Company");

	/**
	 * The DICOM root UID.
	 */
	public static final Uid dicomRoot = new Uid(
			"1.2.840.10008", "DICOM");
	/**
	 * Implicit VR little endian transfer syntax.
	 */
	public static final Uid implicitVrLittleEndian = new Uid(
			Uid.dicomRoot.value + ".1.2", "Implicit VR Little Endian Transfer Syntax");
	/**
	 * Explicit VR little endian transfer syntax.
	 */
	public static final Uid explicitVrLittleEndian = new Uid(
			Uid.implicitVrLittleEndian.value + ".1", "Explicit VR Little Endian Transfer Syntax");
	/**
	 * Explicit VR big endian transfer syntax.
	 */
	public static final Uid explicitVrBigEndian = new Uid(
			Uid.implicitVrLittleEndian.value + ".2", "Explicit VR Big Endian Transfer Syntax");

	/**
	 * The root of all native (JPEG) compressed transfer syntax UIDs.
	 */
	private static final Uid compressedTransferSyntaxRoot = new Uid(
			Uid.implicitVrLittleEndian.value + ".4", "Compressed Transfer Syntax");

	/**
	 * DICOM Verification SOP Class.
	 */
	public static final Uid verificationSopClass = new Uid(
			Uid.dicomRoot.value + ".1.1", "DICOM Verification SOP Class");
	/**
	 * Explicit VR (deflated) little endian transfer syntax.
	 * <p>
	 * Conforms to Explicit VR Little Endian Transfer Syntax , except that the data set is deflated.
	 */
	public static final Uid deflatedExplicitVrLittleEndian = new Uid(
			Uid.implicitVrLittleEndian + ".1.99", "Deflated Explicit VR Little Endian Transfer Syntax");
	/**
	 * LDAP UID.
	 */
	private static final Uid ldapRoot = new Uid(
			Uid.dicomRoot.value + ".15.0", "LDAP OID");
	/**
	 * JPEG Baseline (process 1).
	 */
	public static final Uid jpegBaseline = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".50", "JPEG Baseline Process 1");
	/**
	 * JPEG Extended (Process 2 and 4).
	 */
	public static final Uid jpegExtended2And4 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".51", "JPEG Extended Processes 2 and 4");
	/**
	 * JPEG Extended (Process 3 and 5) (RETIRED).
	 */
	public static final Uid jpegExtended3And5 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".52", "JPEG Extended Processes 3 and 5 (RETIRED)");
	/**
	 * JPEG Spectral Selection, Non-Hierarchical (Processes 6 and 8). (RETIRED)
	 */
	public static final Uid jpegSpectral6And8 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".53", "JPEG Spectral Processes 6 and 8 (RETIRED)");
	/**
	 * JPEG Spectral Selection, Non-Hierarchical (Processes 7 and 9). (RETIRED)
	 */
	public static final Uid jpegSpectral7And9 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".54", "JPEG Spectral Processes 7 and 9 (RETIRED)");
	/**
	 * JPEG Full Progression, Non-Hierarchical (Processes 10 and 12). (RETIRED)
	 */
	public static final Uid jpegFullProgress10And12 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".55", "JPEG Full Progress Processes 10 and 12 (RETIRED)");
	/**
	 * JPEG Full Progression, Non-Hierarchical (Processes 11 and 13). (RETIRED)
	 */
	public static final Uid jpegFullProgress11And13 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".56", "JPEG Full Progress Processes 11 and 13 (RETIRED)");
	/**
	 * JPEG Lossless, Non-Hierarchical (Process 14).
	 */
	public static final Uid jpegLossless14 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".57", "JPEG Lossless Processes 14");
	/**
	 * JPEG Lossless, Non-Hierarchical (Process 15). (RETIRED)
	 */
	public static final Uid jpegLossless15 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".58", "JPEG Lossless Processes 15 (RETIRED)");
	/**
	 * JPEG Extended, Hierarchical (Process 16 and 18). (RETIRED)
	 */
	public static final Uid jpegExtended16And18 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".59", "JPEG Extended PROC 16 and 18 (RETIRED)");
	/**
	 * JPEG Extended, Hierarchical (Process 17 and 19). (RETIRED)
	 */
	public static final Uid jpegExtended17And19 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".60", "JPEG Extended Processes 17 and 19 (RETIRED)");
	/**
	 * JPEG Spectral Selection, Hierarchical (Processes 20 and 22). (RETIRED)
	 */
	public static final Uid jpegSpectral20And22 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".61", "JPEG Spectral Processes 20 and 22 (RETIRED)");
	/**
	 * JPEG Spectral Selection, Hierarchical (Processes 21 and 23). (RETIRED)
	 */
	public static final Uid jpegSpectral21And23 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".62", "JPEG Spectral Processes 21 and 23 (RETIRED)");
	/**
	 * JPEG Full Progression, Hierarchical (Processes 24 and 26). (RETIRED)
	 */
	public static final Uid jpegFullProgress24And26 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".63", "JPEG Full Progress Processes 24 and 26 (RETIRED)");
	/**
	 * JPEG Full Progression, Hierarchical (Processes 25 and 27). (RETIRED)
	 */
	public static final Uid jpegFullProgress25And27 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".64", "JPEG Full Progress Processes 25 and 27 (RETIRED)");
	/**
	 * JPEG Lossless, Hierarchical (Process 28). (RETIRED)
	 */
	public static final Uid jpegLossless28 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".65", "JPEG Lossless Process 28 (RETIRED)");
	/**
	 * JPEG Lossless, Hierarchical (Process 29). (RETIRED)
	 */
	public static final Uid jpegLossless29 = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".66", "JPEG Lossless Process 29 (RETIRED)");
	/**
	 * JPEG Lossless, Non-Hierarchical, First-Order Prediction (Process 14 [Selection Value 1]).
	 */
	public static final Uid jpegLosslessFirstOrder = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".70", "JPEG Lossless Process First Order Predict");
	/**
	 * JPEG-LS Lossless Image Compression.
	 */
	public static final Uid jpegLsLossless = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".80", "JPEG-LS Lossless");
	/**
	 * JPEG-LS Lossy (Near-Lossless) Image Compression.
	 */
	public static final Uid jpegLsNearLossless = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".81", "JPEG-LS Near-Lossless");
	/**
	 * JPEG 2000 Image Compression (Lossless Only).
	 */
	public static final Uid jpeg2000Lossless = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".90", "JPEG 2000 Lossless");
	/**
	 * JPEG 2000 Part 2 Multi-Component Image Compression (Lossless Only).
	 */
	public static final Uid jpeg2000Part2MultiComponentLossless = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".91", "JPEG 2000 Part 2 Multi-Component (Lossless Only)");
	/**
	 * JPEG 2000 Part 2 Multi-Component Image Compression.
	 */
	public static final Uid jpeg2000Part2MultiComponent = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".92", "JPEG 2000 Part 2 Multi-Component");
	/**
	 * JPIP Referenced.
	 */
	public static final Uid jpipReferenced = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".94", "JPIP Referenced");
	/**
	 * JPIP Referenced Deflate.
	 */
	public static final Uid jpipReferencedDeflate = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".95", "JPIP Referenced Deflate");
	/**
	 * MPEG2 Main Profile @ Main Level.
	 */
	public static final Uid mpeg2MainProfile = new Uid(
			Uid.compressedTransferSyntaxRoot.value + ".100", "MPEG2 Main Profile @ Main Level");
	/**
	 * RLE Lossless.
	 */
	public static final Uid rleLossless = new Uid(
			Uid.implicitVrLittleEndian.value + ".5", "Run Length Encoded Lossless");
	/**
	 * RFC 2557 MIME Encapsulation.
	 */
	public static final Uid rfc2557MimeEncapsulation = new Uid(
			Uid.implicitVrLittleEndian.value + ".6.1", "RFC 2557 MIME Encapsulation");
	/**
	 * Media Storage root UID.
	 */
	private static final Uid storageRoot = new Uid(
			Uid.dicomRoot.value + ".5.1.4.1", "Storage");
	/**
	 * Media Storage Directory Storage SOP Class.
	 */
	public static final Uid mediaStorageDirectoryStorage = new Uid(
			Uid.dicomRoot.value + ".1.3.10", "Media Storage Directory Storage SOP Class");
	/**
	 * Talairach Brain Atlas Frame of Reference.
	 */
	public static final Uid talairachFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.1", "Talairach Brain Atlas Frame of Reference");
	/**
	 * SPM2 T1 Frame of Reference.
	 */
	public static final Uid spm2T1FrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.2", "SPM2 T1 Frame of Reference");
	/**
	 * SPM2 T2 Frame of Reference.
	 */
	public static final Uid spm2T2FrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.3", "SPM2 T2 Frame of Reference");
	/**
	 * SPM2 PD Frame of Reference.
	 */
	public static final Uid spm2PdFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.4", "SPM2 PD Frame of Reference");
	/**
	 * SPM2 EPI Frame of Reference.
	 */
	public static final Uid spm2EpiFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.5", "SPM2 EPI Frame of Reference");
	/**
	 * SPM2 FIL T1 Frame of Reference.
	 */
	public static final Uid spm2FilT1FrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.6", "SPM2 FIL T1 Frame of Reference");
	/**
	 * SPM2 PET Frame of Reference.
	 */
	public static final Uid spm2PetFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.7", "SPM2 PET Frame of Reference");
	/**
	 * SPM2 TRANSM Frame of Reference.
	 */
	public static final Uid spm2TransmFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.8", "SPM2 TRANSM Frame of Reference");
	/**
	 * SPM2 SPECT Frame of Reference.
	 */
	public static final Uid spm2SpectFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.9", "SPM2 SPECT Frame of Reference");
	/**
	 * SPM2 GRAY Frame of Reference.
	 */
	public static final Uid spm2GrayFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.10", "SPM2 GRAY Frame of Reference");
	/**
	 * SPM2 WHITE Frame of Reference.
	 */
	public static final Uid spm2WhiteFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.11", "SPM2 WHITE Frame of Reference");
	/**
	 * SPM2 CSF Frame of Reference.
	 */
	public static final Uid spm2CsfFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.12", "SPM2 CSF Frame of Reference");
	/**
	 * SPM2 BRAINMASK Frame of Reference.
	 */
	public static final Uid spm2BrainMaskFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.13", "SPM2 BRAINMASK Frame of Reference");
	/**
	 * SPM2 AVG305T1 Frame of Reference.
	 */
	public static final Uid spm2Avg305T1FrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.14", "SPM2 AVG305T1 Frame of Reference");
	/**
	 * SPM2 AVG152T1 Frame of Reference.
	 */
	public static final Uid spm2Avg152T1FrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.15", "SPM2 AVG152T1 Frame of Reference");
	/**
	 * SPM2 AVG152T2 Frame of Reference.
	 */
	public static final Uid spm2Avg152T2FrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.16", "SPM2 AVG152T2 Frame of Reference");
	/**
	 * SPM2 AVG152T2 Frame of Reference.
	 */
	public static final Uid spm2Avg152T2SecondaryFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.17", "SPM2 AVG152T2 Frame of Reference");
	/**
	 * SPM2 SINGLESUBJT1 Frame of Reference.
	 */
	public static final Uid spm2SingleSubjectT1FrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.1.18", "SPM2 SINGLESUBJT1 Frame of Reference");
	/**
	 * SPM2 ICBM 452 T1 Frame of Reference.
	 */
	public static final Uid spm2Icbm452T1FrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.2.1", "SPM2 ICBM 452 T1 Frame of Reference");
	/**
	 * SPM2 ICBM Single Subject Frame of Reference.
	 */
	public static final Uid spm2IcbmSingleSubjectFrameOfReference = new Uid(
			Uid.dicomRoot.value + ".1.4.2.2", "SPM2 ICBM Single Subject Frame of Reference");
	/**
	 * Basic Study Content Notification SOP Class (RETIRED).
	 */
	public static final Uid basicStudyContentNotification = new Uid(
			Uid.dicomRoot.value + ".1.9", "Basic Study Content Notification SOP Class (RETIRED)");
	/**
	 * Storage Commitment Push Model SOP Class.
	 */
	public static final Uid storageCommitmentPushModel = new Uid(
			Uid.dicomRoot.value + ".1.20.1", "Storage Commitment Push Model SOP Class");
	/**
	 * Storage Commitment Push Model SOP Instance.
	 */
	public static final Uid storageCommitmentPushModelInstance = new Uid(
			Uid.dicomRoot.value + ".1.20.1.1", "Storage Commitment Push Model SOP Instance");
	/**
	 * Storage Commitment Pull Model SOP Class (RETIRED).
	 */
	public static final Uid storageCommitmentPullModel = new Uid(
			Uid.dicomRoot.value + ".1.20.2", "Storage Commitment Pull Model SOP Class (RETIRED)");
	/**
	 * Storage Commitment Pull Model SOP Instance (RETIRED).
	 */
	public static final Uid storageCommitmentPullModelInstance = new Uid(
			Uid.dicomRoot.value + ".1.20.2.1", "Storage Commitment Pull Model SOP Instance (RETIRED)");
	/**
	 * Procedural Event Logging SOP Class.
	 */
	public static final Uid proceduralEventLogging = new Uid(
			Uid.dicomRoot.value + ".1.40", "Procedural Event Logging SOP Class");
	/**
	 * Procedural Event Logging SOP Instance.
	 */
	public static final Uid proceduralEventLoggingInstance = new Uid(
			Uid.dicomRoot.value + ".1.40.1", "Procedural Event Logging SOP Instance");
	/**
	 * DICOM UID Registry.
	 */
	public static final Uid uidRegistry = new Uid(
			Uid.dicomRoot.value + ".2.6.1", "DICOM UID Registry");
	/**
	 * DICOM Controlled Terminology.
	 */
	public static final Uid controlledTerminology = new Uid(
			Uid.dicomRoot.value + ".2.16.4", "DICOM Controlled Terminology");
	/**
	 * DICOM Application Context Name.
	 */
	public static final Uid applicationContextName = new Uid(
			Uid.dicomRoot.value + ".3.1.1.1", "DICOM Application Context Name");
	/**
	 * Detached Patient Mgmt SOP Class (RETIRED).
	 */
	public static final Uid detachedPatientMgmt = new Uid(
			Uid.dicomRoot.value + ".3.1.2.1.1", "Detached Patient Mgmt SOP Class (RETIRED)");
	/**
	 * Detached Patient Mgmt META SOP Class (RETIRED).
	 */
	public static final Uid detachedPatientMgmtMeta = new Uid(
			Uid.dicomRoot.value + ".3.1.2.1.4", "Detached Patient Mgmt META SOP Class (RETIRED)");
	/**
	 * Detached VISIT Mgmt SOP Class UID (RETIRED).
	 */
	public static final Uid detachedVisitMgmt = new Uid(
			Uid.dicomRoot.value + ".3.1.2.2.1", "Detached VISIT Mgmt SOP Class UID (RETIRED)");
	/**
	 * Detached Study Mgmt SOP Class (RETIRED).
	 */
	public static final Uid detachedStudyMgmt = new Uid(
			Uid.dicomRoot.value + ".3.1.2.3.1", "Detached Study Mgmt SOP Class (RETIRED)");
	/**
	 * Study Component Mgmt SOP Class (RETIRED).
	 */
	public static final Uid studyComponentMgmt = new Uid(
			Uid.dicomRoot.value + ".3.1.2.3.2", " Study Component Mgmt SOP Class (RETIRED)");
	/**
	 * Modality Performed Procedure Step SOP Class.
	 */
	public static final Uid modalityPerformedProcedureStep = new Uid(
			Uid.dicomRoot.value + ".3.1.2.3.3", "Modality Performed Procedure Step SOP Class");
	/**
	 * Modality Performed Procedure Step Retrieve SOP Class.
	 */
	public static final Uid modalityPerformedProcedureStepRetrieve = new Uid(
			Uid.dicomRoot.value + ".3.1.2.3.4", "Modality Performed Procedure Step Retrieve SOP Class");
	/**
	 * Modality Performed Procedure Step Notification SOP Class.
	 */
	public static final Uid modalityPerformedProcedureStepNotification = new Uid(
			Uid.dicomRoot.value + ".3.1.2.3.5", "Modality Performed Procedure Step Notification SOP Class");
	/**
	 * Detached Results Mgmt SOP Class (RETIRED).
	 */
	public static final Uid detachedResultsMgmt = new Uid(
			Uid.dicomRoot.value + ".3.1.2.5.1", "Detached Results Mgmt SOP Class (RETIRED)");
	/**
	 * Detached Results Meta META SOP Class (RETIRED).
	 */
	public static final Uid detachedResultsMetaMeta = new Uid(
			Uid.dicomRoot.value + ".3.1.2.5.4", "Detached Results Meta META SOP Class (RETIRED)");
	/**
	 * Detached Study Mgmt META SOP Class (RETIRED).
	 */
	public static final Uid detachedStudyMgmtMeta = new Uid(
			Uid.dicomRoot.value + ".3.1.2.5.5", "Detached Study Mgmt META SOP Class (RETIRED)");
	/**
	 * Detached Interpretation Mgmt SOP Class (RETIRED).
	 */
	public static final Uid detachedInterpretationMgmt = new Uid(
			Uid.dicomRoot.value + ".3.1.2.6.1", "Detached Interpretation Mgmt SOP Class (RETIRED)");
	/**
	 * Storage Service Class.
	 */
	public static final Uid storageService = new Uid(
			Uid.dicomRoot.value + ".4.2", "Storage Service Class");
	/**
	 * Basic Film Session SOP Class.
	 */
	public static final Uid basicFilmSession = new Uid(
			Uid.dicomRoot.value + ".5.1.1.1", "Basic Film Session SOP Class");
	/**
	 * Basic Film Box SOP Class.
	 */
	public static final Uid basicFilmBox = new Uid(
			Uid.dicomRoot.value + ".5.1.1.2", "Basic Film Box SOP Class");
	/**
	 * Basic Grayscale Image Box SOP Class.
	 */
	public static final Uid basicGrayscaleImageBox = new Uid(
			Uid.dicomRoot.value + ".5.1.1.4", "Basic Grayscale Image Box SOP Class");
	/**
	 * Basic Color Image Box SOP Class.
	 */
	public static final Uid basicColorImageBox = new Uid(
			Uid.dicomRoot.value + ".5.1.1.4.1", "Basic Color Image Box SOP Class");
	/**
	 * Referenced Image Box SOP Class (RETIRED).
	 */
	public static final Uid referencedImageBox = new Uid(
			Uid.dicomRoot.value + ".5.1.1.4.2", "Referenced Image Box SOP Class (RETIRED)");
	/**
	 * Grayscale Print Mgmt Meta SOP Class.
	 */
	public static final Uid grayscalePrintMgmtMeta = new Uid(
			Uid.dicomRoot.value + ".5.1.1.9", "Grayscale Print Mgmt Meta SOP Class");
	/**
	 * Referenced Grayscale Print Mgmt Meta SOP Class (RETIRED).
	 */
	public static final Uid referencedGrayscalePrintMgmtMeta = new Uid(
			Uid.dicomRoot.value + ".5.1.1.9.1", "Referenced Grayscale Print Mgmt Meta SOP Class (RETIRED)");
	/**
	 * Print Job SOP Class.
	 */
	public static final Uid printJob = new Uid(
			Uid.dicomRoot.value + ".5.1.1.14", "Print Job SOP Class");
	/**
	 * Basic Annotation Box SOP Class.
	 */
	public static final Uid basicAnnotationBox = new Uid(
			Uid.dicomRoot.value + ".5.1.1.15", "Basic Annotation Box SOP Class");
	/**
	 * Printer SOP Class.
	 */
	public static final Uid printer = new Uid(
			Uid.dicomRoot.value + ".5.1.1.16", "Printer SOP Class");
	/**
	 * Printer Configuration Retrieval SOP Class.
	 */
	public static final Uid printerConfigurationRetrieval = new Uid(
			Uid.dicomRoot.value + ".5.1.1.16.376", "Printer Configuration Retrieval SOP Class");
	/**
	 * Printer SOP Instance.
	 */
	public static final Uid printerInstance = new Uid(
			Uid.dicomRoot.value + ".5.1.1.17", "Printer SOP Instance");
	/**
	 * Printer Configuration Retrieval SOP Instance.
	 */
	public static final Uid printerConfigurationRetrievalInstance = new Uid(
			Uid.dicomRoot.value + ".5.1.1.17.376", "Printer Configuration Retrieval SOP Instance");
	/**
	 * Color Print Mgmt Meta SOP Class.
	 */
	public static final Uid colorPrintMgmtMeta = new Uid(
			Uid.dicomRoot.value + ".5.1.1.18", "Color Print Mgmt Meta SOP Class");
	/**
	 * Referenced Color Print Mgmt Meta SOP Class (RETIRED).
	 */
	public static final Uid referencedColorPrintMgmtMeta = new Uid(
			Uid.dicomRoot.value + ".5.1.1.18.1", "Referenced Color Print Mgmt Meta SOP Class (RETIRED)");
	/**
	 * VOI LUT SOP Class.
	 */
	public static final Uid voiLut = new Uid(
			Uid.dicomRoot.value + ".5.1.1.22", "VOI LUT SOP Class");
	/**
	 * Presentation LUT SOP Class.
	 */
	public static final Uid presentationLut = new Uid(
			Uid.dicomRoot.value + ".5.1.1.23", "Presentation LUT SOP Class");
	/**
	 * Image Overlay BOX SOP Class (RETIRED).
	 */
	public static final Uid imageOverlayBox = new Uid(
			Uid.dicomRoot.value + ".5.1.1.24", "Image Overlay BOX SOP Class (RETIRED)");
	/**
	 * Basic Print Image Overlay BOX SOP Class (RETIRED).
	 */
	public static final Uid basicPrintImageOverlayBox = new Uid(
			Uid.dicomRoot.value + ".5.1.1.25", "Basic Print Image Overlay BOX SOP Class (RETIRED)");
	/**
	 * Print Queue Mgmt SOP Class (RETIRED).
	 */
	public static final Uid printQueueMgmt = new Uid(
			Uid.dicomRoot.value + ".5.1.1.26", "Print Queue Mgmt SOP Class (RETIRED)");
	/**
	 * Stored Print Storage SOP Class (RETIRED).
	 */
	public static final Uid storedPrintStorage = new Uid(
			Uid.dicomRoot.value + ".5.1.1.27", "Stored Print Storage SOP Class (RETIRED)");
	/**
	 * Hardcopy Grayscale Image Storage SOP Class (RETIRED).
	 */
	public static final Uid hardcopyGrayscaleImageStorage = new Uid(
			Uid.dicomRoot.value + ".5.1.1.29", "Hardcopy Grayscale Image Storage SOP Class (RETIRED)");
	/**
	 * Hardcopy Color Image Storage SOP Class (RETIRED).
	 */
	public static final Uid hardcopyColorImageStorage = new Uid(
			Uid.dicomRoot.value + ".5.1.1.30", "Hardcopy Color Image Storage SOP Class (RETIRED)");
	/**
	 * Pull Print Request SOP Class (RETIRED).
	 */
	public static final Uid pullPrintRequest = new Uid(
			Uid.dicomRoot.value + ".5.1.1.31", "Pull Print Request SOP Class (RETIRED)");
	/**
	 * Pull Stored Print Mgmt Meta SOP Class (RETIRED).
	 */
	public static final Uid pullStoredPrintMgmtMeta = new Uid(
			Uid.dicomRoot.value + ".5.1.1.32", "Pull Stored Print Mgmt Meta SOP Class (RETIRED)");
	/**
	 * Media Creation Mgmt SOP Class.
	 */
	public static final Uid mediaCreationMgmt = new Uid(
			Uid.dicomRoot.value + ".5.1.1.33", "Media Creation Mgmt SOP Class");
	/**
	 * Computed Radiography Storage SOP Class.
	 */
	public static final Uid computedRadiographyStorage = new Uid(
			Uid.storageRoot.value + ".1.1", "Computed Radiography Storage SOP Class");
	/**
	 * Digital X-Ray Image Storage for Presentation SOP Class.
	 */
	public static final Uid digitalXRayPresentationStorage = new Uid(
			Uid.storageRoot.value + ".1.1.1", "Digital X-Ray Image Storage for Presentation SOP Class");
	/**
	 * Digital X-Ray Image Storage for Processing SOP Class.
	 */
	public static final Uid digitalXRayProcessingStorage = new Uid(
			Uid.storageRoot.value + ".1.1.1.1", "Digital X-Ray Image Storage for Processing SOP Class");
	/**
	 * Digital Mammography X-Ray Image Storage for Presentation.
	 */
	public static final Uid digitalMammographyPresentationStorage = new Uid(
			Uid.storageRoot.value + ".1.1.2", "Digital Mammography X-Ray Image Storage for Presentation SOP Class");
	/**
	 * Digital Mammography X-Ray Image Storage for Processing.
	 */
	public static final Uid digitalMammographyProcessingStorage = new Uid(
			Uid.storageRoot.value + ".1.1.2.1", "Digital Mammography X-Ray Image Storage for Processing SOP Class");
	/**
	 * Digital Intra-Oral X-Ray Image Storage for Presentation.
	 */
	public static final Uid digitalIntraOralPresentationStorage = new Uid(
			Uid.storageRoot.value + ".1.1.3", "Digital Intra-Oral X-Ray Image Storage - for Presentation SOP Class");
	/**
	 * Digital Intra-Oral X-Ray Image Storage for Processing.
	 */
	public static final Uid digitalIntraOralProcessingStorage = new Uid(
			Uid.storageRoot.value + ".1.1.3.1", "Digital Intra-Oral X-Ray Image Storage - for Processing SOP Class");
	/**
	 * CT Storage SOP Class.
	 */
	public static final Uid ctStorage = new Uid(
			Uid.storageRoot.value + ".1.2", "CT Storage SOP Class");
	/**
	 * Enhanced CT Storage SOP Class.
	 */
	public static final Uid enhancedCtStorage = new Uid(
			Uid.storageRoot.value + ".1.2.1", "Enhanced CT Storage SOP Class");
	/**
	 * Legacy Converted Enhanced CT Storage SOP Class.
	 */
	public static final Uid legacyEnhancedCtStorage = new Uid(
			Uid.storageRoot.value + ".1.2.2", "Legacy Converted Enhanced CT Storage SOP Class");
	/**
	 * Ultrasound Multi-Frame Image Storage SOP Class (RETIRED).
	 */
	public static final Uid ultrasoundMultiFrameStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.3", "Ultrasound Multi-Frame Image Storage SOP Class (RETIRED)");
	/**
	 * Ultrasound Multi-Frame Image Storage SOP Class.
	 */
	public static final Uid ultrasoundMultiFrameStorage = new Uid(
			Uid.storageRoot.value + ".1.3.1", "Ultrasound Multi-Frame Image Storage SOP Class");
	/**
	 * MR Storage SOP Class.
	 */
	public static final Uid mrStorage = new Uid(
			Uid.storageRoot.value + ".1.4", "MR Storage SOP Class");
	/**
	 * Enhanced MR Storage SOP Class.
	 */
	public static final Uid enhancedMrStorage = new Uid(
			Uid.storageRoot.value + ".1.4.1", "Enhanced MR Storage SOP Class");
	/**
	 * MR Spectroscopy Storage SOP Class.
	 */
	public static final Uid mrSpectroscopyStorage = new Uid(
			Uid.storageRoot.value + ".1.4.2", "MR Spectroscopy Storage SOP Class");
	/**
	 * Enhanced MR Color Image Storage SOP Class.
	 */
	public static final Uid enhancedMrColorStorage = new Uid(
			Uid.storageRoot.value + ".1.4.3", "Enhanced MR Color Image Storage SOP Class");
	/**
	 * Legacy Converted MR Image Storage SOP Class.
	 */
	public static final Uid legacyMrStorage = new Uid(
			Uid.storageRoot.value + ".1.4.4", "Legacy Converted MR Image Storage SOP Class");
	/**
	 * Nuclear Medicine Image Storage SOP Class (RETIRED).
	 */
	public static final Uid nuclearMedicineStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.5", "Nuclear Medicine Image Storage SOP Class (RETIRED)");
	/**
	 * Ultrasound Image Storage SOP Class (RETIRED).
	 */
	public static final Uid ultrasoundStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.6", "Ultrasound Image Storage SOP Class (RETIRED)");
	/**
	 * Ultrasound Image Storage SOP Class.
	 */
	public static final Uid ultrasoundStorage = new Uid(
			Uid.storageRoot.value + ".1.6.1", "Ultrasound Image Storage SOP Class");
	/**
	 * Enhanced Ultrasound Volume Storage SOP Class.
	 */
	public static final Uid enhancedUltrasoundVolumeStorage = new Uid(
			Uid.storageRoot.value + ".1.6.2", "Enhanced Ultrasound Volume Storage SOP Class");
	/**
	 * Secondary Capture Storage SOP Class.
	 */
	public static final Uid secondaryCaptureStorage = new Uid(
			Uid.storageRoot.value + ".1.7", "Secondary Capture Storage SOP Class");
	/**
	 * Multi-frame Single Bit SC Image Storage SOP Class.
	 */
	public static final Uid multiFrameSingleBitSecondaryCapture = new Uid(
			Uid.storageRoot.value + ".1.7.1", "Multi-Frame Single Bit Secondary Capture Storage SOP Class");
	/**
	 * Multi-frame Grayscale Byte SC Image Storage SOP Class.
	 */
	public static final Uid multiFrameGrayscaleByteSecondaryCapture = new Uid(
			Uid.storageRoot.value + ".1.7.2", "Multi-Frame Grayscale Byte Secondary Capture Storage SOP Class");
	/**
	 * Multi-frame Grayscale Word SC Image Storage SOP Class.
	 */
	public static final Uid multiFrameGrayscaleWordSecondaryCapture = new Uid(
			Uid.storageRoot.value + ".1.7.3", "Multi-Frame Grayscale Word Secondary Capture Storage SOP Class");
	/**
	 * Multi-frame True Color SC Image Storage SOP Class.
	 */
	public static final Uid multiFrameTrueColorSecondaryCapture = new Uid(
			Uid.storageRoot.value + ".1.7.4", "Multi-Frame True Color Secondary Capture Storage SOP Class");
	/**
	 * Stand Alone Overlay Storage SOP Class (RETIRED).
	 */
	public static final Uid standAloneOverlayStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.8", "Stand Alone Overlay Storage SOP Class (RETIRED)");
	/**
	 * Stand Alone Curve Storage SOP Class (RETIRED).
	 */
	public static final Uid standAloneCurveStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.9", "Stand Alone Curve Storage SOP Class (RETIRED)");
	/**
	 * Waveform Storage SOP Class.
	 */
	public static final Uid waveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.0", "Waveform Storage SOP Class");
	/**
	 * Twelve Lead ECG Waveform Storage SOP Class.
	 */
	public static final Uid twelveLeadEcgWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.1.1", "Twelve Lead ECG Waveform Storage SOP Class");
	/**
	 * General ECG Waveform Storage SOP Class.
	 */
	public static final Uid generalEcgWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.1.2", "General ECG Waveform Storage SOP Class");
	/**
	 * Ambulatory ECG Waveform Storage SOP Class.
	 */
	public static final Uid ambulatoryEcgWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.1.3", "Ambulatory ECG Waveform Storage SOP Class");
	/**
	 * Hemodynamic Waveform Storage SOP Class.
	 */
	public static final Uid hemodynamicWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.2.1", "Hemodynamic Waveform Storage SOP Class");
	/**
	 * Cardiac Electrophysiology Waveform Storage SOP Class.
	 */
	public static final Uid cardiacElectrophysiologyWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.3.1", "Cardiac Electrophysiology Waveform Storage SOP Class");
	/**
	 * Basic Audio Waveform Storage SOP Class.
	 */
	public static final Uid basicAudioWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.4.1", "Basic Audio Waveform Storage SOP Class");
	/**
	 * General Audio Waveform Storage SOP Class.
	 */
	public static final Uid generalAudioWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.4.2", "General Audio Waveform Storage SOP Class");
	/**
	 * Arterial Pulse Waveform Storage SOP Class.
	 */
	public static final Uid arterialPulseWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.5.1", "Arterial Pulse Waveform Storage SOP Class");
	/**
	 * Respiratory Waveform Storage SOP Class.
	 */
	public static final Uid respiratoryWaveformStorage = new Uid(
			Uid.storageRoot.value + ".1.9.6.1", "Respiratory Waveform Storage SOP Class");
	/**
	 * Stand Alone Modality LUT Storage SOP Class (RETIRED).
	 */
	public static final Uid standAloneModalityLutStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.10", "Stand Alone Modality LUT Storage SOP Class (RETIRED)");
	/**
	 * Stand Alone VOI LUT Storage SOP Class (RETIRED).
	 */
	public static final Uid standAloneVoiLutStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.11", "Stand Alone VOI LUT Storage SOP Class (RETIRED)");
	/**
	 * Grayscale Soft Copy Presentation State Storage SOP Class.
	 */
	public static final Uid grayscaleSoftCopyPresentationStateStorage = new Uid(
			Uid.storageRoot.value + ".1.11.1", "Grayscale Soft Copy Presentation State Storage SOP Class");
	/**
	 * Color Soft Copy Presentation State Storage SOP Class.
	 */
	public static final Uid colorSoftCopyPresentationStateStorage = new Uid(
			Uid.storageRoot.value + ".1.11.2", "Color Soft Copy Presentation State Storage SOP Class");
	/**
	 * Pseudo-Color Soft Copy Presentation State Storage SOP Class.
	 */
	public static final Uid pseudoColorSoftCopyPresentationStateStorage = new Uid(
			Uid.storageRoot.value + ".1.11.3", "Pseudo-Color Soft Copy Presentation State Storage SOP Class");
	/**
	 * Blending Soft Copy Presentation State Storage SOP Class.
	 */
	public static final Uid blendingSoftCopyPresentationStateStorage = new Uid(
			Uid.storageRoot.value + ".1.11.4", "Blending Soft Copy Presentation State Storage SOP Class");
	/**
	 * XA/XRF Grayscale Soft Copy Presentation State Storage SOP Class.
	 */
	public static final Uid xaXrfGrayscaleSoftCopyPresentationStateStorage = new Uid(
			Uid.storageRoot.value + ".1.11.5", "XA/XRF Grayscale Soft Copy Presentation State Storage SOP Class");
	/**
	 * X-Ray Angio Storage SOP Class.
	 */
	public static final Uid xRayAngioStorage = new Uid(
			Uid.storageRoot.value + ".1.12.1", "X-Ray Angio Storage SOP Class");
	/**
	 * Enhanced X-Ray Angio Storage SOP Class.
	 */
	public static final Uid enhancedXRayAngioStorage = new Uid(
			Uid.storageRoot.value + ".1.12.1.1", "Enhanced X-Ray Angio Storage SOP Class");
	/**
	 * X-Ray Fluoro Storage SOP Class.
	 */
	public static final Uid xRayFluoroStorage = new Uid(
			Uid.storageRoot.value + ".1.12.2", "X-Ray Fluoro Storage SOP Class");
	/**
	 * Enhanced X-Ray Fluoro Storage SOP Class.
	 */
	public static final Uid enhancedXRayFluoroStorage = new Uid(
			Uid.storageRoot.value + ".1.12.2.1", "Enhanced X-Ray Fluoro Storage SOP Class");
	/**
	 * X-Ray Angio Bi-Plane Image Storage SOP Class (RETIRED).
	 */
	public static final Uid xRayAngioBiPlaneStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.12.3", "X-Ray Angio Bi-Plane Image Storage SOP Class (RETIRED");
	/**
	 * X-ray 3D Angiographic Image Storage SOP Class.
	 */
	public static final Uid xRay3DAngioStorage = new Uid(
			Uid.storageRoot.value + ".1.13.1.1", "X-Ray 3D Angio Image Storage SOP Class");
	/**
	 * X-ray 3D Craniofacial Image Storage SOP Class.
	 */
	public static final Uid xRay3DCraniofacialStorage = new Uid(
			Uid.storageRoot.value + ".1.13.1.2", "X-Ray 3D Craniofacial Image Storage SOP Class");
	/**
	 * X-ray 3D Breast Tomosynthesis Image Storage SOP Class.
	 */
	public static final Uid xRay3DBreastTomosynthesisStorage = new Uid(
			Uid.storageRoot.value + ".1.13.1.3", "X-Ray 3D Breast Tomosynthesis Image Storage SOP Class");
	/**
	 * Intravascular Optical Coherence Tomography - for Presentation, Image Storage SOP Class
	 */
	public static final Uid intravascularOctPresentationStorage = new Uid(
			Uid.storageRoot.value + ".1.14.1", "Intravascular Optical Coherence Tomography - for Presentation Image Storage SOP Class");
	/**
	 * Intravascular Optical Coherence Tomography - for Processing, Image Storage SOP Class
	 */
	public static final Uid intravascularOctProcessingStorage = new Uid(
			Uid.storageRoot.value + ".1.14.2", "Intravascular Optical Coherence Tomography - for Processing Image Storage SOP Class");
	/**
	 * NM Storage SOP Class.
	 */
	public static final Uid nmStorage = new Uid(
			Uid.storageRoot.value + ".1.20", "NM Storage SOP Class");
	/**
	 * Raw Data Storage SOP Class.
	 */
	public static final Uid rawDataStorage = new Uid(
			Uid.storageRoot.value + ".1.66", "Raw Data Storage SOP Class");
	/**
	 * Spatial Registration Storage SOP Class.
	 */
	public static final Uid spatialRegistrationStorage = new Uid(
			Uid.storageRoot.value + ".1.66.1", "Spatial Registration Storage SOP Class");
	/**
	 * Spatial Fiducials Storage SOP Class.
	 */
	public static final Uid spatialFiducialsStorage = new Uid(
			Uid.storageRoot.value + ".1.66.2", "Spatial Fiducials Storage SOP Class");
	/**
	 * Deformable Spatial Registration Storage SOP Class.
	 */
	public static final Uid deformableSpatialRegistrationStorage = new Uid(
			Uid.storageRoot.value + ".1.66.3", "Deformable Spatial Registration Storage SOP Class");
	/**
	 * Segmentation Storage SOP Class.
	 */
	public static final Uid segmentationStorage = new Uid(
			Uid.storageRoot.value + ".1.66.4", "Segmentation Storage SOP Class");
	/**
	 * Surface Segmentation Storage SOP Class.
	 */
	public static final Uid surfaceSegmentationStorage = new Uid(
			Uid.storageRoot.value + ".1.66.5", "Surface Segmentation Storage SOP Class");
	/**
	 * Real World Value Mapping SOP Class.
	 */
	public static final Uid realWorldValueMappingSop = new Uid(
			Uid.storageRoot.value + ".1.67", "Real World Value Mapping SOP Class");
	/**
	 * Surface Scan Mesh Storage SOP Class.
	 */
	public static final Uid surfaceScanMeshStorage = new Uid(
			Uid.storageRoot.value + ".1.68.1", "Surface Scan Mesh Storage SOP Class");
	/**
	 * Surface Scan Point Cloud Storage SOP Class.
	 */
	public static final Uid surfaceScanPointCloudStorage = new Uid(
			Uid.storageRoot.value + ".1.68.2", "Surface Scan Point Cloud Storage SOP Class");
	/**
	 * VL Image Storage SOP Class (RETIRED).
	 */
	public static final Uid vlImageStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.77.1", "VL Image Storage SOP Class (RETIRED)");
	/**
	 * VL Multi Frame Image Storage SOP Class (RETIRED).
	 */
	public static final Uid vlMultiFrameImageStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.77.2", "VL Multi Frame Image Storage SOP Class (RETIRED)");
	/**
	 * VL Endoscopic Image Storage SOP Class.
	 */
	public static final Uid vlEndoscopicImageStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.1", "VL Endoscopic Image Storage SOP Class");
	/**
	 * VIDEO Endoscopic Image Storage SOP Class.
	 */
	public static final Uid videoEndoscopicImageStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.1.1", "VIDEO Endoscopic Image Storage SOP Class");
	/**
	 * VL Microscopic Image Storage SOP Class.
	 */
	public static final Uid vlMicroscopicImageStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.2", "VL Microscopic Image Storage SOP Class");
	/**
	 * Video Microscopic Image Storage SOP Class.
	 */
	public static final Uid videoMicroscopicImageStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.2.1", "Video Microscopic Image Storage SOP Class");
	/**
	 * VL Slide-Coordinates Microscopic Image Storage SOP Class.
	 */
	public static final Uid vlSlideCoordinatesMicroscopicImageStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.3", "VL Slide-Coordinates Microscopic Image Storage SOP Class");
	/**
	 * VL Photographic Image Storage SOP Class.
	 */
	public static final Uid vlPhotographicImageStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.4", "VL Photographic Image Storage SOP Class");
	/**
	 * Video Photographic Image Storage SOP Class.
	 */
	public static final Uid videoPhotographicImageStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.4.1", "Video Photographic Image Storage SOP Class");
	/**
	 * Opthalmic Photography 8-Bit Image Storage SOP Class.
	 */
	public static final Uid ophthalmicPhotography8BitStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.5.1", "Opthalmic Photography 8-Bit Image Storage SOP Class");
	/**
	 * Opthalmic Photography 16-Bit Image Storage SOP Class.
	 */
	public static final Uid ophthalmicPhotography16BitStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.5.2", "Opthalmic Photography 16-Bit Image Storage SOP Class");
	/**
	 * Sterometric Relationship Storage SOP Class.
	 */
	public static final Uid stereometricRelationshipStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.5.3", "Sterometric Relationship Storage SOP Class");
	/**
	 * Ophthalmic Tomography Image Storage SOP Class.
	 */
	public static final Uid ophthalmicTomographyImageStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.5.4", "Ophthalmic Tomography Image Storage SOP Class");
	/**
	 * VL Whole Slide Microscopy Image Storage SOP Class.
	 */
	public static final Uid vlWholeSlideMicroscopyStorage = new Uid(
			Uid.storageRoot.value + ".1.77.1.6", "VL Whole Slide Microscopy Image Storage SOP Class");
	/**
	 * Lensometry Measurements Storage SOP Class.
	 */
	public static final Uid lensometryMeasurementsStorage = new Uid(
			Uid.storageRoot.value + ".1.78.1", "Lensometry Measurements Storage SOP Class");
	/**
	 * Autorefraction Measurements Storage SOP Class.
	 */
	public static final Uid autorefractionMeasurementsStorage = new Uid(
			Uid.storageRoot.value + ".1.78.2", "Autorefraction Measurements Storage SOP Class");
	/**
	 * Keratometry Measurements Storage SOP Class.
	 */
	public static final Uid keratometryMeasurementsStorage = new Uid(
			Uid.storageRoot.value + ".1.78.3", "Keratometry Measurements Storage SOP Class");
	/**
	 * Subjective Refraction Measurements Storage SOP Class.
	 */
	public static final Uid subjectiveRefractionMeasurementsStorage = new Uid(
			Uid.storageRoot.value + ".1.78.4", "Subjective Refraction Measurements Storage SOP Class");
	/**
	 * Visual Acuity Measurements Storage SOP Class.
	 */
	public static final Uid visualAcuityMeasurementsStorage = new Uid(
			Uid.storageRoot.value + ".1.78.5", "Visual Acuity Measurements Storage SOP Class");
	/**
	 * Spectacle Prescription Report Storage SOP Class.
	 */
	public static final Uid spectaclePrescriptionReportStorage = new Uid(
			Uid.storageRoot.value + ".1.78.6", "Spectacle Prescription Report Storage SOP Class");
	/**
	 * Ophthalmic Axial Measurements Storage SOP Class.
	 */
	public static final Uid ophthalmicAxialMeasurementsStorage = new Uid(
			Uid.storageRoot.value + ".1.78.7", "Ophthalmic Axial Measurements Storage SOP Class");
	/**
	 * Intraocular Lens Calculations Storage SOP Class.
	 */
	public static final Uid intraocularLensCalculationsStorage = new Uid(
			Uid.storageRoot.value + ".1.78.8", "Intraocular Lens Calculations Storage SOP Class");
	/**
	 * Macular Grid Thickness and Volume Report Storage SOP Class.
	 */
	public static final Uid macularGridThicknessReportStorage = new Uid(
			Uid.storageRoot.value + ".1.79.1", "Macular Grid Thickness and Volume Report Storage SOP Class");
	/**
	 * Ophthalmic Visual Field Static Perimetry Measurements Storage SOP Class.
	 */
	public static final Uid ophthalmicVisualFieldStorage = new Uid(
			Uid.storageRoot.value + ".1.80.1", "Ophthalmic Visual Field Static Perimetry Measurements Storage SOP Class");
	/**
	 * Ophthalmic Thickness Map Storage SOP Class.
	 */
	public static final Uid ophthalmicThicknessMapStorage = new Uid(
			Uid.storageRoot.value + ".1.81.1", "Ophthalmic Thickness Map Storage SOP Class");
	/**
	 * Corneal Topography Map Storage SOP Class.
	 */
	public static final Uid cornealTopographyMapStorage = new Uid(
			Uid.storageRoot.value + ".1.82.1", "Corneal Topography Map Storage SOP Class");
	/**
	 * Basic Text SR SOP Class.
	 */
	public static final Uid basicTextSr = new Uid(
			Uid.storageRoot.value + ".1.88.11", "Basic Text SR SOP Class");
	/**
	 * Enhanced SR SOP Class.
	 */
	public static final Uid enhancedSr = new Uid(
			Uid.storageRoot.value + ".1.88.22", "Enhanced SR SOP Class");
	/**
	 * Comprehensive SR SOP Class.
	 */
	public static final Uid comprehensiveSr = new Uid(
			Uid.storageRoot.value + ".1.88.33", "Comprehensive SR SOP Class");
	/**
	 * Comprehensive 3D SR SOP Class.
	 */
	public static final Uid comprehensive3DSr = new Uid(
			Uid.storageRoot.value + ".1.88.34", "Comprehensive 3D SR SOP Class");
	/**
	 * Procedure Log Storage SOP Class.
	 */
	public static final Uid procedureLogStorage = new Uid(
			Uid.storageRoot.value + ".1.88.40", "Procedure Log Storage SOP Class");
	/**
	 * Mammography CAD SR Storage SOP Class
	 */
	public static final Uid mammographyCadSr = new Uid(
		Uid.storageRoot.value + ".1.88.50", "Mammography CAD SR Storage SOP Class");
	/**
	 * Key Object Selection Document Storage SOP Class.
	 */
	public static final Uid keyObjectSelectionStorage = new Uid(
			Uid.storageRoot.value + ".1.88.59", "Key Object Selection Document Storage SOP Class");
	/**
	 * Chest CAD SR SOP Class.
	 */
	public static final Uid chestCadSr = new Uid(
			Uid.storageRoot.value + ".1.88.65", "Chest CAD SR SOP Class");
	/**
	 * X-Ray Radiation Dose SR Storage SOP Class.
	 */
	public static final Uid xRayRadiationDoseSr = new Uid(
			Uid.storageRoot.value + ".1.88.67", "X-Ray Radiation Dose SR Storage SOP Class");
	/**
	 * Colon CAD SR Storage SOP Class.
	 */
	public static final Uid colonCadSr = new Uid(
		Uid.storageRoot.value + ".1.88.69", "Colon CAD SR Storage SOP Class");
	/**
	 * Implantation Plan SR Storage SOP Class.
	 */
	public static final Uid implantationPlanSrStorage = new Uid(
			Uid.storageRoot.value + ".1.88.70", "Implantation Plan SR Storage SOP Class");
	/**
	 * Content Assessment Results Storage SOP Class.
	 */
	public static final Uid contentAssessmentResultsStorage = new Uid(
			Uid.storageRoot.value + ".1.90.1", "Content Assessment Results Storage SOP Class");
	/**
	 * Encapsulated PDF Storage SOP Class.
	 */
	public static final Uid encapsulatedPdfStorage = new Uid(
			Uid.storageRoot.value + ".1.104.1", "Encapsulated PDF Storage SOP Class");
	/**
	 * Encapsulated CDA Storage SOP Class.
	 */
	public static final Uid encapsulatedCdaStorage = new Uid(
			Uid.storageRoot.value + ".1.104.2", "Encapsulated CDA Storage SOP Class");
	/**
	 * PET Image Storage SOP Class.
	 */
	public static final Uid petImageStorage = new Uid(
			Uid.storageRoot.value + ".1.128", "PET Image Storage SOP Class");
	/**
	 * Legacy Converted Enhanced PET Image Storage SOP Class.
	 */
	public static final Uid legacyEnhancedPetImageStorage = new Uid(
			Uid.storageRoot.value + ".1.128.1", "Legacy Converted Enhanced PET Image Storage SOP Class");
	/**
	 * Stand Alone PET Curve Storage SOP Class (RETIRED).
	 */
	public static final Uid standAlonePetCurveStorageRetired = new Uid(
			Uid.storageRoot.value + ".1.129", "Stand Alone PET Curve Storage SOP Class (RETIRED)");
	/**
	 * Enhanced PET Image Storage SOP Class.
	 */
	public static final Uid enhancedPetImageStorage = new Uid(
			Uid.storageRoot.value + ".1.130", "Enhanced PET Image Storage SOP Class");
	/**
	 * Basic Structured Display Storage SOP Class.
	 */
	public static final Uid basicStructuredDisplayStorage = new Uid(
			Uid.storageRoot.value + ".1.131", "Basic Structured Display Storage SOP Class");
	/**
	 * RT Image Storage SOP Class.
	 */
	public static final Uid rtImageStorage = new Uid(
			Uid.storageRoot.value + ".1.481.1", "RT Image Storage SOP Class");
	/**
	 * RT Dose Storage SOP Class.
	 */
	public static final Uid rtDoseStorage = new Uid(
			Uid.storageRoot.value + ".1.481.2", "RT Dose Storage SOP Class");
	/**
	 * RT Structure Set Storage SOP Class.
	 */
	public static final Uid rtStructureSetStorage = new Uid(
			Uid.storageRoot.value + ".1.481.3", "RT Structure Set Storage SOP Class");
	/**
	 * RT Beams Treatment Record Storage SOP Class.
	 */
	public static final Uid rtBeamsTreatmentRecordStorage = new Uid(
			Uid.storageRoot.value + ".1.481.4", "RT Beams Treatment Record Storage SOP Class");
	/**
	 * RT Plan Storage SOP Class.
	 */
	public static final Uid rtPlanStorage = new Uid(
			Uid.storageRoot.value + ".1.481.5", "RT Plan Storage SOP Class");
	/**
	 * RT Brachy Treatment Record Storage SOP Class.
	 */
	public static final Uid rtBrachyTreatmentRecordStorage = new Uid(
			Uid.storageRoot.value + ".1.481.6", "RT Brachy Treatment Record Storage SOP Class");
	/**
	 * RT Treatment Summary Record Storage SOP Class.
	 */
	public static final Uid rtTreatmentSummaryRecordStorage = new Uid(
			Uid.storageRoot.value + ".1.481.7", "RT Treatment Summary Record Storage SOP Class");
	/**
	 * RT Ion Plan Storage SOP Class.
	 */
	public static final Uid rtIonPlanStorage = new Uid(
			Uid.storageRoot.value + ".1.481.8", "RT Ion Plan Storage SOP Class");
	/**
	 * RT Ion Beams Treatment Record Storage SOP Class.
	 */
	public static final Uid rtIonBeamsTreatmentRecordStorage = new Uid(
			Uid.storageRoot.value + ".1.481.9", "RT Ion Beams Treatment Record Storage SOP Class");
	/**
	 * RT Beams Delivery Instruction Storage SOP Class.
	 */
	public static final Uid rtBeamsDeliveryInstructionStorage = new Uid(
			Uid.dicomRoot.value + ".5.1.4.34.7", "RT Beams Delivery Instruction Storage SOP Class");
	/**
	 * Generic Implant Template Storage SOP Class.
	 */
	public static final Uid genericImplantTemplateStorage = new Uid(
			Uid.dicomRoot.value + ".5.1.4.43.1", "Generic Implant Template Storage SOP Class");
	/**
	 * Implant Assembly Template Storage SOP Class.
	 */
	public static final Uid implantAssemblyTemplateStorage = new Uid(
			Uid.dicomRoot.value + ".5.1.4.44.1", "Implant Assembly Template Storage SOP Class");
	/**
	 * Implant Template Group Storage SOP Class.
	 */
	public static final Uid implantTemplateGroupStorage = new Uid(
			Uid.dicomRoot.value + ".5.1.4.45.1", "Implant Template Group Storage SOP Class");
	/**
	 * GEMS_Discovery MR450 implementation.
	 */
	private static final Uid gemsDiscoveryMr450Implementation =
			new Uid(Uid.gemsRoot.value + ".6.260", "GEMS Discovery MR450 Implementation");
	/**
	 * GEMS PET Raw Storage SOP class (Private).
	 */
	private static final Uid gemsPetRawInformationStorage =
			new Uid(Uid.gemsRoot.value + ".4.30", "GEMS PET Raw Information Storage");
	/**
	 * Philips Spectrum Storage SOP class (Private).
	 */
	private static final Uid philipsSpectrumStorage =
			new Uid(Uid.philipsRoot.value + ".11.0.0.12.1", "Philips Spectrum Storage SOP Class");
	/**
	 * Philips MR Series Storage SOP class (Private).
	 */
	private static final Uid philipsMrSeriesStorage =
			new Uid(Uid.philipsRoot.value + ".11.0.0.12.2", "Philips MR Series Storage SOP Class");
	/**
	 * Philips ExamCard Storage SOP class (Private).
	 */
	private static final Uid philipsExamCardStorage =
			new Uid(Uid.philipsRoot.value + ".11.0.0.12.4", "Philips ExamCard Storage SOP Class");
	/**
	 * Philips Implementation Class.
	 */
	private static final Uid philipsImplementationClass =
			new Uid(Uid.philipsRoot.value + ".11.0.0.51.4.32.0", "Philips Implementation Class");
	/**
	 * Siemens CSA Non-Image Storage (private)
	 */
	public static final Uid siemensCsaNonImageStorage =
			new Uid(Uid.siemensRoot.value + ".5.9.1", "Siemens CSA Non-Image Storage SOP Class");
	/**
	 * Query Retrieve Root.
	 */
	private static final Uid qrRoot = new Uid(
			Uid.dicomRoot.value + ".5.1.4.1.2", "Q/R Root");
	/**
	 * Patient Root Q/R.
	 */
	private static final Uid patientRootQr = new Uid(
			Uid.qrRoot + ".1", "Patient Root Q/R");
	/**
	 * Study Root Q/R.
	 */
	private static final Uid studyRootQr = new Uid(
			Uid.qrRoot + ".2", "Study Root Q/R");
	/**
	 * Patient/Study Only Root Q/R.
	 */
	private static final Uid patientStudyOnlyRootQr = new Uid(
			Uid.qrRoot + ".3", "Patient Study Only Root Q/R");
	/**
	 * Patient Root Q/R Query FIND SOP Class.
	 */
	public static final Uid patientRootQrFind = new Uid(
			Uid.patientRootQr.value + ".1", "Patient Root Q/R Query FIND SOP Class");
	/**
	 * Patient Root Q/R Query MOVE SOP Class.
	 */
	public static final Uid patientRootQrMove = new Uid(
			Uid.patientRootQr.value + ".2", "Patient Root Q/R Query MOVE SOP Class");
	/**
	 * Patient Root Q/R Query GET SOP Class.
	 */
	public static final Uid patientRootQrGet = new Uid(
			Uid.patientRootQr.value + ".3", "Patient Root Q/R Query GET SOP Class");
	/**
	 * Study Root Q/R Query FIND SOP Class.
	 */
	public static final Uid studyRootQrFind = new Uid(
			Uid.studyRootQr.value + ".1", "Study Root Q/R Query FIND SOP Class");
	/**
	 * Study Root Q/R Query MOVE SOP Class.
	 */
	public static final Uid studyRootQrMove = new Uid(
			Uid.studyRootQr.value + ".2", "Study Root Q/R Query MOVE SOP Class");
	/**
	 * Study Root Q/R Query GET SOP Class.
	 */
	public static final Uid studyRootQrGet = new Uid(
			Uid.studyRootQr.value + ".3", "Study Root Q/R Query GET SOP Class");
	/**
	 * Patient/Study Only Q/R Query FIND SOP Class (RETIRED).
	 */
	public static final Uid patientStudyOnlyQrFind = new Uid(
			Uid.patientStudyOnlyRootQr.value + ".1", "Patient/Study Only Q/R Query FIND SOP Class (RETIRED)");
	/**
	 * Patient/Study Only Q/R Query MOVE SOP Class (RETIRED).
	 */
	public static final Uid patientStudyOnlyQrMove = new Uid(
			Uid.patientStudyOnlyRootQr.value + ".2", "Patient/Study Only Q/R Query MOVE SOP Class (RETIRED)");
	/**
	 * Patient/Study Only Q/R Query GET SOP Class (RETIRED).
	 */
	public static final Uid patientStudyOnlyQrGet = new Uid(
			Uid.patientStudyOnlyRootQr.value + ".3", "Patient/Study Only Q/R Query GET SOP Class (RETIRED)");
	/**
	 * Modality Worklist Information Model - FIND.
	 */
	public static final Uid modalityWorklistFind = new Uid(
			Uid.dicomRoot.value + ".5.1.4.31", "Modality Worklist Information Model - FIND");
	/**
	 * General Purpose Worklist Information Model - FIND.
	 */
	public static final Uid generalPurposeWorklistFind = new Uid(
			Uid.dicomRoot.value + ".5.1.4.32.1", "General Purpose Worklist Information Model - FIND");
	/**
	 * General Purpose Scheduled Procedure Step SOP Class.
	 */
	public static final Uid generalPurposeScheduledProcedureStep = new Uid(
			Uid.dicomRoot.value + ".5.1.4.32.2", "General Purpose Scheduled Procedure Step SOP Class");
	/**
	 * General Purpose Performed Procedure Step SOP Class.
	 */
	public static final Uid generalPurposePerformedProcedureStep = new Uid(
			Uid.dicomRoot.value + ".5.1.4.32.3", "General Purpose Performed Procedure Step SOP Class");
	/**
	 * General Purpose Worklist Management Meta SOP Class.
	 */
	public static final Uid generalPurposeWorklistMgmtMeta = new Uid(
			Uid.dicomRoot.value + ".5.1.4.32", "General Purpose Worklist Management Meta SOP Class");
	/**
	 * Instance Availability Notification SOP Class.
	 */
	public static final Uid instanceAvailabilityNotification = new Uid(
			Uid.dicomRoot.value + ".5.1.4.33", "Instance Availability Notification SOP Class");
	/**
	 * General Relevant Patient Information Query.
	 */
	public static final Uid generalRelevantPatientInfoQuery = new Uid(
			Uid.dicomRoot.value + ".5.1.4.37.1", "General Relevant Patient Information Query");
	/**
	 * Breast Imaging Relevant Patient Information Query.
	 */
	public static final Uid breastImagingRelevantPatientInfoQuery = new Uid(
			Uid.dicomRoot.value + ".5.1.4.37.2", "Breast Imaging Relevant Patient Information Query");
	/**
	 * Cardiac Relevant Patient Information Query.
	 */
	public static final Uid cardiacRelevantPatientInfoQuery = new Uid(
			Uid.dicomRoot.value + ".5.1.4.37.3", "Cardiac Relevant Patient Information Query");
	/**
	 * Hanging Protocol Storage.
	 */
	public static final Uid hangingProtocolStorage = new Uid(
			Uid.dicomRoot.value + ".5.1.4.38.1", "Hanging Protocol Storage");
	/**
	 * Hanging Protocol Information Model - FIND.
	 */
	public static final Uid hangingProtocolFind = new Uid(
			Uid.dicomRoot.value + ".5.1.4.38.2", "Hanging Protocol Information Model - FIND");
	/**
	 * Hanging Protocol Information Model - MOVE.
	 */
	public static final Uid hangingProtocolMove = new Uid(
			Uid.dicomRoot.value + ".5.1.4.38.3", "Hanging Protocol Information Model - MOVE");
	/**
	 * Product Characteristics Query SOP Class.
	 */
	public static final Uid productCharacteristicsQuery = new Uid(
			Uid.dicomRoot.value + ".5.1.4.41", "Product Characteristics Query SOP Class");
	/**
	 * Substance Approval Query SOP Class.
	 */
	public static final Uid substanceApprovalQuery = new Uid(
			Uid.dicomRoot.value + ".5.1.4.42", "Substance Approval Query SOP Class");
	/**
	 * ldapDeviceName LDAP IOD.
	 */
	public static final Uid ldapDeviceName = new Uid(
			Uid.ldapRoot.value + ".3.1", "dicomDeviceName LDAP OID");
	/**
	 * ldapDescription LDAP IOD.
	 */
	public static final Uid ldapDescription = new Uid(
			Uid.ldapRoot.value + ".3.2", "dicomDescription LDAP OID");
	/**
	 * ldapManufacturer LDAP IOD.
	 */
	public static final Uid ldapManufacturer = new Uid(
			Uid.ldapRoot.value + ".3.3", "dicomManufacturer LDAP IOD");
	/**
	 * ldapManufacturerModelName LDAP IOD.
	 */
	public static final Uid ldapManufacturerModelName = new Uid(
			Uid.ldapRoot.value + ".3.4", "dicomManufacturerModelName LDAP IOD");
	/**
	 * ldapSoftwareVersion LDAP IOD.
	 */
	public static final Uid ldapSoftwareVersion = new Uid(
			Uid.ldapRoot.value + ".3.5", "dicomSoftwareVersion LDAP IOD");
	/**
	 * ldapVendorData LDAP IOD.
	 */
	public static final Uid ldapVendorData = new Uid(
			Uid.ldapRoot.value + ".3.6", "dicomVendorData LDAP IOD");
	/**
	 * ldapAeTitle LDAP IOD.
	 */
	public static final Uid ldapAeTitle = new Uid(
			Uid.ldapRoot.value + ".3.7", "dicomAETitle LDAP IOD");
	/**
	 * ldapNetworkConnectionReference LDAP IOD.
	 */
	public static final Uid ldapNetworkConnectionReference = new Uid(
			Uid.ldapRoot.value + ".3.8", "dicomNetworkConnectionReference LDAP IOD");
	/**
	 * ldapApplicationCluster LDAP IOD.
	 */
	public static final Uid ldapApplicationCluster = new Uid(
			Uid.ldapRoot.value + ".3.9", "dicomApplicationCluster LDAP IOD");
	/**
	 * ldapAssociationInitiator LDAP IOD.
	 */
	public static final Uid ldapAssociationInitiator = new Uid(
			Uid.ldapRoot.value + ".3.10", "dicomAssociationInitiator LDAP IOD");
	/**
	 * ldapAssociationAcceptor LDAP IOD.
	 */
	public static final Uid ldapAssociationAcceptor = new Uid(
			Uid.ldapRoot.value + ".3.11", "dicomAssociationAcceptor LDAP IOD");
	/**
	 * ldapHostname LDAP IOD.
	 */
	public static final Uid ldapHostname = new Uid(
			Uid.ldapRoot.value + ".3.12", "dicomHostname LDAP IOD");
	/**
	 * ldapPort LDAP IOD.
	 */
	public static final Uid ldapPort = new Uid(
			Uid.ldapRoot.value + ".3.13", "dicomPort LDAP IOD");
	/**
	 * ldapSopClass LDAP IOD.
	 */
	public static final Uid ldapSopClass = new Uid(
			Uid.ldapRoot.value + ".3.14", "dicomSOPClass LDAP IOD");
	/**
	 * ldapTransferRole LDAP IOD.
	 */
	public static final Uid ldapTransferRole = new Uid(
			Uid.ldapRoot.value + ".3.15", "dicomTransferRole LDAP IOD");
	/**
	 * ldapTransferSyntax LDAP IOD.
	 */
	public static final Uid ldapTransferSyntax = new Uid(
			Uid.ldapRoot.value + ".3.16", "dicomTransferSyntax LDAP IOD");
	/**
	 * ldapPrimaryDeviceType LDAP IOD.
	 */
	public static final Uid ldapPrimaryDeviceType = new Uid(
			Uid.ldapRoot.value + ".3.17", "dicomPrimaryDeviceType LDAP IOD");
	/**
	 * ldapRelatedDeviceReference LDAP IOD.
	 */
	public static final Uid ldapRelatedDeviceReference = new Uid(
			Uid.ldapRoot.value + ".3.18", "dicomRelatedDeviceReference LDAP IOD");
	/**
	 * ldapPreferredCalledAeTitle LDAP IOD.
	 */
	public static final Uid ldapPreferredCalledAeTitle = new Uid(
			Uid.ldapRoot.value + ".3.19", "icomPreferredCalledAETitle LDAP IOD");
	/**
	 * ldapTlsCyphersuite LDAP IOD.
	 */
	public static final Uid ldapTlsCyphersuite = new Uid(
			Uid.ldapRoot.value + ".3.20", "dicomTLSCyphersuite LDAP IOD");
	/**
	 * ldapAuthorizedNodeCertificateReference LDAP IOD.
	 */
	public static final Uid ldapAuthorizedNodeCertificateReference = new Uid(
			Uid.ldapRoot.value + ".3.21", "dicomAuthorizedNodeCertificateReference LDAP IOD");
	/**
	 * ldapThisNodeCertificateReference LDAP IOD.
	 */
	public static final Uid ldapThisNodeCertificateReference = new Uid(
			Uid.ldapRoot.value + ".3.22", "dicomThisNodeCertificateReference LDAP IOD");
	/**
	 * ldapInstalled LDAP IOD.
	 */
	public static final Uid ldapInstalled = new Uid(
			Uid.ldapRoot.value + ".3.23", "dicomInstalled LDAP IOD");
	/**
	 * ldapStationName LDAP IOD.
	 */
	public static final Uid ldapStationName = new Uid(
			Uid.ldapRoot.value + ".3.24", "dicomStationName LDAP IOD");
	/**
	 * ldapDeviceSerialNumber LDAP IOD.
	 */
	public static final Uid ldapDeviceSerialNumber = new Uid(
			Uid.ldapRoot.value + ".3.25", "dicomDeviceSerialNumber LDAP IOD");
	/**
	 * ldapInstitutionName LDAP IOD.
	 */
	public static final Uid ldapInstitutionName = new Uid(
			Uid.ldapRoot.value + ".3.26", "dicomInstitutionName LDAP IOD");
	/**
	 * ldapInstitutionAddress LDAP IOD.
	 */
	public static final Uid ldapInstitutionAddress = new Uid(
			Uid.ldapRoot.value + ".3.27", "dicomInstitutionAddress LDAP IOD");
	/**
	 * ldapInstitutionDepartmentName LDAP IOD.
	 */
	public static final Uid ldapInstitutionDepartmentName = new Uid(
			Uid.ldapRoot.value + ".3.28", "dicomInstitutionDepartmentName LDAP IOD");
	/**
	 * ldapIssuerOfPatientId LDAP IOD.
	 */
	public static final Uid ldapIssuerOfPatientId = new Uid(
			Uid.ldapRoot.value + ".3.29", "dicomIssuerOfPatientID LDAP IOD");
	/**
	 * ldapPreferredCallingAeTitle LDAP IOD.
	 */
	public static final Uid ldapPreferredCallingAeTitle = new Uid(
			Uid.ldapRoot.value + ".3.30", "icomPreferredCallingAETitle LDAP IOD");
	/**
	 * ldapSupportedCharacterSet LDAP IOD.
	 */
	public static final Uid ldapSupportedCharacterSet = new Uid(
			Uid.ldapRoot.value + ".3.31", "dicomSupportedCharacterSet LDAP IOD");
	/**
	 * ldapConfigurationRoot LDAP IOD.
	 */
	public static final Uid ldapConfigurationRoot = new Uid(
			Uid.ldapRoot.value + ".4.1", "dicomConfigurationRoot LDAP IOD");
	/**
	 * ldapDevicesRoot LDAP IOD.
	 */
	public static final Uid ldapDevicesRoot = new Uid(
			Uid.ldapRoot.value + ".4.2", "dicomDevicesRoot LDAP IOD");
	/**
	 * ldapUniqueAeTitlesRegistryRoot LDAP IOD.
	 */
	public static final Uid ldapUniqueAeTitlesRegistryRoot = new Uid(
			Uid.ldapRoot.value + ".4.3", "dicomUniqueAETitlesRegistryRoot LDAP IOD");
	/**
	 * ldapDevice LDAP IOD.
	 */
	public static final Uid ldapDevice = new Uid(
			Uid.ldapRoot.value + ".4.4", "dicomDevice LDAP IOD");
	/**
	 * ldapNetworkAe LDAP IOD.
	 */
	public static final Uid ldapNetworkAe = new Uid(
			Uid.ldapRoot.value + ".4.5", "dicomNetworkAE LDAP IOD");
	/**
	 * ldapNetworkConnection LDAP IOD.
	 */
	public static final Uid ldapNetworkConnection = new Uid(
			Uid.ldapRoot.value + ".4.6", "dicomNetworkConnection LDAP IOD");
	/**
	 * ldapUniqueAeTitle LDAP IOD.
	 */
	public static final Uid ldapUniqueAeTitle = new Uid(
			Uid.ldapRoot.value + ".4.7", "dicomUniqueAETitle LDAP IOD");
	/**
	 * ldapTransferCapability LDAP IOD.
	 */
	public static final Uid ldapTransferCapability = new Uid(
			Uid.ldapRoot.value + ".4.8", "dicomTransferCapability LDAP IOD");

	/**
	 * A list of the known storage UIDs, filled on first use.
	 */
	private static final java.util.List<Uid> generalStorageUids = new java.util.ArrayList<>();

	/*
	 * Parameters used to create a unique sequence number.
	 */
	private static final AtomicInteger serialCounter = new AtomicInteger(new Random(
			ChronoUnit.NANOS.between(
					LocalDateTime.of(1970, 1, 1, 0, 0),
					LocalDateTime.now()))
			.nextInt(Integer.MAX_VALUE));

	// instance variables
	private final String value;
	/**
	 * Text for debugging only. It may be null, and it never affects comparison or lookup.
	 */
	private final String description;

	/**
	 * Creates and returns a new locally unique UID for the specified SOP
	 * Class, for a particular DICOM context (note: not necessarily a
	 * particular SOP instance).
	 * <p>
	 * The UID is built from the station UID, the current date and time and a serial number.
	 *
	 * @param description a description of the UID, useful for debugging. Supply null if you wish.
	 */
	public Uid(String description)
	{
		// The generated value goes through the same validating constructor as a parsed one, with
		// leading zeros disallowed, so it must fit in 64 characters. The timestamp is 14 digits
		// and the serial is at most 10 digits (2147483647). With the two dots that leaves 38
		// characters for the station UID; a longer one makes every call throw
		// IllegalArgumentException. This constructor reads serialCounter, which is initialised
		// only after all the static UIDs declared above it. It must therefore never be used in any
		// of those static initialisers, or it would meet a null counter.
		this(DicomSettings.STATION_UID + "." +
						dateTimeFormatter.format(LocalDateTime.now()) + "." + Uid.nextSerial(),
				description,
				false);
	}

	/**
	 * Gets a standard (or private) UID from a String value.
	 * <p>
	 * If the UID is known, then we return a reference to an internal, static UID.
	 * If this is not known, then a new UID is returned.
	 *
	 * @param value             the value for the uid.
	 * @param allowLeadingZeros set true to allow leading zeros, false to raise an exception if leading zeros are found.
	 * @return the UID.
	 * @throws IllegalArgumentException if any character is invalid, or if the UID is longer than 64 characters.
	 */
	public static Uid getInstance(String value, boolean allowLeadingZeros)
	{
		// For a known value the constant's own description is returned, not the default text.
		return Uid.getInstance(value, Uid.defaultDescription, allowLeadingZeros);
	}

	/**
	 * Gets a standard (or private) UID from a String value.
	 * <p>
	 * If the UID is known, then we return a reference to an internal, static UID.
	 * If this is not known, then a new UID is returned.
	 *
	 * @param value             the value for the uid.
	 * @param description       the Description of the UID, useful for debugging.
	 * @param allowLeadingZeros set true to allow leading zeros, false to raise an exception if leading zeros are found.
	 * @return the UID.
	 * @throws IllegalArgumentException if any character is invalid, or if the UID is longer than 64 characters.
	 */
	public static Uid getInstance(String value, String description, boolean allowLeadingZeros)
	{
		// Constructing first validates and normalises the value. An invalid string throws here
		// before any lookup, and the search below uses the stripped, trimmed value rather than the
		// raw one.
		Uid uid = new Uid(value, description, allowLeadingZeros); // this may throw an IllegalArgumentException
		// if the uid is in the registry, use it from there
		synchronized (registry)
		{
			// TreeSet membership uses compareTo, which compares values only, so contains is true
			// for any object whose value is already registered. ceiling then returns the
			// registered static object itself rather than the new one. Callers depend on this.
			// isRunLengthEncoded, isImplicitVrLittleEndian, getByteOrder and the vendor part of
			// isPrivateStorage compare by identity, so they only recognise these shared instances.
			// For a known value the caller's description is dropped and the constant's own
			// description is kept.
			if (registry.contains(uid))
				return registry.ceiling(uid);
		}
		// not in the registry so try to look for one
		for (Field field : Uid.class.getDeclaredFields())
		{
			// getDeclaredFields also returns the private static UIDs, such as the roots and the
			// private vendor classes, so those resolve to their shared instances too. Reading them
			// succeeds because the reflective caller is this class itself.
			if ((field.getType().equals(Uid.class)) &&
					Modifier.isStatic(field.getModifiers()))
			{
				try
				{
					// The argument is ignored for a static field, so null is enough.
					Uid testUid = (Uid) field.get(null);
					if (uid.value.equals(testUid.value))
					{
						// The field scan runs outside the lock, so two threads can reach this
						// point with the same constant. The second add is ignored because the
						// TreeSet finds an equal element.
						synchronized (registry)
						{ // put in the registry so we find it quicker next time
							// Only static constants ever enter the registry. A value matching no
							// field is never cached, so each lookup of it repeats the full field
							// scan and returns a fresh object.
							registry.add(testUid);
						}
						// The object built at the top of the method is discarded in favour of the
						// shared constant.
						return testUid;
					}
				}
				catch (IllegalAccessException ignored)
				{ // thrown if we cannot access the field; continue with next field
				}
			}
		}
		// uid not found anywhere: return a new uid
		return uid;
	}

	/**
	 * Constructor using the specified value.
	 * <p>
	 * The UID is checked to be valid.
	 * This is a utility, private constructor: do not allow client code to construct a UID that is not standard.
	 * Note therefore that we do not check to see if the UID is not already in the registry.
	 *
	 * @param value       the value for the uid.
	 * @param description the Description of the UID, useful for debugging.
	 * @throws IllegalArgumentException if any character is invalid, or if the UID is longer than 64 characters.
	 */
	private Uid(String value, String description)
	{
		// All static constants are built through this path with leading zeros disallowed. A
		// malformed constant value therefore throws during class initialisation, and that reaches
		// the first user of the class as ExceptionInInitializerError.
		this(value, description, false);
	}

	/**
	 * Constructor using the specified value.
	 * <p>
	 * The UID is checked to be valid.
	 * This is a utility, private constructor: do not allow client code to construct a UID that is not standard.
	 * Note therefore that we do not check to see if the UID is not already in the registry.
	 *
	 * @param value             the value for the uid (NULL bytes are stripped).
	 * @param description       the Description of the UID, useful for debugging.
	 * @param allowLeadingZeros set true to allow leading zeros, false to raise an exception if leading zeros are found.
	 * @throws IllegalArgumentException if any character is invalid, or if the UID is longer than 64 characters.
	 */
	private Uid(String value, String description, boolean allowLeadingZeros)
	{
		// strip out trailing NULL bytes, then surrounding white space
		int length = value.length();
		// DICOM pads an odd-length UI value to even length with a trailing NUL. This loop removes
		// any number of trailing NULs. A null value throws NullPointerException at the length call
		// above.
		while (length > 0 && value.charAt(length - 1) == 0)
		{
			value = value.substring(0, length - 1);
			length = value.length();
		}
		// trim removes every leading and trailing character at or below the space, including NUL.
		// Padding or white space on either side is gone before the length and character checks
		// run.
		value = value.trim();
		// The 64-character limit applies to the stripped value. A 64-digit UID read together with
		// its NUL pad, 65 characters in all, is still accepted.
		length = value.length();
		// check overall length
		if (length > 64)
			throw new IllegalArgumentException("invalid UID (too long - length=" + length + ")");
		// get the UID string
		char c;
		for (int c_i = 0; c_i < length; c_i++)
		{
			c = value.charAt(c_i);
			// Only '.' and digits pass. A sign, a letter or an inner space makes the whole value
			// invalid. This is why nextSerial must never yield a minus sign.
			if (c != '.' && !Character.isDigit(c))
				throw new IllegalArgumentException("invalid character \"" + c + "\" in UID " + value);
			if (c == '.')
			{ // UID must not begin or end with '.'
				// Only the first and last positions are checked here. A dot anywhere else is
				// accepted by this test.
				if (c_i == 0)
					throw new IllegalArgumentException("a UID may not start with \".\"");
				else if (c_i == (length - 1))
					throw new IllegalArgumentException("a UID may not end with \".\"");
			}
		}
		// check for a leading zero in first component
		if (value.startsWith("00"))
			throw new IllegalArgumentException("invalid leading zeros in UID " + value);
		// leading zeros in later components are rejected, or stripped when they are allowed;
		// the scan stops at the first ".0." component
		int zeroPoint = value.indexOf(".0");
		// With leading zeros disallowed, "1.2.05" is rejected because a ".0" is followed by
		// another digit. "1.2.0" is accepted: its ".0" starts at index 3, which is not below
		// length - 2 = 3. "1.0.3" is accepted because its first ".0" is a whole ".0." component,
		// which ends the scan. Here length is the trimmed length measured before the loop.
		while (zeroPoint >= 0 &&
				(zeroPoint < (length - 2)) &&
				(zeroPoint != value.indexOf(".0.")))
		{
			// The first offending component rejects the whole value. The message quotes the value
			// after NUL stripping and trimming.
			if (!allowLeadingZeros)
				throw new IllegalArgumentException("invalid leading zeros in UID " + value);
			value = value.substring(0, zeroPoint) + value.substring(zeroPoint + 1, value.length());
			zeroPoint = value.indexOf(".0");
		}
		// The value is assigned only after all normalisation. It is the sole basis for equals,
		// compareTo, hashCode and the registry lookup in getInstance.
		this.value = value;
		// The description may be null when passed to the public constructor. It takes no part in
		// equality, ordering or hashing, so two UIDs with the same value and different
		// descriptions are equal.
		this.description = description;
	}

	/**
	 * Get the UID as a String of the form n1.n2.n3....
	 */
	@Override
	public String toString()
	{
		// Several static UIDs are built by concatenating a Uid object rather than its value field:
		// the deflated transfer syntax and the three Q/R information model roots. That
		// concatenation calls this method. Returning anything other than the bare value would
		// change those UIDs and every UID derived from them.
		return this.value;
	}

	/**
	 * Get the description of the UID, for debugging purposes only.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Compares with another UID, using lexicographic ordering.
	 */
	public int compareToUid(Uid that)
	{
		// The order is by characters, not numbers: "1.2.10" sorts before "1.2.9" because '1' is
		// less than '9'. The registry TreeSet needs this to be zero exactly when equals is true.
		// That holds because both look only at the value. A null argument throws
		// NullPointerException.
		return this.value.compareTo(that.value);
	}

	/**
	 * Indicates whether this UID is the same as the argument.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Equality is by value alone, so a constant and a fresh object with the same digits are
		// equal here even though identity tests elsewhere tell them apart.
		if ((obj != null) && (obj instanceof Uid them))
			return them.value.equals(this.value);
		else
			return false;
	}

	/**
	 * Gets the hashcode.
	 * <p>
	 * Calculates the hash, which is non-unique, but compatible with equals; i.e. if two objects are equal,
	 * then their hashCodes are the same.
	 */
	@Override
	public int hashCode()
	{
		// The hash is the sum of the character codes: "1.2" gives 49 + 46 + 50 = 145. The same
		// characters in another order, such as "2.1", give the same hash. Equal values always give
		// equal sums, which is all equals requires. At most 64 characters of code 57 or less keep
		// the sum below 3700, so it cannot overflow.
		int hash = 0;
		for (int c_i = 0; c_i < this.value.length(); c_i++)
			hash += this.value.charAt(c_i);
		return hash;
	}

	/**
	 * Indicates whether this UID signifies compressed pixel data.
	 *
	 * @return true if this UID signifies compressed pixel data, false otherwise.
	 */
	public boolean isCompressed()
	{
		String test;
		// RLE lives at ".1.2.5", outside the ".1.2.4" compressed root, so it has to be tested on
		// its own. The identity test only matches the shared rleLossless instance.
		if (this.isRunLengthEncoded()) return true;
		// The compressed root value "1.2.840.10008.1.2.4" is 19 characters. A value such as
		// "1.2.840.10008.1.2.4.50" shares that prefix and counts as compressed. The root itself
		// also matches, because equal length is allowed.
		int length = Uid.compressedTransferSyntaxRoot.value.length();
		if (length <= this.value.length())
		{
			test = this.value.substring(0, length);
			return (test != null) && test.equals(Uid.compressedTransferSyntaxRoot.value);
		}
		else
			return false;
	}

	/**
	 * Indicates whether this UID signifies run length encoding.
	 *
	 * @return true if this UID signifies run length encoding, false otherwise.
	 */
	boolean isRunLengthEncoded()
	{
		// This is an identity test. A Uid carrying the RLE value that was not obtained through
		// getInstance or the constant returns false.
		return (this == Uid.rleLossless);
	}

	/**
	 * Indicates whether this UID signifies implicit VR little endian.
	 *
	 * @return true if this UID signifies implicit VR little endian, false otherwise.
	 */
	public boolean isImplicitVrLittleEndian()
	{
		// This is an identity test, so only the shared constant, or a result of getInstance for
		// that value, returns true.
		return (this == Uid.implicitVrLittleEndian);
	}

	/**
	 * Indicates whether this UID signifies implicit VR little endian or a variant thereof (e.g. RLE).
	 *
	 * @return true if this UID signifies implicit VR little endian or a variant thereof (e.g. RLE), false otherwise.
	 */
	public boolean isImplicitVrFamily()
	{
		// The prefix is "1.2.840.10008.1.2" (17 characters), compared character by character.
		// Every transfer syntax built by extending it also matches: explicit VR little and big
		// endian, deflated, JPEG and RLE. A true result therefore does not mean the data set uses
		// implicit VR.
		int length = Uid.implicitVrLittleEndian.value.length();
		if (this.value.length() >= length)
		{
			String test = this.value.substring(0, length);
			return (test != null) && test.equals(Uid.implicitVrLittleEndian.value);
		}
		else
			return false;
	}

	/**
	 * Gets the byte order implied by this UID.
	 * <p>
	 * Note that all native UIDs (apart from explicit VR big endian) use little endian byte order.
	 *
	 * @return the byte order.
	 */
	public ByteOrder getByteOrder()
	{
		// This is an identity test. Every other object, including an unknown UID or one that is
		// not a transfer syntax, reports little endian.
		if (this == Uid.explicitVrBigEndian)
			return ByteOrder.BIG_ENDIAN;
		else
			return ByteOrder.LITTLE_ENDIAN;
	}

	/**
	 * Indicates whether this is a storage class: either one under the standard storage root,
	 * or one of the known private storage classes.
	 *
	 * @return true if this is a storage class, false otherwise.
	 */
	public boolean isPrivateStorage()
	{
		// && binds tighter than ||. The length and prefix tests therefore form one alternative,
		// and each of the five listed private classes is a separate one. The storage root value
		// "1.2.840.10008.5.1.4.1" is 21 characters. The strict > excludes the root itself, while a
		// value such as "1.2.840.10008.5.1.4.1.1.2" matches. The private classes are compared by
		// identity, so only their shared instances match.
		return (this.value.length() > Uid.storageRoot.value.length()) &&
				this.value.substring(0, Uid.storageRoot.value.length()).equals(
						Uid.storageRoot.value) &&
				!(this.value + ".").startsWith(Uid.qrRoot.value + ".") ||
				this == Uid.gemsPetRawInformationStorage ||
				this == Uid.philipsSpectrumStorage ||
				this == Uid.philipsMrSeriesStorage ||
				this == Uid.philipsExamCardStorage ||
				this == Uid.siemensCsaNonImageStorage;

	}

	/**
	 * Indicates whether this is a patient root query.
	 *
	 * @return true if this is a patient root query, false otherwise.
	 */
	public boolean isPatientRootQuery()
	{
		// The strict > means the patient root value itself is not a query. Its value is
		// "1.2.840.10008.5.1.4.1.2.1", so the FIND class "1.2.840.10008.5.1.4.1.2.1.1" matches.
		return this.value.length() > Uid.patientRootQr.value.length() &&
				this.value.startsWith(Uid.patientRootQr.value);
	}

	/**
	 * Indicates whether this is a query-retrieve UID.
	 *
	 * @return true if this is a query-retrieve UID, false otherwise.
	 */
	public boolean isQueryRetrieve()
	{
		// The Q/R root is "1.2.840.10008.5.1.4.1.2" (23 characters). FIND, MOVE and GET for all
		// three information models match, and so do the three model root values.
		return this.value.length() > Uid.qrRoot.value.length() &&
				this.value.startsWith(Uid.qrRoot.value);
	}

	/**
	 * Indicates whether this is a study root query.
	 *
	 * @return true if this is a study root query, false otherwise.
	 */
	public boolean isStudyRootQuery()
	{
		// The study root value is the Q/R root plus ".2", and the root value itself is excluded by
		// the strict comparison.
		return this.value.length() > Uid.studyRootQr.value.length() &&
				this.value.startsWith(Uid.studyRootQr.value);
	}

	/**
	 * Indicates whether this is a patient/study only query.
	 *
	 * @return true if this is a patient/study only query, false otherwise.
	 */
	public boolean isPatientStudyOnlyQuery()
	{
		// The patient/study only root value is the Q/R root plus ".3", and the root value itself
		// is excluded by the strict comparison.
		return this.value.length() > Uid.patientStudyOnlyRootQr.value.length() &&
				this.value.startsWith(Uid.patientStudyOnlyRootQr.value);
	}

	/**
	 * Indicates whether this is a worklist query.
	 *
	 * @return true if this is a worklist query, false otherwise.
	 */
	public boolean isWorklistQuery()
	{
		// This uses equals, not identity, so it also works for objects that did not come from
		// getInstance.
		return (this.equals(Uid.modalityWorklistFind) || this.equals(Uid.generalPurposeWorklistFind));
	}

	/**
	 * Gets the implementor of a UID.
	 * <p>
	 * The implementor is identified from the known root prefix of the UID; DICOM is returned
	 * if no known root matches.
	 *
	 * @param uid the UID whose implementor is to be found.
	 * @return the implementor of the specified UID.
	 */
	public static Manufacturer getImplementor(Uid uid)
	{
		// A null argument throws NullPointerException. None of the five roots tested below is a
		// prefix of another, so the order of the tests does not change the result. Anything else
		// falls through to the DICOM result, including a UID generated here whose station UID lies
		// outside the local root.
		int length;
		length = Uid.gemsRoot.value.length();
		if (length <= uid.value.length())
		{
			String test = uid.value.substring(0, length);
			if (test != null && test.equals(Uid.gemsRoot.value))
				return Manufacturer.GEMS;
		}
		length = Uid.philipsRoot.value.length();
		if (length <= uid.value.length())
		{
			String test = uid.value.substring(0, length);
			if (test != null && test.equals(Uid.philipsRoot.value))
				return Manufacturer.PHILIPS;
		}
		length = Uid.siemensRoot.value.length();
		if (length <= uid.value.length())
		{
			String test = uid.value.substring(0, length);
			if (test != null && test.equals(Uid.siemensRoot.value))
				return Manufacturer.SIEMENS;
		}
		length = Uid.brukerRoot.value.length();
		if (length <= uid.value.length())
		{
			String test = uid.value.substring(0, length);
			if (test != null && test.equals(Uid.brukerRoot.value))
				return Manufacturer.BRUKER;
		}
		// This is the local root constant declared at the top of the class.
		length = Uid.localRoot.value.length();
		if (length <= uid.value.length())
		{
			String test = uid.value.substring(0, length);
			if (test != null && test.equals(Uid.localRoot.value))
				return Manufacturer.VELSAVIA;
		}
		return Manufacturer.DICOM;
	}

	/**
	 * Gets a list of all the public static UIDs of this class.
	 *
	 * @throws IllegalAccessException If we are unable to access any of the field.
	 */
	public static List<Uid> getAllUids() throws IllegalAccessException
	{
		// getFields returns only public members. The private roots and private vendor classes are
		// never listed. Java does not specify the order of the returned fields, so callers must
		// not rely on declaration order.
		final List<Uid> uids = new ArrayList<>();
		Object obj;
		// get UIDs for SOP classes and transfer syntaxes
		for (Field field : Uid.class.getFields())
		{
			if (Modifier.isStatic(field.getModifiers()) &&
					field.getType() == Uid.class)
			{
				// For a static field the argument is ignored.
				obj = field.get(field);
				uids.add((Uid) obj);
			}
		}
		return uids;
	}

	/**
	 * Gets a Collection of all the known storage classes.
	 *
	 * @return a Collection of all the known storage classes.
	 */
	public static List<Uid> getStorageUids()
	{
		// The list object itself is the lock, and it is filled once on first call. Its emptiness
		// is the only marker that it has not yet been built.
		synchronized (Uid.generalStorageUids)
		{
			if (Uid.generalStorageUids.size() == 0)
			{
				try
				{
					// Each public UID is tested with isPrivateStorage. The private vendor storage
					// classes never appear, because getAllUids skips non-public fields. The one
					// public vendor class does appear.
					for (Uid uid : Uid.getAllUids())
					{
						if (uid.isPrivateStorage())
							Uid.generalStorageUids.add(uid);
					}
				}
				catch (IllegalAccessException access)
				{
					// The fields read are public members of this class, so an access failure is
					// not expected. It is turned into an unchecked error so that callers need no
					// handler.
					throw new InternalError(access.getMessage());
				}
			}
		}
		// The shared cached list is returned, outside the lock. Callers must not modify it,
		// because any change would be seen by every later caller.
		return Uid.generalStorageUids;
	}

	/**
	 * Creates a unique serial number for a UID.
	 *
	 * @return unique ID for this station.
	 */
	private static String nextSerial()
	{
		// The lock on the counter makes the increment and the wrap reset one step. Without it,
		// another thread could increment between the wrap and the reset and get a negative number.
		// Its minus sign is not a legal UID character, so the constructor would throw.
		synchronized (Uid.serialCounter)
		{
			int val = Uid.serialCounter.incrementAndGet();
			// Worked wrap: with the counter at 2147483647 the increment gives -2147483648. The
			// counter is reset to 0 and "0" is returned, and the next call returns "1", so a
			// serial is never negative. The start value comes from nextInt(Integer.MAX_VALUE),
			// which lies in 0 to 2147483646, so the first serial is at least 1. Serials repeat
			// only after about 2^31 calls, and the timestamp in the UID separates those in
			// different seconds.
			if (val == Integer.MIN_VALUE)
			{
				Uid.serialCounter.set(0);
				return "0";
			}
			else
				return Integer.toString(val);
		}
	}

	/**
	 * Test method.
	 */
	public static void main(String[] argv)
	{
		// This writes the known public UIDs as an HTML table on standard output, followed by one
		// freshly generated UID.
		System.out.println("Testing Uid:");
		System.out.println("All known UIDs");
		System.out.println("<html>");
		System.out.println("<body>");
		System.out.println("<table>");
		try
		{
			// Any exception while listing or generating leads to the unit-test failure exit status
			// below.
			for (Uid uid : Uid.getAllUids())
			{
				System.out.println("<tr>");
				System.out.println("<td>" + uid.description + "</td><td>" + uid.value + "</td>");
				System.out.println("</tr>");
			}
			System.out.println("<tr>");
			// This uses the current station UID and clock, so the output differs on every run.
			System.out.println("<td>New UID</td><td>" + (new Uid("A UID")).value + "</td>");
			System.out.println("</tr>");
		}
		catch (Exception exc)
		{
			exc.printStackTrace();
			System.out.println(
					"Uid: *** FAILED ***");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println("</table>");
		System.out.println("</body>");
		System.out.println("</html>");

		// Each call validates a generated value. The loop runs outside the try, so an invalid
		// generated UID, for example from an overlong station UID, ends the run with an uncaught
		// exception instead of the failure exit status.
		for (int i = 0; i < 10000; i++)
			new Uid("A UID");
		System.out.println(
				"Uid: *** PASSED ***");
	}

	/** Compare to another object */
	@Override
	public int compareTo(Object obj)
	{
		// This is the raw Comparable used by the registry TreeSet. A non-Uid argument throws
		// ClassCastException and null throws NullPointerException.
		return this.compareToUid((Uid) obj);
	}
}
