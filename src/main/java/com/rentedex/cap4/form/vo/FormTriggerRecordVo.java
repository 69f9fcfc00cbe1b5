package com.rentedex.cap4.form.vo;

import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import java.util.HashMap;
import java.util.Map;

public class FormTriggerRecordVo {

    private FormDataMasterBean sourceKey;
    private Map<String, String> sub2SubRecord = new HashMap<String, String>();
    private Map<String, String> sub2MainRecord = new HashMap<String, String>();
    private CAP4FormTriggerRecord record;
    private Long memberId;
    private Object main2MainRecord;

    public FormDataMasterBean getSourceKey() {
        return sourceKey;
    }

    public void setSourceKey(FormDataMasterBean sourceKey) {
        this.sourceKey = sourceKey;
    }

    public Map<String, String> getSub2SubRecord() {
        return sub2SubRecord;
    }

    public void setSub2SubRecord(Map<String, String> sub2SubRecord) {
        this.sub2SubRecord = sub2SubRecord;
    }

    public Map<String, String> getSub2MainRecord() {
        return sub2MainRecord;
    }

    public void setSub2MainRecord(Map<String, String> sub2MainRecord) {
        this.sub2MainRecord = sub2MainRecord;
    }

    public CAP4FormTriggerRecord getRecord() {
        return record;
    }

    public void setRecord(CAP4FormTriggerRecord record) {
        this.record = record;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Object getMain2MainRecord() {
        return main2MainRecord;
    }

    public void setMain2MainRecord(Object main2MainRecord) {
        this.main2MainRecord = main2MainRecord;
    }
}
