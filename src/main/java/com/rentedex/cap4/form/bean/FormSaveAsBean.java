package com.rentedex.cap4.form.bean;

import java.util.HashMap;
import java.util.Map;

public class FormSaveAsBean {

    private Map<String, Object> htTable = new HashMap<String, Object>();
    private Map<String, String> htAuthView = new HashMap<String, String>();
    private Map<String, Object> oldAndNewStringMap = new HashMap<String, Object>();
    private FormBean oldFormBean;
    private Map<Long, Long> old2NewIdMap = new HashMap<Long, Long>();

    public Map<String, Object> getHtTable() {
        return htTable;
    }

    public void setHtTable(Map<String, Object> htTable) {
        this.htTable = htTable;
    }

    public Map<String, String> getHtAuthView() {
        return htAuthView;
    }

    public void setHtAuthView(Map<String, String> htAuthView) {
        this.htAuthView = htAuthView;
    }

    public Map<String, Object> getOldAndNewStringMap() {
        return oldAndNewStringMap;
    }

    public void setOldAndNewStringMap(Map<String, Object> oldAndNewStringMap) {
        this.oldAndNewStringMap = oldAndNewStringMap;
    }

    public FormBean getOldFormBean() {
        return oldFormBean;
    }

    public void setOldFormBean(FormBean oldFormBean) {
        this.oldFormBean = oldFormBean;
    }

    public Map<Long, Long> getOld2NewIdMap() {
        return old2NewIdMap;
    }

    public void setOld2NewIdMap(Map<Long, Long> old2NewIdMap) {
        this.old2NewIdMap = old2NewIdMap;
    }
}
