/*
 * Wraps one Redis endpoint behind a JedisPool and a daemon worker thread that runs queued cache
 * tasks in pipelined batches. Callers enqueue RedisTaskObj items through doTasks or doTasksNoWait.
 * The worker wakes, drains up to fMaxTaskLen tasks and runs them through one pipeline in
 * callRedisTasks and runBatch, then stores each result or exception on its task and notifies
 * waiters. The inner prvReconnectInfo tracks connection state: a JedisConnectionException records
 * an error time, reports it to the cache monitor and rebuilds the pool, and callers fail fast
 * until the error window passes. Each batch also reads a shared data-async flag key.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import com.rentedex.cap4.cache.impl.ICacheMonitor;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.songjian.utils.ArrayUtils;
import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class RedisConnection {
  private static final Log LOGGER = CtpLogFactory.getLog(RedisConnection.class);
  private RedisConfigObj fConfig;
  private IRedisClusterInfo fRedisClusterInfo;
  private String fName;
  private JedisPool fPool;
  /**
   * Expiry in seconds for set-type writes. The constructor replaces zero or negative config values
   * with 60, so the value is positive afterwards and batches always write with setex.
   */
  private int fTTLSec;
  /**
   * Upper bound on the tasks the worker drains into one pipeline; 100 after init.
   */
  private int fMaxTaskLen;
  /**
   * Unbounded queue filled by caller threads and emptied only by the single worker thread.
   */
  private LinkedBlockingQueue<RedisTaskObj> fQueue;
  private prvRedisThread fRedisThread;
  /**
   * Counts batches sent to Redis; callRedisTasks increments it once for each batch that obtained a
   * connection.
   */
  private AtomicInteger fTaskNo;
  /**
   * Sticky flag that is set once the server's data-async key reads "true"; see readDataAsyn and
   * setDataAsync.
   */
  private AtomicBoolean fDataAsync;
  private RedisServerTime fServerTime;
  private prvReconnectInfo fReconnectInfo;

  /**
   * Connection state shared by the worker thread and public callers. It owns the error timestamp
   * used for fail-fast and the last successful heartbeat time used to throttle pings.
   */
  private class prvReconnectInfo {
    private long fPoolErrorTime;
    private int fConnectState;
    private long fHeartBeatTime;
    private long fHeartBeatConst;

    private prvReconnectInfo() {
      rest();
    }

    /**
     * True only while the state is Error and less than fErrorReconnectTime (16500 ms) has passed
     * since the last error. For example, it returns true 10000 ms after an error and false 17000
     * ms after, even though the state stays Error until a success is recorded.
     */
    public final boolean inConnectError() {
      if (fConnectState != C_iConnectState_Error) return false;
      long ftemp = System.currentTimeMillis() - fPoolErrorTime;
      if (fErrorReconnectTime > ftemp) return true;
      return false;
    }

    /**
     * Zeroes the heartbeat time, so the first doHeartBeat after construction pings at once.
     */
    private void rest() {
      fPoolErrorTime = 0;
      fConnectState = C_iConnectState_None;
      RedisUtils.notifyEvent(fRedisClusterInfo.getCacheMonitor(), ICacheMonitor.C_iEvent_RunState,
          "redis_none");
      fHeartBeatTime = 0;
    }

    /**
     * Records the error like putOnErrorNoRaise, then rethrows the same exception for callers that
     * must abort.
     */
    private void putOnError(JedisConnectionException aEx) {
      putOnErrorNoRaise(aEx);
      throw (aEx);
    }

    /**
     * The timestamp set here starts the fail-fast window checked by inConnectError. The pool is
     * then rebuilt at once.
     */
    private void putOnErrorNoRaise(JedisConnectionException aEx) {
      fPoolErrorTime = System.currentTimeMillis();
      fConnectState = C_iConnectState_Error;
      RedisUtils.notifyEvent(fRedisClusterInfo.getCacheMonitor(), ICacheMonitor.C_iEvent_RunState,
          "redis_error");
      fRedisClusterInfo.saveOnErrorInfo(System.currentTimeMillis(), aEx);
      reConnect();
    }

    /**
     * Locks the outer connection, the same monitor getJedisFromPool uses, so no caller borrows
     * while the pool is replaced. Close and initPool are guarded separately, so a failing close
     * still leads to a new pool.
     */
    private void reConnect() {
      synchronized (RedisConnection.this) {
        try {
          fPool.close();
        }
        catch (Exception ex) {
          LOGGER.error(ex.getMessage(), ex);
        }
        try {
          initPool();
        }
        catch (Exception ex) {
          LOGGER.error(ex.getMessage(), ex);
        }
      }
    }

    /**
     * Leaves fHeartBeatTime untouched, so a busy connection still sends heartbeats every 4000 ms.
     */
    private void putConnectOK() {
      fConnectState = C_iConnectState_Connected;
      RedisUtils.notifyEvent(fRedisClusterInfo.getCacheMonitor(), ICacheMonitor.C_iEvent_RunState,
          "redis_connected");
    }

    private void putHeartOK(long aCost) {
      fConnectState = C_iConnectState_Connected;
      RedisUtils.notifyEvent(fRedisClusterInfo.getCacheMonitor(), ICacheMonitor.C_iEvent_RunState,
          "redis_connected");
      fHeartBeatTime = System.currentTimeMillis();
      fHeartBeatConst = aCost;
    }

    /**
     * Pings at most once per C_lTime_Step (4000 ms), measured from the last successful heartbeat.
     * A failed ping does not update fHeartBeatTime, so the next loop pass tries again.
     */
    private void doHeartBeat() {
      long temp = System.currentTimeMillis() - fHeartBeatTime;
      if (C_lTime_Step > temp) {
        RedisUtils.outDebug(RedisUtils.getClassDebug(RedisConnection.class) ? "skip hearBeat\r\n"
            : null);
        return;
      }
      boolean result = ping();
      RedisUtils.outDebug(RedisUtils.getClassDebug(RedisConnection.class)
          ? String.format("hearBeat %s\r\n", result ? "ok" : "fail")
          : null);
    }
  }

  /**
   * Holds the volatile run flag read by the worker loop, and run() clears it. The same object is
   * passed to RedisUtils.waitObject and notifyObject.
   */
  private class prvShutdownHook implements Runnable {
    private volatile boolean fThreadRun = true;

    public prvShutdownHook() {
    }

    @Override
    public void run() {
      fThreadRun = false;
    }
  }

  /**
   * The only consumer of fQueue. As a daemon thread it does not keep the JVM alive.
   */
  private class prvRedisThread extends Thread {
    prvShutdownHook fShutdownHook;

    private prvRedisThread() {
      this.setDaemon(true);
      fShutdownHook = new prvShutdownHook();
    }

    /**
     * Wakes the worker so queued tasks are handled without waiting out the 4000 ms idle timeout.
     */
    public final void notifyRunTask() {
      RedisUtils.notifyObject(fShutdownHook, true);
    }

    @Override
    public void run() {
      // Hands fShutdownHook to RedisUtils.addTerminalTask; its run() clears fThreadRun, which ends
      // the loop below.
      RedisUtils.addTerminalTask(fShutdownHook);
      // Reused buffer that is cleared after each copy to an array, so a batch never carries tasks
      // from the previous one.
      ArrayList<RedisTaskObj> fList = new ArrayList<RedisTaskObj>(fMaxTaskLen);
      if (testIsEmpty()) RedisUtils.waitObject(fShutdownHook, C_lTime_Step);
      while (fShutdownHook.fThreadRun) {
        try {
          // An idle worker waits at most 4000 ms, so the heartbeat check below still runs with no
          // traffic.
          if (testIsEmpty()) RedisUtils.waitObject(fShutdownHook, C_lTime_Step);
          fReconnectInfo.doHeartBeat();
          // Tasks drained here may come from several callers and are sent together as one
          // pipelined batch.
          readTasks(fList);
          if (fList.size() <= 0) continue;
          RedisTaskObj[] fArray = (RedisTaskObj[]) ArrayUtils.listToArray(fList,
              RedisTaskObj.class);
          fList.clear();
          callRedisTasks(fArray);
        }
        catch (Throwable ex) {
          LOGGER.error(ex.getMessage(), ex);
        }
      }
    }

    private boolean testIsEmpty() {
      return fQueue.isEmpty();
    }

    /**
     * Moves tasks into fList until the queue is empty or fMaxTaskLen tasks were taken. An
     * interrupt during poll ends the read and keeps the tasks collected so far.
     */
    private void readTasks(ArrayList<RedisTaskObj> fList) {
      int i = 0;
      boolean result = true;
      do {
        result = fQueue.isEmpty();
        if (result) return;
        RedisTaskObj fItem;
        try {
          fItem = fQueue.poll(1, TimeUnit.MICROSECONDS);
        }
        catch (InterruptedException e) {
          return;
        }
        fList.add(fItem);
        i++;
      } while (!(i >= fMaxTaskLen || result));
    }
  }

  public String getName() {
    return fName;
  }

  public void setName(String aName) {
    fName = aName;
  }

  /**
   * Order matters: fReconnectInfo, the pool and fQueue must exist before the worker starts,
   * because its first pass calls doHeartBeat and reads the queue.
   */
  private void init() {
    fDataAsync = new AtomicBoolean(false);
    fReconnectInfo = new prvReconnectInfo();
    initPool();
    fTaskNo = new AtomicInteger(0);
    fMaxTaskLen = 100;
    fQueue = new LinkedBlockingQueue<RedisTaskObj>();
    fRedisThread = new prvRedisThread();
    fRedisThread.start();
    fServerTime = new RedisServerTime();
  }

  /**
   * Builds a pool of at most 30 connections (10 idle) with a 3000 ms borrow wait and a 3000 ms
   * socket timeout. reConnect also calls it to replace the closed pool.
   */
  private void initPool() {
    JedisPoolConfig config = new JedisPoolConfig();
    config.setMaxIdle(10);
    config.setMaxTotal(30);
    config.setMaxWaitMillis(3000L);
    fPool = new JedisPool(config, fConfig.getHost(), fConfig.getPort(), 3000, fConfig.getPassword(),
        fConfig.getDatabase());
  }

  /**
   * Nulls the field after closing, so a second call does nothing.
   */
  private void unInitPool() {
    if (fPool == null) return;
    fPool.close();
    fPool = null;
  }

  /**
   * fTTLSec is fixed before init starts the worker.
   */
  public RedisConnection(RedisConfigObj aConfig, IRedisClusterInfo aRedisClusterInfo) {
    this.fConfig = aConfig;
    this.fRedisClusterInfo = aRedisClusterInfo;
    fTTLSec = fConfig.getTTLSec();
    if (fTTLSec <= 0) fTTLSec = 60;
    init();
  }

  /**
   * Returns false when no connection is available, or when initStartId hits a connection error;
   * that error is recorded but not rethrown.
   */
  public boolean initStartId() {
    Jedis fJedis = null;
    fJedis = getJedisFromPool(false);
    if (fJedis == null) return false;
    try {
      try {
        return fRedisClusterInfo.initStartId(fJedis);
      }
      finally {
        fJedis.close();
      }
    }
    catch (JedisConnectionException ex) {
      fReconnectInfo.putOnErrorNoRaise(ex);
      return false;
    }
  }

  public int getMaxTaskLen() {
    return fMaxTaskLen;
  }

  /**
   * readTasks reads this on every drain, so a new value applies from the next batch.
   */
  public void setMaxTaskLen(int aMaxTaskLen) {
    this.fMaxTaskLen = aMaxTaskLen;
  }

  /**
   * Runs one task directly, chosen by action code. 1 sets a string and 2 gets one. 3 to 6 are
   * hget, hset, hdel and hgetAll. 7 is a multi-key del and 8 stores a long as bytes. 9 reads those
   * bytes back as a long, and 10 sets an expiry using the task value as seconds. Unknown codes
   * raise through ExceptionUtils.
   */
  private void runSingle(Jedis aJedis, RedisTaskObj aTask, boolean aUseTTL)
      throws UnsupportedEncodingException {
    switch (aTask.getAction()) {
      case 1: {
        if (aUseTTL) aJedis.setex(aTask.getKey(), fTTLSec, aTask.asStringValue());
        else
          aJedis.set(aTask.getKey(), aTask.asStringValue());
        break;
      }
      case 2: {
        aTask.setResult(aJedis.get(aTask.getKey()));
        break;
      }
      case 3: {
        aTask.setResult(aJedis.hget(aTask.getKey(), aTask.getKey2()));
        break;
      }
      case 4: {
        aJedis.hset(aTask.getKey(), aTask.getKey2(), aTask.asStringValue());
        break;
      }
      case 5: {
        aJedis.hdel(aTask.getKey(), aTask.getKey2());
        break;
      }
      case 6: {
        aTask.setResult(aJedis.hgetAll(aTask.getKey()));
        break;
      }
      case 7: {
        aTask.setResult(aJedis.del(aTask.getKeys()));
        break;
      }
      case 8: {
        // Keys are UTF-8 encoded so the byte-array overloads can store the raw long bytes; action
        // 9 reads them back the same way.
        if (aUseTTL) aJedis.setex(aTask.getKey().getBytes("UTF-8"), fTTLSec,
            aTask.getLongValueBytes());
        else
          aJedis.set(aTask.getKey().getBytes("UTF-8"), aTask.getLongValueBytes());
        break;
      }
      case 9: {
        aTask.setResult(RedisUtils.bytesToLong(aJedis.get(aTask.getKey().getBytes("UTF-8"))));
        break;
      }
      case 10: {
        aTask.setResult(aJedis.expire(aTask.getKey(), (int) aTask.getValue()));
        break;
      }
      default:
        ExceptionUtils.raiseExceptionUnkownType("action " + aTask.getAction());
    }
    RedisUtils.outDebug(
        StringUtils.isNoBlank(aTask.getSendLog()) ? ("runSingle " + aTask.getSendLog()) : null);
  }

  /**
   * A null entry marks a task whose command could not be queued; that task gets a null result.
   */
  private Object getResultValue(Response<?> aResponse) {
    if (aResponse == null) return null;
    return aResponse.get();
  }

  /**
   * Queues every command on one pipeline and syncs once. Each task adds exactly one entry to
   * fRsList, its Response or null, so task i matches entry i + 1. Example: 3 tasks give 4 entries,
   * and the third task reads fRsList.get(3).
   */
  private void runBatch(Jedis aJedis, RedisTaskObj[] aTasks, boolean aUseTTL) {
    List<Response<?>> fRsList = new ArrayList<Response<?>>();
    Pipeline fPL = aJedis.pipelined();
    try {
      // slot 0 holds the data-async flag, task responses start at index 1
      fRsList.add(fPL.get(fRedisClusterInfo.getDataAsyncKey()));
      for (RedisTaskObj fTask : aTasks) {
        try {
          switch (fTask.getAction()) {
            case 1: {
              if (aUseTTL) fRsList
                  .add(fPL.setex(fTask.getKey(), fTTLSec, fTask.asStringValue()));
              else
                fRsList.add(fPL.set(fTask.getKey(), fTask.asStringValue()));
              break;
            }
            case 2: {
              fRsList.add(fPL.get(fTask.getKey()));
              break;
            }
            case 3: {
              fRsList.add(fPL.hget(fTask.getKey(), fTask.getKey2()));
              break;
            }
            case 4: {
              fRsList.add(fPL.hset(fTask.getKey(), fTask.getKey2(), fTask.asStringValue()));
              break;
            }
            case 5: {
              fRsList.add(fPL.hdel(fTask.getKey(), fTask.getKey2()));
              break;
            }
            case 6: {
              fRsList.add(fPL.hgetAll(fTask.getKey()));
              break;
            }
            case 7: {
              fRsList.add(fPL.del(fTask.getKeys()));
              break;
            }
            case 8: {
              if (aUseTTL) fRsList.add(
                  fPL.setex(fTask.getKey().getBytes("UTF-8"), fTTLSec, fTask.getLongValueBytes()));
              else
                fRsList.add(fPL.set(fTask.getKey().getBytes("UTF-8"), fTask.getLongValueBytes()));
              break;
            }
            case 9: {
              fRsList.add(fPL.get(fTask.getKey().getBytes("UTF-8")));
              break;
            }
            case 10: {
              fRsList.add(fPL.expire(fTask.getKey(), (int) fTask.getValue()));
              break;
            }
            default:
              ExceptionUtils.raiseExceptionUnkownType("action " + fTask.getAction());
          }
        }
        catch (Exception ex) {
          fRsList.add(null);
          fTask.assignException(ex, 60000);
          if (RedisUtils.getClassDebug(RedisConnection.class)) LOGGER.error(ex.getMessage(), ex);
        }
        RedisUtils.outDebug(StringUtils.isNoBlank(fTask.getSendLog())
            ? ("runBatch " + fTask.getSendLog())
            : null);
      }
      // Jedis pipeline responses can only be read after sync.
      fPL.sync();
      readDataAsyn(fRsList.get(0));
      for (int i = 0; i < aTasks.length; i++) {
        RedisTaskObj fItem = aTasks[i];
        switch (fItem.getAction()) {
          // Action 9 values come back as raw bytes and are turned into a long, matching how action
          // 8 stores them.
          case 9:
            fItem.setResult(RedisUtils.bytesToLong((byte[]) getResultValue(fRsList.get(i + 1))));
            break;
          default:
            fItem.setResult(getResultValue(fRsList.get(i + 1)));
            break;
        }
        // Called for every task; innerDoTasks set the wait flag only on the last task of each
        // call.
        fItem.notifyWaitTaskObj();
      }
    }
    finally {
      try {
        // Runs even when sync or a result read throws.
        fPL.close();
      }
      catch (IOException e) {
      }
    }
  }

  /**
   * Returns at once; results appear on the task objects after the worker processes them.
   */
  public final int doTasksNoWait(RedisTaskObj... aTasks) {
    return innerDoTasks(false, aTasks);
  }

  /**
   * Queues the tasks in order, flags only the last one and, when aWaitEnd is set, blocks on that
   * one. The single worker handles the queue in order, so the earlier tasks of the call finish
   * first. Returns -1 for a null or empty array, otherwise the batch count read before the worker
   * is woken. Example: after 2 batches, doTasks(a, b) returns 2 and waits on b.
   */
  public final int innerDoTasks(boolean aWaitEnd, RedisTaskObj... aTasks) {
    if (aTasks == null) return -1;
    RedisTaskObj fTaskObj = null;
    int fLen = aTasks.length - 1;
    for (int i = 0; i <= fLen; i++) {
      fTaskObj = aTasks[i];
      RedisUtils.checkNull_Format(fTaskObj, "task is null,index=%d", i);
      if (i == fLen) fTaskObj.setWaitNotify(true);
      fQueue.add(fTaskObj);
    }
    if (fTaskObj == null) return -1;
    int result = fTaskNo.get();
    fRedisThread.notifyRunTask();
    if (aWaitEnd) fTaskObj.waitTaskEnd();
    return result;
  }

  public final int doTasks(RedisTaskObj... aTasks) {
    return innerDoTasks(true, aTasks);
  }

  /**
   * Gives each non-null task the same exception and wakes its waiter.
   */
  private void notifyWaitTaskObjs(RedisTaskObj[] aTasks, Exception aEx) {
    for (RedisTaskObj fItem : aTasks) {
      if (fItem == null) continue;
      fItem.assignException(aEx, 60000);
      fItem.notifyWaitTaskObj();
    }
  }

  /**
   * Shares the lock with reConnect, so the pool is not swapped during a borrow. On a connection
   * error it records the error and rebuilds the pool, then rethrows when aRaise is true and
   * otherwise returns null.
   */
  private Jedis getJedisFromPool(boolean aRaise) {
    try {
      synchronized (this) {
        return fPool.getResource();
      }
    }
    catch (JedisConnectionException ex) {
      if (aRaise) fReconnectInfo.putOnError(ex);
      else
        fReconnectInfo.putOnErrorNoRaise(ex);
      return null;
    }
  }

  /**
   * Handles one drained batch for the worker. Inside the error window, tasks fail at once without
   * touching Redis.
   */
  private void callRedisTasks(RedisTaskObj... aTasks) {
    if (aTasks == null) return;
    if (inConnectError()) {
      notifyWaitTaskObjs(aTasks, new JedisConnectionException("inConnectError"));
      return;
    }
    Jedis fJedis = null;
    try {
      fJedis = getJedisFromPool(true);
    }
    catch (JedisConnectionException ex) {
      notifyWaitTaskObjs(aTasks, ex);
      return;
    }
    fTaskNo.incrementAndGet();
    try {
      try {
        runBatch(fJedis, aTasks, fTTLSec > 0);
        fReconnectInfo.putConnectOK();
      }
      catch (JedisConnectionException jex) {
        // putOnError rebuilds the pool and rethrows, so the outer catch gives the connection
        // exception to every task and wakes them.
        fReconnectInfo.putOnError(jex);
      }
    }
    catch (Exception ex) {
      for (RedisTaskObj fTask : aTasks) {
        if (fTask == null) continue;
        fTask.assignException(ex, 60000);
        fTask.notifyWaitTaskObj();
      }
    }
    finally {
      // fJedis is non-null here, because getJedisFromPool(true) either returns a connection or
      // throws.
      fJedis.close();
    }
  }

  /**
   * Same flow as callRedisTasks, except that a lone task goes through runSingle instead of a
   * pipeline.
   */
  protected final void callRedisTasks_old(RedisTaskObj... aTasks) {
    if (aTasks == null) return;
    if (inConnectError()) {
      notifyWaitTaskObjs(aTasks, new JedisConnectionException("inConnectError"));
      return;
    }
    Jedis fJedis = null;
    try {
      fJedis = getJedisFromPool(true);
    }
    catch (JedisConnectionException ex) {
      notifyWaitTaskObjs(aTasks, ex);
      return;
    }
    fTaskNo.incrementAndGet();
    try {
      if (aTasks.length == 1) {
        try {
          try {
            runSingle(fJedis, aTasks[0], fTTLSec > 0);
            fReconnectInfo.putConnectOK();
          }
          catch (JedisConnectionException jex) {
            fReconnectInfo.putOnError(jex);
          }
        }
        catch (Exception ex) {
          aTasks[0].assignException(ex, 60000);
        }
        aTasks[0].notifyWaitTaskObj();
      }
      else {
        try {
          try {
            runBatch(fJedis, aTasks, fTTLSec > 0);
            fReconnectInfo.putConnectOK();
          }
          catch (JedisConnectionException jex) {
            fReconnectInfo.putOnError(jex);
          }
        }
        catch (Exception ex) {
          for (RedisTaskObj fTask : aTasks) {
            if (fTask == null) continue;
            fTask.assignException(ex, 60000);
            fTask.notifyWaitTaskObj();
          }
        }
      }
    }
    finally {
      fJedis.close();
    }
  }

  /**
   * Records the disconnect, then clears the worker's loop flag and wakes it so the loop ends. The
   * pool is closed last.
   */
  public void uninit() {
    fRedisClusterInfo.saveDisConnectInfo(System.currentTimeMillis());
    fRedisThread.fShutdownHook.fThreadRun = false;
    fRedisThread.notifyRunTask();
    unInitPool();
  }

  /**
   * Redis TIME returns seconds and then microseconds. Example: "10" and "250000" give 10250 in ms
   * mode. With aNanoTime they give (10 * 1000000 + 250000) * 1000 = 10250000000.
   */
  public final long getServerTime(boolean aNanoTime) {
    // Returns 0 when no connection is available or a connection error occurs; the error is
    // recorded first.
    try {
      Jedis fJedis = null;
      fJedis = getJedisFromPool(false);
      if (fJedis == null) return 0;
      try {
        long result = 0;
        for (String fStr : fJedis.time()) {
          if (result == 0) result = Long.parseLong(fStr);
          else if (aNanoTime) result = (result * 1000000 + Long.parseLong(fStr)) * 1000;
          else
            result = result * 1000 + Long.parseLong(fStr) / 1000;
        }
        return result;
      }
      finally {
        if (fJedis != null) fJedis.close();
      }
    }
    catch (JedisConnectionException jex) {
      fReconnectInfo.putOnErrorNoRaise(jex);
      return 0;
    }
  }

  public boolean ping() {
    try {
      long fTime = System.currentTimeMillis();
      Jedis fJedis = getJedisFromPool(false);
      if (fJedis == null) return false;
      try {
        // When cluster info is present, it sends the heartbeat instead of a plain PING. Either
        // way, success records the elapsed ms and sets the state to Connected.
        if (fRedisClusterInfo == null) fJedis.ping();
        else
          fRedisClusterInfo.sendHeartBeat(fJedis);
        fTime = System.currentTimeMillis() - fTime;
        fReconnectInfo.putHeartOK(fTime);
        return true;
      }
      finally {
        fJedis.close();
      }
    }
    catch (JedisConnectionException jex) {
      fReconnectInfo.putOnErrorNoRaise(jex);
      return false;
    }
  }

  public final long getCachedServerTime() {
    return fServerTime.getServerTime();
  }

  public final long toLocalTime(long aServerTime) {
    return fServerTime.toLocalTime(aServerTime);
  }

  public final boolean inConnectError() {
    return fReconnectInfo.inConnectError();
  }

  public interface IGetHeartBreadTasks {
    void onHeartBread(Jedis aRedis);
  }

  public boolean isDataAsync() {
    return fDataAsync.get();
  }

  /**
   * Only a non-blank "true" value sets the flag, so this never clears it. On the first change from
   * false to true, the monitor is notified and the event is saved as error info.
   */
  private void readDataAsyn(Response<?> aResponse) {
    if (aResponse == null) return;
    if (aResponse.get() == null) return;
    String ftemp = (String) aResponse.get();
    if (StringUtils.isBlank(ftemp)) return;
    boolean result = Boolean.parseBoolean(ftemp);
    if (result) {
      boolean flage = fDataAsync.getAndSet(result);
      if (!flage) {
        RedisUtils.notifyEvent(fRedisClusterInfo.getCacheMonitor(), ICacheMonitor.C_iEvent_DataAsync,
            "DataAsync");
        fRedisClusterInfo.saveOnErrorInfo(System.currentTimeMillis(),
            new Exception("Data is asynchronized from redis server!"));
      }
    }
  }

  /**
   * Writes the key only when marking data as async; clearing the local flag leaves the server key
   * as it is.
   */
  private void writeDataAsync(boolean aDataAsyn) {
    if (!aDataAsyn) return;
    try {
      Jedis fJedis = null;
      fJedis = getJedisFromPool(true);
      try {
        fJedis.set(fRedisClusterInfo.getDataAsyncKey(), "true");
      }
      finally {
        if (fJedis != null) fJedis.close();
      }
    }
    catch (JedisConnectionException jex) {
      fReconnectInfo.putOnError(jex);
    }
  }

  /**
   * Returns the previous flag. Example: from false, setDataAsync(true) notifies the monitor,
   * writes "true" to the key and returns false.
   */
  public boolean setDataAsync(boolean aDataAsyn) {
    boolean result = fDataAsync.getAndSet(aDataAsyn);
    if (!result) {
      if (aDataAsyn) RedisUtils.notifyEvent(fRedisClusterInfo.getCacheMonitor(),
          ICacheMonitor.C_iEvent_DataAsync, "DataAsync");
    }
    writeDataAsync(aDataAsyn);
    return result;
  }

  public static final int C_iConnectState_None = 0;
  public static final int C_iConnectState_Connected = 1;
  public static final int C_iConnectState_Error = 2;
  public static final int C_iConnectState_Connecting = 3;
  /**
   * Heartbeat interval and idle wait time for the worker, in ms.
   */
  private static final long C_lTime_Step = 4000;
  /**
   * 4000 * 4 + 4000 / 8 = 16500 ms of fail-fast after a connection error.
   */
  public static final long fErrorReconnectTime = C_lTime_Step * 4 + C_lTime_Step / 8;
}
