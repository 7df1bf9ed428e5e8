package com.velsavia.apps.perfusion;

import com.velsavia.dicom.Modality;
import com.velsavia.preset.Preset;
import com.velsavia.util.InvalidArgumentException;

import java.text.ParseException;

/**
 * Base class containing AnalysisOptions.
 */
abstract class AnalysisOptions extends Preset {

  /** Preset node key. */
  private static final String SINGLE_INPUT_IMAGE_KEY = "singleInputImage";

  /** Preset node key. */
  private static final String RELAXATION_DELAY_KEY = "relaxationDelay";

  /** The single input image state. */
  private final Boolean singleInputImage;

  /** The contiguousContrasts state. */
  private final Boolean contiguousContrasts;

  /** The number of contrasts. */
  private final Integer numberOfContrasts;

  /** Time between images. */
  private final Float timeBetweenImages;

  /** Number of steady states. */
  private final Integer steadyStates;

  /** The preRegister state. */
  private final Boolean preRegister;

  /** The applySmoothing flag. */
  private final Boolean applySmoothing;

  /** The smoothing FWHM. */
  private final Float fwhmMM;

  /** The sequence modality. */
  private final Modality modality;

  /** The image relaxation delay. */
  private final Float relaxationDelay;

  /** The arterial relaxivity. */
  private final Float arterialRelaxivity;

  /** The tissue relaxivity. */
  private final Float tissueRelaxivity;

  /** The arterial haematocrit. */
  private final Float arterialHaematocrit;

  /** The tissue haematocrit. */
  private final Float tissueHaematocrit;

  /** The svdThresholdPercent. */
  private final Float svdThresholdPercent;

  /** The arrival time units. */
  private final AnalysisTimeUnit arrivalTimeUnits;

  /** The contrast arrival time (or volume). */
  private final Float contrastArrivalTimeOrScan;

  /** The analysis end time (or volume). */
  private final Float analysisEndTimeOrScan;

  /** The AIF selection mode. */
  private final AifSelectionMode aifSelectionMode;

  /** The number of candidate pixels for Auto AIF. */
  private final Integer autoAIFNCandidatePixels;

  /** The number of pixels for Auto AIF. */
  private final Integer autoAIFNPixels;

  /** The tissue lag. */
  private final Integer tissueLag;

  /** The AIF selected flag. */
  private final Boolean selectedFlag;

  /** The show AIF state. */
  private final Boolean showAIF;

  /** The analysis model. */
  private DCEMRIModel analysisModel = null;
  /** The analysis type. */
  private AnalysisType analysisType = null;
  /** The image type. */
  private SequenceType imageType = null;
  /** The alpha parameter. */
  private Float alpha = null;
  /** The reference image type. */
  private ConversionParams referenceImageType = null;

  /**
   * No-argument constructor; all values are left null.
   */
  protected AnalysisOptions() {
    // This leaves every value null. Two instances built this way compare equal only if the
    // superclass state and the mutable fields also match.
    super();
    this.singleInputImage = null;
    this.contiguousContrasts = null;
    this.numberOfContrasts = null;
    this.timeBetweenImages = null;
    this.steadyStates = null;
    this.preRegister = null;
    this.applySmoothing = null;
    this.fwhmMM = null;
    this.modality = null;
    this.relaxationDelay = null;
    this.arterialRelaxivity = null;
    this.tissueRelaxivity = null;
    this.arterialHaematocrit = null;
    this.tissueHaematocrit = null;
    this.svdThresholdPercent = null;
    this.arrivalTimeUnits = null;
    this.contrastArrivalTimeOrScan = null;
    this.analysisEndTimeOrScan = null;
    this.aifSelectionMode = null;
    this.autoAIFNCandidatePixels = null;
    this.autoAIFNPixels = null;
    this.selectedFlag = null;
    this.showAIF = null;
    this.tissueLag = null;
  }

  /**
   * Constructs an {@link AnalysisOptions} from supplied values.
   * @param version              The preset version.
   * @param singleInputImage     The single input image state.
   * @param contiguousContrasts  The contiguousContrasts state.
   * @param numberOfContrasts    The number of contrasts.
   * @param timeBetweenImages    The time between images.
   * @param steadyStates         The number of steady states.
   * @param preRegister          The preRegister state.
   * @param applySmoothing       The applySmoothing state.
   * @param fwhmMM               The FWHM of the smoothing filter (mm).
   * @param modality             The image modality.
   * @param relaxationDelay      The relaxation delay.
   * @param arterialRelaxivity   The arterial relaxivity.
   * @param tissueRelaxivity     The tissue relaxivity.
   * @param arterialHaematocrit  The arterial haematocrit.
   * @param tissueHaematocrit    The tissue haematocrit.
   * @param svdThresholdPercent  The level below which to threshold singular values (percent).
   * @param arrivalTimeUnits     The arrival time units.
   * @param contrastArrivalTimeOrScan The contrast arrival time or volume.
   * @param analysisEndTimeOrScan The analysis end time or volume.
   * @param aifSelectionMode     The AIF selection mode.
   * @param autoAIFNCandidatePixels The number of candidate pixels for AIF selection.
   * @param autoAIFNPixels       The number of pixels for AIF selection.
   * @param selectedFlag         The selected flag.
   * @param showAIF              The show AIF state.
   * @param tissueLag            The tissue lag.
   */
  protected AnalysisOptions(final Double version,
                            final Boolean singleInputImage,
                            final Boolean contiguousContrasts,
                            final Integer numberOfContrasts,
                            final Float timeBetweenImages,
                            final Integer steadyStates,
                            final Boolean preRegister,
                            final Boolean applySmoothing,
                            final Float fwhmMM,
                            final Modality modality,
                            final Float relaxationDelay,
                            final Float arterialRelaxivity,
                            final Float tissueRelaxivity,
                            final Float arterialHaematocrit,
                            final Float tissueHaematocrit,
                            final Float svdThresholdPercent,
                            final AnalysisTimeUnit arrivalTimeUnits,
                            final Float contrastArrivalTimeOrScan,
                            final Float analysisEndTimeOrScan,
                            final AifSelectionMode aifSelectionMode,
                            final Integer autoAIFNCandidatePixels,
                            final Integer autoAIFNPixels,
                            final Boolean selectedFlag,
                            final Boolean showAIF,
                            final Integer tissueLag) {
    // Every field is stored as given, with no checks, so any of them may be null. Null means the
    // value was not specified.
    super(version);
    this.singleInputImage = singleInputImage;
    this.contiguousContrasts = contiguousContrasts;
    this.numberOfContrasts = numberOfContrasts;
    this.timeBetweenImages = timeBetweenImages;
    this.steadyStates = steadyStates;
    this.preRegister = preRegister;
    this.applySmoothing = applySmoothing;
    this.fwhmMM = fwhmMM;
    this.modality = modality;
    this.relaxationDelay = relaxationDelay;
    this.arterialRelaxivity = arterialRelaxivity;
    this.tissueRelaxivity = tissueRelaxivity;
    this.arterialHaematocrit = arterialHaematocrit;
    this.tissueHaematocrit = tissueHaematocrit;
    this.svdThresholdPercent = svdThresholdPercent;
    this.arrivalTimeUnits = arrivalTimeUnits;
    this.contrastArrivalTimeOrScan = contrastArrivalTimeOrScan;
    this.analysisEndTimeOrScan = analysisEndTimeOrScan;
    this.aifSelectionMode = aifSelectionMode;
    this.autoAIFNCandidatePixels = autoAIFNCandidatePixels;
    this.autoAIFNPixels = autoAIFNPixels;
    this.selectedFlag = selectedFlag;
    this.showAIF = showAIF;
    this.tissueLag = tissueLag;
  }

  /**
   * Constructs a legacy {@link AnalysisOptions} from supplied values.
   * @param version              The preset version.
   * @param singleInputImage     The single input image state.
   * @param contiguousContrasts  The contiguousContrasts state.
   * @param numberOfContrasts    The number of contrasts.
   * @param timeBetweenImages    The time between images.
   * @param steadyStates         The number of steady states.
   * @param preRegister          The preRegister state.
   * @param applySmoothing       The applySmoothing state.
   * @param fwhmMM               The FWHM of the smoothing filter (mm).
   * @param relaxationDelay      The relaxation delay.
   * @param arterialRelaxivity   The arterial relaxivity.
   * @param tissueRelaxivity     The tissue relaxivity.
   * @param arterialHaematocrit  The arterial haematocrit.
   * @param arrivalTimeUnits     The arrival time units.
   * @param contrastArrivalTimeOrScan The contrast arrival time or volume.
   * @param analysisEndTimeOrScan The analysis end time or volume.
   * @param aifSelectionMode     The AIF selection mode.
   * @param autoAIFNCandidatePixels The number of candidate pixels for AIF selection.
   * @param autoAIFNPixels       The number of pixels for AIF selection.
   * @param selectedFlag         The selected flag.
   * @param showAIF              The show AIF state.
   * @param tissueLag            The tissue lag.
   */
  protected AnalysisOptions(final Double version,
                            final Boolean singleInputImage,
                            final Boolean contiguousContrasts,
                            final Integer numberOfContrasts,
                            final Float timeBetweenImages,
                            final Integer steadyStates,
                            final Boolean preRegister,
                            final Boolean applySmoothing,
                            final Float fwhmMM,
                            final Float relaxationDelay,
                            final Float arterialRelaxivity,
                            final Float tissueRelaxivity,
                            final Float arterialHaematocrit,
                            final AnalysisTimeUnit arrivalTimeUnits,
                            final Float contrastArrivalTimeOrScan,
                            final Float analysisEndTimeOrScan,
                            final AifSelectionMode aifSelectionMode,
                            final Integer autoAIFNCandidatePixels,
                            final Integer autoAIFNPixels,
                            final Boolean selectedFlag,
                            final Boolean showAIF,
                            final Integer tissueLag) {
    super(version);
    this.singleInputImage = singleInputImage;
    this.contiguousContrasts = contiguousContrasts;
    this.numberOfContrasts = numberOfContrasts;
    this.timeBetweenImages = timeBetweenImages;
    this.steadyStates = steadyStates;
    this.preRegister = preRegister;
    this.applySmoothing = applySmoothing;
    this.fwhmMM = fwhmMM;
    this.arterialRelaxivity = arterialRelaxivity;
    this.tissueRelaxivity = tissueRelaxivity;
    this.relaxationDelay = relaxationDelay;
    // The legacy signature has no modality, tissueHaematocrit or svdThresholdPercent parameter.
    // Because of this, an argument list of this shape selects this constructor rather than the
    // full one.
    this.arterialHaematocrit = arterialHaematocrit;
    this.arrivalTimeUnits = arrivalTimeUnits;
    this.contrastArrivalTimeOrScan = contrastArrivalTimeOrScan;
    this.analysisEndTimeOrScan = analysisEndTimeOrScan;
    this.aifSelectionMode = aifSelectionMode;
    this.showAIF = showAIF;
    this.autoAIFNCandidatePixels = autoAIFNCandidatePixels;
    this.autoAIFNPixels = autoAIFNPixels;
    this.selectedFlag = selectedFlag;
    this.tissueLag = tissueLag;

    // items not supplied to this constructor are left null.
    this.modality = null;
    this.tissueHaematocrit = null;
    this.svdThresholdPercent = null;
  }


  /**
   * Constructs an {@link AnalysisOptions} by reading in from an XML fragment.
   *
   * @param xmlFragment The XML fragment.
   * @throws ParseException If the XML fragment could not be parsed.
   */
  public AnalysisOptions(final String xmlFragment) throws ParseException {
    super(xmlFragment, false);

    // SINGLE_INPUT_IMAGE_KEY and RELAXATION_DELAY_KEY are shared with toString. Renaming one
    // changes both the key that is read and the text that is written.
    this.singleInputImage = this.extractBoolean(xmlFragment, SINGLE_INPUT_IMAGE_KEY);
    this.contiguousContrasts = this.extractBoolean(xmlFragment, "contiguousContrasts");
    this.numberOfContrasts = extractInteger(xmlFragment, "numberOfContrasts", false);
    this.timeBetweenImages = extractFloat(xmlFragment, "timeBetweenImages", false);
    this.preRegister = extractBoolean(xmlFragment, "preRegister");
    this.applySmoothing = extractBoolean(xmlFragment, "applySmoothing");
    this.fwhmMM = extractFloat(xmlFragment, "fwhmMM", false);
    this.steadyStates = extractInteger(xmlFragment, "steadyStates", false);
    // An unrecognised modality string is treated like a missing one. The field stays null and the
    // InvalidArgumentException does not escape, so only the extract calls can make this
    // constructor fail.
    String modalityAsString = extractValue(xmlFragment, "modality", false);
    Modality tmpModality = null;
    if (modalityAsString != null) {
      try {
        tmpModality = Modality.parse(modalityAsString);
      } catch (InvalidArgumentException e) {
        // leave it as null
      }
    }
    this.modality = tmpModality;

    this.relaxationDelay = extractFloat(xmlFragment, RELAXATION_DELAY_KEY, false);
    this.arterialRelaxivity = extractFloat(xmlFragment, "arterialRelaxivity", false);
    this.tissueRelaxivity = extractFloat(xmlFragment, "tissueRelaxivity", false);
    this.arterialHaematocrit = extractFloat(xmlFragment, "arterialHaematocrit", false);
    this.tissueHaematocrit = extractFloat(xmlFragment, "tissueHaematocrit", false);
    this.svdThresholdPercent = extractFloat(xmlFragment, "svdThresholdPercent", false);
    // An arrival time unit that cannot be recognised leaves the field null, the same as when the
    // key is absent.
    String arrivalTimeUnitsAsString = extractValue(xmlFragment, "arrivalTimeUnits", false);
    AnalysisTimeUnit tmpArrivalTimeUnits = null;
    if (arrivalTimeUnitsAsString != null) {
      try {
        tmpArrivalTimeUnits = AnalysisTimeUnit.fromString(arrivalTimeUnitsAsString);
      } catch (InvalidArgumentException e) {
        // leave it as null
      }
    }
    this.arrivalTimeUnits = tmpArrivalTimeUnits;

    this.contrastArrivalTimeOrScan = extractFloat(xmlFragment, "contrastArrivalTimeOrScan", false);
    this.analysisEndTimeOrScan = extractFloat(xmlFragment, "analysisEndTimeOrScan", false);
    // The XML key is "AIFSelectionMode", with a leading capital. toString writes the same
    // spelling, so the two must be kept in step.
    String aifSelectionModeString = this.extractValue(xmlFragment, "AIFSelectionMode", false);
    AifSelectionMode tmpAifSelectionMode = null;
    if (aifSelectionModeString != null) {
      try {
        tmpAifSelectionMode = AifSelectionMode.fromString(aifSelectionModeString);
      } catch (InvalidArgumentException e) {
        // leave it as null
      }
    }
    this.aifSelectionMode = tmpAifSelectionMode;
    this.autoAIFNCandidatePixels = this.extractInteger(xmlFragment, "autoAIFNCandidatePixels", false);
    this.autoAIFNPixels = this.extractInteger(xmlFragment, "autoAIFNPixels", false);
    this.showAIF = extractBoolean(xmlFragment, "showAIF");
    this.tissueLag = extractInteger(xmlFragment, "tissueLag", false);
    // The selected flag is stored under AifSelectionMode.writeAutoAifRoisKey, not under a key of
    // its own. toString uses the same constant.
    this.selectedFlag = extractBoolean(xmlFragment, AifSelectionMode.writeAutoAifRoisKey);
  }

  /**
   * Returns the single input image state.
   *
   * @return The single input image state.
   */
  Boolean getSingleInputImage() {
    return this.singleInputImage;
  }

  /**
   * Returns the contiguousContrasts toggle state.
   *
   * @return The contiguousContrasts toggle state.
   */
  Boolean getContiguousContrasts() {
    return this.contiguousContrasts;
  }

  /**
   * Returns the number of contrasts.
   *
   * @return The number of contrasts.
   */
  Integer getNumberOfContrasts() {
    return this.numberOfContrasts;
  }

  /**
   * Returns the time between images.
   *
   * @return The time between images.
   */
  Float getTimeBetweenImages() {
    return this.timeBetweenImages;
  }

  /**
   * Returns the number of steady states.
   *
   * @return The number of steady states.
   */
  Integer getSteadyStates() {
    return this.steadyStates;
  }

  /**
   * Returns the preRegister toggle state.
   *
   * @return The preRegister toggle state.
   */
  Boolean getPreRegister() {
    return this.preRegister;
  }

  /**
   * Returns whether image is to be smoothed.
   *
   * @return Whether image is to be smoothed.
   */
  Boolean getApplySmoothing() {
    return this.applySmoothing;
  }

  /**
   * Returns the smoothing FWHM (mm).
   *
   * @return The smoothing FWHM (mm).
   */
  Float getFwhmMM() {
    return this.fwhmMM;
  }

  /**
   * Returns the sequence modality.
   *
   * @return the sequence modality.
   */
  Modality getModality() {
    // This is null when the key is absent, when the text is not a recognised modality, or when the
    // legacy constructor was used.
    return this.modality;
  }

  /**
   * Returns the relaxation delay.
   *
   * @return The relaxation delay.
   */
  Float getRelaxationDelay() {
    return this.relaxationDelay;
  }

  /**
   * Returns the arterial relaxivity.
   *
   * @return The arterial relaxivity.
   */
  Float getArterialRelaxivity() {
    return this.arterialRelaxivity;
  }

  /**
   * Returns the tissue relaxivity.
   *
   * @return The tissue relaxivity.
   */
  Float getTissueRelaxivity() {
    return this.tissueRelaxivity;
  }

  /**
   * Returns the arterial haematocrit.
   *
   * @return The arterial haematocrit.
   */
  Float getArterialHaematocrit() {
    return this.arterialHaematocrit;
  }

  /**
   * Returns the tissue haematocrit.
   *
   * @return The tissue haematocrit.
   */
  Float getTissueHaematocrit() {
    // This is null when the legacy constructor was used, because that constructor takes no tissue
    // haematocrit.
    return this.tissueHaematocrit;
  }

  /**
   * Gets the SVD threshold percent.
   *
   * @return The SVD threshold percent.
   */
  Float getSvdThresholdPercent() {
    // This is null when the legacy constructor was used or the key is absent.
    return this.svdThresholdPercent;
  }

  /**
   * Returns the arrival time units.
   *
   * @return The arrival time units.
   */
  AnalysisTimeUnit getArrivalTimeUnits() {
    // This is null when the key is absent or its text is not a recognised unit.
    return this.arrivalTimeUnits;
  }

  /**
   * Returns the contrast arrival time or volume.
   *
   * @return The contrast arrival time or volume.
   */
  Float getContrastArrivalTimeOrScan() {
    // Read this together with getArrivalTimeUnits to tell whether the value is a time or a volume.
    return this.contrastArrivalTimeOrScan;
  }

  /**
   * Returns the analysis end time or volume.
   *
   * @return The analysis end time or volume.
   */
  Float getAnalysisEndTimeOrScan() {
    return this.analysisEndTimeOrScan;
  }

  /**
   * Returns the AIF selection mode.
   *
   * @return The AIF selection mode.
   */
  AifSelectionMode getAifSelectionMode() {
    // This is null when the key is absent or the mode text is not recognised.
    return this.aifSelectionMode;
  }

  /**
   * Returns the number of candidate pixels for Auto AIF.
   *
   * @return The number of candidate pixels for Auto AIF.
   */
  Integer getAutoAIFNCandidatePixels() {
    return this.autoAIFNCandidatePixels;
  }

  /**
   * Returns the number of pixels for Auto AIF.
   *
   * @return The number of pixels for Auto AIF.
   */
  Integer getAutoAIFNPixels() {
    return this.autoAIFNPixels;
  }

  /**
   * Returns the tissue lag.
   *
   * @return The tissue lag.
   */
  Integer getTissueLag() {
    return this.tissueLag;
  }

  /**
   * Returns the showAIF state.
   *
   * @return The showAIF state.
   */
  Boolean getShowAIF() {
    return this.showAIF;
  }

  /**
   * Returns the selectedFlag state for AIF ROIs included in Auto AIF (if any).
   *
   * @return The selectedFlag state.
   */
  Boolean getSelectedFlag() {
    // This is read from and written to the key AifSelectionMode.writeAutoAifRoisKey.
    return this.selectedFlag;
  }

  /**
   * Returns the analysis model.
   *
   * @return The analysis model.
   */
  DCEMRIModel getAnalysisModel() {
    return this.analysisModel;
  }

  /**
   * Sets the analysis model.
   *
   * @param analysisModel The analysis model.
   */
  void setAnalysisModel(final DCEMRIModel analysisModel) {
    // This field is never read from XML and is not set by any constructor. It stays null until
    // this setter is called, and it affects equals.
    this.analysisModel = analysisModel;
  }

  /**
   * Returns the analysis type.
   *
   * @return The analysis type.
   */
  AnalysisType getAnalysisType() {
    return this.analysisType;
  }

  /**
   * Sets the analysis type.
   *
   * @param analysisType The analysis type.
   */
  void setAnalysisType(final AnalysisType analysisType) {
    this.analysisType = analysisType;
  }

  /**
   * Returns the image type.
   *
   * @return the image type.
   */
  SequenceType getImageType() {
    return this.imageType;
  }

  /**
   * Sets the image type to use in the analysis.
   *
   * @param aType The image type.
   */
  void setImageType(final SequenceType aType) {
    // Like the other mutable settings, this is not read from XML and it takes part in equals.
    this.imageType = aType;
  }

  /**
   * Returns the alpha parameter.
   *
   * @return the alpha parameter.
   */
  Float getAlpha() {
    return this.alpha;
  }

  /**
   * Sets the alpha parameter.
   *
   * @param alpha the alpha parameter.
   */
  void setAlpha(final Float alpha) {
    this.alpha = alpha;
  }

  /**
   * Returns the reference tissue image type.
   *
   * @return the reference tissue image type.
   */
  ConversionParams getReferenceImageType() {
    return this.referenceImageType;
  }

  /**
   * Sets the reference tissue image type.
   *
   * @param referenceImageType the reference tissue image type.
   */
  void setReferenceImageType(final ConversionParams referenceImageType) {
    this.referenceImageType = referenceImageType;
  }

  /**
   * Gets the name of the node where the preset is stored.
   *
   * @return the node name.
   */
  @Override
  abstract public String getNodeName();

  /**
   * Only non-null values are written, each as ",key=value" after the superclass text. The keys
   * follow the XML key names.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(super.toString());

    if (this.singleInputImage != null) {
      sb.append("," + SINGLE_INPUT_IMAGE_KEY + "=" + this.singleInputImage.toString());
    }
    if (this.contiguousContrasts != null) {
      sb.append(",contiguousContrasts=" + this.contiguousContrasts.toString());
    }
    if (this.numberOfContrasts != null) {
      sb.append(",numberOfContrasts=" + this.numberOfContrasts.toString());
    }
    if (this.timeBetweenImages != null) {
      sb.append(",timeBetweenImages=" + this.timeBetweenImages.toString());
    }
    if (this.steadyStates != null) {
      sb.append(",steadyStates=" + this.steadyStates.toString());
    }
    if (this.preRegister != null) {
      sb.append(",preRegister=" + this.preRegister.toString());
    }
    // fwhmMM is written only when applySmoothing is non-null. An instance with a width but no
    // smoothing flag shows no width here, yet equals still compares the width.
    if (this.applySmoothing != null) {
      sb.append(",applySmoothing=" + this.applySmoothing.toString());
      if (this.fwhmMM != null) {
        sb.append(",fwhmMM=" + this.fwhmMM.toString());
      }
    }
    if (this.modality != null) {
      sb.append(",modality=" + this.modality.toString());
    }
    if (this.relaxationDelay != null) {
      sb.append("," + RELAXATION_DELAY_KEY + "=" + this.relaxationDelay.toString());
    }
    if (this.arterialRelaxivity != null) {
      sb.append(",arterialRelaxivity=" + this.arterialRelaxivity.toString());
    }
    if (this.tissueRelaxivity != null) {
      sb.append(",tissueRelaxivity=" + this.tissueRelaxivity.toString());
    }
    if (this.arterialHaematocrit != null) {
      sb.append(",arterialHaematocrit=" + this.arterialHaematocrit.toString());
    }
    if (this.tissueHaematocrit != null) {
      sb.append(",tissueHaematocrit=" + this.tissueHaematocrit.toString());
    }
    if (this.svdThresholdPercent != null) {
      sb.append(",svdThresholdPercent=" + this.svdThresholdPercent.toString());
    }
    if (this.arrivalTimeUnits != null) {
      sb.append(",arrivalTimeUnits=" + this.arrivalTimeUnits.toString());
    }
    if (this.contrastArrivalTimeOrScan != null) {
      sb.append(",contrastArrivalTimeOrScan=" + this.contrastArrivalTimeOrScan.toString());
    }
    if (this.analysisEndTimeOrScan != null) {
      sb.append(",analysisEndTimeOrScan=" + this.analysisEndTimeOrScan.toString());
    }
    if (this.aifSelectionMode != null) {
      sb.append(",AIFSelectionMode=" + this.aifSelectionMode.toString());
    }
    if (this.autoAIFNCandidatePixels != null) {
      sb.append(",autoAIFNCandidatePixels=" + this.autoAIFNCandidatePixels.toString());
    }
    if (this.autoAIFNPixels != null) {
      sb.append(",autoAIFNPixels=" + this.autoAIFNPixels.toString());
    }
    if (this.tissueLag != null) {
      sb.append(",tissueLag=" + this.tissueLag.toString());
    }
    if (this.showAIF != null) {
      sb.append(",showAIF=" + this.showAIF.toString());
    }
    if (this.selectedFlag != null) {
      sb.append("," + AifSelectionMode.writeAutoAifRoisKey + "=" + this.selectedFlag.toString());
    }

    // Only the class name of the model is written, while equals calls the model's own equals. Two
    // instances can print the same text and still compare unequal.
    if (this.analysisModel != null) {
      sb.append(",DCEMRIModelClass=" + this.analysisModel.getClass().getName());
    }
    if (this.analysisType != null) {
      sb.append(",analysisType=" + this.analysisType.toString());
    }
    if (this.imageType != null) {
      sb.append(",imageType=" + this.imageType.toString());
    }
    if (this.alpha != null) {
      sb.append(",alpha=" + this.alpha.toString());
    }
    if (this.referenceImageType != null) {
      sb.append(",referenceImageType=" + this.referenceImageType.toString());
    }

    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {
    // check the types
    if (!(obj instanceof AnalysisOptions)) {
      return false;
    }
    AnalysisOptions other = (AnalysisOptions) obj;
    // The superclass comparison runs first, and only then is each field compared in turn.
    if (!super.equals(obj)) {
      return false;
    }

    // For each field, two nulls match, null against non-null does not match, and otherwise the
    // boxed equals decides. A Float 0.0 and -0.0 therefore differ, and two NaN values are equal.
    if (this.singleInputImage != null) {
      if (other.singleInputImage == null) {
        return false;
      }
      if (!this.singleInputImage.equals(other.singleInputImage)) {
        return false;
      }
    } else {
      if (other.singleInputImage != null) {
        return false;
      }
    }

    if (this.contiguousContrasts != null) {
      if (other.contiguousContrasts == null) {
        return false;
      }
      if (!this.contiguousContrasts.equals(other.contiguousContrasts)) {
        return false;
      }
    } else {
      if (other.contiguousContrasts != null) {
        return false;
      }
    }

    if (this.numberOfContrasts != null) {
      if (other.numberOfContrasts == null) {
        return false;
      }
      if (!this.numberOfContrasts.equals(other.numberOfContrasts)) {
        return false;
      }
    } else {
      if (other.numberOfContrasts != null) {
        return false;
      }
    }

    if (this.timeBetweenImages != null) {
      if (other.timeBetweenImages == null) {
        return false;
      }
      if (!this.timeBetweenImages.equals(other.timeBetweenImages)) {
        return false;
      }
    } else {
      if (other.timeBetweenImages != null) {
        return false;
      }
    }

    if (this.steadyStates != null) {
      if (other.steadyStates == null) {
        return false;
      }
      if (!this.steadyStates.equals(other.steadyStates)) {
        return false;
      }
    } else {
      if (other.steadyStates != null) {
        return false;
      }
    }

    if (this.preRegister != null) {
      if (other.preRegister == null) {
        return false;
      }
      if (!this.preRegister.equals(other.preRegister)) {
        return false;
      }
    } else {
      if (other.preRegister != null) {
        return false;
      }
    }

    if (this.applySmoothing != null) {
      if (other.applySmoothing == null) {
        return false;
      }
      if (!this.applySmoothing.equals(other.applySmoothing)) {
        return false;
      }
    } else {
      if (other.applySmoothing != null) {
        return false;
      }
    }

    if (this.fwhmMM != null) {
      if (other.fwhmMM == null) {
        return false;
      }
      if (!this.fwhmMM.equals(other.fwhmMM)) {
        return false;
      }
    } else {
      if (other.fwhmMM != null) {
        return false;
      }
    }

    if (this.modality != null) {
      if (other.modality == null) {
        return false;
      }
      if (!this.modality.equals(other.modality)) {
        return false;
      }
    } else {
      if (other.modality != null) {
        return false;
      }
    }

    if (this.relaxationDelay != null) {
      if (other.relaxationDelay == null) {
        return false;
      }
      if (!this.relaxationDelay.equals(other.relaxationDelay)) {
        return false;
      }
    } else {
      if (other.relaxationDelay != null) {
        return false;
      }
    }

    if (this.arterialRelaxivity != null) {
      if (other.arterialRelaxivity == null) {
        return false;
      }
      if (!this.arterialRelaxivity.equals(other.arterialRelaxivity)) {
        return false;
      }
    } else {
      if (other.arterialRelaxivity != null) {
        return false;
      }
    }

    if (this.tissueRelaxivity != null) {
      if (other.tissueRelaxivity == null) {
        return false;
      }
      if (!this.tissueRelaxivity.equals(other.tissueRelaxivity)) {
        return false;
      }
    } else {
      if (other.tissueRelaxivity != null) {
        return false;
      }
    }

    if (this.arterialHaematocrit != null) {
      if (other.arterialHaematocrit == null) {
        return false;
      }
      if (!this.arterialHaematocrit.equals(other.arterialHaematocrit)) {
        return false;
      }
    } else {
      if (other.arterialHaematocrit != null) {
        return false;
      }
    }

    if (this.tissueHaematocrit != null) {
      if (other.tissueHaematocrit == null) {
        return false;
      }
      if (!this.tissueHaematocrit.equals(other.tissueHaematocrit)) {
        return false;
      }
    } else {
      if (other.tissueHaematocrit != null) {
        return false;
      }
    }

    if (this.svdThresholdPercent != null) {
      if (other.svdThresholdPercent == null) {
        return false;
      }
      if (!this.svdThresholdPercent.equals(other.svdThresholdPercent)) {
        return false;
      }
    } else {
      if (other.svdThresholdPercent != null) {
        return false;
      }
    }

    if (this.arrivalTimeUnits != null) {
      if (other.arrivalTimeUnits == null) {
        return false;
      }
      if (!this.arrivalTimeUnits.equals(other.arrivalTimeUnits)) {
        return false;
      }
    } else {
      if (other.arrivalTimeUnits != null) {
        return false;
      }
    }

    if (this.contrastArrivalTimeOrScan != null) {
      if (other.contrastArrivalTimeOrScan == null) {
        return false;
      }
      if (!this.contrastArrivalTimeOrScan.equals(other.contrastArrivalTimeOrScan)) {
        return false;
      }
    } else {
      if (other.contrastArrivalTimeOrScan != null) {
        return false;
      }
    }


    if (this.analysisEndTimeOrScan != null) {
      if (other.analysisEndTimeOrScan == null) {
        return false;
      }
      if (!this.analysisEndTimeOrScan.equals(other.analysisEndTimeOrScan)) {
        return false;
      }
    } else {
      if (other.analysisEndTimeOrScan != null) {
        return false;
      }
    }

    if (this.aifSelectionMode != null) {
      if (other.aifSelectionMode == null) {
        return false;
      }
      if (!this.aifSelectionMode.equals(other.aifSelectionMode)) {
        return false;
      }
    } else {
      if (other.aifSelectionMode != null) {
        return false;
      }
    }

    if (this.autoAIFNCandidatePixels != null) {
      if (other.autoAIFNCandidatePixels == null) {
        return false;
      }
      if (!this.autoAIFNCandidatePixels.equals(other.autoAIFNCandidatePixels)) {
        return false;
      }
    } else {
      if (other.autoAIFNCandidatePixels != null) {
        return false;
      }
    }

    if (this.autoAIFNPixels != null) {
      if (other.autoAIFNPixels == null) {
        return false;
      }
      if (!this.autoAIFNPixels.equals(other.autoAIFNPixels)) {
        return false;
      }
    } else {
      if (other.autoAIFNPixels != null) {
        return false;
      }
    }

    if (this.showAIF != null) {
      if (other.showAIF == null) {
        return false;
      }
      if (!this.showAIF.equals(other.showAIF)) {
        return false;
      }
    } else {
      if (other.showAIF != null) {
        return false;
      }
    }

    if (this.selectedFlag != null) {
      if (other.selectedFlag == null) {
        return false;
      }
      if (!this.selectedFlag.equals(other.selectedFlag)) {
        return false;
      }
    } else {
      if (other.selectedFlag != null) {
        return false;
      }
    }

    if (this.tissueLag != null) {
      if (other.tissueLag == null) {
        return false;
      }
      if (!this.tissueLag.equals(other.tissueLag)) {
        return false;
      }
    } else {
      if (other.tissueLag != null) {
        return false;
      }
    }

    // The five mutable fields also take part in equality. Calling a setter after construction can
    // change whether two instances are equal.
    if (this.analysisModel != null) {
      if (other.analysisModel == null) {
        return false;
      }
      if (!this.analysisModel.equals(other.analysisModel)) {
        return false;
      }
    } else {
      if (other.analysisModel != null) {
        return false;
      }
    }

    if (this.analysisType != null) {
      if (other.analysisType == null) {
        return false;
      }
      if (!this.analysisType.equals(other.analysisType)) {
        return false;
      }
    } else {
      if (other.analysisType != null) {
        return false;
      }
    }

    if (this.imageType != null) {
      if (other.imageType == null) {
        return false;
      }
      if (!this.imageType.equals(other.imageType)) {
        return false;
      }
    } else {
      if (other.imageType != null) {
        return false;
      }
    }

    if (this.alpha != null) {
      if (other.alpha == null) {
        return false;
      }
      if (!this.alpha.equals(other.alpha)) {
        return false;
      }
    } else {
      if (other.alpha != null) {
        return false;
      }
    }

    if (this.referenceImageType != null) {
      if (other.referenceImageType == null) {
        return false;
      }
      if (!this.referenceImageType.equals(other.referenceImageType)) {
        return false;
      }
    } else {
      if (other.referenceImageType != null) {
        return false;
      }
    }

    return true;
  }

}
