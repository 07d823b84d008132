/*
 * Bounded FIFO queue whose add first removes the head element when the queue is full, so a new
 * element displaces the oldest one.
 */
package io.bugtags.boost;

import java.util.concurrent.ArrayBlockingQueue;

public class CircularQueue<T> extends ArrayBlockingQueue<T> {

    private static final long serialVersionUID = -7772085623838075506L;
    private int capacity;

    public CircularQueue(final int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    public synchronized boolean add(T e) {
        if(super.size() == capacity)
            remove();
        return super.add(e);
    }

}
