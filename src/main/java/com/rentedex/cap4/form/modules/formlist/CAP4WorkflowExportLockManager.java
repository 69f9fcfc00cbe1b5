/*
 * Contract for a per-member flag that stops one member's workflow exports from overlapping.
 */
package com.rentedex.cap4.form.modules.formlist;

public interface CAP4WorkflowExportLockManager {
    
    boolean doLock(Long memberId);
    
    void unlock(Long memberId);
    
    boolean isLock(Long memberId);

}
