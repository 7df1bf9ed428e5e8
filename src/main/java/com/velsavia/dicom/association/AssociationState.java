package com.velsavia.dicom.association;

/**
 * Enumeration of the states of the DICOM Upper Layer state machine for an Association
 * (DICOM PS 3.8, states Sta1 to Sta13).
 */
public enum AssociationState
{
	/** Idle */
	STATE1("Sta1: idle"),
	/** Transport connection open (awaiting A-ASSOCIATE-RQ PDU) */
	STATE2("Sta2: transport connection open (awaiting A-ASSOCIATE-RQ PDU)"),
	/** Awaiting local A-ASSOCIATE response primitive (from local user) */
	STATE3("Sta3: awaiting local A-ASSOCIATE response primitive"),
	/** Awaiting transport connection opening to complete (from local transport service) */
	STATE4("Sta4: awaiting transport connection opening to complete"),
	/** Awaiting A-ASSOCIATE-AC or A-ASSOCIATE-RJ PDU */
	STATE5("Sta5: awaiting A-ASSOCIATE-AC or A-ASSOCIATE-RJ PDU"),
	/** Association established and ready for data transfer */
	STATE6("Sta6: association established and ready for data transfer"),
	/** Awaiting A-RELEASE-RP PDU */
	STATE7("Sta7: awaiting A-RELEASE-RP PDU"),
	/** Awaiting local A-RELEASE response primitive (from local user) */
	STATE8("Sta8: awaiting local A-RELEASE response primitive"),
	/** Release collision requestor side; awaiting A-RELEASE response (from local user) */
	STATE9("Sta9: release collision requestor side; awaiting A-RELEASE response"),
	/** Release collision acceptor side; awaiting A-RELEASE-RP PDU */
	STATE10("Sta10: release collision acceptor side; awaiting A-RELEASE-RP PDU"),
	/** Release collision requestor side; awaiting A-RELEASE-RP PDU */
	STATE11("Sta11: release collision requestor side; awaiting A-RELEASE-RP PDU"),
	/** Release collision acceptor side; awaiting A-RELEASE response primitive (from local user) */
	STATE12("Sta12: release collision acceptor side; awaiting A-RELEASE response primitive"),
	/** Awaiting transport connection close indication (association no longer exists) */
	STATE13("Sta13: awaiting transport connection close indication");

	private final String description;

	/**
	 * Constructor of each element.
	 * @param description a description of the state.
	 */
	AssociationState(final String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		return this.description;
	}
}
