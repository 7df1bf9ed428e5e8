package com.velsavia.license;

import java.net.Socket;

/**
 * Class representing a Floating License Allow response PDU.
 * <p/>
 * The PDU data must consist of:<ul>
 * <li>"linger" value - 8 byte time in milliseconds, after which the license will
 * expire if it has not been refreshed
 * <li>text of the License allow, starting at byte 64, containing
 * a UID between the tags <tt>&lt;UID&gt;</tt> and <tt>&lt;/UID&gt;</tt>.
 * </ul>
 * The client must send a Refresh Request with this UID before the linger value
 * expires.
 * <p/>
 */
class AllowPdu extends LicensePdu {
    // UID field
    static final String UID_START_TAG = "<UID>";
    static final String UID_END_TAG = "</UID>";

    /**
     * Constructor from a byte array.
     *
     * @param payload byte array containing the PDU. Must conform to above specification.
     */
    AllowPdu(byte[] payload) {
        super(PduType.ALLOW, payload);
    }

    /**
     * Constructor from FloatingLicense.
     *
     * @param license   The LicenseServer making this PDU.
     * @param freeCard   The FloatingLicense to use.
     */
    AllowPdu(LicenseServer license, FloatingLicense freeCard) {
        super(PduType.ALLOW, license.lingerMillis(), freeCard);
    }

    /**
     * Method to get the unique UID from the payload.
     *
     * @return Unique UID.
     */
    long getUid() throws LicenseException {
        return parseUid(this);
    }

    /**
     * Method to return the 8 byte linger value of this license.
     *
     * @return linger value, in milliseconds.
     */
    long getLinger() {
        return this.readLong(0);
    }

    /**
     * Method to return a nicely formatted string describing this PDU.
     * Includes the linger time and the text of the license allow.
     *
     * @return String describing the PDU.
     */
    @Override
    public String toString() {
        return super.toString() + "linger=" + this.getLinger() +
                " " + this.readString(64);
    }

    /**
     * Method for internal use only to parse the license UID.
     * <p/>
     * The UID must lie in the text between the tags UID_START_TAG and UID_END_TAG.
     *
     * @param pdu LicensePdu.
     * @return Unique UID.
     * @throws LicenseException if the UID field could not be found or parsed.
     */
    static long parseUid(LicensePdu pdu) throws LicenseException {
        String text = pdu.getText();
        int uidEl1 = text.indexOf(UID_START_TAG);
        if (uidEl1 >= 0) {
            int uidEl2 = text.indexOf(UID_END_TAG);
            if (uidEl2 > uidEl1) {
                try {
                    return Long.valueOf(text.substring(uidEl1 + UID_START_TAG.length(), uidEl2));
                } catch (NumberFormatException ex) {
                    // fall through
                }
            }
        }

        throw new LicenseException("bad UID in license request");
    }

    /**
     * Does nothing for this PDU type.
     *
     * @param socket Socket for the PDU to use.
     */
    void attachSocket(Socket socket) {
    }
}
