package com.rentedex.cap4.form.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.util.UUIDLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A formula or condition of a form as the designer writes it ({field display name}, 'text',
 * numbers, operators and functions such as sum(...)), parsed into elements, with the forms the
 * engine runs: an expression over field names (executeFormulaForGroove) and an SQL expression over
 * table columns (executeFormulaForSQL). Stored as XML (getXmlString / loadFromXml).
 */
public class FormFormulaBean implements Serializable, Cloneable {

    private static final long serialVersionUID = 6158924376219573208L;

    /**
     * The tokens of a formula: {…} field references, '…' and "…" texts, numbers, names (functions,
     * true/false …), and operators.
     */
    public static final Pattern initBeanMapPattern = Pattern
            .compile("\\{[^{}]*\\}|'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|\\d+(?:\\.\\d+)?|[A-Za-z_][A-Za-z_0-9]*|==|!=|<>|>=|<=|&&|\\|\\||[-+*/%(),<>=!]");

    private Long id;
    private Long formulaId;
    /**
     * Not serialized: after deserialization it is null until loadFromXml sets it, and
     * loadFromFormula then resolves no references.
     */
    private transient FormBean formBean;
    private String formulaForDisplay;
    private String executeFormulaForGroove;
    /**
     * The script loadFromFormula last built from the beans. It is transient, so after
     * deserialization it is null and getExecuteFormulaForGroove returns the stored script as it
     * is.
     */
    private transient String groovyOfBeans;
    private String executeFormulaForSQL;
    private String formulaDescription;
    private List<FormulaBaseBean> formulaBeanList = new ArrayList<FormulaBaseBean>();
    private Map<String, FormFieldBean> inFormulaFormFieldBeanMap = new LinkedHashMap<String, FormFieldBean>();

    public FormFormulaBean() {
    }

    public FormFormulaBean(FormBean formBean) {
        this.formBean = formBean;
    }

    @JSONField(serialize = false)
    public FormBean getFormBean() {
        return formBean;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Keeps an existing id; setNewId always draws a new one.
     */
    public void setIdIfNew() {
        if (id == null) {
            id = UUIDLong.longUUID();
        }
    }

    public void setNewId() {
        id = UUIDLong.longUUID();
    }

    public Long getFormulaId() {
        // A formula without its own formulaId reports its id.
        return formulaId == null ? id : formulaId;
    }

    public void setFormulaId(Long formulaId) {
        this.formulaId = formulaId;
    }

    public String getFormulaForDisplay() {
        return formulaForDisplay;
    }

    public void setFormulaForDisplay(String formulaForDisplay) {
        this.formulaForDisplay = formulaForDisplay;
    }

    /** The script; when it is the one the formula's beans gave, as they stand now (a caller may rename a field bean first). */
    public String getExecuteFormulaForGroove() {
        // Regenerated only while the stored script is the one built from the beans. A script with
        // other text is returned unchanged, whether it came from the setter, from loadFromXml or
        // from clone.
        if (executeFormulaForGroove != null && executeFormulaForGroove.equals(groovyOfBeans)) {
            return toGroovy(formulaBeanList);
        }
        return executeFormulaForGroove;
    }

    public void setExecuteFormulaForGroove(String executeFormulaForGroove) {
        this.executeFormulaForGroove = executeFormulaForGroove;
    }

    public String getExecuteFormulaForSQL() {
        return executeFormulaForSQL;
    }

    public void setExecuteFormulaForSQL(String executeFormulaForSQL) {
        this.executeFormulaForSQL = executeFormulaForSQL;
    }

    public String getFormulaDescription() {
        return formulaDescription;
    }

    public void setFormulaDescription(String formulaDescription) {
        this.formulaDescription = formulaDescription;
    }

    public List<FormulaBaseBean> getFormulaBeanList() {
        return formulaBeanList;
    }

    /** The fields the formula uses, by field name. */
    public Map<String, FormFieldBean> getInFormulaFormFieldBeanMap() {
        return inFormulaFormFieldBeanMap;
    }

    public Set<FormFieldBean> getInFormulaFormFieldBean() {
        // A new unordered set on each call; changes to it do not reach the map.
        return new HashSet<FormFieldBean>(inFormulaFormFieldBeanMap.values());
    }

    /**
     * Parses the formula as the designer wrote it and builds the executable forms. Field references
     * are {display name} or {fieldName}; an unknown reference stays as written (system variables,
     * form data fields of another form …).
     */
    public void loadFromFormula(String formula) {
        this.formulaForDisplay = formula;
        // Cleared before the null check, so a null formula also drops the elements and fields of
        // the previous one.
        this.formulaBeanList = new ArrayList<FormulaBaseBean>();
        this.inFormulaFormFieldBeanMap = new LinkedHashMap<String, FormFieldBean>();
        if (formula == null) {
            this.executeFormulaForGroove = null;
            this.executeFormulaForSQL = null;
            return;
        }
        List<String> tokens = new ArrayList<String>();
        Matcher m = initBeanMapPattern.matcher(formula);
        while (m.find()) {
            tokens.add(m.group());
        }
        // A one-element array, so the recursive calls in parse advance the same cursor.
        int[] pos = new int[] { 0 };
        formulaBeanList.addAll(parse(tokens, pos, false));
        this.executeFormulaForGroove = toGroovy(formulaBeanList);
        // Recorded after the script is built; getExecuteFormulaForGroove compares against it.
        this.groovyOfBeans = executeFormulaForGroove;
        this.executeFormulaForSQL = toSql(formulaBeanList, true);
    }

    /**
     * As loadFromFormula, for a formula over the fields of a data service: references are resolved
     * to the service's attributes (the service and the relation side are kept with the formula).
     */
    public void loadFromFormula(String formula, MagicServiceDetail serviceDetail, int type) {
        loadFromFormula(formula);
    }

    private List<FormulaBaseBean> parse(List<String> tokens, int[] pos, boolean inFunction) {
        List<FormulaBaseBean> list = new ArrayList<FormulaBaseBean>();
        // Brackets are counted only inside a function's arguments; at top level "(" and ")" are
        // plain operator elements.
        int depth = 0;
        while (pos[0] < tokens.size()) {
            // Tokens are never empty, since every alternative of the pattern matches at least one
            // character.
            String t = tokens.get(pos[0]);
            pos[0]++;
            if (t.startsWith("{") && t.endsWith("}")) {
                list.add(newDataField(t.substring(1, t.length() - 1).trim()));
            } else if (t.startsWith("'") || t.startsWith("\"") || Character.isDigit(t.charAt(0))) {
                list.add(new FormulaValueBean(t));
            } else if (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_') {
                // A name is a function only when "(" follows directly. The recursive parse starts
                // on that "(", so the function's list begins with it and ends at its matching ")".
                // When brackets do not balance, it runs to the end of the tokens.
                if (pos[0] < tokens.size() && "(".equals(tokens.get(pos[0]))) {
                    FormulaFunctionBean fn = new FormulaFunctionBean(t);
                    fn.getList().addAll(parse(tokens, pos, true));
                    list.add(fn);
                } else if ("and".equalsIgnoreCase(t) || "or".equalsIgnoreCase(t) || "not".equalsIgnoreCase(t) || "like".equalsIgnoreCase(t)
                        || "in".equalsIgnoreCase(t)) {
                    list.add(new FormulaOperationBean(t.toLowerCase()));
                } else {
                    list.add(new FormulaValueBean(t));
                }
            } else {
                list.add(new FormulaOperationBean(t));
                if (inFunction) {
                    if ("(".equals(t)) {
                        depth++;
                    } else if (")".equals(t)) {
                        depth--;
                        if (depth == 0) {
                            return list;
                        }
                    }
                }
            }
        }
        return list;
    }

    private FormulaDataFieldBean newDataField(String ref) {
        FormFieldBean field = null;
        if (formBean != null) {
            // The field name is tried before the display name, so a display name equal to another
            // field's name resolves to that field.
            field = formBean.getFieldBeanByName(ref, true);
            if (field == null) {
                field = formBean.getFieldBeanByDisplay(ref);
            }
        }
        // An unresolved reference keeps its text as value and has no field bean. Only resolved
        // fields enter the map, keyed by name, so repeated references appear once.
        FormulaDataFieldBean bean = new FormulaDataFieldBean(field == null ? ref : field.getName());
        bean.setDisplay(ref);
        bean.setFieldBean(field);
        if (field != null) {
            inFormulaFormFieldBeanMap.put(field.getName(), field);
        }
        return bean;
    }

    /**
     * Maps the designer's operators to Groovy: "=" to "==", "<>" to "!=", and and/or/not to &&,
     * ||, !. Everything else passes unchanged.
     */
    private static String groovyOperator(String op) {
        if ("=".equals(op)) {
            return "==";
        }
        if ("<>".equals(op)) {
            return "!=";
        }
        if ("and".equals(op)) {
            return "&&";
        }
        if ("or".equals(op)) {
            return "||";
        }
        if ("not".equals(op)) {
            return "!";
        }
        return op;
    }

    /**
     * The reverse for SQL; "=" and "<>" already fit and pass unchanged.
     */
    private static String sqlOperator(String op) {
        if ("==".equals(op)) {
            return "=";
        }
        if ("!=".equals(op)) {
            return "<>";
        }
        if ("&&".equals(op)) {
            return "and";
        }
        if ("||".equals(op)) {
            return "or";
        }
        if ("!".equals(op)) {
            return "not";
        }
        return op;
    }

    private String toGroovy(List<FormulaBaseBean> list) {
        return toGroovy(list, false);
    }

    /** Outside a function's arguments a dotted field reference (f.field0001) is the script variable f_field0001. */
    private String toGroovy(List<FormulaBaseBean> list, boolean inFunction) {
        StringBuilder sb = new StringBuilder();
        for (FormulaBaseBean b : list) {
            // Elements are joined by single spaces, so {A}+1 with A named field0001 gives
            // "field0001 + 1". functionToGroovy relies on the " , " this makes around commas.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (b instanceof FormulaFunctionBean) {
                sb.append(functionToGroovy((FormulaFunctionBean) b));
            } else if (b instanceof FormulaOperationBean) {
                sb.append(groovyOperator(b.getValue()));
            } else if (b instanceof FormulaDataFieldBean && !inFunction) {
                sb.append(b.getValue().replace('.', '_'));
            } else {
                sb.append(b.getValue());
            }
        }
        return sb.toString();
    }

    /** A function call as its function writes it in Groovy: its Groovy name, its argument text as it passes it. */
    private String functionToGroovy(FormulaFunctionBean fn) {
        FormFormulaBaseFunction f = FormulaFunctionUitl.getFunction(fn.getName());
        List<FormulaBaseBean> args = fn.getList();
        // A function the utility does not know keeps its name before the spaced argument text,
        // e.g. "foo( field0001 )".
        if (f == null || args.size() < 2) {
            return fn.getName() + toGroovy(args, true);
        }
        // subList drops the first and last elements (the brackets), and commas lose their spaces:
        // sum({A},{B}) passes "field0001,field0002".
        String text = toGroovy(args.subList(1, args.size() - 1), true).replace(" , ", ",");
        return f.getFunctionName4Groove() + "(" + f.procFormulaStrForGroovy(text) + ")";
    }

    private String toSql(List<FormulaBaseBean> list, boolean withTableName) {
        StringBuilder sb = new StringBuilder();
        for (FormulaBaseBean b : list) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (b instanceof FormulaFunctionBean) {
                sb.append(functionToSql((FormulaFunctionBean) b, withTableName));
            } else if (b instanceof FormulaOperationBean) {
                sb.append(sqlOperator(b.getValue()));
            } else if (b instanceof FormulaDataFieldBean) {
                FormFieldBean f = ((FormulaDataFieldBean) b).getFieldBean();
                // A resolved field becomes table.column when withTableName is set. Otherwise, and
                // for unresolved references, the value is written as stored.
                sb.append(withTableName && f != null ? f.getOwnerTableName() + "." + f.getName() : b.getValue());
            } else {
                String v = b.getValue();
                // Double-quoted text becomes single-quoted with inner single quotes doubled:
                // "it's" gives 'it''s'. Single-quoted text and other constants pass unchanged.
                sb.append(v.startsWith("\"") ? "'" + v.substring(1, v.length() - 1).replace("'", "''") + "'" : v);
            }
        }
        return sb.toString();
    }

    /**
     * A function call in SQL: a function with an SQL form of its own (year, like, in ...) writes the
     * whole call from its argument text; the rest keep their name and arguments.
     */
    private String functionToSql(FormulaFunctionBean fn, boolean withTableName) {
        // Built first, as the fallback for every path below.
        String plain = fn.getName() + toSql(fn.getList(), withTableName);
        FormFormulaBaseFunction f = FormulaFunctionUitl.getFunction(fn.getName());
        List<FormulaBaseBean> args = fn.getList();
        if (f == null || args.size() < 2) {
            return plain;
        }
        try {
            // The function's own SQL form is used only when its class overrides
            // procFormulaStrForSQL; one inherited from FormFormulaBaseFunction writes name and
            // arguments instead.
            if (f.getClass().getMethod("procFormulaStrForSQL", String.class).getDeclaringClass() == FormFormulaBaseFunction.class) {
                return plain;
            }
            return f.procFormulaStrForSQL(toSql(args.subList(1, args.size() - 1), withTableName).replace(" , ", ","));
        } catch (NoSuchMethodException e) {
            return plain;
        } catch (RuntimeException e) {
            // arguments the function's SQL form does not take (checked when the formula is designed)
            return plain;
        }
    }

    /**
     * The where clause a function with an SQL form of its own (year, like, in ...) writes for the
     * call; null where it has none (its name and arguments are written then).
     */
    private FormQueryWhereClause functionWhereClause(FormulaFunctionBean fn, FormBean relationFormBean, boolean withTableName) {
        FormFormulaBaseFunction f = FormulaFunctionUitl.getFunction(fn.getName());
        if (f == null || fn.getList().size() < 2) {
            return null;
        }
        // Every system variable by key, rebuilt on each call and handed to the function.
        Map<String, FormulaEnums.FormulaVar> vars = new LinkedHashMap<String, FormulaEnums.FormulaVar>();
        for (FormulaEnums.FormulaVar v : FormulaEnums.FormulaVar.values()) {
            vars.put(v.getKey(), v);
        }
        try {
            // The form of this formula is preferred; relationFormBean stands in only when none is
            // set.
            FormQueryWhereClause own = f.procFormulaStrForWhereClauseSQL(withTableName, formBean == null ? relationFormBean : formBean,
                    relationFormBean, fn, vars);
            // An empty or blank clause counts as none, so the caller falls back to name and
            // arguments.
            return own == null || own.getAllSqlClause() == null || own.getAllSqlClause().trim().length() == 0 ? null : own;
        } catch (RuntimeException e) {
            // arguments the function's SQL form does not take (checked when the formula is designed)
            return null;
        }
    }

    private static boolean isInFunction(FormulaFunctionBean fn, String fieldName) {
        for (FormulaBaseBean b : fn.getList()) {
            // Compares the element value, which is the field name when the reference resolved;
            // nested calls are searched too.
            if (b instanceof FormulaDataFieldBean && fieldName.equals(b.getValue())
                    || b instanceof FormulaFunctionBean && isInFunction((FormulaFunctionBean) b, fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The formula as an SQL where clause over the form's tables: values of text constants become
     * parameters; the sub tables the formula reads are listed on the clause.
     */
    public FormQueryWhereClause getExecuteFormulaForWhereClauseSQL(FormBean relationFormBean, boolean isNeedTableName, boolean withParams) {
        FormQueryWhereClause clause = new FormQueryWhereClause();
        List<Object> params = new ArrayList<Object>();
        String sql = toWhereSql(formulaBeanList, relationFormBean, isNeedTableName, withParams, params, clause);
        // The same text serves as the full clause and as the where clause.
        clause.setAllSqlClause(sql);
        clause.setWhereClause(sql);
        clause.setQueryParams(params);
        return clause;
    }

    private String toWhereSql(List<FormulaBaseBean> list, FormBean relationFormBean, boolean withTableName, boolean withParams,
            List<Object> params, FormQueryWhereClause clause) {
        StringBuilder sb = new StringBuilder();
        for (FormulaBaseBean b : list) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Only functions can write their own clause; for other elements own stays null.
            FormQueryWhereClause own = b instanceof FormulaFunctionBean
                    ? functionWhereClause((FormulaFunctionBean) b, relationFormBean, withTableName) : null;
            if (own != null) {
                sb.append(own.getAllSqlClause());
                if (own.getQueryParams() != null) {
                    // Parameters are appended in the order the text is written, so they line up
                    // with the "?" placeholders, including those of a function's own clause.
                    params.addAll(own.getQueryParams());
                }
                // A function's own clause does not pass through the field branch below, so the sub
                // tables of the fields inside it are found here.
                for (FormFieldBean f : inFormulaFormFieldBeanMap.values()) {
                    if (f.isSubField() && isInFunction((FormulaFunctionBean) b, f.getName())) {
                        clause.putFormson(f.getOwnerTableName());
                    }
                }
            } else if (b instanceof FormulaFunctionBean) {
                // A function without its own form keeps its name, and its arguments go through the
                // same rules, so their text constants become parameters too.
                sb.append(((FormulaFunctionBean) b).getName()).append(
                        toWhereSql(((FormulaFunctionBean) b).getList(), relationFormBean, withTableName, withParams, params, clause));
            } else if (b instanceof FormulaOperationBean) {
                sb.append(sqlOperator(b.getValue()));
            } else if (b instanceof FormulaDataFieldBean) {
                FormFieldBean f = ((FormulaDataFieldBean) b).getFieldBean();
                if (f != null && f.isSubField()) {
                    clause.putFormson(f.getOwnerTableName());
                }
                sb.append(withTableName && f != null ? f.getOwnerTableName() + "." + f.getName() : b.getValue());
            } else {
                String v = b.getValue();
                boolean text = v.startsWith("'") || v.startsWith("\"");
                // With withParams the text is passed as a parameter without its quotes. Without
                // it, the text is written single-quoted with inner single quotes doubled.
                if (withParams && text) {
                    sb.append('?');
                    params.add(v.substring(1, v.length() - 1));
                } else if (text) {
                    sb.append('\'').append(v.substring(1, v.length() - 1).replace("'", "''")).append('\'');
                } else {
                    sb.append(v);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The formula with the fields of the form replaced by the names the data service side knows
     * them by ({@code fieldMap}: field name or table name -> provider name), {@code type} 1 for the
     * provider's tables, 2 for its fields.
     */
    public String getFormulaForExecute(MagicServiceDetail serviceDetail, Map<String, String> fieldMap, FormBean targetFormBean, int type) {
        StringBuilder sb = new StringBuilder();
        // Unlike loadFromFormula, text between tokens is copied as written, so only references
        // change.
        Matcher m = initBeanMapPattern.matcher(formulaForDisplay == null ? "" : formulaForDisplay);
        int last = 0;
        String text = formulaForDisplay == null ? "" : formulaForDisplay;
        while (m.find()) {
            sb.append(text, last, m.start());
            String t = m.group();
            if (t.startsWith("{") && t.endsWith("}")) {
                String ref = t.substring(1, t.length() - 1).trim();
                // Here the display name is tried first and the field name second, the reverse of
                // newDataField.
                FormFieldBean f = formBean == null ? null : formBean.getFieldBeanByDisplay(ref);
                if (f == null && formBean != null) {
                    f = formBean.getFieldBeanByName(ref, true);
                }
                // Example: {Amount} for field0001 of table t1 with type 1 looks up "t1.field0001",
                // then "field0001"; a mapping "amt" gives "{amt}". Unmapped references keep their
                // text.
                String key = f == null ? ref : (type == 1 ? f.getOwnerTableName() + "." + f.getName() : f.getName());
                String mapped = fieldMap == null ? null : fieldMap.get(key);
                if (mapped == null && f != null && fieldMap != null) {
                    mapped = fieldMap.get(f.getName());
                }
                sb.append('{').append(mapped == null ? ref : mapped).append('}');
            } else {
                sb.append(t);
            }
            last = m.end();
        }
        sb.append(text.substring(last));
        return sb.toString();
    }

    /** Whether the formula uses the field (by name, "table.field" or display name). */
    public boolean isInThisFormula(String fieldName) {
        if (fieldName == null) {
            return false;
        }
        // "t1.field0001" is reduced to the part after the last dot.
        String name = fieldName.contains(".") ? fieldName.substring(fieldName.lastIndexOf('.') + 1) : fieldName;
        if (inFormulaFormFieldBeanMap.containsKey(name)) {
            return true;
        }
        for (FormFieldBean f : inFormulaFormFieldBeanMap.values()) {
            if (fieldName.equals(f.getDisplay())) {
                return true;
            }
        }
        // The raw text check covers references that did not resolve to a field.
        return formulaForDisplay != null && formulaForDisplay.contains("{" + fieldName + "}");
    }

    /** Whether the formula reads fields of two or more different sub tables. */
    public boolean hasDifferSubTable() {
        Set<String> tables = new HashSet<String>();
        for (FormFieldBean f : inFormulaFormFieldBeanMap.values()) {
            // Main table fields are ignored; several fields of one sub table count once.
            if (f.isSubField()) {
                tables.add(f.getOwnerTableName());
            }
        }
        return tables.size() > 1;
    }

    /** Replaces a value (organisation id or name) of the formula after a business import. */
    public void updateFormula4Bizrdirect(String oldValue, String newValue) {
        if (formulaForDisplay == null || oldValue == null || newValue == null) {
            return;
        }
        // Every occurrence anywhere in the text is replaced. The formula is then parsed again,
        // which rebuilds the script and SQL as well.
        loadFromFormula(formulaForDisplay.replace(oldValue, newValue));
    }

    public void updateFormula4Bizrdirect(String oldValue, String newValue, MagicServiceDetail serviceDetail, int type) {
        if (formulaForDisplay == null || oldValue == null || newValue == null) {
            return;
        }
        loadFromFormula(formulaForDisplay.replace(oldValue, newValue), serviceDetail, type);
    }

    /**
     * The formula as stored XML: &lt;Formula id type&gt; with FormulaForDisplay,
     * ExecuteFormulaForGroove, ExecuteFormulaForSQL and Description.
     */
    public String getXmlString(int type) {
        Element root = DocumentHelper.createElement("Formula");
        // A null id and null texts are written as empty strings, which loadFromXml reads as
        // absent.
        root.addAttribute("id", id == null ? "" : String.valueOf(id));
        root.addAttribute("type", String.valueOf(type));
        root.addElement("FormulaForDisplay").setText(nvl(formulaForDisplay));
        root.addElement("ExecuteFormulaForGroove").setText(nvl(executeFormulaForGroove));
        root.addElement("ExecuteFormulaForSQL").setText(nvl(executeFormulaForSQL));
        root.addElement("Description").setText(nvl(formulaDescription));
        return root.asXML();
    }

    /**
     * Loads the formula from its stored XML (see getXmlString) for the given form.
     *
     * @throws BusinessException when the element is missing or its id is not a number
     */
    public void loadFromXml(FormBean formBean, Element formulaElm) throws BusinessException {
        if (formulaElm == null) {
            throw new BusinessException("公式定义为空");
        }
        // Set before loadFromFormula so references resolve against this form.
        this.formBean = formBean;
        String idStr = formulaElm.attributeValue("id");
        // A missing or blank id keeps the current one.
        if (idStr != null && idStr.trim().length() > 0) {
            try {
                this.id = Long.valueOf(idStr.trim());
            } catch (NumberFormatException e) {
                throw new BusinessException("公式id不正确：" + idStr);
            }
        }
        String display = formulaElm.elementText("FormulaForDisplay");
        loadFromFormula(display);
        String groovy = formulaElm.elementText("ExecuteFormulaForGroove");
        // Non-empty stored forms override the ones just built from the text;
        // getExecuteFormulaForGroove regenerates only while the stored script equals the built
        // one.
        if (groovy != null && groovy.length() > 0) {
            this.executeFormulaForGroove = groovy;
        }
        String sql = formulaElm.elementText("ExecuteFormulaForSQL");
        if (sql != null && sql.length() > 0) {
            this.executeFormulaForSQL = sql;
        }
        // Null when the element is missing.
        this.formulaDescription = formulaElm.elementText("Description");
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        return formulaForDisplay;
    }

    /** One element of a parsed formula: a field, a function, an operator or a constant. */
    public static abstract class FormulaBaseBean implements Serializable {

        private static final long serialVersionUID = 1L;

        private String value;

        protected FormulaBaseBean() {
        }

        protected FormulaBaseBean(String value) {
            this.value = value;
        }

        /** The element as written: field name, function name, operator or constant. */
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /** A field reference in a formula: the field's name (value), its display and its bean. */
    public static class FormulaDataFieldBean extends FormulaBaseBean {

        private static final long serialVersionUID = 1L;

        private String display;
        /**
         * Transient: null after deserialization, and toSql then writes the stored value instead of
         * table.column.
         */
        private transient FormFieldBean fieldBean;

        public FormulaDataFieldBean() {
        }

        public FormulaDataFieldBean(String value) {
            super(value);
        }

        public String getDisplay() {
            return display;
        }

        public void setDisplay(String display) {
            this.display = display;
        }

        public FormFieldBean getFieldBean() {
            return fieldBean;
        }

        public void setFieldBean(FormFieldBean fieldBean) {
            this.fieldBean = fieldBean;
        }

        /** Whether the reference is a system variable (org_…, date_…) rather than a field. */
        public boolean isFormulaVar() {
            return FormulaEnums.FormulaVar.getEnumByKey(getValue()) != null;
        }
    }

    /**
     * A function call in a formula: its name and the elements between its brackets, brackets and
     * commas included ("(", arg, ",", arg, ")").
     */
    public static class FormulaFunctionBean extends FormulaBaseBean {

        private static final long serialVersionUID = 1L;

        private List<FormulaBaseBean> list = new ArrayList<FormulaBaseBean>();

        public FormulaFunctionBean() {
        }

        public FormulaFunctionBean(String name) {
            super(name);
        }

        public String getName() {
            return getValue();
        }

        public List<FormulaBaseBean> getList() {
            return list;
        }
    }

    /** An operator, bracket or comma in a formula. */
    public static class FormulaOperationBean extends FormulaBaseBean {

        private static final long serialVersionUID = 1L;

        public FormulaOperationBean() {
        }

        public FormulaOperationBean(String value) {
            super(value);
        }
    }

    /** A constant in a formula ('text', a number, true/false …). */
    public static class FormulaValueBean extends FormulaBaseBean {

        private static final long serialVersionUID = 1L;

        public FormulaValueBean() {
        }

        public FormulaValueBean(String value) {
            super(value);
        }
    }

    /** The formula as written, for a formula over a data service's fields. */
    public String getFormulaForDisplay(MagicServiceDetail serviceDetail, int type) {
        return formulaForDisplay;
    }

    /** The formula as written, for a formula over a data service interface's fields. */
    public String getFormulaForDisplay(MagicInterfaceDefineEntity entity, int type) {
        return formulaForDisplay;
    }

    /** A copy of the formula (parsed again from its text, for the same form). */
    @Override
    public FormFormulaBean clone() throws CloneNotSupportedException {
        // Not built on super.clone, so the exception is never thrown here. The copy is parsed
        // again against the same form, then takes this formula's stored script and SQL fields.
        FormFormulaBean b = new FormFormulaBean(formBean);
        b.setId(id);
        b.setFormulaId(formulaId);
        b.loadFromFormula(formulaForDisplay);
        b.setExecuteFormulaForGroove(executeFormulaForGroove);
        b.setExecuteFormulaForSQL(executeFormulaForSQL);
        b.setFormulaDescription(formulaDescription);
        return b;
    }
}
