/* Stand-in for the platform's portal BaseSectionTemplete: only the members this module calls. */
package com.rentedex.ctp.portal.section.templete;

import java.util.ArrayList;
import java.util.List;

public class BaseSectionTemplete {

    /** Buttons at the bottom of the section: {label key, link}. */
    private final List<String[]> bottomButtons = new ArrayList<String[]>();

    public void addBottomButton(String label, String url) {
        bottomButtons.add(new String[] { label, url });
    }

    public List<String[]> getBottomButtons() {
        return bottomButtons;
    }
}
