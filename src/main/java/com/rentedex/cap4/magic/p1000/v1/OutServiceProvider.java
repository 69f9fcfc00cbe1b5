package com.rentedex.cap4.magic.p1000.v1;

import com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo.DataPageList;
import com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo.OutServiceTriggerResult;
import com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo.QueryCondition;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;

import java.util.List;
import java.util.Map;

/**
 * 外部服务，供外部触发
 */
public interface OutServiceProvider {
    /**
     * 根据关联条件查询外部数据，支持分页
     */
    DataPageList outRelation(DataMagicContext context, List<QueryCondition> conditions, String relationFormTableName,
                             Integer pageNo, Integer pageSize, Map<String, Object> ext) throws Exception;

    /**
     * 外部触发，返回触发结果
     */
    List<OutServiceTriggerResult> outTrigger(DataMagicContext context, Map<String, Object> ext, Map<String, Object> condition, Integer limit) throws Exception;



}
