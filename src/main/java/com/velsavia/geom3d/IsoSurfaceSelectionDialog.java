package com.velsavia.geom3d;

import com.velsavia.dicomdir.ImportedImage;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.AlphaPanel;
import com.velsavia.util.Beep;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ColorSelectionButton;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IntensitySliderPanel;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;

/**
 * A dialog that allows the user to select and display iso-surfaces.
 *
 */
public class IsoSurfaceSelectionDialog extends ThreeDObjectDialog implements CanLoadImage, MessageShower
{
	/**
	 * Default surface shininess, on the same 0 to 1 scale as the shininess spinner below.
	 */
	static final float DEFAULT_SHININESS = 0.5f;

	/**
	 * Default opacity of 1, which is fully opaque. The constructor applies it to the alpha panel.
	 */
	static final float DEFAULT_OPACITY = 1f;

	/** The default way to render this iso-surface. */
	static final int DEFAULT_FILL_MODE = 4;

	/** The description of this type of 3-D object. */
	static final String DESCRIPTION = "Iso-Surface";

	private static final String SAVE_TO_VRML_MENU_STRING = "Save to VRML file ...";

	private static final String SAVE_TO_OBJ_MENU_STRING = "Save to Wavefront OBJ file ...";

	private static final String SAVE_TO_STL_MENU_STRING = "Save to STL file ...";

	/**
	 * The save items stay disabled until a loader thread has set a level, and unloadImage disables
	 * them again. They are package-visible so that IsoSurfaceLoaderThread can enable them.
	 */
	JMenuItem saveVRMLMenuItem = new JMenuItem(SAVE_TO_VRML_MENU_STRING);
	JMenuItem saveOBJMenuItem = new JMenuItem(SAVE_TO_OBJ_MENU_STRING);
	JMenuItem saveSTLMenuItem = new JMenuItem(SAVE_TO_STL_MENU_STRING);

	/** The frame we belong to. */
	protected final ImageDisplayFrame3D parentFrame;

	// Swing components
	protected final InputImageSelectionPanel inputImageSelectionPanel;
	protected final Fidelity$Panel fidelityPanel = new Fidelity$Panel();
	protected final JCheckBox cutOutCheckBox = new JCheckBox("Cut away");
	protected final JPanel optionalItemsPanel = new JPanel();
	protected final IntensitySliderPanel thresholdSliderPanel =
		new IntensitySliderPanel("Threshold", (JButton)null, 0);
	protected final AlphaPanel alphaPanel = new AlphaPanel(0);
	protected final ColorSelectionButton colorButton =
		new ColorSelectionButton(IndexedArray.DEFAULT_COLOUR);
	protected final RenderMode.Panel renderModePanel;
	protected final JSpinner shininessSpinner;
	{
		// The model is built from doubles, so getValue returns a Double. getShininess relies on
		// that cast, so integer arguments here would break it.
		final SpinnerModel shininessSpinnerModel =
			new SpinnerNumberModel(0.5,    // initial value
								   0.0,    // min
								   1.0,    // max
								   0.05);  // step
		shininessSpinner = new JSpinner(shininessSpinnerModel);
	}

	private final JTextField statusText = new JTextField(" ");

	protected final DoneButton doneButton;

	/** The name of the currently loaded image. */
	String currentImageName = null;
	/**
	 * Holds the name from the last unload. loadImage compares it with the new name to tell
	 * addGeometryGenerator whether the image has changed.
	 */
	String lastImageName = null; // last unloaded image name

	/** The 3-D image currently loaded into this selection dialog. */
	protected IsoSurfaceGenerator isoSurfaceGenerator = null;

	/** The thread for loading and updating the iso-surface selection dialog. */
	private IsoSurfaceLoaderThread isoSurfaceLoaderThread = null;

	/** The threshold setting kept when the image is resampled. */
	Float computedThreshold = null; // if not null, overrides best guess at threshold

	/**
	 * Waited on before a new load starts and before the dialog hides. isLoadInProgress sets it
	 * back to null once it is done.
	 */
	ImageLoaderWorker imageLoaderWorker = null;

	/** Constructs a new IsoSurfaceSelectionDialog.
	 *
	 * @param	parentFrame	the frame we are attached to.
	 */
	IsoSurfaceSelectionDialog (final ImageDisplayFrame3D parentFrame)
	{
		this(parentFrame, "Iso-Surface Selector");

	} // IsoSurfaceSelectionDialog(..) constructor

	/** Protected constructor for use of this dialog as a parent dialog. */
	protected IsoSurfaceSelectionDialog (final ImageDisplayFrame3D parentFrame,
										 final String title)
	{
		super(parentFrame, title);
		this.parentFrame = parentFrame;
		this.inputImageSelectionPanel = new InputImageSelectionPanel(this);
		this.cutOutCheckBox.setToolTipText("Select to cut away this 3-D object");
		this.thresholdSliderPanel.setToolTipText("Set the surface intensity threshold");
		this.colorButton.setToolTipText("Click to select a new surface colour");
		this.shininessSpinner.setToolTipText("Sets the surface shininess");

		JMenu fileMenu = new JMenu("File");
		JMenuBar menuBar = new JMenuBar();

		// save to VRML file
		this.saveVRMLMenuItem.setEnabled(false);
		this.saveVRMLMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed (ActionEvent ae)
			{
				saveToThreeDModel(ThreeDModelType.VRML);
			}

		});

		// save to OBJ file
		this.saveOBJMenuItem.setEnabled(false);
		this.saveOBJMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed (ActionEvent ae)
			{
				saveToThreeDModel(ThreeDModelType.OBJ);
			}

		});

		// save to STL file
		this.saveSTLMenuItem.setEnabled(false);
		this.saveSTLMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed (ActionEvent ae)
			{
				saveToThreeDModel(ThreeDModelType.STL);
			}

		});

		// now add menu items to menus
		fileMenu.add(this.saveVRMLMenuItem);
		fileMenu.add(this.saveOBJMenuItem);
		fileMenu.add(this.saveSTLMenuItem);

		// add menus to menu bar
		menuBar.add(fileMenu);

		// add menu bar to this dialog
		this.setJMenuBar(menuBar);

		// set up the Swing GUI components:

		// alpha panel
		this.alphaPanel.setAlpha(DEFAULT_OPACITY);
		this.alphaPanel.addAlphaChangeListener(new AlphaPanel.AlphaChangeListener()
		{
			@Override
			public void alphaChanged (ChangeEvent changeEvent)
			{
				// Opacity, colour and shininess changes go straight to the generator, and do
				// nothing while no image is loaded.
				setGeometryOpacity(alphaPanel.getAlpha());
			}

		});

		// set color button
		this.colorButton.addColorChangeListener(new ColorSelectionButton.ColorChangeListener()
		{
			@Override
			public void colorChanged (ChangeEvent changeEvent)
			{
				setColor(colorButton.getColor());
			}

		});

		// shininess spinner
		this.shininessSpinner.addChangeListener(new javax.swing.event.ChangeListener()
		{
			@Override
			public void stateChanged (ChangeEvent changeEvent)
			{
				setShininess(getShininess());
			}

		});

		// render mode panel
		this.renderModePanel = new RenderMode.Panel(this.cutOutCheckBox);
		this.renderModePanel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed (ActionEvent actionEvent)
			{
				if (isoSurfaceGenerator != null)
					isoSurfaceGenerator.setRenderMode(getRenderMode());
			}
		});

		// appearance panel
		final JPanel appearancePanel = new JPanel();
		appearancePanel.setLayout(new GridBagLayout());
		appearancePanel.setBorder(new TitledBorder("Appearance"));
		GridBagConstrainer.constrain(appearancePanel, new JLabel("Colour:"),
									 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(appearancePanel, this.colorButton,
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(appearancePanel, new JLabel("Shininess: "),
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 5, 0, 5);
		GridBagConstrainer.constrain(appearancePanel, shininessSpinner,
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(appearancePanel, new JPanel(),
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// cut away check box
		this.cutOutCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed (ActionEvent ae)
			{
				if (isoSurfaceGenerator != null)
				{
					// When the box is unticked, a null point and CutOutType.NONE are passed, which
					// takes the cut-out off the surface.
					Point3f cutOutPoint = null;
					CutOutType cutOutType = CutOutType.NONE;
					if (cutOutCheckBox.isSelected())
					{
						cutOutPoint = parentFrame.controlPanel3D.getCutOutPoint();
						cutOutType = parentFrame.controlPanel3D.getCutOutType();
					}
					try
					{
						isoSurfaceGenerator.setCutOut(cutOutPoint, cutOutType, (CancellableThread.Flag)null);
					}
					catch (CancelledException c)
					{
						// will never happen
					}
				}
			}
		});

		// add a listener to the file selector panel so that we know when the input image changes
		this.inputImageSelectionPanel.addFileChangeCommitListener(new ImageChangedListener(this));

		// add a listener to the threshold slider panel so that we know when the threshold has changed
		this.thresholdSliderPanel.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged (ChangeEvent changeEvent)
			{
				// Every threshold change calls update, which cancels any running loader thread and
				// starts a new one.
				update();
			}
		});

		// Status bar
		this.statusText.setEditable(false);

		// Done button
		this.doneButton = new DoneButton(this, "Done", "Close and unload the iso-surface");

		// lay out the Done and status bar panel
		final JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new GridBagLayout());
		// status panel
		GridBagConstrainer.constrain(statusPanel, this.statusText,
									 0, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// done button
		GridBagConstrainer.constrain(statusPanel, this.doneButton,
									 GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.EAST,
									 0.0, 0.0,
									 0, 0, 0, 2);

		// Lay out the GUI
		final Container contentPane = getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// resolution panel
		this.fidelityPanel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed (ActionEvent ae)
			{
				setFidelity();
			}
		});
		this.optionalItemsPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.optionalItemsPanel, this.fidelityPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// threshold slider
		GridBagConstrainer.constrain(this.optionalItemsPanel, this.thresholdSliderPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// input image selection panel
		GridBagConstrainer.constrain(contentPane, this.inputImageSelectionPanel,
									 0, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// optional items panel
		GridBagConstrainer.constrain(contentPane, this.optionalItemsPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
		// alpha panel
		GridBagConstrainer.constrain(contentPane, this.alphaPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// appearance panel
		GridBagConstrainer.constrain(contentPane, appearancePanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// rendering options panel
		GridBagConstrainer.constrain(contentPane, this.renderModePanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// filler
		GridBagConstrainer.constrain(contentPane, new JPanel(),
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.WEST,
									 1.0, 1.0,
									 0, 0, 0, 0);
		// status panel
		GridBagConstrainer.constrain(contentPane, statusPanel,
									 0, GridBagConstraints.RELATIVE, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// pack the frame
		this.pack();

		// set where this dialog is shown
		final Point pos = parentFrame.getLocation();
		final Dimension size = parentFrame.getSize();
		// Places the dialog against the parent frame's right edge, at a random height within the
		// frame. For example, a parent at (100, 50) sized 800 x 600 gives x = 900 and y somewhere
		// in 50 to 650.
		this.setLocation((int)(pos.getX() + size.getWidth()),
						 (int)(pos.getY() + Math.random() * size.getHeight()));

		// make sure the dialog is completely displayed
		FrameUtils.makeFullyVisible(this);

		// Shows just the "Iso: " prefix.
		this.showStatus("");

	} // protected constructor

	/** Is this ThreeDObject to be cut out? */
	boolean isCutOut()
	{
		return this.cutOutCheckBox.isSelected();
	}

	/** Gets the shininess of the iso-surface.
	 * @return	a float between 0 and 1, where 0 is matte and 1 is very shiny.
	 */
	float getShininess()
	{
		// Works only while the spinner model holds Double values.
		Double d = (Double)(this.shininessSpinner.getValue());
		return d.floatValue();
	}

	/** Gets the render mode for the iso-surface.
	 * @return	the render mode.
	 */
	RenderMode getRenderMode()
	{
		return this.renderModePanel.getRenderMode();
	}

	/** Called when the fidelity has been set. */
	void setFidelity()
	{
		// Re-runs the whole image load through an ImageLoaderWorker so the surface is rebuilt from
		// an image resampled at the new fidelity.
		showStatus("resampling image to give " + fidelityPanel.getFidelity() + " surface fidelity");
		try
		{
			this.busyCursors();

			// if there is a currently loaded image, get the threshold setting, so that it isn't lost:
			if (this.currentImageName != null)
				this.computedThreshold = (float)this.thresholdSliderPanel.getValue();
			else
				this.computedThreshold = null;

			// wait for any prior image load to finish
			if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
			{
				try
				{
					// Blocks the calling thread until the earlier load finishes, so two workers
					// never run loadImage at once.
					this.imageLoaderWorker.get();
				}
				catch (InterruptedException e)
				{
					// this is OK
				}
				catch (CancellationException e)
				{
					// this is OK
				}
				catch (ExecutionException e)
				{
					this.showError(e.getMessage());
				}
			}
			// start the image loader
			this.imageLoaderWorker = new ImageLoaderWorker(this, this.inputImageSelectionPanel.getReadableImage());
			this.imageLoaderWorker.execute();
		}
		catch (UnsetImageException e)
		{
			this.showError(e.getMessage());
		}
		catch (InvalidImageException e)
		{
			this.showError(e.getMessage());
		}
		catch (CancelledException e)
		{
			this.showStatus("image load cancelled");
		}
		finally
		{
			// The worker runs on its own, so this only restores the cursors set above. loadImage
			// sets and restores its own.
			this.readyCursors();
		}
	} // setFidelity() method

	void setColor (java.awt.Color color)
	{
		if (this.isoSurfaceGenerator != null)
			this.isoSurfaceGenerator.setColor(color);
	}

	void setShininess (float shininess)
	{
		if (this.isoSurfaceGenerator != null)
			this.isoSurfaceGenerator.setShininess(this.getShininess());
	}

	/**
	 * Overridden to unload the image and remove this dialog from the parent frame when it is hidden.
	 * @param b   true if the dialog is to be made visible, false if it is to be hidden.
	 */
	@Override
	public void setVisible (boolean b)
	{
		// When hiding, wait for any pending load first, so it cannot install a generator after the
		// unload.
		if (!b) // we might be closing
		{
			// remove any pending imageLoaderWorker:
			if (this.imageLoaderWorker != null && !this.imageLoaderWorker.isDone())
				try
				{
					this.imageLoaderWorker.get();
				}
				catch (InterruptedException e)
				{
					// this is OK
				}
				catch (CancellationException e)
				{
					// this is OK
				}
				catch (ExecutionException e)
				{
					this.showError(e.getMessage());
				}
			// If unloadImage returns false, the dialog stays shown and stays registered with the
			// parent frame.
			if (!this.unloadImage())
				return;  // we can't unload the image so don't do anything now
			this.parentFrame.removeDialog(this);
		}
		super.setVisible(b);
	}

	/**
	 * Updates the iso-surface level from the threshold slider in a new loader thread.
	 */
	private void update()
	{
		// update does nothing until loadImage has created a generator. The loader thread
		// constructor also refuses to run without one.
		if (this.isoSurfaceGenerator == null)
			return;

		// if update thread running, cancel it (this will block if need be)
		if (this.isoSurfaceLoaderThread != null && this.isoSurfaceLoaderThread.isAlive())
		{
			// Cancels and joins the running thread, so only one thread at a time calls setLevel on
			// the generator.
			this.isoSurfaceLoaderThread.cancel();
			try
			{
				this.isoSurfaceLoaderThread.join(); // wait for it to finish
			}
			catch (InterruptedException e)
			{
				// this is OK
			}
		}

		try
		{
			// The last argument is the number of smoothing iterations, so threshold updates are
			// never smoothed.
			this.isoSurfaceLoaderThread = new IsoSurfaceLoaderThread(this,
																	 (float)this.thresholdSliderPanel.getValue(),
																	 0);
			this.isoSurfaceLoaderThread.setPriority(Thread.NORM_PRIORITY);
			this.isoSurfaceLoaderThread.start();
		}
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		}

	} // update() method

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean unloadImage ()
	{
		// stop any pending thread
		if (this.isoSurfaceLoaderThread != null && this.isoSurfaceLoaderThread.isAlive())
		{
			// The thread reads isoSurfaceGenerator while it runs, so it must be stopped before
			// that field is set to null below.
			this.isoSurfaceLoaderThread.cancel();
			try
			{
				this.isoSurfaceLoaderThread.join(); // wait for it to finish
			}
			catch (InterruptedException e)
			{
				// this is OK
			}
		}
		// Remembered so that loading the same image again, as setFidelity does, can be recognised
		// in loadImage.
		this.lastImageName = this.currentImageName;
		this.currentImageName = null;
		this.parentFrame.imageDisplayCanvas3D.removeGeometryGenerator(this.isoSurfaceGenerator);
		this.isoSurfaceGenerator = null;
		// With no generator there is nothing to save.
		this.saveVRMLMenuItem.setEnabled(false);
		this.saveOBJMenuItem.setEnabled(false);
		this.saveSTLMenuItem.setEnabled(false);
		return true;
	} // unloadImage() method

	/**
	 * Saves the loaded iso-surface to a 3-D model file of the given type.
	 */
	final void saveToThreeDModel (ThreeDModelType modelType)
	{
		if (this.isoSurfaceGenerator != null)
		{
			try
			{
				// The constructor shows the file chooser on this thread and throws
				// CancelledException if the user backs out. In that case no thread starts.
				final ThreeDModelSaverThread saverThread = new ThreeDModelSaverThread(this, this.isoSurfaceGenerator,
																					  modelType, this);
				// Saving runs at minimum priority, so the dialog stays responsive while the file
				// is written.
				saverThread.setPriority(Thread.MIN_PRIORITY);
				this.showStatus("saving to " + modelType + " file ...");
				saverThread.start();
			}
			catch (CancelledException cE) // if cancelled during file chooser
			{
				this.showStatus("cancelled");
			}
		}
	} // saveToThreeDModel(..) method

	/** Loads this ThreeDObject from an image. Called from the ImageLoaderWorker.
	 * Errors are reported using the showError() and/or showStatus() methods of the parent frame.
	 *
	 * @param readableImage the image to load from.
	 * @param parentWorker the worker that called this method.
	 * @return true if we have successfully created a ThreeDObject from the image.
	 */
	@Override
	public boolean loadImage (final ReadableImage readableImage,
							  final ImageLoaderWorker parentWorker)
	{
		try
		{
			busyCursors();

			// get the name of the loaded image
			this.currentImageName = readableImage.getSuggestedFileName();

			// An imported image is loaded into the selection panel as well, so the panel shows the
			// image now in use.
			if (readableImage instanceof ImportedImage)
				// load the imported image into the selection panel:
				this.inputImageSelectionPanel.loadImage(readableImage, parentWorker);

			// resample as required:
			final ReadableImage im =
				ImageUtils.autoResample(
					readableImage,   // the image to resample
					this.fidelityPanel.getFidelity().getNVoxels(),
					SubSampleType.BY_AVERAGING,
					true,
					false
				);

			// get our best guess at the threshold value:
			final PixelDataType pixelDataType = im.getPresentationPixelDataType();
			final Object pixels = im.getPix(false);
			final int nPixels = pixelDataType.getNPixels(pixels);
			final double[] minMax = pixelDataType.getMinMax(pixels);
			final double min = minMax[0];
			final double max = minMax[1];
			// now get the cumulative intensity from the image histogram
			final Histogram histo = new Histogram(pixels, 0, nPixels, pixelDataType, min, max, 1024, ComplexMode.MAGNITUDE);
			// The default threshold is the intensity the histogram returns for a cumulative
			// fraction of 0.75.
			final double initialValue = histo.getCumulativeIntensity(0.75f, true);
			// computedThreshold is used for this load only and then cleared, so a later load of
			// another image uses the best guess.
			if (this.computedThreshold != null)
				this.thresholdSliderPanel.reset(min, max, this.computedThreshold.floatValue(), pixelDataType);
			else
				this.thresholdSliderPanel.reset(min, max, initialValue, pixelDataType);
			this.computedThreshold = null;
			this.thresholdSliderPanel.setEnabled(true);
			Point3i flip = this.parentFrame.controlPanel3D.getFlip();
			this.isoSurfaceGenerator = new IsoSurfaceGenerator(im, this, flip);
			// The second argument is true only when this image's name differs from the last
			// unloaded one.
			this.parentFrame.imageDisplayCanvas3D.addGeometryGenerator(this.isoSurfaceGenerator,
																	   !this.currentImageName.equals(this.lastImageName));
			// Builds the first surface at the slider's level on a loader thread.
			this.update();
			// A cut-out that is already ticked is applied to the new generator straight away.
			if (this.isCutOut())
			{
				Point3f cutOutPoint = this.parentFrame.controlPanel3D.getCutOutPoint();
				CutOutType cutOutType = this.parentFrame.controlPanel3D.getCutOutType();
				this.isoSurfaceGenerator.setCutOut(cutOutPoint, cutOutType, (CancellableThread.Flag)null);
			}
		}
		catch (InvalidImageException e)
		{
			this.parentFrame.showError(e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			this.parentFrame.showError(e.getMessage());
			return false;
		}
		catch (InstantiationException e)
		{
			this.parentFrame.showError(e.getMessage());
			return false;
		}
		catch (CancelledException e)
		{
			this.parentFrame.showStatus("cancelled");
			return false;
		}
		finally
		{
			this.readyCursors();
		}
		return true;

	} // loadImage(..) method

	/** This method is called in the event dispatch thread on completion of image loading. */
	@Override
	public void doPostLoad()
	{
		// this is not needed in this context
	}

	/** Check if a load is in progress.
	 *
	 * @return true if we are waiting for an image to load.
	 */
	@Override
	public boolean isLoadInProgress()
	{
		// Releases a finished worker so that later checks see no load in progress.
		if (this.imageLoaderWorker == null || this.imageLoaderWorker.isDone())
		{
			this.imageLoaderWorker = null;
			return false;
		}

		return true;

	} // isLoadInProgress() method

	/** Put the application into a wait state while we process the image. */
	@Override
	public void busyCursors ()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.parentFrame.busyCursors();
	}

	/** Return the application from a wait state. */
	@Override
	public void readyCursors ()
	{
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		this.parentFrame.readyCursors();
	}

	/** Show an error to the user.
	 *
	 * @param error the error message to display.
	 */
	@Override
	public void showError (final String error)
	{
		Beep.boop();
		javax.swing.JOptionPane.showMessageDialog(this, "Error: " + error + ".",
												  "Error!", JOptionPane.ERROR_MESSAGE);
	} // showError(String) method

	/** Show an error that can be suppressed.
	 *
	 * @param	error the error message to display.
	 * @return	true if we should suppress further errors.
	 */
	@Override
	public boolean showSuppressibleError (final String error)
	{
		return ImageOrganiserFrame.showSuppressibleError(this, error);
	} // showSuppressibleError(..) method

	/** Show a multi-line error to the user.
	 *
	 * @param error the error message to display.
	 */
	@Override
	public void showError (final String[] error)
	{
		Beep.boop();
		// Edits the caller's array in place. A one-line message gets both the prefix and the full
		// stop, and an empty array throws ArrayIndexOutOfBoundsException.
		error[0] = "Error: " + error[0];
		error[error.length - 1] = error[error.length - 1] + ".";
		javax.swing.JOptionPane.showMessageDialog(this, error,
												  "Error!", JOptionPane.ERROR_MESSAGE);
	} // showError(String[]) method

	/** Show a status message to the user.
	 *
	 * @param status the status message to display.
	 */
	@Override
	public synchronized void showStatus (final String status)
	{
		// Synchronized because loader and saver threads also report status here.
		this.statusText.setText("Iso: " + status);
	} // showStatus(String) method

	/**
	 * Gets the parent window of this MessageShower.
	 * @return this dialog.
	 */
	@Override
	public Window getParentWindow()
	{
		return this;
	} // getParentWindow() method

	Color getColor ()
	{
		return this.colorButton.getColor();
	}

	float getGeometryOpacity ()
	{
		return this.alphaPanel.getAlpha();
	}  // getGeometryOpacity() method

	void setGeometryOpacity (float opacity)
	{
		if (this.isoSurfaceGenerator != null)
			this.isoSurfaceGenerator.setGeometryOpacity(opacity);
	}  // setGeometryOpacity() method

} // IsoSurfaceSelectionDialog class
