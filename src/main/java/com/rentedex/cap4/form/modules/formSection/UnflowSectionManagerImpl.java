/*
 * Builds the unflow-form branch of a section tree for one business configuration: a localized root
 * node, then one child node for each unflow template the current user may use. Each item of the
 * configuration is resolved to its cached form, and forms of other types are skipped. Every bound
 * unflow template that passes the rights check becomes a child linked to the root's generated id.
 * A search key filters templates by name, and a search with no match returns an empty list.
 */
package com.rentedex.cap4.form.modules.formSection;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.portal.section.bo.SectionTreeNode;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnflowSectionManagerImpl implements BusinessSectionBaseManager {

	
	private String[] spaceTypes;
	
	private CAP4FormCacheManager cap4FormCacheManager;
    
    private CAP4FormManager      cap4FormManager;

    private CapBizConfigItemManager capBizConfigItemManager;
    
    private BusinessManager businessManager4;

	@Override
    public boolean isEnableUsed() {
        return true;
    }
	
    /**
     * Overload with no search key and no account id.
     */
    public List<SectionTreeNode> getTreeNodeList(String parentId) throws BusinessException {
        return this.getTreeNodeList(parentId, null, null);
    }

    /**
     * accountId is not read. A non-empty parentId must be a numeric business configuration id.
     */
    @Override
    public List<SectionTreeNode> getTreeNodeList(String parentId, String searchKey, Long accountId) throws BusinessException {
    	
    	AppContext.getCurrentUser();
    	
    	String unflowUUID = UUIDLong.longUUID() + ""; 
    	List<SectionTreeNode> nodes = new ArrayList<SectionTreeNode>();
    	
    	SectionTreeNode rootBaseNode = new SectionTreeNode();
		rootBaseNode.setId(unflowUUID);
		rootBaseNode.setSectionName(ResourceUtil.getString("form.base.formtype.unflowform"));
		rootBaseNode.setParentId(parentId);
		nodes.add(rootBaseNode);
		
		if(Strings.isNotEmpty(parentId)){
    	
			// A non-numeric parentId such as "abc" throws NumberFormatException here.
			Long bizConfigId = Long.parseLong(parentId);
			BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
    
    		// An unknown configuration id leaves only the root.
    		if(bizConfig!=null){
    			
    			List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizConfigId);
    			
    			for (CapBizConfigItem capBizConfigItem : capBizConfigItemList) {
    				
    				FormBean fb = cap4FormCacheManager.getForm(capBizConfigItem.getFormId());
    			
    				// Forms missing from the cache, and forms of any other type, add no nodes.
    				if(fb==null || Enums.FormType.unFlowForm.getKey()!=fb.getFormType()){
						continue;
					}
    				
    				Map<String, FormBindAuthBean> unTemplates = fb.getBind().getUnFlowTemplateMap();
    				for (Map.Entry<String, FormBindAuthBean> entry : unTemplates.entrySet()) {
    					FormBindAuthBean template = entry.getValue();
    					
    					// Administrators see every template; other users see a template only when
    					// checkRight passes for their user id.
    					if (!AppContext.isAdministrator()) {
    						if (!template.checkRight(AppContext.currentUserId())) {
    							continue;
    						}
    					}

    					SectionTreeNode baseNode = new SectionTreeNode();
    					// Child ids are new on each call, not template ids, so they change between
    					// builds.
    					baseNode.setId(UUIDLong.longUUID()+"");
    					baseNode.setParentId(unflowUUID);
    					
    					String templateName = template.getName();
    					
    					// Case-sensitive substring filter on the template name, applied after the
    					// rights check; the node built above is discarded on a miss.
    					if(Strings.isNotBlank(searchKey)){
    						if(templateName.indexOf(searchKey)==-1){
        					    continue;
        					}
    					}
    					
    					baseNode.setSectionName(templateName);
    					// Packs form and template as formId|templateId: form 100 with template 7
    					// gives "100|7".
    					baseNode.setSingleBoardId(fb.getId()+"|"+template.getId());
    					baseNode.setSectionBeanId("cap4UnflowQueryResultSection");
    					
    					nodes.add(baseNode);
    				}
				}
    			
    		}
		}
    	
    	// If only the root is left after a search, nothing matched, so the list is emptied.
    	if(Strings.isNotBlank(searchKey)){
    		if(nodes.size() == 1){
    		    nodes.clear();
    		}
		}
    	
		return nodes;
    }

    public String[] getSpaceTypes() {
        return spaceTypes;
    }
	

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setCapBizConfigItemManager(CapBizConfigItemManager capBizConfigItemManager) {
		this.capBizConfigItemManager = capBizConfigItemManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

    /**
     * Fixed sort value; the report section manager returns 2.
     */
    public Integer getSort() {
        return 1;
    }
	

}
