/*
 * Builds the payload for a form-record list column. getColumnElementData first checks that the
 * current user may open the given form binding, then fills a FormUnFlowListBO with the binding's
 * buttons, sort fields, filter fields and one page of master records, or with just one of these
 * when the type parameter names it. The result is a map holding a code (1000 success, 1001 missing
 * ids, 1002 caught exception, 1004 no right), a message and, on success, the exported data. While
 * buttons and the data page are built, view/auth strings from the binding are parsed and their
 * right ids are passed to capFormManager.addRightId. All collaborators arrive through the setters
 * at the end.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.template.bo.FormUnFlowListBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.FormUnFlowListManager;
import com.rentedex.cap4.template.util.CAPAttachmentUtil;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class FormUnFlowListManagerImpl extends AbstractColumnElementDataManager implements FormUnFlowListManager {

    private static final Log LOGGER = CtpLogFactory.getLog(FormUnFlowListManagerImpl.class);
    /**
     * The collaborators below are only assigned by the setters at the end of the class, so each
     * must be injected before getColumnElementData runs or the first call on it throws
     * NullPointerException.
     */
    private CAP4FormManager cap4FormManager;
    /**
     * Used only by addRightId, which registers right ids parsed from view/auth strings.
     */
    private CAPFormManager capFormManager;
    private CAP4FormCacheManager cap4FormCacheManager;
    private CAP4FormDataManager cap4FormDataManager;
    /**
     * Queried once per data row, and only when at least one shown field is an attachment field.
     */
    private AttachmentManager attachmentManager;
    /**
     * Used only to resolve image radio/select values to enum items that carry an image id.
     */
    private EnumManager enumManagerNew;

    @Override
    public Map<String, Object> getColumnElementData(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String formId = (String) params.get("formId");
        String bindAuthId = (String) params.get("bindAuthId");
        // Both ids are later parsed with Long.parseLong; a blank id stops here with code 1001, but
        // a non-numeric one throws NumberFormatException, which neither catch block below handles.
        if(Strings.isBlank(formId) || Strings.isBlank(bindAuthId)){
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "formId or bindAuthId"));
            return result;
        }
        try {

            //权限判断
            if (!cap4FormManager.checkRight(Enums.FormModuleAuthModuleType.BindAppForm, Long.parseLong(bindAuthId), AppContext.currentUserId(), Long.parseLong(formId))) {
                result.put("code", "1004");
                result.put("message", "this option not auth or not exist!");
                return result;
            }
            //获取数据
            FormUnFlowListBO formUnFlowListBO = new FormUnFlowListBO();
            FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
            // bindAuthBean drives every later step (buttons, sort, filters, shown fields, browse
            // views), so all helpers receive this same instance.
            FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);

            String type = (String) params.get("type");
            // A missing type and "all" both build every section; an unknown type builds none of
            // them and still returns code 1000 with only name, formId and bindAuthId set.
            if (Strings.isBlank(type) || "all".equals(type)) {
                formUnFlowListBO.setButtons(getFormUnFlowButtons(formBean, bindAuthBean));
                formUnFlowListBO.setSortFields(getSortFieldList(formBean, bindAuthBean));
                getFilterFields(formUnFlowListBO, formBean, bindAuthBean);
                getDataList(params, formId, bindAuthId,formUnFlowListBO,bindAuthBean);
            } else {
                //如果是单个信息的获取 则不执行下面获取

                if ("query".equals(type)) {//[获取条件字段]
                    getFilterFields(formUnFlowListBO, formBean, bindAuthBean);

                } else if ("data".equals(type)) {//[获取数据列表]
                    getDataList(params, formId, bindAuthId,formUnFlowListBO,bindAuthBean);

                } else if ("button".equals(type)) {//[获取按钮权限]
                    formUnFlowListBO.setButtons(getFormUnFlowButtons(formBean, bindAuthBean));
                } else if ("sort".equals(type)) {//[获取排序规则字段]
                    formUnFlowListBO.setSortFields(getSortFieldList(formBean, bindAuthBean));
                }
            }
            // Set after the type dispatch, so these identifying fields appear whatever type was
            // requested.
            formUnFlowListBO.setName(bindAuthBean.getName());
            formUnFlowListBO.setFormId(formId);
            formUnFlowListBO.setBindAuthId(bindAuthId);
            result.put("code", "1000");
            result.put("message", "the operation is success!!!");
            result.put("data", formUnFlowListBO.exportToJSon());
        } catch (BusinessException e) {
            LOGGER.error(e);
            result.put("code", "1002");
            result.put("message", String.format("%s option exception!", "FormUnFlowListManagerImpl.BusinessException"));
        } catch (SQLException e) {
            LOGGER.error(e);
            result.put("code", "1002");
            result.put("message", String.format("%s option exception!", "FormUnFlowListManagerImpl.SQLException"));
        }
        return result;
    }

    /**
     * Each orderByList entry is resolved to a form field; an entry that FormSearchUtil cannot
     * resolve is skipped rather than reported, so the result can be shorter than the configured
     * order list.
     */
    private List<Map<String, Object>> getSortFieldList(FormBean formBean, FormBindAuthBean bindAuthBean) {
        List<Map<String, Object>> sortFieldList = new ArrayList<Map<String, Object>>();
        List<SimpleObjectBean> orderList = bindAuthBean.getOrderByList();
        for (SimpleObjectBean simpleObjectBean : orderList) {
            FormFieldBean formFieldBean = FormSearchUtil.getFormFieldBean(formBean, simpleObjectBean);
            if (formFieldBean != null) {
                Map<String, Object> sortObject = new HashMap<String, Object>();
                sortObject.put("fieldName", formFieldBean.getName());
                // The entry's value is passed through unchanged as the sort direction.
                sortObject.put("orderType", simpleObjectBean.getValue());
                sortObject.put("displayName", formFieldBean.getDisplay());
                sortFieldList.add(sortObject);
            }
        }
        return sortFieldList;
    }

    /**
     * Fills the BO's field metadata, one page of rows, paging totals and the browse view ids. It
     * needs bindAuthBean to be the binding named by bindAuthId, because the query uses bindAuthId
     * while the shown fields come from bindAuthBean.
     */
    private void getDataList(Map<String, Object> params, String formId, String bindAuthId, FormUnFlowListBO formUnFlowListBO, FormBindAuthBean bindAuthBean) throws BusinessException, SQLException {
        // Defaults to page 1 with 50 rows. page and pageSize in configInfo go through
        // String.valueOf before parsing, so 2 and "2" both work, while a non-numeric value throws
        // NumberFormatException.
        FlipInfo flipInfo = new FlipInfo(1,50);
        Object configInfo=params.get("configInfo");
        if(configInfo!=null) {
            Map<String, Object> configInfoMap= (Map<String, Object>) configInfo;
            if(configInfoMap.get("page") != null){
                flipInfo.setPage(Integer.parseInt(String.valueOf(configInfoMap.get("page"))));
            }
            if(configInfoMap.get("pageSize") != null){
                flipInfo.setSize(Integer.parseInt(String.valueOf(configInfoMap.get("pageSize"))));
            }
        }
        /**********************************分页参数设置结束******************************************************/
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));

        /********************************************构建查询参数*****************************************************************/
        Map<String, Object> queryParams=new HashMap<String, Object>();
        queryParams.put("formId",formId);
        // The query takes the binding id under the key formTemplateId.
        queryParams.put("formTemplateId",bindAuthId);
        if(params.get("userOrderBy") != null){
            queryParams.put("userOrderBy",params.get("userOrderBy"));
        }
        List<Map<String, Object>> userConditions;
        //如果userConditions为空 则构建默认条件参数
        if(params.get("userConditions") == null){
            userConditions = FormSearchUtil.getFilterFieldsDefaultCondition(formBean, bindAuthBean);
        }else{
            userConditions = FormSearchUtil.getUserConditions(formBean,(List<Map<String,Object>>)params.get("userConditions"));
        }
        queryParams.put("userConditions",userConditions);


        /********************************************构建输出参数*****************************************************************/
        List<String> attachments = new ArrayList<String>();
        List<String> fields = new ArrayList<String>();
        Map<String,Object> displayFields = new HashMap<String, Object>();
        Map<String,String> inputType=new HashMap<String, String>();
        List<SimpleObjectBean> showFields = bindAuthBean.getShowFieldList();
        for(SimpleObjectBean sob : showFields){
            FormFieldBean formFieldBean = FormSearchUtil.getFormFieldBean(formBean,sob);
            if(formFieldBean != null){

                String displayName=formFieldBean.getDisplay();
                // A shown-field value that differs from the field's own display name and contains
                // "(" overrides the label with the text between the first "(" and the first ")":
                // for example "Amount(Total)" gives "Total". Any other value keeps the form's
                // display name.
                if(sob.getValue()!=null && !displayName.equals(sob.getValue())){
                    if(sob.getValue().indexOf("(") > -1){
                        displayName = sob.getValue().substring(sob.getValue().indexOf("(")+1,sob.getValue().indexOf(")"));
                    }
                }
                displayFields.put(formFieldBean.getName(),displayName);
                fields.add(formFieldBean.getName());
                if(formFieldBean.isAttachment()){
                    attachments.add(formFieldBean.getName());
                }
                // Field names key displayFields and inputType, so a field listed twice among shown
                // fields keeps one entry there but appears twice in fields.
                inputType.put(formFieldBean.getName(), formFieldBean.getInputType());
            }
        }
        formUnFlowListBO.setDisplayFields(displayFields);
        formUnFlowListBO.setFields(fields);
        formUnFlowListBO.setInputType(inputType);
        // The returned FlipInfo replaces the local one, so its data, total and size below come
        // from the query result.
        flipInfo = cap4FormDataManager.getFormMasterDataListByFormId(flipInfo, queryParams,false);
        List<Map<String, Object>> dataArray=new ArrayList<Map<String, Object>>();
        List<Map<String,Object>> datas=flipInfo.getData();
        for (Map<String,Object> oneLineData : datas) {
            Map<String, Object> dataObjects=new HashMap<String, Object>();
            Map<String, Object> attachmentObject=new HashMap<String, Object>();
            // The row id is stored as a string, and for attachment lookup it is parsed back with
            // Long.valueOf, so a row without an id gives "null" and fails there.
            String id=String.valueOf(oneLineData.get(Enums.MasterTableField.id.getKey()));
            dataObjects.put(Enums.MasterTableField.id.getKey(),id);
            //如果有参与显示的 的表单字段类型为附件  则对其做特殊处理
            Map<String, List<Map<String, String>>> capFormAttachmentsMap=new HashMap<String, List<Map<String, String>>>();
            if(!attachments.isEmpty()){
                // attachmentObject is stored before it is filled; since the map is shared by
                // reference, the puts in the field loop below still show up in dataObjects.
                dataObjects.put("attachment",attachmentObject);
                List<Attachment> attachmentList = attachmentManager.getByReference(Long.valueOf(id));
                // Maps each attachment sub-reference to its attachment list. An attachment field's
                // cell holds that sub-reference, which is how the field loop finds the field's
                // files.
                capFormAttachmentsMap= CAPAttachmentUtil.buildAttachmentSubReferenceToListMap(attachmentList,false);
            }
            Map<String,Object> dataObject = new HashMap<String, Object>();
            int size=fields.size();
            for(int i=0;i<size;i++){
                String fieldName=fields.get(i);
                if(attachments.contains(fieldName)){
                    // An attachment field with no matching sub-reference gets an empty list, so
                    // the client always receives a list for it.
                    attachmentObject.put(fieldName,capFormAttachmentsMap.get(oneLineData.get(fieldName))==null?new ArrayList<Map<String, String>>():capFormAttachmentsMap.get(oneLineData.get(fieldName)));
                }else{
                    // Null cells become "", so non-attachment values in datas are always strings.
                    String value = oneLineData.get(fieldName) == null ? "" : String.valueOf(oneLineData.get(fieldName));
                    FormFieldBean formFieldBean=formBean.getFieldBeanByName(fieldName,true);
                    // Only non-blank values other than "*" in image radio or image select fields
                    // are rewritten; such a value must be a numeric enum item id, since it is
                    // parsed with Long.parseLong.
                    if(Strings.isNotBlank(value) && !"*".equals(value) && (FormFieldComEnum.IMAGE_RADIO.getKey().equals(formFieldBean.getInputType()) || FormFieldComEnum.IMAGE_SELECT.getKey().equals(formFieldBean.getInputType()))){
                        StringBuilder sb=new StringBuilder();
                        CtpEnumItem ctpEnumItem = enumManagerNew.getCtpEnumItem(Long.valueOf(Long.parseLong(value)));
                        if(ctpEnumItem != null && ctpEnumItem.getImageId() !=null && Strings.isNotBlank(String.valueOf(ctpEnumItem.getImageId()))){
                            // The image link is built from the context path, the item's image id
                            // and the CSRF suffix. If the item is missing or has no image, the
                            // cell becomes "" instead of the raw id.
                            sb.append(SystemEnvironment.getContextPath()).append("/fileUpload.do?method=showRTE&fileId=").append(ctpEnumItem.getImageId()).append("&type=image").append(Functions.csrfSuffix());
                        }
                        dataObject.put(fieldName,sb.toString());
                    }else{
                        dataObject.put(fieldName, value);
                    }
                }
            }
            dataObjects.put("datas", dataObject);
            // state is stringified, so a missing state column shows as "null".
            dataObjects.put("state", String.valueOf(oneLineData.get("state")));
            dataArray.add(dataObjects);
        }
        formUnFlowListBO.setDataFields(dataArray);
        // size carries the total row count across all pages, and pageSize the page size the query
        // used.
        formUnFlowListBO.setSize(String.valueOf(flipInfo.getTotal()));
        formUnFlowListBO.setPageSize(String.valueOf(flipInfo.getSize()));
        SimpleObjectBean browse=bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.BROWSE.getKey());
        // The phone view string is the browse item's phone value followed by its PC value. Only
        // when it ends with "|" is the trailing bar dropped and every other bar turned into "_":
        // for example "1.2|" + "3.4|" becomes "1.2_3.4", and addRightId then registers 2 and 4.
        String phoneValue = browse.getPhoneValue()+browse.getValue();
        if(phoneValue.endsWith("|")){
            phoneValue = phoneValue.substring(0,phoneValue.length() - 1);
            phoneValue = phoneValue.replaceAll("\\|","_");
        }
        formUnFlowListBO.setPhone(phoneValue);
        // addRightId ignores a string with neither "_" nor ".", so an empty browse setting
        // registers nothing.
        addRightId(phoneValue);
        // The PC value is normalised on its own in the same way, so setRentedexForm gets just the PC
        // views.
        String pcValue = browse.getValue();
        if(pcValue.endsWith("|")){
            pcValue = pcValue.substring(0,pcValue.length() - 1);
            pcValue = pcValue.replaceAll("\\|","_");
        }
        formUnFlowListBO.setRentedexForm(pcValue);
        addRightId(pcValue);
    }

    /**
     * Filter fields come from the binding's search field list and are converted by CAPFormUtil
     * against this form.
     */
    private void getFilterFields(FormUnFlowListBO formUnFlowListBO, FormBean formBean, FormBindAuthBean bindAuthBean) throws BusinessException {
        List<SimpleObjectBean> searchFields = bindAuthBean.getSearchFieldList();
        formUnFlowListBO.setFilterFields(CAPFormUtil.getFilterFields(formBean,searchFields));
    }

    /**
     * Builds the button list in a fixed order: create, one per update right, batch fresh, batch
     * update, delete, lock, unlock, export, import, print, view log and bar code. Every button
     * except bar code appears only when CAPFormUtil.getMobileAuth accepts its auth item.
     */
    private List<Map<String, Object>> getFormUnFlowButtons(FormBean formBean, FormBindAuthBean bindAuthBean) {
        List<Map<String, Object>> buttons=new ArrayList<Map<String, Object>>();
        SimpleObjectBean add = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ADD.getKey());
        if(add != null && CAPFormUtil.getMobileAuth(add)){
            Map<String, Object> jsonObject = new HashMap<String, Object>();
            //如果添加如果信纸权限 则将信纸权限id返回权限内收集
            if(!Strings.isBlank(add.getValue())){
                // add's value is taken as "viewId.authId"; a non-blank value without "." throws
                // ArrayIndexOutOfBoundsException on index 1.
                jsonObject.put("viewId",add.getValue().split("\\.")[0]);
                jsonObject.put("authId",add.getValue().split("\\.")[1]);
                addRightId(add.getValue());
            }
            if(!Strings.isBlank(add.getPhoneValue())){
                jsonObject.put("phoneViewId",add.getPhoneValue().split("\\.")[0]);
                // Unlike update buttons, phoneAuthId for create is the whole phone string, with
                // the PC value appended after "_" when one exists, for example "5.6_1.2".
                jsonObject.put("phoneAuthId",add.getPhoneValue() + (Strings.isBlank(add.getValue()) ? "" : "_" + add.getValue()));
                addRightId(add.getPhoneValue());
            }
            // The create button is added only if at least one of the PC or phone views is
            // configured.
            if(jsonObject.size() > 0){
                buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.CREATE.getKey(),add.getDisplay(),jsonObject));
            }
        }
        List<SimpleObjectBean> updateAutiList = bindAuthBean.getUpdateAuthList();
        if(!updateAutiList.isEmpty()){
            // Each update right becomes its own button carrying split view/auth ids, plus
            // phoneAuthLinkId combining the phone and PC strings as "phone_pc".
            for(SimpleObjectBean simpleObjectBean : updateAutiList){
                if(CAPFormUtil.getMobileAuth(simpleObjectBean)){
                    Map<String, Object> jsonObject = new HashMap<String, Object>();
                    String value = simpleObjectBean.getValue();
                    if(Strings.isNotBlank(value)){
                        String[] values = value.split("\\.");
                        jsonObject.put("viewId",values[0]);
                        jsonObject.put("authId",values[1]);
                        addRightId(value);
                    }
                    String phoneValue = simpleObjectBean.getPhoneValue();
                    if(Strings.isNotBlank(phoneValue)){
                        String[] phoneValues = phoneValue.split("\\.");
                        jsonObject.put("phoneViewId",phoneValues[0]);
                        jsonObject.put("phoneAuthId",phoneValues[1]);
                        jsonObject.put("phoneAuthLinkId",phoneValue + (Strings.isBlank(value) ? "" : "_" + value));
                        addRightId(phoneValue);
                    }
                    if(jsonObject.size() > 0){
                        buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.UPDATE.getKey(),simpleObjectBean.getDisplay(),jsonObject));
                    }
                }
            }

        }
        SimpleObjectBean bathFresh = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.BATHFRESH.getKey());
        if (CAPFormUtil.getMobileAuth(bathFresh)) {
            Map<String, Object> isDoTrigger = new HashMap<String, Object>();
            // isDoTrigger tells the client whether the form has any triggers, using the TRUE/FALSE
            // enum keys.
            isDoTrigger.put("isDoTrigger", formBean.getFormTriggerIdList().isEmpty() ? CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.BATCH_FRESH.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.BATCH_FRESH.getTxt(), isDoTrigger));
        }
        SimpleObjectBean bathupdate = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.BATHUPDATE.getKey());
        if (CAPFormUtil.getMobileAuth(bathupdate)) {
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.BATCH_UPDATE.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.BATCH_UPDATE.getTxt()));
        }

        SimpleObjectBean allowdelete = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ALLOWDELETE.getKey());
        if (CAPFormUtil.getMobileAuth(allowdelete)) {
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.DELETE.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.DELETE.getTxt()));
        }

        SimpleObjectBean allowlock = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ALLOWLOCK.getKey());
        if (CAPFormUtil.getMobileAuth(allowlock)) {
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.LOCK.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.LOCK.getTxt()));
        }

        SimpleObjectBean allowunlock = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ALLOWUNLOCK.getKey());
        if (CAPFormUtil.getMobileAuth(allowunlock)) {
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.UNLOCK.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.UNLOCK.getTxt()));
        }

        SimpleObjectBean allowexport = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ALLOWEXPORT.getKey());
        if (CAPFormUtil.getMobileAuth(allowexport)) {
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.EXPORT.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.EXPORT.getTxt()));
        }

        SimpleObjectBean allowimport = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ALLOWIMPORT.getKey());
        if (CAPFormUtil.getMobileAuth(allowimport)) {
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.IMPORT.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.IMPORT.getTxt()));
        }

        SimpleObjectBean allowprint = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ALLOWPRINT.getKey());
        if (CAPFormUtil.getMobileAuth(allowprint)) {
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.PRINT.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.PRINT.getTxt()));
        }
        SimpleObjectBean allowlog = bindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ALLOWLOG.getKey());
        if (CAPFormUtil.getMobileAuth(allowlog)) {
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.VIEWLOG.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.VIEWLOG.getTxt()));
        }
        // The bar code button depends only on the barCode plugin and on the current user's login
        // sign matching the PC sign, not on any binding right.
        if(AppContext.hasPlugin("barCode") && Constants.login_sign.pc.value()==AppContext.getCurrentUser().getLoginSign()){
            buttons.add(getCommonButton(CAPBusinessEnum.UnFlowOperationTypeEnum.BAR_CODE.getKey(), CAPBusinessEnum.UnFlowOperationTypeEnum.BAR_CODE.getTxt()));
        }
        return buttons;
    }

    //不带附加数据的按钮
    private Map<String, Object> getCommonButton(String operationType,String authName){
        return getCommonButton(operationType,authName,null);
    }

    /**
     * Every button map has the same three keys: datas, operationType and authName.
     */
    private Map<String, Object> getCommonButton(String operationType,String authName,Map<String,Object> data){
        Map<String, Object> button = new HashMap<String, Object>();
        button.put("datas",data);
        button.put("operationType", operationType);
        button.put("authName", authName);
        return button;
    }

    /**
     * Parses a view/auth string and registers each right id it holds. The string is split on "_";
     * in each non-blank segment the part after the first "." is taken, if there is one, and then
     * cut at the first "|". For example "11.22|33_44" registers 22 and 44. A string with neither
     * "_" nor "." is ignored, and a non-numeric id throws NumberFormatException.
     */
    private void addRightId(String rightValue) {
        if(Strings.isNotBlank(rightValue) && (rightValue.indexOf("_") > -1 || rightValue.indexOf(".") > -1)){
            String[] viewStrs = rightValue.split("_");
            for(int i=0;i<viewStrs.length;i++){
                String viewStr = viewStrs[i];
                if(!Strings.isBlank(viewStr)){
                    String rightIdStr = viewStr.indexOf(".") > -1 ? viewStr.split("\\.")[1] : viewStr;
                    rightIdStr = rightIdStr.split("[|]")[0];
                    capFormManager.addRightId(Long.valueOf(rightIdStr));
                }
            }
        }
    }

    //类型标示
    @Override
    public String getClassId() {
        // The column type is reported as the string form of UNFLOW_LIST's numeric type.
        return String.valueOf(CAPBusinessEnum.ColumnType.UNFLOW_LIST.getType());
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
        this.cap4FormDataManager = cap4FormDataManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setEnumManagerNew(EnumManager enumManagerNew) {
        this.enumManagerNew = enumManagerNew;
    }

    public void setCapFormManager(CAPFormManager capFormManager) {
        this.capFormManager = capFormManager;
    }
}
