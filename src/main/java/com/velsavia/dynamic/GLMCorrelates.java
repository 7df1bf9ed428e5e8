package com.velsavia.dynamic;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class used to store metadata about correlates.
 */
class GLMCorrelates
{
  /**
   * Matches GLMContrastVectorsPanel.MAX_CONTRASTS, which sizes the weight grid columns.
   */
  static final int MAX_CORRELATES = 10;

  /**
   * The array of correlates.
   */
  /* default */ final Correlate[] correlates;

  /**
   * The time units to use for the correlates.
   */
  /* default */ final TUnits tUnits;

  /**
   * Haemodynamic response function parameters (can be null).
   */
  /*default */ final HRFParams hrfParams;

  /**
   * Constructor.
   *
   * @param correlates the array of correlate to use.
   * @param tUnits the units of measurement
   * @throws InvalidArgumentException if any of the correlates have the same name.
   */
  GLMCorrelates(final Correlate[] correlates, final TUnits tUnits, final HRFParams hrfParams)
          throws InvalidArgumentException
  {
    // check for duplicate correlate names
    if (correlates != null)
      for (int i = 0; i < correlates.length; i++)
        for (int j = 0; j < i; j++)
          if ((correlates[i] != null && correlates[j] != null) &&
              (correlates[i].getName().equals(correlates[j].getName())))
            throw new InvalidArgumentException("duplicate correlate names: " + correlates[i].getName());

    // Stored without copying, so holders of this array see later changes to it.
    this.correlates = correlates;
    this.tUnits = tUnits;
    this.hrfParams = hrfParams;
  } // constructor

  /**
   * Returns the design matrix, i.e. an X matrix in which the rows are time points and there is one column for
   * each correlate.
   *
   * @param nTimePoints the number of time points in each sample.
   * @param timeBetweenImages the time between sample acquisitions.
   * @param offset the number of initial time points to skip.
   * @return the design matrix, or null if there are no correlates.
   * @throws InvalidArgumentException if e.g. insufficient time points to compute the design matrix, or a correlate has not been set.
   */
  float[][] getDesignMatrix(final Integer nTimePoints,
                            final Float timeBetweenImages,
                            final int offset)
          throws InvalidArgumentException
  {
    // No correlates means no design matrix, so this returns null rather than an empty array.
    if (this.correlates == null || this.correlates.length < 1)
      return null;

    // Rows must be at least as many as columns. For example, 5 time points with offset 2 leave 3
    // rows, so at most 3 correlates. An offset at or past nTimePoints always fails here.
    if (this.correlates.length > nTimePoints - offset)
      throw new InvalidArgumentException("ill-conditioned: not enough time points for this number of correlates");

    // Rows are the time points left after the offset, with one column per correlate.
    final float[][] X = new float[nTimePoints - offset][this.correlates.length];

    // With no HRF parameters, the time between images is not checked and may be passed on as null.
    float[] hrf = null; // default null haemodynamic response
    if (this.hrfParams != null)
    {
      if (timeBetweenImages == null)
        throw new InvalidArgumentException("time between images is not set");
      if (timeBetweenImages <= 0)
        throw new InvalidArgumentException("invalid time between images (" + timeBetweenImages +
                                           "): must be positive in order to compute the haemodynamic reponse function");
      hrf = HRFPanel.getHRF(this.hrfParams, timeBetweenImages);
    }
    for (int n = 0; n < this.correlates.length; n++)
    {
      // Null entries are reported by 1-based position.
      if (this.correlates[n] == null)
        throw new InvalidArgumentException("correlate " + (n + 1) + " has not been set");
      // The design covers all nTimePoints from the start, and the first offset points are then
      // dropped. For example, 20 points with offset 4 give 16 rows, and row 0 holds design[4].
      final float[] correlate = this.correlates[n].getDesign(nTimePoints, timeBetweenImages, this.tUnits, hrf);
      for (int i = 0; i < nTimePoints - offset; i++)
        X[i][n] = correlate[i + offset];
    }
    return X;
  } // getDesignMatrix()

  /**
   * Returns an XML element describing the HRF parameters, or null if these do not exist.
   * @param doc the XML document to which the XML element should belong.
   */
  Element getHRFElement(final Document doc)
  {
    // No HRF parameters gives no element, so callers must allow for null.
    if (this.hrfParams == null)
      return null;
    else
      return this.hrfParams.getHRFElement(doc);
  } // getHRFElement()

  /**
   * The units of the timings of the correlate phases: scans (volumes) or seconds.
   */
  enum TUnits
  {
    /** Phase timings are given in seconds. */
    TIME("time"),

    /** Phase timings are given in scans (volumes). */
    SCAN("scan");

    /** The units used when none are specified. */
    static final TUnits DEFAULT_TUNITS = SCAN;

    /** The name of the units, as written in a GLM specification. */
    private final String name;

    TUnits(final String name)
    {
      this.name = name;
    }

    /**
     * Gets the units with a given name.
     *
     * @param s the name of the units (e.g. scan), or the constant name; case is ignored.
     * @return the units.
     * @throws InvalidArgumentException if no units have this name.
     */
    static TUnits getInstance(final String s) throws InvalidArgumentException
    {
      for (TUnits tUnits : TUnits.values())
        if (tUnits.name.equalsIgnoreCase(s) || tUnits.name().equalsIgnoreCase(s))
          return tUnits;
      throw new InvalidArgumentException("invalid time units: " + s + " (must be " + TIME + " or " + SCAN + ")");
    }

    /**
     * Gets the name of the units, as written in a GLM specification.
     */
    @Override
    public String toString()
    {
      return this.name;
    }

    /**
     * A panel with which the user selects the units of the phase timings.
     */
    static class Panel extends JPanel
    {
      /** The listeners told when the selection changes. */
      final List<ActionListener> actionListeners = new LinkedList<ActionListener>();

      private final JRadioButton scanButton = new JRadioButton("Scans");

      private final JRadioButton timeButton = new JRadioButton("Seconds");

      /**
       * Constructs the panel, with the given units selected.
       *
       * @param tUnits the units to select.
       */
      Panel(final TUnits tUnits)
      {
        this.setBorder(new TitledBorder("Phase timing units"));
        this.scanButton.setToolTipText("Select if the phase timings are given in scans (volumes)");
        this.timeButton.setToolTipText("Select if the phase timings are given in seconds");
        final ButtonGroup group = new ButtonGroup();
        group.add(this.scanButton);
        group.add(this.timeButton);
        this.setTUnits(tUnits);
        this.scanButton.addActionListener(new TUnitsPanelActionRelay1(this));
        this.timeButton.addActionListener(new TUnitsPanelActionRelay2(this));
        this.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(this, this.scanButton,
                                     0, 0, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     0.0, 0.0, 0, 0, 0, 5);
        GridBagConstrainer.constrain(this, this.timeButton,
                                     1, 0, 1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.WEST,
                                     1.0, 0.0, 0, 0, 0, 0);
      }

      /**
       * Adds a listener that is told when the selection changes.
       */
      void addActionListener(final ActionListener listener)
      {
        this.actionListeners.add(listener);
      }

      /**
       * Gets the selected units.
       */
      TUnits getTUnits()
      {
        return this.timeButton.isSelected() ? TIME : SCAN;
      }

      /**
       * Selects the given units.
       */
      void setTUnits(final TUnits tUnits)
      {
        if (tUnits == TIME)
          this.timeButton.setSelected(true);
        else
          this.scanButton.setSelected(true);
      }
    } // class Panel

  } // enum TUnits

  /**
   * A panel with which the user specifies the correlates of a GLM: a row for each correlate, the
   * units of the phase timings and the haemodynamic response function.
   */
  static class Panel extends JPanel
  {
    /** The dynamic frame that holds the panel. */
    private final AbstractDynamicFrame parentFrame;

    /** The GLM panel that holds this panel. */
    private final GLM.Panel glmPanel;

    /** The preferences node of the GLM panel. */
    private final String preferencesNodeName;

    /** The units of the phase timings. */
    private final TUnits.Panel tUnitsPanel;

    /** The haemodynamic response function. */
    private final HRFPanel hrfPanel;

    /** Adds a correlate. */
    private final JButton addButton = new JButton("Add a correlate");

    /** The panel holding a row for each correlate. */
    private final JPanel correlatesPanel = new JPanel();

    /** The rows of the correlates. */
    private final List<Correlate.DisplayPanel> displayPanels = new LinkedList<Correlate.DisplayPanel>();

    /** The listeners told when the correlates change. */
    private final List<ActionListener> actionListeners = new LinkedList<ActionListener>();

    /**
     * Constructs the panel, with no correlates.
     *
     * @param parentFrame         the dynamic frame that holds the panel.
     * @param glmPanel            the GLM panel that holds this panel.
     * @param preferencesNodeName the preferences node of the GLM panel.
     */
    Panel(final AbstractDynamicFrame parentFrame,
          final GLM.Panel glmPanel,
          final String preferencesNodeName)
    {
      this.parentFrame = parentFrame;
      this.glmPanel = glmPanel;
      this.preferencesNodeName = preferencesNodeName;
      this.tUnitsPanel = new TUnits.Panel(TUnits.DEFAULT_TUNITS);
      this.tUnitsPanel.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          Panel.this.updateTiming();
          Panel.this.fireChanged(e);
        }
      });
      this.hrfPanel = new HRFPanel(parentFrame, preferencesNodeName);
      this.hrfPanel.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          Panel.this.fireChanged(e);
        }
      });
      this.addButton.setMargin(ComponentUtils.NULL_INSETS);
      this.addButton.setToolTipText("Click to add a correlate (maximum " + MAX_CORRELATES + ")");
      this.addButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(final ActionEvent e)
        {
          Panel.this.addCorrelate((Correlate) null);
          Panel.this.fireChanged(e);
        }
      });
      this.correlatesPanel.setLayout(new GridBagLayout());

      this.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this, this.addButton,
                                   0, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 0, 0, 5);
      GridBagConstrainer.constrain(this, this.tUnitsPanel,
                                   1, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(this, new JScrollPane(this.correlatesPanel),
                                   0, 1, 2, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   1.0, 1.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(this, this.hrfPanel,
                                   0, 2, 2, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 0);
    }

    /**
     * Adds a listener that is told when the correlates change.
     */
    void addActionListener(final ActionListener listener)
    {
      this.actionListeners.add(listener);
    }

    /**
     * Tells the listeners that the correlates have changed.
     */
    private void fireChanged(final ActionEvent e)
    {
      for (final ActionListener listener : this.actionListeners)
        listener.actionPerformed(e);
    }

    /**
     * Gets the selected units of the phase timings.
     */
    TUnits getTUnits()
    {
      return this.tUnitsPanel.getTUnits();
    }

    /**
     * Gets the correlates specified in this panel.
     *
     * @return the correlates, with the timing units and the HRF (null if not used).
     * @throws InvalidArgumentException if a correlate is not set or the correlates are invalid.
     */
    GLMCorrelates getCorrelates() throws InvalidArgumentException
    {
      final Correlate[] correlates = new Correlate[this.displayPanels.size()];
      for (int i = 0; i < correlates.length; i++)
        correlates[i] = this.displayPanels.get(i).getCorrelate();
      return new GLMCorrelates(correlates, this.getTUnits(), this.hrfPanel.getHRFParams());
    }

    /**
     * Shows the given correlates, timing units and HRF in this panel.
     *
     * @param correlates the correlates.
     */
    void setCorrelates(final GLMCorrelates correlates)
    {
      for (final Correlate.DisplayPanel displayPanel : this.displayPanels)
        this.correlatesPanel.remove(displayPanel);
      this.displayPanels.clear();
      this.tUnitsPanel.setTUnits(correlates.tUnits);
      this.hrfPanel.setHRFParams(correlates.hrfParams);
      if (correlates.correlates != null)
        for (final Correlate correlate : correlates.correlates)
          this.addCorrelate(correlate);
      this.revalidate();
      this.repaint();
    }

    /**
     * Removes a correlate row, and updates the contrasts of the GLM panel.
     *
     * @param displayPanel the row of the correlate.
     */
    void deleteCorrelate(final Correlate.DisplayPanel displayPanel)
    {
      this.displayPanels.remove(displayPanel);
      this.correlatesPanel.remove(displayPanel);
      this.addButton.setEnabled(this.displayPanels.size() < MAX_CORRELATES);
      if (this.glmPanel.contrastsPanel != null)
      {
        try
        {
          this.glmPanel.contrastsPanel.setCorrelates(this.getCorrelates());
        }
        catch (final InvalidArgumentException e)
        {
          // a correlate that is not yet set leaves the contrasts as they were
        }
      }
      FrameUtils.packContainingWindow(this);
      this.fireChanged(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "correlateDeleted"));
    }

    /**
     * Adds a row for a correlate.
     *
     * @param correlate the correlate, or null for a row whose correlate is still to be set.
     */
    private void addCorrelate(final Correlate correlate)
    {
      if (this.displayPanels.size() >= MAX_CORRELATES)
        return;
      final Correlate.DisplayPanel displayPanel = new Correlate.DisplayPanel(this.glmPanel,
                                                                             correlate,
                                                                             this.getNTimes(),
                                                                             this.getDt(),
                                                                             this.preferencesNodeName);
      if (correlate != null)
        displayPanel.setCorrelate(correlate, this.getTUnits());
      GridBagConstrainer.constrain(this.correlatesPanel, displayPanel,
                                   0, GridBagConstraints.RELATIVE, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH,
                                   1.0, 0.0, 0, 0, 0, 0);
      this.displayPanels.add(displayPanel);
      this.addButton.setEnabled(this.displayPanels.size() < MAX_CORRELATES);
      FrameUtils.packContainingWindow(this);
    }

    /**
     * Passes the current timing to every correlate row.
     */
    private void updateTiming()
    {
      final Integer nTimes = this.getNTimes();
      final Float dt = this.getDt();
      for (final Correlate.DisplayPanel displayPanel : this.displayPanels)
        displayPanel.setTiming(nTimes, dt, this.getTUnits());
    }

    /**
     * Gets the number of time points set in the dynamic frame, or null if it is not set.
     */
    private Integer getNTimes()
    {
      try
      {
        return this.parentFrame.getNContrasts();
      }
      catch (final InvalidArgumentException e)
      {
        return null;
      }
    }

    /**
     * Gets the time between images set in the dynamic frame, or null if it is not set.
     */
    private Float getDt()
    {
      try
      {
        return this.parentFrame.getTimeBetweenImages();
      }
      catch (final NumberFormatException e)
      {
        return null;
      }
    }
  } // class Panel

} // class GLMCorrelates
