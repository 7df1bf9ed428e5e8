package com.velsavia.dicom.association;

/**
 * A DICOM Application Entity on this machine (e.g. a send or query/retrieve window),
 * that talks to a remote DICOM node chosen by the user.
 */
public interface LocalApplicationEntity
{
	/**
	 * Gets the AE Title for this Application Entity.
	 *
	 * @return the local AE Title.
	 */
	String getAeTitle();

	/**
	 * Sets the remote DICOM node that this Application Entity talks to.
	 *
	 * @param node the remote DICOM node.
	 */
	void setRemoteNode(DicomNode node);
}
