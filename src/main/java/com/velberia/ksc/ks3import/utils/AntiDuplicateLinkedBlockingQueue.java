package com.velberia.ksc.ks3import.utils;

import com.velberia.ksc.ks3import.model.FileMeta;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 带去重能力的阻塞队列
 *
 */
public class AntiDuplicateLinkedBlockingQueue<E> extends ArrayBlockingQueue
{
    /**
     * Holds the dedup keys of elements accepted by the keyed offer methods; the value always
     * equals the key, so only the key set matters. Producers and consumers share it, so every
     * access is synchronized.
     */
    private final Map<String, String> keySet = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Creates an {@code AntiDuplicateLinkedBlockingQueue} with the given (fixed) capacity and default access policy.
     *
     * @param capacity
     *            the capacity of this queue
     * @throws IllegalArgumentException
     *             if {@code capacity < 1}
     */
    public AntiDuplicateLinkedBlockingQueue(int capacity)
    {
        super(capacity);
    }

    /**
     * Creates an {@code AntiDuplicateLinkedBlockingQueue} with the given (fixed) capacity and the specified access policy.
     *
     * @param capacity
     *            the capacity of this queue
     * @param fair
     *            if {@code true} then queue accesses for threads blocked on insertion or removal, are processed in FIFO order; if {@code false} the
     *            access order is unspecified.
     * @throws IllegalArgumentException
     *             if {@code capacity < 1}
     */
    public AntiDuplicateLinkedBlockingQueue(int capacity, boolean fair)
    {
        super(capacity, fair);
    }

    /**
     * Creates an {@code AntiDuplicateLinkedBlockingQueue} with the given (fixed) capacity, the specified access policy and initially containing the
     * elements of the given collection, added in traversal order of the collection's iterator.
     *
     * @param capacity
     *            the capacity of this queue
     * @param fair
     *            if {@code true} then queue accesses for threads blocked on insertion or removal, are processed in FIFO order; if {@code false} the
     *            access order is unspecified.
     * @param c
     *            the collection of elements to initially contain
     * @throws IllegalArgumentException
     *             if {@code capacity} is less than {@code c.size()}, or less than 1.
     * @throws NullPointerException
     *             if the specified collection or any of its elements are null
     */
    public AntiDuplicateLinkedBlockingQueue(int capacity, boolean fair, Collection c)
    {
        super(capacity, fair, c);
    }

    public boolean offer(String key, E e)
    {
        // A key already present is refused without touching the queue, so a second offer with the
        // same key returns false.
        if (keySet.putIfAbsent(key, key) != null)
        {
            return false;
        }
        else
        {
            // The key is recorded before the insert and dropped again when a full queue rejects
            // the element, so the key can be offered again later.
            boolean offered = super.offer(e);
            if (!offered)
            {
                keySet.remove(key);
            }
            return offered;
        }
    }

    public boolean offer(String key, E e, long timeout, TimeUnit unit) throws InterruptedException
    {
        if (keySet.putIfAbsent(key, key) != null)
        {
            return false;
        }
        else
        {
            return offerRecorded(key, e, timeout, unit);
        }
    }

    public boolean offer(FileMeta fileMeta, long timeout, TimeUnit unit) throws InterruptedException
    {
        // A duplicate file path returns true, unlike the keyed offers, so callers treat it as
        // accepted although nothing is enqueued.
        if (keySet.putIfAbsent(fileMeta.getFilePath(), fileMeta.getFilePath()) != null)
        {
            return true;
        }
        else
        {
            // Unchecked cast: the queue is raw, so any element type can reach it this way.
            return offerRecorded(fileMeta.getFilePath(), (E) fileMeta, timeout, unit);
        }
    }

    /**
     * The timed offer of an element whose key is already recorded. If the offer expires or is
     * interrupted, the key is dropped again, so it can be offered later.
     */
    private boolean offerRecorded(String key, E e, long timeout, TimeUnit unit) throws InterruptedException
    {
        boolean offered = false;
        try
        {
            offered = super.offer(e, timeout, unit);
            return offered;
        }
        finally
        {
            if (!offered)
            {
                keySet.remove(key);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public E poll(long timeout, TimeUnit unit) throws InterruptedException
    {
        // On timeout this is null and the remove is a no-op. Otherwise the key removed is the
        // element object itself, not the string key it was offered under.
        Object object = super.poll(timeout, unit);
        keySet.remove(object);
        return (E) object;
    }

    /**
     * 获取队列的实际大小
     *
     * @return 实际大小
     */
    public long getSize()
    {
        return this.size();
    }

    /**
     * Only drops the path key so the file can be offered again; the element is left in the queue.
     */
    public void remove(FileMeta fileMeta)
    {
        keySet.remove(fileMeta.getFilePath());
    }

}
