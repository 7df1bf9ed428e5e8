package com.velsavia.dicom;

/**
 * a describer for a decoded DICOM tag, for use by DicomDictionary.
 *
 */
public class DicomTagDescriptor {
	/**
	 * The DICOM data element tag being decoded.
	 */
	final DicomTag tag;

	/**
	 * The DICOM Value Representation for this tag.
	 */
	final VR valueRepresentation;
	/**
	 * The description of the DICOM tag, i.e. (using the DICOM names). 
	 */
	final String description;

	/**
	 * The DICOM Value Multiplicity for this tag, minimum.
	 */
	final int vmMin;

	/**
	 * The DICOM Value Multiplicity for this tag, maximum.
	 */
	final int vmMax;
	

	/**
	 * Constructor for a DICOM tag with a Value Multiplicity of 1.
	 * @param tag the DICOM tag to describe.
	 * @param valueRepresentation the DICOM Value Repesentation of the tag.
	 * @param description the description of the tag.
	 */
	DicomTagDescriptor(DicomTag tag, VR valueRepresentation, String description) {
		// A fixed multiplicity of 1 is stored as vmMin = vmMax = 1.
		this(tag, valueRepresentation, 1, 1, description);
	} // DicomTagDescriptor(..)


	/**
	 * Constructor for a DICOM tag.
	 * @param tag the DICOM tag to describe.
	 * @param valueRepresentation the DICOM Value Repesentation of the tag.
	 * @param vm the DICOM Value Multiplicity of the tag.
	 * @param description the description of the tag.
	 */
	DicomTagDescriptor(DicomTag tag, VR valueRepresentation, int vm, String description) {
		// A fixed multiplicity n is stored as the range n..n.
		this(tag, valueRepresentation, vm, vm, description);
	} // DicomTagDescriptor(..)
	
	/**
	 * Constructor for a DICOM tag.
	 * @param tag the DICOM tag to describe.
	 * @param valueRepresentation the DICOM Value Repesentation of the tag.
	 * @param vmMin the minimum DICOM Value Multiplicity of the tag.
	 * @param vmMax the maximum DICOM Value Multiplicity of the tag.
	 * @param description the description of the tag.
	 */
	DicomTagDescriptor(DicomTag tag, VR valueRepresentation, int vmMin, int vmMax, String description) {
		// No checks are made: vmMin need not be at most vmMax, and null arguments are accepted
		// until toString() dereferences them.
		super();
		this.tag = tag;
		this.valueRepresentation = valueRepresentation;
		this.vmMin = vmMin;
		this.vmMax = vmMax;
		this.description = description;
	} // DicomTagDescriptor(..)


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.tag.toString() + 
			" VR=" + this.valueRepresentation.toString() +  
			" VM=");
		// For example, 3 and 3 gives "VM=3", 1 and 3 gives "VM=[1..3]", and 1 and
		// Integer.MAX_VALUE gives "VM=[1..N]".
		if (this.vmMin == this.vmMax)
			sb.append(Integer.toString(this.vmMin));
		else {
			sb.append("[" + this.vmMin + "..");
			// Integer.MAX_VALUE stands for an unbounded maximum, printed as N.
			if (this.vmMax == Integer.MAX_VALUE)
				sb.append("N");
			else
				sb.append(Integer.toString(this.vmMax));
			sb.append("]");
		}
		sb.append(" " + this.description);
		return sb.toString();
	}
	
} // class DicomTagDescriptor
