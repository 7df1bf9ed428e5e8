package com.velsavia.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A class to represent a set of bits. This class is similar to the {@link java.util.BitSet} class,
 * but it is not synchronized - it is possible to achieve a performance increase by using an external
 * synchronization mechanism, if required.
 */
public class BitSet implements Serializable, Cloneable
{
  private static final long serialVersionUID = 7997698588986878753L;
  /**
   * 0x3F is 63: the low six bits of an index give its position within a 64-bit word.
   */
  private final static int LONG_MASK = 0x3F;

  /**
   * Bit i lives in word i >> 6 at position i & 63. Bits at or above nbits in the last word are
   * kept false, because cardinality, equals, hashCode and isEmpty read whole words.
   */
  private final long[] bits;
  private final int nbits;
  /**
   * -1 means the count is not known. Every mutator either resets it or sets the exact count.
   */
  private int cachedCardinality = -1;

  /**
   * Constructs a new bit set with a given size, setting all bits to <code>false</code>.
   *
   * @param nbits the size of the bit set.
   * @throws NegativeArraySizeException if the size is negative.
   */
  public BitSet(int nbits)
  {
    if (nbits < 0)
      throw new NegativeArraySizeException();
    // The word count rounds up. For nbits 70, 70 >>> 6 = 1, plus one word for the 6 leftover bits,
    // giving 2 words. For nbits 0 the array is empty.
    int longlen = nbits >>> 6;

    if ((nbits & LONG_MASK) != 0)
    {
      longlen++;
    }
    this.bits = new long[longlen];
    this.nbits = nbits;
  }

  /**
   * Performs a logical AND of this bit set with the bit set argument.
   * This bit set is modified so that a bit in it has the value <code>true</code> if
   * and only if it both initially had the value <code>true</code> and
   * the corresponding bit in the bit set argument also had the value
   * <code>true</code>.
   *
   * @param bs a bit set.
   */
  public void and(BitSet bs)
  {
    this.cachedCardinality = -1;
    // Only the words both sets have are ANDed. The loop after treats any words missing from bs as
    // all false.
    int n = Math.min(this.bits.length, bs.bits.length);
    int i;
    for (i = 0; i < n; i++)
    {
      this.bits[i] &= bs.bits[i];
    }
    for (; i < this.bits.length; i++)
    {
      bits[i] = 0;
    }
  }

  /**
   * Clears all of the bits in this bit set whose corresponding bit is set in the specified bit set.
   * If the sets do not intersect, the set is unchanged.
   */
  public void andNot(BitSet set)
  {
    this.cachedCardinality = -1;
    for (int i = Math.min(bits.length, set.bits.length); --i >= 0; )
    {
      this.bits[i] &= ~set.bits[i];
    }
    // Clears the padding bits past nbits in the last word again. The shift uses only the low six
    // bits of i.
    for (int i = nbits; i < 64 * bits.length; i++)
    {
      bits[bits.length - 1] &= ~(1L << i);
    }
  }

  /**
   * Returns the number of bits set to <code>true</code> in this bit set.
   *
   * @return the number of bits set to <code>true</code> in this bit set.
   */
  public int cardinality()
  {
    // Recomputed only while the cache is unknown. All-zero and all-one words are counted without
    // the bit sum.
    if (this.cachedCardinality < 0)
    {
      int sum = 0;
      for (int i = this.bits.length - 1; i >= 0; i--)
      {
        long a = this.bits[i];
        if (a == 0)
          continue;
        if (a == -1)
        {
          sum += 64;
          continue;
        }
        // Successively collapse alternating bit groups into a sum.
        a = ((a >> 1) & 0x5555555555555555L) + (a & 0x5555555555555555L);
        // After this step each 4-bit field holds a count of 0–4.
        a = ((a >> 2) & 0x3333333333333333L) + (a & 0x3333333333333333L);
        // Folding the high half onto the low half gives 4-bit counts of up to 8, which still fit,
        // so 32-bit arithmetic is enough from here on.
        int b = (int)((a >>> 32) + a);
        // The 8-bit fields now hold up to 16, the 16-bit fields up to 32, and the final sum is at
        // most 64.
        b = ((b >> 4) & 0x0f0f0f0f) + (b & 0x0f0f0f0f);
        b = ((b >> 8) & 0x00ff00ff) + (b & 0x00ff00ff);
        sum += ((b >> 16) & 0x0000ffff) + (b & 0x0000ffff);
      }
      this.cachedCardinality = sum;
    }
    return this.cachedCardinality;
  }

  /**
   * Sets all of the bits in this BitSet to <code>false</code>.
   */
  public void clear()
  {
    Arrays.fill(this.bits, 0L);
    // The count is known exactly here, so the cache is set rather than invalidated.
    this.cachedCardinality = 0;
  }

  /**
   * Sets all of the bits in this BitSet to <code>true</code>.
   */
  public void set()
  {
    this.cachedCardinality = this.nbits;
    Arrays.fill(this.bits, -1);
    // Filling with -1 also set the padding bits past nbits, so they are cleared again. For nbits
    // 70 these are bits 6–63 of word 1.
    for (int i = nbits; i < 64 * bits.length; i++)
    {
      bits[bits.length - 1] &= ~(1L << i);
    }
  }

  /**
   * Sets the bit specified by the index to <code>false</code>.
   *
   * @param pos the index of the bit to be cleared.
   */
  public void clear(int pos)
  {
    this.cachedCardinality = -1;
    if (pos >= this.nbits)
      throw new IndexOutOfBoundsException(Integer.toString(pos));
    // Java masks a long shift count to its low six bits, so 1L << pos selects bit pos & 63 within
    // word pos >> 6. A negative pos fails on the array index.
    bits[pos >> 6] &= ~(1L << pos);
  }

  /**
   * Sets the bits from the specified <code>fromIndex</code> (inclusive) to the
   * specified <code>toIndex</code> (exclusive) to <code>false</code>.
   *
   * @param fromIndex index of the first bit to be cleared.
   * @param toIndex   index after the last bit to be cleared.
   * @throws IndexOutOfBoundsException if <code>fromIndex</code> is negative,
   *                                   or <code>toIndex</code> is negative, or <code>fromIndex</code> is
   *                                   larger than <code>toIndex</code>.
   */
  public void clear(int fromIndex, int toIndex)
  {
    this.cachedCardinality = -1;
    if ((fromIndex < 0)
            || (fromIndex > toIndex)
            || (toIndex > this.nbits))
    {
      throw new IndexOutOfBoundsException();
    }

    // This return is needed: with fromIndex == toIndex == 0 the end word would be (0 - 1) >>> 6 =
    // 67108863, far past the array.
    if (fromIndex == toIndex) // will make the test below easier
      return;

    int start = fromIndex >>> 6;
    // Subtraction binds tighter than the shift, so this is the word holding the last bit, toIndex
    // - 1.
    int end = toIndex - 1 >>> 6;
    if (start == end)
    {
      // For fromIndex 3 and toIndex 10, (1L << 3) - 1 keeps bits 0–2 and ~(-1L >>> -10) keeps bits
      // 10–63, so bits 3–9 are cleared.
      bits[end] &= ((1L << fromIndex) - 1) | ~(-1L >>> -toIndex);
    }
    else
    {
      bits[start] &= (1L << fromIndex) - 1;
      bits[end] &= ~(-1L >>> -toIndex);
      for (int i = start + 1; i < end; i++)
      {
        bits[i] = 0L;
      }
    }
  }

  /**
   * Clones the BitSet.
   *
   * @return a clone of the BitSet.
   */
  @Override
  public BitSet clone()
  {
    BitSet c = new BitSet(this.nbits);
    // or() copies every word, because both sets have the same size.
    c.or(this);
    return c;
  }

  /**
   * Returns <code>true</code> if the specified object is an instance of BitSet, and
   * both bit sets are the same size, and have exactly the same bits set to
   * <code>true</code>; <code>false</code> otherwise.
   */
  @Override
  public boolean equals(Object obj)
  {
    if ((obj instanceof BitSet) == false)
    {
      return false;
    }

    BitSet bs2 = (BitSet)obj;
    // Sets of different size are never equal, even when the same bits are set.
    if (bs2.nbits != nbits)
    {
      return false;
    }
    for (int i = 0; i < bits.length; i++)
    {
      if (this.bits[i] != bs2.bits[i])
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Sets the bit at the specified index to the opposite value.
   *
   * @param index the index of the bit to flip.
   * @throws IndexOutOfBoundsException if the specified index is out of range.
   */
  public void flip(int index)
  {
    this.cachedCardinality = -1;
    if (index >= this.nbits)
      throw new IndexOutOfBoundsException(Integer.toString(index));
    this.bits[index >> 6] ^= (1L << index);
  }

  /**
   * Flips all the bits in the BitSet.
   */
  public void flip()
  {
    if (this.cachedCardinality != -1)
    {
      this.cachedCardinality = this.nbits - this.cachedCardinality;
    }
    flip(0, this.nbits);
  }

  /**
   * Sets the bits from the specified <code>fromIndex</code> (inclusive) to the
   * specified <code>toIndex</code> (exclusive) to the complement of its current
   * values.
   *
   * @param fromIndex index of the first bit to be flipped.
   * @param toIndex   index after the last bit to be flipped.
   * @throws IndexOutOfBoundsException if <code>fromIndex</code> is negative,
   *                                   or <code>toIndex</code> is negative, or <code>fromIndex</code> is
   *                                   larger than <code>toIndex</code>.
   */
  public void flip(int fromIndex, int toIndex)
  {
    this.cachedCardinality = -1;
    if ((fromIndex < 0)
            || (fromIndex > toIndex)
            || (toIndex > this.nbits))
    {
      throw new IndexOutOfBoundsException();
    }

    if (fromIndex == toIndex) // will make the test below easier
      return;

    int start = fromIndex >>> 6;
    int end = toIndex - 1 >>> 6;
    if (start == end)
    {
      // The XOR mask covers bits fromIndex to toIndex - 1 of the word. For 3 and 10 that is bits
      // 3–9.
      bits[end] ^= (-1L << fromIndex) & (-1L >>> -toIndex);
    }
    else
    {
      bits[start] ^= -1L << fromIndex;
      bits[end] ^= -1L >>> -toIndex;
      for (int i = start + 1; i < end; i++)
      {
        bits[i] ^= -1L;
      }
    }
  }

  /**
   * Returns the value of the bit at the specified position.
   *
   * @param pos the position of the bit to check.
   * @return the value of the bit at the specific position.
   */
  public boolean get(int pos)
  {
    if (pos >= this.nbits)
      throw new IndexOutOfBoundsException(Integer.toString(pos));
    return ((bits[pos >> 6] & (1L << pos)) != 0);
  }

  /**
   * Returns a new sub-BitSet composed of bits from this bit set from
   * <code>fromIndex</code> (inclusive) to <code>toIndex</code> (exclusive).
   *
   * @param fromIndex index of the first bit to include.
   * @param toIndex   index after the last bit to include.
   * @return a new bit set.
   * @throws IndexOutOfBoundsException if <code>fromIndex</code> is negative,
   *                                   or <code>toIndex</code> is negative, or <code>fromIndex</code> is
   *                                   larger than <code>toIndex</code>.
   */
  public BitSet get(int fromIndex, int toIndex)
  {
    if ((fromIndex < 0)
            || (fromIndex > toIndex)
            || (toIndex > this.nbits))
      throw new IndexOutOfBoundsException();

    // Bits are copied one at a time, so the new set starts at index 0 whatever the word alignment
    // of fromIndex.
    BitSet tmp = new BitSet(toIndex - fromIndex);
    for (int i = fromIndex; i < toIndex; i++)
    {
      if (get(i))
        tmp.set(i - fromIndex);
    }
    return tmp;
  }

  /**
   * Returns a hash code value for this BitSet.
   *
   * @return a hash code value for this BitSet.
   */
  @Override
  public int hashCode()
  {
    // Equal sets have identical words, so they hash alike. The size is not mixed into the hash.
    long h = 1234;
    for (int i = bits.length; i > 0; )
    {
      h ^= i * this.bits[--i];
    }
    return (int)((h >> 32) ^ h);
  }

  /**
   * Returns <code>true</code> if the specified BitSet has any bits set to
   * <code>true</code> that are also set to <code>true</code> in this BitSet.
   *
   * @param set the bit set to test for intersection with this BitSet.
   * @return <code>boolean</code> indicating whether this bit set intersects the
   * specified bit set.
   */
  public boolean intersects(BitSet set)
  {
    // Only the words the two sets share are compared.
    for (int i = Math.min(bits.length, set.bits.length); --i >= 0; )
    {
      if ((this.bits[i] & set.bits[i]) != 0)
        return true;
    }
    return false;
  }

  /**
   * Returns true if no bits are set in this BitSet.
   *
   * @return <code>boolean</code> indicating whether this BitSet is empty.
   */
  public boolean isEmpty()
  {
    for (int i = this.bits.length - 1; i >= 0; i--)
    {
      if (this.bits[i] != 0)
        return false;
    }
    return true;
  }

  /**
   * Returns the index of the first bit that is set to <code>false</code> that occurs on or after
   * the specified starting index.
   *
   * @param fromIdx the index to start checking from (inclusive).
   * @return the index of the next clear bit.
   * @throws IndexOutOfBoundsException if the specified index is not less than the size of this BitSet.
   */
  public int nextClearBit(int fromIdx)
  {
    if (fromIdx >= this.nbits)
      throw new IndexOutOfBoundsException(Integer.toString(this.nbits));

    // Scans one bit at a time. When the mask shifts out of the top, the next word starts again at
    // bit 0.
    long mask = 1L << fromIdx;
    for (int i = fromIdx >> 6; i < this.bits.length; i++)
    {
      long b = this.bits[i];
      do
      {
        if ((b & mask) == 0)
        {
          // A clear bit at or past nbits is padding, so -1 is returned rather than an index
          // outside the set.
          if (fromIdx >= this.nbits)
            return -1;
          else
            return fromIdx;
        }
        mask <<= 1;
        fromIdx++;
      }
      while (mask != 0);
      mask = 1;
    }
    // Every bit up to the end of the words was set. For example, nbits 64 with all bits true gives
    // -1.
    if (fromIdx >= this.nbits)
      return -1;
    else
      return fromIdx;
  }

  /**
   * Returns the index of the first bit that is set to <code>true</code>
   * that occurs on or after the specified starting index. If no such
   * bit exists then -1 is returned.
   *
   * @param fromIdx the index to start checking from (inclusive).
   * @return the index of the next set bit.
   */
  public int nextSetBit(int fromIdx)
  {
    // There is no upper bound check: a fromIdx at or past nbits finds only padding or no word, and
    // returns -1.
    long mask = 1L << fromIdx;
    for (int i = fromIdx >> 6; i < bits.length; i++)
    {
      long b = bits[i];
      do
      {
        if ((b & mask) != 0)
        {
          if (fromIdx >= this.nbits)
            return -1;
          else
            return fromIdx;
        }
        mask <<= 1;
        fromIdx++;
      }
      while (mask != 0);
      mask = 1;
    }
    return -1;
  }

  /**
   * Returns the index of the largest bit that is set to <code>true</code>
   * that occurs on or before the specified starting index. If no such
   * bit exists then -1 is returned.
   *
   * @param fromIndex the index to start checking from (inclusive).
   * @return the index of the previous set bit.
   */
  public int previousSetBit(int fromIndex)
  {
    if (fromIndex >= nbits)
      throw new ArrayIndexOutOfBoundsException("from index is not smaller than BitSet length: "
              + Integer.toString(nbits)
              + ":"
              + Integer.toString(fromIndex));
    // -1 is accepted so that a backward walk ending at index 0 can call previousSetBit(i - 1) and
    // stop on -1.
    if (fromIndex == -1)
      return -1;
    if (fromIndex < 0)
      throw new ArrayIndexOutOfBoundsException("illegal negative from index: " + Integer.toString(fromIndex));

    int current = fromIndex >> 6;
    // The shift count is taken modulo 64. fromIndex 3 gives -4, i.e. 60, leaving bits 0–3.
    // fromIndex 63 gives a shift of 0, keeping all bits.
    long word = this.bits[current] & (0xffffffffffffffffL >>> -(fromIndex + 1)); // mask out "future" bits
    for (; ;)
    {
      if (word != 0)
        return ((current + 1) * 64) - 1 - Long.numberOfLeadingZeros(word);
      if (current-- == 0) break;
      word = this.bits[current];
    }
    return -1;
  }

  /**
   * Performs a logical OR of this bit set with the bit set argument.
   * This bit set is modified so that a bit in it has the value <code>true</code> if
   * and only if it both initially had the value <code>true</code> or
   * the corresponding bit in the bit set argument also had the value
   * <code>true</code>.
   *
   * @param bs a bit set.
   */
  public void or(BitSet bs)
  {
    this.cachedCardinality = -1;
    // bs may not be larger than this set. A smaller bs leaves the higher words unchanged.
    if (bs.nbits > this.nbits)
      throw new IndexOutOfBoundsException(Integer.toString(this.nbits));

    for (int i = bs.bits.length - 1; i >= 0; i--)
    {
      this.bits[i] |= bs.bits[i];
    }
  }

  /**
   * Sets the bit at the specified index to <code>true</code>.
   *
   * @param pos the index of the bit to be set to <code>true</code>.
   */
  public void set(int pos)
  {
    this.cachedCardinality = -1;
    if (pos >= this.nbits)
      throw new IndexOutOfBoundsException(Integer.toString(pos));
    this.bits[pos >> 6] |= (1L << pos);
  }

  /**
   * Sets the bit at the specified index to the specified value.
   *
   * @param pos   the index of the bit to be set.
   * @param value a <code>boolean</code> value to set.
   */
  public void set(int pos, boolean value)
  {
    this.cachedCardinality = -1;
    if (value)
    {
      set(pos);
    }
    else
    {
      clear(pos);
    }
  }

  /**
   * Sets the bits from the specified <code>fromIndex</code> (inclusive) to the
   * specified <code>toIndex</code> (exclusive) to <code>true</code>.
   *
   * @param fromIndex index of the first bit to be set.
   * @param toIndex   index after the last bit to be set.
   * @throws IndexOutOfBoundsException if <code>fromIndex</code> is negative,
   *                                   or <code>toIndex</code> is negative, or <code>fromIndex</code> is
   *                                   larger than <code>toIndex</code>.
   */
  public void set(int fromIndex, int toIndex)
  {
    this.cachedCardinality = -1;
    if ((fromIndex < 0)
            || (fromIndex > toIndex)
            || (toIndex > this.nbits))
      throw new IndexOutOfBoundsException();

    if (fromIndex == toIndex) // will make the test below easier
      return;

    int startWordIndex = fromIndex >>> 6;
    int endWordIndex = toIndex - 1 >>> 6;

    if (startWordIndex == endWordIndex)
    {
      bits[endWordIndex] |= (-1L << fromIndex) & (-1L >>> -toIndex);
    }
    else
    {
      bits[startWordIndex] |= -1L << fromIndex;
      bits[endWordIndex] |= -1L >>> -toIndex;
      for (int i = startWordIndex + 1; i < endWordIndex; i++)
        bits[i] = -1L;
    }
  }

  /**
   * Sets the bits from the specified <code>fromIndex</code> (inclusive) to the
   * specified <code>toIndex</code> (exclusive) to the specified value.
   *
   * @param fromIndex index of the first bit to be set.
   * @param toIndex   index after the last bit to be set.
   * @param value     a <code>boolean</code> value to set.
   * @throws IndexOutOfBoundsException if <code>fromIndex</code> is negative,
   *                                   or <code>toIndex</code> is negative, or <code>fromIndex</code> is
   *                                   larger than <code>toIndex</code>.
   */
  public void set(int fromIndex, int toIndex, boolean value)
  {
    this.cachedCardinality = -1;
    if (value)
    {
      set(fromIndex, toIndex);
    }
    else
    {
      clear(fromIndex, toIndex);
    }
  }

  /**
   * Returns the number of bits of space actually in use by this BitSet to represent bit values.
   *
   * @return the number of bits currently in this bit set.
   */
  public int size()
  {
    // This is the logical size given at construction, not the 64-bit word capacity.
    return this.nbits;
  }

  /**
   * Returns a String representation of this BitSet.
   *
   * @return a string representation of this BitSet.
   */
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer("{");
    boolean first = true;
    for (int i = 0; i < bits.length; i++)
    {
      long mask = 1L;
      long b = bits[i];
      if (b == 0)
      {
        continue;
      }
      for (int j = 0; j < 64; j++)
      {
        if ((b & mask) != 0)
        {
          if (!first)
            buffer.append(", ");
          // The output lists the indices of set bits, e.g. "{0, 5, 64}".
          buffer.append(64 * i + j);
          first = false;
        }
        mask <<= 1;
      }
    }
    return buffer.append("}").toString();
  }

  /**
   * Performs a logical XOR of this bit set with the bit set argument.
   * This bit set is modified so that a bit in it has the value <code>true</code> if
   * and only if one of the following statements holds:
   * <ul>
   * <li>The bit initially has the value <code>true</code>, and the
   * corresponding bit in the argument has the value <code>false</code>.
   * <li>The bit initially has the value <code>false</code>, and the
   * corresponding bit in the argument has the value <code>true</code>.
   * </ul>
   *
   * @param bs a bit set.
   */
  public void xor(BitSet bs)
  {
    this.cachedCardinality = -1;
    // As in or(), bs may not be larger than this set, and the higher words are left alone.
    if (bs.nbits > this.nbits)
      throw new IndexOutOfBoundsException(Integer.toString(this.nbits));
    for (int i = bs.bits.length - 1; i >= 0; i--)
    {
      this.bits[i] ^= bs.bits[i];
    }
  }

} // BitSet class
