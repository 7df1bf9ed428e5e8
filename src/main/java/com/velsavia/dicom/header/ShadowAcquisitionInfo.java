package com.velsavia.dicom.header;

import com.velsavia.util.InfoList;

/**
 * The modality-specific part of the shadow acquisition information of a Siemens header (CT or MR).
 *
 */
abstract class ShadowAcquisitionInfo
{
	/**
	 * Gets the information held in this section.
	 *
	 * @return the information, as an InfoList.
	 */
	public abstract InfoList toInfoList();
} // class ShadowAcquisitionInfo
