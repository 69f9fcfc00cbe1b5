package com.rentedex.cap4.magic.p1000.v1;

import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.CreateResultData;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.DataPageList;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.FeedBackResultData;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.FormDataItem;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.QueryCondition;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.UpdateResultData;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;

import java.util.List;
import java.util.Map;

/**
 * 数据操作接口：新建、关联查询、更新、分发、回写、查询
 */
public interface MagicDataProvider {

    /**
     * 触发新建数据
     * @return  被创建成功的应用数据
     */
    List<CreateResultData> triggerCreate(DataMagicContext context, FormDataItem data, Map<String,Object> routeCondition) throws Exception;


    /**
     * 根据关联条件查询第三方应用的数据，支持分页
     */
    DataPageList getRelationDatas(DataMagicContext context, List<QueryCondition> conditions, String relationFormTableName, Integer pageNo, Integer pageSize) throws Exception;

    /**
     * 触发更新数据
     * @param assistDatas  更新的主键数据
     * @return          更新结果
     */
    List<UpdateResultData> triggerUpdate(DataMagicContext context, FormDataItem data, Map<String, Object> assistDatas) throws Exception;


    /**
     * 触发分发数据
     * @param condition  分发的主键数据
     * @return          被创建成功的应用数据
     */
    List<CreateResultData> triggerDistribute(DataMagicContext context, FormDataItem data, Map<String, Object> condition) throws Exception;


    /**
     * 回写业务数据结果
     */
    List<FeedBackResultData> triggerFeedBack(DataMagicContext context, List<String> ids, String code) throws Exception;


    /**
     * 根据 id 查询结果数据
     */
    List<FeedBackResultData> query(DataMagicContext context, List<String> ids, Map<String,Object> ext) throws Exception;

}
