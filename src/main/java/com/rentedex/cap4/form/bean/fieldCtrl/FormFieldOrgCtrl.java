package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.ImpResultBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the organisation controls (member, department, post, level, account and their multiple
 * forms). The stored value is the entity id (ids comma-separated for the multiple forms); imported
 * text names the entities, "name" or "name(code)".
 */
public abstract class FormFieldOrgCtrl extends FormFieldCtrl {

    private static final Log LOGGER = CtpLogFactory.getLog(FormFieldOrgCtrl.class);

    /**
     * The entities of the control's kind with the given name (and code where given), among the
     * accounts of the list where the kind is bound to accounts.
     */
    abstract List<V3xOrgEntity> getV3xOrgEntityList(List<V3xOrgAccount> accountList, String orgType, String name, String code,
            int externalType) throws BusinessException;

    protected OrgManager getOrgManager() {
        return (OrgManager) AppContext.getBean("orgManager");
    }

    /**
     * A null account list becomes empty. For the member control an empty list then matches no
     * member at all.
     */
    private List<V3xOrgAccount> accounts() throws BusinessException {
        List<V3xOrgAccount> list = getOrgManager().getAllAccounts();
        return list == null ? new ArrayList<V3xOrgAccount>() : list;
    }

    /**
     * A missing field or external type counts as 0.
     */
    private int externalType(FormFieldBean fieldBean) {
        return fieldBean == null || fieldBean.getExternalType() == null ? 0 : fieldBean.getExternalType().intValue();
    }

    /**
     * How many entities of the control's kind bear the name: above 1, exports add the code or unit
     * so that an import can tell them apart.
     */
    int getOrgNum(FormFieldBean fieldBean, String name) {
        // A blank name never counts as shared.
        if (Strings.isBlank(name)) {
            return 0;
        }
        try {
            // A null code, so every entity of the name is counted whatever its code.
            List<V3xOrgEntity> list = getV3xOrgEntityList(accounts(), getKey(), name, null, externalType(fieldBean));
            if (list == null) {
                return 0;
            }
            // Account controls count only entries whose name is exactly the given one. Other kinds
            // count the whole list.
            if (getKey().endsWith("account")) {
                int n = 0;
                for (V3xOrgEntity e : list) {
                    if (name.equals(e.getName())) {
                        n++;
                    }
                }
                return n;
            }
            return list.size();
        } catch (BusinessException e) {
            LOGGER.warn("组织机构重名检查失败：" + name + " " + e.getMessage());
            return 0;
        }
    }

    /**
     * The entity of the control's kind that a stored id names, or null: the lookup behind the
     * display and protected values below. The default finds it by the control's entity type.
     */
    protected V3xOrgEntity getEntityById(Long id) throws BusinessException {
        return getOrgManager().getEntity(getEntityType(), id);
    }

    /** The type of the control's "Type|id" references: its key with a capital ("member": Member). */
    protected String getEntityType() {
        String key = getKey();
        // For example, key "member" gives "Member". A blank key gives "", so references read
        // "|id".
        return Strings.isBlank(key) ? "" : Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }

    /** The name an export shows where other entities bear the same one: "name(unit short name)". */
    protected String getExportName(V3xOrgEntity entity) throws BusinessException {
        V3xOrgAccount acc = getOrgManager().getAccountById(entity.getOrgAccountId());
        // Without a unit the plain name is shown.
        return acc == null ? entity.getName() : entity.getName() + "(" + acc.getShortName() + ")";
    }

    /**
     * [1] the entity's name (on export, getExportName when the name is shared), [2] "Type|id"; text
     * that is no id shows as it is.
     */
    @Override
    public void getDisplayValue4Ctrl(FormFieldBean fieldBean, Object[] returnArr, String valueStr, boolean needSub, boolean forExport)
            throws BusinessException {
        String type = getEntityType();
        // Removes every "Type|" prefix, e.g. "Member|123" becomes "123".
        String id = valueStr == null ? null : valueStr.replace(type + "|", "").trim();
        // isNumber also accepts forms such as "1.5" that Long.parseLong rejects. Those land in the
        // catch below and show the id text.
        if (getOrgManager() != null && !StringUtil.checkNull(id) && NumberUtils.isNumber(id)) {
            returnArr[2] = type + "|" + id;
            try {
                V3xOrgEntity entity = getEntityById(Long.parseLong(id));
                // The entity is gone: the name is blank, but the reference in [2] is kept.
                if (entity == null) {
                    returnArr[1] = "";
                } else if (forExport && getOrgNum(fieldBean, entity.getName()) > 1) {
                    returnArr[1] = getExportName(entity);
                } else {
                    returnArr[1] = entity.getName();
                }
            } catch (Exception e) {
                LOGGER.warn("获取表单数据失败：" + type + " ID（" + id + "):" + e);
                // A failed lookup shows the raw id rather than an empty cell.
                returnArr[1] = id;
            }
        } else if (!StringUtil.checkNull(valueStr) && !NumberUtils.isNumber(valueStr)) {
            returnArr[1] = valueStr;
        } else {
            // Blank values, and numeric ones when no org manager is available, clear all three
            // slots.
            returnArr[0] = null;
            returnArr[1] = "";
            returnArr[2] = "";
        }
    }

    /** "name(id)" of the entity; the id itself when it names none. */
    @Override
    public String getProtectedValue(Object value) {
        String valueStr = getDbValue(value);
        if (Strings.isNotBlank(valueStr)) {
            try {
                // A comma-joined multiple value does not parse as one long. It is logged and
                // returned unchanged.
                V3xOrgEntity entity = getEntityById(Long.parseLong(valueStr.trim()));
                if (entity != null) {
                    return entity.getName() + "(" + valueStr.trim() + ")";
                }
            } catch (Exception e) {
                LOGGER.warn("获取签章数据失败", e);
            }
        }
        return valueStr;
    }

    /** Whether the control holds several entities. */
    protected boolean isMulti() {
        // The multiple controls' keys all start with "multi".
        return getKey() != null && getKey().startsWith("multi");
    }

    @Override
    public boolean canInjectionWord() {
        return true;
    }

    @Override
    public boolean canInWorkFlowBranch() {
        return true;
    }

    @Override
    public boolean canRelation() {
        return true;
    }

    @Override
    public boolean canInCap3RelationCondition() {
        return true;
    }

    @Override
    public InputTypeCategory getCategory() {
        return InputTypeCategory.ORG;
    }

    /** The stored id of "Type|id" references or plain ids, comma-joined. */
    @Override
    public String getDbValue(Object value) {
        String s = super.getDbValue(value);
        if (s.indexOf('|') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        // For example, "Member|11, Member|22" becomes "11,22".
        for (String part : s.split(",")) {
            String p = part.trim();
            int bar = p.indexOf('|');
            // The prefix is cut only when at least two characters follow the bar. "Member|12"
            // gives "12", but "Member|5" (bar at 6, length 8) stays whole.
            if (bar >= 0 && bar < p.length() - 2) {
                p = p.substring(bar + 1);
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(p);
        }
        return sb.toString();
    }

    /**
     * Imported names ("name" or "name(code)", comma-separated for the multiple controls) become
     * ids. A name no entity bears, or several bear without a code that tells them apart, fails
     * the import of the value.
     */
    @Override
    public ImpResultBean getValue4Import(FormFieldBean fieldBean, Object value, boolean isDbValue, boolean isForScan) {
        if (value == null || Strings.isBlank(String.valueOf(value))) {
            // Null or blank yields no result rather than a failure.
            return null;
        }
        String text = String.valueOf(value).trim();
        // Database values are ids already; only "Type|" prefixes are removed.
        if (isDbValue) {
            return new ImpResultBean(getDbValue(text));
        }
        ImpResultBean result = new ImpResultBean();
        // Splits on the ASCII or the full-width comma. A single control keeps the whole text,
        // commas included, as one name.
        String[] names = isMulti() ? text.split("[,，]") : new String[] { text };
        StringBuilder ids = new StringBuilder();
        try {
            List<V3xOrgAccount> accounts = accounts();
            for (String n : names) {
                String name = n.trim();
                // Empty parts, as from ",,", are skipped.
                if (name.length() == 0) {
                    continue;
                }
                String code = null;
                // The last parenthesis pair is the code: "A(b)(c)" gives name "A(b)", code "c". At
                // least one character must precede "(", so "(x)" stays a plain name.
                if (name.endsWith(")") && name.lastIndexOf('(') > 0) {
                    code = name.substring(name.lastIndexOf('(') + 1, name.length() - 1);
                    name = name.substring(0, name.lastIndexOf('('));
                }
                V3xOrgEntity found = pick(getV3xOrgEntityList(accounts, getKey(), name, code, externalType(fieldBean)), name, code);
                // The first unresolved name fails the whole value, and ids gathered so far are
                // dropped.
                if (found == null) {
                    result.setState(false);
                    result.setErrorMsg((fieldBean == null ? "" : fieldBean.getDisplay() + "：") + n.trim() + " 不存在或不唯一");
                    return result;
                }
                if (ids.length() > 0) {
                    ids.append(",");
                }
                // Ids keep input order; a name given twice appears twice.
                ids.append(found.getId());
            }
        } catch (BusinessException e) {
            result.setState(false);
            result.setErrorMsg(e.getMessage());
            return result;
        }
        result.setResult(ids.toString());
        return result;
    }

    /** The one entity named so: by code, or shortName for units, when several bear the name. */
    private static V3xOrgEntity pick(List<V3xOrgEntity> list, String name, String code) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        List<V3xOrgEntity> named = new ArrayList<V3xOrgEntity>();
        for (V3xOrgEntity e : list) {
            // Only exact name matches count. Other entries the lookup returned are ignored.
            if (name.equals(e.getName())) {
                named.add(e);
            }
        }
        // A unique name without a code is taken directly.
        if (named.size() == 1 && code == null) {
            return named.get(0);
        }
        // The code is compared with the entity's code and, for accounts, with the short name.
        for (V3xOrgEntity e : named) {
            if (code != null && (code.equals(e.getCode())
                    || (e instanceof V3xOrgAccount && code.equals(((V3xOrgAccount) e).getShortName())))) {
                return e;
            }
        }
        // A unique name is taken even when its code matched nothing.
        if (named.size() == 1) {
            return named.get(0);
        }
        // Among several namesakes the code may be a unit short name, the form that the base
        // getExportName writes.
        if (code != null) {
            for (V3xOrgEntity e : named) {
                Long acc = e.getOrgAccountId();
                if (acc != null) {
                    try {
                        V3xOrgAccount a = ((OrgManager) AppContext.getBean("orgManager")).getAccountById(acc);
                        if (a != null && code.equals(a.getShortName())) {
                            return e;
                        }
                    } catch (BusinessException ex) {
                        // A failed unit lookup only skips that candidate.
                        LOGGER.debug(ex.getMessage());
                    }
                }
            }
        }
        // Several namesakes and no code that singles one out: null, so the import fails.
        return null;
    }
}
