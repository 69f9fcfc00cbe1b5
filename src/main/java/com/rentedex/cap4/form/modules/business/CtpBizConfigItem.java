package com.rentedex.cap4.form.modules.business;

import com.rentedex.ctp.privilege.bo.PrivMenuBO;

public class CtpBizConfigItem {

    private long sourceId;
    private int sourceType;
    private long formAppmainId;
    private int flowMenuType;
    private String name;
    private String menuIcon;
    private long menuId;
    private PrivMenuBO privMenuBO;
    private String title;
    private int sortId;

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public long getFormAppmainId() {
        return formAppmainId;
    }

    public void setFormAppmainId(long formAppmainId) {
        this.formAppmainId = formAppmainId;
    }

    public int getFlowMenuType() {
        return flowMenuType;
    }

    public void setFlowMenuType(int flowMenuType) {
        this.flowMenuType = flowMenuType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMenuIcon() {
        return menuIcon;
    }

    public void setMenuIcon(String menuIcon) {
        this.menuIcon = menuIcon;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public PrivMenuBO getPrivMenuBO() {
        return privMenuBO;
    }

    public void setPrivMenuBO(PrivMenuBO privMenuBO) {
        this.privMenuBO = privMenuBO;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    private Long bizConfigId;

    public Long getBizConfigId() {
        return bizConfigId;
    }

    public void setBizConfigId(Long bizConfigId) {
        this.bizConfigId = bizConfigId;
    }
}
