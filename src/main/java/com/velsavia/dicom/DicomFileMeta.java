package com.velsavia.dicom;

import com.velsavia.image.InvalidImageException;
import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.prefs.Preferences;

/**
 * DICOM File Meta information.
 */
public class DicomFileMeta
{
    /**
     * The preamble length in bytes (128).
     */
    public static final int PREAMBLE_LENGTH = 128;

    /**
     * The string "DICM" which follows the preamble.
     */
    public static final String DICM_PREFIX = "DICM";

    /**
     * The tag (0002,ffff) passed on when reading the meta information.
     */
    private final DicomTag groupLengthTag = DicomTag.of((short) 0x0002, (short) 0xffff);

    /**
     * The DICOM preamble.
     */
    private byte[] preamble = new byte[PREAMBLE_LENGTH];

    /**
     * Our meta information.
     */
    private final DCMObject metaInfo;

    /**
     * The transfer syntax for the rest of the file.
     */
    private Uid transferSyntax = null;

    /**
     * Constructor to deal with a stream.
     *
     * @param in a PushbackInputStream.
     * @throws FileMetaException if no valid file meta information can be found in the stream.
     */
    public DicomFileMeta(PushbackInputStream in)
            throws FileMetaException
    {
        // read the prefix
        String prefix;
        // The preamble and the "DICM" prefix are read in this order because that is their order in
        // the stream. A stream that ends early raises IOException, reported as missing meta
        // information.
        try
        {
            this.preamble = Input.ByteArray(in, this.preamble.length);
            prefix = Input.String(in, DICM_PREFIX.length());
        }
        catch (IOException ex)
        {
            // The IOException is not kept as the cause, so callers see only this message.
            throw new FileMetaException("no valid File Meta information");
        }

        // Any other four characters after the 128-byte preamble reject the stream before any meta
        // element is parsed.
        if (!prefix.equals(DICM_PREFIX))
            throw new FileMetaException("no valid File Meta information (no prefix)");

        // now all multi-byte integers are little endian
        // and explicit VR.

        this.metaInfo = new DCMObject(in, Uid.explicitVrLittleEndian, this.groupLengthTag);
        // The meta information is always parsed as explicit VR little endian, whatever transfer
        // syntax it names for the rest of the file.
        DicomElement transferSyntaxElement = this.metaInfo.lookupElement(DicomTag.TAG_0002_0010);
        // A file without the transfer syntax UID element cannot be decoded further, so it is
        // rejected here.
        if (transferSyntaxElement == null)
            throw new FileMetaException("transfer syntax UID not present in file Meta Info");

        try
        {
            // A null UID here means the element was readable but named no known syntax. A
            // DCMException means the value itself could not be read.
            this.transferSyntax = transferSyntaxElement.getUid();
            if (this.transferSyntax == null)
                throw new FileMetaException("unknown transfer syntax UID in file Meta: element " + transferSyntaxElement.toString());
        }
        catch (DCMException dcme)
        {
            // The element text and the exception message are concatenated directly, with no
            // separator between them.
            throw new FileMetaException
                ("transfer syntax cannot be deciphered: element " + transferSyntaxElement.toString() +
                 dcme.getMessage());
        }

        // fall back to implicit VR little endian
        if (!this.transferSyntax.isImplicitVrFamily())
            this.transferSyntax = Uid.implicitVrLittleEndian;

    } // end of DicomFileMeta(PushbackInputStream) constructor


    /**
     * Get the transfer syntax, which describes how the rest of the file is encoded.
     *
     * @return the Transfer Syntax for the rest of this file.
     */
    public Uid getTransferSyntax()
    {
        // Never null after construction. It is always a member of the implicit VR family, because
        // the constructor replaces any other syntax.
        return this.transferSyntax;

    } // end of getTransferSyntax()

    /**
     * Write the object to the output stream in DICOM file format, using the default transfer syntax.
     */
    static long writeMetaInfo(DCMObject object, OutputStream out)
            throws InvalidImageException, IOException
    {
        // Throws IllegalArgumentException from writeFile if the default transfer syntax is not in
        // the implicit VR family.
        return DicomFileMeta.writeFile(out, object, DCMImage.DEFAULT_TRANSFER_SYNTAX);
    }

    /**
     * Write the preamble, prefix and file meta information for an object to the output stream.
     *
     * @param out            the OutputStream to write to.
     * @param object         the object whose meta information is written.
     * @param transferSyntax the transfer syntax to use, which must be a valid transfer syntax.
     * @return the number of bytes written.
     * @throws InvalidImageException if the header information is invalid.
     * @throws IOException           if there is a problem writing to the stream.
     */
    static long writeFile(OutputStream out, DCMObject object, Uid transferSyntax)
            throws InvalidImageException, IOException
    {
        // Only implicit VR family syntaxes are accepted. This matches the syntaxes the reading
        // constructor leaves in place.
        if (!transferSyntax.isImplicitVrFamily())
            throw new IllegalArgumentException(transferSyntax.toString() + " is not a valid transfer syntax");

        // The meta elements are built in a separate object, so the object being written is never
        // altered.
        DCMObject metaObject = new DCMObject();
        // write the meta info
        try
        {
            // The first element is added with value 0.
            metaObject.addElement(new DicomElement(DicomTag.TAG_0002_0000,
                                                   0));
            // Two version bytes, 0 then 1.
            byte[] version = {0, 1};
            metaObject.addElement(new DicomElement(DicomTag.TAG_0002_0001,
                                                   version));
            // The SOP class UID is taken from the object when it can be read. A read failure is
            // ignored, so the code falls back to the modality below.
            Uid sopClassUid = null;
            DicomElement sopClassElement = object.lookupElement(DicomTag.TAG_0008_0016);
            if (sopClassElement != null)
            {
                try
                {
                    sopClassUid = sopClassElement.getUid();
                }
                catch (DCMException e)
                {
                    ; // do nothing
                }
            }
            if (sopClassUid == null)
            {
                // With no usable SOP class UID in the object, a modality is required. That
                // modality must also map to a SOP class UID, otherwise the object cannot be
                // written.
                Modality modality = object.getModality();
                if (modality == null)
                    throw new InvalidImageException("modality is not set");
                sopClassUid = modality.getPrimaryStorageUid();
                if (sopClassUid == null)
                    throw new InvalidImageException("modality " + modality + " cannot be stored");
            }
            metaObject.addElement(new DicomElement(DicomTag.TAG_0002_0002,
                                                   sopClassUid));

            // Unlike the SOP class, the SOP instance UID has no fallback, so its absence is an
            // error.
            DicomElement sopInstanceElement = object.lookupElement(DicomTag.TAG_0008_0018);
            if (sopInstanceElement == null)
                throw new InvalidImageException("could not determine SOP Instance UID from DICOM object");
            Uid sopInstanceUid = sopInstanceElement.getUid();

            metaObject.addElement(new DicomElement(DicomTag.TAG_0002_0003,
                                                   sopInstanceUid));
            // This records the syntax the caller chose for the rest of the file. The meta
            // information itself is still written as explicit VR little endian below.
            metaObject.addElement(new DicomElement(DicomTag.TAG_0002_0010,
                                                   transferSyntax));
            metaObject.addElement(new DicomElement(DicomTag.TAG_0002_0012,
                                                   DicomSettings.IMPLEMENTATION_CLASS_UID));
            metaObject.addElement(new DicomElement(DicomTag.TAG_0002_0013,
                                                   DicomSettings.IMPLEMENTATION_NAME,
                                                   (DicomCharacterSet[])null));

            // add the AE Title
            final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/dicom/StorageServer");
            // The AE title comes from the user's StorageServer preferences, with "XIN_PACS" used
            // when none is stored.
            final String AEtitle = prefs.get("aeTitle", "XIN_PACS");

            metaObject.addElement(new DicomElement(DicomTag.TAG_0002_0016,
                                                   AEtitle,
                                                   (DicomCharacterSet[])null));
        }
        catch (DCMException dcme)
        {
            // DCMException and DCMValueException are turned into InternalError, so callers only
            // ever see the two declared exceptions.
            throw new InternalError(dcme.getMessage());
        }
        catch (DCMValueException dcmve)
        {
            // should never get this
            throw new InternalError(dcmve.getMessage());
        }

        // The output is 128 zero bytes, then "DICM", then the meta group, in the same order the
        // constructor reads them back. The return value is the sum of all three byte counts, for
        // example 128 + 4 + the meta length.
        return Output.ByteArray(new byte[PREAMBLE_LENGTH], out) +
                Output.String(DICM_PREFIX, out) +
                metaObject.write(out, Uid.explicitVrLittleEndian);
    } // end of writeFile() method


    /**
     * Get a string representation of this object.
     *
     * @return a String that describes the meta information.
     */
    @Override
    public String toString()
    {
        // A line separator comes first, so the meta listing starts on its own line.
        return com.velsavia.platform.Platform.LINE_SEPARATOR +
               this.metaInfo.toString();

    } // end of toString()

} // end of DicomFileMeta class
