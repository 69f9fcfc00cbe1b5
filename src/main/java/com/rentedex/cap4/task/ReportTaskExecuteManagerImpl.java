/*
 * Runs report queries on a small worker pool behind a bounded queue, so a caller can either wait
 * briefly for the result or poll for it later. addReportReq records the request in reqList,
 * userMap and timeOutMap and enqueues it; a request among the first 20 parks its caller for up to
 * 10 seconds, and an Executor worker ends that wait through unpack after storing the result in
 * resultMap. getReport hands out a stored result once, answers Wait while the id is still listed,
 * and refreshes its timestamp. A cleaner thread cancels requests untouched for 2 minutes, and init
 * must run once to start the workers and the cleaner.
 */
package com.rentedex.cap4.task;

import com.rentedex.cap4.template.cache.CAPReportGuavaCache;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.report.engine.api.bo.ReportQueryParams;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 报表执行器实现
 *
 */
public class ReportTaskExecuteManagerImpl implements ReportTaskExecuteManager {

    private static final Log log = LogFactory.getLog(ReportTaskExecuteManagerImpl.class);

    //传入队列大小
    private static final int queueSize = 100;

    //传入队列放行任务数
    private static final int reqListSize = 20;

    //刷新时间
    private static final int refreshUnit = 1000;

    /**
     * Two minutes in milliseconds (1000 * 60 * 2 = 120000), used both as the inactivity limit per
     * request and as the pause between cleaner sweeps.
     */
    private static final int timeOut = 1000 * 60 * 2;

    /**
     * Worker count is the processor count capped at 5: 8 processors give 5 workers, 4 processors
     * give 4.
     */
    private static final int threadCount = Runtime.getRuntime().availableProcessors() > 5 ? 5 : Runtime.getRuntime().availableProcessors();

    /**
     * 集群节点数量，单机为1
     */
    private static final int clusterNodes = 1;

    /**
     * 执行线程数
     */
    private static final int executeThreadCount = threadCount / clusterNodes;

    /**
     * 创建异步线程池
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ReportTaskThreadFactory());

    /**
     * Built once with the instance; init starts it, and Thread.start throws
     * IllegalThreadStateException if init runs a second time.
     */
    private final Thread thread = new Thread(new CleanTimeOutReqExecutor());

    /**
     * 请求队列
     */
    private BlockingQueue<Map<String, Object>> reqQueue = new LinkedBlockingQueue<Map<String, Object>>(queueSize);

    //当前请求队列
    private List<String> reqList = Collections.synchronizedList(new ArrayList<String>());

    //存放结果
    private Map<String, Object> resultMap = new ConcurrentHashMap<String, Object>();

    //存放请求用户
    private Map<String, User> userMap = new ConcurrentHashMap<String, User>();

    //请求超时
    private Map<String, Long> timeOutMap = new ConcurrentHashMap<String, Long>();

    //等待返回的请求线程MAP
    private Map<String, Thread> responseThreadMap = new ConcurrentHashMap<String, Thread>();

    /**
     * Must be set before requests are processed; a null reportApi makes each query throw, and the
     * worker's catch then drops the request.
     */
    private ReportApi reportApi;

    public void setReportApi(ReportApi reportApi) {
        this.reportApi = reportApi;
    }

    //是否退出
    private AtomicBoolean exit = new AtomicBoolean(false);

    /**
     * Keys of the map passed to addReportReq: reqId names the request, and params holds the map
     * read for designId, userId and userConditions.
     */
    public static final String reqIdKey = "reqId";

    public static final String reqParamsKey = "params";

    /**
     * Keys of the maps returned to callers; which of them are filled depends on the ResultEnum
     * chosen in doResult.
     */
    public static final String resultCodeKey = "code";

    public static final String resultDataKey = "data";

    public static final String resultMsgKey = "message";

    public static final String resultIndexKey = "index";

    public static final String resultRefreshKey = "refresh";

    @Override
    public Map<String, Object> addReportReq(Map<String, Object> params) throws BusinessException {
        // Both keys must be present; a reqId key mapped to null still fails, with a
        // NullPointerException at toString below.
        if (!params.containsKey(reqIdKey) || !params.containsKey(reqParamsKey)) {
            throw new BusinessException("params is not ok");
        }
        Map<String, Object> result = new HashMap<String, Object>();
        String reqId = params.get(reqIdKey).toString();
        // queueSize caps how many ids are tracked in reqList, which also includes requests already
        // taken by a worker but not yet finished.
        if (reqList.size() < queueSize) {//队列未满
            addReqList(reqId);
            log.info("reqList size: " + reqList.size());
            log.info("reqQueue size: " + reqQueue.size());
            log.info("responseThreadMap size: " + responseThreadMap.size());
            // offer does not block; if the queue is full, the bookkeeping just added is undone so
            // the id holds no slot and the cleaner never sees it.
            if (!reqQueue.offer(params)) {
                removeReqList(reqId);
                doResult(result, reqId, ResultEnum.Retry, false);
                return result;
            }
            // The size counts this request too, so with reqListSize 20 the 20th listed request
            // waits here while the 21st gets a polling answer at once.
            if (reqList.size() <= reqListSize) {
                if (resultMap.containsKey(reqId)) {
                    doResult(result, reqId, ResultEnum.Ok, false);
                } else {
                    responseThreadMap.put(reqId, Thread.currentThread());
                    log.info(" LockSupport.park:" + responseThreadMap.get(reqId).getName() + "---" + "reqId:" + reqId);
                    // Parks for up to 10 seconds (10 * 1000 * 1000 * 1000 nanoseconds); unpack
                    // from a worker ends it early, and a permit given before parking makes it
                    // return at once.
                    LockSupport.parkNanos(10 * 1000 * 1000 * 1000L);
                }
                // Runs under the same lock as unpack, so once this block ends no worker can unpark
                // this thread for a request it has stopped waiting on.
                synchronized (responseThreadMap) {
                    if (responseThreadMap.containsKey(reqId)) {
                        log.info(" LockSupport.unpark:" + responseThreadMap.get(reqId).getName() + "---" + "reqId:" + reqId);
                        responseThreadMap.remove(reqId);
                    }
                }
                // On timeout the caller gets Wait with a flat one-second refresh, because its
                // request is near the front.
                if (resultMap.containsKey(reqId)) {
                    doResult(result, reqId, ResultEnum.Ok, false);
                } else {
                    doResult(result, reqId, ResultEnum.Wait, true);
                }
            } else {
                // Callers beyond the first 20 are not parked; their refresh delay grows with their
                // queue position.
                doResult(result, reqId, ResultEnum.Wait, false);
            }
        } else {
            doResult(result, reqId, ResultEnum.Retry, false);
        }
        return result;
    }

    private void addReqList(String reqId) {
        reqList.add(reqId);
        // The user is read on the calling thread and kept per id, because workers run on pool
        // threads and install it themselves before querying.
        userMap.put(reqId, AppContext.getCurrentUser());
        //超时记录时间
        timeOutMap.put(reqId, System.currentTimeMillis());
    }

    private void removeReqList(String reqId) {
        // List.remove(Object) drops only the first occurrence, so a reqId added twice keeps one
        // list entry while its map entries are gone.
        reqList.remove(reqId);
        userMap.remove(reqId);
        timeOutMap.remove(reqId);
    }

    /**
     * Wakes the caller parked for reqId, if there is one, and forgets it; the lock pairs with the
     * cleanup block in addReportReq.
     */
    private void unpack(String reqId) {
        synchronized (responseThreadMap) {
            if (responseThreadMap.containsKey(reqId)) {
                LockSupport.unpark(responseThreadMap.get(reqId));
                log.info(" LockSupport.unpark:" + responseThreadMap.get(reqId).getName() + "---" + "reqId:" + reqId);
                responseThreadMap.remove(reqId);
            }
        }
    }

    @Override
    public Map<String, Object> getReport(String reqId) throws BusinessException {
        Map<String, Object> result = new HashMap<String, Object>();
        // A stored result is removed when it is returned, so only the first getReport after
        // completion gets Ok; a later call, with the id no longer listed, gets Fail.
        if (resultMap.containsKey(reqId)) {
            doResult(result, reqId, ResultEnum.Ok, false);
        } else if (reqList.contains(reqId)) {
            doResult(result, reqId, ResultEnum.Wait, false);
            //刷新超时记录时间
            timeOutMap.put(reqId, System.currentTimeMillis());
        } else {
            // Fail covers ids never added, cancelled, timed out, dropped after a worker error, or
            // whose result was already collected.
            doResult(result, reqId, ResultEnum.Fail, false);
        }
        return result;
    }

    /**
     * 拼装返回值结果
     */
    private void doResult(Map<String, Object> result, String reqId, ResultEnum resultEnum, boolean isNowRefresh) {
        log.info(Thread.currentThread().getName() + ":" + resultEnum.getKey() + "---" + "reqId:" + reqId);
        switch (resultEnum) {
            case Ok:
                result.put(resultCodeKey, ResultEnum.Ok.getKey());
                // Remove-and-return hands the data out once; the entry is gone afterwards.
                result.put(resultDataKey, resultMap.remove(reqId));
                break;
            case Wait:
                result.put(resultCodeKey, ResultEnum.Wait.getKey());
                result.put(resultMsgKey, ResultEnum.Wait.getName());
                // index is the 0-based position in reqList, or -1 if the id is no longer listed.
                result.put(resultIndexKey, reqList.indexOf(reqId));
                if (isNowRefresh) {
                    result.put(resultRefreshKey, refreshUnit);
                } else {
                    // Example: index 4 gives (4 + 1) * 1000 = 5000 ms before the next poll, and
                    // index -1 gives 0.
                    result.put(resultRefreshKey, (reqList.indexOf(reqId) + 1) * refreshUnit);
                }
                break;
            case Retry:
                result.put(resultCodeKey, ResultEnum.Retry.getKey());
                result.put(resultMsgKey, ResultEnum.Retry.getName());
                break;
            case Fail:
                result.put(resultCodeKey, ResultEnum.Fail.getKey());
                result.put(resultMsgKey, ResultEnum.Fail.getName());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean cancelReport(String reqId) throws BusinessException {
        // Cancelling leaves the request in reqQueue; a worker later finds the id missing from
        // reqList and skips it, and a parked caller is not woken but waits out its timeout.
        removeReqList(reqId);
        if (resultMap.containsKey(reqId)) {
            resultMap.remove(reqId);
        }
        // Returns true even when reqId was unknown.
        return true;
    }

    @Override
    public void init() {
        //初始化报表缓存
        CAPReportGuavaCache.instance.init();
        // Submits executeThreadCount long-running workers; the cached pool creates one named
        // thread for each.
        for (int i = 0; i < executeThreadCount; ++i) {
            /**
             * 将线程交给线程池处理
             */
            Executor e = new Executor();
            executorService.submit(e);
        }
        thread.setName("Report clean thread");
        thread.start();
    }

    /**
     * 报表处理线程
     */
    protected class Executor implements Runnable {
        @Override
        public void run() {
            // Loops until exit is set; take blocks while the queue is empty.
            while (!exit.get()) {
                String reqId = null;
                try {
                    Map<String, Object> reqMap = null;
                    reqMap = reqQueue.take();
                    if (reqMap != null) {
                        reqId = reqMap.get(reqIdKey).toString();
                        // Ids no longer listed were cancelled or timed out while queued, and they
                        // are skipped without a query.
                        if (reqList.contains(reqId)) {
                            ReportQueryParams reportQueryParams = new ReportQueryParams();
                            // If params is not a map, the query runs with an empty
                            // ReportQueryParams.
                            if (reqMap.get(reqParamsKey) instanceof Map) {
                                Map<String, Object> params = (Map) reqMap.get(reqParamsKey);
                                reportQueryParams.put("designId", params.get("designId"));
                                reportQueryParams.put("userId", params.get("userId"));
                                reportQueryParams.put("userConditions", params.get("userConditions"));
                            }
                            User user = userMap.get(reqId);
                            // Installs the requester's user in this worker's thread context for
                            // the query.
                            AppContext.putThreadContext("SESSION_CONTEXT_USERINFO_KEY", user);
                            // The result is stored before unpack so the woken caller finds it, and
                            // the id is delisted only afterwards so getReport meanwhile still
                            // answers Wait.
                            resultMap.put(reqId, reportApi.findResult(reportQueryParams));
                            log.info(" reportApi.findResult is run");
                            unpack(reqId);
                            removeReqList(reqId);
                        }
                    }
                } catch (Throwable e) {
                    // Any failure drops the bookkeeping and wakes the caller, which then finds no
                    // result and returns Wait; its next getReport returns Fail.
                    log.error("报表统计任务执行异常", e);
                    removeReqList(reqId);
                    unpack(reqId);
                }
            }
        }

    }

    /**
     * 清理超时请求线程
     */
    protected class CleanTimeOutReqExecutor implements Runnable {

        @Override
        public void run() {
            while (!exit.get()) {
                try {
                    // ConcurrentHashMap iterators tolerate the removals that cancelReport makes
                    // during the walk.
                    Iterator<String> ite = timeOutMap.keySet().iterator();
                    while (ite.hasNext()) {
                        String reqId = ite.next();
                        Long time = timeOutMap.get(reqId);
                        Long currentTimeMillis = System.currentTimeMillis();
                        // Example: a request stamped at 0 and checked at 130000 has 130000 >= 0 +
                        // 120000, so it is cancelled.
                        if (currentTimeMillis >= time + timeOut) {
                            //请求超时
                            log.info(reqId + "请求超时，需要清理");
                            cancelReport(reqId);
                        }
                    }
                    // With a two-minute pause between sweeps, a stale request is cleared between
                    // two and four minutes after its last touch.
                    Thread.sleep(timeOut);
                } catch (Throwable e) {
                    // Catching Throwable keeps the cleaner looping; an interrupt during sleep is
                    // logged and the loop continues.
                    log.error("清理报表超时请求异常", e);
                }
            }

        }
    }

    /**
     * 状态字典
     *
     */
    public enum ResultEnum {
        /**
         * Codes 100 to 103 are what callers read under the code key; the names serve as the
         * messages.
         */
        Ok("100", "立即响应"),
        Wait("101", "稍后刷新获取"),
        Retry("102", "已满"),
        Fail("103", "异常失败");
        private String name;
        private String key;

        private ResultEnum(String key, String name) {
            this.name = name;
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public String getKey() {
            return key;
        }

        /**
         * Linear scan by code; an unknown or null key throws IllegalArgumentException.
         */
        public static ResultEnum getEnumByKey(String key) {
            for (ResultEnum source : ResultEnum.values()) {
                if (source.getKey().equals(key)) {
                    return source;
                }
            }
            throw new IllegalArgumentException("未定义的枚举类型!key=" + key);
        }
    }

    @Override
    public int getCurentTaskBeforeCount(String reqId) throws BusinessException {
        // indexOf returns -1 for an unlisted id and 0 for the head, and both give 0; an id at
        // index 3 has 3 requests ahead of it.
        return reqList.indexOf(reqId) <= 0 ? 0 : reqList.indexOf(reqId);
    }

    @Override
    public int getTaskQueueSize() throws BusinessException {
        // Returns the fixed capacity of 100, not how many requests are queued now.
        return queueSize;
    }

    /**
     * Names pool threads with a counter that starts at 0 and advances once per created thread.
     */
    public class ReportTaskThreadFactory implements ThreadFactory {

        private AtomicInteger tag = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("Report deal thread：" + tag.getAndIncrement());
            return thread;
        }
    }
}
