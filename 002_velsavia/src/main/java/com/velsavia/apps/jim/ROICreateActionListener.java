/*
 * Turns a click on one of the ROI create buttons into a new ROI on the image shown in the main
 * display frame. The button's action command carries the fully qualified ROI class name, which is
 * compared against each known ROI class in turn. Text, marker, line, curved line, irregular,
 * contour and spline types are handed to the frame's startROICreation, while elliptical and
 * rectangular ROIs are built at once to fit the selected slice and added with addROI. Problems are
 * reported through the frame's showError.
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
 * ActionListener that listens to ROI Create buttons.
 */

class ROICreateActionListener implements ActionListener
{
    /**
     * Source of the loaded image and receiver of every new ROI.
     */
    private final MainDisplayFrame frame;
    /**
     * Tells whether the toolkit is in create mode and supplies the setting given to new elliptical
     * and rectangular ROIs.
     */
    private final ROIToolkitDialog dialog;

    ROICreateActionListener(MainDisplayFrame frame, ROIToolkitDialog dialog)
    {
        this.frame = frame;
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
        ViewableImage viewableImage = frame.getViewableImage();

        // check a multislice image is loaded:
        if (viewableImage == null)
        {
            // Both checks come before the try block, so these early exits skip the finally that
            // requests focus.
            frame.showError("no image is loaded");
            return;
        }

        // check we are not in edit mode:
        if (!this.dialog.isInCreateMode())
        {
            frame.showError("ROI Toolkit is in edit mode");
            return;
        }

        // Set by ROICreateButtonsPanel to the class's full name; a name matching none of the
        // classes below creates nothing.
        String className = ae.getActionCommand();

        try
        {
            if (className.equals(Text.class.getName()))
            {
                this.frame.startROICreation(Text.class);
            }
            else if (className.equals(Marker.class.getName()))
            {
                this.frame.startROICreation(Marker.class);
            }
            else if (className.equals(LineROI.class.getName()))
            {
                this.frame.startROICreation(LineROI.class);
            }
            else if (className.equals(CurvedLineROI.class.getName()))
            {
                this.frame.startROICreation(CurvedLineROI.class);
            }
            else if (className.equals(IrregularROI.class.getName()))
            {
                this.frame.startROICreation(IrregularROI.class);
            }
            else if (className.equals(ContourROI.class.getName()))
            {
                this.frame.startROICreation(ContourROI.class);
            }
            else if (className.equals(OpenSplineROI.class.getName()))
            {
                this.frame.startROICreation(OpenSplineROI.class);
            }
            else if (className.equals(SplineROI.class.getName()))
            {
                this.frame.startROICreation(SplineROI.class);
            }
            else if (className.equals(EllipticalROI.class.getName()) || className.equals(RectangularROI.class.getName()))
            {
                // check a slice is selected
                if (viewableImage.isSliceSelected())
                {
                    // The ROI is fitted inside the selected slice's rectangle, moved one pixel
                    // right and down and shrunk by two pixels in each dimension larger than 3. For
                    // example 100 by 50 at (10, 20) becomes 98 by 48 at (11, 21), leaving a
                    // one-pixel margin on every side; a slice 3 pixels wide keeps width 3 but
                    // still moves by one.
                    Rectangle rectangle = this.frame.getSelectedSliceRectangle();
                    int iWidth = (int) rectangle.getWidth();
                    int iHeight = (int) rectangle.getHeight();
                    if (iWidth > 3)
                    {
                        iWidth -= 2;               // shrink the ROI slightly
                    }
                    if (iHeight > 3)
                    {
                        iHeight -= 2;
                    }
                    rectangle.setRect((int) rectangle.getX() + 1, (int) rectangle.getY() + 1, iWidth, iHeight); // move by a pixel

                    ROI roi = null;

                    if (className.equals(EllipticalROI.class.getName()))
                    {
                        // Both shapes get the image's column and row counts and pixel sizes, and
                        // start in the EDITABLE state.
                        roi = EllipticalROI.getInstance(rectangle,
                                viewableImage.getNCols(),
                                viewableImage.getNRows(),
                                viewableImage.getPixelXSize(),
                                viewableImage.getPixelYSize(),
                                this.dialog.getNewROISetting(),
                                ROIState.EDITABLE);
                    }
                    else if (className.equals(RectangularROI.class.getName()))
                    {
                        roi = RectangularROI.getInstance(rectangle,
                                viewableImage.getNCols(),
                                viewableImage.getNRows(),
                                viewableImage.getPixelXSize(),
                                viewableImage.getPixelYSize(),
                                this.dialog.getNewROISetting(),
                                ROIState.EDITABLE);
                    }

                    this.frame.addROI(roi);

                }
                else //  no slice selected:
                {
                    if (className.equals(EllipticalROI.class.getName()))
                    {
                        this.frame.showError("select a slice before creating an Elliptical ROI");
                    }
                    else if (className.equals(RectangularROI.class.getName()))
                    {
                        this.frame.showError("select a slice before creating a Rectangular ROI");
                    } else
                    {
                        this.frame.showError("select a slice before creating an ROI");
                    }
                }
            }
        }
        catch (ROIException ex)
        {
            // An ROIException raised anywhere in the try is reported here instead of propagating
            // to the caller.
            this.frame.showError("cannot create ROI: " + ex.getMessage());
        }
        finally
        {
            // Runs after every path through the try, including errors, so focus goes back to the
            // main image window rather than staying on the toolkit button.
            this.frame.requestFocus(); // return focus to the main image window
        }
    }
}
