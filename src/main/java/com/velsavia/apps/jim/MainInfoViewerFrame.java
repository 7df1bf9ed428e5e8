package com.velsavia.apps.jim;

import com.velsavia.util.WindowGeometry;

import java.awt.Frame;

/**
 * The image information viewer of a MainDisplayFrame. As well as the general information about
 * the image, it shows the information about the selected slice, and follows the slice selection.
 */
class MainInfoViewerFrame extends InfoViewerFrame
{
   /**
    * The general information about the image, with HTML tags; null if none has been shown.
    */
   private String generalHtml = null;

   /**
    * The general information about the image, as plain text.
    */
   private String generalPlain = null;

   /**
    * Create an image info viewer for a main display frame.
    *
    * @param frame    the parent frame.
    * @param geometry the window geometry for this frame - may be null.
    */
   MainInfoViewerFrame(final MainDisplayFrame frame,
                       final WindowGeometry geometry)
   {
      super(frame, geometry);
   } // constructor

   /**
    * Shows the information about the image together with that of a slice.
    *
    * @param htmlDetails  the HTML-formatted information about the image.
    * @param plainDetails the plain text version of the same.
    * @param sliceDetails the information about the slice.
    * @param sliceNumber  the (zero-based) number of the slice.
    */
   void showInfo(final String htmlDetails,
                 final String plainDetails,
                 final String sliceDetails,
                 final Integer sliceNumber)
   {
      this.generalHtml = htmlDetails;
      this.generalPlain = plainDetails;
      this.showSlice(sliceNumber, sliceDetails);
      this.setState(Frame.NORMAL);
      this.setVisible(true);
   } // showInfo()

   /**
    * Sets the general information about the image, which the slice information then follows.
    *
    * @param html  the version with HTML tags.
    * @param plain the plain text version.
    */
   @Override
   void setInfoText(final String html,
                    final String plain)
   {
      this.generalHtml = html;
      this.generalPlain = plain;
      super.setInfoText(html, plain);
   } // setInfoText()

   /**
    * Replaces the slice information shown, when the selected slice changes.
    *
    * @param sliceNumber  the (zero-based) number of the slice.
    * @param sliceDetails the information about the slice, or null if no slice is selected.
    */
   void showSliceInfo(final int sliceNumber,
                      final String sliceDetails)
   {
      this.showSlice(sliceNumber, sliceDetails);
   } // showSliceInfo()

   /**
    * Sets the texts: the general information followed by that of the slice, if any.
    */
   private void showSlice(final Integer sliceNumber,
                          final String sliceDetails)
   {
      final String general = (this.generalHtml != null) ? this.generalHtml : "";
      final String plain = (this.generalPlain != null) ? this.generalPlain : "";
      if (sliceDetails == null || sliceNumber == null)
      {
         super.setInfoText(general, plain);
         return;
      }
      // Slices are numbered from 1 for the user.
      final String heading = "Slice " + (sliceNumber.intValue() + 1);
      super.setInfoText(general + "<hr><b>" + heading + ":</b><br>" + sliceDetails,
                        plain + System.lineSeparator() + heading + ":" + System.lineSeparator() + sliceDetails);
   } // showSlice()
} // class MainInfoViewerFrame
