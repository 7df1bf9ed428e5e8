package com.velsavia.dicom;

/**
 * Identifies MRI manufacturers, based on the value of tag (0008,0070).
 */
public enum Manufacturer
{
	DICOM( new String[]{ "Dicom" } ),
	GEMS( new String[]{ "GEMS", "GE Medical Systems" } ),
	SIEMENS( new String[]{ "Siemens" } ),
	PHILIPS( new String[]{ "Philips" } ),
	PICKER( new String[]{ "Picker" } ),
	ELSCINT( new String[]{ "Elscint" } ),
	SHIMADZU( new String[]{ "Shimadzu" } ),
	TOSHIBA( new String[]{ "Toshiba" } ),
	BRUKER( new String[]{ "Bruker" } ),
	AGILENT( new String[]{ "Agilent", "Varian" } ),
	VELSAVIA( new String[]{ "Velsavia Systems" } );

	private Manufacturer( String[] i )
	{
		this.identifiers = i;
	}

	/**
	 * Identifies the manufacturer from a DICOM object.
	 *
	 * @param obj the DICOM object that you wish to identify the manufacturer from.
	 * @return the Manufacturer object, or null if the manufacturer cannot be identified.
	 */
	public static Manufacturer identify( DCMObject obj )
	{
		// obj must not be null.
		DicomElement e = obj.lookupElement( DicomTag.TAG_0008_0070 );
		if ( e != null ) // found it in TAG_0008_0070
		{
			String man = e.formatValue( obj.charsets );
			if ( man != null )
			{
				// Matching is a case-insensitive prefix test, tried in declaration order; the
				// first match wins. For example, "dicom anything" matches DICOM.
				for ( Manufacturer m : Manufacturer.values() )
				{
					// The length check stops substring from throwing on values shorter than the
					// identifier.
					for ( String id : m.identifiers )
						if ( man.length() >= id.length() && man.substring( 0, id.length() ).equalsIgnoreCase( id ) )
							return m;
				}
			}
		}
		// Null when the element is absent, its formatted value is null, or no prefix matches.
		return null; // can't identify it
	} // identify()

	public String toString()
	{
		// The first identifier is the display name.
		return this.identifiers[ 0 ];
	}

	/**
	 * Prefixes that identify the manufacturer; the first one is used as the display name.
	 */
	private final String[] identifiers;

	/**
	 * Prints the hardware manufacturers that can be identified from a DICOM object to the standard output.
	 */
	public static void printManufacturers( String[] args )
	{
		// args is not used.
		System.out.print( "Manufacturer: manufacturers are:" );
		for ( Manufacturer m : Manufacturer.values() )
			System.out.print( " \"" + m.toString() + "\"" );
		System.out.println( "." );
	} // printManufacturers()

} // Manufacturer
