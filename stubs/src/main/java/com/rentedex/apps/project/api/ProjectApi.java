/* Stand-in for the project application's API: only the members this module calls. It answers from the projects
   recorded with it. */
package com.rentedex.apps.project.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.rentedex.apps.project.bo.ProjectBO;

public class ProjectApi {

    private final Map<Long, ProjectBO> projects = new ConcurrentHashMap<Long, ProjectBO>();

    public ProjectBO getProject(Long id) {
        return id == null ? null : projects.get(id);
    }

    public List<ProjectBO> findProjectsByAccountId(Long accountId) {
        List<ProjectBO> list = new ArrayList<ProjectBO>();
        for (ProjectBO p : projects.values()) {
            if (accountId == null || accountId.equals(p.getAccountId())) {
                list.add(p);
            }
        }
        return list;
    }
}
