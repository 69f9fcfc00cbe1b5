package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectDataBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * The design side of a trigger action: builds the action from the design page's values, gives
 * them back for the page, writes it to JSON (storage, export) and reads it back (load, import).
 * FormTriggerUtil collects the beans of this type by {@link #getId()}, the TriggerType key.
 */
public interface FormTriggerBaseDesignInterface {

    /** The TriggerType key. */
    String getId();

    /** The action's label. */
    String getName();

    /** The place in the lists of actions (ascending). */
    Integer getSort();

    /** Whether the action is offered at all. */
    boolean canUse();

    /** Whether forms of the type may use the action. */
    boolean canUse4FormType(Enums.FormType formType);

    /** Whether the action may go from a source form of one type to a target form of the other. */
    boolean canUse4FormType(Enums.FormType sourceType, Enums.FormType targetType);

    /** The action built from the values the design page posted. */
    FormTriggerActionBean getActionFromMap(FormTriggerBean triggerBean, Map<String, String> map) throws BusinessException;

    /** The values the design page shows for the action. */
    Map<String, Object> getParamFromAction(FormTriggerBean triggerBean, FormTriggerActionBean bean) throws BusinessException;

    /**
     * Where the action uses the field (a CheckResultEnum key); "none" when it doesn't, so that the
     * field may be deleted.
     */
    String checkFieldInActionSet(FormBean formBean, String fieldName, FormTriggerActionBean actionBean) throws BusinessException;

    /** Fills the action from its JSON (see toJsonObject); businessDataBean maps ids on import. */
    void initializeActionBean(FormTriggerActionBean actionBean, Map<String, Object> jsonMap, BusinessDataBean businessDataBean)
            throws BusinessException;

    /** The action as JSON; businessDataBean maps ids on export; forRecord for the stored record. */
    Map<String, Object> toJsonObject(FormTriggerActionBean actionBean, BusinessDataBean businessDataBean, boolean forRecord);

    /**
     * On a package install: records the organisation values the action names (its members ...)
     * that this system lacks, so that they can be redirected; valueMap describes the place.
     */
    void redirectActionBean(FormTriggerActionBean actionBean, BusinessRedirectDataBean businessRedirectDataBean, Map<String, String> valueMap)
            throws BusinessException;

    /** Applies a redirected value (orgMap: oldValue, newValue, newName) to the action. */
    void updateRedirectAction(FormTriggerActionBean actionBean, Map<String, Object> orgMap) throws BusinessException;
}
