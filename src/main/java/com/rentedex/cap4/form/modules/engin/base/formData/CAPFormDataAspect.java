/*
 * Around advice for methods annotated with CAPFormDataCacheRemove that keeps cached form data in
 * step with writes. Before the target runs, it works out the table names involved, either from a
 * form bean argument or from the data beans or ids argument, and registers them with
 * TrackTableListener_CAP4Dynamic for insert, update and delete. After the target returns, it
 * evicts either every cached entry of the form id or the individual master ids it collected. Both
 * the cap4 and the ctp form bean types are handled along the same paths.
 */
package com.rentedex.cap4.form.modules.engin.base.formData;

import com.rentedex.cap4.cache.TrackTableListener_CAP4Dynamic;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMSQLOperation;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
@SuppressWarnings(value = "all")
public class CAPFormDataAspect {


    private CAP4FormCacheManager cap4FormCacheManager;

    private FormCacheManager formCacheManager;

    private CAPFormDataCacheManager capFormDataCacheManager;

    /**
     * Eviction runs only after proceed returns normally, so a target that throws leaves the cache
     * untouched while the table tracking done beforehand stays registered.
     */
    @Around(value = "@annotation(com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheRemove)")
    public Object removeCache(ProceedingJoinPoint playJoin) throws Throwable {
        MethodSignature methodSignature  = (MethodSignature)playJoin.getSignature();
        CAPFormDataCacheRemove capFormDataCacheRemove = methodSignature.getMethod().getAnnotation(CAPFormDataCacheRemove.class);
        //获取请求参数
        Object[] args = playJoin.getArgs();
        List<String> masterIds  = new ArrayList<>();
        String[] tableArray = null;
        Long formId = null;
        //如果注解根据formid删除缓存
        if (capFormDataCacheRemove.byFormId()) {
            // formBeanPosition is a 1-based argument index, so position 1 reads args[0]; -1 gives
            // null, which getFormTableArray rejects with a BusinessException, so byFormId needs a
            // real position.
            Object formObj = capFormDataCacheRemove.formBeanPosition() == -1 ? null : args[capFormDataCacheRemove.formBeanPosition() - 1];
            tableArray = getFormTableArray(formObj);
            formId = getFormId(formObj);
        }else{//通过传进来的数据参数获取
            tableArray = operationByDataBean(capFormDataCacheRemove, args, masterIds);
        }
        // Null when the form argument is of neither bean type, in which case no tables are
        // registered but the call still proceeds.
        if (tableArray != null) {
            // The same table array is registered for all three operation kinds before the target
            // method is invoked.
            TrackTableListener_CAP4Dynamic.putTrackTableInfo(JMSQLOperation.Insert, tableArray);
            TrackTableListener_CAP4Dynamic.putTrackTableInfo(JMSQLOperation.Update, tableArray);
            TrackTableListener_CAP4Dynamic.putTrackTableInfo(JMSQLOperation.Delete, tableArray);
        }
        // Proceeds with the same argument array that was inspected above.
        Object obj = playJoin.proceed(args);

        if (capFormDataCacheRemove.byFormId()) {
            //根据formid删除缓存
            if (formId != null) {
                capFormDataCacheManager.removeByFormId(formId);
            }
        }else{//删除单个缓存
            // masterIds is only filled on the data-bean path; when it is empty no eviction
            // happens.
            if (Strings.isNotEmpty(masterIds)) {
                capFormDataCacheManager.remove(masterIds.toArray(new String[masterIds.size()]));
            }
        }
        return obj;
    }

    /***
     *
     * @說明:根据data参数收集数据id并获取表名数组
     * @param capFormDataCacheRemove
     * @param args
     * @param masterIds
     * @return
     */
    private String[] operationByDataBean(CAPFormDataCacheRemove capFormDataCacheRemove, Object[] args, List<String> masterIds) throws BusinessException {
        String[] tableArray = null;
        // dataBeanPosition is also 1-based; with no arguments at all, data is null.
        Object data = args.length >0 ? args[capFormDataCacheRemove.dataBeanPosition() - 1] : null;

        // In byId mode the data argument holds ids rather than beans, so table names must come
        // from a separate form bean argument.
        if (capFormDataCacheRemove.byId()){
            if (data instanceof List){
                // A list argument contributes each element as an id; any other value contributes
                // its String.valueOf form.
                masterIds.addAll( (List<String>) data);
            }else{
                masterIds.add(String.valueOf(data));
            }
            Object formObj = capFormDataCacheRemove.formBeanPosition() == -1 ? null : args[capFormDataCacheRemove.formBeanPosition() - 1];

            tableArray = getFormTableArray(formObj);
        }else{
            List dataBeans;
            if (data instanceof List){
                dataBeans = (List<Object>) data;
            }else{
                dataBeans = new ArrayList<>(1);
                dataBeans.add(data);
            }
            // formIds keeps each form's tables from being added more than once; e.g. three beans
            // of form 7 add three master ids but form 7's table names only once.
            Set<Long> formIds  = new HashSet<>();
            List<String> tableList = new ArrayList<>();
            for (Object obj : dataBeans) {
                // Elements of neither master bean type are skipped, adding no id and no tables.
                if (obj instanceof FormDataMasterBean) {
                    FormDataMasterBean formDataMasterBean = (FormDataMasterBean) obj;
                    masterIds.add(formDataMasterBean.getId().toString());
                    if (!formIds.contains(formDataMasterBean.getFormTable().getFormId())) {
                        FormBean formBean = cap4FormCacheManager.getForm(formDataMasterBean.getFormTable().getFormId());
                        tableList.addAll(formBean.getAllTableName());
                        formIds.add(formDataMasterBean.getFormTable().getFormId());
                    }
                }else if (obj instanceof com.rentedex.ctp.form.bean.FormDataMasterBean) {
                    com.rentedex.ctp.form.bean.FormDataMasterBean formDataMasterBean = (com.rentedex.ctp.form.bean.FormDataMasterBean) obj;
                    masterIds.add(formDataMasterBean.getId().toString());
                    if (!formIds.contains(formDataMasterBean.getFormTable().getFormId())) {
                        com.rentedex.ctp.form.bean.FormBean formBean = formCacheManager.getForm(formDataMasterBean.getFormTable().getFormId());
                        // The ctp bean's tables come through formCacheManager and
                        // getCAP3TableArray instead of getAllTableName.
                        tableList.addAll(Arrays.asList(getCAP3TableArray(formBean)));
                        formIds.add(formDataMasterBean.getFormTable().getFormId());
                    }
                }
            }
            tableArray = tableList.toArray(new String[tableList.size()]);
        }

        return tableArray;
    }

    /***
     *
     * @說明:获取表数组
     * @param formObj
     * @return
     */
    private String[] getFormTableArray(Object formObj) throws BusinessException {
        String[] tableArray = null;
        // Both byFormId and byId reach this with formBeanPosition -1 as null, so a missing
        // position fails here before the target is called.
        if (formObj == null) {
            throw new BusinessException("annotation remove form data cache form bean position is error");
        }

        if (formObj instanceof FormBean) {
            FormBean formBean = (FormBean) formObj;
            tableArray = formBean.getAllTableNameArray();
        } else if (formObj instanceof com.rentedex.ctp.form.bean.FormBean) {
            com.rentedex.ctp.form.bean.FormBean formBean = (com.rentedex.ctp.form.bean.FormBean) formObj;
            tableArray = getCAP3TableArray(formBean);
        }

        // Null for an unrecognised type; removeCache then skips table registration.
        return tableArray;
    }

    /***
     *
     * @說明:根据formBean和传进来的参数类型获取formid
     * @param formObj
     * @return
     */
    private Long getFormId(Object formObj) throws BusinessException {
        Long formId = null;
        if (formObj == null) {
            throw new BusinessException("annotation remove form data cache form bean position is error");
        }

        if (formObj instanceof FormBean) {
            formId = ((FormBean) formObj).getId();
        } else if (formObj instanceof com.rentedex.ctp.form.bean.FormBean) {
            formId = ((com.rentedex.ctp.form.bean.FormBean) formObj).getId();
        }
        // Null for an unrecognised type, which makes removeCache skip removeByFormId.
        return formId;
    }


    /***
     *
     * @說明:获取CAP3表单的表名数组
     * @param formBean
     * @return
     */
    private String[] getCAP3TableArray(com.rentedex.ctp.form.bean.FormBean formBean) {
        // Table names are copied in list order into an array of the same size.
        List<FormTableBean> tableBeanList = formBean.getTableList();
        String[]  tableArray = new String[tableBeanList.size()];
        int i = 0;
        for (FormTableBean tableBean : tableBeanList) {
            tableArray[i] = tableBean.getTableName();
            i++;
        }
        return tableArray;
    }


    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public void setCapFormDataCacheManager(CAPFormDataCacheManager capFormDataCacheManager) {
        this.capFormDataCacheManager = capFormDataCacheManager;
    }
}
