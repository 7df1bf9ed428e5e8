package com.velsavia.dicom.association;

import com.velsavia.dicom.network.IPAddressField;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Allows editing of a DICOM node.
 */
public class NodeInputPanel extends JPanel
{
	/**
	 * The text field for the node name (only present if local = true).
	 */
	private final JTextField nameField = new JTextField(8);
	/**
	 * The text field for the IP address or host name.
	 */
	private final IPAddressField hostField = new IPAddressField();
	/**
	 * The text field for the port number from the remote host.
	 */
	private final JTextField portField = new JTextField(4);
	/**
	 * The text field for the Application Entity title.
	 */
	private final JTextField aeTitleField = new JTextField(16);
	/**
	 * The label for the name field (only present if local = true).
	 */
	private final JLabel nameLabel = new JLabel("Name");
	/**
	 * The label for the address or host name field.
	 */
	private final JLabel addressLabel = new JLabel("I/P address");
	/**
	 * The label for the port number field.
	 */
	private final JLabel portLabel = new JLabel("Port");
	/**
	 * The label for the Application Entity title field.
	 */
	private final JLabel aeTitleLabel = new JLabel("AE Title");
	/**
	 * Whether the node's name and address can be edited.
	 */
	private final boolean local;

	/**
	 * Constructor when user will provide all details of the node.
	 *
	 * @param local true if the (local) node name and the address or host name
	 *              will be requested; false to use the local host
	 */
	public NodeInputPanel(final boolean local)
	{
		// When local is false, the name and address fields are never added to the panel and
		// getNode() ignores whatever they hold.
		super();
		this.local = local;

		this.nameField.setToolTipText("The (local) name of the node");
		this.portField.setToolTipText("The port number for connection to the node");
		this.aeTitleField.setToolTipText("The node's Application Entity title");

		// Row 0 holds the name and address only when local; row 1 always holds the port and AE
		// title. With a RELATIVE x, each component goes to the right of the one added before it in
		// the same row, so the order of the calls fixes the left-to-right order.
		this.setLayout(new GridBagLayout());

		// allow editing of the node's name and address
		if (local)
		{
			GridBagConstrainer.constrain(this,
				this.nameLabel,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,
				0, 10, 0, 5);
			// Fields use HORIZONTAL fill so they stretch; labels use NONE and sit at the east edge
			// of their cells, against the field they label.
			GridBagConstrainer.constrain(this,
				this.nameField,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1.0, 0.0,
				5, 0, 5, 0);
			GridBagConstrainer.constrain(this,
				this.addressLabel,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,
				0, 5, 0, 5);
			GridBagConstrainer.constrain(this,
				this.hostField,
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER,
				1.0, 0.0,
				5, 0, 5, 5);
		}
		// the port and AE title are always required
		GridBagConstrainer.constrain(this,
			this.portLabel,
			GridBagConstraints.RELATIVE, 1,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.EAST,
			0.0, 0.0,
			0, 10, 0, 5);
		GridBagConstrainer.constrain(this,
			this.portField,
			GridBagConstraints.RELATIVE, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			5, 0, 5, 0);
		GridBagConstrainer.constrain(this,
			this.aeTitleLabel,
			GridBagConstraints.RELATIVE, 1,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.EAST,
			0.0, 0.0,
			0, 5, 0, 5);
		GridBagConstrainer.constrain(this,
			this.aeTitleField,
			GridBagConstraints.RELATIVE, 1,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.CENTER,
			1.0, 0.0,
			5, 0, 5, 5);
	} // end of constructor with local arg

	/**
	 * Get the DicomNode that this NodeInputPanel represents.
	 * If the contents of the text fields are not usable, an InvalidArgumentException
	 * will be thrown.
	 *
	 * @return the DicomNode represented by this NodeInputPanel object.
	 */
	public DicomNode getNode()
		throws InvalidArgumentException
	{
		String name;
		InetAddress address;

		try
		{
			if (this.local)
			{
				// Trimming makes a whitespace-only entry count as empty and be rejected.
				name = this.nameField.getText().trim();
				if (name == null || name.length() == 0)
					throw new InvalidArgumentException("enter the (local) name for the node");
				address = this.hostField.getAddress();
			}
			else
			{
				name = "LocalNode";
				try
				{
					// getLocalHost() throws UnknownHostException when this machine's own host name
					// cannot be resolved; the loopback name is then tried instead.
					address = InetAddress.getLocalHost();
				}
				catch (UnknownHostException e)
				{
					address = InetAddress.getByName("localhost");
				}
			}
		}
		catch (UnknownHostException e)
		{
			throw new InvalidArgumentException(e.getMessage(), e);
		}

		String portText = this.portField.getText().trim();
		if (portText == null || portText.length() == 0)
			throw new InvalidArgumentException("enter the port number for the node");
		int port;
		try
		{
			// parseInt rejects non-digit text and values outside the int range, e.g.
			// "99999999999".
			port = Integer.parseInt(portText);
		}
		catch (NumberFormatException e)
		{
			throw new InvalidArgumentException(portText + " is not a valid port number");
		}
		// Accepted ports are 1 to 65535 (0xffff) inclusive; for example " 0080 " parses to 80 and
		// is accepted, while "0" and "70000" are rejected.
		if (port <= 0)
			throw new InvalidArgumentException(portText + " is not a valid port number (must be positive)");
		if (port > 0xffff)
			throw new InvalidArgumentException(portText + " is not a valid port number (must be less than 65535)");
		String aeTitle = this.aeTitleField.getText().trim();
		if (aeTitle == null || aeTitle.length() == 0)
			throw new InvalidArgumentException("enter the remote Application Entity title");

		return new DicomNode(name, address, port, aeTitle);
	}

	/**
	 * Set this NodeInputPanel with the given node.
	 *
	 * @param node the DicomNode object to be represented by this panel.
	 *             Note that this object may be null in which case all the panel's entries
	 *             will be cleared.
	 */
	public void setNode(final DicomNode node)
	{
		if (node == null)
		{
			this.nameField.setText("");
			this.portField.setText("");
			this.aeTitleField.setText("");
			try
			{
				this.hostField.setAddress((InetAddress) null);
			}
			catch (InvalidArgumentException e)
			{
				// Clearing the host field has no fallback, so a failure is ignored.
				;
			}
		}
		else
		{
			this.nameField.setText(node.getName());
			this.portField.setText(Integer.toString(node.getPort()));
			this.aeTitleField.setText(node.getAeTitle());
			try
			{
				this.hostField.setAddress(node.getAddress());
			}
			catch (InvalidArgumentException e)
			{
				// If the node's address cannot be shown, the host field is cleared rather than
				// left showing the previous node's address; the other fields have already been
				// set.
				try
				{
					this.hostField.setAddress((InetAddress) null);
				}
				catch (InvalidArgumentException e2)
				{
					;
				}
			}
		}

	} // end of setNode method

	/**
	 * Method to enable or disable the fields of this panel.
	 *
	 * @param state true to enable fields, false to disable them.
	 */
	@Override
	public void setEnabled(final boolean state)
	{
		// The panel's own enabled flag is not changed; only its labels and fields are. The name
		// and address components are toggled even when they are not on the panel.
		this.nameField.setEnabled(state);
		this.hostField.setEnabled(state);
		this.portField.setEnabled(state);
		this.aeTitleField.setEnabled(state);
		this.nameLabel.setEnabled(state);
		this.addressLabel.setEnabled(state);
		this.portLabel.setEnabled(state);
		this.aeTitleLabel.setEnabled(state);
	}
} // end of NodeInputPanel class
