/* Stand-in for the platform's enum binding manager: bindings are rows of ctp_enum_bind. */
package com.rentedex.ctp.common.ctpenumnew.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBind;
import com.rentedex.ctp.util.DBAgent;

public class EnumBindManagerImpl implements EnumBindManager {

    @Override
    @SuppressWarnings("unchecked")
    public List<CtpEnumBind> selectAllEnumBinds(Long enumId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("enumId", enumId);
        return new ArrayList<CtpEnumBind>(DBAgent.find("from CtpEnumBind b where b.enumId = :enumId order by b.id", p));
    }

    @Override
    public void saveAllEnumBinds(List<CtpEnumBind> binds) {
        if (binds == null || binds.isEmpty()) {
            return;
        }
        for (CtpEnumBind b : binds) {
            b.setIdIfNew();
        }
        DBAgent.saveAll(binds);
    }

    @Override
    public void deleteEnumBinds(List<CtpEnumBind> binds) {
        if (binds == null || binds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<Long>();
        for (CtpEnumBind b : binds) {
            if (b.getId() != null) {
                ids.add(b.getId());
            }
        }
        if (!ids.isEmpty()) {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("ids", ids);
            DBAgent.bulkUpdate("delete from CtpEnumBind where id in (:ids)", p);
        }
    }
}
