/* Stand-in for the platform's body service: only the members this module calls. Bodies are rows of ctp_content_all,
 * keyed by module type and module id. */
package com.rentedex.ctp.common.content.mainbody;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;

public final class MainbodyService {

    private static final MainbodyService INSTANCE = new MainbodyService();

    /** The filters a body query takes: name in the parameters -> HQL condition. */
    private static final String[][] FILTERS = {
        { "moduleType", "c.moduleType" },
        { "moduleId", "c.moduleId" },
        { "moduleTemplateId", "c.moduleTemplateId" },
        { "contentType", "c.contentType" },
        { "contentDataId", "c.contentDataId" },
        { "contentTemplateId", "c.contentTemplateId" },
        { "id", "c.id" },
    };

    private MainbodyService() {
    }

    public static MainbodyService getInstance() {
        return INSTANCE;
    }

    /**
     * The bodies matching the parameters (moduleType, moduleId, moduleTemplateId, contentType, contentDataId,
     * contentTemplateId, id: equal, or one of a collection; starDate/endDate: created within), in sort order; one page
     * of them with a FlipInfo.
     */
    @SuppressWarnings("unchecked")
    public List<CtpContentAll> find(Map<String, ?> params, FlipInfo fi) {
        StringBuilder hql = new StringBuilder("from CtpContentAll c where 1 = 1");
        Map<String, Object> p = new HashMap<String, Object>();
        if (params != null) {
            for (String[] f : FILTERS) {
                Object v = params.get(f[0]);
                if (v == null) {
                    continue;
                }
                if (v instanceof ModuleType) {
                    v = ((ModuleType) v).getKey();
                }
                if (v instanceof Collection) {
                    if (((Collection<?>) v).isEmpty()) {
                        return new ArrayList<CtpContentAll>();
                    }
                    hql.append(" and ").append(f[1]).append(" in (:").append(f[0]).append(')');
                } else {
                    hql.append(" and ").append(f[1]).append(" = :").append(f[0]);
                }
                p.put(f[0], v);
            }
            if (params.get("starDate") instanceof Date) {
                hql.append(" and c.createDate >= :starDate");
                p.put("starDate", params.get("starDate"));
            }
            if (params.get("endDate") instanceof Date) {
                hql.append(" and c.createDate <= :endDate");
                p.put("endDate", params.get("endDate"));
            }
        }
        hql.append(" order by c.sort, c.createDate, c.id");
        List<CtpContentAll> list = fi == null ? DBAgent.find(hql.toString(), p) : DBAgent.find(hql.toString(), p, fi);
        return new ArrayList<CtpContentAll>(list);
    }

    private static Map<String, Object> module(int moduleType, Long moduleId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleType", moduleType);
        p.put("moduleId", moduleId);
        return p;
    }

    /** The first body of the module record, or null. */
    public CtpContentAll getContent(int moduleType, long moduleId) {
        List<CtpContentAll> list = find(module(moduleType, moduleId), null);
        return list.isEmpty() ? null : list.get(0);
    }

    public CtpContentAll getContent(ModuleType moduleType, long moduleId) {
        return getContent(moduleType.getKey(), moduleId);
    }

    /** The bodies of the module record. */
    public List<CtpContentAll> getContentList(ModuleType moduleType, Long moduleId) {
        return find(module(moduleType.getKey(), moduleId), null);
    }

    /** The bodies of that module type holding the form data record. */
    public List<CtpContentAll> getContentListByContentDataId(int moduleType, Long contentDataId) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("moduleType", moduleType);
        p.put("contentDataId", contentDataId);
        return find(p, null);
    }

    /** The body of the module record as HTML (its text), or an empty text when there is none. */
    public String getContentHTML(int moduleType, Long moduleId, String rightId) {
        CtpContentAll c = moduleId == null ? null : getContent(moduleType, moduleId.longValue());
        return c == null || c.getContent() == null ? "" : c.getContent();
    }

    public String getContentHTML(ModuleType moduleType, Long moduleId, String rightId) {
        return getContentHTML(moduleType.getKey(), moduleId, rightId);
    }

    /** Stores the body, new or changed. */
    public void saveOrUpdateContentAll(CtpContentAll content) {
        Date now = new Date();
        if (content.getCreateDate() == null) {
            content.setCreateDate(now);
        }
        if (content.getModifyDate() == null) {
            content.setModifyDate(now);
        }
        content.setIdIfNew();
        DBAgent.merge(content);
    }
}
