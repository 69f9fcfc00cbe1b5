/* Stand-in for the platform's supervision manager (who supervises flows of a template): only the members this module
 * calls. */
package com.rentedex.ctp.common.supervise.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.supervise.CtpSuperviseDetail;
import com.rentedex.ctp.common.po.supervise.CtpSuperviseTemplateRole;
import com.rentedex.ctp.common.po.supervise.CtpSupervisor;

public interface SuperviseManager {

    /** The supervision set on the template, or null. */
    CtpSuperviseDetail getSupervise(Long templateId) throws BusinessException;

    /** The supervisors of the supervision. */
    List<CtpSupervisor> getSupervisors(Long superviseId) throws BusinessException;

    /** The supervising roles set on the template. */
    List<CtpSuperviseTemplateRole> findRoleByTemplateId(Long templateId) throws BusinessException;
}
