/*
 * Holds a fixed set of preallocated objects that callers borrow and return, with a semaphore
 * keeping one permit per pooled object.
 */
package com.jalrovio.restfulapi.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Semaphore;

public class ResourcePool<T> {

  private Deque<T> pool = null;
  private Semaphore counter = null;
  private int capacity;

  public ResourcePool(ResourceAllocator<T> alloc) {
    this(16, alloc);
  }

  public ResourcePool(int numElements, ResourceAllocator<T> alloc) {
    pool = new ArrayDeque<T>(numElements);
    // Permits start equal to the number of elements, matching the filled deque.
    counter = new Semaphore(numElements);
    for (int i=0; i<numElements; i++) {
      pool.addLast(alloc.allocate());
    }
    capacity = numElements;
  }

  public T acquire() {
    try {
      // Blocks until a permit is free, so removeFirst then finds an element.
      counter.acquire();
    } catch (InterruptedException e) {
      // an interrupted wait is reported as a NullPointerException
      throw new NullPointerException();
    }

    T ele = null;
    synchronized(pool) {
      ele = pool.removeFirst();
    }
    return ele;
  }

  public boolean release(T ele) {
    if (ele == null) {
      return false;
    }

    synchronized(pool) {
      // Refuses the element when the deque already holds capacity items, for example 16 with the
      // default constructor.
      if (pool.size() >= capacity) {
        return false;
      }
      pool.addLast(ele);
    }
    counter.release();
    return true;
  }

}
