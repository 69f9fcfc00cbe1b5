/*
 * Front manager that picks one concrete Id2 cache manager during init and forwards the get, put,
 * remove, sign and id2 calls to it. init must run first. It stores the config, optionally installs
 * the environment class named in the custom info, and chooses a direct-load, Redis or local
 * manager. It then hands that manager to the table listener registered in the constructor. Each
 * choice and state change is sent to the shared CAP4DataCacheMonitor, which therefore reports the
 * cache type, config and run state.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.ConfigItem_RemoteCache;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.TrackTableListener_CAP4Dynamic;
import com.rentedex.cap4.cache.impl.redisobj.CacheLogUtils;
import com.rentedex.cap4.cache.impl.redisobj.IV5Environment;
import com.rentedex.cap4.cache.impl.redisobj.RedisUtils;
import com.rentedex.cap4.cache.inf.ICacheManagerId2;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMProxyDriver;
import com.rentedex.ctp.util.Strings;

import java.util.List;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.json.JSONObject;

/**
 * Id2函数键值对的对象缓存.
 *
 * @param <T>		缓存对象类型
 * @param <C>		Object context info
 */
public class CAP4DataCacheManager<T extends ICacheObj, C> extends AbsCacheManager<T, C> implements ICacheManagerId2<T, C> {

	/**
	 * Custom-info key naming an IV5Environment class that init instantiates.
	 */
	private static final String            ENGINE_CLASS = "v5envclass";

	/**
	 * Chosen delegate; it is null before init and after unInit.
	 */
	private ICacheManagerId2<T, C>         cacheManager;
	private ConfigItem                     configItem;
	private final CacheLogUtils            cacheLogUtils;

	private TrackTableListener_CAP4Dynamic trackTableListener;

	private CAP4DataCacheMonitor           cacheMonitor;

	/**
	 * Set to true only when init falls back to the local JVM cache.
	 */
	private boolean                        localCache   = false;

	public CAP4DataCacheManager() {
		cacheLogUtils = new CacheLogUtils();
		cacheMonitor = new CAP4DataCacheMonitor();

		trackTableListener = new TrackTableListener_CAP4Dynamic();
		// The listener is registered here but gets its manager only in init, so untagged writes
		// seen before init are not posted.
		JMProxyDriver.getTrackCallback().addTrackTableListener(trackTableListener);
	}

	/**
	 * Reads the optional boolean "direct" from the custom info; missing custom info or a missing
	 * flag counts as false.
	 */
	private final boolean isDirecct(ConfigItem aConfigItem) {
		JSONObject fCustomInfo = aConfigItem.getCustomInfo();
		if (fCustomInfo == null) {
			return false;
		}
		Boolean result = fCustomInfo.getBoolean("direct");
		if (result == null) {
			return false;
		}
		return result;
	}

	private final ICacheManagerId2<T, C> initManager(ConfigItem aConfigItem) throws Exception {
		// The order of these checks sets the priority: the direct flag first, then Redis config,
		// then a cluster without a cache, then local. For example, direct=false with a remote TTL
		// of 60 on an environment that has Redis gives the Redis manager.
		if (isDirecct(aConfigItem)) {//直接从数据库加载
			return initDirectLoad(aConfigItem, RedisUtils.getV5Environment().hasV5Cluster(), true);
		} else if (hasRedisConfig()) {//已经配置Redis缓存
			return initRedisCache(aConfigItem);
		} else if (RedisUtils.getV5Environment().hasV5Cluster()) {//没有缓存介质但有集群配置
			// Reported with cluster set to true and direct set to false.
			return initDirectLoad(aConfigItem, true, false);
		} else {//本地JVM缓存内存数据
			localCache = true;
			return initLocalCache(aConfigItem);
		}
	}

	@Override
	public void init(ConfigItem aConfigItem) throws Exception {
		configItem = aConfigItem;
		// The environment must be installed before initManager, because hasRedisConfig and the
		// cluster checks read RedisUtils.getV5Environment().
		initV5Environment();
		cacheLogUtils.init();
		cacheManager = initManager(aConfigItem);
		// The listener gets the inner manager, so untagged-write reports go directly to it.
		trackTableListener.setCacheManager(cacheManager);
		RedisUtils.notifyEvent(cacheMonitor, ICacheMonitor.C_iEvent_RunState, "inited");
	}

	public boolean isLocalCache() {
		return localCache;
	}

	private void initV5Environment() throws BusinessException {
		JSONObject fCustomInfo = configItem.getCustomInfo();
		if (fCustomInfo == null) {
			return;
		}
		String fClassName = fCustomInfo.getString(ENGINE_CLASS);
		if (Strings.isBlank(fClassName)) {
			return;
		}
		try {
			// Any failure to load or instantiate the class is wrapped in a BusinessException and
			// stops init.
			IV5Environment fV5Environment = CacheManagerUtils.newClassNameObj(fClassName, IV5Environment.class);
			RedisUtils.setV5Environment(fV5Environment);
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	private boolean hasRedisConfig() {
		ConfigItem_RemoteCache fRemoteCacheConfig = configItem.getRemoteCacheInfo();
		if (fRemoteCacheConfig == null) {
			return false;
		}
		// A negative TTL means Redis is not used, even when the environment has Redis.
		if (fRemoteCacheConfig.getTTL() < 0) {
			return false;//表示没有Redis
		}
		IV5Environment fV5Environment = RedisUtils.getV5Environment();
		return fV5Environment.hasRedis();
	}

	private ICacheManagerId2<T, C> initRedisCache(ConfigItem aConfigItem) throws Exception {
		RedisCacheManager<T, C> result = new RedisCacheManager<T, C>(cacheLogUtils, cacheMonitor);
		result.init(aConfigItem);
		RedisUtils.notifyEvent(cacheMonitor, ICacheMonitor.C_iEvent_ManagerType, "redis");
		return result;
	}

	private ICacheManagerId2<T, C> initLocalCache(ConfigItem aConfigItem) throws Exception {
		LocalCacheManager_Id2<T, C> result = new LocalCacheManager_Id2<T, C>(cacheLogUtils, cacheMonitor);
		result.init(aConfigItem);
		// The loader class comes from the remote cache section's loader name, even for the local
		// manager, and is null when that name is blank. Only this path and direct load set this
		// class's fObjectLoader.
		fObjectLoader = CacheManagerUtils.newRemoteObjectLoader(aConfigItem, ICacheObjectLoader.class);
		result.setObjectLoader(fObjectLoader);
		RedisUtils.notifyEvent(cacheMonitor, ICacheMonitor.C_iEvent_ManagerType, "local");
		return result;
	}

	private ICacheManagerId2<T, C> initDirectLoad(ConfigItem aConfigItem, boolean aCluster, boolean aDirect) throws Exception {
		DirectLoadCacheManager_Id2<T, C> result = new DirectLoadCacheManager_Id2<T, C>();
		result.init(aConfigItem);
		fObjectLoader = CacheManagerUtils.newRemoteObjectLoader(aConfigItem, ICacheObjectLoader.class);
		result.setObjectLoader(fObjectLoader);
		RedisUtils.notifyEvent(cacheMonitor, ICacheMonitor.C_iEvent_ManagerType, "direct");
		// The config event carries JSON such as {"direct":true,"cluster":false}.
		JSONObject fConfigJSON = new JSONObject();
		fConfigJSON.put("direct", aDirect);
		fConfigJSON.put("cluster", aCluster);
		RedisUtils.notifyEvent(cacheMonitor, ICacheMonitor.C_iEvent_Config, fConfigJSON.toJSONString());
		return result;
	}

	@Override
	public void unInit() throws Exception {
		cacheManager.unInit();
		// The delegate is cleared, so init must run again before any further forwarded call.
		cacheManager = null;
		RedisUtils.notifyEvent(cacheMonitor, ICacheMonitor.C_iEvent_RunState, "uninited");
	}

	@Override
	public T getFromCache(String aKey, C aContext) {
		return cacheManager.getFromCache(aKey, aContext);
	}

	@Override
	public void put2Cache(String aKey, T aDataObject) {
		cacheManager.put2Cache(aKey, aDataObject);
	}

	@Override
	public void remove(String key) {
		cacheManager.remove(key);
	}

	@Override
	public boolean containsKey(String key) {
		// Neither membership check is forwarded; each of them returns false.
		ExceptionUtils.newUnsupportedOperationException("containsKey()");
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		ExceptionUtils.newUnsupportedOperationException("containsValue()");
		return false;
	}

	@Override
	public void synchronizeSigns(List<SynchronizeSignInfo> aList) {
		cacheManager.synchronizeSigns(aList);
	}

	@Override
	public void removeAllId2Keys(String aId2) {
		cacheManager.removeAllId2Keys(aId2);
	}

	@Override
	public void postDataAsync(Exception aPos) {
		cacheManager.postDataAsync(aPos);
	}

	public CAP4DataCacheMonitor getCAP4DataCacheMonitor() {
		return cacheMonitor;
	}
}
