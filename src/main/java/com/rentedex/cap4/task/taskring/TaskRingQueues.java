/*
 * Holds pending task rings in one queue per form id and hands them out in rotation across those
 * queues, while tracking which rings are currently running. putRing files each ring under its lock
 * info's form id and creates the queue on first use. getRing walks the queues in turn and asks
 * each queue's head ring whether it may start, given a snapshot of the running list. A ring that
 * is handed out stays in the running list until removeRunningTask drops it. No method in this
 * class removes a queue once it has been created.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.cap4.task.ITaskRing;
import com.rentedex.cap4.task.RunningTaskInfo;
import com.rentedex.cap4.task.TaskLockObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 环形队列管理
 * 按表单定义管理，出队使用轮询的方式
 */
public class TaskRingQueues{
	//prvFormId-PrvQueueInfo,
	private ConcurrentHashMap<Long,PrvQueueInfo> hashMap = new ConcurrentHashMap<Long,PrvQueueInfo>();
	// 用List表单定义Id队列进行轮询。此处使用读写锁
	private ReadWriteList<PrvQueueInfo> formDefineList = new ReadWriteList<PrvQueueInfo>();
	
	/**
	 * Shared rotation counter that getRing reads modulo the queue count: with 3 queues, a value of
	 * 7 selects queue 1. It is set back to 0 once it passes 100000.
	 */
	private AtomicInteger getIndex = new AtomicInteger(0);
	
	//保存当前运行的Task对象
	private ArrayList<RunningTaskInfo> runningTasks = new ArrayList<RunningTaskInfo>();
	
	/**
	 * One form's FIFO of rings, plus the time it was first seen empty. Only the head ring is
	 * checked for start, so a head that is not allowed holds back every ring behind it.
	 */
	private class PrvQueueInfo{
		private ConcurrentLinkedQueue<ITaskRing> ringQueue;
		private long lastTime;             //记录队列空置的第一次时间点
		private long prvFormId;
		
		private PrvQueueInfo(long formDefineId){
			this.prvFormId = formDefineId;
			this.ringQueue = new ConcurrentLinkedQueue<ITaskRing>();
			this.lastTime = 0;
		}
		
		private ITaskRing pollTask(){
			if (ringQueue.isEmpty()){
				// Keeps the first moment of an empty stretch rather than the latest poll;
				// offerTask sets it back to 0.
				if (lastTime == 0) lastTime = System.currentTimeMillis(); 
				return null;
			}
			
			// The peek, the allowExecute check and the poll run under the queue's lock. Without
			// it, two threads could both pass the check, or one could take the ring another thread
			// approved. The locks are taken in this order: this queue, then runningTasks.
			synchronized(ringQueue){
				RunningTaskInfo[] runningTaskObjArray = getRunningTasks();
				//先取第一个队列数据在判断是否可以执行
				ITaskRing peekObj = this.ringQueue.peek();
				if (peekObj != null){
					//执行第一个环进行是否处理需要执行的条件
					if (!peekObj.allowExecute(runningTaskObjArray)) return null;
					//取出要执行的任务
					ITaskRing tempObj = this.ringQueue.poll();
					// The ring is recorded as running before it is returned, so the next
					// allowExecute check in any queue sees it in the snapshot.
					if (tempObj != null) {
						//表示新开始一个任务
						newRunningTasks(tempObj);
					}
					return tempObj;
				}
				return null;
			}
		}
		
		/**
		 * 新建一个RunningTaskInfo,记录正在执行的信息
		 * @param tempObj
		 */
		private void newRunningTasks(ITaskRing tempObj){
			RunningTaskInfo tempRunningObj = new RunningTaskInfo(tempObj);
			synchronized(runningTasks){
				runningTasks.add(tempRunningObj);
			}
		}
        /**
         * 入队
         * @param tempObj
         */
		private void offerTask(ITaskRing tempObj ){ 
			if (tempObj == null) return;
			this.ringQueue.offer(tempObj);
			//队列不为空,重置最后为空的时间点
			this.lastTime = 0;
		}
		/**
		 * 取第一个任务的TaskId
		 */
		private long getFirstTaskId(){
			if (this.ringQueue.isEmpty()) return 0;
			return this.ringQueue.peek().getLockInfo().getTaskId();
        }
		/**
		 * 获取第一节点的任务
		 * @param aCount 环形队列中节点的个数
		 * @return
		 */
		private String getFirstTaskJSonInfo(int aCount){
			if (this.ringQueue.isEmpty()) return String.format("{\"count\":%d}",aCount);
			ITaskRing fRing = this.ringQueue.peek();
			AbsTaskRing fSTaskRing = (AbsTaskRing)fRing;
			return fSTaskRing.getTaskJSonInfo(aCount);
		}
		
	}
	
	/**
	 * 添加一个环
	 * @param fTaskRing
	 */
	public final void putRing(ITaskRing fTaskRing) {
		if (fTaskRing == null) return;
		AbsTaskRing fInitRing = (AbsTaskRing)fTaskRing;
		fInitRing.initTaskNum();//初始化执行的数字内容,方便排序查询
		
		TaskLockObj taskLockObj = fTaskRing.getLockInfo();
		PrvQueueInfo qObj = this.hashMap.get(taskLockObj.getFormId());
		if (qObj == null) {
			qObj = new PrvQueueInfo(taskLockObj.getFormId());
			// When two callers create a queue for the same new form id, putIfAbsent keeps the
			// first one. Only that winner joins the rotation list, and the loser switches to it,
			// so each form id appears once in formDefineList.
			PrvQueueInfo tempObj = this.hashMap.putIfAbsent(taskLockObj.getFormId(), qObj);
			if (tempObj == null) {
				//不存在将新队列进行定义
				this.formDefineList.add(qObj);
			}
			else qObj = tempObj;
		}
		qObj.offerTask(fTaskRing);
	}

	public final boolean isEmptyQueue() {		
		int count = formDefineList.size();
		if (count <= 0) return true;
		PrvQueueInfo[] queueArray = new PrvQueueInfo[count];
		queueArray = formDefineList.toArray(queueArray);
		for (PrvQueueInfo queueItem : queueArray){
			if (queueItem == null) continue;			
			if (!queueItem.ringQueue.isEmpty()) return false;
		}
		return true;
	}

	public final int runningTaskCount() {
		synchronized(runningTasks){
		  return runningTasks.size();
		}
	}

	/**
	 * 取环形执行对象
	 * @return
	 */
	public final ITaskRing getRing() {
		ITaskRing rtnObj = null;		
		// listCount is fixed when the call starts, and the modulo keeps every index below it. A
		// queue added during this call is not reached until a later call.
		int listCount = formDefineList.size();
		if (listCount <= 0) return null; //此处无锁也OK
		int pollIndex = 0;//记录总的跑的次数
		while(!formDefineList.isEmpty()) {
			int defineIndex = getIndex.getAndIncrement();//并发取顺序值
			defineIndex = defineIndex % listCount;
			PrvQueueInfo queueInfo = formDefineList.getNotThrow(defineIndex);			
			// pollIndex counts attempts; with listCount 3, a fourth failed poll ends the loop and
			// the call returns null.
			pollIndex++;
			if (queueInfo == null) continue;			
			rtnObj = queueInfo.pollTask();
			if (rtnObj != null) break;
			if (pollIndex > listCount) break;//一轮空的跑一圈都不成功就算
		}
		if (getIndex.get() > 100000) getIndex.set(0);
		return rtnObj;
	}

	/**
	 * 移除执行中的Task对象
	 * @param aTaskRing
	 * @return 返回当前项在集合中的索引
	 */
	public final int removeRunningTask(ITaskRing aTaskRing) {
		synchronized(runningTasks){
			for (int i = 0; i < runningTasks.size(); i++){
				RunningTaskInfo fItem = runningTasks.get(i);
				// Matches by identity rather than equals. Returns the entry's index before
				// removal, or -1 when the ring is not running.
				if (fItem.getTaskRing() == aTaskRing){
					runningTasks.remove(i);
					return i;
				}
			}
			return -1;
		}
	}
	/**
	 * 取当前执行任务的执行信息
	 * @return
	 */
	public String getRunningTaskInfo() {
		synchronized(runningTasks){
			// Each entry's toString is wrapped in braces, so two entries give [{a},{b}] and none
			// gives [].
			RunningTaskInfo[] runningTaskObjArray = getRunningTasks();
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			RunningTaskInfo tempObj;
			for (int i = 0; i < runningTaskObjArray.length; i++){
				if (i != 0) sb.append(",");
				sb.append("{");
				tempObj = runningTaskObjArray[i];
				sb.append(tempObj.toString());
				sb.append("}");
			}			
			sb.append("]");
			return sb.toString();
		}
	}
	
	/**
	 * 取当前正在执行的队列
	 * @return
	 */
	public RunningTaskInfo[] getRunningTasks() {
		synchronized(runningTasks){
			return this.runningTasks.toArray(new RunningTaskInfo[0]);
		}
	}
	
	/**
	 * 取当前表单定义触发队列的分析信息
	 */
	public Map<Long,String> getRingQueueFormInfo() {
		HashMap<Long,String> analyzedTaskMap = new HashMap<Long,String>();
		for (Map.Entry<Long,PrvQueueInfo> entry : this.hashMap.entrySet()) {
			// Each form id maps to the head ring's JSON from getTaskJSonInfo with the queue size,
			// or {"count":0}-style text when the queue is empty.
			analyzedTaskMap.put(entry.getKey(),entry.getValue().getFirstTaskJSonInfo(entry.getValue().ringQueue.size()));
		}
		return analyzedTaskMap;
	}

}
