/*
 * Implements a first-in first-out queue of objects in a circular array, where headPos is the
 * oldest slot, tailPos the newest, and both are -1 when empty. add throws when a fixed queue is
 * full; otherwise it grows the array by about half and unwraps it so the head moves to slot 0.
 * getNext removes one item at a time, while getAll drains everything into a caller's array and
 * leaves the queue empty.
 */
package com.telnonex.logging;

public class RingQueue
{
    public RingQueue( final boolean isFinite, final int iniCapacity ) {

        if (iniCapacity <= 0) {
            throw new IllegalArgumentException("Queue size must be positive");
        }

        fixed = isFinite;
        elements = new Object[iniCapacity];
        tailPos = -1;
        headPos = -1;
    }

    public void add(final Object o) {
        // On an empty queue tailPos is -1, so the first add lands in slot 0 and also becomes the
        // head.
        int nextBackIx = getNextPosition(tailPos);

        if (nextBackIx == headPos) {
            if (fixed) {
                throw new IllegalStateException("Queue is full");
            }
            growQueue();
            // move past the last copied element
            tailPos = getNextPosition(tailPos);
        } else {
            tailPos = nextBackIx;
        }

        elements[tailPos] = o;

        if (headPos == -1) {
            headPos = tailPos;
        }
    }

    private void growQueue() { // assumes queue is full
        Object[] oa = elements;
        final int len = oa.length;
        // Example: len 4 gives 8 - 2 = 6 and len 1 gives 2, so the array always gets larger.
        final int increment = (len << 1) - (len >> 1); // len * 1.5
        final int newLen = increment;
        final Object[] na = new Object[newLen];
        // Copies from the head to the array end first, then the wrapped part from slot 0, so order
        // is kept; with capacity 4 and head 2, slots 2, 3, 0, 1 become new slots 0 to 3.
        final int a = len - headPos;

        System.arraycopy(oa, headPos, na, 0, a);
        System.arraycopy(elements, 0, na, a, headPos);

        headPos = 0;
        tailPos = len - 1;
        elements = null;
        elements = na;
    }

    private int getNextPosition(int p) { // Assumes p is an in range value
        p += 1;
        return p == elements.length ? 0 : p;
    }

    public boolean hasMoreItems() {
        return headPos != -1;
    }

    public boolean isFull() {
        int nextBackIx = getNextPosition(tailPos);

        return nextBackIx == headPos;
    }

    public Object getNext() {
        if (!hasMoreItems()) {
            return null;
        }
        final Object t = elements[headPos];

        // Removing the last item resets both positions to -1, which hasMoreItems and the next add
        // rely on.
        if (headPos == tailPos) {
            tailPos = headPos = -1;
        } else {
            headPos = getNextPosition(headPos);
        }
        return t;
    }

    /**
     * The target array must hold every queued item. Example of a wrapped queue: capacity 5, head
     * 3, tail 1 copies slots 3 and 4, then 0 and 1, and returns 4.
     */
    public int getAll( final Object[] a ) {
        final Object[] oa = elements;
        final int size = oa.length;

        if (headPos >= 0 && tailPos >= 0) {
            if (headPos <= tailPos) { // contiguous
                final int len = tailPos - headPos + 1;

                System.arraycopy(oa, headPos, a, 0, len);

                tailPos = headPos = -1; // reset to start
                return len;
            }
            final int frontLen = size - headPos;
            final int itemCount = tailPos + 1;

            System.arraycopy(oa, headPos, a, 0, frontLen);
            System.arraycopy(elements, 0, a, frontLen, tailPos + 1);

            tailPos = headPos = -1; // reset to start
            return (frontLen + itemCount);
        }
        return 0; // empty
    }

    public void cleanUp() {
        int i;

        for (i = elements.length - 1; i >= 0; i -= 1) {
            elements[i] = null;
        }
        // With its array gone, the queue is not usable afterwards.
        elements = null;
    }

    private final boolean fixed;
    private Object[] elements;
    private int tailPos, headPos;
}
