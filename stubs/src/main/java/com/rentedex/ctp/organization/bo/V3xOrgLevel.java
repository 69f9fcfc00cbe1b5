/* Stand-in for the platform's organisation level (grade): only the members this module calls. */
package com.rentedex.ctp.organization.bo;

public class V3xOrgLevel extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    /** The grade's rank: 1 is the highest. */
    private Integer levelId;

    @Override
    public String getEntityType() {
        return "Level";
    }

    public Integer getLevelId() {
        return levelId;
    }

    public void setLevelId(Integer levelId) {
        this.levelId = levelId;
    }
}
