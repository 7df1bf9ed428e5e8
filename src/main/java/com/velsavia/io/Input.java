package com.velsavia.io;

import com.velsavia.util.BitSet;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Reading primitive data types from an {@link InputStream} or a {@link RandomAccessFile}.
 * <p>
 * Byte-swapping facilities are provided by this class.
 * <p>
 * There is, unfortunately, quite a bit of code duplication in this class, which might be avoided with generics.
 */
public abstract class Input {

    // private lengths
    private static final int BUFFER_SIZE = 512;  // used when filling buffers

    /**
     * Can't instantiate this class.
     */
    private Input() {
    }

    /**
     * Reads a 16-bit, 2's complement short integer value from a stream.
     *
     * @param order byte ordering.
     * @param is    the input stream.
     * @return a Java short.
     */
    public static short Short(InputStream is, ByteOrder order) throws IOException {
        // Stream reads go through readBytes, so end of data surfaces as an IOException or
        // EOFException.
        return ByteSwap.Short(readBytes(is, 2), order);
    }

    /**
     * Reads a 16-bit, 2's complement short integer value from a random access file.
     *
     * @param ra    the input stream.
     * @param order byte ordering.
     * @return a Java short.
     */
    public static short Short(RandomAccessFile ra, ByteOrder order)
            throws IOException {
        // Array initializer elements are evaluated left to right, so the first byte in the file
        // goes to index 0. readByte throws EOFException at end of file.
        return ByteSwap.Short(new byte[]{ra.readByte(), ra.readByte()}, order);
    }

    /**
     * Reads a 16-bit, unsigned short integer value from a stream.
     *
     * @param order byte ordering.
     * @param is    the input stream.
     * @return a Java int.
     */
    public static int UShort(InputStream is, ByteOrder order) throws IOException {
        return ByteSwap.UShort(readBytes(is, 2), order);
    }

    /**
     * Reads a 16-bit, unsigned short integer value from a random access file.
     *
     * @param ra    the input stream.
     * @param order byte ordering.
     * @return a Java 32 bit integer.
     */
    public static int UShort(RandomAccessFile ra, ByteOrder order)
            throws IOException {
        return ByteSwap.UShort(new byte[]{ra.readByte(), ra.readByte()}, order);
    }

    /**
     * Reads a 16-bit unsigned short integer value from a byte array, using BIG_ENDIAN ordering.
     *
     * @param bytes the byte array.
     * @return a Java int.
     */
    public static int UShort(byte[] bytes,
                             int startIndex) {
        // Requires startIndex + 1 < bytes.length. The byte at startIndex is the most significant.
        return ByteSwap.UShort(new byte[]{bytes[startIndex], bytes[startIndex + 1]}, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Reads a 32-bit, 2's complement integer value from a stream.
     *
     * @param order byte ordering.
     * @param is    the input stream.
     * @return a Java 32-bit integer.
     */
    public static int Integer(InputStream is, ByteOrder order) throws IOException {
        return ByteSwap.Integer(readBytes(is, 4), order);
    }

    /**
     * Reads a 32-bit, 2's complement integer value from a random access file.
     *
     * @param ra    the input stream.
     * @param order byte ordering.
     * @return a Java 32 bit integer.
     */
    public static int Integer(RandomAccessFile ra, ByteOrder order)
            throws IOException {
        final byte[] bytes = new byte[4];
        // readFully throws EOFException if fewer than 4 bytes remain. The file pointer has then
        // moved past the bytes that were read.
        ra.readFully(bytes);
        return ByteSwap.Integer(bytes, order);
    }

    /**
     * Reads a 32-bit, 2's complement integer value from a byte array, using BIG_ENDIAN ordering.
     *
     * @param bytes the byte array.
     * @return a Java int.
     */
    public static int Integer(byte[] bytes,
                              int startIndex) {
        // Requires startIndex + 3 < bytes.length. The byte at startIndex is the most significant.
        return ByteSwap.Integer(new byte[]{bytes[startIndex], bytes[startIndex + 1],
                bytes[startIndex + 2], bytes[startIndex + 3]}, ByteOrder.BIG_ENDIAN);
    }

    /**
     * Reads a 32-bit unsigned integer value from a stream.
     *
     * @param order byte ordering.
     * @param is    the input stream.
     * @return a Java 64-bit long.
     */
    public static long UInteger(InputStream is, ByteOrder order) throws IOException {
        return ByteSwap.UInteger(readBytes(is, 4), order);
    }

    /**
     * Reads a 32-bit unsigned integer value from a random access file.
     *
     * @param ra    the input stream.
     * @param order byte ordering.
     * @return a Java 64 bit long.
     */
    public static long UInteger(RandomAccessFile ra, ByteOrder order)
            throws IOException {
        final byte[] bytes = new byte[4];
        ra.readFully(bytes);
        return ByteSwap.UInteger(bytes, order);
    }

    /**
     * Reads a 64-bit, 2's complement long value from a stream.
     *
     * @param order byte ordering.
     * @param is    the input stream.
     * @return a Java long.
     */
    public static long Long(InputStream is, ByteOrder order) throws IOException {
        return ByteSwap.Long(readBytes(is, 8), order);
    }

    /**
     * Reads a 64-bit, 2's complement long value from a random access file.
     *
     * @param ra    the input stream.
     * @param order byte ordering.
     * @return a Java 64 bit long.
     */
    public static long Long(RandomAccessFile ra, ByteOrder order)
            throws IOException {
        final byte[] bytes = new byte[8];
        ra.readFully(bytes);
        return ByteSwap.Long(bytes, order);
    }

    /**
     * Reads a 32-bit, IEEE floating point value from a stream.
     *
     * @param order byte ordering.
     * @param is    the input stream.
     * @return a Java float.
     */
    public static float Float(InputStream is, ByteOrder order) throws IOException {
        return ByteSwap.Float(readBytes(is, 4), order);
    }

    /**
     * Reads a 32-bit, IEEE floating point value from a random access file.
     *
     * @param ra    the input stream.
     * @param order byte ordering.
     * @return a Java float.
     */
    public static float Float(RandomAccessFile ra, ByteOrder order)
            throws IOException {
        final byte[] bytes = new byte[4];
        ra.readFully(bytes);
        return ByteSwap.Float(bytes, order);
    }

    /**
     * Reads a 64-bit, IEEE double float value from a stream.
     *
     * @param order byte ordering.
     * @param is    the input stream.
     * @return a Java double.
     */
    public static double Double(InputStream is, ByteOrder order) throws IOException {
        return ByteSwap.Double(readBytes(is, 8), order);
    }

    /**
     * Read a 64-bit, IEEE double float value from a random access file.
     *
     * @param ra    the input stream.
     * @param order byte ordering.
     * @return a Java double
     */
    public static double Double(RandomAccessFile ra, ByteOrder order)
            throws IOException {
        final byte[] bytes = new byte[8];
        ra.readFully(bytes);
        return ByteSwap.Double(bytes, order);
    }

    /**
     * Reads a String of given length from an {@link InputStream}, using the default character encoding ({@link
     * Output#DEFAULT_CHARSET}).
     *
     * @param length the required length of the string in bytes.
     * @param is     the input stream.
     * @return a string.
     */
    public static String String(InputStream is, final int length)
            throws UnsupportedEncodingException, IOException {
        return String(is, length, Output.DEFAULT_CHARSET);
    }

    /**
     * Read a String of given length from an {@link InputStream}.
     *
     * @param length  the required length of the string in bytes.
     * @param is      the input stream.
     * @param charset the {@link Charset} to use for encoding with strings.
     * @return a string.
     */
    public static String String(InputStream is, final int length, Charset charset)
            throws UnsupportedEncodingException, IOException {
        // A length of zero or less yields null, never an empty string.
        if (length < 1) {
            return null;
        }

        // read the characters
        final byte[] bytes = readBytes(is, length);
        // This is the constructor form that takes a charset name, which is why
        // UnsupportedEncodingException is declared.
        return new String(bytes, charset.name());
    }

    /**
     * Reads a String of given length from a {@link RandomAccessFile}.
     * <p>
     * N.B. the current position in the {@link RandomAccessFile} will be
     * advanced.
     *
     * @param length the required length of the string in bytes.
     * @param ra     the input stream.
     * @return a string.
     */
    public static String String(RandomAccessFile ra, int length)
            throws IOException {
        // Zero or negative lengths return null without moving the file pointer.
        if (length < 1) {
            return null;
        }

        // read the characters
        final byte[] bytes = new byte[length];
        ra.readFully(bytes);

        // decode the bytes using the platform default character set
        return new String(bytes);
    }

    /**
     * Reads a byte array of given length from an {@link InputStream}.
     *
     * @param length the required length of the byte array in bytes.
     * @param is     the input stream.
     * @return a byte array, or null if the requested number of bytes is zero.
     */
    public static byte[] ByteArray(InputStream is, final int length) throws IOException {
        // Zero length returns null. Negative lengths and end of data throw IOExceptions from
        // readBytes.
        return readBytes(is, length);
    }

    /**
     * Reads a byte array of given length from a {@link RandomAccessFile}.
     * <p>
     * N.B. the current position in the {@link RandomAccessFile} will be
     * advanced.
     *
     * @param length the required length of the byte array in bytes.
     * @param ra     the input file.
     * @return a byte array.
     * @throws IOException if the array could not be read because of end-of-file.
     */
    public static byte[] ByteArray(RandomAccessFile ra, final int length)
            throws IOException {
        // The start position is kept so the message can report how many bytes readFully consumed
        // before failing.
        final long startPointer = ra.getFilePointer();
        try {
            final byte[] bytes = new byte[length];
            ra.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            // For example, "3/8" means three of the eight requested bytes were consumed before the
            // read failed.
            throw new IOException("end of file: read only " + (ra.getFilePointer() - startPointer) + "/" + length + " bytes");
        }
    }

    /**
     * Reads a {@link BitSet} of given size from an {@link InputStream}.
     *
     * @param is     an {@link InputStream} to read the bit set from.
     * @param bitSet the BitSet to read into. The size of the bit set will be unchanged.
     * @return the number of bytes read.
     */
    public static long BitSet(InputStream is, final BitSet bitSet)
            throws IOException {
        // The wrapper is never closed, so the caller's stream stays open.
        return BitSet(new DataInputStream(is), bitSet);
    }

    /**
     * Reads a {@link BitSet} of given size from a {@link DataInputStream}.
     *
     * @param dis    a {@link DataInputStream} to read the bit set from.
     * @param bitSet the BitSet to read into. The size of the bit set will be unchanged.
     * @return the number of bytes read.
     */
    public static long BitSet(DataInputStream dis, final BitSet bitSet)
            throws IOException {
        // bytesLeft counts bits, not bytes. It starts at the bit set size and drops by one per
        // bit.
        int bytesLeft = bitSet.size();
        int bitsRead = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        while (bytesLeft > 0) {
            // how much space left in buffer?
            int bufferEmptySpace;
            // Each pass reads at most BUFFER_SIZE bytes, which is 4096 bits.
            if (bytesLeft > BUFFER_SIZE * 8)
                bufferEmptySpace = BUFFER_SIZE;
            else {
                // Rounds up to whole bytes. For 10 bits, 10 / 8 = 1 and 1 * 8 != 10, so 2 bytes
                // are read.
                bufferEmptySpace = bytesLeft / 8;
                if (bufferEmptySpace * 8 != bytesLeft)
                    bufferEmptySpace++; // make space for an extra partial byte
            }
            dis.readFully(buffer, 0, bufferEmptySpace);

            for (int byteOffset = 0; byteOffset < bufferEmptySpace; byteOffset++) {
                // Bits are taken most significant first, so bit 0 of the set comes from the 0x80
                // bit of the first byte.
                int mask = 0x80;
                for (int bitOffset = 0; bitOffset < 8; bitOffset++) {
                    if (bitsRead < bitSet.size()) {  // make sure we don't set the last partial byte if not full
                        bitSet.set(bitsRead, (buffer[byteOffset] & mask) != 0);
                        mask >>= 1;
                    }
                    // The counters advance for all 8 bits even in a last partial byte. bytesLeft
                    // can therefore go negative, which ends the loop, and the unused low bits are
                    // discarded.
                    bitsRead += 1;
                    bytesLeft -= 1;
                }
            }
        }
        // Bytes consumed, rounded up: 10 bits gives 2. The value is cast to int and then widened
        // to long.
        return (int) Math.ceil((float) bitSet.size() / 8.0F);
    } // BitSet(DataInputStream, BitSet)

    /**
     * Reads a BitSet of given size from a {@link RandomAccessFile}.
     *
     * @param bitSet            the BitSet to read into. The size of the bitSet bit set will be unchanged.
     * @param ra                the input file.
     * @param startBitInCurByte the start bit of the bit set in the current byte in the file. Should be in the range 0 to 7.
     * @return the number of bytes read from the file.
     * @throws IOException if the BitSet could not be read because of end-of-file.
     */
    public static long BitSet(RandomAccessFile ra, final BitSet bitSet, int startBitInCurByte)
            throws IOException {
        // As above, bytesLeft counts bits.
        int bytesLeft = bitSet.size();
        int bitsRead = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        while (bytesLeft > 0) {
            // how much space left in buffer?
            int bufferEmptySpace;
            // The first byte contributes only 8 - startBitInCurByte bits, so the start offset is
            // added to the bit count.
            if (bytesLeft + startBitInCurByte > BUFFER_SIZE * 8)
                bufferEmptySpace = BUFFER_SIZE;
            else {

                // careful - we don't need to read a byte if we've already got all the bits we need, just because lots
                // of bits were read from the current byte
                if ((8 * ((bytesLeft + startBitInCurByte) / 8) - startBitInCurByte) < bytesLeft)
                    bufferEmptySpace = (bytesLeft + startBitInCurByte) / 8 + 1;
                else
                    bufferEmptySpace = (bytesLeft + startBitInCurByte) / 8;
            }
            // The file must be positioned at the byte that holds startBitInCurByte, because that
            // byte is read here in full.
            ra.readFully(buffer, 0, bufferEmptySpace);

            for (int byteOffset = 0; byteOffset < bufferEmptySpace; byteOffset++) {
                // bit offset can only be non-zero for the first byte in the file, after
                // that we should move to the start of a new byte
                int mask = 0x80 >> startBitInCurByte;
                // For startBitInCurByte = 3 the first mask is 0x10, so the 0x80, 0x40 and 0x20
                // bits of that byte are skipped. Resetting the offset to zero makes every later
                // byte, and every later pass, start at bit 0.
                int bitOffset = startBitInCurByte;
                startBitInCurByte = 0;

                for (; bitOffset < 8; bitOffset++) {
                    if (bitsRead < bitSet.size())  // make sure we don't set the last partial byte if not full
                        bitSet.set(bitsRead, (buffer[byteOffset] & mask) != 0);
                    // Unlike the stream version, the mask shifts on every bit. Past the end of the
                    // set this only affects bits that are discarded anyway.
                    mask >>= 1;
                    bitsRead += 1;
                    bytesLeft -= 1;
                }
            }
        }
        return (int) Math.ceil((float) bitSet.size() / 8.0F);
    } // BitSet(RandomAccessFile, BitSet, int)

    /**
     * Reads an array of shorts from an {@link InputStream} in given byte order.
     *
     * @param is     the input stream.
     * @param order  byte ordering.
     * @param length number of shorts to read.
     * @return an array of shorts.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static short[] ShortArray(InputStream is, ByteOrder order, final int length)
            throws IOException {
        // The wrapper is never closed, so the caller's stream stays open.
        final short[] shorts = new short[length];
        ShortArray(new DataInputStream(is), order, shorts);
        return shorts;
    }

    /**
     * Reads an array of shorts from a {@link DataInputStream} in given byte order.
     *
     * @param dis    the input DataInputStream.
     * @param order  byte ordering of the input data.
     * @param shorts the array of shorts to populate.
     * @return an array of shorts.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static short[] ShortArray(DataInputStream dis, ByteOrder order, short[] shorts)
            throws IOException {
        final byte[] bytes = new byte[BUFFER_SIZE];
        final int totalElementsToRead = shorts.length;
        int elementsToRead = shorts.length;
        int destArrayPosition = 0;
        try {
            while (elementsToRead > 0) {
                int bytesToRead; // number of bytes to read this time around.
                // Chunks are capped at BUFFER_SIZE bytes, which is a multiple of 2, 4 and 8. Every
                // full chunk therefore holds whole elements and no element is split between
                // passes.
                if (elementsToRead * 2 > bytes.length)
                    bytesToRead = bytes.length;
                else
                    bytesToRead = elementsToRead * 2;

                // read a full chunk into bytes[]
                dis.readFully(bytes, 0, bytesToRead);

                // swap the bytes to shorts
                for (int i = 0; i < bytesToRead / 2; i++) {
                    // Any order other than LITTLE_ENDIAN, including null, is decoded big-endian.
                    // In little-endian order, bytes 0x34, 0x12 give 0x1234.
                    if (order == ByteOrder.LITTLE_ENDIAN)
                        shorts[destArrayPosition + i] = (short) (((bytes[2 * i + 1] & 0xff) << 8) | (bytes[2 * i] & 0xff));
                    else
                        shorts[destArrayPosition + i] = (short) (((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff));
                }

                // A full 512-byte chunk stores 256 shorts.
                elementsToRead -= (bytesToRead / 2);
                destArrayPosition += (bytesToRead / 2);
            }
            return shorts;
        } catch (EOFException e) {
            // destArrayPosition counts only the shorts stored by completed passes. The failed
            // chunk is not included.
            throw new IOException("end-of-data while reading short data (read " + destArrayPosition + "/" + totalElementsToRead + " bytes)");
        } catch (IOException e) {
            // Any other I/O failure surfaces with this fixed message.
            throw new IOException("I/O error while reading short data");
        }
    }

    /**
     * Reads an array of shorts from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra     the random access file.
     * @param order  byte ordering of the input data.
     * @param shorts the array of shorts to populate.
     * @return an array of shorts.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static short[] ShortArray(RandomAccessFile ra, ByteOrder order, short[] shorts)
            throws IOException {
        return ShortArray(ra, order, shorts, 0, shorts.length);
    }  // ShortArray(RandomAccessFile, ByteOrder, short[])

    /**
     * Reads an array of shorts from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra     the random access file.
     * @param order  byte ordering of the input data.
     * @param shorts the array to populate.
     * @param offset the offset in the array to read data to.
     * @param length number of shorts to read in.
     * @return an array of shorts.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static short[] ShortArray(RandomAccessFile ra, ByteOrder order, short[] shorts, int offset, int length)
            throws IOException {
        // Fills shorts[offset] through shorts[offset + length - 1], so offset + length must not
        // exceed shorts.length.
        final byte[] bytes = new byte[BUFFER_SIZE];
        final int totalElementsToRead = shorts.length;
        int elementsToRead = length;
        int destArrayPosition = offset;
        try {
            while (elementsToRead > 0) {
                int bytesToRead; // number of bytes to read this time around.
                if (elementsToRead * 2 > bytes.length)
                    bytesToRead = bytes.length;
                else
                    bytesToRead = elementsToRead * 2;

                // read a full chunk into bytes[]
                ra.readFully(bytes, 0, bytesToRead);

                // swap the bytes to shorts
                for (int i = 0; i < bytesToRead / 2; i++) {
                    // Any order other than LITTLE_ENDIAN, including null, is decoded big-endian.
                    if (order == ByteOrder.LITTLE_ENDIAN)
                        shorts[destArrayPosition + i] = (short) (((bytes[2 * i + 1] & 0xff) << 8) | (bytes[2 * i] & 0xff));
                    else
                        shorts[destArrayPosition + i] = (short) (((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff));
                }
                elementsToRead -= bytesToRead / 2;
                destArrayPosition += bytesToRead / 2;
            }
            return shorts;
        } catch (EOFException e) {
            throw new IOException("end-of-file while reading short data (read " + destArrayPosition + "/" + totalElementsToRead + " bytes)");
        } catch (IOException e) {
            throw new IOException("I/O error while reading short data");
        }
    }

    /**
     * Reads an array of integers from an {@link InputStream} in given byte order.
     *
     * @param is     the input stream.
     * @param order  byte ordering.
     * @param length number of integers to read.
     * @return an array of integers.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static int[] IntArray(InputStream is, ByteOrder order, final int length)
            throws IOException {
        final int[] ints = new int[length];
        // The wrapper is never closed, so the caller's stream stays open.
        IntArray(new DataInputStream(is), order, ints);
        return ints;
    } // IntArray(InputStream, ByteOrder, int)

    /**
     * Reads an array of integers from an {@link DataInputStream} in given byte order.
     *
     * @param dis    the input DataInputStream.
     * @param order  byte ordering of the input data.
     * @param ints   the array of integers to populate.
     * @return an array of integers.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static int[] IntArray(DataInputStream dis, ByteOrder order, int[] ints)
            throws IOException {
        // elementsToRead is a long so that elementsToRead * 4 cannot overflow an int for large
        // arrays.
        long elementsToRead = ints.length;
        final byte[] bytes = new byte[BUFFER_SIZE];
        int destArrayPosition = 0;
        // An EOFException from readFully propagates unwrapped. Ints from earlier passes are
        // already stored by then.
        while (elementsToRead > 0) {
            int bytesToRead; // number of bytes to read this time around.
            if (elementsToRead * 4 > bytes.length)
                bytesToRead = bytes.length;
            else
                bytesToRead = (int) (elementsToRead * 4);

            // read a full chunk into bytes[]
            dis.readFully(bytes, 0, bytesToRead);

            // swap the bytes to integers
            int byteOffset = 0;
            for (int i = 0; i < bytesToRead / 4; i++) {
                // Any order other than BIG_ENDIAN, including null, is decoded little-endian. This
                // is the opposite default to ShortArray.
                if (order == ByteOrder.BIG_ENDIAN)
                    ints[destArrayPosition + i] =
                            ((bytes[byteOffset] & 0xff) << 24) |
                                    ((bytes[byteOffset + 1] & 0xff) << 16) |
                                    ((bytes[byteOffset + 2] & 0xff) << 8) |
                                    (bytes[byteOffset + 3] & 0xff);
                else
                    ints[destArrayPosition + i] =
                            ((bytes[byteOffset + 3] & 0xff) << 24) |
                                    ((bytes[byteOffset + 2] & 0xff) << 16) |
                                    ((bytes[byteOffset + 1] & 0xff) << 8) |
                                    (bytes[byteOffset] & 0xff);
                byteOffset += 4;
            }

            // A full 512-byte chunk stores 128 ints.
            elementsToRead -= bytesToRead / 4;
            destArrayPosition += bytesToRead / 4;
        }
        return ints;
    } // IntArray(DataInputStream, ByteOrder, int[])

    /**
     * Reads an array of integers from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra   the random access file.
     * @param order byte ordering of the input data.
     * @param ints the array of integers to populate.
     * @return an array of integers.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static int[] IntArray(RandomAccessFile ra, ByteOrder order, int[] ints)
            throws IOException {
        return IntArray(ra, order, ints, 0, ints.length);
    }  // IntArray(RandomAccessFile, ByteOrder, int[])

    /**
     * Reads an array of integers from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra     the random access file.
     * @param order  byte ordering of the input data.
     * @param ints   the array to populate.
     * @param offset the offset in the array to read data to.
     * @param length number of integers to read in.
     * @return an array of integers.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static int[] IntArray(RandomAccessFile ra, ByteOrder order, int[] ints, int offset, int length)
            throws IOException {
        // Fills ints[offset] through ints[offset + length - 1], so offset + length must not exceed
        // ints.length.
        int elementsToRead = length;
        final byte[] bytes = new byte[BUFFER_SIZE];
        int destArrayPosition = offset;
        while (elementsToRead > 0) {
            int bytesToRead; // number of bytes to read this time around.
            if (elementsToRead * 4 > bytes.length)
                bytesToRead = bytes.length;
            else
                bytesToRead = elementsToRead * 4;

            // read a full chunk into bytes[]
            ra.readFully(bytes, 0, bytesToRead);

            // swap the bytes to integers
            int byteOffset = 0;
            for (int i = 0; i < bytesToRead / 4; i++) {
                if (order == ByteOrder.BIG_ENDIAN)
                    ints[destArrayPosition + i] =
                            ((bytes[byteOffset] & 0xff) << 24) |
                                    ((bytes[byteOffset + 1] & 0xff) << 16) |
                                    ((bytes[byteOffset + 2] & 0xff) << 8) |
                                    (bytes[byteOffset + 3] & 0xff);
                else
                    ints[destArrayPosition + i] =
                            ((bytes[byteOffset + 3] & 0xff) << 24) |
                                    ((bytes[byteOffset + 2] & 0xff) << 16) |
                                    ((bytes[byteOffset + 1] & 0xff) << 8) |
                                    (bytes[byteOffset] & 0xff);
                byteOffset += 4;
            }

            elementsToRead -= bytesToRead / 4;
            destArrayPosition += bytesToRead / 4;
        }
        return ints;
    } // IntArray(RandomAccessFile, ByteOrder, int[], int, int)


    /**
     * Reads an array of longs from an {@link InputStream}.
     *
     * @param is  the input stream.
     * @param order byte ordering of the input data.
     * @param length number of long values to read.
     * @return an array of longs.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static long[] LongArray(InputStream is, ByteOrder order, final int length)
            throws IOException {
        final long[] longs = new long[length];
        LongArray(new DataInputStream(is), order, longs);
        return longs;
    }

    /**
     * Reads an array of longs from an {@link DataInputStream}.
     *
     * @param dis    the input DataInputStream.
     * @param order  byte ordering of the input data.
     * @param longs  the array of longs to populate.
     * @return an array of longs.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static long[] LongArray(DataInputStream dis, ByteOrder order, long[] longs)
            throws IOException {
        // A long, so that elementsToRead * 8 cannot overflow an int.
        long elementsToRead = longs.length;
        byte[] buffer = new byte[BUFFER_SIZE];
        // longBytes is reused for every element and is overwritten before each ByteSwap.Long call.
        byte[] longBytes = new byte[8];
        int destArrayPosition = 0;
        while (elementsToRead > 0) {
            int bytesToRead; // number of bytes to read this time around
            if (elementsToRead * 8 > buffer.length)
                bytesToRead = buffer.length;
            else
                bytesToRead = (int) (elementsToRead * 8);

            // read a full chunk into bytes[]
            dis.readFully(buffer, 0, bytesToRead);

            // swap the bytes to longs
            int bufferByteOffset = 0;

            for (int i = 0; i < bytesToRead / 8; i++) {
                longBytes[0] = buffer[bufferByteOffset];
                longBytes[1] = buffer[bufferByteOffset + 1];
                longBytes[2] = buffer[bufferByteOffset + 2];
                longBytes[3] = buffer[bufferByteOffset + 3];
                longBytes[4] = buffer[bufferByteOffset + 4];
                longBytes[5] = buffer[bufferByteOffset + 5];
                longBytes[6] = buffer[bufferByteOffset + 6];
                longBytes[7] = buffer[bufferByteOffset + 7];
                longs[destArrayPosition + i] = ByteSwap.Long(longBytes, order);
                bufferByteOffset += 8;
            }
            // A full 512-byte chunk stores 64 longs.
            elementsToRead -= bytesToRead / 8;
            destArrayPosition += bytesToRead / 8;
        }
        return longs;
    }

    /**
     * Reads an array of longs from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra    the random access file.
     * @param order byte ordering of the input data.
     * @param longs the array to populate.
     * @return an array of longs.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static long[] LongArray(RandomAccessFile ra, ByteOrder order, long[] longs)
            throws IOException {
        return LongArray(ra, order, longs, 0, longs.length);
    }  // LongArray(RandomAccessFile, ByteOrder, long[])

    /**
     * Reads an array of longs from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra    the random access file.
     * @param order byte ordering of the input data.
     * @param longs the array to populate.
     * @param offset the offset in the array to read data to.
     * @param length number of longs to read in.
     * @return an array of longs.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static long[] LongArray(RandomAccessFile ra, ByteOrder order, long[] longs, int offset, int length)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        byte[] longBytes = new byte[8];
        int elementsToRead = length;
        // Fills longs[offset] through longs[offset + length - 1].
        int destArrayPosition = offset;
        while (elementsToRead > 0) {
            int bytesToRead; // number of bytes to read this time around
            if (elementsToRead * 8 > buffer.length)
                bytesToRead = buffer.length;
            else
                bytesToRead = elementsToRead * 8;

            // read a full chunk into bytes[]
            ra.readFully(buffer, 0, bytesToRead);

            // swap the bytes to longs
            int bufferByteOffset = 0;

            for (int i = 0; i < bytesToRead / 8; i++) {
                longBytes[0] = buffer[bufferByteOffset];
                longBytes[1] = buffer[bufferByteOffset + 1];
                longBytes[2] = buffer[bufferByteOffset + 2];
                longBytes[3] = buffer[bufferByteOffset + 3];
                longBytes[4] = buffer[bufferByteOffset + 4];
                longBytes[5] = buffer[bufferByteOffset + 5];
                longBytes[6] = buffer[bufferByteOffset + 6];
                longBytes[7] = buffer[bufferByteOffset + 7];
                longs[destArrayPosition + i] = ByteSwap.Long(longBytes, order);
                bufferByteOffset += 8;
            }
            elementsToRead -= bytesToRead / 8;
            destArrayPosition += bytesToRead / 8;
        }
        return longs;
    }  // LongArray(RandomAccessFile, ByteOrder, long[], int, int)

    /**
     * Reads an array of floats from an {@link InputStream} in given byte order.
     *
     * @param order  byte ordering of the input data.
     * @param is     the input stream.
     * @param length number of float values to read.
     * @return an array of floats.
     */ 
    public static float[] FloatArray(InputStream is, ByteOrder order, final int length) throws IOException {
        // Reads one float per call through readBytes, with no buffering. End of data throws an
        // IOException, and the partly filled array is lost.
        final float[] floats = new float[length];
        for (int i = 0; i < length; i++)
            floats[i] = Float(is, order);
        return floats;
    }

    /**
     * Reads an array of floats from an {@link DataInputStream} in given byte order.
     *
     * @param dis    the input DataInputStream.
     * @param order  byte ordering of the input data.
     * @param floats the array of floats to populate.
     * @return an array of floats.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static float[] FloatArray(DataInputStream dis, ByteOrder order, float[] floats)
            throws IOException {
        // A long, so that elementsToRead * 4 cannot overflow an int.
        long elementsToRead = floats.length;
        byte[] bytes = new byte[BUFFER_SIZE];
        int destArrayPosition = 0;
        while (elementsToRead > 0) {
            int bytesToRead; // number of bytes to read this time around
            if (elementsToRead * 4 > bytes.length)
                bytesToRead = bytes.length;
            else
                bytesToRead = (int) (elementsToRead * 4);

            // read a full chunk into bytes[]
            dis.readFully(bytes, 0, bytesToRead);

            // swap the bytes to floats
            int byteOffset = 0;
            for (int i = 0; i < bytesToRead / 4; i++) {
                // Any order other than BIG_ENDIAN, including null, is decoded little-endian.
                if (order == ByteOrder.BIG_ENDIAN)
                    floats[destArrayPosition + i] =
                            Float.intBitsToFloat(
                                    ((bytes[byteOffset] & 0xff) << 24) |
                                            ((bytes[byteOffset + 1] & 0xff) << 16) |
                                            ((bytes[byteOffset + 2] & 0xff) << 8) |
                                            (bytes[byteOffset + 3] & 0xff));
                else
                    floats[destArrayPosition + i] =
                            Float.intBitsToFloat(
                                    ((bytes[byteOffset + 3] & 0xff) << 24) |
                                            ((bytes[byteOffset + 2] & 0xff) << 16) |
                                            ((bytes[byteOffset + 1] & 0xff) << 8) |
                                            (bytes[byteOffset + 0] & 0xff));
                byteOffset += 4;
            }
            // A full 512-byte chunk stores 128 floats.
            elementsToRead -= bytesToRead / 4;
            destArrayPosition += bytesToRead / 4;
        }
        return floats;
    }

    /**
     * Reads an array of floats from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra    the random access file.
     * @param order byte ordering of the input data.
     * @param floats the array to populate.
     * @return an array of floats.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static float[] FloatArray(RandomAccessFile ra, ByteOrder order, float[] floats)
            throws IOException {
        return FloatArray(ra, order, floats, 0, floats.length);
    }  // FloatArray(RandomAccessFile, ByteOrder, float[])

    /**
     * Reads an array of floats from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra    the random access file.
     * @param order byte ordering of the input data.
     * @param floats the array to populate.
     * @param offset the offset in the array to read data to.
     * @param length number of floats to read in.
     * @return an array of floats.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static float[] FloatArray(RandomAccessFile ra, ByteOrder order, float[] floats, int offset, int length)
            throws IOException {
        byte[] bytes = new byte[BUFFER_SIZE];
        int elementsToRead = length;
        // Fills floats[offset] through floats[offset + length - 1].
        int destArrayPosition = offset;
        while (elementsToRead > 0) {
            int bytesToRead; // number of bytes to read this time around
            if (elementsToRead * 4 > bytes.length)
                bytesToRead = bytes.length;
            else
                bytesToRead = elementsToRead * 4;

            // read a full chunk into bytes[]
            ra.readFully(bytes, 0, bytesToRead);

            // swap the bytes to floats
            int byteOffset = 0;
            for (int i = 0; i < bytesToRead / 4; i++) {
                // Any order other than BIG_ENDIAN, including null, is decoded little-endian.
                if (order == ByteOrder.BIG_ENDIAN)
                    floats[destArrayPosition + i] =
                            Float.intBitsToFloat(
                                    ((bytes[byteOffset] & 0xff) << 24) |
                                            ((bytes[byteOffset + 1] & 0xff) << 16) |
                                            ((bytes[byteOffset + 2] & 0xff) << 8) |
                                            (bytes[byteOffset + 3] & 0xff));
                else
                    floats[destArrayPosition + i] =
                            Float.intBitsToFloat(
                                    ((bytes[byteOffset + 3] & 0xff) << 24) |
                                            ((bytes[byteOffset + 2] & 0xff) << 16) |
                                            ((bytes[byteOffset + 1] & 0xff) << 8) |
                                            (bytes[byteOffset] & 0xff));
                byteOffset += 4;
            }
            elementsToRead -= bytesToRead / 4;
            destArrayPosition += bytesToRead / 4;
        }
        return floats;
    }  // FloatArray(RandomAccessFile, ByteOrder, float[], int, int)

    /**
     * Reads an array of doubles from an {@link InputStream} in given byte order.
     *
     * @param order   byte ordering of the input data.
     * @param is      the input stream.
     * @param length  number of double values to read.
     * @return an array of doubles.
     */ 
    public static double[] DoubleArray(InputStream is, ByteOrder order, final int length) throws IOException {
        final double[] doubles = new double[length];
        // There is no DataInputStream overload for double[], so this call resolves to
        // DoubleArray(InputStream, ByteOrder, double[]) and reads one value at a time.
        DoubleArray(new DataInputStream(is), order, doubles);
        return doubles;
    }

    /**
     * Reads an array of doubles from an {@link InputStream} in given byte order.
     *
     * @param is     the input stream.
     * @param order  byte ordering of the input data.
     * @param doubles the array to populate.
     * @return an array of doubles.
     */ 
    public static double[] DoubleArray(InputStream is, ByteOrder order, double[] doubles) throws IOException {
        // Each value costs one readBytes call. End of data throws an IOException, after earlier
        // elements have already been written.
        for (int i = 0; i < doubles.length; i++)
            doubles[i] = Double(is, order);
        return doubles;
    }

    /**
     * Reads an array of doubles from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra    the random access file.
     * @param order byte ordering of the input data.
     * @param doubles the array to populate.
     * @return an array of doubles.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static double[] DoubleArray(RandomAccessFile ra, ByteOrder order, double[] doubles)
            throws IOException {
        return DoubleArray(ra, order, doubles, 0, doubles.length);
    }  // DoubleArray(RandomAccessFile, ByteOrder, double[])

    /**
     * Reads an array of doubles from a {@link RandomAccessFile} in given byte order.
     *
     * @param ra    the random access file.
     * @param order byte ordering of the input data.
     * @param doubles the array to populate.
     * @param offset the offset in the array to read data to.
     * @param length number of doubles to read in.
     * @return an array of doubles.
     * @throws IOException if an I/O error occurred while reading data.
     */ 
    public static double[] DoubleArray(RandomAccessFile ra, ByteOrder order, double[] doubles, int offset, int length)
            throws IOException {
        // Writes doubles[offset] through doubles[offset + length - 1], with one 8-byte readFully
        // per element.
        for (int i = offset; i < offset + length; i++)
            doubles[i] = Double(ra, order);
        return doubles;
    }  // DoubleArray(RandomAccessFile, ByteOrder, double[], int, int)

    /**
     * Reads a number of bytes from an {@link InputStream}.  Will attempt to read all requested bytes; will block
     * until the required number of bytes is read.  If the stream is already at its end, an {@link EOFException} is
     * thrown; if the end of the stream is reached later, an {@link IOException} is thrown.
     * <p>
     * Any exception is rethrown unchanged.
     *
     * @param is      the input stream.
     * @param numBytesToRead number of bytes to read.
     * @return an array of bytes, or null if numBytesToRead == 0.
     */
    private static byte[] readBytes(InputStream is, final int numBytesToRead) throws IOException {
        try {
            // This exception, like every other one in this method, leaves through sneakyThrow.
            if (numBytesToRead < 0)
                throw new IOException("cannot read negative number of bytes (" + numBytesToRead + ") in Input.readBytes().");
            // Zero yields null, not an empty array, and ByteArray passes that null straight on.
            if (numBytesToRead == 0)
                return null;

            final byte[] bytes = new byte[numBytesToRead];
            int bytesRead = 0;
            // Reading a single byte first separates an empty stream (EOFException) from one that
            // ends partway through (plain IOException). With a length of 1, read blocks until it
            // returns 1 or -1.
            bytesRead = is.read(bytes, 0, 1); // read 1 byte in just to see if we are at the end of the stream
            if (bytesRead == -1) // read returns -1 if the end of the stream has been reached
                throw new EOFException("end-of-data (0/" + numBytesToRead + " bytes read)");
            else
                bytesRead = 1;    // now we have 1 byte

            // read in the rest of the bytes - will block here if there is no data available
            while (bytesRead < numBytesToRead) {
                // With a positive length, read blocks for at least one byte, so result is either
                // -1 or at least 1 and the loop always advances.
                int result = is.read(bytes, bytesRead, numBytesToRead - bytesRead);
                if (result == -1)
                    throw new IOException("I/O error during read (requested " + numBytesToRead + " bytes; read " + bytesRead + " bytes)");
                bytesRead += result;
            }

            return bytes;
        } catch (Throwable t) {
            // Throwable is caught and rethrown unchanged.
            throw sneakyThrow(t);
        }
    } // readBytes(InputStream)

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, and the erased cast does nothing at run
        // time, so the original throwable is rethrown unchanged. The return type only lets callers
        // write "throw sneakyThrow(t)". This method never returns.
        throw (T) thrown;
    }

} // class Input
