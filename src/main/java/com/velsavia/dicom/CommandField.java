package com.velsavia.dicom;

/**
 * The DIMSE command of a DICOM message, as held in the Command Field element (0000,0100).
 *
 */
public enum CommandField
{
    C_STORE_RQ(0x0001, "C-STORE-RQ"),
    C_STORE_RSP(0x8001, "C-STORE-RSP"),
    C_GET_RQ(0x0010, "C-GET-RQ"),
    C_GET_RSP(0x8010, "C-GET-RSP"),
    C_FIND_RQ(0x0020, "C-FIND-RQ"),
    C_FIND_RSP(0x8020, "C-FIND-RSP"),
    C_MOVE_RQ(0x0021, "C-MOVE-RQ"),
    C_MOVE_RSP(0x8021, "C-MOVE-RSP"),
    C_ECHO_RQ(0x0030, "C-ECHO-RQ"),
    C_ECHO_RSP(0x8030, "C-ECHO-RSP"),
    N_EVENT_REPORT_RQ(0x0100, "N-EVENT-REPORT-RQ"),
    N_EVENT_REPORT_RSP(0x8100, "N-EVENT-REPORT-RSP"),
    N_GET_RQ(0x0110, "N-GET-RQ"),
    N_GET_RSP(0x8110, "N-GET-RSP"),
    N_SET_RQ(0x0120, "N-SET-RQ"),
    N_SET_RSP(0x8120, "N-SET-RSP"),
    N_ACTION_RQ(0x0130, "N-ACTION-RQ"),
    N_ACTION_RSP(0x8130, "N-ACTION-RSP"),
    N_CREATE_RQ(0x0140, "N-CREATE-RQ"),
    N_CREATE_RSP(0x8140, "N-CREATE-RSP"),
    N_DELETE_RQ(0x0150, "N-DELETE-RQ"),
    N_DELETE_RSP(0x8150, "N-DELETE-RSP"),
    C_CANCEL_RQ(0x0FFF, "C-CANCEL-RQ");

    /**
     * The value of the Command Field element.
     */
    public final int value;

    /**
     * The name of the command.
     */
    private final String name;

    private CommandField(final int value, final String name)
    {
        this.value = value;
        this.name = name;
    }

    /**
     * Gets the command of a command set.
     *
     * @param command the command set of a DICOM message.
     * @return the command.
     * @throws DicomDataException if the command set has no Command Field, or its command is not known.
     */
    public static CommandField fromDataset(final DCMObject command)
            throws DicomDataException
    {
        final DicomElement element = command.lookupElement(DicomTag.TAG_0000_0100);
        if (element == null)
            throw new DicomDataException("command set has no Command Field");
        final Long value;
        try
        {
            value = element.getLong();
        }
        catch (DCMDecodeException e)
        {
            throw new DicomDataException("Command Field cannot be read: " + e.getMessage());
        }
        if (value != null)
            for (CommandField field : values())
                if (field.value == value.intValue())
                    return field;
        throw new DicomDataException("command " + (value != null ? DicomTag.toHex(value.intValue()) : "<none>") +
                                     " is not implemented");
    }

    /**
     * Gets the name of the command.
     *
     * @return the name, e.g. "C-STORE-RQ".
     */
    public String getName()
    {
        return this.name;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
} // end of CommandField enum
