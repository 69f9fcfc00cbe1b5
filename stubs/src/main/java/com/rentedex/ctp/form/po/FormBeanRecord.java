/* Stand-in for the platform's stored form of the older engine (table form_bean): the form bean as JSON, read by
 * FormCacheManager. */
package com.rentedex.ctp.form.po;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.form.bean.FormBean;

public class FormBeanRecord extends BasePO {

    private static final long serialVersionUID = 1L;
    /** The bean's fields as they are (not its derived getters). */
    private static final SerializeConfig WRITE = new SerializeConfig(true);
    private static final ParserConfig READ = new ParserConfig(true);

    private String content;

    public FormBean getForm() {
        return JSON.parseObject(content, FormBean.class, READ, Feature.OrderedField);
    }

    public void setForm(FormBean form) {
        id = form.getId();
        content = JSON.toJSONString(form, WRITE);
    }
}
