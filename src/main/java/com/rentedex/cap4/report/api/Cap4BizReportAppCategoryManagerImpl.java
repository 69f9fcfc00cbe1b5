/*
 * Connects the cap4biz application category to the report engine. It offers one form data source
 * type and maps that type to the cap4Form category. It writes an application log entry when report
 * designs or summary indexes are created, updated or deleted. It grants report rights to business
 * designers who own the business package. BusinessManager and AppLogManager arrive through setters
 * and must be set before these hooks run. Auth changes, scheduled stats success and category
 * updates do nothing.
 */
package com.rentedex.cap4.report.api;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.appLog.manager.AppLogManager;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.report.engine.api.bean.DataSourceType;
import com.rentedex.ctp.report.engine.api.interfaces.AbstractReportAppCategory;
import com.rentedex.ctp.report.engine.po.ReportAuthInfo;
import com.rentedex.ctp.report.engine.po.ReportDesign;
import com.rentedex.ctp.report.engine.po.ReportIndex;
import com.rentedex.ctp.report.engine.po.ScheduleStatsLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class Cap4BizReportAppCategoryManagerImpl extends AbstractReportAppCategory {

    protected Log loggger = CtpLogFactory.getLog(BaseCap4TableDataSource.class);

    /**
     * Built once in the static block and shared by every instance; both source-type methods
     * compare against its key.
     */
    static DataSourceType CAP4FORM_SOURCETYPE = null;

    static {
        CAP4FORM_SOURCETYPE = new DataSourceType("cap4Form","reportengine.table.source.type.designer.form");
    }

    private BusinessManager businessManager;
    private AppLogManager appLogManager;

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager = businessManager4;
    }
    public void setAppLogManager(AppLogManager appLogManager) {
        this.appLogManager = appLogManager;
    }

    @Override
    public String getAppCategory(){
        return ApplicationCategoryEnum.cap4biz.name();
    }

    @Override
    public List<DataSourceType> getReportAppSourceType() {
        List<DataSourceType> list = new ArrayList<DataSourceType>();
        list.add(CAP4FORM_SOURCETYPE);
        return list;
    }

    @Override
    public List<String> getAppCategoryShowDataSource(DataSourceType sourceType) {
        List<String> list = new ArrayList<String>();
        // Any other source type yields an empty list.
        if (CAP4FORM_SOURCETYPE.getKey().equals(sourceType.getKey())) {
            list.add(ApplicationCategoryEnum.cap4Form.name());
        }

        return list;
    }

    @Override
    public void onCreateDesign(ReportDesign design, String auth) {
        // The design type selects the log action, e.g. design type X gives Cap4_X_Create. The log
        // arguments are the current user's name and the design title.
        appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.valueOf(String.format("Cap4_%s_Create",design.getDesignType())), new String[]{AppContext.currentUserName(),design.getTitle()});
    }

    @Override
    public void onDeleteDesign(ReportDesign design) {
        // Same naming scheme with the Delete suffix.
        appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.valueOf(String.format("Cap4_%s_Delete",design.getDesignType())), new String[]{AppContext.currentUserName(),design.getTitle()});
    }

    @Override
    public void onUpdateDesign(ReportDesign design, ReportDesign oldDesign) {
        // Same naming scheme with the Update suffix, logging the new design's title only.
        appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.valueOf(String.format("Cap4_%s_Update",design.getDesignType())), new String[]{AppContext.currentUserName(),design.getTitle()});
    }

    @Override
    public void onUpdateDesignAuth(ReportDesign design, List<ReportAuthInfo> authSrtring, String auth,
                                   List<ReportAuthInfo> oldAuth) {
    }

    @Override
    public void onSchStatsSuccess(ReportDesign design, ScheduleStatsLog statsLog) {
    }

    @Override
    public void onUpdateReportCategory(ReportDesign design, ReportDesign oldDesign) {
    }

    @Override
    public void onCreateIndex(List<ReportIndex> reportIndexList, ReportDesign design) {
        // Index titles are joined by getIndexName and wrapped in 【】, followed by the design title.
        appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Cap4_SUMMARY_Create, new String[]{AppContext.currentUserName(),String.format("【%s】", getIndexName(reportIndexList)),design.getTitle()});
    }

    @Override
    public void onDeleteIndex(List<ReportIndex> deleteIndex, ReportDesign design) {
        appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Cap4_SUMMARY_Delete, new String[]{AppContext.currentUserName(),String.format("【%s】", getIndexName(deleteIndex)),design.getTitle()});
    }

    @Override
    public void onUpdateIndex(ReportIndex reportIndex, ReportDesign reportDesign) {
        appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Cap4_SUMMARY_Update, new String[]{AppContext.currentUserName(),String.format("【%s】", reportIndex.getTitle()),reportDesign.getTitle()});
    }

    /**
     * Joins titles with the enumeration comma 、 between them, e.g. [A, B, C] gives A、B、C. An empty
     * list gives an empty string.
     */
    private String getIndexName(List<ReportIndex> indexs) {
        StringBuilder sb=new StringBuilder();
        int size=indexs.size();
        for (int i = 0; i < size; i++) {
            ReportIndex index=indexs.get(i);
            if (i!=0) {
                sb.append("、");
            }
            sb.append(index.getTitle());
        }
        return sb.toString();
    }

    @Override
    public Boolean hasReportAuth(String appCategoryId,User user){
        Boolean ret = false;
        if(null!=appCategoryId && null!=user){
            //验证用户是否具备业务设计管理员的权限
            if(Functions.isRole(OrgConstants.Role_NAME.BusinessDesigner.name(),user)){
                try {
                    BizConfigBean bizConfig = businessManager.findBizConfigById(Long.valueOf(appCategoryId));
                    if(user.getId().equals(bizConfig.getOwnerId())){
                        ret = true;//当前用户是该业务包的所有者
                    }
                }catch (BusinessException e){
                    loggger.info("查询表单业务包出错。");
                }
            }
        }
        return ret;
    }
}
