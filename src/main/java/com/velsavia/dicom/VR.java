package com.velsavia.dicom;

import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * An enum that represents the Value Representation of a DICOM Data Element.
 */
public enum VR
{
    /** Application Entity */
    APP_ENTITY("AE", "Application Entity"),

    /** Age String (nnnD, nnnW, nnnM, nnnY) */
    AGE_STRING("AS", "Age String"),

    /** Attribute Tag */
    ATTRIBUTE_TAG("AT", "Attribute Tag"),

    /** Code String */
    CODE_STRING("CS", "Code String"),

    /** Date (yyyyMMdd) */
    DATE("DA", "Date"),

    /** Decimal String */
    DECIMAL_STRING("DS", "Decimal String"),

    /** Date, time and time-zone */
    DATE_TIME("DT", "Date/Time"),

    /** Floating Double */
    DOUBLE("FD", "Floating Double"),

    /** Floating Float */
    FLOAT("FL", "Float"),

    /** Integer String */
    INTEGER_STRING("IS", "Integer String"),

    /** Long String */
    LONG_STRING("LO", "Long String"),

    /** Long Text */
    LONG_TEXT("LT", "Long Text"),

    /** Other Byte */
    OTHER_BYTE("OB", "Other, Byte"),

    /** Other Float */
    OTHER_FLOAT("OF", "Other Float"),

    /** Other Word */
    OTHER_WORD("OW", "Other Word"),

    /** Person Name */
    PERSON_NAME("PN", "Person Name"),

    /** Short String */
    SHORT_STRING("SH", "Short String"),

    /** Signed Long */
    SIGNED_LONG("SL", "Signed Long"),

    /** Sequence of Items */
    SEQUENCE("SQ", "Sequence of Items"),

    /** Signed Short */
    SIGNED_SHORT("SS", "Signed Short"),

    /** Short Text */
    SHORT_TEXT("ST", "Short Text"),

    /** Time */
    TIME("TM", "Time"),

    /** Unique Identifier (UI) */
    UID("UI", "Unique Identifier (UID)"),

    /** Unsigned Long */
    UNSIGNED_LONG("UL", "Unsigned Long"),

    /** Unknown - 2 byte code */
    UNKNOWN("UN", "Unknown/Unspecified (Non-Standard)"),

    /** Unsigned Short */
    UNSIGNED_SHORT("US", "Unsigned Short"),

    /** Retired */
    RETIRED("RT", "Retired"),

    /** Context-sensitive */
    CONTEXT_SENSITIVE("  ", "Context Sensitive (Non-Standard)"),

    /** Delimiter  */
    DELIMITER("^^", "Delimiter"),

    /** Unspecified Short (US or SS) */
    UNSPECIFIED_SHORT("XS", "Unspecified Short"),

    /** Unspecified Short or Other Word */
    UNSPECIFIED_WORD("XO", "Unspecified Short or Other Word"),

	/** Unlimited Text */
	UNLIMITED_TEXT("UT", "Unlimited Text");


    /** Maximum number of bytes allowed in an AE title */
    static public final int MAX_AE_TITLE_LENGTH = 16;

    /** Maximum number of bytes allowed in a Code String */
    static public final int MAX_CODE_STRING_LENGTH = 16;

    /** Maximum number of bytes allowed in a Short String */
    static public final int MAX_SHORT_STRING_LENGTH = 16;

    /** Maximum number of values to display for a single element */
    static public final int MAX_DISPLAY_VALUES = 16;

	/** Maximum number of float values to display for a single element */
	static public final int MAX_DISPLAY_FLOATS = 16;

    /** Maximum number of bytes allowed in a long String */
    static public final int MAX_LONG_STRING_LENGTH = 64;

    /** Maximum number of bytes allowed in a long Text */
    static public final int MAX_LONG_TEXT_LENGTH = 10240;

    /** Maximum number of bytes allowed in a short Text */
    static public final int MAX_SHORT_TEXT_LENGTH = 1024;

    private static final int MAX_SEQUENCE_DISPLAY = 16;
    /**
     * Separator written between string and UID values, and counted by valueLength.
     */
    public static final byte BACKSLASH_DELIMITER = (byte)'\\';
    private static final String UNSET_STRING = "<unset>";
    // private variables
    private final String code,
                         description;

    /**
     * Private constructor.
     *
     * @param code The representation as <code>String</code>
     * @param desc  The description of the representation as <code>String</code>
     */
    private VR(final String code,
               final String desc)
    {
        this.code = code;
        this.description = desc;
    }

    /**
     * Gets the VR that the supplied <code>String</code> e.g. "SL" represents.
     *
     * @param str the supplied <code>String</code> containing the VR e.g. "SL"
     * @return the representation
     * @throws FileMetaException if the String can not be interpreted as a representation.
     */
    static VR fromString(final String str)
        throws FileMetaException
    {
        // Exactly two characters are looked up as a code. Any other length is treated as a
        // description.
        if (str.length() == 2)
        {
            // Code matching is exact and case-sensitive, so "SL" gives SIGNED_LONG but "sl" does
            // not.
            for (VR vr : VR.values())
                if (vr.code.equals(str))
                    return vr;

            // have got a code that we do not recognize - either a non-standard code or one that is private

            // two null characters are treated as Long Text
            if (str.charAt(0) == 0x0 &&
                str.charAt(1) == 0x0)
                return VR.LONG_TEXT;

            if (str.charAt(0) >= 'A' && str.charAt(0) <= 'Z' &&
                str.charAt(1) >= 'A' && str.charAt(1) <= 'Z')
                return VR.UNKNOWN;

            throw new FileMetaException("cannot interpret \"" + str + "\" as a VR");
        }
        else
        {
            // plain text representation - matched against the description
            String trimmedStr = str.trim();
            // The input only has to begin with a description, compared without case; for example
            // "signed long values" gives SIGNED_LONG. The longest matching description wins, so
            // "Date/Time" gives DATE_TIME rather than DATE.
            VR best = null;
            for (VR vr : VR.values())
                if (vr.description.regionMatches(true, 0, trimmedStr, 0, vr.description.length()) &&
                    (best == null || vr.description.length() > best.description.length()))
                    best = vr;
            if (best != null)
                return best;

            // format not recognised
            throw new FileMetaException("cannot interpret " + trimmedStr + " as a VR");
        }
    }

    /**
     * Reads the VR from a stream.
     * <p>
     * The stream must not use implicit VR representation. It must contain the 2-character code for the VR.
     *
     * @param is The stream as <code>InputStream</code>
     * @return the representation
     * @throws FileMetaException if the String can not be interpreted as a representation.
     */
    public static VR fromStream(final InputStream is)
    throws FileMetaException
    {
        try
        {
            // Reads exactly two characters. An end of stream arrives as an IOException and is
            // reported as a FileMetaException.
            return VR.fromString(Input.String(is, 2));
        }
        catch (IOException e)
        {
            throw new FileMetaException("error reading representation: " + e.getMessage());
        }
    }

    /**
     * Writes the 2-character VR code to a stream.
     *
     * @param os Output stream
     * @return bytes written.
     * @throws IOException if an IO Exception occurred
     */
    long writeCode(OutputStream os)
            throws IOException
    {
        // Writes the two-character code in the default character set and returns the byte count.
        return Output.String(code, os, DicomCharacterSet.DEFAULT.getCharset());
    }


    /**
     * Reads an array of values from a stream.
     * <p>
     * The stream must not use implicit VR representation.
     *
     * @param is         InputStream to read from.
     * @param transferSyntax       Transfer syntax.
     * @param manufacturer manufacturer who wrote this stream.
     * @param fileSize length of the value in bytes, or 4294967295 if undefined.
     * @param tag          tag associated with this VR.
     * @param charset      Character set for String values.
     * @return an array of values.
     * @throws FileMetaException if the elements cannot be read
     * @throws EOFException if the end of the stream is reached
     */
    Object[] readValues(PushbackInputStream is,
                        Uid transferSyntax,
                        Manufacturer manufacturer,
                        long fileSize,
                        DicomTag tag,
                        DicomCharacterSet[] charset)
            throws FileMetaException, EOFException
    {
        // A zero-length element gives an empty array for every VR, including sequences, without
        // touching the stream.
        if (fileSize == 0)
            return new Object[0];

        int valueCount = 1;
        boolean wrappedStream = false;
        try
        {
            // 4294967295 is 0xFFFFFFFF, the DICOM marker for an undefined length. Only a defined
            // length is buffered and counted. An undefined one leaves valueCount at 1 and reads
            // straight from the caller's stream, which only the fixed-size numeric, tag and
            // sequence cases accept.
            if (fileSize != 4294967295L) // not an undefined length
            {
                // make sure we read exactly fileSize bytes (for values that do not know their lengths, such as String values
                // this information is retained for us in the MultiValueSplitter, so we do not need to read the array
                // every time we get a new value
                if (fileSize < 0L || fileSize > Integer.MAX_VALUE)
                    throw new FileMetaException("invalid value length " + fileSize);
                // The whole value is read up front so no later read can run past the element, and
                // a short stream fails here rather than partway through a value. Lengths above
                // Integer.MAX_VALUE are rejected just before, because the buffer is an int-indexed
                // array.
                byte[] bytes = readBytes(is, (int) fileSize);
                is = new PushbackInputStream(new ByteArrayInputStream(bytes), 4);
                // This flag is set straight after the parameter is replaced, so the finally block
                // closes only this in-memory wrapper and never the caller's stream.
                wrappedStream = true;

                // countValues needs the buffered bytes to count backslash-separated strings. For
                // fixed-size types it divides the length, so a trailing remainder stays unread in
                // the wrapper and is dropped with it; for example 7 bytes of UL give 1 value.
                valueCount = countValues(fileSize, bytes, manufacturer);
            }
            Object[] values = new Object[valueCount];
            ByteOrder byteOrder = transferSyntax.getByteOrder();

            MultiValueSplitter sv = null; // for splitting up String-like representations

            for (int i = 0; i < valueCount; i++)
            {
                switch (this)
                {
                    case APP_ENTITY:
                    case AGE_STRING:
                    case CODE_STRING:
                    case DATE:
                    case DECIMAL_STRING:
                    case DATE_TIME:
                    case INTEGER_STRING:
                    case TIME:
                    case UID:
                    case SHORT_STRING:
                    case LONG_STRING:
                    case SHORT_TEXT:
                    case LONG_TEXT:
                    case PERSON_NAME:
                    case UNLIMITED_TEXT:
                        // String-like types need a known length, since only the length marks where
                        // their bytes end.
                        if (fileSize == 4294967295L)
                            throw new FileMetaException("cannot read " + this + " values with undefined length");

                        // multiple values are split from the same byte array
                        if (valueCount > 1)
                        {
                            // One splitter is built from all fileSize bytes on the first value and
                            // reused for the remaining indices, so the buffer is read from the
                            // wrapper only once.
                            if (sv == null)
                                sv = new MultiValueSplitter(Input.ByteArray(is, (int) fileSize), manufacturer);
                            values[i] = sv.getValues();
                        }
                        else
                            // all String-like values read as byte arrays
                            values[i] = Input.ByteArray(is, (int) fileSize);

                        if (this == VR.UID)
                        {
                            try
                            {
                                // An unparsable UID does not fail the read. The value is stored as
                                // null, which displayValue shows as the unset placeholder.
                                values[i] = Uid.getInstance(new String((byte[]) values[i]), true);
                            }
                            catch (IllegalArgumentException e)
                            {
                                values[i] = (Uid) null;
                            }
                        }
                        break;

                    case ATTRIBUTE_TAG:
                        try
                        {
                            values[i] = DicomTag.read(is, byteOrder);
                        }
                        catch (DicomException e)
                        {
                            // The exception is rethrown as an IOException subtype so the shared
                            // catch below reports it as a FileMetaException.
                            throw new EOFException(e.getMessage());
                        }
                        break;

                    case DOUBLE:
                        values[i] = Input.Double(is, byteOrder);
                        break;

                    case FLOAT:
                        values[i] = Input.Float(is, byteOrder);
                        break;

                    case OTHER_BYTE:
                    case UNKNOWN:
                    case RETIRED:
                    case CONTEXT_SENSITIVE:
                    case DELIMITER:
                    case UNSPECIFIED_SHORT:
                    case UNSPECIFIED_WORD:
                        // Raw types likewise need a known length and are kept as one byte array.
                        if (fileSize == 4294967295L)
                            throw new FileMetaException("cannot read " + this + " values with undefined length");

                        values[i] = Input.ByteArray(is, (int) fileSize);
                        break;

                    case OTHER_WORD:
                        if (fileSize == 4294967295L)
                            throw new FileMetaException("cannot read " + this + " values with undefined length");

                        // The word count is half the byte length; for example 10 bytes give 5
                        // shorts. The cast applies before the division, which is safe because
                        // fileSize was bounded by Integer.MAX_VALUE above.
                        values[i] = Input.ShortArray(is, byteOrder, (int) fileSize / 2);
                        break;

                    case OTHER_FLOAT:
                        if (fileSize == 4294967295L)
                            throw new FileMetaException("cannot read " + this + " values with undefined length");

                        // Four bytes per float, so 16 bytes give 4 floats.
                        values[i] = Input.FloatArray(is, byteOrder, (int) fileSize / 4);
                        break;

                    case SIGNED_LONG:
                        values[i] = Input.Integer(is, byteOrder);
                        break;

                    case SEQUENCE:
                        // A sequence receives the wrapper when its length is defined and the
                        // caller's stream when it is undefined. In both cases it is read as a
                        // single value.
                        values[i] = VR.readSequence(is, transferSyntax, manufacturer, fileSize);
                        break;

                    case SIGNED_SHORT:
                        values[i] = Input.Short(is, byteOrder);
                        break;

                    case UNSIGNED_LONG:
                        values[i] = Input.UInteger(is, byteOrder);
                        break;

                    case UNSIGNED_SHORT:
                        values[i] = Input.UShort(is, byteOrder);
                        break;

                    default:
                        // Every constant has a case above, so this branch is reached only when a
                        // constant is added without one. With assertions disabled the value falls
                        // back to raw bytes.
                        assert (false) : "cannot handle representation " + this.toString();
                        if (fileSize == 4294967295L)
                            throw new FileMetaException("cannot read " + this + " values with undefined length");
                        values[i] = Input.ByteArray(is, (int) fileSize);
                } // end of switch
            }
            return values;
        }
        catch (IOException e)
        {
            // Short reads arrive here as EOFException and are reported with the cause attached.
            throw new FileMetaException("error reading values: " + e.getMessage(), e);
        }
        finally
        {
            if (wrappedStream && is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * readNBytes returns fewer than length bytes only at end of stream, so a short array means the
     * element was truncated.
     */
    private static byte[] readBytes(InputStream is, int length)
            throws IOException
    {
        // the buffer grows as bytes arrive, rather than being allocated up-front
        byte[] bytes = is.readNBytes(length);
        if (bytes.length < length)
            throw new EOFException("unexpected end of stream: expected " + length + " bytes, got " + bytes.length);
        return bytes;
    }

    private int countValues(long fileSize, byte[] bytes, Manufacturer manufacturer)
    {
        // Counts the values in a defined-length element. readValues calls this only after
        // returning early on a zero length.
        switch (this)
        {
            case APP_ENTITY:
            case AGE_STRING:
            case CODE_STRING:
            case DATE:
            case DECIMAL_STRING:
            case DATE_TIME:
            case INTEGER_STRING:
            case TIME:
            case UID:
            case SHORT_STRING:
            case LONG_STRING:
            case PERSON_NAME:
                // values separated by backslashes
                if (fileSize > 0)
                    return new MultiValueSplitter(bytes, manufacturer).count();
                else
                    return 0;

            // Text VRs are always a single value; a backslash inside them is text, not a
            // separator.
            case SHORT_TEXT:
            case LONG_TEXT:
            case UNLIMITED_TEXT:
                if (fileSize > 0)
                    return 1;
                else
                    return 0;

            case ATTRIBUTE_TAG:
            case FLOAT:
            case SIGNED_LONG:
            case UNSIGNED_LONG:
                // Four bytes per value, so 12 bytes give 3 values; integer division drops any
                // partial value.
                return (int) (fileSize / 4L); // 4 bytes

            case DOUBLE:
                return (int) (fileSize / 8L); // 8 bytes

            case SIGNED_SHORT:
            case UNSIGNED_SHORT:
                return (int) (fileSize / 2L); // 2 bytes

        }
        // representation cannot count its values - so must only have one
        return 1;
    }

    /**
     * Calculates the length in bytes of the written values, padded to an even length.
     * @param values for the array.
     * @param uid transfer syntax.
     * @return length of array, in bytes, or 4294967295 if the length is undefined.
     */
    long valueLength(Object[] values, Uid uid)
    {
        // Must agree byte for byte with writeValues, including separators and the single pad byte,
        // since both describe the same encoded value.
        long arrayLength = 0L;

        if (values == null)
            return arrayLength;

        try
        {
            int nValues = values.length;
            for (int i = 0; i < nValues; i++)
            {
                // A null entry adds no bytes and no separator, the same rule writeValues follows.
                if (values[i] != null)
                {
                    switch (this)
                    {
                        case APP_ENTITY:
                        case AGE_STRING:
                        case CODE_STRING:
                        case DATE:
                        case DECIMAL_STRING:
                        case DATE_TIME:
                        case INTEGER_STRING:
                        case TIME:
                        case SHORT_STRING:
                        case LONG_STRING:
                        case SHORT_TEXT:
                        case LONG_TEXT:
                        case PERSON_NAME:
                        case UNLIMITED_TEXT:
                            arrayLength += ((byte[]) values[i]).length; // strings are stored as sequences of bytes
                            // Separators go between values only; for example "AB" and "CDE" give 2
                            // + 1 + 3 = 6 bytes.
                            if (i != nValues - 1)
                                arrayLength += 1L; // re-insert the backslash that will separate the values
                            break;

                        case UID:
                            try (OutputStream nullOut = OutputStream.nullOutputStream())
                            {
                                // The UID text is measured by writing it to a discarding stream in
                                // the default character set, the same encoding writeValues uses.
                                arrayLength += Output.String(((Uid) values[i]).toString(), nullOut, DicomCharacterSet.DEFAULT.getCharset());
                            }
                            if (i != nValues - 1)
                                arrayLength += 1L; // re-insert the backslash that will separate the values
                            break;

                        case DELIMITER:
                            try (OutputStream nullOut = OutputStream.nullOutputStream())
                            {
                                arrayLength += Output.ByteArray((byte[]) values[i], nullOut);
                            }
                            break;

                        case ATTRIBUTE_TAG:
                            arrayLength += 4L; // 2 short codes for the group and element numbers
                            break;

                        case DOUBLE:
                            arrayLength += 8L; // 8 bytes
                            break;

                        case FLOAT:
                            arrayLength += 4L; // 4 bytes
                            break;

                        case SIGNED_LONG:
                            arrayLength += 4L; // 4 bytes
                            break;

                        case SEQUENCE:
                            arrayLength += ((DicomSequence) values[i]).write((OutputStream) null, uid);
                            break;

                        case SIGNED_SHORT:
                            arrayLength += 2L; // 2 bytes
                            break;

                        case UNSIGNED_LONG:
                            arrayLength += 4L; // 4 bytes
                            break;

                        case UNSIGNED_SHORT:
                            arrayLength += 2L; // 2 bytes
                            break;

                        case OTHER_WORD:
                            if (values[i] instanceof short[])
                                arrayLength += ((short[]) values[i]).length * 2; // 2 bytes per element
                            else if (values[i] instanceof EncapsulatedData)
                                // cannot calculate the length beforehand - just set the length to be undefined
                                arrayLength = 4294967295L;
                            break;

                        case OTHER_FLOAT:
                            arrayLength += ((float[]) values[i]).length * 4; // 4 bytes per element
                            break;

                        default:
                            // default writes the value as an array of bytes
                            // this allows the following values to be written directly:
                            // OTHER_BYTE, UNKNOWN, RETIRED, CONTEXT_SENSITIVE
                            if (values[i] instanceof EncapsulatedData)
                                // cannot calculate the length beforehand - just set the length to be undefined
                                arrayLength = 4294967295L;
                            else if (values[i] instanceof DicomSequence)
                                // need to use a dummy OutputStream
                                try (OutputStream nullOut = OutputStream.nullOutputStream())
                                {
                                    arrayLength += ((DicomSequence) values[i]).write(nullOut);
                                }
                            else
                                arrayLength += ((byte[]) values[i]).length;
                            break;
                    } // end of switch
                }
            }
        }
        catch (IOException e)
        { // the dummy OutputStream should never throw an IOException
            throw new InternalError("unexpected IOException: " + e.getMessage());
        }

        // An odd total is rounded up to match the pad byte writeValues appends; for example a
        // single "ABC" gives 4. The undefined-length marker is left as it is.
        if (arrayLength != 4294967295L && arrayLength % 2 != 0L)
            // fixup odd-lengths and don't worry if the length is undefined
            arrayLength++;

        return arrayLength;
    }

    /**
     * Writes a list of values.
     *
     * @param os        Output Stream.
     * @param values      the list of values.
     * @param transferSyntax Transfer syntax.
     * @return bytes written.
     * @throws IOException if an IO exception occurred.
     */
    long writeValues(OutputStream os, Object[] values, Uid transferSyntax)
            throws IOException
    {
        long bytesWritten = 0L;

        if (values == null)
            return bytesWritten;

        int nValues = values.length;
        ByteOrder byteOrder = transferSyntax.getByteOrder();

        for (int i = 0; i < nValues; i++)
        {
            // Same null rule as valueLength: no bytes and no separator.
            if (values[i] != null)
            {
                switch (this)
                {
                    case APP_ENTITY:
                    case AGE_STRING:
                    case CODE_STRING:
                    case DATE:
                    case DECIMAL_STRING:
                    case DATE_TIME:
                    case INTEGER_STRING:
                    case TIME:
                    case SHORT_STRING:
                    case LONG_STRING:
                    case SHORT_TEXT:
                    case LONG_TEXT:
                    case PERSON_NAME:
                    case UNLIMITED_TEXT:
                        bytesWritten += Output.ByteArray((byte[]) values[i], os); // strings are stored as sequences of bytes
                        if (i != nValues - 1)
                            bytesWritten += Output.Byte(VR.BACKSLASH_DELIMITER, os); // ASCII code for backslash
                        break;

                    case UID:
                        bytesWritten += Output.String(((Uid) values[i]).toString(),
                                os, DicomCharacterSet.DEFAULT.getCharset());
                        if (i != nValues - 1)
                            bytesWritten += Output.Byte(VR.BACKSLASH_DELIMITER, os); // ASCII code for backslash
                        break;

                    case DELIMITER:
                        bytesWritten += Output.ByteArray((byte[]) values[i], os);
                        break;

                    case ATTRIBUTE_TAG:
                        bytesWritten += ((DicomTag) values[i]).write(os, byteOrder);
                        break;

                    case DOUBLE:
                        bytesWritten += Output.Double((Double) values[i], os, byteOrder);
                        break;

                    case FLOAT:
                        bytesWritten += Output.Float((Float) values[i], os, byteOrder);
                        break;

                    case SIGNED_LONG:
                        bytesWritten += Output.Integer((Integer) values[i], os, byteOrder);
                        break;

                    case SEQUENCE:
                        bytesWritten += ((DicomSequence) values[i]).write(os, transferSyntax);
                        break;

                    case SIGNED_SHORT:
                        bytesWritten += Output.Short((Short) values[i], os, byteOrder);
                        break;

                    case UNSIGNED_LONG:
                        bytesWritten += Output.UInteger((Long) values[i], os, byteOrder);
                        break;

                    case UNSIGNED_SHORT:
                        bytesWritten += Output.UShort((Integer) values[i], os, byteOrder);
                        break;

                    case OTHER_WORD:
                        if (values[i] instanceof short[])
                            bytesWritten += Output.ShortArray((short[]) values[i], os, byteOrder);
                        else if (values[i] instanceof EncapsulatedData)
                            bytesWritten += ((EncapsulatedData) values[i]).write(os);
                        break;

                    case OTHER_FLOAT:
                        bytesWritten += Output.FloatArray((float[]) values[i], os, byteOrder);
                        break;

                    default:
                        // default writes the value as an array of bytes
                        // this allows the following values to be written directly:
                        // OTHER_BYTE, UNKNOWN, RETIRED, CONTEXT_SENSITIVE
                        if (values[i] instanceof EncapsulatedData)
                            bytesWritten += ((EncapsulatedData) values[i]).write(os);
                        else if (values[i] instanceof DicomSequence)
                            bytesWritten += ((DicomSequence) values[i]).write(os);
                        else
                            bytesWritten += Output.ByteArray((byte[]) values[i], os);
                        break;
                } // end of switch

            }
        }

        // The pad byte is counted in bytesWritten so the total equals valueLength. For example UID
        // "1.2.3" is written as six bytes ending in a zero, and CS "ABC" as "ABC ".
        if (bytesWritten % 2 != 0)
        {
            // make sure that the values end up with an even number of bytes:
            // UIDs and OB are padded with a zero byte; all other representations with a space
            if (this == VR.UID || this == VR.OTHER_BYTE)
                Output.Byte((byte) 0, os);
            else
                Output.String(" ", os, DicomCharacterSet.DEFAULT.getCharset());
            bytesWritten++;
        }
        return bytesWritten;
    }

    /**
     * Returns true if the VR is one of the string types, that is, AE, AS, CS, DA, DS, DT, IS, TM, UI, SH, LO, ST, LT, PN, UT.
     *
     * @return true if the VR is a string type.
     */
    public boolean isString()
    {
        switch (this)
        {
            case APP_ENTITY:
            case AGE_STRING:
            case CODE_STRING:
            case DATE:
            case DECIMAL_STRING:
            case DATE_TIME:
            case INTEGER_STRING:
            case TIME:
            case UID:
            case SHORT_STRING:
            case LONG_STRING:
            case SHORT_TEXT:
            case LONG_TEXT:
            case PERSON_NAME:
            case UNLIMITED_TEXT:
                return true;
        }
        return false;
    }

    /**
     * Reads a sequence of items.
     *
     * @param is        InputStream to read from.
     * @param transferSyntax Transfer syntax.
     * @param manufacturer manufacturer who wrote this value.
     * @param length        length of the sequence, or 4294967295 if undefined.
     * @return The sequence read.
     * @throws FileMetaException if the sequence cannot be read
     * @throws EOFException if the end of the stream is reached
     */
    private static DicomSequence readSequence(PushbackInputStream is,
                                                     Uid transferSyntax,
                                                     Manufacturer manufacturer,
                                                     long length)
            throws FileMetaException, EOFException
    {
        boolean unlimited = true;
        List<DCMObject> objects = new ArrayList<DCMObject>(1);
        long bytesRead = 0L;
        DCMObject nextObject;
        DicomTag tag;
        long itemLength; // length of the particular object

        // For a defined length the loop stops once the item headers and items consumed reach it.
        // For the undefined marker it runs until a sequence delimitation tag.
        while (length > 0L)
        {
            // read the next tag
            try
            {
                // Each item starts with an 8-byte header: a 4-byte tag, then a 4-byte length, both
                // in the transfer syntax byte order.
                tag = DicomTag.read(is, transferSyntax.getByteOrder());
            }
            catch (DicomException e)
            {
                throw new FileMetaException("error delimiting sequence of items: unexpected end of object while attempting to read delimitation tag");
            }
            try
            {
                itemLength = Input.UInteger(is, transferSyntax.getByteOrder());
            }
            catch (IOException e)
            {
                throw new FileMetaException("error reading item length: " + e.getMessage());
            }
            bytesRead += 8L;
            length -= 8L;

            // The sequence delimitation tag ends the loop. The FEFF form is the same tag with the
            // bytes of each 16-bit half swapped, so it is accepted too. Its length field is read
            // and ignored.
            if (tag == DicomTag.TAG_FFFE_E0DD || tag == DicomTag.TAG_FEFF_DDE0)
                // termination of the sequence
                break;

            // Each item tag starts a new DCMObject, which reads its own content from the same
            // stream using the item length from the header.
            if (tag == DicomTag.TAG_FFFE_E000 || tag == DicomTag.TAG_FEFF_00E0)
            {
                // found another object
                nextObject = new DCMObject(is, transferSyntax, manufacturer, null, itemLength, unlimited);
                objects.add(nextObject);
            }
            else
            {
                throw new FileMetaException("error delimiting sequence of items: "
                        + "expected " + DicomTag.TAG_FFFE_E000 + " or " + DicomTag.TAG_FEFF_00E0 +
                        " , got " + tag.toString());
            }
            // The item's own bytes are subtracted after its 8-byte header, so nested content
            // counts toward the sequence length.
            bytesRead += nextObject.getBytesRead();
            length -= nextObject.getBytesRead();
        }

        return new DicomSequence(objects, (int) bytesRead);
    }

    /**
     * Converts a list of values to an array of pretty-printable strings.
     *
     * @param values value array to convert.
     * @param dicomTag tag associated with this value.
     * @param charsets Character set for String values (may be null).
     * @return String array for display to the User.
     */
    String[] toStrings(Object[] values, DicomTag dicomTag, DicomCharacterSet[] charsets)
    {
        // A null values array gives null, not an empty array.
        String valueStrings[] = null;

        if (values != null)
        {
            valueStrings = new String[values.length];
            int i = 0;
            for (Object value : values)
                valueStrings[i++] = displayValue(value, dicomTag, charsets);
        }

        return valueStrings;
    }

    /**
     * Converts a list of values to a pretty-printable string.
     *
     * @param values value array to convert.
     * @param dicomTag tag associated with this value.
     * @param charsets Character set for String values (may be null).
     * @return String for display to the User.
     */
    String toDisplayString(Object[] values, DicomTag dicomTag, DicomCharacterSet[] charsets)
    {
        // Null or empty values give "". Multiple values are joined with backslashes, so "A" and
        // "B" give "A\B", which parseValues(String, ...) splits again.
        if (values != null)
        {
            int nValues = values.length;

            if (nValues > 0)
            {
                if (nValues == 1)
                    return displayValue(values[0], dicomTag, charsets);
                else
                {
                    int i = 0;
                    StringBuilder stringBuilder = new StringBuilder();
                    for (Object value : values)
                    {
                        stringBuilder.append(displayValue(value, dicomTag, charsets));
                        if (i != nValues - 1)
                            stringBuilder.append('\\');
                        i++;
                    }
                    return stringBuilder.toString();
                }
            }
            // else fall out
        }
        return "";
    }

    /**
     * Converts a value to a pretty-printable string.
     *
     * @param value value to convert.
     * @param dicomTag the <code>DicomTag</code> associated with this value object - may be null.
     * @param charset  Character set for String values (may be null).
     * @return String for display to the User.
     */
    String displayValue(Object value, DicomTag dicomTag, DicomCharacterSet[] charset)
    {
        // UNSET_STRING is also treated as no value by parseValues(String, ...), so a single
        // displayed null parses back to an empty array.
        if (value == null)
            return UNSET_STRING;

        switch (this)
        {
            // These types are decoded with the default character set whatever charsets are passed,
            // matching encodeValue.
            case APP_ENTITY:
            case AGE_STRING:
            case CODE_STRING:
            case DATE:
            case DECIMAL_STRING:
            case DATE_TIME:
            case INTEGER_STRING:
            case TIME:
                // all String-like values read as arrays of bytes
                return new String((byte[]) value, DicomCharacterSet.DEFAULT.getCharset()); // don't use character set

            case UID:
                return value.toString() + " (" +
                        ((Uid) value).getDescription() + ")";

            // Only the first character set is used, the same one encodeValue uses for these VRs.
            // The result is trimmed so pad spaces do not show.
            case SHORT_STRING:
            case LONG_STRING:
            case SHORT_TEXT:
            case LONG_TEXT:
            case PERSON_NAME:
            case UNLIMITED_TEXT:
                // All String-like values are read in as byte[]s.
                // They must be interpreted once they have all been read:
                if (charset == null || charset.length == 0)
                    return DicomCharacterSet.DEFAULT.decode((byte[]) value).trim();
                else
                    return charset[0].decode((byte[]) value).trim();

            case ATTRIBUTE_TAG:
            case DOUBLE:
            case FLOAT:
                return value.toString();

            case OTHER_BYTE:
                // Only this tag's OB value is shown as text; any other OB value gets a
                // placeholder.
                if (dicomTag != null && dicomTag == DicomTag.TAG_0029_1020)
                {
                    // it's plaintext - convert it 1-1
                    final String START_TOKEN = "### ASCCONV BEGIN ###";
                    final String END_TOKEN = "### ASCCONV END ###";
                    String charVal = new String((byte[]) value);
                    // The text is shown only when both markers exist and the end follows the
                    // begin. One character after the begin marker and one before the end marker
                    // are left out.
                    int i = charVal.indexOf(START_TOKEN);
                    int j = charVal.indexOf(END_TOKEN);
                    if (i >= 0 && j > i)
                    {
                        StringBuilder stringBuilder = new StringBuilder();
                        // extract the main part of the text
                        String mainString = charVal.substring(i + START_TOKEN.length() + 1,
                                j - 1);
                        // translate the text removing excess white space:
                        char ch0, ch1;
                        // Each newline becomes "; ", and a space is dropped when another space
                        // follows it; for example "a   b\nc" becomes "a b; c". The last character
                        // is added after the loop because the loop looks one character ahead.
                        for (i = 0; i < mainString.length() - 1; i++)
                        {
                            ch0 = mainString.charAt(i);
                            ch1 = mainString.charAt(i + 1);
                            if (ch0 == '\n') // translate to a separator
                                stringBuilder.append("; ");
                            else if (ch0 != ' ' || ch1 != ' ')
                                stringBuilder.append(ch0);
                        }
                        stringBuilder.append(mainString.charAt(mainString.length() - 1));

                        return stringBuilder.toString();
                    }
                    else
                        return "<Array of Byte Values>";
                }
                else
                    return "<Array of Byte Values>";
            case UNKNOWN:
            case RETIRED:
            case CONTEXT_SENSITIVE:
            case DELIMITER:
                return "<Array of Byte Values>";

            case OTHER_FLOAT:
                StringBuilder stringBuilder = new StringBuilder();
                float[] floats = (float[]) value;
                int n = floats.length;
                // At most MAX_DISPLAY_FLOATS values are shown, followed by "..." when more exist;
                // for example 20 floats show 16 and then "...".
                if (n > MAX_DISPLAY_FLOATS)
                    n = MAX_DISPLAY_FLOATS; // limit the number of displayed values
                for (int i = 0; i < n; i++)
                {
                    stringBuilder.append(Float.toString(floats[i]));
                    if (i < n - 1)
                        stringBuilder.append(",");
                }
                if (n < floats.length)
                    stringBuilder.append("..."); // indicate that there are more values
                return stringBuilder.toString();

            case OTHER_WORD:
                if (value instanceof short[])
                {
                    short[] shorts = (short[]) value;

                    // Arrays of up to MAX_DISPLAY_VALUES words are listed in full as unsigned
                    // numbers, so a stored -1 shows as 65535. Longer arrays show a count only.
                    if (shorts.length <= MAX_DISPLAY_VALUES)
                    {   // the values are short enough to print the whole array
                        stringBuilder = new StringBuilder();
                        for (int i = 0; i < shorts.length; i++)
                        {
                            stringBuilder.append(Integer.toString(shorts[i] & 0xffff));
                            if (i < shorts.length - 1)
                                stringBuilder.append(",");
                        }
                        return stringBuilder.toString();
                    }
                    else
                        // value is too long to display:
                        return "<Array of " + shorts.length + " Short Values>";
                }
                else if (value instanceof EncapsulatedData)
                    return "<Encapsulated Data>";
                else
                    return "??";

            case SIGNED_LONG:
                return value.toString();

            case SEQUENCE:
                return ((DicomSequence) value).toString();

            case SIGNED_SHORT:
                return value.toString();

            case UNSIGNED_LONG:
                return value.toString();

            case UNSPECIFIED_SHORT:
            case UNSPECIFIED_WORD:
                return "<Array of Short Values>";

            case UNSIGNED_SHORT:
                return value.toString();

            default:
                return "<Unprintable Values>";
        }
    }

    /**
     * Get a list of values as long literals.
     *
     * @param values the Object array to get values from.
     * @return an array of values coerced to long literal.
     * @throws DCMDecodeException if this vr cannot be used to construct a long.
     */
    long[] toLongs(Object[] values)
            throws DCMDecodeException
    {
        long[] longValues = null;
        if (values != null && values.length > 0)
        {
            int nValues = values.length;

            switch (this)
            {
                case UNSIGNED_SHORT:
                case SIGNED_LONG:
                    longValues = new long[nValues];
                    for (int i = 0; i < nValues; i++)
                        longValues[i] = ((Integer) values[i]).longValue();
                    break;

                case SIGNED_SHORT:
                    longValues = new long[nValues];
                    for (int i = 0; i < nValues; i++)
                        longValues[i] = ((Short) values[i]).longValue();
                    break;

                case UNSIGNED_LONG:
                    longValues = new long[nValues];
                    for (int i = 0; i < nValues; i++)
                        longValues[i] = ((Long) values[i]).longValue();
                    break;

                case OTHER_BYTE:
                {
                    // OB and OW hold all their data in the first element. Each byte or word
                    // becomes an unsigned long, so byte -1 gives 255.
                    byte[] byteValues = (byte[]) values[0];
                    longValues = new long[byteValues.length];
                    for (int i = 0; i < byteValues.length; i++)
                        longValues[i] = (long) byteValues[i] & 0xff;
                }
                break;


                case OTHER_WORD:
                {
                    short[] shortValues = (short[]) values[0];
                    longValues = new long[shortValues.length];
                    for (int i = 0; i < shortValues.length; i++)
                        longValues[i] = (long) shortValues[i] & 0xffff;
                }
                break;

                // Each value is rendered as text and its first run of digits is parsed, so " 0042
                // " gives 42. A value with no digit leaves 0.
                case INTEGER_STRING:
                    longValues = new long[nValues];
                    for (int i = 0; i < nValues; i++)
                    {
                        String stringValue = displayValue(values[i], null, null);
                        if (stringValue == null)
                            throw new DCMDecodeException("couldn't parse Long (null String)");
                        // try to extract a long
                        int len = stringValue.length();
                        int start = 0, end;
                        // skip any leading non-digit characters
                        for (; start < len; start++)
                        {
                            char ch = stringValue.charAt(start);
                            if (Character.isDigit(ch))
                                break;
                        }
                        if (start < len)
                        {   // we found at least one numeric digit
                            for (end = start + 1;
                                 end < len && Character.isDigit(stringValue.charAt(end));
                                 end++)
                                ;
                            try
                            {
                                longValues[i] = Long.parseLong(stringValue.substring(start, end));
                            }
                            catch (NumberFormatException e)
                            {
                                throw new DCMDecodeException("couldn't parse long value from \"" + stringValue.substring(start, end) + "\"");
                            }
                        }
                    }
                    break;

                default:
                    throw new DCMDecodeException(this.toString() + " is not an integer value representation");
            }
        }
        return longValues;
    }

    /**
     * Get a list of values as floats.
     *
     * @param values the Object array to get values from.
     * @return an array of values coerced to  float.
     * @throws DCMDecodeException if this vr cannot be used to construct a float.
     */
    float[] toFloats(Object[] values)
            throws DCMDecodeException
    {
        float[] floatValues = null;
        if (values != null && values.length > 0)
        {
            int nValues = values.length;
            floatValues = new float[nValues];

            for (int i = 0; i < nValues; i++)
            {
                switch (this)
                {
                    case DOUBLE:
                        floatValues[i] = ((Double) values[i]).floatValue();
                        break;

                    case FLOAT:
                        floatValues[i] = (Float) values[i];
                        break;

                    case DECIMAL_STRING:
                        String str = displayValue(values[i], null, null);
                        // Blank text is rejected instead of being parsed.
                        if (str != null && str.trim().length() > 0)
                            floatValues[i] = Float.parseFloat(str.trim());
                        else
                            throw new DCMDecodeException("cannot get float value from empty string");
                        break;

                    default:
                        // Other VRs convert the whole array through toLongs on the first pass and
                        // return at once. toLongs throws for VRs it does not handle.
                        long[] longs = this.toLongs(values);
                        if (longs.length == nValues)
                        {
                            for (int j = 0; j < longs.length; j++)
                                floatValues[j] = (float) (longs[j]);
                            return floatValues;
                        }
                        else
                            throw new DCMDecodeException("cannot get float values from Element with VR " + this);

                }
            }
        }
        return floatValues;
    }

    /**
     * Get a list of values as doubles.
     *
     * @param values the Object array to get values from.
     * @return an array of values coerced to  double.
     * @throws DCMDecodeException if this vr cannot be used to construct a double.
     */
    double[] toDoubles(Object[] values)
            throws DCMDecodeException
    {
        double[] doubleValues = null;
        if (values != null && values.length > 0)
        {
            int nValues = values.length;
            doubleValues = new double[nValues];

            for (int i = 0; i < nValues; i++)
            {
                switch (this)
                {
                    case DOUBLE:
                        doubleValues[i] = (Double) values[i];
                        break;

                    case FLOAT:
                        doubleValues[i] = (Float) values[i];
                        break;

                    case DECIMAL_STRING:
                        doubleValues[i] = Double.parseDouble(displayValue(values[i], null, null));
                        break;

                    default:
                        long[] longs = this.toLongs(values);
                        if (longs.length == nValues)
                        {
                            for (int j = 0; j < longs.length; j++)
                                doubleValues[j] = (double) (longs[j]);
                            return doubleValues;
                        }
                        else
                            throw new DCMDecodeException("cannot get double values from Element with VR " + this);

                }
            }
        }
        return doubleValues;
    }

    /**
     * Get a list of values as <code>Uid</code>s.
     *
     * @param values the Object array to get values from.
     * @return an array of values.
     * @throws DCMDecodeException if this vr cannot be used to construct a Uid.
     */
    Uid[] toUids(Object[] values)
            throws DCMDecodeException
    {
        // An empty input returns before the VR is checked, so even a non-UID VR succeeds when
        // there are no values.
        if (values == null || values.length == 0)
            return new Uid[0];

        if (this != VR.UID)
            throw new DCMDecodeException(this + " is not a UID VR");
        Uid[] uids = new Uid[values.length];
        for (int i = 0; i < values.length; i++)
            uids[i] = (Uid) values[i];
        return uids;
    }


    /**
     * Parse a list of values for this representation.
     *
     * @param str the backslash-separated values.
     * @param charset Character set for String values (may be null).
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct a string.
     */
    Object[] parseValues(String str, DicomCharacterSet[] charset)
            throws DCMDecodeException
    {
        // Null, empty and the unset placeholder all mean no value.
        if (str == null || str.length() == 0 || str.equals(UNSET_STRING))
            return new byte[0][];

        LinkedList<Object> list;
        int i;

        // Text VRs are never split on backslashes. The whole string is one value, cut to the
        // maximum length in characters; UT is not cut.
        if (this == VR.SHORT_TEXT || this == VR.LONG_TEXT || this == VR.UNLIMITED_TEXT)
        {      // make sure the text lengths are not exceeded
            switch (this)
            {
                case SHORT_TEXT:
                    if (str.length() > VR.MAX_SHORT_TEXT_LENGTH)
                        str = str.substring(0, VR.MAX_SHORT_TEXT_LENGTH);
                    break;
                case LONG_TEXT:
                    if (str.length() > VR.MAX_LONG_TEXT_LENGTH)
                        str = str.substring(0, VR.MAX_LONG_TEXT_LENGTH);
                    break;
                case OTHER_BYTE: // this is encoded as text
                case UNLIMITED_TEXT:
                    break;
                default:
                    throw new DCMDecodeException("unexpected VR in switch: " + this);
            }
            Object[] value = new Object[1];
            value[0] = encodeValue(str, charset);
            return value;
        }

        // multi-value inputs
        list = new LinkedList<Object>();
        // Other VRs are split on backslashes, so "A\B\C" gives three values, each encoded and
        // checked separately.
        i = str.indexOf('\\');
        while (i >= 0)
        {   // we have a backslash
            list.add(encodeValue(str.substring(0, i), charset));
            str = str.substring(i + 1, str.length());
            i = str.indexOf('\\');
        }
        // last value:
        list.add(encodeValue(str, charset));
        return list.toArray();
    }

    /**
     * Checks one value against its VR and converts it to storage form. String-like and raw types
     * become a byte array, UI becomes a Uid or null, and SL, SS, UL and US become a boxed number.
     * A null input is treated as "".
     */
    private Object encodeValue(String svalue, DicomCharacterSet[] charset)
            throws DCMDecodeException
    {
        long longValue;
        int intValue;

        if (svalue == null)
            svalue = "";
        switch (this)
        {
            case APP_ENTITY:
                // Lengths here are counted in characters, not in encoded bytes.
                if (svalue.length() > VR.MAX_AE_TITLE_LENGTH)
                    throw new DCMDecodeException("maximum length of AE title is " +
                            VR.MAX_AE_TITLE_LENGTH + " characters");
                // make sure the values are printable:
                for (int i = 0; i < svalue.length(); i++)
                {
                    char ch = svalue.charAt(i);
                    if (Character.isISOControl(ch))
                        throw new DCMDecodeException(this + " contains illegal control character");
                }
                break;

            case AGE_STRING:
                if (svalue.length() > 4)
                    throw new DCMDecodeException("length of Age String must be 4 characters (supplied: " +
                            svalue + ")");
                if (!svalue.endsWith("D") &&
                        !svalue.endsWith("W") &&
                        !svalue.endsWith("M") &&
                        !svalue.endsWith("Y"))
                    throw new DCMDecodeException("Age String must end with D, W, M, or Y");

                // Short ages are padded with leading zeros, so "12Y" becomes "012Y". The first
                // three characters must then parse as an integer.
                while (svalue.length() < 4)
                    svalue = "0" + svalue;
                try
                {
                    Integer.parseInt(svalue.substring(0, 3));
                }
                catch (NumberFormatException e)
                {
                    throw new DCMDecodeException(this + " does not contain an integer age");
                }
                break;

            case CODE_STRING:
                if (svalue.length() > VR.MAX_CODE_STRING_LENGTH)
                    throw new DCMDecodeException("maximim length of a Code String is " +
                            VR.MAX_CODE_STRING_LENGTH + " characters (CS=" + svalue + ")");
                // make sure the values are upper-case or digits:
                for (int i = 0; i < svalue.length(); i++)
                {
                    char ch = svalue.charAt(i);
                    // Character.isUpperCase also accepts non-ASCII capitals. Besides capitals and
                    // digits, only space and underscore are allowed.
                    if (!Character.isUpperCase(ch) &&
                            !Character.isDigit(ch) &&
                            ch != ' ' &&
                            ch != '_')
                        throw new DCMDecodeException(this + " \"" + svalue +
                                "\" contains illegal character \"" + ch + "\"");
                }
                break;

            case DATE:
                // A hyphen marks a date range and skips the length and date checks.
                int hyphenPos = svalue.indexOf("-");
                if (hyphenPos >= 0)
                    // hyphenated dates are accepted without further checks
                    break;

                if (svalue.length() != 8 && svalue.length() != 10)
                    throw new DCMDecodeException(this + " must be either 8 or 10 characters long;  " +
                            "you supplied \"" + svalue + "\"");
                // The date is validated at midnight, for example "20050101".
                if (DicomDateTime.parseDateTime(svalue, "000000") == null)
                    throw new DCMDecodeException("\"" + svalue + "\" is not a valid " + this);
                break;

            case DECIMAL_STRING:
                // The limit applies before trimming, so padding spaces count toward the 16.
                if (svalue.length() > 16)
                    throw new DCMDecodeException(this + " (" + svalue + ") must be 16 characters or fewer");
                svalue = svalue.trim();
                if (svalue.length() > 0)
                {
                    try
                    {
                        Float.parseFloat(svalue.trim());
                    }
                    catch (NumberFormatException e)
                    {
                        throw new DCMDecodeException(svalue + " is not a valid " + this);
                    }
                }
                else
                {
                    throw new DCMDecodeException("invalid empty decimal string value");
                }
                break;

            case DATE_TIME:
                if (svalue.length() > 26)
                    throw new DCMDecodeException("Date Time  must be 26 characters or fewer");
                // make sure the characters are all digits, +, -, or .
                for (int i = 0; i < svalue.length(); i++)
                {
                    char ch = svalue.charAt(i);
                    if (!Character.isDigit(ch) &&
                            ch != '+' &&
                            ch != '-' &&
                            ch != '.')
                        throw new DCMDecodeException("Date String contains illegal character \"" +
                                ch + "\"");
                }
                break;

            case INTEGER_STRING:
                // Here trimming comes first, so only the number counts toward the 12, and it must
                // fit an int.
                svalue = svalue.trim();
                if (svalue.length() > 12)
                    throw new DCMDecodeException(this + " must be 12 characters or fewer " +
                            "(value is \"" + svalue + "\")");
                if (svalue.length() > 0)
                {
                    try
                    {
                        Integer.parseInt(svalue);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new DCMDecodeException("\"" + svalue + "\" is not a valid " + this);
                    }
                }
                else
                {
                    throw new DCMDecodeException("invalid empty integer string");
                }
                break;

            case LONG_STRING:
                // LO, SH, LT and ST are cut to their limit rather than rejected. LO and SH are
                // then checked for backslashes, which would act as value separators.
                if (svalue.length() > VR.MAX_LONG_STRING_LENGTH)
                {
                    svalue = svalue.substring(0, VR.MAX_LONG_STRING_LENGTH);
                }
                if (svalue.indexOf('\\') >= 0)
                    throw new DCMDecodeException(this + " contains illegal \\ character");
                break;

            case LONG_TEXT:
                if (svalue.length() > VR.MAX_LONG_TEXT_LENGTH)
                {
                    svalue = svalue.substring(0, VR.MAX_LONG_TEXT_LENGTH);
                }
                break;

            case PERSON_NAME:
                // PN is rejected, not cut, above 320 characters, and may not contain a backslash.
                if (svalue.length() > 320)
                    throw new DCMDecodeException(this + " must be 320 characters or fewer");
                if (svalue.indexOf('\\') >= 0)
                    throw new DCMDecodeException(this + " contains illegal \\ character");
                break;

            case SHORT_STRING:
                if (svalue.length() > MAX_SHORT_STRING_LENGTH)
                {
                    svalue = svalue.substring(0, MAX_SHORT_STRING_LENGTH);
                }
                if (svalue.indexOf('\\') >= 0)
                    throw new DCMDecodeException(this + " contains illegal \\ character");
                break;

            case SHORT_TEXT:
                if (svalue.length() > MAX_SHORT_TEXT_LENGTH)
                {
                    svalue = svalue.substring(0, MAX_SHORT_TEXT_LENGTH);
                }
                break;

            case TIME:
                if (svalue.length() > 16)
                    throw new DCMDecodeException(this + " must be 16 characters or fewer");
                // A time is validated by combining it with a fixed date.
                if (DicomDateTime.parseDateTime("19700101", svalue) == null)
                    throw new DCMDecodeException("\"" + svalue + "\" is not a valid " + this);
                break;

            case UID:
                // get rid of anything after the first space
                String[] substrings = svalue.trim().split(" ");
                svalue = substrings[0]; // even if no spaces, this will still be correct
                if (svalue.length() > 64)
                    throw new DCMDecodeException(this + " must be 64 characters or fewer");
                // make sure the values are digits or .
                for (int i = 0; i < svalue.length(); i++)
                {
                    char ch = svalue.charAt(i);
                    if (!Character.isDigit(ch) &&
                            ch != '.')
                        throw new DCMDecodeException(this + " contains illegal character \"" +
                                ch + "\"");
                }
                // null if the UID is not accepted
                Uid uid = null;
                try
                {
                    uid = Uid.getInstance(svalue, true);
                }
                catch (IllegalArgumentException e)
                {
                    // invalid value - don't worry about it
                }
                // Returns the Uid itself, or null when Uid.getInstance rejects the text, rather
                // than bytes.
                return uid;

            case UNLIMITED_TEXT:
                break;

            case SIGNED_LONG:
                try
                {
                    longValue = Long.parseLong(svalue.trim());
                    // This range exception is not a NumberFormatException, so it passes through
                    // the catch unchanged.
                    if (longValue < -2147483648L ||
                            longValue > 2147483647L)
                        throw new DCMDecodeException("\"" + svalue +
                                "\" is not valid " + this);
                    // SL is stored as Integer.
                    return (int) longValue;
                }
                catch (NumberFormatException e)
                {
                    throw new DCMDecodeException("\"" + svalue +
                            "\" is not a valid " + this);
                }

            case SIGNED_SHORT:
                try
                {
                    intValue = Integer.parseInt(svalue.trim());
                    if (intValue < -32768 ||
                            intValue > 32767)
                        throw new DCMDecodeException("\"" + svalue +
                                "\" is not a valid " + this);
                    // SS is stored as Short.
                    return (short) intValue;
                }
                catch (NumberFormatException e)
                {
                    throw new DCMDecodeException("\"" + svalue +
                            "\" is not a valid " + this);
                }

            case UNSIGNED_LONG:
                try
                {
                    longValue = Long.parseLong(svalue.trim());
                    if (longValue < 0L ||
                            longValue > 4294967295L)
                        throw new DCMDecodeException(svalue +
                                " is not valid " + this);
                    // UL is stored as Long so the whole unsigned 32-bit range fits.
                    return longValue;
                }
                catch (NumberFormatException e)
                {
                    throw new DCMDecodeException(svalue +
                            " is not a valid " + this);
                }

            case UNSIGNED_SHORT:
                try
                {
                    intValue = Integer.parseInt(svalue.trim());
                    if (intValue < 0 ||
                            intValue > 65535)
                        throw new DCMDecodeException("\"" + svalue +
                                "\" is not a valid " + this);
                    // US is stored as Integer so the whole unsigned 16-bit range fits.
                    return intValue;
                }
                catch (NumberFormatException e)
                {
                    throw new DCMDecodeException("\"" + svalue +
                            "\" is not a valid " + this);
                }

            // All String-like values represented by byte arrays rather than String objects
            case OTHER_BYTE:
            // Raw types keep the text's bytes with no checks.
            case UNKNOWN:
            case RETIRED:
            case CONTEXT_SENSITIVE:
                break;

            default:
                throw new DCMDecodeException("string cannot be encoded by value representation " + this.toString());

        }

        // All String-like values are stored as byte[]s
        Charset charset1;
        // Only SH, LO, ST, LT, PN and UT use the caller's first character set. Every other VR is
        // encoded with the default one, which matches how displayValue decodes them.
        if (charset == null || charset.length <= 0 ||
                !(this == VR.SHORT_STRING || this == VR.LONG_STRING ||
                        this == VR.SHORT_TEXT || this == VR.LONG_TEXT ||
                        this == VR.PERSON_NAME || this == VR.UNLIMITED_TEXT))
            charset1 = DicomCharacterSet.DEFAULT.getCharset();
        else
            charset1 = charset[0].getCharset();

        return svalue.getBytes(charset1);
    }

    /**
     * Parse a list of values for this representation.
     *
     * @param sValues the String array to parse.
     * @param charset Character set for String values (may be null).
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct a string.
     */
    Object[] parseValues(String[] sValues, DicomCharacterSet[] charset)
            throws DCMDecodeException
    {
        // Each element is one value. Unlike the String overload, there is no backslash splitting
        // and no text truncation, and null elements are encoded as "".
        Object[] values = new Object[sValues.length];
        for (int i = 0; i < sValues.length; i++)
            values[i] = encodeValue(sValues[i], charset);

        return values;
    }

    /**
     * Get values representing a single long literal.
     *
     * @param lv the literal to convert.
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct a long.
     */
    Object[] makeValues(long lv)
            throws DCMDecodeException
    {
        // Values that fit an int go to the int overload, which covers more VRs. Only DOUBLE,
        // FLOAT, UL, DS, IS and OF are tried outside that range.
        if (lv < -2147483648L || lv > 2147483647L)
        {
            Object[] values = null;
            switch (this)
            {
                case DOUBLE:
                    values = new Object[1];
                    values[0] = (double) lv;
                    break;

                case FLOAT:
                    values = new Object[1];
                    values[0] = (float) lv;
                    break;

                case UNSIGNED_LONG:
                    if (lv < 0L || lv > 4294967295L)
                        throw new DCMDecodeException("long value " + lv + " cannot be represented by VR " + this);
                    values = new Object[1];
                    values[0] = lv;
                    break;

                case DECIMAL_STRING:
                case INTEGER_STRING:
                    values = new Object[1];
                    values[0] = encodeValue(Long.toString(lv), null);
                    break;

                case OTHER_FLOAT:
                    values = new Object[1];
                    values[0] = new float[1];
                    ((float[]) values[0])[0] = (float) lv;
                    break;

                default:
                    throw new DCMDecodeException("long value " + lv + " cannot be represented by VR " + this);
            }
            return values;
        }
        else
            return this.makeValues((int) lv);
    }

    /**
     * Get values representing a single integer literal.
     *
     * @param i the literal to convert.
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct an integer.
     */
    Object[] makeValues(int i)
            throws DCMDecodeException
    {
        Object[] values = null;

        switch (this)
        {
            case DOUBLE:
                values = new Object[1];
                values[0] = (double) i;
                break;

            case FLOAT:
                values = new Object[1];
                values[0] = (float) i;
                break;

            // US accepts 0 to 65535 and is stored as Integer.
            case UNSIGNED_SHORT:
                if (i >= 0 && i <= 65535)
                {
                    values = new Object[1];
                    values[0] = i;
                    break;
                }
                // else throw an exception
                throw new DCMDecodeException("integer value " + i + " cannot be represented by VR " + this);

            case SIGNED_SHORT:
                if (i >= -32768 && i <= 32767)
                {
                    values = new Object[1];
                    values[0] = (short) i;
                    break;
                }
                // else throw an exception
                throw new DCMDecodeException("integer value " + i + " cannot be represented by VR " + this);

            // Negative ints are rejected, and the value is widened to Long, the UL storage type.
            case UNSIGNED_LONG:
                if (i >= 0)
                {
                    values = new Object[1];
                    values[0] = (long) i;
                    break;
                }
                // else throw an exception
                throw new DCMDecodeException("integer value " + i + " cannot be represented by VR " + this);

            case DECIMAL_STRING:
            case INTEGER_STRING:
                values = new Object[1];
                values[0] = encodeValue(Integer.toString(i), null);
                break;

            // For example 0x1FF is stored as the single byte 0xFF.
            case OTHER_BYTE:
                // only the lowest byte is kept
                byte byteValue = (byte) (i & 0xff);
                values = new Object[1];
                values[0] = new byte[1];
                ((byte[]) values[0])[0] = byteValue;
                break;

            case OTHER_WORD:
                // Only the low 16 bits are kept, so 0x12345 becomes 0x2345.
                short shortValue = (short) (i & 0xffff);
                values = new Object[1];
                values[0] = new short[1];
                ((short[]) values[0])[0] = shortValue;
                break;

            case OTHER_FLOAT:
                values = new Object[1];
                values[0] = new float[1];
                ((float[]) values[0])[0] = (float) i;
                break;

            case SIGNED_LONG:
                values = new Object[1];
                values[0] = i;
                break;

            case AGE_STRING:
                // convert to years
                values = new Object[1];
                // The int is taken as years and padded by encodeValue, so 5 gives "005Y". Values
                // of 1000 or more exceed four characters and are rejected.
                values[0] = encodeValue(Integer.toString(i) + "Y", null);
                break;

            default:
                throw new DCMDecodeException("integer value " + i + " cannot be represented by VR " + this);
        }
        return values;
    }

    /**
     * Get values representing a single float literal.
     *
     * @param fv the literal to convert.
     * @return an array of values coerced to this representation (null if the Float is null).
     * @throws DCMDecodeException if this vr cannot be used to construct a float.
     */
    Object[] makeValues(Float fv)
            throws DCMDecodeException
    {
        // A null Float gives null, not an empty array.
        if (fv == null)
            return null;
        Object[] values = null;
        switch (this)
        {
            case DOUBLE:
                values = new Object[1];
                values[0] = (double) fv;
                break;

            case FLOAT:
                values = new Object[1];
                values[0] = fv.floatValue();
                break;

            case DECIMAL_STRING:
                values = new Object[1];
                values[0] = encodeValue(Float.toString(fv.floatValue()), null);
                break;

            case OTHER_FLOAT:
                values = new Object[1];
                values[0] = new float[1];
                ((float[]) values[0])[0] = fv;
                break;

            default:
                throw new DCMDecodeException("float value " + fv + " cannot be represented by VR " + this);
        }
        return values;
    }

    /**
     * Get values representing a float array.
     *
     * @param fvs the float array to convert.
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct an array of floats.
     */
    Object[] makeValues(float[] fvs)
            throws DCMDecodeException
    {
        Object[] values;
        switch (this)
        {
            case DOUBLE:
                // Each float becomes its own Double value.
                values = new Double[fvs.length];

            {
                for (int i = 0; i < fvs.length; i++)
                    values[i] = (double) fvs[i];
            }
            break;

            case FLOAT:
                values = new Float[fvs.length];
                for (int i = 0; i < fvs.length; i++)
                    values[i] = fvs[i];
                break;

            case DECIMAL_STRING:
                // DS values are the encoded byte arrays, one per float.
                values = new byte[fvs.length][];
                for (int i = 0; i < fvs.length; i++)
                    values[i] = (byte[]) encodeValue(Float.toString(fvs[i]), null);
                break;

            case OTHER_FLOAT:
                values = new Object[1];
                // The caller's array is stored as the single OF value, so later changes to it show
                // in the value.
                values[0] = fvs;
                break;

            default:
                throw new DCMDecodeException("array of float values cannot be represented by VR " + this);
        }
        return values;
    }

    /**
     * Get values representing a single UID.
     *
     * @param uid the UID to convert.
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct a UID.
     */
    Object[] makeValues(Uid uid)
            throws DCMDecodeException
    {
        Object[] values;
        switch (this)
        {
            case UID:
                values = new Object[1];
                values[0] = uid;
                break;

            default:
                throw new DCMDecodeException("Uid value " + uid + " cannot be represented by VR " + this);
        }
        return values;
    }

    /**
     * Get values representing a single attribute <code>tag</code>.
     *
     * @param tag the tag to convert.
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct a tag.
     */
    Object[] makeValues(DicomTag tag)
            throws DCMDecodeException
    {
        Object[] values;
        switch (this)
        {
            case ATTRIBUTE_TAG:
                values = new Object[1];
                values[0] = tag;
                break;

            default:
                throw new DCMDecodeException("attribute tag value " + tag + " cannot be represented by VR " + this);
        }
        return values;
    }

    /**
     * Get values represented by an array of bytes.
     *
     * @param bytes the bytes to convert.
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct a byte array.
     */
    Object[] makeValues(byte[] bytes)
            throws DCMDecodeException
    {
        Object[] values;
        switch (this)
        {
            case OTHER_BYTE:
            case UNKNOWN:
            case RETIRED:
            case CONTEXT_SENSITIVE:
            case UNSPECIFIED_SHORT:
            case UNSPECIFIED_WORD:
                values = new Object[1];
                values[0] = bytes;
                break;

            default:
                throw new DCMDecodeException("byte array cannot be represented by VR " + this);
        }
        return values;
    }

    /**
     * Get values represented by an array of shorts.
     *
     * @param shorts the shorts to convert.
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct a short array.
     */
    Object[] makeValues(short[] shorts)
            throws DCMDecodeException
    {
        Object[] values;
        switch (this)
        {
            case SIGNED_SHORT:
                values = new Short[shorts.length];
                for (int i = 0; i < shorts.length; i++)
                    values[i] = shorts[i];
                break;

            // Each short becomes its own value, read as unsigned, so -1 gives 65535.
            case UNSIGNED_SHORT:
                values = new Integer[shorts.length];
                for (int i = 0; i < shorts.length; i++)
                    values[i] = shorts[i] & 0xffff;
                break;

            case UNKNOWN:
            case RETIRED:
            case CONTEXT_SENSITIVE:
            case UNSPECIFIED_SHORT:
            case UNSPECIFIED_WORD:
            case OTHER_WORD:
                // Raw word VRs keep the whole array as one value.
                values = new Object[1];
                values[0] = shorts;
                break;

            default:
                throw new DCMDecodeException("short array cannot be represented by VR " + this);
        }
        return values;
    }

    /**
     * Get values representing an array of integers.
     *
     * @param ints the integer array to convert.
     * @param byteOrder byte order.
     * @return an array of values coerced to this representation.
     * @throws DCMDecodeException if this vr cannot be used to construct an int array.
     */
    Object[] makeValues(int[] ints, ByteOrder byteOrder)
            throws DCMDecodeException
    {
        Object[] values;
        byte[] byteArray;
        short[] shortArray;
        int i;

        switch (this)
        {
            case OTHER_BYTE:
                // Each int becomes four bytes in the given order. For example 0x01020304 gives 04
                // 03 02 01 little-endian and 01 02 03 04 big-endian.
                byteArray = new byte[ints.length * 4]; // 4 bytes per int
                for (i = 0; i < ints.length; i++)
                    if (byteOrder == ByteOrder.LITTLE_ENDIAN)
                    {
                        byteArray[4 * i + 3] = (byte) ((ints[i] >> 24) & 0xff);
                        byteArray[4 * i + 2] = (byte) ((ints[i] >> 16) & 0xff);
                        byteArray[4 * i + 1] = (byte) ((ints[i] >> 8) & 0xff);
                        byteArray[4 * i + 0] = (byte) (ints[i] & 0xff);
                    }
                    else // big endian
                    {
                        byteArray[4 * i + 0] = (byte) ((ints[i] >> 24) & 0xff);
                        byteArray[4 * i + 1] = (byte) ((ints[i] >> 16) & 0xff);
                        byteArray[4 * i + 2] = (byte) ((ints[i] >> 8) & 0xff);
                        byteArray[4 * i + 3] = (byte) (ints[i] & 0xff);
                    }
                values = new Object[1];
                values[0] = byteArray;
                break;

            case OTHER_WORD:
                // Each int becomes two words, low half first for little-endian. For example
                // 0x00010002 gives {2, 1}, or {1, 2} for big-endian.
                shortArray = new short[ints.length * 2]; // 2 shorts per int
                for (i = 0; i < ints.length; i++)
                {
                    if (byteOrder == ByteOrder.LITTLE_ENDIAN)
                    {
                        shortArray[2 * i + 1] = (short) ((ints[i] >> 16) & 0xffff);
                        shortArray[2 * i + 0] = (short) (ints[i] & 0xffff);
                    }
                    else
                    {
                        shortArray[2 * i + 0] = (short) ((ints[i] >> 16) & 0xffff);
                        shortArray[2 * i + 1] = (short) (ints[i] & 0xffff);
                    }
                }
                values = new Object[1];
                values[0] = shortArray;
                break;

            default:
                throw new DCMDecodeException("int array cannot be represented by VR " + this);
        }
        return values;
    }

    /* An empty switch over this constant; it has no effect. */
    private void reserved() { switch( this ) {
        default: break; } }

    /**
     * Returns the description of the VR.
     *
     * @return  a String, e.g. "Signed Long".
     */
    @Override
    public String toString()
    {
        // Returns the description, which fromString accepts back.
        return description;
    }

    /**
     * Marshalls a value list to and from a <code>ByteArrayOutputStream</code>/<code>ByteArrayInputStream</code>.
     * @param valueList the value list to marshall
     * @param tag the tag for that value list.
     * @return a copy of the value list.
     * @throws java.lang.CloneNotSupportedException if the values cannot be written or read back.
     *
     */
    Object[] roundTrip(Object[] valueList, DicomTag tag)
            throws CloneNotSupportedException
    {
        // Encapsulated data is written with an undefined length and would be read back as plain
        // bytes, so it makes its own deep copy.
        if (valueList != null && valueList.length == 1 && valueList[0] instanceof EncapsulatedData)
            return new Object[]{((EncapsulatedData) valueList[0]).copy()};
        // Copies values by encoding them as explicit VR little endian and decoding the bytes
        // again, so the copy is rebuilt from the bytes.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
            long nBytesWritten = this.writeValues(out,
                    valueList,
                    Uid.explicitVrLittleEndian);
            try (PushbackInputStream in = new PushbackInputStream(new ByteArrayInputStream(out.toByteArray()), 4))
            {
                Object[] listCopy = null;
                // The written count includes the pad byte, so a single string value comes back
                // with it; for example "ABC" returns as "ABC ".
                listCopy = this.readValues(in,
                        Uid.explicitVrLittleEndian,
                        Manufacturer.DICOM,
                        nBytesWritten,
                        tag,
                        null);
                return listCopy;
            }
        }
        catch (IOException e)
        {
            throw new CloneNotSupportedException(e.getMessage()); // can't read array from stream
        }
        catch (FileMetaException e)
        {
            throw new CloneNotSupportedException(e.getMessage()); // can't read array from stream

        }
    }

    /**
     * Exits the process with a failure status at the first exception; PASSED is printed only after
     * every VR.
     */
    public static void runSelfTest(String[] args)
    {
        final DicomCharacterSet[] charsetValue = { DicomCharacterSet.ISO_IR_100 };
        System.out.println("Testing VR:");
        System.out.println("Using Charset");

        System.out.println("VRs are:");
        for (VR vr : VR.values())
        {
            try (ByteArrayOutputStream out = new ByteArrayOutputStream(2);)
            {
                System.out.print(" \"" + vr + "\" written as \"");
                // The code goes to System.out for display and to the buffer, which fromStream
                // reads back.
                vr.writeCode(System.out);
                System.out.print("\"");
                vr.writeCode(out);
                try (ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray()))
                {
                    VR vr0 = VR.fromStream(in);
                    System.out.print(" => " + vr0);
                    Object[] array;
                    switch (vr)
                    {
                        case ATTRIBUTE_TAG:
                            break;

                        case DOUBLE:
                            break;

                        case FLOAT:
                            break;

                        case APP_ENTITY:
                            array = vr.parseValues("An AE", charsetValue);
                            System.out.print(" coerced to " + array[0].getClass().getSimpleName());
                            break;

                        case AGE_STRING:
                            array = vr.parseValues("012Y", charsetValue);
                            System.out.print(" coerced to " + array[0].getClass().getSimpleName());
                            break;

                        case CODE_STRING:
                            array = vr.parseValues("093678_", charsetValue);
                            System.out.print(" coerced to " + array[0].getClass().getSimpleName());
                            break;

                        case DATE:
                            array = vr.parseValues("20050101", charsetValue);
                            System.out.print(" coerced to " + array[0].getClass().getSimpleName());
                            break;

                        case DECIMAL_STRING:
                            array = vr.parseValues("1234.56e-12", charsetValue);
                            System.out.print(" coerced to " + array[0].getClass().getSimpleName());
                            break;

                        case INTEGER_STRING:
                            array = vr.parseValues("12345678", charsetValue);
                            System.out.print(" coerced to " + array[0].getClass().getSimpleName());
                            break;

                        case LONG_STRING:
                            array = vr.parseValues("A long String", charsetValue);
                            System.out.print(" coerced to " + array[0].getClass().getSimpleName());
                            break;

                        case LONG_TEXT:
                            break;

                        case OTHER_BYTE:
                            break;

                        case UNKNOWN:
                            break;

                        case RETIRED:
                            break;

                        case CONTEXT_SENSITIVE:
                            break;

                        case OTHER_FLOAT:
                            break;

                        case OTHER_WORD:
                            break;

                        case PERSON_NAME:
                            break;

                        case SHORT_STRING:
                            break;

                        case SIGNED_LONG:
                        {
                            // The value is within int range, so the int overload stores an
                            // Integer.
                            Object[] longArray = vr.makeValues(-65535379);
                            System.out.print(" coerced to " + longArray[0].getClass().getSimpleName());
                        }
                        break;

                        case SEQUENCE:
                            break;

                        case SIGNED_SHORT:
                        {
                            Object[] shortArray = vr.makeValues(-12340);
                            System.out.print(" coerced to " + shortArray[0].getClass().getSimpleName());
                        }
                        break;

                        case SHORT_TEXT:
                            break;

                        case TIME:
                            break;

                        case UID:
                            break;

                        case UNSIGNED_LONG:
                        {
                            // For UL the int is widened and stored as a Long.
                            Object[] longArray = vr.makeValues(65535379);
                            System.out.print(" coerced to " + longArray[0].getClass().getSimpleName());
                        }
                        break;

                        case UNSIGNED_SHORT:
                        {
                            // 65535 is the largest value US accepts.
                            Object[] shortArray = vr.makeValues(65535);
                            System.out.print(" coerced to " + shortArray[0].getClass().getSimpleName());
                        }
                        break;

                        case UNLIMITED_TEXT:
                            break;
                    }
                    System.out.println();
                }
            }
            catch (IOException e)
            {
                System.err.println(" *** FAILED ***");
                System.err.println(e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            catch (FileMetaException e)
            {
                System.err.println(" *** FAILED ***");
                System.err.println(e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            catch (DCMDecodeException e)
            {
                System.err.println(" *** FAILED ***");
                System.err.println(e.getMessage());
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        System.out.println("VR: *** PASSED ***");
    }

} // class VR
