/*
 * Stores and queries CapBizConfig records with HQL through the static DBAgent helper.
 * Single-record changes load the entity first and then save, merge or delete it. Bulk deletes,
 * state changes and ownership transfers run as update statements without loading entities.
 * findAllByCondition builds a paged listing in stages: a fixed select, a where part chosen by
 * admin status, then optional filters, then an ordering that must come last. The current user and
 * account come from AppContext.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.organization.manager.OrgManagerDirect;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.SQLWildcardUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessDAOImpl implements BusinessDAO {

    private OrgManagerDirect orgManagerDirect;

    /**
     * Accepted values of the "condition" parameter in findAllByCondition; each selects one kind of
     * search.
     */
    public static final String SEARCH_BY_NAME = "name";
    public static final String SEARCH_BY_CREATOR = "creator";
    public static final String SEARCH_BY_CREATEDATE = "createDate";

    public final List<CapBizConfig> getAllCtpBizConfig() {
        String hql = "from CapBizConfig ";
        List<CapBizConfig> bizConfigList = (List<CapBizConfig>) DBAgent.find(hql);
        return bizConfigList;
    }

    /**
     * Admins see every app of their login account. Other users see apps owned by any member,
     * provided the app belongs to the login account or its menuId is in the "roleids" list. Every
     * filter added later starts with " and" and is appended after that where part. fi carries the
     * paging passed to DBAgent.find.
     */
    public final List<Map<String, Object>> findAllByCondition(FlipInfo fi, Map<String, Object> params)
            throws BusinessException {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        User user = AppContext.getCurrentUser();
        boolean isAdmin = AppContext.isAdministrator();//先获取是否管理员
        Long accountId = user.getLoginAccount();
        String businessSource = "";
        // businessSource stays "" when absent, which leaves the per-tab owner filter below in
        // force for non-admins.
        if(params.containsKey("businessSource")) {
            businessSource = (String) params.get("businessSource");
        }
        //管理员--登录单位范围的所有应用
        String sql = "select new map(c.id as id, c.menuId as menuId,c.name as name,c.bizState as state,c.createUser as createUser,c.createName as createUserName,c.createDate as createDate,c.updateDate as updateDate,c.bizDashboardId as bizDashboardId,c.ownerId as ownerId,m.name as ownerName,"
                + "c.publishFlag as publishFlag,c.bizIcon as bizIcon,c.bizVersion as bizVersion,c.bizCreateType as bizCreateType,"
                //添加到期时间、是否试用和上传时间字段
                + "c.endDate as endDate,c.trial as trial,c.licenseUpdateDate as licenseUpdateDate ) "
                + "from CapBizConfig c, OrgMember m where ";

        if (isAdmin) {
            sql += "c.orgAccountId=:accountId and c.ownerId=m.id";
        } else {
            // 非管理员  查询条件： 当前登录单位的、本身创建的 或者被授权运行菜单过滤出来的
            List<Long> roleIds = (List<Long>) params.get("roleids");
            StringBuilder inStr = new StringBuilder();
            // Large role lists are split with a chunk size of 1000. Each piece gets its own
            // parameter, so three pieces give "c.menuId in (:roleids0) or c.menuId in (:roleids1)
            // or c.menuId in (:roleids2)". Smaller lists are bound whole as roleids.
            if(!Strings.isEmpty(roleIds) && roleIds.size()>=1000){
                List<Long>[] array = Strings.splitList(roleIds, 1000);
                int len = array.length;
                for (int i = 0; i < len; i++) {
                    List<Long> list = array[i];
                    inStr.append("c.menuId in (:roleids").append(i).append(")");
                    if(i<len-1) {
                        inStr.append(" or ");
                    }
                    parameterMap.put("roleids"+i, list);
                }
            }else{
                inStr.append("c.menuId in (:roleids)");
                parameterMap.put("roleids", params.get("roleids"));
            }
            // The role condition is wrapped in parentheses so that its ORs stay inside the account
            // alternative and do not escape the ANDs added later.
            sql += "c.ownerId = m.id  and (c.orgAccountId=:accountId or ("+inStr.toString()+")) ";
        }

        StringBuilder hqlStr = new StringBuilder("");

        parameterMap.put("accountId", accountId);

        // The search branches exclude each other; a condition value with a blank search text adds
        // no filter. Name search lowercases both the column and the escaped text, so "Crm" matches
        // "CRM".
        if (SEARCH_BY_NAME.equals(params.get("condition")) && Strings.isNotBlank((String)params.get("nameSearch"))) {
            hqlStr.append(" and " + SQLWildcardUtil.likeLowerCase("c.name") + " like :name "
                    + SQLWildcardUtil.setEscapeCharacter());
            parameterMap.put("name", "%" + SQLWildcardUtil.escape(((String)params.get("nameSearch")).trim()).toLowerCase() + "%");
        } else if (SEARCH_BY_CREATOR.equals(params.get("condition")) && Strings.isNotBlank((String)params.get("creatorSearch"))) {
            // The member is joined on ownerId, so this search matches the owner's name, not the
            // creator's.
            hqlStr.append(" and m.name like :creatorName ");
            parameterMap.put("creatorName", "%" + SQLWildcardUtil.escape(((String)params.get("creatorSearch")).trim()) + "%");
        } else if (SEARCH_BY_CREATEDATE.equals(params.get("condition"))) {
            // Either bound may be given alone; the start is taken at the beginning of its day and
            // the end at the close of its day.
            if (Strings.isNotBlank((String)params.get("createDateSearch1"))) {
                hqlStr.append(" and c.createDate >= :startDate ");
                parameterMap.put("startDate", Datetimes.getTodayFirstTime((String)params.get("createDateSearch1")));
            }

            if (Strings.isNotBlank((String)params.get("createDateSearch2"))) {
                hqlStr.append(" and c.createDate <= :endDate ");
                parameterMap.put("endDate", Datetimes.getTodayLastTime((String)params.get("createDateSearch2")));
            }
        }

        // 非管理员按页签过滤：共享应用显示他人所属的，否则只显示自己所属的
        if (!isAdmin && !"businessSelector".equals(businessSource)) {
            // The tab filter is skipped for admins and for the business selector. The "shareapp"
            // tab keeps only apps owned by others, and any other tab keeps only the user's own.
            String activeTab = (String)params.get("activeTab");
            if(Strings.isNotBlank(activeTab) && "shareapp".equals(activeTab)) {
                hqlStr.append("  and c.ownerId !=:userId");
            } else {
                hqlStr.append("  and c.ownerId =:userId");
            }
            parameterMap.put("userId", user.getId());
        }

        // businessType defaults to -1 when absent, so neither platform filter below applies.
        int businessType = ParamUtil.getInt(params, "businessType", -1);
        // 管理中心
        if (businessType == BizEnums.BizOrderPlatformType.managementCenter.getKey()) {
            // 导入和应用市场、需求中心导入
            hqlStr.append(" and c.bizCreateType in(:bizCreateType) ");
            List<Integer> valueList = new ArrayList<Integer>();
            valueList.add(BizEnums.BizCreateSourceType.Import.getKey());
            valueList.add(BizEnums.BizCreateSourceType.ImportFromMall.getKey());
            valueList.add(BizEnums.BizCreateSourceType.ImportFromRequir.getKey());
            parameterMap.put("bizCreateType", valueList);
        }

        //运营中心
        if (businessType == BizEnums.BizOrderPlatformType.operationCenter.getKey()) {
            //启用的
            hqlStr.append(" and ( c.useFlag is null or c.useFlag =:useFlag ) ");
            parameterMap.put("useFlag", BizEnums.BizUseFlag.enable.getKey());
        }

        if (params.containsKey("publishFlag")) {
            hqlStr.append("  and c.publishFlag =:publishFlag");
            parameterMap.put("publishFlag", params.get("publishFlag"));
        }

        // Only the presence of the key matters; even a false value switches the order to soonest
        // end date first.
        if (params.containsKey("orderByEndDate")) {//如果配置了按到期时间排账
            //将需要到期的应用排在前面
            hqlStr.append(" order by c.endDate asc");
        } else {//配置默认的通过创建时间来排序
            hqlStr.append(" order by c.createDate desc");
        }

        return (List<Map<String, Object>>) DBAgent.find(sql + hqlStr.toString(), parameterMap, fi);

    }


    @Override
    public void updateBizIcon(Long bizId, Map<String, Object> params) throws BusinessException {
        // Nothing changes unless bizId is non-null, bizImageType is positive and bizIcon is
        // non-empty; a missing config is ignored as well.
        if (bizId != null) {
            int bizImageType = ParamUtil.getInt(params, "bizImageType", -1);
            //参数是否包含了icon
            String bizIcon = ParamUtil.getString(params, "bizIcon", "");
            if (bizImageType > 0 && Strings.isNotEmpty(bizIcon)) {
                //根据id查询应用配置
                CapBizConfig bizConfig = findBizConfigById(bizId);
                if (bizConfig != null) {
                    //配置对象更新应用图标。
                    bizConfig.setBizIcon(bizIcon);
                    DBAgent.merge(bizConfig);
                }
            }
        }

    }

    /**
     * Returns the first row found, or null when none match; with several matches the query sets no
     * order, so which one comes back is not fixed.
     */
    public final CapBizConfig findBizConfigByMenuId(Long menuId) {
        String hql = "from CapBizConfig as c where c.menuId=:menuId";
        Map<String, Long> map = new HashMap<String, Long>();
        map.put("menuId", menuId);
        List<CapBizConfig> list = (List<CapBizConfig>) DBAgent.find(hql, map);
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }
        return null;
    }


    /**
     * Deletes in one statement without loading the entities.
     */
    public final void deleteBizConfig(List<Long> bizConfigIds) {
        String hql = "delete from " + CapBizConfig.class.getName() + " fbf where fbf.id in (:bizConfigIds)";
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("bizConfigIds", bizConfigIds);
        DBAgent.bulkUpdate(hql, parameterMap);
    }

    /**
     * The join on createUser drops configs whose creator has no OrgMember row. A non-blank
     * bizConfigId excludes that record, so a rename can be checked without matching itself; a
     * non-numeric value makes parseLong throw.
     */
    public final List<Long> findBizConfigsByName(String name, Long accountId, String bizConfigId) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        String hql = "select biz.id from CapBizConfig biz, OrgMember m where biz.createUser=m.id and biz.name=:name and biz.orgAccountId=:accountId";
        parameterMap.put("name", name);
        parameterMap.put("accountId", accountId);
        if (Strings.isNotBlank(bizConfigId)) {
            hql += " and biz.id<>:bizConfigId";
            parameterMap.put("bizConfigId", Long.parseLong(bizConfigId));
        }
        return (List<Long>) DBAgent.find(hql, parameterMap);
    }

    /**
     * Looks the id up first and inserts when no row exists, otherwise merges the given object over
     * the stored one.
     */
    public final void saveOrUpdateBizConfig(CapBizConfig bizConfig) throws BusinessException {
        CapBizConfig biz = (CapBizConfig) DBAgent.get(CapBizConfig.class, bizConfig.getId());
        if (null == biz) {
            DBAgent.save(bizConfig);
        } else {
            DBAgent.merge(bizConfig);
        }
    }

    /**
     * Does nothing when no config has that id.
     */
    public final void deleteBizConfig(Long bizId) throws BusinessException {
        CapBizConfig biz = this.findBizConfigById(bizId);
        if (null != biz) {
            DBAgent.delete(biz);
        }
    }




    public final CapBizConfig findBizConfigById(Long bizId) throws BusinessException {
        return (CapBizConfig) DBAgent.get(CapBizConfig.class, bizId);
    }

    public OrgManagerDirect getOrgManagerDirect() {
        return orgManagerDirect;
    }

    public void setOrgManagerDirect(OrgManagerDirect orgManagerDirect) {
        this.orgManagerDirect = orgManagerDirect;
    }

    @Override
    public Integer findMaxSort() throws BusinessException {
        // The result is one more than the current maximum, e.g. 12 gives 13. An empty table or
        // all-null sorts yields a null max, and then 990 is returned.
        String sql = "select max(bizSort) from CapBizConfig";
        List lsit = DBAgent.find(sql);
        if (Strings.isNotEmpty(lsit)) {
            Object result = lsit.get(0);
            if (result != null) {
                return Integer.parseInt(result.toString()) + 1;
            }
        }
        return 990;
    }

    @Override
    public Date findMaxUpdateDate() throws BusinessException {
        // Falls back to the current time when no update date exists.
        String sql = "select max(updateDate) from CapBizConfig";
        List lsit = (List) DBAgent.find(sql);
        if (Strings.isNotEmpty(lsit)) {
            Object result = lsit.get(0);
            if (result != null) {
                return (Date) result;
            }
        }
        return new Date();
    }

    //更新旧数据组织单位和应用状态
    public void initOrgAccocunt() throws BusinessException {
        // A row lacking any one of the three fields is selected, and both its state and its create
        // type are then overwritten, even if only orgAccountId was null.
        String hql = "from CapBizConfig c where c.orgAccountId is null or bizState is null or bizCreateType is null";
        List<CapBizConfig> list = (List<CapBizConfig>) DBAgent.find(hql);
        if (Strings.isNotEmpty(list)) {
            OrgManager manager = (OrgManager) AppContext.getBean("orgManager");
            for (CapBizConfig ctpBizConfig : list) {
                // orgAccountId is filled only when the creator is still found as a member;
                // otherwise it keeps its old value.
                V3xOrgMember member = manager.getMemberById(ctpBizConfig.getCreateUser());
                if (member != null) {
                    ctpBizConfig.setOrgAccountId(member.getOrgAccountId());
                }
                ctpBizConfig.setBizState(BizEnums.BizState.Activated.getKey());
                ctpBizConfig.setBizCreateType(BizEnums.BizCreateSourceType.SelfCreate.getKey());
            }
            // All changed rows are written together in a single merge after the loop.
            DBAgent.mergeAll(list);
        }
    }

    @Override
    public void updateBizState(Long bizId, int state) throws BusinessException {
        String hql = "update CapBizConfig set bizState = :state where id=:Id";
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("Id", bizId);
        parameterMap.put("state", state);
        DBAgent.bulkUpdate(hql, parameterMap);
    }

    @Override
    public void updateBizState(List<Long> bizId, int state) throws BusinessException {
        // The 0 is appended to the caller's own list, so the caller sees it afterwards, and the IN
        // clause always has at least one value.
        bizId.add(0l);
        String hql = "update CapBizConfig set bizState = :state where id in (:Id)";
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("Id", bizId);
        parameterMap.put("state", state);
        DBAgent.bulkUpdate(hql, parameterMap);
    }

    @Override
    public List<CapBizConfig> selectBizListByState(int state) throws BusinessException {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        // Lists only configs in the given state that the current user created in the current
        // account.
        String hql = "from CapBizConfig c  where c.createUser =:createId and c.orgAccountId=:accountId and c.bizState=:state";
        parameterMap.put("createId", AppContext.currentUserId());
        parameterMap.put("accountId", AppContext.currentAccountId());
        parameterMap.put("state", state);
        List<CapBizConfig> list = (List<CapBizConfig>) DBAgent.find(hql, parameterMap);
        return list;
    }

    @Override
    public boolean hasSameBizById(Long bizId) throws BusinessException {
        String hql = "select count(id) from CapBizConfig c  where c.id =:createId";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("createId", bizId);
        List<Long> list = (List<Long>) DBAgent.find(hql, map);
        // An empty result counts as 0, so the answer is false.
        int count = Strings.isEmpty(list) ? 0 : list.get(0).intValue();
        return count > 0;
    }

    @Override
    public boolean updatePeopleBelongBatch(String bizConfigIds,
                                           Long ownerId,
                                           String ownerName,
                                           String moduleFlag,
                                           Long accountId) throws BusinessException {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        String hql = "";
        // moduleFlag picks the table. "form" changes FormOwner and sets the account only when
        // accountId is non-null. "biz" stamps the update time on CapBizConfig. "bizMap" sets
        // creator, modifier, time and org on CtpBizMap.
        if ("form".equals(moduleFlag)) {
            hql = "update FormOwner set ownerId = :ownerId " +
                    (null != accountId ? ",orgAccountId = :orgAccountId" : "") +
                    " where formId in (:bizConfigIds) ";
            if (null != accountId) {
                parameterMap.put("orgAccountId", accountId);
            }
        } else if ("biz".equals(moduleFlag)) {
            hql = "update CapBizConfig set ownerId = :ownerId, updateDate = :updateDate where id in (:bizConfigIds) ";
            parameterMap.put("updateDate", DateUtil.currentTimestamp());
        } else if ("bizMap".equals(moduleFlag)) {
            hql = "update CtpBizMap set creatorId = :ownerId, modifierId = :ownerId, modifyTime = :updateDate, orgId = :orgId where id in (:bizConfigIds) ";
            parameterMap.put("updateDate", DateUtil.currentTimestamp());
            parameterMap.put("orgId", accountId);
        }
        // The ids arrive as a comma-separated string: "12,34" becomes [12, 34]. Spaces or other
        // non-numeric parts make parseLong throw before any update runs.
        String[] idsStr = bizConfigIds.split(",");
        Long[] ids = new Long[idsStr.length];
        for (int i = 0; i < idsStr.length; i++) {
            ids[i] = Long.parseLong(idsStr[i]);
        }
        parameterMap.put("ownerId", ownerId);
        parameterMap.put("bizConfigIds", ids);

        // true is returned whenever the bulk update returns without throwing; the number of rows
        // changed is not checked.
        DBAgent.bulkUpdate(hql, parameterMap);
        return true;
    }

}
