/*
 * Queries and removes MagicReflectionRelationPO rows. Each row ties a callingPoint string to a
 * callee business id and version, a form id, and an invokeSort order. Every delete first loads the
 * matching entities with an HQL query and then hands that list to DBAgent.deleteAll; no bulk
 * delete statement is issued. Rows are found by exact callingPoint, by an IN list, or by a prefix
 * LIKE built from an id. The single-point lookup and the callee lookup sort by invokeSort
 * ascending. The multi-point variants delegate to the single-point lookup when given one element,
 * and otherwise return rows in query order. The boolean results are fixed values and do not report
 * how many rows changed.
 */
package com.rentedex.cap4.magic.dao;

import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagicReflectionRelationDaoImpl implements IMagicReflectionRelationDao {

    @Override
    public MagicReflectionRelationPO getRecordById(long id) throws BusinessException {
        String sql = "from MagicReflectionRelationPO where id=:id";
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        List<MagicReflectionRelationPO> data = DBAgent.find(sql, params);
        if (data != null && !data.isEmpty()) {
            return data.get(0);
        }
        return null;
    }

    @Override
    public boolean save(MagicReflectionRelationPO po) throws BusinessException {
        DBAgent.save(po);
        return true;
    }

    @Override
    public boolean saveAll(List<MagicReflectionRelationPO> poList) throws BusinessException {
        if (poList != null && !poList.isEmpty()) {
            DBAgent.saveAll(poList);
        }
        return false;
    }

    @Override
    public boolean deleteById(long id) throws BusinessException {
        String sql = "from MagicReflectionRelationPO where id=:id";
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        List<MagicReflectionRelationPO> data = DBAgent.find(sql, params);
        if (data != null && !data.isEmpty()) {
            DBAgent.deleteAll(data);
        }
        return false;
    }

    @Override
    public boolean deleteByPoint(String point) throws BusinessException {

        // Exact match on callingPoint, in contrast to the prefix match used by
        // deleteByActionOrShipId.
        String sql = "from MagicReflectionRelationPO where callingPoint=:point";
        Map<String, Object> params = new HashMap<>();
        params.put("point", point);
        List<MagicReflectionRelationPO> data = DBAgent.find(sql, params);
        if (data != null && !data.isEmpty()) {
            DBAgent.deleteAll(data);
        }
        return true;
    }

    @Override
    public boolean deleteByActionOrShipId(String actionId) throws BusinessException {
        // Prefix match: actionId "12" becomes the pattern "12%", which matches callingPoint "12"
        // and "12x" as well as "123".
        String sql = "from MagicReflectionRelationPO where callingPoint like :point";
        Map<String, Object> params = new HashMap<>();
        params.put("point", actionId + "%");
        List<MagicReflectionRelationPO> data = DBAgent.find(sql, params);
        if (data != null && !data.isEmpty()) {
            DBAgent.deleteAll(data);
        }
        return true;
    }

    @Override
    public boolean deleteByTriggerOrRelationIds(List<Long> ids) throws BusinessException {
        if (ids != null && !ids.isEmpty()) {
            List<String> sqlCondition = new ArrayList<>(ids.size());
            Map<String, Object> params = new HashMap<>();
            // Example: ids [5, 7] give "callingPoint like :point0 or callingPoint like :point1",
            // with point0 = "5%" and point1 = "7%".
            for (int i = 0; i < ids.size(); i++) {
                sqlCondition.add("callingPoint like :point" + i);
                params.put("point" + i, ids.get(i) + "%");
            }
            String sql = "from MagicReflectionRelationPO where " + Strings.join(sqlCondition, " or ");
            List<MagicReflectionRelationPO> data = DBAgent.find(sql, params);
            if (data != null && !data.isEmpty()) {
                DBAgent.deleteAll(data);
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean deleteByPoints(List<String> point) throws BusinessException {
        if (point != null && !point.isEmpty()) {
            // A one-element list is delegated to deleteByPoint, which uses exact equality instead
            // of IN.
            if (point.size() == 1) {
                return deleteByPoint(point.get(0));
            }
            String sql = "from MagicReflectionRelationPO where callingPoint in (:point)";
            Map<String, Object> params = new HashMap<>();
            params.put("point", point);
            List<MagicReflectionRelationPO> data = DBAgent.find(sql, params);
            if (data != null && !data.isEmpty()) {
                DBAgent.deleteAll(data);
            }
        }
        return true;
    }

    @Override
    public boolean deleteEntrys(List<MagicReflectionRelationPO> entrys) throws BusinessException {
        if (entrys != null && !entrys.isEmpty()) {
            DBAgent.deleteAll(entrys);
        }
        return true;
    }

    @Override
    public List<MagicReflectionRelationPO> getReflectionByBids(Collection<String> bid) throws BusinessException {
        if (bid != null && !bid.isEmpty()) {
            String sql = "from MagicReflectionRelationPO where calleeBusinessId in (:calleeBusinessId)";
            Map<String, Object> params = new HashMap<>();
            List<String> id = new ArrayList<>();
            id.addAll(bid);
            params.put("calleeBusinessId", id);
            return DBAgent.find(sql, params);
        }
        // Collections.emptyList() is immutable, so callers cannot add to the list returned for a
        // null or empty input.
        return Collections.emptyList();
    }

    @Override
    public List<MagicReflectionRelationPO> getReflectionRelationByCallPoint(String point) throws BusinessException {
        String sql = "from MagicReflectionRelationPO where callingPoint=:callingPoint";
        Map<String, Object> params = new HashMap<>();
        params.put("callingPoint", point);
        List<MagicReflectionRelationPO> data = DBAgent.find(sql, params);
        if (data != null && !data.isEmpty()) {
            // Orders the loaded rows by invokeSort, lowest first.
            Collections.sort(data, new Comparator<MagicReflectionRelationPO>() {
                @Override
                public int compare(MagicReflectionRelationPO o1, MagicReflectionRelationPO o2) {
                    if (o1.getInvokeSort() > o2.getInvokeSort())
                        return 1;
                    return -1;
                }
            });
            return data;
        }
        return Collections.emptyList();
    }

    @Override
    public List<MagicReflectionRelationPO> getReflectionByCallPoints(List<String> points) throws BusinessException {
        if (points != null && !points.isEmpty()) {
            // With one point the result comes back sorted by invokeSort; with several points the
            // rows keep the query's order.
            if (points.size() == 1) {
                return getReflectionRelationByCallPoint(points.get(0));
            }
            String sql = "from MagicReflectionRelationPO where callingPoint in (:callingPoint)";
            Map<String, Object> params = new HashMap<>();
            params.put("callingPoint", points);
            return DBAgent.find(sql, params);
        }
        return Collections.emptyList();
    }

    @Override
    public List<MagicReflectionRelationPO> getReflectionByCallPoints(List<String> points, FlipInfo flipInfo) throws BusinessException {
        // flipInfo is reset to empty data and a total of 0 before anything else, so a null or
        // empty points list leaves it in that state; flipInfo itself must not be null.
        flipInfo.setData(Collections.emptyList());
        flipInfo.setTotal(0);
        if (points != null && !points.isEmpty()) {
            if (points.size() == 1) {
                // With a single point, flipInfo holds the full sorted list and total = its size;
                // the result is not paged through DBAgent.
                List<MagicReflectionRelationPO> data = getReflectionRelationByCallPoint(points.get(0));
                flipInfo.setData(data);
                flipInfo.setTotal(data.size());
                return data;
            }
            String sql = "from MagicReflectionRelationPO where callingPoint in (:callingPoint)";
            Map<String, Object> params = new HashMap<>();
            params.put("callingPoint", points);
            // With several points, DBAgent.find fills flipInfo and returns the paged rows.
            return DBAgent.find(sql, params, flipInfo);
        }
        return Collections.emptyList();
    }

    @Override
    public List<MagicReflectionRelationPO> getReflectionByFormIdList(List<Long> formId) throws BusinessException {
        // Returns relations whose formId is in the list, or an immutable empty list for a null or
        // empty input.
        if (formId != null && !formId.isEmpty()) {
            String sql = "from MagicReflectionRelationPO where formId in (:formId)";
            Map<String, Object> params = new HashMap<>();
            params.put("formId", formId);
            return DBAgent.find(sql, params);
        }
        return Collections.emptyList();
    }

    @Override
    public List<MagicReflectionRelationPO> getReflectionByCallId(String bid, String version) throws BusinessException {
        // Exact match on both callee business id and callee version, sorted by invokeSort the same
        // way as getReflectionRelationByCallPoint.
        String sql = "from MagicReflectionRelationPO where calleeBusinessId =:bid and calleeVersionId =:version";
        Map<String, Object> params = new HashMap<>();
        params.put("bid", bid);
        params.put("version", version);
        List<MagicReflectionRelationPO> data = DBAgent.find(sql, params);
        if (data != null && !data.isEmpty()) {
            Collections.sort(data, new Comparator<MagicReflectionRelationPO>() {
                @Override
                public int compare(MagicReflectionRelationPO o1, MagicReflectionRelationPO o2) {
                    if (o1.getInvokeSort() > o2.getInvokeSort())
                        return 1;
                    return -1;
                }
            });
            return data;
        }
        return Collections.emptyList();
    }

    @Override
	public List<MagicReflectionRelationPO> getReflectionByFormRelationId(Long formRelationId) throws BusinessException {
		// Prefix match on the id's string form: id 40 gives "40%", which also matches callingPoint
		// "401". A null id becomes the pattern "null%". The result is neither sorted nor checked
		// for emptiness.
		String sql = "from MagicReflectionRelationPO where callingPoint like :point";
        Map<String, Object> params = new HashMap<>();
        params.put("point",  (String.valueOf(formRelationId)+"%"));
        return  DBAgent.find(sql, params);
	}

}
