package com.velsavia.apps.synthetic;

import com.velsavia.apps.register.CostFunction;
import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.apps.register.TransformParams;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.io.UnsetImageException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.Beep;
import com.velsavia.util.DoneButton;
import com.velsavia.util.DoneButtonActionListener;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * An interactive frame for synthesising images.
 */
public final class ImageSynthesisFrame extends JFrame implements MessageShower
{
	/**
	 * Preference keys. The TR/TE/TI/TI2 keys are also passed to each TimeSliderPanel, so renaming
	 * one changes both the stored preference and that panel's key.
	 */
	private static final String unitsMsKey = "unitsMs";
	private static final String pulseSequenceTypeKey = "pulseSequenceType";
	private static final String absValueKey = "absValue";
	private static final String trKey = "TR";
	private static final String teKey = "TE";
	private static final String tiKey = "TI";
	private static final String ti2Key = "TI2";

	/**
	 * defaultCoRegister is the initial state of the co-register check box; that state is not read from
	 * or saved to preferences.
	 */
	final static boolean defaultCoRegister = false;
	final static boolean disabledFlagB = false;

	// default parameter settings
	private static final int defaultTr = 600; // ms
	private static final int defaultTe = 10; // ms
	private static final int defaultTi = 2200; // ms
	private static final int defaultTi2 = 350; // ms

	// maximum values for sliders
	private static final int maxTr = 10000; // ms
	private static final int maxTe = 1000; // ms
	private static final int maxTi = 8000; // ms
	private static final int maxTi2 = 3000; // ms

	/**
	 * The order here sets the radio button order and grid columns, and the size of
	 * sequenceButtons.
	 */
	private static final ScanningSequence sequenceTypes[] =
			new ScanningSequence[]{ScanningSequence.SE,
					ScanningSequence.IR,
					ScanningSequence.DIR};
	final static ScanningSequence defaultSequenceType = ScanningSequence.SE;

	private final InputImageSelectionPanel pdPanel;
	private final InputImageSelectionPanel t1Panel;
	private final InputImageSelectionPanel t2Panel;
	// whether the input image intensities are in milliseconds
	final JCheckBox unitsMsCheckBox = new JCheckBox("Image intensity units are milliseconds");
	private final JCheckBox coRegisterCheckBox =
			new JCheckBox("Co-register images before synthesis");

	private final JRadioButton sequenceButtons[] = new JRadioButton[sequenceTypes.length];
	final JCheckBox absValueCheckBox = new JCheckBox("Abs. value");

	final TimeSliderPanel trField;
	final TimeSliderPanel teField;
	final TimeSliderPanel tiField;
	final TimeSliderPanel ti2Field;
	private final JTextField statusField = new JTextField();
	private final DoneButton doneButton;
	public SynthesiserWorker worker = null;
	final ImageViewer imageDisplay;

	/**
	 * Cleared whenever any input image is reloaded or changed, so a stale result is never reused
	 * with new inputs.
	 */
	SynthesisData synthesisResult = null;

	ReadableImage pdImage = null;
	ReadableImage t1Image = null;
	ReadableImage t2Image = null;

	// the maximum absolute intensity of the PD image - for
	// setting the intensity range of the display
	Double maxAbsIntensity = null;

	// set while co-registration is in progress; no new synthesis is started meanwhile
	private AtomicBoolean coRegistering = new AtomicBoolean(false);

	/**
	 * Create the ImageSynthesisFrame.
	 * @param imageDisplay the ImageViewer we are presently using.
	 */
	public ImageSynthesisFrame(ImageViewer imageDisplay)
	{
		// call parent constructor
		super("Image Synthesis (" + imageDisplay.getSliceNumber() + ")");
		this.setIconImages(IconImages.getImages());
		this.imageDisplay = imageDisplay;

		// lay out the GUI
		Container cp = this.getContentPane();
		cp.setLayout(new GridBagLayout());

		// -------- sub-panel for input selection ---------
		JPanel inputPanel = new JPanel();
		inputPanel.setLayout(new GridBagLayout());
		inputPanel.setBorder(BorderFactory.createTitledBorder("Input images"));

		// the panel containing the proton-density image:
		this.pdPanel = new InputImageSelectionPanel(this);
		this.pdPanel.setBorder(BorderFactory.createTitledBorder("PD image"));
		GridBagConstrainer.constrain(inputPanel,
				this.pdPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);

		// the panel containing the T1 image:
		this.t1Panel = new InputImageSelectionPanel(this);
		this.t1Panel.setBorder(BorderFactory.createTitledBorder("T1 image"));
		GridBagConstrainer.constrain(inputPanel,
				this.t1Panel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);

		// the panel containing the T2 image:
		this.t2Panel = new InputImageSelectionPanel(this);
		this.t2Panel.setBorder(BorderFactory.createTitledBorder("T2 image"));
		GridBagConstrainer.constrain(inputPanel,
				this.t2Panel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);

		// Each listener drops its cached image and re-synthesises, so the image is re-read on the
		// next synthesis.
		this.pdPanel.addFileChangeCommitListener(new PdImageChangeListener(this));
		this.t1Panel.addFileChangeCommitListener(new T1ImageChangeListener(this));
		this.t2Panel.addFileChangeCommitListener(new T2ImageChangeListener(this));
		// -------- end sub-panel ---------

		// --------- sub-panel for options ------------
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/synthetic");

		// check box for intensity units in milliseconds
		this.unitsMsCheckBox.setSelected(prefs.getBoolean(unitsMsKey,
				false));
		this.unitsMsCheckBox.setToolTipText("<html>Select if the input <i>T</i><sub>1</sub>-weighted and <i>T</i><sub>1</sub>-weighted<br>" +
				"images have intensity values in milliseconds.");
		this.unitsMsCheckBox.addActionListener(new UnitsActionListener(this));
		// end check box for intensity units

		// co-register check box
		this.coRegisterCheckBox.setSelected(defaultCoRegister);
		this.coRegisterCheckBox.setToolTipText("Select to co-register the input images before synthesis");
		this.coRegisterCheckBox.addActionListener(new CoRegisterActionListener(this));
		// end co-register check box

		// set up the TR/TE-bars and format into grid bag layout:
		int tr = prefs.getInt(trKey, defaultTr); // units preference is ms
		int te = prefs.getInt(teKey, defaultTe);
		int ti = prefs.getInt(tiKey, defaultTi);
		int ti2 = prefs.getInt(ti2Key, defaultTi2);

		// clamp to the slider ranges
		if (tr < 0)
			tr = 0;
		if (tr > maxTr)
			tr = maxTr;
		if (te < 0)
			te = 0;
		if (te > maxTe)
			te = maxTe;
		if (ti < 0)
			ti = 0;
		if (ti > maxTi)
			ti = maxTi;
		if (ti2 < 0)
			ti2 = 0;
		if (ti2 > maxTi2)
			ti2 = maxTi2;

		// Values were clamped above so each initial value lies in 0..max, e.g. a stored TR of
		// 12000 starts the slider at 10000.
		this.trField = new TimeSliderPanel(this, trKey, maxTr, tr);
		this.teField = new TimeSliderPanel(this, teKey, maxTe, te);
		this.tiField = new TimeSliderPanel(this, tiKey, maxTi, ti);
		this.ti2Field = new TimeSliderPanel(this, ti2Key, maxTi2, ti2);
		JPanel trTePanel = new JPanel();
		trTePanel.setLayout(new GridBagLayout());
		trTePanel.setBorder(new TitledBorder("Scan parameters"));
		GridBagConstrainer.constrain(trTePanel,
				this.trField,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(trTePanel,
				this.teField,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(trTePanel,
				this.tiField,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(trTePanel,
				this.ti2Field,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);
		// (end) set up the TR/TE-bars and format into grid bag layout:

		// make panel for pulse sequence selection
		final ScanningSequence defaultSequence = ImageSynthesisFrame.defaultSequenceType;
		// If the stored string matches none of sequenceTypes, no button is selected below and
		// getSelectedSequenceType falls back to the default.
		ScanningSequence sequence = ScanningSequence.fromString(prefs.get(pulseSequenceTypeKey,
				// select preferred or default
				defaultSequence.toString()));
		JPanel pulseSequencePanel = new JPanel();
		pulseSequencePanel.setLayout(new GridBagLayout());
		ButtonGroup buttonGroup = new ButtonGroup();
		SequenceChangeListener scl = new SequenceChangeListener(this);
		GridBagConstrainer.constrain(pulseSequencePanel,
				new JLabel("Pulse sequence type: "),
				0, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0, 0, UIScaling.scaleInt(5));
		// Column 0 holds the label, so buttons start at column 1; the abs-value box goes in the
		// column after the last button.
		for (int i = 0, xPos = 1; i < ImageSynthesisFrame.sequenceTypes.length; i++, xPos++)
		{
			JRadioButton jrb = new JRadioButton(ImageSynthesisFrame.sequenceTypes[i].toString());
			this.sequenceButtons[i] = jrb; // remember for later
			// The action command is the sequence's string, parsed back by getSelectedSequenceType,
			// so toString and fromString must round-trip.
			this.sequenceButtons[i].setActionCommand(ImageSynthesisFrame.sequenceTypes[i].toString());
			jrb.setToolTipText("<html>Click to set the pulse sequence type to " +
					ImageSynthesisFrame.sequenceTypes[i].getDescription());
			buttonGroup.add(this.sequenceButtons[i]);
			this.sequenceButtons[i].addActionListener(scl);
			if (ImageSynthesisFrame.sequenceTypes[i] == sequence)
				this.sequenceButtons[i].setSelected(true);
			GridBagConstrainer.constrain(pulseSequencePanel,
					this.sequenceButtons[i],
					xPos, 0,
					1, 1,
					GridBagConstraints.NONE,
					GridBagConstraints.WEST,
					0.0, 0.0,
					0, 0, 0, 5);
		}
		// the check box for absolute value images
		this.absValueCheckBox.setSelected(prefs.getBoolean(absValueKey, false));
		this.absValueCheckBox.setToolTipText("Select to calculate absolute value images");
		this.absValueCheckBox.addActionListener(new AbsValueActionListener(this));
		GridBagConstrainer.constrain(pulseSequencePanel,
				this.absValueCheckBox,
				1 + this.sequenceButtons.length, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

		// set visibility of TI-specific sliders, according to current sequence
		this.tiField.setVisible((sequence == ScanningSequence.IR) ||
				(sequence == ScanningSequence.DIR));
		this.ti2Field.setVisible(sequence == ScanningSequence.DIR);
		// (end) make panel for pulse sequence selection

		// set up the output field
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridBagLayout());
		this.statusField.setEditable(false);
		this.statusField.setBackground(Color.white);
		this.doneButton = new DoneButton(this, "Done", "Finish with Image Synthesis");
		this.doneButton.addActionListener(new DoneButtonActionListener(this));
		GridBagConstrainer.constrain(fieldPanel,
				this.statusField,
				0, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(fieldPanel,
				this.doneButton,
				1, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,
				0, 0, 0, UIScaling.scaleInt(2));
		// (end) set up the output field

		GridBagConstrainer.constrain(cp,
				inputPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(cp,
				this.unitsMsCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, UIScaling.scaleInt(2), 0, 0);
		GridBagConstrainer.constrain(cp,
				this.coRegisterCheckBox,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, UIScaling.scaleInt(2), 0, 0);
		GridBagConstrainer.constrain(cp,
				pulseSequencePanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(cp,
				trTePanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0, 0, 0);
		// An empty filler with weighty 1.0 absorbs extra height, so the status row stays at the
		// bottom when the frame is resized.
		GridBagConstrainer.constrain(cp,
				new JPanel(),
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.SOUTH,
				1.0, 1.0,
				0, 0, 0, 0);
		GridBagConstrainer.constrain(cp,
				fieldPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.SOUTH,
				1.0, 0.0,
				0, 0, 0, 0);

		// Pack first so the frame has its real size before it is positioned and kept on screen.
		this.pack(); // adjust sizes to appropriate for contents

		java.awt.Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		Dimension windowSize = this.getSize();

		this.setLocation(25, 25);
		FrameUtils.makeFullyVisible(this);
		// Shows just the "Synth: " prefix until there is something to report.
		this.showStatus("");
	} // constructor

	/**
	 * Perform a synthesis operation (launches a SynthesiserWorker if required).
	 */
	final void synthesise(boolean viewReset)
	{
		// Co-registration runs inside the worker's image fetch; starting another worker then would
		// re-enter it.
		if (!this.coRegistering.get())
		{
			// stop any worker that is still running:
			if (this.worker != null && !this.worker.isDone())
			{
				this.worker.requestStop();
				// and wait to be sure it's been stopped:
				try
				{
					// Waits only 100 ms so the calling listener is not held up. On timeout this
					// request is made again once the old worker has ended; on any other failure it
					// is abandoned. It never runs alongside the old worker.
					this.worker.get(100, TimeUnit.MILLISECONDS);
				}
				catch (java.lang.InterruptedException ex)
				{
					return;
				}
				catch (java.util.concurrent.ExecutionException ex)
				{
					return;
				}
				catch (java.util.concurrent.TimeoutException ex)
				{
					final SynthesiserWorker stopping = this.worker;
					stopping.addPropertyChangeListener(e -> { if (stopping.isDone()) this.synthesise(viewReset); });
					return;
				}
				catch (java.util.concurrent.CancellationException ex)
				{
					return;
				}
			}
			// now launch a new worker to do the synthesis:
			try
			{
				// If the constructor throws, this.worker keeps its previous value and the problem
				// is shown on the status line only, not in a dialog.
				this.worker = new SynthesiserWorker(this, this, viewReset);
				this.worker.execute();
			}
			catch (UnsetImageException ex)
			{
				this.showStatus(ex.getMessage());
			}
			catch (java.io.IOException ex)
			{
				this.showStatus(ex.getMessage());
			}
			catch (InvalidImageException ex)
			{
				this.showStatus(ex.getMessage());
			}
		}
	}

	/**
	 * Get the selected pulse sequence object.
	 * @return the selected pulse sequence object.
	 */
	final ScanningSequence getSelectedSequenceType()
	{
		// Returns the default when no button is selected, e.g. when the stored sequence matched
		// none of the buttons.
		for (JRadioButton button : this.sequenceButtons)
			if (button.isSelected())
				return ScanningSequence.fromString(button.getActionCommand());
		// this should never happen, but return a default if it does
		return ImageSynthesisFrame.defaultSequenceType;
	}

	/**
	 * Get the ReadableImage containing the proton-density-weighted image.
	 * @return the ReadableImage.
	 * @throws InvalidImageException if the image set has a problem.
	 * @throws UnsetImageException   if the image has not been set.
	 */
	final ReadableImage getPdImage() throws InvalidImageException, UnsetImageException
	{
		// Loaded once and cached until PdImageChangeListener clears it. Loading also sets
		// maxAbsIntensity, e.g. min -300 and max 200 give 300.
		if (this.pdImage == null)
			try
			{
				this.pdImage = this.pdPanel.getReadableImage();

				float[] currentPixDataAsFloat = this.pdImage.getPresentationPixelDataType().getPixelsAsFloat(this.pdImage.getPix(false));
				int nCols = this.pdImage.getNCols();
				int nRows = this.pdImage.getNRows();
				int nSlices = this.pdImage.getTotalNSlices();
				double[] minMax = PixelDataType.FLOAT.getMinMax(currentPixDataAsFloat);
				this.maxAbsIntensity = Math.max(Math.abs(minMax[0]),
						Math.abs(minMax[1]));

				// Set only when a new PD image is actually loaded; a cached image leaves the
				// result alone.
				this.synthesisResult = null; // a new PD image, the result is now invalid
			}
			catch (UnsetImageException ex)
			{
				// The library's message is replaced by one telling the user which image to set.
				throw new UnsetImageException("set the PD image");
			}
			catch (InvalidImageException ex)
			{
				throw new InvalidImageException("invalid PD image");
			}

		return this.pdImage;
	}

	/**
	 * Get the ReadableImage containing the T1-weighted image.
	 * @param worker  the SynthesiserWorker.
	 * @param synther the ImageSynthesisFrame.
	 * @return the ReadableImage.
	 * @throws InvalidImageException if the image set has a problem.
	 * @throws UnsetImageException   if the image has not been set.
	 */
	final ReadableImage getT1Image(SynthesiserWorker worker, ImageSynthesisFrame synther)
			throws InvalidImageException, UnsetImageException
	{
		// Cached until cleared by T1ImageChangeListener or CoRegisterActionListener. With
		// co-registration selected, the T1 image is registered to the PD image, which is loaded
		// first if needed. Registration runs to completion inside this call.
		if (this.t1Image == null)
			try
			{
				ReadableImage t1Image = this.t1Panel.getReadableImage();

				if (this.coRegisterCheckBox.isSelected())
				{
					// do the image co-registration

					worker.indeterminateMonitor =
							new IndeterminateProgressMonitor(
									synther,
									"Registering T1 image ...",
									"Image Synthesiser");
					try
					{

						this.busyCursors();
						// While set, synthesise() ignores new requests; the finally block always
						// clears it.
						this.coRegistering.set(true);

						// do coreg
						ReadableImage pdImage = this.getPdImage();

						RegisterWorker registerWorker =
								new RegisterWorker(pdImage,
										t1Image,
										new TransformParams("TR"),
										false,
										false,
										null,
										CostFunction.MUTUAL_INFO,
										null,
										InterpolationType.LINEAR,
										true,
										false,
										false,
										null,
										1F,
										false,
										null,
										worker,
										false);
						// start the image registration
						registerWorker.execute();
						try
						{
							// get() blocks until registration ends. On failure this.t1Image stays
							// null, so the next call tries registration again. Interruption and
							// cancellation leave it null without a message.
							if (registerWorker.get() == ExitStatus.NORMAL)
								this.t1Image = registerWorker.getRegisteredImage();
							else
								this.showError("could not co-register T1 image: " +
										registerWorker.errorMessage);
						}
						catch (java.util.concurrent.ExecutionException ex)
						{
							this.showError("could not co-register: " + ex.getMessage());
						}
						catch (java.lang.InterruptedException ex)
						{
						}
						catch (java.util.concurrent.CancellationException ex)
						{
						}
					}
					catch (InvalidArgumentException ex)
					{
						this.showError("could not co-register T1 image: " + ex.getMessage());
					}
					finally
					{
						// Cursors, the co-registering flag and the progress monitor are restored
						// whatever the registration outcome.
						this.readyCursors();
						this.coRegistering.set(false);

						worker.indeterminateMonitor.close();
					}

				}
				else
					this.t1Image = t1Image;

				// Cleared even when registration failed and this.t1Image is still null.
				this.synthesisResult = null; // a new T1 image, the result is now invalid
			}
			catch (UnsetImageException ex)
			{
				throw new UnsetImageException("set the T1 image");
			}
			catch (InvalidImageException ex)
			{
				throw new InvalidImageException("invalid T1 image");
			}

		return this.t1Image;
	}

	/**
	 * Get the ReadableImage containing the T2-weighted image.
	 * @param worker  the SynthesiserWorker.
	 * @param synther the ImageSynthesisFrame.
	 * @return the ReadableImage.
	 * @throws InvalidImageException if the image set has a problem.
	 * @throws UnsetImageException   if the image has not been set.
	 */
	final ReadableImage getT2Image(SynthesiserWorker worker, ImageSynthesisFrame synther)
			throws InvalidImageException, UnsetImageException
	{
		// Same as getT1Image, for the T2 image: cached, and optionally co-registered to the PD
		// image.
		if (this.t2Image == null)
			try
			{
				ReadableImage t2Image = this.t2Panel.getReadableImage();

				if (this.coRegisterCheckBox.isSelected())
				{
					// do the image co-registration

					worker.indeterminateMonitor =
							new IndeterminateProgressMonitor(
									synther,
									"Registering T2 image ...",
									"Image Synthesiser");
					try
					{

						this.busyCursors();
						this.coRegistering.set(true);

						// do coreg
						ReadableImage pdImage = this.getPdImage();

						RegisterWorker registerWorker =
								new RegisterWorker(pdImage,
										t2Image,
										new TransformParams("TR"),
										false,
										false,
										null,
										CostFunction.MUTUAL_INFO,
										null,
										InterpolationType.LINEAR,
										true,
										false,
										false,
										null,
										1F,
										false,
										null,
										worker,
										false);
						// start the image registration
						registerWorker.execute();
						try
						{
							// On failure this.t2Image stays null, so registration is retried on
							// the next call.
							if (registerWorker.get() == ExitStatus.NORMAL)
								this.t2Image = registerWorker.getRegisteredImage();
							else
								this.showError("could not co-register T2 image: " +
										registerWorker.errorMessage);
						}
						catch (java.util.concurrent.ExecutionException ex)
						{
							this.showError("could not co-register: " + ex.getMessage());
						}
						catch (java.lang.InterruptedException ex)
						{
						}
						catch (java.util.concurrent.CancellationException ex)
						{
						}
					}
					catch (InvalidArgumentException ex)
					{
						this.showError("could not co-register T2 image: " + ex.getMessage());
					}
					finally
					{
						this.readyCursors();
						this.coRegistering.set(false);

						worker.indeterminateMonitor.close();
					}

				}
				else
					this.t2Image = t2Image;

				this.synthesisResult = null; // a new T2 image, the result is now invalid
			}
			catch (UnsetImageException ex)
			{
				throw new UnsetImageException("set the T2 image");
			}
			catch (InvalidImageException ex)
			{
				throw new InvalidImageException("invalid T2 image");
			}

		return this.t2Image;
	}

	/**
	 * Cancel the synthesis.
	 */
	public void cancelSynthesis()
	{
		try
		{
			// Controls are disabled during the wait; the finally block re-enables them even if
			// waiting throws.
			this.busyCursors();

			if (this.worker != null && !this.worker.isDone())
			{
				// ask worker to stop
				this.worker.requestStop();
				// and wait to be sure it's been stopped:
				try
				{
					this.worker.get(1000, TimeUnit.MILLISECONDS);
				}
				catch (java.lang.InterruptedException ex)
				{
				}
				catch (java.util.concurrent.ExecutionException ex)
				{
				}
				catch (java.util.concurrent.TimeoutException ex)
				{
				}
				catch (java.util.concurrent.CancellationException ex)
				{
				}
			}

		}
		finally
		{
			this.readyCursors();
		}
		this.showStatus("");
	} // cancelSynthesis()

	/**
	 * Set the visibility of the ImageSynthesisFrame
	 *
	 * @param visible true to make the ImageSynthesisFrame visible, false to make it
	 *                invisible.
	 */
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (!visible)
		{
			// stop all active processes
			this.cancelSynthesis();

			// capture preferences
			Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/synthetic");
			prefs.putBoolean(unitsMsKey, this.unitsMsCheckBox.isSelected());
			prefs.putBoolean(absValueKey, this.absValueCheckBox.isSelected());
			ScanningSequence s = getSelectedSequenceType();
			prefs.put(pulseSequenceTypeKey, s.toString());
			// Seconds are converted to whole milliseconds by truncation, e.g. 0.0105 s is stored
			// as 10.
			prefs.putInt(trKey, (int) (1000.0F * this.trField.getSeconds()));
			prefs.putInt(teKey, (int) (1000.0F * this.teField.getSeconds()));
			// TI and TI2 are saved only when the selected sequence uses them, so a hidden slider
			// keeps its previously stored value.
			if ((s == ScanningSequence.IR) || (s == ScanningSequence.DIR))
				prefs.putInt(tiKey, (int) (1000.0F * this.tiField.getSeconds()));
			if (s == ScanningSequence.DIR)
				prefs.putInt(ti2Key, (int) (1000.0F * this.ti2Field.getSeconds()));
		}
	} // setVisible()

	/**
	 * Put up a busy cursor.
	 */
	public void busyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// This calls the override below, which disables only the input controls; the Done button
		// and status field stay usable.
		this.setEnabled(false);
	}

	/**
	 * Put up a ready cursor (default style).
	 */
	public void readyCursors()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		this.setEnabled(true);
	}

	/**
	 * Display an error message (adds "Error: " before message and a full stop after it).
	 * The parameter tells the user what the problem might be.
	 * @param msg the error message.
	 */
	public void showError(String msg)
	{
		Beep.boop();
		JOptionPane.showMessageDialog(this,
				"Error: " + msg + ".",
				"Error!",
				JOptionPane.ERROR_MESSAGE);
		this.showStatus("error: " + msg);
	}

	/**
	 * Display an error message (adds "Error: " before message and a full stop after it).
	 * The parameter tells the user what the problem might be.
	 * @param msg the error message.
	 */
	public void showError(String[] msg)
	{
		Beep.boop();
		msg[0] = "Error: " + msg[0];
		msg[msg.length - 1] = msg[msg.length - 1] + ".";
		JOptionPane.showMessageDialog(this, msg, "Error!", JOptionPane.ERROR_MESSAGE);
		this.showStatus("ERROR: " + msg[0] + " ...");
	}

	/**
	 * Display an error message that can be suppressed.
	 * @param msg the error message.
	 */
	public boolean showSuppressibleError(String msg)
	{
		return ImageOrganiserFrame.showSuppressibleError(this, msg);
	}

	/**
	 * Get the parent window of this frame.
	 *
	 * @return this frame.
	 */
	public Window getParentWindow()
	{
		return this;
	}

	/**
	 * Show the message on the message panel adding "Synth: " in front.
	 *
	 * @param text the message to show.
	 */
	public synchronized void showStatus(String text)
	{
		this.statusField.setText("Synth: " + text);
	}

	/**
	 * Enable or disable the component and all sub components.
	 */
	public void setEnabled(boolean enable)
	{
		this.pdPanel.setEnabled(enable);
		this.t1Panel.setEnabled(enable);
		this.t2Panel.setEnabled(enable);
		this.unitsMsCheckBox.setEnabled(enable);
		this.coRegisterCheckBox.setEnabled(enable);
		for (JRadioButton button : this.sequenceButtons)
			button.setEnabled(enable);
		this.absValueCheckBox.setEnabled(enable);
		this.trField.setEnabled(enable);
		this.teField.setEnabled(enable);
		this.tiField.setEnabled(enable);
		this.ti2Field.setEnabled(enable);
	}

} // class ImageSynthesisFrame
