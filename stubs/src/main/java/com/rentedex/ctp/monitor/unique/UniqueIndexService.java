/* Stand-in for the platform's unique-field index advisor service type: only the members this module calls (the
   module implements it). */
package com.rentedex.ctp.monitor.unique;

import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.monitor.po.FormUniqueIndexInfo;
import com.rentedex.ctp.util.FlipInfo;

public interface UniqueIndexService {

    FlipInfo getIndexList(FlipInfo info, Map<String, Object> params) throws BusinessException;

    FlipInfo getOptimization(FlipInfo info, Map<String, Object> params) throws BusinessException;

    /** Makes an index on the field of the recorded check; 1 when made, -1 when it failed. */
    int createIndexForField(String id, String fieldName) throws BusinessException;

    void mergeUniqueCache(FormUniqueIndexInfo info) throws BusinessException;
}
