/*
 * Writes handler statistics into rrd4j round-robin files and reads the stored request counter
 * back. Each stat type goes to its own file and datasource, named by adding a suffix to the
 * handler's base file. A file is created on its first write, with archives sized by the storage
 * setting from GazeStorage. All files use rrd4j's NIO backend.
 */
package com.dratalio.gaze.plugin;

import com.dratalio.gaze.shared.GazeStorage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.RrdBackendFactory;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.rrd4j.core.Util;

public class StatPersister {
  /**
   * One NIO backend factory shared by every open and create in this class.
   */
  private static final RrdBackendFactory backend=RrdBackendFactory.getFactory("NIO");
  /**
   * These are set from the storage setting on each addStorage call; they are shared instance
   * state, which is why addStorage is synchronized.
   */
  private int[] storageIntervals;
  private int[] storageLengths;
  private GazeStorage gazeStorage;
  
  public static enum StatType{REQUESTS_PER_TIME, TIME_PER_REQUEST};
  private static final String _rps="_rps";
  private static final String _spr="_spr";

  public StatPersister(GazeStorage gaze){
    this.gazeStorage=gaze;
  }
  
  /**
   * Example: base file /x/rrd_0003 with REQUESTS_PER_TIME writes datasource rrd_0003_rps in file
   * /x/rrd_0003_rps. COUNTER makes rrd4j store a per-second rate derived from counter rises, while
   * GAUGE stores the value as given.
   */
  public void persist(File storageFile,String storageName, Date timestamp, double value,StatType statType, int consolidateInterval) throws IOException {
    DsType type;
    String tail=null;
    switch(statType){
    case REQUESTS_PER_TIME:
      type=DsType.COUNTER;
      tail=_rps;
      break;
    case TIME_PER_REQUEST:
      type=DsType.GAUGE;
      tail=_spr;
      break;
    default:
      throw new IllegalStateException("unknown stat type");
    }
    storageName+=tail;
    storageFile = new File(storageFile.getParentFile(),storageFile.getName()+tail);
    if (!storageFile.exists()){
      addStorage(storageFile,storageName,type,consolidateInterval);
    }
    // The file is opened writable for each call and closed in the finally block, so no handle
    // outlives a call.
    RrdDb rrdDb=new RrdDb(storageFile.getAbsolutePath(), false, backend);
    try{
      Sample sample = rrdDb.createSample();
      sample.setValue(storageName, value);
      sample.setTime(Util.getTimestamp(timestamp));
      sample.update();
    }catch (IllegalArgumentException e){
      //a rejected sample is skipped
      return;
    }finally{
      rrdDb.close();
    }
  }
  
  /**
   * Returns the last value written to the request counter, or 0 when the file or datasource
   * doesn't exist. The file is opened read-only.
   */
  public double getRpsLastValue(File rrdFile, String storageName) throws IOException {
    double top=0;
    storageName+=_rps;
    rrdFile = new File(rrdFile.getParentFile(),rrdFile.getName()+_rps);
    if (!rrdFile.exists()){
      return 0.0d;
    }
    RrdDb rrdDb=new RrdDb(rrdFile.getAbsolutePath(), true, backend);
    try{
      if (rrdDb.containsDs(storageName)){
        top=rrdDb.getLastDatasourceValue(storageName);
      }
    }finally{
      rrdDb.close();
    }
    return top;
  }
  
  private synchronized void addStorage(File rrdFile,String storageName, DsType type, int colInterval) throws IOException {
    // Milliseconds become a heartbeat in seconds, so 10000 gives 10; a sample gap longer than that
    // is stored as unknown.
    colInterval=(int)(colInterval/1000f);
    if (rrdFile.exists()){
      throw new IllegalArgumentException("RRD db with that name already exits:"+rrdFile);
    }
    String storageSetting=gazeStorage.getStorageSetting();
    // The setting must be exactly "Low", "Med" or "Hi".
    if (storageSetting.equals("Low")){
      storageIntervals=LOW_INTERVALS;
      storageLengths=LOW_LENGTHS;
    }else if (storageSetting.equals("Med")){
      storageIntervals=MED_INTERVALS;
      storageLengths=MED_LENGTHS;
    }else if (storageSetting.equals("Hi")){
      storageIntervals=HI_INTERVALS;
      storageLengths=HI_LENGTHS;
    }
    
    // The step is 1 second, so each interval entry is seconds per row. For example, Low's first
    // archive keeps 259200 one-second rows, which is 3 days. Its 360-step archive keeps 4383
    // six-minute rows. A row becomes unknown when more than 30% of its steps are unknown.
    RrdDef rrdDef = new RrdDef(rrdFile.getAbsolutePath(), 1);
    rrdDef.addDatasource(storageName, type, colInterval, 0d, Double.NaN);
    
    rrdDef.addArchive(ConsolFun.AVERAGE, 0.3, storageIntervals[0], storageLengths[0]);
    rrdDef.addArchive(ConsolFun.AVERAGE, 0.3, storageIntervals[1], storageLengths[1]);
    rrdDef.addArchive(ConsolFun.AVERAGE, 0.3, storageIntervals[2], storageLengths[2]);
    rrdDef.addArchive(ConsolFun.AVERAGE, 0.3, storageIntervals[3], storageLengths[3]);
    rrdDef.addArchive(ConsolFun.AVERAGE, 0.3, storageIntervals[4], storageLengths[4]);
    rrdDef.addArchive(ConsolFun.AVERAGE, 0.3, storageIntervals[5], storageLengths[5]);
    
    // MAX archives cover every resolution except the finest one.
    rrdDef.addArchive(ConsolFun.MAX, 0.3, storageIntervals[1], storageLengths[1]);
    rrdDef.addArchive(ConsolFun.MAX, 0.3, storageIntervals[2], storageLengths[2]);
    rrdDef.addArchive(ConsolFun.MAX, 0.3, storageIntervals[3], storageLengths[3]);
    rrdDef.addArchive(ConsolFun.MAX, 0.3, storageIntervals[4], storageLengths[4]);
    rrdDef.addArchive(ConsolFun.MAX, 0.3, storageIntervals[5], storageLengths[5]);
    // Building an RrdDb from the definition creates the file; it is closed at once and persist
    // reopens it.
    RrdDb rrdDb=new RrdDb(rrdDef);
    rrdDb.close();
  }
  /**
   * All three levels share the same step counts per row and differ only in row counts, with Med
   * keeping roughly twice Low's history.
   */
  private static final int[] LOW_INTERVALS=new int[]{1,6,360,8640,60480,262974};
  private static final int[] LOW_LENGTHS=new int[]{259200,131487,4383,730,261,60};
  
  private static final int[] MED_INTERVALS=new int[]{1,6,360,8640,60480,262974};
  private static final int[] MED_LENGTHS=new int[]{518400,262974,8766,1461,522,120};
  
  private static final int[] HI_INTERVALS=new int[]{1,6,360,8640,60480,262974};
  private static final int[] HI_LENGTHS=new int[]{788923,525949,17532,2922,1044,240};
}
