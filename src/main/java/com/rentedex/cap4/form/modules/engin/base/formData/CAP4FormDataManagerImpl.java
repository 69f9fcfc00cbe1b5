/*
 * Serves the form engine's record operations. Writes, deletes, locks and state changes go through
 * the DAO, and each then evicts the touched record ids from the form data cache so the next read
 * reloads them. Calculations enter through calcAll, calcAllWithFieldIn or calc4EditingForm and end
 * in calculate, which runs each calculated field's conditions in sort order over value maps built
 * from the record. calculate also collects the fill-back keys of the values that changed. Field
 * rights and default values come from the view and its conditional rights, whose conditions are
 * evaluated with the same formula utility. Uniqueness checks and list queries build SQL text with
 * '?' placeholders, and each parameter list is kept in the same order as the placeholders it
 * fills.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.apps.collaboration.enums.ColHandleType;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormAuthorizationTableBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryResult;
import com.rentedex.cap4.form.bean.FormQueryTypeEnum;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Form data: records read, written, locked, deleted and queried through CAP4FormDataDAO; field
 * calculations and conditional rights evaluated with FormulaUtil; uniqueness checked against the
 * stored rows. Writers evict the changed records from the form data cache.
 * <p>
 * Fill-back keys (the fields a calculation changed) are the field name for master fields and
 * "fieldName_rowId" for sub rows.
 */
public class CAP4FormDataManagerImpl implements CAP4FormDataManager {

    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormDataManagerImpl.class);

    /**
     * Key handed to getFormulaMap when values are gathered for field calculations and formula
     * defaults; calculate and procFieldDefaultVal use it.
     */
    private static final String FORMULA = "componentType_formula";

    /**
     * Key handed to getFormulaMap when values are gathered for conditional rights and for relation
     * condition formulas, as in dealFormRightChangeResult and changeFormFormulaBean.
     */
    private static final String CONDITION = "componentType_condition";

    /**
     * An identifier of letters, digits and underscores that does not start with a digit,
     * optionally qualified once by a dot: "t1.field_a" matches, while "a.b.c", "1abc" and "a b" do
     * not. checkName and getCustomOrderByString use it to gate names placed into SQL text.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    /**
     * Reads and writes the stored rows; only the paged list queries and the location cleanup use a
     * JDBCAgent instead.
     */
    private CAP4FormDataDAO cap4FormDataDAO;

    /**
     * Supplies form definitions by id (see form) and stored condition formulas (see
     * changeFormFormulaBean).
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    /**
     * Record cache; it may be left unset, in which case evict and deleteForm skip eviction.
     */
    private CAPFormDataCacheManager capFormDataCacheManager;

    // ------------------------------------------------------------------ helpers

    private void evict(Long... ids) {
        // Nothing to do without a cache or without ids; null ids inside the array are skipped one
        // by one below, so callers can pass ids taken straight from beans that may have none.
        if (capFormDataCacheManager == null || ids == null) {
            return;
        }
        for (Long id : ids) {
            if (id != null) {
                capFormDataCacheManager.remove(id);
            }
        }
    }

    /**
     * Gate for table and column names concatenated into SQL text: the trimmed text must match
     * NAME, otherwise a BusinessException naming the value is thrown, and null fails too. The
     * trimmed name is returned, so " field1 " comes back as "field1".
     */
    private static String checkName(String n) throws BusinessException {
        if (n == null || !NAME.matcher(n.trim()).matches()) {
            throw new BusinessException("非法的表名或字段名：" + n);
        }
        return n.trim();
    }

    /**
     * Parses a comma-separated id list: "12, 34,," gives [12, 34], blank pieces are skipped and
     * null gives an empty list; a piece that is not a whole number makes Long.valueOf throw
     * NumberFormatException.
     */
    private static List<Long> ids(String ids) {
        List<Long> list = new ArrayList<Long>();
        if (ids == null) {
            return list;
        }
        for (String s : ids.split(",")) {
            if (Strings.isNotBlank(s)) {
                list.add(Long.valueOf(s.trim()));
            }
        }
        return list;
    }

    /**
     * Null counts as blank, and any other value is judged by Strings.isBlank on its String.valueOf
     * text.
     */
    private static boolean blank(Object v) {
        return v == null || Strings.isBlank(String.valueOf(v));
    }

    /**
     * Looks the form up in the form cache; a null id or an unknown form ends in a
     * BusinessException, so callers past this call always hold a form.
     */
    private FormBean form(Long formId) throws BusinessException {
        FormBean formBean = formId == null ? null : cap4FormCacheManager.getForm(formId);
        if (formBean == null) {
            throw new BusinessException("表单不存在：" + formId);
        }
        return formBean;
    }

    /**
     * Master fields, and any field evaluated on a bean that is not a sub row, key by the bare
     * field name. A sub-row value keys as name plus "_" plus row id, e.g. field "f3" in row 42
     * gives "f3_42", so the same sub field in different rows stays distinct in the change and
     * rights maps.
     */
    private static String fillBackKey(FormFieldBean field, FormDataBean row) {
        return field.isMasterField() || !(row instanceof FormDataSubBean) ? field.getName() : field.getName() + "_" + row.getId();
    }

    /**
     * Sorts a copy, so the field's own condition list keeps its order; a field without conditions
     * gives an empty list.
     */
    private static List<FormConditionActionBean> sortedConditions(FormFieldBean field) {
        List<FormConditionActionBean> list = field.getFormConditionList() == null ? new ArrayList<FormConditionActionBean>()
                : new ArrayList<FormConditionActionBean>(field.getFormConditionList());
        // Collections.sort is stable, so conditions with equal sort numbers keep their list order.
        // A missing sort number counts as 0, e.g. sort numbers [2, null, 1] run as null, 1, 2.
        Collections.sort(list, new Comparator<FormConditionActionBean>() {
            @Override
            public int compare(FormConditionActionBean o1, FormConditionActionBean o2) {
                int s1 = o1.getSortNumber() == null ? 0 : o1.getSortNumber();
                int s2 = o2.getSortNumber() == null ? 0 : o2.getSortNumber();
                return s1 - s2;
            }
        });
        return list;
    }

    /** Whether the condition (its Groovy text) holds for the values; an empty condition holds. */
    private static boolean matches(FormFormulaBean condition, Map<String, Object> values) throws BusinessException {
        // Because a missing condition is treated as holding, a conditional right that carries no
        // condition applies whenever it is reached.
        if (condition == null || Strings.isBlank(condition.getExecuteFormulaForGroove())) {
            return true;
        }
        return FormulaUtil.isMatch(condition.getExecuteFormulaForGroove(), values);
    }

    /**
     * The value a calculated field gets: the result of the first condition (by sort number) that
     * holds; null when none holds or the field has no calculation.
     */
    private static Object calcValue(Long formId, FormFieldBean field, Map<String, Object> values, boolean[] hasCalc) throws BusinessException {
        // Walks the conditions in sort order and stops at the first match: for sort numbers 1 and
        // 2, where condition 1 fails and entry 2 has no condition, the field takes action 2's
        // result.
        for (FormConditionActionBean c : sortedConditions(field)) {
            FormFormulaBean action = c.getActionFormulaBean();
            // Entries without an executable action do not count as calculations and are passed
            // over.
            if (action == null || Strings.isBlank(action.getExecuteFormulaForGroove())) {
                continue;
            }
            // Set as soon as any entry has an action, even if no condition then matches; calculate
            // then still writes the null result, which empties the field.
            hasCalc[0] = true;
            FormFormulaBean condition = c.getConditionFormulaBean();
            // A missing condition matches; a present one is evaluated with the form id and field
            // name passed alongside the values.
            if (condition == null || FormulaUtil.isMatch(condition.getExecuteFormulaForGroove(), values, formId, field.getName())) {
                return FormulaUtil.doResult(action.getExecuteFormulaForGroove(), values, formId, field.getName());
            }
        }
        // Reached both when no condition held and when no action existed; hasCalc tells the caller
        // which of the two it was.
        return null;
    }

    /**
     * Only BigDecimal values are rounded; values of every other type are returned as given.
     */
    private static Object normalise(FormFieldBean field, Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) value;
            int digits = 0;
            try {
                // The field's digit count wins when it parses as an integer; a blank or
                // unparseable count keeps the value's own scale.
                digits = Strings.isBlank(field.getDigitNum()) ? d.scale() : Integer.parseInt(field.getDigitNum().trim());
            } catch (NumberFormatException e) {
                digits = d.scale();
            }
            // Negative digit counts are raised to 0, and rounding is half-up: with digits "2" the
            // value 1.005 becomes 1.01, and with digits "0" the value 2.5 becomes 3.
            return d.setScale(Math.max(0, digits), BigDecimal.ROUND_HALF_UP);
        }
        return value;
    }

    /**
     * Runs the calculations of the fields (all calculated fields when only is null): master fields
     * over the master values, sub fields row by row over the master and that row's values.
     * Returns the fill-back keys of the values that changed.
     */
    private Set<String> calculate(FormBean form, FormDataMasterBean master, Set<String> only, Set<String> warnFields) throws BusinessException {
        // Insertion-ordered, so callers see the changed keys in the order the fields were
        // calculated.
        Set<String> changed = new LinkedHashSet<String>();
        // A one-element array serves as the out-parameter of calcValue and is reset before each
        // field or row.
        boolean[] hasCalc = new boolean[1];
        for (FormFieldBean field : form.getAllFieldBeans()) {
            // With a filter, such as the dependants of a changed field, fields outside it are left
            // untouched.
            if (only != null && !only.contains(field.getName())) {
                continue;
            }
            // Fields without conditions have no calculation to run.
            if (field.getFormConditionList() == null || field.getFormConditionList().isEmpty()) {
                continue;
            }
            try {
                if (field.isMasterField()) {
                    // The value map is rebuilt for each field after earlier fields were written,
                    // so a field later in getAllFieldBeans order can use values calculated just
                    // before it.
                    Map<String, Object> values = master.getFormulaMap(FORMULA);
                    hasCalc[0] = false;
                    Object v = calcValue(form.getId(), field, values, hasCalc);
                    // Writes only when some action exists; a field whose conditions all lack
                    // actions keeps its value.
                    if (hasCalc[0]) {
                        Object old = master.getFieldValue(field.getName());
                        master.addFieldValue(field.getName(), normalise(field, v));
                        // Only values that differ under same produce a fill-back key, so blank to
                        // blank, or "1.0" to 1, reports no change.
                        if (!same(old, v)) {
                            changed.add(fillBackKey(field, master));
                        }
                    }
                } else {
                    // Sub fields are calculated per row of their own table; a record without rows
                    // of that table skips the field.
                    List<FormDataSubBean> rows = master.getSubData(field.getOwnerTableName());
                    if (rows == null) {
                        continue;
                    }
                    for (FormDataSubBean row : rows) {
                        // Each row gets its own map, built from the master values plus this single
                        // row, so a formula sees one row at a time.
                        Map<String, Object> values = master.getFormulaMap(form, FORMULA, Collections.singletonList(row), field.getOwnerTableName());
                        hasCalc[0] = false;
                        Object v = calcValue(form.getId(), field, values, hasCalc);
                        if (hasCalc[0]) {
                            Object old = row.getFieldValue(field.getName());
                            row.addFieldValue(field.getName(), normalise(field, v));
                            if (!same(old, v)) {
                                changed.add(fillBackKey(field, row));
                            }
                        }
                    }
                }
            } catch (BusinessException e) {
                // With a warnFields set, a failing field is logged, recorded and skipped, and the
                // other fields still calculate. Without one the failure is rethrown and stops the
                // run, and fields already written stay changed.
                LOGGER.warn("字段计算失败：" + field.getName() + " " + e.getMessage());
                if (warnFields != null) {
                    warnFields.add(field.getName());
                } else {
                    throw e;
                }
            }
        }
        return changed;
    }

    /**
     * Equality used to decide whether a calculation changed a value.
     */
    private static boolean same(Object a, Object b) {
        // Blank values (null, empty or spaces) equal each other and nothing else.
        if (blank(a)) {
            return blank(b);
        }
        if (blank(b)) {
            return false;
        }
        // When either side is a number, both are compared by BigDecimal value, so 1.50 and "1.5"
        // are the same and scale does not count.
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(String.valueOf(a).trim()).compareTo(new BigDecimal(String.valueOf(b).trim())) == 0;
            } catch (NumberFormatException e) {
                // Text that cannot be read as a number falls back to plain text comparison, so 1
                // and "abc" differ.
                return String.valueOf(a).equals(String.valueOf(b));
            }
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    /** The names of the calculated fields whose formulas name the given field (and so on, transitively). */
    private static Set<String> dependants(FormBean form, String fieldName) {
        // Breadth-first over the form's fields: each found field is queued so that fields
        // depending on it are found too. If b's formulas name a and c's name b, dependants(a)
        // gives [b, c].
        Set<String> result = new LinkedHashSet<String>();
        List<String> todo = new ArrayList<String>();
        todo.add(fieldName);
        while (!todo.isEmpty()) {
            String name = todo.remove(0);
            for (FormFieldBean f : form.getAllFieldBeans()) {
                // The result check keeps each field from being queued twice, which also ends the
                // search when references are circular.
                if (f.getFormConditionList() != null && !result.contains(f.getName()) && FormulaUtil.isFieldExistFormula(f.getFormConditionList(), name)) {
                    result.add(f.getName());
                    todo.add(f.getName());
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ write

    @Override
    public void insertOrUpdateMasterData(FormDataMasterBean bean) throws BusinessException, SQLException {
        // A new bean gets a generated id first, so the DAO call and the eviction below both see
        // it.
        if (bean.getId() == null) {
            bean.setId(com.rentedex.ctp.util.UUIDLong.longUUID());
        }
        // A missing date is filled with the current time; values already set are kept.
        if (bean.getModifyDate() == null) {
            bean.setModifyDate(new Date());
        }
        if (bean.getStartDate() == null) {
            bean.setStartDate(new Date());
        }
        // Without a signed-in user the starting member stays null.
        if (bean.getStartMemberId() == null && AppContext.getCurrentUser() != null) {
            bean.setStartMemberId(AppContext.currentUserId());
        }
        cap4FormDataDAO.insertOrUpdateMasterData(bean);
        // Evicting after the write makes the next cached read load the stored row.
        evict(bean.getId());
    }

    /**
     * Recalculates the fields affected by one field, or every calculated field when removeField is
     * null, and appends the changed fill-back keys to master.getFieldChanges4Calc().
     */
    @Override
    public void calcAllWithFieldIn(FormBean form, FormFieldBean removeField, FormDataMasterBean master, FormDataSubBean datas, Set<String> warnFields,
            FormAuthViewBean authViewBean, boolean recopy) throws BusinessException {
        // For a changed field only its transitive dependants are recalculated; the field itself is
        // in the set only when a formula chain leads back to it.
        Set<String> only = removeField == null ? null : dependants(form, removeField.getName());
        // Nothing depends on the field, so no calculation runs at all.
        if (only != null && only.isEmpty()) {
            return;
        }
        // warnFields is passed on, so when a set is given, failures are collected rather than
        // thrown.
        Set<String> changed = calculate(form, master, only, warnFields);
        for (String key : changed) {
            master.getFieldChanges4Calc().add(key);
        }
    }

    /**
     * The rights that change with the record's values: the conditional rights of the view whose
     * condition holds ("apartAuthMap": fill-back key -> field right; "subTableAuthMap": sub table
     * -> table right), and, with currVal, the default values of fields that became editable.
     */
    @Override
    public Map<String, Object> dealFormRightChangeResult(FormBean form, FormAuthViewBean authViewBean, FormDataMasterBean masterData, boolean currVal)
            throws NumberFormatException, BusinessException {
        // Both maps are always present in the result and stay empty when nothing applies, so
        // callers can read them without null checks.
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, FormAuthViewFieldBean> apartAuthMap = new LinkedHashMap<String, FormAuthViewFieldBean>();
        Map<String, FormAuthorizationTableBean> subTableAuthMap = new LinkedHashMap<String, FormAuthorizationTableBean>();
        result.put("apartAuthMap", apartAuthMap);
        result.put("subTableAuthMap", subTableAuthMap);
        // Without a view or data no conditional right applies.
        if (authViewBean == null || masterData == null) {
            return result;
        }
        List<FormAuthViewBean> conditionAuths = authViewBean.getConditionFormAuthViewBeanList();
        if (conditionAuths == null) {
            return result;
        }
        // Every condition is evaluated against the master values only, also for rights on sub
        // fields.
        Map<String, Object> masterValues = masterData.getFormulaMap(CONDITION);
        for (FormAuthViewBean cond : conditionAuths) {
            FormConditionActionBean ca = cond.getFormConditionActionBean();
            // Conditional rights whose condition fails contribute nothing. All matching ones are
            // applied in list order, so a later match overwrites an earlier one's entry under the
            // same key.
            if (ca == null || !matches(ca.getConditionFormulaBean(), masterValues)) {
                continue;
            }
            for (FormAuthViewFieldBean fa : cond.getFormAuthorizationFieldList()) {
                // The right's own field bean is preferred; otherwise the field is looked up by
                // name, and a name the form does not have is skipped.
                FormFieldBean field = fa.getFormFieldBean() != null ? fa.getFormFieldBean() : form.getFieldBeanByName(fa.getFieldName());
                if (field == null) {
                    continue;
                }
                FormAuthViewFieldBean base = authViewBean.getFormAuthorizationField(field.getName());
                // A conditional right equal to the base right, compared by the text of their
                // access values, is no change and is left out.
                if (base != null && String.valueOf(base.getAccess()).equals(String.valueOf(fa.getAccess()))) {
                    continue;
                }
                // Master fields key by name; sub fields get one entry per current row, keyed
                // name_rowId, all pointing at the same right.
                if (field.isMasterField()) {
                    apartAuthMap.put(field.getName(), fa);
                    // With currVal the field also takes the default value given under the
                    // conditional right, written even when the field already holds a value. sysVar
                    // is false here, so a system-variable default is not worked out.
                    if (currVal) {
                        procFieldDefaultVal(masterData, cond, false, field);
                    }
                } else {
                    // A record without rows of the field's table adds no entries for it.
                    List<FormDataSubBean> rows = masterData.getSubData(field.getOwnerTableName());
                    if (rows != null) {
                        for (FormDataSubBean row : rows) {
                            apartAuthMap.put(fillBackKey(field, row), fa);
                            if (currVal) {
                                procFieldDefaultVal(row, cond, false, field);
                            }
                        }
                    }
                }
            }
            // Table-level rights of a matching condition are passed through by table name, a later
            // match replacing an earlier one for the same table.
            if (cond.getFormAuthorizationTableList() != null) {
                for (FormAuthorizationTableBean t : cond.getFormAuthorizationTableList()) {
                    subTableAuthMap.put(t.getTableName(), t);
                }
            }
        }
        return result;
    }

    /**
     * Recalculates as calcAllWithFieldIn does (with recopy false) and, with saveResult, stores the
     * record; a database failure is rethrown as a BusinessException naming the record id.
     */
    @Override
    public void calc4EditingForm(FormBean form, FormFieldBean removeField, FormDataMasterBean masterData, FormDataSubBean masterDataSub,
            Set<String> warnFields, FormAuthViewBean authViewBean, boolean saveResult) throws BusinessException {
        calcAllWithFieldIn(form, removeField, masterData, masterDataSub, warnFields, authViewBean, false);
        // Saving happens only after all calculations, so a calculation that throws leaves the
        // record unsaved.
        if (saveResult) {
            try {
                insertOrUpdateMasterData(masterData);
            } catch (SQLException e) {
                throw new BusinessException("保存表单数据失败：" + masterData.getId(), e);
            }
        }
    }

    /**
     * Calculates a record: with needCalcDefault, empty fields take their default values under the
     * right (formula defaults only with calcFormula); then every calculated field is worked out.
     * calcConnectInput and calcNeedLocation concern relation filling and location fields, which
     * the relation manager and the location service do on their own.
     */
    @Override
    public Set<String> calcAll(FormBean form, FormDataMasterBean masterData, FormAuthViewBean auth, boolean needCalcDefault, boolean calcFormula,
            boolean calcConnectInput, boolean calcNeedLocation) throws BusinessException {
        // Holds the fill-back keys of fields given defaults, followed by those changed by
        // calculation.
        Set<String> changed = new LinkedHashSet<String>();
        // Defaults are applied before the calculations, so calculated fields see them.
        if (needCalcDefault && auth != null) {
            for (FormFieldBean field : form.getAllFieldBeans()) {
                FormAuthViewFieldBean fa = auth.getFormAuthorizationField(field.getName());
                // A field the view has no right for gets no default, and formula-type defaults
                // wait for calcFormula.
                if (fa == null || (!calcFormula && "formula".equalsIgnoreCase(fa.getDefaultValueType()))) {
                    continue;
                }
                if (field.isMasterField()) {
                    // Only an empty field takes a default, so values already entered are kept.
                    if (blank(masterData.getFieldValue(field.getName()))) {
                        procFieldDefaultVal(masterData, auth, true, field);
                        // Counted as changed only when the default actually filled the field; a
                        // blank result leaves no key.
                        if (!blank(masterData.getFieldValue(field.getName()))) {
                            changed.add(field.getName());
                        }
                    }
                } else {
                    List<FormDataSubBean> rows = masterData.getSubData(field.getOwnerTableName());
                    if (rows != null) {
                        for (FormDataSubBean row : rows) {
                            if (blank(row.getFieldValue(field.getName()))) {
                                procFieldDefaultVal(row, auth, true, field);
                                if (!blank(row.getFieldValue(field.getName()))) {
                                    changed.add(fillBackKey(field, row));
                                }
                            }
                        }
                    }
                }
            }
        }
        // No filter and no warnFields: every calculated field runs, and the first failing formula
        // aborts calcAll with its BusinessException.
        changed.addAll(calculate(form, masterData, null, null));
        return changed;
    }

    /**
     * Gives the field its default value under the right: a formula default is worked out over
     * the row's values; a system variable (sysVar) is worked out the same way; any other default
     * is taken as it is.
     */
    @Override
    public void procFieldDefaultVal(FormDataBean formDataBean, FormAuthViewBean authViewBean, boolean sysVar, FormFieldBean field) throws BusinessException {
        // Nothing to do without a view or a field; a right without a non-blank default changes
        // nothing either.
        if (authViewBean == null || field == null) {
            return;
        }
        FormAuthViewFieldBean fa = authViewBean.getFormAuthorizationField(field.getName());
        if (fa == null || Strings.isBlank(fa.getDefaultValue())) {
            return;
        }
        String dv = fa.getDefaultValue();
        Object value;
        // Three cases. A formula default (by type), or a system-variable text when sysVar is set,
        // is evaluated; a system variable without sysVar is left unset; any other text is stored
        // as the literal default.
        boolean formula = "formula".equalsIgnoreCase(fa.getDefaultValueType());
        boolean system = FormulaUtil.isSystemVarByText(dv);
        if (formula || (sysVar && system)) {
            Map<String, Object> values = formDataBean.getFormulaMap(FORMULA);
            // A sub row's map is layered: row values, then master values over them, then row
            // values again. The result holds both sets, and on a shared name the row wins.
            if (formDataBean instanceof FormDataSubBean && ((FormDataSubBean) formDataBean).getMasterData() != null) {
                values.putAll(((FormDataSubBean) formDataBean).getMasterData().getFormulaMap(FORMULA));
                values.putAll(formDataBean.getFormulaMap(FORMULA));
            }
            value = FormulaUtil.doResult(dv, values);
        } else if (system) {
            // A system-variable default without sysVar leaves the field as it is.
            return;
        } else {
            value = dv;
        }
        // The value goes through normalise, so a BigDecimal result takes the field's digit count;
        // the field is written even when it already held a value.
        formDataBean.addFieldValue(field.getName(), normalise(field, value));
    }

    /** Takes over the values and sub rows of masterTemp into master (id and table stay master's). */
    @Override
    public void mergeFormData(FormDataMasterBean master, FormDataMasterBean masterTemp, FormBean form) {
        // Either bean missing leaves master unchanged.
        if (master == null || masterTemp == null) {
            return;
        }
        for (Map.Entry<String, Object> e : masterTemp.getRowData().entrySet()) {
            // The id column is skipped whatever its case, so master keeps its identity, and every
            // other value of masterTemp overwrites master's.
            if (!Enums.MasterTableField.id.getKey().equalsIgnoreCase(e.getKey())) {
                master.addFieldValue(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, List<FormDataSubBean>> e : masterTemp.getSubTables().entrySet()) {
            // Each sub table of masterTemp is handed to master.setSubData with its rows; sub
            // tables that masterTemp lacks are not touched here.
            master.setSubData(e.getKey(), e.getValue(), true);
        }
    }

    /**
     * Deletes records of a form: as the callers pass them, the form id, the record ids (comma
     * separated) and the template (bind) id; the master rows and their sub rows go.
     */
    @Override
    public boolean delFormData(Long dataId, String tableName, Long formId) throws BusinessException, SQLException {
        // Defaults to physical deletion; the four-argument form does the work.
        return delFormData(dataId, tableName, formId, true);
    }

    @Override
    public boolean delFormData(Long dataId, String tableName, Long formId, boolean physicDel) throws BusinessException, SQLException {
        // The first argument is looked up as the form id, and an unknown form throws before
        // anything is deleted.
        FormBean formBean = form(dataId);
        List<Long> recordIds = ids(tableName);
        // With no non-blank ids there is nothing to delete, which is reported as false.
        if (recordIds.isEmpty()) {
            return false;
        }
        Long[] arr = recordIds.toArray(new Long[recordIds.size()]);
        // Sub rows are removed first by their formmain_id and then the master rows by id, so no
        // sub row is left behind pointing at a removed master.
        for (FormTableBean sub : formBean.getSubTableBean()) {
            cap4FormDataDAO.delete(arr, sub.getTableName(), Enums.SubTableField.formmain_id.getKey());
        }
        int n = cap4FormDataDAO.delete(arr, formBean.getMasterTableBean().getTableName(), Enums.MasterTableField.id.getKey());
        // Every id is evicted whether or not a stored row was found for it.
        evict(arr);
        LOGGER.info("删除表单数据：form " + formBean.getId() + " ids " + tableName + " bind " + formId + " 删除 " + n);
        // True when at least one master row was deleted: ids "1,2" with only 1 stored give n = 1
        // and true.
        return n > 0;
    }

    /**
     * Locks records of a form (unflow data state "locked"): as the callers pass them, the form
     * id, the record ids (comma separated) and the template id. "1" when all are locked, "0" when
     * one of them was locked already (nothing changes then).
     */
    @Override
    public String setLock(Long dataId, String lockUserId, Long moduleId) throws NumberFormatException, BusinessException, SQLException {
        // The first argument is the form id, and the rows live in its master table.
        FormBean formBean = form(dataId);
        String table = formBean.getMasterTableBean().getTableName();
        // The DAO check runs before any update, so when it reports a lock the records stay as they
        // are and "0" is returned.
        if (cap4FormDataDAO.findLock(lockUserId, table)) {
            return "0";
        }
        // The comma-separated record ids are handed to the DAO with the unflow locked state.
        boolean done = cap4FormDataDAO.updateLockState(table, lockUserId, Enums.FormDataStateEnum.UNFLOW_LOCKED.getKey());
        // The same text is parsed into ids for eviction; a non-numeric piece throws
        // NumberFormatException here, after the update.
        List<Long> recordIds = ids(lockUserId);
        evict(recordIds.toArray(new Long[recordIds.size()]));
        return done ? "1" : "0";
    }

    /**
     * Sets the records (ids in lockUserId, form id as the first argument) back to the unflow
     * unlocked state without checking their current lock, then evicts them and returns the DAO's
     * result.
     */
    @Override
    public boolean unLock(Long dataId, String lockUserId, Long formId) throws BusinessException, SQLException {
        FormBean formBean = form(dataId);
        boolean done = cap4FormDataDAO.updateLockState(formBean.getMasterTableBean().getTableName(), lockUserId,
                Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        List<Long> recordIds = ids(lockUserId);
        evict(recordIds.toArray(new Long[recordIds.size()]));
        return done;
    }

    // ------------------------------------------------------------------ queries

    /**
     * A page of a form's master rows (column -> value maps) for lists: params formId,
     * formTemplateId (the bind, whose sort and filter apply), userConditions and dataConditions
     * (condition maps as FormSearchUtil builds them), userOrderBy, sortStr, customShowFields.
     */
    @Override
    public FlipInfo getFormMasterDataListByFormId(FlipInfo info, Map<String, Object> params, boolean managerSelectFields) throws BusinessException {
        // A FlipInfo from the caller is filled in place and returned; without one a new page
        // object is used.
        FlipInfo fi = info == null ? new FlipInfo() : info;
        // formId may arrive as a number or as text, but its string form must parse as a long; a
        // missing id makes form() throw.
        Long formId = params.get("formId") == null ? null : Long.valueOf(String.valueOf(params.get("formId")));
        FormBean formBean = form(formId);
        // The SQL text and parameters come from the export clause, so lists and exports share one
        // filter and one order.
        FormQueryWhereClause clause = getFormQueryResultClauseForExport(formBean, params);
        try {
            // A fresh agent per query, closed in finally so that it is released even when the
            // query fails.
            JDBCAgent jdbc = new JDBCAgent();
            try {
                jdbc.findByPaging(clause.getAllSqlClause(), clause.getQueryParams(), fi);
            } finally {
                jdbc.close();
            }
        } catch (SQLException e) {
            throw new BusinessException("查询表单数据失败：" + formBean.getFormName(), e);
        }
        return fi;
    }

    /**
     * A flow has been handled: its record's state follows — finished: audited pass and finished;
     * stepStop: audited not pass and finished; repeal/takeBack: draft; the others leave the state.
     */
    @Override
    public void updateDataState(ColSummary summary, CtpAffair affair, ColHandleType handleType, List<Comment> memo) throws BusinessException, SQLException {
        // Flows not tied to a form record, and calls without a handle type, are ignored.
        if (summary == null || summary.getFormAppid() == null || summary.getFormRecordid() == null || handleType == null) {
            return;
        }
        FormBean formBean = form(summary.getFormAppid());
        Map<String, Object> update = new LinkedHashMap<String, Object>();
        // Only finish, stepStop, repeal and takeBack set the state; any other handle type falls to
        // default and writes only the modification data below.
        switch (handleType) {
        case finish:
            update.put(Enums.MasterTableField.state.getKey(), Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getKey());
            update.put(Enums.MasterTableField.finishedflag.getKey(), Enums.FromDataFinishedFlagEnum.END_YES.getKey());
            break;
        case stepStop:
            update.put(Enums.MasterTableField.state.getKey(), Enums.FormDataStateEnum.FLOW_AUDITEDUNPASS.getKey());
            update.put(Enums.MasterTableField.finishedflag.getKey(), Enums.FromDataFinishedFlagEnum.END_YES.getKey());
            break;
        case repeal:
        case takeBack:
            update.put(Enums.MasterTableField.state.getKey(), Enums.FormDataStateEnum.FLOW_DRAFT.getKey());
            break;
        default:
            break;
        }
        // The modification date is written for every handle type that gets this far.
        update.put(Enums.MasterTableField.modify_date.getKey(), new Date());
        if (affair != null && affair.getMemberId() != null) {
            update.put(Enums.MasterTableField.modify_member_id.getKey(), affair.getMemberId());
            // Approval member and date are set only when the flow ends, by finish or by stepStop,
            // and only when the affair names a member.
            if (handleType == ColHandleType.finish || handleType == ColHandleType.stepStop) {
                update.put(Enums.MasterTableField.approve_member_id.getKey(), affair.getMemberId());
                update.put(Enums.MasterTableField.approve_date.getKey(), new Date());
            }
        }
        // Update and eviction use the summary's record id, in the form's master table.
        cap4FormDataDAO.updateData(summary.getFormRecordid(), formBean.getMasterTableBean().getTableName(), update);
        evict(summary.getFormRecordid());
    }

    /**
     * Whether the stored values of the columns (comma separated) of the table are unique
     * together, so that a unique mark can be put on them.
     */
    @Override
    public boolean isFieldHasUnique(String var, String fields) throws BusinessException {
        // No columns means nothing can repeat, so the answer is true.
        if (Strings.isBlank(fields)) {
            return true;
        }
        StringBuilder cols = new StringBuilder();
        StringBuilder notBlank = new StringBuilder();
        for (String f : fields.split(",")) {
            if (Strings.isNotBlank(f)) {
                // Each column name is checked and trimmed; blank pieces of the list are dropped.
                String c = checkName(f);
                cols.append(cols.length() == 0 ? "" : ",").append(c);
                // Rows with a null in any checked column are left out, so nulls never count as
                // repeats.
                notBlank.append(notBlank.length() == 0 ? "" : " and ").append(c).append(" is not null");
            }
        }
        // E.g. table t with fields "a,b" gives select a,b from t where a is not null and b is not
        // null group by a,b having count(1) > 1, and any row returned is a repeated pair.
        String sql = "select " + cols + " from " + checkName(var) + " where " + notBlank + " group by " + cols + " having count(1) > 1";
        // Unique exactly when no group has more than one row.
        return cap4FormDataDAO.selectDataBySql(sql).isEmpty();
    }

    /**
     * Checks the record against the form's unique-field groups: a master group must not repeat
     * another stored record's values; a sub group must not repeat within the record's rows nor
     * other records' rows. An empty map when all hold; else errorField, b (master group),
     * errorValue, errorMsg, errorTableName and tempSeqId (the sub row).
     */
    @Override
    public Map<String, Object> validateDataUnique(FormBean form, FormDataMasterBean dataContent) throws BusinessException {
        // The first failing group fills this map and it is returned at once; later groups are not
        // checked.
        Map<String, Object> result = new HashMap<String, Object>();
        if (form.getUniqueFieldList() == null) {
            return result;
        }
        for (List<String> group : form.getUniqueFieldList()) {
            // Empty groups, and groups whose first field the form does not know, are skipped.
            if (group == null || group.isEmpty()) {
                continue;
            }
            FormFieldBean first = form.getFieldBeanByName(group.get(0));
            if (first == null) {
                continue;
            }
            // The table comes from the group's first field, and the group's other fields are read
            // from the same bean or row.
            FormTableBean table = form.getFormTableBeanByFieldName(first.getName());
            if (first.isMasterField()) {
                List<Object> values = new ArrayList<Object>();
                for (String f : group) {
                    values.add(dataContent.getFieldValue(f));
                }
                // A group left wholly blank is not checked, so several records may all leave it
                // empty.
                if (allBlank(values)) {
                    continue;
                }
                // Stored rows of the same table with equal values, other than this record's own
                // row, make the group fail.
                if (countSame(table, group, values, dataContent.getId(), null) > 0) {
                    fillUniqueError(result, form, group, values, table, true, null);
                    return result;
                }
            } else {
                // Sub groups are checked row by row over the group's table.
                List<FormDataSubBean> rows = dataContent.getSubData(table.getTableName());
                // Values already met in this record's rows, keyed by the list's text such as "[A,
                // 1]"; a second row with the same key fails without a query.
                Set<String> seen = new HashSet<String>();
                if (rows == null) {
                    continue;
                }
                for (FormDataSubBean row : rows) {
                    List<Object> values = new ArrayList<Object>();
                    for (String f : group) {
                        values.add(row.getFieldValue(f));
                    }
                    if (allBlank(values)) {
                        continue;
                    }
                    String key = String.valueOf(values);
                    // A repeat within the record is checked first; otherwise stored rows are
                    // counted, leaving out the rows stored under this record's own id.
                    if (!seen.add(key) || countSame(table, group, values, null, dataContent.getId()) > 0) {
                        fillUniqueError(result, form, group, values, table, false, row.getId());
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * True for an empty list as well.
     */
    private static boolean allBlank(List<Object> values) {
        for (Object v : values) {
            if (!blank(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the error map of validateDataUnique: fields by display name and values, each joined
     * with commas, a message built from both, the table's display name and, for a sub row, its id
     * as text.
     */
    private static void fillUniqueError(Map<String, Object> result, FormBean form, List<String> group, List<Object> values, FormTableBean table,
            boolean master, Long rowId) {
        StringBuilder displays = new StringBuilder();
        for (String f : group) {
            FormFieldBean fb = form.getFieldBeanByName(f);
            // A field the form does not know is shown by its name.
            displays.append(displays.length() == 0 ? "" : ",").append(fb == null ? f : fb.getDisplay());
        }
        StringBuilder vals = new StringBuilder();
        for (Object v : values) {
            // Null values show as empty text, so values ["A", null] give "A,".
            vals.append(vals.length() == 0 ? "" : ",").append(v == null ? "" : v);
        }
        result.put("errorField", displays.toString());
        // "b" tells a master group (true) from a sub group (false).
        result.put("b", master);
        result.put("errorValue", vals.toString());
        result.put("errorMsg", displays + "的值[" + vals + "]重复，必须唯一！");
        result.put("errorTableName", table.getDisplay());
        // Empty for master groups, which have no row.
        result.put("tempSeqId", rowId == null ? "" : String.valueOf(rowId));
    }

    /**
     * Stored rows of the table with the same values in the columns: other records than
     * excludeId (master), or rows of other records than excludeMasterId (sub table).
     */
    private int countSame(FormTableBean table, List<String> cols, List<Object> values, Long excludeId, Long excludeMasterId) throws BusinessException {
        // Builds one count query per call; column names are checked, and the values go as
        // parameters in column order, followed by the exclusion ids.
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; i < cols.size(); i++) {
            where.append(where.length() == 0 ? "" : " and ");
            // A blank value matches null or empty text in the stored column and takes no
            // parameter: cols [a, b] with values ["X", null] and excludeId 7 give a=? and (b is
            // null or b = '') and id<>?, with parameters ["X", 7].
            if (blank(values.get(i))) {
                where.append("(").append(checkName(cols.get(i))).append(" is null or ").append(cols.get(i)).append(" = '')");
            } else {
                where.append(checkName(cols.get(i))).append("=?");
                params.add(values.get(i));
            }
        }
        // The exclusions follow the column conditions, so their parameters come last and in the
        // same order as their placeholders.
        if (excludeId != null) {
            where.append(" and id<>?");
            params.add(excludeId);
        }
        if (excludeMasterId != null) {
            where.append(" and ").append(Enums.SubTableField.formmain_id.getKey()).append("<>?");
            params.add(excludeMasterId);
        }
        // The count column is aliased c and read back by that name.
        List<Map> rows = cap4FormDataDAO.selectDataBySql("select count(1) c from " + checkName(table.getTableName()) + " where " + where, params);
        if (rows.isEmpty()) {
            return 0;
        }
        Object c = rows.get(0).get("c");
        // The count is read through its text, so any numeric type returned works; a missing count
        // is taken as 0.
        return c == null ? 0 : new BigDecimal(String.valueOf(c)).intValue();
    }

    /**
     * The test validateDataUnique makes for one group, answered as a boolean: true when the fields
     * are unknown, blank or unrepeated.
     */
    @Override
    public boolean isUniqueMarked(FormBean formBean, FormDataMasterBean dataContent, List<String> fieldNames) throws BusinessException {
        if (fieldNames == null || fieldNames.isEmpty()) {
            return true;
        }
        FormFieldBean first = formBean.getFieldBeanByName(fieldNames.get(0));
        if (first == null) {
            return true;
        }
        FormTableBean table = formBean.getFormTableBeanByFieldName(first.getName());
        if (first.isMasterField()) {
            List<Object> values = new ArrayList<Object>();
            for (String f : fieldNames) {
                values.add(dataContent.getFieldValue(f));
            }
            // Master group: all-blank values pass; otherwise no stored row other than the record's
            // own may hold the same values.
            return allBlank(values) || countSame(table, fieldNames, values, dataContent.getId(), null) == 0;
        }
        List<FormDataSubBean> rows = dataContent.getSubData(table.getTableName());
        Set<String> seen = new HashSet<String>();
        if (rows != null) {
            for (FormDataSubBean row : rows) {
                List<Object> values = new ArrayList<Object>();
                for (String f : fieldNames) {
                    values.add(row.getFieldValue(f));
                }
                // Sub group: a row fails when it repeats an earlier row of the record or a stored
                // row of another record; all-blank rows are passed over.
                if (!allBlank(values) && (!seen.add(String.valueOf(values)) || countSame(table, fieldNames, values, null, dataContent.getId()) > 0)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces each "{display}" of the text with the shown value of that field in data (field
     * name -> value; for sub fields a list or a map of rows, shown comma separated).
     */
    @Override
    public String getReplaceMsg(String str, FormBean form, Map<String, Object> data, boolean isCtpAndPortal) throws BusinessException {
        // Blank text or no form returns the text as given.
        if (Strings.isBlank(str) || form == null) {
            return str;
        }
        String msg = str;
        for (FormFieldBean field : form.getAllFieldBeans()) {
            // Tokens use the field's display name, e.g. "{Amount}"; a field whose token is not in
            // the text is skipped.
            String token = "{" + field.getDisplay() + "}";
            if (!msg.contains(token)) {
                continue;
            }
            // Values are looked up by field name, not by display name; a missing value replaces
            // the token with empty text.
            Object value = data == null ? null : data.get(field.getName());
            // replace swaps every occurrence, so a field named twice in the text is filled twice.
            msg = msg.replace(token, shown(field, value));
        }
        return msg;
    }

    /**
     * Turns a value into shown text; null gives empty text.
     */
    private static String shown(FormFieldBean field, Object value) throws BusinessException {
        if (value == null) {
            return "";
        }
        // A map of rows is shown through its values, in the map's iteration order.
        if (value instanceof Map) {
            return shown(field, new ArrayList<Object>(((Map<?, ?>) value).values()));
        }
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value) {
                // A row map inside the list gives this field's value from that row; other elements
                // are shown as they are.
                Object v = o instanceof Map ? ((Map<?, ?>) o).get(field.getName()) : o;
                String s = shown(field, v);
                // Empty pieces are dropped, so rows whose shown values are "x", "" and "y" give
                // "x,y" without a doubled comma.
                if (s.length() > 0) {
                    sb.append(sb.length() == 0 ? "" : ",").append(s);
                }
            }
            return sb.toString();
        }
        // The field's display form is used when it yields a non-null second element; otherwise the
        // raw value's text is shown.
        Object[] shown = field.getDisplayValue(value, true, false);
        return shown != null && shown.length > 1 && shown[1] != null ? String.valueOf(shown[1]) : String.valueOf(value);
    }

    /**
     * A record of a flow form has been handled by memberNum more members: the record stays
     * unaudited while members are left, and becomes audited when none is.
     */
    @Override
    public void updateDataState(Long moduleId, Long masterDataId, String lastTableName, int memberNum) throws BusinessException {
        Map<String, Object> update = new LinkedHashMap<String, Object>();
        // memberNum 2 leaves the record unaudited, while 0, or any value not above 0, marks it
        // audited and passed.
        update.put(Enums.MasterTableField.state.getKey(),
                memberNum > 0 ? Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey() : Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getKey());
        update.put(Enums.MasterTableField.modify_date.getKey(), new Date());
        try {
            // The table name is checked first, and a database failure is rethrown with the record
            // and module ids.
            cap4FormDataDAO.updateData(masterDataId, checkName(lastTableName), update);
        } catch (SQLException e) {
            throw new BusinessException("回写表单数据状态失败：" + masterDataId + " (" + moduleId + ")", e);
        }
        evict(masterDataId);
    }

    /** Sub rows of a record (dataId), only those of ids when given; the columns fieldNames. */
    @Override
    public List<Map<String, Object>> getFormSlaveDataListById(String[] fieldNames, String tableName, String dataId, List<Long> ids)
            throws BusinessException, SQLException {
        // id and formmain_id are always selected first; asking for either again by name is
        // ignored, so neither is selected twice.
        StringBuilder cols = new StringBuilder("id,formmain_id");
        if (fieldNames != null) {
            for (String f : fieldNames) {
                if (Strings.isNotBlank(f) && !"id".equalsIgnoreCase(f) && !"formmain_id".equalsIgnoreCase(f)) {
                    cols.append(",").append(checkName(f));
                }
            }
        }
        List<Object> params = new ArrayList<Object>();
        // dataId must be numeric text; it fills the formmain_id placeholder and is the first
        // parameter.
        params.add(Long.valueOf(dataId.trim()));
        StringBuilder sql = new StringBuilder("select ").append(cols).append(" from ").append(checkName(tableName)).append(" where formmain_id=?");
        // With ids the rows are narrowed further: ids [5, 6] add and id in (?,?), with 5 and 6
        // after dataId.
        if (ids != null && !ids.isEmpty()) {
            sql.append(" and id in (");
            for (int i = 0; i < ids.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
            sql.append(")");
            params.addAll(ids);
        }
        // Rows come back ordered by their sort column.
        sql.append(" order by sort");
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // Copies the DAO's raw maps into the typed result list.
        for (Map m : cap4FormDataDAO.selectDataBySql(sql.toString(), params)) {
            result.add(m);
        }
        return result;
    }

    /**
     * Removes the location records (cmp_lbs_base) of the record that none of its location fields
     * holds any more; type, when given, is the field the records belong to.
     */
    @Override
    public void deleteNotInFormDataLbs(FormDataMasterBean master, String guid) {
        // Needs a stored record id and its form table; otherwise nothing is deleted.
        if (master == null || master.getId() == null || master.getFormTable() == null) {
            return;
        }
        try {
            // A form missing from the cache deletes nothing.
            FormBean formBean = cap4FormCacheManager.getForm(master.getFormTable().getFormId());
            if (formBean == null) {
                return;
            }
            // Collects the ids of location records still referenced by the record's location
            // fields.
            Set<Object> keep = new HashSet<Object>();
            for (FormFieldBean field : formBean.getAllFieldBeans()) {
                if (!field.isLbs()) {
                    continue;
                }
                // Each non-blank value of the field is taken as a location record id.
                for (Object v : master.getDataList(field.getName())) {
                    if (!blank(v)) {
                        try {
                            // Values are read through BigDecimal, so "123" and "123.0" both keep
                            // record 123.
                            keep.add(new BigDecimal(String.valueOf(v).trim()).longValue());
                        } catch (NumberFormatException e) {
                            // a location value that is not a record id keeps nothing
                        }
                    }
                }
            }
            // Deletes the record's location records, narrowed to one field name when guid is
            // given, except those collected above.
            StringBuilder sql = new StringBuilder("delete from cmp_lbs_base where reference_form_master_data_id=?");
            List<Object> params = new ArrayList<Object>();
            params.add(master.getId());
            if (Strings.isNotBlank(guid)) {
                sql.append(" and reference_field_name=?");
                params.add(guid);
            }
            // With nothing to keep, every matching location record of the record is deleted.
            if (!keep.isEmpty()) {
                sql.append(" and id not in (");
                int i = 0;
                for (Object k : keep) {
                    sql.append(i++ == 0 ? "?" : ",?");
                    params.add(k);
                }
                sql.append(")");
            }
            JDBCAgent jdbc = new JDBCAgent();
            try {
                jdbc.execute(sql.toString(), params);
            } finally {
                jdbc.close();
            }
        } catch (SQLException e) {
            // Database errors leave as an unchecked exception, because the method declares none.
            throw new IllegalStateException("删除表单定位数据失败：" + master.getId(), e);
        }
    }

    /**
     * Master records of a form by query: the fixed, user and business-object clauses (joined by
     * "and", with their parameters), limited to businessObjectDataIds when given, ordered by the
     * user clause's order, paged by flipInfo. The result holds the page's rows (column -> value)
     * and the columns (fields maps with "fieldName"; all master fields when none).
     */
    @Override
    public FormQueryResult getFormQueryResult(Long formId, FlipInfo flipInfo, boolean isSearch, FormBean formBean, Long userId,
            FormQueryTypeEnum queryType, FormQueryWhereClause fixedWhereClause, List<Map<String, Object>> fields, Set<String> businessObjectDataIds,
            FormQueryWhereClause whereClause, FormQueryWhereClause businessObjectWhereClause, boolean isPrivAll) throws BusinessException {
        // A bean passed in is used as it is; otherwise the form is looked up by id, and an unknown
        // form throws.
        FormBean fb = formBean != null ? formBean : form(formId);
        String master = checkName(fb.getMasterTableBean().getTableName());
        FormQueryResult result = new FormQueryResult();
        List<FormFieldBean> columns = new ArrayList<FormFieldBean>();
        // Columns come from each map's "fieldName", or else "name"; names the form does not know
        // are left out silently.
        if (fields != null && !fields.isEmpty()) {
            for (Map<String, Object> f : fields) {
                Object n = f.get("fieldName") != null ? f.get("fieldName") : f.get("name");
                FormFieldBean field = n == null ? null : fb.getFieldBeanByName(String.valueOf(n), true);
                if (field != null) {
                    columns.add(field);
                }
            }
        } else {
            // With no column list, every master field is selected.
            columns.addAll(fb.getMasterTableBean().getFields());
        }
        result.setColumns(columns);
        Set<String> formsons = new LinkedHashSet<String>();
        List<String> conds = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        // The three clauses are added in this fixed order, with their parameters in the same
        // order, so each '?' in the joined text meets its value.
        for (FormQueryWhereClause c : Arrays.asList(fixedWhereClause, whereClause, businessObjectWhereClause)) {
            if (c == null) {
                continue;
            }
            // A clause's where text is preferred, and a clause with only full SQL text contributes
            // that instead.
            String text = Strings.isNotBlank(c.getWhereClause()) ? c.getWhereClause() : c.getAllSqlClause();
            if (Strings.isNotBlank(text)) {
                conds.add("(" + text + ")");
                if (c.getQueryParams() != null) {
                    params.addAll(c.getQueryParams());
                }
            }
            // Sub tables a clause refers to are joined below.
            formsons.addAll(c.getFormsons());
        }
        // Sub-table columns need their table joined before they can be selected.
        for (FormFieldBean col : columns) {
            if (!col.isMasterField()) {
                formsons.add(col.getOwnerTableName());
            }
        }
        // The id filter comes after the clauses and its parameters after theirs; each id must be
        // numeric text.
        if (businessObjectDataIds != null && !businessObjectDataIds.isEmpty()) {
            StringBuilder in = new StringBuilder(master + ".id in (");
            int i = 0;
            for (String id : businessObjectDataIds) {
                in.append(i++ == 0 ? "?" : ",?");
                params.add(Long.valueOf(id.trim()));
            }
            conds.add(in.append(")").toString());
        }
        // The master id is always the first column, aliased id; each column after it is qualified
        // by its own table and aliased by its field name.
        StringBuilder select = new StringBuilder("select ").append(master).append(".id as id");
        for (FormFieldBean col : columns) {
            String table = col.isMasterField() ? master : checkName(col.getOwnerTableName());
            select.append(", ").append(table).append(".").append(checkName(col.getName())).append(" as ").append(col.getName());
        }
        select.append(" from ").append(master);
        for (String sub : formsons) {
            String s = checkName(sub);
            // Left joins on formmain_id keep master rows that have no sub rows.
            select.append(" left join ").append(s).append(" on ").append(s).append(".formmain_id = ").append(master).append(".id");
        }
        if (!conds.isEmpty()) {
            select.append(" where ");
            for (int i = 0; i < conds.size(); i++) {
                select.append(i == 0 ? "" : " and ").append(conds.get(i));
            }
        }
        // An order from whereClause is used as given; otherwise the most recently modified rows
        // come first, with id breaking ties.
        String order = whereClause != null && Strings.isNotBlank(whereClause.getOrderByClause()) ? whereClause.getOrderByClause()
                : master + ".modify_date desc, " + master + ".id desc";
        select.append(" order by ").append(order);
        FlipInfo fi = flipInfo == null ? new FlipInfo() : flipInfo;
        try {
            JDBCAgent jdbc = new JDBCAgent();
            try {
                // The page's rows go into the result, and fi carries the paging data back.
                result.setDataList(jdbc.findByPaging(select.toString(), params, fi));
            } finally {
                jdbc.close();
            }
        } catch (SQLException e) {
            throw new BusinessException("查询表单数据失败：" + fb.getFormName(), e);
        }
        // The whole statement and its parameters are returned as a clause, so callers can run the
        // same query again.
        FormQueryWhereClause all = new FormQueryWhereClause();
        all.setAllSqlClause(select.toString());
        all.setQueryParams(params);
        result.setWhereClause(all);
        result.setFlipInfo(fi);
        return result;
    }

    /** The where clause of field -> value conditions of the form (see FormSearchUtil). */
    @Override
    public FormQueryWhereClause getRelationConditionFormQueryWhereClause(FormBean bean, Map<String, Object> queryConditionMap) {
        // A null condition map is replaced by an empty one before FormSearchUtil builds the
        // clause.
        return FormSearchUtil.getCustomConditionFormQueryWhereClause(bean, queryConditionMap == null ? new HashMap<String, Object>() : queryConditionMap);
    }

    /** How many flow templates the form (condition "formId") is bound to. */
    @Override
    public String checkBindsNum(Map<String, Object> condition) {
        // Without a form id the count is "0".
        Object formId = condition == null ? null : condition.get("formId");
        if (blank(formId)) {
            return "0";
        }
        try {
            // Counts the module ids the DAO finds for the form; the id's text must parse as a
            // long.
            return String.valueOf(cap4FormDataDAO.selectModuleIdByFormId(Long.parseLong(String.valueOf(formId).trim())).size());
        } catch (BusinessException e) {
            // A lookup failure is logged and reported as "0" rather than thrown.
            LOGGER.error("查询表单绑定数失败：" + formId, e);
            return "0";
        }
    }

    @Override
    public void insertMasterData(List<FormDataMasterBean> masterDatas) throws BusinessException, SQLException {
        cap4FormDataDAO.insertData(masterDatas);
    }

    /**
     * Batch write: isInsert inserts all the records, otherwise the DAO inserts or updates them;
     * then each record's id is evicted.
     */
    @Override
    public void insertOrUpdateMasterData(List<FormDataMasterBean> masterDatas, boolean isInsert) throws BusinessException, SQLException {
        // An empty or missing list does nothing, not even a DAO call.
        if (masterDatas == null || masterDatas.isEmpty()) {
            return;
        }
        if (isInsert) {
            cap4FormDataDAO.insertData(masterDatas);
        } else {
            cap4FormDataDAO.insertOrUpdateMasterData(masterDatas, false);
        }
        for (FormDataMasterBean m : masterDatas) {
            evict(m.getId());
        }
    }

    /**
     * Deletes through the DAO, then evicts the id of each bean in the list.
     */
    @Override
    public void deleteMasterData(List<FormDataMasterBean> masterDatas) throws BusinessException, SQLException {
        cap4FormDataDAO.deleteMasterData(masterDatas);
        if (masterDatas != null) {
            for (FormDataMasterBean m : masterDatas) {
                evict(m.getId());
            }
        }
    }

    /** Deletes one record of the form: its master row, its sub-table rows and its cache entry. */
    @Override
    public void deleteData(Long masterId, FormBean formBean) throws BusinessException, SQLException {
        // Takes the same path as deleteFlowData, with a single id.
        deleteFlowData(formBean, Collections.singletonList(masterId));
    }

    /** Deletes the flow records (master ids) of the form. */
    @Override
    public void deleteFlowData(FormBean formBean, List<Long> formId2Ids) throws BusinessException, SQLException {
        // No ids, nothing deleted.
        if (formId2Ids == null || formId2Ids.isEmpty()) {
            return;
        }
        Long[] arr = formId2Ids.toArray(new Long[formId2Ids.size()]);
        // Sub rows go first by formmain_id, then master rows by id, then eviction, in the same
        // order as delFormData.
        for (FormTableBean sub : formBean.getSubTableBean()) {
            cap4FormDataDAO.delete(arr, sub.getTableName(), Enums.SubTableField.formmain_id.getKey());
        }
        cap4FormDataDAO.delete(arr, formBean.getMasterTableBean().getTableName(), Enums.MasterTableField.id.getKey());
        evict(arr);
    }

    /** Whether the stored values of the fields (one group, same table) are unique together. */
    @Override
    public boolean isUniqueMarked(FormBean formBean, List<String> shouldCheckFieldNames) throws BusinessException {
        // No fields means nothing can repeat, so the answer is true.
        if (shouldCheckFieldNames == null || shouldCheckFieldNames.isEmpty()) {
            return true;
        }
        // The table is found by the first field; a field outside the form's tables gives true
        // without a query.
        FormTableBean table = formBean.getFormTableBeanByFieldName(shouldCheckFieldNames.get(0));
        if (table == null) {
            return true;
        }
        StringBuilder cols = new StringBuilder();
        for (String f : shouldCheckFieldNames) {
            cols.append(cols.length() == 0 ? "" : ",").append(checkName(f));
        }
        // Checks the stored rows only, through isFieldHasUnique's group-by query over the checked,
        // comma-joined names.
        return isFieldHasUnique(table.getTableName(), cols.toString());
    }

    /**
     * Whether the fields stay unique with the records to insert: no two of them repeat the same
     * values, and none repeats a stored row (sub tables of checkSubTables compared row by row).
     */
    @Override
    public boolean isUniqueMarked(FormBean formBean, List<String> shouldCheckFieldNames, List<String> checkSubTables, List<FormDataMasterBean> insertList)
            throws BusinessException {
        // Nothing to check, or a first field unknown to the form, gives true.
        if (shouldCheckFieldNames == null || shouldCheckFieldNames.isEmpty() || insertList == null) {
            return true;
        }
        FormFieldBean first = formBean.getFieldBeanByName(shouldCheckFieldNames.get(0));
        if (first == null) {
            return true;
        }
        FormTableBean table = formBean.getFormTableBeanByFieldName(first.getName());
        // One seen set spans the whole insert list, so two new records with the same values fail
        // before any query.
        Set<String> seen = new HashSet<String>();
        for (FormDataMasterBean m : insertList) {
            List<FormDataBean> rows = new ArrayList<FormDataBean>();
            // Master fields check each record itself; sub fields check the rows of the field's
            // table, and only when checkSubTables is null or names that table.
            if (first.isMasterField()) {
                rows.add(m);
            } else if (checkSubTables == null || checkSubTables.contains(table.getTableName())) {
                List<FormDataSubBean> subs = m.getSubData(table.getTableName());
                if (subs != null) {
                    rows.addAll(subs);
                }
            }
            for (FormDataBean row : rows) {
                List<Object> values = new ArrayList<Object>();
                for (String f : shouldCheckFieldNames) {
                    values.add(row.getFieldValue(f));
                }
                if (allBlank(values)) {
                    continue;
                }
                // Text keys compare the values as a list, e.g. ["A", 1] becomes "[A, 1]", so 1 and
                // "1" give the same key.
                if (!seen.add(String.valueOf(values))) {
                    return false;
                }
                // A master record excludes its own stored row; sub rows exclude the stored rows of
                // their own record.
                Long excludeId = first.isMasterField() ? m.getId() : null;
                Long excludeMaster = first.isMasterField() ? null : m.getId();
                if (countSame(table, shouldCheckFieldNames, values, excludeId, excludeMaster) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the values are unique among themselves and not stored yet in the field's column. */
    @Override
    public boolean isFieldUnique(FormBean formBean, String col, List<Object> listDatas) throws BusinessException {
        // Empty input is unique.
        if (listDatas == null || listDatas.isEmpty()) {
            return true;
        }
        Set<String> seen = new HashSet<String>();
        List<Object> values = new ArrayList<Object>();
        for (Object v : listDatas) {
            // Blank values are ignored in both checks.
            if (blank(v)) {
                continue;
            }
            // Repeats are found by text, so 7 and "7" count as the same value and give false at
            // once.
            if (!seen.add(String.valueOf(v))) {
                return false;
            }
            values.add(v);
        }
        if (values.isEmpty()) {
            return true;
        }
        // A column outside the form's tables gives true without a query.
        FormTableBean table = formBean.getFormTableBeanByFieldName(col);
        if (table == null) {
            return true;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        // One in (...) query with one placeholder per distinct value, e.g. values [a, b] give col
        // in (?,?).
        List<Map> rows = cap4FormDataDAO.selectDataBySql("select count(1) c from " + checkName(table.getTableName()) + " where " + checkName(col)
                + " in (" + in + ")", values);
        // Any stored row holding one of the values makes the answer false.
        return rows.isEmpty() || new BigDecimal(String.valueOf(rows.get(0).get("c"))).intValue() == 0;
    }

    /**
     * Search lists take the same query path as getFormMasterDataListByFormId.
     */
    @Override
    public FlipInfo getFormMasterDataListBySearch(FlipInfo flipInfo, Map<String, Object> param, boolean formManager) throws BusinessException {
        return getFormMasterDataListByFormId(flipInfo, param, formManager);
    }

    /**
     * The fields a bind (template id; the callers pass it as the second argument) lets be updated
     * in batch: those the operations of its update rights (view.operation) let the user edit or
     * add to, in form order; all fields of the form when the bind names none.
     */
    @Override
    public List<FormFieldBean> getBatchUpdateFieldBeans(FormBean formBean, String fromTableName) throws BusinessException {
        // Fields come back in getAllFieldBeans order.
        List<FormFieldBean> result = new ArrayList<FormFieldBean>();
        // Without a bind or a template id no rights are collected, so every field is returned.
        FormBindAuthBean bindAuth = formBean.getBind() == null || Strings.isBlank(fromTableName) ? null
                : formBean.getBind().getFormBindAuthBean(fromTableName);
        StringBuilder auth = new StringBuilder();
        if (bindAuth != null && bindAuth.getUpdateAuthList() != null) {
            for (SimpleObjectBean s : bindAuth.getUpdateAuthList()) {
                if (s != null && Strings.isNotBlank(s.getValue())) {
                    // Right values are joined with a '|' after each, so rights "r1" and "r2" give
                    // "r1|r2|", the text FormUtil.getFieldAnthString reads for each field.
                    auth.append(s.getValue()).append('|');
                }
            }
        }
        for (FormFieldBean f : formBean.getAllFieldBeans()) {
            // A field is kept when no right was collected, or when its access under the collected
            // text allows adding or editing.
            if (auth.length() == 0 || Enums.FieldAccessType.isAddOrEditAccess(FormUtil.getFieldAnthString(formBean, f, auth.toString()))) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * The condition formula with this record's values put in: the condition formula (formula id)
     * of a relation, whose fields of the record (master values and, with a sub table name,
     * the row of that table) are replaced by their values, as a new formula bean.
     */
    @Override
    public FormFormulaBean changeFormFormulaBean(FormBean masterFormBean, FormDataMasterBean dataContent, Long recordId, String subTableName, Long conditionId)
            throws Exception {
        // No condition id, or no stored formula for it, gives null.
        FormFormulaBean source = conditionId == null ? null : cap4FormCacheManager.loadFormFormulaBean(masterFormBean, conditionId);
        if (source == null) {
            return null;
        }
        // Values start from the master's condition map; with a sub table and a row id, the row's
        // values are laid over them.
        Map<String, Object> values = dataContent.getFormulaMap(CONDITION);
        if (Strings.isNotBlank(subTableName) && recordId != null) {
            // When the row is not found, only the master values are used.
            FormDataSubBean row = dataContent.getFormDataSubBeanById(subTableName, recordId);
            if (row != null) {
                values.putAll(row.getFormulaMap(CONDITION));
            }
        }
        // A new bean is built and the loaded formula is not modified; id, formula id, display text
        // and description are copied over.
        FormFormulaBean copy = new FormFormulaBean(masterFormBean);
        copy.setId(source.getId());
        copy.setFormulaId(source.getFormulaId());
        copy.setFormulaForDisplay(source.getFormulaForDisplay());
        copy.setFormulaDescription(source.getFormulaDescription());
        String groovy = source.getExecuteFormulaForGroove();
        String sql = source.getExecuteFormulaForSQL();
        // Only fields with an entry in the value map are replaced; other names stay in the text as
        // they are.
        for (FormFieldBean f : masterFormBean.getAllFieldBeans()) {
            if (!values.containsKey(f.getName())) {
                continue;
            }
            Object v = values.get(f.getName());
            // A null value becomes empty text.
            String text = String.valueOf(v == null ? "" : v);
            // Numbers go in bare; text is quoted for SQL with single quotes doubled, so it's
            // becomes 'it''s'.
            String literal = v instanceof Number ? String.valueOf(v) : "'" + text.replace("'", "''") + "'";
            // For Groovy, backslashes, single quotes, newlines and carriage returns are escaped,
            // so it's becomes 'it\'s'.
            String groovyLiteral = v instanceof Number ? String.valueOf(v)
                    : "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
            if (groovy != null) {
                // The \b boundaries limit matches to whole words, so replacing field1 leaves
                // field10 alone; quoteReplacement keeps any $ or \ in a value literal instead of
                // being read as a group reference.
                groovy = groovy.replaceAll("\\b" + f.getName() + "\\b", java.util.regex.Matcher.quoteReplacement(groovyLiteral));
            }
            if (sql != null) {
                sql = sql.replaceAll("\\b" + f.getName() + "\\b", java.util.regex.Matcher.quoteReplacement(literal));
            }
        }
        copy.setExecuteFormulaForGroove(groovy);
        copy.setExecuteFormulaForSQL(sql);
        return copy;
    }

    /**
     * A page of master rows of the form (column -> value maps) under the parameters of
     * getFormMasterDataListByFormId; formManager (the callers' "reverse") turns the order round.
     */
    @Override
    public FlipInfo getFormDataList(FlipInfo flipInfo, Map<String, Object> param, FormBean formBean, boolean formManager) throws BusinessException {
        // Works on a copy, so the caller's map does not gain formId or reverseOrder.
        Map<String, Object> p = new HashMap<String, Object>(param);
        p.put("formId", formBean.getId());
        // reverseOrder makes the export clause turn each order direction round.
        if (formManager) {
            p.put("reverseOrder", Boolean.TRUE);
        }
        return getFormMasterDataListByFormId(flipInfo, p, false);
    }

    /**
     * Runs the list query, then returns its page with all master fields as columns and an export
     * clause built from param.
     */
    @Override
    public FormQueryResult getFormDataQueryResult(FlipInfo flipInfo, Map<String, Object> param, FormBean formBean, boolean formManager) throws BusinessException {
        FlipInfo fi = getFormDataList(flipInfo, param, formBean, formManager);
        FormQueryResult result = new FormQueryResult();
        result.setFlipInfo(fi);
        result.setDataList(fi.getData());
        result.setColumns(new ArrayList<FormFieldBean>(formBean.getMasterTableBean().getFields()));
        result.setWhereClause(getFormQueryResultClauseForExport(formBean, param));
        return result;
    }

    /**
     * The query of a form's master rows for lists and exports, in allSqlClause ("select <master>.*
     * from … where … order by …") with its parameters: the bind's filter (formTemplateId), the
     * userConditions and dataConditions, the order of userOrderBy, else sortStr, else the bind's
     * sort, else newest first.
     */
    @Override
    @SuppressWarnings("unchecked")
    public FormQueryWhereClause getFormQueryResultClauseForExport(FormBean formBean, Map<String, Object> param) throws BusinessException {
        // The master table name is checked once and then qualifies the select, the joins and the
        // default orders.
        String master = checkName(formBean.getMasterTableBean().getTableName());
        List<Object> params = new ArrayList<Object>();
        Set<String> formsons = new LinkedHashSet<String>();
        List<String> conds = new ArrayList<String>();
        FormBindAuthBean bindAuth = null;
        Object templateId = param.get("formTemplateId");
        // The bind's rights are looked up only when a template id is given and the form has a
        // bind.
        if (!blank(templateId) && formBean.getBind() != null) {
            bindAuth = formBean.getBind().getFormBindAuthBean(String.valueOf(templateId));
        }
        // The bind's filter formula contributes the first condition and the first parameters.
        if (bindAuth != null && bindAuth.getFormFormulaBean() != null) {
            FormQueryWhereClause f = bindAuth.getFormFormulaBean().getExecuteFormulaForWhereClauseSQL(formBean, true, true);
            if (f != null && Strings.isNotBlank(f.getAllSqlClause())) {
                conds.add("(" + f.getAllSqlClause() + ")");
                params.addAll(f.getQueryParams());
                formsons.addAll(f.getFormsons());
            }
        }
        // User conditions then data conditions follow, each bracketed and with its parameters
        // appended in that order.
        for (String key : new String[] { "userConditions", "dataConditions" }) {
            Object c = param.get(key);
            // Only non-empty lists count; other types under these keys are ignored.
            if (c instanceof List && !((List<?>) c).isEmpty()) {
                FormQueryWhereClause w = getFieldDataConditionFormQueryWhereClause(formBean, (List<Map<String, Object>>) c, false);
                if (Strings.isNotBlank(w.getAllSqlClause())) {
                    conds.add("(" + w.getAllSqlClause() + ")");
                    params.addAll(w.getQueryParams());
                    formsons.addAll(w.getFormsons());
                }
            }
        }
        String order = null;
        Object userOrderBy = param.get("userOrderBy");
        // Order precedence: userOrderBy, then sortStr, then the bind's sort, then newest
        // modification first.
        if (userOrderBy instanceof List && !((List<?>) userOrderBy).isEmpty()) {
            FormQueryWhereClause o = new FormQueryWhereClause();
            getCustomOrderByString((List<Map<String, Object>>) userOrderBy, o, false, master);
            order = o.getOrderByClause();
        }
        if (Strings.isBlank(order) && !blank(param.get("sortStr"))) {
            order = String.valueOf(param.get("sortStr"));
        }
        if (Strings.isBlank(order) && bindAuth != null) {
            order = bindAuth.getSortStr(master, false);
        }
        if (Strings.isBlank(order)) {
            order = master + ".modify_date desc";
        }
        // Each order part must be a checked name, optionally followed by asc or desc: "t.a desc,
        // b" passes, while "a desc nulls last" or "a foo" throws a BusinessException.
        for (String part : order.split(",")) {
            String[] p = part.trim().split("\\s+");
            if (p.length == 0 || Strings.isBlank(p[0])) {
                continue;
            }
            checkName(p[0]);
            if (p.length > 2 || (p.length == 2 && !"asc".equalsIgnoreCase(p[1]) && !"desc".equalsIgnoreCase(p[1]))) {
                throw new BusinessException("非法的排序：" + part);
            }
            // An order column qualified by a table other than the master adds that table to the
            // joins, so "sub1.x" joins sub1.
            if (p[0].contains(".") && !p[0].startsWith(master + ".")) {
                formsons.add(p[0].substring(0, p[0].indexOf('.')));
            }
        }
        // Reversal flips each part: "a desc" becomes "a asc", while "a asc" and a bare "a" become
        // "a desc", so "a desc,b" gives "a asc,b desc".
        if (Boolean.TRUE.equals(param.get("reverseOrder"))) {
            StringBuilder rev = new StringBuilder();
            for (String part : order.split(",")) {
                String t = part.trim();
                String rt = t.toLowerCase().endsWith(" desc") ? t.substring(0, t.length() - 5) + " asc"
                        : (t.toLowerCase().endsWith(" asc") ? t.substring(0, t.length() - 4) : t) + " desc";
                rev.append(rev.length() == 0 ? "" : ",").append(rt);
            }
            order = rev.toString();
        }
        StringBuilder sql = new StringBuilder("select ");
        // With joins, distinct keeps one line per master row, since each joined sub row would
        // otherwise repeat it.
        sql.append(formsons.isEmpty() ? "" : "distinct ").append(master).append(".* from ").append(master);
        for (String sub : formsons) {
            String s = checkName(sub);
            sql.append(" left join ").append(s).append(" on ").append(s).append(".formmain_id = ").append(master).append(".id");
        }
        if (!conds.isEmpty()) {
            sql.append(" where ");
            for (int i = 0; i < conds.size(); i++) {
                sql.append(i == 0 ? "" : " and ").append(conds.get(i));
            }
        }
        // The master id closes the order so that rows with equal sort values keep a fixed order
        // from page to page.
        sql.append(" order by ").append(order).append(", ").append(master).append(".id");
        FormQueryWhereClause clause = new FormQueryWhereClause();
        clause.setAllSqlClause(sql.toString());
        clause.setQueryParams(params);
        // The order text is kept on the clause without the id tie-breaker.
        clause.setOrderByClause(order);
        for (String s : formsons) {
            clause.putFormson(s);
        }
        return clause;
    }

    /**
     * Puts the record's field values on the form's custom controls ("formBean", "masterData"
     * and, when given, "fieldNames"): each custom control field's value is the control's stored
     * form of its value.
     */
    @Override
    public void refreshCustomControls(Map<String, Object> beanObj) {
        // Nothing happens without a map, or when the beans are of other types.
        if (beanObj == null) {
            return;
        }
        Object fb = beanObj.get("formBean");
        // The record may be given as "masterData" or, when that is null, as "formDataMasterBean".
        Object md = beanObj.get("masterData") != null ? beanObj.get("masterData") : beanObj.get("formDataMasterBean");
        if (!(fb instanceof FormBean) || !(md instanceof FormDataMasterBean)) {
            return;
        }
        FormBean formBean = (FormBean) fb;
        FormDataMasterBean master = (FormDataMasterBean) md;
        for (FormFieldBean f : formBean.getAllFieldBeans()) {
            // Only custom control fields are converted.
            if (!f.isCustomerCtrl()) {
                continue;
            }
            if (f.isMasterField()) {
                Object v = master.getFieldValue(f.getName());
                if (v != null) {
                    // Each non-null value is replaced by its stored form from getDbValue; null
                    // values stay null.
                    master.addFieldValue(f.getName(), f.getDbValue(v));
                }
            } else {
                List<FormDataSubBean> rows = master.getSubData(f.getOwnerTableName());
                if (rows != null) {
                    for (FormDataSubBean row : rows) {
                        Object v = row.getFieldValue(f.getName());
                        if (v != null) {
                            row.addFieldValue(f.getName(), f.getDbValue(v));
                        }
                    }
                }
            }
        }
        // The record's cache entry is dropped after its values changed.
        evict(master.getId());
    }

    /**
     * Inserts one bean, evicts its id and returns the DAO's count.
     */
    @Override
    public int insertData(FormDataBean bean) throws BusinessException, SQLException {
        int n = cap4FormDataDAO.insertData(bean);
        evict(bean.getId());
        return n;
    }

    @Override
    public int insertData(List<? extends FormDataBean> formDataBeans) throws BusinessException, SQLException {
        return cap4FormDataDAO.insertData(formDataBeans);
    }

    /**
     * With direct, the rows are inserted as they are; otherwise rows already stored are skipped.
     * A new master row without a state or starting member is stored unlocked, started by the
     * signed-in member (as insertOrUpdateMasterData gives it).
     */
    @Override
    public int insertData(List<? extends FormDataBean> formDataBeans, boolean direct) throws BusinessException, SQLException {
        // Only master beans get defaults; sub beans pass through unchanged.
        for (FormDataBean bean : formDataBeans) {
            if (bean instanceof FormDataMasterBean) {
                FormDataMasterBean master = (FormDataMasterBean) bean;
                // The state is checked through its field value, and a missing one becomes unflow
                // unlocked.
                if (master.getFieldValue(Enums.MasterTableField.state.getKey()) == null) {
                    master.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
                }
                if (master.getStartMemberId() == null && AppContext.getCurrentUser() != null) {
                    master.setStartMemberId(AppContext.currentUserId());
                }
            }
        }
        return cap4FormDataDAO.insertData(formDataBeans, !direct);
    }

    /**
     * Deletes the form's data through the DAO, then drops the form's records from the cache by
     * form id when a cache is set.
     */
    @Override
    public boolean deleteForm(Long formId, FormBean formBean) throws BusinessException, SQLException {
        boolean done = cap4FormDataDAO.deleteForm(formId, formBean);
        if (capFormDataCacheManager != null && formId != null) {
            capFormDataCacheManager.removeByFormId(formId);
        }
        return done;
    }

    /**
     * The where clause of condition maps (see FormSearchUtil: aliasTableName, fieldName,
     * operation, fieldValue, leftChar, rightChar, rowOperation) of the form the callers pass as
     * the second argument; with isLike, "=" on text becomes "like".
     */
    @Override
    public FormQueryWhereClause getSQLStrWhereClause(List<Map<String, Object>> fields, Object fieldName, boolean isLike) {
        // The second argument is used as the form only when it is a FormBean; otherwise columns
        // are resolved without field lookups.
        FormBean formBean = fieldName instanceof FormBean ? (FormBean) fieldName : null;
        try {
            // Unsupported operators or bad names surface as IllegalArgumentException, since this
            // method declares no checked exception.
            return conditionsToClause(formBean, fields, isLike);
        } catch (BusinessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Turns condition maps into one where text with '?' parameters; each condition is joined to
     * the one before it by its own rowOperation, and then the brackets are balanced.
     */
    private FormQueryWhereClause conditionsToClause(FormBean formBean, List<Map<String, Object>> conditions, boolean isLike) throws BusinessException {
        FormQueryWhereClause clause = new FormQueryWhereClause();
        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        if (conditions != null) {
            for (Map<String, Object> c : conditions) {
                Object fn = c.get("fieldName");
                // Conditions without a field name are skipped.
                if (blank(fn)) {
                    continue;
                }
                String name = String.valueOf(fn);
                String alias = blank(c.get("aliasTableName")) ? null : String.valueOf(c.get("aliasTableName"));
                FormFieldBean field = formBean == null ? null : formBean.getFieldBeanByName(name, true);
                // Column resolution: a dotted name is used as it is; otherwise the alias qualifies
                // it, otherwise the field's owner table, otherwise the bare name stays. "a" with
                // alias "m" gives "m.a".
                String column = name.contains(".") ? name : (alias != null ? alias + "." + name
                        : (field != null && field.getOwnerTableName() != null ? field.getOwnerTableName() + "." + field.getName() : name));
                // The resolved column must pass checkName, so a name qualified more than once
                // throws.
                checkName(column);
                // A table part starting with "formson", in any case, is recorded so that the
                // caller can join it.
                if (column.contains(".") && column.substring(0, column.indexOf('.')).toLowerCase().startsWith("formson")) {
                    clause.putFormson(column.substring(0, column.indexOf('.')));
                }
                // A missing operation means "=".
                String op = c.get("operation") == null ? "=" : String.valueOf(c.get("operation")).trim();
                Object value = c.get("fieldValue");
                // The bracket fields keep only their '(' or ')' characters, so they add grouping
                // and nothing else to the text.
                String left = blank(c.get("leftChar")) ? "" : String.valueOf(c.get("leftChar")).replaceAll("[^(]", "");
                String right = blank(c.get("rightChar")) ? "" : String.valueOf(c.get("rightChar")).replaceAll("[^)]", "");
                // Anything but "or", in any case, joins with "and"; the first condition's join is
                // never written.
                String join = "or".equalsIgnoreCase(String.valueOf(c.get("rowOperation"))) ? "or" : "and";
                StringBuilder one = new StringBuilder();
                // An empty value tests for emptiness instead of binding a parameter: the negated
                // operators require a non-empty column, and all others an empty one.
                if (blank(value)) {
                    if ("<>".equals(op) || "!=".equals(op) || "not_like".equals(op)) {
                        one.append("(").append(column).append(" is not null and ").append(column).append(" <> '')");
                    } else {
                        one.append("(").append(column).append(" is null or ").append(column).append(" = '')");
                    }
                } else if ("like".equalsIgnoreCase(op) || "not_like".equalsIgnoreCase(op) || (isLike && "=".equals(op) && isText(field))) {
                    // like and not_like wrap the value in %, so "ab" becomes "%ab%"; with isLike,
                    // "=" on a text field is treated as like.
                    one.append(column).append("not_like".equalsIgnoreCase(op) ? " not like ?" : " like ?");
                    params.add("%" + value + "%");
                } else if ("include".equalsIgnoreCase(op) || "in".equalsIgnoreCase(op)) {
                    // include and in accept a collection or comma-separated text, with one
                    // placeholder per element, so "1,2" gives in (?,?) with "1" and "2" bound as
                    // text.
                    List<Object> vals = new ArrayList<Object>();
                    if (value instanceof Collection) {
                        vals.addAll((Collection<?>) value);
                    } else {
                        vals.addAll(Arrays.asList((Object[]) String.valueOf(value).split(",")));
                    }
                    one.append(column).append(" in (");
                    for (int i = 0; i < vals.size(); i++) {
                        one.append(i == 0 ? "?" : ",?");
                    }
                    one.append(")");
                    params.addAll(vals);
                } else if (Arrays.asList("=", "<>", "!=", "<", "<=", ">", ">=").contains(op)) {
                    // The operator comes from a fixed list and so can be written into the text;
                    // the value goes as a parameter.
                    one.append(column).append(" ").append(op).append(" ?");
                    params.add(value);
                } else {
                    // Any other operator stops the whole build.
                    throw new BusinessException("不支持的查询条件：" + op);
                }
                if (sb.length() > 0) {
                    sb.append(" ").append(join).append(" ");
                }
                // E.g. {a, ">", 5, leftChar "("} then {b, value "x", rowOperation "or", rightChar
                // ")"} with alias m give "(m.a > ? or m.b = ?)" with parameters [5, "x"].
                sb.append(left).append(one).append(right);
            }
        }
        // Brackets are balanced over the whole text after all the conditions.
        clause.setAllSqlClause(balance(sb.toString()));
        clause.setQueryParams(params);
        return clause;
    }

    /** Closes or drops brackets the conditions left unbalanced. */
    private static String balance(String s) {
        // Counts the open brackets while copying the text.
        int open = 0;
        StringBuilder out = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '(') {
                open++;
            } else if (ch == ')') {
                // A ')' without an open '(' is dropped, so "a=?)" becomes "a=?".
                if (open == 0) {
                    continue;
                }
                open--;
            }
            out.append(ch);
        }
        // Brackets still open are closed at the end, so "(a=? or (b=?" becomes "(a=? or (b=?))".
        for (int i = 0; i < open; i++) {
            out.append(')');
        }
        return out.toString();
    }

    /**
     * An unknown field counts as text, so isLike turns its "=" into like.
     */
    private static boolean isText(FormFieldBean field) {
        return field == null || Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(field.getFieldType())
                || Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(field.getFieldType());
    }

    /** The right on a field: the view's right, changed by the conditional rights whose condition holds for the data. */
    @Override
    public FormAuthViewFieldBean getFormAuthorizationField(FormAuthViewBean authViewBean, String fieldName, Map<String, Object> dataBean) {
        // No view means no right.
        if (authViewBean == null) {
            return null;
        }
        FormAuthViewFieldBean base = authViewBean.getFormAuthorizationField(fieldName);
        List<FormAuthViewBean> conds = authViewBean.getConditionFormAuthViewBeanList();
        // Without conditional rights or data, the view's own right is returned.
        if (conds == null || dataBean == null) {
            return base;
        }
        // The first conditional right in list order whose condition holds and that names the field
        // wins.
        for (FormAuthViewBean cond : conds) {
            FormConditionActionBean ca = cond.getFormConditionActionBean();
            try {
                if (ca != null && matches(ca.getConditionFormulaBean(), dataBean)) {
                    FormAuthViewFieldBean fa = cond.getFormAuthorizationField(fieldName);
                    if (fa != null) {
                        return fa;
                    }
                }
            } catch (BusinessException e) {
                // A condition that fails to evaluate is logged and treated as not holding, and the
                // search goes on.
                LOGGER.warn("条件权限计算失败：" + fieldName + " " + e.getMessage());
            }
        }
        return base;
    }

    /**
     * As in getRelationConditionFormQueryWhereClause, a null map is replaced by an empty one.
     */
    @Override
    public FormQueryWhereClause getCustomConditionFormQueryWhereClause(FormBean formBean, Map<String, Object> condition) {
        return FormSearchUtil.getCustomConditionFormQueryWhereClause(formBean, condition == null ? new HashMap<String, Object>() : condition);
    }

    /**
     * Sets the order-by text (without the keyword) on the clause from maps with "fieldName" and
     * "orderType" (asc/desc; isAsc gives the default), the columns prefixed by tableAlias.
     */
    @Override
    public void getCustomOrderByString(List<Map<String, Object>> lstconditions, FormQueryWhereClause formQueryWhereClause, boolean isAsc, String tableAlias) {
        // E.g. [{fieldName field1, orderType DESC}, {fieldName field2}] with alias m and isAsc
        // false give "m.field1 desc, m.field2 desc".
        StringBuilder sb = new StringBuilder();
        if (lstconditions != null) {
            for (Map<String, Object> c : lstconditions) {
                Object fn = c.get("fieldName");
                if (blank(fn)) {
                    continue;
                }
                String name = String.valueOf(fn).trim();
                // Names that do not match NAME are dropped without an error.
                if (!NAME.matcher(name).matches()) {
                    continue;
                }
                // Names already qualified keep their own table.
                if (Strings.isNotBlank(tableAlias) && !name.contains(".")) {
                    name = tableAlias + "." + name;
                }
                Object ot = c.get("orderType") != null ? c.get("orderType") : c.get("order");
                // "orderType" is read before "order"; any value other than desc, in any case,
                // means asc.
                String dir = ot == null ? (isAsc ? "asc" : "desc") : ("desc".equalsIgnoreCase(String.valueOf(ot).trim()) ? "desc" : "asc");
                sb.append(sb.length() == 0 ? "" : ", ").append(name).append(" ").append(dir);
            }
        }
        // With nothing usable, the clause gets empty order text.
        formQueryWhereClause.setOrderByClause(sb.toString());
    }

    /** The where clause of the condition maps; queryAll: empty values match everything (the condition is left out). */
    @Override
    public FormQueryWhereClause getFieldDataConditionFormQueryWhereClause(FormBean bean, List<Map<String, Object>> searchDataContent, boolean queryAll) {
        // Works on a filtered copy, leaving the caller's list as it is.
        List<Map<String, Object>> conds = new ArrayList<Map<String, Object>>();
        if (searchDataContent != null) {
            for (Map<String, Object> c : searchDataContent) {
                // Without queryAll, blank values stay and become emptiness tests in
                // conditionsToClause.
                if (queryAll && blank(c.get("fieldValue"))) {
                    continue;
                }
                conds.add(c);
            }
        }
        try {
            return conditionsToClause(bean, conds, false);
        } catch (BusinessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Sets the state column of the record in the form's master table, then evicts it; an unknown
     * form throws before the update.
     */
    @Override
    public void updateData(Long dataId, Long formId, Enums.FormDataStateEnum state) throws BusinessException, SQLException {
        FormBean formBean = form(formId);
        cap4FormDataDAO.updateData(dataId, formBean.getMasterTableBean().getTableName(), Enums.MasterTableField.state.getKey(), state.getKey());
        evict(dataId);
    }

    /**
     * Single-column update of the named table, then the record's cache entry is evicted.
     */
    @Override
    public boolean updateData(Long dataId, String tableName, String col, Object value) throws BusinessException, SQLException {
        boolean done = cap4FormDataDAO.updateData(dataId, tableName, col, value);
        evict(dataId);
        return done;
    }

    /**
     * Column-map update; the id is evicted whatever the DAO reports.
     */
    @Override
    public boolean updateData(Long dataId, String tableName, Map<String, Object> updateMap) throws BusinessException, SQLException {
        boolean done = cap4FormDataDAO.updateData(dataId, tableName, updateMap);
        evict(dataId);
        return done;
    }

    @Override
    public List<FormDataMasterBean> selectMasterDataList(FlipInfo flipInfo, FormTableBean table, String[] fieldsName, Map<String, Object> params)
            throws BusinessException {
        return cap4FormDataDAO.selectMasterDataList(flipInfo, table, fieldsName, params);
    }

    /**
     * Batch change of a field's type (the operation centre): runs the change statements its caller
     * made for the field (toField the new form, fromField the stored one), then drops the cached
     * records of the field's table.
     */
    @Override
    public void saveBatchChangeData(List<String> sqls, FormFieldBean toField, FormFieldBean fromField, FormBean formBean) throws BusinessException {
        // No statements means no change and no eviction.
        if (sqls == null || sqls.isEmpty()) {
            return;
        }
        // The statements run before the table is read, so the eviction below reads the changed
        // table.
        cap4FormDataDAO.saveModifyFields4Db(sqls);
        // The table is the one owning the stored field; a table the form does not know skips
        // eviction.
        FormTableBean table = formBean.getTableByTableName(fromField.getOwnerTableName());
        if (table != null) {
            // Every row id of the table is evicted, since each record may hold the changed field.
            for (Map row : cap4FormDataDAO.selectDataBySql("select id from " + checkName(table.getTableName()))) {
                Object id = row.get("id");
                // Ids are read through their text, and a null id is passed on and skipped by
                // evict.
                evict(id == null ? null : Long.valueOf(id.toString()));
            }
        }
    }

    /**
     * Setters used for wiring; the DAO and the form cache are used without null checks and so must
     * be set before any call, while the data cache may stay unset.
     */
    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setCapFormDataCacheManager(CAPFormDataCacheManager capFormDataCacheManager) {
        this.capFormDataCacheManager = capFormDataCacheManager;
    }
}
