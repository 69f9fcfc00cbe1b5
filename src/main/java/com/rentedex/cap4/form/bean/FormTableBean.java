/*
 * Describes one form table and its fields, and generates the SQL needed when the table's columns
 * change. Fields are looked up by name without regard to case, and addFormField replaces a field
 * of the same name rather than adding a second one. The column statements pick their syntax from a
 * database family guessed from the Hibernate dialect's class name. compareToColumnAttr sorts the
 * field differences against a stored table into named lists in the extra-attribute map, where
 * callers then read them back with getExtraAttr.
 */
package com.rentedex.cap4.form.bean;

import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.util.UUIDLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.dialect.Dialect;

public class FormTableBean implements Serializable {

    private static final long serialVersionUID = 5213887044186520317L;


    private String tableName;
    private String display;
    private List<FormFieldBean> fields = new ArrayList<FormFieldBean>();
    private boolean mainTable;
    private String frontTableName;
    private Long formId;
    private int tableIndex;
    private String tableType;
    private Long id;
    private boolean collectTable;
    private String ownerTable;
    private List<FormFieldBean> fieldsByName = new ArrayList<FormFieldBean>();
    private List<String> fieldNames = new ArrayList<String>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public List<FormFieldBean> getFields() {
        return fields;
    }

    /** Whether this is the form's master table. */
    public boolean isMainTable() {
        // The table type decides first, ignoring case; the name prefix is consulted only when no
        // type is set at all.
        return Enums.TableType.MASTER.getKey().equalsIgnoreCase(tableType)
                || (tableType == null && tableName != null && tableName.startsWith(Enums.TableType.MASTER.getTableSufName()));
    }

    public String getFrontTableName() {
        return frontTableName;
    }

    public void setFrontTableName(String frontTableName) {
        this.frontTableName = frontTableName;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public int getTableIndex() {
        return tableIndex;
    }

    public void setTableIndex(int tableIndex) {
        this.tableIndex = tableIndex;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isCollectTable() {
        return collectTable;
    }

    public String getOwnerTable() {
        return ownerTable;
    }

    public void setOwnerTable(String ownerTable) {
        this.ownerTable = ownerTable;
    }

    /** The fields sorted by name (field0001, field0002 …). */
    public List<FormFieldBean> getFieldsByName() {
        List<FormFieldBean> list = new ArrayList<FormFieldBean>(fields);
        Collections.sort(list, new Comparator<FormFieldBean>() {
            @Override
            public int compare(FormFieldBean o1, FormFieldBean o2) {
                // String.valueOf turns a null name into "null" rather than failing, and ordering
                // is plain text order, so "field10" sorts before "field2" unless the numbers are
                // zero-padded.
                return String.valueOf(o1.getName()).compareTo(String.valueOf(o2.getName()));
            }
        });
        return list;
    }

    public List<String> getFieldNames() {
        // Built afresh from the fields on each call, in field order; null names are kept as null
        // entries.
        List<String> list = new ArrayList<String>();
        for (FormFieldBean f : fields) {
            list.add(f.getName());
        }
        return list;
    }

    /**
     * Holds the isNew flag and the five change lists and old display name written by
     * compareToColumnAttr; each compare overwrites the previous results.
     */
    private final Map<String, Object> extraMap = new HashMap<String, Object>();

    public void putExtraAttr(String key, Object value) {
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap.get(key);
    }

    /** Gives the table a new id when it has none. */
    public void setIdIfNew() {
        // Both null and 0 count as no id; an existing id is never replaced.
        if (id == null || id.longValue() == 0L) {
            id = UUIDLong.longUUID();
        }
    }

    public boolean isNew() {
        // Only a Boolean TRUE stored under "isNew" counts; an absent key or the string "true"
        // gives false.
        return Boolean.TRUE.equals(extraMap.get("isNew"));
    }

    /** Adds a field to the table (in the place of a field of its name); the field takes the table as its owner. */
    public void addFormField(FormFieldBean field) {
        // The field is stamped with this table's name, index and display before it is placed, so
        // these need to be set on the table first.
        field.setOwnerTableName(tableName);
        field.setOwnerTableIndex(tableIndex);
        field.setOwnerTableDisplay(display);
        // The lookup ignores case, so adding "FIELD0001" replaces an existing "field0001" in its
        // place instead of appending.
        int at = fields.indexOf(getFieldBeanByName(field.getName()));
        if (at >= 0) {
            fields.set(at, field);
        } else {
            fields.add(field);
        }
    }

    public void delAllFormField() {
        fields.clear();
    }

    public FormFieldBean getFieldBeanByName(String name) {
        if (name == null) {
            return null;
        }
        for (FormFieldBean f : fields) {
            // Returns the first match ignoring case; a null name or no match gives null.
            if (name.equalsIgnoreCase(f.getName())) {
                return f;
            }
        }
        return null;
    }

    public FormFieldBean getFieldBeanByDisplay(String display) {
        if (display == null) {
            return null;
        }
        for (FormFieldBean f : fields) {
            // Unlike the name lookup this match is exact and case-sensitive; the first field with
            // that display wins.
            if (display.equals(f.getDisplay())) {
                return f;
            }
        }
        return null;
    }

    private static int intOf(String s) {
        // Blank, null or non-numeric text such as "12a" all give 0 rather than an exception.
        if (s == null || s.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The column type of a field for the dialect. */
    private String columnType(Dialect dialect, FormFieldBean field) {
        int length = intOf(field.getFieldLength());
        // The field length is passed twice, once as length and once as the following argument; a
        // missing digit count is given as 0.
        return Enums.FieldType.columnSql(dialect, field.getFieldType(), length, length, intOf(field.getDigitNum()));
    }

    /** The statement that adds the field's column to this table. */
    public String getAddColumnSql(Dialect dialect, FormFieldBean field) {
        return "alter table " + tableName + " add " + field.getName() + " " + columnType(dialect, field) + " null";
    }

    /** The statement that changes the field's column to the field's current type and size. */
    public String modifyAColumnSql(FormFieldBean field, Dialect dialect) {
        String type = columnType(dialect, field);
        switch (dialectKind(dialect)) {
        // Each family needs its own alter syntax: PostgreSQL changes only the type, while SQL
        // Server, Oracle and the MySQL default also restate the column as nullable.
        case "postgres":
            return "alter table " + tableName + " alter column " + field.getName() + " type " + type;
        case "sqlserver":
            return "alter table " + tableName + " alter column " + field.getName() + " " + type + " null";
        case "oracle":
            return "alter table " + tableName + " modify (" + field.getName() + " " + type + " null)";
        default:
            return "alter table " + tableName + " modify " + field.getName() + " " + type + " null";
        }
    }

    /** The database family of a dialect, from its class name (MySQL/MariaDB when unknown or null). */
    private static String dialectKind(Dialect dialect) {
        // Matching is on the lowercased class name, so any dialect subclass whose name holds
        // "postgres", "sqlserver" or "oracle" is grouped with that family; a null dialect falls to
        // "mysql".
        String n = dialect == null ? "" : dialect.getClass().getName().toLowerCase();
        if (n.contains("postgres")) {
            return "postgres";
        }
        if (n.contains("sqlserver")) {
            return "sqlserver";
        }
        // A class name ending in ".dmdialect" is given Oracle syntax as well.
        if (n.contains("oracle") || n.endsWith(".dmdialect")) {
            return "oracle";
        }
        return "mysql";
    }

    /**
     * Statements that cut stored text down to the field's new length (before a text column is
     * shortened).
     */
    public List<String> dealContentSplit(Dialect dialect, FormFieldBean field) {
        List<String> sqls = new ArrayList<String>();
        int length = intOf(field.getFieldLength());
        // Only VARCHAR fields with a positive length are trimmed; for any other field the list
        // comes back empty.
        if (length > 0 && Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(field.getFieldType())) {
            boolean sqlServer = "sqlserver".equals(dialectKind(dialect));
            String substr = sqlServer ? "substring" : "substr";
            String len = sqlServer ? "len" : "length";
            // With length 50 this yields update t set f = substr(f, 1, 50) where length(f) > 50;
            // SQL Server gets substring and len instead.
            sqls.add("update " + tableName + " set " + field.getName() + " = " + substr + "(" + field.getName() + ", 1, " + length + ") where " + len + "("
                    + field.getName() + ") > " + length);
        }
        return sqls;
    }

    /**
     * Statements that change a column's type through a temporary column
     * (&lt;field&gt;_bak): add it, copy the values when there are any, drop the old column and give
     * the temporary one the old name.
     */
    public void getDealFieldTypeChangeSql(Dialect dialect, List<String> sqlList, FormFieldBean field, boolean hasData) {
        String bak = field.getName() + "_bak";
        // The temporary column is created with the field's new type, so the copy below relies on
        // the database converting each old value.
        sqlList.add("alter table " + tableName + " add " + bak + " " + columnType(dialect, field) + " null");
        if (hasData) {
            sqlList.add("update " + tableName + " set " + bak + " = " + field.getName());
        }
        sqlList.add("alter table " + tableName + " drop column " + field.getName());
        // The old column must be dropped before the rename, because the new name is the one it
        // held; MySQL's change form needs the full column type repeated.
        if ("sqlserver".equals(dialectKind(dialect))) {
            sqlList.add("exec sp_rename '" + tableName + "." + bak + "', '" + field.getName() + "', 'COLUMN'");
        } else if ("mysql".equals(dialectKind(dialect))) {
            sqlList.add("alter table " + tableName + " change " + bak + " " + field.getName() + " " + columnType(dialect, field) + " null");
        } else {
            sqlList.add("alter table " + tableName + " rename column " + bak + " to " + field.getName());
        }
    }

    /**
     * Compares this (edited) table with the stored one and records on this table what the
     * database has to do: "addField" (new fields), "delField" (removed fields), "modifyField"
     * (type changed, values converted), "modifyFieldPart" (same type, size or control changed) and
     * "clearField" (changes whose values cannot be kept: to or from numbers or dates, or between
     * organisation kinds). Before publishing, nothing is recorded as cleared: such changes count
     * as type changes.
     */
    public void compareToColumnAttr(FormTableBean oldTable, boolean isPublish) {
        List<String> addField = new ArrayList<String>();
        List<String> delField = new ArrayList<String>();
        List<String> modifyField = new ArrayList<String>();
        List<String> modifyFieldPart = new ArrayList<String>();
        List<String> clearField = new ArrayList<String>();
        for (FormFieldBean f : fields) {
            // Fields are matched by name ignoring case; a field missing from the stored table is
            // reported only as added, with no type or size checks.
            FormFieldBean old = oldTable.getFieldBeanByName(f.getName());
            if (old == null) {
                addField.add(f.getName());
                continue;
            }
            // Types are compared as text ignoring case, so two null types count as equal; sizes go
            // through intOf, so a blank length and "0" are also equal.
            boolean typeChanged = !String.valueOf(f.getFieldType()).equalsIgnoreCase(String.valueOf(old.getFieldType()));
            boolean sizeChanged = intOf(f.getFieldLength()) != intOf(old.getFieldLength()) || intOf(f.getDigitNum()) != intOf(old.getDigitNum());
            boolean ctrlChanged = !String.valueOf(f.getInputType()).equals(String.valueOf(old.getInputType()));
            if (typeChanged) {
                boolean toText = Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(f.getFieldType())
                        || Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(f.getFieldType());
                // A change to VARCHAR or LONGTEXT is always a conversion; any other type change is
                // cleared at publish time, so number to date at publish gives clearField, and
                // before publishing gives modifyField.
                if (!toText && isPublish) {
                    clearField.add(f.getName());
                } else {
                    modifyField.add(f.getName());
                }
            } else if (ctrlChanged && (f.isOrg() || old.isOrg()) && isPublish) {
                clearField.add(f.getName());
            } else if (sizeChanged || ctrlChanged) {
                modifyFieldPart.add(f.getName());
            }
        }
        // Removed fields are those of the stored table with no name match here, again ignoring
        // case.
        for (FormFieldBean old : oldTable.getFields()) {
            if (getFieldBeanByName(old.getName()) == null) {
                delField.add(old.getName());
            }
        }
        putExtraAttr("addField", addField);
        putExtraAttr("delField", delField);
        putExtraAttr("modifyField", modifyField);
        putExtraAttr("modifyFieldPart", modifyFieldPart);
        putExtraAttr("clearField", clearField);
        putExtraAttr("oldDisplay", oldTable.getDisplay());
    }
}
