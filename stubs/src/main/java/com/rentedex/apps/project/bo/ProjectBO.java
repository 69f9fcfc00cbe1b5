/* Stand-in for the project application's ProjectBO: only the members this module calls. */
package com.rentedex.apps.project.bo;

public class ProjectBO {

    private String projectName;
    private Long id;
    private Long accountId;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }
}
