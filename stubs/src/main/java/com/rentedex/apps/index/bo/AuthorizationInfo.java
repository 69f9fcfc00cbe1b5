/* Stand-in for the other application's AuthorizationInfo: only the members this module calls. */
package com.rentedex.apps.index.bo;

import java.util.ArrayList;

public class AuthorizationInfo {
    private ArrayList<Long> owner;
    private ArrayList<Long> account;
    private ArrayList<Long> department;
    private ArrayList<Long> level;
    private ArrayList<Long> team;
    private ArrayList<Long> post;

    public ArrayList<Long> getOwner() {
        return owner;
    }

    public void setOwner(ArrayList<Long> owner) {
        this.owner = owner;
    }

    public ArrayList<Long> getAccount() {
        return account;
    }

    public void setAccount(ArrayList<Long> account) {
        this.account = account;
    }

    public ArrayList<Long> getDepartment() {
        return department;
    }

    public void setDepartment(ArrayList<Long> department) {
        this.department = department;
    }

    public ArrayList<Long> getLevel() {
        return level;
    }

    public void setLevel(ArrayList<Long> level) {
        this.level = level;
    }

    public ArrayList<Long> getTeam() {
        return team;
    }

    public void setTeam(ArrayList<Long> team) {
        this.team = team;
    }

    public ArrayList<Long> getPost() {
        return post;
    }

    public void setPost(ArrayList<Long> post) {
        this.post = post;
    }

}
