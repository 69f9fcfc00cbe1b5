/* Stand-in for the platform's persistent-object base class: only the members this module calls. */
package com.rentedex.ctp.common.po;

import java.io.Serializable;

import com.rentedex.ctp.util.UUIDLong;

public abstract class BasePO implements Serializable {

    private static final long serialVersionUID = 1L;

    protected Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Gives the object a new id when it has none yet. */
    public void setIdIfNew() {
        if (this.id == null) {
            this.id = UUIDLong.longUUID();
        }
    }

    /** Gives the object a new id, whatever it held. */
    public void setNewId() {
        this.id = UUIDLong.longUUID();
    }

    public boolean isNew() {
        return this.id == null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass() || id == null) {
            return false;
        }
        return id.equals(((BasePO) obj).id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
