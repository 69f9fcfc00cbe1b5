/*
 * Static helpers shared by the Redis cache code: process-wide settings (the IV5Environment and the
 * debug flag), shutdown tasks run by one hook thread, and wait/notify and logging wrappers. It
 * also wraps common task round trips, where each wrapper builds a RedisTaskObj, runs it through
 * RedisConnection.doTasks and turns a failed task into an ErrorCodeException. Conversion helpers
 * move longs to and from 8-byte arrays, encode keys as UTF-8 and combine the two-part server time
 * reply into one millisecond or nanosecond value.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import com.rentedex.cap4.cache.impl.ICacheMonitor;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.songjian.utils.ErrorCodeException;
import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.LogUtils;

import redis.clients.jedis.Response;

public class RedisUtils {

    private final static Log LOGGER = CtpLogFactory.getLog(RedisUtils.class);

    // 是否打印Debug日志
    private static boolean fDebug = false;

    // Redis使用的错误代码类型网络异常的错误代码
    public static final int C_iErrorCode_Network = 60000;

    // Log类型:Message消息
    public static final int C_iLogType_Message = 0;
    // Log类型:Info消息
    public static final int C_iLogType_Info = 1;
    // Log类型:Trace消息
    public static final int C_iLogType_Trace = 2;
    // Log类型:Debug消息
    public static final int C_iLogType_Debug = 3;
    // Log类型:Warn消息
    public static final int C_iLogType_Warn = 4;
    // Log类型:Error消息
    public static final int C_iLogType_Error = 5;

    // IV5Environment接口，通过该接口获取V5配置信息。测试时需要模拟这个接口来获取配置参数
    private static IV5Environment fV5Environment;

    public static IV5Environment getV5Environment() {
        return fV5Environment;
    }

    // 设置V5Environment接口，正常运行使用V5Environment_Run，测试时候可设置成V5Environment_Test
    public static void setV5Environment(IV5Environment aV5Environment) {
        fV5Environment = aV5Environment;
    }

    // 用于执行停止的任务，需要等待这些任务执行结束，程序才能退出
    private static class prvTerminalThread extends Thread {

        /**
         * Runnables in the order they were added; only addTerminalTask adds to it, while holding
         * the class lock.
         */
        private List<Runnable> fList;

        private prvTerminalThread() {
            this.setName("TerminalTaskThread");
            this.fList = new ArrayList<Runnable>();
        }

        @Override
        public void run() {
            // Runs every registered task in turn; an exception is logged and the loop moves on, so
            // one failing task does not keep the later ones from running.
            for (Runnable fRunnable : fList) {
                if (fRunnable == null) {
                    continue;
                }
                try {
                    fRunnable.run();
                } catch (Exception ex) {
                    LOGGER.error(ex.getMessage(), ex);
                }
            }
        }
    }

    // 总任务等待终止运行线程
    private static prvTerminalThread fThread;

    // 增加一个终止任务，多线程访问地方，建议使用synchronized同步
    public static synchronized void addTerminalTask(Runnable aRunnable) {
        if (aRunnable == null) {
            return;
        }
        // The hook thread is created and registered with the runtime only on the first non-null
        // task; because the method is synchronized, concurrent first calls cannot register two
        // hooks.
        if (fThread == null) {
            fThread = new prvTerminalThread();
            Runtime.getRuntime().addShutdownHook(fThread);
        }
        fThread.fList.add(aRunnable);
    }

    // 等待对象进入等待状态，使用同步锁。aObj等待的对象，aTime等待的时间，单位为毫秒
    // 如果等待时间为0，则永远等待
    public static void waitObject(Object aObj, long aTime) {
        // An interrupt ends the wait silently, so the caller cannot tell it from a timeout or a
        // notify and must re-check its own condition.
        try {
            synchronized (aObj) {
                aObj.wait(aTime);
            }
        } catch (InterruptedException ex) {
            // ignore
        }
    }

    // 通知线程退出等待状态，使用同步锁。aAll为True的时候通知所有等待中的对象，False只通知一个对象
    public static void notifyObject(Object aObj, boolean aAll) {
        // Object.notify and notifyAll require the caller to hold the object's monitor, hence the
        // synchronized block.
        synchronized (aObj) {
            if (aAll) {
                aObj.notifyAll();
            } else {
                aObj.notify();
            }
        }
    }

    // 通知事件
    public static void notifyEvent(ICacheMonitor aMonitor, int aEvent, String aState) {
        if (aMonitor == null) {
            return;
        }
        aMonitor.notifyEvent(aEvent, aState);
    }

    // 获取debug输出方式，对aClass类型的输出
    public static boolean getClassDebug(Class<?> aClass) {
        // The class argument is not consulted; every class gets the same global debug flag.
        return fDebug;
    }

    // 输出调试信息
    public static void outDebug(String aMsg) {
        if (aMsg == null) {
            return;
        }
        outLog(aMsg, C_iLogType_Debug);
    }

    // aType日志类型，aMsg输出字符串，输出日志
    public static void outLog(String aMsg, int aType) {
        // Message, Info, Trace and Debug all go to LogUtils debug output; Warn, Error and any
        // unknown type go to error output.
        switch (aType) {
            case C_iLogType_Message: {
                LogUtils.outDebugFmt(aMsg);
                break;
            }
            case C_iLogType_Info: {
                LogUtils.outDebugFmt(aMsg);
                break;
            }
            case C_iLogType_Trace: {
                LogUtils.outDebugFmt(aMsg);
                break;
            }
            case C_iLogType_Debug: {
                LogUtils.outDebugFmt(aMsg);
                break;
            }
            default: {
                LogUtils.outLog(LogUtils.C_iOutType_Error, aMsg);
            }
        }
    }

    // 输出调试信息
    public static void outDebugClass(Class<?> aClass, String aMsg, boolean... aFlags) {
        if (aMsg == null) {
            return;
        }
        outDebug("[" + aClass.getName() + "]" + aMsg);
    }

    // 创建一个ErrorCodeException，加了StackTrace数组，出错信息
    public static ErrorCodeException newErrorCodeExceptionStackTrace(int aErrorCode, String aMsg, StackTraceElement[] aStackTrace) {
        // Replaces the new exception's own trace with the given one, so the rethrown error shows
        // where the task originally failed.
        ErrorCodeException result = new ErrorCodeException(aErrorCode, aMsg);
        result.setStackTrace(aStackTrace);
        return result;
    }

    // 抛出一个对应的异常
    public static void raiseErrorCodeException(int aErrorCode, String aMessage) {
        throw new ErrorCodeException(aErrorCode, aMessage);
    }

    // 如果aValue为空则抛出异常，aFormat格式化字符串，args格式化字符串参数
    // 该方法主要用于省略条件判断
    public static void checkNull_Format(Object aValue, String aFormat, Object... args) {
        if (aValue == null) {
            ExceptionUtils.raiseExceptionFormat(aFormat, args);
        }
    }

    // 根据网络连接信息创建连接
    public static RedisConnection newConnection(RedisConfigObj aConfig, IRedisClusterInfo aRedisClusterInfo) {
        return new RedisConnection(aConfig, aRedisClusterInfo);
    }

    // 读取KEY对应的String信息
    public static String readString(RedisConnection aCon, String aKey) {
        RedisTaskObj fTask = RedisTaskObj.newReadStrObj(aKey);
        // 执行读取指令
        aCon.doTasks(fTask);
        // 判断是否读取成功，不成功抛出异常
        if (!fTask.isSuccess()) {
            raiseErrorCodeException(fTask.getErrorCode(), fTask.getErrorMsg());
        }
        try {
            // A result of another type throws ClassCastException here, which is passed on through
            // ExceptionUtils.
            return (String) fTask.getResult();
        } catch (Exception ex) {
            ExceptionUtils.raiseException(ex);
            return null;
        }
    }

    // 写入String结果信息
    public static void writeString(RedisConnection aCon, String aKey, String aValue) {
        RedisTaskObj fTask = RedisTaskObj.newWriteStrObj(aKey, aValue);
        aCon.doTasks(fTask);
        // 判断是否写入成功，不成功抛出异常
        if (!fTask.isSuccess()) {
            raiseErrorCodeException(fTask.getErrorCode(), fTask.getErrorMsg());
        }
    }

    // 执行批处理信息
    public static void doBatch(RedisConnection aCon, RedisTaskObj... aTasks) {
        // All tasks are sent before any is checked; only the first failed task in array order is
        // reported, and later failures are dropped with it.
        aCon.doTasks(aTasks);
        for (RedisTaskObj fTaskObj : aTasks) {
            if (!fTaskObj.isSuccess()) {
                raiseErrorCodeException(fTaskObj.getErrorCode(), fTaskObj.getErrorMsg());
            }
        }
    }

    public static void postTask(RedisConnection aCon, RedisTaskObj... aTasks) {
    }

    // 删除指定的关键字
    public static void delKeys(RedisConnection aCon, String... aKeys) {
        RedisTaskObj fTask = RedisTaskObj.newDelKeysObj(aKeys);
        aCon.doTasks(fTask);
        // 判断是否删除成功，不成功抛出异常
        if (!fTask.isSuccess()) {
            raiseErrorCodeException(fTask.getErrorCode(), fTask.getErrorMsg());
        }
    }

    // 从Redis服务器获取当前时间, aNano=True时获取纳秒级时间，False获取毫秒级时间
    public static long getServerTime(RedisConnection aCon, boolean aNano) {
        return aCon.getServerTime(aNano);
    }

    // 把long转换成byte[]，aValue需要输出的值
    public static byte[] long2Bytes(Long aValue) {
        // Absolute putLong writes big-endian at index 0 of the backing array, e.g. 1L becomes
        // seven zero bytes followed by 1; a null argument fails on unboxing.
        ByteBuffer fBuffer = ByteBuffer.allocate(8);
        fBuffer.putLong(0, aValue);
        byte[] result = fBuffer.array();
        return result;
    }

    public static byte[] getKeyBytes(String aKey) {
        ExceptionUtils.checkBlankStr(aKey, "key");
        try {
            // The blank check runs first, so empty keys never reach the encoder; UTF-8 is a
            // charset every Java platform must support.
            return aKey.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    // aData分为两段读取到的Time信息，aNanoTime为True表示读取Nano时间，否则读取毫秒时间
    public static Long parseSeverTime(List<String> aData, boolean aNanoTime) {
        if (aData == null) {
            return null;
        }
        // The first element is taken as seconds and the second as microseconds, the order in which
        // the Redis TIME reply gives them.
        Long result = 0l;
        for (String fStr : aData) {
            if (result == 0) {
                result = Long.parseLong(fStr);
                continue;
            }
            if (aNanoTime) {
                // For ["1700", "250000"] the nano branch gives (1700*1000000+250000)*1000 =
                // 1700250000000, and the milli branch gives 1700*1000 + 250000/1000 = 1700250.
                result = (result * 1000000l + Long.parseLong(fStr)) * 1000l;
            } else {
                result = result * 1000l + Long.parseLong(fStr) / 1000;
            }
        }
        return result;
    }

    // 获取返回值，
    @SuppressWarnings("unchecked")
    public static <T> T getResultValue(Response<?> aResponse, Class<T> aClass) {
        if (aResponse == null) {
            return null;
        }
        // aClass only fixes the type parameter; the cast is unchecked, so a wrong type surfaces as
        // ClassCastException where the caller uses the value.
        return (T) aResponse.get();
    }

    // 把byte[]转换成Long类型，aValue需要转换的byte[]
    public static Long bytesToLong(byte[] aValue) {
        if (aValue == null) {
            return null;
        }
        // The array must hold exactly 8 big-endian bytes: more overflow the buffer on put, and
        // fewer leave getLong short after flip, and both throw.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(aValue, 0, aValue.length);
        buffer.flip();//need flip 
        Long result = buffer.getLong();
        return result;
    }
}
