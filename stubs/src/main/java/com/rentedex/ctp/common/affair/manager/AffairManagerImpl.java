/* Stand-in for the platform's affair manager: affairs are rows of ctp_affair. */
package com.rentedex.ctp.common.affair.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.content.affair.constants.StateEnum;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.util.DBAgent;

public class AffairManagerImpl implements AffairManager {

    @Override
    public CtpAffair get(Long id) {
        CtpAffair a = id == null ? null : (CtpAffair) DBAgent.get(CtpAffair.class, id);
        return a == null || a.isDelete() ? null : a;
    }

    @Override
    public CtpAffair getByHis(Long id) {
        return id == null ? null : (CtpAffair) DBAgent.get(CtpAffair.class, id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CtpAffair> getAffairs(Long objectId, List<StateEnum> states) {
        List<Integer> keys = new ArrayList<Integer>();
        if (states != null) {
            for (StateEnum s : states) {
                keys.add(s.getKey());
            }
        }
        if (keys.isEmpty()) {
            return new ArrayList<CtpAffair>();
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("objectId", objectId);
        p.put("states", keys);
        return new ArrayList<CtpAffair>(DBAgent.find(
                "from CtpAffair a where a.objectId = :objectId and a.delete = false and a.state in (:states) order by a.createDate", p));
    }
}
