package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import com.rentedex.ctp.form.po.FormModuleAuth;
import java.util.List;
import java.util.Map;

public class FormBindAuthBean {

    public static enum AuthName {
        ADD("add", "ADD"),
        ALLOWDELETE("allowdelete", "ALLOWDELETE"),
        ALLOWEXPORT("allowexport", "ALLOWEXPORT"),
        ALLOWIMPORT("allowimport", "ALLOWIMPORT"),
        ALLOWLOCK("allowlock", "ALLOWLOCK"),
        ALLOWLOG("allowlog", "ALLOWLOG"),
        ALLOWPRINT("allowprint", "ALLOWPRINT"),
        ALLOWUNLOCK("allowunlock", "ALLOWUNLOCK"),
        BATHFRESH("bathfresh", "BATHFRESH"),
        BATHUPDATE("bathupdate", "BATHUPDATE"),
        BROWSE("browse", "BROWSE"),
        UPDATE("update", "UPDATE");

        private String key;
        private String text;

        private AuthName(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static AuthName getEnumByKey(String key) {
            for (AuthName t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    public static enum ShowPosition {
        DataRow("dataRow", "DataRow"),
        ToolBar("toolBar", "ToolBar");

        private String key;
        private String text;

        private ShowPosition(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The constant with the given key, or null. */
        public static ShowPosition getEnumByKey(String key) {
            for (ShowPosition t : values()) {
                if (t.key.equals(key)) {
                    return t;
                }
            }
            return null;
        }
    }

    private String name;
    private Long id;
    private List<SimpleObjectBean> showFieldList = new ArrayList<SimpleObjectBean>();
    private List<SimpleObjectBean> searchFieldList = new ArrayList<SimpleObjectBean>();
    private List<SimpleObjectBean> updateAuthList = new ArrayList<SimpleObjectBean>();
    private List<FormModuleAuth> moduleAuthList = new ArrayList<FormModuleAuth>();
    private List<SimpleObjectBean> orderByList = new ArrayList<SimpleObjectBean>();
    private FormFormulaBean formFormulaBean;
    private List<SimpleObjectBean> authList = new ArrayList<SimpleObjectBean>();
    private Long creator;
    private String createTime;
    private String modifyTime;
    private List<Object> customAuthList = new ArrayList<Object>();
    private List<Object> btnShowOrderList = new ArrayList<Object>();
    private List<Map<String,Object>> customBtnList = new ArrayList<Map<String,Object>>();
    private String showFormAuth;
    private String[] authStr;
    private FormBindBean formBindBean;
    private String scanCodeInput;
    private List<Object> comments = new ArrayList<Object>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<SimpleObjectBean> getShowFieldList() {
        return showFieldList;
    }

    public void setShowFieldList(List<SimpleObjectBean> showFieldList) {
        this.showFieldList = showFieldList;
    }

    public List<SimpleObjectBean> getSearchFieldList() {
        return searchFieldList;
    }

    public void setSearchFieldList(List<SimpleObjectBean> searchFieldList) {
        this.searchFieldList = searchFieldList;
    }

    public List<SimpleObjectBean> getUpdateAuthList() {
        return updateAuthList;
    }

    public void setUpdateAuthList(List<SimpleObjectBean> updateAuthList) {
        this.updateAuthList = updateAuthList;
    }

    public List<FormModuleAuth> getModuleAuthList() {
        return moduleAuthList;
    }

    public void setModuleAuthList(List<FormModuleAuth> moduleAuthList) {
        this.moduleAuthList = moduleAuthList;
    }

    public List<SimpleObjectBean> getOrderByList() {
        return orderByList;
    }

    public void setOrderByList(List<SimpleObjectBean> orderByList) {
        this.orderByList = orderByList;
    }

    public FormFormulaBean getFormFormulaBean() {
        return formFormulaBean;
    }

    public void setFormFormulaBean(FormFormulaBean formFormulaBean) {
        this.formFormulaBean = formFormulaBean;
    }

    public List<SimpleObjectBean> getAuthList() {
        return authList;
    }

    public void setAuthList(List<SimpleObjectBean> authList) {
        this.authList = authList;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    public List<Object> getCustomAuthList() {
        return customAuthList;
    }

    public void setCustomAuthList(List<Object> customAuthList) {
        this.customAuthList = customAuthList;
    }

    public List<Object> getBtnShowOrderList() {
        return btnShowOrderList;
    }

    public void setBtnShowOrderList(List<Object> btnShowOrderList) {
        this.btnShowOrderList = btnShowOrderList;
    }

    public List<Map<String,Object>> getCustomBtnList() {
        return customBtnList;
    }

    public void setCustomBtnList(List<Map<String,Object>> customBtnList) {
        this.customBtnList = customBtnList;
    }

    public String getShowFormAuth() {
        return showFormAuth;
    }

    public void setShowFormAuth(String showFormAuth) {
        this.showFormAuth = showFormAuth;
    }

    public String[] getAuthStr() {
        return authStr;
    }

    public void setAuthStr(String[] authStr) {
        this.authStr = authStr;
    }

    public FormBindBean getFormBindBean() {
        return formBindBean;
    }

    public void setFormBindBean(FormBindBean formBindBean) {
        this.formBindBean = formBindBean;
    }

    public String getScanCodeInput() {
        return scanCodeInput;
    }

    public void setScanCodeInput(String scanCodeInput) {
        this.scanCodeInput = scanCodeInput;
    }

    public List<Object> getComments() {
        return comments;
    }

    public void setComments(List<Object> comments) {
        this.comments = comments;
    }

    private Long formId;

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }
}
