package com.velsavia.apps.diffusion;

import com.velsavia.apps.organise.ReorientationPanel;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MultiContrastSelectionPanel;
import com.velsavia.util.PreferencesPanel;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * GUI panel for DTI processing.
 */
class DtiProcessingPanel
extends JPanel
implements PreferencesSettable
{
	/**
	 * Preference keys inside the node passed to the constructor. savePreferences writes each key
	 * and the constructor reads it back, so renaming a key makes existing users fall back to the
	 * default.
	 */
	private static final String WARP_CORRECT_KEY = "warpCorrect";
	private static final String WARP_THRESHOLD_KEY = "warpCorrectionThreshold";
	private static final String MAX_ITER_KEY = "maxIter";
	private static final String SUB_SAMPLING_KEY = "subSamplingFactor";
	private static final String DIFFUSION_THRESHOLD_KEY = "diffusionThreshold";

    /**
     * The dialogue frame on which the panel lies.
     */
	final DiffusionAnalysisFrame frame;

    /**
     * The panel in which the user selects the names of the input files.
     */
    final MultiContrastSelectionPanel selectionPanel;

    /**
     * The panel in which the user specifies raw images, or b-matrix-reconstructed images, plus
     * gradient specification.
     */
    GradientSpecPanel inputPanel;
    
    /**
     * Select to perform warp correction.
     */
    final JCheckBox warpCorrectBox = new JCheckBox("Perform warp correction");
    
    /**
     * Panel to hold warp correction options.
     */
    final JPanel warpOptionsPanel = new JPanel();
    
    /**
     * Panel to select the phase-encoding direction of the images.
     */
    final PhaseDirectionPanel phaseDirectionPanel;
    
    /**
     * Panel to select the order of the warp correction between slices.
     */
    final SliceCorrectionOrderPanel sliceCorrectionOrderPanel;

    /**
     * Select if you also need to correct for subject motion.
     */
    final JCheckBox motionCheckBox = new JCheckBox("Correct subject motion");
    
    /**
     * Enter the intensity threshold below which image intensities are not used for warp correction.
     */
    final JTextField warpThresholdField = new JTextField(6);
    
    /**
     * Enter the maximum number of iterations in the warp correction.
     */
    final JSpinner maxIterSpinner = new JSpinner(new SpinnerNumberModel(100, 1, 1000, 1));
    
    /**
     * Select the sub-sampling factor to use in the warp correction.
     */
    final JSpinner subSamplingSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
    
    /**
     * The panel containing the options for the fit.
     */
    final FitOptionsPanel fitOptionsPanel;

    /**
     * The panel to use to select a mask.
     */
    final DynamicMaskSelectorWorker.Panel maskSelector;
    
    /**
     * Enter the intensity threshold below which image intensities are not used to calculate the diffusion image parameters.
     */
    final JTextField diffusionThresholdField = new JTextField(4);
    
    /**
     * Enter the base name for the output image files here.
     */
    final JTextField outputNameField = new JTextField(10);
    
    /**
     * Panel for selecting the gradient convention to write in the output files.
     */
    final GradientConventionPanel outputOptionsPanel;

    /**
     * Panel for selecting the image and gradient reorientation to apply to the images.
     */
    final ReorientationPanel organiseOptionsPanel;
    
    /**
     * Punch it to calculate the diffusion parameters.
     */
    final JButton calculateButton = new JButton("Calculate DT");
    
	/**
	 * Create the panel for DTI processing.
	 *
	 * @param frame the frame on which the panel lies.
	 * @param prefsNode the preferences node to read/write user settings.
	 */
	DtiProcessingPanel(final DiffusionAnalysisFrame frame, final String prefsNode)
	{
		this.frame = frame;
		
	    this.setLayout(new GridBagLayout());

        this.selectionPanel = new MultiContrastSelectionPanel(frame, "diffusion-weighting", 10, prefsNode);
	                
        // The sub-panels built below get this same node, so their keys share one namespace with
        // the keys above.
        final Preferences prefs = Preferences.userRoot().node(prefsNode);

        final boolean warpCorrect = prefs.getBoolean(WARP_CORRECT_KEY, true);
        final float warpCorrectionThreshold = prefs.getFloat(WARP_THRESHOLD_KEY, 0.0F);
        final int maxIter = prefs.getInt(MAX_ITER_KEY, 100);
        final int subSamplingFactor = prefs.getInt(SUB_SAMPLING_KEY, 1);
        // Start from the fitter's default, so a stored value that cannot be parsed leaves that
        // default in place.
        Double nullThreshold = DiffusionFitterWorker.NULL_THRESHOLD;
        try
        {
            // Stored as a string because "no threshold" (null) has to be kept. The text "null", in
            // any case, means no threshold, and the fallback string is "null" whenever the
            // fitter's default is null. Any other text that is not a number is ignored by the
            // empty catch.
            final String nullThresholdStr = prefs.get(DIFFUSION_THRESHOLD_KEY, DiffusionFitterWorker.NULL_THRESHOLD == null ? "null" : DiffusionFitterWorker.NULL_THRESHOLD.toString());
            if (nullThresholdStr.equalsIgnoreCase("null"))
                nullThreshold = null;
            else
                nullThreshold = Double.valueOf(nullThresholdStr);
        }
        catch (NumberFormatException e)
        {}
        // Show the loaded values. The reverse mapping is in getWarpThreshold and
        // getDiffusionThreshold.
        this.warpThresholdField.setText(Float.toString(warpCorrectionThreshold));
        this.maxIterSpinner.setValue(Integer.valueOf(maxIter));
        this.subSamplingSpinner.setValue(Integer.valueOf(subSamplingFactor));
        // An empty field stands for "no threshold" because getDiffusionThreshold turns empty text
        // back into null.
        if (nullThreshold == null)
            this.diffusionThresholdField.setText("");
        else
            this.diffusionThresholdField.setText(Double.toString(nullThreshold));
        
        this.inputPanel = new GradientSpecPanel(frame);
        
        // set up tensor processing options
        final JPanel tensorPanel = new JPanel();
        tensorPanel.setBorder(new TitledBorder("Diffusion tensor processing"));
        tensorPanel.setLayout(new GridBagLayout());
        this.warpCorrectBox.setSelected(warpCorrect);
        // Show the warp options only while warp correction is ticked. The motion check box sits
        // inside these options, so it is hidden with them.
        this.warpCorrectBox.addActionListener(
        		new ActionListener()
        		{
        			public void actionPerformed(final ActionEvent e)
        			{
        				
        				DtiProcessingPanel.this.warpOptionsPanel.setVisible(DtiProcessingPanel.this.warpCorrectBox.isSelected());
        			}
        		}
        		);
        // setSelected above fires no ActionEvent, so the listener has not run yet. Visibility for
        // the loaded preference has to be set here directly.
        this.warpOptionsPanel.setVisible(this.warpCorrectBox.isSelected());
        this.warpOptionsPanel.setBorder(new TitledBorder("Warp correction options"));
        this.warpOptionsPanel.setLayout(new GridBagLayout());
                
    	this.warpCorrectBox.setToolTipText("<html>Select of you want to correct the distortions<br>caused by the diffusion-weighting gradients");
    	this.warpThresholdField.setToolTipText("<html>Set the intensity threshold below which pixels<br>are not used in the warp correction");
    	this.maxIterSpinner.setToolTipText("<html>Set the maximum number of iterations of the<br>warp-correction algorithm");
    	this.subSamplingSpinner.setToolTipText("<html>Set a sub-sampling factor to speed up the<br>warp correction. Setting a large factor may<br>compromise accuracy");
    	this.motionCheckBox.setToolTipText("<html>Select if you want to correct subject motion,<br>was well as gradient-induced warping.");
    	this.diffusionThresholdField.setToolTipText("<html>Set the intensity threshold below which pixels<br>are not processed (diffusion parameters are not calculated)");
    	this.outputNameField.setToolTipText("<html>Enter the base name for the output images here<br>");
    	        

    	// put options in a panel
    	JPanel optionsPanel = new JPanel();
    	optionsPanel.setLayout(new GridBagLayout());
    	JPanel warpCorrectionPanel = new JPanel();

    	warpCorrectionPanel.setLayout(new GridBagLayout());
    	GridBagConstrainer.constrain(warpCorrectionPanel, new JLabel("Warp correction threshold:"),
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 0, 0, 4);
        GridBagConstrainer.constrain(warpCorrectionPanel, this.warpThresholdField,
            1, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 0, 0, 0);
    	// Filler with weight 2.0 against the motion box's 1.0. Spare width splits 2:1, so two
    	// thirds goes to the gap and the motion box stays to the right.
    	GridBagConstrainer.constrain(warpCorrectionPanel, new JPanel(),
    			2, 0,
    			1, 1,
    			GridBagConstraints.HORIZONTAL,
    			GridBagConstraints.WEST,
    			2.0, 0.0,
    			0, 0, 0, 0);
    	GridBagConstrainer.constrain(warpCorrectionPanel, this.motionCheckBox,
    	        3, 0,
    	        1, 1,
    	        GridBagConstraints.HORIZONTAL,
    	        GridBagConstraints.WEST,
	            1.0, 0.0,
    			0, 0, 0, 0);
    	JPanel maxPanel = new JPanel();
    	maxPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(maxPanel, new JLabel("Max. iter:"),
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.NORTHWEST,
            0.0, 0.0,
            0, 0, 0, 4);
        GridBagConstrainer.constrain(maxPanel, this.maxIterSpinner,
            1, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);

        GridBagConstrainer.constrain(maxPanel, new JLabel("Sub-sampling factor:"),
            2, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.NORTHWEST,
            0.0, 0.0,
            0, 4, 0, 4);
        GridBagConstrainer.constrain(maxPanel, this.subSamplingSpinner,
            3, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(optionsPanel, warpCorrectionPanel,
    			0, 0,
    			1, 1,
    			GridBagConstraints.HORIZONTAL,
    			GridBagConstraints.WEST,
    			1.0, 0.0,
    			0, 0, 0, 0);
        GridBagConstrainer.constrain(optionsPanel, maxPanel,
    			0, 1,
    			1, 1,
    			GridBagConstraints.HORIZONTAL,
    			GridBagConstraints.WEST,
    			1.0, 0.0,
    			0, 0, 0, 0);

        // These read their own settings from prefs when constructed, and must exist before they
        // are placed in warpOptionsPanel below.
        this.phaseDirectionPanel = new PhaseDirectionPanel(prefs);
        this.sliceCorrectionOrderPanel = new SliceCorrectionOrderPanel(prefs);
        // The phase direction and slice correction order panels sit side by side in row 0.
        // optionsPanel spans both columns (gridwidth 2) in row 1 beneath them.
        GridBagConstrainer.constrain(warpOptionsPanel, this.phaseDirectionPanel,
            0, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(warpOptionsPanel, this.sliceCorrectionOrderPanel,
            1, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTHWEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(warpOptionsPanel, optionsPanel,
    			0, 1,
    			2, 1,
    			GridBagConstraints.HORIZONTAL,
    			GridBagConstraints.NORTHWEST,
    			1.0, 0.0,
    			0, 0, 0, 0);
        
		// dynamic mask panel
        this.maskSelector = new DynamicMaskSelectorWorker.Panel(this.frame, prefs);
        JPanel maskPanel = new JPanel();
        maskPanel.setLayout(new GridBagLayout());
        // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the mask selector takes the whole
        // of row 0 above the threshold and output-name fields.
        GridBagConstrainer.constrain(maskPanel, this.maskSelector,
            0, 0,
            0, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);

        GridBagConstrainer.constrain(maskPanel, new JLabel("Threshold:"),
            0, 1,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 4, 0, 4);
        GridBagConstrainer.constrain(maskPanel, diffusionThresholdField,
            1, 1,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(maskPanel, new JLabel("Output base name:") ,
        		2, 1,
        		1, 1,
        		GridBagConstraints.NONE,
                GridBagConstraints.WEST,
                0.0, 0.0,
                0, 4, 0, 4);
        GridBagConstrainer.constrain(maskPanel, outputNameField,
        		3, 1,
        		1, 1,
        		GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);

        // runAnalysis disables this button while a fit is being started, so repeated clicks do not
        // queue extra fits.
        this.calculateButton.setMargin(ComponentUtils.NULL_INSETS);
        this.calculateButton.setToolTipText("Perform diffusion analysis");
        this.calculateButton.addActionListener(
        		new ActionListener()
        		{
        			public void actionPerformed(ActionEvent e)
        			{
        				DtiProcessingPanel.this.frame.runAnalysis();
        			}
        		}
        		);
        fitOptionsPanel = new FitOptionsPanel(prefs);
        GridBagConstrainer.constrain(tensorPanel, this.warpCorrectBox,
            0, 0,
            1, 1,
            GridBagConstraints.NONE,
            GridBagConstraints.WEST,
            0.0, 0.0,
            0, 0, 0, 0);
        // Filler with weight 1.0 in both directions takes the spare space, keeping the check box
        // at the top left.
        GridBagConstrainer.constrain(tensorPanel, new JPanel(),
            1, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0, 1.0,
            0, 0, 0, 0);
        // With gridy RELATIVE, each panel goes below the previously added one, so the order of
        // these calls sets the vertical order.
        GridBagConstrainer.constrain(tensorPanel, warpOptionsPanel,
            0, GridBagConstraints.RELATIVE,
            2, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(tensorPanel, fitOptionsPanel,
            0, GridBagConstraints.RELATIVE,
            2, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(tensorPanel, maskPanel,
            0, GridBagConstraints.RELATIVE,
            2, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
                            
	    this.outputOptionsPanel = new GradientConventionPanel(prefs);
	    
	    this.organiseOptionsPanel = new ReorientationPanel(frame, prefsNode);
	        
	    // now put it all together
		PreferencesPanel preferencesPanel = new PreferencesPanel(this, prefsNode);
        final JPanel eastPanel = new JPanel();
        eastPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(eastPanel, this.inputPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(eastPanel, tensorPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(eastPanel, this.outputOptionsPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(eastPanel, this.organiseOptionsPanel,
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.WEST,
                1.0, 0.0,
                0, 0, 0, 0);
        // Filler with vertical weight 1.0 takes any extra height, so the real panels stay packed
        // at the top of the scroll pane.
        GridBagConstrainer.constrain(eastPanel, new JPanel(),
                0, GridBagConstraints.RELATIVE,
                1, 1,
                GridBagConstraints.BOTH,
                GridBagConstraints.CENTER,
                1.0, 1.0,
                0, 0, 0, 0);
	    // Scrolling keeps every option reachable when the frame is shorter than the stacked
	    // panels.
	    JScrollPane eastScrollPane = new JScrollPane(eastPanel);

        GridBagConstrainer.constrain(this, this.selectionPanel,
            0, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.WEST,
            1.0, 0.0,
            0, 0, 0, 0);
        // Only the scroll pane has vertical weight. Extra height goes to it, while the selection
        // panel, preferences panel and button keep their natural height.
        GridBagConstrainer.constrain(this, eastScrollPane,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.BOTH,
            GridBagConstraints.CENTER,
            1.0, 1.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(this, preferencesPanel,
            0, GridBagConstraints.RELATIVE,
            1, 1,
            GridBagConstraints.HORIZONTAL,
            GridBagConstraints.CENTER,
            1.0, 0.0,
            0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.calculateButton,
	        0, GridBagConstraints.RELATIVE,
	        1, 1,
	        GridBagConstraints.NONE,
	        GridBagConstraints.CENTER,
	        0.0, 0.0,
	        0, 0, 0, 0);
	}
	
	
	/**
	 * Get the threshold for use in warp correction.
	 *
	 * @return the warp correction threshold, or 0 if none is entered.
     * @throws InvalidArgumentException if a valid threshold cannot be extracted from the text box.
	 */
	float getWarpThreshold()
    throws InvalidArgumentException
	{
		// An empty or blank field gives 0 rather than an error. For example, " 12.5 " trims to
		// "12.5" and returns 12.5F.
		float warpThreshold = 0.0F; // default
		String warpThreshStr = warpThresholdField.getText().trim();
		
		if (warpThreshStr != null && warpThreshStr.length() != 0)
		{
			try
			{
				warpThreshold = Float.parseFloat(warpThreshStr);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("bad warp correction threshold: " + e.getMessage(), e);
			}
		}
		
		return warpThreshold;
	} // getWarpThreshold()
	
    /**
     * Get the intensity threshold below which pixels are not processed.
     *
     * @return the threshold, or null if no threshold should be applied.
     * @throws InvalidArgumentException if a valid threshold cannot be extracted from the text box.
     */
	Double getDiffusionThreshold()
		throws InvalidArgumentException
	{
	    // Blank text means no threshold and returns null. Double.valueOf also accepts forms such
	    // as "1e3" and "NaN", and these are returned unchanged.
	    String diffusionThreshStr = this.diffusionThresholdField.getText().trim();
	    Double diffusionThreshold = null; // default
	    if (diffusionThreshStr != null && diffusionThreshStr.length() != 0)
	    {
	        try
	        {
	            diffusionThreshold = Double.valueOf(diffusionThreshStr);
	        }
	        catch (NumberFormatException e)
	        {
	            throw new InvalidArgumentException("bad diffusion fitting threshold: " + e.getMessage(), e);
	        }
	    }
	    
        return diffusionThreshold;
	} // getDiffusionThreshold() method
	
    /**
     * Get the maximum number of iterations for use in warp correction.
     *
     * @return the maximum number of iterations.
     */
	int getMaxIter()
	{
		// The spinner models are built with Integer values and are only set with Integer values
		// here, so the cast holds.
		return ((Integer)this.maxIterSpinner.getValue()).intValue();
	} // getMaxIter()

    /**
     * Get the sub-sampling factor for use in warp correction.
     *
     * @return the sub-sampling factor to use.
     */
	int getSubSamplingFactor()
	{
		return ((Integer)this.subSamplingSpinner.getValue()).intValue();
	} // getSubSamplingFactor()

	/**
	 * Is subject motion correction selected?
     *
     * @return true if subject motion correction is selected.
	 */
	boolean isMotionCorrectionSelected()
	{
		return this.motionCheckBox.isSelected();
	} // isMotionCorrectionSelected() method

    /**
     * Get the input file name.
     *
     * @return the file name.
     * @throws IOException if the input file name cannot be obtained.
     */
    String getInputName()
            throws IOException

    {
        return inputPanel.getFileName();
    } // getInputName()

    /**
     * Are the gradients specified in the patient coordinate system?
     *
     * @return true if the gradients are to be rotated from the patient to the image coordinates.
     */
    boolean isPatCoords()
    {
        return inputPanel.isPatCoords();
    } // isPatCoords() method

	/**
	 * Get the user-specified input and options for performing the fit.
	 * 
	 * @return a GradientSpec object reflecting the user-specified input and options.
	 * @throws InvalidArgumentException if the input specification is invalid.
	 */
	GradientSpec getFitInputs()
	throws InvalidArgumentException
	{
	    return this.inputPanel.getGradients();
	} // getFitInputs()
	
	/**
	 * Clear the input files.
	 */
	void clearInputFiles()
	{
		this.selectionPanel.clearFiles();
	} // clearInputFiles()

	/**
	 * Get the user-specified output base name.
	 * 
	 * @return a string containing the requested base name.
	 * @throws InvalidArgumentException if the base name of the output images has not been specified.
	 */
	String getOutputBaseName()
	throws InvalidArgumentException
	{
		// Trimming first means a name made only of spaces counts as unset.
		String ob = this.outputNameField.getText().trim();
		if (ob.length() == 0)
			throw new InvalidArgumentException("the output image base name is not set");
		return ob;
	} // getOutputBaseName()


    /**
     * These values must match the fallbacks read in the constructor: warp on, threshold 0.0, 100
     * iterations, sub-sampling 1, and the fitter's default diffusion threshold.
     */
    @Override
	public void setDefaults()
	{
		this.selectionPanel.setDefaults();
		this.warpCorrectBox.setSelected(true);
		this.phaseDirectionPanel.setDefaults();
		this.sliceCorrectionOrderPanel.setDefaults();
		this.warpThresholdField.setText(Float.toString(0.0F));
		this.maxIterSpinner.setValue(Integer.valueOf(100));
		this.subSamplingSpinner.setValue(Integer.valueOf(1));
		this.fitOptionsPanel.setDefaults();
		if (DiffusionFitterWorker.NULL_THRESHOLD == null)
			this.diffusionThresholdField.setText("");
		else
			this.diffusionThresholdField.setText(Double.toString(DiffusionFitterWorker.NULL_THRESHOLD));
		this.maskSelector.setDefaults();
		this.outputOptionsPanel.setDefaults();
		
		this.frame.showStatus("defaults set");
	} // setDefaults()
	
    /**
     * Writing stops at the first InvalidArgumentException. A bad warp threshold leaves the keys
     * before it written and the rest untouched, and "settings saved" is not shown.
     */
    @Override
	public void savePreferences(final Preferences prefs)
	throws InvalidArgumentException
	{
		this.selectionPanel.savePreferences(prefs);
		prefs.putBoolean(WARP_CORRECT_KEY, this.warpCorrectBox.isSelected());
		this.phaseDirectionPanel.savePreferences(prefs);
		this.sliceCorrectionOrderPanel.savePreferences(prefs);
		prefs.putFloat(WARP_THRESHOLD_KEY, this.getWarpThreshold());
		prefs.putInt(MAX_ITER_KEY, this.getMaxIter());
		prefs.putInt(SUB_SAMPLING_KEY, this.getSubSamplingFactor());
		this.fitOptionsPanel.savePreferences(prefs);
		Double nullThreshold = this.getDiffusionThreshold();
		// Null is written as the literal "null", which is the text the constructor treats as "no
		// threshold".
		if (nullThreshold == null)
			prefs.put(DIFFUSION_THRESHOLD_KEY, "null");
		else
			prefs.put(DIFFUSION_THRESHOLD_KEY, nullThreshold.toString());
		this.maskSelector.savePreferences(prefs);
		this.outputOptionsPanel.savePreferences(prefs);
		this.frame.showStatus("settings saved");
	} // savePreferences()

    /**
     * Display an error message by passing it to the frame on which this panel lies.
     *
     * @param message the error message.
     */
    @Override
    public void showError(String message)
    {
        this.frame.showError(message);
    } // showError() method

} // class DtiProcessingPanel
