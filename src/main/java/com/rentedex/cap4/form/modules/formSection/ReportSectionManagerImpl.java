/*
 * Builds the report branch of a section tree for one category: a root node, then one child node
 * for each enabled report record whose design the current user may use. Designs of four types are
 * fetched for the category and filtered by a per-design rights check for non-admins. Their enabled
 * records become children linked to the root's generated id. A search key narrows the children by
 * subject, and a search with no match returns an empty list.
 */
package com.rentedex.cap4.form.modules.formSection;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.portal.section.bo.SectionTreeNode;
import com.rentedex.ctp.report.category.ReportCategoryConstants;
import com.rentedex.ctp.report.category.manager.ReportCategoryManager;
import com.rentedex.ctp.report.category.po.ReportRecord;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportSectionManagerImpl implements BusinessSectionBaseManager {
	
	
	private String[] spaceTypes;
	
    
    private ReportApi reportApi;
    private ReportCategoryManager reportCategoryManager;
	
	
	@Override
    public boolean isEnableUsed() {
        return true;
    }
	
    /**
     * Overload with no search key and no account id, so every authorized record is listed under
     * the root.
     */
    public List<SectionTreeNode> getTreeNodeList(String parentId) throws BusinessException {
        return this.getTreeNodeList(parentId,null,null);
    }

    /**
     * Returns the root first, then its children; accountId is not read. With an empty parentId
     * only the root comes back, or nothing at all when a search key is set.
     */
    @Override
    public List<SectionTreeNode> getTreeNodeList(String parentId, String searchKey, Long accountId) throws BusinessException {
    	
    	// The id is new on every call, so the root id and the children's parentId differ between
    	// builds and only link up within one result.
    	String reportUUID = UUIDLong.longUUID()+"";
    	List<SectionTreeNode> nodes = new ArrayList<SectionTreeNode>();
		
    	SectionTreeNode rootBaseNode = new SectionTreeNode();
		rootBaseNode.setId(reportUUID);
		rootBaseNode.setSectionName("报表模板");
		rootBaseNode.setParentId(parentId);
		nodes.add(rootBaseNode);
		
		if(Strings.isNotEmpty(parentId)){
    		
    		Map<String,Object> params = new HashMap<String,Object>();
    		params.put("category", ApplicationCategoryEnum.cap4biz.name());
    		params.put("categoryId", parentId);
    		// The record-type check further down maps only these four design types to a bean id.
    		params.put("designTypeList", new String[]{
    				ReportConstants.DesignType.QUERY.name(),
    				ReportConstants.DesignType.STATISTICS.name(),
    				ReportConstants.DesignType.MULTSTATS.name(),
    				ReportConstants.DesignType.SCHEDULEDSTATS.name()
    		});
    		
    		List<Map<String,Object>> reportList = reportApi.findDesignWithoutAuth(params);
    		
    		List<Long> relatedIds = new ArrayList<Long>();
    		for(Map<String,Object> map:reportList) {
    			Long designId = ParamUtil.getLong(map, "designId");
    			// The design lookup applies no user rights, so each design is checked here: admins
    			// keep all of them, others keep a design only when checkAuth passes for the
    			// current user.
    			if(!AppContext.isAdmin() && !reportApi.checkAuth(designId, AppContext.currentUserId())) {
    				continue;
    			}
    			relatedIds.add(designId);
    		}
    		
    		// When no design passes the check, no record query is made and only the root is
    		// returned.
    		if(Strings.isNotEmpty(relatedIds)){
    			
    			Map<String, Object> recordParams = new HashMap<String, Object>();
    			recordParams.put("relatedIds", relatedIds);
    			recordParams.put("useFlag", ReportCategoryConstants.RecordUseFlag.Enable.key);
    			List<ReportRecord> list = reportCategoryManager.findReportRecord(recordParams);
    			if(CollectionUtils.isNotEmpty(list)){
    				for(ReportRecord record:list){
    					// Case-sensitive substring match on the subject: key "Sales" keeps
    					// "Monthly Sales" but drops "monthly sales".
    					if(StringUtils.isNotBlank(searchKey)){
        					if(record.getRecordSubject().indexOf(searchKey) == -1) {
        					    continue;
        					}
        				}
    					SectionTreeNode node = new SectionTreeNode();
    					node.setId(record.getId().toString());
    					node.setParentId(reportUUID);
    					node.setSectionName(record.getRecordSubject());
    					node.setSingleBoardId(node.getId());
    					// The record type is compared with enum ordinals. QUERY gets the query
    					// section bean and the three statistics types get the stats bean. Any
    					// other value adds the node with no bean id.
    					int recordType = record.getRecordType();
    					if(ReportConstants.DesignType.QUERY.ordinal() == recordType){
    						node.setSectionBeanId("vreportQuerySection");
    					}else if(ReportConstants.DesignType.STATISTICS.ordinal() == recordType
    							|| ReportConstants.DesignType.MULTSTATS.ordinal() == recordType
    							|| ReportConstants.DesignType.SCHEDULEDSTATS.ordinal() == recordType){
    						node.setSectionBeanId("vreportStatsSection");
    					}
    					nodes.add(node);
    				}
    			}
    		}
			
    		
		}
		
    	// If a search leaves only the root, nothing matched, so the root is dropped and the caller
    	// gets an empty list.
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

    /**
     * Fixed sort value; the unflow section manager returns 1.
     */
    public Integer getSort() {
        return 2;
    }

	
	public void setReportApi(ReportApi reportApi) {
        this.reportApi = reportApi;
    }

    public void setReportCategoryManager(ReportCategoryManager reportCategoryManager) {
        this.reportCategoryManager = reportCategoryManager;
    }

}
