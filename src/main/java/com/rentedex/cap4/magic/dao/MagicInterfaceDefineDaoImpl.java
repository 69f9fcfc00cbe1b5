/*
 * Reads and writes MagicInterfaceDefineEntity rows through DBAgent, building HQL strings with
 * named parameters from the arguments, and keeps a separate in-memory map of entities. Several
 * queries return only rows whose ext3 equals the latest update version from
 * CAP4MagicCacheInitializer, while loadAllNeedUpdateEntitys finds rows whose ext3 is blank or
 * lower. The name check and the update scan load every row and filter in Java. The map is filled
 * only by saveEntityInCache and read only by getEntityFormCache; no database method touches it.
 * Write and delete methods return true once DBAgent returns without throwing.
 */
package com.rentedex.cap4.magic.dao;

import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.SQLWildcardUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MagicInterfaceDefineDaoImpl implements IMagicInterfaceDefineDao {
    /**
     * Static, so every instance shares one map; keyed by entity id, so caching a second entity
     * with the same id replaces the first.
     */
    private static Map<Long, MagicInterfaceDefineEntity> entityCacheMapper = new HashMap<Long, MagicInterfaceDefineEntity>();

    @Override
    public boolean initAll() throws BusinessException {
        return true;
    }

    @Override
    public boolean init(long formId) throws BusinessException {
        return false;
    }

    @Override
    public boolean saveDefine(MagicInterfaceDefineEntity entity) throws BusinessException {
        // No null check here, unlike the list overload and update; the entity goes straight to
        // DBAgent.save.
        DBAgent.save(entity);
        return true;
    }

    @Override
    public boolean saveDefine(List<MagicInterfaceDefineEntity> entity) throws BusinessException {
        // A null or empty list skips the database call but still reports true.
        if (entity != null && !entity.isEmpty()) {
            DBAgent.saveAll(entity);
        }
        return true;
    }

    @Override
    public boolean update(MagicInterfaceDefineEntity entity) throws BusinessException {
        if (entity != null) {
            DBAgent.merge(entity);
        }
        return true;
    }

    @Override
    public boolean update(List<MagicInterfaceDefineEntity> entity) throws BusinessException {
        if (entity != null && !entity.isEmpty()) {
            DBAgent.mergeAll(entity);
        }
        return true;
    }

    @Override
    public List<MagicInterfaceDefineEntity> findByIds(Collection<Long> ids) throws BusinessException {
        // A null or empty id collection returns a new mutable list rather than
        // Collections.emptyList, so callers may add to it.
        if (ids != null && !ids.isEmpty()) {
            String sql = "from MagicInterfaceDefineEntity where id in (:ids)";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("ids", ids);
            return DBAgent.find(sql, params);
        }
        return new ArrayList<MagicInterfaceDefineEntity>(0);
    }

    @Override
    public List<MagicInterfaceDefineEntity> loadDefines(List<MagicEnums.BusinessMethodType> serviceType, List<String> businssIds, String conditon) throws BusinessException {
        // Both lists must be non-empty; otherwise an immutable empty list comes back without a
        // query.
        if (serviceType != null && !serviceType.isEmpty() && businssIds != null && !businssIds.isEmpty()) {
            Map<String, Object> param = new HashMap<String, Object>();
            List<String> conditionSql = new ArrayList<String>(serviceType.size());
            // Only rows whose ext3 text equals the latest update version are returned, so rows not
            // yet brought up to that version are left out.
            param.put("latestVersion", String.valueOf(CAP4MagicCacheInitializer.getLatestUpdateVersion()));
            // Each type gets its own numbered placeholder; for two types the clause reads
            // serviceType=:serviceType0 or serviceType=:serviceType1, and it is bracketed so the
            // OR stays inside the ext3 filter.
            for (int x = 0; x < serviceType.size(); x++) {
                MagicEnums.BusinessMethodType st = serviceType.get(x);
                param.put("serviceType" + x, st.getType());
                conditionSql.add("serviceType=:serviceType" + x);
            }
            String sql = "from MagicInterfaceDefineEntity where ext3 =:latestVersion and (" + Strings.join(conditionSql, " or ") + ")";
            // One id binds as a plain equality, more than one as a collection in an IN list.
            if (businssIds.size() == 1) {
                param.put("businessId", businssIds.get(0));
                sql += " and businessId=:businessId";
            } else {
                param.put("businessId", businssIds);
                sql += " and businessId in(:businessId)";
            }
            if (Strings.isNotBlank(conditon)) {
                // The condition is wrapped in % signs, so any name containing it matches.
                param.put("name", "%"+conditon+"%");
                sql += " and name like :name";
            }
            // Newest definitions come first.
            sql+=" order by createDate desc";
            List<MagicInterfaceDefineEntity> entitys = DBAgent.find(sql, param);
            return entitys;
        }
        return Collections.emptyList();
    }

    @Override
    public List<MagicInterfaceDefineEntity> loadDefines(List<MagicEnums.BusinessMethodType> serviceType, String conditon) throws BusinessException {
        // Same type and version filtering as the overload above, but across all business ids. The
        // condition goes through SQLWildcardUtil.escape before being wrapped in %, and the results
        // are not ordered.
        if (serviceType != null && !serviceType.isEmpty()) {
            Map<String, Object> param = new HashMap<String, Object>();
            List<String> conditionSql = new ArrayList<String>(serviceType.size());
            param.put("latestVersion", String.valueOf(CAP4MagicCacheInitializer.getLatestUpdateVersion()));
            for (int x = 0; x < serviceType.size(); x++) {
                MagicEnums.BusinessMethodType st = serviceType.get(x);
                param.put("serviceType" + x, st.getType());
                conditionSql.add("serviceType=:serviceType" + x);
            }
            String sql = "from MagicInterfaceDefineEntity where ext3 =:latestVersion and (" + Strings.join(conditionSql, " or ") + ")";
            if (Strings.isNotBlank(conditon)) {
                param.put("name", "%"+ SQLWildcardUtil.escape( conditon)+"%");
                sql += " and name like :name";
            }
            List<MagicInterfaceDefineEntity> entitys = DBAgent.find(sql, param);
            return entitys;
        }
        return Collections.emptyList();
    }

    @Override
    public MagicInterfaceDefineEntity loadDefineById(String businessId, String version, String methodName) throws BusinessException {
        // The version argument is matched against versionId; when several rows match, the first
        // one returned is used, and no match gives null.
        String sql = "from MagicInterfaceDefineEntity where businessId=:businessId and versionId=:businessVersion and methodName=:methodName";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("businessId", businessId);
        param.put("businessVersion", version);
        param.put("methodName", methodName);
        List<MagicInterfaceDefineEntity> entitys = DBAgent.find(sql, param);
        if (!entitys.isEmpty()) {
            return entitys.get(0);
        }
        return null;
    }

    @Override
    public List<MagicInterfaceDefineEntity> loadAllEntitys() throws BusinessException {
        // Loads every row; checkNameRepetition and loadAllNeedUpdateEntitys build on this and
        // filter in memory.
        return DBAgent.loadAll(MagicInterfaceDefineEntity.class);
    }


    @Override
    public List<MagicInterfaceDefineEntity> loadAllEntitys(FlipInfo info, Map<String, Object> condition) throws BusinessException {
        List<String> hqlArray = new ArrayList<String>();
        // QUERY and TRIGGER_FEEDBACK definitions are always excluded; their type codes are
        // concatenated into the text rather than bound.
        String sql = "from MagicInterfaceDefineEntity where  serviceType !=" + MagicEnums.BusinessMethodType.QUERY.getType() + " and serviceType !=" + MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType();
        Map<String, Object> params = new HashMap<String, Object>();
        if (condition != null && !condition.isEmpty()) {
            // Only the keys formId, name and serviceType add clauses, and any other key is
            // ignored. The serviceType value filters the subType column, and formId is bound for
            // an IN list, so it is expected to be a collection.
            for (Map.Entry<String, Object> entry : condition.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if ("formId".equals(key)) {
                    hqlArray.add(" formId in (:formId) ");
                    params.put("formId", value);
                } else if ("name".equals(key)) {
                    hqlArray.add(" name like :name");
                    params.put("name", "%" + SQLWildcardUtil.escape(value.toString()) + "%");
                } else if ("serviceType".equals(key)) {
                    hqlArray.add(" subType  = :subType ");
                    params.put("subType", value);
                }
            }
            if (!hqlArray.isEmpty()) {
                sql += " and " + Strings.join(hqlArray, " and ");
            }
        }
        // info is passed to DBAgent for paging and then receives the page through setData, so it
        // must not be null.
        List<MagicInterfaceDefineEntity> entitys = DBAgent.find(sql, params, info);
        info.setData(entitys);
        return entitys;
    }

    @Override
    public List<MagicInterfaceDefineEntity> loadAllEntitys(String businessID, String version) throws BusinessException {
        String sql = "from MagicInterfaceDefineEntity where businessId=:businessId and versionId=:businessVersion";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("businessId", businessID);
        param.put("businessVersion", version);
        List<MagicInterfaceDefineEntity> entitys = DBAgent.find(sql, param);
        return entitys;
    }

    @Override
    public List<MagicInterfaceDefineEntity> loadAllEntitys(String businessID, String version, MagicEnums.BusinessMethodType st) throws BusinessException {
        String sql = "from MagicInterfaceDefineEntity where businessId=:businessId and versionId=:businessVersion";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("businessId", businessID);
        param.put("businessVersion", version);
        // A null type returns every method of the service version, the same as the two-argument
        // overload.
        if (st != null) {
            sql += " and serviceType=:serviceType";
            param.put("serviceType", st.getType());
        }
        return DBAgent.find(sql, param);
    }

    @Override
    public List<MagicInterfaceDefineEntity> loadAllNeedUpdateEntitys(int currentUpdateversion) throws BusinessException {
        List<MagicInterfaceDefineEntity> all = loadAllEntitys();
        if (all != null && !all.isEmpty()) {
            List<MagicInterfaceDefineEntity> needUpdate = new LinkedList<MagicInterfaceDefineEntity>();
            for (MagicInterfaceDefineEntity e : all) {
                // A blank ext3 always counts as needing an update; otherwise it is parsed as an
                // integer. For example, current 3 picks up ext3 "2" but not "3" or "4". A
                // non-numeric ext3 makes parseInt throw NumberFormatException, which leaves this
                // method uncaught.
                if (Strings.isBlank(e.getExt3()) || currentUpdateversion > Integer.parseInt(e.getExt3())) {
                    needUpdate.add(e);
                }
            }
            return needUpdate;
        }
        return Collections.emptyList();
    }

    @Override
    public MagicInterfaceDefineEntity loadDefineById(long id) throws BusinessException {
        return (MagicInterfaceDefineEntity) DBAgent.get(MagicInterfaceDefineEntity.class, id);
    }

    @Override
    public List<MagicInterfaceDefineEntity> loadDefines(long formId, int... type) throws BusinessException {
        String sql = "from MagicInterfaceDefineEntity where formId=:formId";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("formId", formId);
        // A single type is compared with equality; any other count, including zero, binds the
        // values as an IN list.
        if (type.length == 1) {
            sql += " and serviceType=:serviceType order by createDate desc";
            param.put("serviceType", type[0]);
        } else {
            // The int varargs are boxed into a List so they can be bound as one collection
            // parameter.
            List<Integer> typeList = new ArrayList<Integer>(type.length);
            for (int x = 0; x < type.length; x++) {
                typeList.add(type[x]);
            }
            sql += " and serviceType in(:serviceType) order by createDate desc";
            param.put("serviceType", typeList);
        }
        List<MagicInterfaceDefineEntity> entitys = DBAgent.find(sql, param);
        return entitys;
    }

    @Override
    public List<MagicInterfaceDefineEntity> loadDefines(List<Long> formId) throws BusinessException {
        // A null or empty form id list returns an immutable empty list without a query.
        if (formId != null && !formId.isEmpty()) {
            String sql = "from MagicInterfaceDefineEntity where formId in (:formId) ";
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("formId", formId);
            return DBAgent.find(sql, param);
        }
        return Collections.emptyList();
    }

    @Override
    public boolean checkNameRepetition(String name, long currentId) throws BusinessException {
        List<MagicInterfaceDefineEntity> allEntity = loadAllEntitys();
        for (int x = 0; x < allEntity.size(); x++) {
            MagicInterfaceDefineEntity e = allEntity.get(x);
            // The name is taken for the locale from AppContext.getLocale, so the comparison uses
            // the current locale's text.
            String i18nN = e.getName(AppContext.getLocale());
            // Blank names never match, and the row with currentId is skipped so an entity can keep
            // its own name. For example, name "A" on ids 5 and 7 with currentId 5 returns true
            // because of id 7.
            if (!Strings.isBlank(i18nN) && i18nN.equals(name) && currentId != e.getId()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean delete(String businessID, String version) throws BusinessException {
        // Loads the matching rows first and deletes them as entities; finding nothing still
        // returns true.
        String sql = "from MagicInterfaceDefineEntity where businessId=:businessId and versionId=:businessVersion";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("businessId", businessID);
        param.put("businessVersion", version);
        List<MagicInterfaceDefineEntity> entitys = DBAgent.find(sql, param);
        if (entitys != null && !entitys.isEmpty()) {
            DBAgent.deleteAll(entitys);
        }
        return true;
    }

    @Override
    public boolean delete(List<MagicInterfaceDefineEntity> entitys) throws BusinessException {
        if (entitys != null && !entitys.isEmpty()) {
            DBAgent.deleteAll(entitys);
        }
        return true;
    }

    @Override
    public void saveEntityInCache(MagicInterfaceDefineEntity entity) {
        // entity.getId() is the key, so the id must be set before caching.
        entityCacheMapper.put(entity.getId(), entity);
    }

    @Override
    public MagicInterfaceDefineEntity getEntityFormCache(String bId, String version, String methodName) {
        // Scans every cached value in turn. With several matches, HashMap iteration order decides
        // which one is returned. A cached entity with a null versionId, businessId or methodName
        // throws NullPointerException here.
        for (MagicInterfaceDefineEntity e : entityCacheMapper.values()) {
            String vid = e.getVersionId();
            String bid = e.getBusinessId();
            String mn = e.getMethodName();
            if (vid.equals(version) && bid.equals(bId) && mn.equals(methodName)) {
                return e;
            }
        }
        return null;
    }
}
