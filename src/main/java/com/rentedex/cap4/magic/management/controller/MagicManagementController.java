/*
 * Serves the magic management page and runs pending upgrades of stored interface definitions. The
 * upgrade orders the IMagicServiceUpdate beans by updateSort, loads the definitions that need
 * updating for the highest sort, and passes them through each service in ascending order. It then
 * persists the last service's result.
 */
package com.rentedex.cap4.magic.management.controller;

import com.rentedex.cap4.magic.business.update.IMagicServiceUpdate;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

@CheckRoleAccess(roleTypes = {
        OrgConstants.Role_NAME.GroupAdmin,
        OrgConstants.Role_NAME.AccountAdmin,
        OrgConstants.Role_NAME.AccountAdministrator})
public class MagicManagementController extends BaseController {

	public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.putAll(MagicPrivateUtils.checkPrivilege());
		return new ModelAndView("cap4/magic/management/magicManagement", params);
	}
	
	public ModelAndView test(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			Map<String, IMagicServiceUpdate> allUpdateServices 
										= AppContext.getBeansOfType(IMagicServiceUpdate.class);
			// A TreeMap keeps services in ascending sort order; when two services share a sort,
			// only the one put last remains.
			Map<Integer, IMagicServiceUpdate> sortUpdate = new TreeMap<Integer, IMagicServiceUpdate>();
			int updateSort = 0;
			for (IMagicServiceUpdate su : allUpdateServices.values()) {
				if(su.updateSort() > updateSort){
					updateSort = su.updateSort();
				}
				sortUpdate.put(su.updateSort(), su);
			}
			IMagicInterfaceDefineDao magicInterfaceDefineDao
									=(IMagicInterfaceDefineDao)AppContext.getBean("magicInterfaceDefineDao");
			List<MagicInterfaceDefineEntity> allEntitys
									= magicInterfaceDefineDao.loadAllNeedUpdateEntitys(updateSort);
			List<MagicInterfaceDefineEntity> needUpdate = null;
			// Reset so that each service receives the sort of the service before it, and 0 for the
			// first; with sorts 2 and 5 the calls are update(list, 0) and then update(list, 2).
			updateSort = 0;
			for (IMagicServiceUpdate su : sortUpdate.values()) {
				needUpdate = su.update(allEntitys, updateSort);
				updateSort = su.updateSort();
			}
			// Only the list returned by the last service is saved, and each service is given the
			// same loaded list, not the previous service's result.
			if(needUpdate != null && !needUpdate.isEmpty()){
				// Delete then save replaces the stored definitions; any exception is rethrown.
				magicInterfaceDefineDao.delete(needUpdate);
				magicInterfaceDefineDao.saveDefine(needUpdate);
			}
		}catch(Exception e){
			// 更新失败时抛出异常
			throw e;
		}
		// Returns no view.
		return null;
	}
}
