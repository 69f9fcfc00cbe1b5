package com.rentedex.cap4.form.bean.button;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormSaveAsBean;

import java.util.Map;

/**
 * A custom button of an app binding. When a form is saved as a new form, the button's settings
 * that name ids of the old form (form, fields' records, operations …) are moved to the new ids;
 * buttons with more settings extend this.
 */
public class CommonBtn {

    /**
     * Rewrites the button's settings for the form saved as {@code newForm}: every value that is an
     * id of the old form becomes the matching new id, and the old table names become the new ones.
     */
    public void otherSave(FormSaveAsBean saveAsBean, FormBean newForm, Map<String, Object> customBtnInfo) {
        if (customBtnInfo == null) {
            return;
        }
        // setValue on the entry does not change the map's structure, so it is allowed during this
        // loop.
        for (Map.Entry<String, Object> e : customBtnInfo.entrySet()) {
            Object v = e.getValue();
            if (v == null) {
                continue;
            }
            String text = String.valueOf(v);
            // Any whole number, even a short one like "1", is looked up; numbers not in the map
            // stay as they are.
            if (text.matches("-?\\d+")) {
                Long newId = saveAsBean.getOld2NewIdMap().get(Long.valueOf(text));
                if (newId != null) {
                    // Keeps the value's kind: a number stays a number (now a Long), and text stays
                    // text.
                    e.setValue(v instanceof Number ? (Object) newId : (Object) String.valueOf(newId));
                }
            } else if (v instanceof String) {
                String replaced = text;
                for (Map.Entry<String, String> t : saveAsBean.getHtTable().entrySet()) {
                    replaced = replaced.replace(t.getKey(), t.getValue());
                }
                e.setValue(replaced);
            }
        }
    }
}
