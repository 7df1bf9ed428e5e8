package com.velsavia.dicom;

import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.util.InfoItem;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.ByteOrder;

import org.jogamp.vecmath.Point3f;

/**
 * A DICOM Element.
 * Each Element consists of a Tag, a VR, an Element name (from a DICOM dictionary, if available), and
 * one or more values/Data Elements. All valid DICOM Elements are represented by this class, including Tag 7FE0, 0010.
 */
public class DicomElement implements Cloneable
{
	/**
	 * Constant used to indicate that the length is undefined.
	 */
	static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;

	/**
	 * Maximum length (in bytes) that the element may be before it is assumed to be infeasible.
	 */
	private final static int MAX_ELEMENT_LENGTH = 128 * 1024 * 1024;

	/**
	 * The Element Tag.
	 */
	public final DicomTag tag;

	/**
	 * The Element Value Representation.
	 */
	public final VR vr;

	/**
	 * The Element name.
	 */
	public final String name;

	/**
	 * The values for this Element.
	 */
	private Object[] values;

	/**
	 * The number of bytes read to read this Element, including the Tag, VR, Value Length and Value Field.
	 */
	private long readLength;

	/**
	 * Cache for string conversion.
	 */
	private String cachedString = null; // cache for string conversion

	/**
	 * Constructor that creates a DicomElement by parsing a byte-stream.
	 *
	 * @param stream         the DICOM input stream.
	 * @param uid            the DICOM Transfer Syntax UID.
	 * @param standard       the DICOM standard that the data being read conforms to.
	 * @param metaGroupBound the lower tag bound used when reading the tag.
	 * @param charSet        the character set from which to initialise the string decoders.
	 * @throws DicomException         if the Element could not be read.
	 * @throws FileMetaException      if an error is encountered during the reading of the Element.
	 * @throws EOFException           if the input stream terminated prematurely
	 */
	DicomElement(final PushbackInputStream stream,
				 final Uid uid,
				 final Manufacturer standard,
				 final DicomTag metaGroupBound,
				 final DicomCharacterSet[] charSet)
			throws DicomException, FileMetaException, EOFException
	{
		// Delegates with no upper bound, so only the lower bound constrains the tag that is read.
		this(stream,
			 uid,
			 standard,
			 metaGroupBound,
			 null,
			 charSet);
	}

	/**
	 * Constructor that creates a DicomElement by parsing a byte-stream.
	 *
	 * @param stream     the DICOM input stream.
	 * @param uid        the DICOM Transfer Syntax UID.
	 * @param standard   the DICOM standard that the data being read conforms to.
	 * @param lowerBound the lower tag bound.
	 * @param upperBound the upper tag bound.
	 * @param charSet    the character set from which to initialise the string decoders.
	 * @throws DicomException         if the Element could not be read.
	 * @throws FileMetaException      if an error is encountered during the reading of the Element.
	 * @throws EOFException           if the input stream terminated prematurely
	 */
	DicomElement(final PushbackInputStream stream,
				 final Uid uid,
				 final Manufacturer standard,
				 final DicomTag lowerBound,
				 final DicomTag upperBound,
				 final DicomCharacterSet[] charSet)
			throws DicomException, FileMetaException, EOFException
	{
		// Every multi-byte field of this element (tag, length, values) is read in the transfer
		// syntax byte order, except the two reserved bytes, which are discarded.
		final ByteOrder byteOrder = uid.getByteOrder(); // for reading multi-byte entities

		// readBounded consumes the 4 tag bytes. readLength below starts at 4 to count them.
		this.tag = DicomTag.read(stream, byteOrder, lowerBound, upperBound);

		DicomTagDescriptor descriptor = null;
		// Element 0000 of any group is a group length. It is always described as UL with exactly
		// one value, whether or not the dictionary lists it.
		if (tag.element() == 0) // group length
			descriptor = new DicomTagDescriptor(tag,
												VR.UNSIGNED_LONG,
												1, 1,
												"Group " + DicomTag.toHex(tag.group()) + " Length");
		else
			descriptor = DicomDictionary.getDefault().lookup(tag);

		// look up tags in the vendor's dictionary if possible
		if ((descriptor == null) && (standard != Manufacturer.DICOM))
		{
			// A manufacturer dictionary is consulted only when the standard dictionary has no
			// entry and the data does not claim plain DICOM.
			final DicomDictionary dict = DicomDictionary.forManufacturer(standard);
			if (dict != null)
				descriptor = dict.lookup(tag);
		}
		// Tags found in no dictionary become VR UN with any number of values, so they can still be
		// read and carried through.
		if (descriptor == null) // assign tag with VR UN
			descriptor = new DicomTagDescriptor(tag,
												VR.UNKNOWN,
												0, Integer.MAX_VALUE,
												"Private Element");

		// In implicit VR streams no VR is present, so streamVR stays equal to the dictionary VR.
		// The UN test before reading values relies on this.
		VR streamVR = descriptor.valueRepresentation;
		long length;
		try
		{
			// Header byte counts: implicit VR is 4 + 4 = 8. Explicit VR with a short length is 4 +
			// 2 + 2 = 8. Explicit VR with a long length is 4 + 2 + 2 + 4 = 12.
			readLength = 4; // already read the tag

			// see if there is a VR field or not
			boolean hasValueRepresentation = !uid.isImplicitVrLittleEndian();

			// delimiters always have implicit VRs
			if (tag.isDelimiter())
				hasValueRepresentation = false;

			// Explicit VR: a stream VR of UN is still recorded in streamVR even though vr takes
			// the dictionary VR. The value-reading branch uses that difference.
			if (hasValueRepresentation)
			{
				streamVR = VR.fromStream(stream);
				readLength += 2;
				// if the stream gives VR UN, use the dictionary VR
				if (streamVR != VR.UNKNOWN)
					vr = streamVR;
				else
					vr = descriptor.valueRepresentation;
				// These VRs use the long form: two reserved bytes then a 4-byte length. The test
				// uses the stream VR, not the dictionary VR, because the stream VR decides the
				// layout.
				if (streamVR == VR.OTHER_BYTE
						|| streamVR == VR.OTHER_WORD
						|| streamVR == VR.OTHER_FLOAT
						|| streamVR == VR.SEQUENCE
						|| streamVR == VR.UNKNOWN
						|| streamVR == VR.UNLIMITED_TEXT)
				{
					// The reserved bytes are only skipped. Their value is ignored, so the byte
					// order used to read them does not matter.
					Input.UShort(stream, ByteOrder.BIG_ENDIAN); // reserved
					length = Input.UInteger(stream, byteOrder);
					readLength += 6;
				}
				else // normal short length
				{
					// A 2-byte length caps these values at 65535 bytes, and it can never equal
					// UNDEFINED_LENGTH.
					length = Input.UShort(stream, byteOrder);
					readLength += 2;
				}
			}
			else // use "implicit VR little endian"
			{
				// Implicit VR always has a 4-byte length, so undefined length (0xFFFFFFFF) is
				// possible here for any VR.
				vr = descriptor.valueRepresentation;
				length = Input.UInteger(stream, byteOrder);
				readLength += 4;
			}
		}
		catch (IOException e)
		{
			// Any I/O failure while reading the header is reported as a FileMetaException and
			// loses the original exception type.
			throw new FileMetaException("error reading Element: " + e.getMessage());
		}

		// reject implausible lengths
		if ((vr == VR.UNKNOWN) && (length != UNDEFINED_LENGTH) && (length > Math.pow(2, 26)))
			throw new FileMetaException("unknown VR of length " + length + " encountered");
		// Limits: UN values over 2^26 = 67108864 bytes (64 MiB) are rejected above. Other elements
		// over 128 * 1024 * 1024 = 134217728 bytes are rejected here, except pixel data, OF values
		// and undefined lengths.
		if ((tag != DicomTag.TAG_7FE0_0010) && // pixel data is exempt
				(length != UNDEFINED_LENGTH) && // no point commenting if Length Undefined
				(length > MAX_ELEMENT_LENGTH) &&
				(vr != VR.OTHER_FLOAT))
			throw new FileMetaException("infeasible element length: " + length);

		// get the Element values
		if (length == UNDEFINED_LENGTH)
		{
			// Undefined-length OB, OW, OF and UT are read as item fragments ending in a sequence
			// delimiter. The bytes consumed come from the fragment reader, because no length was
			// given.
			if (vr == VR.OTHER_BYTE
					|| vr == VR.OTHER_WORD
					|| vr == VR.OTHER_FLOAT
					|| vr == VR.UNLIMITED_TEXT)
			{
				// The single value is the EncapsulatedData object, so the multiplicity is 1.
				values = new Object[]{new EncapsulatedData(stream)};
				readLength += ((EncapsulatedData) values[0]).getByteCount();
			}
			else if (vr == VR.SEQUENCE || vr == VR.UNKNOWN)
			{
				// Undefined-length UN is read as a sequence as well, since a UN element of
				// undefined length has sequence content. Any other VR with undefined length leaves
				// values null and the multiplicity 0.
				values = VR.SEQUENCE.readValues(stream,
												uid, standard,
												length,
												tag,
												charSet);
				// The sequence reports its own byte length, which replaces the undefined length
				// field in readLength.
				readLength += ((DicomSequence) values[0]).getLength();
			}
			// else values remains null
		}
		else // defined length
		{
			try
			{
				// A stream VR of UN with a known dictionary VR: the value bytes are parsed as
				// implicit VR little endian, so the dictionary VR can interpret them whatever the
				// file's transfer syntax.
				if ((streamVR == VR.UNKNOWN) && (streamVR != vr))
					values = vr.readValues(stream, Uid.implicitVrLittleEndian,
										   standard, length, tag, charSet);
				else if (tag.equals(DicomTag.TAG_7FE0_0010))
					values = vr.readValues(stream,
										   uid,
										   standard, length, tag, charSet);
				else
				{
					// Outside pixel data, an OutOfMemoryError while allocating values is turned
					// into a FileMetaException. For pixel data it propagates unchanged.
					try
					{
						values = vr.readValues(stream,
											   uid, standard, length, tag, charSet);
					}
					catch (OutOfMemoryError e)
					{
						throw new FileMetaException("out of memory while reading values for " + tag);
					}
				}
				// For defined lengths the declared length is added, not a count from the reader.
				readLength += length;
			}
			catch (EOFException e)
			{
				// Both wrappers add the tag to the message so the failing element can be
				// identified.
				throw new FileMetaException("unexpected EOF reading Element: tag " + tag.toString() + " " + e.getMessage());
			}
			catch (FileMetaException e)
			{
				throw new FileMetaException("error reading Element: " + tag.toString() + " " + e.getMessage());
			}
		}
		// The name is assigned last. Any exception above means no element is created.
		this.name = descriptor.description;
	} // end of constructor from byte-stream

	/**
	 * Constructor for a zero length Element.
	 *
	 * @param tag the DICOM Tag for the element.
	 */
	public DicomElement(final DicomTag tag)
	{
		DicomTagDescriptor descriptor = null;
		// Private tags are looked up only in the VELSAVIA dictionary, and public tags only in the
		// default one. The same pattern repeats in the constructors below.
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		// The fallback descriptor makes unknown tags OW, matching the empty value this constructor
		// creates.
		if (descriptor == null) // assign tag with VR OW
			descriptor = new DicomTagDescriptor(tag,
												VR.OTHER_WORD,
												"Private Element");
		// The stored tag is the descriptor's tag. For a fallback descriptor that is the argument
		// itself.
		this.tag = descriptor.tag;
		this.name = descriptor.description;
		this.vr = descriptor.valueRepresentation;
		// A null value array means multiplicity 0. No multiplicity check is done, since an empty
		// element is always accepted.
		this.values = null;
	}

	/**
	 * Constructs an DICOM Element from a string value.
	 *
	 * @param tag        the DICOM Tag for the element.
	 * @param value      the string consisting of one or more values.
	 * @param charSetArr used to initialise the string decoders.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final String value,
						final DicomCharacterSet[] charSetArr)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR LT
			descriptor = new DicomTagDescriptor(tag,
												VR.LONG_TEXT,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		// parseValues splits on the value delimiter. The count it returns is then checked against
		// the descriptor's minimum and maximum multiplicity.
		this.values = this.vr.parseValues(value, charSetArr); // might throw exceptions
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructs an DICOM Element from a string value.
	 *
	 * @param tag        the DICOM Tag for the element.
	 * @param vr         the Value Representation
	 * @param value      the string consisting of one or more values.
	 * @param name       the name of the element
	 * @param charSetArr used to initialise the string decoders.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	DicomElement(final DicomTag tag,
				 final VR vr,
				 final String value,
				 final String name,
				 final DicomCharacterSet[] charSetArr)
			throws DCMValueException, DCMDecodeException
	{
		// The caller's VR and name are kept even when the dictionary disagrees. The dictionary is
		// used only for the multiplicity check.
		this.tag = tag;
		this.vr = vr;
		this.name = name;
		this.values = vr.parseValues(value, charSetArr); // might throw exceptions
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		// A tag missing from the dictionary gets no multiplicity check.
		if (descriptor != null)
			this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructs an DICOM Element from an array of string values.
	 *
	 * @param tag        the DICOM Tag for the element.
	 * @param strings    the strings containing the value.
	 * @param charSetArr used to initialise the string decoders.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final String[] strings,
						final DicomCharacterSet[] charSetArr)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR LT
			descriptor = new DicomTagDescriptor(tag,
												VR.LONG_TEXT,
												"Private Element");
		this.tag = descriptor.tag;
		vr = descriptor.valueRepresentation;
		name = descriptor.description;
		// Each array entry is parsed as one value, so the multiplicity check sees the array
		// length.
		values = vr.parseValues(strings, charSetArr); // might throw exceptions
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with byte data.
	 *
	 * @param tag   the DICOM Tag.
	 * @param bytes the array of byte values.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final byte[] bytes)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR OB
			descriptor = new DicomTagDescriptor(tag,
												VR.OTHER_BYTE,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		this.values = vr.makeValues(bytes);
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with short data.
	 *
	 * @param tag    the DICOM Tag.
	 * @param shorts the array of short values.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final short[] shorts)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR OW
			descriptor = new DicomTagDescriptor(tag,
												VR.OTHER_WORD,
												"Private Element");
		this.tag = descriptor.tag;
		// Pixel data built from shorts is always OW, whatever the dictionary gives. The
		// multiplicity check still uses the dictionary descriptor.
		if (tag.equals(DicomTag.TAG_7FE0_0010)) // pixel data is always OW here
			this.vr = VR.OTHER_WORD;
		else
			this.vr = descriptor.valueRepresentation;
		this.values = vr.makeValues(shorts);
		this.name = descriptor.description;
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with signed long data.
	 *
	 * @param tag the DICOM Tag.
	 * @param val the int value.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final int val)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR SL
			descriptor = new DicomTagDescriptor(tag,
												VR.SIGNED_LONG,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		this.values = this.vr.makeValues(val);
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with int data.
	 *
	 * @param tag       the DICOM Tag.
	 * @param vr        the DICOM Value representation (VR)
	 * @param ints      the array of int values.
	 * @param byteOrder the byte order.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final VR vr,
						final int[] ints,
						final ByteOrder byteOrder)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with the given VR
			descriptor = new DicomTagDescriptor(tag,
												vr,
												"Private Element");
		this.tag = descriptor.tag;
		this.name = descriptor.description;
		// The VR argument always wins over the dictionary VR. The descriptor still supplies the
		// name and the multiplicity limits.
		this.vr = vr;
		values = this.vr.makeValues(ints, byteOrder);
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with float data.
	 *
	 * @param tag the DICOM Tag.
	 * @param val the float value.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final float val)
			throws DCMValueException, DCMDecodeException
	{
		// Boxes the value and delegates to the Float constructor.
		this(tag, Float.valueOf(val));
	}

	/**
	 * Constructor for a Dataset Element with float data.
	 *
	 * @param tag the DICOM Tag.
	 * @param val the float value.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final Float val)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR FL
			descriptor = new DicomTagDescriptor(tag,
												VR.FLOAT,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		this.values = this.vr.makeValues(val);
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with float data.
	 *
	 * @param tag    the DICOM Tag.
	 * @param floats the array of float values.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final float[] floats)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR OF
			descriptor = new DicomTagDescriptor(tag,
												VR.OTHER_FLOAT,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		this.values = this.vr.makeValues(floats);
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with point3f data.
	 *
	 * @param tag   the DICOM Tag.
	 * @param point the 3D point.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final Point3f point)
			throws DCMValueException, DCMDecodeException
	{
		// The point becomes three floats in x, y, z order. The dictionary VM for the tag must
		// allow three values.
		this(tag, new float[]{point.x, point.y, point.z});
	}

	/**
	 * Constructor for an Element with integer data.
	 *
	 * @param tag    the DICOM Tag.
	 * @param intVal the value, which is assumed to be an unsigned long.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final long intVal)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR UL
			descriptor = new DicomTagDescriptor(tag,
												VR.UNSIGNED_LONG,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		// The value is passed as a long so unsigned 32-bit values up to 4294967295 fit without
		// turning negative.
		this.values = this.vr.makeValues(intVal);
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with UID data.
	 *
	 * @param tag the DICOM Tag.
	 * @param uid the Uid value.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final Uid uid)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR UI
			descriptor = new DicomTagDescriptor(tag,
												VR.UID,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		this.values = this.vr.makeValues(uid);
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with DICOM tag data.
	 *
	 * @param tag       the DICOM Tag.
	 * @param valTag the DicomTag value.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final DicomTag valTag)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR AT
			descriptor = new DicomTagDescriptor(tag,
												VR.ATTRIBUTE_TAG,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		this.values = this.vr.makeValues(valTag);
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor for a Dataset Element with DICOM sequence.
	 *
	 * @param tag the DICOM Tag.
	 * @param seq the DICOM sequence.
	 * @throws DCMValueException  if any of the values are invalid.
	 * @throws DCMDecodeException if there was no appropriate decoder available.
	 */
	public DicomElement(final DicomTag tag,
						final DicomSequence seq)
			throws DCMValueException, DCMDecodeException
	{
		DicomTagDescriptor descriptor = null;
		if (tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(tag);
		if (descriptor == null) // assign tag with VR SQ
			descriptor = new DicomTagDescriptor(tag,
												VR.SEQUENCE,
												"Private Element");
		this.tag = descriptor.tag;
		this.vr = descriptor.valueRepresentation;
		this.name = descriptor.description;
		// The VR check follows the dictionary lookup, so a tag whose dictionary VR is not SQ
		// cannot hold a sequence.
		if (vr != VR.SEQUENCE)
			throw new DCMDecodeException("VR must be " + VR.SEQUENCE + " for a DICOM sequence");

		// The sequence is stored as the single value, giving multiplicity 1.
		this.values = new Object[]{seq};
		this.checkMultiplicity(descriptor);
	}

	/**
	 * Constructor from an InfoItem.
	 *
	 * @param item       the InfoItem with the specified value.
	 * @param charSetArr used to initialise the string decoders.
	 * @throws DCMValueException   if the specified number of string values is incompatible with the
	 *                             minimum and maximum Value Multiplicities.
	 * @throws InstantiationException if the specified InfoItem was not of a valid format to construct this element
	 *                             from.
	 */
	public DicomElement(InfoItem item, final DicomCharacterSet[] charSetArr)
			throws DCMValueException, InstantiationException
	{
		// The tag is parsed from the item name, so the name must begin with a parsable tag.
		this.tag = DicomTag.parse(item.getName());

		DicomTagDescriptor descriptor = null;
		if (this.tag.isPrivate())
			descriptor = DicomDictionary.forManufacturer(Manufacturer.VELSAVIA).lookup(this.tag);
		else // not a private tag
			descriptor = DicomDictionary.getDefault().lookup(this.tag);
		if (descriptor != null)
		{ // found element in dictionary
			this.name = descriptor.description;
			this.vr = descriptor.valueRepresentation;
		}
		else
		{ // unknown element - take the VR and name from the item name
			// Without a dictionary entry, the VR is the text after the first '>' (up to any later
			// '>'). The name is the trimmed text between the first and second commas. Either part
			// missing is an error.
			String[] split = item.getName().split(">");
			if (split.length <= 1)
			{
				throw new InstantiationException("Element could not be reconstructed from " + item);
			}
			try
			{
				this.vr = VR.fromString(split[1]);
			}
			catch (FileMetaException e)
			{
				throw new InstantiationException("Element VR could not be determined from " + split[1]);
			}
			split = item.getName().split(",");
			if (split.length <= 1)
			{
				throw new InstantiationException("Element could not be reconstructed from " + item);
			}
			this.name = split[1].trim();
		}
		// Sequences are refused because their values cannot be rebuilt from a single value string.
		if (this.vr == VR.SEQUENCE)
			throw new InstantiationException("cannot reconstruct sequences from InfoItem");
		try
		{
			this.values = this.vr.parseValues(item.getValue(), charSetArr); // might throw exceptions
		}
		catch (DCMDecodeException ex)
		{
			// A value that cannot be parsed for the VR is reported as InstantiationException, like
			// the other reconstruction failures.
			throw new InstantiationException("could not coerce \"" + item.getValue() + "\" to VR " + this.vr);
		}
		// Elements rebuilt from the item name alone have no descriptor and skip the multiplicity
		// check.
		if (descriptor != null)
			this.checkMultiplicity(descriptor);
	}

	/**
	 * Returns the encoded length of this element in bytes, including the tag, VR, value length field and value.
	 *
	 * @param uid the Transfer Syntax UID to write the element with.
	 * @return the number of bytes required to store the element.
	 */
	public int encodedLength(final Uid uid)
	{
		// Header size follows the same rules as reading. Implicit VR is 8 bytes. Explicit VR is 12
		// bytes for the long-length VRs and 8 bytes otherwise, before the value length is added.
		int elementLength = 4;

		if (uid.isImplicitVrLittleEndian())
			elementLength += 4;
		else // not implicit VR/LE
		{
			elementLength += 2; // VR
			if ((vr == VR.OTHER_BYTE) ||
					(vr == VR.OTHER_WORD) ||
					(vr == VR.OTHER_FLOAT) ||
					(vr == VR.SEQUENCE) ||
					(vr == VR.UNKNOWN) ||
					(vr == VR.UNLIMITED_TEXT))
				elementLength += 6;
			else // short value length possible; 2-byte length
				elementLength += 2;
		}

		// add the length of the element value
		elementLength += vr.valueLength(values, uid);

		return elementLength;
	}

	/**
	 * Writes this element to a stream, including the tag, VR, value length field and value.
	 *
	 * @param out the output stream to write it to.
	 * @param uid the Transfer Syntax to use for output.
	 * @return the number of bytes written.
	 * @throws IOException if there was an error writing to the stream.
	 */
	public long write(final OutputStream out, final Uid uid)
			throws IOException
	{
		final ByteOrder byteOrder = uid.getByteOrder(); // for writing multi-byte entities

		// Writing order is tag, VR code (explicit VR only), length field, then values. It must
		// match the layout read by the stream constructor.
		long writeLength = this.tag.write(out, uid); // write the tag

		if (!uid.isImplicitVrLittleEndian())
			writeLength += vr.writeCode(out);

		// The length is computed before writing so the header field can be filled in. The written
		// count is compared with it afterwards.
		long valueLength = vr.valueLength(this.values, uid); // calculate the total byte-length of all the values

		// now write the value length field
		if (uid.isImplicitVrLittleEndian())
			writeLength += Output.UInteger(valueLength, out, byteOrder); // always a long-word length field
		else
		{ // not implicit VR
			if ((vr == VR.OTHER_BYTE) ||
					(vr == VR.OTHER_WORD) ||
					(vr == VR.OTHER_FLOAT) ||
					(vr == VR.SEQUENCE) ||
					(vr == VR.UNKNOWN) ||
					(vr == VR.UNLIMITED_TEXT))
			{
				// Long-form lengths: two zero reserved bytes, then a 4-byte length.
				writeLength += Output.UShort(0, out, byteOrder); // reserved
				writeLength += Output.UInteger(valueLength, out, byteOrder);
			}
			else // normal, unspecial 2-byte length value length field
				writeLength += Output.UShort((short) valueLength, out, byteOrder);
		}

		// When the length is 0, no value bytes are written after the header.
		if (valueLength > 0)
		{ // there are values to write
			long written = vr.writeValues(out, this.values, uid);
			// The byte-count comparison is skipped when the value length is UNDEFINED_LENGTH,
			// since no fixed count was declared.
			if (written != valueLength && valueLength != UNDEFINED_LENGTH)
				throw new InternalError("error in Element.write(): number of bytes written (" + written + ") does not match " +
												"the length field written to the header (" + valueLength + "); multiplicity="+this.getMultiplicity());
			writeLength += written;
		}
		return writeLength;
	}

	/**
	 * Returns the Element values in an array of Objects.
	 *
	 * @return the values of the Element.
	 */
	public Object[] getValues()
	{
		// Returns the internal array itself. toString's cache is cleared only by the setters.
		return this.values;
	}

	/**
	 * Returns a string representation of the Element Values, suitable for display.
	 *
	 * @param charSets the DICOM character set(s) in force.
	 * @return the Element value formatted properly according to the Value Representation.
	 */
	public String formatValue(final DicomCharacterSet[] charSets)
	{
		// The tag is passed so the VR can format tag-specific values.
		return this.vr.toDisplayString(values, this.tag, charSets);
	}

	/**
	 * Sets the Element value.
	 *
	 * @param val     one or more values, separated by the Value Delimiter ("\" character).
	 * @param charSet the DICOM character set(s) in force.
	 * @throws DCMDecodeException if an error occurred parsing the value string.
	 */
	public void setValue(final String val, final DicomCharacterSet[] charSet)
			throws DCMDecodeException
	{
		this.values = vr.parseValues(val, charSet); // might throw exceptions
		// Clearing the cache makes the next toString reflect the new values.
		this.cachedString = null;
	}

	/**
	 * Returns a string representation of the Element value/s.
	 *
	 * @param charSet the DICOM character set(s) in force.
	 * @return one string per value.
	 */
	public String[] getStringValues(final DicomCharacterSet[] charSet)
	{
		return this.vr.toStrings(values, this.tag, charSet);
	}

	/**
	 * Returns the single long value in this element.
	 *
	 * @return the long value in this element, or null if none.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public Long getLong()
			throws DCMDecodeException
	{
		// Returns null when the element has no values. Throws when it has more than one, since a
		// single value is required.
		if (this.getMultiplicity() < 1)
			return null;
		else if (this.getMultiplicity() > 1)
			throw new DCMDecodeException("bad multiplicity: " + this.getMultiplicity());
		else
			return this.vr.toLongs(values)[0];
	}

	/**
	 * Returns the long values in this element.
	 *
	 * @return the long values in this element.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public long[] getLongValues()
			throws DCMDecodeException
	{
		return this.vr.toLongs(values);
	}

	/**
	 * Sets this element value with a single long value.
	 *
	 * @param value the value to set.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public void setValue(final long value)
			throws DCMDecodeException
	{
		this.values = vr.makeValues(value);
		this.cachedString = null;
	}

	/**
	 * Returns the single floating point value in this element.
	 *
	 * @return the float value in this element, or null if none.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public Float getFloat()
			throws DCMDecodeException
	{
		if (this.getMultiplicity() < 1)
			return null;
		else if (this.getMultiplicity() > 1)
			throw new DCMDecodeException("bad multiplicity: " + this.getMultiplicity());
		else
			return this.getFloatValues()[0];
	}

	/**
	 * Returns the floating point values in this element.
	 *
	 * @return the float values in this element.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public float[] getFloatValues()
			throws DCMDecodeException
	{
		return this.vr.toFloats(values);
	}

	/**
	 * Returns the single double value in this element.
	 *
	 * @return the single double value in this element, or null if none.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public Double getDouble()
			throws DCMDecodeException
	{
		if (this.getMultiplicity() < 1)
			return null;
		else if (this.getMultiplicity() > 1)
			throw new DCMDecodeException("bad multiplicity: " + this.getMultiplicity());
		else
			return this.getDoubleValues()[0];
	}

	/**
	 * Returns the double values in this element.
	 *
	 * @return the double values in this element.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public double[] getDoubleValues()
			throws DCMDecodeException
	{
		return this.vr.toDoubles(values);
	}

	/**
	 * Returns the single Uid value in this element.
	 *
	 * @return the Uid value in this element, or null if none.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public Uid getUid()
			throws DCMDecodeException
	{
		if (this.getMultiplicity() < 1)
			return null;
		else if (this.getMultiplicity() > 1)
			throw new DCMDecodeException("bad multiplicity: " + this.getMultiplicity());
		else
			return this.getUids()[0];
	}

	/**
	 * Returns the Uid values in this element.
	 *
	 * @return the Uid values in this element.
	 * @throws DCMDecodeException If this element has no appropriate decoder.
	 */
	public Uid[] getUids()
			throws DCMDecodeException
	{
		return this.vr.toUids(values);
	}

	/**
	 * Returns the byte array.
	 *
	 * @return the byte array.
	 * @throws DCMDecodeException if an array of byte cannot be returned() from this element.
	 */
	byte[] getBytes()
			throws DCMDecodeException
	{
		// Only a single byte[] value qualifies. Other VRs give a decode exception, not a
		// conversion.
		if (this.getMultiplicity() < 1)
			return null;
		else if (this.getMultiplicity() > 1)
			throw new DCMDecodeException("bad multiplicity: " + this.getMultiplicity());
		else if (values[0] instanceof byte[])
			return (byte[]) values[0];

		throw new DCMDecodeException("incompatible Value Representation (" + vr.toString() + ") for converting to an array of byte");
	}

	/**
	 * Returns the array of short values.
	 *
	 * @return the array of short values.
	 * @throws DCMDecodeException if an array of short cannot be returned() from this element.
	 */
	short[] getShorts()
			throws DCMDecodeException
	{
		if (this.getMultiplicity() < 1)
			return null;
		else if (this.getMultiplicity() > 1)
			throw new DCMDecodeException("bad multiplicity: " + this.getMultiplicity());
		else if (this.vr == VR.OTHER_WORD)
			return (short[]) values[0];

		throw new DCMDecodeException("incompatible Value Representation (" + vr.toString() + ") for converting to an array of short");
	}

	/**
	 * Returns the array of float values.
	 *
	 * @param byteOrder the order of the bytes in the array.
	 * @return the array of float values.
	 * @throws DCMDecodeException if an array of float cannot be returned() from this element.
	 */
	float[] getFloatsInOrder(ByteOrder byteOrder)
			throws DCMDecodeException
	{
		if (this.getMultiplicity() < 1)
			return null;
		else if (this.getMultiplicity() > 1)
			throw new DCMDecodeException("bad multiplicity: " + this.getMultiplicity());
		else if (values[0] instanceof float[])
			return (float[]) values[0];

		throw new DCMDecodeException("incompatible Value Representation (" + vr.toString() + ") for converting to an array of float");
	}

	/**
	 * Returns the multiplicity (number of values for this Element).
	 *
	 * @return the multiplicity of this Element.
	 */
	public int getMultiplicity()
	{
		// A null value array, as left by undefined-length elements of other VRs and by the empty
		// constructor, counts as zero values.
		if (this.values == null)
			return 0;
		else
			return this.values.length;
	}

	/**
	 * Gets the number of bytes read to read this Element, including the Tag, VR, Value Length and Value Field.
	 * Only defined if this Element was read from a byte-stream.
	 *
	 * @return the number of bytes read.
	 */
	long getReadLength()
	{
		// Stays 0 for elements built in memory rather than read from a stream.
		return this.readLength;
	}

	/**
	 * Returns a short description of this Element: tag, VR and name.
	 *
	 * @return the description.
	 */
	String describe()
	{
		return this.tag.toString() + " " + this.vr.toString() + ", " + this.name;
	}

	/**
	 * Tests this Element for equality with the object in <code>other</code>.  The element Tag, VR and Values
	 * must be equal.  Names can be different.
	 *
	 * @param other the object to be compared for equality with this object.
	 * @return <code>true</code> if and only if the specified object is equal to this object.
	 */
	@SuppressWarnings("RedundantIfStatement")
	@Override
	public boolean equals(final Object other)
	{
		if (other instanceof DicomElement that)
		{
			// Names are ignored; tag and VR must match exactly.
			if (!this.tag.equals(that.tag)
					|| (this.vr != that.vr))
				return false;
			// Arrays are compared by content for each primitive type, and Object[] entries
			// shallowly. Entries of differing array types fall through to equals() on the first
			// entry. A null value array equals only another null value array.
			if (this.values != null && that.values != null &&
					this.values.length == that.values.length)
			{
				for (int i = 0; i < this.values.length; i++)
				{
					if (this.values[i] instanceof boolean[] && that.values[i] instanceof boolean[])
					{
						if (!java.util.Arrays.equals((boolean[]) this.values[i], (boolean[]) that.values[i]))
							return false;
					}
					else if (this.values[i] instanceof byte[] && that.values[i] instanceof byte[])
					{
						if (!java.util.Arrays.equals((byte[]) this.values[i], (byte[]) that.values[i]))
							return false;
					}
					else if (this.values[i] instanceof char[] && that.values[i] instanceof char[])
					{
						if (!java.util.Arrays.equals((char[]) this.values[i], (char[]) that.values[i]))
							return false;
					}
					else if (this.values[i] instanceof short[] && that.values[i] instanceof short[])
					{
						if (!java.util.Arrays.equals((short[]) this.values[i], (short[]) that.values[i]))
							return false;
					}
					else if (this.values[i] instanceof int[] && that.values[i] instanceof int[])
					{
						if (!java.util.Arrays.equals((int[]) this.values[i], (int[]) that.values[i]))
							return false;
					}
					else if (this.values[i] instanceof long[] && that.values[i] instanceof long[])
					{
						if (!java.util.Arrays.equals((long[]) this.values[i], (long[]) that.values[i]))
							return false;
					}
					else if (this.values[i] instanceof float[] && that.values[i] instanceof float[])
					{
						if (!java.util.Arrays.equals((float[]) this.values[i], (float[]) that.values[i]))
							return false;
					}
					else if (this.values[i] instanceof double[] && that.values[i] instanceof double[])
					{
						if (!java.util.Arrays.equals((double[]) this.values[i], (double[]) that.values[i]))
							return false;
					}
					else if (this.values[i] instanceof Object[] && that.values[i] instanceof Object[])
					{
						if (!java.util.Arrays.equals((Object[]) this.values[i], (Object[]) that.values[i]))
							return false;
					}
					else if (!this.values[i].equals(that.values[i]))
						return false;
				}
			}
			else if (this.values != null || that.values != null)
				return false;

			return true;
		}
		else
			return false;
	}

	/**
	 * Returns a hash value for this element, based on the underlying Tag and VR.
	 *
	 * @return the hash code value for this object.
	 */
	@Override
	public int hashCode()
	{
		// Uses only tag and VR, both of which equals() requires to match, so equal elements hash
		// alike.
		return this.tag.hashCode() + this.vr.hashCode();
	}

	/**
	 * Checks the number of values against that defined in the DICOM dictionary.
	 *
	 * @param tagDescriptor the Dicom Tag descriptor to check against.
	 * @throws DCMValueException if the multiplicity is invalid.
	 */
	private void checkMultiplicity(final DicomTagDescriptor tagDescriptor)
			throws DCMValueException
	{
		int multiplicity = this.getMultiplicity();
		// Zero values pass regardless of vmMin, so empty elements can be built for tags with a
		// minimum multiplicity of 1.
		if (multiplicity == 0)
		{
			// an empty element is always accepted
			return;
		}

		if (multiplicity < tagDescriptor.vmMin)
			throw new DCMValueException("multiplicity (" +
												multiplicity +
												") is less than minimum multiplicity (" +
												tagDescriptor.vmMin +
												") for element " +
												this.toString());

		if (multiplicity > tagDescriptor.vmMax)
			throw new DCMValueException("multiplicity (" +
												multiplicity +
												") is greater than maximum multiplicity (" +
												tagDescriptor.vmMax +
												") for element " +
												this.toString());
	}

	/**
	 * Returns a string representation of this Element.
	 *
	 * @return the string representation.
	 */
	@Override
	public String toString()
	{
		if (this.cachedString == null)
		{ // not previously computed
			// The length shown is the implicit VR little endian value length. No character sets
			// are passed, so strings are shown with default decoding.
			StringBuilder result = new StringBuilder(this.tag.toString() + " " + this.vr.toString() +
															 " " + this.name + ", VM=" + this.getMultiplicity() + ", length ");
			result.append(this.vr.valueLength(this.values, Uid.implicitVrLittleEndian));
			result.append(" bytes, value ");
			result.append(this.vr.toDisplayString(this.values, this.tag, null));
			this.cachedString = result.toString();
		}
		return this.cachedString;
	}

	/**
	 * Returns a deep-copy of this DicomElement.
	 *
	 * @return the deep-copy.
	 */
	public DicomElement copy()
	{
		try
		{
			// The shallow clone shares tag, VR, name and readLength. Only the value array is
			// rebuilt through roundTrip.
			DicomElement copy = (DicomElement) super.clone();
			copy.values = this.vr.roundTrip(this.values, this.tag);
			// The cache is cleared so the copy computes its own string.
			copy.cachedString = null;
			return copy;
		}
		catch (CloneNotSupportedException e)
		{ // should not happen
			throw new InternalError(e.getMessage());
		}
	}


	/**
	 * Returns a <em>deep-copy</em> of this Element.
	 *
	 * @return the clone.
	 */
	@Override
	public Object clone()
	{
		return copy();
	}

}
