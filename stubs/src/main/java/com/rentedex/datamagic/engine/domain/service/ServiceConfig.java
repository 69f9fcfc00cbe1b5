/* Stand-in for the data-service engine's service definition (methods, metadata, implementations):
 * only the members this module calls. */
package com.rentedex.datamagic.engine.domain.service;

import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.mapping.ImplEntityConfig;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceConfig {

    private String businessId;
    private String version;
    private String businessType;
    private String certificateType;
    private String owner;
    private String ownerType;
    private String publicSign;
    private Integer publishStatus;
    private List<MagicDisplay> displayName = new ArrayList<MagicDisplay>();
    private List<MagicDisplay> des = new ArrayList<MagicDisplay>();
    private Metadata metadata;
    private List<ServiceMethodConfig> methodConfig = new ArrayList<ServiceMethodConfig>();
    private List<ImplEntityConfig> implsConfigs = new ArrayList<ImplEntityConfig>();
    private Map<String, Object> otherAttrs = new HashMap<String, Object>();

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

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public String getPublicSign() {
        return publicSign;
    }

    public void setPublicSign(String publicSign) {
        this.publicSign = publicSign;
    }

    public Integer getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(Integer publishStatus) {
        this.publishStatus = publishStatus;
    }

    public List<MagicDisplay> getDisplayName() {
        return displayName;
    }

    public void setDisplayName(List<MagicDisplay> displayName) {
        this.displayName = displayName;
    }

    public List<MagicDisplay> getDes() {
        return des;
    }

    public void setDes(List<MagicDisplay> des) {
        this.des = des;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public List<ServiceMethodConfig> getMethodConfig() {
        return methodConfig;
    }

    public void setMethodConfig(List<ServiceMethodConfig> methodConfig) {
        this.methodConfig = methodConfig;
    }

    public List<ImplEntityConfig> getImplsConfigs() {
        return implsConfigs;
    }

    public void setImplsConfigs(List<ImplEntityConfig> implsConfigs) {
        this.implsConfigs = implsConfigs;
    }

    public Map<String, Object> getOtherAttrs() {
        return otherAttrs;
    }

    public void setOtherAttrs(Map<String, Object> otherAttrs) {
        this.otherAttrs = otherAttrs;
    }

    public void addMethodConfig(ServiceMethodConfig config) {
        if (methodConfig == null) {
            methodConfig = new ArrayList<ServiceMethodConfig>();
        }
        methodConfig.add(config);
    }

    public void addImpl(ImplEntityConfig impl) {
        if (implsConfigs == null) {
            implsConfigs = new ArrayList<ImplEntityConfig>();
        }
        implsConfigs.add(impl);
    }

    public void addName(MagicDisplay display) {
        if (displayName == null) {
            displayName = new ArrayList<MagicDisplay>();
        }
        displayName.add(display);
    }

    public void addDes(MagicDisplay display) {
        if (des == null) {
            des = new ArrayList<MagicDisplay>();
        }
        des.add(display);
    }
}
