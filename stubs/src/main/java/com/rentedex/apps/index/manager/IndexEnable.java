/* Stand-in for the full-text index application's provider type (an application whose data can be indexed): only the members this module calls. */
package com.rentedex.apps.index.manager;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.rentedex.apps.index.bo.IndexInfo;
import com.rentedex.ctp.common.exceptions.BusinessException;

public interface IndexEnable {

    Integer getAppEnumKey();

    IndexInfo getIndexInfo(Long id) throws BusinessException;

    Integer findIndexResumeCount(Date startDate, Date endDate) throws BusinessException;

    List<Long> findIndexResumeIDList(Date startDate, Date endDate, Integer firstRow, Integer pageSize) throws BusinessException;

    Map<String, Object> findSourceInfo(Long id) throws BusinessException;

    boolean isShowIndexSummary(Long id, Map<String, String> extendProperties) throws BusinessException;
}
