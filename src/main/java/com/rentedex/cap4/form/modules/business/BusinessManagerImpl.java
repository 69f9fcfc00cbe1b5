/*
 * Manages business applications, each a config that groups forms, menus, a role and its
 * authorizations. It creates, updates, imports, exports, publishes, enables, disables and deletes
 * them, and also lists them, gathers statistics and runs delete checks on their forms. Every
 * application lives as a BizConfigBean in two shared caches, one keyed by application id and one
 * by menu id, which are filled at init and filled lazily on a miss. After each write the bean is
 * rebuilt from the database and validated again. A background thread compares cache and database
 * every thirty minutes and empties both caches when they differ. Writes touch the DAO, the
 * privilege menu tree, the role whose id equals the menu id, portal settings, reports and business
 * maps, and most end with a change event fired after commit.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.apps.mplus.api.MplusApi;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.biz.exception.BizException;
import com.rentedex.cap4.form.biz.vo.BizValidateResultVO;
import com.rentedex.cap4.form.modules.business.BizEnums.BizClearType;
import com.rentedex.cap4.form.modules.business.BizEnums.BizCreateSourceType;
import com.rentedex.cap4.form.modules.business.BizEnums.BizOrderPlatformType;
import com.rentedex.cap4.form.modules.business.BizEnums.BizPublishState;
import com.rentedex.cap4.form.modules.business.BizEnums.BizState;
import com.rentedex.cap4.form.modules.business.BizEnums.BizTrial;
import com.rentedex.cap4.form.modules.business.BizEnums.BizUseFlag;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionDAO;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormOperationBaseManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.event.CapBizConfigChangeEvent;
import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.modules.importandexport.BusinessEnums;
import com.rentedex.cap4.form.modules.importandexport.BusinessImportAndExportManager;
import com.rentedex.cap4.form.modules.log.CapRunningLogManager;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.service.CAP4FormCache.FormCacheType;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.Enums.CapLogType;
import com.rentedex.cap4.form.util.Enums.FormModuleAuthOrgType;
import com.rentedex.cap4.form.util.Enums.FormPublishFlagEnum;
import com.rentedex.cap4.form.util.Enums.FormStateEnum;
import com.rentedex.cap4.form.util.Enums.FormType;
import com.rentedex.cap4.form.util.Enums.SourceType;
import com.rentedex.cap4.form.vo.AppInfo;
import com.rentedex.cap4.form.vo.FormTreeNode;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.monitor.service.SlowSqlService;
import com.rentedex.cap4.task.TaskExecuteManager;
import com.rentedex.cap4.template.dao.CTPCloudAppDataDAO;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.template.util.mall.MallUtil;
import com.rentedex.cap4.validity.ValidityUtil;
import com.rentedex.cap4.validity.service.ValidateManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.appLog.manager.AppLogManager;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.cache.CacheAccessable;
import com.rentedex.ctp.common.cache.CacheFactory;
import com.rentedex.ctp.common.cache.CacheMap;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.common.template.enums.TemplateEnum.searchCondtion;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.event.EventDispatcher;
import com.rentedex.ctp.form.modules.bizmap.manager.BizMapManager;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.po.CtpBizMap;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums.FormModuleAuthModuleType;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.OrgConstants.ROLE_BOND;
import com.rentedex.ctp.organization.bo.MemberRole;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.organization.manager.OrgManagerDirect;
import com.rentedex.ctp.organization.manager.RoleManager;
import com.rentedex.ctp.portal.api.PortalApi;
import com.rentedex.ctp.portal.nav.bo.PortalNavBo;
import com.rentedex.ctp.portal.portlet.ImagePortletLayout;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.enums.PrivMenuTypeEnums;
import com.rentedex.ctp.privilege.manager.PrivilegeManager;
import com.rentedex.ctp.privilege.manager.PrivilegeMenuManager;
import com.rentedex.ctp.privilege.po.PrivMenu;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.CommonTools;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

import www.seeyon.com.biz.BizChicken4;
import www.seeyon.com.biz.enums.BizOperationEnum4;
import www.seeyon.com.utils.DesUtil;
import www.seeyon.com.utils.ReflectUtil;

public class BusinessManagerImpl implements BusinessManager {
	private final Log logger = CtpLogFactory.getLog(BusinessManagerImpl.class);
	private OrgManager orgManager;
	/**
	 * Database access for application configs. Every cache fill reads through it and every
	 * persisting write goes through it, so cache beans are always rebuilt from what this DAO
	 * returns.
	 */
	private BusinessDAO businessDAO4;
	private TemplateManager templateManager;
	private CAP4FormCacheManager cap4FormCacheManager;
    private PrivilegeManager privilegeManager;
    private RoleManager roleManager;
    private PrivilegeMenuManager privilegeMenuManager;
	private FormAuthModuleDAO formAuthModuleDAO;
	private OrgManagerDirect orgManagerDirect;
	private AppLogManager appLogManager;
	private CAP4FormListManager cap4FormListManager;
	private EnumManager enumManagerNew;
	private CAP4FormDesignManager cap4FormDesignManager;
	private CAP4FormDefinitionDAO cap4FormDefinitionDAO;
	private FileManager fileManager;
	private CAP4FormBusinessRelationManager cap4FormBusinessRelationManager;
	private BusinessImportAndExportManager businessImportAndExportManager;// 应用导入导出
	private ValidateManager validateManager;
	private PortalApi portalApi;
	private CapRunningLogManager capRunningLogManager;
	private ReportApi reportApi;
	private ICAP4MagicManager cap4MagicManager;
	private CapBizConfigItemManager capBizConfigItemManager;
	private BizMapManager bizMapManager;
	
	/**
	 * Cluster cache keyed by application id. It is static, so all instances share it, and it stays
	 * null until the first init creates it. The sync thread clears it, delete paths remove single
	 * entries, and findBizConfigById refills it one entry at a time on a miss.
	 */
	private static  CacheMap<Long, BizConfigBean> CONFIG_MAP ;
	/**
	 * Holds the same beans as CONFIG_MAP, keyed by menu id instead. addCache always writes both
	 * maps and every removal path removes from both, so a bean found in one map is expected in the
	 * other.
	 */
	private static  CacheMap<Long, BizConfigBean> MENU_MAP;
	

    private CTPCloudAppDataDAO ctpCloudAppDataDAO;
	private MplusApi mplusApi;
	
	/**
	 * Stop flag for the sync loop, set only by destroy. The loop reads it once per cycle, after
	 * each sleep or interrupt.
	 */
	private AtomicBoolean exit = new AtomicBoolean(false);
	/**
	 * Cached pool whose threads are named by CacheSyncThreadFactory. Each init call submits one
	 * more Executor to it, and destroy shuts it down.
	 */
	private final ExecutorService executorService = Executors.newCachedThreadPool(new CacheSyncThreadFactory());
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, so the sync check runs every thirty minutes.
	 */
	private final long sleepTime = 1000 * 60 * 30;
	/**
	 * Background task that detects when the cached configs have drifted from the database and then
	 * drops both caches, so later lookups reload fresh rows from storage.
	 */
	protected class Executor implements Runnable {
		
		/**
		 * Returns true when the cache counts as in sync. An empty cache always passes and a
		 * differing row count fails. Otherwise the newest cached update date must equal the
		 * database maximum. Example: 12 cached and 13 stored gives false; 12 and 12 with the
		 * newest cached at 10:00 and the database maximum at 10:05 gives false. A null newest
		 * cached date passes without comparing.
		 */
		public boolean sync() throws BusinessException{
			// An empty cache is treated as in sync, so right after a clear this task does nothing
			// until lookups refill the entries.
			if(CONFIG_MAP.isEmpty()){
				return true;
			}
			int sizeIndb  = businessDAO4.getAllCtpBizConfig().size();
			if(CONFIG_MAP.size() != sizeIndb){
				return false;
			}
			// Sorts a copy of the values so the cache itself is never reordered. Ascending update
			// date puts the newest bean last.
			List<BizConfigBean> bizConfigBeans = new ArrayList<BizConfigBean>(CONFIG_MAP.values());
			Collections.sort(bizConfigBeans, new Comparator<BizConfigBean>(){

				@Override
				public int compare(BizConfigBean o1, BizConfigBean o2) {
					return o1.getUpdateDate().compareTo(o2.getUpdateDate());
				}
			});
			// After the ascending sort, the last element holds the most recent cached update date.
			Date udpateDate1 = bizConfigBeans.get(bizConfigBeans.size()-1).getUpdateDate();
			Date udpateDate2 = businessDAO4.findMaxUpdateDate();
			if(udpateDate1!=null && !udpateDate1.equals(udpateDate2)){
				return false;
			}
			return true;
		
		}
		@Override
		public void run() {
			// The loop ends only after destroy sets exit. The flag is checked once per cycle, so
			// the thread finishes after the interrupted sleep.
			while(!exit.get()){
				// Any error from sync, including a failed database read, is logged and the loop
				// carries on, so one bad cycle never stops later checks.
				try{
					if(!sync()){
						// Both maps are cleared together to keep them in step. Entries come back
						// one at a time through findBizConfigById or findBizConfigByMenuId, which
						// reload without validation.
						CONFIG_MAP.clear();
						MENU_MAP.clear();
					};
				}catch(Throwable e){
					logger.error("CAP4应用中缓存同步处理线程异常", e);
				}
				try {
					// shutdownNow in destroy interrupts this sleep. The interrupt is logged, and
					// the loop then sees the exit flag and ends.
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					logger.error("CAP4应用中缓存休眠异常", e);
				}
			}
			logger.info("CAP4应用中缓存同步处理线程结束");
		}
		
	}

	/**
	 * Sets the exit flag before interrupting, so the woken sync loop sees it and leaves instead of
	 * sleeping again.
	 */
	public void destroy() throws BusinessException {
		exit.set(true);
		executorService.shutdownNow();
	}

	/**
	 * Names each sync thread with a counter suffix that starts at 0 and grows with every thread
	 * the pool creates.
	 */
	public class CacheSyncThreadFactory implements ThreadFactory {

		private AtomicInteger tag = new AtomicInteger(0);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName("CAP4BusinessConfigCacheSyncThread：" + tag.getAndIncrement());// 递增的
			return thread;
		}

	}
	/**
	 * Startup hook. The maps are created and filled only when they are still null, which happens
	 * once per JVM because they are static. Every call submits a new sync task and re-registers
	 * the daily expiry reminder job.
	 */
	public void init()throws BusinessException {
	      if(null == CONFIG_MAP){
	    	  businessDAO4.initOrgAccocunt();
	    	  CacheAccessable cacheFactory =  CacheFactory.getInstance(BusinessManagerImpl.class);
	    	  CONFIG_MAP = cacheFactory.<Long, BizConfigBean>createMap("CONFIG_MAP");
	    	  MENU_MAP = cacheFactory.<Long, BizConfigBean>createMap("MENU_MAP");
			// Runs only on the call that just created the maps. It loads, caches and validates
			// every stored config.
			initConfigMap();
	      }
	      executorService.submit(new Executor());
	      //清除并重建应用到期提醒任务
	      QuartzHolder.deleteQuartzJob(BizExpireJob.JOB_NAME);
	      QuartzHolder.deleteQuartzJobByGroup(BizExpireJob.JOB_GROUP_NAME);
	      if(!QuartzHolder.hasQuartzJob(BizExpireJob.JOB_GROUP_NAME, BizExpireJob.JOB_NAME)){
	    	  String HHmmss = "01:00:00";
	          try {
	        	  // The start time is today at 01:00:00. It is built by formatting today's date,
	        	  // appending the fixed time and parsing the result back into a Date. The job then
	        	  // repeats every day from there.
	        	  Date beginTime = DateUtil.parse(DateUtil.getDate(DateUtil.currentDate(),"yyyy-MM-dd")+" "+HHmmss,"yyyy-MM-dd HH:mm:ss");
	    		  QuartzHolder.newQuartzJobPerDay(BizExpireJob.JOB_GROUP_NAME, BizExpireJob.JOB_NAME, beginTime, BizExpireJob.JOB_NAME, null);
	    	  } catch (Exception e) {
				  logger.error("应用到期定时提醒任务加入失败！", e);
	    	  }
	      }
	}
	/**
	 * Full reload, skipped entirely when the cache factory says data must not be filled. It clears
	 * both maps, caches a bean for every stored config, then validates every cached bean. Beans
	 * whose AppInfo shows zero forms or zero relations also get their counts recomputed and saved.
	 */
	private void initConfigMap() throws BusinessException{
		if(!CacheFactory.isSkipFillData()){
			CONFIG_MAP.clear();
	    	MENU_MAP.clear();
			List<CapBizConfig> configs = businessDAO4.getAllCtpBizConfig();
			for(CapBizConfig config : configs){
				BizConfigBean  configBean = initConfigBean(config);
	    		addCache(configBean);
			}
			// Validation runs only after every config has been cached, so enable and disable for
			// one app happen with the complete cache in place.
			for(BizConfigBean bizConfigBean : CONFIG_MAP.values()){
				validateBizConfigBean(bizConfigBean);
				//初始化表单数量相关数据后保存
				if(bizConfigBean.getAppInfo()!=null && 
						(bizConfigBean.getAppInfo().getForms()==0 || bizConfigBean.getAppInfo().getBizRelations()==0)){
					try {
						loadBizCounts(bizConfigBean);
					} catch (Exception e) {
						logger.error("初始化表单数量相关数据后保存出错！", e);
					}
				}			
			}

		}
	}
	/**
	 * Recomputes the app's counts through getCap4BizInfoCount and copies forms, fields, data
	 * magics, relations and views into its AppInfo. It then re-encodes the AppInfo JSON with
	 * DesUtil, keyed by the AppInfo id, into bizSourceInfo and saves the config row.
	 */
	@Override
	public void loadBizCounts(BizConfigBean bizConfigBean)
			throws Exception {
		Map<String, Object> resultInfoCount = getCap4BizInfoCount(bizConfigBean
				.getId());
		AppInfo appInfo = bizConfigBean.getAppInfo();
		appInfo.setForms(ParamUtil.getInt(resultInfoCount, "bizFormCount"));
		appInfo.setFields(ParamUtil.getInt(resultInfoCount, "bizFormFieldCount"));
		appInfo.setDataMagics(ParamUtil.getInt(resultInfoCount, "bizMagicCubeCount"));
		appInfo.setBizRelations(ParamUtil.getInt(resultInfoCount, "bizRelationCount"));
		appInfo.setViews(ParamUtil.getInt(resultInfoCount, "bizFormViewCount"));
		// bizSourceInfo holds the encoded AppInfo copy, so it is regenerated here to carry the new
		// counts before the row is saved.
		bizConfigBean.setBizSourceInfo(DesUtil.encode(JSONUtil.toJSONString(appInfo), appInfo.getId()));
		businessDAO4.saveOrUpdateBizConfig(bizConfigBean.getConfig());
	}
	/**
	 * Marks the bean invalid when runtime validation fails. Then, only when a user is logged in,
	 * it applies state: an invalid app or one flagged isExpireNoStop is disabled, a useFlag equal
	 * to the disable key disables it, and anything else enables it. A null bean is ignored.
	 */
	private void validateBizConfigBean(BizConfigBean configBean)throws BusinessException{
		if(configBean==null){
			return;
		}
		if(!validateManager.validateRuntime(configBean)){
			logger.info("应用验证不通过：" + configBean.getName() + "-" + configBean.getId());
			configBean.setValid(false);
		}else{
			logger.info("应用验证通过：" + configBean.getName() + "-" + configBean.getId());
		}
		// With no current user, for example during startup or scheduled jobs, enable and disable
		// are skipped and only the valid flag may change.
		if(AppContext.getCurrentUser()==null){
			return;//定时任务无需执行启用停用
		}
		try{
			//无效或已到期的应用禁用
		    if(configBean.isValid()==false || configBean.isExpireNoStop()){
				disableBizBean(configBean);				
			}else if(configBean.getUseFlag()!=null && 
					configBean.getUseFlag() == BizUseFlag.disable.getKey()){
				disableBizBean(configBean);
			}else{
				enableBizBean(configBean);
			}
		}catch(Throwable e){
			logger.error("处理应用启停用异常---"+configBean.getName(),e);
		}

	
	}

	/**
	 * Writes the bean into both maps under its id and its menu id. A null bean is ignored, so
	 * callers can pass the result of initConfigBean(Long) directly, which is null once the row is
	 * gone.
	 */
	private void addCache(BizConfigBean configBean)throws BusinessException{
		if(configBean==null){
			return;
		}
		CONFIG_MAP.put(configBean.getId(), configBean);
		MENU_MAP.put(configBean.getMenuId(), configBean);
	}

	/**
	 * Returns null when the id has no stored row, and otherwise builds a full bean from that row.
	 */
	private BizConfigBean initConfigBean(Long configId) throws BusinessException {
		CapBizConfig config = businessDAO4.findBizConfigById(configId);
		if (config == null) {
			return null;
		}
		return initConfigBean(config);
	}
	/**
	 * Builds a cache bean from a stored row. It fills in a default sort, the menu tree of the role
	 * whose id is the menu id, the config items, the auth value and text pair, the owner name and
	 * the data used to resolve name conflicts.
	 */
	private BizConfigBean initConfigBean(CapBizConfig config)throws BusinessException{
		BizConfigBean configBean = new BizConfigBean(config);
		//未设置排序时取最大排序号
		if(configBean.getBizSort()==null){
			// When no sort is stored, the current maximum sort is used. It stays only in memory
			// until the bean is saved.
			configBean.setBizSort(businessDAO4.findMaxSort());
		}
		// Menus are looked up by a role id equal to the menu id. This matches
		// doSaveOrUpdateBizConfig and the import path, which both create the role with the menu id
		// as its id.
		List<PrivMenuBO> list = privilegeMenuManager.getListByRole(new Long[] { configBean.getMenuId() });
		List<CtpBizConfigItem> items = BusinessUtil.getConfigItem(list, config);
		configBean.setItems(items);
		configBean.setMenuList(list);
        // auth[0] is the stored authorization value and auth[1] its display text. listBusiness
        // reads the same layout per row.
        String[] auth = BusinessUtil.getAuthName(config.getMenuId());
        configBean.setAuthValue(auth[0]);
        configBean.setAuthText(auth[1]);
        V3xOrgMember owner = orgManager.getMemberById(configBean.getOwnerId());
		if(owner!=null){
			configBean.setOwnerName(owner.getName());		
		}
		//应用同名处理所需初始化数据
		businessImportAndExportManager.initConflictMappingInfo(configBean);
		return configBean;
	}
   /**
    * Resolves the app through the config item that links the form to it. A null form id or an
    * unlinked form gives null.
    */
   @Override
    public BizConfigBean findBizConfigByFormId(Long formId)throws BusinessException{
        if(formId!=null){
            CapBizConfigItem capBizConfigItem = capBizConfigItemManager.findBizInfoByFormId(formId);
            if(capBizConfigItem!=null){
                return findBizConfigById(capBizConfigItem.getBizId());
            }
        }
        return null;
    }
    /**
     * Forced reload from the database that also validates, unlike findBizConfigById, which loads
     * only on a miss and skips validation. A null id or a missing row gives null.
     */
    @Override
    @CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public BizConfigBean initBizConfig(Long configId)throws BusinessException{
		if(configId!=null){
			BizConfigBean bizConfigBean = initConfigBean(configId);
			addCache(bizConfigBean);
			validateBizConfigBean(bizConfigBean);
			return bizConfigBean;
		}
		return null;
	}
	
	/**
	 * Lists the apps visible to the current user's roles. Returns "validBusiness" (the FlipInfo)
	 * and "invalidBusiness" (invalid apps grouped by reason). When businessType is the
	 * operation-center key, only published apps are queried. Without showInvalid, every row is
	 * fetched, invalid, disabled and expired apps are dropped, and the rest is paged in memory.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = {
			OrgConstants.Role_NAME.BusinessDesigner,
			OrgConstants.Role_NAME.AccountAdministrator })
	public Map<String, Object> listBusiness(FlipInfo fi, Map<String, Object> params) throws BusinessException {

		Map<String, Object> resultMap = new HashMap<String, Object>();
		
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		int businessType = ParamUtil.getInt(params, "businessType", -1);
		boolean showInvalid = Boolean.valueOf(ParamUtil.getString(params,"showInvalid", "false"));
		if (businessType == BizOrderPlatformType.operationCenter.getKey()) {
			params.put("publishFlag", BizPublishState.published.getKey());//只查发布应用
		}
		List<MemberRole> roles = orgManager.getMemberRoles(AppContext.currentUserId(),null);
		List<Long> rolesIds = new ArrayList<Long>();
		// 0L is always added, so roleids is never empty, even for a user with no roles.
		rolesIds.add(0L);
		for(MemberRole memberRole:roles){
			if(memberRole.getRole()==null)
				continue;
			rolesIds.add(memberRole.getRole().getId());
		}
		params.put("roleids", rolesIds);
		List<Map<String,Object>> listMap = new ArrayList<Map<String,Object>>();
		if(!showInvalid){
			// A null FlipInfo asks the DAO for every matching row, so filtering happens before
			// paging and the total reflects only usable apps.
			List<Map<String,Object>> listMapAll =  businessDAO4.findAllByCondition(null, params);
			Iterator<Map<String,Object>> iterator = listMapAll.iterator();
			while(iterator.hasNext()){
				Map<String,Object> map = iterator.next();
				Long bizConfigId = ParamUtil.getLong(map, "id");
				BizConfigBean bizConfigBean = this.findBizConfigById(bizConfigId);
				// A useFlag of 0 counts as disabled here. Rows whose app cannot be found are kept.
				if (bizConfigBean != null && (!bizConfigBean.isValid()
						|| null!=bizConfigBean.getUseFlag() && 0==bizConfigBean.getUseFlag() ||bizConfigBean.isExpire())) {
					iterator.remove();
				}
			}
			// The total is the filtered count, set before the list is sliced to one page.
			fi.setTotal(listMapAll.size());
			// Example: page 2, size 20 and 45 rows give subList(20, 40); page 3 gives 40 up to the
			// clamped 45. Page 1 with size -1 gives subList(0, -1), which throws and falls into
			// the catch below.
			int fromIndex = (fi.getPage()-1)*fi.getSize();
			int toIndex = fi.getPage()*fi.getSize();
			if(toIndex>=listMapAll.size()) toIndex = listMapAll.size();
			try{
				if(!listMapAll.isEmpty()){
					listMap =listMapAll.subList(fromIndex, toIndex);
				}	
			}catch(Exception e){
				logger.info("分页参数异常，不用分页");
				//出错就不要分页了，直接全部查询
				listMap = listMapAll;
			}
		}else{
		    // With showInvalid the DAO pages the rows itself and no validity filtering is applied.
		    listMap =  businessDAO4.findAllByCondition(fi, params);
		}
		List<Map<String,Object>> returnMap = new ArrayList<Map<String,Object>>();
		try {
			if (listMap != null) {
				for (Map<String, Object> map : listMap) {
					Long bizConfigId = ParamUtil.getLong(map, "id");
					BizConfigBean bizConfigBean = this.findBizConfigById(bizConfigId);
					// menuId is cast straight from the row map and turned into the authorization
					// id and display name.
					String[] auth = BusinessUtil.getAuthName((Long) map.get("menuId"));
					map.put("authName", auth[1]);
					map.put("authId", auth[0]);
					int publishState = ParamUtil.getInt(map, "publishFlag", 0);
					map.put("publishState", publishState);
					map.put("publishStateValue", BizPublishState.getStateByKey(publishState).getName());
					if (Strings.isEmpty(ParamUtil.getString(map, "bizIcon"))) {
						map.put("bizIcon", "vp-application");
					}
					// A null useFlag is shown as "1".
					map.put("useFlag", bizConfigBean.getUseFlag()==null?"1":bizConfigBean.getUseFlag());
					map.put("endLineFlag",bizConfigBean.isExpire());
					map.put("endLineDay",bizConfigBean.getExpDates());
					map.put("validFlag",bizConfigBean.isValid());
					String bizVersion = ParamUtil.getString(map, "bizVersion", "");
					// Versions without a dot are shown as an empty string.
					map.put("bizVersion", Strings.isNotEmpty(bizVersion)&&bizVersion.contains(".")?bizVersion:"");
					map.put("appSourceValue", bizConfigBean.getAppSourceValue());
					
					map.put("total", bizConfigBean.getTotal());
					map.put("rest", bizConfigBean.getRest());
					map.put("authto", bizConfigBean.getAuthto());
					map.put("authtoState",bizConfigBean.getAuthtoState());
					map.put("authtime", bizConfigBean.getAuthTime());
				
					// 到期日为最大日期时不显示
					if(map.containsKey("endDate") && map.get("endDate") instanceof Date) {
						Date endDate = (Date)map.get("endDate");
						if(DateUtil.getDate(endDate, "yyyy-MM-dd").equals(ValidityUtil.MAX_END_DATE_STR)){
							map.remove("endDate");
						}
					}
					returnMap.add(map);
				}
			}		
			fi.setData(returnMap);
			//无效应用处理
			Map<String,List<BizConfigBean>> invalidBusiness = new HashMap<String,List<BizConfigBean>>();
			for(BizConfigBean bizConfigBean : CONFIG_MAP.values()){
				if(!bizConfigBean.isValid()){
				if(!invalidBusiness.containsKey(bizConfigBean.getInvalidReson())){
					invalidBusiness.put(bizConfigBean.getInvalidReson(), new ArrayList<BizConfigBean>());
				}
				invalidBusiness.get(bizConfigBean.getInvalidReson()).add(bizConfigBean);
			   }
			}
			resultMap.put("invalidBusiness", invalidBusiness);	
			} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		resultMap.put("validBusiness", fi);
		return resultMap;
	}
	
    /**
     * Returns a new list over the cache values. Changing the list does not touch the cache, but
     * the beans in it are the cached instances.
     */
    @Override
    public List<BizConfigBean> getAllBizConfigInCache()throws BusinessException{
    List<BizConfigBean>  configs = new ArrayList<BizConfigBean>();
	for(BizConfigBean bizConfigBean : CONFIG_MAP.values()){
		configs.add(bizConfigBean);
	}
        return configs;
    }
	
	/**
	 * Returns every visible, usable app. Page 1 with size -1 makes listBusiness's in-memory slice
	 * throw, so the whole filtered list comes back. Returns null if validBusiness is missing.
	 */
	@Override
	public List getBusinessList4CurrentUser()throws BusinessException{
		Map<String,Object> flParam=new HashMap<String,Object>();
		flParam.put("page", "1");
		flParam.put("size", "-1");
		flParam.put("sortField", "UPDATE_DATE");
		flParam.put("sortOrder", "DESC");
		FlipInfo fl=new FlipInfo(flParam);
		Map<String,Object> param=new HashMap<String,Object>();
		param.put("businessType", 0);
		Map<String,Object> business = this.listBusiness(fl, param);
		FlipInfo validBusiness = (FlipInfo) business.get("validBusiness");
		List data = null;
		if(validBusiness!=null){
			 data = validBusiness.getData();
		}
		return data;
	}

	/**
	 * License view of apps. The DAO pages the rows and orders them by end date. Each row gets a
	 * source label (with a trial suffix when needed), an authorization state, total and remaining
	 * counts, the authorization time and the publish state.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = {
			OrgConstants.Role_NAME.BusinessDesigner,
			OrgConstants.Role_NAME.AccountAdministrator })
	public FlipInfo listBusinessLicenses(FlipInfo fi, Map<String, Object> params) throws BusinessException {
		if (params == null) {
			params = new HashMap<String, Object>();
		}
		List<MemberRole> roles = orgManager.getMemberRoles(AppContext.currentUserId(),null);
		List<Long> rolesIds = new ArrayList<Long>();
		rolesIds.add(0L);
		for(MemberRole memberRole:roles){
			if(memberRole.getRole()==null)
				continue;
			rolesIds.add(memberRole.getRole().getId());
		}

		params.put("roleids", rolesIds);
		params.put("orderByEndDate", true);//应用授权列表，按照到期时间排序返回

		List<Map<String,Object>> listMap = businessDAO4.findAllByCondition(fi, params);
		
		try {
			if (listMap != null) {
				for (Map<String, Object> map : listMap) {
					Long bizConfigId = ParamUtil.getLong(map, "id");
					BizConfigBean bizConfigBean = this.findBizConfigById(bizConfigId);
					// 来源
					BizCreateSourceType bizCreateSourceType = BizCreateSourceType.getByKey(bizConfigBean.getBizCreateType());
					String source = bizCreateSourceType.getName(false);
					// The trial suffix is added when the row's trial column, parsed from its
					// string form, equals the trial key.
					if(map.containsKey("trial")&&  map.get("trial") != null && BizTrial.trial.getKey() == Integer.valueOf(map.get("trial").toString())){
						source += "-" +  bizCreateSourceType.getTrialName();
						
					}
					map.put("source",  source);
					String authto =bizConfigBean.getAuthto();
					map.put("total", bizConfigBean.getTotal());
					map.put("rest", bizConfigBean.getRest());
					map.put("authto", authto);
					/**
					 *  0：已授权本企业
					 *	1：未授权
					 *	2：已授权其它企业
					 */
					int authtoState = 0;
					// An empty authto gives state 1. Otherwise it is compared case-insensitively
					// with this company's corp name from ValidityUtil: a mismatch gives 2 and a
					// match keeps 0.
					if(Strings.isEmpty(authto)){
						authtoState = 1;
					}else{
						if(!ValidityUtil.getMplusCorpName().equalsIgnoreCase(authto)){
							authtoState =  2;
						}
					}
					map.put("authtoState",authtoState);
					// 授权范围
					String[] auth = BusinessUtil.getAuthName((Long) map.get("menuId"));
					map.put("authName", auth[1]);
					// 授权时间
					map.put("authtime", bizConfigBean.getAuthTime());
					map.put("authId", auth[0]);
					int publishState = ParamUtil.getInt(map, "publishFlag", 0);
					map.put("publishState", publishState);
					map.put("publishStateValue", BizPublishState.getStateByKey(publishState).getName());
					if (Strings.isEmpty(ParamUtil.getString(map, "bizIcon"))) {
						map.put("bizIcon", "vp-application");
					}
					String bizVersion = ParamUtil.getString(map, "bizVersion", "");
					map.put("bizVersion", Strings.isNotEmpty(bizVersion)&&bizVersion.contains(".")?bizVersion:"");
					// 到期日为最大日期时不显示
					if(map.containsKey("endDate") && map.get("endDate") instanceof Date) {
						Date endDate = (Date)map.get("endDate");
						if(DateUtil.getDate(endDate, "yyyy-MM-dd").equals(ValidityUtil.MAX_END_DATE_STR)){
							map.remove("endDate");
						}
					}
					// showUpdate is always true for listed rows.
					map.put("showUpdate", true);
					
				}
			}	
		
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return fi;
	}
	
	/**
	 * Returns apps bought on both cloud malls under "cloudApp" (the new mall first, then the old
	 * one), installed apps under "installedApp" and whether the account is bound under "bindFlag".
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = {
			OrgConstants.Role_NAME.BusinessDesigner})
	public Map<String, Object> listBusinessInstall() throws BusinessException {
		Map<String,Object> businessMap = new HashMap<String,Object>();
		businessMap.put("bindFlag", BusinessUtil.isBindMplusAccount());	
		List<Map<String,Object>> cloudAppMapList = new ArrayList<Map<String,Object>>();
		//获取新商城已购应用
		addNewMallList(cloudAppMapList);		
		//获取老商城已购应用
		addOldMallList(cloudAppMapList);	
		businessMap.put("cloudApp",cloudAppMapList );
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("businessType", BizOrderPlatformType.managementCenter.getKey());
		// With page -1 and size -1, listBusiness computes subList(2, 1) for any non-empty list.
		// That throws, so every installed, usable app is returned.
		FlipInfo fi = new FlipInfo(-1, -1);
		this.listBusiness(fi, params);
		businessMap.put("installedApp", fi.getData());
		return businessMap;
	}

	/**
	 * Cache-first lookup. On a miss the bean is built from the database and cached without
	 * validation, so its enable state is not applied here. Returns null when no row exists.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public BizConfigBean findBizConfigById(Long bizConfigId)throws BusinessException{
		BizConfigBean configBean = CONFIG_MAP.get(bizConfigId);
		if(configBean==null){
			//缓存不存在就初始化缓存,不验证
			configBean = initConfigBean(bizConfigId);
			if(configBean!=null){
				addCache(configBean);
			}
		}
		return configBean;
	}
	
	/**
	 * Returns the app's form authorization entries, filtered and paged in memory. "tName" keeps
	 * names containing the value; "tType" keeps entries whose source type equals the value parsed
	 * as an int, which throws on non-numeric input. A null bizConfigId returns fi unchanged.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public FlipInfo listUnifiedAuth(FlipInfo fi, java.util.Map<String, Object> params)throws BusinessException{
		Long bizConfigId = ParamUtil.getLong(params, "bizConfigId");
		String queryType = ParamUtil.getString(params, "queryType");
		String queryValue = ParamUtil.getString(params, "queryValue");
		if(bizConfigId!=null){
			List<FormAppBO> formList = getFormListByBizId(bizConfigId);
			//按名称或类型过滤
			if(Strings.isNotBlank(queryType) && Strings.isNotBlank(queryValue)){
				List<FormAppBO> formListReturn = new ArrayList<FormAppBO>();
				for(FormAppBO fabo:formList){
					if("tName".equals(queryType)){
						if(fabo.getName().indexOf(queryValue)!=-1){
							formListReturn.add(fabo);
						}
					}else if("tType".equals(queryType)){
						if(fabo.getSourceType() == Integer.parseInt(queryValue)){
							formListReturn.add(fabo);
						}
					}
				}
				formList = formListReturn;
			}
			if(fi==null){
				fi = new FlipInfo();
			}
			int size = fi.getSize();
			int curpage = fi.getPage();
			// The total is 0 for a null or empty list, and data is then left as it was.
			int totle = (formList!=null&&formList.size()>0)?formList.size():0;
			fi.setTotal(totle);
			if(formList!=null&&formList.size()>0){
				// When everything fits on one page, the page is reset to 1. Otherwise example:
				// total 25, size 10, page 3 gives subList(20, 25).
				if(totle<=size){
					fi.setData(formList);
					fi.setPage(1);
				}else{
				   fi.setData(formList.subList((curpage - 1) * size, size * curpage>totle?totle:size*curpage));
				}
			}
		}
		
		return fi;
	}

	/**
	 * Concatenates the entries that each registered authority manager returns, in the managers'
	 * sorted order, then sorts the combined list with authSort. An unknown app gives an immutable
	 * empty list.
	 */
	@Override
	public List<FormAppBO> getFormListByBizId(Long bizConfigId) throws BusinessException {
		BizConfigBean bizConfig = this.findBizConfigById(bizConfigId);
		if (bizConfig != null) {
			List<FormAppBO> formBoList = new ArrayList<FormAppBO>();
			List<BusinessAuthorityManager> managerList = BusinessUtil.getSortedManagerList();
			if (!managerList.isEmpty()) {
				for (BusinessAuthorityManager manager : managerList) {
					formBoList.addAll(manager.getFormAppBOList(bizConfigId));
				}

			}
			BusinessUtil.authSort(formBoList);
			return formBoList;
		}
		return Collections.emptyList();
	}
	/**
	 * Returns published forms of the app as an "entityId" string and "displayName". Items with a
	 * null form id are skipped. A null app id gives an immutable empty list.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public List<Map<String, Object>> getPublishedFormListByBizId(Long bizConfigId) throws BusinessException{
		if(bizConfigId!=null){
			List<Map<String, Object>> formList = new ArrayList<Map<String, Object>> ();
			List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizConfigId);
			for(CapBizConfigItem capBizConfigItem : capBizConfigItemList){
				Long formId = capBizConfigItem.getFormId();
				if(formId!=null){
					FormBean fb = cap4FormCacheManager.getForm(formId);
					if(fb.getPublishFlag() == FormPublishFlagEnum.published.getKey()){
						Map<String, Object> formMap = new HashMap<String, Object> ();
						formMap.put("entityId", formId.toString());
						formMap.put("displayName", fb.getFormName());
						formList.add (formMap);
					}
				}
			}
			return formList;
		}
		return Collections.emptyList();
	}
	/**
	 * Collects the cached FormBean of every form linked to the app. Forms missing from the form
	 * cache are logged and skipped, so the result can be shorter than the item list.
	 */
	@Override
	public List<FormBean> getFormBeanListByBizId(Long bizConfigId) throws BusinessException{

		if(bizConfigId!=null){
			List<FormBean> formList = new ArrayList<FormBean> ();
			List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizConfigId);
			for(CapBizConfigItem capBizConfigItem : capBizConfigItemList){
				Long formId = capBizConfigItem.getFormId();
				if(formId!=null){
					FormBean formBean = cap4FormCacheManager.getForm(formId);
					if(null != formBean){
						formList.add(formBean);
					}else{
						logger.error("表单id："+formId+"在缓存中查询不到对应缓存。");
					}
				}
			}
			return formList;
		}
		return Collections.emptyList();
	}

	/**
	 * 
	 * @param auths FormAppBO 的 JSON 数组
	 * @throws Exception
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public void unifiedAuthSave(String auths) throws Exception {
		if(Strings.isNotEmpty(auths)){
			List<Map<String, Object>> jsonArray = (List)JSONUtil.parseJSONString(auths);
			for(Map<String,Object> jsonObject : jsonArray){
				FormAppBO fabo = (FormAppBO)JSONUtil.parseJSONString(jsonObject.toString(),FormAppBO.class);
				if(fabo!=null){
					BusinessAuthorityManager businessAuthorityManager = BusinessUtil.getBusinessAuthorityManager(fabo.getSourceType());
					if(businessAuthorityManager!=null){
						 businessAuthorityManager.saveAuthority(fabo);
					}
				}
			}
			privilegeMenuManager.updateBiz();
			portalApi.clearPortalMenusCache();
		}
	}
	@Override
	public List<CAPFormDefinition> getCAP4FormByBizId(Long bizConfigId) throws BusinessException {
		return cap4FormDefinitionDAO.queryBizForms(bizConfigId, null);
	}
	
	/**
	 * Returns the app's stored authorization value as "scopeIds" and its display text as
	 * "scopeNames". An empty id gives null.
	 */
	@Deprecated
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public Map<String,Object> getUnifiedAuth(String bizConfigId) throws BusinessException{
		if(Strings.isNotEmpty(bizConfigId)){
			BizConfigBean bizConfig = findBizConfigById(Long.parseLong(bizConfigId));
			Map<String,Object> returnValue = new HashMap<String,Object>();
			returnValue.put("scopeIds", bizConfig.getAuthValue());
			returnValue.put("scopeNames", bizConfig.getAuthText());
			return returnValue;
		}
		return null;
	}
	
	/**
	 * 
	 * @param auths FormAppBO 的 JSON 数组
	 * @throws Exception
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public void unifiedAuthRemove(String auths) throws Exception {
		if(Strings.isNotEmpty(auths)){
			List<Map<String, Object>> jsonArray =  (List)JSONUtil.parseJSONString(auths);
			for(Map<String,Object> jsonObject : jsonArray){
				FormAppBO fabo = (FormAppBO)JSONUtil.parseJSONString(jsonObject.toString(),FormAppBO.class);
				if(fabo!=null){
					BusinessAuthorityManager businessAuthorityManager = BusinessUtil.getBusinessAuthorityManager(fabo.getSourceType());
					if(businessAuthorityManager!=null){
						businessAuthorityManager.removeAuthority(fabo);
					}
				}
			}
			privilegeMenuManager.updateBiz();
			portalApi.clearPortalMenusCache();
		}
	}
	/**
	 * Builds a flat tree list linked by parent ids. The app node comes first with parent "-1" and
	 * type "1", then one child per form with the app id as parent and the form type as its type.
	 * Only forms in the official state are selectable. An empty id gives a single placeholder node
	 * with id "0".
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public List<FormTreeNode> getBizFormTree(String bizConfigId, Map<String,Object> queryParame) throws BusinessException{
		List<FormTreeNode> formTreeNodes = new ArrayList<FormTreeNode>();
		if(Strings.isNotEmpty(bizConfigId)){
			Long bizId = Long.parseLong(bizConfigId);
			BizConfigBean bizConfigBean = findBizConfigById(bizId);
			//应用节点
			FormTreeNode formTreeNode = new FormTreeNode();
			formTreeNode.setId(bizConfigBean.getId()+"");
			formTreeNode.setName(bizConfigBean.getName());
			formTreeNode.setParentId("-1");
			formTreeNode.setType("1");	 //目录
			formTreeNodes.add(formTreeNode);
			//应用下面所有表单
			List<CAPFormDefinition> bizForms = cap4FormDefinitionDAO.queryBizForms(bizConfigBean.getId(), queryParame);
			for(CAPFormDefinition capFormDefinition : bizForms){
				formTreeNode = new FormTreeNode();
				formTreeNode.setId(capFormDefinition.getId()+"");
				formTreeNode.setName(capFormDefinition.getName());
				formTreeNode.setParentId(bizConfigId);
				formTreeNode.setType(capFormDefinition.getFormType()+"");	 //表单
				if(capFormDefinition.getState().equals(FormStateEnum.official.getKey())){
					formTreeNode.setCanSelect(true);
				}else{
					formTreeNode.setCanSelect(false);
				}
				
				Map<String, String> formInfo = new HashMap<String, String>();
				FormOwner formOwner = cap4FormCacheManager.getFormOwner(capFormDefinition.getId()); 
				if(formOwner!=null){
					V3xOrgMember member = orgManager.getMemberById(formOwner.getOwnerId());
					// The creator is added only when the form has an owner record.
					formInfo.put("creator", member.getName());
				}
				FormBean formBean = cap4FormCacheManager.getForm(capFormDefinition.getId());
				// Defaults to the normal form attribute and is overwritten when the form is found
				// in the cache.
				formInfo.put("goods", BusinessEnums.FormAttribute.NORMAL.getKey());//默认是普通表单
				if(formBean!=null){
					formInfo.put("goods", formBean.getFormAttribute().getKey());
				}
				formInfo.put("bizName",bizConfigBean.getName());
				formInfo.put("createTime", DateUtil.format(capFormDefinition.getCreateTime(), "yyyy-MM-dd HH:mm"));
				formInfo.put("modifyTime", DateUtil.format(capFormDefinition.getModifyTime(), "yyyy-MM-dd HH:mm"));
				formTreeNode.setProperties(formInfo);
				formTreeNodes.add(formTreeNode);
			}
			
		}else{
			FormTreeNode formTreeNode = new FormTreeNode();
			formTreeNode.setId("0");
			formTreeNode.setName("未命名应用");
			formTreeNode.setParentId("-1");
			formTreeNode.setType("1");	 //目录
			formTreeNodes.add(formTreeNode);
		}
		return formTreeNodes;
	}
	
	/**
	 * Builds two id sets for the form and lets the relation manager count relations and triggers
	 * with them. Example: with A→B, B→A and C→A and A as the form, targetFormIdSet is {B, C} and
	 * othersFormIdSet is {C}. An empty form id gives null.
	 */
	@Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public Map<String,Object> getCap4BizRealtion(String bizConfigId, String sourceFormId) throws BusinessException{
		if(Strings.isNotEmpty(sourceFormId)){
			Long sFormId = Long.parseLong(sourceFormId);
			// Relations in which this form is the source.
			List<CAPFormBusinessRelation> capFormBusinessRelations = cap4FormCacheManager.getCap4FormBusinessRelationDAO().selectAll(sFormId.longValue());//从表单关系表查询
			// Relations in which this form is the target.
			List<CAPFormBusinessRelation> targetcapFormBusinessRelations = cap4FormCacheManager.getCap4FormBusinessRelationDAO().selectByTargetFormId(sFormId);
			//找出所有目标表单id,并且去重
			Set<Long> targetFormIdSet = new HashSet<Long>();
			for(CAPFormBusinessRelation cbr : capFormBusinessRelations){
				targetFormIdSet.add(cbr.getTargetFormId());
			}
			//仅作为来源引用当前表单的表单id集合
			Set<Long> othersFormIdSet = new HashSet<Long>();
			for(CAPFormBusinessRelation cbr : targetcapFormBusinessRelations){
				// A source form already in the target set does not count as "others". So B, which
				// A also points to, stays only in the target set, while C, which only points at A,
				// goes into both sets.
				if(!targetFormIdSet.contains(cbr.getSourceFormId())){
					othersFormIdSet.add(cbr.getSourceFormId());
				}
				targetFormIdSet.add(cbr.getSourceFormId());
			}
			Map<String,Object> formIdMap = new HashMap<String, Object>();
			formIdMap.put("targetFormIdSet", targetFormIdSet);
			formIdMap.put("othersFormIdSet", othersFormIdSet);
			return cap4FormBusinessRelationManager.getRelationOrTriggerCountByFormId(sFormId,formIdMap);
		}
		return null;
	}
	
	/**
	 * Returns the form's name, state and state text, with PC views under "viewData" and phone
	 * views under "phoneViewData". Views of any other type are dropped. Both view keys are set
	 * only when the form has views. A missing id or form gives null.
	 */
	@Override
    @AjaxAccess
    @CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public Map<String,Object> showCap4FormView(String bizConfigId, String formId) throws BusinessException{
		if(Strings.isNotEmpty(formId)){
			Map<String,Object> map = new HashMap<String, Object>();
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
			if(formBean!=null){
				map.put("formId", formId);
				map.put("formName", formBean.getFormName());
				map.put("formState", formBean.getState());
				map.put("formStateName", Enums.FormStateEnum.getEnumByKey(formBean.getState()).getText());
				List<FormViewBean> formViewList = formBean.getFormViewList();
				if(CollectionUtils.isNotEmpty(formViewList)){
					List<Map<String,Object>> viewList = new ArrayList<Map<String,Object>>();
					List<Map<String,Object>> phoneViewList = new ArrayList<Map<String,Object>>();
					for(FormViewBean formViewBean : formViewList){
						Map<String,Object> viewMap = new HashMap<String,Object>();
						viewMap.put("viewId", formViewBean.getId());
						viewMap.put("viewName", formViewBean.getFormViewName());
						viewMap.put("viewType", formViewBean.getFormViewType());
						if(formViewBean.getFormViewType().equals(Enums.ViewType.RentedexForm.getText())){
							viewList.add(viewMap);
						}else if(formViewBean.getFormViewType().equals(Enums.ViewType.Phone.getText())){
							phoneViewList.add(viewMap);
						}
					}
					map.put("viewData", viewList);
					map.put("phoneViewData", phoneViewList);
				}
				return map;
			}
		}
		return null;
	}
	
	/**
	 * Stores the authorization value as an extra attribute and runs the full save. There
	 * BIZ_AUTHORITY_VALUE takes priority over the stored value, and since isNew is not set, the
	 * update branch runs.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public void menuAuthSave(Long bizConfigId,String authValue)throws Exception{
		if(bizConfigId!=null){
			BizConfigBean  bizConfig = findBizConfigById(bizConfigId);
			CapBizConfig capBizConfig = bizConfig.getConfig();
			capBizConfig.putExtraAttr("BIZ_AUTHORITY_VALUE", authValue);
			doSaveOrUpdateBizConfig(capBizConfig);
		}
	}
	/**
	 * Deletes an app in this order: its forms, reports, item links and templates; then business
	 * maps, the log entry, role members, form privileges, portal folder and settings, the
	 * broadcast, local cache entries, the database row, the count check, the role and the menu
	 * entry. A delete event is fired last.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public Map<String,Object> deleteCap4BizConfig(String bizConfigId) throws BusinessException, SQLException {
		Map<String, Object> result = new HashMap<String, Object>(16);
		if (Strings.isNotEmpty(bizConfigId)) {
			Long bizId = Long.parseLong(bizConfigId);
			BizConfigBean bizConfig = findBizConfigById(bizId);
			if (bizConfig != null) {
				
				List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizId);
				// Form-related deletion runs only when the app has forms. An app without forms
				// goes straight to removing its business maps.
				if (CollectionUtils.isNotEmpty(capBizConfigItemList)) {
					//拼接应用下的表单id
					String formIds = "";
					for (CapBizConfigItem capBizConfigItem : capBizConfigItemList) {
						// Builds a comma-separated list of the app's form ids for the batch calls
						// below.
						formIds = Strings.joinDelNull(
								",",
								new String[] { formIds,
										capBizConfigItem.getFormId().toString() });
					}
				    List<Map<String, Object>> checkFormEdit = cap4FormListManager.checkFormIsEdit(formIds);
			            // Stops before anything is deleted if any form is open in the editor. The
			            // response carries the list of forms being edited.
			            if (Strings.isNotEmpty(checkFormEdit)) {
			                result.put("success", false);
			                result.put("message", BusinessUtil.formEditInfo(checkFormEdit) + " 正在编辑，请确认!");
			                return result;
			            }
                    String checkFormData = cap4FormListManager.checkForm(formIds);
                    // A message from checkForm also stops the delete before any data is removed.
                    if (Strings.isNotEmpty(checkFormData)){
                        result.put("success", false);
                        result.put("message", checkFormData);
                        return result;
                    }
				    
					//删除表单
					cap4FormListManager.deleteForms(formIds);

					reportApi.deleteReportDesign(ApplicationCategoryEnum.cap4biz.name(),bizConfig.getId());
					//删除业务应用与表单关联关系
					capBizConfigItemManager.deleteAll(capBizConfigItemList);
					
					// The template manager is looked up by bean name at call time rather than
					// injected.
					CAPBusinessTemplateManager capBusinessTemplateManager = (CAPBusinessTemplateManager)AppContext.getBean("capBusinessTemplateManager");
					capBusinessTemplateManager.deleteCAPBusinessTemplatesByBizId(bizConfig.getId());
				}

				List<CtpBizMap> ctpBizMapListByBiz = bizMapManager.getBizMapByBizId(bizId);
 				if (Strings.isNotEmpty(ctpBizMapListByBiz)) {
 					List<Long> bizMapIdList = new ArrayList<Long>();
 					for(CtpBizMap ctpBizMap : ctpBizMapListByBiz){
 						bizMapIdList.add(ctpBizMap.getId());
 					}
 					bizMapManager.deleteBizMap(bizMapIdList);
				}
 				
				//写日志记录
				appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Biz_Delete,new String[] { AppContext.currentUserName(), bizConfig.getName() });
				logger.info(ResourceUtil.getString("appLog.action.213",new Object[] { AppContext.currentUserName(), bizConfig.getName() }));
				//删除角色与人员关系
				orgManagerDirect.deleteRole2Entity(bizConfig.getMenuId(), null, null);
				//清除表单相关权限
				try {
					if(CollectionUtils.isNotEmpty(bizConfig.getItems())){
						privilegeManager.cleanFormPrivData(bizConfig.getMenuId());
					}
				} catch (Exception e) {
					logger.error("cleanFormPrivData error:", e);
				}
				//删除门户文件夹
				BusinessUtil.removeBizPortalInfo(bizConfig);
				//删除门户设置
			    portalApi.transDeletePortalSet(bizConfig.getId()+"");
				//清除缓存
				BusinessUtil.sendMsg(null, bizConfig);
				//移除本地缓存
			    CONFIG_MAP.remove(bizConfig.getId());
				MENU_MAP.remove(bizConfig.getMenuId());
				businessDAO4.deleteBizConfig(bizId);		
				// The validation after the delete updates the app count. A failure is only logged.
				BizValidateResultVO bizValidateResultVO = validateManager.validateBiz(bizConfig,BizOperationEnum4.delete_app_save);
				if(!bizValidateResultVO.isSuccess()){
					logger.info("bizValidateResultVO："+bizValidateResultVO.getCode());
				}
				//删除业务应用菜单上增加的角色权限数据
				roleManager.deleteRole(new Long[]{bizConfig.getMenuId()});
				//更新门户首页维护入口
				privilegeMenuManager.updateBiz();
				//发布删除事件供外部监听使用
				dispatcherBizFireEvent(bizConfig,"delete");
			}
		}
		// Success is also returned for an empty id or an unknown app, without doing anything.
		result.put("success", true);
		return result;
	}
	
	/**
	 * Undoes an import. It removes item links, role members, form privileges, cache entries, the
	 * database row, the role and the menu entry. Forms, reports, portal data and business maps are
	 * left alone and no event fires. It is skipped for a null id, an unknown app or a null menu
	 * id.
	 */
	@Override
	public void cap4BizImportRollBack(Long bizConfigId) throws BusinessException {
		if (bizConfigId != null) {
			BizConfigBean bizConfig = findBizConfigById(bizConfigId);
			if (bizConfig != null) {
				Long menuId = bizConfig.getMenuId();
				if (menuId != null) {
					List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizConfigId);				

					//删除业务应用与表单关联关系
					capBizConfigItemManager.deleteAll(capBizConfigItemList);
					
					//删除角色与人员关系
					orgManagerDirect.deleteRole2Entity(menuId, null, null);
					//清除表单相关权限
					try {
						if(CollectionUtils.isNotEmpty(bizConfig.getItems())){
							privilegeManager.cleanFormPrivData(menuId);
						}
					} catch (Exception e) {
						logger.error("cleanFormPrivData error:", e);
					}
					//移除本地缓存
				    CONFIG_MAP.remove(bizConfig.getId());
					MENU_MAP.remove(bizConfig.getMenuId());
					businessDAO4.deleteBizConfig(bizConfigId);		
					BizValidateResultVO bizValidateResultVO = validateManager.validateBiz(bizConfig,BizOperationEnum4.delete_app_save);
					if(!bizValidateResultVO.isSuccess()){
						logger.info("cap4BizImportRollBack："+bizValidateResultVO.getCode());
					}
					roleManager.deleteRole(new Long[]{menuId});
					privilegeMenuManager.updateBiz();
				}
			}
		}
	}
	
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public void validateNewBiz() throws Exception{
		// Checks in advance whether one more self-created app is allowed. On failure it throws a
		// BizException carrying the code and the total allowed count as text.
		BizValidateResultVO bizValidateResultVO = validateManager.preValidateBiz(BizCreateSourceType.SelfCreate.getKey(),BizOperationEnum4.create_app_save);
		if(!bizValidateResultVO.isSuccess()){
			throw new BizException(bizValidateResultVO.getCode(),BizChicken4.getTotalNum()+"");
		}
	}
	/**
	 * Deletes one form from an app together with the app menus that point at the form's templates,
	 * then rebuilds the app's cache entry. Returns an empty map when either id is null.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public Map<String,Object> deleteFormBelongsBiz(Long formId,Long bizConfigId) throws BusinessException, SQLException {

		Map<String, Object> result = new HashMap<String, Object>(16);

		if (formId != null && bizConfigId != null) {

			BizConfigBean bizConfigBean = findBizConfigById(bizConfigId);
			FormBean fb = cap4FormCacheManager.getForm(formId);

			Set<Long> menuIdList = new HashSet<Long>();
			List<Long> templateIdList = new ArrayList<Long>();

			List<PrivMenuBO> privMenuBOList = bizConfigBean.getMenuList();
			// Flow forms take their templates from the template manager, and unflow forms from the
			// bound template map. Other form types collect no templates, so no menus are removed.
			if (fb.getFormType() == FormType.processesForm.getKey()) {
				List<CtpTemplate> templateList = templateManager.getCtpTemplates(formId.longValue(), false);
				for (CtpTemplate ctpTemplate : templateList) {
					templateIdList.add(ctpTemplate.getId());
				}
			} else if (fb.getFormType() == FormType.unFlowForm.getKey() && fb.getBind() != null) {
				Map<String, FormBindAuthBean> unTemplates = fb.getBind().getUnFlowTemplateMap();
				for (Entry<String, FormBindAuthBean> entry : unTemplates.entrySet()) {
					FormBindAuthBean template = entry.getValue();
					templateIdList.add(template.getId());
				}
			}
			if (Strings.isNotEmpty(privMenuBOList) && Strings.isNotEmpty(templateIdList)) {

				for (PrivMenuBO privMenuBO : privMenuBOList) {
					// A menu belongs to this form when ext17 holds one of its template ids, its
					// type is the app menu type and ext12 is 1 or 2.
					if (templateIdList.contains(privMenuBO.getExt17())
							&& privMenuBO.getType().intValue() == PrivMenuTypeEnums.businessCap4Menu.getKey()
							&& (privMenuBO.getExt12().intValue() == 1 || privMenuBO.getExt12().intValue() == 2)) {
						menuIdList.add(privMenuBO.getId());
					}
				}
			}

			//删除表单
			cap4FormListManager.deleteForms(formId.toString());

			//删除业务应用与表单关联关系
			capBizConfigItemManager.deleteByBizIdAndFormId(bizConfigId, formId);

			// The cache rebuild and the portal refresh happen only when menus were deleted. A
			// failure in the delete or rebuild is logged, and updateBiz and the portal cache clear
			// still run.
			if (Strings.isNotEmpty(menuIdList)) {
				try {
					//删除表单对应的菜单
					privilegeMenuManager.deleteMenu(menuIdList.toArray(new Long[menuIdList.size()]));

					//更新缓存
					addCache(initConfigBean(bizConfigBean.getId()));
					validateBizConfigBean(CONFIG_MAP.get(bizConfigBean.getId()));
				} catch (Exception e) {
					logger.error("deleteFormBelongsBiz error:", e);
				}
				

				//更新门户首页维护入口
				privilegeMenuManager.updateBiz();
				//清空门户菜单缓存列表
				portalApi.clearPortalMenusCache();
			}
			result.put("success", true);
		}
		return result;
	}
	

	/**
	 * Runs delete checks on a form in a fixed order: editing, stored data, incoming relations,
	 * incoming triggers, the form's own relations, data magic relations and triggers, report
	 * designs, then type-specific checkers. The first failing check returns success false with a
	 * message naming the blocking item. Success is also returned when either id is null.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public Map<String,Object> checkFormBelongsBiz(Long formId,Long bizConfigId) throws BusinessException, SQLException {
		Map<String, Object> result = new HashMap<String, Object>(16);
		if (formId != null && bizConfigId != null) {
			FormBean currentForm = cap4FormCacheManager.getForm(formId);
			
			//1.校验表单状态
			List<Map<String, Object>> checkFormEdit = cap4FormListManager.checkFormIsEdit(formId + "");
			if (Strings.isNotEmpty(checkFormEdit)) {
				result.put("success", false);
				result.put("message", BusinessUtil.formEditInfo(checkFormEdit) + " 正在编辑，请确认!");
				return result;
			}
			
			//2.校验表单数据是否删除
			String checkFormData = cap4FormListManager.checkForm(formId + "");
			if (Strings.isNotEmpty(checkFormData)){
			    result.put("success", false);
			    result.put("message", checkFormData);
			    return result;
			}
			
			//3.校验业务关联关系
			List<FormRelationshipBean> formRelationshipBeanList = cap4FormBusinessRelationManager.getFormRelationshipBeanByTargetFormId(formId);
			for(FormRelationshipBean formRelationshipBean : formRelationshipBeanList){
				// Only cross-app (between) relations that target this form block the delete.
				if(FormRelationEnums.relationApplicationType.between.getKey().equals(formRelationshipBean.getApplicationType())){
					Long relSourceFormId = formRelationshipBean.getSourceFormId();
					result.put("success", false);
					result.put("message", "不能删除，该表已被业务关系-关联'" + formRelationshipBean.getName() + "'(相关表:"+cap4FormCacheManager.getForm(relSourceFormId.longValue()).getFormName()+") 设置所引用!");
					return result;
				}
			}
			//4.校验业务关系触发
			List<FormTriggerBean> formTriggerBeanList = cap4FormBusinessRelationManager.getFormTriggerBeanByTargetFormId(formId);
			for(FormTriggerBean formTriggerBean : formTriggerBeanList){
				//外部表单、数据接口类型的触发不校验
				if(FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(formTriggerBean.getType()) || FormTriggerBean.TriggerBusinessType.DataInterface.getKey().equals(formTriggerBean.getType()))
				{
					continue;
				}
				Long relSourceFormId = formTriggerBean.getSourceFormId();
				result.put("success", false);
				result.put("message", "不能删除，该表已被业务关系-触发'" + formTriggerBean.getName() + "'(相关表:"+cap4FormCacheManager.getForm(relSourceFormId.longValue()).getFormName()+") 设置所引用!");
				return result;
			}
			
			//5.校验业务关联关系
			List<CAPFormBusinessRelation> capFormBusinessRelations = cap4FormCacheManager.getCap4FormBusinessRelationDAO().selectAll(formId.longValue());	
			for(CAPFormBusinessRelation capFormBusinessRelation : capFormBusinessRelations){
				// Any RELATION-type relation with this form as source blocks. Only the between-app
				// case names the target form in the message.
				if(Enums.FormBusinessRelationType.RELATION.getKey().equals(capFormBusinessRelation.getType())){
					if(FormRelationEnums.relationApplicationType.between.getKey().equals(capFormBusinessRelation.getAppType())){
						Long relTargetFormId = capFormBusinessRelation.getTargetFormId();
						result.put("success", false);
						result.put("message", "不能删除，该表已被业务关系-关联'" + (capFormBusinessRelation != null ? capFormBusinessRelation.getName():"")  + "'(相关表:"+cap4FormCacheManager.getForm(relTargetFormId.longValue()).getFormName()+") 设置所引用!");
						return result;
					}else{
						result.put("success", false);
						result.put("message", "不能删除，该表已被业务关系-关联'" + (capFormBusinessRelation != null ? capFormBusinessRelation.getName():"")  + "'  设置所引用!");
						return result;
					}
				}else if(Enums.FormBusinessRelationType.TRIGGER.getKey().equals(capFormBusinessRelation.getType())){
					Long relTargetFormId = capFormBusinessRelation.getTargetFormId();
					FormBean formBean = cap4FormCacheManager.getForm(relTargetFormId);
					String relationName = (capFormBusinessRelation != null ? capFormBusinessRelation.getName():"");
					String relativeInfo = formBean==null?"设置所引用!":"(相关表:"+formBean.getFormName()+") 设置所引用!";
					result.put("success", false);
					result.put("message", "不能删除，该表已被业务关系-触发'" + relationName  + "'" + relativeInfo);
					return result;
				}
			}
			
			//6.校验业务关联关系
			List<FormRelationshipMapBean> magicShips = cap4MagicManager.getRelationBeansByFormId(formId);
			if( magicShips!=null && !magicShips.isEmpty()){
				// Only the first data magic relation is named, although any entry blocks.
				FormRelationshipMapBean values = magicShips.get(0);
				result.put("success", false);
				result.put("message", "不能删除，该表已被业务关系-关联'" + values.getRelationshipBean().getName() + "'  设置所引用!");
				return result;
			}
			//7.校验业务关联关系
			List<FormTriggerActionBean> magicTriggers = cap4MagicManager.getTriggerBeanByFormId(formId);
			if(magicTriggers != null && !magicTriggers.isEmpty()){
			    FormTriggerActionBean action = magicTriggers.get(0);
                result.put("success", false);
                result.put("message", "不能删除，该表已被业务关系-触发'" + action.getName()+ "'  设置所引用!");
                return result;	
			}
			//8.校验报表设计
			Map<String, Object> params = new HashMap<String, Object>();
		    params.put("categoryId", bizConfigId.toString());
			params.put("category", ApplicationCategoryEnum.cap4biz.name());
			params.put("designTypeList", new String[] { ReportConstants.DesignType.QUERY.name(), ReportConstants.DesignType.STATISTICS.name(), ReportConstants.DesignType.MULTSTATS.name(),ReportConstants.DesignType.SCHEDULEDSTATS.name() });
			List<Map<String, Object>> results = reportApi.findDesignWithoutAuth(params);
			for (Map<String, Object> map : results) {
				String title = ParamUtil.getString(map, "title");
				String type = (map.get("designType").toString());
				String formIds = ParamUtil.getString(map, "formmainIds");
				if (Strings.isNotEmpty(formIds)) {
					String[] formIdArray = formIds.split(",");
					for (String fid : formIdArray) {
						if (formId.equals(Long.valueOf(fid))) {
							result.put("success", false);
							result.put("message", "不能删除，该表已被"+ResourceUtil.getString(ReportConstants.DesignType.getByName(type).getI18n())+":"+title+ " 设置所引用!");
							return result;
						}
					}
				}
			}
			
			//10.校验表单管理其他
			List<CAP4FormOperationBaseManager> checkManagers = cap4FormDesignManager.getCheckManagerList(currentForm.getFormType());
			ResultInfoVO resultInfoVO = null;
			for(CAP4FormOperationBaseManager manager : checkManagers){
				resultInfoVO = manager.checkFormBean4Delete(currentForm);
				if(!resultInfoVO.isSuccess()){
					result.put("success", false);
					result.put("message", resultInfoVO.getMsg());
					return result;
				}
			}
		}
		result.put("success", true);
		return result;
	}

	/**
	 * Menu-id lookup, cache first. On a miss the bean is built from the database and cached
	 * without validation. Returns null when no row has that menu id.
	 */
	@Override
	public BizConfigBean findBizConfigByMenuId(Long menuId) throws BusinessException {
		BizConfigBean configBean = MENU_MAP.get(menuId);
		if(configBean==null){
			CapBizConfig bizConfig = businessDAO4.findBizConfigByMenuId(menuId);
			if (bizConfig == null) {
				return null;
			}
			configBean = initConfigBean(bizConfig);
			addCache(configBean);
		}
		return configBean;
	}
	/*
	 * 根据应用id从缓存中查询应用菜单项
	 */
	@Override
	public List<CtpBizConfigItem> findBizConfigItemByBizConfigId(Long bizConfigId) throws BusinessException {
		// An unknown app gives an empty list rather than null.
		BizConfigBean c = this.findBizConfigById(bizConfigId);
		return c == null ? new ArrayList<CtpBizConfigItem>(0) : c.getItems();
	}
	
	/**
	 * Saves an app. The "isNew" attribute chooses create or update. It then rebuilds the root and
	 * child menus, inserts menus and authority for the role whose id is the menu id, persists,
	 * rebuilds and validates the cache entry, notifies the form cache, logs the authorization,
	 * refreshes the menu entry and fires a new or update event.
	 */
	@Override
	public void doSaveOrUpdateBizConfig(CapBizConfig ctpBizConfig) throws Exception {

		V3xOrgRole orgRole;
		BizConfigBean config;
		// Only the exact string "true" means create. Anything else, including null, updates the
		// cached app.
		String isNew = (String) ctpBizConfig.getExtraAttr("isNew");
		
	
	
		if ("true".equals(isNew)) {
			// Creation is refused when isA6pOrNoCapAdvance() returns true, before the app count
			// check runs.
			if(BusinessUtil.isA6pOrNoCapAdvance()){
				throw new BusinessException(ResourceUtil.getString("form.over.power.tips"));
			}
			//业务应用个数限制验证
			BizValidateResultVO bizValidateResultVO = validateManager.validateBiz(BizCreateSourceType.SelfCreate.getKey(),
					BizOperationEnum4.create_app_save);
			if (!bizValidateResultVO.isSuccess()) {
			     throw new BizException(bizValidateResultVO.getCode(),BizChicken4.getTotalNum()+"");
			}

			config = new BizConfigBean(ctpBizConfig);

			// The new menu id also becomes the role id and, as a string, the role code.
			config.setMenuId(UUIDLong.longUUID());
			config.setCreateDate(DateUtil.currentDate());
			config.setCreateUser(AppContext.currentUserId());
			config.setCreateName(AppContext.currentUserName());
			config.setPublishFlag(BizPublishState.initState.getKey());
			config.setUpdateDate(DateUtil.currentDate());
			config.setBizSort(businessDAO4.findMaxSort());//默认新建是配置最后
			config.setBizCreateType(BizCreateSourceType.SelfCreate.getKey());
			// bizSourceInfo is generated after all create fields are set, so it is built from the
			// final values.
			config.setBizSourceInfo(validateManager.generateValidate(config));
			// 应用的创建信息
			AppInfo appInfo = config.getAppInfo();
			if (appInfo != null) {
				appInfo.setCreateCorpName(ValidityUtil.getMplusCorpName());
				appInfo.setCreateCorpId(ValidityUtil.getMplusCorpId());
				appInfo.setCreateDogNo(CAPBusinessUtil.getDogNo());
			}
			// Attaches a creation log entry to the config before it is saved.
			genCreateAppLog(config);// 创建日志
			
			

			orgRole = new V3xOrgRole();
			// The role id equals the menu id, so initConfigBean can later load the menus by role.
			orgRole.setId(config.getMenuId());
			orgRole.setName(config.getRoleName());
			//角色编码使用菜单id
			orgRole.setCode(config.getMenuId().toString());
			orgRole.setCreateTime(DateUtil.currentTimestamp());
			appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Biz_New,new String[] { AppContext.currentUserName(), config.getName() });
			logger.info(ResourceUtil.getString("appLog.action.211",new Object[] { AppContext.currentUserName(), config.getName() }));
 		} else {
			// The update starts from the cached bean, which is loaded if missing. Only name, merge
			// fields, creator and useFlag are copied from the input; everything else keeps the
			// cached value.
			config = findBizConfigById(ctpBizConfig.getId());
			config.setUpdateDate(DateUtil.currentDate());
			config.setName(ctpBizConfig.getName());
			
			//应用合并的时候
			config.setBizMerge(ctpBizConfig.getBizMerge());
			config.setBizMergeName(ctpBizConfig.getBizMergeName());
			
			//修改时间保存更改用户
			config.setCreateUser(ctpBizConfig.getCreateUser());
			orgRole = orgManager.getRoleById(config.getMenuId());
			orgRole.setName(config.getRoleName());
			orgRole.setUpdateTime(DateUtil.currentTimestamp());

			// 写日志记录
			appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Biz_Edit,new String[] { AppContext.currentUserName(), config.getName() });
			logger.info(ResourceUtil.getString("appLog.action.212",new Object[] { AppContext.currentUserName(), config.getName() }));

			// 设置应用状态
			config.setUseFlag(ctpBizConfig.getUseFlag());
		}
		
		// The icon is replaced only when a non-empty one is supplied.
		if(Strings.isNotEmpty(ctpBizConfig.getBizIcon())){
		    config.setBizIcon(ctpBizConfig.getBizIcon());
		}
		
		// 默认激活
		config.setBizState(BizState.Activated.getKey());

		config.setOrgAccountId(AppContext.currentAccountId());

        orgRole.setBond(ROLE_BOND.BUSINESS.ordinal());
		//修改应用门户文件夹
		try {
			// A failure while updating the portal folder is logged and the save goes on.
			BusinessUtil.updateBizPortalInfo(ctpBizConfig,config);
		} catch (BusinessException be) {
			logger.error(be.getMessage(), be);
		}
		
		//把按钮也放入PrivMenuBO， 方便批量update
		List<PrivMenuBO> list = new ArrayList<PrivMenuBO>();
		
		// Root menu: parent 0 and ext12 -1. updateBizIcon finds the root menu by these same two
		// values.
		PrivMenuBO menuBO = new PrivMenuBO();
		menuBO.setId(config.getMenuId());
		menuBO.setName(config.getName());
		menuBO.setParentId(0L);
		menuBO.setCreatedate(DateUtil.currentTimestamp());
		menuBO.setExt2(String.valueOf(1));
		menuBO.setExt12(-1);
		menuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());// 表单应用
		menuBO.setSortid(config.getBizSort());
		
		if(Strings.isNotEmpty(config.getBizIcon())){
		    menuBO.setIcon(config.getBizIcon());
		}else{
		    menuBO.setIcon("common.png");
		}
		
		list.add(menuBO);
		//修改应用
		String[] bizConfigItemNameAry = (String[])ctpBizConfig.getExtraAttr("BIZ_CONFIG_MENU_NAME_ARRAY");
		// When the app already has menus and no new name array was given, existing child menus
		// (parent not 0) are reused. Otherwise getConfigItem rebuilds the children from the input.
		// The root menu is rebuilt every time.
		if(config.getMenuList()!=null 
				&& config.getMenuList().size()>0 
				&& bizConfigItemNameAry==null){
			List<PrivMenuBO> listMenu = config.getMenuList();
			for(PrivMenuBO privMenuBO : listMenu){
				if(privMenuBO.getParentId().longValue()!=0L) list.add(privMenuBO);
			}
		}else{
			BusinessUtil.getConfigItem(config, ctpBizConfig);
			List<PrivMenuBO> bos = config.getMenuList();
			list.addAll(bos);
		}
		
		// Broadcasts the change before anything is persisted.
		BusinessUtil.sendMsg(ctpBizConfig, config);

		boolean clearBizFlag = false;
		
		if (ctpBizConfig.getExtraAttr("ClearBizAuth") != null) {
			// When ClearBizAuth is true the stored value is emptied. Unless BIZ_AUTHORITY_VALUE is
			// supplied, menus are then inserted with an empty authority.
			clearBizFlag = (Boolean) ctpBizConfig.getExtraAttr("ClearBizAuth");
		}
		
		if (clearBizFlag) {
			config.setAuthValue("");
		}
		
		String sAuthorityValue = "";
		// Priority order: the explicit extra attribute, then the stored value, otherwise an empty
		// string.
		if (Strings.isNotEmpty((String) ctpBizConfig.getExtraAttr("BIZ_AUTHORITY_VALUE"))) {
			sAuthorityValue = (String) ctpBizConfig.getExtraAttr("BIZ_AUTHORITY_VALUE");
		} else if (Strings.isNotEmpty(config.getAuthValue())) {
			sAuthorityValue = config.getAuthValue();
		}
		
		try {
			//插入菜单及授权
			insertMenus(list,orgRole,sAuthorityValue,config);
		} catch (Exception e) {
			Long roleId = orgRole.getId();
			logger.info(roleId+"::::Cap4Auth::::"+config.getName()+"="+DateUtil.currentTimestamp());
			logger.error(e.getMessage(), e);
		}

		// Persists first, then rebuilds the bean from the database so the cache holds the saved
		// row with freshly loaded menus.
		businessDAO4.saveOrUpdateBizConfig(config.getConfig());
		//更新缓存
		addCache(initConfigBean(config.getId()));
		//重新加载缓存后再次获取
		validateBizConfigBean(CONFIG_MAP.get(config.getId()));
		// Fetches the bean again so later steps use the rebuilt cache entry, not the object built
		// before saving.
		config = findBizConfigById(config.getId());
		cap4FormCacheManager.sendNotification(config.getId(), FormCacheType.FromBizConfig_Reload);
		String auth = config.getAuthText();
		// A blank authorization text is logged as the "none" resource string.
		if(Strings.isBlank(auth)){
			auth = ResourceUtil.getString("common.none");
		}
		logger.info(ResourceUtil.getString("appLog.action.214",new Object[] { config.getName(), auth }));
		appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Biz_Auth,new String[] { config.getName(), auth });
		//更新门户首页维护入口
		privilegeMenuManager.updateBiz();
		String newOrUpdate = "true".equals(isNew)? "new" : "update";
		dispatcherBizFireEvent(config, newOrUpdate);
	}
	
	/**
	 * Returns app counts (total, published, unpublished, imported, self-created), form counts
	 * (flow and unflow) and four task and slow-SQL monitoring figures.
	 */
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = {OrgConstants.Role_NAME.BusinessDesigner })
	public Map<String, Object> bizStatisticalInfo() throws BusinessException {
		Map<String, Object> bizInfoMap = new HashMap<String, Object>();
		// 应用总数，已发布应用数，未发布应用数，表单总数，流程表单个数，非流程表单个数
		int bizPublished = 0;
		int bizTotle = 0;
		int bizImport = 0;
		int formFlowTotle = 0;
		int formUnFlowTotle = 0;
		
		int monitorTotalCapacity = 0;
		int monitorResidualCapacity = 0;
		int monitorWaitExecutedJob = 0;
		int monitorSlowSqlAWeek = 0;
		
		// An empty cache triggers a full reload, which also validates every app. Right after a
		// sync clear, the first call pays for that reload.
		if ((CONFIG_MAP == null || CONFIG_MAP.isEmpty())) {
			initConfigMap();
		}
		if ((CONFIG_MAP != null && !CONFIG_MAP.isEmpty())) {
			bizTotle = CONFIG_MAP.size();
			for (BizConfigBean bizConfigBean : CONFIG_MAP.values()) {
				if (bizConfigBean.isPublishedConfig()) {
					bizPublished++;
				}
				// Only the import create type is counted, and self-created is total minus
				// imported. Example: 10 apps with 3 imported gives bizSelfCreate 7, so other
				// create types also count as self-created.
				if(bizConfigBean.getBizCreateType() == BizCreateSourceType.Import.getKey()){
					bizImport++;
				}
			}
		}
		
		// Forms are counted from the whole form cache, not per app.
		ConcurrentMap<Long, FormBean> formBeanConcurrentMap = cap4FormCacheManager.getForms();
		if ((formBeanConcurrentMap != null && !formBeanConcurrentMap.isEmpty())) {
			for (FormBean formBean : formBeanConcurrentMap.values()) {
				if (formBean != null) {
					if (formBean.isFlowForm()) {
						formFlowTotle++;
					} else {
						formUnFlowTotle++;
					}
				}
			}
		}
		
		//业务监控：总容量，剩余容量，等待执行的任务数，一周慢sql条数
		SlowSqlService slowSqlService = (SlowSqlService) AppContext.getBean("slowSqlService");
		TaskExecuteManager taskExecuteManager = (TaskExecuteManager) AppContext.getBean("taskExecuteManager");
		
		monitorSlowSqlAWeek = slowSqlService.getSlowSqlLastWeekNumber();
		monitorTotalCapacity = taskExecuteManager.getTaskEventFullCount();
		monitorResidualCapacity = taskExecuteManager.capacityLeft();
		monitorWaitExecutedJob = taskExecuteManager.getTaskEventCount();
		
		bizInfoMap.put("bizTotle", bizTotle);
		bizInfoMap.put("bizPublished", bizPublished);
		bizInfoMap.put("bizUnPublished", bizTotle - bizPublished);
		bizInfoMap.put("bizSelfCreate", bizTotle - bizImport);
		bizInfoMap.put("bizImport", bizImport);
		bizInfoMap.put("formTotle", formFlowTotle + formUnFlowTotle);

		bizInfoMap.put("formFlowTotle", formFlowTotle);
		bizInfoMap.put("formUnFlowTotle", formUnFlowTotle);
		
		bizInfoMap.put("monitorTotalCapacity", monitorTotalCapacity);
		bizInfoMap.put("monitorResidualCapacity", monitorResidualCapacity);
		bizInfoMap.put("monitorWaitExecutedJob", monitorWaitExecutedJob);
		bizInfoMap.put("monitorSlowSqlAWeek", monitorSlowSqlAWeek);
		
		return bizInfoMap;
	}
	
	
	/**
	 * Saves an imported app. It starts inactive and unpublished, gets an install log, a role whose
	 * id is the menu id, a root menu, an optional home page menu and one menu per imported item.
	 * Everything is inserted with an empty authority, then persisted and cached without
	 * validation, so enable or disable is not applied.
	 */
	@Override
	public void doSaveBizConfig4Import(CapBizConfig config,List<CtpBizConfigItem> ctpBizConfigItemList) throws BusinessException {

		// Count validation runs only when the BIZ_SOURCE_VALUE attribute is present. A failure
		// throws with the allowed total in the message.
		if (config.getExtraAttr("BIZ_SOURCE_VALUE") != null) {
			int bizSource = (Integer) config.getExtraAttr("BIZ_SOURCE_VALUE");
			//业务应用个数限制验证
			BizValidateResultVO bizValidateResultVO = validateManager.validateBiz(new BizConfigBean(config), BizOperationEnum4.create_app_save);
			if (!bizValidateResultVO.isSuccess()) {
				throw new BusinessException("不能创建新应用，本企业最多能创建"+BizChicken4.getTotalNum()+"个业务应用，若需继续新建请购买！");
			}
		}
        config.setBizSort(businessDAO4.findMaxSort());
		config.setBizState(BizState.inactive.getKey());//default,不激活
		config.setPublishFlag(BizPublishState.initState.getKey());//初始未发布
		config.setBizSourceInfo(validateManager.generateValidate(config));
		// The "appLogs" attribute, when present, is stored as text in the mobileBizConfig field.
		if (config.getExtraAttr("appLogs") != null) {
			config.setMobileBizConfig(config.getExtraAttr("appLogs").toString());
		}
		
		genImpAppLog(config);// 安装日志
		config.setOwnerId(AppContext.currentUserId());
		config.setOrgAccountId(AppContext.currentAccountId());
		V3xOrgRole orgRole = new V3xOrgRole();
		orgRole.setId(config.getMenuId());
		orgRole.setName(config.getRoleName());
		//角色编码使用菜单id
		orgRole.setCode(config.getMenuId().toString());
		orgRole.setCreateTime(DateUtil.currentTimestamp());		
		orgRole.setBond(ROLE_BOND.BUSINESS.ordinal());
		// The imported role is enabled explicitly.
		orgRole.setEnabled(true);
		
		//为门户提供的数据
		PrivMenuBO menuBO = new PrivMenuBO();
		menuBO.setId(config.getMenuId());
		menuBO.setName(config.getName());
		menuBO.setParentId(0L);
		menuBO.setCreatedate(DateUtil.currentTimestamp());
		menuBO.setExt2(String.valueOf(1));
		menuBO.setExt12(-1);
		menuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());// 表单应用
		menuBO.setSortid(config.getBizSort());//设置应用排序

		if(Strings.isNotEmpty(config.getBizIcon())){
		    menuBO.setIcon(config.getBizIcon());
		}else{
		    menuBO.setIcon("vp-application");
		}
		List<PrivMenuBO> list = new ArrayList<PrivMenuBO>();
		list.add(menuBO);
		
		int bizPage = 0;
		//导入应用首页
		if(config.getExtraAttr("BIZ_PAGE_VALUE")!=null){
			bizPage = (Integer)config.getExtraAttr("BIZ_PAGE_VALUE");
		}
		long parentId = config.getMenuId();			
		// Imported items start at sort 990. The home page uses 989 so it comes before all of them.
		int sort = 990; 

		//应用首页
		if(bizPage==1){
			CtpBizConfigItem bizConfigItem = new CtpBizConfigItem();
			bizConfigItem.setNewId();
			bizConfigItem.setBizConfigId(config.getId());
			bizConfigItem.setName(ResourceUtil.getString("form.business.menu.bizHomePage.label"));
			bizConfigItem.setFlowMenuType(0);
			bizConfigItem.setSourceType(SourceType.SOURCE_TYPE_BIZHOMEPAGE.getKey());//传递应用首页参数
			bizConfigItem.setSourceId(1L);
			bizConfigItem.setFormAppmainId(-1L);
			bizConfigItem.setMenuId(UUIDLong.longUUID());
			bizConfigItem.setSortId(sort-1);
			bizConfigItem.setMenuIcon("");
			menuBO = bizConfigItem.getPrivMenuBO();
			menuBO.setId(bizConfigItem.getMenuId());
			menuBO.setName(bizConfigItem.getName());
			menuBO.setParentId(parentId);
			menuBO.setUrl(
					"/cap4/businessTemplateController.do?method=businessIndex&bussId=" + config.getId());
			menuBO.setSortid(sort-1);
			menuBO.setExt2("2");
			menuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());
			menuBO.setTarget("newWindow");
			menuBO.setIcon(bizConfigItem.getMenuIcon());
			if (bizConfigItem.getSourceType() == SourceType.SOURCE_TYPE_CATG.getKey()) {
				parentId = menuBO.getId();
				menuBO.setParentId(config.getMenuId());
			}
			list.add(menuBO);
		}

		// Items keep their input order. A category item attaches to the root and becomes the
		// parent of the items after it. Example: [X, Cat, Y] gives X under root at 990, Cat under
		// root at 991 and Y under Cat at 992.
		for (CtpBizConfigItem bizConfigItem : ctpBizConfigItemList) {
			PrivMenuBO tempMenuBO = bizConfigItem.getPrivMenuBO();
			tempMenuBO.setId(bizConfigItem.getMenuId());
			tempMenuBO.setName(bizConfigItem.getName());
			tempMenuBO.setParentId(parentId);
			tempMenuBO.setUrl(getAction(bizConfigItem, config));
			tempMenuBO.setSortid(sort);
			tempMenuBO.setExt2("2");
			if(Strings.isNotEmpty(bizConfigItem.getMenuIcon())){
			    tempMenuBO.setIcon(bizConfigItem.getMenuIcon());
			}else{
			    tempMenuBO.setIcon("vp-application");
			}
			if (bizConfigItem.getSourceType() == SourceType.SOURCE_TYPE_CATG.getKey()) {
				parentId = tempMenuBO.getId();
				tempMenuBO.setParentId(config.getMenuId());
			}
			tempMenuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());// 表单应用
			list.add(tempMenuBO);
			sort++;
		}
		privilegeManager.insertMenus(list,orgRole,"");
		businessDAO4.saveOrUpdateBizConfig(config);
		addCache(initConfigBean(config.getId()));
	}
	
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public void updateBizIcon(Map<String, Object> map) throws BusinessException {
		Long bizConfigId = ParamUtil.getLong(map, "bizConfigId", null);
		if(bizConfigId!=null){
			BizConfigBean bizConfigBean = findBizConfigById(bizConfigId);
			String bizIcon = ParamUtil.getString(map,"bizIcon", null);
            int bizIconType = ParamUtil.getInt(map, "bizIconType", -1);
			if(bizIcon!=null&&bizIconType>=0){
	            // Type 2 means bizIcon is a file id and is wrapped into a rich-text image URL.
	            // Other non-negative types are stored as given.
	            if (bizIconType == 2) {
	                bizConfigBean.setBizIcon("/fileUpload.do?method=showRTE&fileId=" + bizIcon + "&type=image");
	            } else {
	                bizConfigBean.setBizIcon(bizIcon);
	            }
				//应用图片更新应用主菜单
				List<PrivMenuBO> privIconList = new ArrayList<PrivMenuBO>();
		        List <PrivMenuBO> privMenuBOList = bizConfigBean.getMenuList();
		        for(PrivMenuBO privMenuBO : privMenuBOList){
					// Matches only the root menu, which has parent 0 and ext12 -1 as set by the
					// save paths.
					if(privMenuBO.getParentId()!=null 
							&& privMenuBO.getParentId().longValue()==0L
							&& privMenuBO.getExt12()!=null
							&& privMenuBO.getExt12()==-1){
						privMenuBO.setIcon(bizConfigBean.getBizIcon());
						privIconList.add(privMenuBO);
					}
		        }
		        // The menu and portal refresh run only when a root menu matched.
		        if(Strings.isNotEmpty(privIconList)){
		        	privilegeMenuManager.updatePatch(privIconList);
		        	privilegeMenuManager.updateBiz();
		        	portalApi.clearPortalMenusCache();
		        }
				businessDAO4.saveOrUpdateBizConfig(bizConfigBean.getConfig());
				//更新缓存！
				addCache(initConfigBean(bizConfigBean.getId()));
				validateBizConfigBean(CONFIG_MAP.get(bizConfigBean.getId()));
			}
		}
	}
	
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public void updateBizLogicImg(Map<String, Object> map) throws BusinessException {
		Long bizConfigId = ParamUtil.getLong(map, "bizConfigId", null);
		if(bizConfigId!=null){
			BizConfigBean bizConfigBean = findBizConfigById(bizConfigId);
			Long bizLogicImgId = ParamUtil.getLong(map,"bizLogicImgId", null);
			if(bizLogicImgId!=null){
				bizConfigBean.setBizLogicImgId(bizLogicImgId);
			}
			businessDAO4.saveOrUpdateBizConfig(bizConfigBean.getConfig());
			//更新缓存！
			addCache(initConfigBean(bizConfigBean.getId()));
			validateBizConfigBean(CONFIG_MAP.get(bizConfigBean.getId()));
		}
	}
	
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public void deleteBizLogicImg(Long bizConfigId,Long bizLogicImgId) throws BusinessException {
		if(bizConfigId!=null && bizLogicImgId!=null){
			BizConfigBean bizConfigBean = findBizConfigById(bizConfigId);
				try {
					// A failed file delete is logged, and the reference is still cleared.
					fileManager.deletePhysicsFile(bizLogicImgId);
				} catch (BusinessException e) {
					logger.error("delete logicImg error", e);
				}
			bizConfigBean.setBizLogicImgId(null);
			businessDAO4.saveOrUpdateBizConfig(bizConfigBean.getConfig());
			//更新缓存！
			addCache(initConfigBean(bizConfigBean.getId()));
			validateBizConfigBean(CONFIG_MAP.get(bizConfigBean.getId()));
		}
	}
	
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public Map<String,Object> bizConfigPublish(Long bizConfigId,int bizClearType)throws Exception {
		Map<String, Object> result = new HashMap<String, Object>(16);
		if(bizConfigId!=null){
			BizConfigBean bizConfigBean = this.findBizConfigById(bizConfigId);
			if(!bizConfigBean.getOwnerId().equals(AppContext.currentUserId())){
				result.put("success", false);
				result.put("message", "应用所属人非本人，无法进行该操作！");
                return result;
			}
			if(bizConfigBean.isPublishedConfig()){
				//已经发布过的应用，不允许第2次发布
			}else{
				List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizConfigId);
				// remainAll keeps all data and clearAll clears every form. Any other value is used
				// as a form type key, both to pick the forms to clear and to label the log.
				if(bizClearType!=BizClearType.remainAll.getKey()){
					String formIds = BusinessUtil.getFormIdsByBizItemsAndType(capBizConfigItemList,bizClearType);
					if(Strings.isNotEmpty(formIds)){
						List<Map<String, Object>> checkFormEdit = cap4FormListManager.checkFormIsEdit(formIds);
			            if (Strings.isNotEmpty(checkFormEdit)) {
			                result.put("success", false);
			                result.put("message", BusinessUtil.formEditInfo(checkFormEdit) + " 正在编辑，请确认!");
			                return result;
			            }
			            
			            boolean isAll = bizClearType == BizClearType.clearAll.getKey();
			            String formType = isAll ? "表单" : FormType.getEnumByKey(bizClearType).getValue();
			            logger.info(AppContext.currentUserName() +  " 发布:"+bizConfigBean.getName()+"，清除" + formType + "数据 " + formIds);
			            // If clearing fails, publishing stops before any form is marked published.
			            if(!cap4FormDesignManager.cleanFormTestData(formIds)){
			            	result.put("success", false);
			            	result.put("message", "应用'"+bizConfigBean.getName()+"'发布失败!");
			            	return result;
			            }
			            
						capRunningLogManager.saveRunningLog(bizConfigId,
								 bizConfigBean.getName(),
								0L,
								"",
								0L,
								CapLogType.DELETE.getKey(), 
								"《"+bizConfigBean.getName()+"》应用发布成功，删除该应用下所有"+formType+"数据！",
								AppContext.getCurrentUser().getId(),
								AppContext.getCurrentUser().getId(),
								DateUtil.currentDate(),
								AppContext.currentAccountName(),
								AppContext.getRemoteAddr());
						
						// 清除表单数据后，清流水号
						CAP4SerialNumberManager serialNumberManager = (CAP4SerialNumberManager) AppContext.getBean("cap4SerialNumberManager");
						String[] formIdArray = formIds.split(",");
						// Resets the serial number of every cleared form found in the cache.
						for (String fid : formIdArray) {
							FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(fid));
							if(fb != null){
								serialNumberManager.resetSerialNumber(fb);
							}
						}
					}
				}
				// All linked forms are marked published whatever the clear type, and each form's
				// cache entry is reloaded.
				for(CapBizConfigItem capBizConfigItem :capBizConfigItemList){
					FormBean fb = cap4FormCacheManager.getForm(capBizConfigItem.getFormId());
					if(fb!=null){
						CAPFormDefinition capFormDefinition = fb.toFormDefinition();
						capFormDefinition.setPublishFlag(FormPublishFlagEnum.published.getKey());
						capFormDefinition.setModifyTime(DateUtil.currentDate());// 发布更新表单更新时间
						cap4FormDefinitionDAO.update(capFormDefinition);
						cap4FormCacheManager.initForm(fb.getId()); //更新缓存
					}
				}
				bizConfigBean.setPublishFlag(BizPublishState.published.getKey());
				bizConfigBean.setUpdateDate(DateUtil.currentDate());
				businessDAO4.saveOrUpdateBizConfig(bizConfigBean.getConfig());
				addCache(initConfigBean(bizConfigId));
				validateBizConfigBean(CONFIG_MAP.get(bizConfigId));
				appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Biz_Publish,new String[] { AppContext.currentUserName(), bizConfigBean.getName() });						
			}
		}
		result.put("success", true);
		return result;
	}
	
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public Map<String,Object> clearFormDataBelongsBiz(Long bizConfigId, String softDog)throws Exception {
		Map<String, Object> result = new HashMap<String, Object>(16);
		if(bizConfigId==null || bizConfigId.longValue()==0L){
			result.put("success", true);
			return result;
		}
		
		List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizConfigId);
		String formIds = BusinessUtil.getFormIdsByBizItems(capBizConfigItemList);
		result = clearFormData(formIds,softDog, false, 0);
		if((Boolean) result.get("success")){
			BizConfigBean bizConfigBean = this.findBizConfigById(bizConfigId);
			capRunningLogManager.saveRunningLog(bizConfigBean.getId(),
					 bizConfigBean.getName(),
					0L,
					"",
					0L,
					CapLogType.DELDATA.getKey(), 
					"《"+bizConfigBean.getName()+"》应用删除数据成功！",
					AppContext.getCurrentUser().getId(),
					AppContext.getCurrentUser().getId(),
					DateUtil.currentDate(),
					AppContext.currentAccountName(),
					AppContext.getRemoteAddr());
		}
		return result;
	}

	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = OrgConstants.Role_NAME.BusinessDesigner)
	public Map<String, Object> clearFormData(String formIds, String softDog, Boolean form, int type) throws Exception {
		Map<String, Object> result = new HashMap<String, Object>(16);
        if(Strings.isNotEmpty(formIds)){

            String sysDogNo = SystemEnvironment.getDogNo();
            // Both the system and the input dog numbers are decoded through the reflective
            // TextEncoder call when they start with "/1.0/", then compared as plain strings. A
            // null input counts as "".
            if(sysDogNo.startsWith("/1.0/")){
            	sysDogNo = (String)ReflectUtil.invokeMethod("com.rentedex.ctp.util.TextEncoder", "decode", null, new Class<?>[]{String.class},new Object[]{ sysDogNo});
            }
            String inputDogNo = softDog==null?"":softDog;
            if(inputDogNo.startsWith("/1.0/")){
            	inputDogNo = (String)ReflectUtil.invokeMethod("com.rentedex.ctp.util.TextEncoder", "decode", null, new Class<?>[]{String.class},new Object[]{ inputDogNo});
            }
            boolean validate = inputDogNo.equals(sysDogNo);

            if(!validate){
                result.put("success", false);
                result.put("message", "加密狗号错误，请确认!");
                logger.error("输入的加密狗号与系统读取到的加密狗号不一致");
                return result;
            }
	        List<Map<String, Object>> checkFormEdit = cap4FormListManager.checkFormIsEdit(formIds);
	        if (Strings.isNotEmpty(checkFormEdit)) {
	            result.put("success", false);
	            result.put("message", BusinessUtil.formEditInfo(checkFormEdit) + " 正在编辑，请确认!");
	            return result;
	        }	
	        
	        List<CapRunningLog> logList = new ArrayList<CapRunningLog>();
	        // When form is true, per-form logs are built before the clear and saved only after it
	        // succeeds. A form not linked to any app is logged with bizId 0 and a null app name.
	        if (form) {
				String[] formIdArr = formIds.split(",");
				for (String formId : formIdArr) {
					BizConfigBean bizConfigBean = this.findBizConfigByFormId(Long.parseLong(formId));
					FormBean formbean = cap4FormCacheManager.getForm(Long.parseLong(formId));
					long bizId = 0L;
					String bizName = null;
					if (bizConfigBean != null) {
						bizId = bizConfigBean.getId();
						bizName = bizConfigBean.getName();
					}
					logList.add(new CapRunningLog(bizId,
							bizName,
							Long.parseLong(formId),
							formbean.getFormName(),
							0L,
							type, 
							AppContext.getCurrentUser().getId(),
							DateUtil.currentDate(),
							AppContext.currentAccountName(),
							AppContext.getCurrentUser().getId(),
							DateUtil.currentDate(),
							"《"+formbean.getFormName()+"》表单数据删除成功！",
							AppContext.getRemoteAddr()));
					   
				}
	        }
	        // If the clear fails, no logs are saved.
	        if(!cap4FormDesignManager.cleanFormTestData(formIds)){
	        	result.put("success", false);
	        	result.put("message", "表单数据删除失败!");
            	return result;
	        }
			capRunningLogManager.saveRunningLog(logList);
			//清空流水号，流水号表存在的数据
			CAP4SerialNumberManager serialNumberManager = (CAP4SerialNumberManager) AppContext.getBean("cap4SerialNumberManager");
			FormCacheManager cacheManager = (FormCacheManager) AppContext.getBean("formCacheManager");
			String[] formIdArray = formIds.split(",");
			for (String fid : formIdArray) {
				FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(fid));
				// Serial numbers are reset, and the cached serial reloaded, only for unpublished
				// forms.
				if(fb != null && !fb.isPublished()){
					serialNumberManager.resetSerialNumber(fb);
					//重新初始化表单缓存中的流水号
					cacheManager.initFormSerialNumber(fb.getId());
				}
			}
        }
		result.put("success", true);
		return result;
	}
	
	/**
	 * Inserts menus with the role and authority first, then the custom menus for the same
	 * authority under the app's menu id.
	 */
	private void insertMenus(List<PrivMenuBO> list,V3xOrgRole orgRole,String sAuthorityValue,BizConfigBean config) throws Exception{
		privilegeManager.insertMenus(list,orgRole,sAuthorityValue);
		privilegeManager.insertCustomizeMenus(sAuthorityValue,config.getMenuId());
	}
	
	/**
	 * Batch delete. For each id found it logs, removes role members and form privileges,
	 * broadcasts and drops the cache entries. The database delete, role delete and menu refresh
	 * each run once after the loop.
	 */
	@Override
	public void deleteBizConfig(List<Long> bizConfigIds) throws BusinessException {
		if (bizConfigIds == null || bizConfigIds.isEmpty()) {
			return;
		}
		List<Long> ids = new ArrayList<Long>();
		for (Long bizConfigId : bizConfigIds) {
			// Null ids and ids with no app skip the per-app cleanup.
			if (bizConfigId == null) {
				continue;
			}
			BizConfigBean bizConfigItem = findBizConfigById(bizConfigId);
			if(bizConfigItem==null){
				continue;
			}
			ids.add(bizConfigItem.getMenuId());
			
			// 写日志记录
			appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Biz_Delete,
					new String[] { AppContext.currentUserName(), bizConfigItem.getName() });
			logger.info(ResourceUtil.getString("appLog.action.213",
					new Object[] { AppContext.currentUserName(), bizConfigItem.getName() }));
			// 删除角色与人员关系
			orgManagerDirect.deleteRole2Entity(bizConfigItem.getMenuId(), null, null);
			// 清除表单相关权限
			privilegeManager.cleanFormPrivData(bizConfigItem.getMenuId());
			//清除缓存
			BusinessUtil.sendMsg(null, bizConfigItem);
			CONFIG_MAP.remove(bizConfigItem.getId());
			MENU_MAP.remove(bizConfigItem.getMenuId());
		}
		businessDAO4.deleteBizConfig(bizConfigIds);
		roleManager.deleteRole(ids.toArray(new Long[ids.size()]));
		// 最后更新门户首页维护入口
		privilegeMenuManager.updateBiz();
	}

	@Override
	public boolean checkBizConfigMenuId(Long menuId) throws BusinessException {
		// Checks the menu cache only, so it is false for apps not yet loaded even when they exist
		// in the database.
		return MENU_MAP.contains(menuId);
	}

	@Override
	@CheckRoleAccess(roleTypes=OrgConstants.Role_NAME.BusinessDesigner)
	public boolean checkBizConfigName(String name, String id) throws BusinessException {
		List<Long> result = businessDAO4.findBizConfigsByName(name, AppContext.currentAccountId(), id);
		if (result != null && result.size()>=1) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the menu action URL from the app's menu id, name and id and from the item's menu
	 * type, source, form and name.
	 */
	@Override
	public String getAction(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) {
		return BizUtil.getAction(bizConfig.getMenuId(), bizConfigItem.getFlowMenuType(), bizConfigItem.getSourceType(),
				bizConfigItem.getSourceId(), bizConfigItem.getFormAppmainId(),bizConfig.getName(),
				bizConfigItem.getName(), bizConfig.getId());
	}
	
	/**
	 * Collects the templates and forms a user can attach to app menus as FormAppBO entries,
	 * deduplicated by id in boIds, then adds category entries. The optional condition filters by
	 * category id (textfield parsed as a long) or by subject substring.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<FormAppBO> getTemplateList(User user, String condition, String textfield, boolean isAll) throws BusinessException {
		List<FormAppBO> list = new ArrayList<FormAppBO>();
		Set<CtpTemplate> templates = new LinkedHashSet<CtpTemplate>();// 模板列表
		Set<Long> boIds = new LinkedHashSet<Long>(); // 应用列表
		Map<String, CtpTemplateCategory> catgMap = new HashMap<String, CtpTemplateCategory>();// 分类列表

		// isAll also adds system templates by maximum ACL and forms bound to the user's
		// organization domains.
		if (isAll) {
			List<ModuleType> modus = new ArrayList<ModuleType>();
			modus.add(ModuleType.form);
			List<CtpTemplate> temp = templateManager.getSystemTemplatesByMaxAcl(user.getLoginAccount(), modus);
			templates.addAll(temp);
			if(Strings.isNotBlank(condition)){
				for (CtpTemplate ctpTemplate : temp) {
					// Iterates the original list while removing from the set, so filtering does
					// not disturb the loop.
					if (Strings.isNotBlank(condition) && searchCondtion.categoryId.name().equals(condition)
							&& !BusinessUtil.searchByCatg(textfield, ctpTemplate.getCategoryId())) {
						templates.remove(ctpTemplate);
					}
					if (Strings.isNotBlank(condition) && searchCondtion.subject.name().equals(condition)
							&& !ctpTemplate.getSubject().contains(textfield)) {
						templates.remove(ctpTemplate);
					}
				}
			}
			String[] orgType = { FormModuleAuthOrgType.Account.getText(), FormModuleAuthOrgType.Member.getText(),
					FormModuleAuthOrgType.Department.getText(), FormModuleAuthOrgType.Level.getText(),
					FormModuleAuthOrgType.Post.getText(), FormModuleAuthOrgType.Team.getText() };
			// Domain ids of the user across the six organization types are used to find bound-form
			// authorizations.
			List<Long> orgs = orgManager.getUserDomainIDs(AppContext.currentUserId(), orgType);
			List<FormModuleAuth> auths = formAuthModuleDAO.selectModuleAuthByOrgList(
					FormModuleAuthModuleType.BindAppForm, orgs);
			if (Strings.isNotEmpty(auths)) {
				for (FormModuleAuth formModuleAuth : auths) {
					FormBean formBean = cap4FormCacheManager.getForm(formModuleAuth.getFormId());
					if (null == formBean
							|| (Strings.isNotBlank(condition)
									&& searchCondtion.categoryId.name().equals(condition) && !BusinessUtil
										.searchByCatg(textfield, Long.valueOf(formBean.getCategoryId())))) {
						continue;
					}

					FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(
							formModuleAuth.getModuleId().toString());
					if (bindAuthBean == null) {
						continue;
					}

					// Because && binds tighter than ||, boIds.add runs only when the subject
					// filter passes. Ids of filtered entries are not recorded, so later loops may
					// still add them.
					if (Strings.isNotBlank(condition) && searchCondtion.subject.name().equals(condition)
							&& bindAuthBean.getName().indexOf(textfield) == -1 || !boIds.add(bindAuthBean.getId())) {
						continue;
					}
					CtpTemplateCategory category = templateManager.getCtpTemplateCategory(formBean.getCategoryId());
					if (category == null) {
						continue;
					}
					FormAppBO bo = new FormAppBO();
					bo.setId(bindAuthBean.getId().toString());
					bo.setSourceValue(bindAuthBean.getId());
					bo.setCategoryId(category.getName());
					bo.setFormAppmainId(formBean.getId());
					bo.setName(bindAuthBean.getName());
					catgMap.put(category.getName(), category);
					list.add(bo);
				}

			}
		}

		// 获取形式表单列表
		List<FormBean> formBeans = BusinessUtil.getFormBenaList(user, isAll);
		
		// The category filter narrows the unflow form list by the parsed category id.
		if(Strings.isNotBlank(condition) && searchCondtion.categoryId.name().equals(condition)){
			long catgid = Long.parseLong(textfield);
			formBeans = BusinessUtil.getFormBeanList(catgid, formBeans);
		}
		
		// 获取有权限的模板列表
		List<CtpTemplate> tempTemplates = templateManager.getSystemFormTemplates(AppContext.currentUserId());
		
		if (Strings.isNotEmpty(tempTemplates)) {

			// With a condition, only matching templates are added. Without one, all templates the
			// user may use are added.
			if(Strings.isNotBlank(condition)){
				for (CtpTemplate ctpTemplate : tempTemplates) {
					if(searchCondtion.categoryId.name().equals(condition)){
						long catgid = Long.parseLong(textfield);
						if(ctpTemplate.getCategoryId().longValue()!=catgid){
							continue;
						}
					}
					if(searchCondtion.subject.name().equals(condition) && !ctpTemplate.getSubject().contains(textfield)){
						continue;
					}
					templates.add(ctpTemplate);
				}
			}else{
				templates.addAll(tempTemplates);
			}

		}
		// 获得分类列表
		if (null != formBeans) {
		for (FormBean formBean : formBeans) {
			FormBindBean bindBean = formBean.getBind();
			Map<String, FormBindAuthBean> unTemplates = bindBean.getUnFlowTemplateMap();
			for (Entry<String, FormBindAuthBean> entry : unTemplates.entrySet()) {
				FormBindAuthBean template = entry.getValue();
				// boIds.add is evaluated first, so each unflow template id is recorded even when
				// the subject filter then drops it.
				if (!boIds.add(template.getId())
						|| (Strings.isNotBlank(condition) && searchCondtion.subject.name().equals(condition) && !template
								.getName().contains(textfield))) {
					continue;
				}
				CtpTemplateCategory category = templateManager.getCtpTemplateCategory(formBean.getCategoryId());
				FormAppBO bo = new FormAppBO();
				bo.setId(template.getId().toString());
				bo.setSourceValue(template.getId());
				bo.setCategoryId(category.getName());
				bo.setFormAppmainId(formBean.getId());
				bo.setName(template.getName());
				catgMap.put(category.getName(), category);
				list.add(bo);
			}
		}
		}
		// Flow templates come last. Ids already used by earlier entries are skipped, and so are
		// templates with a missing category or a disabled form.
		for (CtpTemplate template : templates) {
			if (!boIds.add(template.getId())) {
				continue;
			}
			CtpTemplateCategory category = templateManager.getCtpTemplateCategory(template.getCategoryId());
			if (category == null) {
				continue;
			}
			Long formId = BusinessUtil.getFormIdByTemplate(template);
			if (!cap4FormCacheManager.isEnabled(formId)) {// 已停用的表单不显示
				continue;
			}
			catgMap.put(category.getName(), category);
			FormAppBO bo = new FormAppBO();
			bo.setId(template.getId().toString());
			bo.setSourceValue(template.getId());
			bo.setName(template.getSubject());
			bo.setCategoryId(category.getName());
			bo.setFormAppmainId(formId);
			bo.setSourceType(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey());
			list.add(bo);
		}
		// Builds category entries from every category collected above.
		BusinessUtil.getCategoryBO(catgMap, list, catgMap);
		return list;
	}

	/**
	 * Returns the role's menus after the app-specific checker filters them. An empty list is
	 * returned when the role or its checker is missing, with a warning logged.
	 */
	@Override
	public List<PrivMenuBO> checkMenuAuth(Long menuId,Long subMenuId) throws BusinessException {
		List<PrivMenuBO> menuList = new ArrayList<PrivMenuBO>();
		List<PrivMenuBO> list = privilegeMenuManager.getListByRole(new Long[] { menuId },subMenuId);
		V3xOrgRole orgRole = orgManager.getRoleById(menuId);
		if(orgRole == null){
			logger.warn("校验角色菜单权限时，对应的权限不存在：角色id="+menuId);
			return menuList;
		}
		// The checker id is derived from the menu id and the role.
		String authId = BizUtil.getMenuAuthCheckId(menuId,orgRole);
		BizMenuAuthCheckInterface manager = BizUtil.getMenuAuthCheck(authId);
		if(manager == null){
			logger.warn("校验角色菜单权限时，对应的权限校验实现类不存在：id="+ authId);
			return menuList;
		}
		return manager.checkMenuAuth(list,menuId);
	}
	/**
	 * 快捷方式需要验证
	 */
	@Override
	public List<PrivMenuBO> checkMenuAuthForShortCut(Long menuId,List<PrivMenuBO> subMenuList) throws BusinessException {
		List<PrivMenuBO> menuList = new ArrayList<PrivMenuBO>();
		V3xOrgRole orgRole = orgManager.getRoleById(menuId);
		// With no role for the id, the id is treated as a member and the given submenus are
		// checked with the "formBiz" checker. Otherwise the app path runs and subMenuList is
		// ignored.
		if(orgRole == null){//人员
			String authId = "formBiz";
			BizMenuAuthCheckInterface manager = BizUtil.getMenuAuthCheck(authId);
			if(manager == null){
				logger.warn("校验角色菜单权限时，对应的权限校验实现类不存在：id="+ authId);
				return menuList;
			}
			return manager.checkMenuAuth(subMenuList,menuId);
		}else{//应用
			return this.checkMenuAuth(menuId,null);
		}
	}
	/**
	 * Batch check through the "formBiz" checker. If it is missing, an empty immutable map is
	 * returned.
	 */
	@Override
	public Map<String, ImagePortletLayout> checkMenuAuthBatch(Set<Integer> menuType, Map<String,List<PrivMenuBO>> roleMenus) throws BusinessException {
		String authId = "formBiz";//应用
		BizMenuAuthCheckInterface manager = BizUtil.getMenuAuthCheck(authId);
		if(manager == null){
			logger.warn("校验角色菜单权限时，对应的权限校验实现类不存在：id="+ authId);
			return Collections.emptyMap();
		}
		return manager.checkMenuAuthBatch(menuType,roleMenus);
	}	
	@Override
	public List<PrivMenuBO> checkMenuAuth(Long menuId) throws BusinessException {
		return checkMenuAuth(menuId,null);
	}
	
	/**
	 * Finds the menu for a flow template: ext12 is the flow template source type, ext17 equals
	 * templateId and ext14 is 2. Menus without ext12 are skipped. Returns null when nothing
	 * matches.
	 */
	@Override
	public PrivMenu getPrivResourceByMenuId(Long menuId, Long templateId) throws BusinessException{
		List<PrivMenuBO> list = privilegeMenuManager.getListByRole(new Long[] { menuId });
		for(PrivMenuBO privMenuBO : list){
			if(privMenuBO.getExt12() == null){
				continue;
			}
			SourceType sourceType = SourceType.getEnumByKey(privMenuBO.getExt12());
			if(SourceType.SOURCE_TYPE_FLOWTEMPLATE == sourceType && privMenuBO.getExt17().equals(templateId) && privMenuBO.getExt14().intValue()==2) return privMenuBO;
		}
		return null;
	}
	
	/**
	 * Returns the app menu named like the app's merge name when one exists, otherwise the menu
	 * stored under menuId.
	 */
	@Override
	public PrivMenu getPrivMenuById(Long menuId) throws BusinessException{
		//给门户应用菜单显示，如果最后一级不是应用名称
		BizConfigBean configBean = findBizConfigByMenuId(menuId);
		List<PrivMenuBO> menus = configBean.getMenuList();
		for(PrivMenuBO menuBO:menus){
			if(menuBO.getName().equals(configBean.getBizMergeName())){
				return menuBO;
			}
		}
		return privilegeMenuManager.findById(menuId);
	}
	
	public AppLogManager getAppLogManager() {
		return appLogManager;
	}

	public void setAppLogManager(AppLogManager appLogManager) {
		this.appLogManager = appLogManager;
	}

	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner, OrgConstants.Role_NAME.AccountAdministrator })
	public Map<String, Object> updatePeopleBelongBatch(String bizConfigIds, Long ownerId, String ownerName,String moduleFlag,Long accountId) throws BusinessException {
		Map<String, Object> map = new HashMap<String, Object>();
		boolean result = true;
		if (Strings.isNotEmpty(bizConfigIds)) {
			if ("form".equals(moduleFlag)) {
				List<Map<String, Object>> checkFormEdit = cap4FormListManager.checkFormIsEdit(bizConfigIds);
				if (Strings.isNotEmpty(checkFormEdit)) {
					map.put("success", false);
					map.put("message", BusinessUtil.formEditInfo(checkFormEdit) + " 正在编辑，请确认!");
					return map;
				}
				String resultStr = cap4FormListManager.changeOwner(bizConfigIds,accountId, ownerId);
				if(!"true".equals(resultStr)){
					map.put("success", false);
					map.put("message", "表单所属人修改失败！");
					return map;
				}
				//修改报表所属人
				reportApi.changeOwnerByCategory(ApplicationCategoryEnum.cap4Form.name(), CommonTools.parseStr2Ids(bizConfigIds), accountId,ownerId);
			}else{
				String[] bizConfigIdArray = bizConfigIds.split(",");
				for (String bizConfigId : bizConfigIdArray) {
					
					// A failure returns at once. Apps handled earlier in the loop keep their
					// changes, and the batch steps after the loop do not run.
					List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(Long.parseLong(bizConfigId));
					if (CollectionUtils.isNotEmpty(capBizConfigItemList)) {
						String formIds = "";
						for (CapBizConfigItem capBizConfigItem : capBizConfigItemList) {
							formIds = Strings.joinDelNull(
									",",
									new String[] { formIds,
											capBizConfigItem.getFormId().toString() });
						}
						List<Map<String, Object>> checkFormEdit = cap4FormListManager.checkFormIsEdit(formIds);
						if (Strings.isNotEmpty(checkFormEdit)) {
							map.put("success", false);
							map.put("message", BusinessUtil.formEditInfo(checkFormEdit) + " 正在编辑，请确认!");
							return map;
						}
						
		                String resultStr = cap4FormListManager.changeOwner(formIds,accountId,ownerId);
		                if (!"true".equals(resultStr)) {
		                    map.put("success", false);
		                    map.put("message", "表单所属人修改失败！");
		                    return map;
		                }
		                try {
		                	//修改报表所属人
		    				reportApi.changeOwnerByCategory(ApplicationCategoryEnum.cap4biz.name(), CommonTools.parseStr2Ids(bizConfigIds), accountId,ownerId);
		    			} catch (BusinessException e) {
		    				logger.error(e.getMessage(), e);
		    				map.put("success", false);
		                    map.put("message", "报表所属人修改失败！");
		                    return map;
		    			}
					
					}
						
				//修改门户应用人员设置的授权	
				portalApi.updatePortalManageAuth(Long.parseLong(bizConfigId), "Member|"+ownerId);
				}
				//批量更改业务地图、业务库操作权限
				bizMapManager.updateBizMapBelongs(bizConfigIds,ownerId,ownerName,accountId);
				//标准部分
				businessDAO4.updatePeopleBelongBatch(bizConfigIds, ownerId, ownerName, moduleFlag, accountId);
				
				//更新缓存
				for (String bizConfigId : bizConfigIdArray) {
					addCache(initConfigBean(Long.parseLong(bizConfigId)));
					validateBizConfigBean(CONFIG_MAP.get(Long.parseLong(bizConfigId)));
					cap4FormCacheManager.sendNotification(Long.parseLong(bizConfigId), FormCacheType.FromBizConfig_Reload);
				}
			}
		}
		map.put("success", true);
		return map;
	}
	
	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner, OrgConstants.Role_NAME.AccountAdministrator })
	public String getMembersByRole(Long account, String roleName) throws BusinessException {
		List<V3xOrgMember> orgMembers = new ArrayList<V3xOrgMember>();
		V3xOrgAccount orgAccount = orgManager.getAccountById(account);
		orgMembers.addAll(orgManager.getMembersByRole(orgAccount.getId(), roleName));
		return JSONUtil.toJSONString(orgMembers);
	}

	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner, OrgConstants.Role_NAME.AccountAdministrator })
	public String validateFormName(String bizConfigIds,	String bizConfigNames, Long accountId) throws BusinessException {
		if(Strings.isNotBlank(bizConfigNames) && Strings.isNotBlank(bizConfigIds)){
			StringBuilder msg = new StringBuilder();
			String[] formNames = bizConfigNames.split(",");
			String[] formIds = bizConfigIds.split(",");
			for(int i=0;i<formNames.length;i++){
				List<CAPFormDefinition> list = cap4FormDefinitionDAO.selectByName(formNames[i], accountId);
				FormOwner fo = cap4FormCacheManager.getFormOwner(Long.parseLong(formIds[i]));
				Long ownerAccountId = fo == null ? AppContext.currentAccountId() : fo.getOrgAccountId();
				if(ownerAccountId.longValue() != accountId.longValue()){
					if(list!=null &&list.size()>0){
						msg.append(formNames[i]).append("、");
					}
				}
			}
			String message = !"".equals(msg.toString()) ? msg.toString().substring(0,msg.toString().length()-1) : null;
			if(message != null){
				return null;
			}else{
				return null;
			}
		}
		
		return null;
	}

	@Override
	@AjaxAccess
	public String getFormNames(String ids, String moduleFlag)
			throws BusinessException {
		return "";
	}

	@Override
    @AjaxAccess
	public Map<String, Object> getIndicatorByQueryId(Long formId, Long queryId)
			throws BusinessException {
		Map<String, Object> resutlMap = new HashMap<String, Object>();
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		if(formBean==null){
			return resutlMap;
		}
		return resutlMap;
	}

	@Override
	@AjaxAccess
	@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
	public Map<String, Object> exportBusiness(Map<String, Object> params) throws BusinessException {
		

		long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
		// Reads only the cache and never loads on a miss. An uncached app is exported without the
		// operation-type check, the count refresh or the export log.
		BizConfigBean bizConfigBean = CONFIG_MAP.get(bizConfigId);
		if (bizConfigBean != null) {
			// 1.非运维应用可以导出
			if (bizConfigBean.getBizCreateType() == BizCreateSourceType.Operate.getKey()) {
				throw new BusinessException("运维应用不能导出！");
			}
			try {
				// Counts are refreshed and saved before export. A failure is only logged and the
				// export continues.
				loadBizCounts(bizConfigBean);
			} catch (Exception e) {
				logger.error("初始化表单数量相关数据后保存出错！", e);
			}
			
			//导出时记录应用日志
			params.put("appLogs",genExpAppLog(bizConfigBean) );
		}
		
		return businessImportAndExportManager.exportBusiness(params);
		
	}

	@Override
    public List<CapBizConfig> findAllBizConfig()throws BusinessException{
	  return businessDAO4.getAllCtpBizConfig();
	}

	@Override
	public Map<String, Object> handleStatus(Map<String, Object> params) throws BusinessException {
		Long bizId = ParamUtil.getLong(params, "bizConfigId", 0L);
		String status = ParamUtil.getString(params, "status", "");
		BizConfigBean bizConfigBean = this.findBizConfigById(bizId);
		Map<String, Object> result = new HashMap<String, Object>();
		if (bizConfigBean == null) {
			result.put("success", false);
			result.put("message", "无法找到应用包!");
			return result;
		}
		if (!bizConfigBean.getOwnerId().equals(AppContext.currentUserId())) {
			result.put("success", false);
			result.put("message", "应用所属人非本人，无法进行该操作！");
			return result;
		}
		if ("on".equals(status)) {
			return this.startBizBean(bizConfigBean);
		} else if ("off".equals(status)) {
			return this.stopBizBean(bizConfigBean);
		} else {
			result.put("success", false);
			result.put("message", "status 参数无法识别");
			return result;
		}
	}
	
	@Override
    @AjaxAccess
	public Map<String, Object> getCap4BizInfoCountByFormId(Long formId)throws BusinessException{
    	// Resolves the app through the form's item link, then counts for that app.
    	BizConfigBean bizConfigBean = findBizConfigByFormId(formId);
        return getCap4BizInfoCount(bizConfigBean.getId());
	}
	@Override
    @AjaxAccess
	public Map<String, Object> getCap4BizInfoCount(Long bizConfigId)throws BusinessException {
		
		Map<String, Object> result = new HashMap<String, Object>();
		BizConfigBean bizConfigBean = findBizConfigById(bizConfigId);
		List<CAPFormDefinition> bizForms = cap4FormDefinitionDAO.queryBizForms(bizConfigBean.getId(), null);
		
		Integer bizSelfSectionCount = 0;      							//业务库自引用数量
		Integer bizRelationForwardCount = 0;							//业务关系正面关系数量
		Integer bizFormCount = bizForms.size();      					//应用表单数量
		Integer bizFormViewCount = 0;
		Integer bizFormFieldCount = 0;									//表单字段总数
		Integer bizMagicCubeCount = 0;									//业务库数量
		for(CAPFormDefinition form : bizForms ){
			Map<String, Object> cap4BizRelation = this.getCap4BizRealtion(String.valueOf(bizConfigId), String.valueOf(form.getId()));
			bizSelfSectionCount = bizSelfSectionCount + (Integer)cap4BizRelation.get("selfSectionCount");
			bizRelationForwardCount = bizRelationForwardCount + (Integer)cap4BizRelation.get("forwardCount");
			FormBean formBean = cap4FormCacheManager.getForm(form.getId());
			List<FormViewBean> formViewList = formBean.getFormViewList();
			bizFormViewCount = bizFormViewCount + formViewList.size();
			List<FormFieldBean> allFieldBeans = formBean.getAllFieldBeans();
			bizFormFieldCount = bizFormFieldCount + allFieldBeans.size() ;
			bizMagicCubeCount = bizMagicCubeCount + (Integer)cap4BizRelation.get("bizMagicCubeCount");
		}
		
		result.put("bizConfigId", bizConfigId);
		result.put("name", bizConfigBean.getName());
		// The relation count is the self-section count plus the forward count.
		result.put("bizRelationCount", bizSelfSectionCount + bizRelationForwardCount);
		
		result.put("bizFormCount", bizFormCount);
		result.put("bizFormViewCount", bizFormViewCount);
		result.put("bizFormFieldCount", bizFormFieldCount);
		result.put("bizMagicCubeCount", bizMagicCubeCount);
		
		//应用中的业务关系容量 = “业务关系数量”最大值 + 2
		if(null!=bizConfigBean.getAppInfo()){
			result.put("bizRelationVolume", bizConfigBean.getAppInfo().getBizRelations() + 2);
		}
		// True in development mode or when the cap_advance plugin is present.
		if(SystemEnvironment.isDev() || AppContext.hasPlugin("cap_advance")){
			result.put("devOrCapAdvance", true);
		}else{
			result.put("devOrCapAdvance", false);

		}
		return result;
	}
	/**
	 * 启用
	 * @param bizConfigBean
	 * @return
	 * @throws BusinessException 
	 */
	private Map<String, Object> startBizBean(BizConfigBean bizConfigBean) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>();
		// 业务应用个数限制验证
		BizValidateResultVO bizValidateResultVO = validateManager.validateBiz(bizConfigBean,
				BizOperationEnum4.create_app_save);
		if (!bizValidateResultVO.isSuccess()) {

			String msg = "不能启用此应用，本企业最多能创建" + BizChicken4.getTotalNum() + "个业务应用，若需继续新建或启用应用请购买！";
			result.put("message", msg);
			result.put("success", false);
			logger.warn(msg);
			return result;
		}
		enableBizBean(bizConfigBean);
		businessDAO4.saveOrUpdateBizConfig(bizConfigBean.getConfig());
		addCache(initConfigBean(bizConfigBean.getId()));
		validateBizConfigBean(CONFIG_MAP.get(bizConfigBean.getId()));
		cap4FormCacheManager.sendNotification(bizConfigBean.getId(), FormCacheType.FromBizConfig_Reload);
		dispatcherBizFireEvent(bizConfigBean, "update");
		logger.info("应用["+bizConfigBean.getName()+"]启用成功");

		result.put("message", "应用["+bizConfigBean.getName()+"]已启用");
		result.put("success", true);
		return result;
	}
	/**
	 * 停用
	 * @param bizConfigBean
	 * @return
	 * @throws BusinessException 
	 */
	private Map<String, Object> stopBizBean(BizConfigBean bizConfigBean) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>();
		disableBizBean(bizConfigBean);
		businessDAO4.saveOrUpdateBizConfig(bizConfigBean.getConfig());
		addCache(initConfigBean(bizConfigBean.getId()));
		validateBizConfigBean(CONFIG_MAP.get(bizConfigBean.getId()));
		cap4FormCacheManager.sendNotification(bizConfigBean.getId(), FormCacheType.FromBizConfig_Reload);
		dispatcherBizFireEvent(bizConfigBean, "update");
		
		// The count validation for the delete operation runs after disabling. A failure is only
		// logged.
		BizValidateResultVO bizValidateResultVO = validateManager.validateBiz(bizConfigBean,BizOperationEnum4.delete_app_save);
		if(!bizValidateResultVO.isSuccess()){
			logger.info("bizValidateResultVO："+bizValidateResultVO.getCode());
		}
		result.put("message", "应用["+bizConfigBean.getName()+"]已停用");
		result.put("success", true);
		return result;
	}
	
	/**
	 * 应用启用
	 */
	private void enableBizBean(BizConfigBean bizConfigBean) throws BusinessException{
		List<FormBean> allFormBean = getFormBeanListByBizId(bizConfigBean.getId());
		List<Long> formIds = new ArrayList<Long>();
		for(FormBean fb : allFormBean){
			formIds.add(fb.getId());
		}
		if(AppContext.getCurrentUser()!=null){
			// 启用表单
			cap4FormListManager.ableForms(Strings.join(formIds, ","));		
		}
		// ---------以下为菜单相关权限 --------- //
		List<PrivMenuBO> privMenuBOList = bizConfigBean.getMenuList();
		for (PrivMenuBO pm : privMenuBOList) {
			pm.setExt6(0);// ext6：应用状态；启动0，停用1
		}

		// All menus are updated in one batch call.
		privilegeMenuManager.updatePatch(privMenuBOList);

				bizConfigBean.setUseFlag(BizUseFlag.enable.getKey());
				bizConfigBean.setUpdateDate(DateUtil.currentDate());
				// Portal navigation is registered only for apps with a home page and a non-empty
				// set of authorized ids, under navigation type "5".
				if(BusinessUtil.isBizPage(bizConfigBean)){
					//把当前应用注册到授权人员的门户导航
					Set<Long> oldShareIds =  BusinessUtil.getAuthIds(bizConfigBean.getAuthValue());
					PortalNavBo  portalNavBo = new PortalNavBo();
				    portalNavBo.setId(bizConfigBean.getId()+"");
				    portalNavBo.setNavName(bizConfigBean.getName());		    	
				    if(Strings.isNotEmpty(oldShareIds)){
				    	portalApi.appendThirdPartyToMasterPortalNav("5",portalNavBo, new ArrayList<Long>(oldShareIds));
				    	portalApi.clearPortalMenusCache();
				    }
				}
		                             
		                             
				// ---------以下为报表静态报表权限 --------- //
	   try {
			// A report enable failure is logged and enabling continues.
			reportApi.enableSchStats(bizConfigBean.getId(), ApplicationCategoryEnum.cap4biz.name());
		} catch (BusinessException e) {
			logger.error("启用静态报表出错", e);
		}
	    //启用业务地图
		bizMapManager.activeBizMapByBizId(bizConfigBean.getId());
		// The menu entry is refreshed only when a user is logged in, matching the form step above.
		if(AppContext.getCurrentUser()!=null){
			privilegeMenuManager.updateBiz();
		}
		
	}
	/**
	 * Turns an app off: menus (ext6 1), forms (only with a logged-in user), useFlag, portal info,
	 * business maps and scheduled reports. Does not persist; callers save the config.
	 */
	private void disableBizBean(BizConfigBean bizConfigBean) throws BusinessException {
		List<FormBean> allFormBean = getFormBeanListByBizId(bizConfigBean.getId());
		List<Long> formIds = new ArrayList<Long>();
		for (FormBean fb : allFormBean) {
			formIds.add(fb.getId());
		}
		// ---------以下为菜单相关权限 --------- //
		List<PrivMenuBO> privMenuBOList = bizConfigBean.getMenuList();
		for(PrivMenuBO pm:privMenuBOList){
			pm.setExt6(1);
		}
		privilegeMenuManager.updatePatch(privMenuBOList);

		// 停用表单
		if (AppContext.getCurrentUser() != null) {
			cap4FormListManager.disableForms(Strings.join(formIds, ","));
		}
		bizConfigBean.setUseFlag(BizUseFlag.disable.getKey());
		bizConfigBean.setUpdateDate(DateUtil.currentDate());
		// 门户权限
		BusinessUtil.removeBizPortalInfo(bizConfigBean);
		
		bizMapManager.inactiveBizMapByBizId(bizConfigBean.getId());
		// ---------以下为报表静态报表权限 --------- //
		try {
			reportApi.disableSchStats(bizConfigBean.getId(), ApplicationCategoryEnum.cap4biz.name());
		} catch (BusinessException e) {
			logger.error("停用静态报表出错", e);
		}
		if (AppContext.getCurrentUser() != null) {
			privilegeMenuManager.updateBiz();
		}
		// The portal menu cache is cleared even when no user is logged in.
		portalApi.clearPortalMenusCache();
	}
	
	/**
	 * Wraps one bean in a change event of type "new", "update" or "delete" and fires it after the
	 * current transaction commits.
	 */
	private void dispatcherBizFireEvent(BizConfigBean bizConfigBean, String operType) {
		List<BizConfigBean> eventConfigList = new ArrayList<BizConfigBean>();
		eventConfigList.add(bizConfigBean);
		CapBizConfigChangeEvent changeEvent = new CapBizConfigChangeEvent(this);
		changeEvent.setBizConfigBeanList(eventConfigList);
		changeEvent.setHandleType(operType);//new 新建 update 更新 delete 删除
		EventDispatcher.fireEventAfterCommit(changeEvent);
	}
	
	/**
	 * Appends apps bought on the new mall to the list. Nothing is added when no corp info is
	 * returned or the response code is not "1000". Every exception is logged at info level.
	 */
	private void addNewMallList(List<Map<String,Object>> list) {
		
		String url = MallUtil.CLOUD_APP_URL+"/rest/mall/index?action=/api/v5mall/buyList";
		User user = AppContext.getCurrentUser();
		try {
			CTPCloudAppData ctpCloudAppData  = ctpCloudAppDataDAO.getCTPCloudAppDataByMemberId(user.getId());
			String accessToken = "";
			if(ctpCloudAppData!=null){
				accessToken = ctpCloudAppData.getAccessToken();
			}
			String code = (String)MallUtil.getMallCommonParams(null, new HashMap<>()).get("code");
			Map<String,String> corpInfo = mplusApi.getCorpInfo();
			// Without corp info the method returns before any request is made.
			if(corpInfo==null){
				logger.info("未绑定云联账号，无法获取云端已购应用列表");
				return;
			}
			int page = 1;
			int listRows = 50;
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("corp_id", corpInfo.get("corpid"));
			params.put("access_token", accessToken);
			params.put("list_rows", listRows);
			params.put("page", page);
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("appID", 9);
			map.put("code", code);
			map.put("params", params);
			logger.info("查询新商城已购应用列表参数：corp_id=" + corpInfo.get("corpid"));
			Map<String,Object> resultMap = HttpClientUtil.doPost(url,map);
			// Only code "1000" counts as success. Any other response adds nothing and logs
			// nothing.
			if(resultMap!=null && "1000".equals(CAPParamUtil.getString(resultMap, "code"))){
				Map<String,Object> resultData = CAPParamUtil.getParamsMapByKey(resultMap, "data");
				int total = CAPParamUtil.getInteger(resultData,"total");
				// The first request asks for 50 rows. If the total is larger, the request is
				// repeated with list_rows set to the total: a total of 120 means the second call
				// asks for 120 rows.
				if(listRows< total){
					params.put("list_rows", total);
					map.put("params", params);
					resultMap = HttpClientUtil.doPost(url,map);
					resultData = CAPParamUtil.getParamsMapByKey(resultMap, "data");
				}
				List<Map<String,Object>> newMallList = CAPParamUtil.getParamsListByKey(resultData, "data");
				for(Map<String,Object> obj:newMallList){
					Map<String,Object> transMap = new HashMap<String,Object>();
					// Drops the first character of the version string. A null version becomes "".
					// A null size becomes "0.00".
					String version = CAPParamUtil.getString(obj, "version")==null?"":CAPParamUtil.getString(obj, "version").substring(1);
					transMap.put("version", version);
					transMap.put("size", CAPParamUtil.getString(obj, "package_size")==null?"0.00":CAPParamUtil.getString(obj, "package_size"));
					transMap.put("detailUrl", CAPParamUtil.getString(obj, "_goods_url"));
					transMap.put("downloadUrl",CAPParamUtil.getString(obj, "goods_package_certificate_url"));
					transMap.put("name", CAPParamUtil.getString(obj, "goods_name"));
					transMap.put("bizIcon", CAPParamUtil.getString(obj, "picture_url"));
					transMap.put("source", "v5");
		
					list.add(transMap);
				}
			}

		} catch (BusinessException e) {
			logger.info("已购应用列表异常", e);
		}catch (Exception e) {
			logger.info("云端已购应用列表异常", e);
		}
		return;
	}

	/**
	 * Appends apps bought on the old mall. A failed token lookup leaves the token empty; missing
	 * corp info returns early; a result other than "0" logs the response. Unlike the new mall, an
	 * exception from the request itself is not caught here.
	 */
	private  void addOldMallList(List<Map<String,Object>> list){
		
		String url = AppContext.getSystemProperty("cloudapp.cloudAppUrl")+"/rest/mall/index?action=/Api/Cap4/buyList";
		User user = AppContext.getCurrentUser();
		CTPCloudAppData ctpCloudAppData = null;
		String accessToken = "";
		try {
			ctpCloudAppData = ctpCloudAppDataDAO.getCTPCloudAppDataByMemberId(user.getId());
		} catch (BusinessException e) {
			logger.info("用户未绑定");
		}
		if(ctpCloudAppData!=null){
			accessToken = ctpCloudAppData.getAccessToken();
		}

		String code = (String)MallUtil.getMallCommonParams(null, new HashMap<>()).get("code");
		Map<String,String> corpInfo = null;
		try {
			corpInfo = mplusApi.getCorpInfo();
		} catch (BusinessException e1) {
			logger.error("获取云联信息出错", e1);
		}
		if(corpInfo==null){
			logger.info("未绑定云联账号，无法获取云端已购应用列表");
			return;
		}
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("corp_id", corpInfo.get("corpid"));
		params.put("access_token", accessToken);
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("appID", 9);
		map.put("code", code);
		map.put("params", params);
		logger.info("查询老商城已购应用列表参数：corp_id=" + corpInfo.get("corpid"));
		Map<String, Object> resultMap = HttpClientUtil.doPost(url, map);
		
		if(resultMap!=null && "0".equals(CAPParamUtil.getString(resultMap, "result"))){
			List<Map<String,Object>> oldMallList = CAPParamUtil.getParamsListByKey(resultMap, "data");
			for(Map<String,Object> obj:oldMallList){
				Map<String,Object> transMap = new HashMap<String,Object>();
				transMap.put("version", CAPParamUtil.getString(obj, "pkg_version"));
				String size = CAPParamUtil.getString(obj, "package_size")==null?"0.00":CAPParamUtil.getString(obj, "package_size");
				transMap.put("size", size);
				transMap.put("detailUrl", CAPParamUtil.getString(obj, "url"));
				transMap.put("downloadUrl", CAPParamUtil.getString(obj, "goods_package_certificate_url"));
				transMap.put("name", CAPParamUtil.getString(obj, "goods_name"));
				transMap.put("bizIcon", CAPParamUtil.getString(obj, "goods_icon"));
				transMap.put("source", "v5");
				list.add(transMap);
			}
		}else{
			logger.info("查询老商城失败：" + resultMap);
		}
	}
	
	
	
	/**
	 * 创建
	 * @param config
	 */
	private void genCreateAppLog(CapBizConfig config) {
		Map<String, String> appLog = new HashMap<String, String>();
		appLog.put("动作", "创建");
		appLog.put("应用", config.getName());
		appLog.put("创建人", AppContext.currentUserName() + "[" + AppContext.currentUserLoginName() + "]");
		appLog.put("创建时间", DateUtil.currentDateString("yyyy-MM-dd HH:mm:ss"));
		appLog.put("应用创建平台版本", SystemEnvironment.getProductLine());
		appLog.put("应用创建文件标准", "v1.3");
		appLog.put("创建人云联企业", ValidityUtil.getMplusCorpName());
		appLog.put("创建加密狗号", CAPBusinessUtil.getDogNo());
		appLog.put("创建云联企业ID",  ValidityUtil.getMplusCorpId());
		config.addAppLog(appLog);
	}
	
	/**
	 * 导入
	 * @param config
	 */
	private void genImpAppLog(CapBizConfig config) {
		Map<String, String> appLog = new HashMap<String, String>();
		appLog.put("动作", "安装");
		appLog.put("应用", config.getName());
		appLog.put("操作人", AppContext.currentUserName() + "[" + AppContext.currentUserLoginName() + "]");
		appLog.put("操作时间", DateUtil.currentDateString("yyyy-MM-dd HH:mm:ss"));
		appLog.put("应用操作平台版本", SystemEnvironment.getProductLine());
		appLog.put("应用安装文件标准", "v1.3");
		appLog.put("操作人云联企业", ValidityUtil.getMplusCorpName());
		appLog.put("操作加密狗号", CAPBusinessUtil.getDogNo());
		appLog.put("操作云联企业ID", ValidityUtil.getMplusCorpId());
		config.addAppLog(appLog);
	}
	
	/**
	 * 导出
	 * @param config
	 * @return
	 */
	private Map<String, String>  genExpAppLog(CapBizConfig config) {
		Map<String, String> appLog = new HashMap<String, String>();
		appLog.put("动作", "导出");
		appLog.put("应用", config.getName());
		appLog.put("操作人", AppContext.currentUserName() + "[" + AppContext.currentUserLoginName() + "]");
		appLog.put("操作时间", DateUtil.currentDateString("yyyy-MM-dd HH:mm:ss"));
		appLog.put("应用操作平台版本", SystemEnvironment.getProductLine());
		appLog.put("应用安装文件标准", "v1.3");
		appLog.put("操作人云联企业", ValidityUtil.getMplusCorpName());
		appLog.put("操作加密狗号", CAPBusinessUtil.getDogNo());
		appLog.put("操作云联企业ID", ValidityUtil.getMplusCorpId());
		return appLog;
	}
	
	
	/**
	 * init needs businessDAO4, privilegeMenuManager, orgManager, businessImportAndExportManager
	 * and validateManager set, because the first cache fill builds and validates beans through
	 * them.
	 */
	public void setBusinessDAO4(BusinessDAO businessDAO4) {
		this.businessDAO4 = businessDAO4;
	}
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
	public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
		this.formAuthModuleDAO = formAuthModuleDAO;
	}
	public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
		this.cap4FormListManager = cap4FormListManager;
	}
	public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
		this.cap4FormDesignManager = cap4FormDesignManager;
	}
	public void setCap4FormDefinitionDAO(CAP4FormDefinitionDAO cap4FormDefinitionDAO) {
		this.cap4FormDefinitionDAO = cap4FormDefinitionDAO;
	}
	public void setOrgManagerDirect(OrgManagerDirect orgManagerDirect) {
		this.orgManagerDirect = orgManagerDirect;
	}
	public void setPrivilegeMenuManager(PrivilegeMenuManager privilegeMenuManager) {
		this.privilegeMenuManager = privilegeMenuManager;
	}
	
	public void setRoleManager(RoleManager roleManager) {
		this.roleManager = roleManager;
	}
	public void setPrivilegeManager(PrivilegeManager privilegeManager) {
		this.privilegeManager = privilegeManager;
	}
	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}
	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}
	public void setEnumManagerNew(EnumManager enumManagerNew) {
		this.enumManagerNew = enumManagerNew;
	}
	public void setCap4FormBusinessRelationManager(CAP4FormBusinessRelationManager cap4FormBusinessRelationManager) {
		this.cap4FormBusinessRelationManager = cap4FormBusinessRelationManager;
	}
	@Override
	public void getBizMapsById(Long id, Set<CtpBizMap> set) throws BusinessException {
		
		
	}

	@Override
	public void deleteBizMapById(List<Long> ids) throws BusinessException {
		
		
	}
	public void setCapBizConfigItemManager(
			CapBizConfigItemManager capBizConfigItemManager) {
		this.capBizConfigItemManager = capBizConfigItemManager;
	}
	
  public void setReportApi(ReportApi reportApi) {
		this.reportApi = reportApi;
	}
	
	public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}
	
	public void setBusinessImportAndExportManager(BusinessImportAndExportManager businessImportAndExportManager) {
		this.businessImportAndExportManager = businessImportAndExportManager;
	}
	public ICAP4MagicManager getCap4MagicManager() {
		return cap4MagicManager;
	}

	public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
		this.cap4MagicManager = cap4MagicManager;
	}
	
	public void setValidateManager(ValidateManager validateManager) {
		this.validateManager = validateManager;
	}
	
	public void setPortalApi(PortalApi portalApi) {
		this.portalApi = portalApi;
	}
	public BizMapManager getBizMapManager() {
		return bizMapManager;
	}

	public void setBizMapManager(BizMapManager bizMapManager) {
		this.bizMapManager = bizMapManager;
	}
	
	public void setCapRunningLogManager(CapRunningLogManager capRunningLogManager) {
		this.capRunningLogManager = capRunningLogManager;
	}
	
	public void setCtpCloudAppDataDAO(CTPCloudAppDataDAO ctpCloudAppDataDAO) {
		this.ctpCloudAppDataDAO = ctpCloudAppDataDAO;
	}

	public void setMplusApi(MplusApi mplusApi) {
		this.mplusApi = mplusApi;
	}

	

	
}
