/*
 * Lists the maps of a business configuration as FormAppBO rows, and replaces or clears their
 * authorization records through the setter-injected BizMapManager, which must be set before any
 * call. getFormAppBOList puts each map's id into the row's id. saveAuthority and removeAuthority
 * parse that id back and use it as the module id of the authorization records. Authorizations
 * arrive as a comma-separated list of "orgTypeText|orgId" entries.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessAuthorityManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.bizmap.BizMapBo;
import com.rentedex.ctp.form.modules.bizmap.manager.BizMapManager;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Authority4BizMap implements BusinessAuthorityManager {
	    
		private BizMapManager bizMapManager;
	
	    @Override
	    public int getId() {
			// Fixed identifier of this authority source. It is kept separate from the display
			// order that getSort returns, although both are 7 here.
			return 7;
		}

		@Override
		public List<FormAppBO> getFormAppBOList(Long bizConfigId) throws BusinessException {
			List<FormAppBO> formBoList = new ArrayList<FormAppBO>();
			if (bizConfigId != null) {
				
				Map<String,Object> params = new HashMap<String, Object>();
				params.put("bizConfigId", bizConfigId);
				// The manager fills this FlipInfo instead of returning a list, so the maps are
				// read back from fi.getData() after the call.
				FlipInfo fi=new FlipInfo(-1, -1);
				bizMapManager.listBizMap(fi,params);
				List<BizMapBo> bizMapBoList = fi.getData();
				
				if(null != bizMapBoList && bizMapBoList.size()>0){
					for(BizMapBo bizMapBo : bizMapBoList){
						FormAppBO bo=new FormAppBO();
						// The map id is stored as a string. saveAuthority and removeAuthority
						// parse it with Long.parseLong, so it must stay numeric.
						bo.setId(bizMapBo.getId()+"");
						bo.setFormAppmainId(bizConfigId);//这里存放了业务ID
						bo.setSourceType(BizEnums.UnifiedAuthType.SOURCE_TYPE_BIZMAP.getKey());
						bo.setSourceValue(bizConfigId);
						bo.setName(bizMapBo.getName());
						bo.setCategoryId(bizMapBo.getName());
						bo.setTitle(bizMapBo.getName());
						bo.setSourctTypeName(BizEnums.UnifiedAuthType.SOURCE_TYPE_BIZMAP.getText());
						bo.setAuthId(bizMapBo.getAuthId());
						bo.setAuthName(bizMapBo.getAuthName());
						formBoList.add(bo);
					}
				}
			}
			return formBoList;
		}

		@Override
		public boolean isEnableUsed() {
			return true;
		}

		@Override
		public void saveAuthority(FormAppBO fabo) throws Exception {
			if (fabo != null) {
				// A non-numeric id throws NumberFormatException here, before anything is deleted.
				Long mapId = Long.parseLong(fabo.getId());
				List<Long> mapIds = new ArrayList<Long>();
				mapIds.add(mapId);
				//先清除，然后再保存
				bizMapManager.deleteBizMapAuth(mapIds);
				//保存新的授权信息
				List<FormModuleAuth> authList = new ArrayList<FormModuleAuth>();
				// Old records are deleted before this parsing runs, so an entry without a "|" or
				// with a non-numeric org id throws after the map has already lost its previous
				// authorizations. Two entries separated by a comma yield two FormModuleAuth rows,
				// both carrying mapId as module id.
				String[] authObj = fabo.getAuthId().split(",");
				for(String a : authObj) {
					FormModuleAuth fma = new FormModuleAuth();
					fma.setIdIfNew();
					fma.setModuleId(mapId);
					fma.setModuleType(Enums.FormModuleAuthModuleType.BIZMAP.getKey());
					fma.setState(2);
					// The character class matches a literal pipe. org[0] is the org type text that
					// is looked up in the enum, and org[1] is the numeric org id.
					String[] org = a.split("[|]");
					Enums.FormModuleAuthOrgType orgTypeEnum = Enums.FormModuleAuthOrgType.getFormModuleAuthOrgTypeByText(org[0]);
					fma.setOrgType(orgTypeEnum.getKey());
					fma.setOrgId(Long.parseLong(org[1]));
					authList.add(fma);
				}
				if(Strings.isNotEmpty(authList)){
					bizMapManager.saveBizMapAuth(authList);
				}
			}

		}

		@Override
		public void removeAuthority(FormAppBO fabo) throws Exception {
			if(fabo != null) {
				List<Long> mapIds = new ArrayList<Long>();
				mapIds.add(Long.parseLong(fabo.getId()));
				// Only deletes: the map is left with no authorization records.
				bizMapManager.deleteBizMapAuth(mapIds);
			}
		}

		@Override
		public Integer getSort() {
			return 7;
		}

	    public void setBizMapManager(BizMapManager bizMapManager) {
			this.bizMapManager = bizMapManager;
		}

}
