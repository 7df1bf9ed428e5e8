package com.velsavia.util;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.mask.MaskerWorker;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;

import java.awt.BasicStroke;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * an abstract base class for tools which allow inter-contrast analysis.
 */
public abstract class MultiContrastAnalysisFrame extends ImageOrganiserFrame {
	/**
	 * Action command shared by the Roam menu item and MenuActionListener; both must use this same
	 * string.
	 */
	public static final String ROAM_COMMAND = "Roaming response";
	/**
	 * Created lazily by showRoamingResponseDialog() and then reused; null until the Roam item is
	 * first chosen.
	 */
	public RoamingResponseDialog roamingResponseDialog = null;
	public final MultiContrastSelectionPanel imageInputPanel;

	/**
	 * Constructor: create a MultiContrastAnalysisFrame.
	 *
	 * @param imageDisplayer       the image displayer that will display the images on which the tool will operate.
	 * @param title                the title for the frame
	 * @param contrastDescription  the term used to describe a contrast, e.g. "(echo)time".
	 * @param defaultNContrasts    the default number of contrasts.
	 * @param prefsName            the name for remembering for preferences.
	 */
	public MultiContrastAnalysisFrame(ImageViewer imageDisplayer,
									  String title,
									  String contrastDescription,
									  int defaultNContrasts,
									  String prefsName) {
		super(imageDisplayer, title, prefsName);
		this.contrastDescription = contrastDescription;

		// set up the menu bar
		JMenuBar menuBar = new JMenuBar();

		// The View menu is only built when there is a displayer, because roaming needs a displayed
		// image to take ROIs or markers from.
		if (this.imageDisplayer != null) {
			JMenu viewMenu = new JMenu("View");
			viewMenu.setToolTipText("Show the variation of signal intensity across " + contrastDescription + "s");
			viewMenu.setMnemonic(KeyEvent.VK_V);
			viewMenu.setActionCommand("View");
	
			MenuActionListener menuListener = new MenuActionListener();  // listener for the View menu
	
			JMenuItem roamItem = new JMenuItem("Roam ...");
			roamItem.setToolTipText("Show the variation of signal intensity across " + contrastDescription + "s");
			roamItem.setActionCommand(ROAM_COMMAND);
			roamItem.addActionListener(menuListener);
			viewMenu.add(roamItem);
			menuBar.add(viewMenu);
		}

		this.setJMenuBar(menuBar);

		// set up the image input panel
		this.imageInputPanel = new MultiContrastSelectionPanel(this,
															   contrastDescription,
															   defaultNContrasts,
															   prefsName);
		// Panel changes refresh the roaming graph and are passed on to this frame's own change
		// listeners.
		this.imageInputPanel.addChangeListener(new MultiContrastAnalysisFrame$ImageChangedListener(this));

		// lay out the GUI
		Container c = this.getContentPane();
		c.setLayout(new GridBagLayout());

		// image input panel at top
		GridBagConstrainer.constrain(c,
									 this.imageInputPanel,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// set up rest of the GUI in derived classes
	} // constructor

	/**
	 * Get the input images.
	 *
	 * @param multiframe set true to get 3D slice images.
	 * @return an array of images.
	 */
	public ReadableImage[] getInputImages(boolean multiframe) throws InvalidArgumentException {
		return this.imageInputPanel.getInputImages(multiframe);
	} // getInputImages()

	/**
	 * Gets the number of contrasts in the input image.
	 *
	 * @return the number of contrasts in the input image(s).
	 */
	public int getNContrasts() throws InvalidArgumentException {
		// Delegates to the panel, which holds the user's contrast count and layout choice.
		return this.imageInputPanel.getNContrasts();
	} // getNContrasts()

	/**
	 * Gets the number of contrasts in the input image.
	 *
	 * @param inputImages        the input images.
	 * @param nContrasts         the requested number of contrasts, or null for automatic
	 * @param contiguousContrasts  true if the slices from each contrast are contiguous in the image file.
	 * @param contrastDescription the term used to describe a contrast, e.g. "(echo)time".
	 * @return the number of contrasts in the input image(s).
	 */
	public static int getNContrasts(ReadableImage[] inputImages,
									Integer nContrasts,
									boolean contiguousContrasts,
									String contrastDescription)
		throws InvalidArgumentException {
		// Throws if an explicit count does not divide the first image's slices exactly. With no
		// explicit count, it is taken from the layout.
		int contrasts;
		if (nContrasts != null) {
			int totalNSlices = inputImages[0].getTotalNSlices();
			contrasts = nContrasts.intValue();
			// For example, 40 slices with 4 contrasts gives 10 locations and passes; 42 slices
			// with 4 gives 10*4 = 40, which does not match, so it is rejected.
			int nSliceLocations = totalNSlices/contrasts;
			if (nSliceLocations * contrasts != totalNSlices) {
				throw new InvalidArgumentException("number of " + contrastDescription +
												   "s is not compatible with the input image");
			}
		} // if ( nContrasts != null )
		else {
			// Automatic count: every slice of the single image is one contrast, otherwise each
			// image file is one contrast.
			if (contiguousContrasts) { // single input image
				contrasts = inputImages[0].getTotalNSlices();
			}
			else { // multiple image files - one per contrast
				contrasts = inputImages.length;
			}
		} // else

		return contrasts;
	} // getNContrasts()

	/**
	 * Gets the number of slice locations, if applicable.
	 *
	 * @return the number of slice locations.
	 */
	public int getNSliceLocations() throws InvalidArgumentException {
		return this.imageInputPanel.getNSliceLocations();
	} // getNSliceLocations()

	/**
	 * Gets the slice locations of the input image(s).
	 *
	 * @param inputImages        the input images.
	 * @param nContrasts         the number of contrasts, or null for auto.
	 * @param contiguousContrasts  true if the slices from each contrast are contiguous in the image file.
	 * @param contrastDescription the term used to describe a contrast, e.g. "(echo)time".
	 * @return the number of slice locations.
	 */
	public static int getNSliceLocations(ReadableImage[] inputImages,
										 Integer nContrasts,
										 boolean contiguousContrasts,
										 String contrastDescription)
		throws InvalidArgumentException {
		int sliceLocations = 0;

		// A missing or empty image array is rejected before any image is read.
		if ((inputImages == null) || (inputImages.length == 0))
			throw new InvalidArgumentException("no input images");
		else if ((inputImages.length == 1) && (nContrasts != null)) { // single input file
			if (nContrasts < 1)
				throw new InvalidArgumentException("invalid number of " + contrastDescription + "s: " + nContrasts);
			sliceLocations = inputImages[0].getTotalNSlices() / nContrasts; // only gives whole number multiples
			if (sliceLocations * nContrasts != inputImages[0].getTotalNSlices())
				throw new InvalidArgumentException("invalid number of " + contrastDescription + "s");
		} // single multi-slice file
		else {
			// With several files, or no explicit count, the count comes from the number of files
			// or from the first file's slice count, depending on the layout.
			if (contiguousContrasts)
				sliceLocations = inputImages.length;
			else
				sliceLocations = inputImages[0].getTotalNSlices();
		}

		return sliceLocations;
	} // getNSliceLocations()

	/**
	 * Determine if the input slices containing the contrasts are contiguous in the input file.
	 *
	 * @return true if the slices from each contrast are contiguous in the input file.
	 */
	public boolean getContiguousContrasts() {
		return this.imageInputPanel.getContiguousContrasts();
	} // getContiguousContrasts()

	/**
	 * Set the number of contrasts.
	 *
	 * @param nContrasts the number of contrasts.
	 */
	public void setNContrasts(int nContrasts) {
		this.imageInputPanel.setNContrasts(nContrasts);
	} // setNContrasts()

	/**
	 * Find if there is a single input image.
	 *
	 * @return true if there is a single input image, otherwise false.
	 */
	public boolean isSingleInputImage() {
		// Read straight from the panel's radio button, so it reflects the current selection.
		return this.imageInputPanel.singleInputButton.isSelected();
	} // isSingleInputImage()

	/**
	 * start value of the x-axis.
	 */
	abstract public float getXStart();

	/**
	 * delta X of the x-axis.
	 */
	abstract public float getDeltaX();

	/**
	 * x-axis label.
	 */
	abstract public String getXAxisLabel();

	public void unloadImage() {
		// Cancels any running response calculation. With no ROIs, the worker computes no graph
		// data.
		this.showResponse((List<ROI>)null, true);
		if (this.roamingResponseDialog != null)
			this.roamingResponseDialog.unloadImage();

		// fire change events to listeners
		ChangeEvent ce = new ChangeEvent(this);
		// Listeners are told after the roaming dialog has dropped its image.
		for (ChangeListener cl : this.changeListeners) {
			cl.stateChanged(ce);
		}
	} // unloadImage()

	/**
	 * Registered on both the frame and the panel, so the listener hears unloads from the frame and
	 * selection changes from the panel.
	 */
	public void addChangeListener(ChangeListener listener) {
		this.changeListeners.add(listener);
		this.imageInputPanel.addChangeListener(listener);
	} // addChangeListener()

	public void removeChangeListener(ChangeListener listener) {
		this.changeListeners.remove(listener);
		this.imageInputPanel.removeChangeListener(listener);
	} // removeChangeListener()

	public void updateRoamingResponse(boolean pseudoROIOK) {
		if ((this.imageDisplayer != null) &&
			(this.imageDisplayer instanceof CanAddROIToFrame) &&
			(this.roamingResponseDialog != null)) {

			// is there an ROI or selected markers defined
			List<ROI> rois = ((CanAddROIToFrame)this.imageDisplayer).getSelectedROIs();

			// With no ROI selected, the displayer's marker is used as a one-point ROI. Its user
			// colour is set to 0 so it draws in the default colour.
			if (rois.size() == 0) {
				try {
					Marker m = this.imageDisplayer.getMarker();
					if (m != null) {
						m.setUserColour((byte)0);
						rois.add(m);
					}
				}
				catch (ROIException re) {} // shouldn't happen
			}

			// pseudoROIOK is passed through so callers decide whether failures beep and pop up an
			// error.
			this.showResponse(rois, pseudoROIOK);
		} // if
	} // updateRoamingResponse()

	/**
	 * Null means the response is drawn without a fitted curve; subclasses return a model to get a
	 * fit.
	 */
	public DynamicModel getDynamicModel() throws InvalidArgumentException {
		return null;
	} // getDynamicModel()

	@Override
	public void setDefaults() {
		super.setDefaults();
		// Panel defaults are applied after the superclass's defaults.
		this.imageInputPanel.setDefaults();

		this.showStatus("defaults set");
	} // setDefaults()

	@Override
	public void savePreferences(Preferences prefs) throws InvalidArgumentException {
		super.savePreferences(prefs);
		this.imageInputPanel.savePreferences(prefs);

		this.showStatus("settings saved");
	} // savePreferences()

	/**
	 * get the PixelDataType corresponding to a slice.
	 *
	 * @param whichContrast       the contrast number (zero-based).
	 * @param sliceNumber          the slice number for the contrast (zero-based).
	 * @param inputImages          the array of input images.
	 * @param contiguousContrasts  true if the slices from each contrast line up in the input images.
	 * @param nContrasts           the number of contrasts.
	 * @param response             true if the slice will be used to contain response pixel data, as opposed to image data.

	 * @throws InvalidArgumentException if the number of images or slices does not match the number of contrasts.
	 */
	public static PixelDataType getSliceDataType(int whichContrast,
												 int sliceNumber,
												 ReadableImage[] inputImages,
												 boolean contiguousContrasts,
												 int nContrasts,
												 boolean response)
		throws InvalidArgumentException {

		PixelDataType dataType;

		// Response data is always float, whatever the input types; the other arguments are then
		// not examined.
		if (response) {
			dataType = PixelDataType.FLOAT;
		} // if response
		else {
			// With one input image the contrast and slice indices do not affect the type.
			if (inputImages.length == 1) { // single input image
				dataType = inputImages[0].getPresentationPixelDataType();
			}
			else {
				// In this layout the image is chosen by contrast, so there must be exactly one
				// image per contrast.
				if (contiguousContrasts) {  // one input image per contrast
					if (nContrasts != inputImages.length) {
						throw new InvalidArgumentException("number of input images does not match the number of " +
														   "slice locations");
					}
					dataType = inputImages[whichContrast].getPresentationPixelDataType();
				} // if one input image per contrast
				else { // multi-slice input image(s)
					if (nContrasts != inputImages[sliceNumber].getTotalNSlices()) {
						throw new InvalidArgumentException("number of slices in file does not match " +
														   "the number of slice locations");
					}
					dataType = inputImages[sliceNumber].getPresentationPixelDataType();
				} // else multi-slice input image(s)
			} // else not single input image
		} // else not response

		return dataType;
	} // getSliceDataType()

	/**
	 * Gets the pixels for a volume.
	 *
	 * @param sliceNumber          the slice number for the contrast (zero-based).
	 * @param inputImages          the array of input images.
	 * @param contiguousContrasts  true if the slices from each contrast line up in the input images.
	 * @param nContrasts           the number of contrasts.
	 * @param dataType             not used.
	 * @param mask                 the mask to apply to each slice, or null for no masking.
	 * @param descriptor		   the contrast descriptor, e.g. "time"
	 * @param response             true to get the slices for response data.
	 *
	 * @return the pixels for the volume.
	 * @throws InvalidImageException if the pixels of an input image cannot be read.
	 */
	public static Object getVolumePix(int sliceNumber,
									  ReadableImage[] inputImages,
									  boolean contiguousContrasts,
									  int nContrasts,
									  Integer dataType,
									  MaskBitSet mask,
									  String descriptor,
									  boolean response)
		throws InvalidArgumentException, InvalidImageException {

		// Contrast 0 sets the reference type. It honours the response flag because getSlicePix
		// returns floats when response is true, and dt must count and copy those.
		PixelDataType dt = getSliceDataType(0, sliceNumber, inputImages, contiguousContrasts, nContrasts, response);
		int nSlicePixels = 0;
		Object volumePix = null;	// lazy construction

		// Contrasts are stacked one after another: contrast c fills [c*n, (c+1)*n). For example,
		// 65536-pixel slices and 5 contrasts give 327680 pixels, with contrast 2 starting at
		// 131072.
		for (int cont=0; cont<nContrasts; cont++) {
			Object slicePix = MultiContrastAnalysisFrame.getSlicePix(cont,
																	 sliceNumber,
					   												 inputImages,
					   												 contiguousContrasts,
					   												 nContrasts,
																	 mask,
																	 descriptor,
					   												 response);
			// The pixel count is taken from the first slice; every later slice is copied with that
			// same length.
			if (cont == 0) { // first time through loop, nPixels not known before
				nSlicePixels = dt.getNPixels(slicePix);
			}

			// allocate space for the volume if we didn't know the right size at the start
			if (volumePix == null) {
				volumePix = dt.getPixels(null, nSlicePixels * nContrasts);
			}

			PixelDataType thisdt = MultiContrastAnalysisFrame.getSliceDataType(cont,
																				sliceNumber,
																				inputImages,
																				contiguousContrasts,
																				nContrasts,
																				response);
			// Every contrast must share the reference type, otherwise copyPixels would mix array
			// kinds.
			if (thisdt != dt)
				throw new InvalidArgumentException("cannot get volume for images with mixed data types");
			thisdt.copyPixels(slicePix, volumePix, nSlicePixels * cont);
		} // for

		return volumePix;
	} // getVolumePix()

	/**
	 * Gets the pixels for a slice.
	 *
	 * @param whichContrast        the contrast number (zero-based).
	 * @param sliceNumber          the slice number for the contrast (zero-based).
	 * @param inputImages          the array of input images.
	 * @param contiguousContrasts  true if the slices from each contrast line up in the input images.
	 * @param nContrasts           the number of contrasts.
	 * @param mask                 the mask to apply to the slice, or null for no masking.
	 * @param descriptor		   the contrast descriptor, e.g. "time"
	 * @param response             true to get the slices for response data.
	 *
	 * @return the slice pixels, as a float array if response is true.
	 * @throws InvalidImageException if the pixels of an input image cannot be read.
	 */
	public static Object getSlicePix(int whichContrast,
									 int sliceNumber,
									 ReadableImage[] inputImages,
									 boolean contiguousContrasts,
									 int nContrasts,
									 MaskBitSet mask,
									 String descriptor,
									 boolean response)
		throws InvalidArgumentException, InvalidImageException {

		Object slicePix;
		PixelDataType dt;

		if (inputImages.length == 1) { // single input image
			dt = inputImages[0].getPresentationPixelDataType();
			// In a single image, the slices are shared equally among the contrasts.
			int sliceLocations = inputImages[0].getTotalNSlices() / nContrasts;
			if ((inputImages[0].getTotalNSlices() % nContrasts) != 0)
				throw new InvalidArgumentException("number of slices" +
												   " in input image is not a multiple of the number of " +
												   descriptor + "s");

			// Contiguous: all slices of one contrast sit together, at index contrast*locations +
			// slice. With 3 contrasts and 10 locations, contrast 2, slice 4 is slice 24.
			if (contiguousContrasts) {
				if ((whichContrast * sliceLocations + sliceNumber) >= inputImages[0].getTotalNSlices()) {
					throw new InvalidArgumentException("invalid " + descriptor + "/slice for image with " +
													   inputImages[0].
														   getTotalNSlices() + " slices");
				}
				slicePix = inputImages[0].getSlice(whichContrast * sliceLocations + sliceNumber);
			}
			else {
				if ((sliceNumber * nContrasts + whichContrast) >= inputImages[0].getTotalNSlices()) {
					throw new InvalidArgumentException("invalid " + descriptor + "/slice for image with " +
													   inputImages[0].
															getTotalNSlices() + " slices");
				}
				slicePix = inputImages[0].getSlice(sliceNumber * nContrasts + whichContrast);
			}
		} // if single input image
		else { // one input image per contrast, or multi-slice input image(s)
			// Each input file holds one contrast, so the file count must equal nContrasts and the
			// slice is indexed within that file.
			if (contiguousContrasts) { // one input image per contrast
				if (nContrasts != inputImages.length) {
					throw new InvalidArgumentException("number of input images does not match the number of " +
													   "slice locations");
				}
				dt = inputImages[whichContrast].getPresentationPixelDataType();
				if (sliceNumber >= inputImages[whichContrast].getTotalNSlices()) {
					throw new InvalidArgumentException("invalid " + descriptor + " for image with " +
													   inputImages[whichContrast].
														   getTotalNSlices() + " slices");
				}

				slicePix = inputImages[whichContrast].getSlice(sliceNumber);
			} // if one input image
			else { // multi-slice input image(s)
				if (nContrasts != inputImages[sliceNumber].getTotalNSlices()) {
					throw new InvalidArgumentException("number of slices in file does not match " +
													   "the number of slice locations");
				}

				dt = inputImages[sliceNumber].getPresentationPixelDataType();
				if (whichContrast >= inputImages[sliceNumber].getTotalNSlices()) {
					throw new InvalidArgumentException("invalid slice number for image with " +
													   inputImages[sliceNumber].getTotalNSlices() + " slices");
				}
				slicePix = inputImages[sliceNumber].getSlice(whichContrast);
			} // else multi-slice input image(s)
		} // else not single input image

		// Masking is done on the native pixels before any float conversion, so masked-out response
		// values are 0.
		if (mask != null) {	// blank out pixels outside the mask
			int nPixels = mask.pixelsPerSlice();
			MaskerWorker.applyMask(slicePix, dt, mask.getSliceBits(whichContrast), nPixels,
								   MaskAction.MASK_OUTSIDE, 0.0);
		}
		// A float copy is returned for response data, so callers get float[] regardless of the
		// input type.
		if (response) {
			return dt.getPixelsAsFloat(slicePix);
		}

		return slicePix;
	} // getSlicePix()

	/**
	 * Puts a set of pixels for a slice.
	 *
	 * @param floatPixs            the slice as a float array.
	 * @param whichContrast        the contrast number (zero-based).
	 * @param diffNumber           the slice location number (zero-based).
	 * @param outputImages         the array of output images.
	 * @param contiguousContrasts  true if the slices from each contrast line up in the output images.
	 * @param nContrasts           the number of contrasts.
	 * @param descriptor		   the contrast descriptor, e.g. "time"
	 *
	 * @throws InvalidArgumentException  if an output image has an invalid number of slices.
	 */
	public static void putSlicePix(float[] floatPixs,
								   int whichContrast,
								   int diffNumber,
								   WritableImage[] outputImages,
								   boolean contiguousContrasts,
								   int nContrasts,
								   String descriptor)
		throws InvalidArgumentException {

		PixelDataType dt;
		// Float results are coerced into each output image's own pixel type with clipping
		// requested.
		boolean clip = true;	// always clip

		// The slice index layout matches getSlicePix, so a slice read at (contrast, location) is
		// written back to the same position.
		if (outputImages.length == 1) { // single output image
			dt = outputImages[0].getPresentationPixelDataType();
			int sliceLocations = outputImages[0].getTotalNSlices() / nContrasts;
			if ((outputImages[0].getTotalNSlices() % nContrasts) != 0)
				throw new InvalidArgumentException("number of slices" +
												   " in output image is not a multiple of the number of " +
												   descriptor + "s");

			if (contiguousContrasts) {
				outputImages[0].putSlice(PixelDataType.FLOAT.coerce(floatPixs, dt, clip),
										 whichContrast * sliceLocations + diffNumber);
			}
			else {
				outputImages[0].putSlice(PixelDataType.FLOAT.coerce(floatPixs, dt, clip),
										 diffNumber * nContrasts + whichContrast);				
			}
		} // if single output image
		else { // one output image per contrast, or multi-slice output image(s)
			if (contiguousContrasts) { // one output image per contrast
				if (nContrasts != outputImages.length) {
					throw new InvalidArgumentException("number of output images does not match the number of " +
													   "slice locations");
				}
				// Each output image is one contrast; diffNumber selects the slice within it.
				dt = outputImages[whichContrast].getPresentationPixelDataType();
				outputImages[whichContrast].putSlice(PixelDataType.FLOAT.coerce(floatPixs, dt, clip), diffNumber);
			} // if one output image
			else { // multi-slice output image(s)
				// Each output image is one slice location, and its slice count must equal
				// nContrasts.
				if (nContrasts != outputImages[diffNumber].getTotalNSlices()) {
					throw new InvalidArgumentException("number of slices in file does not match " +
													   "the number of slice locations");
				}

				dt = outputImages[diffNumber].getPresentationPixelDataType();
				outputImages[diffNumber].putSlice(PixelDataType.FLOAT.coerce(floatPixs, dt, clip), whichContrast);
			} // else multi-slice output image(s)
		} // else not single output image

	} // putSlicePix()

	@Override
	public void busyCursors() {
		super.busyCursors();

		// The wait cursor is applied to the roaming dialog and the displayer as well, so every
		// window shows the busy state.
		if (this.roamingResponseDialog != null)
			this.roamingResponseDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (this.imageDisplayer != null) {
			this.imageDisplayer.busyCursors();
		}
	} // busyCursors()

	@Override
	public void readyCursors() {
		super.readyCursors();

		if (this.roamingResponseDialog != null)
			this.roamingResponseDialog.setCursor(Cursor.getDefaultCursor());
		if (this.imageDisplayer != null) {
			this.imageDisplayer.readyCursors();
		}

	} // readyCursors()

	/**
	 * shows a dialog allowing the user to plot the response in an ROI across contrasts as the
	 * ROI is roamed across an image.
	 */
	protected void showRoamingResponseDialog() {
		// Built once. Later calls only re-show the dialog and refresh its graph.
		if (this.roamingResponseDialog == null) {
			this.roamingResponseDialog = new RoamingResponseDialog(this);

			// create a dashed line stroke for the graph
			float[] dashArray = new float[2];
			// Dashes are 10 on and 5 off, scaled for the display; a scale of 2 gives 20 and 10.
			dashArray[0] = 10.0f * UIScaling.UI_SCALE; // on dash length
			dashArray[1] = 5.0f * UIScaling.UI_SCALE; // off dash length
			BasicStroke lineStroke = new BasicStroke(UIScaling.getScaledLineThickness(),
													 BasicStroke.CAP_SQUARE,
													 BasicStroke.JOIN_ROUND,
													 1.0f,
													 dashArray,
													 0.0f);
			this.roamingResponseDialog.graphPanel.setMarkerStroke(lineStroke);
			// Changing the plot mode recomputes the graph. Passing true means failures go only to
			// the status line.
			this.roamingResponseDialog.plotModePanel.addActionListener(new ActionListener() {
																			public void actionPerformed(ActionEvent ae) {
																				updateRoamingResponse(true);
																			}
																		} );
			this.roamingResponseDialog.pack();
		} // if
		if (this.imageDisplayer instanceof CanAddROIToFrame) {
			((CanAddROIToFrame)this.imageDisplayer).showROIToolkit();
		}
		// The dialog is made visible first, so showResponse starts a worker here.
		// Errors while opening are reported with a beep and a dialog.
		this.roamingResponseDialog.setVisible(true);
		this.updateRoamingResponse(false);
	} // showRoamingResponseDialog()

	private MultiContrastAnalysisFrame$ShowResponseWorker showResponseWorker = null;

	/**
	 * Shows the response graph on the roamingResponseDialog.
	 *
	 * @param rois        the set of ROIs to be measured, or null for no measurement.
	 * @param pseudoROIOK true if a pseudo ROI is OK.
	 */
	private void showResponse(List<ROI> rois, boolean pseudoROIOK) {

		// A previous calculation is cancelled and waited for, so only one worker ever updates the
		// graph at a time.
		if ((this.showResponseWorker != null) && (this.showResponseWorker.isDone() == false)) {
			this.showResponseWorker.cancel(true);
			try {
				this.showResponseWorker.get();
			}
			catch (InterruptedException ie) {
				this.showStatus("interrupted");
			}
			catch (CancellationException ce) {
				this.showStatus("cancelled");
			}
			catch (ExecutionException ee) {
				this.showStatus(ee.getMessage());
			}
		}

		// Nothing is computed while the dialog is hidden.
		if ((this.roamingResponseDialog != null) && this.roamingResponseDialog.isVisible()) {
			try {

				// without a model, the response is shown without a fit
				DynamicModel model = null;
				// A model that cannot be built is not an error here; the response is then shown
				// without a fit.
				try {
					model = this.getDynamicModel();
				}
				catch (InvalidArgumentException iae) {}

				// The worker's constructor checks the inputs and throws InvalidArgumentException
				// when they are unusable.
				MultiContrastAnalysisFrame$ShowResponseWorker worker =
					new MultiContrastAnalysisFrame$ShowResponseWorker(this, rois, model);
				worker.execute();
				this.showStatus("calculating response ...");
				this.showResponseWorker = worker;
			} // try
			catch (InvalidArgumentException e) {
				// On invalid input, cached stats are dropped and the graph is reset to the prompt
				// text.
				this.roiStatsCache.clearCache();
				this.drawRoamingResponseGraphs();
				this.showStatus(e.getMessage());
				// Roaming and automatic refreshes only update the status line; an explicit request
				// also beeps and shows the error.
				if (!pseudoROIOK) {
					Beep.boop();
					this.showError(e.getMessage());
				}
			} // catch()
		} // if
	} // showResponse()

	/**
	 * Draws the graphs in the roamingResponseDialog.
	 */
	public void drawRoamingResponseGraphs(List<LineSeries> dataSets) {
		if (this.roamingResponseDialog != null) {
			this.roamingResponseDialog.setDataSets(dataSets);
			this.roamingResponseDialog.repaint();
		} // if
	} // drawRoamingResponseGraphs()

	/**
	 * Draws the graphs in the roamingResponseDialog.
	 */
	final void drawRoamingResponseGraphs() {
		if (this.roamingResponseDialog != null) {
			this.roamingResponseDialog.setDataSets();
			this.roamingResponseDialog.repaint();
			this.showStatus("define & select an ROI, or click on image, to show response");
		} // if
	} // drawRoamingResponseGraphs()

	/**
	 * Set frame visible.
	 *
	 * @param visible <code>true</code> to show the frame, <code>false</code> otherwise.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The input fields are cleared only when the frame is really hidden after the call, and
		// only if the user preference asks for it.
		if (!visible && !this.isVisible()) { // want to clear file names
			if (Util.getPreferredClearInputFieldOnToolClose())
				this.imageInputPanel.clearFiles();
		}
	} // setVisible()


	/**
	 * Listeners told when the images are changed or unloaded.
	 */
	final List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();	// so we know someone has modified the images

	final String contrastDescription;
	/**
	 * Shared by every response worker; it is cleared when the inputs prove invalid.
	 */
	final ROIStatsCache roiStatsCache = new ROIStatsCache();

	/**
	 * Listener for Menu items
	 */
	private class MenuActionListener implements ActionListener {

		MenuActionListener() {
		} // MenuActionLister() constructor


		public void actionPerformed(ActionEvent ae) {
			String command = ae.getActionCommand();

			// check if it is from the View menu
			if (command.equals(ROAM_COMMAND)) {
				// ROAM_COMMAND is the only command the View menu sends.
				showRoamingResponseDialog();
			}
		} // actionPerformed() method

	} // MenuActionListener class

} // class MultiContrastAnalysisFrame
