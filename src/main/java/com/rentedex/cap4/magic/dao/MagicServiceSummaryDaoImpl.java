/*
 * Persists and searches MagicServiceSummary records. The searches build HQL text and a
 * named-parameter map side by side, so each added clause needs its parameter put under the same
 * name. Business id and creator filters use = for one value and IN for several. Creator lists of
 * 1000 or more are split into OR-ed IN groups. findExternalServices and findServices add optional
 * clauses from a condition map, order by modifyDate descending, and page through FlipInfo when one
 * is given. Name filters wrap the text in % for a contains-style LIKE.
 */
package com.rentedex.cap4.magic.dao;

import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.SQLWildcardUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagicServiceSummaryDaoImpl implements IMagicServiceSummaryDao {

    @Override
    public boolean save(MagicServiceSummary summary) {
        DBAgent.save(summary);
        return true;
    }

    @Override
    public MagicServiceSummary loadServiceInfo(String businessId, String version) {
        String hql = "from MagicServiceSummary where businessId=:businessId and businessVersion=:businessVersion";
        Map<String, Object> params = new HashMap<>();
        params.put("businessId", businessId);
        params.put("businessVersion", version);
        List<MagicServiceSummary> datas = DBAgent.find(hql, params);
        if (datas != null && !datas.isEmpty())
            return datas.get(0);
        return null;
    }

    @Override
    public MagicServiceSummary loadServiceInfo(Long id) {
        // Primary-key lookup, cast to the summary type.
        return (MagicServiceSummary) DBAgent.get(MagicServiceSummary.class, id);
    }

    @Override
    public List<MagicServiceSummary> loadAllServices() {
        return DBAgent.loadAll(MagicServiceSummary.class);
    }

    @Override
    public List<MagicServiceSummary> searchServicesByCreater(List<String> businessIds, List<Long> creaters) {
        String hql = "from MagicServiceSummary where ";
        Map<String, Object> params = new HashMap<>();
        if (businessIds == null || businessIds.isEmpty() || creaters == null || creaters.isEmpty()) {
            return Collections.emptyList();
        }
        // One business id is bound as a scalar with =; several are bound as a list with IN.
        if (businessIds.size() == 1) {
            params.put("businessId", businessIds.get(0));
            hql += " businessId=:businessId";
        } else {
            params.put("businessId", businessIds);
            hql += " businessId in(:businessId)";
        }
        if (creaters.size() == 1) {
            params.put("createId", creaters.get(0));
            hql += " and createId =:createId";
        } else {
            // Below 1000 creators, a single IN clause is used.
            if (creaters.size() < 1000) {
                params.put("createId", creaters);
                hql += " and createId in(:createId)";
            } else {
                // split large creator lists into OR-ed IN clauses of at most 1000 entries
                List<Long>[] array = Strings.splitList(creaters, 1000);
                // Example: if splitList yields 3 groups, the loop appends " and (createId in
                // (:createId0) or createId in (:createId1) or createId in (:createId2))", binding
                // each group under its numbered name.
                int len = array.length;
                for (int i = 0; i < len; i++) {
                    List<Long> list = array[i];
                    if (i == 0) {
                        hql += " and (";
                    }
                    hql += "createId in (:createId" + i + ")";
                    if (i < len - 1) {
                        hql += " or ";
                    }
                    if (i == len - 1) {
                        hql += ")";
                    }
                    params.put("createId" + i, list);
                }
            }
        }
        return DBAgent.find(hql, params);
    }

    @Override
    public List<MagicServiceSummary> searchServicesByBusiness(List<String> businessIds) {
        String hql = "from MagicServiceSummary where ";
        Map<String, Object> params = new HashMap<>();
        if (businessIds == null || businessIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (businessIds.size() == 1) {
            params.put("businessId", businessIds.get(0));
            hql += " businessId=:businessId";
        } else {
            params.put("businessId", businessIds);
            hql += " businessId in(:businessId)";
        }
        return DBAgent.find(hql, params);
    }

    @Override
    public List<MagicServiceSummary> searchServicesByName(List<String> businessIds, String searchName) {
        // The where clause is completed below; an empty business id list returns early, so no
        // query ends with a bare "where".
        String hql = "from MagicServiceSummary where ";
        Map<String, Object> params = new HashMap<>();
        if (businessIds == null || businessIds.isEmpty()) {
            return Collections.emptyList();
        }
        {
            if (businessIds.size() == 1) {
                params.put("businessId", businessIds.get(0));
                hql += "businessId=:businessId";
            } else {
                params.put("businessId", businessIds);
                hql += " businessId in(:businessId)";
            }
        }
        // A blank searchName adds no name filter; otherwise the escaped text is wrapped as %text%
        // for a contains match.
        if (Strings.isNotBlank(searchName)) {
            params.put("nameDisplay", "%" + SQLWildcardUtil.escape(searchName) + "%");
            hql += " and nameDisplay like :nameDisplay";
        }
        return DBAgent.find(hql, params);
    }

    @Override
    public boolean saveAll(Collection<MagicServiceSummary> summarys) {
        // A null or empty collection is skipped; otherwise the items are copied into a List for
        // DBAgent.saveAll. The method returns true either way.
        if (summarys != null && !summarys.isEmpty()) {
            List<MagicServiceSummary> all = new ArrayList<>(summarys.size());
            all.addAll(summarys);
            DBAgent.saveAll(all);
        }
        return true;
    }

    @Override
    public boolean delete(MagicServiceSummary summary) {
        // Returns false after the delete.
        DBAgent.delete(summary);
        return false;
    }

    @Override
    public boolean deleteAll(Collection<MagicServiceSummary> summary) {
        if (summary != null && !summary.isEmpty()) {
            List<MagicServiceSummary> saveList = new ArrayList<>();
            saveList.addAll(summary);
            DBAgent.deleteAll(saveList);
        }
        return false;
    }

    @Override
    public boolean update(MagicServiceSummary summary) {
        if (summary != null) {
            DBAgent.merge(summary);
        }
        return false;
    }

    @Override
    public List<MagicServiceSummary> findExternalServices(List<MagicEnums.CertificateType> certificateTypes, String name, FlipInfo info, Map<String, Object> condition, boolean filterBizExternal) {
        String hql = "from MagicServiceSummary  where businessType=:businessType and ownerType !=:ownerType ";
        Map<String, Object> params = new HashMap<>();
        params.put("ownerType", MagicEnums.ServiceOwnerType.DEFAULT_DEE.getType());
        params.put("businessType", MagicEnums.BusinessType.EXTERNAL_BUSINESS.getKey());
        if(filterBizExternal){
            hql+=" and ownerType !=:ownerType1";
            params.put("ownerType1", MagicEnums.ServiceOwnerType.DEFAULT_CAP4_BIZ.getType());
        }
        if (Strings.isNotBlank(name)) {
            hql += " and nameDisplay like :name";
            params.put("name", "%" + name + "%");
        }
        // Adds a certificate filter only when exactly one type is given; null, empty or several
        // types add none. For example, [A, B] leaves all certificate types in.
        if (certificateTypes != null && certificateTypes.size() == 1) {
            hql += " and certificateType =:certificateType";
            params.put("certificateType", certificateTypes.get(0).getKey());
        }

        // A non-empty List of creators gives IN, an empty List adds nothing, and any other
        // non-null value gives =.
        if (condition != null && condition.containsKey("creater")) {
            Object data = condition.get("creater");
            if (data != null && data instanceof List) {
                if (!((List) data).isEmpty()) {
                    params.put("createId", data);
                    hql += " and createId in (:createId)";
                }
            } else {
                if (data != null) {
                    params.put("createId", data);
                    hql += " and createId=:createId";
                }
            }
        }
        hql += " order by modifyDate desc";
        // Without a FlipInfo the full ordered result is returned; with one, DBAgent.find pages it.
        if (info == null) {
            return DBAgent.find(hql, params);
        } else {
            return DBAgent.find(hql, params, info);
        }
    }

    @Override
    public List<MagicServiceSummary> findServices(Map<String, Object> condition, FlipInfo info) {
        String hql = "from MagicServiceSummary  ";
        Map<String, Object> params = new HashMap<>();
        List<String> whereSql = new ArrayList<>();
        if (condition != null) {
            if(condition.containsKey("certificateType")){
                // Presence of the key is enough; ParamUtil converts the value to an int before
                // binding.
                params.put("certificateType", ParamUtil.getInt(condition, "certificateType"));
                whereSql.add("certificateType=:certificateType");
            }
            if(condition.containsKey("businessType")) {
                params.put("businessType", ParamUtil.getString(condition, "businessType"));
                whereSql.add("businessType=:businessType");
            }
            if(condition.containsKey("name")) {
                params.put("nameDisplay", "%" + SQLWildcardUtil.escape(ParamUtil.getString(condition, "name")) + "%");
                whereSql.add("nameDisplay like :nameDisplay");
            }
            if(condition.containsKey("ownerType")){
                // A List value for ownerType is bound as IN; anything else is read through
                // ParamUtil as a string and bound with =.
                Object ownerType = condition.get("ownerType");
                if(ownerType instanceof List){
                    params.put("ownerType", ownerType);
                    whereSql.add("ownerType in(:ownerType)");
                }else{
                    params.put("ownerType", ParamUtil.getString(condition, "ownerType"));
                    whereSql.add("ownerType=:ownerType");
                }
            }
            if(condition.containsKey("ownerId")) {
                // The condition key is ownerId, but the HQL property and parameter are named
                // owner.
                Object data = condition.get("ownerId");
                if (data != null && data instanceof List) {
                    if (!((List<?>) data).isEmpty()) {
                        params.put("owner", data);
                        whereSql.add("owner in (:owner)");
                    }
                } else {
                    if (data != null) {
                        params.put("owner", data);
                        whereSql.add("owner=:owner");
                    }
                }
            }

            if(condition.containsKey("creater")) {
                // Same List/scalar handling as in findExternalServices: an empty List or a null
                // value adds no creator clause.
                Object data = condition.get("creater");
                if (data != null && data instanceof List) {
                    if (!((List<?>) data).isEmpty()) {
                        params.put("createId", data);
                        whereSql.add(" createId in (:createId)");
                    }
                } else {
                    if (data != null) {
                        params.put("createId", data);
                        whereSql.add(" createId=:createId");
                    }
                }
            }
        }
        // Example: condition {businessType: "x", name: "ab"} yields "... where
        // businessType=:businessType and nameDisplay like :nameDisplay order by modifyDate desc".
        if (!whereSql.isEmpty()) {
            hql +=" where "+ Strings.join(whereSql, " and ");
        }
        hql += " order by modifyDate desc";
        if (info == null) {
            return DBAgent.find(hql, params);
        } else {
            return DBAgent.find(hql, params, info);
        }
    }
}
