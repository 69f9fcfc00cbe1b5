/* Stand-in for the data-service engine's record tying a generated class token to a business id and
 * version: only the members this module calls. */
package com.rentedex.datamagic.engine.vo;

public class ArticulatedRecords {

    private String recordId;
    private String classToken;
    private String businessId;
    private String version;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getClassToken() {
        return classToken;
    }

    public void setClassToken(String classToken) {
        this.classToken = classToken;
    }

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

    /** The business id, under the name the persistence side uses. */
    public String getRentedexBusinessId() {
        return businessId;
    }

    public void setRentedexBusinessId(String rentedexBusinessId) {
        this.businessId = rentedexBusinessId;
    }

    /** The version, under the name the persistence side uses. */
    public String getSeeyonversion() {
        return version;
    }

    public void setSeeyonversion(String version) {
        this.version = version;
    }
}
