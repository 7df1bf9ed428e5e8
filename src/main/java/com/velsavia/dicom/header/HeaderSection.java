package com.velsavia.dicom.header;

import com.velsavia.util.InfoList;

/**
 * A modality-specific section of a Siemens header: the CT or MR acquisition information.
 *
 */
abstract class HeaderSection
{
	/**
	 * Gets the information held in this section.
	 *
	 * @return the information, as an InfoList.
	 */
	public abstract InfoList toInfoList();
} // class HeaderSection
