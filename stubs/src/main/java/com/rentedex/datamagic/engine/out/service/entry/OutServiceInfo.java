/* Stand-in for the data-service engine's description of an outside service provider: only the
 * members this module calls. */
package com.rentedex.datamagic.engine.out.service.entry;

public class OutServiceInfo {

    private String identity;
    private String name;
    private boolean enabled;
    private int sort;

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
