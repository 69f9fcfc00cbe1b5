/*
 * Runs a fixed sample query through the MySQL explain service obtained from SQLExplainFactory and
 * serializes the resulting analysis with JSONUtil.
 */
package com.rentedex.cap4.monitor.perf.controller;

import com.rentedex.cap4.monitor.perf.po.SQLExplainResult;
import com.rentedex.cap4.monitor.perf.service.DBTypes;
import com.rentedex.cap4.monitor.perf.service.SQLExplainFactory;
import com.rentedex.cap4.monitor.perf.service.SQLExplainService;
import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.util.json.JSONUtil;

/**
 * @Title SQLExplainController
 */
public class SQLExplainController extends BaseController {

    public void test() {
        SQLExplainService sqlExplainService = SQLExplainFactory.getService(DBTypes.MySQL);
        // analyze returns null when no connection can be opened or the EXPLAIN fails, so ser may
        // be null here.
        SQLExplainResult ser = sqlExplainService.analyze("select * from t1 where id = 1");
        JSONUtil.toJSONString(ser);
    }

}
