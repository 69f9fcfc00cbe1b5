/*
 * Static helpers behind the left-to-right field pickers. A lazily built registry maps the name of
 * each ComponentLeft2Right Spring bean to the bean and to the filter object it returned at load
 * time. Implementations look up that filter and pass it, with a form's fields, to
 * filterFormFieldBean, then turn the fields that pass into view objects with convertFields2Vos. A
 * second path filters each table's fields by input type from a FieldFilterParamVO and returns them
 * grouped by table name or flattened.
 */
package com.rentedex.cap4.form.modules.component.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.component.ComponentLeft2Right;
import com.rentedex.cap4.form.modules.component.Left2RightFilterVO;
import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FieldFilterParamVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 过滤器的工具类
 */
public class Left2RightUtil {

    private final static Log LOGGER = CtpLogFactory.getLog(Left2RightUtil.class);

    /**
     * 过滤类的装载器，避免每次使用都装载一次
     */
    private static Map<String, ComponentLeft2Right> left2RightMap = new HashMap<String, ComponentLeft2Right>();

    /**
     * init fills this map in step with left2RightMap, so getFilterVO returns the object each
     * bean's getFilterVO gave once at load time, not a new one per call.
     */
    private static Map<String, Left2RightFilterVO> filterVOMap = new HashMap<String, Left2RightFilterVO>();

    private static void init(){
        // A non-empty left2RightMap marks the registry as loaded. If no beans are found, both maps
        // stay empty and every later call queries Spring again.
        if(!left2RightMap.isEmpty()){
            return;
        }
        Map<String, ComponentLeft2Right> springMap = AppContext.getBeansOfType(ComponentLeft2Right.class);
        for(Map.Entry<String, ComponentLeft2Right>  entry : springMap.entrySet()){
            // Entries are keyed by getName(), not by the Spring bean id, so when two beans share a
            // name only the one iterated last is kept.
            left2RightMap.put(entry.getValue().getName(), entry.getValue());
            filterVOMap.put(entry.getValue().getName(), entry.getValue().getFilterVO());
        }
    }

    /**
     * 得到过滤器的实现类
     * @param name  过滤器的name
     */
    public static ComponentLeft2Right get(String name){
        init();
        return left2RightMap.get(name);
    }

    /**
     * 得到过滤VO类
     * @param name 过滤器的name
     */
    public static Left2RightFilterVO getFilterVO(String name){
        init();
        return filterVOMap.get(name);
    }

    public static List<FormFieldBean> filterFormFieldBean(FormBean formBean, Left2RightFilterVO vo) throws BusinessException {
        return filterFormFieldBean(formBean.getAllFieldBeans(), vo);
    }

    /**
     * 过滤字段
     *
     * @param fieldBeans 要过滤的字段列表
     * @param vo         过滤依照
     */
    public static List<FormFieldBean> filterFormFieldBean(List<FormFieldBean> fieldBeans, Left2RightFilterVO vo) throws BusinessException {
        List<FormFieldBean> results = new ArrayList<>();
        if (Strings.isNotEmpty(fieldBeans)) {
            for (FormFieldBean fieldBean : fieldBeans) {
                // The checks run in this order and the first match skips the field. A field must
                // pass all of them to be added at the end.
                if (vo.isFilterTextArea() && Enums.FieldType.LONGTEXT.getKey().equalsIgnoreCase(fieldBean.getFieldType())) {//过滤多行文本
                    continue;
                }
                FormFieldComEnum comEnum = fieldBean.getInputTypeEnum();
                if (vo.isFilterAttr()) {//过滤附件/图片字段
                    if(fieldBean.isAttachment() &&
                            (!comEnum.getKey().equals(FormFieldComEnum.EXTEND_IMAGE.getKey()) || vo.isFilterImage())) {
                        continue;
                    }
                }
                if (vo.isFilterLbs()) {//过滤lbs类字段
                    if(fieldBean.isLbs()) {
                        if(vo.isNotFilterMapLocate() && comEnum == FormFieldComEnum.MAP_LOCATE ) {
                            // A map-locate field kept here is added at once, so it never reaches
                            // the flow-deal-option and custom-control checks below.
                            results.add(fieldBean);
                        }
                        continue;
                    }
                }
                if (vo.isFilterFlowDealOption() && comEnum == FormFieldComEnum.FLOWDEALOPITION) {//流程处理意见
                    continue;
                }
                if(fieldBean.isCustomerCtrl() && vo.isFilterCustom()) {//过滤自定义控件
                    continue;
                }
                results.add(fieldBean);
            }
        }
        return results;
    }


    /**
     * 字段列表转换成Left2RightVO列表
     * @param fieldBeans
     * @param needTableName
     */
    public  static List<Left2RightVO> convertFields2Vos(List<FormFieldBean> fieldBeans, boolean needTableName){
        List<Left2RightVO> vos = new ArrayList<>();
        for (FormFieldBean fieldBean : fieldBeans) {
            Left2RightVO vo = new Left2RightVO(fieldBean, needTableName);
            vos.add(vo);
        }
        return vos;
    }

    public static List<FormFieldBean> filterFormFieldBean(FieldFilterParamVO paramVO) throws BusinessException {
        // The LinkedHashMap keeps insertion order, so the flattened list holds the fields table by
        // table in the order the map was filled.
        Map<String, List<FormFieldBean>> map = filterFormFieldBeanByTable(paramVO);
        List<FormFieldBean> fieldBeans = new ArrayList<>();
        if(!map.isEmpty()){
            for(Map.Entry<String, List<FormFieldBean>> et : map.entrySet()){
                fieldBeans.addAll(et.getValue());
            }
        }
        return fieldBeans;
    }

    public static Map<String, List<FormFieldBean>> filterFormFieldBeanByTable(FieldFilterParamVO paramVO) throws BusinessException {
        Map<String, List<FormFieldBean>> map = new LinkedHashMap<>();
        FormBean formBean = paramVO.getFormBean();
        // Without a form the result is an empty map, not null.
        if (formBean == null) {
            return map;
        }
        FormTableBean tableBean = paramVO.getTableBean();
        if (tableBean == null) {
            List<FormTableBean> tableBeans = formBean.getTableList();
            for (FormTableBean table : tableBeans) {
                // Collect tables are left out unless isNeedCollectTable is true. Tables that share
                // a name overwrite one another in the map.
                if(!paramVO.isNeedCollectTable() && table.isCollectTable()){
                    continue;
                }
                map.put(table.getTableName(), filterFieldBean(paramVO, table));
            }
        } else {
            map.put(tableBean.getTableName(), filterFieldBean(paramVO, tableBean));
        }
        return map;
    }

    private static List<FormFieldBean> filterFieldBean(FieldFilterParamVO paramVO, FormTableBean tableBean) throws BusinessException {
        List<FormFieldBean> results = new ArrayList<>();
        List<FormFieldBean> fieldBeans = tableBean.getFields();
        for(FormFieldBean fieldBean : fieldBeans){
            if(filterInputType(paramVO.getInputTypes(), paramVO.isSaveInput(), fieldBean)){
                continue;
            }
            results.add(fieldBean);
        }
        return results;
    }

    private static boolean filterInputType(List<String> inputTypes, boolean saveInput, FormFieldBean fieldBean) throws BusinessException {
        if (Strings.isNotEmpty(inputTypes) && inputTypes.contains(fieldBean.getInputTypeEnum().getKey())) {
            // A listed input type excludes the field only when saveInput is false. For example,
            // with the field's key in inputTypes, saveInput false drops the field and saveInput
            // true keeps it. Fields whose key is not listed are always kept.
            return !saveInput;
        }
        return false;
    }
}
