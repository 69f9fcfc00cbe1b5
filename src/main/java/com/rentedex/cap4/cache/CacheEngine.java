/*
 * Builds and holds one cache manager per configured cache name, as a single process-wide instance.
 * init reads a JSON config resource and turns it into a CacheEngineConfig. initByConfig then
 * passes each ConfigItem to initManagerItem, which uses the item's cachetype string to build a
 * local, remote, composite (bridge) or custom manager and stores it in managerHashMap.
 * getCacheManager only reads that map, so init must run before any lookup. A separate per-thread
 * debug string is set and read through the static debug methods.
 */
package com.rentedex.cap4.cache;

import com.rentedex.cap4.cache.impl.CacheManagerUtils;
import com.rentedex.cap4.cache.impl.CompositeCacheManager;
import com.rentedex.cap4.cache.inf.ICacheManager;
import com.rentedex.cap4.cache.inf.ICacheObj;

import java.util.concurrent.ConcurrentHashMap;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.JSONUtils;
import org.songjian.utils.StreamUtils;
import org.songjian.utils.StringUtils;
import org.songjian.utils.json.JSONObject;

public class CacheEngine {

	/**
	 * Classpath resource that is read as UTF-8 text and parsed as JSON, even though it has a
	 * .properties extension.
	 */
	private static final String PROPERTY_FILE_URL = "com/rentedex/cap4/cache/CacheEngineConfig.properties";

	private CacheEngineConfig engineConfig;
	/**
	 * Keyed by each ConfigItem's cachename. ConcurrentHashMap rejects null keys, so a config entry
	 * without a cachename makes put throw NullPointerException.
	 */
	private ConcurrentHashMap<String, ICacheManager<?, ?>> managerHashMap = new ConcurrentHashMap();

	/**
	 * Each thread sees only its own debug value.
	 */
	private static ThreadLocal<String> debugState = new ThreadLocal();
	private static boolean debugFlag = true;

	/**
	 * Created when the class loads; the map stays empty until init is called.
	 */
	private static final CacheEngine cacheEngineInstance = new CacheEngine();

	private CacheEngine() {}

	public static CacheEngine getInstance() {
		return cacheEngineInstance;
	}

	/**
	 * Calling init again re-reads the resource and replaces managers that have the same names. The
	 * map is never cleared, so names dropped from the file keep their old managers.
	 */
	public final void init() throws Exception {
		String jSonStr = StreamUtils.readResourceText_UTF8(PROPERTY_FILE_URL);
		JSONObject jsonObject = JSONUtils.parseJSon(jSonStr);
		engineConfig = new CacheEngineConfig();
		engineConfig.importFromJSon(jsonObject);
		initByConfig(engineConfig);
	}

	private void initByConfig(CacheEngineConfig aConfig) throws Exception {
		engineConfig = aConfig;
		for (ConfigItem fConfigItem:engineConfig.getCongfigList()) {
			ICacheManager<?, ?> fManagerItem = initManagerItem(fConfigItem);
			managerHashMap.put(fConfigItem.getCacheName(), fManagerItem);
		}
	}

	private ICacheManager<?, ?> initManagerItem(ConfigItem aConfigItem) throws Exception {
		String temp = aConfigItem.getCacheType();
		ExceptionUtils.checkNull_Str(temp, "CacheType");

		ICacheManager<?, ?> result = null;
		// An unrecognised string comes back from CacheType as -1 and reaches the default branch;
		// for example, "remote" gives 1 and builds a remote manager.
		int cacheType = CacheType.str2CacheType(temp);
		switch (cacheType) {
			case CacheType.C_iCacheType_Local:
				result = newLocalManager(aConfigItem);

				// A cache configured directly as local must have an object loader once its init
				// has run. The local manager built inside the bridge branch does not pass through
				// this check.
				ExceptionUtils.checkNull_Message(result.getObjectLoader(),"ObjectLoader is null,cache name=%s",new Object[] { aConfigItem.getCacheName() } );
				break;
				case CacheType.C_iCacheType_Remote:
					result = newRemoteManager(aConfigItem);
					break;
					// A bridge item needs both localcacheinfo and remotecacheinfo in the same
					// ConfigItem.
					case CacheType.C_iCacheType_Bridge:
						result = newCompositeManager(aConfigItem);
						break;
						case CacheType.C_iCacheType_Custom:

							result = newCustomManager(aConfigItem);
							break;
							default:
								ExceptionUtils.raiseExceptionFormat("error cache type,type=%d",new Object[] { Integer.valueOf(cacheType) });
		}

		return result;
	}

	/**
	 * Requires localcacheinfo to be present and to name a managerclassname. That class is
	 * instantiated by name as an ICacheManager and then initialised with the whole ConfigItem, not
	 * just its local section.
	 */
	private ICacheManager<?, ?> newLocalManager(ConfigItem aConfigItem) throws Exception {
		ConfigItem_LocalCache fLocalCacheInfo = aConfigItem.getLocalCacheInfo();
		ExceptionUtils.checkBlankStr(fLocalCacheInfo.getManagerClassName(), "local ManagerClassName" );
		ICacheManager<?, ?> result = (ICacheManager)CacheManagerUtils.newClassNameObj(fLocalCacheInfo.getManagerClassName(), ICacheManager.class);
		result.init(aConfigItem);
		return result;
	}

	/**
	 * The remote section is checked for null before its class name is read; the manager's init
	 * receives the whole ConfigItem.
	 */
	private ICacheManager<?, ?> newRemoteManager(ConfigItem aConfigItem) throws Exception {
		ConfigItem_RemoteCache fRemoteCacheInfo = aConfigItem.getRemoteCacheInfo();
		ExceptionUtils.checkNull_Message(fRemoteCacheInfo, "remote cache info is null,cache name=%s",new Object[] { aConfigItem.getCacheName() } );
		ExceptionUtils.checkBlankStr(fRemoteCacheInfo.getManagerClassName(),"remote ManagerClassName" );
		ICacheManager<?, ?> result = (ICacheManager)CacheManagerUtils.newClassNameObj(fRemoteCacheInfo.getManagerClassName(),ICacheManager.class);
		result.init(aConfigItem);
		return result;
	}

	/**
	 * Both halves are built and initialised first. The composite is then wired to them and
	 * initialised itself, so its init runs with both managers already set.
	 */
	private ICacheManager<?, ?> newCompositeManager(ConfigItem aConfigItem) throws Exception {
		ICacheManager<?, ?> fLocalManager = newLocalManager(aConfigItem);
		ICacheManager<?, ?> fRemoteManager = newRemoteManager(aConfigItem);
		CompositeCacheManager<?, ?> result = new CompositeCacheManager();
		result.setLocalManager(fLocalManager);
		result.setRemoteManager(fRemoteManager);
		result.init(aConfigItem);
		return result;
	}

	/**
	 * Used for the custom kind; the class named by custommanagerclass gets the whole item in init.
	 */
	private ICacheManager<?, ?> newCustomManager(ConfigItem aConfigItem) throws Exception {
		ExceptionUtils.checkBlankStr(aConfigItem.getCustomManagerClass(),"custommanagerclass");
		ICacheManager<?, ?> result = (ICacheManager)CacheManagerUtils.newClassNameObj(aConfigItem.getCustomManagerClass(),ICacheManager.class);
		result.init(aConfigItem);
		return result;
	}

	// Managers are looked up by the cache object's class name
	public <T extends ICacheObj, C> ICacheManager<T, C> getCacheManager(Class<T> aClassT, Class<C> aClassC) {
		// The lookup key is aClassT.getName(), so a cache is found only if its cachename equals
		// the fully qualified class name, for example com.example.Order. aClassC is checked for
		// null but not used in the lookup, and the result is null when no entry matches.
		ExceptionUtils.checkNull_Message(aClassT, "ClassT is null!", new Object[0]);
		ExceptionUtils.checkNull_Message(aClassC, "ClassC is null!",new Object[0]);
		return (ICacheManager)this.managerHashMap.get(aClassT.getName());
	}

	/**
	 * Passing null removes this thread's entry instead of storing null. Nothing happens while
	 * debugFlag is false.
	 */
	public static void setDebugState(String aState) {
		if (!debugFlag) {
			return;
		}
		if (aState == null) {
			debugState.remove();
		}

		else {
			debugState.set(aState);
		}
	}

	/**
	 * Keeps any existing value, so a state set earlier on the same thread wins over later calls.
	 */
	public static void setDebugStateIfNull(String aState) {
		if (!debugFlag) {
			return;
		}
		if (debugState.get() == null) {
			debugState.set(aState);
		}
	}

	/**
	 * With debugFlag false the stored value is ignored. Either way the result goes through
	 * StringUtils.getBlankStr before it is returned.
	 */
	public static String getDebugState() {
		String result = null;
		if (!debugFlag) {
			result = null;
		} else {
			result = debugState.get();
		}
		return StringUtils.getBlankStr(result);
	}
}
