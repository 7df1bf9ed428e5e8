package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * A class that implements a Laplacian filter.
 * 3x3, 5x5, 7x7, 9x9, or 11x11, 13x13 or 15x15 filters may be specified.
 * Kernels larger than 3x3 (or 3x3x3) are made by convolving the 3x3 (or 3x3x3) Laplacian kernel
 * with a Gaussian filter kernel of the same dimensionality.
 * The Laplacian is also known as <em>Laplace's Operator</em>, and is a rotationally invariant edge
 * detection operator.
 * The 3x3 kernel weights are scaled by the inverse square of the pixel sizes in each direction.
 */
public class LaplacianFilter extends FixedWeightsKernelFilter implements SpatialFilter {
	/**
	 * Construct the default LaplacianFilter.
	 */
	LaplacianFilter() {
		super();
	}

	/**
	 * Constructor for a 2-D filter.
	 *
	 * @param weights the 3x3 or larger kernel weights.
	 */
	private LaplacianFilter(final float[][] weights) {
		// All kernels, including those widened by Gaussian convolution, handle the image edges
		// with reflection.
		super(weights, false, BoundaryCondition.REFLECT);
	}

	/**
	 * Constructor for a 3-D filter.
	 *
	 * @param weights the 3x3x3 or larger kernel weights.
	 */
	protected LaplacianFilter(final float[][][] weights) {
		super(weights, false, BoundaryCondition.REFLECT);
	}

	/**
	 * Factory method to create a new 2-D or 3-D Laplacian Filter from command line arguments.
	 *
	 * @param commandLine   command line containing options for this filter.
	 * @param inputImage    the input image, needed to determine the pixel sizes for the filter.
	 * @return              An instance of LaplacianFilter as specified by the command line.
	 * @throws InvalidArgumentException if an invalid combination of command line options/parameters is set.
	 */
	public static LaplacianFilter newInstance(final CommandLine commandLine,
											  final ReadableImage inputImage) throws InvalidArgumentException {
		// Requesting 3-D can still produce a 2-D kernel, either for a single-slice image or when
		// the Z size is zero.
		final boolean threeD = commandLine.hasOption(FilterSelection.THREE_D_OPTION.getOpt());
		final int kernelSize = FilterSelection.getKernelSize(commandLine);
			if (threeD)
				return LaplacianFilter.new3DInstance(inputImage, kernelSize);
			else
				return LaplacianFilter.new2DInstance(inputImage, kernelSize);
	}

	/**
	 * Factory method to create a new 2-D Laplacian Filter of a specified kernel size.
	 *
	 * @param inputImage    the input image, needed to determine pixel sizes for the filter.
	 * @param kernelSize    the kernel size, one of 3, 5, 7, 9, 11, 13, or 15.
	 * @return an instance of LaplacianFilter with the specified kernel size.
	 */
	public static LaplacianFilter new2DInstance(final ReadableImage inputImage,
												final int kernelSize) {
		// If the image has no pixel size set, 1 is used, which leaves the unit coefficients
		// unscaled.
		float pixXSize = 1.0f;
		try {
			pixXSize = inputImage.getPixelXSize();
		} catch (ParameterNotSetException e) {
			// do nothing
		}

		float pixYSize = 1.0f;
		try {
			pixYSize = inputImage.getPixelYSize();
		} catch (ParameterNotSetException e) {
			// do nothing
		}

		return LaplacianFilter.new2DInstance(pixXSize, pixYSize, kernelSize);
	}

	/**
	 * Factory method to create a new 2-D Laplacian Filter of a specified kernel size.
	 *
	 * @param psX        the pixel X size, in mm.
	 * @param psY        the pixel Y size in mm.
	 * @param kernelSize the kernel size: 3, 5, 7, 9, 11, 13 or 15.
	 * @return an instance of LaplacianFilter.
	 */
	public static LaplacianFilter new2DInstance(final float psX, final float psY, final int kernelSize) {
		float xPixelSize = psX;
		// Only the square of the size is used, so the sign does not matter. A zero size would
		// divide by zero, so it is replaced with 1.
		if (xPixelSize < 0.0f)
			xPixelSize *= -1.0f;
		if (xPixelSize == 0.0f)
			xPixelSize = 1.0f;
		float yPixelSize = psY;
		if (yPixelSize < 0.0f)
			yPixelSize *= -1.0f;
		if (yPixelSize == 0.0f)
			yPixelSize = 1.0f;

		final float[][][] coeffsX = LaplacianFilter.KERNEL_COEFFS_X;
		final float[][][] coeffsY = LaplacianFilter.KERNEL_COEFFS_Y;

		final float[][] weights = new float[coeffsX[0].length][coeffsX[0][0].length];
		// The coefficient tables are indexed [z][y][x], so the middle plane (index 3 / 2 = 1)
		// holds all of the X and Y entries. The Z table is never read here.
		final int centreSlice = weights.length / 2;
		for (int i = 0; i < weights.length; i++) {
			for (int j = 0; j < weights[0].length; j++) {
				// Each weight is the X and Y second-difference coefficients divided by the square
				// of the pixel size along that axis. For example, psX = 0.5 and psY = 1 give a row
				// of {-4, 8, -4} plus a column of {-1, 2, -1}, so the centre weight is 8 + 2 = 10.
				weights[i][j] = coeffsX[centreSlice][i][j] / (xPixelSize * xPixelSize) +
						coeffsY[centreSlice][i][j] / (yPixelSize * yPixelSize);
			}
		}
		LaplacianFilter result = new LaplacianFilter(weights);
		// Convolving the 3x3 kernel with an n-wide Gaussian gives a kernel of width 3 + n - 1. The
		// Gaussian is therefore kernelSize - 2 wide, e.g. 3 + 13 - 1 = 15. Any size other than an
		// odd value from 3 to 15 throws an unchecked IllegalArgumentException.
		switch (kernelSize) {
			case 3:
				break;
			case 5:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.TWO_D_GAUSS_3).weights);
				break;
			case 7:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.TWO_D_GAUSS_5).weights);
				break;
			case 9:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.TWO_D_GAUSS_7).weights);
				break;
			case 11:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.TWO_D_GAUSS_9).weights);
				break;
			case 13:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.TWO_D_GAUSS_11).weights);
				break;
			case 15:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.TWO_D_GAUSS_13).weights);
				break;
			default:
				throw new IllegalArgumentException("kernel size " + kernelSize + " is unimplemented");
		}
		return result;
	}

	/**
	 * Factory method to create a new 3-D Laplacian Filter of a specified kernel size.
	 *
	 * @param inputImage    the input image, needed to determine the pixel size for the filter.
	 * @param kernelSize    the kernel size: 3, 5, 7, 9, 11, 13 or 15.
	 * @return an instance of LaplacianFilter.
	 */
	public static LaplacianFilter new3DInstance(final ReadableImage inputImage,
												final int kernelSize) {
		// A single-slice image has no Z neighbours, so a 2-D kernel is built even when a 3-D
		// filter was asked for.
		if (inputImage.getTotalNSlices() == 1)
			return new2DInstance(inputImage, kernelSize);

		float pixelXSize = 1.0f;
		try {
			pixelXSize = inputImage.getPixelXSize();
		} catch (ParameterNotSetException e) {
		}

		float pixelYSize = 1.0f;
		try {
			pixelYSize = inputImage.getPixelYSize();
		} catch (ParameterNotSetException e) {
		}

		float pixelZSize = 1.0f;
		try {
			pixelZSize = inputImage.getPixelZSize();
		} catch (ParameterNotSetException e) {
		}

		return LaplacianFilter.new3DInstance(pixelXSize, pixelYSize, pixelZSize, kernelSize);
	}

	/**
	 * Factory method to create a new 3-D Laplacian Filter of a specified kernel size.
	 *
	 * @param psX        the pixel X size, in mm.
	 * @param psY        the pixel Y size in mm.
	 * @param psZ        the pixel Z size in mm.
	 * @param kernelSize the kernel size: 3, 5, 7, 9, 11, 13 or 15.
	 * @return an instance of LaplacianFilter with the specified kernel size.
	 */
	public static LaplacianFilter new3DInstance(final float psX,
												final float psY,
												final float psZ,
												final int kernelSize) {
		// create a 3x3x3 Laplacian filter and then convolve it with a Gaussian filter
		final float[][][] coeffsX = LaplacianFilter.KERNEL_COEFFS_X;
		final float[][][] coeffsY = LaplacianFilter.KERNEL_COEFFS_Y;
		final float[][][] coeffsZ = LaplacianFilter.KERNEL_COEFFS_Z;

		float xPixelSize = psX;
		if (xPixelSize < 0.0f)
			xPixelSize *= -1.0f;
		if (xPixelSize == 0.0f)
			xPixelSize = 1.0f;
		float yPixelSize = psY;
		if (yPixelSize < 0.0f)
			yPixelSize *= -1.0f;
		if (yPixelSize == 0.0f)
			yPixelSize = 1.0f;
		float zPixelSize = psZ;
		if (zPixelSize < 0.0f)
			zPixelSize *= -1.0f;
		// Unlike X and Y, a zero Z size does not become 1. It falls back to a 2-D kernel, so the
		// result is 3x3 rather than 3x3x3.
		if (zPixelSize == 0.0f) // no usable Z size: fall back to a 2-D filter
			return LaplacianFilter.new2DInstance(xPixelSize, yPixelSize, kernelSize);

		final float[][][] weights = new float[coeffsX.length][coeffsX[0].length][coeffsX[0][0].length];
		for (int i1 = 0; i1 < weights.length; i1++) {
			for (int i2 = 0; i2 < weights[0].length; i2++) {
				for (int i3 = 0; i3 < weights[0][0].length; i3++) {
					weights[i1][i2][i3] = coeffsX[i1][i2][i3] / (xPixelSize * xPixelSize) +
							coeffsY[i1][i2][i3] / (yPixelSize * yPixelSize) +
							coeffsZ[i1][i2][i3] / (zPixelSize * zPixelSize);
				}
			}
		}
		LaplacianFilter result = new LaplacianFilter(weights);
		// Same width rule as the 2-D case, applied along all three axes of the 3x3x3 kernel.
		switch (kernelSize) {
			case 3:
				break;
			case 5:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.THREE_D_GAUSS_3).weights);
				break;
			case 7:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.THREE_D_GAUSS_5).weights);
				break;
			case 9:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.THREE_D_GAUSS_7).weights);
				break;
			case 11:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.THREE_D_GAUSS_9).weights);
				break;
			case 13:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.THREE_D_GAUSS_11).weights);
				break;
			case 15:
				result = new LaplacianFilter(result.convolve(GaussianBlurFilter.THREE_D_GAUSS_13).weights);
				break;
			default:
				throw new IllegalArgumentException("kernel size " + kernelSize + " is unimplemented");
		}
		return result;
	}

	/**
	 * Class that implements a graphical user interface to display or set the specifier panel.
	 * This panel is required by the {@link SpatialFilter} interface.
	 */
	public static class LaplacianSpecifierPanel extends SpecifierPanel {
		/**
		 * Preference name for 3D filter preference.
		 */
		private static final String THREE_D_PREFERENCE_NAME = "laplacian3D";

		/**
		 * Default for threeD preference.
		 */
		private static final boolean DEFAULT_THREE_D = false;

		/**
		 * The 2-D filter selector button.
		 */
		private final JRadioButton twoDButton = new JRadioButton("2-D filter");

		/**
		 * The 3-D filter selector button.
		 */
		private final JRadioButton threeDButton = new JRadioButton("3-D filter");

		/**
		 * The kernel size combo box.
		 */
		private final JComboBox<Integer> kernelSizeComboBox = new JComboBox<Integer>(new Integer[]{3, 5, 7, 9, 11, 13, 15});


		/**
		 * The preferences node name for this specifier panel.
		 */
		private final String preferencesNodeName;

		/**
		 * Constructor.
		 *
		 * @param preferencesNodeName name for the preferences node to store preferences for this filter.
		 */
		LaplacianSpecifierPanel(final String preferencesNodeName) {
			super();
			this.kernelSizeComboBox.setToolTipText("Select the filter kernel size");
			this.setLayout(new GridBagLayout());
			this.preferencesNodeName = preferencesNodeName;
			final Preferences prefs = Preferences.userRoot().node(preferencesNodeName);
			final ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(this.twoDButton);
			buttonGroup.add(this.threeDButton);
			this.twoDButton.setToolTipText("Select a 2-D Laplacian filter");
			this.threeDButton.setToolTipText("Select a 3-D Laplacian filter");
			// doClick selects the button inside the group, so exactly one of 2-D or 3-D is always
			// selected once the panel is built.
			if (prefs.getBoolean(LaplacianSpecifierPanel.THREE_D_PREFERENCE_NAME, LaplacianSpecifierPanel.DEFAULT_THREE_D))
				this.threeDButton.doClick();
			else
				this.twoDButton.doClick();

			GridBagConstrainer.constrain(this,
					this.twoDButton,
					0, 0, // gridx, gridy
					1, 1, // gridwidth, gridheight
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, // fill, anchor
					1.0, 0.0,  // weightx, weighty
					0, 10, 0, 5); // padx, pady, borders

			GridBagConstrainer.constrain(this,
					this.threeDButton,
					0, 1, // gridx, gridy
					1, 1,   // gridwidth, gridheight
					GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, // fill, anchor
					1.0, 0.0,  // weightx, weighty
					0, 10, 0, 5);  // padx pady, borders

			// This filler takes all the extra vertical space in column 0, keeping both buttons at
			// the top.
			GridBagConstrainer.constrain(this,
					new JPanel(), // empty panel to act as filler
					0, 2, // gridx, gridy
					1, 1,   // gridwidth, gridheight
					GridBagConstraints.VERTICAL, GridBagConstraints.WEST, // fill, anchor
					0.0, 1.0,  // weightx, weighty
					0, 10, 0, 5);  // padx pady, borders

			GridBagConstrainer.constrain(this,
					new JLabel("Kernel size: "),
					1, 0, // gridx, gridy
					1, 1,   // gridwidth, gridheight
					GridBagConstraints.NONE, GridBagConstraints.WEST, // fill, anchor
					0.0, 0.0,  // weightx, weighty
					0, 0, 0, 0);  // padx pady, borders

			GridBagConstrainer.constrain(this,
					this.kernelSizeComboBox,
					2, 0, // gridx, gridy
					1, 1,   // gridwidth, gridheight
					GridBagConstraints.NONE, GridBagConstraints.WEST, // fill, anchor
					0.0, 0.0,  // weightx, weighty
					0, 0, 0, 0);  // padx pady, borders

			// These fillers absorb the extra width and height so the label and combo box stay at
			// the top left.
			GridBagConstrainer.constrain(this,
					new JPanel(), // empty panel to act as filler
					1, 1, // gridx, gridy
					2, 3,   // gridwidth, gridheight
					GridBagConstraints.BOTH, GridBagConstraints.WEST, // fill, anchor
					1.0, 1.0,  // weightx, weighty
					0, 0, 0, 0);  // padx pady, borders

			GridBagConstrainer.constrain(this,
					new JPanel(), // empty panel to act as filler
					3, 0, // gridx, gridy
					1, 3,   // gridwidth, gridheight
					GridBagConstraints.BOTH, GridBagConstraints.WEST, // fill, anchor
					1.0, 1.0,  // weightx, weighty
					0, 0, 0, 0);  // padx pady, borders
		} // end of constructor

		@Override
		public SpatialFilter getFilter(final ReadableImage inputImage) {
			final LaplacianFilter result = null;

			// The combo box holds only the seven sizes the factories accept, so the
			// unsupported-size branch is never reached from this panel.
			final int kernelSize = (int) (this.kernelSizeComboBox.getSelectedItem());
			LaplacianFilter filter;
			if (this.twoDButton.isSelected())
				filter = LaplacianFilter.new2DInstance(inputImage, kernelSize);
			else
				filter = LaplacianFilter.new3DInstance(inputImage, kernelSize);
			// The 3-D choice is stored only after a filter has been built. If construction throws,
			// the previous preference is kept.
			final Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
			prefs.putBoolean(LaplacianSpecifierPanel.THREE_D_PREFERENCE_NAME,
					this.threeDButton.isSelected());

			return filter;
		}

	} // end of class LaplacianSpecifierPanel

	/**
	 * Each table places -1, 2, -1 along one axis through the centre, and every table sums to zero.
	 * The 3x3 kernel is therefore zero on any region of constant intensity, which main checks.
	 */
	private static final float[][][] KERNEL_COEFFS_X = {
			{
					{0, 0, 0,},
					{0, 0, 0,},
					{0, 0, 0,}
			},
			{
					{0, 0, 0},
					{-1, 2, -1},
					{0, 0, 0}
			},
			{
					{0, 0, 0},
					{0, 0, 0},
					{0, 0, 0}
			}
	};
	private static final float[][][] KERNEL_COEFFS_Y = {
			{
					{0, 0, 0,},
					{0, 0, 0,},
					{0, 0, 0,}
			},
			{
					{0, -1, 0},
					{0, 2, 0},
					{0, -1, 0}
			},
			{
					{0, 0, 0},
					{0, 0, 0},
					{0, 0, 0}
			}
	};
	/**
	 * These Z coefficients run along the first index and are used only by the 3-D factory.
	 */
	private static final float[][][] KERNEL_COEFFS_Z = {
			{
					{0, 0, 0,},
					{0, -1, 0},
					{0, 0, 0}
			},
			{
					{0, 0, 0},
					{0, 2, 0},
					{0, 0, 0}
			},
			{
					{0, 0, 0},
					{0, -1, 0},
					{0, 0, 0,}
			}
	};

	public static String getOptionName() {
		return "laplacian";
	}

	/**
	 * Every call to getOptions returns this same shared instance.
	 */
	private static final Options OPTIONS = new Options();

	static {
		LaplacianFilter.OPTIONS.addOption(FilterSelection.KERNEL_SIZE_OPTION);
		LaplacianFilter.OPTIONS.addOption(FilterSelection.THREE_D_OPTION);
	}

	public static Options getOptions() {
		return LaplacianFilter.OPTIONS;
	}

	/**
	 * Gets the specifier panel which allows the user to set filter specific parameters
	 * via a graphical user interface.
	 *
	 * @param preferencesNodeName the name of the preferences node to use for this filter.
	 * @return the SpecifierPanel for this filter.
	 */
	public static SpecifierPanel getSpecifierPanel(String preferencesNodeName) {
		return new LaplacianFilter.LaplacianSpecifierPanel(preferencesNodeName);
	}

	public static String getName() {
		return "Laplacian";
	}

	/**
	 * Main routine, for unit testing.
	 */
	public static void main(String[] args) {
		System.out.println("Testing " + LaplacianFilter.class.getName());

		final LaplacianFilter filter2D = LaplacianFilter.new2DInstance(1.0f, 1.0f, 3);
		System.out.println("3x3 2-D filter is " + filter2D.toString());
		// An exact comparison is valid here. At unit pixel sizes the weights are whole numbers: 2
		// + 2 - 4 × 1 = 0.
		if (filter2D.sumWeights() != 0.0f) {
			System.err.println("Failed: non-zero weights sum: " + filter2D.sumWeights());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		final LaplacianFilter filter3D = LaplacianFilter.new3DInstance(1.0f, 1.0f, 1.0f, 3);
		System.out.println("3x3 3-D filter is " + filter3D.toString());
		// The 3-D kernel at unit sizes has a centre of 6 and six neighbours of -1, which sum to
		// exactly 0.
		if (filter3D.sumWeights() != 0.0f) {
			System.err.println("Failed: non-zero weights sum: " + filter3D.sumWeights());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		// The 5x5 kernel is only printed and is not checked.
		final LaplacianFilter filter2D5 = LaplacianFilter.new2DInstance(1.0f, 1.0f, 5);
		System.out.println("5x5 2-D filter is " + filter2D5.toString());
		System.out.println(LaplacianFilter.class.getName() + " PASSED.");
		System.exit(ExitStatus.NORMAL.getStatus());
	} // main

} // end of class LaplacianFilter
