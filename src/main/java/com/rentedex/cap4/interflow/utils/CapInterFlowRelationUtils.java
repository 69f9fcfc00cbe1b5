/*
 * Selects the fields of a form that may be mapped to CAP3, by dropping fields whose final control
 * type is in a block list and, for external-write fields, the flow title, long text and, outside
 * triggers, multi-attachment formats. Kept fields are cloned, their input type set to the final
 * control type, and external-write select or radio fields take their enum settings from the format
 * enum. convertFields runs that filter and wraps each result in a Left2RightVO for display, while
 * filterAndConvertUniqueFields applies the same block list and enum rules to each group of the
 * form's unique fields. The shared filters array is the common base of every block list.
 */
package com.rentedex.cap4.interflow.utils;

import com.rentedex.cap4.form.modules.component.Left2RightVO;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.bean.FormFieldComBean;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * <p>工具类</p>
 * <p>表单-对外协同-表单被引用</p>
 * <p>表单-对外协同-数据回填</p>
 * <p>表单-表单触发</p>
 */
public class CapInterFlowRelationUtils {

  /**
   * Only used to log a clone failure while filtering mapping fields.
   */
  private static final Log LOGGER = CtpLogFactory.getLog(CapInterFlowRelationUtils.class);

  /**
   * 构造函数
   */
  private CapInterFlowRelationUtils() {
  }

  /**
   * 转换表单字段
   *
   * @param fb       表单元数据
   * @param type     类型
   * @param retOwner 值使用表名.字段附
   * @return {@link List}<{@link Left2RightVO}>
   */
  public static List<Left2RightVO> convertFields(FormBean fb, String type, boolean retOwner) {
    List<FormFieldBean> fieldBeanList = new LinkedList<FormFieldBean>();
    // Passing null for the condition list collects only the mapping fields.
    filterCAP3MappingFields(fb, fieldBeanList, null, type);
    List<Left2RightVO> result = new ArrayList<Left2RightVO>(fieldBeanList.size());
    Left2RightVO item = null;
    for (FormFieldBean ffb : fieldBeanList) {
      item = new Left2RightVO();
      item.setFieldType(ffb.getFinalFieldType());
      item.setInputType(ffb.getFinalInputType());
      item.setName(ffb.getDisplay());
      if (!retOwner) {
        item.setValue(ffb.getName());
      } else {
        // With retOwner the value is qualified as "ownerTable.fieldName" instead of the bare field
        // name.
        item.setValue(ffb.getOwnerTableName() + "." + ffb.getName());
      }
      item.setOwnerTable(ffb.getOwnerTableName());
      if (ffb.isMasterField()) {
        // Master fields show their table name; any other field is labelled "重复表" plus its owner
        // table index, for example index 2 gives "重复表2".
        item.setOwnerTableDisplay(ffb.getOwnerTableName());
      } else {
        item.setOwnerTableDisplay("重复表" + ffb.getOwnerTableIndex());
      }
      result.add(item);
    }
    return result;
  }

  /**
   * 字段过滤
   */
  public static final FormFieldComBean.FormFieldComEnum[] filters = {
          FormFieldComBean.FormFieldComEnum.HANDWRITE
          , FormFieldComBean.FormFieldComEnum.LINE_NUMBER
          , FormFieldComBean.FormFieldComEnum.BARCODE
          , FormFieldComBean.FormFieldComEnum.EXTEND_EXCHANGETASK
          , FormFieldComBean.FormFieldComEnum.EXTEND_QUERYTASK
          , FormFieldComBean.FormFieldComEnum.CUSTOM_CONTROL
          , FormFieldComBean.FormFieldComEnum.CUSTOM_PLAN
          , FormFieldComBean.FormFieldComEnum.PREPAREWRITE
          , FormFieldComBean.FormFieldComEnum.EXTEND_PROJECT
          , FormFieldComBean.FormFieldComEnum.LABLE};

  /**
   * 构建表单唯一标识字段列表
   *
   * @param targetFormBean 表单对象
   * @return {@link List}<{@link List}<{@link FormFieldBean}>>
   */
  public static List<List<FormFieldBean>> filterAndConvertUniqueFields(FormBean targetFormBean) {
    // An empty list is returned when the form has no unique field groups.
    List<List<FormFieldBean>> uniqueFieldList = new ArrayList<List<FormFieldBean>>();
    List<List<String>> uniqueFields = targetFormBean.getUniqueFieldList();
    if (Strings.isNotEmpty(uniqueFields)) {
      try {
        Set<FormFieldComBean.FormFieldComEnum> filterStr = new HashSet<FormFieldComBean.FormFieldComEnum>(Arrays.asList(filters));
        // Unlike filterCAP3MappingFields, opinion, map locate and map photo are excluded here
        // whatever the caller's type.
        filterStr.add(FormFieldComBean.FormFieldComEnum.FLOWDEALOPITION);
        filterStr.add(FormFieldComBean.FormFieldComEnum.MAP_LOCATE);
        filterStr.add(FormFieldComBean.FormFieldComEnum.MAP_PHOTO);
        for (List<String> fields : uniqueFields) {
          List<FormFieldBean> uniques = new ArrayList<FormFieldBean>();
          for (String field : fields) {
            FormFieldBean fieldBean = targetFormBean.getFieldBeanByName(field);
            // Cloning lets the input type and enum settings be overwritten without changing the
            // form's own field bean.
            FormFieldBean fieldBeanClone = (FormFieldBean) fieldBean.clone();
            String finalInputType = fieldBeanClone.getFinalInputType(true);
            fieldBeanClone.setInputType(finalInputType);
            FormFieldComBean.FormFieldComEnum finalInputEnum = FormFieldComBean.FormFieldComEnum.getEnumByKey(finalInputType);
            if (!filterStr.contains(finalInputEnum)) {
              // Select and radio fields take their enum id, level and final-child flag from the
              // format enum. Here this applies only to OUTWRITE fields.
              if (FormFieldComBean.FormFieldComEnum.OUTWRITE.equals(fieldBean.getInputTypeEnum())
                      && (FormFieldComBean.FormFieldComEnum.SELECT.equals(finalInputEnum)
                      || FormFieldComBean.FormFieldComEnum.RADIO.equals(finalInputEnum))) {
                fieldBeanClone.setEnumId(fieldBeanClone.getFormatEnumId());
                fieldBeanClone.setEnumLevel(fieldBeanClone.getFormatEnumLevel());
                fieldBeanClone.setIsFinalChild(fieldBeanClone.isFormatEnumIsFinalChild());
              }
              uniques.add(fieldBeanClone);
            }
          }
          // A group is added even if every field in it was filtered out, so one unique group maps
          // to one inner list.
          uniqueFieldList.add(uniques);
        }
      } catch (CloneNotSupportedException e) {

      }
    }
    // If a clone fails, the loop stops and the groups gathered before the failure are returned.
    return uniqueFieldList;
  }


  /**
   * 映射给CAP3(除去自动计算) 过滤
   *
   * @param formBean            原表单
   * @param fieldList           非过滤字段列表
   * @param conditionFieldList  非过滤条件字段列表
   * @param type                类型
   */
  public static void filterCAP3MappingFields(FormBean formBean, List<FormFieldBean> fieldList,
                                       List<FormFieldBean> conditionFieldList, String type) {

    // External org-model control types; fields of these raw input types are kept only when their
    // external type is 0.
    Set<FormFieldComBean.FormFieldComEnum> outOrgField = new HashSet<FormFieldComBean.FormFieldComEnum>();
    //外部对象组织模型控件
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_MEMBER);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_MULTI_MEMBER);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_DEPARTMENT);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_MULTI_DEPARTMENT);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_POST);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_MULTI_POST);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_LEVEL);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_MULTI_LEVEL);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_ACCOUNT);
    outOrgField.add(FormFieldComBean.FormFieldComEnum.EXTEND_MULTI_ACCOUNT);

    //需要过滤的控件类型
    Set<FormFieldComBean.FormFieldComEnum> filterStr = new HashSet<FormFieldComBean.FormFieldComEnum>(Arrays.asList(filters));

    //触发或未指定类型时，过滤意见、地图定位和地图拍照
    if ("trigger".equals(type) || Strings.isBlank(type)) {
      filterStr.add(FormFieldComBean.FormFieldComEnum.FLOWDEALOPITION);
      filterStr.add(FormFieldComBean.FormFieldComEnum.MAP_LOCATE);
      filterStr.add(FormFieldComBean.FormFieldComEnum.MAP_PHOTO);
    }

    List<FormFieldBean> allFields = formBean.getAllFieldBeans();
    try {
      for (FormFieldBean field : allFields) {
        // Fields are judged by their final control type, which the clone also takes on below.
        String finalInputType = field.getFinalInputType(true);
        //没有最终控件类型的字段跳过
        if (finalInputType == null) {
          continue;
        }
        //外部写入控件：过滤流程标题、超文本和CAP3没有的多附件类型
        if (FormFieldComBean.FormFieldComEnum.OUTWRITE.equals(field.getInputTypeEnum())) {
          if ("flowTitle".equals(field.getFormatType())) {
            continue;
          }
          if(field.getFieldType().equals(Enums.FieldType.LONGTEXT.getKey())){
            continue;
          }
          // Multi-attachment formats are dropped for any type other than "trigger", so a blank
          // type drops them too while "trigger" keeps them.
          if(!"trigger".equals(type) && Strings.isNotBlank(field.getFormatType())){
            if("multiattachment".equals(field.getFormatType())){
              continue;
            }
          }
        }
        FormFieldComBean.FormFieldComEnum finalInputEnum = FormFieldComBean.FormFieldComEnum.getEnumByKey(finalInputType);
        if (!filterStr.contains(finalInputEnum)) {
          //外部对象组织模型控件只保留外部类型为0的
          if (!outOrgField.contains(field.getInputTypeEnum()) || field.getExternalType().intValue() == 0) {
            // The clone is what gets the final input type and enum changes, leaving the form's
            // field bean as it was.
            FormFieldBean ffb = (FormFieldBean) field.clone();
            //使用最终控件类型
            ffb.setInputType(finalInputType);
            if (FormFieldComBean.FormFieldComEnum.OUTWRITE.equals(field.getInputTypeEnum())) {
              if (FormFieldComBean.FormFieldComEnum.SELECT.equals(finalInputEnum)
                      || FormFieldComBean.FormFieldComEnum.RADIO.equals(finalInputEnum)) {
                // Only external-write fields whose final type is select or radio switch to the
                // format enum's id, level and final-child flag.
                ffb.setEnumId(ffb.getFormatEnumId());
                ffb.setEnumLevel(ffb.getFormatEnumLevel());
                ffb.setIsFinalChild(ffb.isFormatEnumIsFinalChild());
              }
            }
            fieldList.add(ffb);
            if (conditionFieldList != null) {
              // Both lists receive the same clone, so a later change to a field in one list shows
              // in the other.
              conditionFieldList.add(ffb);
            }
          }
        }
      }
    } catch (CloneNotSupportedException e) {
      // A clone failure is logged and ends the loop; fields added before it stay in the caller's
      // lists.
      LOGGER.info(e.getMessage(), e);
    }
  }
}
