/*
 * Stores each kind of property, commits, then opens a second GazeStorage on the same folder to
 * check what reached disk. HandlersUpdated, removed and committed, is gone. Handlers, removed only
 * after the last commit, is still read back by the new instance. Handlers come back as an ordered
 * array, selected handlers as a set.
 */
package com.dratalio.gaze.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dratalio.gaze.shared.GazeStorage.Property;
import com.dratalio.gaze.sharedclient.MapList;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GazeStorageTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static MapList<String> list(String key, String... values) {
    MapList<String> list = new MapList<String>();
    for (String value : values) {
      list.add(key, value);
    }
    return list;
  }

  @Test
  public void committedPropertiesAreReadBackByANewStorageOnTheSameFolder() throws IOException {
    GazeStorage storage = new GazeStorage(folder.getRoot());
    storage.storeProperty(Property.Handlers, list("localhost.handler", "standard", "/update", "/admin"));
    storage.storeProperty(Property.SelectedHandlers, list("handler", "standard", "/update"));
    storage.storeProperty(Property.StorageSetting, list("StorageSetting", "Med"));
    storage.storeProperty(Property.LocalHost, list("url", "http://localhost:3456/solr"));
    storage.storeHandlerFilenames(list("standard", "rrd/rrd_0000"));
    storage.storeProperty(Property.HandlersUpdated, list("HandlersUpdated", "true"));
    storage.commit();
    // A removal followed by a commit is persisted, so the reopened storage returns null for this
    // property.
    storage.removeProperty(Property.HandlersUpdated);
    storage.commit();
    // Removed without a later commit, so the reopened instance still sees all three handlers.
    storage.removeProperty(Property.Handlers);

    GazeStorage reopened = new GazeStorage(folder.getRoot());
    assertArrayEquals(new String[]{"standard", "/update", "/admin"}, reopened.getHandlers());
    assertEquals(new HashSet<String>(Arrays.asList("standard", "/update")), reopened.getSelectedHandlers());
    assertEquals("Med", reopened.getStorageSetting());
    assertEquals("http://localhost:3456/solr", reopened.getLocalHost());
    assertEquals("rrd/rrd_0000", reopened.getHandlerFilenames().get("standard"));
    assertNull(reopened.getProperty(Property.HandlersUpdated));
    // On the reopened instance, a removal shows at once, with no commit.
    reopened.removeProperty(Property.LocalHost);
    assertNull(reopened.getLocalHost());
  }
}
