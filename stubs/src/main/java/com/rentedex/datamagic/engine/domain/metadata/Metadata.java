/* Stand-in for the data-service engine's metadata set of a service: only the members this module
 * calls. */
package com.rentedex.datamagic.engine.domain.metadata;

import java.util.ArrayList;
import java.util.List;

public class Metadata {

    private String businessId;
    private String version;
    private List<MetadataConfig> metadatas = new ArrayList<MetadataConfig>();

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

    public List<MetadataConfig> getMetadatas() {
        return metadatas;
    }

    public void setMetadatas(List<MetadataConfig> metadatas) {
        this.metadatas = metadatas;
    }

    public void addConfig(MetadataConfig config) {
        if (metadatas == null) {
            metadatas = new ArrayList<MetadataConfig>();
        }
        metadatas.add(config);
    }
}
