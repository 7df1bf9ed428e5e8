package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.XMLFileChooser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Gradient Specifications Editor: a dialog in which the user enters the diffusion-encoding
 * gradient vectors (and b-factors) of each diffusion weighting, and optionally the b-matrices, and
 * saves them as a gradient specification file, which is then set in the {@link GradientSpecPanel}.
 */
class OptionsDialog extends JDialog
{
	private static final String TITLE = "Gradient Specifications Editor";

	/** The largest number of diffusion weightings the editor takes. */
	private static final int MAX_MEASUREMENTS = 1000;

	/** The panel whose gradient specification file is set when the specification is saved. */
	private final GradientSpecPanel owner;

	/** The number of diffusion weightings. */
	private final JSpinner countSpinner = new JSpinner(new SpinnerNumberModel(7, 1, MAX_MEASUREMENTS, 1));

	/** The units of the b-factors. */
	private final BFactorUnitsComboBox unitsComboBox;

	/** The gradient vectors. */
	private final GradientVectorsPanel vectorsPanel;

	/** The b-matrices, shown only when they are to be specified. */
	private final BMatrixPanel bMatrixPanel;

	/** Selects whether the b-matrices are also specified. */
	final JCheckBox extraOptionsCheckBox = new JCheckBox("Specify the b-matrices as well");

	/** Holds the b-matrices. */
	final JPanel extraOptionsPanel = new JPanel();

	/** Explains the b-matrices. */
	final JLabel extraOptionsLabel = new JLabel("<html>b-matrix elements in the same units as the b-factors");

	/** The b-matrices menu. */
	final JMenu extraOptionsMenu = new JMenu("b-Matrices");

	/** The preferences node of the editor. */
	private final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti/gradspec");

	/**
	 * Constructs the editor.
	 *
	 * @param owner the panel whose gradient specification file is set when the specification is saved.
	 */
	OptionsDialog(final GradientSpecPanel owner)
	{
		super(SwingUtilities.getWindowAncestor(owner), TITLE);
		this.owner = owner;
		this.unitsComboBox = new BFactorUnitsComboBox(this.prefs);
		final BFactorUnits units = this.unitsComboBox.readUnits(this.prefs);
		this.vectorsPanel = new GradientVectorsPanel(this);
		this.bMatrixPanel = new BMatrixPanel(this);
		this.setRowCount((Integer) this.countSpinner.getValue(), units);

		this.countSpinner.setToolTipText("Set the number of diffusion weightings");
		this.countSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent e)
			{
				OptionsDialog.this.setRowCount((Integer) OptionsDialog.this.countSpinner.getValue(),
											   OptionsDialog.this.unitsComboBox.readUnits(OptionsDialog.this.prefs));
			}
		});
		this.unitsComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				OptionsDialog.this.vectorsPanel.updateRows(OptionsDialog.this.unitsComboBox.readUnits(OptionsDialog.this.prefs));
				OptionsDialog.this.setModified(true);
			}
		});

		// the b-matrices are hidden until they are asked for
		this.extraOptionsCheckBox.setToolTipText("Select if you want to specify the b-matrices as well as the gradient vectors");
		this.extraOptionsCheckBox.addActionListener(new ExtraOptionsListener(this));
		this.extraOptionsPanel.setLayout(new GridBagLayout());
		this.extraOptionsPanel.setBorder(new TitledBorder("b-matrices"));
		GridBagConstrainer.constrain(this.extraOptionsPanel, new JScrollPane(this.bMatrixPanel),
									 0, 0, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0, 0, 0, 0, 0);
		this.extraOptionsPanel.setVisible(false);
		this.extraOptionsLabel.setVisible(false);
		this.extraOptionsMenu.setEnabled(false);

		// menus
		final JMenuBar menuBar = new JMenuBar();
		final JMenu fileMenu = new JMenu("File");
		final JMenuItem saveItem = new JMenuItem("Save As ...");
		saveItem.setToolTipText("Save the gradient specification to a file, and use it");
		saveItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				OptionsDialog.this.save();
			}
		});
		final JMenuItem closeItem = new JMenuItem("Close");
		closeItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				OptionsDialog.this.setVisible(false);
			}
		});
		fileMenu.add(saveItem);
		fileMenu.add(closeItem);
		menuBar.add(fileMenu);
		final JMenuItem computeItem = new JMenuItem("Compute from the gradient vectors");
		computeItem.setToolTipText("Fill in the b-matrices from the gradient vectors and b-factors");
		computeItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				OptionsDialog.this.computeBMatrices();
			}
		});
		this.extraOptionsMenu.add(computeItem);
		menuBar.add(this.extraOptionsMenu);
		this.setJMenuBar(menuBar);

		// layout
		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(topPanel, new JLabel("Number of diffusion weightings:"),
									 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 0, 0, 5);
		GridBagConstrainer.constrain(topPanel, this.countSpinner,
									 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 0, 0, 10);
		GridBagConstrainer.constrain(topPanel, new JLabel("b-factor units:"),
									 2, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 0, 0, 5);
		GridBagConstrainer.constrain(topPanel, this.unitsComboBox,
									 3, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 1.0, 0.0, 0, 0, 0, 0);
		final JPanel vectorsHolder = new JPanel();
		vectorsHolder.setLayout(new GridBagLayout());
		vectorsHolder.setBorder(new TitledBorder("Gradient vectors"));
		GridBagConstrainer.constrain(vectorsHolder, new JScrollPane(this.vectorsPanel),
									 0, 0, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0, 0, 0, 0, 0);

		this.getContentPane().setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.getContentPane(), topPanel,
									 0, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0, 5, 5, 5, 5);
		GridBagConstrainer.constrain(this.getContentPane(), vectorsHolder,
									 0, 1, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0, 0, 5, 5, 5);
		GridBagConstrainer.constrain(this.getContentPane(), this.extraOptionsCheckBox,
									 0, 2, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 5, 0, 5);
		GridBagConstrainer.constrain(this.getContentPane(), this.extraOptionsLabel,
									 0, 3, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 0, 5, 0, 5);
		GridBagConstrainer.constrain(this.getContentPane(), this.extraOptionsPanel,
									 0, 4, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0, 0, 5, 5, 5);
		this.pack();
		this.setModified(false);
	}

	/**
	 * Marks whether the specification in the editor differs from the one last saved; the title
	 * shows a star while it does.
	 *
	 * @param modified true if the specification has changed since it was last saved.
	 */
	void setModified(final boolean modified)
	{
		this.setTitle(modified ? TITLE + " *" : TITLE);
	}

	/**
	 * Sets the number of rows of the gradient vectors and b-matrices.
	 */
	private void setRowCount(final int nMeasurements, final BFactorUnits units)
	{
		this.vectorsPanel.setRowCount(nMeasurements, units);
		this.bMatrixPanel.setRowCount(nMeasurements);
		this.vectorsPanel.revalidate();
		this.bMatrixPanel.revalidate();
		this.setModified(true);
	}

	/**
	 * Gets the gradient specification entered in the editor. Each gradient vector is scaled so
	 * that, with the largest b-factor as the b-value of the specification, it gives its own
	 * b-factor; b-factors are converted to s/mm\u00b2.
	 *
	 * @return the gradient specification.
	 * @throws InvalidArgumentException if an entry is not valid.
	 */
	GradientSpec getGradientSpec() throws InvalidArgumentException
	{
		final int n = (Integer) this.countSpinner.getValue();
		final double scale = this.unitsComboBox.readUnits(this.prefs).getScale();
		final float[][] vectors = new float[n][];
		final double[] bValues = new double[n];
		double bMax = 0.0;
		for (int i = 0; i < n; i++)
		{
			vectors[i] = this.vectorsPanel.getVector(i);
			bValues[i] = vectors[i][3] * scale;
			if (bValues[i] < 0.0)
				throw new InvalidArgumentException("negative b-factor for diffusion weighting " + (i + 1));
			bMax = Math.max(bMax, bValues[i]);
		}
		final float[][] gradVectors = new float[n][3];
		for (int i = 0; i < n; i++)
		{
			final double length = Math.sqrt(vectors[i][0] * vectors[i][0] +
											vectors[i][1] * vectors[i][1] +
											vectors[i][2] * vectors[i][2]);
			if (length > 0.0 && bMax > 0.0)
			{
				final double factor = Math.sqrt(bValues[i] / bMax) / length;
				for (int c = 0; c < 3; c++)
					gradVectors[i][c] = (float) (vectors[i][c] * factor);
			}
		}
		float[][] bMatrices = null;
		if (this.extraOptionsCheckBox.isSelected())
		{
			bMatrices = new float[n][];
			for (int i = 0; i < n; i++)
			{
				final float[] matrix = this.bMatrixPanel.getVector(i);
				for (int c = 0; c < matrix.length; c++)
					matrix[c] = (float) (matrix[c] * scale);
				bMatrices[i] = matrix;
			}
		}
		return new GradientSpec(gradVectors, bMatrices, (float) bMax);
	}

	/**
	 * Fills in the b-matrices from the gradient vectors and b-factors.
	 */
	private void computeBMatrices()
	{
		try
		{
			final int n = (Integer) this.countSpinner.getValue();
			final float[][] matrices = new float[n][];
			for (int i = 0; i < n; i++)
			{
				final float[] v = this.vectorsPanel.getVector(i);
				final double length2 = v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
				final double b = (length2 > 0.0) ? v[3] / length2 : 0.0; // in the chosen units
				matrices[i] = new float[] {(float) (b * v[0] * v[0]), (float) (b * v[0] * v[1]), (float) (b * v[0] * v[2]),
										   (float) (b * v[1] * v[1]), (float) (b * v[1] * v[2]), (float) (b * v[2] * v[2])};
			}
			this.bMatrixPanel.setVectors(matrices);
			this.setModified(true);
		}
		catch (final InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		}
	}

	/**
	 * Saves the specification to a file chosen by the user, and sets the file in the owner panel.
	 */
	private void save()
	{
		final GradientSpec spec;
		try
		{
			spec = this.getGradientSpec();
		}
		catch (final InvalidArgumentException e)
		{
			this.showError(e.getMessage());
			return;
		}
		final XMLFileChooser chooser = new XMLFileChooser(true, "Save");
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith(".xml"))
			file = new File(file.getPath() + ".xml");
		try (OutputStream out = new FileOutputStream(file))
		{
			spec.writeTo(out);
			this.owner.setFile(file);
			this.setModified(false);
		}
		catch (final IOException e)
		{
			this.showError("could not save the gradient specification: " + e.getMessage());
		}
	}

	/**
	 * Shows an error message.
	 */
	private void showError(final String message)
	{
		JOptionPane.showMessageDialog(this, "Error: " + message + ".", TITLE, JOptionPane.ERROR_MESSAGE);
	}

} // class OptionsDialog
