package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选岗位控件：the stored value is the post id.
 */
public class FormFieldPost extends FormFieldOrgCtrl {

    private static final Log LOGGER = CtpLogFactory.getLog(FormFieldPost.class);

    @Override
    public void init() {
        setIcon("xuangangwei");
    }

    @Override
    public String getKey() {
        return FormFieldComEnum.EXTEND_POST.getKey();
    }

    @Override
    public String getText() {
        return FormFieldComEnum.EXTEND_POST.getText();
    }

    @Override
    public Integer getSort() {
        return FormFieldComEnum.EXTEND_POST.ordinal();
    }

    @Override
    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[] { Enums.FieldType.VARCHAR };
    }

    /** Posts bearing the name, matched by name only. */
    @Override
    List<V3xOrgEntity> getV3xOrgEntityList(List<V3xOrgAccount> accountList, String orgType, String name, String code, int externalType)
            throws BusinessException {
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        List<V3xOrgEntity> list = orgManager.getEntityNoRelation(V3xOrgPost.class.getSimpleName(), "name", name, null, false, true, true);
        return list == null ? new ArrayList<V3xOrgEntity>() : list;
    }

    /** [1] the post's name ("name(unit)" on export when the name is shared), [2] "Post|id". */
    @Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport)
            throws BusinessException {
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        if (orgManager != null && !StringUtil.checkNull(valueStr) && NumberUtils.isNumber(valueStr)) {
            returnArr[2] = "Post|" + valueStr;
            try {
                V3xOrgPost post = orgManager.getPostById(Long.parseLong(valueStr));
                if (post == null) {
                    returnArr[1] = "";
                } else if (forExport && getOrgNum(fieldBean, post.getName()) > 1) {
                    V3xOrgAccount acc = orgManager.getAccountById(post.getOrgAccountId());
                    returnArr[1] = acc == null ? post.getName() : post.getName() + "(" + acc.getShortName() + ")";
                } else {
                    returnArr[1] = post.getName();
                }
            } catch (Exception e) {
                LOGGER.warn("获取表单数据失败：岗位ID（" + valueStr + "):" + e);
                returnArr[1] = valueStr;
            }
        } else if (!StringUtil.checkNull(valueStr) && !NumberUtils.isNumber(valueStr)) {
            returnArr[1] = valueStr;
        } else {
            returnArr[0] = null;
            returnArr[1] = "";
            returnArr[2] = "";
        }
    }

    /** "name(id)" of the post; the id itself when it names none. */
    @Override
    public String getProtectedValue(Object value) {
        String valueStr = getDbValue(value);
        if (Strings.isNotBlank(valueStr)) {
            try {
                V3xOrgPost post = getOrgManager().getPostById(Long.parseLong(valueStr.trim()));
                if (post != null) {
                    return post.getName() + "(" + valueStr.trim() + ")";
                }
            } catch (Exception e) {
                LOGGER.warn("获取签章数据失败", e);
            }
        }
        return valueStr;
    }

    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        List<String[]> result = new ArrayList<String[]>();
        result.add(new String[] { FormulaEnums.FormulaVar.org_currentUserPostId.getKey(), FormulaEnums.FormulaVar.org_currentUserPostId.getText() });
        return result;
    }

    @Override
    public Map<String, Object> getAuthDefaultValueMap(FormFieldBean fieldBean, Long formId) throws BusinessException {
        Map<String, Object> returnMap = new HashMap<String, Object>(16);
        List<String[]> dataSystem = new ArrayList<String[]>();
        dataSystem.add(new String[] { FormulaEnums.FormulaVar.org_currentUserPostId.getKey(), FormulaEnums.FormulaVar.org_currentUserPostId.getText() });
        returnMap.put("disableMap", FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "", ""));
        returnMap.put("data_handWork", null);
        returnMap.put("data_system", dataSystem);
        return returnMap;
    }
}
