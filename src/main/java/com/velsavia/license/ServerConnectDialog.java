package com.velsavia.license;

import com.velsavia.dicom.network.IPAddressField;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * A dialog to decide which license server to connect to, and on which port.
 *
 */
public class ServerConnectDialog extends JDialog
{
	/*
	 * GUI components
	 */
	/**
	 * Radio button to connect by name.
	 */
	final JRadioButton byNameButton = new JRadioButton("By Name");
	
	/**
	 * Radio button to connect by address.
	 */
	private final JRadioButton byAddressButton = new JRadioButton("By I/P address");
	
	/**
	 * A text field where the user enters the server name.
	 */
	final JTextField serverField = new JTextField(8);

	/**
	 * Widget for when user wants to enter by address.
	 */
	final IPAddressField addressPicker = new IPAddressField();

	/**
	 * Spinner model for the port number.
	 */
    private final SpinnerNumberModel portModel = new SpinnerNumberModel(7969,
																		7500,
																		7999,
																		1);

    /**
	 * The spinner to use to select the port.
	 */
    private final JSpinner portSpinner = new JSpinner(this.portModel);

    /**
	 * Button to verify the connection.
	 */
	private final JButton verifyButton = new JButton("Verify");

	/**
	 * Button to confirm the connection.
	 */
	private final JButton confirmButton = new JButton("Confirm");

	/**
	 * Button to cancel the connection.
	 */
	private final JButton cancelButton = new JButton("Cancel");

	/**
	 * Flag to keep track of whether the dialog was cancelled.
	 */
	boolean confirmed = true;

	/**
	 * The parent dialog.
	 */
	private final JDialog owner;

	/**
	 * The key used to store the address in the preferences.
	 */
	private final static String ADDRESS_KEY = "aa";

	/**
	 * The key used to store the port in the preferences.
	 */
	private final static String PORT_KEY = "ab";
	
	// ---------------------------------------------------------------------
	//  Constructors
	// ---------------------------------------------------------------------

	/**
	 * Constructor.
	 */
	public ServerConnectDialog(final JDialog owner)
	{
		super(owner, "Connect to license server", true);
		this.owner = owner;
		
		this.byNameButton.setSelected(true); 	// connect by name is the default
		this.addressPicker.setEnabled(false);	// normally disabled - only used when connecting by address
		
        // set up button listeners
		AddressModeListener addressModeListener = new AddressModeListener(this);
        this.byNameButton.addActionListener(addressModeListener);
        this.byAddressButton.addActionListener(addressModeListener);

		// join the radio buttons together
        ButtonGroup group = new ButtonGroup();
        group.add(this.byNameButton);
        group.add(this.byAddressButton);
        
        // get last saved address
        try
		{
        	InetAddress lastAddress = loadSavedAddress();
        	if (lastAddress != null)
        	{
        		String hostName = lastAddress.getHostName();
        		String[] ipv4Bits = hostName.split("\\.");
        		if (ipv4Bits.length == 4)
        		{
        			// looks like an IPv4 address
        			try
					{
            			this.addressPicker.setAddress(lastAddress);
            			this.byAddressButton.doClick();
					}
					catch (InvalidArgumentException e)
					{
						this.serverField.setText(hostName);
					}
        			
        		}
        		else
        		{	// not an IPv4 address, maybe IPv6
        			String[] hexBits = hostName.split(":");
        			if (hexBits.length == 8)
        			{
        				// looks like an IPv6 address
            			try
    					{
                			this.addressPicker.setAddress(lastAddress);
                			this.byAddressButton.doClick();
    					}
    					catch (InvalidArgumentException e)
    					{
    						this.serverField.setText(hostName);
    					}
        			}
        			else
        				// neither IPv4 nor IPv6
        				// set the default string
        				this.serverField.setText(hostName);
        		}
        		
        	}
		}
		catch (UnknownHostException e)
		{
			// ignore - we just won't have a default
		}
        
        // get last saved port
        int lastPort = loadSavedPort();
        this.portModel.setValue(lastPort);

		// add tool tips to GUI components
		this.serverField.setToolTipText("The name of the license server");
		this.portSpinner.setToolTipText("The license server port number (min=7500, max=7999.");
		
		// assemble the dialog
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		this.verifyButton.setToolTipText("Click to verify the license server");
		this.verifyButton.addActionListener(new VerifyListener(this));
		this.confirmButton.setToolTipText("Click to connect to this license server");
		this.confirmButton.addActionListener(new ConnectListener(this));
		this.cancelButton.setToolTipText("Click to cancel");
		this.cancelButton.addActionListener(new CancelListener(this));
		GridBagConstrainer.constrain(buttonPanel, new JPanel(), 0, 0, 1, 1,
					 				 GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, this.verifyButton, GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 5, 0, 5, 0);
		GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.2, 0.2, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, this.confirmButton, GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 5, 0, 5, 0);
		GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER, 0.2, 0.2, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, this.cancelButton, GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.CENTER, 0.0, 0.0, 5, 0, 5, 0);
		GridBagConstrainer.constrain(buttonPanel, new JPanel(), GridBagConstraints.RELATIVE, 0, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.EAST, 1.0, 1.0, 0, 0, 0, 0);
		Container container = getContentPane();
		container.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(container,
									 new JLabel("License server:"),
									 0, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0, 0, 10, 0, 5);
		GridBagConstrainer.constrain(container, this.byNameButton, 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0, 0, 5, 0, 5);
		GridBagConstrainer.constrain(container, this.serverField, 2, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 5, 0, 5, 0);

		GridBagConstrainer.constrain(container, this.byAddressButton, 1, 1, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST, 0.0, 0.0, 0, 5, 0, 5);
		GridBagConstrainer.constrain(container, this.addressPicker, 2, 1, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, 0, 0, 0, 5);

		GridBagConstrainer.constrain(container, new JLabel("Port"), 1, 2, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 10, 0, 5);
		GridBagConstrainer.constrain(container, this.portSpinner, 2, 2, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 5, 0, 5, 0);
		GridBagConstrainer.constrain(container, buttonPanel, 0, 3, 0, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 5, 0, 5, 0);

		this.pack();
		FrameUtils.centreComponent(this, owner);
	} // constructor

	// ---------------------------------------------------------------------
	// Instance methods
	// ---------------------------------------------------------------------

	/**
	 * Tests to see if the user pressed the "Cancel" button.
	 * @return true if the dialog was cancelled.
	 */
	boolean isConfirmed()
	{
		return this.confirmed;
	}
	
	/**
	 * Returns the address entered by the user.
	 * @throws InvalidArgumentException if the user entered an invalid address.
	 */
	InetAddress getAddress()
		throws InvalidArgumentException
	{
		String candidateName;
		if (this.byNameButton.isSelected())
		{
			candidateName = this.serverField.getText().trim();
			if (candidateName == null || candidateName.length() == 0)
				throw new InvalidArgumentException("enter the name of the license server");
	
			// may throw UnknownHostException
			try
			{
				return InetAddress.getByName(candidateName);
			}
			catch (UnknownHostException e)
			{
				throw new InvalidArgumentException(candidateName + ": unknown host");
			}
		}
		// else get from the pick widget
		try
		{
			return this.addressPicker.getAddress(); 
		}
		catch (UnknownHostException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the port number entered by the user.
	 */
	int getPort()
	{
		return this.portModel.getNumber().intValue();
	}
	
	/**
	 * Sets the enabled state of this dialog.
	 * This method is public as an override of Component's setEnabled()
	 * method.
	 *
	 * @see	java.awt.Component#isEnabled
	 * @see java.awt.Component#setEnabled
	 */
	public void setEnabled(boolean enabled)
	{
		this.serverField.setEnabled(enabled);
		this.addressPicker.setEnabled(enabled);
		if (enabled)
			if (this.byNameButton.isSelected())
			{
				this.serverField.setEnabled(true);
				this.addressPicker.setEnabled(false);
			}
			else
			{
				this.serverField.setEnabled(false);
				this.addressPicker.setEnabled(true);
			}
		this.byNameButton.setEnabled(enabled);
		this.byAddressButton.setEnabled(enabled);
		this.portSpinner.setEnabled(enabled);
		this.verifyButton.setEnabled(enabled);
		this.confirmButton.setEnabled(enabled);
		this.cancelButton.setEnabled(enabled);
	} // setEnabled()
	
	/**
	 * Load the saved IP address for the license server.
	 * @return the last saved address, if any
	 * @throws UnknownHostException if the saved address has an illegal length
	 */
	static InetAddress loadSavedAddress()
		throws UnknownHostException
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		String saved = prefs.get(ADDRESS_KEY, "");
		if (saved != null && saved.length() > 0)
		{
			// expect a string like "[xxx, xxx, xxx, xxx]"
			int leftBracket = saved.indexOf('[');
			int rightBracket = saved.indexOf(']');
			if (leftBracket >= 0 && rightBracket >= leftBracket)
			{
				String addressOnly = saved.substring(leftBracket + 1, rightBracket);
				String[] tokens = addressOnly.split(",");
				if (tokens != null && tokens.length > 0)
				{
					int count = 0;
					byte[] bytesAddress = new byte[tokens.length];
					for (String token : tokens)
						try
						{
							bytesAddress[count++] = Byte.valueOf(token.trim());
						}
						catch (NumberFormatException e)
						{
							return (InetAddress)null;
						}
					return InetAddress.getByAddress(bytesAddress);
				}
			}
		}
		return (InetAddress)null;
	} // loadSavedAddress()
	
	/**
	 * Saves the IP address for the license server.
	 * The address is saved as a string of the form "[xxx, xxx, xxx, xxx]".
	 * @param address the address to save, or null to clear any record of the last address.
	 */
	static void saveAddress(InetAddress address)
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		if (address == null)
			prefs.put(ADDRESS_KEY, "");
		else
		{
			byte byteAddress[] = address.getAddress();
			prefs.put(ADDRESS_KEY, Arrays.toString(byteAddress));
		}
	} // saveAddress()

	/**
	 * Load the saved port number for the license server.
	 * @return the last saved port, if any, otherwise the default.
	 */
	static int loadSavedPort()
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		return prefs.getInt(PORT_KEY, 7969);
	} // loadSavedPort()
	
	/**
	 * Saves the port number for the license server.
	 * @param port the port
	 */
	static void savePort(int port)
	{
		Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
		prefs.putInt(PORT_KEY, port);
	} // savePort()
	
} // class ServerConnectDialog
