package com.velsavia.geom3d.stack;

/**
 * A stack of char values. The stack grows as values are appended.
 */
public class CharStack
{

    /**
     * backing buffer
     */
    private char[] buffer;

    /**
     * number of characters stored in buffer.
     */
    private int size;

    /**
     * Creates a new, empty stack.
     */
    public CharStack()
    {
        // The default capacity of 4 is the same minimum that grow() and reset() use.
        this(4);
    }

    /**
     * Creates a new CharStack with the given capacity.
     *
     * @param capacity the initial capacity of this stack
     */
    public CharStack(int capacity)
    {
        // A capacity of 0 or less is raised to 1. The second append then grows the buffer to 4,
        // which is grow's minimum.
        if (capacity < 1)
            capacity = 1;
        buffer = new char[capacity];
        size = 0;
    }

    /**
     * Creates a CharStack with an initial buffer size equal
     * to the argument array's size. The array's contents are copied,
     * and the backing buffer's size may grow as values are appended.
     *
     * @param init array of values with which to load the stack buffer
     */
    public CharStack(final char[] init)
    {
        // A null or empty array gives an empty stack with a one-slot buffer rather than an
        // exception.
        if ((init == null) || (init.length < 1)) {
            buffer = new char[1];
            size = 0;
        } else {
            size = init.length;
            buffer = new char[size];
            System.arraycopy(init, 0, buffer, 0, size);
        }
    }

    /**
     * Creates a new CharStack as a deep copy of an existing CharStack.
     * The backing buffer's size may grow as values are appended.
     *
     * @param source CharStack to copy
     */
    public CharStack(final CharStack source)
    {
        size = source.size;
        // The buffer is trimmed to the source's size, so copying an empty stack gives a
        // zero-length buffer. The first append still works because grow(0) allocates 4 slots.
        buffer = new char[size];
        System.arraycopy(source.buffer, 0, buffer, 0, size);
    }

    /**
     * Loads the values in a CharStack into this CharStack.
     * The backing buffer may be resized to fit.
     *
     * @param src CharStack with values
     */
    public void set(final CharStack src)
    {
        set(src.buffer, src.size);
    }

    /**
     * Loads an array of values into a CharStack, growing
     * the backing buffer if necessary to fit in the new
     * array. The array's contents are copied into this
     * CharStack's backing buffer; successive appends may
     * increase the backing buffer's size.
     *
     * @param src array of values to load into this CharStack's backing buffer.
     */
    public void set(final char[] src)
    {
        set(src, src.length);
    }

    /**
     * Loads n values of an array into a CharStack.
     * <p/>
     * If the backing buffer is not large enough
     * to hold the values in the src array, a larger one is allocated.
     * The array's contents are copied into this
     * CharStack's backing buffer; successive appends may
     * increase the backing buffer's size.
     *
     * @param src array of values to load into this CharStack's backing buffer.
     * @param n   number of values from src array to load.
     */
    public synchronized void set(final char[] src, final int n)
    {
        // The old buffer is dropped without copying, because every slot that is kept gets
        // overwritten below. A buffer that is already large enough is reused and keeps old values
        // past n. A negative n or an n above src.length makes arraycopy throw after size has been
        // set.
        if (n > buffer.length)
            buffer = new char[n];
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
     * Gets the character buffer which holds all data appended to the stack.
     * <p/>
     * Be aware of buffer resizing when using the retrieved buffer:
     * after growing, the internal buffer is replaced by a new array
     * and any references to the previous, smaller buffer would not be updated.
     *
     * @return direct access to internal buffer, should not be modified
     */
    public final synchronized char[] getBuffer()
    {
        // This is the live array, not a copy. Only the first getSize() entries are valid.
        return buffer;
    }

    /**
     * Appends a character-value to the stack.
     *
     * @param iVal character value to append
     */
    public synchronized void append(final char iVal)
    {
        final int oldSize = buffer.length;
        // Doubling gives capacities 4, 8, 16 and so on. A one-slot buffer asks for 2 and gets 4.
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
        // Growing copies only the current entries. For example, size 3 followed by setSize(10)
        // leaves entries 3 to 9 as '\0'. Shrinking only lowers size.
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
        // An empty stack keeps its buffer, however large, and reports false.
        if (size == 0)
            return false;
        size = 0;
        if (buffer.length > 4)
            buffer = new char[4];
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
        final char[] tmp = buffer;
        buffer = new char[length];
        // Only the first size entries are carried over, and the rest start zeroed.
        System.arraycopy(tmp, 0, buffer, 0, size);
    }
}
