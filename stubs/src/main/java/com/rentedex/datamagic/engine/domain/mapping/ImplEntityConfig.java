/* Stand-in for the data-service engine's implementation entry of a service: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.domain.mapping;

public class ImplEntityConfig {

    private String implId;
    private String path;

    public String getImplId() {
        return implId;
    }

    public void setImplId(String implId) {
        this.implId = implId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
