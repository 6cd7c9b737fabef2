/*
 * Solr request handler that answers no requests itself but collects timed statistics from the
 * core's other request handlers. init reads the sampling interval. inform lists the eligible
 * handlers into storage, gives each one an RRD file name and starts a StatCollector timer over the
 * selected handlers. On each tick the collector asks each HandlerStatMonitor to read its handler's
 * cumulative request and time totals and pass the derived values to StatPersister. The GazeStorage
 * instance is shared by the handler and its inner classes, and closing the core cancels the timer.
 */
package com.dratalio.gaze.plugin;

import com.dratalio.gaze.shared.GazeStorage;
import com.dratalio.gaze.shared.SimpleStorage;
import com.dratalio.gaze.sharedclient.MapList;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.util.NamedList;
import org.apache.solr.core.CloseHook;
import org.apache.solr.core.SolrCore;
import org.apache.solr.core.SolrInfoMBean;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrQueryResponse;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.util.plugin.SolrCoreAware;

public class StatMonitor implements SolrRequestHandler,SolrCoreAware,CloseHook{
  private static Logger logger=Logger.getLogger("com.dratalio.gaze.plugin.StatMonitor");
  
  /**
   * These four static paths and the storage are set once per class load, by the static block or
   * the constructor, and are shared by every instance.
   */
  private static File rrdDir;
  private static File simpleStorageDir;
  /**
   * Each constructor replaces this shared instance, so the inner classes always use the newest
   * one.
   */
  private static GazeStorage storage;
  private static File solrHome;
  private StatPersister statPersister;
  /**
   * Sampling period in milliseconds; it is the Timer period and, divided by 1000, the RRD
   * heartbeat in seconds.
   */
  private Integer collectionInterval;
  
  /**
   * Next rrd file number to hand out once getFile has started counting; zero means the number must
   * be derived from stored names.
   */
  private int cnt = 0;
  private DecimalFormat decFormater = new DecimalFormat("0000");
  private StatCollector sc;
  /**
   * Maps a handler name to the absolute path of its rrd base file, loaded from storage in inform.
   */
  private MapList<String> filenames;
  private Map<String,SolrRequestHandler> handlers;
  //request counts stored before this core started, by handler
  private Map<String,Integer> dbRequests=new HashMap<String,Integer>();
  
  static {
    // Paths come from the Solr instance directory. The log rotates over 3 files of up to 50000
    // bytes, and WARNING level drops the info lines written in collect. A log file that can't be
    // opened fails class loading.
    String solrDir=SolrResourceLoader.locateInstanceDir();
    solrHome=new File(solrDir);
    simpleStorageDir=new File(solrDir,"gaze"+File.separator+SimpleStorage.SIMPLE_STORAGE);
    rrdDir=new File(solrDir,"gaze"+File.separator+"rrd");
    if (!rrdDir.exists()){
      rrdDir.mkdirs();
    }
    File logDir=new File(solrDir,"gaze"+File.separator+"logs"+File.separator);
    logDir.mkdirs();
    FileHandler fh;
    try {
      fh = new FileHandler(new File(logDir,"plugin.log").getAbsolutePath(), 50000, 3);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    fh.setFormatter(new SimpleFormatter());
    logger.addHandler(fh);
    logger.setLevel(Level.WARNING);
  }
  
  public StatMonitor(){
    // Records the Solr home path for other readers of the storage; an IO failure is only logged,
    // so construction still succeeds.
    storage=new GazeStorage(simpleStorageDir);
    MapList<String> shome=new MapList<String>();
    shome.add(GazeStorage.SubProperty.SolrHome.toString(), solrHome.getAbsolutePath());
    try {
      storage.storeProperty(GazeStorage.Property.Solr, shome);
      storage.commit();
    } catch (IOException e) {
      logger.log(Level.SEVERE,"",e);
    }
    statPersister=new StatPersister(storage);
  }
  
  @Override
  public void close(SolrCore core) {
    // sc stays null when inform failed before building the collector.
    if (sc!=null){
      sc.cancelCollecting();
    }
  }

  @Override
  public SolrInfoMBean.Category getCategory() {
    return SolrInfoMBean.Category.OTHER;
  }

  @Override
  public String getDescription() {
    return "Collects statistics for storage and graphing";
  }

  @Override
  public URL[] getDocs() {
    return null;
  }

  @Override
  public String getName() {
    return "GazeStatMonitor";
  }

  @Override
  public String getSource() {
    return "";
  }

  @Override
  public String getSourceId() {
    return "";
  }

  @Override
  public NamedList getStatistics() {
    return new NamedList();
  }

  @Override
  public String getVersion() {
    return "1.0";
  }

  @Override
  public void handleRequest(SolrQueryRequest req, SolrQueryResponse rsp) {
  }

  @Override
  public void inform(SolrCore core) {
    // Every eligible handler name is added under the same "localhost.handler" key.
    MapList<String> handlerNames=new MapList<String>();
    handlers=core.getRequestHandlers();
    core.addCloseHook(this);
    try {
      filenames = storage.getProperty(GazeStorage.Property.HandlerFilenames);
      if (filenames==null){
        filenames=new MapList<String>();
      }
      for (String handler:handlers.keySet()){
        boolean add = true;
        SolrRequestHandler reqHandler = handlers.get(handler);
        // Eligibility: a non-empty name whose handler extends RequestHandlerBase or is named with
        // a "Lazy[" prefix. monitorSelectedHandlers repeats this test, so the two must stay in
        // step.
        if (handler==null || handler.equals("")){
          add=false;
        }else if  (!(reqHandler instanceof RequestHandlerBase || reqHandler.getName().startsWith("Lazy["))){
          add=false;
        }
        if (add){
          handlerNames.add("localhost.handler", handler);
        }
      }
      // An empty list is still stored and committed, replacing any earlier list.
      if (handlerNames.size()==0){
        logger.log(Level.SEVERE,"No valid handlers found for monitoring in this Solr installation.");
      }
      storage.storeProperty(GazeStorage.Property.Handlers, handlerNames); 
      storage.commit();

      Set<String> selectedHandlers=storage.getSelectedHandlers();
      Set<HandlerStatMonitor> monitors=monitorSelectedHandlers(selectedHandlers);
      // collectionInterval is unboxed here, so init must have run first, or a NullPointerException
      // ends inform through the catch below.
      sc=new StatCollector(monitors, collectionInterval);
      sc.scheduleCollecting();
    } catch (Exception e) {
      logger.log(Level.SEVERE,"",e);
    }
  }

  @Override
  public void init(NamedList args) {
    // The "collectionInterval" argument must be an Integer, or the cast throws; it defaults to
    // 10000 ms.
    collectionInterval = (Integer)args.get("collectionInterval");
    if (collectionInterval==null){
      collectionInterval=10000;
    }
  }

  /**
   * Returns the next free rrd file. For example, cnt=3 gives "rrd_0003" and leaves cnt at 4. With
   * cnt=0 and no stored names it gives "rrd_0000" and sets cnt to 1. Otherwise stored names
   * rrd_0002 and rrd_0010 sort to rrd_0010, which gives rrd_0011. Four-digit padding keeps string
   * order equal to numeric order up to 9999.
   */
  private File getFile() throws IOException {
    //find max file name
    MapList<String> filenames=storage.getHandlerFilenames();
    String name=null;
    if (cnt>0){
      String snum=decFormater.format(cnt++);
      name="rrd_"+snum;
    }else{
      if (filenames==null || filenames.size()==0){
        name="rrd_0000";
        cnt = 1;
      }else{
        Iterator<Map.Entry<String, String>> it = filenames.iterator();
        List<String> fNames = new ArrayList<String>(filenames.size());
        while (it.hasNext()){
          Map.Entry<String, String> entry = it.next();
          fNames.add(new File(entry.getValue()).getName());
        }
        Collections.sort(fNames);
        String last = fNames.get(fNames.size()-1);
        Matcher m = FILE_NUM.matcher(last);
        if (!m.matches()){
          throw new RuntimeException("no match:"+last);
        }
        int num = Integer.parseInt(m.group(1));
        String snum=decFormater.format(num+1);
        name="rrd_"+snum;
      }
    }
    return new File(rrdDir.getAbsolutePath(),name);
  }
  

  /**
   * matches() is used with this pattern, so the whole file name must be "rrd_" plus digits, or
   * getFile throws.
   */
  private static final Pattern FILE_NUM = Pattern.compile("rrd\\_(\\d+)");

  /**
   * Gives every eligible handler a file, selected or not, but builds monitors only for the
   * selected ones; a null selection yields an empty set. The filename map is written back only
   * when a new file was assigned.
   */
  private Set<HandlerStatMonitor> monitorSelectedHandlers(Set<String> selectedHandlers) throws IOException {
    
    Set<HandlerStatMonitor> monitors=new HashSet<HandlerStatMonitor>();
    if (filenames==null){
      filenames=new MapList<String>();
    }
    boolean changed = false;
    for (String handler:handlers.keySet()){
      boolean add = true;
      SolrRequestHandler reqHandler = handlers.get(handler);
      if (handler==null || handler.equals("")){
        add=false;
      }else if  (!(reqHandler instanceof RequestHandlerBase || reqHandler.getName().startsWith("Lazy["))){
        add=false;
      }
      if (add){
        String fileName=filenames.get(handler);
        File handlerFile=null;
        if (fileName==null){
          handlerFile = getFile();
          changed = true;
          filenames.add(handler,handlerFile.getAbsolutePath());
        }else{
          handlerFile=new File(fileName);
        }
        if (selectedHandlers!=null && selectedHandlers.contains(handler)){
          monitors.add(new HandlerStatMonitor(handler,handlerFile,reqHandler,collectionInterval));
        }
      }
    }
    if (changed){
      storage.storeProperty(GazeStorage.Property.HandlerFilenames, filenames);
      storage.commit();
    }
    return monitors;
  }
  
  /**
   * Keeps the previous cumulative totals between ticks so collect can turn them into per-interval
   * deltas.
   */
  class HandlerStatMonitor {
    /**
     * Zero means no baseline has been taken yet.
     */
    private long lastTime=0;
    /**
     * Request count already stored in the rrd before this run. Adding it to the handler's live
     * count keeps the stored counter rising across restarts.
     */
    private long lastDbRequests=0;
    private long lastRequests;
    private File storagePath;
    private SolrRequestHandler handler;
    private int collectionInterval;
    private String name;
    
    public HandlerStatMonitor(String name, File handlerFile,SolrRequestHandler handler){
      init(name,handlerFile,handler,10000);
    }
  
    public HandlerStatMonitor(String name, File handlerFile,SolrRequestHandler handler, int collectionInterval){
      init(name,handlerFile,handler,collectionInterval);
    }
  
    @SuppressWarnings("unchecked")
    public void collect(){
      logger.info("collect - name:"+name);
      long totalRequests = 0;
      long totTime = 0;
      try{
        // Example: after a baseline of 100 requests and 2000 time, a reading of 110 and 2500
        // stores counter 110 and 500/10 = 50 time per request. The finally block runs on the early
        // returns too and resets both baselines to zero, so the next reading starts over.
        NamedList<Long> stats = (NamedList<Long>)handler.getStatistics();
        if(stats==null){
          return;
        }
        Long req=stats.get("requests");
        if (req==null){
          return;
        }
        Long totalTime = stats.get("totalTime");
  
        if (totalTime == null) {
          return;
        }
        totTime = totalTime;
        // The cumulative value is what gets stored, because the rrd COUNTER type derives the rate
        // itself.
        totalRequests = req+lastDbRequests;
        if (lastTime==0){
          lastRequests=totalRequests;
          return;
        }
        long requests = totalRequests-lastRequests;
        // The counter is written only when requests grew since the last reading.
        if (requests>0){
          statPersister.persist(storagePath,storagePath.getName(),new Date(), totalRequests, StatPersister.StatType.REQUESTS_PER_TIME,collectionInterval);
        }
        long time = totTime-lastTime;
        float value;
        if (requests!=0){
          value = (float)time/requests;
        }else{
          value = 0;
        }
        statPersister.persist(storagePath, storagePath.getName(), new Date(), value, StatPersister.StatType.TIME_PER_REQUEST,collectionInterval);
      }catch(Exception e){
        logger.log(Level.SEVERE,"",e);
        // The rethrow reaches StatCollector.run, which logs it and moves on to the next monitor.
        throw new RuntimeException(e);
      }finally{
        lastTime = totTime;
        lastRequests = totalRequests;
      }
    }
  
    private void init(String name,File handlerFile, SolrRequestHandler handler, int collectionInterval) {
      if (name==null){
        name="null";
      }
      this.name=name;
      logger.info("create monitor - name:"+name+" file:"+handlerFile);
      this.storagePath=handlerFile;
      this.handler=handler;
      this.collectionInterval=collectionInterval;
      try {
        // The first monitor made for a name reads the stored counter. Later rebuilds reuse the
        // cached value, truncated to int.
        if (!dbRequests.containsKey(name)){
          dbRequests.put(name,(int)statPersister.getRpsLastValue(handlerFile,handlerFile.getName()));
        }
        lastDbRequests=dbRequests.get(name);
      } catch (IOException e) {
        logger.log(Level.SEVERE,"",e);
        throw new RuntimeException(e);
      }
    }  
  }
  
  /**
   * One TimerTask per collector with its own Timer. A TimerTask can be scheduled only once, so
   * only one scheduleCollecting call may be made per instance.
   */
  class StatCollector extends TimerTask{
    private Timer collectionTimer = new Timer();
    private int collectionInterval;
    private Set<HandlerStatMonitor> statMonitors;
    private int numStates=3;
    private int currentState = 0;
  
    public StatCollector(Set<HandlerStatMonitor> statMonitors,int collectionInterval){
      this.collectionInterval=collectionInterval;
      this.statMonitors=statMonitors;
    }
    public void cancelCollecting(){
      collectionTimer.cancel();
    }
    public void run(){
      // currentState cycles 1, 2, 0, so the selection is reloaded on the 2nd tick and every 3rd
      // tick after it.
      currentState++;
      if (currentState==numStates){
        currentState=0;
      }
      if (currentState==numStates-1){
        try {
          MapList<String> updated=storage.getProperty(GazeStorage.Property.HandlersUpdated);
          if (updated!=null){
            try {
              Set<String> selectedHandlers = storage.getSelectedHandlers();
              Set<HandlerStatMonitor> monitors=monitorSelectedHandlers(selectedHandlers);
              statMonitors=monitors;
            } catch (IOException e) {
              logger.log(Level.SEVERE,"",e);
            }
            // The update flag is cleared even when rebuilding the monitors failed.
            storage.removeProperty(GazeStorage.Property.HandlersUpdated);
            storage.commit();
          }
        } catch (IOException e) {
          logger.log(Level.SEVERE,"",e);
          // An exception escaping run ends the Timer's thread, so collection stops for this
          // collector.
          throw new RuntimeException(e);
        }
      }
      for (HandlerStatMonitor monitor:statMonitors){
        try {
          monitor.collect();
        }catch (Exception e) {
          logger.log(Level.SEVERE,"",e);
        }
      }
    }
    public void scheduleCollecting(){
      // The first run happens immediately, then the task repeats every collectionInterval ms at a
      // fixed rate.
      collectionTimer.scheduleAtFixedRate(this, 0, collectionInterval);
    }
    public void scheduleCollecting(int wait){
      collectionTimer.scheduleAtFixedRate(this, wait, collectionInterval);
    }
  }
}
