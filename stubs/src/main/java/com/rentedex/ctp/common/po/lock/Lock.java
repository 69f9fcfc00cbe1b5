/* Stand-in for the platform's resource lock record: only the members this module calls. Held in memory by the lock
 * manager. */
package com.rentedex.ctp.common.po.lock;

import java.io.Serializable;

public class Lock implements Serializable {

    private static final long serialVersionUID = 1L;

    private long owner;

    private long resourceId;

    private int action;

    private String from;

    private long lockTime;

    private boolean heartbeat;

    private long lastHeartbeat;

    public Lock() {
    }

    public Lock(long owner, long resourceId, int action, String from, boolean heartbeat, long now) {
        this.owner = owner;
        this.resourceId = resourceId;
        this.action = action;
        this.from = from;
        this.heartbeat = heartbeat;
        this.lockTime = now;
        this.lastHeartbeat = now;
    }

    /** The member holding the lock. */
    public long getOwner() {
        return owner;
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    /** What the lock is for (-1: any action). */
    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    /** The client the lock was taken from (a login sign name), or null. */
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** When the lock was taken (milliseconds). */
    public long getLockTime() {
        return lockTime;
    }

    public void setLockTime(long lockTime) {
        this.lockTime = lockTime;
    }

    /** Whether the lock lives by heartbeats rather than by its age. */
    public boolean isHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(boolean heartbeat) {
        this.heartbeat = heartbeat;
    }

    public long getLastHeartbeat() {
        return lastHeartbeat;
    }

    public void setLastHeartbeat(long lastHeartbeat) {
        this.lastHeartbeat = lastHeartbeat;
    }

    @Override
    public String toString() {
        return "Lock[resource=" + resourceId + ", action=" + action + ", owner=" + owner + ", from=" + from + "]";
    }
}
