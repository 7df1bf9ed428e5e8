package com.velsavia.io;

/**
 * This class supports explicit deallocation of direct byte buffers.
 */
public class DirectBufferDeallocator {
    private DirectBufferDeallocator() {
        // restrict instantiation
    }

    /**
     * Requests garbage collection so that unreachable direct byte buffers may be freed.
     */
    public static void deallocate() {
        // This is only a request. The JVM may ignore it, so no buffer is guaranteed to be freed.
        System.gc();
    }
}
