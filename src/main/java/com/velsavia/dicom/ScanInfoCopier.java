package com.velsavia.dicom;

import com.velsavia.image.ReadableImage;

import java.awt.Component;

/**
 * Utility class to copy scan parameters from a ReadableImage to a DCM object.
 */
class ScanInfoCopier
{
	/**
	 * Copy scan parameters from a ReadableImage to a DICOM image.
	 * Missing scan elements are filled in with default values.
	 *
	 * @param image image to copy the scan parameters from. May be null.
	 * @param dicomImage the DICOM image to update.
	 * @param charsets the character sets for new elements.
	 * @param useDefaultIfUnknown whether the user may be asked for the scanning sequence if it is unknown.
	 * @param parent the parent component for any user interaction, or null.
	 */
	static void copyScanParameters( ReadableImage image, DCMImage dicomImage, DicomCharacterSet[] charsets,
									boolean useDefaultIfUnknown, Component parent )
	{
		// Any DCMException or DCMValueException thrown below becomes an InternalError, so callers
		// never handle checked DICOM errors from this method.
		try
		{

			ScanningSequence seq = null;
			if ( image != null )
				seq = image.getScanningSequence();
			// The user is asked only when the source gives no sequence, asking is possible, and
			// useDefaultIfUnknown is set. A null parent means asking without a dialog.
			if ( seq == null && ScanningSequence.canAskUser() && useDefaultIfUnknown )
			{
				if ( parent == null )
					seq = ScanningSequence.askUser();
				else
					seq = ScanningSequence.askUserWithDialog( parent );
			}
			// Used when there is no source image, the user was not asked, or the answer was null.
			if ( seq == null )
				seq = ScanningSequence.SE; // assume spin echo
			dicomImage.addElement( new DicomElement( DicomTag.TAG_0018_0020, seq.toString(), charsets ) );
			SequenceVariant seqVar = null;
			if ( image != null )
				seqVar = image.getSequenceVariant();
			if ( seqVar == null )
				seqVar = SequenceVariant.NONE;
			dicomImage.addElement( new DicomElement( DicomTag.TAG_0018_0021, seqVar.toString(), charsets ) );
			// Existing values of these two elements are kept; an empty element is added only when
			// the element is absent.
			if ( dicomImage.lookupElement( DicomTag.TAG_0018_0022 ) == null )
				dicomImage.addElement( new DicomElement( DicomTag.TAG_0018_0022, "", charsets ) );
			if ( dicomImage.lookupElement( DicomTag.TAG_0018_0023 ) == null )
				dicomImage.addElement( new DicomElement( DicomTag.TAG_0018_0023, "", charsets ) );
			int nSlices = dicomImage.getNSlices();
			int nFrames = dicomImage.getNFrames();
			Float singleTE = null;
			Float[] multipleTEs = null;
			if ( image != null )
			{
				dicomImage.setScanTR( image.getScanTR() );
				// This reads back the sequence written to TAG_0018_0020 above, so that element must be
				// added before this check. TI is copied only for IR.
				if ( dicomImage.getScanningSequence() == ScanningSequence.IR )
					dicomImage.setScanTI( image.getScanTI() );
				dicomImage.setEchoTrainLength( image.getEchoTrainLength() );
				dicomImage.setFlipAngle( image.getFlipAngle() );
				singleTE = image.getScanTE();
				if ( singleTE == null ) // no single TE for all pixels
				{
					// There is one TE per frame, or one per slice when there is a single frame.
					// For example, 20 slices and 1 frame give 20 TEs, and 20 slices and 5 frames
					// give 5 TEs.
					int nTEs = nFrames;
					if ( nTEs == 1 ) // one TE per slice
						nTEs = nSlices;
					multipleTEs = new Float[ nTEs ];
					for ( int i = 0; i < nTEs; i++ )
						multipleTEs[ i ] = image.getScanTE( i );
				} // if no single TE for all pixels
			} // if image != null
			else
			{
				dicomImage.setScanTR( (Float)null );
				dicomImage.setScanTE( (Float)null );
			}
			// Per-index TEs are copied only when the slice and frame counts match the source,
			// because the indices follow the source's layout. Null entries are skipped.
			if ( singleTE != null )
				dicomImage.setScanTE( singleTE );
			else if ( multipleTEs != null && image != null && nSlices == image.getNSlices() &&
					  nFrames == image.getNFrames() ) // must have same image slice/frame structure as before
			{
				for ( int i = 0; i < multipleTEs.length; i++ )
					if ( multipleTEs[ i ] != null )
						dicomImage.setScanTE( multipleTEs[ i ], i );
			}

			// now deal with the echo train length
			Integer echoTrainLength = null;
			if ( image != null )
				echoTrainLength = image.getEchoTrainLength();
			if ( echoTrainLength != null )
				dicomImage.addElement( new DicomElement( DicomTag.TAG_0018_0091, echoTrainLength.intValue() ) );
			else // not an echo train image
				dicomImage.addElement( new DicomElement( DicomTag.TAG_0018_0091, "", (DicomCharacterSet[])null ) );

			// now add frame trigger delay information
			if ( image != null )
			{
				// A single image takes its trigger delay from index 0.
				if ( nSlices * nFrames == 1 ) // a single image
				{
					Float ftd = image.getFrameTriggerDelayMS( 0 );
					if ( ftd != null )
						dicomImage.setFrameTriggerDelayMS( ftd, 0 );
				}
				else // multiple slices and/or frames
				{
					for ( int f = 0; f < nFrames; f++ )
					{
						// Frames beyond the source's frame count get no trigger delay.
						if ( f < image.getNFrames() ) // proceed if there is frame trigger delay info for this image
						{
							Float ftd = image.getFrameTriggerDelayMS( f );
							if ( ftd != null )
								dicomImage.setFrameTriggerDelayMS( ftd, f );
						}
					} // for each frame
				} // else multiple slices and/or frames
			} // if image != null

			// for some modalities, add default shared elements that are missing
			if ( dicomImage.getModality().isEnhanced() )
			{
				// set an empty element if it is not present
				if ( dicomImage.lookupElement( DicomTag.TAG_0040_0555 ) == null )
					dicomImage.clearElement( DicomTag.TAG_0040_0555 );

				// check the presence of various elements

				if ( dicomImage.lookupSharedElement( DicomTag.TAG_0018_9226,
												   DicomTag.TAG_0008_9007 ) == null )
				{
					// Each shared default below is added only when that element is missing, so
					// values already present are kept.
					DicomElement iTypeElement = new DicomElement( DicomTag.TAG_0008_9007,
																  new String[]
																		  { "DERIVED",
																			"PRIMARY",
																			"VOLUME",
																			"NONE" },
																  charsets );
					dicomImage.addSharedElement( DicomTag.TAG_0018_9226, iTypeElement );
				}

				if ( dicomImage.lookupSharedElement( DicomTag.TAG_0018_9226,
												   DicomTag.TAG_0008_9208 ) == null )
				{
					DicomElement complexGroupElement = new DicomElement( DicomTag.TAG_0008_9208,
																		 "MAGNITUDE",
																		 charsets );
					dicomImage.addSharedElement( DicomTag.TAG_0018_9226, complexGroupElement );
				} // if no Complex/Phase/Magnitude

				if ( dicomImage.lookupSharedElement( DicomTag.TAG_0018_9226,
												   DicomTag.TAG_0008_9209 ) == null )
				{
					DicomElement motCompElement = new DicomElement( DicomTag.TAG_0008_9209,
																	"UNKNOWN",
																	charsets );
					dicomImage.addSharedElement( DicomTag.TAG_0018_9226, motCompElement );
				}

				if ( dicomImage.lookupSharedElement( DicomTag.TAG_0018_9226,
												   DicomTag.TAG_0008_9206 ) == null )
				{
					DicomElement volTypeElement2 = new DicomElement( DicomTag.TAG_0008_9206,
																	 "VOLUME",
																	 charsets );
					dicomImage.addSharedElement( DicomTag.TAG_0018_9226, volTypeElement2 );
				}

				if ( dicomImage.lookupSharedElement( DicomTag.TAG_0018_9226,
												   DicomTag.TAG_0008_9207 ) == null )
				{
					DicomElement imageTypeElement2 = new DicomElement( DicomTag.TAG_0008_9207,
																	   "NONE",
																	   charsets );
					dicomImage.addSharedElement( DicomTag.TAG_0018_9226, imageTypeElement2 );
				}

				if ( dicomImage.lookupSharedElement( DicomTag.TAG_0018_9226,
												   DicomTag.TAG_0008_9205 ) == null )
				{
					DicomElement imageTypeElement3;
					// The value depends on whether the stored pixel data type is colour.
					if ( dicomImage.getStoredPixelDataType().isColourType() )
					{
						imageTypeElement3 = new DicomElement( DicomTag.TAG_0008_9205,
															  "TRUE_COLOR",
															  charsets );
					}
					else // monochrome
					{
						imageTypeElement3 = new DicomElement( DicomTag.TAG_0008_9205,
															  "MONOCHROME",
															  charsets );
					} // else monochrome
					dicomImage.addSharedElement( DicomTag.TAG_0018_9226, imageTypeElement3 );
				}

			}


			// This runs for every modality, not only those using shared groups.
			if ( dicomImage.lookupElement( DicomTag.TAG_0008_9207 ) == null )
				dicomImage.replaceElement( new DicomElement( DicomTag.TAG_0008_9207,
															 "NONE",
															 charsets ) );

		}
		catch ( DCMException e )
		{
			throw new InternalError( e.getMessage(), e );
		}
		catch ( DCMValueException e )
		{
			throw new InternalError( e.getMessage(), e );
		}
	} // copyScanParameters()


}
