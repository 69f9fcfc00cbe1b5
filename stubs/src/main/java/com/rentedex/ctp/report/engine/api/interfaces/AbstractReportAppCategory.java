/* Stand-in for the report engine's application-category plug-in base type (told about report design events): only the members this module calls. */
package com.rentedex.ctp.report.engine.api.interfaces;

import java.util.List;

import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.report.engine.api.bean.DataSourceType;
import com.rentedex.ctp.report.engine.po.ReportAuthInfo;
import com.rentedex.ctp.report.engine.po.ReportDesign;
import com.rentedex.ctp.report.engine.po.ReportIndex;
import com.rentedex.ctp.report.engine.po.ScheduleStatsLog;

public abstract class AbstractReportAppCategory {

    public abstract String getAppCategory();

    public abstract List<DataSourceType> getReportAppSourceType();

    public abstract List<String> getAppCategoryShowDataSource(DataSourceType sourceType);

    public abstract void onCreateDesign(ReportDesign design, String auth);

    public abstract void onDeleteDesign(ReportDesign design);

    public abstract void onUpdateDesign(ReportDesign design, ReportDesign oldDesign);

    public abstract void onUpdateDesignAuth(ReportDesign design, List<ReportAuthInfo> auths, String auth, List<ReportAuthInfo> oldAuths);

    public abstract void onSchStatsSuccess(ReportDesign design, ScheduleStatsLog statsLog);

    public abstract void onUpdateReportCategory(ReportDesign design, ReportDesign oldDesign);

    public abstract void onCreateIndex(List<ReportIndex> reportIndexList, ReportDesign design);

    public abstract void onDeleteIndex(List<ReportIndex> deleteIndex, ReportDesign design);

    public abstract void onUpdateIndex(ReportIndex reportIndex, ReportDesign reportDesign);

    public abstract Boolean hasReportAuth(String appCategoryId, User user);
}
