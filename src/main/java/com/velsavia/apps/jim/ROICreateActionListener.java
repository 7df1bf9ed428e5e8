/*
 * Turns an ROI-type button press into ROI creation on the main display frame, using the action
 * command, which is a fully qualified ROI class name, to select the type. Most types are handed to
 * the frame's interactive creation, while elliptical and rectangular ROIs are built at once from
 * the image bounds of the selected slice and added directly. A request is refused with an error
 * when no image is loaded or the toolkit dialog does not report edit mode. ROIException failures
 * are shown as errors, and the frame is given focus again after any attempt that reaches the try
 * block.
 */
package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.EllipticalROI;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.OpenSplineROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.RectangularROI;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.multisliceimage.roi.Text;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for actions to create ROIs.
 */
class ROICreateActionListener implements ActionListener
{
    /**
     * Supplies the image and its bounds, receives new ROIs and shows error messages.
     */
    private final MainDisplayFrame mainFrame;
    /**
     * Queried for its edit mode and for the display units passed to new elliptical and rectangular
     * ROIs.
     */
    private final ROIToolkitDialog toolkitDialog;

    /**
     * Constructs with the mainFrame and the toolkit dialog.
     * <p>
     * @param mainFrame the main display frame.
     * @param toolkitDialog the ROIToolkitDialog.
     */
    ROICreateActionListener(final MainDisplayFrame mainFrame, final ROIToolkitDialog toolkitDialog)
    {
        this.mainFrame = mainFrame;
        this.toolkitDialog = toolkitDialog;
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        // Both checks run before the try, so a refused request returns without the focus request
        // in the finally block.
        ViewableImage theImage = this.mainFrame.getViewableImage();
        if (theImage == null)
        {
            this.mainFrame.showError("no image is loaded");
            return;
        }

        if (!this.toolkitDialog.isEditMode())
        {
            this.mainFrame.showError("ROI Toolkit is in edit mode");
            return;
        }

        try
        {
            // A command that matches none of the branches below does nothing, though the finally
            // block still requests focus.
            String actionCommand = event.getActionCommand();

            if (actionCommand.equals(Text.class.getName()))
            {
                this.mainFrame.createRoiInteractive(Text.class);
            }
            else if (actionCommand.equals(Marker.class.getName()))
            {
                this.mainFrame.createRoiInteractive(Marker.class);
            }
            else if (actionCommand.equals(LineROI.class.getName()))
            {
                this.mainFrame.createRoiInteractive(LineROI.class);
            }
            else if (actionCommand.equals(CurvedLineROI.class.getName()))
            {
                this.mainFrame.createRoiInteractive(CurvedLineROI.class);
            }
            else if (actionCommand.equals(IrregularROI.class.getName()))
            {
                this.mainFrame.createRoiInteractive(IrregularROI.class);
            }
            else if (actionCommand.equals(ContourROI.class.getName()))
            {
                this.mainFrame.createRoiInteractive(ContourROI.class);
            }
            else if (actionCommand.equals(OpenSplineROI.class.getName()))
            {
                this.mainFrame.createRoiInteractive(OpenSplineROI.class);
            }
            else if (actionCommand.equals(SplineROI.class.getName()))
            {
                this.mainFrame.createRoiInteractive(SplineROI.class);
            }
            else if (actionCommand.equals(EllipticalROI.class.getName()) ||
                     actionCommand.equals(RectangularROI.class.getName()))
            {
                // A slice must be selected because these two types are created immediately rather
                // than through createRoiInteractive.
                if (theImage.hasSelectedSlice())
                {
                    // Shrinks the bounds by one pixel on each side, but only along a dimension
                    // longer than 3. For example, 0,0,100,50 becomes 1,1,98,48, and a width of 3
                    // keeps its size while its origin still moves by one.
                    Rectangle r = this.mainFrame.getImageBounds();
                    int w = (int)r.getWidth();
                    int h = (int)r.getHeight();
                    if (w > 3)
                    {
                        w = w - 2;
                    }
                    if (h > 3)
                    {
                        h = h - 2;
                    }
                    r.setRect((int)r.getX() + 1, (int)r.getY() + 1, w, h);
                    // Exactly one of the two branches below assigns this, since only these two
                    // commands reach this block.
                    ROI newROI = null;
                    if (actionCommand.equals(EllipticalROI.class.getName()))
                    {
                        // Both types get the same arguments: the inset rectangle, the image's
                        // column and row counts and pixel sizes, the toolkit's current display
                        // units, and the EDITABLE state.
                        newROI = EllipticalROI.getInstance(r,
                                                           theImage.getNCols(),
                                                           theImage.getNRows(),
                                                           theImage.getPixelXSize(),
                                                           theImage.getPixelYSize(),
                                                           this.toolkitDialog.getDisplayUnits(),
                                                           ROIState.EDITABLE);
                    }
                    else if (actionCommand.equals(RectangularROI.class.getName()))
                    {
                        newROI = RectangularROI.getInstance(r,
                                                            theImage.getNCols(),
                                                            theImage.getNRows(),
                                                            theImage.getPixelXSize(),
                                                            theImage.getPixelYSize(),
                                                            this.toolkitDialog.getDisplayUnits(),
                                                            ROIState.EDITABLE);
                    }
                    this.mainFrame.addROI(newROI);
                }
                else
                {
                    if (actionCommand.equals(EllipticalROI.class.getName()))
                    {
                        this.mainFrame.showError("select a slice before creating an Elliptical ROI");
                    }
                    else if (actionCommand.equals(RectangularROI.class.getName()))
                    {
                        this.mainFrame.showError("select a slice before creating a Rectangular ROI");
                    } else
                    {
                        this.mainFrame.showError("select a slice before creating an ROI");
                    }
                }
            }
        }
        catch (ROIException e)
        {
            // Catches failures from both the interactive path and getInstance, and prefixes the
            // message for the error display.
            this.mainFrame.showError("cannot create ROI: " + e.getMessage());
        }
        finally
        {
            // put the focus back on the MainDisplayFrame
            this.mainFrame.requestFocus();
        }
    } // actionPerformed()

} // ROICreateActionListener
