package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ChangeableContrast;
import com.velsavia.util.ColourScalesMenu;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.PictureWriterThread;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A Colour Bar Dialog displays a colour scale for the current display range and colour mapping.
 */
final class ColourBarDialog extends JDialog
{
    /**
     * The panel for the actual colour bar.
     */
    final ColourBarPanel colourBarPanel;
    private final JMenuItem screenShotItem = new JMenuItem("Screen shot ...");
    private final HorizColourBarButton horizontalButton;
    private final VerticalColourBarButton verticalButton;
    private final ChangeableContrast contrastSource;

    /**
     * Constructor for the colour bar dialog.
     *
     * @param contrastSource the object that this colour bar is for.
     */
    public ColourBarDialog(ChangeableContrast contrastSource)
    {
        // contrastSource must be a JDialog or a JFrame to act as owner; any other type fails this
        // cast.
        super(contrastSource instanceof JDialog ? (JDialog) contrastSource : (JFrame) contrastSource, "Colour Bar");
        // Sources other than the three types listed keep the plain "Colour Bar" title.
        if (contrastSource instanceof MovieFrame)
            this.setTitle("Movie Colour Bar (" + ((MovieFrame) contrastSource).getLabel() + ")");
        else if (contrastSource instanceof ImageDisplayFrame)
            this.setTitle("Colour Bar (" + ((ImageDisplayFrame) contrastSource).getLabel() + ")");
        else if (contrastSource instanceof ImageOverlayDialog)
            this.setTitle("Overlay Colour Bar (" + ((ImageOverlayDialog) contrastSource).getOverlay().getNumber().intValue() + ")");
        this.contrastSource = contrastSource;

        // set up GUI
        Container cp = this.getContentPane();
        cp.setLayout(new GridBagLayout());

        // create buttons to select colour bar orientation
        this.horizontalButton = new HorizColourBarButton();
        this.verticalButton = new VerticalColourBarButton();
        // The button group allows only one orientation at a time; both buttons share one listener.
        ButtonGroup orientationGroup = new ButtonGroup();
        orientationGroup.add(horizontalButton);
        orientationGroup.add(verticalButton);
        ColourBarOrientationActionListener orientationActionListener = new ColourBarOrientationActionListener(this);
        this.horizontalButton.addActionListener(orientationActionListener);
        this.verticalButton.addActionListener(orientationActionListener);
        this.verticalButton.setSelected(true);
        this.verticalButton.setSelected(true);

        // create the menu items to export the colour bar panel
        this.screenShotItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PRINTSCREEN, InputEvent.CTRL_DOWN_MASK));
        this.screenShotItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ColourBarDialog.this.screenShot();
            }
        });
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(this.screenShotItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        this.setJMenuBar(menuBar);

        // colour mapping and inverted status
        boolean initialInversionState = false;
        ColourMapping initialMapping = null;
        ColourScalesMenu colourScalesMenu = contrastSource.getColourScalesMenu(); // may be null
        // With no colour scales menu, the bar starts with a null mapping, not inverted.
        if (colourScalesMenu != null)
        {
            initialMapping = colourScalesMenu.getSelectedColourMapping();
            initialInversionState = colourScalesMenu.getInverted();
        }
        // Created after the orientation buttons, so getOrientation() already works if the panel
        // calls back into this dialog.
        this.colourBarPanel = new ColourBarPanel(this, initialMapping, initialInversionState);

        // assemble dialog
        JPanel orientationPanel = new JPanel();
        orientationPanel.setLayout(new GridBagLayout());
        // REMAINDER width puts each orientation button on its own row. The filler panel after them
        // takes the spare width.
        GridBagConstrainer.constrain(orientationPanel,
                this.horizontalButton,
                GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                1, 1, 1, 1);
        GridBagConstrainer.constrain(orientationPanel,
                this.verticalButton,
                GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.WEST,
                0.0, 0.0,
                1, 1, 1, 1);
        GridBagConstrainer.constrain(orientationPanel,
                new JPanel(),
                GridBagConstraints.RELATIVE, GridBagConstraints.REMAINDER, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridBagLayout());
        // The filler in column 0 takes all horizontal weight, pushing the Done button to the
        // right.
        GridBagConstrainer.constrain(buttonPanel,
                new JPanel(),
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        GridBagConstrainer.constrain(buttonPanel,
                new DoneButton(this, "Done", "Finish with Color Bar"),
                1, 0, 1, 1,
                GridBagConstraints.NONE, GridBagConstraints.EAST,
                0.0, 0.0,
                0, 0, 0, 2);

        GridBagConstrainer.constrain(cp,
                orientationPanel,
                0, 0, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // Only the colour bar has vertical weight, so it takes all extra space when the dialog is
        // resized.
        GridBagConstrainer.constrain(cp,
                this.colourBarPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0, 0, 0);

        GridBagConstrainer.constrain(cp,
                buttonPanel,
                0, GridBagConstraints.RELATIVE, 1, 1,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
                1.0, 0.0,
                0, 0, 0, 0);

        // Packed before positioning, because the placement below needs the dialog's final size.
        this.pack();

        if (contrastSource instanceof Component)
        {
            // put to the left of source
            Point p = ((Component) contrastSource).getLocation();
            Dimension size = this.getSize();
            // Places the dialog 5 pixels left of the source and 40 pixels below its top. The x
            // position can be negative when the source is near the screen's left edge.
            this.setLocation((int) (p.getX() - size.getWidth() - 5.0),
                    (int) (p.getY() + 40.0));
            FrameUtils.makeFullyVisible(this);
        }
    }

    /**
     * Exports the colour bar as an image file.
     */
    final void screenShot()
    {
        // instantiate a Thread that will deal with writing pictures
        try
        {
            // Only failures while constructing the thread are caught here; the writing itself runs
            // on the started thread.
            PictureWriterThread pictureWriterThread =
                    new PictureWriterThread(this.contrastSource, // component we want to be a parent of any confirmation dialog
                            this.colourBarPanel, // we want to export the image panel itself
                            "ColourBar"); // default file name to save
            pictureWriterThread.setPriority(Thread.MIN_PRIORITY);
            pictureWriterThread.start();
        } catch (CancelledException e1)
        {
            this.contrastSource.showStatus("cancelled");
        } catch (IOException e1)
        {
            this.contrastSource.showStatus(e1.getMessage());
            this.contrastSource.showError("screen capture failed: " + e1.getMessage());
        }
    }

    /**
     * Refresh the panel.
     */
    void refreshPanel()
    {
        // Clears the range shown on the bar.
        this.colourBarPanel.clearRange();
    }

    /**
     * Sets the data minimum and data maximum displayed on the colour bar.
     *
     * @param dataMin  the data minimum.
     * @param dataMax  the data maximum.
     * @param dataType the pixel data type.
     * @param mode     the complex image mode.
     */
    void setRange(double dataMin, double dataMax, PixelDataType dataType, ComplexMode mode)
    {
        this.colourBarPanel.setRange(dataMin, dataMax, dataType, mode);
    }

    /**
     * Sets the colour mapping and whether inverted.
     * May cause a repaint.
     *
     * @param colourMapping the colour mapping to use.
     * @param inverted      whether the colour mapping is inverted.
     */
    void setColourMapping(ColourMapping colourMapping, boolean inverted)
    {
        this.colourBarPanel.setMapping(colourMapping, inverted);
    }

    /**
     * Gets the selected orientation: 0 for horizontal, or 1 for vertical.
     *
     * @return the selected orientation.
     */
    int getOrientation()
    {
        // Horizontal is returned whenever the vertical button is not selected.
        if (this.verticalButton.isSelected())
            return 1;
        return 0;
    }
}
