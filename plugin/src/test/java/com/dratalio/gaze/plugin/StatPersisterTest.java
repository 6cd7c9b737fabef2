/*
 * Builds StatPersister on a GazeStorage in a new temporary folder per test, storing the storage
 * setting first because the persister is constructed afterwards. One test checks that the setting
 * sets the first archive's row count. The other checks that a second sample in the same second is
 * dropped and that the last counter value is read back.
 */
package com.dratalio.gaze.plugin;

import static org.junit.Assert.assertEquals;

import com.dratalio.gaze.plugin.StatPersister.StatType;
import com.dratalio.gaze.shared.GazeStorage;
import com.dratalio.gaze.sharedclient.MapList;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rrd4j.core.RrdDb;

public class StatPersisterTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Nothing is committed; the persister receives this same storage instance.
   */
  private StatPersister persister(String storageSetting) throws IOException {
    GazeStorage storage = new GazeStorage(folder.newFolder());
    MapList<String> setting = new MapList<String>();
    setting.add(GazeStorage.Property.StorageSetting.toString(), storageSetting);
    storage.storeProperty(GazeStorage.Property.StorageSetting, setting);
    return new StatPersister(storage);
  }

  @Test
  public void eachStorageSettingGivesItsOwnArchiveLengths() throws IOException {
    String[] settings = {"Low", "Med", "Hi"};
    // Row counts are paired by index with the settings above, so Low expects 259200.
    int[] rows = {259200, 518400, 788923};
    for (int i = 0; i < settings.length; i++) {
      File file = new File(folder.getRoot(), "rrd_" + settings[i]);
      // TIME_PER_REQUEST writes to the path plus "_spr", which is the file read back next.
      persister(settings[i]).persist(file, file.getName(), new Date(), 2.5, StatType.TIME_PER_REQUEST, 10000);
      RrdDb rrdDb = RrdDb.of(file.getAbsolutePath() + "_spr");
      assertEquals(rows[i], rrdDb.getArchive(0).getRows());
      rrdDb.close();
    }
  }

  @Test
  public void sampleInTheSameSecondIsSkippedAndTheLastCounterValueIsRead() throws IOException {
    StatPersister persister = persister("Low");
    File file = new File(folder.getRoot(), "rrd_0000");
    // Before any file exists, reading the counter yields 0.
    assertEquals(0, persister.getRpsLastValue(file, file.getName()), 0);
    Date now = new Date();
    persister.persist(file, file.getName(), now, 5, StatType.REQUESTS_PER_TIME, 1000);
    // Same timestamp as the previous call, so 7 is dropped and 5 stays the last value; the call
    // one second later is accepted and 9 replaces it.
    persister.persist(file, file.getName(), now, 7, StatType.REQUESTS_PER_TIME, 1000);
    assertEquals(5, persister.getRpsLastValue(file, file.getName()), 0);
    persister.persist(file, file.getName(), new Date(now.getTime() + 1000), 9, StatType.REQUESTS_PER_TIME, 1000);
    assertEquals(9, persister.getRpsLastValue(file, file.getName()), 0);
  }
}
