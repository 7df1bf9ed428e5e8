package com.velsavia.dicom;

import com.velsavia.platform.Platform;

/**
 * A dictionary of DICOM tags.
 * <p>
  * There is one {@link DicomDictionary} for each {@link Manufacturer}.
 *
 */
public class DicomDictionary {
	/**
	 * The default (standard DICOM) dictionary.
	 */
	private static final DicomDictionary dicomDictionary = new DicomDictionary(Manufacturer.DICOM);
	
	/**
	 * The dictionary for GEMS.
	 */
	private static final DicomDictionary gemsDictionary = new DicomDictionary(Manufacturer.GEMS);

	/**
	 * The dictionary for Philips.
	 */
	private static final DicomDictionary philipsDictionary = new DicomDictionary(Manufacturer.PHILIPS);

	/**
	 * The dictionary for Siemens.
	 */
	private static final DicomDictionary siemensDictionary = new DicomDictionary(Manufacturer.SIEMENS);

	/**
	 * The dictionary for Velsavia.
	 */
	private static final DicomDictionary velsaviaDictionary = new DicomDictionary(Manufacturer.VELSAVIA);

	/**
	 * The list of groups in this dictionary.
	 */
	private DicomElementGroup[] groups;
	
	/**
	 * Returns the default (standard DICOM) dictionary.
	 */
	static DicomDictionary getDefault() {
		return dicomDictionary;
	} // getDefault()

	/**
	 * Returns the dictionary for a manufacturer.
	 * @param manufacturer specifies the manufacturer whose dictionary is required.
	 * @return the DICOM dictionary for a specific manufacturer.
	 */
	public static DicomDictionary forManufacturer(Manufacturer manufacturer) {
		// A null manufacturer throws NullPointerException from the switch; any constant not listed
		// gets null, which callers such as main() must check.
		switch (manufacturer) {
			case DICOM:    return dicomDictionary;
			case GEMS:     return gemsDictionary;
			case PHILIPS:  return philipsDictionary;
			case SIEMENS:  return siemensDictionary;
			case VELSAVIA: return velsaviaDictionary;
			default: return null;
		} // switch
	} // forManufacturer(..)
	
	/**
	 * Constructor that builds the dictionary from the element groups of the given manufacturer.
	 */
	private DicomDictionary(Manufacturer manufacturer) {
		// Runs during class initialization for all five dictionaries, so every listed manufacturer
		// must be known to DicomGroup or class initialization fails.
		super();

		try {
			short[] groupNumbers = DicomGroup.getGroupsFor(manufacturer);
			int length = groupNumbers.length;
			this.groups = new DicomElementGroup[length];
			// The groups keep the order returned by getGroupsFor(), which is also the order
			// lookup() searches and toString() prints.
			for (int i = 0; i < length; i++) {
				this.groups[i] = DicomElementGroup.lookup(manufacturer, groupNumbers[i]);
			}	
		}
		catch (UnknownManufacturerException e) {
			// Rethrown as an unchecked error because a static field initializer cannot throw the
			// checked exception.
			throw new InternalError("cannot initialise dictionary for Manufacturer " + manufacturer.toString() + 
				": " + e.getMessage());
		}
		
	} // constructor(..)


	/**
	 * Looks up a DICOM tag that is expected to be in this dictionary.
	 * <p>
	 * <em>A group length tag (element 0) that is not in the dictionary is described as
	 * "Group xxxx Length".</em>
	 * @param tag the DICOM tag that is required for decoding.
	 * @return a descriptor describing the DicomTag; or <em>null</em> if the tag is not known.
	 */
	public DicomTagDescriptor lookup(DicomTag tag) {
		// look for the group in this dictionary:
		int group = tag.group();
		int element = tag.element();
		int l = this.groups.length;
		// Linear search; the first descriptor matching both group and element wins, and a matching
		// group without the element does not stop the search.
		for (DicomElementGroup g : this.groups) {
			if (group == g.getGroup()) {
				for (DicomTagDescriptor e : g.elements) {
					if (e.tag.element() == element)
						return e;
				}
			}
		}	
		// Element 0 of any group without its own entry is described as an unsigned long group
		// length; a new descriptor is built on each call.
		if (element == 0)
			return new DicomTagDescriptor(tag, VR.UNSIGNED_LONG, "Group " + DicomTag.toHex(group) + " Length");
		return null;
	} // lookup


	/**
	 * Prints this dictionary in readable form.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (DicomElementGroup g : this.groups) {
			sb.append("Group " + DicomTag.toHex(g.getGroup()) + ":" + Platform.LINE_SEPARATOR);
			for (DicomTagDescriptor e : g.elements) {
				sb.append("  " + e.toString() + Platform.LINE_SEPARATOR);
			}
		}	
		return sb.toString();
	} // toString


	/**
	 * Test program.
	 * @param args program arguments
	 */
	public static void main(String[] args) {
		// Iterates over every enum constant, including any that has no dictionary.
		for (Manufacturer manufacturer : Manufacturer.values()) {
			System.out.println("For manufacturer " + manufacturer.toString() + ":");
			DicomDictionary d = DicomDictionary.forManufacturer(manufacturer);
			if (d != null)
				System.out.println(d.toString());
			else
				System.out.println("  No dictionary");
		}	
	} // main(..)


} // class DicomDictionary
