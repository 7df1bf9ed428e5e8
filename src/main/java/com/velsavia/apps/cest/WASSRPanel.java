package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.qfat.Smoothness;
import com.velsavia.apps.qfat.SmoothnessComboBox;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PreferencesSettable;
import com.velsavia.util.UIScaling;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A JPanel to collect parameters for a WASSR B0 inhomogeneity
 * estimation.
 */
class WASSRPanel extends AnalysisPanel implements PreferencesSettable
{
	/**
	 * Spinner for collecting Delta B search range.
	 */
	private final JSpinner searchRangeSpinner;


	/**
	 * Check box that selects B0 smoothing.
	 */
	final JCheckBox smoothCheckBox = new JCheckBox( "<html>Apply B<sub><smaller>0</smaller></sub> smoothing" );

	/**
	 * Label for B0 smoothness combo box.
	 */
	final JLabel smoothLabel = new JLabel( "<html>B<sub><smaller>0</smaller></sub> field smoothness:" );

	/**
	 * Combo box for choosing B0 field smoothness.
	 */
	final SmoothnessComboBox smoothnessChooser;

	/**
	 * Check box that selects slice-by-slice analysis.
	 */
	private final JCheckBox sliceBySliceCheckBox = new JCheckBox( "Process slice-by-slice, rather than in 3-D" );

	/**
	 * Constructs the panel to collect parameters for WASSR B0 estimation.
	 */
	WASSRPanel( final CestAnalysisFrame owner,
	            final String programName )
	{
		super( owner, programName );
		this.setBorder( new TitledBorder( "WASSR estimation of B0 inhomogeneity" ) );

		// The range runs from 0.1 to 3.0 ppm in steps of 0.1, starting from the stored preference.
		// SpinnerNumberModel throws IllegalArgumentException if that stored value lies outside the
		// range.
		this.searchRangeSpinner = new JSpinner( new SpinnerNumberModel( this.readSearchRange(),
		                                                                0.1f,
		                                                                3.0,
		                                                                0.1 ) );
		this.searchRangeSpinner.setToolTipText( "<html>Set the search range for B<sub>0</sub>" +
			                                        "inhomogeneity,<br>in parts per million" );

		JPanel searchPanel = new JPanel();
		{
			searchPanel.setLayout( new GridBagLayout() );

			// This row holds the label, the spinner, the PPM unit and a filler panel. The filler
			// takes all spare width (weightx 1.0) so that the other three stay packed to the left.
			GridBagConstrainer.constrain( searchPanel,
			                              new JLabel( "<html>&Delta;B search range: &plusmn;" ),
			                              0,
			                              0,
			                              1,
			                              1,
			                              GridBagConstraints.NONE,
			                              GridBagConstraints.WEST,
			                              0.0,
			                              0.0,
			                              0,
			                              5,
			                              0,
			                              0 );

			GridBagConstrainer.constrain( searchPanel,
			                              this.searchRangeSpinner,
			                              GridBagConstraints.RELATIVE,
			                              0,
			                              1,
			                              1,
			                              GridBagConstraints.NONE,
			                              GridBagConstraints.WEST,
			                              0.0,
			                              0.0,
			                              0,
			                              5,
			                              0,
			                              0 );

			GridBagConstrainer.constrain( searchPanel,
			                              new JLabel( "PPM" ),
			                              GridBagConstraints.RELATIVE,
			                              0,
			                              1,
			                              1,
			                              GridBagConstraints.NONE,
			                              GridBagConstraints.WEST,
			                              0.0,
			                              0.0,
			                              0,
			                              5,
			                              0,
			                              0 );

			GridBagConstrainer.constrain( searchPanel,
			                              new JPanel(),
			                              GridBagConstraints.RELATIVE,
			                              0,
			                              1,
			                              1,
			                              GridBagConstraints.HORIZONTAL,
			                              GridBagConstraints.WEST,
			                              1.0,
			                              0.0,
			                              0,
			                              5,
			                              0,
			                              0 );
		}

		// When no preference is stored, slice-by-slice processing is on by default.
		this.sliceBySliceCheckBox.setSelected( this.readTwoD() );
		this.sliceBySliceCheckBox.setToolTipText( "<html>Select to process the image slice-by-slice, rather than" +
			                                          "<br>taking advantage of 3-D continuity of the B<sub>0</sub>" +
			                                          " inhomogeneity" );

		this.smoothCheckBox.setSelected( this.readSmoothB0() );
		this.smoothCheckBox.setToolTipText( "<html>Select to apply smoothing to the estimated B<sub><smaller>0</smaller></sub> field" );
		// The chooser must be built before the listener is added and before its enabled state is
		// set below.
		this.smoothnessChooser = new SmoothnessComboBox( super.preferences );
		// The listener fires only on later clicks. The two lines below therefore set the initial
		// enabled state of the label and chooser to match the stored check box setting.
		this.smoothCheckBox.addActionListener( new WASSRPanelActionListener( this ) );
		this.smoothLabel.setEnabled( this.smoothCheckBox.isSelected() );
		this.smoothnessChooser.setEnabled( this.smoothCheckBox.isSelected() );

		JPanel smoothPanel = new JPanel();
		{
			smoothPanel.setLayout( new GridBagLayout() );

			// The check box, label and chooser sit in one row, with a trailing filler that keeps
			// them left-aligned.
			GridBagConstrainer.constrain( smoothPanel,
			                              this.smoothCheckBox,
			                              GridBagConstraints.RELATIVE,
			                              0,
			                              1,
			                              1,
			                              GridBagConstraints.NONE,
			                              GridBagConstraints.WEST,
			                              0.0,
			                              0.0,
			                              0,
			                              0,
			                              0,
			                              UIScaling.scaleInt( 5 ) );

			GridBagConstrainer.constrain( smoothPanel,
			                              this.smoothLabel,
			                              GridBagConstraints.RELATIVE,
			                              0,
			                              1,
			                              1,
			                              GridBagConstraints.NONE,
			                              GridBagConstraints.WEST,
			                              0.0,
			                              0.0,
			                              0,
			                              0,
			                              0,
			                              0 );

			GridBagConstrainer.constrain( smoothPanel,
			                              this.smoothnessChooser,
			                              GridBagConstraints.RELATIVE,
			                              0,
			                              1,
			                              1,
			                              GridBagConstraints.NONE,
			                              GridBagConstraints.WEST,
			                              0.0,
			                              0.0,
			                              0,
			                              UIScaling.scaleInt( 5 ),
			                              0,
			                              0 );

			GridBagConstrainer.constrain( smoothPanel,
			                              new JPanel(),
			                              GridBagConstraints.RELATIVE,
			                              0,
			                              1,
			                              1,
			                              GridBagConstraints.HORIZONTAL,
			                              GridBagConstraints.WEST,
			                              1.0,
			                              0.0,
			                              0,
			                              UIScaling.scaleInt( 5 ),
			                              0,
			                              0 );
		}

		// Rows stack vertically: search range, smoothing, slice-by-slice, then a filler. The
		// filler takes all spare space in both directions so the rows stay at the top left.
		this.setLayout( new GridBagLayout() );

		GridBagConstrainer.constrain( this,
		                              searchPanel,
		                              0,
		                              GridBagConstraints.RELATIVE,
		                              1,
		                              1,
		                              GridBagConstraints.HORIZONTAL,
		                              GridBagConstraints.WEST,
		                              1.0,
		                              0.0,
		                              UIScaling.scaleInt( 2 ),
		                              0,
		                              UIScaling.scaleInt( 2 ),
		                              0 );

		GridBagConstrainer.constrain( this,
		                              smoothPanel,
		                              0,
		                              GridBagConstraints.RELATIVE,
		                              1,
		                              1,
		                              GridBagConstraints.HORIZONTAL,
		                              GridBagConstraints.WEST,
		                              1.0,
		                              0.0,
		                              UIScaling.scaleInt( 2 ),
		                              0,
		                              UIScaling.scaleInt( 2 ),
		                              0 );

		GridBagConstrainer.constrain( this,
		                              this.sliceBySliceCheckBox,
		                              0,
		                              GridBagConstraints.RELATIVE,
		                              1,
		                              1,
		                              GridBagConstraints.NONE,
		                              GridBagConstraints.WEST,
		                              0.0,
		                              0.0,
		                              UIScaling.scaleInt( 2 ),
		                              0,
		                              UIScaling.scaleInt( 2 ),
		                              0 );

		GridBagConstrainer.constrain( this,
		                              new JPanel(),
		                              0,
		                              GridBagConstraints.RELATIVE,
		                              1,
		                              1,
		                              GridBagConstraints.BOTH,
		                              GridBagConstraints.WEST,
		                              1.0,
		                              1.0,
		                              0,
		                              0,
		                              0,
		                              0 );

	} // public constructor

	/**
	 * Creates a WASSR object to analyze images using this panel's settings.
	 * <p>Implementation note: the parameters are checked before this method is called.
	 *
	 * @param images        the input images.
	 * @param slices        the number of slices to process.
	 * @param freqOffsets   the frequency offsets, in PPM.
	 * @param contiguous    true if the slice numbers are contiguous, false if they are odd/even.
	 * @param maskSelection the data mask, or null if no mask is used.
	 * @param maskFile      the mask file, if maskSelection is null and a mask is to be created.
	 * @return the constructed WASSR object.
	 */
	public WASSR createWASSR( final ReadableImage[] images,
	                          final int slices,
	                          final float[] freqOffsets,
	                          final boolean contiguous,
	                          final Double parent,
	                          final MaskBitSet maskSelection,
	                          final File maskFile )

	{
		Float searchRange = this.getSearchRange();
		// The smoothness is null when smoothing is unchecked, and that null is what WASSR
		// receives.
		final Smoothness smoothness = this.getSmoothness();
		final boolean sliceBySlice = this.isSliceBySlice();

		return new WASSR( images,
		                  slices,
		                  freqOffsets,
		                  contiguous,
		                  parent,
		                  maskSelection,
		                  maskFile,
		                  searchRange,
		                  smoothness,
		                  sliceBySlice );
	} // createWASSR()

	/**
	 * Gets the search range to be used to fit, as an offset from zero.
	 *
	 * @return the search range, in parts per million.
	 */
	Float getSearchRange()
	{
		return ( ( Double ) this.searchRangeSpinner.getValue() ).floatValue();
	}

	/**
	 * Gets the smoothness of the B0 map that should be applied.
	 *
	 * @return the smoothness, or null if no smoothness has been selected.
	 */
	Smoothness getSmoothness()
	{
		// While the check box is off, the chooser's value is ignored and null is returned, even
		// though the chooser keeps its setting.
		if ( this.smoothCheckBox.isSelected() )
			return this.smoothnessChooser.getSmoothness();
		return null;
	}

	/**
	 * Determines whether the fit is to be performed slice-by-slice.
	 *
	 * @return true if the fit is to be performed slice-by-slice.
	 */
	boolean isSliceBySlice()
	{
		return this.sliceBySliceCheckBox.isSelected();
	}

	/**
	 * Read search range parameter from preferences.
	 */
	private double readSearchRange()
	{
		// The 1.0 ppm default must stay inside the spinner's 0.1 to 3.0 range, or the constructor
		// throws.
		return this.preferences.getDouble( "b0SearchRange",
		                                   1.0 );
	} // readSearchRange()

	/**
	 * Read slice-by-slice preference.
	 */
	private boolean readTwoD()
	{
		return this.preferences.getBoolean( "twoD",
		                                    true );
	} // readTwoD()

	/**
	 * Reads the "smooth B0" preference.
	 *
	 * @return the smooth B0 preference read from the user's preferences.
	 */
	private boolean readSmoothB0()
	{
		return this.preferences.getBoolean( "smoothB0",
		                                    false );
	} // readSmoothB0()


	/**
	 * Reads the "smoothness" preference.
	 */
	private Smoothness readSmoothness()
	{
		// A missing value falls back to WASSR.defaultQuality. A stored value that cannot be parsed
		// gives null rather than an exception.
		try
		{
			return Smoothness.parse( this.preferences.get( "smoothness",
			                                               WASSR.defaultQuality.toString() ) );
		}
		catch ( InvalidArgumentException ex )
		{
			// do nothing
		}
		return null;
	} // readSmoothness()

	/**
	 * Store the "smoothB0" into the preferences.
	 */
	private void saveSmoothB0()
	{
		this.preferences.putBoolean( "smoothB0",
		                             this.smoothCheckBox.isSelected() );
	} // saveSmoothB0()

	/**
	 * Store the search range into the preferences.
	 */
	private void saveSearchRange()
	{
		this.preferences.putDouble( "b0SearchRange",
		                            this.getSearchRange() );
	} // saveSearchRange()

	/**
	 * Saves the "twoD" preference.
	 */
	private void saveTwoD()
	{
		this.preferences.putBoolean( "twoD",
		                             this.sliceBySliceCheckBox.isSelected() );
	} // saveTwoD()

	/**
	 * Store the "smoothness" into the preferences.
	 */
	private void saveSmoothness()
	{
		Smoothness smoothness = this.getSmoothness();
		if ( smoothness != null )
			this.preferences.put( "smoothness",
			                      smoothness.toString() );
	} // saveSmoothness()

	/**
	 * Set the GUI components back to default values.
	 */
	@Override
	public void setDefaults()
	{
		// These values must match the read defaults: no smoothing, a search range of plus or minus
		// 1.0 ppm, and slice-by-slice processing.
		this.smoothCheckBox.setSelected( false );
		this.smoothLabel.setEnabled( this.smoothCheckBox.isSelected() );
		this.smoothnessChooser.setEnabled( this.smoothCheckBox.isSelected() );
		this.searchRangeSpinner.setValue( 1.0 );
		this.smoothnessChooser.setSmoothness( WASSR.defaultQuality );
		this.sliceBySliceCheckBox.setSelected( true );
	}

	/**
	 * Saves the user interface settings to a preferences object.
	 *
	 * @param preferences the preferences object to which to write the preferences.
	 */
	@Override
	public void savePreferences( Preferences preferences )
	{
		this.saveSearchRange();
		this.saveSmoothB0();
		// Smoothness is stored only while smoothing is on, so turning smoothing off keeps the
		// previously saved choice for next time.
		if ( this.smoothCheckBox.isSelected() )
			this.saveSmoothness();
		this.saveTwoD();
	} // savePreferences()

	/**
	 * Creates an analysis object to analyze images using this panel's settings.
	 * <p>Implementation note: the parameters are checked before this method is called.
	 *
	 * @param images        the input images.
	 * @param slices        the number of slices to process.
	 * @param freqOffsets   the frequency offsets, in PPM.
	 * @param contiguous    true if the slice numbers are contiguous, false if they are odd/even.
	 * @param mask          the data mask, or null if no mask is used.
	 * @param maskFile      the mask file, if mask is null and a mask is to be created.
	 * @return the constructed analysis object to analyze images using this panel's settings
	 */
	@Override
	public AsymmetryAnalysis createAnalysis( final ReadableImage[] images,
	                                         final int slices,
	                                         final float[] freqOffsets,
	                                         final boolean contiguous,
	                                         final Double parent,
	                                         final MaskBitSet mask,
	                                         final File maskFile )
	{
		// WASSR is returned as this panel's AsymmetryAnalysis, built from the same arguments.
		return this.createWASSR( images,
		                         slices,
		                         freqOffsets,
		                         contiguous,
		                         parent,
		                         mask,
		                         maskFile );
	} // createAnalysis()

} // WASSRPanel class
