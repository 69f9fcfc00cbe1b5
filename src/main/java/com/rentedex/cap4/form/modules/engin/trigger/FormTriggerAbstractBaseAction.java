package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import org.apache.commons.logging.Log;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Defaults of the trigger actions: no set-up, every task may run, nothing to do after a flow
 * summary is submitted.
 */
public abstract class FormTriggerAbstractBaseAction implements FormTriggerBaseAction {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerAbstractBaseAction.class);

    @Override
    public void init() {
    }

    @Override
    public boolean preExecute(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean,
            TriggerTaskEvent event) {
        // Subclasses that must check the record or lock the target override this; by default no
        // task is skipped.
        return true;
    }

    /**
     * Actions that reserve something when the flow summary is submitted override this; the rest
     * have nothing to do then and let the submit go on (true).
     */
    @Override
    public boolean afterColSummarySubmit(FormTriggerBean triggerBean, FormTriggerActionBean actionBean,
            Map<String, Object> param) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("action " + getId() + " has no work after the flow summary was submitted");
        }
        return true;
    }

    /**
     * The unique-field check of records the action has just inserted (the changed field, a name
     * or a list of names, plays no part for new records): "" when it passes and the records are
     * unlocked, else the message, and the inserted records are deleted again.
     */
    protected String validateUnique(FormBean toFormBean, List<FormDataMasterBean> masterBeans, Object changeField)
            throws BusinessException, SQLException {
        // Looked up before the try so that the catch can delete the inserted records too.
        CAP4FormDataManager dataManager = (CAP4FormDataManager) AppContext.getBean("cap4FormDataManager");
        String result = "";
        try {
            result = FormTriggerUtil.validateDataUnique(toFormBean, masterBeans);
            // A failed check returns its message instead of throwing, after the new records have
            // been deleted.
            if (Strings.isNotBlank(result)) {
                LOGGER.error("唯一标识校验不通过，删除新增的数据：" + result);
                dataManager.deleteMasterData(masterBeans);
            } else {
                // The beans take the unlocked state too, so callers holding them see what the
                // update stores.
                for (FormDataMasterBean dataBean : masterBeans) {
                    dataBean.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
                }
                CAP4FormDataDAO dataDAO = (CAP4FormDataDAO) AppContext.getBean("cap4FormDataDAO");
                dataDAO.updateDataState2Unlock(masterBeans);
            }
        } catch (BusinessException e) {
            LOGGER.error("唯一标识校验异常，删除新增的数据", e);
            // The inserted records are deleted before the exception goes on, so a check that
            // throws leaves none of them behind.
            dataManager.deleteMasterData(masterBeans);
            throw e;
        }
        return result;
    }
}
