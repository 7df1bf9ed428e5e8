package com.velsavia.geom3d.stack;

/**
 * A stack of integer values. The stack grows as values are appended.
 */
public class IntStack
{

    /**
     * backing buffer
     */
    private int[] buffer;

    /**
     * number of int values stored in buffer.
     */
    private int size;

    /**
     * Creates a new, empty stack.
     */
    public IntStack()
    {
        // The default capacity of 4 is the minimum grow() and reset() also use.
        this(4);
    }

    /**
     * Creates a new IntStack with the given capacity.
     *
     * @param _capacity the initial capacity of this stack
     */
    public IntStack(int _capacity)
    {
        // A capacity of 0 or less is raised to 1. The second append then grows the buffer to 4,
        // grow's minimum.
        if (_capacity < 1)
            _capacity = 1;

        buffer = new int[_capacity];
        size = 0;
    }

    /**
     * Creates a IntStack with an initial buffer size equal
     * to the argument array's size. The array's contents are copied,
     * and the backing buffer's size may grow as values are appended.
     *
     * @param init array of values with which to load the stack buffer
     */
    public IntStack(final int[] init)
    {
        // A null or empty array gives an empty stack with a one-slot buffer instead of an
        // exception.
        if ((init == null) || (init.length < 1)) {
            buffer = new int[1];
            size = 0;
        } else {
            size = init.length;
            buffer = new int[size];
            System.arraycopy(init, 0, buffer, 0, size);
        }
    }

    /**
     * Creates a new IntStack as a deep copy of an existing IntStack.
     * The backing buffer's size may grow as values are appended.
     *
     * @param source IntStack to copy
     */
    public IntStack(final IntStack source)
    {
        size = source.size;
        // The copy's buffer is trimmed to the source's size and may have length 0. grow(0) still
        // yields 4 slots on the first append.
        buffer = new int[size];
        System.arraycopy(source.buffer, 0, buffer, 0, size);
    }

    /**
     * Loads the values in a IntStack into this IntStack.
     * The backing buffer may be resized to fit.
     *
     * @param src IntStack with values
     */
    public void set(final IntStack src)
    {
        set(src.buffer, src.size);
    }

    /**
     * Loads an array of values into a IntStack, growing
     * the backing buffer if necessary to fit in the new
     * array. The array's contents are copied into this
     * IntStack's backing buffer; successive appends may
     * increase the backing buffer's size.
     *
     * @param src array of values to load into this IntStack's backing buffer.
     */
    public void set(final int[] src)
    {
        set(src, src.length);
    }

    /**
     * Loads n values of an array into a IntStack.
     * <p/>
     * If the backing buffer is not large enough
     * to hold the values in the src array, a larger one is allocated.
     * The array's contents are copied into this
     * IntStack's backing buffer; successive appends may
     * increase the backing buffer's size.
     *
     * @param src array of values to load into this IntStack's backing buffer.
     * @param n   number of values from src array to load.
     */
    public synchronized void set(final int[] src, final int n)
    {
        // The old buffer is replaced without copying, since every slot that is kept is
        // overwritten. A large enough buffer is reused and keeps old values past n. If n is
        // negative or above src.length, arraycopy throws after size is set.
        if (n > buffer.length)
            buffer = new int[n];
        size = n;
        System.arraycopy(src, 0, buffer, 0, n);
    }

    /**
     * Gets the stack size.
     *
     * @return size of stack.
     */
    public final synchronized int getSize()
    {
        return size;
    }

    /**
     * Gets the integer buffer which holds all data appended to the stack.
     * <p/>
     * Be aware of buffer resizing when using the retrieved buffer:
     * after growing, the internal buffer is replaced by a new array
     * and any references to the previous, smaller buffer would not be updated.
     *
     * @return direct access to internal buffer, should not be modified
     */
    public final synchronized int[] getBuffer()
    {
        // This is the live array, not a copy. Only the first getSize() entries are valid.
        return buffer;
    }

    /**
     * Appends a int value to the stack.
     *
     * @param iVal int value to append
     */
    public synchronized void append(final int iVal)
    {
        final int oldSize = buffer.length;
        // Doubling gives capacities 4, 8, 16 and so on. A one-slot buffer grows to 4.
        if (size == oldSize)
            grow(2 * oldSize);
        buffer[size++] = iVal;
    }

    /**
     * Sets the new size of the stack.
     * <p/>
     * Growing the stack will keep all existing data assuming that
     * data is not removed before.
     *
     * @param s new stack size
     */
    public synchronized void setSize(final int s)
    {
        // Only the current entries are copied. For example, size 3 followed by setSize(10) leaves
        // entries 3 to 9 as 0. Shrinking only lowers size.
        if (s > buffer.length)
            grow(s);
        size = s;
    }

    /**
     * Resets the stack: size is set to zero and a buffer longer than 4 is
     * replaced by one of length 4.
     *
     * @return true in case the stack was not empty.
     */
    public synchronized boolean reset()
    {
        // An empty stack keeps its buffer, however large, and returns false.
        if (size == 0)
            return false;
        size = 0;
        if (buffer.length > 4)
            buffer = new int[4];
        return true;
    }

    /**
     * Grows the backing buffer to the new size (at least 4).
     *
     * @param length the new buffer size
     */
    private synchronized void grow(int length)
    {
        final int oldSize = buffer.length;
        if (length < 4)
            length = 4;
        final int[] tmp = buffer;
        buffer = new int[length];
        // Only size entries carry over, and new slots start at 0.
        System.arraycopy(tmp, 0, buffer, 0, size);
    }
}
