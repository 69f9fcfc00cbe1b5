/*
 * Extends the composite business menu record with view-side data: the authorised people as a value
 * and as text, the privilege menus, and the menu items. The copy constructor and
 * getMutiBusinessMenu move the same eleven stored fields between the record and this bean, in
 * opposite directions. A field added to the record has to be added to both.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

import java.util.ArrayList;
import java.util.List;

/**
 * 复合业务应用model
 *
 */
public class MutiBusinessMenuBean extends CapMutiBusinessMenu{

    /**
     * Both auth strings start empty and both lists start as new empty lists, so the getters return
     * null only after a setter is given null.
     */
    private String authValue = "";//授权人
    private String authText = "";//授权人文本
    private List<PrivMenuBO> menuList = new ArrayList<PrivMenuBO>();
    private List<MutiBusinessMenuItem> items = new ArrayList<MutiBusinessMenuItem>();

    public MutiBusinessMenuBean(){

    }

    /**
     * Copies field by field, so the source must not be null.
     */
    public MutiBusinessMenuBean(CapMutiBusinessMenu mutiBusinessMenu){
        setId(mutiBusinessMenu.getId());
        setName(mutiBusinessMenu.getName());
        setMenuId(mutiBusinessMenu.getMenuId());
        setCreateUser(mutiBusinessMenu.getCreateUser());
        setCreateDate(mutiBusinessMenu.getCreateDate());
        setUpdateDate(mutiBusinessMenu.getUpdateDate());
        setDelFlag(mutiBusinessMenu.getDelFlag());
        setSort(mutiBusinessMenu.getSort());
        setModifyUser(mutiBusinessMenu.getModifyUser());
        setOrgAccountId(mutiBusinessMenu.getOrgAccountId());
        setIcon(mutiBusinessMenu.getIcon());
    }

    /**
     * Returns a fresh plain record. authValue, authText, menuList and items are not copied, which
     * keeps them out of anything built from the result, such as the JSON the controller renders.
     */
    public CapMutiBusinessMenu getMutiBusinessMenu(){
        CapMutiBusinessMenu mutiBusinessMenu = new CapMutiBusinessMenu();
        mutiBusinessMenu.setId(getId());
        mutiBusinessMenu.setName(getName());
        mutiBusinessMenu.setMenuId(getMenuId());
        mutiBusinessMenu.setCreateUser(getCreateUser());
        mutiBusinessMenu.setCreateDate(getCreateDate());
        mutiBusinessMenu.setUpdateDate(getUpdateDate());
        mutiBusinessMenu.setDelFlag(getDelFlag());
        mutiBusinessMenu.setSort(getSort());
        mutiBusinessMenu.setModifyUser(getModifyUser());
        mutiBusinessMenu.setOrgAccountId(getOrgAccountId());
        mutiBusinessMenu.setIcon(getIcon());
        return mutiBusinessMenu;
    }

    public String getAuthValue() {
        return authValue;
    }

    public void setAuthValue(String authValue) {
        this.authValue = authValue;
    }

    public String getAuthText() {
        return authText;
    }

    public void setAuthText(String authText) {
        this.authText = authText;
    }

    public List<PrivMenuBO> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<PrivMenuBO> menuList) {
        this.menuList = menuList;
    }

    public List<MutiBusinessMenuItem> getItems() {
        return items;
    }

    public void setItems(List<MutiBusinessMenuItem> items) {
        this.items = items;
    }

}
