/* Stand-in for the platform's portal ImageLayout: only the members this module calls. */
package com.rentedex.ctp.portal.portlet;

import java.util.Date;

public class ImageLayout {

    private String imageUrl;
    private String imageId;
    private String createDate;
    private PortletConstants.ImageType imageType;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public PortletConstants.ImageType getImageType() {
        return imageType;
    }

    public void setImageType(PortletConstants.ImageType imageType) {
        this.imageType = imageType;
    }
}
