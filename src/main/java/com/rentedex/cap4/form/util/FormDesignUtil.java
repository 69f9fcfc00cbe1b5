package com.rentedex.cap4.form.util;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessFormExportManager;
import com.rentedex.cap4.form.modules.importandexport.BusinessModuleExportManager;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectResultBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.po.CtpFormulaCondition;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Helpers of the form design and of the app/form export and import: formulas and conditions as
 * export maps and back, the organisation values an import must redirect, app binding lists and
 * buttons, the export plug-ins.
 */
public final class FormDesignUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(FormDesignUtil.class);

    /**
     * Runs of six or more digits, with an optional leading minus, count as ids. Shorter numbers in
     * a value are left as they are: in "a=12345" nothing is matched.
     */
    private static final Pattern LONG_ID = Pattern.compile("-?\\d{6,}");

    private FormDesignUtil() {
    }

    // ---- export plug-ins ----

    private static <T> List<T> sortedBeans(Class<T> type, final Comparator<T> order) {
        Map<String, T> beans = AppContext.getBeansOfType(type);
        // A null bean map gives an empty list. The values are copied, so sorting leaves the map
        // untouched.
        List<T> list = new ArrayList<T>(beans == null ? new ArrayList<T>() : beans.values());
        Collections.sort(list, order);
        return list;
    }

    /** The app export plug-ins (one per part of an app), in their order. */
    public static List<BusinessModuleExportManager> getBusinessModuleExportManager() {
        return sortedBeans(BusinessModuleExportManager.class, new Comparator<BusinessModuleExportManager>() {
            @Override
            public int compare(BusinessModuleExportManager o1, BusinessModuleExportManager o2) {
                // Collections.sort is stable, so plug-ins with equal sort values keep the bean
                // map's order.
                return Integer.compare(sortOf(o1.getSort()), sortOf(o2.getSort()));
            }
        });
    }

    /** The form export plug-ins (one per part of a form), in their order. */
    public static List<BusinessFormExportManager> getExportManagerList() {
        return sortedBeans(BusinessFormExportManager.class, new Comparator<BusinessFormExportManager>() {
            @Override
            public int compare(BusinessFormExportManager o1, BusinessFormExportManager o2) {
                return Integer.compare(sortOf(o1.getSort()), sortOf(o2.getSort()));
            }
        });
    }

    private static int sortOf(Integer sort) {
        // A plug-in without a sort value goes after every plug-in that has one.
        return sort == null ? Integer.MAX_VALUE : sort.intValue();
    }

    /**
     * Business relations can be designed only with the advanced or basic edition of the form
     * designer; viewing is always allowed.
     */
    public static void checkBusinessRelationPlugins(String type, String from) throws BusinessException {
        // Viewing returns before the plug-in check, so it works without either edition.
        if ("view".equals(type)) {
            return;
        }
        // Either edition is enough; the error comes only when both are absent.
        if (!AppContext.hasPlugin("cap_advance") && !AppContext.hasPlugin("cap_base")) {
            throw new BusinessException(ResourceUtil.getString("form.over.power.tips"));
        }
    }

    // ---- text and name changes ----

    /** The text with each old name of the map replaced by its new name. */
    public static String replaceFieldName(String text, Map<String, String> editMap) {
        // A null text or map returns the text unchanged.
        if (text == null || editMap == null) {
            return text;
        }
        String s = text;
        // Each replacement works on the text the earlier ones produced, in the map's iteration
        // order. With {"A"->"AB", "B"->"C"} iterated in that order, "A" ends as "AC".
        for (Map.Entry<String, String> e : editMap.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                // String.replace changes every literal occurrence, also inside a longer name: old
                // "f1" changes "f10" to "<new>0".
                s = s.replace(e.getKey(), e.getValue());
            }
        }
        return s;
    }

    /** Renames fields (old -> new) in the names and values of the beans. */
    public static void changeSimpleObjectName(List<SimpleObjectBean> beans, Map<String, String> editMap) {
        if (beans == null) {
            return;
        }
        for (SimpleObjectBean b : beans) {
            // The beans are changed in place; nothing is copied.
            b.setName(replaceFieldName(b.getName(), editMap));
            b.setValue(replaceFieldName(b.getValue(), editMap));
        }
    }

    /** The organisation type and value of a redirect value "type|value" ({"", value} without a type). */
    public static String[] splitRole4OrgRedirect(String value) {
        // Never returns null elements: a null value gives two empty strings.
        if (value == null) {
            return new String[] { "", "" };
        }
        int bar = value.indexOf('|');
        if (bar < 0) {
            return new String[] { "", value };
        }
        // Splits at the first bar only, so "Member|1|2" gives {"Member", "1|2"}.
        return new String[] { value.substring(0, bar), value.substring(bar + 1) };
    }

    /**
     * The names to show for entities "type|id" (several ids comma separated): form fields by their
     * display, organisation entities by their names, joined by "、".
     */
    public static String getShowMemNameByIds(String show, FormBean formBean) {
        if (Strings.isBlank(show)) {
            return "";
        }
        String[] typeAndIds = splitRole4OrgRedirect(show);
        String type = typeAndIds[0];
        StringBuilder sb = new StringBuilder();
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        // Blank parts are skipped, so "x|1,,2" yields two names.
        for (String id : typeAndIds[1].split(",")) {
            String v = id.trim();
            if (v.isEmpty()) {
                continue;
            }
            // An id that is neither a field nor a found entity is shown as it stands.
            String name = v;
            // A field name wins over an organisation id. The organisation lookup runs only for
            // all-digit ids.
            FormFieldBean field = formBean == null ? null : formBean.getFieldBeanByName(v, true);
            if (field != null) {
                name = field.getDisplay();
            } else if (orgManager != null && Strings.isDigits(v)) {
                try {
                    // Without a type, the entity is looked up whatever its type.
                    V3xOrgEntity entity = Strings.isBlank(type) ? orgManager.getEntityAnyType(Long.valueOf(v)) : orgManager.getEntity(type,
                            Long.valueOf(v));
                    if (entity != null) {
                        name = entity.getName();
                    }
                } catch (BusinessException e) {
                    // A failed lookup is only logged, and the raw id is shown.
                    LOGGER.warn("找不到组织实体：" + show);
                }
            }
            if (sb.length() > 0) {
                sb.append('、');
            }
            sb.append(name);
        }
        return sb.toString();
    }

    // ---- simple object lists ----

    /** The beans as their stored maps; with an export the ids as exported. */
    public static List<Map<String, Object>> getJsonObjList4SimpleObj(List<SimpleObjectBean> beans) {
        return getJsonObjList4SimpleObj(beans, null);
    }

    public static List<Map<String, Object>> getJsonObjList4SimpleObj(List<SimpleObjectBean> beans, BusinessDataBean businessDataBean) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (beans == null) {
            return list;
        }
        for (SimpleObjectBean b : beans) {
            Map<String, Object> m = b.getJsonObj4Db(false);
            // The id is swapped for its exported id only during an export and only when the bean
            // has one; it is stored as text.
            if (businessDataBean != null && b.getId() != null) {
                m.put("id", String.valueOf(businessDataBean.getRealId4Export(b.getId())));
            }
            list.add(m);
        }
        return list;
    }

    /**
     * Imported bean maps into the target list: table names of field references become the
     * import's table names ({@code isField}); with {@code remapIds} the ids in values (operation
     * ids …) become the import's ids.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void setSimpleObj4Import(List<Map<String, Object>> source, List target, boolean remapIds, BusinessDataBean businessDataBean,
            boolean isField) {
        // With a null source or target the target is left as it is. Otherwise it is cleared first,
        // so it ends up holding exactly the imported beans.
        if (source == null || target == null) {
            return;
        }
        target.clear();
        for (Map<String, Object> m : source) {
            SimpleObjectBean b = SimpleObjectBean.fromJsonObj(m);
            // businessDataBean is used whenever a bean has an id or isField or remapIds is set, so
            // it must not be null then.
            if (b.getId() != null) {
                b.setId(businessDataBean.genNewIdByOldId(b.getId()));
            }
            if (isField) {
                b.setName(renameTable(b.getName(), businessDataBean));
                b.setValue(renameTable(b.getValue(), businessDataBean));
            }
            if (remapIds) {
                b.setValue(remapIds(b.getValue(), businessDataBean));
                b.setPhoneValue(remapIds(b.getPhoneValue(), businessDataBean));
            }
            target.add(b);
        }
    }

    private static String renameTable(String text, BusinessDataBean businessDataBean) {
        // Only text with a dot is taken as a field reference, and the part before the first dot is
        // the table. If "t_a" maps to "t_b", "t_a.field1" becomes "t_b.field1". A table with no
        // mapping leaves the text unchanged.
        if (text == null || !text.contains(".")) {
            return text;
        }
        String table = text.substring(0, text.indexOf('.'));
        String newTable = businessDataBean.getOldAndNewStringMap(table);
        return newTable == null ? text : newTable + text.substring(table.length());
    }

    private static String remapIds(String text, BusinessDataBean businessDataBean) {
        if (text == null) {
            return null;
        }
        Matcher m = LONG_ID.matcher(text);
        // StringBuffer is used because Matcher.appendReplacement takes one. The inserted text
        // holds only digits and a minus, so it needs no quoting.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A digit run too long for a long makes Long.valueOf throw NumberFormatException.
            Long old = Long.valueOf(m.group());
            // Every matched run is replaced by its mapped id. If -1234567 maps to 555555,
            // "-1234567,89" becomes "555555,89".
            m.appendReplacement(sb, String.valueOf(businessDataBean.getNewIdByOldId(old)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- app binding buttons ----

    /**
     * Gives an app binding saved before buttons had an order its button order: its authorities,
     * then its custom buttons, all shown in the toolbar.
     */
    public static void upgradeBindAuth(FormBindAuthBean bindAuth) {
        List<SimpleObjectBean> order = bindAuth.getBtnShowOrderList();
        // The existing order is discarded and rebuilt: authorities in list order, then custom
        // buttons. Name and value are both the authority name or the button id.
        order.clear();
        for (SimpleObjectBean auth : bindAuth.getAuthList()) {
            SimpleObjectBean o = new SimpleObjectBean(auth.getName(), auth.getName());
            order.add(o);
        }
        for (Map<String, Object> btn : bindAuth.getCustomBtnList()) {
            // A button map without "id" yields the name "null".
            String id = String.valueOf(btn.get("id"));
            order.add(new SimpleObjectBean(id, id));
        }
    }

    /** Keeps the button order in step with the binding: drops gone buttons, appends new ones. */
    public static void initBtnShowOrderMap(FormBindAuthBean bindAuth) {
        // These are the same keys upgradeBindAuth writes: authority names, then custom button ids.
        List<String> names = new ArrayList<String>();
        for (SimpleObjectBean auth : bindAuth.getAuthList()) {
            names.add(auth.getName());
        }
        for (Map<String, Object> btn : bindAuth.getCustomBtnList()) {
            names.add(String.valueOf(btn.get("id")));
        }
        List<SimpleObjectBean> order = bindAuth.getBtnShowOrderList();
        List<String> present = new ArrayList<String>();
        // Walks backwards so that remove(i) shifts only entries already visited. Kept entries keep
        // their relative order.
        for (int i = order.size() - 1; i >= 0; i--) {
            if (!names.contains(order.get(i).getName())) {
                order.remove(i);
            } else {
                present.add(order.get(i).getName());
            }
        }
        // Names not yet in the order are appended in binding order, after the kept ones.
        for (String n : names) {
            if (!present.contains(n)) {
                order.add(new SimpleObjectBean(n, n));
            }
        }
    }

    // ---- fields and formulas of the design ----

    /**
     * A field of the design page's field JSON (id, name, display, type, fieldType, fieldLength
     * "length,digits", formatType, desc, enumInfo, formulaInfo, customParam …) for the table; a
     * renamed display is recorded in {@code editMap} (old display -> new display).
     */
    public static FormFieldBean parseFieldFromJsonInfo(Map<String, Object> fieldInfo, FormBean formBean, FormTableBean table,
            Map<String, String> editMap) {
        FormFieldBean field = new FormFieldBean();
        String idStr = fieldInfo.get("id") == null ? null : String.valueOf(fieldInfo.get("id"));
        // A missing, blank or "null" id gets a fresh id. Any other id that is not numeric throws
        // NumberFormatException.
        field.setId(Strings.isBlank(idStr) || "null".equals(idStr) ? UUIDLong.longUUID() : Long.parseLong(idStr));
        field.setName(str(fieldInfo.get("name")));
        field.setDisplay(str(fieldInfo.get("display")));
        field.setDesc(str(fieldInfo.get("desc")));
        field.setInputType(str(fieldInfo.get("type")));
        field.setFieldType(str(fieldInfo.get("fieldType")));
        // A missing formatType becomes "" rather than null.
        String formatType = fieldInfo.get("formatType") == null ? "" : str(fieldInfo.get("formatType"));
        // getInputTypeEnum depends on the input type set above, so setInputType must run before
        // this line.
        field.setFormatType(field.getInputTypeEnum() == com.rentedex.cap4.form.bean.FormFieldComEnum.FLOWDEALOPITION ? FormUtil
                .transOldFlowOption(formatType) : formatType);
        // "20,2" gives length 20 with 2 digits, and "20" gives length 20 with digits "0". A blank
        // value leaves both unset.
        String length = str(fieldInfo.get("fieldLength"));
        if (Strings.isNotBlank(length)) {
            if (length.contains(",")) {
                field.setFieldLength(length.split(",")[0]);
                field.setDigitNum(length.split(",")[1]);
            } else {
                field.setFieldLength(length);
                field.setDigitNum("0");
            }
        }
        field.setEnumParams(str(fieldInfo.get("enumInfo")));
        field.setFormulaData(str(fieldInfo.get("formulaInfo")));
        if (field.isCustomerCtrl()) {
            field.setCustomParam(str(fieldInfo.get("customParam")));
        }
        String maxImgSize = str(fieldInfo.get("maxImgSize"));
        // The max image size is set only when the value is all digits; otherwise it keeps its
        // default.
        if (Strings.isNotBlank(maxImgSize) && Strings.isDigits(maxImgSize)) {
            field.setMaxImgSize(Integer.parseInt(maxImgSize));
        }
        field.setNull(true);
        // The stored field is matched by name. A changed display is recorded, e.g. "Amount" ->
        // "Total", so that texts using the old display can be rewritten.
        FormFieldBean old = formBean == null ? null : formBean.getFieldBeanByName(field.getName());
        if (old != null && editMap != null && old.getDisplay() != null && !old.getDisplay().equals(field.getDisplay())) {
            editMap.put(old.getDisplay(), field.getDisplay());
        }
        if (old != null) {
            // The form relation is carried over from the stored field of the same name; a new
            // field has none.
            field.setFormRelation(old.getFormRelation());
        }
        return field;
    }

    private static String str(Object o) {
        // Null stays null rather than becoming the text "null".
        return o == null ? null : String.valueOf(o);
    }

    /**
     * The condition actions of a field's calculation or of the form's check rules. The text is
     * one formula, or a JSON list of branches {condition, formula, forceCheck, showDetail,
     * serialNumber}: the first is IF, the next ones ELSEIF.
     */
    @SuppressWarnings("unchecked")
    public static List<FormConditionActionBean> changeFormula2ConditionBeanList(FormBean formBean, String formulaData, int actionType,
            FormFieldBean field) {
        List<FormConditionActionBean> list = new ArrayList<FormConditionActionBean>();
        // Blank data gives an empty list, not null.
        if (Strings.isBlank(formulaData)) {
            return list;
        }
        List<Map<String, Object>> branches = new ArrayList<Map<String, Object>>();
        String text = formulaData.trim();
        // Only text starting with "[" after trimming is a branch list, and elements that are not
        // objects are dropped. Any other text is one branch: a condition for form checks, a
        // formula otherwise.
        if (text.startsWith("[")) {
            for (Object o : JSON.parseArray(text)) {
                if (o instanceof Map) {
                    branches.add((Map<String, Object>) o);
                }
            }
        } else {
            Map<String, Object> single = new LinkedHashMap<String, Object>();
            if (actionType == Enums.FormulaConditionType.FORM_CHECK.getKey()) {
                single.put("condition", text);
            } else {
                single.put("formula", text);
            }
            branches.add(single);
        }
        int sort = 0;
        for (Map<String, Object> b : branches) {
            // The 0-based position becomes the sort number: the first branch gets IF, every later
            // one ELSEIF.
            String keyword = sort == 0 ? Enums.FormulaConditionLogic.IF.getText() : Enums.FormulaConditionLogic.ELSEIF.getText();
            // A forceCheck that is not numeric throws NumberFormatException.
            Integer forceCheck = b.get("forceCheck") == null ? null : Integer.valueOf(String.valueOf(b.get("forceCheck")));
            FormConditionActionBean bean = formBean.getFormConditionActionBean(null, str(b.get("condition")), str(b.get("resultFormula")),
                    actionType, str(b.get("formula")), sort, keyword, str(b.get("serialNumber")), str(b.get("showDetail")), forceCheck);
            // The field id is set only for a field's calculation, not for form check rules.
            if (field != null) {
                bean.setFieldId(field.getId());
            }
            list.add(bean);
            sort++;
        }
        return list;
    }

    // ---- formulas in export and import ----

    /**
     * A stored formula of the form for an export: its (exported) id, type, XML and the formula as
     * written (expression4Display).
     */
    public static Map<String, Object> getFormulaJsonMap4Export(FormBean formBean, CtpFormula formula, FormFormulaBean formulaBean,
            BusinessDataBean businessDataBean) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        Long id = formula.getId();
        m.put("id", String.valueOf(businessDataBean == null ? id : businessDataBean.getRealId4Export(id)));
        m.put("formulaType", formula.getFormulaType());
        m.put("name", formula.getName());
        m.put("description", formula.getDescription());
        m.put("expressionXml", formula.getExpressionXml());
        FormFormulaBean bean = formulaBean;
        // A bean passed in wins. Otherwise the stored XML is parsed against the form; a parse
        // failure is logged and leaves the display text "".
        if (bean == null && formBean != null && Strings.isNotBlank(formula.getExpressionXml())) {
            try {
                bean = new FormFormulaBean(formBean);
                bean.loadFromXml(formBean, org.dom4j.DocumentHelper.parseText(formula.getExpressionXml()).getRootElement());
            } catch (org.dom4j.DocumentException | BusinessException e) {
                LOGGER.error("公式XML解析失败：" + id, e);
                bean = null;
            }
        }
        // Never null. The import rebuilds the formula from this text, not from expressionXml.
        m.put("expression4Display", bean == null || bean.getFormulaForDisplay() == null ? "" : bean.getFormulaForDisplay());
        return m;
    }

    /**
     * A formula of an import: parsed against the form from the text it was exported with and given
     * its new id ("bo"), with its stored form ("po"), which {@code save} queues to be stored with
     * the import.
     */
    public static Map<String, Object> getFormulaFromMap4Import(BusinessDataBean businessDataBean, Map<String, Object> formulaMap, FormBean formBean,
            int type, boolean save) {
        FormFormulaBean bean = new FormFormulaBean(formBean);
        Long oldId = formulaMap.get("id") == null ? null : Long.valueOf(String.valueOf(formulaMap.get("id")));
        // Without an exported id the formula gets a fresh id; otherwise it gets the import's id
        // for the old one.
        bean.setId(oldId == null ? Long.valueOf(UUIDLong.longUUID()) : businessDataBean.genNewIdByOldId(oldId));
        bean.loadFromFormula(str(formulaMap.get("expression4Display")));
        bean.setFormulaDescription(str(formulaMap.get("description")));
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("bo", bean);
        // Without a form there is no "po", and nothing is queued even when save is set.
        if (formBean != null) {
            CtpFormula po = formBean.newCTPFormula4Save(bean, type);
            result.put("po", po);
            if (save) {
                businessDataBean.getSingleHandFormulaList().add(po);
            }
        }
        return result;
    }

    /** As above, for a formula over a data service's fields; it is always queued to be stored. */
    public static FormFormulaBean getFormulaFromMap4Import(BusinessDataBean businessDataBean, MagicServiceDetail serviceDetail,
            Map<String, Object> formulaMap, FormBean formBean, int type) {
        FormFormulaBean bean = new FormFormulaBean(formBean);
        Long oldId = formulaMap.get("id") == null ? null : Long.valueOf(String.valueOf(formulaMap.get("id")));
        bean.setId(oldId == null ? Long.valueOf(UUIDLong.longUUID()) : businessDataBean.genNewIdByOldId(oldId));
        bean.loadFromFormula(str(formulaMap.get("expression4Display")), serviceDetail, type);
        bean.setFormulaDescription(str(formulaMap.get("description")));
        if (formBean != null) {
            businessDataBean.getSingleHandFormulaList().add(formBean.newCTPFormula4Save(bean, type));
        }
        return bean;
    }

    /**
     * A condition row for an export: its attributes with exported ids; the stored formulas it
     * refers to are added to {@code ctpFormulaList}.
     */
    public static Map<String, Object> getFormulaConditionJsonMap4Export(CtpFormulaCondition condition, List<CtpFormula> ctpFormulaList,
            BusinessDataBean businessDataBean) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // The keys, including the spelling "condtionId", must match those read by
        // getFormulaConditionFromMap4Import.
        m.put("id", exportId(condition.getId(), businessDataBean));
        m.put("moduleId", exportId(condition.getModuleId(), businessDataBean));
        m.put("ownerId", exportId(condition.getOwnerId(), businessDataBean));
        m.put("fieldId", exportId(condition.getFieldId(), businessDataBean));
        m.put("condtionId", exportId(condition.getCondtionId(), businessDataBean));
        m.put("actionId", exportId(condition.getActionId(), businessDataBean));
        m.put("actionType", condition.getActionType());
        m.put("sortNumber", condition.getSortNumber());
        m.put("keyword", condition.getKeyword());
        m.put("serialNumber", condition.getSerialNumber());
        m.put("forceCheck", condition.getForceCheck());
        m.put("showDetail", condition.getShowDetail());
        m.put("version", condition.getVersion());
        CAP4FormCacheManager cacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        if (cacheManager != null && ctpFormulaList != null) {
            // Both the condition formula and the action formula are exported. A null or 0 id means
            // none, and a formula already in the list is not added again.
            for (Long formulaId : new Long[] { condition.getCondtionId(), condition.getActionId() }) {
                if (formulaId != null && formulaId.longValue() != 0L) {
                    CtpFormula f = cacheManager.getFormula(formulaId.longValue());
                    if (f != null && !ctpFormulaList.contains(f)) {
                        ctpFormulaList.add(f);
                    }
                }
            }
        }
        return m;
    }

    private static String exportId(Long id, BusinessDataBean businessDataBean) {
        if (id == null) {
            return null;
        }
        return String.valueOf(businessDataBean == null ? id : businessDataBean.getRealId4Export(id));
    }

    private static Long longOf(Object o) {
        // Null, blank and the text "null" all mean no value.
        if (o == null || Strings.isBlank(String.valueOf(o)) || "null".equals(String.valueOf(o))) {
            return null;
        }
        return Long.valueOf(String.valueOf(o));
    }

    private static Integer intOf(Object o) {
        Long l = longOf(o);
        // intValue keeps only the low 32 bits, so a value beyond int range wraps.
        return l == null ? null : Integer.valueOf(l.intValue());
    }

    /** A condition row of an import with the import's ids, queued to be stored with it. */
    public static CtpFormulaCondition getFormulaConditionFromMap4Import(BusinessDataBean businessDataBean, Map<String, Object> m) {
        CtpFormulaCondition c = new CtpFormulaCondition();
        c.setId(businessDataBean.genNewIdByOldId(longOf(m.get("id"))));
        c.setModuleId(businessDataBean.getNewIdByOldId(longOf(m.get("moduleId"))));
        c.setOwnerId(businessDataBean.getNewIdByOldId(longOf(m.get("ownerId"))));
        c.setFieldId(businessDataBean.getNewIdByOldId(longOf(m.get("fieldId"))));
        c.setCondtionId(businessDataBean.getNewIdByOldId(longOf(m.get("condtionId"))));
        c.setActionId(businessDataBean.getNewIdByOldId(longOf(m.get("actionId"))));
        c.setActionType(intOf(m.get("actionType")));
        c.setSortNumber(intOf(m.get("sortNumber")));
        c.setKeyword(str(m.get("keyword")));
        c.setSerialNumber(str(m.get("serialNumber")));
        c.setForceCheck(intOf(m.get("forceCheck")));
        c.setShowDetail(str(m.get("showDetail")));
        // Rows exported without a version are stored as version "4.0".
        c.setVersion(m.get("version") == null ? "4.0" : str(m.get("version")));
        businessDataBean.getCtpFormulaConditionList().add(c);
        return c;
    }

    /**
     * The condition action of an imported operation: the imported condition row of that (old) id,
     * under its new id ({@code conflict}: a new one) and with the operation as owner.
     */
    public static FormConditionActionBean getFormulaActionBean4AuthRedirect(BusinessDataBean businessDataBean, Long authId, long oldConditionId,
            boolean conflict) {
        Long newId = businessDataBean.genNewIdByOldId(Long.valueOf(oldConditionId), conflict, false);
        FormConditionActionBean bean = new FormConditionActionBean();
        bean.setId(newId);
        bean.setActionType(Enums.FormulaConditionType.FORM_AUTHORITY.getKey());
        for (CtpFormulaCondition c : businessDataBean.getCtpFormulaConditionList()) {
            // The first queued row with either the new or the old id supplies the values. Without
            // a match, only id, action type and owner are set.
            if (newId.equals(c.getId()) || Long.valueOf(oldConditionId).equals(c.getId())) {
                bean.setConditionId(c.getCondtionId());
                bean.setActionId(c.getActionId());
                bean.setSortNumber(c.getSortNumber());
                bean.setKeyword(c.getKeyword());
                bean.setForceCheck(c.getForceCheck());
                bean.setShowDetail(c.getShowDetail());
                bean.setSerialNumber(c.getSerialNumber());
                bean.setOwnerId(c.getOwnerId());
                break;
            }
        }
        // The owner falls back to the operation when no row matched or the row has no owner.
        if (bean.getOwnerId() == null) {
            bean.setOwnerId(authId);
        }
        return bean;
    }

    // ---- organisation redirects of imports ----

    /**
     * Records the organisation values a formula names that this system lacks: each as a result
     * of the given kind (source, location, old id and name) and a line of detail.
     */
    public static <T extends BusinessRedirectResultBean> void redirectFormulaBean(Long sourceId, String location, FormFormulaBean formula,
            BusinessRedirectDataBean businessRedirectDataBean, Map<String, String> valueMap, Class<T> resultClass) throws BusinessException {
        redirectFormulaBean(sourceId, location, formula, businessRedirectDataBean, valueMap, resultClass, formula == null ? null
                : formula.getFormBean());
    }

    /** As above, checking the formula against the given form. */
    public static <T extends BusinessRedirectResultBean> void redirectFormulaBean(Long sourceId, String location, FormFormulaBean formula,
            BusinessRedirectDataBean businessRedirectDataBean, Map<String, String> valueMap, Class<T> resultClass, FormBean formBean)
            throws BusinessException {
        // With no formula or a blank display text, nothing is recorded.
        if (formula == null || Strings.isBlank(formula.getFormulaForDisplay())) {
            return;
        }
        List<FormulaValidateResultBean> missing = FormulaValidate.validateFormula4BizRedirect(formula.getFormulaForDisplay(), formBean);
        for (FormulaValidateResultBean r : missing) {
            T result;
            try {
                // Class.newInstance needs an accessible no-argument constructor. Any failure is
                // rethrown as a BusinessException.
                result = resultClass.newInstance();
            } catch (Exception e) {
                throw new BusinessException(e);
            }
            result.setSourceId(sourceId);
            result.setLocation(location);
            result.setOldValue4System(r.getOrgId());
            result.setOldValue4Show(r.getOrgId());
            // Results are keyed by organisation type and id, so the same value found in several
            // places shares one key.
            String key = BusinessRedirectDataBean.createKey(r.getOrgType(), r.getOrgId());
            businessRedirectDataBean.addResultBean(key, result);
            Map<String, String> detail = new LinkedHashMap<String, String>();
            // Each result gets its own copy, so the caller's map is never changed. "detail" and
            // "msg" overwrite the same keys from valueMap.
            if (valueMap != null) {
                detail.putAll(valueMap);
            }
            detail.put("detail", r.getFieldDisplay() == null ? r.getFieldName() : r.getFieldDisplay());
            detail.put("msg", r.getOrgName());
            businessRedirectDataBean.addRedirectDetail(key, result.getCategory(), detail);
        }
    }

    /** As above, for a formula over a data service's fields (checked against the formula's form). */
    public static <T extends BusinessRedirectResultBean> void redirectFormulaBean(Long sourceId, String location, FormFormulaBean formula,
            BusinessRedirectDataBean businessRedirectDataBean, Map<String, String> valueMap, Class<T> resultClass,
            MagicInterfaceDefineEntity entity, int type) throws BusinessException {
        redirectFormulaBean(sourceId, location, formula, businessRedirectDataBean, valueMap, resultClass, formula == null ? null
                : formula.getFormBean());
    }

    /**
     * Applies a redirected value to a condition action whose id (or formula id) is the location:
     * the old value becomes the new one in its formulas.
     */
    public static void updateFormula4Redirect(String location, FormConditionActionBean condition, String oldValue, String newValue,
            FormBean formBean) {
        if (condition == null || location == null) {
            return;
        }
        String loc = location.trim();
        // A location matches the condition's id, its condition or action formula id, or ends with
        // "_" plus its id; e.g. "auth_123" matches condition 123.
        boolean match = loc.equals(String.valueOf(condition.getId())) || loc.equals(String.valueOf(condition.getConditionId()))
                || loc.equals(String.valueOf(condition.getActionId())) || loc.endsWith("_" + condition.getId());
        if (!match) {
            return;
        }
        if (condition.getConditionFormulaBean() != null) {
            condition.getConditionFormulaBean().updateFormula4Bizrdirect(oldValue, newValue);
        }
        if (condition.getActionFormulaBean() != null) {
            condition.getActionFormulaBean().updateFormula4Bizrdirect(oldValue, newValue);
        }
    }

    /**
     * Sorts the redirects of an import by the form (sourceId) they belong to: per form, by
     * category, the redirect entries.
     */
    public static void assortRedirectData(Map<String, List<Map<String, Object>>> redirectData,
            Map<Long, Map<String, List<Map<String, Object>>>> redirectData4Module) {
        if (redirectData == null) {
            return;
        }
        for (Map.Entry<String, List<Map<String, Object>>> e : redirectData.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            for (Map<String, Object> item : e.getValue()) {
                // Entries without a sourceId are skipped. redirectData4Module must not be null.
                Long sourceId = longOf(item.get("sourceId"));
                if (sourceId == null) {
                    continue;
                }
                Map<String, List<Map<String, Object>>> byCategory = redirectData4Module.get(sourceId);
                if (byCategory == null) {
                    // Linked maps keep categories in the order they first appear for each form.
                    byCategory = new LinkedHashMap<String, List<Map<String, Object>>>();
                    redirectData4Module.put(sourceId, byCategory);
                }
                List<Map<String, Object>> list = byCategory.get(e.getKey());
                if (list == null) {
                    list = new ArrayList<Map<String, Object>>();
                    byCategory.put(e.getKey(), list);
                }
                list.add(item);
            }
        }
    }

    /**
     * Finds the entity of this system an imported organisation value stands for: the valid entity
     * of that type with the same name in the login account ("v3x"), and its id as text ("value").
     */
    public static Map<String, Object> customerRoleIntelligentMatch(String orgType, String oldName, String oldValue) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // These defaults are returned when there is no manager, the name is blank, nothing valid
        // is found, or the lookup fails.
        result.put("v3x", null);
        result.put("value", "");
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        if (orgManager == null || Strings.isBlank(oldName)) {
            return result;
        }
        // Without a current user the lookup runs with a null account.
        Long accountId = AppContext.getCurrentUser() == null ? null : AppContext.getCurrentUser().getLoginAccount();
        try {
            List<V3xOrgEntity> found = orgManager.getEntityNoRelation(orgType, "name", oldName, accountId, false, true, true);
            if (found != null) {
                for (V3xOrgEntity entity : found) {
                    // Invalid entities are skipped, and the first valid one wins.
                    if (entity != null && entity.isValid()) {
                        result.put("v3x", entity);
                        result.put("value", String.valueOf(entity.getId()));
                        break;
                    }
                }
            }
        } catch (BusinessException e) {
            // A failure is only logged, and the defaults are returned.
            LOGGER.warn("组织匹配失败：" + orgType + "/" + oldName + "/" + oldValue, e);
        }
        return result;
    }
}
