/*
 * Builds a Swing tool window that gathers options for cropping, filtering, resizing, padding,
 * flipping, rotating and reorienting one input image, and hands them to a ResampleWorker. The
 * constructor restores the last-used options from a single user preferences node and sets each
 * section's check box. Doing so fires that box's FrameToggleListener instances, which are tied to
 * the section's sub-panel. When the action runs, doIt reads the chosen image and turns each
 * enabled section into worker arguments; disabled sections give null or false. It then starts the
 * worker and writes the options back to the same node. Text fields map onto image dimensions from
 * the end of the dimension array: columns, then rows, slices and frames. busyCursors and
 * readyCursors bracket doIt, so the default buttons and the input panel are disabled while
 * arguments are gathered.
 */
package com.velsavia.apps.organise;

import com.velsavia.filter.FilterSelection;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.RotationAngle;
import com.velsavia.image.SubSampleType;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

/**
 * The image resampling frame.
 */
final public class ImageResamplerFrame extends ImageOrganiserFrame
{
	// Preference keys

	/**
	 * Preferences key for whether the image should be cropped.
	 */
	private static final String doCropKey = "doCrop";

	/**
	 * Preferences key for the lowest column number to be retained after cropping (min. 1).
	 */
	private static final String dim3CropLowKey = "dim3CropLow";
	/**
	 * Preferences key for the highest column number to be retained after cropping.
	 */
	private static final String dim3CropHighKey = "dim3CropHigh";
	/**
	 * Preferences key for the lowest row number to be retained after cropping (min. 1).
	 */
	private static final String dim2CropLowKey = "dim2CropLow";
	/**
	 * Preferences key for the highest row number to be retained after cropping.
	 */
	private static final String dim2CropHighKey = "dim2CropHigh";
	/**
	 * Preferences key for the lowest slice number to be retained after cropping (min. 1).
	 */
	private static final String dim1CropLowKey = "dim1CropLow";
	/**
	 * Preferences key for the highest slice number to be retained after cropping.
	 */
	private static final String dim1CropHighKey = "dim1CropHigh";
	/**
	 * Preferences key for the lowest frame number to be retained after cropping (min. 1).
	 */
	private static final String dim0CropLowKey = "dim0CropLow";
	/**
	 * Preferences key for the highest frame number to be retained after cropping.
	 */
	private static final String dim0CropHighKey = "dim0CropHigh";

	/**
	 * Preferences key for whether the image should be filtered.
	 */
	private static final String doFilterKey = "doFilter";

	/**
	 * Preferences key for whether the image should be resized.
	 */
	private static final String doResizeKey = "doResize";
	/**
	 * Preferences key for whether the image is to be resized in terms of the number of samples in each dimension
	 * (as opposed to specifying pixel sizes).
	 */
	private static final String resizeSamplesKey = "resizeSamples";
	/**
	 * Preferences key for the number of columns in the resampled image.
	 */
	private static final String nColsKey = "nCols";
	/**
	 * Preferences key for the number of rows in the resampled image.
	 */
	private static final String nRowsKey = "nRows";
	/**
	 * Preferences key for the number of slices in the resampled image.
	 */
	private static final String nSlicesKey = "nSlices";
	/**
	 * Preferences key for the number of frames in the resampled image.
	 */
	private static final String nFramesKey = "nFrames";
	/**
	 * Preferences key for the X-dimension pixel size in the resized image.
	 */
	private static final String pixelXSizeKey = "pixelXSize";
	/**
	 * Preferences key for the Y-dimension pixel size in the resized image.
	 */
	private static final String pixelYSizeKey = "pixelYSize";
	/**
	 * Preferences key for the Z-dimension pixel size in the resized image.
	 */
	private static final String pixelZSizeKey = "pixelZSize";
	/**
	 * Preferences key for the time between frames in the resized image.
	 */
	private static final String timeBetweenFramesKey = "timeBetweenFrames";

	/**
	 * Preferences key for whether the new image should be padded.
	 */
	private static final String doPadKey = "doPad";
	/**
	 * Preferences key for the padded number of columns.
	 */
	private static final String padNColsKey = "padNCols";
	/**
	 * Preferences key for the padded number of rows.
	 */
	private static final String padNRowsKey = "padNRows";
	/**
	 * Preferences key for the padded number of slices.
	 */
	private static final String padNSlicesKey = "padNSlices";
	/**
	 * Preferences key for the padded number of frames.
	 */
	private static final String padNFramesKey = "padNFrames";

	/**
	 * Preferences key for whether the new image should be flipped.
	 */
	private static final String doFlipKey = "doFlip";

	/**
	 * Preferences key: whether image should be flipped horizontally.
	 */
	private static final String flipHorizontalKey = "flipHorizontal";

	/**
	 * Preferences key: whether image should be flipped vertically.
	 */
	private static final String flipVerticalKey = "flipVertical";

	/**
	 * Preferences key: whether the slice order should be reversed.
	 */
	private static final String flipSlicesKey = "flipSlices";

	/**
	 * Preferences key for whether the new image should be rotated.
	 */
	private static final String doRotateKey = "doRotate";

	// Text label constants
	private static final String columnsLabelText = "Number of columns:";
	/**
	 * The four sample-count label texts are used by the label fields declared below; each label is
	 * created once and held as a field.
	 */
	private static final String rowsLabelText = "Number of rows:";
	private static final String slicesLabelText = "Number of slices:";
	private static final String framesLabelText = "Number of frames:";

	private static final String horizontalPixelSizeLabel = "Horizontal pixel size";
	private static final String verticalPixelSizeLabel = "Vertical pixel size";
	private static final String sliceThicknessLabel = "Slice thickness";
	private static final String timeBetweenFramesLabel = "Time between frames";

	// the input image
	final InputImageSelectionPanel inputImagePanel;

	// the panels
	final JRadioButton specifySamplesButton = new JRadioButton("Specify number of samples");
	/**
	 * The two mode buttons share the four resize text fields. In pixel-size mode doIt parses those
	 * fields as floats; otherwise it parses them as integer sample counts, so the same field can
	 * hold a count or a size.
	 */
	final JRadioButton specifyPixelSizeButton = new JRadioButton("Specify pixel size");
	/**
	 * These labels are kept as fields, unlike the crop and pad labels, which are created inline in
	 * the constructor and never referenced again.
	 */
	final JLabel columnsLabel = new JLabel(columnsLabelText);
	final JLabel rowsLabel = new JLabel(rowsLabelText);
	final JLabel slicesLabel = new JLabel(slicesLabelText);
	final JLabel framesLabel = new JLabel(framesLabelText);
	private final JCheckBox cropCheckBox = new JCheckBox("Crop image");
	/**
	 * Crop fields take 1-based, inclusive positions. doIt subtracts one from each, so a start of 1
	 * and an end of 256 become the 0-based range 0 to 255.
	 */
	final JTextField cropStartColumnField = new JTextField(6);
	final JTextField cropEndColumnField = new JTextField(6);
	final JTextField cropStartRowField = new JTextField(6);
	final JTextField cropEndRowField = new JTextField(6);
	final JTextField cropStartSliceField = new JTextField(6);
	final JTextField cropEndSliceField = new JTextField(6);
	final JTextField cropStartFrameField = new JTextField(6);
	final JTextField cropEndFrameField = new JTextField(6);
	private final JCheckBox filterCheckBox = new JCheckBox("Filter image");
	/**
	 * Built with the same preferences path as this frame. doIt asks it for a filter only when
	 * filterCheckBox is selected, passing it the opened input image.
	 */
	private final FilterSelection.Panel filterPanel;
	private final JCheckBox resizeCheckBox = new JCheckBox("Resize pixels");
	/**
	 * Each resize field holds either a sample count or a pixel size, depending on which of the two
	 * mode buttons is selected at the moment doIt runs.
	 */
	final JTextField resizeColumnsField = new JTextField(6);
	final JTextField resizeRowsField = new JTextField(6);
	final JTextField resizeSlicesField = new JTextField(6);
	final JTextField resizeFramesField = new JTextField(6);
	/**
	 * Each of the three default buttons gets its own updater listener in the constructor. All
	 * three are disabled in busyCursors and re-enabled in readyCursors.
	 */
	private final JButton cropDefaultsButton = new JButton("Set Defaults");
	private final JButton resizeDefaultsButton = new JButton("Set Defaults");
	private final JButton padDefaultsButton = new JButton("Set Defaults");
	/**
	 * The four interpolation buttons share one ButtonGroup. Their labels come from the
	 * InterpolationType constants, and doIt maps the selected button back to the same constant.
	 */
	private final JRadioButton nearestNeighbourButton = new JRadioButton(InterpolationType.NEAREST_NEIGHBOUR.toString());
	private final JRadioButton linearInterpButton = new JRadioButton(InterpolationType.LINEAR.toString());
	private final JRadioButton sincInterpButton = new JRadioButton(InterpolationType.SINC.toString());
	private final JRadioButton sincInPlaneInterpButton = new JRadioButton(InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE.toString());
	/**
	 * The sub-sampling buttons share one ButtonGroup, and averaging is selected at construction.
	 * doIt falls back to BY_AVERAGING when neither of the other two is selected.
	 */
	private final JRadioButton nearestSubSampleButton = new JRadioButton(SubSampleType.NN.toString());
	private final JRadioButton averagingSubSampleButton = new JRadioButton(SubSampleType.BY_AVERAGING.toString());
	private final JRadioButton lowPassSubSampleButton = new JRadioButton(SubSampleType.LPF.toString());
	private final JCheckBox padCheckBox = new JCheckBox("Pad image");
	private final JCheckBox flipCheckBox = new JCheckBox("Flip image");
	/**
	 * The three flip choices are radio buttons but are never added to a ButtonGroup, so each
	 * toggles on its own and any combination, including all three or none, may be selected.
	 */
	private final JRadioButton flipHorizontalButton = new JRadioButton("Flip horizontally");
	private final JRadioButton flipVerticalButton = new JRadioButton("Flip vertically");
	private final JRadioButton flipSlicesButton = new JRadioButton("Reverse slices");
	/**
	 * Controls whether doIt asks rotationPanel for an angle; when it is cleared, the worker
	 * receives a null rotation.
	 */
	private final JCheckBox rotateCheckBox = new JCheckBox("Rotate image");
	/**
	 * A blank pad field means size 1 in that dimension when doIt builds padDims, and any parsed
	 * value below 1 is rejected with an InvalidArgumentException.
	 */
	final JTextField padColumnsField = new JTextField(6);
	final JTextField padRowsField = new JTextField(6);
	final JTextField padSlicesField = new JTextField(6);
	final JTextField padFramesField = new JTextField(6);
	/**
	 * Built with the same preferences path as this frame; it is read only when rotateCheckBox is
	 * selected.
	 */
	private final RotationAngle.RotationPanel rotationPanel;
	/**
	 * Unlike the other sections, this panel has no enabling check box; doIt reads its input
	 * orientation, manual orientation and slice-reversal flag on every run.
	 */
	private final ReorientationPanel planePanel;

	// saved resize values
	Integer savedNCols = null;
	Integer savedNRows = null;
	Integer savedNSlices = null;
	Integer savedNFrames = null;
	Float savedPixelXSize = null;
	Float savedPixelYSize = null;
	Float savedPixelZSize = null;
	Float savedTimeBetweenFrames = null;

	/**
	 * The graphical user interface constructor, with no image viewer.
	 */
	ImageResamplerFrame()
	{
		// Casting null to ImageViewer selects the one-argument constructor, so the frame opens
		// without a viewer and is placed centred near the top of the screen.
		this((ImageViewer) null);
	}

	/**
	 * The graphical user interface constructor.
	 *
	 * @param theImageViewer the image viewer which is displaying the image to be resampled, or null
	 *                       if no viewer is being used.
	 */
	public ImageResamplerFrame(ImageViewer theImageViewer)
	{
		// Passes the viewer and title to ImageOrganiserFrame. The inherited members used later,
		// namely doItButton, doneButton, outputPanel, bottomPanel, statusText, saveToDiskButton
		// and imageDisplayer, come from that superclass.
		super(theImageViewer, "Image Resampler", null);

		this.cropDefaultsButton.setToolTipText("<html>Set the default cropping dimensions from the input image<br>" +
			"(i.e., no cropping)");
		this.resizeDefaultsButton.setToolTipText("<html>Set the default pixel resizing dimensions from the input image<br>" +
			"(i.e., no resizing of pixels)");
		this.padDefaultsButton.setToolTipText("<html>Set the default padding dimensions from the input image<br>" +
			"(i.e., no padding)");

		// With a viewer, the title gets the viewer's slice number in parentheses; slice number 3,
		// for example, gives the title "Image Resampler (3)".
		if (theImageViewer != null)
			this.setTitle("Image Resampler (" + theImageViewer.getSliceNumber() + ")");
		this.setIconImages(AppIcons.getIcons());

		// Get input parameters:
		this.inputImagePanel = new InputImageSelectionPanel(this);
		// All options this frame restores directly are read from this one node, and doIt writes
		// back to the same path. The filter, rotation and plane panels are given the same path
		// string.
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/Resample");

		// Tell the superclass about the action:
		this.setActionDescription("Image resampling");
		// Relabels the inherited action button and both tooltips so they describe resampling
		// rather than a generic action.
		this.doItButton.setText("Resample");
		this.doItButton.setToolTipText("Resample and create a new image");
		this.doneButton.setToolTipText("Finish with Image Resampler");

		// the input panel
		JPanel imagePanel = new JPanel();
		imagePanel.setBorder(new TitledBorder("Image to resample"));
		imagePanel.setLayout(new GridBagLayout());
		// The input selection panel is the only component in its titled panel. It stretches
		// horizontally with weight 1.0 and has no insets.
		GridBagConstrainer.constrain(imagePanel,
			this.inputImagePanel,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);

		// the crop panel
		JPanel cropPanel = new JPanel();
		// Each option section follows the same shape: a titled GridBagLayout panel holding a check
		// box, a fields sub-panel that the box toggles, and an empty filler panel.
		cropPanel.setLayout(new GridBagLayout());
		cropPanel.setBorder(new TitledBorder("Cropping specification"));

		this.cropDefaultsButton.setMargin(ComponentUtils.NULL_INSETS);
		// The crop default button gets a DimensionTextUpdater bound to this frame. The button
		// stays disabled while doIt is running.
		this.cropDefaultsButton.addActionListener(new DimensionTextUpdater(this));

		JPanel cropFieldsPanel = new JPanel();
		cropFieldsPanel.setLayout(new GridBagLayout());
		// The tooltips state a minimum of 1 because crop positions are entered 1-based; doIt
		// converts them to 0-based indices.
		this.cropStartColumnField.setToolTipText("First column of cropped image (min. 1)");
		this.cropEndColumnField.setToolTipText("Last column of cropped image");
		this.cropStartRowField.setToolTipText("First row of cropped image (min. 1)");
		this.cropEndRowField.setToolTipText("Last row of cropped image");
		this.cropStartSliceField.setToolTipText("First slice of cropped image (min. 1)");
		this.cropEndSliceField.setToolTipText("Last slice of cropped image");
		this.cropStartFrameField.setToolTipText("First frame of cropped image (min. 1)");
		this.cropEndFrameField.setToolTipText("Last frame of cropped image");

		// column start
		String valueStr = prefs.get(dim3CropLowKey, "").trim();
		// A stored crop value is restored only when it parses as an integer of at least 0. A
		// missing key, blank text or a non-number leaves the field empty, and the
		// NumberFormatException is swallowed. The same pattern repeats for the other seven crop
		// fields.
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.cropStartColumnField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// column end
		valueStr = prefs.get(dim3CropHighKey, "").trim();
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.cropEndColumnField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// row start
		valueStr = prefs.get(dim2CropLowKey, "").trim();
		// The key digits count from the frame dimension at 0 up to the column dimension at 3. For
		// a four-dimensional image this digit equals the array index doIt uses: columns at index
		// 3, rows 2, slices 1 and frames 0.
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.cropStartRowField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// row end
		valueStr = prefs.get(dim2CropHighKey, "").trim();
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.cropEndRowField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// slice start
		valueStr = prefs.get(dim1CropLowKey, "").trim();
		// Slice limits use the dim1 keys. For a three-dimensional image, doIt applies them to
		// index 0, because it counts from the end of the dimension array.
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.cropStartSliceField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// slice end
		valueStr = prefs.get(dim1CropHighKey, "").trim();
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.cropEndSliceField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// frame start
		valueStr = prefs.get(dim0CropLowKey, "").trim();
		// Frame limits use the dim0 keys and are applied only to images with at least four
		// dimensions.
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.cropStartFrameField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// frame end
		valueStr = prefs.get(dim0CropHighKey, "").trim();
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.cropEndFrameField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// Each crop row has four cells: a label, the start field, an " end: " label and the end
		// field. Rows 0 to 3 hold columns, rows, slices and frames in that order.
		GridBagConstrainer.constrain(cropFieldsPanel,
			new JLabel("Column start: "),
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			2, 2, 2, 2);
		// Start and end fields carry horizontal weight 1.0, so extra width is shared between them
		// rather than given to the labels.
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropStartColumnField,
			1, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			new JLabel(" end: "),
			2, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropEndColumnField,
			3, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			new JLabel("Row start: "),
			0, 1,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			2, 2, 2, 2);
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropStartRowField,
			1, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			new JLabel(" end: "),
			2, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropEndRowField,
			3, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			new JLabel("Slice start: "),
			0, 2,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			2, 2, 2, 2);
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropStartSliceField,
			1, 2,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			new JLabel(" end: "),
			2, 2,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropEndSliceField,
			3, 2,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			new JLabel("Frame start: "),
			0, 3,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			2, 2, 2, 2);
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropStartFrameField,
			1, 3,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			new JLabel(" end: "),
			2, 3,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropEndFrameField,
			3, 3,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		// The default button sits in grid column 4 and spans all four rows, so it is centred
		// beside the whole grid of crop fields.
		GridBagConstrainer.constrain(cropFieldsPanel,
			this.cropDefaultsButton,
			4, 0,
			1, 4,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0, 0.0,
			2, 2, 2, 2);

		this.cropCheckBox.setToolTipText("Select if you want to crop the image before filtering");
		// The listener is attached before the check box is set from preferences, so the click
		// below reaches it.
		this.cropCheckBox.addActionListener(new FrameToggleListener(this, cropFieldsPanel));

		boolean doCrop = prefs.getBoolean(doCropKey, false);
		// The box is set to the inverse of the stored flag and then doClick toggles it back.
		// Unlike setSelected alone, this fires the action listeners, so the FrameToggleListener
		// sees the restored state. For example, a stored true sets the box to false, then doClick
		// makes it true and fires.
		this.cropCheckBox.setSelected(!doCrop);
		this.cropCheckBox.doClick();

		GridBagConstrainer.constrain(cropPanel,
			this.cropCheckBox,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(cropPanel,
			cropFieldsPanel,
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 2, 0, 2);
		// An empty panel with both weights 1.0, to the right of the box and fields and spanning
		// both rows, takes up spare space so the crop controls stay pinned to the west edge.
		GridBagConstrainer.constrain(cropPanel,
			new JPanel(),
			1, 0,
			1, 2,
			GridBagConstraints.BOTH,
			GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, 0, 0);

		// the filter panels
		JPanel filterSpecPanel = new JPanel();
		filterSpecPanel.setLayout(new GridBagLayout());
		filterSpecPanel.setBorder(new TitledBorder("Filter specification"));

		// The filter panel gets the same preferences path, so it keeps its own settings alongside
		// this frame's keys.
		this.filterPanel = new FilterSelection.Panel("/com/velsavia/apps/organise/Resample");

		this.filterCheckBox.setToolTipText("Select if you want to filter the image before resizing pixels");
		this.filterCheckBox.addActionListener(new FrameToggleListener(this, filterPanel));

		boolean doFilter = prefs.getBoolean(doFilterKey, false);
		// Same inverse-then-click pattern as the crop box: the stored flag ends up selected and
		// the listener tied to filterPanel fires once.
		this.filterCheckBox.setSelected(!doFilter);
		this.filterCheckBox.doClick();

		GridBagConstrainer.constrain(filterSpecPanel,
			this.filterCheckBox,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(filterSpecPanel,
			new JPanel(),
			1, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		// A grid width of 0 is GridBagConstraints.REMAINDER, so the filter panel spans to the end
		// of its row, beneath both the check box and the filler.
		GridBagConstrainer.constrain(filterSpecPanel,
			this.filterPanel,
			0, 1,
			0, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// the resize panels
		this.specifySamplesButton.setToolTipText("Resize pixels according to specified number of samples");
		this.specifyPixelSizeButton.setToolTipText("Resize pixels according to the specified pixel size");

		this.specifySamplesButton.setMargin(ComponentUtils.NULL_INSETS);
		// One ResampleModeListener instance, bound to this frame, serves both mode buttons, so
		// switching either way goes through the same listener.
		ResampleModeListener resizeModeListener = new ResampleModeListener(this);
		this.specifySamplesButton.addActionListener(resizeModeListener);
		this.specifyPixelSizeButton.addActionListener(resizeModeListener);
		this.specifyPixelSizeButton.setMargin(ComponentUtils.NULL_INSETS);

		// Selecting before grouping works: a ButtonGroup with no selection adopts an
		// already-selected button when it is added, so sample-count mode becomes the group's
		// selection.
		this.specifySamplesButton.setSelected(true);
		ButtonGroup resizeModeGroup = new ButtonGroup();
		resizeModeGroup.add(this.specifySamplesButton);
		resizeModeGroup.add(this.specifyPixelSizeButton);
		JPanel resizeModePanel = new JPanel();
		resizeModePanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(resizeModePanel,
			this.specifySamplesButton,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 10, 0, 0);
		GridBagConstrainer.constrain(resizeModePanel,
			this.specifyPixelSizeButton,
			1, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 10, 0, 0);

		JPanel resizePanel = new JPanel();
		resizePanel.setLayout(new GridBagLayout());
		resizePanel.setBorder(new TitledBorder("Pixel resizing specification"));

		JPanel resizeFieldsPanel = new JPanel();
		resizeFieldsPanel.setLayout(new GridBagLayout());

		this.resizeDefaultsButton.setMargin(ComponentUtils.NULL_INSETS);
		// The resize default button uses SizeOrVoxelUpdater, a different updater class from those
		// on the crop and pad buttons, bound to this frame.
		this.resizeDefaultsButton.addActionListener(new SizeOrVoxelUpdater(this));

		this.resizeColumnsField.setToolTipText("Enter the number of columns of the resized image");
		this.resizeRowsField.setToolTipText("Enter the number of rows of the resized image");
		this.resizeSlicesField.setToolTipText("Enter the number of slices of the resized image");
		this.resizeFramesField.setToolTipText("Enter the number of frames of the resized image");

		// add the resize mode panel
		GridBagConstrainer.constrain(resizeFieldsPanel,
			resizeModePanel,
			0, 0,
			2, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, 0, 0);

		// add the number of samples fields
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.columnsLabel,
			0, 1,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 2);
		// The four resize fields sit in rows 1 to 4 beside their labels; row 0 is taken by the
		// two-column mode-button panel.
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.resizeColumnsField,
			1, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.rowsLabel,
			0, 2,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.resizeRowsField,
			1, 2,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.slicesLabel,
			0, 3,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.resizeSlicesField,
			1, 3,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.framesLabel,
			0, 4,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.resizeFramesField,
			1, 4,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// The resize default button occupies grid column 2 across rows 1 to 4, beside the four
		// fields and below the mode buttons.
		GridBagConstrainer.constrain(resizeFieldsPanel,
			this.resizeDefaultsButton,
			2, 1,
			1, 4,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0, 0.0,
			0, 2, 0, 2);

		JPanel interpPanel = new JPanel();
		interpPanel.setLayout(new GridBagLayout());
		interpPanel.setBorder(new TitledBorder("Interpolation type (if needed)"));

		ButtonGroup interpolationTypeGroup = new ButtonGroup();
		interpolationTypeGroup.add(this.nearestNeighbourButton);
		this.nearestNeighbourButton.setToolTipText("Choose nearest neighbour interpolation, where interpolation is needed");
		interpolationTypeGroup.add(this.linearInterpButton);
		this.linearInterpButton.setToolTipText("Choose linear interpolation, where interpolation is needed");
		interpolationTypeGroup.add(this.sincInterpButton);
		this.sincInterpButton.setToolTipText("Choose sinc interpolation, where interpolation is needed");
		interpolationTypeGroup.add(this.sincInPlaneInterpButton);
		this.sincInPlaneInterpButton.setToolTipText("Choose sinc interpolation (in-plane) and linear (otherwise) , where interpolation is needed");
		// The preferred type is read from this node, with ResampleWorker.defaultInterpolationType
		// as the fallback. The switch selects the matching button, and its default branch selects
		// linear for any constant not listed.
		InterpolationType preferredInterpolationType = InterpolationType.getPreferredInterpolationType(prefs, ResampleWorker.defaultInterpolationType);
		switch (preferredInterpolationType)
		{
			case NEAREST_NEIGHBOUR:
				this.nearestNeighbourButton.setSelected(true);
				break;
			case LINEAR:
				this.linearInterpButton.setSelected(true);
				break;
			case SINC:
				this.sincInterpButton.setSelected(true);
				break;
			case SINC_IN_PLANE_LINEAR_OTHERWISE:
				this.sincInPlaneInterpButton.setSelected(true);
				break;
			default:
				this.linearInterpButton.setSelected(true);
				break;
		}
		this.nearestNeighbourButton.setMargin(ComponentUtils.NULL_INSETS);
		this.linearInterpButton.setMargin(ComponentUtils.NULL_INSETS);
		this.sincInterpButton.setMargin(ComponentUtils.NULL_INSETS);
		this.sincInPlaneInterpButton.setMargin(ComponentUtils.NULL_INSETS);

		GridBagConstrainer.constrain(interpPanel,
			this.nearestNeighbourButton,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 10, 0, 0);
		GridBagConstrainer.constrain(interpPanel,
			this.linearInterpButton,
			1, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 10, 0, 0);
		GridBagConstrainer.constrain(interpPanel,
			this.sincInterpButton,
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 10, 0, 0);
		GridBagConstrainer.constrain(interpPanel,
			this.sincInPlaneInterpButton,
			1, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 10, 0, 0);
		GridBagConstrainer.constrain(interpPanel,
			new JPanel(),
			1, 0,
			1, 4,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);

		JPanel subSamplePanel = new JPanel();
		subSamplePanel.setLayout(new GridBagLayout());
		subSamplePanel.setBorder(new TitledBorder("Sub-sampling type (if needed)"));

		ButtonGroup subSamplingTypeGroup = new ButtonGroup();
		// The buttons are added to the group in a different order from their layout order below;
		// the group order does not affect which one is selected.
		subSamplingTypeGroup.add(this.averagingSubSampleButton);
		this.averagingSubSampleButton.setToolTipText("Choose sub-sampling by averaging, where sub-sampling is needed");
		subSamplingTypeGroup.add(this.nearestSubSampleButton);
		this.nearestSubSampleButton.setToolTipText("Choose sub-sampling without averaging, where sub-sampling is needed");
		subSamplingTypeGroup.add(this.lowPassSubSampleButton);
		this.lowPassSubSampleButton.setToolTipText("Choose sub-sampling by low-pass filtered sinc interpolation, where sub-sampling is needed");
		this.averagingSubSampleButton.setSelected(true);
		this.averagingSubSampleButton.setMargin(ComponentUtils.NULL_INSETS);
		this.nearestSubSampleButton.setMargin(ComponentUtils.NULL_INSETS);
		this.lowPassSubSampleButton.setMargin(ComponentUtils.NULL_INSETS);

		// add the sub sampling radio buttons
		GridBagConstrainer.constrain(subSamplePanel,
			this.nearestSubSampleButton,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 2, 0, 0);
		GridBagConstrainer.constrain(subSamplePanel,
			this.averagingSubSampleButton,
			1, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 2, 0, 0);
		GridBagConstrainer.constrain(subSamplePanel,
			this.lowPassSubSampleButton,
			2, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 2, 0, 0);

		// add the panels to the resize panel
		GridBagConstrainer.constrain(resizePanel,
			this.resizeCheckBox,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 2, 0, 2);
		// GridBagConstraints.RELATIVE as grid y places each panel in the row after the one added
		// before it. This stacks the fields, interpolation and sub-sampling panels under the check
		// box in call order.
		GridBagConstrainer.constrain(resizePanel,
			resizeFieldsPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(resizePanel,
			interpPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(resizePanel,
			subSamplePanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// set initial state for resize checkbox
		this.resizeCheckBox.setToolTipText("Select to resize the image pixels");
		// Three listeners on one check box toggle the fields, interpolation and sub-sampling
		// panels together. The inverse-then-click below fires all three, so the panels start in
		// step with the restored flag.
		this.resizeCheckBox.addActionListener(new FrameToggleListener(this, resizeFieldsPanel));
		this.resizeCheckBox.addActionListener(new FrameToggleListener(this, interpPanel));
		this.resizeCheckBox.addActionListener(new FrameToggleListener(this, subSamplePanel));

		boolean doResize = prefs.getBoolean(doResizeKey, false);
		this.resizeCheckBox.setSelected(!doResize);
		this.resizeCheckBox.doClick();

		// the padding panels
		JPanel padPanel = new JPanel();
		padPanel.setLayout(new GridBagLayout());
		padPanel.setBorder(new TitledBorder("Padding specification"));

		this.padDefaultsButton.setMargin(ComponentUtils.NULL_INSETS);
		// The pad default button gets a SizeFieldsUpdater bound to this frame. It is the third
		// kind of updater, next to those on the crop and resize buttons.
		SizeFieldsUpdater padDefaultsUpdater = new SizeFieldsUpdater(this);
		this.padDefaultsButton.addActionListener(padDefaultsUpdater);

		JPanel padFieldsPanel = new JPanel();
		padFieldsPanel.setLayout(new GridBagLayout());

		// pad number of columns
		this.padColumnsField.setToolTipText("Enter the number of columns in the padded image");
		valueStr = prefs.get(padNColsKey, "").trim();
		// Same restore rule as the crop fields: only stored text that parses as an integer of at
		// least 0 is shown, and anything else leaves the field blank.
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.padColumnsField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// pad number of rows
		this.padRowsField.setToolTipText("Enter the number of rows in the padded image");
		valueStr = prefs.get(padNRowsKey, "").trim();
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.padRowsField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// pad number of slices
		this.padSlicesField.setToolTipText("Enter the number of slices in the padded image");
		valueStr = prefs.get(padNSlicesKey, "").trim();
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.padSlicesField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// pad number of frames
		this.padFramesField.setToolTipText("Enter the number of frames in the padded image");
		valueStr = prefs.get(padNFramesKey, "").trim();
		if (!valueStr.equals(""))
		{
			try
			{
				int intValue = Integer.parseInt(valueStr);
				if (intValue >= 0)
					this.padFramesField.setText(Integer.toString(intValue));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// Pad rows follow the crop layout with one field per dimension instead of a start and end
		// pair: columns, rows, slices and frames in rows 0 to 3.
		GridBagConstrainer.constrain(padFieldsPanel,
			new JLabel("Padded number of columns: "),
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			2, 2, 2, 2);
		GridBagConstrainer.constrain(padFieldsPanel,
			this.padColumnsField,
			1, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(padFieldsPanel,
			new JLabel("Padded number of rows: "),
			0, 1,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			2, 2, 2, 2);
		GridBagConstrainer.constrain(padFieldsPanel,
			this.padRowsField,
			1, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(padFieldsPanel,
			new JLabel("Padded number of slices: "),
			0, 2,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			2, 2, 2, 2);
		GridBagConstrainer.constrain(padFieldsPanel,
			this.padSlicesField,
			1, 2,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(padFieldsPanel,
			new JLabel("Padded number of frames: "),
			0, 3,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			2, 2, 2, 2);
		GridBagConstrainer.constrain(padFieldsPanel,
			this.padFramesField,
			1, 3,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// The pad default button is in grid column 2, spanning all four field rows.
		GridBagConstrainer.constrain(padFieldsPanel,
			this.padDefaultsButton,
			2, 0,
			1, 4,
			GridBagConstraints.NONE,
			GridBagConstraints.CENTER,
			0.0, 0.0,
			2, 2, 2, 2);

		this.padCheckBox.setToolTipText("Select if you want to pad the image to a specific size");
		this.padCheckBox.addActionListener(new FrameToggleListener(this, padFieldsPanel));

		boolean doPad = prefs.getBoolean(doPadKey, false);
		// Same inverse-then-click pattern, so the padding fields panel is toggled to the stored
		// state through its listener.
		this.padCheckBox.setSelected(!doPad);
		this.padCheckBox.doClick();

		GridBagConstrainer.constrain(padPanel,
			this.padCheckBox,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(padPanel,
			padFieldsPanel,
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(padPanel,
			new JPanel(),
			1, 0,
			1, 2,
			GridBagConstraints.BOTH,
			GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, 0, 0);

		// the flip panel
		JPanel flipPanel = new JPanel(new GridBagLayout());
		flipPanel.setBorder(new TitledBorder("Flip specification"));

		this.flipCheckBox.setToolTipText("Select if you want to flip the image");
		JPanel flipDirectionPanel = new JPanel(new GridBagLayout());
		// Only the direction panel is toggled; the flip check box itself stays enabled so the
		// section can be switched back on.
		this.flipCheckBox.addActionListener(new FrameToggleListener(this, flipDirectionPanel));

		// Each direction's stored flag is applied directly, with false as the default. doIt writes
		// these keys only while the flip box is selected, so the last choices made with flipping
		// enabled are what come back.
		this.flipHorizontalButton.setSelected(prefs.getBoolean(flipHorizontalKey, false));
		this.flipVerticalButton.setSelected(prefs.getBoolean(flipVerticalKey, false));
		this.flipSlicesButton.setSelected(prefs.getBoolean(flipSlicesKey, false));

		this.flipHorizontalButton.setToolTipText("<html>Select if you want to flip the image horizontally<br>" +
			"(about a vertical axis).");
		this.flipVerticalButton.setToolTipText("<html>Select if you want to flip the image vertically<br>" +
			"(about a horizontal axis).");
		this.flipSlicesButton.setToolTipText("<html>Select if you want to reverse the slice order.");

		GridBagConstrainer.constrain(flipDirectionPanel,
			this.flipHorizontalButton,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 0);
		// Empty fillers with horizontal weight 1.0 sit between and after the three direction
		// buttons, spreading them evenly across the row.
		GridBagConstrainer.constrain(flipDirectionPanel,
			new JPanel(),
			1, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(flipDirectionPanel,
			this.flipVerticalButton,
			2, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 0);
		GridBagConstrainer.constrain(flipDirectionPanel,
			new JPanel(),
			3, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(flipDirectionPanel,
			this.flipSlicesButton,
			4, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 0);
		GridBagConstrainer.constrain(flipDirectionPanel,
			new JPanel(),
			5, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		boolean doFlip = prefs.getBoolean(doFlipKey, false);
		// Same inverse-then-click pattern, run after the direction buttons are restored, so the
		// toggled panel already holds their stored states.
		this.flipCheckBox.setSelected(!doFlip);
		this.flipCheckBox.doClick();

		GridBagConstrainer.constrain(flipPanel,
			this.flipCheckBox,
			0, 0,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(flipPanel,
			flipDirectionPanel,
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);

		// the rotation panels
		JPanel rotationSpecPanel = new JPanel(new GridBagLayout());
		rotationSpecPanel.setBorder(new TitledBorder("Rotation specification"));

		// The rotation panel gets the same preferences path string as the rest of this frame.
		this.rotationPanel = new RotationAngle.RotationPanel("/com/velsavia/apps/organise/Resample");

		this.rotateCheckBox.setToolTipText("Select if you want to rotate the image");
		this.rotateCheckBox.addActionListener(new FrameToggleListener(this, rotationPanel));

		boolean doRotate = prefs.getBoolean(doRotateKey, false);
		// Same inverse-then-click pattern; the listener tied to rotationPanel fires with the
		// restored state.
		this.rotateCheckBox.setSelected(!doRotate);
		this.rotateCheckBox.doClick();
		GridBagConstrainer.constrain(rotationSpecPanel,
			this.rotateCheckBox,
			0, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(rotationSpecPanel,
			this.rotationPanel,
			0, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 2, 0, 2);
		GridBagConstrainer.constrain(rotationSpecPanel,
			new JPanel(),
			1, 0,
			1, 2,
			GridBagConstraints.BOTH,
			GridBagConstraints.WEST,
			1.0, 1.0,
			0, 0, 0, 0);

		// the plane orientation panel
		this.planePanel = new ReorientationPanel(this, "/com/velsavia/apps/organise/Resample");

		// put panels together:
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new GridBagLayout());

		// All option sections go inside a scroll pane whose scroll bars appear only when needed,
		// so the window can be smaller than the whole form.
		JPanel scrollContentPanel = new JPanel(new GridBagLayout());
		JScrollPane scrollPane = new JScrollPane(scrollContentPanel,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		GridBagConstrainer.constrain(scrollContentPanel,
			cropPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		// Empty panels with both weights 1.0 sit between the sections. Sections have vertical
		// weight 0, so any spare height goes to these fillers and the sections keep their natural
		// height.
		GridBagConstrainer.constrain(scrollContentPanel,
			new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			filterSpecPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			resizePanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			padPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			flipPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			rotationSpecPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			this.planePanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(scrollContentPanel,
			new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);

		// From top to bottom, the content pane holds the output panel, the input image panel, the
		// scrolling options and the bottom panel. Only the scroll pane has vertical weight, so it
		// alone grows and shrinks with the window.
		GridBagConstrainer.constrain(contentPane,
			this.outputPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			imagePanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			scrollPane,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(contentPane,
			this.bottomPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.SOUTH,
			1.0, 0.0,
			0, 0, 0, 0);

		// pack runs before positioning because both placement formulas below need the frame's
		// packed size.
		this.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		// Without a viewer the frame is centred horizontally, 25 pixels below the top of the
		// screen. For example, a 1920-wide screen and a 700-wide frame give x = (1920 - 700) / 2 =
		// 610.
		if (theImageViewer == null)
			this.setLocation((screenSize.width - frameSize.width) / 2, 25);
		else
		{
			Point frameLocation = theImageViewer.getFrame().getLocation();
			// With a viewer, x is fixed at 25. y is a third of the height difference below the
			// viewer's top edge: a viewer at y 100 with height 900 and a frame height of 600 gives
			// (900 - 600) / 3 + 100 = 200. A frame taller than the viewer lands above the viewer's
			// top.
			this.setLocation(25, (int) (((theImageViewer.getFrame().getSize().height - frameSize.height) / 3.f) + frameLocation.getY()));

		}

		// Called last, once both size and location are settled, so it works on the frame's final
		// bounds.
		FrameUtils.makeFullyVisible(this);
	}

	/**
	 * Set the text on the status bar.
	 *
	 * @param message message to display
	 */
	@Override
	public synchronized void showStatus(String message)
	{
		// Every message gets the "Resample: " prefix; a null message leaves just the prefix rather
		// than clearing the bar.
		if (message != null)
			this.statusText.setText("Resample: " + message);
		else
			this.statusText.setText("Resample: ");
	}

	/**
	 * Resamples the image.
	 *
	 * @throws InvalidArgumentException if bad parameters are set in the GUI.
	 */
	@Override
	public void doIt() throws InvalidArgumentException
	{
		// Busy state is set first, and the finally block restores it whether parsing fails, the
		// worker starts, or any other exception escapes.
		this.busyCursors();
		ReadableImage inputImage = null;
		try
		{
			try
			{
				// The opened image is kept in inputImage so that the outer catch can close it if
				// anything later fails.
				inputImage = this.inputImagePanel.getReadableImage();
			}
			catch (UnsetImageException e)
			{
				// Both image failures are shown in the status bar and thrown as
				// InvalidArgumentException. The outer catch then wraps that exception once more,
				// keeping its message.
				this.showStatus("set input image");
				throw new InvalidArgumentException("the input image is not set");
			}
			catch (InvalidImageException e)
			{
				this.showStatus("couldn't open input image");
				throw new InvalidArgumentException("could not open input image: " + e.getMessage(), e);
			}
			// Dimensions are indexed from the end: nDim - 1 is columns, nDim - 2 rows, nDim - 3
			// slices and nDim - 4 frames. Lower indices exist only for images with more than four
			// dimensions.
			int nDim = inputImage.getNDim();
			int[] dims = inputImage.getDims();
			// Stays null unless resizing is on and the sample-count mode is selected.
			int[] numSamples = null;                      // final numbers of samples

			// extract crop parameters
			int cropRegion[][] = null;
			if (this.cropCheckBox.isSelected())
			{
				// Every dimension starts uncropped, from 0 to dims[d] - 1, so dimensions beyond
				// the four with text fields keep their full extent. For example, index 0 of a
				// five-dimensional image is never cropped.
				cropRegion = new int[nDim][2];
				for (int d = 0; d < nDim; d++)
				{
					cropRegion[d][0] = 0;
					cropRegion[d][1] = dims[d] - 1;
				}
				if (nDim > 0)
				{
					// With the crop box selected, each dimension the image has needs both start
					// and end text; blank text is rejected instead of falling back to the full
					// range.
					if (this.cropStartColumnField.getText().trim().length() == 0)
						throw new InvalidArgumentException("crop start column is not set");
					try
					{
						// One is subtracted to turn the 1-based entry into a 0-based index, so
						// "10" becomes 9. The parsed values are not compared with dims at this
						// point.
						cropRegion[nDim - 1][0] = Integer.parseInt(this.cropStartColumnField.getText().trim()) - 1;
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("invalid crop start column: " + this.cropStartColumnField.getText().trim());
					}
					if (this.cropEndColumnField.getText().trim().length() == 0)
						throw new InvalidArgumentException("crop end column is not set");
					try
					{
						cropRegion[nDim - 1][1] = Integer.parseInt(this.cropEndColumnField.getText().trim()) - 1;
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("invalid crop end column: " + this.cropEndColumnField.getText().trim());
					}
				}
				// Nested checks on nDim mean a two-dimensional image reads only the column and row
				// fields; slice and frame text is ignored, even if it is invalid.
				if (nDim > 1)
				{
					if (this.cropStartRowField.getText().trim().length() == 0)
						throw new InvalidArgumentException("crop start row is not set");
					try
					{
						cropRegion[nDim - 2][0] = Integer.parseInt(this.cropStartRowField.getText().trim()) - 1;
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("invalid crop start row: " + this.cropStartRowField.getText().trim());
					}
					if (this.cropEndRowField.getText().trim().length() == 0)
						throw new InvalidArgumentException("crop end row is not set");
					try
					{
						cropRegion[nDim - 2][1] = Integer.parseInt(this.cropEndRowField.getText().trim()) - 1;
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("invalid crop end row: " + this.cropEndRowField.getText().trim());
					}
				}
				if (nDim > 2)
				{
					if (this.cropStartSliceField.getText().trim().length() == 0)
						throw new InvalidArgumentException("crop start slice is not set");
					try
					{
						cropRegion[nDim - 3][0] = Integer.parseInt(this.cropStartSliceField.getText().trim()) - 1;
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("invalid crop start slice: " + this.cropStartSliceField.getText().trim());
					}
					if (this.cropEndSliceField.getText().trim().length() == 0)
						throw new InvalidArgumentException("crop end slice is not set");
					try
					{
						cropRegion[nDim - 3][1] = Integer.parseInt(this.cropEndSliceField.getText().trim()) - 1;
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("invalid crop end slice: " + this.cropEndSliceField.getText().trim());
					}
				}
				if (nDim > 3)
				{
					if (this.cropStartFrameField.getText().trim().length() == 0)
						throw new InvalidArgumentException("crop start frame is not set");
					try
					{
						cropRegion[nDim - 4][0] = Integer.parseInt(this.cropStartFrameField.getText().trim()) - 1;
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("invalid crop start frame: " + this.cropStartFrameField.getText().trim());
					}
					if (this.cropEndFrameField.getText().trim().length() == 0)
						throw new InvalidArgumentException("crop end frame is not set");
					try
					{
						cropRegion[nDim - 4][1] = Integer.parseInt(this.cropEndFrameField.getText().trim()) - 1;
					}
					catch (NumberFormatException e)
					{
						throw new InvalidArgumentException("invalid crop end frame: " + this.cropEndFrameField.getText().trim());
					}
				}
			}

			// extract filter
			SpatialFilter filter = null;
			// The filter is built from the opened input image and stays null when the filter box
			// is cleared.
			if (this.filterCheckBox.isSelected())
				filter = this.filterPanel.getFilter(inputImage);

			// extract resize parameters
			float[] pixelSizes = null;                    // final pixel sizes
			if (this.resizeCheckBox.isSelected())
			{
				// The mode is read from the selected radio button at this moment; only one of
				// pixelSizes and numSamples is filled, and the other stays null.
				if (this.specifyPixelSizeButton.isSelected())
				{
					pixelSizes = new float[nDim];
					if (nDim > 0)
					{
						if (this.resizeColumnsField.getText().trim().length() == 0)
							throw new InvalidArgumentException("horizontal pixel size is not set");
						try
						{
							// Pixel sizes are parsed as floats, so text such as "0.5" is accepted
							// here, while the same text in sample-count mode would be rejected.
							pixelSizes[nDim - 1] = Float.parseFloat(this.resizeColumnsField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid horizontal pixel size: " + this.resizeColumnsField.getText().trim());
						}
					}
					if (nDim > 1)
					{
						if (this.resizeRowsField.getText().trim().length() == 0)
							throw new InvalidArgumentException("vertical pixel size is not set");
						try
						{
							pixelSizes[nDim - 2] = Float.parseFloat(this.resizeRowsField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid vertical pixel size: " + this.resizeRowsField.getText().trim());
						}
					}
					if (nDim > 2)
					{
						if (this.resizeSlicesField.getText().trim().length() == 0)
							throw new InvalidArgumentException("slice thickness is not set");
						try
						{
							pixelSizes[nDim - 3] = Float.parseFloat(this.resizeSlicesField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid slice thickness: " + this.resizeSlicesField.getText().trim());
						}
					}
					if (nDim > 3)
					{
						if (this.resizeFramesField.getText().trim().length() == 0)
							throw new InvalidArgumentException("time between frames is not set");
						try
						{
							pixelSizes[nDim - 4] = Float.parseFloat(this.resizeFramesField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid time between frames: " + this.resizeFramesField.getText().trim());
						}
					}
					// Dimensions before the last four get a pixel size of 1.0. When nDim is 4 or
					// fewer, nDim - 4 is 0 or negative and the loop does nothing.
					for (int d = 0; d < nDim - 4; d++)
						pixelSizes[d] = 1.0f;
				}
				else
				{ // numbers of samples
					// In sample-count mode each field must parse as an int; a value such as
					// "128.0" throws and is reported as an invalid number.
					numSamples = new int[nDim];
					if (nDim > 0)
					{
						if (this.resizeColumnsField.getText().trim().length() == 0)
							throw new InvalidArgumentException("number of columns is not set");
						try
						{
							numSamples[nDim - 1] = Integer.parseInt(this.resizeColumnsField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid number of columns: " + this.resizeColumnsField.getText().trim());
						}
					}
					if (nDim > 1)
					{
						if (this.resizeRowsField.getText().trim().length() == 0)
							throw new InvalidArgumentException("number of row is not set");
						try
						{
							numSamples[nDim - 2] = Integer.parseInt(this.resizeRowsField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid number of rows: " + this.resizeRowsField.getText().trim());
						}
					}
					if (nDim > 2)
					{
						if (this.resizeSlicesField.getText().trim().length() == 0)
							throw new InvalidArgumentException("number of slices is not set");
						try
						{
							numSamples[nDim - 3] = Integer.parseInt(this.resizeSlicesField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid number of slices: " + this.resizeSlicesField.getText().trim());
						}
					}
					if (nDim > 3)
					{
						if (this.resizeFramesField.getText().trim().length() == 0)
							throw new InvalidArgumentException("number of frames is not set");
						try
						{
							numSamples[nDim - 4] = Integer.parseInt(this.resizeFramesField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid number of frames: " + this.resizeFramesField.getText().trim());
						}
					}
					// Dimensions before the last four keep their input sample counts; for example,
					// a five-dimensional image with dims[0] = 3 passes 3 unchanged.
					for (int d = 0; d < nDim - 4; d++)
						numSamples[d] = dims[d];
				}
			} // end of resampling parameters

			// extract interpolation type
			InterpolationType interpolationType = InterpolationType.LINEAR;
			// Interpolation and sub-sampling types are read even when resizing is off and are
			// passed to the worker either way. Linear is kept if no interpolation button is
			// selected.
			if (this.nearestNeighbourButton.isSelected())
				interpolationType = InterpolationType.NEAREST_NEIGHBOUR;
			else if (this.linearInterpButton.isSelected())
				interpolationType = InterpolationType.LINEAR;
			else if (this.sincInterpButton.isSelected())
				interpolationType = InterpolationType.SINC;
			else if (this.sincInPlaneInterpButton.isSelected())
				interpolationType = InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE;

			// extract sub-sampling type
			SubSampleType subSampleType = SubSampleType.BY_AVERAGING;
			// Averaging stays the default unless the nearest-neighbour or low-pass button is
			// selected.
			if (this.nearestSubSampleButton.isSelected())
				subSampleType = SubSampleType.NN;
			else if (this.lowPassSubSampleButton.isSelected())
				subSampleType = SubSampleType.LPF;

			// padding
			int padDims[] = null;    // dimensions of padded image
			if (this.padCheckBox.isSelected())
			{
				// padDims starts as a copy of dims, so dimensions beyond the last four keep their
				// input size.
				padDims = new int[nDim];
				for (int d = 0; d < nDim; d++)
					padDims[d] = dims[d]; // initialise to the existing dimensions
				if (nDim > 0)
				{
					// Each of the last four dimensions is reset to 1 before its field is parsed,
					// so a blank field gives 1. For example, an empty column field gives
					// padDims[nDim - 1] = 1, which passes the check below.
					padDims[nDim - 1] = 1;
					if (!(this.padColumnsField.getText().trim().length() == 0))
					{
						try
						{
							padDims[nDim - 1] = Integer.parseInt(this.padColumnsField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid padded number of columns: " + this.padColumnsField.getText().trim());
						}
					}
					// Negative and zero sizes are rejected after parsing, with the parsed number
					// in the message.
					if (padDims[nDim - 1] < 1)
						throw new InvalidArgumentException("invalid padded number of columns: " + padDims[nDim - 1]);
				}
				if (nDim > 1)
				{
					padDims[nDim - 2] = 1;
					if (!(this.padRowsField.getText().trim().length() == 0))
					{
						try
						{
							padDims[nDim - 2] = Integer.parseInt(this.padRowsField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid padded number of rows: " + this.padRowsField.getText().trim());
						}
					}
					if (padDims[nDim - 2] < 1)
						throw new InvalidArgumentException("invalid padded number of rows: " + padDims[nDim - 2]);
				}
				if (nDim > 2)
				{
					padDims[nDim - 3] = 1;
					if (!(this.padSlicesField.getText().trim().length() == 0))
					{
						try
						{
							padDims[nDim - 3] = Integer.parseInt(this.padSlicesField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid padded number of slices: " + this.padSlicesField.getText().trim());
						}
					}
					if (padDims[nDim - 3] < 1)
						throw new InvalidArgumentException("invalid padded number of slices: " + padDims[nDim - 3]);
				}
				if (nDim > 3)
				{
					padDims[nDim - 4] = 1;
					if (!(this.padFramesField.getText().trim().length() == 0))
					{
						try
						{
							padDims[nDim - 4] = Integer.parseInt(this.padFramesField.getText().trim());
						}
						catch (NumberFormatException e)
						{
							throw new InvalidArgumentException("invalid padded number of frames: " + this.padFramesField.getText().trim());
						}
					}
					if (padDims[nDim - 4] < 1)
						throw new InvalidArgumentException("invalid padded number of frames: " + padDims[nDim - 4]);
				}
			} // end of padding parameters

			// get flip parameters
			boolean flipHorizontal = false;
			boolean flipVertical = false;
			boolean flipSlices = false;
			// Flip flags are read only while the flip box is selected; otherwise all three stay
			// false, whatever the direction buttons show.
			if (this.flipCheckBox.isSelected())
			{
				flipHorizontal = this.flipHorizontalButton.isSelected();
				flipVertical = this.flipVerticalButton.isSelected();
				flipSlices = this.flipSlicesButton.isSelected();
			}

			// get rotation
			RotationAngle rotation = null;
			// The rotation stays null when the rotate box is cleared.
			if (this.rotateCheckBox.isSelected())
				rotation = this.rotationPanel.getRotation();

			// get reorientation
			MostLikePlane inputReorientationPlane = this.planePanel.getInputOrientation();
			// Reorientation settings are always taken from the plane panel. The slices-reversed
			// value is a Boolean object and is passed to the worker as the panel returns it.
			MostLikePlane inputOutOfPlaneDirection = this.planePanel.getManualOrientation();
			Boolean flipReorientation = this.planePanel.getSlicesReversed();

			// start the worker
			ResampleWorker worker = new ResampleWorker(inputImage,
				cropRegion, filter,
				numSamples, pixelSizes,
				padDims, rotation,
				flipHorizontal, flipVertical, flipSlices,
				inputReorientationPlane,
				inputOutOfPlaneDirection,
				flipReorientation,
				interpolationType, subSampleType, this,
				this.imageDisplayer,
				this.saveToDiskButton.isSelected());
			// The worker is started with execute, then registered through addActionWorker.
			// Preferences are written only after this point, so any parsing error above leaves the
			// stored options unchanged.
			worker.execute();
			this.addActionWorker(worker);
			this.showStatus("resampling started ...");

			// save the user's preferences:
			Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/organise/Resample");
			prefs.putBoolean(doCropKey, this.cropCheckBox.isSelected());
			// Only as many crop keys as the image has dimensions are written; keys for missing
			// dimensions keep earlier values. For example, a two-dimensional image updates the
			// column and row keys and leaves the slice and frame keys as they were.
			if (this.cropCheckBox.isSelected() && (nDim > 0))
			{
				// stored 1-based, as entered in the crop fields
				prefs.putInt(dim3CropLowKey, cropRegion[nDim - 1][0] + 1);
				prefs.putInt(dim3CropHighKey, cropRegion[nDim - 1][1] + 1);
				if (nDim > 1)
				{
					prefs.putInt(dim2CropLowKey, cropRegion[nDim - 2][0] + 1);
					prefs.putInt(dim2CropHighKey, cropRegion[nDim - 2][1] + 1);
					if (nDim > 2)
					{
						prefs.putInt(dim1CropLowKey, cropRegion[nDim - 3][0] + 1);
						prefs.putInt(dim1CropHighKey, cropRegion[nDim - 3][1] + 1);
						if (nDim > 3)
						{
							prefs.putInt(dim0CropLowKey, cropRegion[nDim - 4][0] + 1);
							prefs.putInt(dim0CropHighKey, cropRegion[nDim - 4][1] + 1);
						}
					}
				}
			}
			prefs.putBoolean(doResizeKey, this.resizeCheckBox.isSelected());
			if (this.resizeCheckBox.isSelected())
			{
				// numSamples or pixelSizes, whichever this mode filled, is non-null here, because
				// the mode is read from the same button that chose the branch above.
				prefs.putBoolean(resizeSamplesKey, this.specifySamplesButton.isSelected());
				if (this.specifySamplesButton.isSelected())
				{
					if (nDim > 0)
					{
						prefs.putInt(nColsKey, numSamples[nDim - 1]);
						if (nDim > 1)
						{
							prefs.putInt(nRowsKey, numSamples[nDim - 2]);
							if (nDim > 2)
							{
								prefs.putInt(nSlicesKey, numSamples[nDim - 3]);
								if (nDim > 3)
									prefs.putInt(nFramesKey, numSamples[nDim - 4]);
							}
						}
					}
				}
				else
				{
					if (nDim > 0)
					{
						prefs.putFloat(pixelXSizeKey, pixelSizes[nDim - 1]);
						if (nDim > 1)
						{
							prefs.putFloat(pixelYSizeKey, pixelSizes[nDim - 2]);
							if (nDim > 2)
							{
								prefs.putFloat(pixelZSizeKey, pixelSizes[nDim - 3]);
								if (nDim > 3)
									prefs.putFloat(timeBetweenFramesKey, pixelSizes[nDim - 4]);
							}
						}
					}
				}
				// The interpolation and sub-sampling preferences are saved only when resizing is
				// on, although both types were passed to the worker on every run.
				InterpolationType.savePreferredInterpolationType(prefs, interpolationType);
				SubSampleType.savePreferredSubSampleType(prefs, subSampleType);
			}

			prefs.putBoolean(doPadKey, this.padCheckBox.isSelected());
			// The nested nDim checks mirror the crop block: only pad keys for dimensions the image
			// has are overwritten.
			if (this.padCheckBox.isSelected() && (nDim > 0))
			{
				prefs.putInt(padNColsKey, padDims[nDim - 1]);
				if (nDim > 1)
				{
					prefs.putInt(padNRowsKey, padDims[nDim - 2]);
					if (nDim > 2)
					{
						prefs.putInt(padNSlicesKey, padDims[nDim - 3]);
						if (nDim > 3)
							prefs.putInt(padNFramesKey, padDims[nDim - 4]);
					}
				}
			}

			prefs.putBoolean(doFlipKey, this.flipCheckBox.isSelected());
			// Direction flags are saved only while flipping is on, matching how the constructor
			// restores them.
			if (this.flipCheckBox.isSelected())
			{
				prefs.putBoolean(flipHorizontalKey, this.flipHorizontalButton.isSelected());
				prefs.putBoolean(flipVerticalKey, this.flipVerticalButton.isSelected());
				prefs.putBoolean(flipSlicesKey, this.flipSlicesButton.isSelected());
			}
			// Only the rotate on or off flag is stored here; the angle itself is not written by
			// this frame.
			prefs.putBoolean(doRotateKey, this.rotateCheckBox.isSelected());

		}
		catch (Throwable t)
		{
			// Any failure lands here, including the InvalidArgumentExceptions thrown above. The
			// opened image is closed, errors from closing are ignored, and the cause is rethrown
			// wrapped with its own message.
			if (inputImage != null)
			{
				try
				{
					inputImage.close();
				}
				catch (InvalidImageException | IOException e)
				{ // do nothing
				}
			}
			throw new InvalidArgumentException(t.getMessage(), t);
		}
		finally
		{
			// Runs on success and on every failure path, so the default buttons and input panel
			// are always re-enabled.
			this.readyCursors();
		}
	}

	/**
	 * Set this frame visible or invisible.
	 *
	 * @param state true to make the frame visible, false to hide it.
	 */
	@Override
	public void setVisible(boolean state)
	{
		// The superclass call comes first, so the checks below see the frame's actual visibility.
		super.setVisible(state);

		// Clearing happens only when hiding was requested and the frame really ended up hidden
		// after the superclass call.
		if (!state && !this.isVisible())
		{
			// A global preference from Util decides whether to clear; passing a null File empties
			// the input image field, so the next showing starts blank.
			if (Util.getPreferredClearInputFieldOnToolClose())
				this.inputImagePanel.setFile((File) null); // clear out the input field
		}
	}

	/**
	 * Bring up the busy cursors.
	 */
	@Override
	public void busyCursors()
	{
		// Besides the inherited busy handling, the three default buttons and the input image panel
		// are disabled while doIt gathers arguments.
		super.busyCursors();
		this.cropDefaultsButton.setEnabled(false);
		this.resizeDefaultsButton.setEnabled(false);
		this.padDefaultsButton.setEnabled(false);
		this.inputImagePanel.setEnabled(false);
	}

	/**
	 * Bring up the ready cursors.
	 */
	@Override
	public void readyCursors()
	{
		// Reverses busyCursors exactly, re-enabling the same three default buttons and the input
		// image panel after the inherited ready handling.
		super.readyCursors();
		this.cropDefaultsButton.setEnabled(true);
		this.resizeDefaultsButton.setEnabled(true);
		this.padDefaultsButton.setEnabled(true);
		this.inputImagePanel.setEnabled(true);
	}


} // end of class ImageResamplerFrame
