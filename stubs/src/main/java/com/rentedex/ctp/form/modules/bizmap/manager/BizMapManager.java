/* Stand-in for the platform's business-map manager (tables ctp_biz_map, ctp_biz_map_item, and form_module_auth for
   who may see a map): only the members this module calls. */
package com.rentedex.ctp.form.modules.bizmap.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.form.modules.bizmap.BizMapBo;
import com.rentedex.ctp.form.modules.bizmap.BizMapItemBo;
import com.rentedex.ctp.form.po.CtpBizMap;
import com.rentedex.ctp.form.po.CtpBizMapItem;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class BizMapManager {

    /** States of a map. */
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> p = new HashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            p.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return p;
    }

    public CtpBizMap getBizMap(Long id) {
        return id == null ? null : (CtpBizMap) DBAgent.get(CtpBizMap.class, id);
    }

    @SuppressWarnings("unchecked")
    public List<CtpBizMap> getBizMapByBizId(Long bizId) throws BusinessException {
        return DBAgent.find("from CtpBizMap where bizId = :bizId and (delFlag is null or delFlag = 0)", params("bizId", bizId));
    }

    /** The account's maps in the state. */
    @SuppressWarnings("unchecked")
    public List<CtpBizMap> getBizMapList(Long accountId, int state) {
        return DBAgent.find("from CtpBizMap where orgAccountId = :a and state = :s and (delFlag is null or delFlag = 0)",
                params("a", accountId, "s", state));
    }

    public void activeBizMapByBizId(Long bizId) {
        DBAgent.bulkUpdate("update CtpBizMap set state = :s where bizId = :bizId", params("s", STATE_ACTIVE, "bizId", bizId));
    }

    public void inactiveBizMapByBizId(Long bizId) {
        DBAgent.bulkUpdate("update CtpBizMap set state = :s where bizId = :bizId", params("s", STATE_INACTIVE, "bizId", bizId));
    }

    /** Deletes the maps with their items and authorisations. */
    public void deleteBizMap(List<Long> ids) throws BusinessException {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DBAgent.bulkUpdate("delete from CtpBizMapItem where mapId in (:ids)", params("ids", ids));
        deleteBizMapAuth(ids);
        DBAgent.bulkUpdate("delete from CtpBizMap where id in (:ids)", params("ids", ids));
    }

    public void deleteBizMapAuth(List<Long> mapIds) {
        if (mapIds == null || mapIds.isEmpty()) {
            return;
        }
        DBAgent.bulkUpdate("delete from FormModuleAuth where moduleType = :t and moduleId in (:ids)",
                params("t", Enums.FormModuleAuthModuleType.BIZMAP.getKey(), "ids", mapIds));
    }

    public void saveBizMapAuth(List<FormModuleAuth> auths) {
        for (FormModuleAuth a : auths) {
            a.setIdIfNew();
            if (a.getModuleType() == null) {
                a.setModuleType(Enums.FormModuleAuthModuleType.BIZMAP.getKey());
            }
            DBAgent.merge(a);
        }
    }

    @SuppressWarnings("unchecked")
    public List<FormModuleAuth> getBizMapAuth(Long mapId) {
        return DBAgent.find("from FormModuleAuth where moduleType = :t and moduleId = :id",
                params("t", Enums.FormModuleAuthModuleType.BIZMAP.getKey(), "id", mapId));
    }

    /** The map with its items (and its authorisations when asked); null when there is none. */
    @SuppressWarnings("unchecked")
    public BizMapBo getBizMapAndItem(Long id, boolean withAuth) {
        CtpBizMap map = getBizMap(id);
        if (map == null) {
            return null;
        }
        BizMapBo bo = toBo(map);
        List<CtpBizMapItem> items = DBAgent.find("from CtpBizMapItem where mapId = :id order by sort", params("id", id));
        bo.setCtpBizMapItemList(items);
        List<BizMapItemBo> itemBos = new ArrayList<BizMapItemBo>();
        for (CtpBizMapItem i : items) {
            BizMapItemBo ib = new BizMapItemBo();
            ib.setId(i.getId());
            ib.setMapId(i.getMapId());
            ib.setTitle(i.getTitle());
            ib.setItemType(i.getItemType());
            ib.setUrl(i.getUrl());
            ib.setPosition(i.getPosition());
            ib.setParam(i.getParam());
            ib.setOrgId(i.getOrgId());
            itemBos.add(ib);
        }
        bo.setBizMapItem(itemBos);
        if (withAuth) {
            bo.setFormModuleAuthList(getBizMapAuth(id));
        }
        return bo;
    }

    private static BizMapBo toBo(CtpBizMap map) {
        BizMapBo bo = new BizMapBo();
        bo.setId(map.getId());
        bo.setName(map.getName());
        bo.setAttId(map.getAttId());
        bo.setBizId(map.getBizId());
        bo.setCreatorId(map.getCreateMember());
        bo.setModifierId(map.getModifierId());
        bo.setOrgId(map.getOrgAccountId());
        bo.setLayout(map.getLayout());
        bo.setLayoutType(map.getLayoutType());
        bo.setHtmlContent(map.getHtmlContent());
        bo.setDelFlag(map.getDelFlag());
        bo.setState(map.getState());
        bo.setCreateTime(map.getCreateDate());
        bo.setModifyTime(map.getModifyDate());
        return bo;
    }

    /** One page of the maps (of "accountId", or the signed-in member's account; "name" filters) into the FlipInfo, as BizMapBo. */
    @SuppressWarnings("unchecked")
    public FlipInfo listBizMap(FlipInfo fi, Map<String, Object> query) {
        StringBuilder hql = new StringBuilder("from CtpBizMap where (delFlag is null or delFlag = 0) and orgAccountId = :a");
        Object account = query == null ? null : query.get("accountId");
        Map<String, Object> p = params("a", account == null ? AppContext.currentAccountId() : Long.valueOf(String.valueOf(account)));
        if (query != null && query.get("name") != null && !"".equals(query.get("name"))) {
            hql.append(" and name like :n");
            p.put("n", "%" + query.get("name") + "%");
        }
        hql.append(" order by createDate desc");
        List<CtpBizMap> maps = DBAgent.find(hql.toString(), p, fi);
        List<BizMapBo> bos = new ArrayList<BizMapBo>();
        for (CtpBizMap m : maps) {
            bos.add(toBo(m));
        }
        fi.setData(bos);
        return fi;
    }

    /** Stores maps with their items (as imported). */
    public void saveAllBizMap4Cap4(List<BizMapBo> bos) {
        for (BizMapBo bo : bos) {
            CtpBizMap map = new CtpBizMap();
            map.setId(bo.getId());
            map.setIdIfNew();
            map.setName(bo.getName());
            map.setAttId(bo.getAttId());
            map.setBizId(bo.getBizId());
            map.setCreateMember(bo.getCreatorId());
            map.setModifierId(bo.getModifierId());
            map.setOrgAccountId(bo.getOrgId());
            map.setLayout(bo.getLayout());
            map.setLayoutType(bo.getLayoutType());
            map.setHtmlContent(bo.getHtmlContent());
            map.setState(bo.getState());
            map.setDelFlag(bo.getDelFlag() == null ? 0 : bo.getDelFlag());
            map.setCreateDate(bo.getCreateTime() == null ? new Date() : bo.getCreateTime());
            map.setModifyDate(bo.getModifyTime() == null ? new Date() : bo.getModifyTime());
            DBAgent.merge(map);
            if (bo.getCtpBizMapItemList() != null) {
                for (CtpBizMapItem item : bo.getCtpBizMapItemList()) {
                    item.setIdIfNew();
                    item.setMapId(map.getId());
                    DBAgent.merge(item);
                }
            }
            if (bo.getFormModuleAuthList() != null) {
                saveBizMapAuth(bo.getFormModuleAuthList());
            }
        }
    }

    /** Deletes the items of the maps. */
    public void clearMapItem4Cap4(List<CtpBizMap> maps) {
        List<Long> ids = new ArrayList<Long>();
        for (CtpBizMap m : maps) {
            ids.add(m.getId());
        }
        if (!ids.isEmpty()) {
            DBAgent.bulkUpdate("delete from CtpBizMapItem where mapId in (:ids)", params("ids", ids));
        }
    }

    public void updateBizMap(CtpBizMap map) {
        map.setModifyDate(new Date());
        DBAgent.merge(map);
    }

    /** Gives the maps of the applications ("id,id,...") a new owner and account. */
    public void updateBizMapBelongs(String bizConfigIds, Long ownerId, String ownerName, Long accountId) {
        if (bizConfigIds == null) {
            return;
        }
        for (String id : bizConfigIds.split(",")) {
            if (!id.trim().isEmpty()) {
                DBAgent.bulkUpdate("update CtpBizMap set createMember = :o, orgAccountId = :a where bizId = :b",
                        params("o", ownerId, "a", accountId, "b", Long.valueOf(id.trim())));
            }
        }
    }
}
