/* Stand-in for the platform's portal UnWorkFlowTemplete: only the members this module calls. */
package com.rentedex.ctp.portal.section.templete;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UnWorkFlowTemplete extends BaseSectionTemplete {

    private String moduleType;
    private String formId;
    private String formTemplateId;
    private String rightId;

    public String getModuleType() {
        return moduleType;
    }

    public void setModuleType(String moduleType) {
        this.moduleType = moduleType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormTemplateId() {
        return formTemplateId;
    }

    public void setFormTemplateId(String formTemplateId) {
        this.formTemplateId = formTemplateId;
    }

    public String getRightId() {
        return rightId;
    }

    public void setRightId(String rightId) {
        this.rightId = rightId;
    }

    private final List<UnWorkflowList> unWorkflowLists = new ArrayList<UnWorkflowList>();

    /** Adds a row (one record) to the section. */
    public UnWorkflowList addUnWorkflowList(String id) {
        UnWorkflowList row = new UnWorkflowList();
        row.setId(id);
        unWorkflowLists.add(row);
        return row;
    }

    public List<UnWorkflowList> getUnWorkflowLists() {
        return unWorkflowLists;
    }

    private String templateName;
    private String editAuth;
    private int rows;
    private int columns;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getEditAuth() {
        return editAuth;
    }

    public void setEditAuth(String editAuth) {
        this.editAuth = editAuth;
    }

    /** The section's page layout from its preferences: [rows x columns, rows, columns]. */
    public int[] getPageSize(Map<String, String> preference) {
        int rows = parse(preference == null ? null : preference.get("rowNum"), 4);
        int columns = parse(preference == null ? null : preference.get("columnNum"), 2);
        return new int[] { rows * columns, rows, columns };
    }

    private static int parse(String v, int def) {
        try {
            return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setLayout(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public static class UnWorkflowList {
        private String id;
        private String imgUrl;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        private final List<FieldList> fieldLists = new ArrayList<FieldList>();

        public FieldList addFieldList() {
            FieldList f = new FieldList();
            fieldLists.add(f);
            return f;
        }

        public List<FieldList> getFieldLists() {
            return fieldLists;
        }

    }
    public static class FieldList {
        private String displayName;
        private String displayNameValue;
        private String displayNameValueUrlForImage;

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayNameValue() {
            return displayNameValue;
        }

        public void setDisplayNameValue(String displayNameValue) {
            this.displayNameValue = displayNameValue;
        }

        public String getDisplayNameValueUrlForImage() {
            return displayNameValueUrlForImage;
        }

        public void setDisplayNameValueUrlForImage(String displayNameValueUrlForImage) {
            this.displayNameValueUrlForImage = displayNameValueUrlForImage;
        }

    }
}
