/* Stand-in for the other application's ProjectBO: only the members this module calls. */
package com.rentedex.apps.project.bo;

public class ProjectBO {
    private String projectName;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

}
