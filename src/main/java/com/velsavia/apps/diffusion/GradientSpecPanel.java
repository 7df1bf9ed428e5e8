/*
 * A file-selection panel for an XML gradient specification, with a button that opens the editor
 * and two checkboxes whose starting states come from user preferences. While "Get from input
 * image" is ticked, getFileName, getGradients and getGradientMatrices all return null, which tells
 * callers to take the gradients from the image header instead. Otherwise the chosen file is parsed
 * into a GradientSpec, and a missing, unreadable or unset file becomes an InvalidArgumentException
 * with a readable message. The constructor disables the panel when it starts in from-image mode.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.io.UnsetFileException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.XMLFileChooser;

import java.awt.GridBagConstraints;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.border.TitledBorder;

/**
 * Panel for user input of the gradient vectors/b-matrices for the Diffusion Tensor Imaging Editor.
 */
class GradientSpecPanel extends FileSelectionPanel
{
    /**
     * The preference keys are package-visible; they are read from the same node used in the
     * constructor.
     */
    static final String GRADS_IN_PAT_COORDS_PREF = "gradsInPatCoords";

    static final String GRAD_FROM_IMAGE_PREF = "gradFromImage";

    // defaults for preferences
    private static final boolean DEFAULT_GRADS_IN_PAT_COORDS = false;
    /**
     * Both defaults are false and apply only when no preference has been stored.
     */
    private static final boolean DEFAULT_GRAD_FROM_IMAGE = false;

    final DiffusionAnalysisFrame owner;
    OptionsDialog specEditor = null;
    final JCheckBox patCoordsCheckBox = new JCheckBox("<html>Gradients are specified in <b>Patient Coordinate</b> system");
    final JCheckBox fromImageCheckBox = new JCheckBox("<html>Get from input image");

    /**
     * The constructor for this panel.
     *
     * @param owner         parent frame.
     */
    GradientSpecPanel(final DiffusionAnalysisFrame owner)
    {
        // The panel accepts files with the xml extension and labels them as the XML file that
        // defines the gradients/b-matrices.
        super(owner,
                new String[]{"xml"},
                XMLFileChooser.XML_ICON,
                "XML",
                "defines the gradients/b-matrices",
                true);
        this.owner = owner;

        this.setBorder(new TitledBorder("Gradient specification"));
        final JButton button = new JButton("Launch the Gradient Specifications Editor");
        button.setMargin(ComponentUtils.NULL_INSETS);
        button.setToolTipText("Click to launch the Gradient Specifications Editor");
        // The listener receives this panel, so it can reach the owner frame and the specEditor
        // field.
        button.addActionListener(new EditorLaunchListener(this));

        // get preferences
        final Preferences rootPrefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti");
        this.patCoordsCheckBox.setSelected(rootPrefs.getBoolean(GRADS_IN_PAT_COORDS_PREF, GradientSpecPanel.DEFAULT_GRADS_IN_PAT_COORDS));
        this.patCoordsCheckBox.addActionListener(new PatCoordsListener(this));
        this.fromImageCheckBox.setSelected(rootPrefs.getBoolean(GRAD_FROM_IMAGE_PREF, GradientSpecPanel.DEFAULT_GRAD_FROM_IMAGE));
        this.patCoordsCheckBox.setToolTipText("<html>Select if the gradient orientations are specified in<br>" +
                "the patient (L,P,S) coordinate system.<br>" +
                "Do not select if the gradient orientations are specified in<br>" +
                "the image (column,row,slice) coordinate system.");
        this.fromImageCheckBox.setToolTipText("<html>Select to get the diffusion-encoding gradient information from the image header.");
        // A file cannot be chosen while the stored preference says the gradients come from the
        // image.
        this.setEnabled(!this.fromImageCheckBox.isSelected());

        // if fromImageCheckBox is set, disable the selection of other entities
        this.fromImageCheckBox.addActionListener(new FromImageListener(this));

        // The button, then the patient-coordinates box, then the from-image box are stacked in
        // order at their preferred sizes.
        GridBagConstrainer.constrain(this,
            button,
            0,
            GridBagConstraints.RELATIVE,
            0,
            1,
            GridBagConstraints.NONE,
            GridBagConstraints.CENTER,
            0.0,
            0.0, // not resizable
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.patCoordsCheckBox,
                0,
                GridBagConstraints.RELATIVE,
                0,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0,
                0.0, // not resizable
                0, 0, 0, 0);
        GridBagConstrainer.constrain(this,
                this.fromImageCheckBox,
                0,
                GridBagConstraints.RELATIVE,
                0,
                1,
                GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0,
                0.0, // not resizable
                0, 0, 0, 0);
    } // end of GradientSpecPanel constructor


    /**
     * Returns null in from-image mode; otherwise the path of the chosen file, and throws
     * FileNotFoundException when no file is set or getFile gives null.
     */
    String getFileName() throws IOException
    {
        if (this.fromImageCheckBox.isSelected())
            return (String)null;

        try
        {
            File file = this.getFile();
            if (file != null)
                return file.toString();
        }
        catch (UnsetFileException dfe)
        {
            // if no file set, fall through to throw exception
        }

        throw new FileNotFoundException("gradient specification file is not set");
    } // end of getFileName()


    GradientSpec getGradients() throws InvalidArgumentException
    {
        if (this.fromImageCheckBox.isSelected())
            return (GradientSpec)null;

        // The stream is closed after GradientSpec reads it; FileNotFoundException is caught before
        // IOException because it is a subclass of it.
        try (FileInputStream strm = new FileInputStream(this.getFile().toString())) // throws FileNotFoundException
        {
            return new GradientSpec(strm);
        }
        catch (final FileNotFoundException fnfe)
        {
            throw new InvalidArgumentException("gradients/b-matrices file not found");
        }
        catch (final IOException ioe)
        {
            throw new InvalidArgumentException("gradients/b-matrices file: " + ioe.getMessage(), ioe);
        }
        catch (final UnsetFileException ufe)
        {
            // An unset file is reported with the same exception type as a read failure, so callers
            // handle only InvalidArgumentException.
            throw new InvalidArgumentException("the file for the gradients/b-matrices is not set");
        }
    } // end of getGradients()


    /**
     * Get the gradient matrices.
     *
     * @return the gradient matrices, or null if the gradients are taken from the input image.
     * @throws InvalidArgumentException if an error occurs getting the gradient matrices.
     */
    float[][] getGradientMatrices() throws InvalidArgumentException
    {
        if (this.fromImageCheckBox.isSelected())
            return (float[][])null;

        try
        {
            // The from-image case has already returned null above, so getGradients here either
            // returns a spec or throws.
            GradientSpec gradSpec = this.getGradients();
            return gradSpec.getBMatrices();
        }
        catch (final IOException ioe)
        {
            throw new InvalidArgumentException("gradients/b-matrices file: " + ioe.getMessage(), ioe);
        }
    } // end of getGradientMatrices()

    /**
     * Reads the checkbox directly rather than the stored preference, so it reflects the current
     * tick state.
     */
    boolean isPatCoords()
    {
        return this.patCoordsCheckBox.isSelected();
    } // end of isPatCoords()


}
