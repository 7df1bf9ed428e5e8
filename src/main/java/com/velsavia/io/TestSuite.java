/*
 * Round-trip test of the Output writers and Input readers in this package. Each of NREPEATS passes
 * fills random values of every supported type. It writes them to an in-memory byte stream and,
 * apart from the byte array, to a temporary random access file. It then reopens both and reads
 * everything back in the same order, comparing each value. Any mismatch or I/O error raises an
 * IOException, which is caught once to print the failure and exit with the unit-test failure
 * status; otherwise " PASSED." is printed.
 */
package com.velsavia.io;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Random;

/**
 * A test suite for the com.velsavia.io package.
 */
class TestSuite
{

	/**
	 * Number of times to repeat a full set of tests.
	 */
	private static final int NREPEATS = 1000;

	/**
	 * Temporary file for testing RandomAccessFile reading and writing.
	 */
	private static final String TEMP_FILE_NAME = "./temp";

	/**
	 * Sets the length of every array and of the BitSet, so 807 = 100 × 8 + 7 leaves seven bits
	 * after the last whole group of eight.
	 */
	private static final int ARRAY_SIZE = 807;
		// BitSet length not a multiple of 8

	public static void main(String[] args) 
	{
		// Progress dots from the loop and the final verdict are printed on this same line, since
		// print adds no newline.
		System.out.print("Testing com.velsavia.io: ");
		// Unseeded, so each run uses different values and a failing case cannot be replayed with
		// the same data.
		Random random = new Random();

		try
		{
			// Assigned on every pass before its first use, so it needs no initial value.
			ByteOrder byteOrder;
			for (int test = 0; test < NREPEATS; test++)
			{
				// Even passes use little-endian and odd passes big-endian, so over 1000 passes
				// each order is exercised 500 times.
				if (test % 2 == 0)
					byteOrder = ByteOrder.LITTLE_ENDIAN;
				else
					byteOrder = ByteOrder.BIG_ENDIAN;
				// Prints at passes 0, 100, …, 900, giving ten dots in all.
				if (test % 100 == 0)
					System.out.print(".");
			
				// open a new array for output					
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				
				// open a new random access file for output
				RandomAccessFile raFile = new RandomAccessFile(TEMP_FILE_NAME, "rw");

				// write a BitSet
				BitSet bitSet = new BitSet(ARRAY_SIZE);
				// nextFloat() is in [0, 1), so each bit is set with probability just under one
				// half.
				for (int i = 0; i < ARRAY_SIZE; i++)
					bitSet.set(i, random.nextFloat() > 0.5);
				// The stream takes the BitSet at its current end, while the file write is given
				// explicit position 0.
				Output.BitSet(bitSet, outStream);
				Output.BitSet(bitSet, raFile, 0);				
				
				// write a byte array
				byte[] byteArray = new byte[ARRAY_SIZE];
				// Each element is the low 8 bits of a random int, so every byte value from -128 to
				// 127 can occur.
				for (int i = 0; i < ARRAY_SIZE; i++)
					byteArray[i] = (byte)(random.nextInt() & 0xff);
				// The byte array goes only to the stream and is read back only from the stream, so
				// the file sequence has no byte array between the BitSet and the unsigned byte.
				Output.ByteArray(byteArray, outStream);
				
				// write an unsigned byte
				short uByte = (short)(random.nextInt() & 0xff);
				// uByte is held in a short as 0..255, and the cast keeps its low 8 bits, so 200 is
				// written as byte -56 and restored to 200 by the 0xff mask when read.
				Output.Byte((byte)(uByte & 0xff), outStream);
				Output.Byte((byte)(uByte & 0xff), raFile);
				
				// write a byte
				byte byteVal = (byte)(random.nextInt(8) & 0xff);
				// nextInt(8) yields 0..7, so the mask never changes the value.
				Output.Byte(byteVal, outStream);
				Output.Byte(byteVal, raFile);
					
				// write a short array
				short[] shortArray = new short[ARRAY_SIZE];
				for (int i = 0; i < ARRAY_SIZE; i++)
					shortArray[i] = (short)(random.nextInt() & 0xffff);
				Output.ShortArray(shortArray, outStream, byteOrder);
				Output.ShortArray(shortArray, raFile, byteOrder);
				
				// write an unsigned short
				int uShort = random.nextInt() & 0xffff;
				// An int holds the full 0..65535 range, which a signed short cannot, since a short
				// stops at 32767.
				Output.UShort(uShort, outStream, byteOrder);
				Output.UShort(uShort, raFile, byteOrder);

				// write a short
				short shortVal = (short)(random.nextInt() & 0xffff);
				// Any bit pattern may come out negative after the cast, which tests sign handling
				// in both byte orders.
				Output.Short(shortVal, outStream, byteOrder);
				Output.Short(shortVal, raFile, byteOrder);
					
				// write an int array
				int[] intArray = new int[ARRAY_SIZE];
				for (int i = 0; i < ARRAY_SIZE; i++)
					intArray[i] = random.nextInt();
				Output.IntArray(intArray, outStream, byteOrder);
				Output.IntArray(intArray, raFile, byteOrder);
				
				// write an unsigned int
				long uInt = random.nextLong() & 0xffffffffL;
				// The 0xffffffffL mask gives 0..4294967295, a range only a long can hold.
				Output.UInteger(uInt, outStream, byteOrder);
				Output.UInteger(uInt, raFile, byteOrder);

				// write an int
				int intVal = random.nextInt();
				Output.Integer(intVal, outStream, byteOrder);
				Output.Integer(intVal, raFile, byteOrder);
					
				// write a long array
				long[] longArray = new long[ARRAY_SIZE];
				for (int i = 0; i < ARRAY_SIZE; i++)
					longArray[i] = random.nextLong();
				Output.LongArray(longArray, outStream, byteOrder);
				Output.LongArray(longArray, raFile, byteOrder);
				
				// write a long
				long longVal = random.nextLong();
				Output.Long(longVal, outStream, byteOrder);
				Output.Long(longVal, raFile, byteOrder);
					
				// write a float array
				float[] floatArray = new float[ARRAY_SIZE];
				for (int i = 0; i < ARRAY_SIZE; i++)
					floatArray[i] = random.nextFloat();
				Output.FloatArray(floatArray, outStream, byteOrder);
				Output.FloatArray(floatArray, raFile, byteOrder);
				
				// write a float
				float floatVal = random.nextFloat() * Float.MAX_VALUE;
				// Scaling [0, 1) by Float.MAX_VALUE spreads values over the whole finite positive
				// range, and no NaN can arise, so the exact != comparison on read is meaningful.
				Output.Float(floatVal, outStream, byteOrder);
				Output.Float(floatVal, raFile, byteOrder);
			
				// write a double array
				double[] doubleArray = new double[ARRAY_SIZE];
				for (int i = 0; i < ARRAY_SIZE; i++)
					doubleArray[i] = random.nextDouble();
				Output.DoubleArray(doubleArray, outStream, byteOrder);
				Output.DoubleArray(doubleArray, raFile, byteOrder);
				
				// write a double
				double doubleVal = random.nextDouble() * Double.MAX_VALUE;
				// As with the float, the product stays finite and non-negative, so exact equality
				// is expected after the round trip.
				Output.Double(doubleVal, outStream, byteOrder);
				Output.Double(doubleVal, raFile, byteOrder);
				
				// Closing before reopening ensures everything written is in the file when it is
				// read back through a new handle positioned at 0.
				raFile.close();
				
				// get a byte array input stream and a random access file for this output
				byte[] baInputData = 
					outStream.toByteArray();
				// Wraps the stream's accumulated bytes so they can be read back in the order they
				// were written.
				ByteArrayInputStream inStream = 
					new ByteArrayInputStream(baInputData);
				RandomAccessFile raInputFile = new RandomAccessFile(TEMP_FILE_NAME, "rw");
				
				// read the same BitSet
				BitSet inBitSet = new BitSet(ARRAY_SIZE);				
				// Reads must follow the write order exactly, because both sources are consumed
				// sequentially: BitSet, byte array (stream only), unsigned byte, byte, short
				// array, unsigned short, short, and so on through double.
				Input.BitSet(inStream, inBitSet);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (bitSet.get(i) != inBitSet.get(i))
						throw new IOException("difference for boolean value " + i);
				
				// read in the same random access file
				Input.BitSet(raInputFile, inBitSet, 0);
				// inBitSet is reused, so this comparison sees only what the file read produced.
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (bitSet.get(i) != inBitSet.get(i))
						throw new IOException("difference for boolean value " + i + " in random access file");
				
				// read the same byte array
				byte[] inByteArray = Input.ByteArray(inStream, byteArray.length);
				// Compares all 807 elements; the first differing index is reported.
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (byteArray[i] != inByteArray[i])
						throw new IOException("difference for byte value " + i);						
				
				// read the same unsigned byte
				short inUByte = (short)(inStream.read() & 0xff);
				// The read() result is masked to 0..255 and stored in a short, matching how uByte
				// was held.
				if (inUByte != uByte)
					throw new IOException("written unsigned byte=" + uByte +
							"; read=" + inUByte);
				inUByte = (short)(raInputFile.read() & 0xff);
				if (inUByte != uByte)
					throw new IOException("written unsigned byte=" + uByte +
							"; read=" + inUByte);
				
				// read the same byte
				byte inByte = (byte) inStream.read();
				// Casting the int from read() back to byte restores the sign, so values 0..7
				// compare directly.
				if (inByte != byteVal)
					throw new IOException("written byte=" + byteVal +
							"; read=" + inByte);
				inByte = (byte) raInputFile.read();
				if (inByte != byteVal)
					throw new IOException("written byte=" + byteVal +
							"; read=" + inByte);

				// read the same short array
				short[] inShortArray = Input.ShortArray(inStream, byteOrder, shortArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (shortArray[i] != inShortArray[i])
						throw new IOException("difference for short value " + i);
				// The file variant fills the existing array in place from index 0, overwriting the
				// stream results before they are compared again.
				Input.ShortArray(raInputFile, byteOrder, inShortArray, 0, shortArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (shortArray[i] != inShortArray[i])
						throw new IOException("difference for short value " + i);
				
				// read the same unsigned short
				int inUShort = Input.UShort(inStream, byteOrder);
				if (inUShort != uShort)
					throw new IOException("written unsigned short=" + uShort +
							"; read=" + inUShort);
				// Reads from the file pointer left after the short array, so it depends on the
				// array read consuming exactly its element count.
				inUShort = Input.UShort(raInputFile,  byteOrder);
				if (inUShort != uShort)
					throw new IOException("written unsigned short=" + uShort +
							"; read=" + inUShort);
				
				// read the same short
				short inShort = Input.Short(inStream, byteOrder);
				if (inShort != shortVal)
					throw new IOException("written short=" + shortVal +
							"; read=" + inShort);
				inShort = Input.Short(raInputFile, byteOrder);
				if (inShort != shortVal)
					throw new IOException("written short=" + shortVal +
							"; read=" + inShort);

				// read the same int array
				int[] inIntArray = Input.IntArray(inStream, byteOrder, intArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (intArray[i] != inIntArray[i])
						throw new IOException("difference for int value " + i);
				Input.IntArray(raInputFile, byteOrder, inIntArray, 0, intArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (intArray[i] != inIntArray[i])
						throw new IOException("difference for int value " + i);

				// read the same unsigned int
				long inUInt = Input.UInteger(inStream, byteOrder);
				if (inUInt != uInt)
					throw new IOException("written unsigned int=" + uInt +
							"; read=" + inUInt);
				inUInt = Input.UInteger(raInputFile, byteOrder);
				if (inUInt != uInt)
					throw new IOException("written unsigned int=" + uInt +
							"; read=" + inUInt);

				// read the same integer 
				int inInt = Input.Integer(inStream, byteOrder);
				if (inInt != intVal)
					throw new IOException("written int=" + intVal +
							"; read=" + inInt);
				inInt = Input.Integer(raInputFile, byteOrder);
				// Only this message marks the random access file read; the other file checks reuse
				// the stream wording.
				if (inInt != intVal)
					throw new IOException("written int (raf)=" + intVal +
							"; read=" + inInt);

				// read the same long array
				long[] inLongArray = Input.LongArray(inStream, byteOrder, longArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (longArray[i] != inLongArray[i])
						throw new IOException("difference for long value " + i);
				Input.LongArray(raInputFile, byteOrder, inLongArray, 0, longArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (longArray[i] != inLongArray[i])
						throw new IOException("difference for long value " + i);

				// read the same long
				long inLong = Input.Long(inStream, byteOrder);
				if (inLong != longVal)
					throw new IOException("written long=" + longVal +
							"; read=" + inLong);
				inLong = Input.Long(raInputFile, byteOrder);
				if (inLong != longVal)
					throw new IOException("written long=" + longVal +
							"; read=" + inLong);

				// read the same float array
				float[] inFloatArray = Input.FloatArray(inStream, byteOrder, floatArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (floatArray[i] != inFloatArray[i])
						throw new IOException("difference for float value " + i);
				Input.FloatArray(raInputFile, byteOrder, inFloatArray, 0, floatArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (floatArray[i] != inFloatArray[i])
						throw new IOException("difference for float value " + i);

				// read the same float
				float inFloat = Input.Float(inStream, byteOrder);
				// Exact float equality is valid because the written bits are expected back
				// unchanged.
				if (inFloat != floatVal)
					throw new IOException("written float=" + floatVal +
							"; read=" + inFloat);
				inFloat = Input.Float(raInputFile, byteOrder);
				if (inFloat != floatVal)
					throw new IOException("written float=" + floatVal +
							"; read=" + inFloat);

				// read the same double array
				double[] inDoubleArray = Input.DoubleArray(inStream, byteOrder, doubleArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (doubleArray[i] != inDoubleArray[i])
						throw new IOException("difference for double value " + i);
				
				// Same in-place reuse as the other array types: the file read replaces the
				// stream-read values.
				Input.DoubleArray(raInputFile, byteOrder, inDoubleArray, 0, doubleArray.length);
				for (int i = 0; i < ARRAY_SIZE; i++)
					if (doubleArray[i] != inDoubleArray[i])
						throw new IOException("difference for double value " + i);

				// read the same double
				double inDouble = Input.Double(inStream, byteOrder);
				if (inDouble != doubleVal)
					throw new IOException("written double=" + doubleVal +
							"; read=" + inDouble);
				inDouble = Input.Double(raInputFile, byteOrder);
				if (inDouble != doubleVal)
					throw new IOException("written double=" + doubleVal +
							"; read=" + inDouble);
				
				// Closing comes before deletion so the file is no longer held open when it is
				// removed.
				raInputFile.close(); // close the temporary file.
				// Deleting each pass means the next pass writes to a freshly created file.
				new File(TEMP_FILE_NAME).delete(); // delete the temporary file.
			}
		}   // try...
		
		catch (IOException e) 
		{
			// Both real I/O errors and value mismatches arrive here, so the run stops at the first
			// failing pass and value.
			System.err.println(" FAILED: " + e.getMessage());		
			e.printStackTrace();
			// Exits with a failure status, so " PASSED." below is never printed.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		// Reached only after all NREPEATS passes finish without an exception.
		System.out.println(" PASSED.");
	} // main

} // TestSuite
