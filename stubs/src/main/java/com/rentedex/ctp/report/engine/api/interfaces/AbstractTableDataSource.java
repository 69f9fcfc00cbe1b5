/* Stand-in for the report engine's data-source plug-in base type: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.interfaces;

import java.util.List;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.report.engine.api.bean.FieldBean;
import com.rentedex.ctp.report.engine.api.bean.TableBean;
import com.rentedex.ctp.report.engine.api.bean.TablePenetrate;
import com.rentedex.ctp.report.engine.api.bo.PenetrateInfo;

public abstract class AbstractTableDataSource {

    /** The application category whose tables the data source offers (the engine picks its data source by it). */
    public abstract String getCategory();

    /** The tables the data source offers for an application. */
    public abstract List<TableBean> findTableList(String appCategory, String appCategoryId) throws BusinessException;

    public abstract List<FieldBean> findFieldList(TableBean table) throws BusinessException;

    public abstract TablePenetrate getTablePenetrate(TableBean table) throws BusinessException;

    public abstract List<String> findPenetrateFieldNames(TablePenetrate tablePenet);

    public abstract List<PenetrateInfo> getTablePenetrateInfo(TablePenetrate tablePenetrate, String dataId) throws BusinessException;

    public abstract String getDataSourceEntityName(String entityId);

    public abstract Boolean hasDataSource(TableBean table);

    /** Whether the signed-in member works from a PC browser (not a mobile client). */
    protected boolean isLoginAgentFromPc() {
        User user = AppContext.getCurrentUser();
        String from = user == null ? null : user.getUserAgentFrom();
        return from == null || "pc".equalsIgnoreCase(from);
    }
}
