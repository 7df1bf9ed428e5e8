package com.velsavia.image;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;
import com.velsavia.util.SVG$Button;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

/**
 * A panel that contains the widgets to select an image, to allow arrays of images to be selected. Users generally
 * won't need to instantiate this, instead it is instantiated by the {@link ImageSelectionGroupPanel} class.
 *
 */
class ImageSelectionGroupMemberPanel extends InputImageSelectionPanel
{
    /**
     * The resource name of an icon to use on a button to remove an image from a set.
     */
    private static final String UNLOAD_IMAGE_RESOURCE_NAME = "svg/UnloadImage.svg";

    /**
     * The button used to remove this image from the set.
     */
    private final SVG$Button removeButton = new SVG$Button(ImageSelectionGroupMemberPanel.class,
             UNLOAD_IMAGE_RESOURCE_NAME, 16, 16, "Remove this image from the set");

    /**
     * The panel which this is part of.
     */
    private final ImageSelectionGroupPanel groupPanel;


    /**
     * A user component to add to the panel. May be null.
     */
    private final Component userComponent;


    /**
     * Constructor.
     *
     * @param groupPanel the group panel that this member panel is part of.
     */
    ImageSelectionGroupMemberPanel(final ImageSelectionGroupPanel groupPanel)
    {
        // No file and no filter are given, so any image type can be chosen.
        this(groupPanel, (File) null, (Class<? extends ReadableImage>) null);
    } // ImageSelectionGroupMemberPanel()

    /**
     * Constructor.
     *
     * @param groupPanel  the group panel that this member panel is part of.
     * @param file        A file containing a 3D image. May be null.
     * @param imageFilter a class for filtering the image type.
     *                    May be null, in which case images of any type are set.
     */
    ImageSelectionGroupMemberPanel(final ImageSelectionGroupPanel groupPanel,
                                   final File file,
                                   final Class<? extends ReadableImage> imageFilter)
    {
        // There is no user component, so the weight is never used.
        this(groupPanel, file, imageFilter, null, 1.0);
    } // ImageSelectionGroupMemberPanel()

    /**
     * Constructor that allows a user component to be added to the member panel.
     *
     * @param groupPanel    the group panel that this member panel is part of.
     * @param file          A file containing a 3D image. May be null.
     * @param imageFilter   a class for filtering the image type.
     *                      May be null, in which case images of any type are set.
     * @param userComponent a user component to add to the panel to the left of the <i>Remove</i> button. May be null.
     * @param weightx       the relative weight of the user component in the horizontal and vertical directions.
     */
    ImageSelectionGroupMemberPanel(final ImageSelectionGroupPanel groupPanel,
                                   final File file,
                                   final Class<? extends ReadableImage> imageFilter,
                                   final Component userComponent,
                                   final double weightx)
    {
        // groupPanel must be non-null, because its parent is read before any field of this panel
        // is set.
        super(groupPanel.parent, file, imageFilter, false);

        this.groupPanel = groupPanel;
        this.userComponent = userComponent;

        // The user component sits at column 3, spanning the same three rows as the Remove button.
        // It takes weightx both horizontally and vertically.
        if (userComponent != null)
            GridBagConstrainer.constrain(this,
                                         userComponent,
                                         3, 0,
                                         1, 3, // 1 column, 3 rows
                                         GridBagConstraints.BOTH,
                                         GridBagConstraints.NORTH,
                                         weightx, weightx,
                                         0, 0, 0, 0);   // no external padding

        this.removeButton.addActionListener
                (new ActionListener()
                {
                    @Override
                    public void actionPerformed(final ActionEvent e)
                    {
                        removeButtonActionPerformed(e);
                    }
                });

        // RELATIVE places the button right after the last component added in row 0, so it ends up
        // to the right of any user component.
        GridBagConstrainer.constrain(this,
                                     this.removeButton,
                                     GridBagConstraints.RELATIVE, 0,
                                     1, 3, // 1 column, 3 rows
                                     GridBagConstraints.NONE,
                                     GridBagConstraints.NORTHEAST,
                                     0.0, 0.0,
                                     0, 0, 0, 0);   // no external padding

    } // ImageSelectionGroupMemberPanel()


    // Action listeners

    /**
     * Processes clicks on the remove button.
     *
     * @param e the ActionEvent to process.
     */
    final void removeButtonActionPerformed(final ActionEvent e)
    {
        // Removal is delegated to the group panel; this panel does not detach itself.
        this.groupPanel.removePanel(this);
    } // removeButtonActionPerformed()


    /**
     * Allows the Remove button to be disabled or enabled.
     *
     * @param enable true to enable the button, false to disable it.
     */
    void setEnableRemove(final boolean enable)
    {
        this.removeButton.setEnabled(enable);
    } // setEnableRemove()


    /**
     * Sets the default working directory for this member panel. The current working directory
     * is stored in preferences - see class comment for {@link InputImageSelectionPanel}.
     *
     * @param directory the directory that the {@link ImageFileChooser} is set to, and also where the
     *                  {@link com.velsavia.dicom.Importer} will be invoked.
     */
    @Override
    public void setWorkingDirectory(File directory)
    {
        // The public setters also push the change to the group panel. The two-argument forms
        // called with false update only this member, avoiding a call back into the group panel.
        this.setWorkingDirectory(directory, true);
    } // setWorkingDirectory()

    /**
     * Sets the default working directory for this member panel. The current working directory
     * is stored in preferences - see class comment for {@link InputImageSelectionPanel}.
     *
     * @param directory      the directory that the {@link ImageFileChooser} is set to, and also where the
     *                       {@link com.velsavia.dicom.Importer} will be invoked.
     * @param callParentPane whether to also call the parent pane.
     */
    void setWorkingDirectory(final File directory, final boolean callParentPane)
    {
        super.setWorkingDirectory(directory);
        // groupPanel is assigned only after super() returns, so a call that reaches here from the
        // superclass constructor sees it as null.
        if (callParentPane && this.groupPanel != null)
            this.groupPanel.setWorkingDirectory(directory);

    } // setWorkingDirectory()


    /**
     * Sets the image file filter class. If the user presses <code>Browse</code> then the
     * {@link ImageFileChooser} is set to use only files compatible with the
     * filter class. If the filter class is null, then any file will be permitted.
     *
     * @param imageFilter the class to use for filtering possible files in the file selection box.
     */
    @Override
    public void setImageFilterClass(final Class<? extends ReadableImage> imageFilter)
    {
        this.setImageFilterClass(imageFilter, true);
    } // setImageFilterClass()

    /**
     * Sets the image file filter class. If the user presses <code>Browse</code> then the
     * {@link ImageFileChooser} is set to use only files compatible with the
     * filter class. If the filter class is null, then any file will be permitted.
     *
     * @param imageFilter    the class to use for filtering possible files in the file selection box.
     * @param callParentPane whether to also call the parent pane.
     */
    void setImageFilterClass(final Class<? extends ReadableImage> imageFilter,
                             final boolean callParentPane)
    {
        super.setImageFilterClass(imageFilter);
        // Same null guard as in setWorkingDirectory.
        if (callParentPane && this.groupPanel != null)
            this.groupPanel.setImageFilterClass(imageFilter);
    } // setImageFilterClass()


    /**
     * Returns the user component that was added to this panel. May be <code>null</code>.
     *
     * @return the user component in this panel.
     */
    Component getUserComponent()
    {
        return this.userComponent;
    } // getUserComponent()
}
