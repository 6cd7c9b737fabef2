/*
 * Keeps a map from property name to MapList in memory and saves it with Java serialization to
 * db.ser in the directory given to setPath. get, put and remove touch only the map. commit writes
 * the whole map to the file, and setPath loads it back when the file exists. Public methods
 * synchronize on the instance.
 */
package com.dratalio.gaze.shared;

import com.dratalio.gaze.sharedclient.MapList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SerializedHashMapSimpleStorage extends SimpleStorage {
  Map<String, MapList<String>> props = new HashMap<String, MapList<String>>();
  private File propFile;

  SerializedHashMapSimpleStorage() {}
  
  public synchronized void setPath(File path) {
    // Creates the directory here so that commit can later create db.ser inside it.
    if (!path.exists()) path.mkdirs();
    this.propFile  = new File(path, "db.ser");
    try {
      if (this.propFile.exists()) {
        readProps();
      }
    } catch (IOException e) {
      // The IOException is wrapped because setPath declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void close() throws IOException {
  }

  public synchronized MapList<String> get(String prop) throws IOException {
    return props.get(prop);
  }

  public synchronized void remove(String prop) throws IOException {
    props.remove(prop);    
  }

  public synchronized void put(String prop, MapList<String> values) throws IOException {
    props.put(prop, values);
  }
  
  /**
   * Each call overwrites the file with the full map, not just the changes.
   */
  private void writeProps() throws IOException {
    ObjectOutput out = new ObjectOutputStream(
        new FileOutputStream(propFile));
    out.writeObject(props);
    out.close();
  }
  
  // Replaces the in-memory property map with the one serialized in the db file.
  private void readProps() throws IOException {
    FileInputStream is = null;
    ObjectInputStream in = null;
    try {
      is = new FileInputStream(propFile);
      in = new ObjectInputStream(is);
      props = (HashMap) in.readObject();
    } catch(ClassNotFoundException e) {
      throw new RuntimeException(e);
    } finally {
      if (in != null) in.close();
      if (is != null) is.close();
    }
  }

  @Override
  public synchronized void commit() throws IOException { 
    writeProps(); 
  }

}
