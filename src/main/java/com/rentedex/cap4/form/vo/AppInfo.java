package com.rentedex.cap4.form.vo;

/**
 * Facts about an app: the counts of its parts and where it was created (the corp and dongle
 * numbers of the creating system, when it has them).
 */
public class AppInfo {

    private String id;
    /**
     * Counts start at 0 and every count setter turns null into 0, so the count getters never
     * return null.
     */
    private Integer forms = 0;
    private Integer fields = 0;
    private Integer dataMagics = 0;
    private Integer bizRelations = 0;
    private Integer views = 0;
    private String createCorpName;
    private String createCorpId;
    private String createDogNo;

    public AppInfo() {
    }

    /**
     * There is no setter for id; only the constructors set it, and the no-arg one leaves it null.
     */
    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Integer getForms() {
        return forms;
    }

    public void setForms(Integer forms) {
        this.forms = forms == null ? 0 : forms;
    }

    public Integer getFields() {
        return fields;
    }

    public void setFields(Integer fields) {
        this.fields = fields == null ? 0 : fields;
    }

    public Integer getDataMagics() {
        return dataMagics;
    }

    public void setDataMagics(Integer dataMagics) {
        this.dataMagics = dataMagics == null ? 0 : dataMagics;
    }

    public Integer getBizRelations() {
        return bizRelations;
    }

    public void setBizRelations(Integer bizRelations) {
        this.bizRelations = bizRelations == null ? 0 : bizRelations;
    }

    public Integer getViews() {
        return views;
    }

    public void setViews(Integer views) {
        this.views = views == null ? 0 : views;
    }

    public String getCreateCorpName() {
        return createCorpName;
    }

    public void setCreateCorpName(String createCorpName) {
        this.createCorpName = createCorpName;
    }

    public String getCreateCorpId() {
        return createCorpId;
    }

    public void setCreateCorpId(String createCorpId) {
        this.createCorpId = createCorpId;
    }

    public String getCreateDogNo() {
        return createDogNo;
    }

    public void setCreateDogNo(String createDogNo) {
        this.createDogNo = createDogNo;
    }

    /**
     * Neither constructor sets these five fields, so a new AppInfo reports them all as null.
     */
    private String goodsId;
    private String orderGoodsId;
    private String customCopyrightOrgID;
    private String copyrightOrgname;
    private String trial;

    /** The app's goods id in the cloud app store. */
    public String getGoodsId() {
        return goodsId;
    }

    /** The goods id of the order the app was bought with. */
    public String getOrderGoodsId() {
        return orderGoodsId;
    }

    public String getCustomCopyrightOrgID() {
        return customCopyrightOrgID;
    }

    public String getCopyrightOrgname() {
        return copyrightOrgname;
    }

    /** Whether the app was installed as a trial ("true"/"false"). */
    public String getTrial() {
        return trial;
    }
}
