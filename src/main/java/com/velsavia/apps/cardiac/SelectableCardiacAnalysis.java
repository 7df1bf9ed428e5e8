package com.velsavia.apps.cardiac;

import java.util.List;

/**
 * Base class for abstract cardiac quantification operators with parameters
 */
public abstract class SelectableCardiacAnalysis implements CardiacAnalysis
  {
  /** Are the time points contiguous, or individually ordered? */
  protected final boolean contiguousTimes;

  /** The number of time points, or 0 if not set. */
  protected final Integer nTimePoints;

  /**
	 * If true, write a PDF report.
	 */
	protected final boolean pdfReport;

  /**
   * If true, be verbose.
   */
  protected final boolean verbose;

   /**
   * Constructor to leave all fields empty.
   */
  public SelectableCardiacAnalysis()
    {
    super();
    this.contiguousTimes = false;
    // Zero stands for "number of time points not set".
    this.nTimePoints = 0;
    this.pdfReport = false;
    this.verbose = false;
    }

  /**
   * Constructor.
   */
  public SelectableCardiacAnalysis(final boolean contiguousTimes,
                                   final Integer nTimePoints,
                                   boolean pdfReport,
                                   boolean verbose)
    {
    super();
    this.contiguousTimes = contiguousTimes;
    this.nTimePoints = nTimePoints;
    this.pdfReport = pdfReport;
    this.verbose = verbose;
    }


  /**
   * Must be overridden by subclasses; this implementation always throws an InternalError.
   */
  public static CardiacAnalysis getInstance()
    {
    // Static methods are hidden, not overridden, so a call made through this class always ends up
    // here.
    throw new InternalError("getInstance() method must be overridden");
    }

  /**
	 * Gets the specifier panel for commands to this analysis.
	 * @param cardiacFrame specifier panels will use this to find out relevant data.
   */
  public abstract SpecifierPanel getSpecifierPanel(final CardiacAnalysisFrame cardiacFrame,
                                                   final String rootAnalysisCommandName);

  /**
   * Add the parameters for this class to an additional parameters list.
   * @param additionalParams the list to which the parameters are added.
   */
  public void addInfo(final List<String> additionalParams)
    {
    // Appends one entry to the caller's list, which must therefore be modifiable.
    additionalParams.add("Contiguous time points=" + this.contiguousTimes);
    }

  } // class SelectableCardiacAnalysis
