/* Stand-in for the full-text index application's AuthorizationInfo: only the members this module calls. */
package com.rentedex.apps.index.bo;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationInfo {

    private List<Long> owner;
    private List<Long> account;
    private List<Long> department;
    private List<Long> level;
    private List<Long> team;
    private List<Long> post;

    public List<Long> getOwner() {
        return owner;
    }

    public void setOwner(List<Long> owner) {
        this.owner = owner;
    }

    public List<Long> getAccount() {
        return account;
    }

    public void setAccount(List<Long> account) {
        this.account = account;
    }

    public List<Long> getDepartment() {
        return department;
    }

    public void setDepartment(List<Long> department) {
        this.department = department;
    }

    public List<Long> getLevel() {
        return level;
    }

    public void setLevel(List<Long> level) {
        this.level = level;
    }

    public List<Long> getTeam() {
        return team;
    }

    public void setTeam(List<Long> team) {
        this.team = team;
    }

    public List<Long> getPost() {
        return post;
    }

    public void setPost(List<Long> post) {
        this.post = post;
    }
}
