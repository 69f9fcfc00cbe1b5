/*
 * Collects data-right annotations in two lists, one for PC and one for phone. Each add method
 * creates its list on first use, so a getter returns null until a setter or an add call has run.
 */
package com.rentedex.cap4.magic.vo;

import java.util.ArrayList;
import java.util.List;

public class DataRightEntity {
    List<RightAnnotationEntity> pcRights;
    List<RightAnnotationEntity> phoneRights;

    public List<RightAnnotationEntity> getPcRights() {
        return pcRights;
    }

    public void setPcRights(List<RightAnnotationEntity> pcRights) {
        this.pcRights = pcRights;
    }

    public List<RightAnnotationEntity> getPhoneRights() {
        return phoneRights;
    }

    public void setPhoneRights(List<RightAnnotationEntity> phoneRights) {
        this.phoneRights = phoneRights;
    }

    public void addPCRight(RightAnnotationEntity right){
        if(pcRights == null){
            pcRights = new ArrayList<>();
        }
        // A null entry is skipped, but the list is still created, so addPCRight(null) leaves an
        // empty list rather than null.
        if(right != null)
            pcRights.add(right);
    }

    public void addPhoneRight(RightAnnotationEntity right){
        if(phoneRights == null){
            phoneRights = new ArrayList<>();
        }
        if(right != null)
            phoneRights.add(right);
    }
}
