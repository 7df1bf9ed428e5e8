package com.velsavia.dicom;

/**
 * The part that this application plays in a DICOM association: the requestor, which asks for the
 * association, or the acceptor, which accepts it.
 *
 */
public enum AssociationMode
{
    /**
     * The application requested the association.
     */
    REQUESTOR,
    /**
     * The application accepted the association.
     */
    ACCEPTOR
} // end of AssociationMode enum
