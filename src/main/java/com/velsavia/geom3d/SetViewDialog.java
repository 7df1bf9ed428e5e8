package com.velsavia.geom3d;

import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A dialog for setting the 3D view of a 3D images or models.
 * <p>
 * 
 */
@SuppressWarnings("serial")
class SetViewDialog extends JDialog {
		
	/**
	 * The default observer distance.
	 */
	private static final double DEFAULT_OBSERVER_DISTANCE = 400.0;
	
	/**
	 * The default angle around the vertical.
	 */
	private static final int DEFAULT_THETA = -135;
	
	/**
	 * The default angle up from the horizontal.
	 */
	private static final int DEFAULT_PHI = 15;
	
	/**
	 * The default camera rotation angle.
	 */
	private static final int DEFAULT_PSI = 0;
	
	/**
	 * The main Frame containing the 3D view.
	 */
	final ImageDisplayFrame3D frame3D;
	
	/**
	 * The text field for the observer distance.
	 */
	private final JFormattedTextField distanceTextField = new JFormattedTextField(Double.valueOf(SetViewDialog.DEFAULT_OBSERVER_DISTANCE));
	
	/**
	 * The spinner for the azimuthal angle (longitude), in degrees.
	 */
	private final JSpinner thetaSpinner = 
			new JSpinner(new SpinnerNumberModel(SetViewDialog.DEFAULT_THETA, -180, 181, 1));
	
	/**
	 * The spinner for the zenith angle (latitude), in degrees.
	 */
	private final JSpinner phiSpinner = 
			new JSpinner(new SpinnerNumberModel(SetViewDialog.DEFAULT_PHI, -90, 90, 1));

	/**
	 * The spinner for the camera rotation angle, in degrees.
	 */
	private final JSpinner psiSpinner = 
			new JSpinner(new SpinnerNumberModel(SetViewDialog.DEFAULT_PSI, -180, 180, 1));
	
	/**
	 * Constructs an SetViewDialog with the given <code>ImageDisplayFrame3D</code> as parent.
	 * @param frame3D the parent <code>ImageDisplayFrame3D</code> for this <code>SetViewDialog</code>.
	 */
	SetViewDialog(final ImageDisplayFrame3D frame3D) {
		super(frame3D, "Set view", false);
		
		this.frame3D = frame3D;
		
		this.distanceTextField.setToolTipText("The radial distance from the observer to the origin");
		this.thetaSpinner.setToolTipText("The azimuthal angle (longitude) [-180..180]");
		this.phiSpinner.setToolTipText("The zenith angle (latitude) [-90..90]");
		this.psiSpinner.setToolTipText("The camera rotation angle [-180..180]");
		

		JPanel settingsPanel = new JPanel();
		settingsPanel.setLayout(new GridBagLayout());
		
		this.distanceTextField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent ae) {
				if (SetViewDialog.this.frame3D.imageDisplayCanvas3D != null) {
					try {
						SetViewDialog.this.frame3D.imageDisplayCanvas3D.setCamera(SetViewDialog.this.getDistance(),
																				  SetViewDialog.this.getTheta(),
																				  SetViewDialog.this.getPhi(),
																				  SetViewDialog.this.getPsi());
					}
					catch (InvalidArgumentException e) {
						SetViewDialog.this.showError(e.getMessage());
					}
				}
			}
		});

		ChangeListener cl = new ViewChangedListener();
		this.thetaSpinner.addChangeListener(cl);
		this.phiSpinner.addChangeListener(cl);
		this.psiSpinner.addChangeListener(cl);

		
		GridBagConstrainer.constrain(settingsPanel,
				new JLabel("Observer distance:"), // the component
				0,  // gridx - first item
				0,  // gridy - first row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,	// fill parameter
				GridBagConstraints.WEST,	// anchor
				0.0D,						// weightx
				0.0D,						// weighty 
				GridBagConstraints.NONE,	// internal padding
				0, 0,						// internal padding top, left
				5);						// external padding
		
		GridBagConstrainer.constrain(settingsPanel,
				this.distanceTextField, 				// component
				1,  												// gridx - second item
				0,  					   							// gridy - first row
				1,  												// gridwidth
				1,  												// gridheight
				GridBagConstraints.HORIZONTAL,  					// fill parameter
				GridBagConstraints.WEST,  							// anchor
				1D,  												// weightx
				0D,  												// weighty 
				GridBagConstraints.NONE, 							// internal padding
				0, 0,												// internal padding top, left
				0);					// external padding
		
		GridBagConstrainer.constrain(settingsPanel,
				new JLabel("mm"), // component 
				2,  												// gridx - last item
				0,  												// gridy - first row
				1, 													// gridwidth
				1,  												// gridheight
				GridBagConstraints.NONE,   							// fill parameter
				GridBagConstraints.WEST,   							// anchor
				0D,  												// weightx
				0D,  												// weighty 
				GridBagConstraints.NONE, 							// internal padding
				0, 5, 												// internal padding top, left
				0);					// external padding

		GridBagConstrainer.constrain(settingsPanel,
				new JLabel("Longitude:"), // the component
				0,  // gridx - first item
				1,  // gridy - second row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,	// fill parameter
				GridBagConstraints.WEST,	// anchor
				0.0D,						// weightx
				0.0D,						// weighty 
				GridBagConstraints.NONE,	// internal padding
				0, 0,						// internal padding top, left
				5);						// external padding
		
		GridBagConstrainer.constrain(settingsPanel,
				this.thetaSpinner, 				// component
				1,  // gridx - second item
				1,  // gridy - second row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.HORIZONTAL,  // fill parameter
				GridBagConstraints.WEST,  // anchor
				1D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 0, // internal padding top, left
				0);					// external padding
		
		GridBagConstrainer.constrain(settingsPanel,
				new JLabel("deg."), // component 
				2,  // gridx - last item
				1,  // gridy - second row
				1, 	// gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,   // fill parameter
				GridBagConstraints.WEST,   // anchor
				0D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 5, // internal padding top, left
				0);					// external padding

		GridBagConstrainer.constrain(settingsPanel,
				new JLabel("Latitude:"), // the component
				0,  // gridx - first item
				2,  // gridy - third row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,	// fill parameter
				GridBagConstraints.WEST,	// anchor
				0.0D,						// weightx
				0.0D,						// weighty 
				GridBagConstraints.NONE,	// internal padding
				0, 0,						// internal padding top, left
				5);						// external padding
		
		GridBagConstrainer.constrain(settingsPanel,
				this.phiSpinner, // component
				1,  // gridx - second item
				2,  // gridy - third row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.HORIZONTAL,  // fill parameter
				GridBagConstraints.WEST,  // anchor
				1D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 0, // internal padding top, left
				0);					// external padding
		
		GridBagConstrainer.constrain(settingsPanel,
				new JLabel("deg."), // the component 
				2,  // gridx - last item
				2,  // gridy - third row
				1, 	// gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,   // fill parameter
				GridBagConstraints.WEST,   // anchor
				0D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 5, // internal padding top, left
				0);					// external padding

		GridBagConstrainer.constrain(settingsPanel,
				new JLabel("Camera rotation:"), // the component
				0,  // gridx - first item
				3,  // gridy - fourth row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,	// fill parameter
				GridBagConstraints.WEST,	// anchor
				0.0D,						// weightx
				0.0D,						// weighty 
				GridBagConstraints.NONE,	// internal padding
				0, 0,						// internal padding top, left
				5);						// external padding
		
		GridBagConstrainer.constrain(settingsPanel,
				this.psiSpinner, // component
				1,  // gridx - second item
				3,  // gridy - fourth row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.HORIZONTAL,  // fill parameter
				GridBagConstraints.WEST,  // anchor
				1D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 0, // internal padding top, left
				0);					// external padding
		
		GridBagConstrainer.constrain(settingsPanel,
				new JLabel("deg."), // the component 
				2,  // gridx - last item
				3,  // gridy - fourth row
				1, 	// gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,   // fill parameter
				GridBagConstraints.WEST,   // anchor
				0D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 5, // internal padding top, left
				0);					// external padding

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		
		JButton applyButton = new JButton("Apply");
		applyButton.setMargin(ComponentUtils.NULL_INSETS);
		applyButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(final ActionEvent ae) {
				if (SetViewDialog.this.frame3D.imageDisplayCanvas3D != null) {
					try {
						SetViewDialog.this.frame3D.imageDisplayCanvas3D.setCamera(SetViewDialog.this.getDistance(),
																				  SetViewDialog.this.getTheta(),
																				  SetViewDialog.this.getPhi(),
																				  SetViewDialog.this.getPsi());
					}
					catch (InvalidArgumentException e) {
						SetViewDialog.this.showError(e.getMessage());
					}
				}
			}
		});
		
		applyButton.setToolTipText("Apply the view settings");
		
		DoneButton doneButton = new DoneButton(this, "Done", "Finish with Set View");

		GridBagConstrainer.constrain(buttonPanel,
				new JPanel(),
				0,	// gridx - first item
				0,	// gridy - first row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.HORIZONTAL,  // fill parameter
				GridBagConstraints.WEST,  // anchor
				1D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 0,						// internal padding top, left
				0);					// external padding

		GridBagConstrainer.constrain(buttonPanel,
				applyButton,
				1,	// gridx - second item
				0,	// gridy - first row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,  // fill parameter
				GridBagConstraints.EAST,  // anchor
				0D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 0,						// internal padding top, left
				0);					// external padding

		GridBagConstrainer.constrain(buttonPanel,
				doneButton,
				2,	// gridx - third item
				0,	// gridy - first row
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.NONE,  // fill parameter
				GridBagConstraints.EAST,  // anchor
				0D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 0,						// internal padding top, left
				2);					// external padding

		final Container cp = this.getContentPane();
		cp.setLayout(new GridBagLayout());
		
		GridBagConstrainer.constrain(cp,
				settingsPanel,
				0,	// gridx
				0,	// gridy
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.BOTH,  // fill parameter
				GridBagConstraints.CENTER,  // anchor
				1D,  // weightx
				1D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 0,						// internal padding top, left
				0);					// external padding

		GridBagConstrainer.constrain(cp,
				buttonPanel,
				0,	// gridx
				1,	// gridy
				1,  // gridwidth
				1,  // gridheight
				GridBagConstraints.HORIZONTAL,  // fill parameter
				GridBagConstraints.SOUTH,  // anchor
				1D,  // weightx
				0D,  // weighty 
				GridBagConstraints.NONE, // internal padding
				0, 0,						// internal padding top, left
				0);					// external padding

		this.pack();

		// make it appear just above and to the left of the ImageDisplayFrame3D window
		final Dimension dims = this.getSize();
		final Point point = frame3D.getLocation();
		this.setLocation((int)(point.getX() - dims.getWidth()), (int)(point.getY() - dims.getHeight()));
		FrameUtils.makeFullyVisible(this);
	}
	
	/**
	 * Gets the observer distance.
	 * @return the observer distance.
	 * @throws InvalidArgumentException if the value in the field was not valid.
	 */
	final double getDistance() throws InvalidArgumentException {
		try {
			return ((Double)this.distanceTextField.getValue()).doubleValue();
		}
		catch (NumberFormatException e) {
			throw new InvalidArgumentException("bad observer-object distance: " + e.getMessage());
		}
	}
	
	/**
	 * Gets the azimuthal angle (longitude).
	 * @return the azimuthal angle in radians.
	 */
	final double getTheta() { 
		int val = ((Integer)(this.thetaSpinner.getValue())).intValue();
		if (val == 181) {
			this.thetaSpinner.setValue(-179);
			val = -179;
		}
		if (val == -180) {
			this.thetaSpinner.setValue(180);
			val = 180;
		}
		return val * Math.PI / 180.0; 
	}
	
	/**
	 * Gets the zenith angle (latitude).
	 * @return the zenith angle in radians.
	 */
	final double getPhi() {return ((Integer)(this.phiSpinner.getValue())).intValue() * Math.PI / 180.0; }

	/**
	 * Gets the camera rotation angle around the z-axis.
	 * @return the camera rotation angle in radians.
	 */
	final double getPsi() {return ((Integer)(this.psiSpinner.getValue())).intValue() * Math.PI / 180.0; }

	/**
	 * Shows an error dialog box with the specified error message.
	 * @param message the error message.
	 */
	final void showError(final String message) {
		Beep.boop();
		JOptionPane.showMessageDialog(this, "Error: " + message + ".", "Error!", JOptionPane.ERROR_MESSAGE);		
	}

	/**
	 * A <code>ChangeListener</code> that responds to changes in the view settings.
	 * <p>
	 * 
	 */
	class ViewChangedListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent e) {
			if (SetViewDialog.this.frame3D.imageDisplayCanvas3D != null) {
				try {
					SetViewDialog.this.frame3D.imageDisplayCanvas3D.setCamera(SetViewDialog.this.getDistance(),
																			  SetViewDialog.this.getTheta(),
																			  SetViewDialog.this.getPhi(),
																			  SetViewDialog.this.getPsi());
				}
				catch (InvalidArgumentException e2) {
					SetViewDialog.this.showError(e2.getMessage());
				}
			}		
		}

	}
}
