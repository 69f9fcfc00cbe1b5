/*
 * Extends the search-field base with date settings: a defaultCheckFirst value kept as a string, a
 * name and a grouped map for dateTimeYzxx selections, and a list of checkbox options. The
 * key/value constructor passes both values to the base class, and the no-argument one leaves every
 * field here null.
 */
package com.rentedex.cap4.form.vo;

import java.util.List;
import java.util.Map;

public class FormSearchFieldDateVo extends FormSearchFieldBaseBo{

    private String defaultCheckFirst;
    private String dateTimeYzxxName;
    /**
     * Each string key maps to a list of SelectedDateVo. The map is null until it is set, so
     * readers must check it before they iterate.
     */
    private Map<String, List<SelectedDateVo>> dateTimeYzxxValue;
    private List<ShowCheckboxVo> checkboxList;

    public FormSearchFieldDateVo(){

    }
    public FormSearchFieldDateVo(String key,String value){
        super(key,value);
    }
    public List<ShowCheckboxVo> getCheckboxList() {
        return checkboxList;
    }
    public void setCheckboxList(List<ShowCheckboxVo> checkboxList) {
        this.checkboxList = checkboxList;
    }
    public String getDefaultCheckFirst() {
        return defaultCheckFirst;
    }

    public void setDefaultCheckFirst(String defaultCheckFirst) {
        this.defaultCheckFirst = defaultCheckFirst;
    }
    public String getDateTimeYzxxName() {
        return dateTimeYzxxName;
    }
    public void setDateTimeYzxxName(String dateTimeYzxxName) {
        this.dateTimeYzxxName = dateTimeYzxxName;
    }
    public Map<String, List<SelectedDateVo>> getDateTimeYzxxValue() {
        return dateTimeYzxxValue;
    }
    public void setDateTimeYzxxValue(Map<String, List<SelectedDateVo>> dateTimeYzxxValue) {
        this.dateTimeYzxxValue = dateTimeYzxxValue;
    }
}
