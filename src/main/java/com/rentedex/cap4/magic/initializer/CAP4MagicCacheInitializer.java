/*
 * Builds static lookup tables at system start from beans found in AppContext: business bind
 * services keyed by bind type, provider execute managers keyed by provider type, and execute
 * managers keyed by version. It then asks the cap4MagicManager bean to update magic definitions.
 * The static getters read these tables, so they return null for any key until initialize has run.
 * Out services are not cached, and each lookup scans the OutService beans again.
 */
package com.rentedex.cap4.magic.initializer;

import com.rentedex.cap4.magic.business.bind.IMagicBusinessBindService;
import com.rentedex.cap4.magic.business.update.IMagicServiceUpdate;
import com.rentedex.cap4.magic.execute.MagicExecuteByVersionManager;
import com.rentedex.cap4.magic.execute.MagicProviderExecuteManager;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;
import com.rentedex.datamagic.engine.out.service.OutService;
import com.rentedex.datamagic.engine.out.service.entry.OutServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAP4MagicCacheInitializer extends AbstractSystemInitializer{
	
	/**
	 * Filled only by initialize. A bean with a blank key is skipped, and for a repeated key the
	 * first bean stored is kept while later ones are logged and skipped.
	 */
	private static Map<String, MagicProviderExecuteManager> magicExecuteByProviderManager = new HashMap<String, MagicProviderExecuteManager>();

	private static Map<String, MagicExecuteByVersionManager> magicExecuteByVersionManager = new HashMap<String, MagicExecuteByVersionManager>();
	
	/**
	 * Keyed by getBindType with no blank or duplicate check, so a later bean with the same bind
	 * type replaces an earlier one.
	 */
	private static Map<String, IMagicBusinessBindService> magicBindServiceManager = new HashMap<String, IMagicBusinessBindService>();
	
	private static final Log LOGGER = CtpLogFactory.getLog(CAP4MagicCacheInitializer.class);

	@Override
	public void initialize() {
		/**
		 * 加载业务绑定服务
		 */
		Map<String, IMagicBusinessBindService> bindService = AppContext.getBeansOfType(IMagicBusinessBindService.class);
		for (IMagicBusinessBindService bindServiceItem : bindService.values()) {
			magicBindServiceManager.put(bindServiceItem.getBindType(), bindServiceItem);
		}
		/**
		 * 加载执行服务
		 */
		Map<String, MagicProviderExecuteManager> executeManager = AppContext.getBeansOfType(MagicProviderExecuteManager.class);
		for (MagicProviderExecuteManager executeItem : executeManager.values()) {
			String providerType = executeItem.getProviderType();
			if(Strings.isBlank(providerType)){
				LOGGER.warn("加载执行服务出差。原因 执行服务类型为空，将不加载此执行服务" 
						+ executeItem.getClass().getName());
				continue;
			}
			if(magicExecuteByProviderManager.containsKey(providerType)){
				LOGGER.warn("加载执行服务类型为" + providerType
								+ "时出差，原因是此执行服务已存在"
								+ executeItem.getClass().getName());
				continue;
			}
			// The default external provider is stored under four other keys and not under its own
			// type. The duplicate check above tested only its own type, so these puts replace
			// whatever was already stored under those keys, and beans of those types that come
			// afterwards are skipped as duplicates.
			if(MagicEnums.ServiceOwnerType.DEFAULT_EXTERNAL.getType().equals(providerType)){
				magicExecuteByProviderManager.put(MagicEnums.ServiceOwnerType.DEFAULT_DEE.getType(), executeItem);
				magicExecuteByProviderManager.put(MagicEnums.ServiceOwnerType.DEFAULT_CAP4_BIZ.getType(), executeItem);
				magicExecuteByProviderManager.put(MagicEnums.ArticulatedType.EXTEND_JAVA_SOURCE.getType(), executeItem);
				magicExecuteByProviderManager.put(MagicEnums.ArticulatedType.EXTEND_CLASS.getType(), executeItem);
			}else{
				magicExecuteByProviderManager.put(providerType, executeItem);
			}
		}
		
		Map<String, MagicExecuteByVersionManager> executeVersionManager = AppContext.getBeansOfType(MagicExecuteByVersionManager.class);
		for (MagicExecuteByVersionManager versionItem: executeVersionManager.values()) {
			String version = versionItem.getExecuteVersion();
			if(Strings.isBlank(version)){
				LOGGER.warn("加载执行服务出差。原因 执行服务版本为空，将不加载此执行服务" 
						+ versionItem.getClass().getName());
				continue;
			}
			if(magicExecuteByVersionManager.containsKey(version)){
				LOGGER.warn("加载执行服务版本为" + version
								+ "时出差，原因是此版本的服务已存在"
								+ versionItem.getClass().getName());
				continue;
			}
			magicExecuteByVersionManager.put(version, versionItem);
		}
		update();
	}
	/**
	 * Failures are logged and not rethrown, so a failed definition update does not stop
	 * initialization.
	 */
	private void update(){
		try{
			ICAP4MagicManager cap4MagicManager 
				= (ICAP4MagicManager)AppContext.getBean("cap4MagicManager");
			cap4MagicManager.updateMagic();
		}catch(Exception e){
			LOGGER.error(e.getLocalizedMessage(),e);
		}
	}

	/**
	 * Returns the highest updateSort among the IMagicServiceUpdate beans, or 0 when there are none
	 * or none is above zero; for sorts 3, 7 and 5 it returns 7.
	 */
	public static int getLatestUpdateVersion(){
		int updateSort = 0;
		Map<String, IMagicServiceUpdate> allUpdateServices 
							= AppContext.getBeansOfType(IMagicServiceUpdate.class);
		for (IMagicServiceUpdate updateService : allUpdateServices.values()) {
			if(updateService.updateSort() > updateSort){
				updateSort = updateService.updateSort();
			}
		}
		return updateSort;
	}
	
	public static MagicProviderExecuteManager getExecuteByProviderManager(String type){
		if(type == null){
			return null;
		}
		return magicExecuteByProviderManager.get(type);
	}

	public static MagicExecuteByVersionManager getExecuteByVersionManager(String type){
		if(type == null){
			return null;
		}
		return magicExecuteByVersionManager.get(type);
	}
	
	/**
	 * Returns a new list on each call, so callers can change it without affecting later lookups.
	 */
	public static List<OutService> getAllMagicOutService(){
		List<OutService> services = new ArrayList<OutService>(loadAllMagicOutService().values());
		return services;
	}
	
	/**
	 * Rebuilt on every call. A service is kept only if it has info, is enabled and has a non-blank
	 * name and identity; the map is keyed by identity, and the first bean with a given identity
	 * wins.
	 */
	private static Map<String,OutService> loadAllMagicOutService(){
		Map<String,OutService> result = new HashMap<String, OutService>();
		Map<String, OutService> allLoadDataService = AppContext.getBeansOfType(OutService.class);
		for (OutService outService : allLoadDataService.values()) {
			OutServiceInfo info = outService.getServiceInfo();
			if(info != null && info.isEnabled()){
				String name = info.getName();
				if(Strings.isBlank(name) || Strings.isBlank(info.getIdentity())){
					LOGGER.warn("加载第3方数据接口服务时 服务名称没有设置 将跳过此加载," 
								+ outService.getClass().getName());
					continue;
				}
				if(result.containsKey(info.getIdentity())){
					LOGGER.warn("加载第3方数据接口服务时 服务名称" + name
								+ "已经被设置设置 将跳过此加载,"
								+ outService.getClass().getName());
					continue;
				}
				result.put(info.getIdentity(), outService);
			}else{
				LOGGER.warn("加载第3方数据接口服务时 服务信息没有设置 将跳过此加载," 
						+ outService.getClass().getName());
			}
		}
		return result;
		
	}
	
	public static IMagicBusinessBindService getBindService(String type){
		return magicBindServiceManager.get(type);
	}
	
	/**
	 * Treats the type as a service identity rather than a name, and rescans every OutService bean
	 * on each call.
	 */
	public static OutService getOutServiceByType(String type){
		if(type == null){
			return null;
		}
		return loadAllMagicOutService().get(type);
	}
}
