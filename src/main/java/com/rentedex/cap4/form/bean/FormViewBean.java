/*
 * Describes one form view, phone or PC by its type text, with its shown fields and its list of
 * operations. allOperations keeps every operation, including ones marked deleted. getOperations
 * filters the deleted ones out, while the lookups by id and by type search the whole list.
 * addAuthorizaton and newDefaultAuth stamp the view's current id onto operations, so the id should
 * be set before operations are added. createFormAuthViewBean replaces all operations with a
 * default fill-in and a default show operation, while checkDefaultAuth only adds whichever of the
 * two is missing.
 */
package com.rentedex.cap4.form.bean;

import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.util.UUIDLong;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormViewBean implements Serializable {

    private static final long serialVersionUID = -1416913958264313604L;


    private Long id;
    private String formViewName;
    private String formViewType;
    /**
     * Deleted operations stay in this list; only getOperations hides them.
     */
    private List<FormAuthViewBean> allOperations = new ArrayList<FormAuthViewBean>();
    private String formViewContent;
    private List<String> fieldList = new ArrayList<String>();
    private int sort;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFormViewName() {
        return formViewName;
    }

    public void setFormViewName(String formViewName) {
        this.formViewName = formViewName;
    }

    public String getFormViewType() {
        return formViewType;
    }

    public void setFormViewType(String formViewType) {
        this.formViewType = formViewType;
    }

    public List<FormAuthViewBean> getAllOperations() {
        return allOperations;
    }

    public boolean isPhone() {
        // Exact text comparison, so a null or unrecognised type gives false from both isPhone and
        // isPc.
        return Enums.ViewType.Phone.getText().equals(formViewType);
    }


    public boolean isPc() {
        return Enums.ViewType.RentedexForm.getText().equals(formViewType);
    }


    public String getFormViewContent() {
        return formViewContent;
    }

    public void setFormViewContent(String formViewContent) {
        this.formViewContent = formViewContent;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    /** The operations of the view that are not marked deleted. */
    public List<FormAuthViewBean> getOperations() {
        List<FormAuthViewBean> list = new ArrayList<FormAuthViewBean>();
        for (FormAuthViewBean a : allOperations) {
            if (!a.isDelete()) {
                list.add(a);
            }
        }
        return list;
    }


    public Enums.ViewType getFormViewTypeEnum() {
        return Enums.ViewType.getEnumByText(formViewType);
    }


    private Long formBeanId;

    public Long getFormBeanId() {
        return formBeanId;
    }

    public void setFormBeanId(Long formBeanId) {
        this.formBeanId = formBeanId;
    }

    /**
     * Adds an operation to the view (it takes the view's id); an operation of the same id is
     * replaced in its place. One marked with the extra attribute FORM_AUTH_DELETE_FLAG is deleted.
     */
    public void addAuthorizaton(FormAuthViewBean auth) {
        auth.setFormViewId(id);
        // A missing attribute becomes the text "null" and so is not treated as deleted. A deleted
        // operation is still stored below rather than dropped.
        if ("true".equals(String.valueOf(auth.getExtraAttr("FORM_AUTH_DELETE_FLAG")))) {
            auth.setDelete(true);
        }
        for (int i = 0; i < allOperations.size(); i++) {
            // An operation with a null id never replaces anything and is always appended, so
            // adding it twice gives two entries.
            if (auth.getId() != null && auth.getId().equals(allOperations.get(i).getId())) {
                // Replacing in place keeps the operation's position in the list.
                allOperations.set(i, auth);
                return;
            }
        }
        allOperations.add(auth);
    }

    /** The operation with the given id, or null. */
    public FormAuthViewBean getAuthorizaton(Long authId) {
        // A null id returns null rather than matching an operation whose id is null.
        if (authId == null) {
            return null;
        }
        for (FormAuthViewBean a : allOperations) {
            if (authId.equals(a.getId())) {
                return a;
            }
        }
        return null;
    }

    public FormAuthViewBean getAuthorizaton(long authId) {
        return getAuthorizaton(Long.valueOf(authId));
    }

    /** Whether the view shows any field. */
    public boolean hasFields() {
        for (String f : fieldList) {
            // Blank entries and the literal "null" do not count, e.g. ["", " null "] gives false
            // while ["name"] gives true.
            if (f != null && f.trim().length() > 0 && !"null".equals(f.trim())) {
                return true;
            }
        }
        return false;
    }

    /** The view's operations of one kind (fill in, modify, show). */
    public List<FormAuthViewBean> getFormAuthViewBeanListByType(Enums.FormAuthorizationType type) {
        List<FormAuthViewBean> list = new ArrayList<FormAuthViewBean>();
        for (FormAuthViewBean a : allOperations) {
            // A null type gives an empty list. Deleted operations are included because the full
            // list is searched.
            if (type != null && type.getKey().equals(a.getType())) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * Gives a new view its default operations: one fill-in and one show operation, default and
     * editable on every field of the form (show: browse).
     */
    public void createFormAuthViewBean(FormBean formBean) {
        // Discards every existing operation, custom ones included, before adding the two defaults.
        allOperations.clear();
        allOperations.add(newDefaultAuth(formBean, Enums.FormAuthorizationType.add, Enums.FieldAccessType.edit));
        allOperations.add(newDefaultAuth(formBean, Enums.FormAuthorizationType.show, Enums.FieldAccessType.browse));
    }

    /** Makes sure the view has its default fill-in and show operations. */
    public void checkDefaultAuth(FormBean formBean) {
        boolean hasAdd = false;
        boolean hasShow = false;
        for (FormAuthViewBean a : allOperations) {
            // Only operations flagged as default count, and isDelete is not checked, so a deleted
            // default still satisfies the check while a non-default fill-in operation does not.
            if (a.isDefaultAuth() && Enums.FormAuthorizationType.add.getKey().equals(a.getType())) {
                hasAdd = true;
            }
            if (a.isDefaultAuth() && Enums.FormAuthorizationType.show.getKey().equals(a.getType())) {
                hasShow = true;
            }
        }
        // Missing defaults are appended, so existing operations keep their place.
        if (!hasAdd) {
            allOperations.add(newDefaultAuth(formBean, Enums.FormAuthorizationType.add, Enums.FieldAccessType.edit));
        }
        if (!hasShow) {
            allOperations.add(newDefaultAuth(formBean, Enums.FormAuthorizationType.show, Enums.FieldAccessType.browse));
        }
    }

    private FormAuthViewBean newDefaultAuth(FormBean formBean, Enums.FormAuthorizationType type, Enums.FieldAccessType access) {
        FormAuthViewBean auth = new FormAuthViewBean();
        // Each call generates new ids, so two calls produce distinct operations rather than
        // duplicates by id.
        auth.setId(UUIDLong.longUUID());
        auth.setFormViewId(id);
        auth.setName(type.getText());
        auth.setType(type.getKey());
        auth.setDefaultAuth(true);
        // With a null formBean the operation has no field or table entries at all.
        if (formBean != null) {
            for (FormFieldBean field : formBean.getAllFieldBeans()) {
                FormAuthViewFieldBean af = new FormAuthViewFieldBean();
                af.setId(UUIDLong.longUUID());
                af.setFieldName(field.getName());
                af.setFormFieldBean(field);
                af.setAccess(access.getKey());
                auth.addFormAuthorizationField(field.getName(), af);
            }
            for (FormTableBean sub : formBean.getSubTableBean()) {
                // Edit access passes true for the first three table flags, while browse access
                // passes false for all six.
                boolean edit = access == Enums.FieldAccessType.edit;
                auth.addFormAuthorizationTable("my:" + sub.getDisplay(), edit, edit, edit, false, false, false);
            }
        }
        return auth;
    }
}
