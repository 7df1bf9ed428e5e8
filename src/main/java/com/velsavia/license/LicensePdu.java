package com.velsavia.license;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Abstract superclass of all License PDUs.
 * Each PDU inherits a type and a byte array for sending to an output stream.
 * <p/>
 * LicensePdu objects are constructed using one of the LicensePdu sub-classes.
 * <p/>
 */
public abstract class LicensePdu {
    // the type of this PDU
    private final PduType type;

    // the byte array containing the PDU data.
    byte[] payload;

    // constant for the character set
    protected static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Method to read a license PDU from the given InputStream.
     *
     * @param stream Input stream to read from.
     * @param debug  Whether to print debugging messages.
     * @return The License PDU read.
     * @throws IOException if a PDU could not be read.
     */
    static LicensePdu readPdu(InputStream stream, boolean debug)
            throws IOException {
        // make an object version of the InputStream for read methods
        DataInputStream dIs = new DataInputStream(stream);

        // read the PDU header and construct the appropriate type of
        // License PDU with the remaining payload.
        int id = dIs.read();
        // check for EOF
        if (id == -1) {
            throw new IOException("licensing connection broken");
        }
        PduType type = PduType.fromCode((byte) (id & 0xFF));
        // read the padding byte, checking for EOF again
        int i = dIs.read();
        if (i == -1) {
            throw new IOException("licensing connection terminated");
        }
        int length = dIs.readInt();
        if (length < 0) {
            throw new IOException("invalid License PDU payload length: " + length);
        }
        byte[] payload = readPayload(dIs, length);

        LicensePdu inPdu; // received PDU

        switch (type) {
            case REQUEST:
                inPdu = new LicenseRequest(payload);
                break;
            case ALLOW:
                inPdu = new AllowPdu(payload);
                break;
            case REJECT:
                inPdu = new RejectResponse(payload);
                break;
            case RELEASE:
                inPdu = new ReleaseRequest(payload);
                break;
            case REFRESH:
                inPdu = new RefreshRequest(payload);
                break;
            case REFRESH_ACK:
                inPdu = new RefreshAck(payload);
                break;
            case PING_REQ:
                inPdu = new PingRequest();
                break;
            case PING_RSP:
                inPdu = new PingResponse(payload);
                break;
            default:
                throw new IOException("unrecognised License PDU type: " + type);
        }

        if (debug) {
            System.out.println("License debug: received " + inPdu.toString());
        }

        return inPdu;
    }

    /**
     * Reads a payload of the given length, growing the buffer only as data arrives.
     *
     * @param dIs    Input stream to read from.
     * @param length Number of bytes to read.
     * @return The payload bytes.
     * @throws IOException if the payload could not be read.
     */
    private static byte[] readPayload(DataInputStream dIs, int length) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[Math.min(length, 8192)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            dIs.readFully(chunk, 0, n);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Constructor to generate a LicensePdu from a byte array.
     *
     * @param type    The type of the PDU.
     * @param payload The PDU payload.
     */
    protected LicensePdu(PduType type, byte[] payload) {
        this.type = type;
        this.payload = payload;
    }

    /**
     * Constructor to generate a LicensePdu from a String.
     *
     * @param type PDU type.
     * @param text Text to put into the PDU.
     */
    protected LicensePdu(PduType type, String text) {
        this.type = type;
        // preallocate the byte array for the payload
        this.payload = new byte[text.getBytes(UTF8_CHARSET).length];
        this.writeString(text);
    }

    /**
     * Constructor to generate a LicensePdu from a 64-bit (8-byte) data object.
     *
     * @param type  PDU type.
     * @param value Value to put into the PDU.
     */
    protected LicensePdu(PduType type, long value) {
        this.type = type;
        // preallocate the byte array for the payload
        this.payload = new byte[8];
        this.writeLong(value, 0);
    }

    /**
     * Protected constructor to generate a PDU from a Long and a FloatingLicense.
     * The longValue will be placed in the first 8 bytes of the PDU and the rest of the
     * PDU will be populated with the text of the FloatingLicense, starting at byte 64.
     *
     * @param type    LicensePduType.
     * @param value   long to go at the start of the PDU.
     * @param license The FloatingLicense object to be used for the rest of the PDU.
     */
    protected LicensePdu(PduType type,
                         long value,
                         FloatingLicense license) {
        this.type = type;
        // preallocate the byte array for the payload
        String progElem = "<PROGNAME>" + license.getProgramName() + "</PROGNAME>";
        String verElem = "<VERSION>" + license.getVersion() + "</VERSION>";
        String uidElem = "<UID>" + license.getUid() + "</UID>";
        String licenseString = progElem + verElem + uidElem;
        this.payload = new byte[64 + licenseString.getBytes(UTF8_CHARSET).length];
        this.writeLong(value, 0);
        this.writeStringAt(licenseString, 64);
    }

    /**
     * Method to get the PduType of this PDU.
     *
     * @return PduType of this PDU.
     */
    PduType getType() {
        return this.type;
    }

    /**
     * Method to read an 8 byte long from an array of byte data, starting
     * at byte n.
     *
     * @param n Start byte.
     * @return 8 byte long.
     */
    long readLong(int n) {
        return ((long) (payload[n + 0] & 0xFF) << 56) |
                ((long) (payload[n + 1] & 0xFF) << 48) |
                ((long) (payload[n + 2] & 0xFF) << 40) |
                ((long) (payload[n + 3] & 0xFF) << 32) |
                ((long) (payload[n + 4] & 0xFF) << 24) |
                ((long) (payload[n + 5] & 0xFF) << 16) |
                ((long) (payload[n + 6] & 0xFF) << 8) |
                ((long) (payload[n + 7] & 0xFF) << 0);
    }

    /**
     * Method to write an 8 byte long to an array of byte data, starting
     * at byte n.
     *
     * @param value 8 byte long to write.
     * @param n     Start byte.
     */
    void writeLong(long value, int n) {
        payload[n + 0] = (byte) (0xFF & (value >> 56));
        payload[n + 1] = (byte) (0xFF & (value >> 48));
        payload[n + 2] = (byte) (0xFF & (value >> 40));
        payload[n + 3] = (byte) (0xFF & (value >> 32));
        payload[n + 4] = (byte) (0xFF & (value >> 24));
        payload[n + 5] = (byte) (0xFF & (value >> 16));
        payload[n + 6] = (byte) (0xFF & (value >> 8));
        payload[n + 7] = (byte) (0xFF & (value >> 0));
    }

    /**
     * Method to return the whole payload as text.
     *
     * @return Payload text.
     */
    String getText() {
        return readString(0);
    }

    /**
     * Method to return a String from the PDU payload starting at the given byte.
     * The String is assumed to be terminated at the end of the payload.
     *
     * @param byteOffset offset in bytes on the PDU.
     * @return The text from byteOffset to the end of the payload.
     */
    String readString(int byteOffset) {
        return new String(this.payload, byteOffset, this.payload.length - byteOffset, UTF8_CHARSET);
    }

    /**
     * Method to write a String into the PDU payload starting at byte 0.
     * If the String is longer than the payload, then
     * an ArrayIndexOutOfBoundsException will be thrown.
     *
     * @param str String to write into the PDU.
     */
    void writeString(String str) {
        writeStringAt(str, 0);
    }

    /**
     * Method to write a String into the PDU payload starting at the given byte.
     * If the String is longer than (payload.length - byteOffset) bytes, then
     * an ArrayIndexOutOfBoundsException will be thrown.
     *
     * @param str        String to write into PDU starting at byteOffset in the PDU.
     * @param byteOffset offset in bytes on the PDU.
     */
    void writeStringAt(String str, int byteOffset)
    {
        byte[] bytes = str.getBytes(UTF8_CHARSET);
        System.arraycopy(bytes, 0, this.payload, byteOffset, bytes.length);
    }

    /**
     * Method to write the PDU to an output stream.
     *
     * @param stream Stream to write the PDU to.
     * @param debug  Whether to print debugging messages.
     * @throws IOException if the PDU could not be written.
     */
    void writePdu(OutputStream stream, boolean debug) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(stream);
        // write the PDU header
        this.type.writeTo(dataOutputStream); // the PDU identifier
        dataOutputStream.write(0);           // padding
        dataOutputStream.writeInt(this.payload.length); // the payload length
        dataOutputStream.write(this.payload); // the payload
        if (debug) {
            System.out.println("License debug: sent " + this.toString());
        }
    }

    /**
     * Method to get a nicely formatted String describing this PDU.
     *
     * @return String describing this PDU.
     */
    @Override
    public String toString() {
        return this.type.toString() + " ";
    }
}
