/*
 * Keeps Strings in a growable array whose first size slots are live. append doubles the array when
 * it is full, set copies values in, setSize moves the count, and reset empties the stack and trims
 * a large array back to four slots. getBuffer returns that same array, so callers see later writes
 * but not a replacement array.
 */
package com.velsavia.geom3d.stack;

/**
 * A stack of String values. The stack grows as values are appended.
 */
public class StringStack
{
    private String[] buffer;
    private int size;

    public StringStack()
    {
        this(4);
    }

    public StringStack(int capacity)
    {
        if (capacity < 1) {
            capacity = 1;
        }
        this.buffer = new String[capacity];
        this.size = 0;
    }

    public StringStack(String[] values)
    {
        if ((values == null) || (values.length < 1)) {
            this.buffer = new String[1];
            this.size = 0;
        } else {
            this.size = values.length;
            this.buffer = new String[this.size];
            System.arraycopy(values, 0, this.buffer, 0, this.size);
        }
    }

    public StringStack(StringStack other)
    {
        this.size = other.size;
        // The copy's capacity is the other stack's size, not its capacity. An empty source gives a
        // zero-length buffer, which the first append turns into four slots, since grow raises 0 *
        // 2 to 4.
        this.buffer = new String[this.size];
        System.arraycopy(other.buffer, 0, this.buffer, 0, this.size);
    }

    public void set(StringStack stack)
    {
        set(stack.buffer, stack.size);
    }

    public void set(String[] values)
    {
        set(values, values.length);
    }

    public synchronized void set(String[] values, int numberOfValues)
    {
        // A buffer that is large enough is kept, so slots past the new size still hold earlier
        // references; the buffer never shrinks here.
        if (numberOfValues > this.buffer.length) {
            this.buffer = new String[numberOfValues];
        }
        this.size = numberOfValues;
        System.arraycopy(values, 0, this.buffer, 0, numberOfValues);
    }

    public final synchronized int getSize()
    {
        return this.size;
    }

    public final synchronized String[] getBuffer()
    {
        return this.buffer;
    }

    public synchronized void append(String value)
    {
        int k = this.buffer.length;
        // A full buffer doubles, so capacities run 4, 8, 16; a capacity of 1 jumps to 4.
        if (this.size == k) {
            grow(k * 2);
        }
        this.buffer[(this.size++)] = value;
    }

    public synchronized void setSize(int value)
    {
        if (value > this.buffer.length) {
            grow(value);
        }
        this.size = value;
    }

    public synchronized boolean reset()
    {
        if (this.size == 0) {
            return false;
        }
        this.size = 0;
        // A buffer of four or fewer slots is kept along with its old references.
        if (this.buffer.length > 4) {
            this.buffer = new String[4];
        }
        return true;
    }

    // Grows the backing buffer to newSize (at least 4), keeping the stored values.
    private synchronized void grow(int newSize)
    {
        int oldSize = this.buffer.length;
        if (newSize < 4) {
            newSize = 4;
        }
        String[] tmp = this.buffer;
        this.buffer = new String[newSize];
        // Only the live entries are copied; the new slots start as null.
        System.arraycopy(tmp, 0, this.buffer, 0, this.size);
    }
}
