/*
 * Supplies a new instance to a ResourcePool on each call to allocate.
 */
package com.jalrovio.restfulapi.util;

public interface ResourceAllocator<T> {

  public T allocate();

}
