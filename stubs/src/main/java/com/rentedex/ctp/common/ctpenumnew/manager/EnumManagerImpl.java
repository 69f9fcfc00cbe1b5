/* Stand-in for the platform's enum manager: enums are rows of ctp_enum, items rows of ctp_enum_item. */
package com.rentedex.ctp.common.ctpenumnew.manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.ctpenumnew.CtpEnumUtil;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBean;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.util.DBAgent;

public class EnumManagerImpl implements EnumManager {

    /** Enum types: a class (folder) of enums, an image enum, a business enum, a business image enum. */
    static final int TYPE_CLASS = 3;
    static final int TYPE_IMAGE = 4;
    static final int TYPE_BUSINESS = 7;
    static final int TYPE_BUSINESS_IMAGE = 8;

    private static final String ITEM_ORDER = " order by i.sortnumber, i.id";

    @SuppressWarnings("unchecked")
    private static <T> List<T> find(String hql, Map<String, Object> params) {
        return new ArrayList<T>(DBAgent.find(hql, params));
    }

    private static Map<String, Object> param(String name, Object value) {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put(name, value);
        return p;
    }

    @Override
    public CtpEnumBean getEnum(Long enumId) {
        if (enumId == null) {
            return null;
        }
        CtpEnum e = (CtpEnum) DBAgent.get(CtpEnum.class, enumId);
        if (e == null) {
            return null;
        }
        CtpEnumBean bean = CtpEnumUtil.transCtpEnumToBean(e);
        bean.setItems(getEmumItemByEmumId(enumId));
        return bean;
    }

    @Override
    public CtpEnumItem getCtpEnumItem(Long itemId) {
        return itemId == null ? null : (CtpEnumItem) DBAgent.get(CtpEnumItem.class, itemId);
    }

    @Override
    public CtpEnumItem getEnumItem(Long itemId) {
        return getCtpEnumItem(itemId);
    }

    @Override
    public CtpEnumItem getEnumItem(Long enumId, String value) {
        Map<String, Object> p = param("enumId", enumId);
        p.put("value", value);
        List<CtpEnumItem> list = find("from CtpEnumItem i where i.refEnumid = :enumId and i.enumvalue = :value" + ITEM_ORDER, p);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public CtpEnumItem getCacheEnumItem(long itemId) {
        return getCtpEnumItem(itemId);
    }

    @Override
    public List<CtpEnumItem> getCtpEnumItem(Long enumId, int level) {
        Map<String, Object> p = param("enumId", enumId);
        p.put("level", level);
        return find("from CtpEnumItem i where i.refEnumid = :enumId and i.levelNum = :level" + ITEM_ORDER, p);
    }

    @Override
    public String getEItemNameById(long itemId) {
        CtpEnumItem item = getCtpEnumItem(itemId);
        return item == null ? null : item.getShowvalue();
    }

    @Override
    public List<CtpEnumItem> getEmumItemByEmumId(Long enumId) {
        return find("from CtpEnumItem i where i.refEnumid = :enumId" + ITEM_ORDER, param("enumId", enumId));
    }

    @Override
    public List<CtpEnumItem> getFirstLevelItemsByEmumId(Long enumId) {
        return children(enumId, 0L);
    }

    private List<CtpEnumItem> children(Long enumId, Long parentId) {
        Map<String, Object> p = param("enumId", enumId);
        if (parentId == null || parentId.longValue() == 0L) {
            return find("from CtpEnumItem i where i.refEnumid = :enumId and (i.parentId is null or i.parentId = 0)" + ITEM_ORDER, p);
        }
        p.put("parentId", parentId);
        return find("from CtpEnumItem i where i.refEnumid = :enumId and i.parentId = :parentId" + ITEM_ORDER, p);
    }

    @Override
    public List<CtpEnumItem> getLastCtpEnumItem(Long enumId) {
        List<CtpEnumItem> all = getEmumItemByEmumId(enumId);
        Set<Long> parents = new HashSet<Long>();
        for (CtpEnumItem i : all) {
            if (i.getParentId() != null) {
                parents.add(i.getParentId());
            }
        }
        List<CtpEnumItem> leaves = new ArrayList<CtpEnumItem>();
        for (CtpEnumItem i : all) {
            if (!parents.contains(i.getId())) {
                leaves.add(i);
            }
        }
        return leaves;
    }

    @Override
    public List<CtpEnumItem> getEnumItemByRootId(List<Long> rootIds) {
        if (rootIds == null || rootIds.isEmpty()) {
            return new ArrayList<CtpEnumItem>();
        }
        return find("from CtpEnumItem i where i.rootId in (:rootIds)" + ITEM_ORDER, param("rootIds", rootIds));
    }

    @Override
    public boolean hasEnumItemChildren(Long itemId) {
        return itemId != null && DBAgent.count("from CtpEnumItem i where i.parentId = :parentId", param("parentId", itemId)) > 0;
    }

    @Override
    public boolean hasMoreLevelEnumItem(long enumId) {
        Map<String, Object> p = param("enumId", enumId);
        return DBAgent.count("from CtpEnumItem i where i.refEnumid = :enumId and i.parentId is not null and i.parentId <> 0", p) > 0;
    }

    private List<CtpEnumBean> enumsOf(Long accountId, Collection<Integer> types, boolean exclude) {
        Map<String, Object> p = param("types", types);
        StringBuilder hql = new StringBuilder("from CtpEnum e where ");
        hql.append(exclude ? "(e.enumtype is null or e.enumtype not in (:types))" : "e.enumtype in (:types)");
        if (accountId == null) {
            hql.append(" and e.orgAccountId is null");
        } else {
            hql.append(" and e.orgAccountId = :accountId");
            p.put("accountId", accountId);
        }
        List<CtpEnum> enums = find(hql.append(" order by e.sortnumber, e.id").toString(), p);
        List<CtpEnumBean> beans = new ArrayList<CtpEnumBean>();
        for (CtpEnum e : enums) {
            CtpEnumBean bean = CtpEnumUtil.transCtpEnumToBean(e);
            bean.setItems(getEmumItemByEmumId(e.getId()));
            beans.add(bean);
        }
        return beans;
    }

    private static List<Integer> types(Integer... types) {
        List<Integer> list = new ArrayList<Integer>();
        for (Integer t : types) {
            list.add(t);
        }
        return list;
    }

    @Override
    public List<CtpEnumBean> getAllOrgCtpEnum(Long accountId) {
        return enumsOf(accountId, types(TYPE_CLASS, TYPE_IMAGE, TYPE_BUSINESS, TYPE_BUSINESS_IMAGE), true);
    }

    @Override
    public List<CtpEnumBean> getUserImageEnums(Long accountId) {
        return enumsOf(accountId, types(TYPE_IMAGE), false);
    }

    @Override
    public List<CtpEnumBean> getUserBusinessEnums(Long accountId) {
        return enumsOf(accountId, types(TYPE_BUSINESS), false);
    }

    @Override
    public List<CtpEnumBean> getUserBusinessImageEnums(Long accountId) {
        return enumsOf(accountId, types(TYPE_BUSINESS_IMAGE), false);
    }

    private static Long toLong(Object o) {
        if (o == null || String.valueOf(o).trim().isEmpty()) {
            return null;
        }
        return o instanceof Number ? Long.valueOf(((Number) o).longValue()) : Long.valueOf(String.valueOf(o).trim());
    }

    @Override
    public List<CtpEnumItem> getFormSelectEnumItemList(Map<String, Object> params) {
        Long enumId = toLong(params.get("enumId"));
        Long parentId = toLong(params.get("parentId"));
        return children(enumId, parentId);
    }

    @Override
    public List<CtpEnumItem> getFormRadioEnumItemList(long enumId, int level, long rootEnumId, long parentId,
            boolean finalChild, boolean bizModel) {
        if (finalChild) {
            return getLastCtpEnumItem(enumId);
        }
        if (level > 0) {
            return getCtpEnumItem(enumId, level);
        }
        return children(enumId, parentId);
    }

    @Override
    public void updateEnumItemRef(Long itemId) {
        updateEnumItemRef(itemId, "Y");
    }

    @Override
    public void updateEnumItemRef(Long itemId, String ifuse) {
        if (itemId == null) {
            return;
        }
        Map<String, Object> p = param("id", itemId);
        p.put("ifuse", ifuse);
        DBAgent.bulkUpdate("update CtpEnumItem set ifuse = :ifuse where id = :id", p);
    }

    @Override
    public void updateEnumItemRef(List<Long> itemIds) {
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }
        Map<String, Object> p = param("ids", itemIds);
        p.put("ifuse", "Y");
        DBAgent.bulkUpdate("update CtpEnumItem set ifuse = :ifuse where id in (:ids)", p);
    }

    @Override
    public void updateEnumRef(Long enumId) {
        updateEnumRef(enumId, "Y");
    }

    @Override
    public void updateEnumRef(Long enumId, String ifuse) {
        if (enumId == null) {
            return;
        }
        Map<String, Object> p = param("id", enumId);
        p.put("ifuse", ifuse);
        DBAgent.bulkUpdate("update CtpEnum set ifuse = :ifuse where id = :id", p);
    }

    private static void store(Object po) {
        if (po instanceof CtpEnum) {
            CtpEnum e = (CtpEnum) po;
            e.setIdIfNew();
            DBAgent.merge(e instanceof CtpEnumBean ? CtpEnumUtil.transBeanToCtpEnum((CtpEnumBean) e) : e);
        } else if (po instanceof CtpEnumItem) {
            ((CtpEnumItem) po).setIdIfNew();
            DBAgent.merge(po);
        }
    }

    @Override
    public void updateEnumCache(List<CtpEnum> enums) {
        if (enums != null) {
            for (CtpEnum e : enums) {
                store(e);
            }
        }
    }

    @Override
    public void updateEnumItemCache(List<?> items) {
        if (items != null) {
            for (Object o : items) {
                store(o);
            }
        }
    }

    @Override
    public void deleteEnum(Long enumId) {
        if (enumId == null) {
            return;
        }
        DBAgent.bulkUpdate("delete from CtpEnumItem where refEnumid = :enumId", param("enumId", enumId));
        DBAgent.bulkUpdate("delete from CtpEnum where id = :enumId", param("enumId", enumId));
    }
}
