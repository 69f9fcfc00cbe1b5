/* Stand-in for the platform's business-map item manager (table ctp_biz_map_item): only the members this module calls. */
package com.rentedex.ctp.form.modules.bizmap.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.form.po.CtpBizMapItem;
import com.rentedex.ctp.util.DBAgent;

public class BizMapItemManager {

    @SuppressWarnings("unchecked")
    public List<CtpBizMapItem> getBizMapItemByMapIds(List<Long> mapIds) {
        if (mapIds == null || mapIds.isEmpty()) {
            return new ArrayList<CtpBizMapItem>();
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("ids", mapIds);
        return DBAgent.find("from CtpBizMapItem where mapId in (:ids)", p);
    }
}
