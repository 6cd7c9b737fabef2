/*
 * Gives typed access to the shared SimpleStorage instance, using each Property constant's name as
 * the key and a MapList of strings as the value. Getters read through getProperty and turn that
 * MapList into an array, a set or a single string, returning null when the key was never stored.
 * storeProperty and removeProperty change only the in-memory data until commit is called. Because
 * getImpl returns one static instance, every GazeStorage shares the same data, and a non-null path
 * switches the backing file for all of them.
 */
package com.dratalio.gaze.shared;

import com.dratalio.gaze.sharedclient.MapList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GazeStorage {
  public enum Property {HandlerFilenames, Handlers, LocalHost, SelectedHandlers,
    Directories, HandlersUpdated, StorageSetting, Solr};
    
  public enum SubProperty {SimpleStorageDir, RrdDir, Url, SolrHome};
  
  private SimpleStorage storage = null;
  
  public GazeStorage(File path) {
    // setPath runs only when a path is given, and when that file exists it replaces any data
    // already loaded.
    this.storage = SimpleStorage.getImpl();
    if (path != null) {
      this.storage.setPath(path);
    }
  }

  public void commit() throws IOException {
    storage.commit();
  }
  
  public MapList<String> getHandlerFilenames() throws IOException {
    return getProperty(Property.HandlerFilenames);
  }
  
  public void storeHandlerFilenames(MapList<String> handlerFilenames) throws IOException {
    storeProperty(Property.HandlerFilenames, handlerFilenames);
  }
  
  /**
   * Keeps the values of the Handlers entry in iteration order and ignores the keys, so duplicate
   * values stay in the array.
   */
  public String[] getHandlers() throws IOException {
    MapList<String> props = getProperty(Property.Handlers);
    if (props == null) return null;
    Iterator<Map.Entry<String, String>> it = props.iterator();
    List<String> handlers = new ArrayList<String>();
    while(it.hasNext()) {
      handlers.add(it.next().getValue());
    }
    return handlers.toArray(new String[]{});
  }
  
  public String getLocalHost() throws IOException {
    MapList<String> props = getProperty(Property.LocalHost);
    if (props == null) return null;
    // Only the entry under the key "url" is read.
    return props.get("url");
  }
  
  public MapList<String> getProperty(Property prop) throws IOException {
    return storage.get(prop.toString());
  }
  
  /**
   * Unlike getHandlers, the values go into a HashSet, so duplicates collapse and the order is
   * lost.
   */
  public Set<String> getSelectedHandlers() throws IOException {
    MapList<String> props = getProperty(Property.SelectedHandlers);
    if (props == null) return null;
    Iterator<Map.Entry<String, String>> it = props.iterator();
    Set<String> handlers = new HashSet<String>();
    while(it.hasNext()) {
      Map.Entry<String, String> entry = it.next();
      handlers.add(entry.getValue());
    }
    return handlers;
  }
  
  /**
   * Get the value of the storage property. 
   * @return The property value
   * @throws IOException If anything went wrong with persistence
   */
  public String getStorageSetting() throws IOException {
    MapList<String> props = getProperty(Property.StorageSetting);
    if (props == null) return null;
    // The value is looked up under the key "StorageSetting", the same text as the property name.
    return props.get(Property.StorageSetting.toString());
  }
  
  public void removeProperty(Property prop) throws IOException {
   storage.remove(prop.toString());
  }
  
  public void storeProperty(Property prop, MapList<String> values) throws IOException {
    storage.put(prop.toString(), values);
  }
}
