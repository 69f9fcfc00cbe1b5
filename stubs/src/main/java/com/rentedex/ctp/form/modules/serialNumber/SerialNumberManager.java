/* Stand-in for the platform's serial-number manager: only the members this module calls. */
package com.rentedex.ctp.form.modules.serialNumber;

import com.rentedex.ctp.common.exceptions.BusinessException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialNumberDAO;
import com.rentedex.ctp.form.service.FormCacheManager;

public class SerialNumberManager {

    /** State of a serial number that no form uses. */
    public static final String STATE_FREE = "0";

    private FormCacheManager formCacheManager;
    private SerialNumberDAO serialNumberDAO;

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public void setSerialNumberDAO(SerialNumberDAO serialNumberDAO) {
        this.serialNumberDAO = serialNumberDAO;
    }

    /** The serial number of the signed-in member's account with the given name. */
    public FormSerialNumberBean querySerialNumberByName(String name) {
        return formCacheManager.getSerialNumberByName(name, AppContext.currentAccountId());
    }

    /** Binds the serial numbers to the form (stored and cached). */
    public void bindingSerialNumber(List<Long> serialIds, Long formId) throws BusinessException {
        if (serialIds == null) {
            return;
        }
        for (Long id : serialIds) {
            FormSerialNumberBean bean = formCacheManager.getSerialNumber(id);
            if (bean != null) {
                bean.setFormId(formId);
                bean.setState(FormCacheManager.SERIAL_STATE_BOUND);
                serialNumberDAO.saveOrUpdate(bean.toFormSerialNumber());
                formCacheManager.addFormSerialNumberBean(id, bean);
            }
        }
    }

    /** Frees the serial number from its form. */
    public void unbindingSerialNumber(Long serialId) throws BusinessException {
        FormSerialNumberBean bean = formCacheManager.getSerialNumber(serialId);
        if (bean != null) {
            bean.setFormId(null);
            bean.setState(STATE_FREE);
            serialNumberDAO.saveOrUpdate(bean.toFormSerialNumber());
            formCacheManager.addFormSerialNumberBean(serialId, bean);
        }
    }

    /** The value the serial number shows now (without taking the next number): prefix, date part, padded number, suffix. */
    public String getJustDisPlayValue(FormSerialNumberBean bean) {
        StringBuilder sb = new StringBuilder();
        if (bean.getPrefix() != null) {
            sb.append(bean.getPrefix());
        }
        if (bean.getTextTimeFront() != null) {
            sb.append(bean.getTextTimeFront());
        }
        if (bean.getTimeDate() != null && bean.getTimeDate() > 0) {
            sb.append(timeDateValue(bean.getTimeDate()));
        }
        if (bean.getTextTimeBehind() != null) {
            sb.append(bean.getTextTimeBehind());
        }
        long value = bean.getValue() == null ? (bean.getMinValue() == null ? 1L : bean.getMinValue()) : bean.getValue();
        String number = String.valueOf(value);
        int digit = bean.getDigit() == null ? 0 : bean.getDigit();
        boolean fixed = bean.getFixLenShow() == null || bean.getFixLenShow() != 0;
        if (fixed) {
            while (number.length() < digit) {
                number = "0" + number;
            }
        }
        sb.append(number);
        if (bean.getSuffix() != null) {
            sb.append(bean.getSuffix());
        }
        return sb.toString();
    }

    /** The date part of a serial number: 1 year, 2 year and month, 3 full date. */
    private static String timeDateValue(int timeDate) {
        String pattern;
        switch (timeDate) {
            case 1:
                pattern = "yyyy";
                break;
            case 2:
                pattern = "yyyyMM";
                break;
            default:
                pattern = "yyyyMMdd";
                break;
        }
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
