/* Stand-in for the platform's portal IframeTemplete: only the members this module calls. */
package com.rentedex.ctp.portal.section.templete;

public class IframeTemplete extends BaseSectionTemplete {

    private String scrolling;
    private String url;
    private String frameborder;
    private String height;

    public String getScrolling() {
        return scrolling;
    }

    public void setScrolling(String scrolling) {
        this.scrolling = scrolling;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFrameborder() {
        return frameborder;
    }

    public void setFrameborder(String frameborder) {
        this.frameborder = frameborder;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }
}
