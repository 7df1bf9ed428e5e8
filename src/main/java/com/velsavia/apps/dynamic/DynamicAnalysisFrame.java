package com.velsavia.apps.dynamic;

import com.velsavia.dynamic.AbstractDynamicFrame;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.dynamic.DynamicModelSelection$Panel;
import com.velsavia.dynamic.SelectableDynamicModel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.plugin.PluginMenu;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.Toolkit;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The Dynamic application GUI.
 */
@SuppressWarnings( {"serial"})
public class DynamicAnalysisFrame extends AbstractDynamicFrame
{
	/**
	 * The frame title.
	 */
	private static final String frameTitle = "Dynamic Analysis";

	/**
	 * The key for putting/getting the "create residuals image" option from the user preferences.
	 */
	static final String createResidualsKey = "createResidualsImage";

	/**
	 * The default for the "create residuals image" option.
	 */
	private static final boolean createResidualsDefault = false;

	/**
	 * The dynamic model selection panel.
	 */
	private final DynamicModelSelection$Panel modelPanel;

	/**
	 * The create residuals check box.
	 *
	 * @see #doIt
	 */
	final JCheckBox createResidualsCheckBox = new JCheckBox("Create an image of the residuals");

	/**
	 * Constructor with no image viewer.
	 */
	public DynamicAnalysisFrame()
	{
		this((ImageViewer) null);
	}

	/**
	 * Constructor with an image viewer.
	 *
	 * @param imageViewer the ImageViewer, or null.
	 */
	public DynamicAnalysisFrame(ImageViewer imageViewer)
	{
		super(imageViewer, DynamicAnalysisFrame.frameTitle, DynamicFrameResources.get(), "/com/velsavia/apps/dynamic");

		// add the menu for the models
		PluginMenu modelMenu = new PluginMenu<>(SelectableDynamicModel.class, this, "/com/velsavia/apps/dynamic");
		// The model plug-in menu is added to the menu bar built by the superclass.
		this.getJMenuBar().add(modelMenu);

		// create the model selection panel
		this.modelPanel = new DynamicModelSelection$Panel(this, "/com/velsavia/apps/dynamic");

		// set button labels and callbacks
		this.doItButton.setText("Apply");
		this.doItButton.setToolTipText("Perform dynamic analysis");
		this.doneButton.setToolTipText("Finish with dynamic analysis");

		// listen for actions on the model selection panel
		this.modelPanel.addActionListener(new ModelPanelActionListener(this));

		// set the create residuals option from preferences
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dynamic");
		// The residuals choice is restored from the per-user preferences node; it is off when no
		// value has been stored.
		boolean createResiduals = prefs.getBoolean(DynamicAnalysisFrame.createResidualsKey, DynamicAnalysisFrame.createResidualsDefault);
		this.createResidualsCheckBox.setSelected(createResiduals);
		this.createResidualsCheckBox.setToolTipText("Select to create an image of the data minus the model");
		this.createResidualsCheckBox.addActionListener(new ResidualsCheckBoxActionListener(this));

		// put together the data options
		JPanel dataOptionsPanel = new JPanel();
		dataOptionsPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(dataOptionsPanel,
			this.createResidualsCheckBox,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);
		// This empty panel takes all spare horizontal space, which keeps the check box pinned to
		// the left.
		GridBagConstrainer.constrain(dataOptionsPanel,
			new JPanel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);

		// put the model panels in the right place on the Dynamic pane
		GridBagConstrainer.constrain(this.dynamicModelPanel,
			this.modelPanel,
			0, 0,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this.dynamicModelPanel,
			dataOptionsPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			0, 0, 0, 0);
		// This filler takes the spare vertical space, so the model and data panels stay at the top
		// when the frame grows.
		GridBagConstrainer.constrain(this.dynamicModelPanel,
			new Panel(),
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.CENTER,
			1.0, 1.0,
			0, 0, 0, 0);
		this.pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = this.getSize();
		// A stand-alone frame is centred on the screen. For example, an 800-pixel-wide frame on a
		// 1920-pixel screen is placed at x = 560. A frame opened from a viewer goes to the
		// top-left corner.
		if (imageViewer == null)
			this.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
		else
			this.setLocation(0, 0);

		// ensure that the entire frame is visible
		FrameUtils.makeFullyVisible(this);
		this.setActionDescription("Dynamic analysis");
		this.showStatus();
	}

	@Override
	public synchronized void showStatus(String status)
	{
		// A null status still shows the "Dynamic: " prefix, clearing any earlier message.
		if (status != null)
			this.statusText.setText("Dynamic: " + status);
		else
			this.statusText.setText("Dynamic: ");
	}

	@Override
	public void doIt() throws InvalidArgumentException
	{
		// The worker runs in the background, so the busy cursor covers only setting it up. The
		// finally block restores the cursor even when reading the settings throws.
		this.busyCursors();
		try
		{
			int nTimes = this.getNContrasts();
			boolean contiguous = this.getContiguousContrasts();
			String outputBasename = this.getOutputImagesBaseName();

			// get the worker
			DynamicWorker dynamicWorker = null;
			dynamicWorker = new DynamicWorker("Dynamic",
				this,
				outputBasename,
				contiguous,
				nTimes,
				this.getTimeBetweenImages(),
				this.getNSteadyStates(),
				this.getDynamicModel(),
				this.getThreshold(),
				this.getUseBrainFinder(),
				this.getBT(),
				this.getBinaryMask(),
				this.getMaskROIFile(),
				this.registerCheckBox.isSelected(),
				this.getSmoothingFWHMmm(),
				this.createResidualsCheckBox.isSelected());
			// The worker is registered with the frame before it starts.
			this.addActionWorker(dynamicWorker);
			dynamicWorker.execute();
			this.showStatus("analysis started ...");
		}
		finally
		{
			this.readyCursors();
		}
	}


	// The model is rebuilt from the current GUI settings on each call, using the first input
	// image.
	@Override
	public DynamicModel getDynamicModel() throws InvalidArgumentException
	{
		// get it from the selection panel
		return this.modelPanel.getModel(this.getNContrasts(),
			this.getNSliceLocations(),
			this.getTimeBetweenImages(),
			this.getInputImages(false)[0]);
	}

	@Override
	public void savePreferences(Preferences prefs)
		throws InvalidArgumentException
	{
		// The superclass settings are saved first, then the model panel's own settings to the same
		// node.
		super.savePreferences(prefs);
		this.modelPanel.savePreferences(prefs);
	}

	@Override
	public void setDefaults()
	{
		super.setDefaults();
		this.modelPanel.setDefaults();
	}
}
