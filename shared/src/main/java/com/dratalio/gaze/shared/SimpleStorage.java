/*
 * Abstract key-value store of MapList values, with a single static SerializedHashMapSimpleStorage
 * that getImpl hands to every caller.
 */
package com.dratalio.gaze.shared;

import com.dratalio.gaze.sharedclient.MapList;

import java.io.File;
import java.io.IOException;

public abstract class SimpleStorage {
  public static final String SIMPLE_STORAGE = "simple_storage";

  /**
   * Built when the class is initialized, so every caller shares this one object.
   */
  private static SimpleStorage SIMPLE_STORAGE_IMPL = new SerializedHashMapSimpleStorage();

  public static synchronized SimpleStorage getImpl() {
    return SIMPLE_STORAGE_IMPL;
  }

  public abstract void setPath(File path);

  public abstract void close() throws IOException;

  public abstract MapList<String> get(String prop) throws IOException;

  public abstract void remove(String prop) throws IOException;

  public abstract void put(String prop, MapList<String> values) throws IOException;

  public abstract void commit() throws IOException;

}
