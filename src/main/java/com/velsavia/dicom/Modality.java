package com.velsavia.dicom;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Imaging modalities handled in the DICOM toolkit.
 */
@SuppressWarnings("WeakerAccess")
public enum Modality
{
    /**
     * Declaration order matters: forUid and parse return the first constant that matches, and
     * several codes and storage UIDs are shared between constants.
     */
    ASMT("ASMT",
        new Uid[]{Uid.contentAssessmentResultsStorage},
         "Content assessment results", false),
    AUDIO("AU", new Uid[]{Uid.basicAudioWaveformStorage}, "Audio waveform", false),
    AUTOREFRACTION("AR",
        new Uid[]{Uid.autorefractionMeasurementsStorage}, "Autorefraction", false),
    BDUS("BDUS",
        new Uid[]{Uid.ultrasoundStorage},
         "Bone densitometry (ultrasound)", true),
    BI("BI", new Uid[]{Uid.secondaryCaptureStorage}, "Biomagnetic imaging", true),
    BMD("BMD",
        new Uid[]{Uid.digitalXRayPresentationStorage,
                  Uid.digitalXRayProcessingStorage},
     "Bone Mineral Densitometry (X-Ray)", false),
    COMPUTED_RADIOGRAPHY("CR",
        new Uid[]{Uid.computedRadiographyStorage},
        "Computed radiography", true),
    COMPUTED_TOMOGRAPHY("CT",
        new Uid[]{Uid.ctStorage},
        "Computed tomography", true),
    /**
     * This shares the code "CT" with COMPUTED_TOMOGRAPHY. A lookup by code alone finds the earlier
     * constant, so this one is reached through its name or through its storage UIDs together with
     * the code.
     */
    ENHANCED_COMPUTED_TOMOGRAPHY("CT",
        new Uid[]{Uid.enhancedCtStorage, Uid.legacyEnhancedCtStorage},
        "Enhanced computed tomography", true),
    CT_PROTOCOL("CTPROTOCOL",
        new Uid[]{Uid.ctStorage},
        "Computed tomography protocol", false),
    DIAPHANOGRAPHY("DG",
        new Uid[]{Uid.digitalMammographyPresentationStorage,
            Uid.digitalMammographyProcessingStorage},
        "Diaphanography", true),
    DOCUMENT("DOC", new Uid[]{Uid.secondaryCaptureStorage}, "Document", false),
    DIGITAL_RADIOGRAPHY("DX",
        new Uid[]{Uid.digitalXRayPresentationStorage,
                  Uid.digitalXRayProcessingStorage},
        "Digital radiography", true),
    ELECTROCARDIOGRAPHY("ECG",
        new Uid[]{Uid.cardiacElectrophysiologyWaveformStorage}, "Electrocardiography waveform", false),
    CARDIAC_ELECTROPHYSIOLOGY("EPS",
        new Uid[]{Uid.cardiacElectrophysiologyWaveformStorage}, "Cardiac electrophys waveform", false),
    ENDOSCOPY("ES", new Uid[]{Uid.vlEndoscopicImageStorage}, "Endoscopy", true),
    FIDUCIALS("FID",
        new Uid[]{Uid.spatialFiducialsStorage},
        "Fiducials", false),
    GENERAL_MICROSCOPY("GM",
        new Uid[]{Uid.vlMicroscopicImageStorage},
        "General microscopy", true),
    /**
     * An empty UID array makes getPrimaryStorageUid return null. forUid can then never return this
     * constant, and the static block never lists it as storable.
     */
    HARD_COPY("HC",
        new Uid[]{},
        "Hard copy", false),
    HAEMODYNAMIC_WAVEFORM("HD",
        new Uid[]{Uid.hemodynamicWaveformStorage},
        "Haemodynamic waveform", false),
    INTRA_ORAL_RADIOGRAPHY("IO",
        new Uid[]{Uid.digitalIntraOralPresentationStorage,
                  Uid.digitalIntraOralProcessingStorage},
        "Intra-oral radiography", true),
    INTRA_OCCULAR_LENS_DATA("IO",
        new Uid[]{Uid.intraocularLensCalculationsStorage}, "Intra-occular lens data", false),
    IVOC("IVOC",
        new Uid[]{Uid.intravascularOctPresentationStorage, Uid.intravascularOctProcessingStorage},
        "Intravascular optical coherence tomography", true),
    IVUS("IVUS",
        new Uid[]{Uid.ultrasoundMultiFrameStorage},
        "Intravascular ultrasound", true),
    KERATOMETRY("KER",
        new Uid[]{Uid.keratometryMeasurementsStorage},
        "Keratometry", false),
    KEY_OBJECT_SELECTION("KO",
        new Uid[]{Uid.keyObjectSelectionStorage},
        "Key object selection", false),
    LASER_SURFACE_SCAN("LS",
        new Uid[]{Uid.surfaceScanMeshStorage},
        "Laser surface scan", true),
    MAMMOGRAPHY("MG",
        new Uid[]{Uid.digitalMammographyPresentationStorage,
            Uid.digitalMammographyProcessingStorage},
        "Mammography", true),
    MAGNETIC_RESONANCE("MR",
        new Uid[]{Uid.mrStorage},
        "Magnetic resonance", true),
    ENHANCED_MAGNETIC_RESONANCE("MR",
        new Uid[]{Uid.enhancedMrStorage, Uid.enhancedMrColorStorage, Uid.legacyMrStorage},
        "Enhanced magnetic resonance", true),
    NUCLEAR_MEDICINE("NM",
        new Uid[]{Uid.nmStorage, Uid.nuclearMedicineStorageRetired},
        "Nuclear medicine", true),
    OAM("OAM",
        new Uid[]{},
        "Ophthalmic Axial Measurements", false),
    OPTICAL_COHERENCE_TOMOGRAPHY("OCT",
        new Uid[]{Uid.intravascularOctPresentationStorage, Uid.intravascularOctProcessingStorage},
        "Optical coherence tomography (non-opthalmic)", true),
    OPTHALMIC_PHOTOGRAPHY("OP",
        new Uid[]{Uid.ophthalmicPhotography16BitStorage},
        "Opthalmic photography", true),
    OPTHALMIC_MAPPING("OPM",
        new Uid[]{Uid.secondaryCaptureStorage},
        "Opthalmic mapping", false),
    OPTHALMIC_VISUAL_FIELD("OPV",
        new Uid[]{Uid.ophthalmicVisualFieldStorage},
        "Opthalmic visual field", true),
    OPT("OPT",
        new Uid[]{Uid.ophthalmicTomographyImageStorage},
        "Ophthalmic tomography", true),
    OSS("OSS",
        new Uid[]{Uid.surfaceScanMeshStorage},
        "Optical surface scan", false),
    OTHER("OT",
        new Uid[]{Uid.secondaryCaptureStorage},
        "Other", false),
    PLAN("PLAN",
        new Uid[]{},
        "Plan", false),
    PRESENTATION_STATE("PR",
        new Uid[]{Uid.grayscaleSoftCopyPresentationStateStorage},
        "Presentation state", false),
    POSITRON_EMISSION_TOMOGRAPHY("PT",
        new Uid[]{Uid.petImageStorage},
        "Positron emission tomography", true),
    ENHANCED_POSITRON_EMISSION_TOMOGRAPHY("PT",
        new Uid[]{Uid.enhancedPetImageStorage},
        "Enhanced positron emission tomography", true),
    PANORAMIC_X_RAY("PX",
        new Uid[]{Uid.digitalIntraOralPresentationStorage, Uid.digitalIntraOralProcessingStorage},
        "Panoramic X-ray", true),
    REGISTRATION("REG",
        new Uid[]{Uid.spatialRegistrationStorage},
        "Registration", true),
    RESP("RESP", new Uid[]{Uid.respiratoryWaveformStorage}, "Respiratory Waveform", false),
    RADIO_FLUOROSCOPY("RF",
        new Uid[]{Uid.xRayFluoroStorage},
        "Radio fluoroscopy", true),
    RADIOGRAPHIC_IMAGING("RG",
        new Uid[]{Uid.computedRadiographyStorage},
        "Radiographic imaging", true),
    RADIOTHERAPY_DOSE("RTDOSE",
        new Uid[]{Uid.rtDoseStorage},
        "Radiotherapy dose", false),
    RADIOTHERAPY_IMAGE("RTIMAGE",
        new Uid[]{Uid.rtImageStorage},
        "Radiotherapy image", true),
    RADIOTHERAPY_PLAN("RTPLAN",
        new Uid[]{Uid.rtPlanStorage},
        "Radiotherapy plan", false),
    RADIOTHERAPY_RECORD("RTRECORD",
        new Uid[]{Uid.rtBeamsTreatmentRecordStorage},
        "Radiotherapy record", false),
    RADIOTHERAPY_STRUCTURE_SET("RTSTRUCT",
        new Uid[]{Uid.rtStructureSetStorage},
        "Radiotherapy structure set", false),
    REAL_WORLD_VALUE("RWV",
        new Uid[]{Uid.realWorldValueMappingSop},
        "Real world value map", true),
    SECONDARY_CAPTURE("SC",
        new Uid[]{Uid.secondaryCaptureStorage,
            Uid.multiFrameSingleBitSecondaryCapture,
            Uid.multiFrameGrayscaleByteSecondaryCapture,
            Uid.multiFrameGrayscaleWordSecondaryCapture,
            Uid.multiFrameTrueColorSecondaryCapture},
        "Secondary capture", true),
    SEGMENTATION("SEG",
        new Uid[]{Uid.segmentationStorage},
        "Segmentation",  true),
    SLIDE_MISCROSCOPY("SM",
        new Uid[]{Uid.vlMicroscopicImageStorage},
        "Slide miscroscopy", true),
    STEREOMETRIC_RELATIONSHIP("SMR",
        new Uid[]{Uid.stereometricRelationshipStorage},
        "Stereometric relationship", true),
    /**
     * This shares the code "SR" with SUBJECTIVE_REFRACTION. forUidAndName tells them apart only by
     * the storage UID.
     */
    SR_DOCUMENT("SR",
        new Uid[]{Uid.hemodynamicWaveformStorage},
        "Structured report document", false),
    SUBJECTIVE_REFRACTION("SR",
        new Uid[]{Uid.subjectiveRefractionMeasurementsStorage},
        "Subjective refraction measurements", false),
    STAIN("STAIN",
        new Uid[]{},
        "Automated slide stainer", false),
    THERMOGRAPHY("TG",
        new Uid[]{Uid.secondaryCaptureStorage},
        "Thermography", true),
    ULTRASOUND("US",
        new Uid[]{Uid.ultrasoundMultiFrameStorage,
            Uid.enhancedUltrasoundVolumeStorage,
            Uid.ultrasoundMultiFrameStorageRetired,
            Uid.ultrasoundStorageRetired},
        "Ultrasound", true),
    VISUAL_ACUITY("VA",
        new Uid[]{Uid.visualAcuityMeasurementsStorage},
        "Visual Acuity", false),
    X_RAY_ANGIOGRAPHY("XA",
        new Uid[]{Uid.xRayAngioStorage},
        "X-ray angiography", true),
    EXTERNAL_CAMERA_PHOTOGRAPHY("XC",
        new Uid[]{Uid.vlPhotographicImageStorage},
        "External camera photography", true),

    // retired modalities

    ANGIOSCOPY_RET("AS",
        new Uid[]{Uid.vlEndoscopicImageStorage},
        "Angioscopy (RETIRED)", true),
    COLOR_FLOW_DOPPLER_RET("CD",
        new Uid[]{Uid.ultrasoundMultiFrameStorage},
        "Color flow doppler (RETIRED)", true),
    CINE_FLUOROGRAPHY_RET("CF",
        new Uid[]{Uid.xRayFluoroStorage},
        "Cine fluorography (RETIRED)", true),
    CULPOSCOPY_RET("CP",
        new Uid[]{Uid.vlEndoscopicImageStorage},
        "Culposcopy (RETIRED)", true),
    CYSTOSCOPY_RET("CS",
        new Uid[]{Uid.vlEndoscopicImageStorage},
        "Cystoscopy (RETIRED)", true),
    DIGITAL_FLUOROSCOPY_RET("DF",
        new Uid[]{Uid.xRayFluoroStorage},
        "Digital fluoroscopy (RETIRED)", true),
    DIGITAL_MICROSCOPY_RET("DM",
        new Uid[]{Uid.vlMicroscopicImageStorage},
        "Digital microscopy (RETIRED)", true),
    DIGITAL_SUBTRACTION_ANGIOGRAPHY_RET("DSA",
        new Uid[]{Uid.xRayAngioStorage},
        "Digital subtraction angiography (RETIRED)", true),
    DUPLEX_DOPPLER_RET("DD",
        new Uid[]{Uid.ultrasoundMultiFrameStorage},
        "Duplex doppler", true),
    ECHOCARDIOGRAPHY_RET("EC",
        new Uid[]{Uid.ultrasoundMultiFrameStorage},
        "Echocardiography (RETIRED)", true),
    FLUORESCEIN_ANGIOGRAPHY_RET("FA",
        new Uid[]{Uid.xRayAngioStorage},
        "Fluorescein angiography (RETIRED)", true),
    FUNDOSCOPY_RET("FS",
        new Uid[]{Uid.vlEndoscopicImageStorage},
        "Fundoscopy (RETIRED)", true),
    LAPAROSCOPY_RET("LP",
        new Uid[]{Uid.vlEndoscopicImageStorage},
        "Laparoscopy (RETIRED)", true),
    MAGNETIC_RESONANCE_ANGIOGRAPHY_RET("MA",
        new Uid[]{Uid.mrStorage},
        "MR angiography (RETIRED)", true),
    MAGNETIC_RESONANCE_SPECTROSCOPY_RET("MS",
        new Uid[]{Uid.mrSpectroscopyStorage},
        "MR spectroscopy (RETIRED)", true),
    OPTHALMIC_REFRACTION("OPR",
        new Uid[]{Uid.subjectiveRefractionMeasurementsStorage},
        "Ophthalmic refraction", false),
    SINGLE_PHOTON_EMISSION_COMPUTED_TOMOGRAPHY_RET("ST",
        new Uid[]{Uid.nmStorage},
        "Single photon emission CT", true),
    VIDEOFLUOROGRAPHY_RET("VF",
        new Uid[]{Uid.xRayFluoroStorage},
        "Videofluorography (RETIRED)", true);

    private static final String ANY_LABEL = "Any"; // label for the "any" option
    private final String code; // DICOM modality code
    /**
     * The array is kept as passed, not copied. Index 0 is what getPrimaryStorageUid returns.
     */
    private final Uid[] storageUids; // the UIDs of the modality storage classes, the first is the primary one
    /**
     * This is package-visible so that ask and ModalityComboBox can map a chosen label back to a
     * constant. The labels of storable modalities must therefore be distinct.
     */
    final String label; // label
    private final boolean storable; // true if the modality is storable on a DICOM server

    /**
     * STORABLE_MODALITIES and STORABLE_LABELS are parallel arrays. FILTER_LABELS holds the same
     * labels shifted up by one, with "Any" at index 0.
     */
    private static final Modality[] STORABLE_MODALITIES;
    static final String[] STORABLE_LABELS;
    static final String[] FILTER_LABELS;

    /**
     * An enum's static initializer runs after every constant has been constructed, so values() is
     * complete here.
     */
    static // create the ordered list of storable labels
    {
        List<Modality> storableModalities = new LinkedList<>();
        // add in the typical modalities in a reasonable order
        storableModalities.add(MAGNETIC_RESONANCE);
        storableModalities.add(ENHANCED_MAGNETIC_RESONANCE);
        storableModalities.add(COMPUTED_TOMOGRAPHY);
        storableModalities.add(ENHANCED_COMPUTED_TOMOGRAPHY);
        storableModalities.add(COMPUTED_RADIOGRAPHY);
        storableModalities.add(POSITRON_EMISSION_TOMOGRAPHY);
        storableModalities.add(ENHANCED_POSITRON_EMISSION_TOMOGRAPHY);

        // now go through all modalities
        for (Modality m : values())
        {
            // A modality is listed only if it has at least one storage UID, is flagged storable,
            // and its name does not end in "_RET". Only the name suffix is checked, not the label.
            if (m.getPrimaryStorageUid() != null // must have a non-null storage UID
                && m.storable
                && !m.name().endsWith("_RET") // leave out the retired modalities
                && !storableModalities.contains(m))
            {
                storableModalities.add(m);
            }
        }
        STORABLE_MODALITIES = new Modality[storableModalities.size()];
        STORABLE_LABELS = new String[storableModalities.size()];
        FILTER_LABELS = new String[storableModalities.size() + 1];

        // Because "Any" sits at index 0, STORABLE_LABELS[i] equals FILTER_LABELS[i + 1].
        FILTER_LABELS[0] = ANY_LABEL;
        int i = 0;
        for (Modality m: storableModalities)
        {
            STORABLE_MODALITIES[i] = m;
            STORABLE_LABELS[i] = m.label;
            FILTER_LABELS[i+1] = m.label;
            i++;
        }
    } // static

    /**
     * Constructor for a Modality.
     *
     * @param code        the modality code.
     * @param uids        an array of the Uids of the corresponding StorageSOPClasses (can be empty).
     *                    The first one on the list is the primary StorageSOPClass UID for this code.
     * @param label       the label for the modality.
     * @param isStorable  true if the modality is storable on a DICOM server.
     */
    Modality(final String code, final Uid[] uids, final String label, final boolean isStorable)
    {
        this.code = code;
        this.storageUids = uids;
        this.label = label;
        this.storable = isStorable;
    } // constructor

    /**
     * Gets the Modality for a specified Uid Storage Class UID and modality name.
     *
     * @param uid            the Uid of the StorageSOPClass.
     * @param modalityName   the name of the modality. This can be a modality code (such as "OT" or "US") or the
     *                       enum name ("OTHER" or "ULTRASOUND").
     * @return               the <i>Modality</i> for the specified Storage Class and modality name.
     * @exception InvalidArgumentException the specified modality name is not a known one.
     */
    public static Modality forUidAndName(final Uid uid, final String modalityName) throws InvalidArgumentException
    {
        // The name is trimmed so that padded values, as often read from DICOM strings, still
        // match.
        String name = modalityName;
        if (name != null)
            name = name.trim();

        if (uid != null)
        {
            // With no name, the UID alone decides the result, and the first constant in
            // declaration order wins.
            if (name == null)
            {
                return forUid(uid);
            }

            // look through the codes and names
            try
            {
                for (Modality m: values())
                {
                    // The name must equal either the code or the enum name, ignoring case; no
                    // prefix matching happens here. The UID then picks among constants that share
                    // a code. For example, "CT" with enhancedCtStorage gives
                    // ENHANCED_COMPUTED_TOMOGRAPHY, and "CT" with ctStorage gives
                    // COMPUTED_TOMOGRAPHY.
                    if (m.code.equalsIgnoreCase(name) || m.name().equalsIgnoreCase(name))
                        for (Uid storageUid: m.storageUids)
                        {
                            if (storageUid.equals(uid))
                                return m;
                        }
                }
            }
            catch (IllegalArgumentException ignored) {}
        }
        else if (name != null)
        {
            // With no UID, the name is resolved by parse, which also accepts name prefixes.
            return parse(name);
        }

        // This is reached when both arguments are null, or when no constant pairs the name with
        // the UID. There is no fallback to the name alone here; fromObject supplies that fallback.
        throw new InvalidArgumentException("could not get Modality " + name + " with Storage Class SOP UID " + uid);
    } // forUidAndName

    /**
     * Gets the Modality for a Uid of the StorageSOPClass.
     *
     * @param uid the Uid of the StorageSOPClass.
     * @return the <i>Modality</i> for the specified Storage Class.
     * @throws InvalidArgumentException if the modality for the specified Storage Class is not known.
     */
    public static Modality forUid(final Uid uid) throws InvalidArgumentException
    {
        // The first constant in declaration order that lists the UID wins. For example,
        // secondaryCaptureStorage gives BI, ahead of DOCUMENT, OTHER and SECONDARY_CAPTURE.
        for (Modality m: values())
        {
            for (Uid storageUid: m.storageUids)
            {
                if (storageUid.equals(uid))
                    return m;
            }
        }

        throw new InvalidArgumentException("storage class SOP UID " + uid + " is not known to any modalities");
    } // forUid

    /**
     * Parse the modality name, returning the corresponding Modality.
     *
     * @param name the modality name, which can be either the modality code (like "MR" or "CT") or the
     *             enum name (like "MAGNETIC_RESONANCE" or "COMPUTED_TOMOGRAPHY").
     *
     * @return the corresponding Modality.
     *
     * @throws InvalidArgumentException if the modality is unknown, or null.
     */
    public static Modality parse(final String name) throws InvalidArgumentException
    {
        if (name != null)
        {
            // Both enum names and codes are upper case, so the input is upper-cased before any
            // comparison.
            String nameUC = name.toUpperCase(); // we want only uppercase
            // look for the name first
            for (Modality m : values())
            {
                // Enum names are compared exactly, in declaration order, before codes are tried.
                if (m.name().equals(nameUC))
                    return m;
            }
            // now try the codes
            for (Modality m : values())
            {
                // Codes are compared exactly. A shared code yields the first constant declared
                // with it.
                if (m.toString().equals(nameUC))
                    return m;
            }
            // the series table stores names cut to 16 characters, so a name's start is matched last
            for (Modality m : values())
            {
                if (nameUC.length() > 0 && m.name().startsWith(nameUC))
                    return m;
            }
            throw new InvalidArgumentException(nameUC + " is not a known modality");
        }
        throw new InvalidArgumentException("null modality");
    } // parse

    /**
     * Returns the Modality found in a DICOM object, or null if none is known.
     *
     * @param dcmObj  the DICOM object to check.
     * @return        the Modality found in the object, or null if the modality tag is not present
     *                or if the value is not known.
     */
    public static Modality fromObject(final DCMObject dcmObj)
    {
        String uCaseModality = null;
        // Without this element no name is known, and the method returns null even when a storage
        // class UID is present.
        DicomElement modality = dcmObj.lookupElement(DicomTag.TAG_0008_0060);
        if (modality != null)
            uCaseModality = modality.formatValue(null).toUpperCase(Locale.US);

        Uid scSOPClassUid = null;
        DicomElement scsopclass = dcmObj.lookupElement(DicomTag.TAG_0008_0016);
        if (scsopclass != null)
        {
            try
            {
                // A UID that cannot be read is treated as absent, so matching falls back to the
                // name.
                scSOPClassUid = scsopclass.getUid();
            }
            catch (DCMException ignored)
            {
            }
        }

        if (uCaseModality != null)
        {
            if (scSOPClassUid != null)
            {
                try
                {
                    // Matching the UID together with the name is tried first, because it separates
                    // constants that share a code.
                    return Modality.forUidAndName(scSOPClassUid, uCaseModality);
                }
                catch (InvalidArgumentException ignored)
                {
                }
            }

            // in case there is a problem with the storage class UID,
            // try to match the modality name
            try
            {
                // This runs when there is no UID, or when the UID and name pair matched nothing.
                return Modality.parse(uCaseModality);
            }
            catch (InvalidArgumentException ignored)
            {
            }
        }

        return null;
    } // fromObject

    /**
     * Gets the DICOM code for the modality.
     *
     * @return the code as a String.
     */
    @Override
    public String toString()
    {
        return this.code;
    } // toString

    /**
     * Gets the primary Storage Class Uid for this modality
     *
     * @return the UID, as a <code>Uid</code> object. If no UID is defined for this modality, null is returned.
     */
    public Uid getPrimaryStorageUid()
    {
        // An empty storage UID array gives null rather than an exception.
        if (this.storageUids.length > 0)
            return this.storageUids[0];
        else
            return null;
    } // getPrimaryStorageUid

    /**
     * Determines if this modality is volumetric or not.
     *
     * @return true if it is.
     */
    public boolean isVolumetric()
    {
        // MAGNETIC_RESONANCE_ANGIOGRAPHY_RET counts as volumetric, but
        // MAGNETIC_RESONANCE_SPECTROSCOPY_RET does not, although both count in
        // isMagneticResonance.
        return this == MAGNETIC_RESONANCE ||
               this == ENHANCED_MAGNETIC_RESONANCE ||
               this == MAGNETIC_RESONANCE_ANGIOGRAPHY_RET ||
               this == COMPUTED_TOMOGRAPHY ||
               this == ENHANCED_COMPUTED_TOMOGRAPHY ||
               this == POSITRON_EMISSION_TOMOGRAPHY ||
               this == ENHANCED_POSITRON_EMISSION_TOMOGRAPHY;
    } // isVolumetric

    /**
     * Determines if this modality is storable on a DICOM server or not.
     *
     * @return true if it is storable, false if not.
     */
    public boolean isStorable()
    {
        return this.storable;
    } // isStorable

    /**
     * Determines if this modality is a computed tomography one.
     *
     * @return true if it is.
     */
    public boolean isComputedTomography()
    {
        return this == COMPUTED_TOMOGRAPHY || this == ENHANCED_COMPUTED_TOMOGRAPHY;
    } // isComputedTomography

    /**
     * Determines if this modality is a magnetic resonance one.
     *
     * @return true if it is.
     */
    public boolean isMagneticResonance()
    {
        return this == MAGNETIC_RESONANCE ||
               this == ENHANCED_MAGNETIC_RESONANCE ||
               this == MAGNETIC_RESONANCE_ANGIOGRAPHY_RET ||
               this == MAGNETIC_RESONANCE_SPECTROSCOPY_RET;
    } // isMagneticResonance

    /**
     * Determines if this modality is an enhanced common data structure one.
     *
     * @return true if it is.
     */
    public boolean isEnhanced()
    {
        return this == ENHANCED_MAGNETIC_RESONANCE ||
               this == ENHANCED_COMPUTED_TOMOGRAPHY ||
               this == ENHANCED_POSITRON_EMISSION_TOMOGRAPHY;
    } // isEnhanced

    /**
     * Gets the human-readable label for the modality.
     *
     * @return the label.
     */
    public String getLabel()
    {
        return this.label;
    } // getLabel

    /*------- preferences stuff -------*/

    public static final String MODALITY_KEY = "modality";
    private final static String ALWAYS_ASK_KEY = "modalityAlwaysAsk";
    static final Modality DEFAULT = MAGNETIC_RESONANCE;
    static final boolean ALWAYS_ASK_DEFAULT = true;

    /**
     * Retrieve the user preferred Modality, or return the default
     * if none is specified.
     */
    public static Modality loadPreferred()
    {
        // All four preference methods use this same node.
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        Modality preferredModality = DEFAULT;
        try
        {
            // The stored value is an enum name and is read back through parse. A missing key
            // yields DEFAULT's name, and a value parse rejects leaves DEFAULT in place.
            preferredModality = Modality.parse(prefs.get(MODALITY_KEY, Modality.DEFAULT.name()));
        }
        catch (InvalidArgumentException ignored)
        {
        }

        return preferredModality;
    } // loadPreferred

    /**
     * Store the specified preferred Modality.
     *
     * @param preferredModality the modality to store as the preferred modality.
     */
    public static void savePreferred(final Modality preferredModality)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        // The enum name is stored rather than the code, because codes repeat across constants. A
        // null argument throws here.
        prefs.put(MODALITY_KEY, preferredModality.name());
    } // savePreferred

    /**
     * Determines if the "Always ask" flag is set.
     *
     * @return true if this flag is set.
     */
    public static boolean isAlwaysAsk()
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");

        // The default is true, so the dialog in ask is shown until the user turns the flag off.
        return prefs.getBoolean(ALWAYS_ASK_KEY, ALWAYS_ASK_DEFAULT);
    } // isAlwaysAsk()

    /**
     * Sets or unsets the "Always ask" flag.
     *
     * @param setFlag if true, the flag will be set, otherwise it will be unset.
     */
    public static void setAlwaysAsk(boolean setFlag)
    {
        Preferences prefs = Preferences.userRoot().node("/com/velsavia/dicom");
        prefs.putBoolean(ALWAYS_ASK_KEY, setFlag);
    } // setAlwaysAsk

    /**
     * Asks the user to specify the imaging modality or verify the one already specified
     *
     * @param parent the parent component.
     *
     * @return the Modality. A CancelledException is thrown if the selection is cancelled.
     */
    static Modality ask(Component parent)
    {
        try
        {
            Modality prefModality = Modality.loadPreferred();

            if (Modality.isAlwaysAsk())
            {
                // If the preferred modality is not storable, no index matches and the dialog
                // preselects entry 0.
                int index = 0;
                for (int i = 0; i < STORABLE_MODALITIES.length; i++)
                    if (STORABLE_MODALITIES[i] == prefModality)
                        index = i;

                // The options are Strings, so the result is either one of STORABLE_LABELS or null
                // when the dialog is cancelled or closed.
                String answer = (String) JOptionPane.showInputDialog(
                    parent,
                    "Select the correct imaging modality:",
                    "Imaging modality cannot be determined",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    Modality.STORABLE_LABELS,
                    Modality.STORABLE_LABELS[index]);

                if (answer == null)
                    throw new CancelledException("modality selection cancelled");
                else
                    for (Modality m : Modality.STORABLE_MODALITIES)
                    {
                        // If no label matches, the loop ends and the preferred modality is
                        // returned.
                        if (m.label.equals(answer))
                            return m;
                    }
            }

            // When always-ask is off, the stored preference is returned without showing any
            // dialog.
            return prefModality;
        }
        catch (Throwable t)
        {
            // rethrow without declaring the checked exception
            throw sneakyThrow(t);
        }
    }

    /**
     * This lets ask throw CancelledException and other checked exceptions without declaring them.
     * Callers must still expect CancelledException.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // At the call site T is inferred as RuntimeException, and the cast is erased, so the
        // original throwable propagates unchanged. The method never returns normally.
        throw (T) thrown;
    }

    /*------- unit test stuff --------*/
    /**
     * Unit test method.
     *
     * @param args command line args.
     */
    @SuppressWarnings("ConstantConditions")
    public static void selfTest(final String[] args)
    {
        System.out.println("Testing " + Modality.class.getName());
        try
        {
            for (Modality m : Modality.values())
            {
                System.out.println("Modality " + m.name() + " -> " + m.toString());
            }
            System.out.println("Storable imaging modalities:");
            // The storable modalities and their storage UIDs are printed as an HTML table.
            System.out.println("<html>"); // start of html output
            System.out.println("<body>");
            System.out.println("<table>");
            for (Modality m : Modality.STORABLE_MODALITIES)
            {
                System.out.println("<tr>");
                System.out.print("<td>" + m.label + " " + "storage SOP class</td><td>");
                for (Uid uid : m.storageUids)
                    System.out.print(uid + "<br>");
                System.out.println("</td></tr>");
            }
            System.out.println("</table>");
            System.out.println("</body>");
            System.out.println("</html>");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Only an exception while listing the modalities ends the test with a failure status.
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        // check that every storage class UID belongs to a modality
        for (Uid uid : Uid.getStorageUids())
        {
            try
            {
                // A storage UID that no modality claims produces a warning only, not a failure.
                forUid(uid);
            }
            catch (InvalidArgumentException e)
            {
                System.err.println(Modality.class.getSimpleName() + ": WARNING: " + e.getMessage());
            }
        }

        // This is printed even when warnings were issued above.
        System.out.println(Modality.class.getName() + ": *** PASSED ***");
    } // selfTest
}
