/*
 * Starts an embedded Solr core from a copy of the example configuration with its collection
 * interval cut to INTERVAL, then checks through GazeStorage and the rrd4j files what the monitor
 * records. The tests share the static home, container and server, and each step relies on the ones
 * before it. b_ needs the core that a_ inspects, c_ expects the counter to go on from b_'s four
 * queries, and d_ shuts down the container the others use. Every helper opens a new GazeStorage on
 * home/gaze/simple_storage and finds a handler's files through its stored base filename plus
 * "_rps" or "_spr".
 */
package com.dratalio.gaze.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratalio.gaze.shared.GazeStorage;
import com.dratalio.gaze.shared.GazeStorage.Property;
import com.dratalio.gaze.sharedclient.MapList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.rrd4j.core.RrdDb;

/**
 * Real Solr 1.4.1 loads StatMonitor from a copy of the example Solr home. StatMonitor fixes
 * its Solr home once per JVM, so these steps share one home and run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatMonitorTest {
  /**
   * In milliseconds, it is both the sleep step of every test and the collectionInterval written
   * into solrconfig.xml; b_ expects a heartbeat of INTERVAL / 1000 = 1 second.
   */
  private static final int INTERVAL = 1000;
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();
  private static File home;
  private static CoreContainer cores;
  private static SolrServer server;

  @BeforeClass
  public static void startSolr() throws Exception {
    home = folder.getRoot();
    File conf = new File(home, "conf");
    conf.mkdirs();
    // This relative path resolves only when the tests run with the plugin module as working
    // directory, next to the example directory.
    File example = new File("../example/solr/conf");
    Files.copy(new File(example, "schema.xml").toPath(), new File(conf, "schema.xml").toPath());
    String config = new String(Files.readAllBytes(new File(example, "solrconfig.xml").toPath()), StandardCharsets.UTF_8);
    // String.replace only matches this exact text, so if the example config words it differently
    // nothing is replaced and the interval stays at 10000, making every timed wait too short.
    config = config.replace("\"collectionInterval\">10000<", "\"collectionInterval\">" + INTERVAL + "<");
    Files.write(new File(conf, "solrconfig.xml").toPath(), config.getBytes(StandardCharsets.UTF_8));
    // Must be set before the container initializes so that Solr loads the copied home.
    System.setProperty("solr.solr.home", home.getAbsolutePath());

    // Selection and setting are committed before the core starts, so the monitor finds "standard"
    // selected from its first collection.
    GazeStorage storage = storage();
    storage.storeProperty(Property.SelectedHandlers, list("handler", "standard"));
    storage.storeProperty(Property.StorageSetting, list("StorageSetting", "Low"));
    storage.commit();
    cores = new CoreContainer.Initializer().initialize();
    // The empty name addresses the container's default core.
    server = new EmbeddedSolrServer(cores, "");
  }

  private static GazeStorage storage() {
    return new GazeStorage(new File(home, "gaze/simple_storage"));
  }

  private static MapList<String> list(String key, String... values) {
    MapList<String> list = new MapList<String>();
    for (String value : values) {
      list.add(key, value);
    }
    return list;
  }

  private static File rrdFile(String handler, String tail) throws Exception {
    // Appending the suffix to the stored base name gives the file for one statistic, for example
    // the base name plus "_rps" for the request counter.
    return new File(storage().getHandlerFilenames().get(handler) + tail);
  }

  private static double lastCounter(String handler) throws Exception {
    File rps = rrdFile(handler, "_rps");
    RrdDb rrdDb = RrdDb.of(rps.getAbsolutePath());
    try {
      // The data source is looked up by the file's own name, suffix included.
      return rrdDb.getLastDatasourceValue(rps.getName());
    } finally {
      // Closing in finally releases the file even when the lookup throws.
      rrdDb.close();
    }
  }

  private static long lastUpdateTime(File file) throws Exception {
    RrdDb rrdDb = RrdDb.of(file.getAbsolutePath());
    try {
      return rrdDb.getLastUpdateTime();
    } finally {
      rrdDb.close();
    }
  }

  private static void waitFor(File file) throws Exception {
    // Polls up to 50 times at 100 ms, about 5 seconds, before failing with the file's path.
    for (int i = 0; i < 50 && !file.exists(); i++) {
      Thread.sleep(100);
    }
    assertTrue(file + " was not written", file.exists());
  }

  @Test
  public void a_recordsTheSolrHomeAndTheHandlers() throws Exception {
    GazeStorage storage = storage();
    // The plugin is expected to record, under the SolrHome sub-property, the absolute home set at
    // startup.
    String solrHome = storage.getProperty(Property.Solr).get(GazeStorage.SubProperty.SolrHome.toString());
    assertEquals(home.getAbsolutePath(), solrHome);
    List<String> handlers = Arrays.asList(storage.getHandlers());
    assertTrue(handlers.contains("standard"));
    assertTrue(handlers.contains("/update"));
    assertFalse(handlers.contains("/gaze"));
  }

  @Test
  public void b_writesTheSelectedHandlersStatisticsToRrdFiles() throws Exception {
    // Four queries one interval apart, plus one more interval, let the final collection see all
    // four, so the counter reads exactly 4.
    for (int i = 0; i < 4; i++) {
      server.query(new SolrQuery("*:*"));
      Thread.sleep(INTERVAL);
    }
    Thread.sleep(INTERVAL);
    File rps = rrdFile("standard", "_rps");
    waitFor(rps);
    waitFor(rrdFile("standard", "_spr"));
    // "/update" is not selected yet, so no file should exist for it.
    assertFalse(rrdFile("/update", "_rps").exists());
    RrdDb rrdDb = RrdDb.of(rps.getAbsolutePath());
    assertEquals(4, rrdDb.getLastDatasourceValue(rps.getName()), 0);
    assertEquals(INTERVAL / 1000, rrdDb.getDatasource(0).getHeartbeat());
    rrdDb.close();
  }

  @Test
  public void c_monitorsTheHandlersSelectedAgainWhileRunning() throws Exception {
    GazeStorage storage = storage();
    // Adding "/update" and raising HandlersUpdated while Solr runs; after three and a half
    // intervals the monitor is expected to have cleared the flag.
    storage.storeProperty(Property.SelectedHandlers, list("handler", "standard", "/update"));
    storage.storeProperty(Property.HandlersUpdated, list("HandlersUpdated", "true"));
    storage.commit();
    Thread.sleep(3 * INTERVAL + INTERVAL / 2);
    assertNull(storage.getProperty(Property.HandlersUpdated));
    // Each pass adds a document through "/update" and queries "standard", so "standard" ends at 4
    // from b_ plus 4 here = 8.
    for (int i = 0; i < 4; i++) {
      SolrInputDocument doc = new SolrInputDocument();
      doc.addField("id", "doc" + i);
      server.add(doc);
      server.query(new SolrQuery("*:*"));
      Thread.sleep(INTERVAL);
    }
    waitFor(rrdFile("/update", "_rps"));
    waitFor(rrdFile("/update", "_spr"));
    // One more interval lets the last query of the loop be collected before reading.
    Thread.sleep(INTERVAL);
    // the monitor made again for "standard" goes on counting from the 4 requests of b_
    assertEquals(8, lastCounter("standard"), 0);
  }

  @Test
  public void d_stopsCollectingWhenTheCoreCloses() throws Exception {
    File spr = rrdFile("standard", "_spr");
    // Shutting down the shared container leaves the server unusable, which is why this step sorts
    // last.
    cores.shutdown();
    // The first interval absorbs a collection already under way; after that, three more intervals
    // must pass with the last update time unchanged.
    Thread.sleep(INTERVAL);
    long lastUpdate = lastUpdateTime(spr);
    Thread.sleep(3 * INTERVAL);
    assertEquals(lastUpdate, lastUpdateTime(spr));
  }
}
