/*
 * Lists the system flow templates of each process form in a business configuration, and reads or
 * replaces their collaboration authorizations through TemplateManager. getFormAppBOList walks from
 * configuration items to cached forms to templates, and encodes each template's authorization
 * records as a comma-separated "type|id" string. saveAuthority parses that same format back into
 * CtpTemplateAuth rows. Save and remove return silently unless the cache reports the form in
 * formAppmainId as enabled. All four collaborators are setter-injected and must be set before use.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessAuthorityManager;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateAuth;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Authority4FlowTemplate implements BusinessAuthorityManager {
	    
		private CapBizConfigItemManager capBizConfigItemManager;
		private CAP4FormCacheManager cap4FormCacheManager;
		private TemplateManager templateManager;
		private BusinessManager businessManager4;

	    @Override
	    public int getId() {
			// Identifier of this source; its sort value is 3.
			return 1;
		}

		@Override
		public List<FormAppBO> getFormAppBOList(Long bizConfigId) throws BusinessException {
			
			 List<FormAppBO> formBoList = new ArrayList<FormAppBO>();
			 if (bizConfigId != null) {
		            BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
		            if (bizConfig != null) {
		            	// Each configuration item names a form. Items whose form is not in the
		            	// cache give fb null and are skipped.
		            	List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizConfigId);
		            	for (CapBizConfigItem capBizConfigItem : capBizConfigItemList) {
		            		FormBean fb =cap4FormCacheManager.getForm(capBizConfigItem.getFormId());
		            		
		            		 // Only forms of the processesForm type are examined. Other form types
		            		 // contribute no rows.
		            		 if(fb != null && Enums.FormType.processesForm.getKey() == fb.getFormType()){		                 	
		                     	   List<CtpTemplate> templateList=templateManager.getCtpTemplates(fb.getId(), false);
		                     	   for(CtpTemplate template : templateList){
		                     		   // Only system templates become rows; all other templates of
		                     		   // the form are skipped.
		                     		   if(!template.isSystem()) {
		                     			   continue;
		                     		   }
		                     		   FormAppBO bo=new FormAppBO();
		                     		   bo.setId(template.getId().toString());
		                      		   // This form id is overwritten a few lines below by
		                      		   // template.getFormAppId(). That later value is the one
		                      		   // saveAuthority and removeAuthority pass to isEnabled.
		                      		   bo.setFormAppmainId(fb.getId());//这里存放了表单ID
		                      		   bo.setSourceType(BizEnums.UnifiedAuthType.FLOWFORMTEMPLATE.getKey());
		                      		   bo.setSourceValue(template.getId());
		                      		   bo.setName(template.getSubject());
		                      		   // The category carries the business name, while the title
		                      		   // and the type label carry the form name.
		                      		   bo.setCategoryId(bizConfig.getName());
		                      		   bo.setFormAppmainId(template.getFormAppId());
		                     		   bo.setTitle(fb.getFormName());
		                     		   bo.setSourctTypeName(BizEnums.UnifiedAuthType.FLOWFORMTEMPLATE.getText()+"("+fb.getFormName()+")");
		                     		   // Authorizations are read for the collaboration module
		                     		   // type, the same key that saveAuthority and removeAuthority
		                     		   // delete and write under.
		                     		   List<CtpTemplateAuth> temAuthList = templateManager.getCtpTemplateAuths(template.getId(),ModuleType.collaboration.getKey());
		                     		   if(temAuthList != null && temAuthList.size() > 0) {
		                     			   // authName is the display text that
		                     			   // Functions.showOrgEntities builds from each record's
		                     			   // authId and authType fields.
		                     			   bo.setAuthName(Functions.showOrgEntities(temAuthList, "authId", "authType", null));
		                     			   String authIds = "";
		                     			  for(CtpTemplateAuth cta : temAuthList) {
		                    				  // For records (X, 11) and (Y, 22) the loop builds
		                    				  // "X|11,Y|22,". The substring below drops the
		                    				  // trailing comma, giving "X|11,Y|22", which
		                    				  // saveAuthority can split again.
		                    				  authIds += cta.getAuthType() + "|" + cta.getAuthId() + ",";
		                    			  }
		                    			  // When a template has no authorization records, this
		                    			  // branch is skipped and authId stays unset rather than
		                    			  // empty.
		                    			  bo.setAuthId(Strings.isNotEmpty(authIds) ? authIds.substring(0, authIds.length() - 1) : authIds);
		                     		   }
		                     		   formBoList.add(bo);
		                     	   }
		              
		                    }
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
			if(!cap4FormCacheManager.isEnabled(fabo.getFormAppmainId())) {
				return;
			}
			// All new rows are built before the old ones are deleted. A malformed entry therefore
			// throws while the existing authorizations are still in place.
			List<CtpTemplateAuth> ctpTemplateAuthList = new ArrayList<CtpTemplateAuth>();
			String[] authObj = fabo.getAuthId().split(",");
			CtpTemplateAuth templateAuth = null;
			int sort = 1;
			for(String a : authObj) {
				templateAuth = new CtpTemplateAuth();
				// The regex escapes the pipe so it splits literally. authSp[0] is the auth type
				// and authSp[1] the numeric auth id.
				String[] authSp = a.split("\\|");
				// A fresh id is generated on every save, so replaced rows never keep their old
				// ids.
				templateAuth.setId(UUIDLong.longUUID());
				templateAuth.setAuthId(Long.parseLong(authSp[1]));
				templateAuth.setAuthType(authSp[0]);
				templateAuth.setModuleId(Long.parseLong(fabo.getId()));
				templateAuth.setCreateDate(new Date());
				templateAuth.setModuleType(ModuleType.collaboration.getKey());
				// Sort follows the order of the input string: three entries get 1, 2 and 3.
				templateAuth.setSort(sort++);
				ctpTemplateAuthList.add(templateAuth);
			}
			//先清除，后添加
			templateManager.deleteCtpTemplateAuths(Long.parseLong(fabo.getId()),ModuleType.collaboration.getKey());
			templateManager.saveCtpTemplateAuths(ctpTemplateAuthList);
		}

		@Override
		public void removeAuthority(FormAppBO fabo) throws Exception {
			if(!cap4FormCacheManager.isEnabled(fabo.getFormAppmainId())) {
				return;
			}
			// Only deletes the template's collaboration authorizations; nothing is written back.
			templateManager.deleteCtpTemplateAuths(Long.parseLong(fabo.getId()),ModuleType.collaboration.getKey());
			
		}

		@Override
		public Integer getSort() {
			return 3;
		}

		public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
			this.cap4FormCacheManager = cap4FormCacheManager;
		}


		public void setCapBizConfigItemManager(CapBizConfigItemManager capBizConfigItemManager) {
			this.capBizConfigItemManager = capBizConfigItemManager;
		}

		public void setTemplateManager(TemplateManager templateManager) {
			this.templateManager = templateManager;
		}

		public void setBusinessManager4(BusinessManager businessManager4) {
			this.businessManager4 = businessManager4;
		}
	    
}
