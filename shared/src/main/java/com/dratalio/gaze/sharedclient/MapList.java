package com.dratalio.gaze.sharedclient;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of key/value pairs in the order they were added; a key may repeat.
 */
public class MapList<T> implements Serializable {
  /**
   * Kept at 1 so db.ser files written earlier stay readable. Values must be Serializable to be
   * written.
   */
  private static final long serialVersionUID = 1L;
  private List<Map.Entry<String, T>> entries = new ArrayList<Map.Entry<String, T>>();

  public void add(String key, T value) {
    entries.add(new AbstractMap.SimpleEntry<String, T>(key, value));
  }

  /**
   * @return the value first added under the key, or null
   */
  public T get(String key) {
    // A linear scan. Later values of a repeated key are reachable only through iterator.
    for (Map.Entry<String, T> entry : entries) {
      if (entry.getKey().equals(key)) return entry.getValue();
    }
    return null;
  }

  public int size() {
    return entries.size();
  }

  public Iterator<Map.Entry<String, T>> iterator() {
    return entries.iterator();
  }
}
