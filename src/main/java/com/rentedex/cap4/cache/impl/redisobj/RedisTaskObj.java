/*
 * Carries one Redis operation and its outcome between the thread that asks for it and the code
 * that runs it on a connection. A static factory sets the action code, the key or keys, the
 * second-level key and the value; the runner then stores a result or calls assignException. The
 * asking thread blocks in waitTaskEnd until the end flag is set, by notifyWaitTaskObj or
 * assignException. Afterwards checkResultError, isSuccess or isConnectionError read the outcome,
 * and checkResultError rethrows a failure with the stack trace that was saved.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import org.songjian.utils.ArrayUtils;
import org.songjian.utils.ErrorCodeException;
import org.songjian.utils.ExceptionUtils;

public class RedisTaskObj {

    // 执行方法：1写String，2读String，3读Id2对象，4写Id2对象，5删Id2对象，
    // 6读取Map所有数据，7删除多个Key，8写long，9读long，10设置TTL
    private int fAction = 0;
    // 默认Key值，读取，删除，写入都有这个值
    private String[] fKey;
    // 存储对象，一般是1级Key Map的Key，2级Key
    private String fKey2;
    // 写入second级别对象的值，一般是2级Key对应的值
    private Object fValue;
    // 返回值
    private Object fResult;
    // 发生错误的错误消息
    private String fErrorMsg;
    // 发送错误的错误代码
    private int fErrorCode = 0;
    // 是否返回成功
    private boolean fSuccess;

    // True等待结束，False标识不用等待结束
    private volatile boolean fWaitNotify;
    // 结束任务标志，写过去返回值或者发生异常都设置True表示结束任务
    private volatile boolean fEndTask = false;
    /**
     * Stack trace copied from the exception passed to assignException, so checkResultError can
     * rethrow with the trace of the place where the task failed.
     */
    private StackTraceElement[] fStackTrace;
    // 用于测试存储发送过去的字符串消息
    private String fSendLog;

    /**
     * A new task counts as successful until assignException marks it failed, so a task that simply
     * finishes needs no extra success flag.
     */
    public RedisTaskObj() {
        fSuccess = true;
        fStackTrace = null;
    }

    public String getKey2() {
        return this.fKey2;
    }

    public void setKey2(String aKey2) {
        this.fKey2 = aKey2;
    }

    public StackTraceElement[] getStackTrace() {
        return this.fStackTrace;
    }

    public void setStackTrace(StackTraceElement[] aStackTrace) {
        this.fStackTrace = aStackTrace;
    }

    public boolean isWaitNotify() {
        return this.fWaitNotify;
    }

    public void setWaitNotify(boolean aWaitNotify) {
        this.fWaitNotify = aWaitNotify;
    }

    public boolean isEndTask() {
        return this.fEndTask;
    }

    public void setEndTask(boolean aEndTask) {
        this.fEndTask = aEndTask;
    }

    public int getAction() {
        return this.fAction;
    }

    public void setAction(int aAction) {
        this.fAction = aAction;
    }

    /**
     * Single-key actions keep their key as the first element of the key array, so this returns
     * null when no key was set and element 0 otherwise.
     */
    public String getKey() {
        if (fKey == null) {
            return null;
        }
        return fKey[0];
    }

    /**
     * Wraps one key in a one-element array so single-key and multi-key actions share the same
     * field; null clears the keys.
     */
    public void setKey(String aKey) {
        if (aKey == null) {
            fKey = null;
        } else {
            fKey = new String[]{aKey};
        }
    }

    public void setKeys(String[] aKey) {
        this.fKey = aKey;
    }

    public String[] getKeys() {
        return fKey;
    }

    public Object getValue() {
        return this.fValue;
    }

    public void setValue(Object aValue) {
        this.fValue = aValue;
    }

    public Object getResult() {
        return this.fResult;
    }

    public void setResult(Object aResult) {
        this.fResult = aResult;
    }

    public String getErrorMsg() {
        return this.fErrorMsg;
    }

    public void setErrorMsg(String aErrorMsg) {
        this.fErrorMsg = aErrorMsg;
    }

    public int getErrorCode() {
        return this.fErrorCode;
    }

    public void setErrorCode(int aErrorCode) {
        this.fErrorCode = aErrorCode;
    }

    public boolean isSuccess() {
        return this.fSuccess;
    }

    public void setSuccess(boolean aSuccess) {
        this.fSuccess = aSuccess;
    }

    public String getSendLog() {
        return this.fSendLog;
    }

    public void setSendLog(String aSendLog) {
        this.fSendLog = aSendLog;
    }

    /**
     * Each factory fixes the action code from the list on fAction and fills only the fields that
     * action reads, e.g. a read of a second-level value gets action 3, the first-level key and
     * fKey2.
     */
    public static final RedisTaskObj newReadStrObj(String aKey) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(2);
        result.setKey(aKey);
        return result;
    }

    public static final RedisTaskObj newReadId2Obj(String aId2, String aKey) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(3);
        result.setKey(aId2);
        result.setKey2(aKey);
        return result;
    }

    public static final RedisTaskObj newWriteId2Obj(String aId2, String aKey, String aValue) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(4);
        result.setKey(aId2);
        result.setKey2(aKey);
        result.fValue = aValue;
        return result;
    }

    // 读取Map所有数据
    public static final RedisTaskObj newHGetAll(String aHKey) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(6);
        result.setKey(aHKey);
        return result;
    }

    public static final RedisTaskObj newDelId2Obj(String aId2, String aKey) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(5);
        result.setKey(aId2);
        result.setKey2(aKey);
        return result;
    }

    /**
     * Checks the key array with ExceptionUtils before building the task, then stores the array
     * itself as the key list for action 7.
     */
    public static final RedisTaskObj newDelKeysObj(String... aKeys) {
        ExceptionUtils.assertFormatNot(ArrayUtils.isBlankArray(aKeys), "keys is blank string array!");
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(7);
        result.setKeys(aKeys);
        return result;
    }

    public static final RedisTaskObj newWriteStrObj(String aKey, String aValue) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(1);
        result.setKey(aKey);
        result.fValue = aValue;
        return result;
    }

    public static final RedisTaskObj newReadLongObj(String aKey) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(9);
        result.setKey(aKey);
        return result;
    }

    /**
     * The TTL travels in the value field as an Integer, so asLongValue on this task would fail
     * with ClassCastException.
     */
    public static final RedisTaskObj newExpireTTLObj(String aKey, int aTTL) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(10);
        result.setKey(aKey);
        result.setValue(Integer.valueOf(aTTL));
        return result;
    }

    public static final RedisTaskObj newWriteLongObj(String aKey, Long aValue) {
        RedisTaskObj result = new RedisTaskObj();
        result.setAction(8);
        result.setKey(aKey);
        result.fValue = (Object) aValue;
        return result;
    }

    /**
     * Plain casts: they return null for a missing value and throw ClassCastException when the
     * stored value is another type, such as the Integer TTL.
     */
    public final String asStringValue() {
        if (fValue == null) {
            return null;
        }
        return (String) fValue;
    }

    public final Long asLongValue() {
        if (fValue == null) {
            return null;
        }
        return (Long) fValue;
    }

    /**
     * Encodes the stored Long as 8 big-endian bytes through RedisUtils.long2Bytes; null stays null
     * instead of failing on unboxing.
     */
    public final byte[] getLongValueBytes() {
        if (fValue == null) {
            return null;
        }
        return RedisUtils.long2Bytes((Long) fValue);
    }

    /**
     * Registers the waiter before looping so notifyWaitTaskObj will act, then re-checks the
     * volatile end flag at least once a second. A missed notify therefore delays the return by at
     * most about a second. Interrupts are swallowed, so the thread keeps waiting until the task
     * ends.
     */
    public final void waitTaskEnd() {
        fWaitNotify = true;
        while (!fEndTask) {
            synchronized (this) {
                try {
                    wait(1000);
                } catch (InterruptedException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * An ErrorCodeException keeps its own code, and any other exception gets aErrorCode. The end
     * flag is set without a notify, so a thread in waitTaskEnd sees the failure at its next
     * one-second poll.
     */
    public final void assignException(Exception aEx, int aErrorCode) {
        if (aEx instanceof ErrorCodeException) {
            setErrorCode(((ErrorCodeException) aEx).getErrorCode());
        } else {
            setErrorCode(aErrorCode);
        }
        fErrorMsg = aEx.getMessage();
        fSuccess = false;
        fEndTask = true;
        fStackTrace = aEx.getStackTrace();
    }

    public final void assignException(Exception aEx) {
        assignException(aEx, 99999);
    }

    /**
     * Sets the end flag and wakes waiters only when waitTaskEnd has already registered one;
     * otherwise it returns without changing anything.
     */
    public final void notifyWaitTaskObj() {
        if (!fWaitNotify) {
            return;
        }
        fEndTask = true;
        RedisUtils.notifyObject(this, true);
    }

    /**
     * True only for a failed task whose error code equals RedisUtils.C_iErrorCode_Network (60000).
     */
    public final boolean isConnectionError() {
        if (fSuccess) {
            return false;
        }
        return (fErrorCode == RedisUtils.C_iErrorCode_Network);
    }

    /**
     * Rebuilds an ErrorCodeException from the saved code, message and stack trace and throws it;
     * successful tasks return at once.
     */
    public final void checkResultError() {
        if (fSuccess) {
            return;
        }
        ErrorCodeException fEx = RedisUtils.newErrorCodeExceptionStackTrace(fErrorCode, fErrorMsg, fStackTrace);
        ExceptionUtils.raiseException(fEx);
    }
}
