package com.velsavia.dynamic;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for defining contrast vectors for a General Linear Model analysis.
 * <p>
 * A contrast vector is a vector of weights that identifies
 * comparisons (contrasts) between correlates.
 * The number of elements of a contrast vector must match the number of independent variates
 * in the regression model (i.e. the number of correlates).
 * <p>
 * For example, if you have 3 independent variates X<sub>1</sub>, X<sub>2</sub>,
 * X<sub>3</sub>, and a model
 * <pre>
 * Y = &beta;<sub>1</sub>X<sub>1</sub> + &beta;<sub>2</sub>X<sub>2</sub> + &beta;<sub>3</sub>X<sub>3</sub> + &beta;
 * </pre>
 * then you could define a contrast such as:
 * <pre>
 *     &beta;<sub>1</sub> - 3&beta;<sub>2</sub> + 4&beta;<sub>3</sub> = 0
 * </pre>
 * to compare the effects of the first, second and third independent variates, by:
 * <pre>
 *         1 X<sub>1</sub> - 3 X<sub>2</sub> + 4 X<sub>3</sub>
 * </pre>
 * Such a contrast allows the testing of the null hypothesis that
 * the weighted linear combination is equal to zero.
 * <p>
 * More than one contrast vector can be defined if desired.
 */
class GLMContrastVectorsPanel extends JPanel
{
  /**
   * Preferences key for the initial number of contrast vectors. The stored value must lie in
   * 0..MAX_CONTRASTS, or the spinner model built from it throws IllegalArgumentException.
   */
  private static final String N_CONTRASTS_PREFERENCE_NAME = "nContrastVectors";
  private static final int DEFAULT_N_CONTRAST_VECTORS = 1;
  /**
   * Bounds both the number of contrasts (rows) and the number of correlates (weight columns). The
   * grid is square, so the correlate count must not exceed this either.
   */
  static final int MAX_CONTRASTS = 10; // maximum number of user-defined contrasts
  /**
   * Each weight spinner runs from -10 to +10 in steps of 0.1.
   */
  private static final float MAX_WEIGHT = 10.0f;

  private final JLabel messagesLabel = new JLabel();                   // used to display messages to the user
  private final JPanel contrastsPanel = new JPanel();                  // contains the contrasts
  final JSpinner nContrastsSpinner; // spinner to select the number of contrasts
  /**
   * Indexed [contrast][correlate]. All spinners exist from construction, and only their visibility
   * changes.
   */
  private final JSpinner[][] weightsSpinners = new JSpinner[MAX_CONTRASTS][MAX_CONTRASTS]; // contrast weights
  /**
   * Index 0 heads the name column, and index k heads correlate k-1. That gives one more entry than
   * MAX_CONTRASTS.
   */
  private final JLabel[] columnHeaders = new JLabel[1 + MAX_CONTRASTS];                    // column headers
  private final JTextField[] contrastNameFields = new JTextField[MAX_CONTRASTS];
  /**
   * Set during construction by setCorrelates. It is the same array held by the GLMCorrelates
   * passed in.
   */
  private Correlate[] correlates = null;

  /**
   * Constructor.
   *
   * @param prefsPackageName the Java Preferences Package name, used to read preference values.
   */
  GLMContrastVectorsPanel(final String prefsPackageName)
  {
    this.columnHeaders[0] = new JLabel("Contrast Vector Name");
    for (int contrast = 0; contrast < MAX_CONTRASTS; contrast++)
    {
      this.columnHeaders[contrast + 1] = new JLabel("");
      for (int correlate = 0; correlate < MAX_CONTRASTS; correlate++)
      {
        // The value is a Double, and the bounds and step are Floats. Readers convert through
        // Number rather than casting the value.
        this.weightsSpinners[contrast][correlate] = new JSpinner(new SpinnerNumberModel(0.0,
                                                                                        -MAX_WEIGHT,
                                                                                        MAX_WEIGHT,
                                                                                        0.1f));
        this.weightsSpinners[contrast][correlate].setVisible(false);
        this.weightsSpinners[contrast][correlate].setToolTipText("Set the contrast weight for this correlate.");
      }
    } // for each contrast
    for (int contrast = 0; contrast < MAX_CONTRASTS; contrast++)
    {
      final JTextField contrastNameField = new JTextField(10);
      contrastNameField.setToolTipText("<html>Enter a name for this contrast vector.<br>" +
                                       "It will be used to construct the image file name<br>" +
                                       "for the output parameter maps.");
      this.contrastNameFields[contrast] = contrastNameField;
    }

    setLayout(new GridBagLayout());

    // This value is replaced by 0 when the constructor's setCorrelates call below finds fewer than
    // 2 correlates.
    final int initialNContrasts = Preferences.userRoot().node(prefsPackageName).getInt(N_CONTRASTS_PREFERENCE_NAME,
                                                                                       GLMContrastVectorsPanel.DEFAULT_N_CONTRAST_VECTORS);
    this.nContrastsSpinner = new JSpinner(new SpinnerNumberModel(initialNContrasts, 0, MAX_CONTRASTS, 1));
    this.nContrastsSpinner.setToolTipText("Set the number of contrast vectors.");
    this.nContrastsSpinner.addChangeListener(new ChangeListener()
    {
      @Override
      public void stateChanged(ChangeEvent changeEvent)
      {
        // Re-reads the spinner, so the rows shown always follow its current value.
        setNContrasts(getNContrasts());
      }
    });

    // build the messages panel
    JPanel messagesPanel = new JPanel();
    messagesPanel.setLayout(new GridBagLayout());
    int gridy = 0;
    GridBagConstrainer.constrain(messagesPanel,
                                 new JLabel("Number of contrast vectors:"),
                                 0, gridy,
                                 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0, 0,
                                 0, 0, 0, 2);
    GridBagConstrainer.constrain(messagesPanel,
                                 this.nContrastsSpinner,
                                 1, gridy,
                                 1, 1,
                                 GridBagConstraints.NONE, GridBagConstraints.WEST,
                                 0, 0,
                                 0, 0, 0, 0);
    // Takes up the spare width with weightx 1, keeping the label and spinner at the left.
    GridBagConstrainer.constrain(messagesPanel,
                                 new JPanel(), // spacer
                                 2, gridy++,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1, 0,
                                 0, 0, 0, 0);

    JPanel messagesAndSelectionPanel = new JPanel();
    messagesAndSelectionPanel.setLayout(new GridBagLayout());
    gridy = 0;
    GridBagConstrainer.constrain(messagesAndSelectionPanel,
                                 this.messagesLabel,
                                 0, gridy,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1, 0,
                                 0, 0, 0, 0);

    this.contrastsPanel.setLayout(new GridBagLayout());
    gridy = 0;
    GridBagConstrainer.constrain(contrastsPanel,
                                 this.columnHeaders[0],
                                 0, gridy++,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 1, 0,
                                 0, 0, 0, 0);

    GridBagConstrainer.constrain(this,
                                 messagesPanel,
                                 0, 0,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 0, 0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
                                 messagesAndSelectionPanel,
                                 0, 1,
                                 1, 1,
                                 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                 0, 0,
                                 0, 0, 0, 0);
    GridBagConstrainer.constrain(this,
                                 this.contrastsPanel,
                                 0, 2,
                                 1, 1,
                                 GridBagConstraints.BOTH, GridBagConstraints.WEST,
                                 1, 1,
                                 0, 0, 0, 0);
    // add column headers to the contrasts panel
    for (int column = 0; column < this.columnHeaders.length; column++)
    {
      GridBagConstrainer.constrain(this.contrastsPanel,
                                   this.columnHeaders[column],
                                   column, 0,
                                   1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.SOUTH,
                                   0, 0,
                                   0, 0, 0, 6);
    }
    // Each contrast is row contrast+1 below the headers. Its name is in column 0 and its weights
    // in columns correlate+1.
    for (int contrast = 0; contrast < MAX_CONTRASTS; contrast++)
    {
      GridBagConstrainer.constrain(this.contrastsPanel,
                                   this.contrastNameFields[contrast],
                                   0, contrast + 1,
                                   1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1, 0,
                                   0, 0, 0, 4);

      for (int correlate = 0; correlate < MAX_CONTRASTS; correlate++)
      {
        GridBagConstrainer.constrain(this.contrastsPanel,
                                     this.weightsSpinners[contrast][correlate],
                                     correlate + 1, contrast + 1,
                                     1, 1,
                                     GridBagConstraints.NONE, GridBagConstraints.CENTER,
                                     0, 0,
                                     0, 0, 0, 0);
      } // for each correlate
    }   // for each contrast

    try
    {
      // A single default correlate puts the panel in its disabled state. With one element, the
      // duplicate-name check compares nothing, so the exception cannot occur.
      this.setCorrelates(new GLMCorrelates(new Correlate[]{new Correlate()}, GLMCorrelates.TUnits.TIME, HRFParams.DEFAULT));
    }
    catch (InvalidArgumentException ignored) {}  // won't happen - we know it's valid
    // Applies visibility for whatever value the spinner now holds.
    this.setNContrasts((Integer)this.nContrastsSpinner.getValue());
  } // constructor

  /**
   * Sets the correlates for definition of the contrast weights for each correlate.
   *
   * @param correlates the correlates.
   */
  void setCorrelates(final GLMCorrelates correlates)
  {
    this.correlates = correlates.correlates;
    // A contrast compares correlates, so fewer than 2 gives nothing to weigh.
    if (this.correlates.length < 2)
    {
      this.showMessage("At least 2 correlates/conditions are needed to set contrast vectors");
      // With fewer than 2 correlates this hides everything, whatever count is passed.
      this.setVisibility(this.getNContrasts(), this.correlates);
      // Forces zero contrasts, so getContrastVectors returns an empty array. Disabling stops the
      // user raising it again.
      this.nContrastsSpinner.setValue(0);
      this.nContrastsSpinner.setEnabled(false);
    }
    else
    {
      this.showMessage("");
      this.nContrastsSpinner.setEnabled(true);
      // Headers past the last correlate keep their old text. setVisibility hides them.
      for (int correlate = 0; correlate < this.correlates.length; correlate++)
      {
        this.columnHeaders[correlate + 1].setText(getCorrelateLabel(this.correlates[correlate], correlate));
      }
      this.setVisibility(this.getNContrasts(), this.correlates);
    }
  } // setCorrelates()

  /**
   * Gets the number of contrasts set by the user via the control panel.
   *
   * @return the number of contrasts set by the user via the control panel.
   */
  private int getNContrasts()
  {
    return (Integer)this.nContrastsSpinner.getValue();
  } // getNContrasts()

  /**
   * Updates the visibility of the components for the given number of contrasts.
   *
   * @param nContrasts the number of contrasts.
   */
  void setNContrasts(int nContrasts)
  {
    setVisibility(nContrasts, this.correlates);
  } // setNContrasts()

  /**
   * Sets the visibility of the components, according to the available correlate.
   *
   * @param nContrasts the number of contrasts set.
   * @param correlates the correlates for the contrasts.
   */
  void setVisibility(final int nContrasts, final Correlate[] correlates)
  {
    // Hides the whole grid when there is no contrast or no valid comparison. The message label is
    // left as it was.
    if (nContrasts == 0 || correlates == null || correlates.length < 2)
    {
      for (int contrast = 0; contrast < MAX_CONTRASTS; contrast++)
      {
        // hide the weight spinners
        for (int correlate = 0; correlate < MAX_CONTRASTS; correlate++)
        {
          this.weightsSpinners[contrast][correlate].setVisible(false);
        }
      } // for each contrast

      // hide the column headers
      for (final JLabel jLabel : this.columnHeaders) jLabel.setVisible(false);

      // hide the contrast name fields
      for (final JTextField contrastNameField : this.contrastNameFields) contrastNameField.setVisible(false);
    }
    else // correlates is present
    {
      // show the column headers for the correlates
      for (int column = 0; column < this.columnHeaders.length; column++)
      {
        // The name column plus one column per correlate. For example, 3 correlates show headers 0
        // to 3.
        this.columnHeaders[column].setVisible(column <= correlates.length);
      }

      // Name-field rows and weight rows both follow nContrasts.
      for (int contrast = 0; contrast < MAX_CONTRASTS; contrast++)
      {
        // show/hide the contrast name fields
        this.contrastNameFields[contrast].setVisible(contrast < nContrasts);

        // show the weight spinners for the contrasts and correlates
        for (int correlate = 0; correlate < MAX_CONTRASTS; correlate++)
        {
          // A cell is shown only if it lies inside both the contrast count and the correlate
          // count.
          this.weightsSpinners[contrast][correlate].setVisible(contrast < nContrasts && correlate < correlates.length);
        }
      } // for each contrast

      this.showMessage("Set the contrast vector weights");
    }

    // Needed because visibility changes alter the grid layout.
    this.revalidate();
    this.repaint();

  } // setVisibility()

  /**
   * Returns the label for a correlate.
   * @param correlate the correlate being considered.
   * @param nCorrelate the number of the correlate; used if correlate is null or does not have a name.
   * @return The label text, including HTML formatting to centre the text if necessary.
   */
  private String getCorrelateLabel(final Correlate correlate, final int nCorrelate)
  {
    // Null, null-named and whitespace-only names fall back to the 1-based index. For example,
    // index 2 gives "Correlate 3 weight".
    if (correlate == null || correlate.getName() == null || correlate.getName().trim().length() <= 0)
    {
      return "<html><center>Correlate<br>" +
              Integer.toString(nCorrelate + 1) +
              "<br>weight";
    }
    else
    {
      return "<html><center>Correlate<br>" + correlate.getName() + "<br>weight";
    }
  } // getCorrelateLabel()


  /**
   * Returns an array of contrast vectors, from the GUI.
   *
   * @return an array of contrast vectors.
   * @throws InvalidArgumentException if the weights are invalid.
   */
  GLMContrastVector[] getContrastVectors()
          throws InvalidArgumentException
  {
    // The count comes from the spinner, not from which rows are visible.
    final int nContrasts = this.getNContrasts();
    final GLMContrastVector[] result = new GLMContrastVector[nContrasts];
    for (int contrast = 0; contrast < nContrasts; contrast++)
    {
      final String name = this.contrastNameFields[contrast].getText();
      // A blank name aborts the whole extraction with an unchecked exception, and no partial array
      // is returned.
      if (name == null || name.trim().isEmpty())
        throw new IllegalStateException("enter a name for contrast vector " + Integer.toString(contrast + 1));
      // One weight per current correlate. Spinners in further columns are ignored even if they
      // hold values.
      final float[] weights = new float[this.correlates.length];
      for (int correlate = 0; correlate < this.correlates.length; correlate++)
      {
        final SpinnerNumberModel numberModel = (SpinnerNumberModel)weightsSpinners[contrast][correlate].getModel();
        // The model value may be a Double or a Float, so it is read through Number.
        weights[correlate] = numberModel.getNumber().floatValue();
      }
      result[contrast] = new GLMContrastVector(name.trim(), weights);
    }
    return result;
  } // getContrastVectors()

  /**
   * Sets the contrast vectors in the GUI.
   *
   * @param contrastVectors the contrast vectors to use.
   */
  void setContrastVectors(final GLMContrastVector[] contrastVectors)
  {
    // Null leaves the panel unchanged.
    if (contrastVectors != null)
    {
      // Sets the spinner value, which getContrastVectors reads, and updates visibility.
      this.nContrastsSpinner.setValue(contrastVectors.length);
      this.setNContrasts(contrastVectors.length);

      // At most MAX_CONTRASTS vectors, each with at most MAX_CONTRASTS weights, fit the arrays.
      for (int contrast = 0; contrast < contrastVectors.length; contrast++)
      {
        // Names are shown as stored. getContrastVectors trims them on the way back out.
        this.contrastNameFields[contrast].setText(contrastVectors[contrast].getName());
        final float[] weights = contrastVectors[contrast].getWeights();
        for (int correlate = 0; correlate < weights.length; correlate++)
        {
          this.weightsSpinners[contrast][correlate].setValue(weights[correlate]);
        }
      }
    }
  } // setContrastVectors()

  /**
   * Displays a message to the user.
   * @param message the message to display.
   */
  private void showMessage(final String message)
  {
    // The HTML prefix renders the message bold and italic.
    this.messagesLabel.setText("<html><b><i>" + message);
  } // showMessage()

} // class GLMContrastVectorsPanel
