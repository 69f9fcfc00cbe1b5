/*
 * Serves cached objects from Redis, falling back to an object loader on a miss and writing the
 * loaded value back. init reads settings from the environment and the remote-cache config, builds
 * the cluster info and then the connection, so the other methods need init to have run. Reads,
 * writes and deletes go through RedisTaskObj tasks run on the connection, either waiting or not.
 * Alongside Redis, fExpireHash keeps a local put time per data key; reads record their age, and
 * once hits fall past half the TTL, expireTTL sends new TTLs to Redis and drops entries past the
 * TTL.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.ConfigItem_RemoteCache;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.impl.redisobj.CacheLogUtils;
import com.rentedex.cap4.cache.impl.redisobj.IRedisClusterInfo;
import com.rentedex.cap4.cache.impl.redisobj.IV5Environment;
import com.rentedex.cap4.cache.impl.redisobj.RedisClientInfo;
import com.rentedex.cap4.cache.impl.redisobj.RedisClusterInfo;
import com.rentedex.cap4.cache.impl.redisobj.RedisConfigObj;
import com.rentedex.cap4.cache.impl.redisobj.RedisConnection;
import com.rentedex.cap4.cache.impl.redisobj.RedisServerTime;
import com.rentedex.cap4.cache.impl.redisobj.RedisTaskObj;
import com.rentedex.cap4.cache.impl.redisobj.RedisUtils;
import com.rentedex.cap4.cache.inf.ICacheManager;
import com.rentedex.cap4.cache.inf.ICacheManagerId2;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjId2;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.songjian.utils.ArrayUtils;
import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.StringUtils;
import org.songjian.utils.VarParam;
import org.songjian.utils.json.JSONObject;

/**
 * Data keys and id2 keys are derived through fRedisClusterInfo; once the connection is marked
 * data-async, getFromCache skips Redis and loads directly.
 */
public class RedisCacheManager<T extends ICacheObj, C> extends AbsCacheManager<T, C>
		implements ICacheManagerId2<T, C> {

	private CacheLogUtils fCacheLogUtils;
	private RedisConfigObj fConfig;

	private RedisConnection fCon;
	private IRedisClusterInfo fRedisClusterInfo;
	
	/**
	 * TTL in seconds taken from fConfig; fHalfTTL is half of it by integer division, so 601 gives
	 * 300.
	 */
	private int fTTL;
	private int fHalfTTL;
	
	public RedisClientInfo[] getSlaveArryClientInfo() {
		return fSlaveArryClientInfo;
	}

	public IRedisClusterInfo getRedisClusterInfo() {
		return fRedisClusterInfo;
	}
	
	public RedisClientInfo getSalfClientInfo() {
		return fSalfClientInfo;
	}

	public RedisClientInfo getMasterClientInfo() {
		return fMasterClientInfo;
	}
	
	/**
	 * Local expiry record for one data key: fPutTime is in epoch seconds and fCallTTL holds the
	 * key's age at the latest hit, both read by testState.
	 */
	private class prvExpireInfo{
		private long   fPutTime;
		private int    fCallTTL;
		
		
		/**
		 * Returns C_iKeyState_Exp once the age is past fTTL. Past half the TTL it returns the TTL
		 * to send, otherwise C_iKeyState_OK. With TTL 600 and a hit at age 400, a call at age 450
		 * returns 550.
		 */
		private int testState(long aTime) {
			long fNowTTL =aTime-fPutTime;
			if(fNowTTL >fTTL) {//过期回收
				return C_iKeyState_Exp;
			}
			//加长过期
			if(fNowTTL >fHalfTTL) {
				return (int)(fTTL -fNowTTL +this.fCallTTL);
			}
			return C_iKeyState_OK;
		}
		
		/**
		 * Records the age at this hit as fCallTTL and bumps fUpdateTTLCount only when testState
		 * returns a positive TTL, meaning the key is past half its TTL but not expired; with TTL
		 * 600 and age 350 it returns 600-350+350=600 and counts.
		 */
		private void restCallTTL(long aTime) {
			this.fCallTTL =(int)(aTime-fPutTime);
			int fAddTTL =this.testState(aTime);
			if(fAddTTL>0) {
				fUpdateTTLCount.incrementAndGet();
			}
		}

		/**
		 * Moves fPutTime up to the time of the last recorded hit and clears fCallTTL, so the next
		 * testState measures age from that hit; a put at 1000 with fCallTTL 400 becomes 1400.
		 */
		private void expireTTL() {
			this.fPutTime +=this.fCallTTL;//加长过期
			this.fCallTTL =0;
		}
	}
	/**
	 * Keyed by the Redis data key from getDataKey, not the caller's key, so expireTTL and
	 * synchronizeSigns can match entries by data key.
	 */
	private Map<String ,prvExpireInfo >fExpireHash =new ConcurrentHashMap<>();

	/**
	 * Loads missing objects; init and setObjectLoader keep its loader the same as fObjectLoader.
	 */
	private LoaderBlockedTools<T, C> fLoaderBlocked;
	
	public RedisCacheManager(CacheLogUtils aCacheLogUtils, ICacheMonitor aCacheMonitor) {
		// Runs the no-arg constructor first so fLoaderBlocked exists before the log utils and
		// monitor are set.
		this();
		this.fCacheLogUtils = aCacheLogUtils;
		this.fMonitor =aCacheMonitor;
	}
	
	public RedisCacheManager() {
		super();
		fLoaderBlocked = new LoaderBlockedTools<T, C>();
	}
 
	private final void init_JedisConnetion() {
		// An invalid config raises an exception instead of opening a connection.
		if (!fConfig.isVaild()) {
			ExceptionUtils.raiseException("vaild redis config!");
		}

		this.fCon = RedisUtils.newConnection(this.fConfig, this.fRedisClusterInfo);
		this.fCon.initStartId();
	}

	/**
	 * Fills fConfig from the environment's Redis settings and sets this server's id;
	 * fSalfClientInfo must already exist, which init ensures.
	 */
	private void initTestData() {
		IV5Environment fV5Environment =RedisUtils.getV5Environment();

		fConfig = new RedisConfigObj();
		fConfig.setHost(fV5Environment.getRedisHost());
		fConfig.setPort(fV5Environment.getRedisPort());
		fConfig.setPassword(fV5Environment.getRedisPass());
		fConfig.setName(fV5Environment.getRedisServerName());
		fConfig.setDatabase(fV5Environment.getRedisDB());
		fConfig.setNotifyHost(fV5Environment.getNotifyHost());
		fConfig.setNotifyPort(fV5Environment.getNotifyPort());

		fSalfClientInfo.setId(fV5Environment.getServerId());
	}

	private RedisClientInfo fSalfClientInfo;
	private RedisClientInfo fMasterClientInfo;
	private RedisClientInfo[] fSlaveArryClientInfo;
	private ICacheMonitor fMonitor;

	@Override
	public void init(ConfigItem aConfigItem) throws Exception {
		// Created before initTestData, which writes the server id into it.
		fSalfClientInfo = new RedisClientInfo();
		ConfigItem_RemoteCache fConfigItem_RemoteCache =aConfigItem.getRemoteCacheInfo();
		
		initTestData();
		fConfig.setTTL(fConfigItem_RemoteCache.getTTL());
		fTTL =fConfig.getTTLSec();
		// A TTL of 600 seconds gives fHalfTTL 300, the age after which hits start extending the
		// key's TTL.
		fHalfTTL =fConfig.getTTLSec()/2;
		fSalfClientInfo.setMaster(fConfigItem_RemoteCache.isMaster());
		fSalfClientInfo.setNotifyUrl(fConfig.parseNotifyUrl(fConfigItem_RemoteCache.getNotifyUrl()));
		
		this.fObjectLoader = CacheManagerUtils.newRemoteObjectLoader(aConfigItem, ICacheObjectLoader.class);
		fLoaderBlocked.setObjectLoader(fObjectLoader);

		fRedisClusterInfo = new RedisClusterInfo(fSalfClientInfo, fConfig, new RedisServerTime(), fCacheLogUtils);
		fRedisClusterInfo.setCacheMonitor(fMonitor);

		IV5Environment fEnvironment =RedisUtils.getV5Environment();
		JSONObject fConfigObj =new JSONObject();
		fConfigObj.put("redis_host",fEnvironment.getRedisHost());
		fConfigObj.put("redis_port",fEnvironment.getRedisPort());
		fConfigObj.put("serverid", fEnvironment.getServerId());
		fConfigObj.put("logfile", CacheLogUtils.makeSaveFile());
		// Reports the Redis host, port, server id and log file to the monitor as a config event.
		RedisUtils.notifyEvent(this.fMonitor, ICacheMonitor.C_iEvent_Config, fConfigObj.toJSONString());
		
		// Opened last, since the connection needs both fConfig and fRedisClusterInfo.
		this.init_JedisConnetion();
	}

	/**
	 * Stores a fresh record stamped with the current epoch second, replacing any earlier one for
	 * the same data key and so restarting its local TTL count.
	 */
	private final void putExpireInfo_Key(String aKey) {
		String fKey =this.fRedisClusterInfo.getDataKey(aKey);
		
		prvExpireInfo fExpireInfo =new prvExpireInfo();
		fExpireInfo.fPutTime =System.currentTimeMillis()/1_000;
		this.fExpireHash.put(fKey, fExpireInfo);
	}
	
	/**
	 * Returns the cached value or loads it; a cached null, stored as an empty string, counts as a
	 * hit and is returned as null without calling the loader.
	 */
	@Override
	public T getFromCache(String aKey, C aContext) {
		CacheEngine.setDebugState(null);
		if (this.fCon.isDataAsync()) {
			return this.dirctloadObject(this.fLoaderBlocked, aKey, aContext);
		}

		VarParam<T> result = this.getFromRedisResult_Key(aKey);
		
		// Checked again because the connection may have entered data-async state during the Redis
		// read.
		if (this.fCon.isDataAsync()) {
			return this.dirctloadObject(this.fLoaderBlocked, aKey, aContext);
		}

		if (result != null) {
			CacheEngine.setDebugStateIfNull("from redis cache");	
			// Only keys put by this instance have a record; other hits skip the per-key
			// bookkeeping.
			prvExpireInfo fExpireInfo =this.fExpireHash.get(this.fRedisClusterInfo.getDataKey(aKey));
			if(fExpireInfo != null) {
				fExpireInfo.restCallTTL(System.currentTimeMillis()/1_000);
			}
			this.expireTTL();
			return result.getValue();
		}

		VarParam<T> fLoadData = new VarParam<T>();
		// The loaded value is written back only when loadObject returns 0 and the connection is
		// not in error, and the write does not wait.
		int fFrom = this.fLoaderBlocked.loadObject(aKey, aContext, fLoadData);
		
		if (!this.fCon.inConnectError())
		{
			if (fFrom == 0) {
				this.putToRedis_Key(aKey, fLoadData.getValue(), false);
				this.putExpireInfo_Key(aKey);
			}
		}

		return fLoadData.getValue();
	}
	
	/**
	 * Walks every record: expired ones are dropped from the map, and those past half the TTL get a
	 * new Redis TTL equal to testState's value (550 for TTL 600, last hit at age 400, now age 450)
	 * and have their put time moved to the last hit. Expire tasks are sent without waiting, then
	 * the counter is reset.
	 */
	private void expireTTL() {
		if(this.fUpdateTTLCount.get() <=0 ) return ;
		
		List<String> fRemoveList =new ArrayList<>();
		List<RedisTaskObj> fUpdateList =new ArrayList<RedisTaskObj>();
		
		long  fNowTime =System.currentTimeMillis()/1_000;
		for (Map.Entry<String, prvExpireInfo> fEntry : this.fExpireHash.entrySet()) { 
			
			int   fNowTTL =fEntry.getValue().testState(fNowTime);
			if(fNowTTL ==C_iKeyState_OK) {
				continue;
			}
			if(fNowTTL == C_iKeyState_Exp) {
				fRemoveList.add(fEntry.getKey());
			}
			
			// C_iKeyState_Exp is negative, so expired entries get no expire task here.
			if(fNowTTL >=0) {
				RedisTaskObj fTask =RedisTaskObj.newExpireTTLObj(fEntry.getKey(), fNowTTL);
				fUpdateList.add(fTask);
				
				fTask.setSendLog(
						RedisUtils.getClassDebug(RedisCacheManager.class)
						?String.format("[%s] expire redis ttl,key='%s'\r\n", RedisCacheManager.class.getName(),
								fEntry.getKey())
						:null);
				
				fEntry.getValue().expireTTL();
			}
		}
		
		if(fUpdateList.size() >0) {
			this.fCon.doTasksNoWait(ArrayUtils.listToArray(fUpdateList, RedisTaskObj.class));
		}
		
		for (String fKey : fRemoveList) {
			this.fExpireHash.remove(fKey);
		}
		this.fUpdateTTLCount.set(0);
	}
	
	/**
	 * States returned by testState; any other value is a TTL in seconds to send.
	 */
	public static final int C_iKeyState_OK =0;
	public static final int C_iKeyState_Exp =-2;
	
	/**
	 * Counts hits that landed past half the TTL; zero lets expireTTL skip the scan.
	 */
	private AtomicInteger fUpdateTTLCount =new AtomicInteger(0);

	/**
	 * Serializes aData to JSON, or to an empty string for null so a missing object is cached too;
	 * aSyn chooses the waiting doTasks or doTasksNoWait.
	 */
	private final void putToRedis_Key(String aKey, T aData, boolean aSyn) {
		String fKey = fRedisClusterInfo.getDataKey(aKey);

		RedisTaskObj fId2Task = null;
		String ftemp = null;

		if (aData == null) {
			ftemp = "";
		} else {
			ftemp = fObjectLoader.object2JsonStr(aData);
		}

		RedisTaskObj fTask = RedisTaskObj.newWriteStrObj(fKey, ftemp);

		// ICacheObjId2 values also get an entry in the id2 hash with the caller's key as field and
		// the cached server time as value, which removeAllId2Keys reads back.
		if (aData instanceof ICacheObjId2) {
			ICacheObjId2 fItem = (ICacheObjId2) aData;
			fId2Task = RedisTaskObj.newWriteId2Obj(fRedisClusterInfo.getId2Key(fItem.getId2()), aKey,
					this.fCon.getCachedServerTime() + "");
		}

		fTask.setSendLog(
				RedisUtils.getClassDebug(RedisCacheManager.class)
				?String.format("[%s] put data to redis,key='%s'\r\n", RedisCacheManager.class.getName(), fKey)
				:null);

		if (aSyn) {
			if (fId2Task == null) {
				this.fCon.doTasks(fTask);
			} else {
				this.fCon.doTasks(fTask, fId2Task);
			}
		}

		else {
			if (fId2Task == null) {
				this.fCon.doTasksNoWait(fTask);
			} else {
				this.fCon.doTasksNoWait(fTask, fId2Task);
			}
		}
	}

	/**
	 * Returns null when the connection is in error or Redis holds no value, so the caller loads;
	 * an empty stored string yields a VarParam holding null.
	 */
	private final VarParam<T> getFromRedisResult_Key(String aKey) {
		if (this.fCon.inConnectError()) {
			return null;
		}

		final String fKey = this.fRedisClusterInfo.getDataKey(aKey);
		final RedisTaskObj fTask = RedisTaskObj.newReadStrObj(fKey);

		fTask.setSendLog(
				RedisUtils.getClassDebug(RedisCacheManager.class)
				?String.format("[%s] get data from redis ,key='%s'\r\n", RedisCacheManager.class.getName(),
						fKey)
				:null);
		this.fCon.doTasks(fTask);

		if (fTask.isConnectionError()) {
			return null;
		}

		fTask.checkResultError();
		String fResult = (String) fTask.getResult();

		if (fResult == null) {// not in redis, caller loads it
			return null;
		}

		if (StringUtils.isBlank(fResult)) {
			return new VarParam<T>(null);
		}

		return new VarParam<T>(fObjectLoader.jsonStr2Object(fResult));
	}
	
  
	/**
	 * Writes synchronously, then starts a fresh local expiry record for the key.
	 */
	@Override
	public void put2Cache(String key, T aDataObject) {
		this.putToRedis_Key(key, aDataObject, true);
		this.putExpireInfo_Key(key);
	}

	/**
	 * Deletes the data key without waiting for Redis to reply.
	 */
	@Override
	public void remove(String aKey) {
		final String fKey = this.fRedisClusterInfo.getDataKey(aKey);
		final RedisTaskObj fTask = RedisTaskObj.newDelKeysObj(fKey);

		fTask.setSendLog(
				RedisUtils.getClassDebug(RedisCacheManager.class)
				?String.format("[%s] remove data to redis,key='%s'\r\n", RedisCacheManager.class.getName(),
						fKey)
				:null);
		this.fCon.doTasksNoWait(fTask);
	}

	@Override
	public boolean containsKey(String key) {
		ExceptionUtils.newUnsupportedOperationException("containsKey()");
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		ExceptionUtils.newUnsupportedOperationException("containsValue()");
		return false;
	}

	/**
	 * Maps each sign key to its data key in place, deletes them all in one waiting call, then
	 * drops their local expiry records, which use the same data keys. Returns early on an empty
	 * key list.
	 */
	@Override
	public void synchronizeSigns(List<SynchronizeSignInfo> aList) {
		String[] fKeys = SynchronizeSignInfo.list2Keys(aList);

		if (ArrayUtils.isBlankArray(fKeys)) {
			return;
		}
		for (int i = 0; i < fKeys.length; i++) {
			fKeys[i] = fRedisClusterInfo.getDataKey(fKeys[i]);
		}
		RedisTaskObj fTask = RedisTaskObj.newDelKeysObj(fKeys);
		this.fCon.doTasks(fTask);
		fTask.checkResultError();
		
		for (String fKey : fKeys) {
			this.fExpireHash.remove(fKey);
		}
	}

	@Override
	public void unInit() throws Exception {
		// fCon stays null if init failed or never ran.
		if (this.fCon != null) {
			this.fCon.uninit();
		}
	}

	/**
	 * Unwraps a CompositeCacheManager to its remote manager and returns it if that is a
	 * RedisCacheManager; otherwise returns null, including for null input.
	 */
	public static final <F extends ICacheObj, L> RedisCacheManager<F, L> findRedisCacheManager(
			ICacheManager<F, L> aManager) {
		if (aManager == null) {
			return null;
		}
		ICacheManager<F, L> result = aManager;
		if (result instanceof CompositeCacheManager) {
			CompositeCacheManager<F, L> fCompositeCacheManager = (CompositeCacheManager<F, L>) result;
			result = fCompositeCacheManager.getRemoteManager();
		}

		if (result instanceof RedisCacheManager) {
			return (RedisCacheManager<F, L>) result;
		}

		return null;
	}


	/**
	 * Reads the id2 hash, whose fields are caller keys written by putToRedis_Key, converts them to
	 * data keys and deletes them together with the hash itself, without waiting. Nothing is
	 * deleted if the hash is absent or empty.
	 */
	@Override
	public void removeAllId2Keys(String aId2) {
		RedisTaskObj fTask = RedisTaskObj.newHGetAll(this.fRedisClusterInfo.getId2Key(aId2));
		this.fCon.doTasks(fTask);

		if (fTask.getResult() == null) {
			return;
		}
		Map<String, String> fResultMap = (Map<String, String>) fTask.getResult();
		if (fResultMap.size() <= 0) {
			return;
		}

		String[] fDelKeys = new String[fResultMap.size()];

		int fIndex = 0;
		for (Map.Entry<String, String> fEntry : fResultMap.entrySet()) {
			fDelKeys[fIndex++] = this.fRedisClusterInfo.getDataKey(fEntry.getKey());
		}

		fTask = RedisTaskObj.newDelKeysObj(this.fRedisClusterInfo.getId2Key(aId2));
		this.fCon.doTasksNoWait(RedisTaskObj.newDelKeysObj(fDelKeys), fTask);
	}

	/**
	 * Sets both references so blocked loads and direct loads use the same loader.
	 */
	@Override
	public final void setObjectLoader(ICacheObjectLoader<T, C> aObjectLoader) {
		this.fLoaderBlocked.setObjectLoader(aObjectLoader);
		this.fObjectLoader = aObjectLoader;
	}

	/**
	 * Marks the connection data-async, after which getFromCache loads directly; the save-to-log
	 * flag passed to the cluster info is true only when setDataAsync returns false.
	 */
	@Override
	public void postDataAsync(Exception aPos) {
		boolean fSaveToLog = !this.fCon.setDataAsync(true);

		this.fRedisClusterInfo.saveDataAsyncInfo(fSaveToLog, System.currentTimeMillis(), aPos);
	}
}
