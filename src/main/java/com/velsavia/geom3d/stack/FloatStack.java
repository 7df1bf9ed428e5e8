package com.velsavia.geom3d.stack;

/**
 * A stack of float values.
 */
public class FloatStack
{

    /**
     * backing buffer
     */
    private float[] buffer;

    /**
     * number of float values stored in buffer
     */
    private int size;


    /**
     * Creates a new, empty FloatStack.
     */
    public FloatStack()
    {
        // The default capacity of 4 matches the minimum that grow() and reset() fall back to.
        this(4);
    }

    /**
     * Creates a new FloatStack with the given capacity.
     *
     * @param _capacity the initial capacity of this stack
     */
    public FloatStack(int _capacity)
    {
        // A capacity of 0 or less becomes 1. The second append then asks grow for 2 slots and gets
        // 4.
        if (_capacity < 1)
            _capacity = 1;

        buffer = new float[_capacity];
        size = 0;
    }

    /**
     * Creates a FloatStack with an initial buffer size equal
     * to the argument array's size. The array's contents are copied,
     * and the backing buffer's size may be increased as values are added.
     *
     * @param init array of values with which to setup the stack buffer
     */
    public FloatStack(final float[] init)
    {
        // A null or empty array yields an empty stack with a one-slot buffer, so no exception is
        // thrown.
        if ((init == null) || (init.length < 1)) {
            buffer = new float[1];
            size = 0;
        } else {
            size = init.length;
            buffer = new float[size];
            System.arraycopy(init, 0, buffer, 0, size);
        }
    }

    /**
     * Creates a new FloatStack as a deep copy of an existing FloatStack.
     * The backing buffer's size may be increased as values are added.
     *
     * @param src FloatStack values to copy
     */
    public FloatStack(final FloatStack src)
    {
        size = src.size;
        // The buffer is exactly the source's size, possibly zero. grow's minimum of 4 still lets
        // the first append succeed.
        buffer = new float[size];
        System.arraycopy(src.buffer, 0, buffer, 0, size);
    }

    /**
     * Loads the values in a FloatStack into this FloatStack.
     * The backing buffer may be resized to fit.
     *
     * @param src FloatStack with values
     */
    public void set(final FloatStack src)
    {
        set(src.buffer, src.size);
    }

    /**
     * Loads an array of values into a FloatStack. The array's
     * contents are copied into this FloatStack's backing buffer.
     * Growing the backing buffer is supported, shrinking is not.
     *
     * @param src array of values to load into this FloatStack's backing buffer.
     */
    public void set(final float[] src)
    {
        set(src, src.length);
    }

    /**
     * Loads n values of an array into the FloatStack.
     * The FloatStack's backing buffer will grow to hold
     * the values from the array if necessary.
     *
     * @param src array of values to load into this FloatStack's backing buffer.
     * @param n   number of values from src array to load.
     */
    public synchronized void set(final float[] src, final int n)
    {
        // No copy is made of the old buffer, because every slot that is kept is overwritten. A big
        // enough buffer is reused, and values past n stay in it. If n is negative or exceeds
        // src.length, arraycopy throws after size is already n.
        if (n > buffer.length)
            buffer = new float[n];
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
     * Gets the float buffer which holds all data added to the stack.
     * <p/>
     * Be aware of buffer resizing when using the retrieved buffer:
     * after growing, the internal buffer is replaced by a new array
     * and any references to the previous, smaller buffer would not be updated.
     *
     * @return direct access to internal buffer, should not be modified
     */
    public final synchronized float[] getBuffer()
    {
        // This returns the live array rather than a copy. Its length is usually larger than
        // getSize().
        return buffer;
    }

    /**
     * Appends a float value to the stack.
     *
     * @param iVal float value to append
     */
    public synchronized void append(final float iVal)
    {
        final int oldBuffSize = buffer.length;
        // Doubling keeps appends cheap on average, with capacities 4, 8, 16 and so on.
        if (size == oldBuffSize)
            grow(2 * oldBuffSize);
        buffer[size++] = iVal;
    }

    /**
     * Sets the new size of the stack.
     * <p/>
     * Growing the stack will keep all existing data, assuming that
     * no data is removed before.
     * <p/>
     * Shrinking the stack will decrease the size. Existing
     * entries beyond the new size will be ignored.
     *
     * @param s new stack size
     */
    public synchronized void setSize(final int s)
    {
        // Grown slots hold 0.0f. For example, size 3 followed by setSize(10) leaves entries 3 to 9
        // zero.
        if (s > buffer.length)
            grow(s);
        size = s;
    }

    /**
     * Resets the stack; size is set to zero and a buffer longer than 4 is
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
        // Holders of an earlier getBuffer() array keep that old array.
        if (buffer.length > 4)
            buffer = new float[4];
        return true;
    }

    /**
     * Grows the backing buffer to the new size (at least 4).
     *
     * @param length the new buffer size
     */
    private synchronized void grow(final int length)
    {
        final int oldSize = buffer.length;
        final float[] prevBuffer = buffer;
        buffer = new float[(length < 4) ? 4 : length];
        // Only the first size values are copied, and the remaining slots start at 0.0f.
        System.arraycopy(prevBuffer, 0, buffer, 0, size);
    }
}
