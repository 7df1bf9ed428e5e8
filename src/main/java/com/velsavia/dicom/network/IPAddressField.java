package com.velsavia.dicom.network;

import com.velsavia.dicom.association.DicomNode;
import com.velsavia.util.InvalidArgumentException;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JTextField;

/**
 * A text field for the I/P address (in dot format) or the host name of a DICOM node or a server.
 */
public class IPAddressField extends JTextField
{
	/**
	 * Creates an empty host address field.
	 */
	public IPAddressField()
	{
		super(12);
		this.setToolTipText("The I/P address (e.g. 192.168.0.234) or host name of the node");
	}

	/**
	 * Gets the address entered in this field.
	 * An entry of digits and dots is parsed as an I/P address, without any look-up;
	 * anything else is looked up as a host name.
	 *
	 * @return the address entered.
	 * @throws InvalidArgumentException if the field is empty.
	 * @throws UnknownHostException if the address is badly formatted or the host name is not known.
	 */
	public InetAddress getAddress()
		throws InvalidArgumentException, UnknownHostException
	{
		final String text = this.getText().trim();
		if (text.length() == 0)
			throw new InvalidArgumentException("enter the I/P address or host name for the node");
		if (text.matches("[0-9.]+"))
			return DicomNode.parseIpAddress(text);
		return InetAddress.getByName(text);
	}

	/**
	 * Shows the given address in this field in dot format.
	 *
	 * @param address the address to show, or null to clear the field.
	 * @throws InvalidArgumentException if the address is not an I/P (version 4) address.
	 */
	public void setAddress(final InetAddress address)
		throws InvalidArgumentException
	{
		if (address == null)
		{
			this.setText("");
			return;
		}
		if (!(address instanceof Inet4Address))
			throw new InvalidArgumentException("address " + address + " cannot be shown in dot format");
		this.setText(address.getHostAddress());
	}
}
