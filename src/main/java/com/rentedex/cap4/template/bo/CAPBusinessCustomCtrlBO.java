/*
 * Holds the goods id and name of a mall custom control and, by overriding getMallType, gives the
 * AbstractMallBO base the CUSTOM_CTRL download-zip alias as this object's mall type.
 */
package com.rentedex.cap4.template.bo;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;

/**
 * 商城中的自定义控件
 */
public class CAPBusinessCustomCtrlBO extends AbstractMallBO {

    // 商城商品Id
    private String goodId;

    // 商城商品名称
    private String goodName;

    public String getGoodId() {
        return goodId;
    }

    public void setGoodId(String goodId) {
        this.goodId = goodId;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }


    @Override
    protected String getMallType() {
        return CAPBusinessEnum.DownloadZipType.CUSTOM_CTRL.getAlias();
    }
}
