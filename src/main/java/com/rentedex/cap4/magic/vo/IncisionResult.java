/*
 * Holds the outcome of an incision step: interface definitions and reflection relations, each
 * keyed by its own id, plus the ids of interfaces that already exist and an integer type. The add
 * methods create both maps lazily, and a later put with the same id replaces the earlier entry.
 */
package com.rentedex.cap4.magic.vo;

import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Desc : 埋点结果
 */
public class IncisionResult{

    private int type;

    Map<Long, MagicInterfaceDefineEntity> interfaces;

    Map<Long, MagicReflectionRelationPO> reflections;

    public Map<Long, MagicInterfaceDefineEntity> getInterfaces() {
        // Before any interface is added, callers get an empty, unmodifiable map instead of null.
        // getReflections has no such fallback and can return null.
        if(interfaces == null)
            return Collections.emptyMap();
        return interfaces;
    }

    /**
     * Created eagerly, unlike the two maps, so adding ids never needs a null check.
     */
    Set<Long> existsInterfaces = new HashSet<Long>();

    public void setInterfaces(Map<Long, MagicInterfaceDefineEntity> interfaces) {
        this.interfaces = interfaces;
    }

    public Map<Long, MagicReflectionRelationPO> getReflections() {
        return reflections;
    }

    public void setReflections(Map<Long, MagicReflectionRelationPO> reflections) {
        this.reflections = reflections;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void addExistsInterface(Long id){
        existsInterfaces.add(id);
    }

    public Set<Long> getExistsInterfaces(){
        return existsInterfaces;
    }

    public void addReflection(MagicReflectionRelationPO po){
        if(reflections == null){
            reflections  = new HashMap<Long,MagicReflectionRelationPO>();
        }
        if(po != null){
            reflections.put(po.getId(),po);
        }
    }

    public void addInterface(MagicInterfaceDefineEntity entity){
        if(interfaces == null){
            interfaces  = new HashMap<Long,MagicInterfaceDefineEntity>();
        }
        if(entity != null)
            interfaces.put(entity.getId(),entity);
    }
}
