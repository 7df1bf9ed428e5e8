package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * <p>
 * A panel for specifying the parameters for a MorhologicalOperator, for use in a window.  Aside from the visuals, the only method that is interesting is the
 * getfilter() one, which generates a MorphologicalOperator based on the specification.
 * </p>
 */
public class MorphologicalSpecifierPanel extends SpatialFilter.SpecifierPanel
{
	/** Preferences node label for whether we are filtering in 3D or just 2D. */
	private static final String THREE_D_PREFERENCE_NAME = "morphological3D";

	/** Preferences node label for the kernel size to use. */
	private static final String KERNEL_SIZE_PREFERENCE_NAME = "morphologicalKernelSize";

	/** Value to use if there is no value in preferences for 3D filtering. */
	final private static boolean DEFAULT_THREE_D = false;

	/** Indicates that this is a 2-D morphological filter. */
	final private JRadioButton twoDButton;

	/** Indicates that this is a 3-D morphological filter. */
	final private JRadioButton threeDButton;

	/** Panel containing operation choices. */
	final private OperationPanel opPanel;

	/** Selector for the filter kernel size. */
	final private JComboBox<Integer> kernelSizeComboBox;

	/**
	 * Kept so that getFilter saves the choices to the same node the constructor read them from.
	 */
	private final String preferencesNodeName;

	/**
	 * Creates a MorphologicalSpecifierPanel with suitable default values.
	 * @param preferencesNodeName the name of the preferences node.
	 */
	public MorphologicalSpecifierPanel(final String preferencesNodeName)
	{
		this.twoDButton = new JRadioButton("2-D filter");
		this.threeDButton = new JRadioButton("3-D filter");
		// The sizes are all odd, so the kernel is symmetric about a centre pixel. The first entry,
		// 3, starts selected and is used as the default when no size is saved.
		this.kernelSizeComboBox = new JComboBox<>(new Integer[]{Integer.valueOf(3),
		                                                        Integer.valueOf(5),
		                                                        Integer.valueOf(7),
		                                                        Integer.valueOf(9),
		                                                        Integer.valueOf(11),
		                                                        Integer.valueOf(13),
		                                                        Integer.valueOf(15)});
		this.kernelSizeComboBox.setToolTipText("Select the filter kernel size");
		this.setLayout(new java.awt.GridBagLayout());
		this.preferencesNodeName = preferencesNodeName;

		final Preferences prefs = Preferences.userRoot().node(preferencesNodeName);

		ButtonGroup threeD2DGroup = new ButtonGroup();
		threeD2DGroup.add(this.twoDButton);
		threeD2DGroup.add(this.threeDButton);
		this.twoDButton.setToolTipText("Select a 2-D operation");
		this.threeDButton.setToolTipText("Select a 3-D operation");

		// doClick selects one button and the group deselects the other, so exactly one of 2-D and
		// 3-D is selected from here on.
		if (prefs.getBoolean(MorphologicalSpecifierPanel.THREE_D_PREFERENCE_NAME,
		                     MorphologicalSpecifierPanel.DEFAULT_THREE_D))
			this.threeDButton.doClick();
		else
			this.twoDButton.doClick();

		// restore the saved kernel size; sizes not in the list are ignored by the combo box
		this.kernelSizeComboBox.setSelectedItem(
			Integer.valueOf(prefs.getInt(MorphologicalSpecifierPanel.KERNEL_SIZE_PREFERENCE_NAME,
			                             (Integer) this.kernelSizeComboBox.getSelectedItem())));

		// Built from the same preferences so that the last saved operation is preselected.
		this.opPanel = new OperationPanel(javax.swing.SwingConstants.VERTICAL, // layout
		                                  prefs);

		// laying out the two 3 and 2D operation radio buttons
		GridBagConstrainer.constrain(this,
		                             this.twoDButton,
		                             0, 0,
		                             1, 1,
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0,
		                             5,
		                             0,
		                             2);
		GridBagConstrainer.constrain(this,
		                             this.threeDButton,
		                             0, 1,
		                             1, 1,
		                             GridBagConstraints.HORIZONTAL,
		                             GridBagConstraints.WEST,
		                             1.0, 0.0,
		                             0,
		                             5,
		                             0,
		                             2);
		// This filler takes all spare height, which keeps the two dimension buttons at the top of
		// column 0.
		GridBagConstrainer.constrain(this,
		                             new JPanel(), // empty space filler
		                             0, 2,
		                             1, 1,
		                             GridBagConstraints.VERTICAL,
		                             GridBagConstraints.WEST,
		                             0.0, 1.0,
		                             0,
		                             5,
		                             0,
		                             2);
		// The operation panel fills column 1 from row 0 down to the last row.
		GridBagConstrainer.constrain(this,
		                             this.opPanel,
		                             1, 0,
		                             1, GridBagConstraints.REMAINDER,
		                             GridBagConstraints.VERTICAL,
		                             GridBagConstraints.WEST,
		                             0.0, 1.0,
		                             0,
		                             5,
		                             0,
		                             5);

		// laying out the kernel size label and field
		GridBagConstrainer.constrain(this,
		                             new JLabel("Kernel size: "),
		                             2, 0,
		                             1, 1,
		                             GridBagConstraints.NONE,
		                             GridBagConstraints.WEST,
		                             0.0, 0.0,
		                             0,
		                             0,
		                             0,
		                             0);

		GridBagConstrainer.constrain(this,
		                             this.kernelSizeComboBox,
		                             3, 0,
		                             1, 1,
		                             GridBagConstraints.NONE,
		                             GridBagConstraints.WEST,
		                             0.0, 0.0,
		                             0,
		                             0,
		                             0,
		                             0);

		// The fillers below and to the right of the kernel size controls take the spare width and
		// height, which keeps the controls at the top left.
		GridBagConstrainer.constrain(this,
		                             new JPanel(), // just a filler
		                             2, 1,
		                             2, 3,
		                             GridBagConstraints.BOTH,
		                             GridBagConstraints.WEST,
		                             1.0, 1.0,
		                             0,
		                             0,
		                             0,
		                             0);

		GridBagConstrainer.constrain(this,
		                             new JPanel(), // just a filler
		                             4, 0,
		                             1, 3,
		                             GridBagConstraints.BOTH,
		                             GridBagConstraints.WEST,
		                             1.0, 1.0,
		                             0,
		                             0,
		                             0,
		                             0);

	}

	/**
	 * Gets a MorphologicalOperator of the specified parameters.
	 *
	 * @param im the input image.
	 * @return a MorphologicalOperator of the specified parameters.
	 */
	public SpatialFilter getFilter(ReadableImage im)
	{
		SpatialFilter filter;

		final int kSize = ((Integer) this.kernelSizeComboBox.getSelectedItem());

		// 2-D gives a circular element and 3-D a spherical one. The boundary condition is FIXED in
		// both cases and cannot be chosen here.
		if (this.twoDButton.isSelected())
			filter = MorphologicalOperator.newCircular2DInstance(kSize,
			                                                     MorphologicalOperator.Op.valueOf(this.opPanel.getSelectedOp().name()),
			                                                     BoundaryCondition.FIXED);
		else
			filter =
				MorphologicalOperator.newSpherical3DInstance(kSize,
				                                             MorphologicalOperator.Op.valueOf(this.opPanel.getSelectedOp().name()),
				                                             BoundaryCondition.FIXED);

		// Choices are saved each time a filter is built, so the next panel on the same node starts
		// from them. Settings that were shown but never used to build a filter are not saved.
		final Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
		prefs.putBoolean(MorphologicalSpecifierPanel.THREE_D_PREFERENCE_NAME, this.threeDButton.isSelected());
		prefs.putInt(MorphologicalSpecifierPanel.KERNEL_SIZE_PREFERENCE_NAME, kSize);
		// The operation is saved in the same node that OperationPanel reads when it is
		// constructed.
		Op.savePreferredOp(this.opPanel.getSelectedOp(), prefs);

		return filter;
	}

}
