/* Stand-in for the platform's portal section base type: only the members this module calls (the module's sections extend it). */
package com.rentedex.ctp.portal.section;

import java.util.Map;

import com.rentedex.ctp.portal.section.templete.BaseSectionTemplete;

public abstract class BaseSectionImpl {

    public abstract String getId();

    /** The section's name as shown. */
    public abstract String getName(Map<String, String> preference);

    public abstract String getBaseName(Map<String, String> preference);

    /** The number of items of the section; null when it shows no count. */
    public abstract Integer getTotal(Map<String, String> preference);

    public abstract boolean isAllowUsed();

    /** The page script that draws the section. */
    public abstract String getResolveFunction(Map<String, String> preference);

    /** The section's content on PC. */
    public abstract BaseSectionTemplete projection(Map<String, String> preference);

    /** The section's icon; null for the standard icon. */
    public String getIcon() {
        return null;
    }

    /** Whether the member may use the section with these settings: as isAllowUsed unless a section says otherwise. */
    public boolean isAllowUserUsed(Map<String, String> preference) {
        return isAllowUsed();
    }

    /** The section's content on mobile: as on PC unless a section says otherwise. */
    public BaseSectionTemplete mProjection(Map<String, String> preference) {
        return projection(preference);
    }
}
