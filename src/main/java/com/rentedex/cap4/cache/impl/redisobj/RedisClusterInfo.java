/*
 * Keeps one process's view of a Redis-backed cache session shared by several servers. The session
 * has a random id and a start time, and the first writer stores both with SETNX; heartbeat,
 * connect-time and master/slave records live in further Redis keys and hashes. initStartId
 * registers this client and adopts whatever id and start time Redis already holds. sendHeartBeat
 * refreshes the server clock offset, reloads master and slave info every twentieth beat, and calls
 * reInit when the stored id has changed. reConnectRedisServer decides after a lost connection
 * whether to delete recently modified keys, flush the database or just re-register. Pipelined
 * exchanges go through doRedisCall, and state changes become connection logs through CacheLogUtils
 * once its SQLite store is ready.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import com.rentedex.cap4.cache.impl.ICacheMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.songjian.utils.ArrayListFixType;
import org.songjian.utils.ArrayUtils;
import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.JSONUtils;
import org.songjian.utils.StringUtils;
import org.songjian.utils.json.JSONArray;
import org.songjian.utils.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.exceptions.JedisConnectionException;

@SuppressWarnings("all")
/**
 * redis 集群 信息类
 */
public class RedisClusterInfo implements IRedisClusterInfo{
	/**启动http连接**/
	public static final int C_iState_StartConnect = 1;
	/**已连接**/
	public static final int C_iState_Connected = 2;
	/**连接失败**/
	public static final int C_iState_ConnectError = 3;
	/**重连**/
	public static final int C_iState_ReConnect = 4;
	/**缓存资源刷新**/
	public static final int C_iState_NotUseCache = 5;
	/**修改数据**/
	public static final int C_iState_ModifyData = 6;
	/**连接断开**/
	public static final int C_iState_DisConnect = 7;
	/**数据异步**/
	public static final int C_iState_DataAsync = 8;
	
	/**
	 * Splits a pipelined exchange into queuing commands and reading replies; doCalls must add each
	 * Response in a fixed order because onResult looks replies up by index.
	 */
	private interface IRedisCalls<T>{
		public void doCalls(Pipeline aPL,List<Response<?>> aRsList);
		
		/**
		 * Runs only after the pipeline has synced, so every Response in the list can be read.
		 */
		public T onResult(List<Response<?>> aRsList);
	}
	/**启动http连接**/
	public static final String C_sState_StartConnect = "startconnect";
	/**已连接**/
	public static final String C_sState_Connected = "connected";
	/**连接失败**/
	public static final String C_sState_ConnectError = "connecterror";
	/**重连**/
	public static final String C_sState_ReConnect = "reconnect";
	/**缓存资源刷新**/
	public static final String C_sState_NotUseCache = "notusecache";
	/**修改数据**/
	public static final String C_sState_ModifyData = "modifydata";
	/**连接断开**/
	public static final String C_sState_DisConnect = "disconnect";
	/**数据异步**/
	public static final String C_sState_DataAsync = "dataasync";
	
	/**当前服务信息**/
	private RedisClientInfo fRedisClientInfo;
	/**连接id**/
	private String fStartId;
	/**当前启动时间**/
	private long fStartTime;
	/**主机时间 工具包**/
	private RedisServerTime fServerTimeUtils;
	/**主机信息**/
	private RedisClientInfo fMasterInfo;
	/**从机信息**/
	private RedisClientInfo[] fSlaveArray;

	/**日志辅助**/
	private CacheLogUtils fCacheLogUtils;
	
	/**监视**/
	private ICacheMonitor fCacheMonitor;
	
	/**
	 * 修改的数据列表
	 */
	private ConcurrentHashMap<String,Long> fModifyData;

	/**
	 * 心跳发送次数/获取主机/从机信息标识
	 */
	private volatile long fHeatBeatCount;
	
	/**
	 * 连接服务时间
	 */
	private Long fConnectTime;
	
	/**
	 * 配置
	 */
	private RedisConfigObj fConfigObj;
	
	
	/**存在FLAG值的长度**/
	public static final int C_iLen_StartIdLen = 40;
	
	/**启动id**/
	private static final String C_sKey_StartId = "#capstartid";
	/**启动时间**/
	private static final String C_sKey_StartTime = "#capstarttime";
	/**主机**/
	private static final String C_sKey_MasterServer = "#capmasterserver";
	/**从机**/
	private static final String C_sKey_SlaveServer = "#capslaveserver";
	/**服务器心跳**/
	private static final String C_sKey_ServerHeatBeat = "#capheatbeat";
	/**服务器连接时间**/
	private static final String C_sKey_ServerConnectTime = "#capconnecttime";
	
	/**数据key**/
	private static final String C_sKey_DataKeyPrefix = "#data@";
	/**map数据**/
	private static final String C_sKey_Id2Prefix = "#id2@";
	
	/**异步Key**/
	private static final String C_sKey_DataAsync = "#dataasync";
	
	/**超过当前启动时间，毫秒**/
	private static final int C_lTime_OutOfStartTime = 1000 * 60;

	@Override
	public ICacheMonitor getCacheMonitor() {
		return fCacheMonitor;
	}

	@Override
	public void setCacheMonitor(ICacheMonitor aCacheMonitor) {
		this.fCacheMonitor = aCacheMonitor;
	}
	
	/**
	 * When no log helper is given, a private one is created and initialised, and an init failure
	 * is handed to ExceptionUtils.raiseException. The modify-data map is created here, so it is
	 * not null after construction.
	 */
	public RedisClusterInfo(RedisClientInfo aRedisClientInfo,RedisConfigObj aConfigObj,RedisServerTime aServerTimeUtils,CacheLogUtils aCacheLogUtils){
		this.fRedisClientInfo = aRedisClientInfo;
		this.fServerTimeUtils = aServerTimeUtils;
		this.fConfigObj = aConfigObj;
		this.fCacheLogUtils = aCacheLogUtils;
		if(fCacheLogUtils == null){
			fCacheLogUtils = new CacheLogUtils();
			try {
				this.fCacheLogUtils.init();
			} catch (Exception ex) {
				ExceptionUtils.raiseException(ex);
			}
		}
		this.fModifyData = new ConcurrentHashMap<String, Long>();
	}
	/**
	 * 数据key
	 * @param aKey
	 * @return
	 */
	@Override
	public final String getDataKey(String aKey) {
		// Prefixes keep cache data, id mappings and session bookkeeping keys apart; for key "abc"
		// this returns "#data@abc".
		return C_sKey_DataKeyPrefix + aKey;
	}

	@Override
	public final String getDataAsyncKey() {
		return C_sKey_DataAsync;
	}
	
	/**
	 * map映射
	 * @param aKey
	 * @return
	 */
	@Override
	public String getId2Key(String aKey){
		return C_sKey_Id2Prefix + aKey;
	}
	
	/**
	 * @return the fCacheLogUtils
	 */
	public CacheLogUtils getCacheLogUtils() {
		return fCacheLogUtils;
	}
	/**
	 * @param aCacheLogUtils the fCacheLogUtils to set
	 */
	public void setCacheLogUtils(CacheLogUtils aCacheLogUtils) {
		this.fCacheLogUtils = aCacheLogUtils;
	}

	/**
	 * Queues all commands of aCalls on one pipeline, syncs so every Response is filled, then lets
	 * onResult build the result; a null aCalls yields null without touching Redis.
	 */
	private final <T> T doRedisCall(Jedis aJedis,IRedisCalls<T> aCalls){
		if(aCalls == null){
			return null;
		}
		List<Response<?>> fRsList = new ArrayList<Response<?>>();
		Pipeline  fPL = aJedis.pipelined();
		try{
			aCalls.doCalls(fPL,fRsList);
			//保证前面的请求都执行完了
			fPL.sync();
			
			// Reading a Jedis Response before sync fails, so onResult must stay after the sync
			// call.
			T o1 = aCalls.onResult(fRsList);
			return o1;
		}finally{
			// The pipeline is closed even when doCalls or onResult throws; a close IOException is
			// rethrown as JedisConnectionException, so callers see one connection error type.
			try {
				fPL.close();
			} catch (IOException e1) {
				throw new JedisConnectionException(e1);
			}
		}
	}
	
	
	/**
	 * Server-clock estimate from RedisServerTime, based on the last offset update made in
	 * initStartId or sendHeartBeat.
	 */
	public final long getCurrentTime_Server(){
		return fServerTimeUtils.getServerTime();
	}
	
	public final Long toServerTime(Long aTime){
		return fServerTimeUtils.toServerTime(aTime);
	}
	
	public final Long toLocalTime(Long aTime){
		return fServerTimeUtils.toLocalTime(aTime);
	}	
	
	/**
	 * Registers this client and adopts the session id. SETNX stores the fresh 40-char id only if
	 * none exists, and the following GET returns whichever id is in Redis, so every client ends up
	 * with the first writer's id; the start time works the same way. Returns true when that id
	 * equals the one held before the call, which is logged as a reconnect; otherwise a connect is
	 * logged.
	 */
	@Override
	public final boolean initStartId(Jedis  aJedis){
		/**服务器时间**/
		final long fServerTime = parseSeverTime(aJedis.time(),false);
		/**本地当前时间**/
		long fLocalTime = System.currentTimeMillis();
		// Records a local/server pair, so later toServerTime and toLocalTime conversions use a
		// fresh offset.
		fServerTimeUtils.updateServerTime(System.currentTimeMillis(), fServerTime);
		
		fRedisClientInfo.setTime(fLocalTime);
		// Resetting the count makes the next heartbeat, at count 0, also reload master and slave
		// info.
		fHeatBeatCount = 0L;
		
		final String fOldStartId = fStartId;
		
		doRedisCall(aJedis, new IRedisCalls<String>() {
			private String fCurrentStartId = "";
			@Override
			public void doCalls(Pipeline aPL, List<Response<?>> aRsList) {
				// A new candidate id is generated on every call, but it only lands in Redis when
				// the start-id key is empty.
				fCurrentStartId = StringUtils.createValueName(C_iLen_StartIdLen);
				/**起始id**/
				aRsList.add(aPL.setnx(C_sKey_StartId, fCurrentStartId));
				aRsList.add(aPL.get(C_sKey_StartId));
				
				/**连接开始时间**/
				aRsList.add(plSetNx(aPL, C_sKey_StartTime, fServerTime));
				// Start time is written and read as a byte-encoded long, so it must be decoded
				// with bytesToLong, not read as text.
				aRsList.add(plget(aPL, C_sKey_StartTime));
				
				// Each client's connect time is kept in server time, in a hash field named by the
				// client id.
				aRsList.add(plHset(aPL, C_sKey_ServerConnectTime, fRedisClientInfo.getId(), fServerTime));
				
				String fClientInfo = fRedisClientInfo.toJSONString();
				// The master writes a single key, so a later master overwrites it; each slave owns
				// one field of the slave hash.
				if(fRedisClientInfo.isMaster()){
					aRsList.add(aPL.set(C_sKey_MasterServer, fClientInfo));
				}
				else{
					aRsList.add(aPL.hset(C_sKey_SlaveServer, fRedisClientInfo.getId(), fClientInfo));
				}
			}
			
			@Override
			public String onResult(List<Response<?>> aRsList) {
				// Indexes follow the add order in doCalls: 0 setnx id, 1 get id, 2 setnx time, 3
				// get time.
				int C_iIndex_getStratId = 1; 
				int C_iIndex_StartTime = 3;
			
				// Set inside the callback, so fStartId already holds the id from Redis when the
				// comparison after doRedisCall runs.
				fStartId =  getResultValue(aRsList.get(C_iIndex_getStratId),String.class);
				
				fStartTime =   getResultValueLong(aRsList.get(C_iIndex_StartTime));
				fConnectTime = fServerTime;
				IV5Environment fEnvironment = RedisUtils.getV5Environment();

				// Publishes the active configuration to the monitor as a config event JSON string.
				JSONObject fConfigJSON = new JSONObject();
				fConfigJSON.put("redis_host", fEnvironment.getRedisHost());
				fConfigJSON.put("redis_port", fEnvironment.getRedisPort());
				fConfigJSON.put("serverid", fEnvironment.getServerId());
				fConfigJSON.put("ttl", fConfigObj.getTTLSec());
				fConfigJSON.put("startid", fStartId);
				fConfigJSON.put("connectime", StringUtils.getDateStrFromLong(fConnectTime));
				fConfigJSON.put("logfile", CacheLogUtils.makeSaveFile());
				RedisUtils.notifyEvent(fCacheMonitor, ICacheMonitor.C_iEvent_Config, fConfigJSON.toJSONString());
				
				// The caller discards this return value; only the fields set above matter.
				return fCurrentStartId;
			}
		});

		// Example: holding id A while Redis still holds A gives true and a reconnect log; if Redis
		// now holds B, a connect is logged with ",oldConnectid=A" appended.
		boolean result = StringUtils.sameString(fStartId, fOldStartId);
		String fConnectedData = String.format("serverid=%s,ModifyData=%d,ConnectTime=%s",
				fRedisClientInfo.getId(),fModifyData.size(),ConnectLogObj.getTimeStr(fStartTime));
		if(result){
			addConnectLog(fStartId,System.currentTimeMillis(),C_sState_ReConnect,fConnectedData);
		}
		else{
			if(fOldStartId != null){
				fConnectedData  = fConnectedData + ",oldConnectid="+fOldStartId;
			}
			addConnectLog(fStartId,System.currentTimeMillis(),C_sState_Connected,fConnectedData);
		}
		return result;
	}
	

	/**
	 * Sends one heartbeat and checks whether the session id in Redis still matches; if it does
	 * not, the client re-registers through reInit and true is returned.
	 */
	@Override
	public boolean sendHeartBeat(Jedis  aJedis){
		// Captured before the check, so the previous id can label the modify-data log written by
		// reInit.
		final String fOldStartId = fStartId;
		Boolean fReInit = doRedisCall(aJedis, new IRedisCalls<Boolean>() {
			/**获取服务器**/
			private final boolean doGetClientServerInfo(){
				// Evaluated in doCalls and again in onResult with the same count, because the
				// count only increments at the end of onResult; both calls must agree or indexes 3
				// and 4 would be missing. Example: counts 0, 20 and 40 fetch the lists, counts 1
				// to 19 do not.
				return fHeatBeatCount % 20 == 0;
			}

			@Override
			public void doCalls(Pipeline aPL, List<Response<?>> aRsList) {
				/**heartbeat**/
				aRsList.add(plHset(aPL,C_sKey_ServerHeatBeat, fRedisClientInfo.getId(), getCurrentTime_Server()));
				/**id**/
				aRsList.add(aPL.get(C_sKey_StartId));
				/**time**/
				aRsList.add(aPL.time());
				/**主机从机配置**/
				if(doGetClientServerInfo()){
					aRsList.add(aPL.get(C_sKey_MasterServer));
					aRsList.add(aPL.hgetAll(C_sKey_SlaveServer));
				}
			}

			@Override
			public Boolean onResult(List<Response<?>> aRsList) {
				int C_iIndex_getStartId = 1;
				int C_iIndex_getTime = 2;
				int C_iIndex_MasterServer = 3; 
				int C_iIndex_SlaveServer = 4;
			
				String fCurrentStartId = getResultValue(aRsList.get(C_iIndex_getStartId),String.class);
				
				// The TIME reply is a list of strings; it is parsed with aNanoTime false and used
				// to refresh the clock offset.
				Long fServerTime = parseSeverTime(getResultValue(aRsList.get(C_iIndex_getTime),List.class),false);
				
				/**更新服务器时间**/
				fServerTimeUtils.updateServerTime(System.currentTimeMillis(), fServerTime);
				
				/**获取主机从机配置**/
				if(doGetClientServerInfo()){
					String fMasterStr = getResultValue(aRsList.get(C_iIndex_MasterServer),String.class);
					fMasterInfo = (RedisClientInfo) JSONUtils.parseJSonStr_Class(fMasterStr,RedisClientInfo.class);
					/**获取从机**/
					ArrayListFixType<RedisClientInfo> fSaveList=new ArrayListFixType<RedisClientInfo>(RedisClientInfo.class);
					Map<String,String> fSlaveMap = (Map<String,String>)getResultValue(aRsList.get(C_iIndex_SlaveServer),Map.class);
					// Slave entries that parse to null are skipped rather than stored.
					for (Map.Entry<String,String> fEntry : fSlaveMap.entrySet()) {
						RedisClientInfo ftemp = (RedisClientInfo) JSONUtils.parseJSonStr_Class(fEntry.getValue(),RedisClientInfo.class);
						if(ftemp == null){
							continue;
						}
						fSaveList.add(ftemp);
					}
					// Replaced wholesale, so a slave removed from the hash drops out of
					// fSlaveArray on the next fetch.
					fSlaveArray = (RedisClientInfo[]) fSaveList.exportArray();
					
					JSONObject fRuninfoObj = new JSONObject();
					fRuninfoObj.put("heartbeat_time", StringUtils.getDateStrFromLong(fServerTime));
					
					fRuninfoObj.put("master",fMasterStr);
					fRuninfoObj.put("master_info", getRunInfo(fMasterInfo));
					
					fRuninfoObj.put("slave_list", getSlaveArrayRunInfo(fSlaveArray));
					
					// The run-info event carries the heartbeat time, the raw master JSON, and
					// id/role pairs for the master and the slaves.
					RedisUtils.notifyEvent(fCacheMonitor, ICacheMonitor.C_iEvent_runInfo, fRuninfoObj.toJSONString());

				}
				/**更新次数**/
				fHeatBeatCount++;
				/**是否重新init**/
				return !StringUtils.sameString(fStartId, fCurrentStartId);
			}
		
		});
		
		// Re-registering after the id changed logs the keys modified under the old id, then adopts
		// the new id.
		if(fReInit){
			reInit(aJedis,fOldStartId);
		}
		
		return fReInit;
	}
	
	/**
	 * Reduces a client record to its id and master flag for monitor output; null in gives null
	 * out.
	 */
	private final JSONObject getRunInfo(RedisClientInfo aInfo){
		if(aInfo == null){
			return null;
		}
		JSONObject result = new JSONObject();
		result.put("id", aInfo.getId());
		result.put("ismaster", aInfo.isMaster());
		return result;
	}
	
	/**
	 * Returns an array in every case: empty for a blank input, with null entries skipped.
	 */
	private final JSONArray getSlaveArrayRunInfo(RedisClientInfo[] aSlaveArray){
		JSONArray result = new JSONArray();
		if(ArrayUtils.isBlankArray(aSlaveArray)){
			return result;
		}
		for (RedisClientInfo fInfo : aSlaveArray) {
			if(fInfo == null){
				continue;
			}
			result.add(getRunInfo(fInfo));
		}
		return result;
	}
	
	/**
	 * Only records the NotUseCache state under the given id; it returns null every time and does
	 * not touch Redis.
	 */
	public Boolean cacheDowngrade(Jedis  aJedis,String aStartId){
		this.addConnectLog(aStartId,System.currentTimeMillis(),C_sState_NotUseCache,"");
		return null;
	}

	/**
	 * Like the other log writers, this returns silently until CacheLogUtils reports its SQLite
	 * store ready, so earlier events are dropped.
	 */
	@Override
	public void saveOnErrorInfo(long aTime, Exception aEx) {
		/**数据库还没建立好**/
		if(!CacheLogUtils.isSQLiteOK()){
			return;
		}
		ConnectLogObj fConnectLogObj = new ConnectLogObj();
		fConnectLogObj.setConnectid(fStartId);
		fConnectLogObj.setTime(aTime);
		fConnectLogObj.setState(C_sState_ConnectError);
		fConnectLogObj.setEx(aEx);
		fConnectLogObj.setConfigObj(this.fConfigObj);
		fCacheLogUtils.saveConnectLogObj(fConnectLogObj);
	}
	
	@Override
	public void saveDataAsyncInfo(boolean aSaveLog,long aTime,Exception aEx){
		/**数据库还没建立好**/
		if(!CacheLogUtils.isSQLiteOK()){
			return;
		}		
		ConnectLogObj fConnectLogObj = new ConnectLogObj();
		fConnectLogObj.setConnectid(fStartId);
		fConnectLogObj.setTime(aTime);
		fConnectLogObj.setState(C_sState_DataAsync);
		fConnectLogObj.setEx(aEx);
		fConnectLogObj.setConfigObj(fConfigObj);
		if(aSaveLog){
			fCacheLogUtils.saveLogAndDataAsyncObj(fConnectLogObj);
		}
		else{
			fCacheLogUtils.saveDataAsyncObj(fConnectLogObj);
		}
	}
	
	@Override
	public void saveDisConnectInfo(long aTime){
		/**数据库还没建立好**/
		if(!CacheLogUtils.isSQLiteOK()){
			return;
		}		
		ConnectLogObj fConnectLogObj = new ConnectLogObj();
		fConnectLogObj.setConnectid(fStartId);
		fConnectLogObj.setTime(aTime);
		fConnectLogObj.setState(C_sState_DisConnect);
		fConnectLogObj.setConfigObj(fConfigObj);
		// The data field names the server, so disconnects from different servers can be told apart
		// in one log.
		fConnectLogObj.setData("serverid="+this.fRedisClientInfo.getId());
		fCacheLogUtils.saveConnectLogObj(fConnectLogObj);
	}
	private final void addConnectLog(String aStartId,long aTime,String aState,String aData){
		/**数据库还没建立好**/
		if(!CacheLogUtils.isSQLiteOK()){
			return;
		}		
		ConnectLogObj fConnectLogObj = new ConnectLogObj();
		fConnectLogObj.setConnectid(aStartId);
		fConnectLogObj.setTime(aTime);
		fConnectLogObj.setState(aState);
		fConnectLogObj.setData(aData);
		fConnectLogObj.setConfigObj(fConfigObj);
		fCacheLogUtils.saveConnectLogObj(fConnectLogObj);
	}
	
	/**
	 * Writes every tracked key with its modification time as one ModifyData log entry, "key:time;"
	 * per key, then empties the map. Example: {"a"->t1, "b"->t2} gives "a:T1;b:T2;" in map
	 * iteration order.
	 */
	private final void saveLostConnectModifyData(String aStartId){
		if(fModifyData == null || fModifyData.size() <= 0){
			return;
		}
		StringBuilder fb = new StringBuilder();
		for (Map.Entry<String,Long> fEntry : fModifyData.entrySet()) {
			fb.append(fEntry.getKey()).append(":").append(ConnectLogObj.getTimeStr(fEntry.getValue())).append(";");
		}
		/**记录连接断开到重连这段时间修改了那些缓存。方便对比。**/
		addConnectLog(aStartId,System.currentTimeMillis(),C_sState_ModifyData,fb.toString());
		fModifyData.clear();
	}
	/**
	 * 是否超过时间 默认超过C_lTime_OutOfStartTime  60 秒 
	 * @param aTime
	 */
	private final boolean outOfStartTime(long aTime){
		// Compared with the local clock and strictly greater: a time 61000 ms ago is out, one
		// exactly 60000 ms ago is not.
		long ftemp = System.currentTimeMillis() - aTime;
		return ftemp >  C_lTime_OutOfStartTime;
	}
	
	/**
	 * Order matters: modify data is logged under the old id before initStartId replaces fStartId,
	 * and fConnectTime stays null until initStartId sets it again.
	 */
	private final void reInit(Jedis aJedis,String aOldStartId){
		saveLostConnectModifyData(aOldStartId);
		fConnectTime = null;
		fHeatBeatCount = 0L;
		initStartId(aJedis);
	}
	
	/**
	 * Flushes the whole selected database, not only cache keys, before re-registering.
	 */
	private final void resetDB(Jedis  aJedis,String aStartId){
		aJedis.flushDB();
		reInit(aJedis,aStartId);
	}
	
	/**
	 * Keeps the keys modified within the last 60 s of local time; older entries are left out.
	 */
	private List<String> getClearCacheData(long aOutOfTime){
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String,Long> fItem : fModifyData.entrySet()) {
			/**查看是否在本次启动内**/
			if(outOfStartTime(fItem.getValue())){
				continue;
			}
			result.add(fItem.getKey());
		}	
		return result;
	}

	/**
	 * Deletes the recently modified keys in one pipeline and returns the number of keys Redis
	 * reported removed; with no such keys it returns 0 without a round trip.
	 */
	private Long sendClearCacheData(Jedis aJedis,long aOutOfTime){
		final List<String> fClearCacheData  = getClearCacheData(aOutOfTime);
		if(fClearCacheData.size() <= 0){
			return 0L;
		}

		Long resultCount = doRedisCall(aJedis, new IRedisCalls<Long>() {
			@Override
			public void doCalls(Pipeline aPL, List<Response<?>> aRsList) {
				int fStep = 300;
				ArrayListFixType<String> fList = new ArrayListFixType<String>(fStep,String.class);
				for(int i=0;i<fClearCacheData.size();i++){
					if(i % fStep != 0 && i != 0){
						String[] fDelKeys = (String[])fList.exportArray();
						fList.clear();
						aRsList.add(aPL.del(fDelKeys));
					}
					fList.add(fClearCacheData.get(i));
				}	
				if(fList.size() > 0){
					String[] fDelKeys = (String[])fList.exportArray();
					aRsList.add(aPL.del(fDelKeys));
				}
			}
			
			@Override
			public Long onResult(List<Response<?>> aRsList) {
				// Sums the DEL replies, each being the count of keys that call actually removed.
				Long result = 0L;
				for (Response<?> fItem : aRsList) {
					if(fItem == null){
						continue;
					}
					result = result +  (Long)fItem.get();
				}
				return result;
			}
		});
		return resultCount;
	}
	
	/**
	 * Decides recovery after a lost connection. No id in Redis means re-register and return true.
	 * A different id with no start time also means re-register. A different id started over 60 s
	 * ago means flush, then re-register. Otherwise recently modified keys are deleted before
	 * re-registering. In the last three cases the result is true only when no modified keys were
	 * tracked.
	 */
	public final boolean reConnectRedisServer(Jedis  aJedis){
		final String fOldStartId = fStartId;
		/**是否需要删除**/
		boolean result = fModifyData.size() <= 0 ;
		// The start time is read as a byte-encoded long and converted through fServerTimeUtils, so
		// outOfStartTime can compare it with the local clock.
		Long fOtherStartTime = toLocalTime(jedisGetLong(aJedis,C_sKey_StartTime));
		String fNowId = aJedis.get(C_sKey_StartId);
		if(StringUtils.isBlank(fNowId)){
			reInit(aJedis,fOldStartId);
			return true;
		}

		/**不是同一次启动**/
		if(!StringUtils.sameString(fNowId, fStartId)){
			if(fOtherStartTime == null){
				reInit(aJedis,fOldStartId);
				return result;
			}
			/**超过最大启动时间不进行数据更新**/
			if(this.outOfStartTime(fOtherStartTime)){
				this.resetDB(aJedis,fOldStartId);
				return result;
			}
		}
		// Reached when the id is unchanged, or when a different session started within the last 60
		// s.
		sendClearCacheData(aJedis, fOtherStartTime);
		// In the different-session branch, fStartId still holds this client's previous id here, so
		// the modify data is logged under that id.
		reInit(aJedis,fStartId);
		return result;
	}
	
	private static final byte[] getKeyBytes(String aKey){
		return RedisUtils.getKeyBytes(aKey);
	}

	private static final <T> T getResultValue(Response<?> aResponse,Class<T> aClass){
		return RedisUtils.getResultValue(aResponse,aClass);
	}

	/**
	 * Start time is stored through byte keys, so the raw reply is a byte array decoded as a long;
	 * an absent key gives null.
	 */
	private static final Long getResultValueLong(Response<?> aResponse){
		Object result = aResponse.get();
		if(result == null){
			return null;
		}
		return bytesToLong((byte[])result);
	}	
	
	private static final Long bytesToLong(byte[] aValue){
		return RedisUtils.bytesToLong(aValue);
	}

	public final static byte[] long2Bytes(Long aValue){
		return RedisUtils.long2Bytes(aValue);
	}

	public final static Long parseSeverTime(List<String> aData,boolean aNanoTime){
		return RedisUtils.parseSeverTime(aData,aNanoTime);
	}
	
	/**
	 * Values are stored as byte-encoded longs via long2Bytes, the format bytesToLong reads back.
	 */
	private static final Response<Long> plSetNx(Pipeline aPL,String aKey,long aValue){
		return aPL.setnx(getKeyBytes(aKey), long2Bytes(aValue));
	}
	
	private static final  Response<Long> plHset(Pipeline aPL,String aKey,String aField,long aValue){
		return aPL.hset(getKeyBytes(aKey), getKeyBytes(aField), long2Bytes(aValue));
	}
	
	protected static final Response<byte[]> plHget(Pipeline aPL,String aKey,String aField){
		return aPL.hget(getKeyBytes(aKey), getKeyBytes(aField));		
	}
	
	protected static final Response<byte[]> plget(Pipeline aPL,String aKey){
		return aPL.get(getKeyBytes(aKey));
	}
	
	/**
	 * Reads the key directly on the connection, outside any pipeline, and decodes the raw bytes as
	 * a long.
	 */
	private static final Long jedisGetLong(Jedis aJedis,String aKey){
		return bytesToLong(aJedis.get(getKeyBytes(aKey)));
	}
	/**
	 * @return the fStartId
	 */
	public String getStartId() {
		// The session id adopted from Redis and shared by clients of the same session; null before
		// the first initStartId.
		return fStartId;
	}
	/**
	 * @return the fStartTime
	 */
	public long getStartTime() {
		return fStartTime;
	}
	/**
	 * @return the fConnectTime
	 */
	public Long getConnectTime() {
		// Server time of the last registration; null before the first initStartId and while reInit
		// runs.
		return fConnectTime;
	}
	/**
	 * @return the fHeatBeatCount
	 */
	public long getHeatBeatCount() {
		// Heartbeats since the last registration; this value modulo 20 drives the master/slave
		// refresh.
		return fHeatBeatCount;
	}
	
	/**
	 * @return the fMasterInfo
	 */
	public RedisClientInfo getMasterInfo() {
		return fMasterInfo;
	}
	/**
	 * @param aMasterInfo the fMasterInfo to set
	 */
	public void setMasterInfo(RedisClientInfo aMasterInfo) {
		this.fMasterInfo = aMasterInfo;
	}
	
	/**
	 * @return the fSlaveArray
	 */
	public RedisClientInfo[] getSlaveArray() {
		// Rebuilt on heartbeats whose count is a multiple of 20; null until the first such fetch
		// or a setter call.
		return fSlaveArray;
	}
	/**
	 * @param aSlaveArray the fSlaveArray to set
	 */
	public void setSlaveArray(RedisClientInfo[] aSlaveArray) {
		this.fSlaveArray = aSlaveArray;
	}

	
}
