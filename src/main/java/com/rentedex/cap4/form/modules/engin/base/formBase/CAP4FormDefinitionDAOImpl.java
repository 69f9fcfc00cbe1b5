/*
 * Reads and writes CAPFormDefinition records through DBAgent, using entity operations, HQL and
 * bulk updates, and through JDBCAgent for native SQL. The list queries start from a fixed base
 * query and add one condition for each entry of a caller's parameter map. Values are bound by
 * name, and DBAgent runs the query with a FlipInfo for paging. Where a caller-supplied key can
 * reach the query text, checkPropertyPath validates it first. The only field is the logger, which
 * the JDBC-backed reads use to record the exceptions they catch.
 */
package com.rentedex.cap4.form.modules.engin.base.formBase;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.SQLWildcardUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * CAP4表单定义的数据访问对象实现
 *
 **/
public class CAP4FormDefinitionDAOImpl implements CAP4FormDefinitionDAO {
    private static final Log logger = CtpLogFactory.getLog(CAP4FormDefinitionDAOImpl.class);

    /**
     * Accepts only a non-empty, dot-separated path in which every segment is a Java identifier.
     * For example "fd.name" passes, while "fd.name or 1=1" fails on the space. The split uses
     * limit -1 so that trailing empty segments are kept, which means "fd.", ".name" and "a..b" all
     * fail on an empty segment. A null or empty key also fails, and every failure throws
     * IllegalArgumentException.
     */
    private static void checkPropertyPath(String key) {
        boolean valid = key != null && key.length() > 0;
        if (valid) {
            for (String segment : key.split("\\.", -1)) {
                if (segment.length() == 0 || !Character.isJavaIdentifierStart(segment.charAt(0))) {
                    valid = false;
                    break;
                }
                // The loop stops at the first character that cannot be part of an identifier, and
                // the break below then ends the scan of the remaining segments.
                for (int i = 1; i < segment.length() && valid; i++) {
                    valid = Character.isJavaIdentifierPart(segment.charAt(i));
                }
                if (!valid) {
                    break;
                }
            }
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid query condition: " + key);
        }
    }

    @Override
    public List<CAPFormDefinition> selectAll() throws com.rentedex.ctp.common.exceptions.BusinessException {
        return DBAgent.loadAll(CAPFormDefinition.class);
    }

    @Override
    public CAPFormDefinition selectById(long id) throws BusinessException {
        return (CAPFormDefinition) DBAgent.get(CAPFormDefinition.class, id);
    }


    @Override
    public void update(CAPFormDefinition formDefinition) throws com.rentedex.ctp.common.exceptions.BusinessException {
        DBAgent.merge(formDefinition);
    }

    /**
     * Persists the whole list in a single DBAgent.saveAll call.
     */
    @Override
    public List<Long> insert(List<CAPFormDefinition> formDefinitionList) throws com.rentedex.ctp.common.exceptions.BusinessException {
        DBAgent.saveAll(formDefinitionList);
        List<Long> fList = new ArrayList<Long>();
        return fList;
    }

    @Override
    public long insert(CAPFormDefinition formDefinition) throws com.rentedex.ctp.common.exceptions.BusinessException {
        // Wraps the single definition in a one-element list and reuses the list insert.
        List<CAPFormDefinition> fList = new ArrayList<CAPFormDefinition>();
        fList.add(formDefinition);
        insert(fList);
        return (long) 1;
    }

    @Override
    public void delete(List<CAPFormDefinition> formDefinitionList) throws com.rentedex.ctp.common.exceptions.BusinessException {
        DBAgent.deleteAll(formDefinitionList);
    }

    @Override
    public void delete(CAPFormDefinition formDefinition) throws BusinessException {
        // Wraps the single definition in a list so that deletion goes through the same
        // DBAgent.deleteAll path as bulk deletes.
        List<CAPFormDefinition> formDefinitionList = new ArrayList<CAPFormDefinition>();
        formDefinitionList.add(formDefinition);
        delete(formDefinitionList);
    }

    @Override
    public  List<Map<String, Object>> selectByFlipInfo(FlipInfo fi,Map<String, Object> params)throws com.rentedex.ctp.common.exceptions.BusinessException {
        // The base query pairs each form with its FormOwner rows and returns one map per pair
        // under the aliases listed. Only forms in the draft or official state are included. Every
        // later condition is appended after this text with " and ".
        String sql =" select new map(fd.id as id,fd.name as name,fd.formType as formType,fo.ownerId as ownerId,fd.categoryId as categoryId,fd.useFlag as useFlag,fd.state as state,fd.createTime as createTime,fd.modifyTime as modifyTime,fo.orgAccountId as orgAccountId,fd.sourceType as sourceType ) from CAPFormDefinition fd , FormOwner fo where fd.id=fo.formId "
                + " and fd.state in("
                + Enums.FormStateEnum.draft.getKey()
                + ","
                + Enums.FormStateEnum.official.getKey() + ") ";

        // Collects the named parameter values that match the placeholders appended to sql below.
        Map<String, Object> p = new HashMap<String, Object>();
        if (null != params) {
            Iterator<String> ite = params.keySet().iterator();
            while (ite.hasNext()) {
                String key = ite.next();
                // Every key is validated before any branch uses it, because the fallback branch
                // copies the key into the query text unchanged.
                checkPropertyPath(key);
                // The placeholder name is the text after the first dot, so "fd.categoryId" binds
                // as :categoryId. A key with no dot is used whole.
                int count = key.indexOf(".");
                String pKey = key;
                Object pValue = params.get(key);
                if (count > -1) {
                    pKey = pKey.substring(count + 1, pKey.length());
                }
                // Branches test case-insensitive substrings and the first match wins, so the order
                // matters. "otherownerid" must come before "ownerid", which it contains. Any key
                // containing "name", such as "formName", becomes a like-filter on fd.name. For
                // example, "fd.name" with value "abc" adds " and fd.name like :name " with name
                // bound to "%abc%".
                if (key.toLowerCase().contains("name")) {
                    key = "fd.name";
                    sql += " and " + key + " like :" + pKey + " ";
                    // A null value becomes "", giving the pattern "%%".
                    if (pValue == null) {
                        pValue = "";
                    }
                    pValue = "%" + pValue.toString() + "%";
                    p.put(pKey, pValue);
                }else if (key.toLowerCase().contains("otherownerid")) {
                    key = "fo.ownerId";
                    // The placeholder name is fixed to "ownerId" here, whatever prefix the key
                    // had, and the condition excludes the given owners.
                    pKey= "ownerId";
                    sql += " and " + key + " not in (:" + pKey + ") ";
                    p.put(pKey, pValue);
                } else if (key.toLowerCase().contains("categoryid")) {
                    key = "fd.categoryId";
                    sql += " and " + key + " = :" + pKey + " ";
                    // The value is parsed through its string form, so a non-numeric value or a
                    // null throws NumberFormatException.
                    pValue = Long.parseLong(pValue + "");
                    p.put(pKey, pValue);
                } else if (key.toLowerCase().contains("ownerid")) {
                    key = "fo.ownerId";
                    sql += " and " + key + " in (:" + pKey + ") ";
                    p.put(pKey, pValue);
                } else if (key.toLowerCase().contains("formtype")) {
                    key = "fd.formType";
                    sql += " and " + key + " in (:" + pKey + ") ";
                    // A comma-separated string becomes an Integer list for the in-clause, so "1,2"
                    // binds as [1, 2]. Spaces are not trimmed, so "1, 2" throws
                    // NumberFormatException on " 2".
                    String tempValue=""+pValue;
                    List<Integer> valueList=new ArrayList<Integer>();
                    if(tempValue.contains(",")){
                        String[] s= tempValue.split(",");
                        for(String t:s){
                            valueList.add(Integer.parseInt(t));
                        }
                    }else{
                        valueList.add(Integer.parseInt(tempValue));
                    }
                    p.put(pKey, valueList);
                } else if (key.toLowerCase().contains("formid")) {
                    key = "fd.id";
                    sql += " and " + key + " in (:" + pKey + ") ";
                    p.put(pKey, pValue);
                }else if("state".equalsIgnoreCase(key)) {
                    key = "fd.state";
                    sql += " and " + key + " = :" + pKey + " ";
                    p.put(pKey, Integer.parseInt(pValue + ""));
                }else if (key.toLowerCase().contains("useflag")) {
                    key = "fd.useFlag";
                    sql += " and " + key + " in(:" + pKey + ") ";
                    // Parses the value the same way as formType: a comma-separated string of
                    // integers becomes an Integer list.
                    String tempValue=""+pValue;
                    List<Integer> valueList=new ArrayList<Integer>();
                    if(tempValue.contains(",")){
                        String[] s= tempValue.split(",");
                        for(String t:s){
                            valueList.add(Integer.parseInt(t));
                        }
                    }else{
                        valueList.add(Integer.parseInt(tempValue));
                    }
                    p.put(pKey, valueList);
                } else if (key.toLowerCase().contains("orgaccountid")) {
                    // The spaces around the path only pad the query text.
                    key = " fo.orgAccountId ";
                    sql += " and " + key + " in (:" + pKey + ") ";
                    p.put(pKey, pValue);
                } else if ("stateList".equalsIgnoreCase(key)) {
                    key = "fd.state";
                    sql += " and " + key + " in (:" + pKey + ") ";
                    p.put(pKey, pValue);
                } else {
                    // Any other key is placed into the query text as a property path and compared
                    // for equality.
                    sql += " and " + key + " = :" + pKey + " ";
                    p.put(pKey, pValue);
                }
            }
        }
        // Sorting by fd.id after modifyTime gives rows with equal modify times a fixed order
        // across pages.
        sql += " order by fd.modifyTime desc,fd.id ";
        return DBAgent.findByValueBean(sql, p, fi);
    }

    @Override
    public List<Map<String, Object>> selectByFilpInfo4Flow(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        // Selects, for the current user as owner, forms that are linked to a business
        // configuration through CapBizConfigItem. It returns each form's id, name and type, plus
        // the configuration name as bindType. The formType and useFlag values are fixed by the
        // bindings below.
        String hsql = " select new map(fd.id as id,fd.name as name,fd.formType as formType,bizconfig.name as bindType) from CAPFormDefinition fd,CapBizConfig bizconfig,CapBizConfigItem bizconfigitem where bizconfig.ownerId=:ownerId and fd.formType=:formType and fd.useFlag=:useFlag and fd.id=bizconfigitem.formId and bizconfigitem.bizId=bizconfig.id ";
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("ownerId", AppContext.currentUserId());
        p.put("formType", 6);
        p.put("useFlag", 1);
        if (null != params && params.containsKey("name")) {
            hsql += "and fd.name like :fname ";
            // The name is passed through SQLWildcardUtil.escape before it is wrapped in %. A null
            // name becomes the text "null" through String.valueOf.
            p.put("fname", "%" + SQLWildcardUtil.escape(String.valueOf(params.get("name"))) + "%");
        }
        return DBAgent.findByValueBean(hsql, p, fi);
    }

    @Override
    public List<Map<String, Object>> findPrepareForm() throws com.rentedex.ctp.common.exceptions.BusinessException {
        // Runs native SQL against cap_form_definition rather than HQL, returning each row's id,
        // name and prepare_flag as a map.
        StringBuilder sql = new StringBuilder("select id,name,prepare_flag from cap_form_definition  where use_flag=2");
        JDBCAgent jdbc = new JDBCAgent();
        List<Map<String, Object>> resultList = null;
        try {
            jdbc.execute(sql.toString());
            resultList = jdbc.resultSetToList();
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        } finally {
            // The agent is closed in every case, including after a failure.
            jdbc.close();
        }
        return resultList;
    }

    @Override
    public List<CAPFormDefinition> selectByName(String name, long accountId) throws com.rentedex.ctp.common.exceptions.BusinessException {
        // Matches the exact name within one organization account, limited to use flags 0, 1 and 3.
        // More than one form can be returned.
        String sql = "select fd from CAPFormDefinition fd,FormOwner fo where fd.id = fo.formId and fd.name=:name and fo.orgAccountId=:orgAccountId and fd.useFlag in(0,1,3)";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("name", name);
        param.put("orgAccountId", accountId);
        return DBAgent.findByValueBean(sql, param);
    }

    @Override
    public List<CtpTemplate> selectTemplate4Forms(Map<String, Object> params, List<FormBean> fbList, Long notInTemplateId) throws BusinessException {
        List<CtpTemplate> cList = new ArrayList<CtpTemplate>();
        // With no forms to match, the method returns an empty list without querying.
        if (fbList == null || (fbList != null && fbList.size() == 0)) {
            return cList;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // Joins each template to the content row named by its body and returns the template under
        // the key "o" with the content's contentTemplateId as "formId". The :delete placeholder is
        // bound to false further down.
        String hql = "select new map(t as o,a.contentTemplateId as formId) from CtpTemplate t,CtpContentAll a where  t.body=a.id and t.delete=:delete";
        if (notInTemplateId != null) {
            hql = hql + " and t.id != :notInTemplateId";
            map.put("notInTemplateId",notInTemplateId);
        }
        // params is dereferenced directly, so it must not be null even when no filters are wanted.
        if(params.containsKey("templateName")){
            hql = hql + " and t.subject like :templateName";
            map.put("templateName", "%"+params.get("templateName")+"%");
        }
        if(params.containsKey("category")){
            hql = hql + " and t.categoryId = :category";
            map.put("category", Long.parseLong(params.get("category")+""));
        }
        if(params.containsKey("modifyTime")){
            // The value must be a List holding the begin date at index 0 and the end date at index
            // 1, both in yyyy-MM-dd form. The between clause is built in two pieces, so the begin
            // part must be appended before the end part.
            List date = (List) params.get("modifyTime");
            hql = hql + " and t.modifyDate between :beginTime";
            try {
                // A blank begin date falls back to FormulaFunctionUitl.DEFAULT_DATE. The parsed
                // date is widened to the first moment of that day. A parse failure is rethrown as
                // BusinessException.
                Date date1 = DateUtil.parse(StringUtil.checkNull(date.get(0)+"")?FormulaFunctionUitl.DEFAULT_DATE:date.get(0)+"", "yyyy-MM-dd");
                map.put("beginTime", Datetimes.getTodayFirstTime(date1));
            } catch (ParseException e) {
                throw new BusinessException(e);
            }
            hql = hql + " and :endTime";
            try {
                // A blank end date falls back to DateUtil.getDateAndTime(). The parsed date is
                // widened to the last moment of its day, so the end day is fully included.
                Date date1 = DateUtil.parse(StringUtil.checkNull(date.get(1)+"")?DateUtil.getDateAndTime():date.get(1)+"", "yyyy-MM-dd");
                map.put("endTime", Datetimes.getTodayLastTime(date1));
            } catch (ParseException e) {
                throw new BusinessException(e);
            }
        }

        List<Long> formIds = new ArrayList<Long>();
        for (FormBean f : fbList) {
            // When "formname" is given, only forms whose name contains it, case-sensitively, are
            // kept.
            if(params.containsKey("formname")){
                if (!f.getFormName().contains((String)params.get("formname"))){
                    continue;
                }
            }
            formIds.add(f.getId());
        }
        // When no form survives the name filter, -1 is added so that the in-list still holds a
        // value and the query stays well formed.
        if(formIds.size()==0){
            formIds.add((long)-1);
        }
        // The ids are split into groups by FormUtil.splitCollection with a size of 800. A single
        // group binds the whole list to one placeholder.
        Collection<Collection<Long>> ids = FormUtil.splitCollection(formIds, 800);
        if(ids.size()==1){
            hql += " and a.contentTemplateId in (:contentTemplateId) ";
            map.put("contentTemplateId", formIds);
        }else{
            // With several groups, each group gets its own numbered placeholder joined by "or".
            // The trailing "a.contentTemplateId = 1" closes the last "or". Two groups give " and
            // (a.contentTemplateId in (:contentTemplateId0) or a.contentTemplateId in
            // (:contentTemplateId1) or a.contentTemplateId = 1)".
            hql += " and (";
            Iterator<Collection<Long>> it=ids.iterator();
            int i=0;
            while(it.hasNext()){
                hql += "a.contentTemplateId in (:contentTemplateId"+i+") or ";
                map.put("contentTemplateId"+i, it.next());
                i++;
            }
            hql += "a.contentTemplateId = 1)";
        }
        map.put("delete", false);
        hql = hql + " order by t.modifyDate desc";
        List<Map<String, Object>> o1 = DBAgent.find(hql, map);
        // Each row's template receives its form id as the extra attribute "formId". The result
        // list keeps the modifyDate descending order of the query.
        for (Map<String, Object> m : o1) {
            CtpTemplate c = (CtpTemplate) m.get("o");
            c.putExtraAttr("formId", ((Long) m.get("formId")).longValue());
            cList.add(c);
        }
        return cList;
    }

    @Override
    public List<CAPFormDefinition> selectByCategoryId(long categoryId) throws BusinessException {
        // Returns every non-deleted form in the category, whatever its use flag or state.
        String sql = "select fd from CAPFormDefinition fd where fd.categoryId=:categoryId and deleteFlag=0";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("categoryId", categoryId);
        return DBAgent.findByValueBean(sql, param);
    }

    @Override
    public void initUpgradeMap(Map<String, Object> upgradeMap) throws SQLException, BusinessException {
        // Loads the whole FORM_UPGRADE_MAPPING table into the caller's map through native SQL.
        String sql = "select FORM_ID,OLDID,NEWID,TYPE_FLAG from FORM_UPGRADE_MAPPING";
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute(sql);
            List<Map<String, Object>> dataList = jdbc.resultSetToList();
            for (int i = 0; i < dataList.size(); i++) {
                Map<String, Object> rowData = dataList.get(i);
                //key：FORM_ID-OLDID value ：NEWID
                String key = String.valueOf(rowData.get("form_id")) + "-" + String.valueOf(rowData.get("oldid"));
                Long value = Long.parseLong(String.valueOf(rowData.get("newid")));
                upgradeMap.put(key, value);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            jdbc.close();
        }
    }

    @Override
    public void updateFormUserFlag(int state, List<Long> ids, int oldState) throws BusinessException {
        // Only rows whose useFlag still equals oldState change. A form already moved to another
        // flag is therefore left untouched.
        String sql = "update CAPFormDefinition set useFlag =:state where id in (:ids) and useFlag =:oldState";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("state", state);
        map.put("ids", ids);
        map.put("oldState", oldState);
        DBAgent.bulkUpdate(sql, map);

    }

    @Override
    public void updateFormUserFlag() throws BusinessException {
        // Maps use flag 3 to 1 and 4 to 0. The two statements run separately, and neither one's
        // result is an input of the other.
        String sql = "update CAPFormDefinition set useFlag = 1 where useFlag = 3";
        DBAgent.bulkUpdate(sql, new Object[0]);
        sql = "update CAPFormDefinition set useFlag = 0 where useFlag = 4";
        DBAgent.bulkUpdate(sql, new Object[0]);

    }

    @Override
    public int selectFormsCount(List<Long> ids) throws BusinessException {
        // Counts how many of the given ids exist. Repeated ids in the list count once, because
        // they share one in-clause.
        String sql = "select count(id) from CAPFormDefinition where id in (:ids)";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ids", ids);
        List<Long> list = DBAgent.find(sql, map);
        // An empty result yields 0. Otherwise the Long count is narrowed to int.
        return Strings.isEmpty(list) ? 0 : list.get(0).intValue();
    }

    @Override
    public void updateFormModifyTime(Long formId, Date modifyTime) throws BusinessException {
        // A bulk HQL update writes only modifyTime and does not load or merge the entity.
        String hql = "update CAPFormDefinition set modifyTime =:modifyTime where id =:formId";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("modifyTime", modifyTime);
        param.put("formId", formId);
        DBAgent.bulkUpdate(hql, param);

    }

    @Override
    public void updateFormCategoryId(Long formId, Long categoryId,
            Date modifyTime) throws BusinessException {
        // Writes the category and the modify time together in one statement, so both change or
        // neither does.
        String hql = "update CAPFormDefinition set categoryId =:categoryId, modifyTime =:modifyTime where id =:formId";
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("categoryId", categoryId);
        param.put("modifyTime", modifyTime);
        param.put("formId", formId);
        DBAgent.bulkUpdate(hql, param);
    }

    @Override
    public List<CAPFormDefinition> selectFormsByCategoryId(long categoryId) throws com.rentedex.ctp.common.exceptions.BusinessException {
        // Restricts results to non-deleted forms that are enabled and official in the given
        // category. The flag values are concatenated from the enums into the text, while the
        // category is bound.
        String sql = "select fd from CAPFormDefinition fd where fd.categoryId=:categoryId and fd.deleteFlag=0 and fd.useFlag="+Enums.FormUseFlagEnum.enabled.getKey()+" and fd.state ="+Enums.FormStateEnum.official.getKey();
        Map<String,Object> params = new HashMap<String, Object>();
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("categoryId", categoryId);
        // Sorting by name and then formType gives forms with equal names a fixed order.
        sql += " order by fd.name, fd.formType ";

        return DBAgent.findByValueBean(sql, param);
    }

    @Override
    public List<Map<String,Object>> showFormListByOwner(FlipInfo fi,Map<String,Object> params) throws com.rentedex.ctp.common.exceptions.BusinessException {
        // The base query lists process forms in draft or official state whose template category is
        // not of the cap4Form module type. It leaves out any form that appears in
        // CapBizConfigItem. The fo.id value is returned under the alias ownerId.
        String sql =" select new map(fd.id as id,fd.name as formName,fd.formType as formType,ctc.name as cataName,fd.categoryId as categoryId,fd.useFlag as useFlag,fd.state as state,fd.createTime as createTime,fd.modifyTime as modifyTime ,fd.publishFlag as publishFlag ,fo.orgAccountId as orgAccountId,fo.id as ownerId) from CAPFormDefinition fd , CtpTemplateCategory ctc ,FormOwner fo where fd.categoryId=ctc.id and fd.id = fo.formId "
                + " and fd.state in("
                + Enums.FormStateEnum.draft.getKey()
                + ","
                + Enums.FormStateEnum.official.getKey() + ") "
                + " and ctc.type != "+ModuleType.cap4Form.getKey()
                + " and fd.formType="+Enums.FormType.processesForm.getKey()
                + " and fd.id not in (select ccf.formId from CapBizConfigItem ccf ) ";

        Map<String,Object> p=new HashMap<String,Object>();
        if(null!=params){
            Iterator<String> ite= params.keySet().iterator();
            while(ite.hasNext()){
                String key=ite.next();
                int count=key.indexOf(".");
                String pKey=key;
                Object pValue=params.get(key);
                if(count>-1){
                    pKey=pKey.substring(count+1,pKey.length());
                }
                // Only keys containing "ownerid", case-insensitively, add a condition, and only
                // those keys are validated. Every other key is ignored. A matching key with the
                // prefix "fo." binds its value as :ownerId.
                if(key.toLowerCase().contains("ownerid")){
                    checkPropertyPath(key);
                    key="fo.ownerId";
                    sql+=" and "+key+" in (:"+pKey+") ";
                    p.put(pKey, pValue);
                }
            }
        }

        sql +=" order by fd.modifyTime desc,fd.name ";
        return DBAgent.findByValueBean(sql, p,fi);
    }
    @Override
    public List<Map<String,Object>> showFormList(FlipInfo fi,Map<String,Object> params) throws com.rentedex.ctp.common.exceptions.BusinessException {
        // Uses the same base query as showFormListByOwner, but accepts the wider set of filters
        // below.
        String sql =" select new map(fd.id as id,fd.name as formName,fd.formType as formType,ctc.name as cataName,fd.categoryId as categoryId,fd.useFlag as useFlag,fd.state as state,fd.createTime as createTime,fd.modifyTime as modifyTime ,fd.publishFlag as publishFlag ,fo.orgAccountId as orgAccountId,fo.id as ownerId) from CAPFormDefinition fd , CtpTemplateCategory ctc ,FormOwner fo where fd.categoryId=ctc.id and fd.id = fo.formId "
                + " and fd.state in("
                + Enums.FormStateEnum.draft.getKey()
                + ","
                + Enums.FormStateEnum.official.getKey() + ") "
                + " and ctc.type != "+ModuleType.cap4Form.getKey()
                + " and fd.formType="+Enums.FormType.processesForm.getKey()
                + " and fd.id not in (select ccf.formId from CapBizConfigItem ccf ) ";

        Map<String,Object> p=new HashMap<String,Object>();
        if(null!=params){
            Iterator<String> ite= params.keySet().iterator();
            while(ite.hasNext()){
                String key=ite.next();
                int count=key.indexOf(".");
                String pKey=key;
                Object pValue=params.get(key);
                if(count>-1){
                    pKey=pKey.substring(count+1,pKey.length());
                }
                // The branches follow the same order and substring rules as selectByFlipInfo, with
                // the "otherownerid" test before "ownerid". Here each branch validates its own
                // key, and every branch including the fallback does so.
                if(key.toLowerCase().contains("name")){
                    checkPropertyPath(key);
                    key="fd.name";
                    sql+=" and "+key+" like :"+pKey+" ";
                    if(pValue==null){
                        pValue="";
                    }
                    pValue="%"+pValue.toString()+"%";
                    p.put(pKey, pValue);
                }else if(key.toLowerCase().contains("otherownerid")){
                    checkPropertyPath(key);
                    key="fo.ownerId";
                    pKey="ownerId";
                    sql+=" and "+key+" not in (:"+pKey+") ";
                    p.put(pKey, pValue);
                }else if(key.toLowerCase().contains("categoryid")){
                    checkPropertyPath(key);
                    key="fd.categoryId";
                    sql+=" and "+key+" = :"+pKey+" ";
                    pValue=Long.parseLong(pValue+"");
                    p.put(pKey, pValue);
                }else if(key.toLowerCase().contains("ownerid")){
                    checkPropertyPath(key);
                    // Administrators get no owner restriction, and the key is dropped without
                    // adding a placeholder.
                    if(!AppContext.isAdministrator()){
                        key="fo.ownerId";
                        sql+=" and "+key+" in (:"+pKey+") ";
                        p.put(pKey, pValue);
                    }
                }else if(key.toLowerCase().contains("formtype")){
                    checkPropertyPath(key);
                    key="fd.formType";
                    sql+=" and "+key+" in (:"+pKey+") ";
                    String tempValue=""+pValue;
                    List<Integer> valueList=new ArrayList<Integer>();
                    if(tempValue.contains(",")){
                        String[] s= tempValue.split(",");
                        for(String t:s){
                            valueList.add(Integer.parseInt(t));
                        }
                    }else{
                        valueList.add(Integer.parseInt(tempValue));
                    }
                    p.put(pKey, valueList);
                }else if(key.toLowerCase().contains("formid")){
                    checkPropertyPath(key);
                    key="fd.id";
                    sql+=" and "+key+" in (:"+pKey+") ";
                    p.put(pKey, pValue);
                }else if("state".equalsIgnoreCase(key)){
                    // Unlike selectByFlipInfo, "state" accepts a comma-separated list here, so
                    // "0,1" binds as [0, 1] in an in-clause.
                    checkPropertyPath(key);
                    key="fd.state";
                    sql+=" and "+key+" in(:"+pKey+") ";
                    List<Integer> valueList=new ArrayList<Integer>();
                    String tempValue=""+pValue;
                    if(tempValue.contains(",")){
                        String[] s= tempValue.split(",");
                        for(String t:s){
                            valueList.add(Integer.parseInt(t));
                        }
                    }else{
                        valueList.add(Integer.parseInt(tempValue));
                    }
                    p.put(pKey, valueList);
                }else if(key.toLowerCase().contains("useflag")){
                    checkPropertyPath(key);
                    key="fd.useFlag";
                    sql+=" and "+key+" in(:"+pKey+") ";
                    String tempValue=""+pValue;
                    List<Integer> valueList=new ArrayList<Integer>();
                    if(tempValue.contains(",")){
                        String[] s= tempValue.split(",");
                        for(String t:s){
                            valueList.add(Integer.parseInt(t));
                        }
                    }else{
                        valueList.add(Integer.parseInt(tempValue));
                    }
                    p.put(pKey, valueList);
                }else if(key.toLowerCase().contains("publishflag")){
                    checkPropertyPath(key);
                    key=" fd.publishFlag ";
                    // The value is bound unchanged, without type conversion.
                    sql+=" and "+key+" = :"+pKey+" ";
                    p.put(pKey, pValue);
                }else if(key.toLowerCase().contains("orgaccountid")){
                    checkPropertyPath(key);
                    key="fo.orgAccountId";
                    sql+=" and "+key+" in (:"+pKey+") ";
                    p.put(pKey, pValue);
                }else if("stateList".equalsIgnoreCase(key)){
                    checkPropertyPath(key);
                    key="fd.state";
                    sql+=" and "+key+" in (:"+pKey+") ";
                    p.put(pKey, pValue);
                }else{
                    checkPropertyPath(key);
                    // Any other key becomes an equality condition on that path, after
                    // checkPropertyPath has confirmed its form.
                    sql+=" and "+key+" = :"+pKey+" ";
                    p.put(pKey, pValue);
                }
            }
        }

        // Sorting uses name rather than id as the tie-break after modifyTime.
        sql +=" order by fd.modifyTime desc,fd.name ";
        return DBAgent.findByValueBean(sql, p,fi);
    }

    @Override
    public List<CAPFormDefinition> queryBizForms(long categoryId,Map<String, Object> params) throws com.rentedex.ctp.common.exceptions.BusinessException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // The categoryId argument is matched against CapBizConfigItem.bizId, returning non-deleted
        // forms linked to that business configuration.
        String sql = "select fd from CAPFormDefinition fd ,CapBizConfigItem f  where fd.id=f.formId  and f.bizId=:categoryId and fd.deleteFlag=0";
        queryParams.put("categoryId",categoryId);
        if(params!=null&&params.containsKey("name")){
            sql+=" and fd.name like :name ";
            // The name is wrapped in % without escaping, so % or _ in it act as wildcards.
            queryParams.put("name","%"+params.get("name")+"%");
        }
        sql += " order by fd.createTime desc ";
        return DBAgent.findByValueBean(sql,queryParams);
    }
}
