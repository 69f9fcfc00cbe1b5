package com.rentedex.cap4.magic.p1000.v1;

import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.DataPageList;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.QueryCondition;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;

import java.util.List;

/**
 * 表单关联（CAP4表单）的调用类：为每个调用关系生成实现类
 */
public interface MagicRelationInvoker {

    /**
     * 根据关联条件查询数据，支持分页
     * @param relationFormTableName 选中的关联数据（表名或数据Id），可以为空
     */
    DataPageList getRelationDatas(DataMagicContext context, List<QueryCondition> conditions, String relationFormTableName,
                                  Integer pageNo, Integer pageSize) throws Exception;
}
