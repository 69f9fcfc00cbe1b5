/*
 * Same lookup as the CAP3 variant, for the DEFAULT_FORM owner type and CAP4 forms: loads candidate
 * interface definitions of a form by business method type and returns the first one the inherited
 * checkEntityExits accepts, else null.
 */
package com.rentedex.cap4.magic.business.incision;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CAP4MagicIncisionManagerImpl extends AbstractMagicIncision {


    @Override
    public MagicEnums.ServiceOwnerType getType() {
        return MagicEnums.ServiceOwnerType.DEFAULT_FORM;
    }

    @Override
    String getServiceSubType() {
        return getType().getType();
    }

    @Override
    protected MagicInterfaceDefineEntity checkEntityExistsByFormId(MagicEnums.BusinessMethodType st, long formId, Collection<String> returnKey,List<Collection<String>> args) throws BusinessException {
        if(st == null){
            return null;
        }
        // Sorted, de-duplicated copy of the return keys; empty when returnKey is null.
        Set<String> returnSort = new TreeSet<>();
        if(returnKey != null){
            returnSort.addAll(returnKey);
        }

        List<MagicInterfaceDefineEntity> entity = null;
        if(st.getType() == MagicEnums.BusinessMethodType.RELATION_SYS.getType() ||
                st.getType() == MagicEnums.BusinessMethodType.RELATION_USER.getType()){
            //查表单内所有的关联
            FormBean fb = this.getCap4FormCacheManager().getForm(formId);
            // Flow forms query only the requested type. Other forms widen the query to the
            // requested type plus RELATION and RELATION_SYS, so a RELATION_USER request on such a
            // form can also match system or generic relation definitions.
            if(fb.isFlowForm()){
                entity = this.getMagicInterfaceDefineDao().loadDefines(formId,new int[]{st.getType()});
            }else{
                entity = this.getMagicInterfaceDefineDao().loadDefines(formId,st.getType(),MagicEnums.BusinessMethodType.RELATION.getType(),MagicEnums.BusinessMethodType.RELATION_SYS.getType());
            }

        }else{
            entity = this.getMagicInterfaceDefineDao().loadDefines(formId,new int[]{st.getType()});
        }

        if (entity == null || entity.isEmpty()) {
            return null;
        }

        // Candidates are tried in the order the DAO returns them, and the first match wins.
        for (MagicInterfaceDefineEntity e : entity) {
            boolean exits = checkEntityExits(formId, e, st, returnSort, args);
            if (exits) {
                return e;
            }
        }


        return null;
    }
}
