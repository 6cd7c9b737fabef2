package com.dratalio.gaze.shared;

import com.dratalio.gaze.sharedclient.MapList;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Does through GazeStorage what the Gaze UI does: prints the handlers that the plugin
 * recorded in a Solr home and, given a storage setting and handler names, selects those
 * handlers for monitoring.
 * Usage: SelectHandlersExample solrHome [Low|Med|Hi handler...]
 */
public class SelectHandlersExample {
  public static void main(String[] args) throws IOException {
    if (args.length == 0) {
      System.err.println("usage: SelectHandlersExample solrHome [Low|Med|Hi handler...]");
      System.exit(1);
    }
    GazeStorage storage = new GazeStorage(new File(args[0], "gaze" + File.separator + SimpleStorage.SIMPLE_STORAGE));
    String[] handlers = storage.getHandlers();
    System.out.println("recorded handlers: " + (handlers == null ? "none yet" : Arrays.toString(handlers)));
    // With fewer than three arguments, only the recorded handlers are printed and nothing is
    // stored.
    if (args.length < 3) return;

    MapList<String> selected = new MapList<String>();
    for (String handler : Arrays.copyOfRange(args, 2, args.length)) {
      selected.add("handler", handler);
    }
    MapList<String> setting = new MapList<String>();
    // The setting is stored as given; nothing here checks that it is Low, Med or Hi.
    setting.add(GazeStorage.Property.StorageSetting.toString(), args[1]);
    MapList<String> updated = new MapList<String>();
    updated.add(GazeStorage.Property.HandlersUpdated.toString(), "true");
    storage.storeProperty(GazeStorage.Property.SelectedHandlers, selected);
    storage.storeProperty(GazeStorage.Property.StorageSetting, setting);
    // HandlersUpdated makes a running plugin rebuild its monitors at its next update check, every
    // third collection.
    storage.storeProperty(GazeStorage.Property.HandlersUpdated, updated);
    storage.commit();
    System.out.println("selected " + storage.getSelectedHandlers() + " with storage setting " + storage.getStorageSetting());
  }
}
