/*
 * Finds the first stored interface definition of a CAP3 form that matches a business method type,
 * return keys and arguments. It picks which method types to load from the definition DAO, then
 * hands each candidate to the inherited checkEntityExits and returns the first that passes, or
 * null. formCacheManager must be injected before relation lookups, the only path that reads the
 * form.
 */
package com.rentedex.cap4.magic.business.incision;

import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CAP3MagicIncisionManagerImpl extends AbstractMagicIncision {


    /**
     * Injected through the setter and used only to read the form type for relation lookups.
     */
    private FormCacheManager formCacheManager;

    @Override
    public MagicEnums.ServiceOwnerType getType() {
        return MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3;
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
        // The TreeSet sorts the return keys and drops duplicates, so the caller's key order does
        // not affect matching; a null returnKey gives an empty set.
        Set<String> returnSort = new TreeSet<>();
        if(returnKey != null){
            returnSort.addAll(returnKey);
        }

        List<MagicInterfaceDefineEntity> entity = null;
        if(st.getType() == MagicEnums.BusinessMethodType.RELATION_SYS.getType() ||
                st.getType() == MagicEnums.BusinessMethodType.RELATION_USER.getType()){
            //查表单内所有的关联
            FormBean fb = formCacheManager.getForm(formId);
            // Process forms load only the requested relation type; other forms also load generic
            // RELATION definitions, so on a non-process form a RELATION_SYS request can match a
            // plain RELATION entry.
            if(fb.getFormType() == Enums.FormType.processesForm.getKey()){
                entity = this.getMagicInterfaceDefineDao().loadDefines(formId,new int[]{st.getType()});
            }else{
                entity = this.getMagicInterfaceDefineDao().loadDefines(formId,new int[]{st.getType(),MagicEnums.BusinessMethodType.RELATION.getType()});
            }

        }else{
            entity = this.getMagicInterfaceDefineDao().loadDefines(formId,new int[]{st.getType()});
        }

        if (entity == null || entity.isEmpty()) {
            return null;
        }


        for (MagicInterfaceDefineEntity e : entity) {
            boolean exits = checkEntityExits(formId, e, st, returnSort, args);
            if (exits) {
                return e;
            }
        }


        return null;
    }

    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }
}
