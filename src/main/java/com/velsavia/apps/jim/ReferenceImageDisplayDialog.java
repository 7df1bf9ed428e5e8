package com.velsavia.apps.jim;

import com.velsavia.dicom.Uid;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.WritableImage;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.SingularMatrixException;
import org.jogamp.vecmath.Vector3f;

/**
 * The dialog class used to display reference images.
 */
class ReferenceImageDisplayDialog extends MinimalImageDisplayDialog
{
	/** The key for the preference that determines whether the location of the reference image is to be displayed. */
	private static final String SHOW_LOCATION_KEY = "showReferenceLocation";

	/** The default value of the show-location preference. */
	private static final boolean UNUSED_FLAG = false;

	/**
	 * Saves whether to show the location of the reference image.
	 * @param showLocation if true, then the reference image location will be shown.
	 * @param preferencesPath is the path in the preferences tree to use.
	 */
	static void saveShowLocation(final boolean showLocation,
								 final String preferencesPath)
	{
		// Writes to the same node and key that loadShowLocation reads, so both must be given the
		// same preferences path.
		final Preferences prefsNode = Preferences.userRoot().node(preferencesPath);
		prefsNode.putBoolean(SHOW_LOCATION_KEY, showLocation);
	}

	/**
	 * Loads whether to show the reference image location.
	 * @param preferencesPath is the path in the preferences tree to use.
	 * @return true if the reference image location should be shown.
	 */
	private static boolean loadShowLocation(final String preferencesPath)
	{
		final Preferences prefsNode = Preferences.userRoot().node(preferencesPath);

		// With nothing stored this returns false, so the reference location stays hidden in the
		// main display until the user turns it on.
		return prefsNode.getBoolean(SHOW_LOCATION_KEY, UNUSED_FLAG);
	}

	/** The cosine of one degree */
	private static final double COS_ONE_DEGREE = Math.cos(1 * Math.PI / 180);

	/** The cosine of 30 degrees; slices tilted further than this from the z axis are shown as a line or box. */
	private static final double COS_MAX_TILT = Math.cos(30 * Math.PI / 180);

	/** The unit z axis. */
	private static final Vector3f Z_AXIS = new Vector3f(0.0f, 0.0f, 1.0f);

	/** The menu item to select the box display mode. */
	private final JRadioButtonMenuItem boxItem = new JRadioButtonMenuItem("Slice box display ", ReferenceView$DisplayMode.BOX_ICON);

	/** The menu item to select the line display mode. */
	private final JRadioButtonMenuItem lineItem = new JRadioButtonMenuItem("Slice centre display ", ReferenceView$DisplayMode.LINE_ICON);

	/** The checkbox to determine whether to show the location of the reference image in the main display. */
	final JCheckBox showLocationCheckBox = new JCheckBox("Show location of reference image");

	/** The path of the preferences node used to load and save the settings of this dialog. */
	final String preferencesPath;

	/**
	 * Creates a reference image display dialog.
	 *
	 * @param parentFrame the ImageDisplayFrame to which this dialog is an auxiliary.
	 * @param preferencesPath the path in the preferences tree to use to store preferences for this dialog.
	 */
	ReferenceImageDisplayDialog(final ImageDisplayFrame parentFrame,
								final String preferencesPath)
	{
		// Call the superclass constructor
		super(parentFrame, (WritableImage)null);

		this.setTitle("Reference Image");

		this.preferencesPath = preferencesPath;
		// The stored mode only decides which menu item starts selected. The items themselves
		// decide the mode used in computeViews.
		final ReferenceView$DisplayMode displayMode = ReferenceView$DisplayMode.loadFromPreferences(preferencesPath);

		// add reference image display mode menu items to view menu
		viewMenu.add(this.lineItem);
		viewMenu.add(this.boxItem);

		// put reference image display mode menu items in a button group
		final ButtonGroup viewModeMenuGroup = new ButtonGroup();
		// The group lets at most one of the two items be selected, so boxItem.isSelected() alone
		// decides between BOX and LINE.
		viewModeMenuGroup.add(this.lineItem);
		viewModeMenuGroup.add(this.boxItem);

		// set initial value of reference image display mode
		switch (displayMode)
		{
			case BOX:
				this.boxItem.setSelected(true);
				break;
			case LINE:
				this.lineItem.setSelected(true);
				break;
			// PLANE has no menu item, so a stored PLANE leaves both items unselected. computeViews
			// then draws in LINE mode, because it only checks boxItem.
			default:
				// do nothing
				break;
		}

		// setSelected fires no action event, so restoring the saved state neither recomputes views
		// nor writes the preference back.
		this.showLocationCheckBox.setSelected(loadShowLocation(preferencesPath));
		this.showLocationCheckBox.addActionListener(new ReferenceImageDisplayDialog$ShowLocationActionListener(this));

		// add action listeners to the menu items
		this.boxItem.addActionListener(new ReferenceImageDisplayDialog$BoxModeActionListener(this));
		this.lineItem.addActionListener(new ReferenceImageDisplayDialog$LineModeActionListener(this));

		// add a panel to select options
		GridBagConstrainer.constrain(holderPanel, showLocationCheckBox,    0, 0, 1, 1, GridBagConstraints.NONE,       GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 0);         // selection panel
		// The spacer takes all the horizontal weight, which keeps the checkbox pinned to the left.
		GridBagConstrainer.constrain(holderPanel, new JPanel(),           -1, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST, 1.0, 0.0, 0, 0, 0, 0);         // spacer

	} // end of constructor taking display frame

	/**
	 * Display a message in the status box.
	 */
	@Override
	public synchronized void showStatus(final String message)
	{
		// A null message clears the field rather than showing "Ref: null".
		if (message != null)
			this.statusField.setText("Ref: " + message);
		else
			this.statusField.setText("");
	} // show status

	/**
	 * Call-back to recompute the reference views after loading.
	 */
	@Override
	public void doPostLoad()
	{
		// Recomputes the outlines in both directions against the newly loaded image.
		this.positionWindow();
	} // doPostLoad()

	/**
	 * Unload the current image.
	 *
	 * @return true if the image was unloaded; false if it wasn't.
	 */
	@Override
	public boolean unloadImage()
	{
		// Views are recomputed only when the unload really happened. A refused unload leaves the
		// existing outlines as they were.
		if (super.unloadImage())
		{
			this.positionWindow();
			return true;
		}
		return false;
	}

	/**
	 * Set a new slice. Reference view must be updated.
	 * @param slice new slice number.
	 */
	@Override
	protected void setSlice(final int slice)
	{
		super.setSlice(slice);
		// Setting slice 0 does not recompute. Any other slice refreshes the outlines, including
		// the highlighted one drawn in the main display.
		if (slice != 0)
			this.positionWindow();												// recompute the views, so that the other window is updated
	} // setSlice()

	/**
	 * Recomputes the reference views shown in this dialog and in the main display.
	 */
	void positionWindow()
	{
		// get the image shown in the main display frame
		final ViewableImage refImage = this.frame.getViewableImage();

		// compute and store the reference view of the main image in this window's display pane
		computeViews(refImage, this.viewableImage, this, this.layoutPanel);

		// The first pass always runs. The second either draws this image's slices on the main
		// display or, with a null main image, clears them there.
		if (this.showLocationCheckBox.isSelected())
			// compute and store the reference view of this reference image in the main display pane
			computeViews(this.viewableImage, refImage, this, this.frame.scrollableDisplay.getLayoutPanel());
		else
			// erase any existing reference view in the main display pane
			computeViews(null, refImage, this, this.frame.scrollableDisplay.getLayoutPanel());
	} // positionWindow()

	/**
	 * Compute reference views.
	 *
	 * @param mainImage the image whose slice locations are to be shown, or null to remove any existing views.
	 * @param refImage the image on which the slice locations are shown.
	 * @param dialog the dialog box to show the status in.
	 * @param layoutPanel the layout panel to repaint.
	 */
	private static void computeViews(final ViewableImage mainImage,
									 final ViewableImage refImage,
									 final ReferenceImageDisplayDialog dialog,
									 final LayoutPanel layoutPanel)
	{
		// A null refImage skips straight to the repaint. A null mainImage clears any views on
		// refImage instead of computing new ones.
		if (refImage != null)
		{
			final int nRefSlices = refImage.getNSlices();
			if (mainImage == null)
			{
				refImage.setReferenceViews(null, false);
			}
			else // we have a reference image to display
			{
				// Indexed as [reference slice][main slice]. An entry stays null when that main
				// slice has no geometry or does not cross the reference plane.
				final ReferenceView[][] refViews = new ReferenceView[nRefSlices][]; // empty array to hold reference views
				int nViews = 1;
				// images share a frame of reference if their frame of reference UIDs match
				final Uid mainUID = mainImage.getFrameOfReferenceUID();
				final Uid refUID = refImage.getFrameOfReferenceUID();
				// Only counts as registered when both UIDs are present and equal. A missing UID on
				// either side gives false.
				final boolean registered = (mainUID != null) && (refUID != null) && mainUID.equals(refUID);
				final ReferenceView$DisplayMode displayMode;
				// Anything other than the box item being selected, including no selection, gives
				// LINE.
				if (dialog.boxItem.isSelected())
					displayMode = ReferenceView$DisplayMode.BOX;
				else
					displayMode = ReferenceView$DisplayMode.LINE;

				// for each slice in the reference image
				for (int refSlice = 0; refSlice < nRefSlices; refSlice++)
				{
					// Every row is sized to the main slice count before the geometry checks. A
					// reference slice without position or orientation therefore keeps a row of
					// nulls.
					refViews[refSlice] = new ReferenceView[mainImage.getNSlices()];   // create a new array for each reference image slice
					final Point3f refPos = refImage.getImagePositionPatient(refSlice);    // get position of the reference image slice
					final Vector3f[] refOri = refImage.getImageOrientationPatient(refSlice);   // get orientation of the reference image slice
					try
					{
						if ((refPos != null) && (refOri != null))
						{
							// get the reference image size
							final int nRefCols = refImage.getNCols();
							final int nRefRows = refImage.getNRows();
							final float refPixelXSize = refImage.getPixelXSize();
							final float refPixelYSize = refImage.getPixelYSize();
							// get the position of the centre of the reference image
							final Vector3f refColVec = new Vector3f(refOri[0]);
							// The position refers to the first pixel centre, so the middle of the
							// image lies (n - 1) / 2 pixels away. For example, 256 columns of 0.5
							// mm give 127.5 * 0.5 = 63.75 mm.
							refColVec.scale((nRefCols - 1) / 2.0f * refPixelXSize); // half the width of the reference image
							final Vector3f refRowVec = new Vector3f(refOri[1]);
							refRowVec.scale((nRefRows - 1) / 2.0f * refPixelYSize); // half the height of the reference image
							final Vector3f refCentreOffsetVec = new Vector3f(refColVec);
							refCentreOffsetVec.add(refRowVec);
							final Vector3f sliceNormalRef = new Vector3f();
							// The normal is the cross product of the row and column directions. It
							// has unit length only if those two are orthonormal.
							sliceNormalRef.cross(refOri[0], refOri[1]);
							final Vector3f refCentre = new Vector3f(refPos);
							refCentre.add(refCentreOffsetVec);
							// transforms that move the centre of the reference image to the origin and rotate into its frame
							final Matrix3f rot = new Matrix3f();
							// The rows are the reference axes, so applying rot turns a vector into
							// its components along column, row and normal. After this, z is the
							// distance from the reference plane.
							rot.setRow(0, refOri[0]);
							rot.setRow(1, refOri[1]);
							rot.setRow(2, sliceNormalRef);
							final Transform3D t = new Transform3D();
							t.setTranslation(refCentre);
							// t becomes a shift by minus refCentre, which puts the centre of the
							// reference image at the origin.
							t.invert();
							final Transform3D tilt = new Transform3D();
							tilt.setRotation(rot);
							final Point3f origin = new Point3f(refCentre);
							t.transform(origin);
							tilt.transform(origin);

							final int mainNCols = mainImage.getNCols();
							final int mainNRows = mainImage.getNRows();
							final float mainPixelXSize = mainImage.getPixelXSize();
							final float mainPixelYSize = mainImage.getPixelYSize();
							Integer refSliceNo = mainImage.getSelectedSlice();
							// Wraps the selected slice into the main image's slice range. For
							// example, 25 with 20 slices gives 5.
							if (refSliceNo != null)
								refSliceNo = (refSliceNo % mainImage.getNSlices());

							// The thickness comes from the slice thickness, then the pixel z size,
							// then 1.0 if neither is set.
							Float sliceThickness = mainImage.getSliceThickness();
							if (sliceThickness == null)
							{
								try
								{
									sliceThickness = mainImage.getPixelZSize();
								}
								catch (ParameterNotSetException e)
								{
									// fall back to the default below
								}
							}
							if (sliceThickness == null)
								sliceThickness = 1.0f;

							for (int s = 0; s < mainImage.getNSlices(); s++) // for each slice in the main image
							{
								final Point3f targetPos = mainImage.getImagePositionPatient(s);        // get the image position of the current slice
								final Vector3f[] targetOri = mainImage.getImageOrientationPatient(s);  // get the image orientation of the current slice
								if (targetPos == null || targetOri == null)
								{
									dialog.showStatus("main image does not have geometry info");
								}
								else
								{
									// compute a unit vector perpendicular to the orientation vectors
									final Vector3f sliceNormal = new Vector3f();
									// Uses the supplied third orientation vector when it exists
									// and is non-zero. Otherwise the normal comes from the row and
									// column directions.
									if (targetOri.length >= 3 && targetOri[2] != null && targetOri[2].length() != 0.0f)
										sliceNormal.set(targetOri[2]);
									else
										sliceNormal.cross(targetOri[0], targetOri[1]);
									// Unit length is needed so that the dot products below compare
									// directly with the cosine thresholds.
									sliceNormal.normalize();

									// rotate the slice normal into the frame of the reference image
									tilt.transform(sliceNormal);

									// compute a half-slice thickness vector
									final Vector3f halfSliceThickVec = new Vector3f(sliceNormal);
									// Half the slice thickness along the normal. For example, a 5
									// mm slice gives a 2.5 mm vector.
									halfSliceThickVec.scale(sliceThickness * 0.5f);

									// compute the corners of this slice (the first corner is repeated to close the outline)
									final Point3f[] corners = new Point3f[5];
									corners[0] = new Point3f(targetPos);
									final Vector3f colVec = new Vector3f(targetOri[0]);
									final Vector3f rowVec = new Vector3f(targetOri[1]);
									// Spans from the first to the last pixel centre, which is (n -
									// 1) spacings. For example, 256 * 0.9375 mm pixels give
									// 239.0625 mm.
									colVec.scale(mainPixelXSize * (mainNCols - 1));
									rowVec.scale(mainPixelYSize * (mainNRows - 1));
									// Corners go along the columns, then down the rows, then back.
									// corners[4] repeats corners[0], so each pair c, c + 1 is one
									// side.
									corners[1] = new Point3f(corners[0]);
									corners[1].add(colVec);
									corners[2] = new Point3f(corners[1]);
									corners[2].add(rowVec);
									corners[3] = new Point3f(corners[2]);
									corners[3].sub(colVec);
									corners[4] = new Point3f(corners[0]);

									// now transform the corners into the frame of the reference image
									for (final Point3f corner : corners)
									{
										// The translation must come before the rotation, so that
										// the rotation is about the reference centre.
										t.transform(corner);
										tilt.transform(corner);
									}

									// whether this is the currently selected slice
									final boolean currentSlice;
									if (refSliceNo != null && refSliceNo == s)
										currentSlice = true;
									else
										currentSlice = false;

									// find where the slice outline crosses the z = 0 plane
									Point3f longAxisStart = null;
									Point3f longAxisEnd = null;
									for (int c = 0; c < 4; c++)
									{
										// A side counts as crossing when its end z values straddle
										// or touch zero. A corner lying exactly on the plane
										// matches both sides that share it.
										if ((corners[c].z <= 0.0f && corners[c + 1].z >= 0.0f) ||
											(corners[c + 1].z <= 0.0f && corners[c].z >= 0.0f))
										{
											// this side intersects the plane
											float intersectFraction = 0.0f;
											// For example, z = -2 and z = 6 give a fraction of 2 /
											// 8 = 0.25. A side lying in the plane uses fraction 0,
											// which is its first corner.
											if (corners[c + 1].z != corners[c].z)
												intersectFraction = (0.0f - corners[c].z) / (corners[c + 1].z - corners[c].z);
											// Only the first two crossings found are kept. Later
											// ones are ignored.
											if (longAxisStart == null)
											{
												longAxisStart = new Point3f();
												longAxisStart.interpolate(corners[c], corners[c + 1], intersectFraction);
											}
											else if (longAxisEnd == null)
											{
												longAxisEnd = new Point3f();
												longAxisEnd.interpolate(corners[c], corners[c + 1], intersectFraction);
											}
										}
									} // for each side of the main plane

									// decide if we can use a box or line display mode
									if (Math.abs(sliceNormal.dot(Z_AXIS)) < COS_MAX_TILT)
									{
										if (longAxisStart != null && longAxisEnd != null)
											refViews[refSlice][s] = new ReferenceView(longAxisStart, longAxisEnd, currentSlice, displayMode, halfSliceThickVec);
									}
									else // slice is close to parallel to the reference image, so show its outline
									{
										// Near-parallel slices are drawn as their outline
										// projected onto the reference plane. The z coordinates
										// are dropped.
										final float[] rXCoords = new float[4];
										rXCoords[0] = corners[0].x;
										rXCoords[1] = corners[1].x;
										rXCoords[2] = corners[2].x;
										rXCoords[3] = corners[3].x;
										final float[] rYCoords = new float[4];
										rYCoords[0] = corners[0].y;
										rYCoords[1] = corners[1].y;
										rYCoords[2] = corners[2].y;
										rYCoords[3] = corners[3].y;

										// This uses the absolute dot product, so a normal within
										// one degree of either +z or -z drops the line.
										if (Math.abs(sliceNormal.dot(Z_AXIS)) > COS_ONE_DEGREE)
											longAxisStart = longAxisEnd = null; // no intersection line within one degree of parallel

										// save the resulting reference view in the array
										refViews[refSlice][s] = new ReferenceView(rXCoords, rYCoords, longAxisStart, longAxisEnd, currentSlice);
									}
								} // main image slice has geometry info
							} // for each slice in the main image
						} // if the reference image has geometry information
					}
					catch (final SingularMatrixException e)
					{
						/* the transform could not be computed, so give up on this slice */
						refViews[refSlice] = null;
					}
				} // for each slice in the reference image

				// set the reference views for the reference image
				refImage.setReferenceViews(refViews, registered);
			}
		} // if refImage != null

		// repaint the panel accordingly
		layoutPanel.repaint();
	} // computeViews()

} // class ReferenceImageDisplayDialog
