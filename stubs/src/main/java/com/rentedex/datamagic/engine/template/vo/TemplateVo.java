/* Stand-in for the data-service engine's generated template or method body: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.template.vo;

import java.util.HashSet;
import java.util.Set;

public class TemplateVo {

    private String businessId;
    private String version;
    private String content;
    private Set<String> dependences = new HashSet<String>();

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Set<String> getDependences() {
        return dependences;
    }

    public void setDependences(Set<String> dependences) {
        this.dependences = dependences;
    }
}
