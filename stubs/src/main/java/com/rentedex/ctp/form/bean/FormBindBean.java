/* Stand-in for the platform's older form engine FormBindBean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormBindBean {

    private Map<String, FormBindAuthBean> unFlowTemplateMap = new LinkedHashMap<String, FormBindAuthBean>();

    public Map<String, FormBindAuthBean> getUnFlowTemplateMap() {
        return unFlowTemplateMap;
    }

    public void setUnFlowTemplateMap(Map<String, FormBindAuthBean> unFlowTemplateMap) {
        this.unFlowTemplateMap = unFlowTemplateMap;
    }

    /** The unflow template with the given id; null when there is none. */
    public FormBindAuthBean getUnFlowTemplateById(Long id) {
        for (FormBindAuthBean b : unFlowTemplateMap.values()) {
            if (id != null && id.equals(b.getId())) {
                return b;
            }
        }
        return null;
    }
}
