/* Stand-in for the platform's portlet constants: only the members this module calls. */
package com.rentedex.ctp.portal.portlet;

public class PortletConstants {

    /** Where a portlet's link opens. */
    public enum UrlType {
        workspace, open
    }

    /** Tile sizes (stored by ordinal). */
    public enum PortletSize {
        small, middle, large
    }

    /** Kinds of tile image. */
    public enum ImageType {
        system, custom
    }
}
