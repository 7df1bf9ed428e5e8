/*
 * Swing panel with check boxes that choose optional registration outputs, plus a movie option with
 * a spinner for its frame count. The constructor loads every choice from Preferences,
 * savePreferences writes them back and setDefaults resets them. Callers read the choices through
 * the package-private getters. Toggling the movie check box goes through MovieToggleListener,
 * which shows or hides the frame label and spinner and repacks the parent frame. Those three
 * controls are package-private so that the listener can reach them.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * A JPanel class to display check boxes to control optional outputs.
 *
 */
class OutputsPanel extends JPanel implements PreferencesSettable {
    // Private data

    /* Keys for preferences. */
    private static final String RESCALE_INTENSITIES_KEY =
            "rescaleIntensities";
    /**
     * Preference keys, shared by the constructor when reading and savePreferences when writing, so
     * renaming one orphans any stored value.
     */
    private static final String WRITE_DETERMINANT_KEY =
            "writeDeterminant";
    private static final String WRITE_FIELDS_KEY =
            "writeFields";
    private static final String CREATE_MOVIE_KEY =
            "createMovie";
    private static final String MOVIE_FRAMES_KEY =
            "nMovieFrames";

    // Default values for GUI preferences
    private static final boolean RESCALE_DEFAULT = true;
    /**
     * Used both as the fallback when reading the half-way preference and in setDefaults, so the
     * two stay in step.
     */
    private static final boolean HALF_WAY_DEFAULT = false;
    private static final boolean WRITE_DETERMINANT_DEFAULT = false;
    private static final boolean WRITE_FIELDS_DEFAULT = false;

    // the parent frame
    private final ImageRegistrationFrame parent;

    private final JCheckBox rescaleCheckBox = new JCheckBox("Rescale intensities");
    private final JCheckBox halfWayCheckBox = new JCheckBox("Create 'half-way' co-registered images");
    private final JCheckBox determinantCheckBox = new JCheckBox("Write Jacobian determinant image");
    private final JCheckBox fieldsCheckBox = new JCheckBox("Write deforming vector fields");
    /**
     * Package-private because MovieToggleListener reads its state and toggles framesLabel and
     * framesSpinner.
     */
    final JCheckBox movieCheckBox = new JCheckBox("Create a movie showing the deformation");
    final JLabel framesLabel = new JLabel("Number of movie frames:");
    /**
     * Built in the constructor, because its starting value comes from the stored preference.
     */
    final JSpinner framesSpinner;


    /**
     * Constructs a default <code>OutputsPanel</code>.
     */
    public OutputsPanel(final ImageRegistrationFrame parent,
                        final Preferences prefs) {
        this.parent = parent;

        // The stored count is clamped to the spinner's range of 3 to 128 before the model is
        // built. For example, a stored 200 becomes 128 and a stored 1 becomes 3.
        int nMovieFrames = prefs.getInt(MOVIE_FRAMES_KEY, 16);
        if (nMovieFrames < 3)
            nMovieFrames = 3;
        if (nMovieFrames > 128)
            nMovieFrames = 128;
        // Integer bounds and step make the model hold Integer values, which getMovieFrames relies
        // on when it casts.
        this.framesSpinner = new JSpinner(new SpinnerNumberModel(nMovieFrames, 3, 128, 1));

        this.rescaleCheckBox.setSelected(prefs.getBoolean(RESCALE_INTENSITIES_KEY, RESCALE_DEFAULT));
        // This key is written as a literal here and again in savePreferences, so both spellings
        // must match.
        this.halfWayCheckBox.setSelected(prefs.getBoolean("halfWayImages", HALF_WAY_DEFAULT));
        this.determinantCheckBox.setSelected(prefs.getBoolean(WRITE_DETERMINANT_KEY, WRITE_DETERMINANT_DEFAULT));
        this.fieldsCheckBox.setSelected(prefs.getBoolean(WRITE_FIELDS_KEY, WRITE_FIELDS_DEFAULT));
        this.movieCheckBox.setSelected(prefs.getBoolean(CREATE_MOVIE_KEY, false));

        this.setBorder(new TitledBorder("Outputs"));
        this.setLayout(new GridBagLayout());

        // The leading html tag lets Swing render the br tags as line breaks in the tool tip.
        this.rescaleCheckBox.setToolTipText("<html>Select to rescale the moving image intensities to match<br>those of the fixed image");
        this.halfWayCheckBox.setToolTipText("<html>Select to create registered fixed and moving images that are 'half-way'<br>between the fixed and moving images");
        this.determinantCheckBox.setToolTipText("<html>Select to write an image of the Jacobian determinant of the deformation.");
        this.fieldsCheckBox.setToolTipText("<html>Select to write the deforming vector fields so that they<br>can be used to deform other images.");
        this.movieCheckBox.setToolTipText("<html>Select to create a movie of the deformation of the moving image<br>to the fixed image.");
        this.framesLabel.setToolTipText("Set the number of movie frames.");
        this.framesSpinner.setToolTipText("Set the number of movie frames.");

        // laying out the animation controls:
        JPanel animationControlsPanel = new JPanel();
        // The movie controls share a nested grid, so the frame label and spinner can sit side by
        // side under the check box while the outer panel keeps a single column.
        animationControlsPanel.setLayout(new GridBagLayout());

        // The movie check box spans two columns so it lies across both the label and the spinner
        // below it.
        GridBagConstrainer.constrain(animationControlsPanel,
                this.movieCheckBox,
                0, GridBagConstraints.RELATIVE,
                2, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(animationControlsPanel,
                this.framesLabel,
                0, 1,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 5, 0, 2);
        GridBagConstrainer.constrain(animationControlsPanel,
                this.framesSpinner,
                1, 1,
                1, 1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(animationControlsPanel, new JPanel(),
                1, 1,
                1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // The listener fires only on user actions, so the initial visibility has to be set from
        // the loaded preference here.
        this.framesLabel.setVisible(this.movieCheckBox.isSelected());
        this.framesSpinner.setVisible(this.movieCheckBox.isSelected());

        this.movieCheckBox.addActionListener(new MovieToggleListener(this, parent));

        // Each outer component uses GridBagConstraints.RELATIVE rather than a fixed position, so
        // the order of these calls decides the order they appear in.
        GridBagConstrainer.constrain(this,
                this.rescaleCheckBox,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.halfWayCheckBox,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.determinantCheckBox,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.fieldsCheckBox,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                animationControlsPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
    }


    /**
     * Queries if rescale intensities is enabled.
     *
     * @return A flag showing whether  moving intensities are to be rescaled to match fixed intensities.
     */
    boolean isRescaleIntensities() {
        // Reads the live check-box state, so the result reflects the latest user choice rather
        // than the stored preference.
        return this.rescaleCheckBox.isSelected();
    }

    /**
     * Queries if create half-way images is enabled.
     *
     * @return A flag showing whether 'half-way' co-registered images are to be created.
     */
    boolean isHalfWayImages() {
        return this.halfWayCheckBox.isSelected();
    }

    /**
     * Queries if we should write the determinant image.
     *
     * @return A flag showing whether the determinant image is to be written.
     */
    boolean isWriteDeterminant() {
        return this.determinantCheckBox.isSelected();
    }

    /**
     * Queries if we should write the deforming fields.
     *
     * @return A flag showing whether the deforming fields are to be written.
     */
    boolean isWriteFields() {
        return this.fieldsCheckBox.isSelected();
    }

    /**
     * Queries if we should create a movie.
     *
     * @return The number of movie frames, or null if no movie is to be created.
     */
    Integer getMovieFrames() {
        // The null return lets callers tell "no movie" apart from a frame count. When the box is
        // selected, the value always lies between 3 and 128.
        if (this.movieCheckBox.isSelected())
            return (Integer) this.framesSpinner.getValue();
        else
            return null;
    }

    /**
     * Sets the enable state of this panel.
     *
     * @param enabled Set to true to enable the user inputs on this panel.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Disabling the panel alone does not disable its children in Swing, so each control is
        // switched explicitly.
        super.setEnabled(enabled);
        this.rescaleCheckBox.setEnabled(enabled);
        this.halfWayCheckBox.setEnabled(enabled);
        this.determinantCheckBox.setEnabled(enabled);
        this.fieldsCheckBox.setEnabled(enabled);
        this.movieCheckBox.setEnabled(enabled);
        this.framesLabel.setEnabled(enabled);
        this.framesSpinner.setEnabled(enabled);
    }

    /**
     * Sets the enable state of the optional panel components.
     *
     * @param enabled Set to true to enable the optional user inputs on this panel.
     */
    void setOptionalsEnabled(boolean enabled) {
        // Only the determinant and fields boxes change here, along with the panel itself. The
        // rescale, half-way and movie controls keep their current state.
        super.setEnabled(enabled);
        this.determinantCheckBox.setEnabled(enabled);
        this.fieldsCheckBox.setEnabled(enabled);
    }

    @Override
    public void savePreferences(Preferences prefs) {
        prefs.putBoolean(RESCALE_INTENSITIES_KEY, this.rescaleCheckBox.isSelected());
        prefs.putBoolean("halfWayImages", this.halfWayCheckBox.isSelected());
        prefs.putBoolean(WRITE_DETERMINANT_KEY, this.determinantCheckBox.isSelected());
        prefs.putBoolean(WRITE_FIELDS_KEY, this.fieldsCheckBox.isSelected());
        prefs.putBoolean(CREATE_MOVIE_KEY, this.movieCheckBox.isSelected());
        // The frame count is stored only while the movie is on, so turning the movie off keeps the
        // previously saved count for next time.
        if (this.movieCheckBox.isSelected()) {
            // Unboxing is safe here because getMovieFrames returns null only when the box is
            // unselected, and that case is excluded just above.
            prefs.putInt(MOVIE_FRAMES_KEY, this.getMovieFrames());
        }
    }

    @Override
    public void setDefaults() {
        this.rescaleCheckBox.setSelected(RESCALE_DEFAULT);
        this.halfWayCheckBox.setSelected(HALF_WAY_DEFAULT);
        this.determinantCheckBox.setSelected(WRITE_DETERMINANT_DEFAULT);
        this.fieldsCheckBox.setSelected(WRITE_FIELDS_DEFAULT);
        // Remembered before clearing, because only a visible change of the movie controls needs
        // the window to be repacked.
        boolean wasMovie = this.movieCheckBox.isSelected();
        this.movieCheckBox.setSelected(false);
        this.framesLabel.setVisible(false);
        this.framesSpinner.setVisible(false);
        // The boxed Integer keeps the model's value type consistent with the cast in
        // getMovieFrames, and 16 matches the constructor's fallback.
        this.framesSpinner.setValue(16);
        // The panel may not yet be inside a window, in which case there is nothing to repack.
        Window window = SwingUtilities.getWindowAncestor(this);
        if (wasMovie && window != null)
            window.pack();
    }

    @Override
    public void showError(final String message) {
        // Errors go to the owning frame, so this panel has no dialog logic of its own.
        this.parent.showError(message);
    }
} // class OutputsPanel
