/*
 * Form control for a field holding several posts, stored as a comma-separated list of post ids in
 * a VARCHAR or LONGTEXT column. It extends the single-post control and reuses its per-id protected
 * value. Names for display are looked up one id at a time through the orgManager bean and written
 * into a three-slot array the caller supplies: slot 1 gets the joined names and slot 2 the joined
 * typed ids.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

public class FormFieldMultiPost extends FormFieldPost {
    @Override
    public String getKey() {
        return FormFieldComEnum.EXTEND_MULTI_POST.getKey();
    }

    @Override
    public void init() {
        setIcon("xuanduogangwei");
    }

    @Override
    public String getText() {
        return FormFieldComEnum.EXTEND_MULTI_POST.getText();
    }

    @Override
    public Integer getSort() {
        return FormFieldComEnum.EXTEND_MULTI_POST.ordinal();
    }

    @Override
    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[] { Enums.FieldType.VARCHAR, Enums.FieldType.LONGTEXT };
    }

    @Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport) throws BusinessException {
        OrgManager extendMultiPostOrgManager = (OrgManager) AppContext.getBean("orgManager");
        // When the orgManager bean is missing or the value is empty, the else branch clears all
        // three result slots instead of looking anything up.
        if (extendMultiPostOrgManager != null && !StringUtil.checkNull(valueStr)) {
            // Each part must parse as a long after trimming, or NumberFormatException leaves this
            // method. Ids with no matching post are dropped from both lists, so for "11,22" where
            // only post 22 exists the results are that post's name and "Post|22".
            String[] postIds = valueStr.split(",");
            StringBuilder postIdSB = new StringBuilder();
            StringBuilder postNameSB = new StringBuilder();
            for (String pId : postIds) {
                V3xOrgPost orgPost = extendMultiPostOrgManager.getPostById(Long.parseLong(pId.trim()));
                if (orgPost != null) {
                    // The first kept id gets no leading comma, giving e.g. "Post|11,Post|22";
                    // testing the builder rather than the loop position keeps a skipped first id
                    // from leaving a stray comma.
                    if ("".equals(postIdSB.toString())) {
                        postIdSB.append("Post|");
                        postIdSB.append(pId);
                    } else {
                        postIdSB.append(",Post|").append(pId);
                    }
                    String name;
                    // Outside export every branch yields the plain post name, whichever account
                    // owns the post. On export, when getOrgNum returns more than 1 for this name,
                    // the owning account's short name is added in parentheses, e.g. "Manager(HQ)".
                    if (forExport || orgPost.getOrgAccountId().equals(AppContext.currentAccountId())) {
                        if (forExport) {
                            int postNums = getOrgNum(fieldBean, orgPost.getName());
                            if (postNums > 1) {
                                V3xOrgAccount acc = extendMultiPostOrgManager.getAccountById(orgPost.getOrgAccountId());
                                name = orgPost.getName() + "(" + acc.getShortName() + ")";
                            } else {
                                name = orgPost.getName();
                            }
                        } else
                            name = orgPost.getName();
                    } else {
                        name = orgPost.getName();
                    }
                    if ("".equals(postNameSB.toString())) {
                        postNameSB.append(name);
                    } else {
                        postNameSB.append(",").append(name);
                    }
                }
            }
            returnArr[1] = postNameSB.toString();
            returnArr[2] = postIdSB.toString();
        } else {
            returnArr[0] = null;
            returnArr[1] = "";
            returnArr[2] = "";
        }
    }

    @Override
    public String getProtectedValue(Object value) {

        // Each comma-separated id goes through the single-post version in the superclass, and the
        // results are rejoined with commas. The trailing comma is cut off at the end. A blank
        // value is returned as getDbValue gave it.
        String valueStr = getDbValue(value);
        if(Strings.isNotBlank(valueStr)){
            String[] postIds = valueStr.split(",");
            StringBuilder sb = new StringBuilder();
            for(String postId : postIds){
                sb.append(super.getProtectedValue(postId)+",");
            }
            String sbStr =sb.toString();
            return sbStr.substring(0,sb.length()-1);
        }
        return valueStr;
    }

    @Override
    public String[] getDefaultVal(String defaultValue) {
        String[] returnValue = new String[2];
        // Both slots get the same value, taken from the FormulaVar whose key equals defaultValue.
        returnValue[0] = returnValue[1] = FormulaEnums.FormulaVar.getEnumByKey(defaultValue).getValue();
        return returnValue;
    }

}
