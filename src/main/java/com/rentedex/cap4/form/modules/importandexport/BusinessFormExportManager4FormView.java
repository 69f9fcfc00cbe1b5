/*
 * Serializes a form's view data into the export map and, on import, rebuilds the PC and mobile
 * view beans with their authorization trees from that map. Import runs importData to
 * importViewInfo to importFormAuthInfo (which recurses into nested authorizations) to
 * importFormAuthFieldBean, all sharing the old-to-new id maps held by businessDataBean.
 * importViewInfo also reads each view's content file, rewrites attachment references and copies
 * the matching background files into a new upload folder. redirectForm emits location keys that
 * mergeRedirectData later parses back, so both must keep the same key layout. The cache manager
 * and file manager must be injected through the setters before any import.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

/**
 * 业务表单中的视图和权限数据相关导入导出
 */
public class BusinessFormExportManager4FormView extends AbstractBusinessFormExportManager {
    /**
     * Only logs failures that import tolerates: an upload folder that cannot be resolved and a
     * target file that cannot be created.
     */
    private final Log LOGGER = CtpLogFactory.getLog(BusinessFormExportManager4FormView.class);
    /**
     * Group 1 is three dash-separated digit runs and group 2 is an optional minus sign followed by
     * digits. Any run may be empty, so the pattern also matches references with missing numbers.
     */
    private static Pattern pattern = Pattern.compile("&createDate=(\\d*-\\d*-\\d*)&fileId=(-?\\d*)");
    private CAP4FormCacheManager cap4FormCacheManager;
    private FileManager fileManager;

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public Integer getSort() {
        return 3;
    }

    @Override
    public void exportData(FormBean formBean, BusinessDataBean businessDataBean, Map<String, Object> formDataMap)
            throws BusinessException {
        // Stored under "viewInfo", the same key importData reads back.
        formDataMap.put("viewInfo", formBean.getViewInfo4Export(businessDataBean));
    }

    @Override
    public void importData(FormBean formBean, BusinessDataBean businessDataBean, Map<String, Object> dataMap)
            throws BusinessException {
        // The "viewInfo" map must contain both the "pcview" and "mbview" lists, because both loops
        // iterate them without a null check.
        Map<String, Object> viewInfo = (Map<String, Object>) dataMap.get("viewInfo");
        List<Map<String, Object>> pcViewList = (List<Map<String, Object>>) viewInfo.get("pcview");
        List<Map<String, Object>> mbViewList = (List<Map<String, Object>>) viewInfo.get("mbview");
        // Sort numbers restart for each list, so PC views get 1..n and mobile views 1..m. This
        // overrides the "sort" value that importViewInfo read from the map.
        int i = 0;
        for (Map<String, Object> pcView : pcViewList) {
            FormViewBean pcViewBean = new FormViewBean();
            importViewInfo(pcViewBean, businessDataBean, pcView, formBean);
            pcViewBean.setFormBeanId(formBean.getId());
            i++;
            pcViewBean.setSort(i);
            formBean.getFormViewList().add(pcViewBean);
        }
        i = 0;
        for (Map<String, Object> mView : mbViewList) {
            FormViewBean mViewBean = new FormViewBean();
            importViewInfo(mViewBean, businessDataBean, mView, formBean);
            i++;
            mViewBean.setSort(i);
            mViewBean.setFormBeanId(formBean.getId());
            formBean.getFormViewList().add(mViewBean);
        }
    }

    private void importViewInfo(FormViewBean viewBean, BusinessDataBean businessDataBean, Map<String, Object> viewInfo,
            FormBean formBean) throws BusinessException {
        // The export type key is compared to FORM's key ignoring case. This flag decides whether
        // authorizations are regenerated from the form or read from "operations".
        boolean isFormImport = BusinessEnums.ExportType.FORM.getKey()
                .equalsIgnoreCase(businessDataBean.getExportType().getKey());
        Map<Long, Long> oldAndNewIdMap = businessDataBean.getOld2NewIdMap();
        String idStr = (String) viewInfo.get("id");
        // The view id is exported as a string, and parseLong throws NumberFormatException if it is
        // missing or not numeric.
        Long oldId = Long.parseLong(idStr);
        // 导入到同一系统时：若原表单存在对应视图，则id重新生成，否则id使用旧的id
        // 数据导入时：视图id重新生成
        FormViewBean oldViewBean = cap4FormCacheManager.getView(oldId);
        boolean conflict = oldViewBean != null;
        // With resetId the one-argument generator is used and the conflict flag is ignored;
        // otherwise conflict is passed so an id already in the cache can be replaced.
        if (businessDataBean.isResetId()) {
            viewBean.setId(businessDataBean.genNewIdByOldId(oldId));
        } else {
            viewBean.setId(businessDataBean.genNewIdByOldId(oldId, conflict, false));
        }

        viewBean.setFormViewName((String) viewInfo.get("name"));

        String type = (String) viewInfo.get("type");
        viewBean.setFormViewType(type);

        // 视图包含的字段名
        List<String> fields = (List<String>) viewInfo.get("fieldnames");
        // Field names are appended only when the list is non-empty, so a missing list leaves the
        // field list as it was.
        if (Strings.isNotEmpty(fields)) {
            viewBean.getFieldList().addAll(fields);
        }

        // Temporary value, because importData overwrites the sort with the view's position in its
        // list.
        viewBean.setSort(ParamUtil.getInt(viewInfo, "sort"));

        File viewFolder = businessDataBean.getViewFolder();
        File attachmentFolder = businessDataBean.getAttachmentFolder();

        // background stays null when there is no attachment folder or no "background" subfolder,
        // and the rewrite loop then uses an empty array.
        File[] background = null;
        if (attachmentFolder != null && attachmentFolder.isDirectory()) {
            File backgroundFolder = new File(attachmentFolder.getAbsoluteFile() + File.separator + "background");
            if (null != backgroundFolder && backgroundFolder.isDirectory()) {
                background = backgroundFolder.listFiles();
            }
        }

        // viewFolder must be an existing directory, because listFiles returns null otherwise and
        // the loop below would throw.
        File[] files = viewFolder.listFiles();
        String uploadFolder = "";
        Date now = new Date(System.currentTimeMillis());
        String nowStr = DateUtil.format(now, "yyyy-MM-dd");
        // A failure here is only logged, and import continues with uploadFolder as an empty
        // string.
        try {
            uploadFolder = fileManager.getFolder(now, true);
        } catch (BusinessException e) {
            LOGGER.error(e.getMessage(), e);
        }
        for (File viewContentFile : files) {
            // The content file is found by the name "<old view id>.view", ignoring case. Only the
            // first match is used because of the break below, and if none matches the view content
            // stays unset.
            if (viewContentFile.getName().equalsIgnoreCase(idStr + ".view")) {
                String tempContent = "";
                try {
                    // An unreadable file becomes a BusinessException naming the form, which aborts
                    // this view's import.
                    tempContent = FileUtils.readFileToString(viewContentFile, "UTF-8");
                } catch (IOException e) {
                    throw new BusinessException(
                            "导入【" + formBean.getFormName() + "】表单视图解析异常，请联系管理员！");
                }
                Matcher matcher = pattern.matcher(tempContent);
                StringBuffer sb = new StringBuffer();
                // Each occurrence gets its own new id, whether or not a background file matches.
                // So a repeated old id yields several new ids, and the map keeps the last one.
                while (matcher.find()) {
                    String oldFileName = matcher.group(2);
                    // 新的附件的ID和名称保持一致
                    Long newFileNameId = UUIDLong.longUUID();
                    String newFileName = String.valueOf(newFileNameId);
                    for (File att : background == null ? new File[0] : background) {
                        // Background files are named by their numeric id, so the exact captured
                        // text such as "-45" is compared with the file name.
                        if (att.getName().equals(oldFileName)) {
                            // 根据id生成对应的文件
                            oldAndNewIdMap.put(Long.parseLong(oldFileName), newFileNameId);
                            File newAttFile = new File(uploadFolder + File.separator + newFileName);
                            try {
                                // A creation failure is only logged, and the copy is still
                                // attempted.
                                newAttFile.createNewFile();
                            } catch (IOException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                            FileUtil.copyFile(att, newAttFile);
                            break;
                        }
                    }
                    // 替换视图内容中的附件日期和ID
                    matcher.appendReplacement(sb, "&createDate=" + nowStr + "&fileId=" + newFileName);
                }
                // Copies the text after the last match, so content with no references is stored
                // unchanged.
                matcher.appendTail(sb);
                viewBean.setFormViewContent(sb.toString());
                break;
            }
        }

        // Form-type imports ignore the exported "operations" and build the view's default
        // authorizations from the form bean.
        if (isFormImport) {
            viewBean.createFormAuthViewBean(formBean);
            // 处理默认权限是否可删除的标识
            for (FormAuthViewBean formAuthViewBean : viewBean.getOperations()) {
                formAuthViewBean.setDefaultAuth(formBean);
            }
        } else {
            // In non-form imports "operations" must be present, because it is iterated without a
            // null check.
            List<Map<String, Object>> operations = (List<Map<String, Object>>) viewInfo.get("operations");
            for (Map<String, Object> operation : operations) {
                FormAuthViewBean authViewBean = new FormAuthViewBean();
                importFormAuthInfo(authViewBean, businessDataBean, operation, formBean, viewBean);
                viewBean.addAuthorizaton(authViewBean);
            }
        }
    }

    private void importFormAuthInfo(FormAuthViewBean authViewBean, BusinessDataBean businessDataBean,
            Map<String, Object> operation, FormBean formBean, FormViewBean formViewBean) {
        String idStr = (String) operation.get("id");
        Long oldId = Long.parseLong(idStr);

        // conflict is computed only when ids are not reset. With resetId it stays false, and that
        // value also flows into the condition redirect and into every field import below.
        boolean conflict = false;
        if (businessDataBean.isResetId()) {
            authViewBean.setId(businessDataBean.genNewIdByOldId(oldId));
        } else {
            FormAuthViewBean oldAuthViewBean = cap4FormCacheManager.getAuth(oldId);
            if (oldAuthViewBean != null) {
                conflict = true;
            }
            authViewBean.setId(businessDataBean.genNewIdByOldId(oldId, conflict, false));
        }

        // Links to the view id already assigned in importViewInfo, which sets it before it calls
        // this method.
        authViewBean.setFormViewId(formViewBean.getId());

        String nameStr = String.valueOf(operation.get("name"));
        String name = StringUtil.checkNull(nameStr) ? "" : nameStr;
        authViewBean.setName(name);

        String typeStr = String.valueOf(operation.get("type"));
        authViewBean.setType(typeStr);

        // parentId must be a numeric string. Zero marks a top-level authorization and is kept; any
        // other value is mapped with the one-argument generator, whatever resetId is.
        String pidStr = (String) operation.get("parentId");
        Long oldPid = Long.parseLong(pidStr);
        if (!oldPid.equals(0L)) {
            Long newPid = businessDataBean.genNewIdByOldId(oldPid);
            authViewBean.setParentId(newPid);
        } else {
            authViewBean.setParentId(oldPid);
        }

        // Only a case-insensitive "true" sets the flag. Missing values become the text "null" and
        // therefore false; the same applies to defaultAuth below.
        String deleteStr = String.valueOf(operation.get("delete"));
        if ("true".equalsIgnoreCase(deleteStr)) {
            authViewBean.setDelete(true);
        } else {
            authViewBean.setDelete(false);
        }

        String defaultStr = String.valueOf(operation.get("defaultAuth"));
        if ("true".equalsIgnoreCase(defaultStr)) {
            authViewBean.setDefaultAuth(true);
        } else {
            authViewBean.setDefaultAuth(false);
        }

        String advanceAuthTypeStr = String.valueOf(operation.get("advanceAuthType"));
        // advanceAuthType is required, because a missing value becomes "null" and parseInt throws.
        authViewBean.setAdvanceAuthType(Integer.parseInt(advanceAuthTypeStr));

        String conditionIdStr = String.valueOf(operation.get("conditionId"));

        // A missing or "0" conditionId means no condition. Otherwise the condition bean is rebuilt
        // for the new authorization id using the old condition id and the conflict flag.
        if (operation.get("conditionId") != null && !"0".equals(conditionIdStr)) {
            authViewBean.setFormConditionActionBean(FormDesignUtil.getFormulaActionBean4AuthRedirect(businessDataBean,
                    authViewBean.getId(), Long.parseLong(conditionIdStr), conflict));
        }
        // Field authorizations are keyed by field name, so a repeated name replaces the earlier
        // entry.
        List<Map<String, Object>> fieldMaps = (List<Map<String, Object>>) operation.get("fields");
        for (Map<String, Object> fieldInfoMap : fieldMaps) {
            FormAuthViewFieldBean fieldAuthBean = new FormAuthViewFieldBean();
            importFormAuthFieldBean(fieldAuthBean, fieldInfoMap, businessDataBean, formBean, formViewBean, authViewBean,
                    conflict);
            authViewBean.getFields().put(fieldAuthBean.getFieldName(), fieldAuthBean);
        }

        // Conditional field authorizations are optional and use the same field import with the
        // same conflict flag.
        List<Map<String, Object>> fieldConditionAuths = (List<Map<String, Object>>) operation.get("fieldConditionAuths");
        if (Strings.isNotEmpty(fieldConditionAuths)) {
            for (Map<String, Object> fieldInfoMap : fieldConditionAuths) {
                FormAuthViewFieldBean conditionAuth = new FormAuthViewFieldBean();
                importFormAuthFieldBean(conditionAuth, fieldInfoMap, businessDataBean, formBean, formViewBean,
                        authViewBean, conflict);
                authViewBean.addConditionAuthFieldBean(conditionAuth);
            }
        }

        List<Map<String, Object>> tableAuthMaps = (List<Map<String, Object>>) operation.get("tables");
        if (Strings.isNotEmpty(tableAuthMaps)) {
            for (Map<String, Object> tableAuthMap : tableAuthMaps) {
                String tName = String.valueOf(tableAuthMap.get("tableName"));
                // Two table formats are accepted: when "add" is present, the six flags are read;
                // otherwise only allowAdd and allowDelete are read.
                if (Strings.isNotEmpty(ParamUtil.getString(tableAuthMap, "add"))) {
                    boolean add = "true".equalsIgnoreCase(String.valueOf(tableAuthMap.get("add")));
                    boolean copy = "true".equalsIgnoreCase(String.valueOf(tableAuthMap.get("copy")));
                    boolean delete = "true".equalsIgnoreCase(String.valueOf(tableAuthMap.get("delete")));
                    boolean deleteAll = "true".equalsIgnoreCase(String.valueOf(tableAuthMap.get("deleteAll")));
                    boolean importData = "true".equalsIgnoreCase(String.valueOf(tableAuthMap.get("importData")));
                    boolean exportData = "true".equalsIgnoreCase(String.valueOf(tableAuthMap.get("exportData")));
                    authViewBean.addFormAuthorizationTable(tName, add, copy, delete, deleteAll, importData, exportData);
                } else {
                    boolean allowAdd = "true".equalsIgnoreCase(String.valueOf(tableAuthMap.get("allowAdd")));
                    boolean allowDelete = "true".equalsIgnoreCase(String.valueOf(tableAuthMap.get("allowDelete")));
                    authViewBean.addFormAuthorizationTable(tName, allowAdd, allowDelete);
                }
            }
        }

        // Nested authorizations are imported by recursion. Their parentId is then forced to this
        // authorization's new id, replacing whatever the exported parentId produced, and they are
        // registered under their own new id.
        List<Map<String, Object>> highAuthMaps = (List<Map<String, Object>>) operation.get("auths");
        if (Strings.isNotEmpty(highAuthMaps)) {
            for (Map<String, Object> highAuthMap : highAuthMaps) {
                FormAuthViewBean highAuth = new FormAuthViewBean();
                importFormAuthInfo(highAuth, businessDataBean, highAuthMap, formBean, formViewBean);
                highAuth.setParentId(authViewBean.getId());
                authViewBean.addConditonFormAuthViewBean(highAuth.getId(), highAuth);
            }
        }
    }

    private void importFormAuthFieldBean(FormAuthViewFieldBean authViewFieldBean, Map<String, Object> info,
            BusinessDataBean businessDataBean, FormBean formBean, FormViewBean formViewBean,
            FormAuthViewBean formAuthViewBean, boolean conflict) {
        // The field authorization id is kept as exported, not remapped, and becomes 0 when
        // checkNull reports it empty.
        String idStr = String.valueOf(info.get("id"));
        if (StringUtil.checkNull(idStr)) {
            authViewFieldBean.setId(0L);
        } else {
            authViewFieldBean.setId(Long.parseLong(idStr));
        }

        authViewFieldBean.setFieldName(String.valueOf(info.get("fieldName")));
        // Null when the form has no field of that name. The serial-number branch below checks this
        // before using it.
        FormFieldBean formFieldBean = formBean.getFieldBeanByName(authViewFieldBean.getFieldName());
        authViewFieldBean.setFormFieldBean(formFieldBean);

        authViewFieldBean.setAccess(String.valueOf(info.get("access")));

        // isNotNull and isInitNull are required integers, because parseInt throws on the text
        // "null".
        authViewFieldBean.setIsNotNull(Integer.parseInt(String.valueOf(info.get("isNotNull"))));

        // The cast requires formulaId to be a string when present. The condition bean is keyed by
        // the field authorization's unmapped id.
        String formulaIdStr = (String) info.get("formulaId");
        if (info.get("formulaId") != null && !"0".equals(formulaIdStr)) {
            authViewFieldBean.setFormConditionActionBean(FormDesignUtil.getFormulaActionBean4AuthRedirect(
                    businessDataBean, authViewFieldBean.getId(), Long.parseLong(formulaIdStr), conflict));
        }

        authViewFieldBean.setIsInitNull(Integer.parseInt(String.valueOf(info.get("isInitNull"))));

        // A single field with isInitNull equal to 1 marks the whole parent authorization.
        if (authViewFieldBean.getIsInitNull() == 1) {
            formAuthViewBean.setContainInitNull(true);
        }

        Object defaultValObj = info.get("defaultValue");
        if (null != defaultValObj) {
            authViewFieldBean.setDefaultValue(String.valueOf(defaultValObj));
        }

        Object defaultValTypeObj = info.get("defaultValueType");
        if (null != defaultValTypeObj) {
            authViewFieldBean.setDefaultValueType(String.valueOf(defaultValTypeObj));
        }

        Object showNameObj = info.get("showName");
        if (null != showNameObj) {
            authViewFieldBean.setShowName(String.valueOf(showNameObj));
        }
        // For a serial-number default, the field is marked as a serial field unless it already is
        // or the authorization is a delete one. The default value must parse as the old serial id,
        // which is remapped with the conflict flag, and the show name is mapped through the string
        // map.
        if (authViewFieldBean.isSerialNumberDefaultValue()) {
            if (formFieldBean != null && !formFieldBean.isSn() && !formAuthViewBean.isDelete()) {
                formFieldBean.setSn(true);
            }
            Long newSerialId = businessDataBean.genNewIdByOldId(Long.valueOf(authViewFieldBean.getDefaultValue()),
                    conflict, false);
            authViewFieldBean.setDefaultValue(String.valueOf(newSerialId));
            String newSerialName = businessDataBean.getOldAndNewStringMap(authViewFieldBean.getShowName());
            authViewFieldBean.setShowName(newSerialName);
            // 收集流水号权限相关信息供显示
            if (formAuthViewBean.isBaseAuth()
                    && BusinessEnums.ExportType.APPLICATION == businessDataBean.getExportType()) {
                if (formFieldBean != null) {
                    Map<String, String> serialNumDetail = new HashMap<String, String> (4);
                    serialNumDetail.put("formName", formBean.getFormName());
                    serialNumDetail.put("serialNumName", newSerialName);
                    String fieldInfo = "[" + formFieldBean.getOwnerTableDisplay() + "]" + formFieldBean.getDisplay();
                    serialNumDetail.put("fieldName", fieldInfo);
                    StringBuilder location = new StringBuilder(
                            formViewBean.isPc() ? ResourceUtil.getString("form.view.type.pc.label")
                                    : ResourceUtil.getString("form.view.type.phone.label"));
                    location.append(".").append(formViewBean.getFormViewName()).append("-")
                            .append(formAuthViewBean.getName()).append("-初始值");
                    serialNumDetail.put("location", location.toString());
                    businessDataBean.addSerialNumDetail4Display(serialNumDetail);
                }
            }
        } else if (authViewFieldBean.isEnumDefaultValue()) {
            // An enum default is replaced only when the enum map gives a non-blank new value;
            // otherwise the old value stays.
            String newDefaultValue = (String) businessDataBean.getEnumMapOld2New()
                    .get(authViewFieldBean.getDefaultValue());
            if (Strings.isNotBlank(newDefaultValue)) {
                authViewFieldBean.setDefaultValue(newDefaultValue);
            }
        }
    }

    /**
     * 处理视图或权限中的条件
     */
    @SuppressWarnings("unchecked")
    @Override
    public void redirectForm(FormBean formBean, BusinessRedirectDataBean businessRedirectDataBean,
            BusinessDataBean businessDataBean) throws BusinessException {
        // Shared template whose "location" and "detail" are overwritten on each pass. Each formula
        // receives its own copy (valueMap), so later overwrites do not change maps already passed
        // on.
        Map<String,String> valueShareMap = new HashMap<String, String>();
        valueShareMap.put("form", formBean.getFormName());
        valueShareMap.put("type", "操作权限");
        String locationType = "formView_";
        List<FormAuthViewBean> authViewList = formBean.getAllFormAuthViewBeans();
        for(FormAuthViewBean authViewBean : authViewList) {
            // Every authorization's view must exist in the form, because isPc is called without a
            // null check.
            FormViewBean formViewBean = formBean.getFormView(authViewBean.getFormViewId());
            String viewInfo = "[视图]" + (formViewBean.isPc() ? ResourceUtil.getString("form.view.type.pc.label") : ResourceUtil.getString("form.view.type.phone.label"));
            valueShareMap.put("location", viewInfo + "." + authViewBean.getViewBean(formBean).getFormViewName() + "-" + authViewBean.getName());
            // Apart-set authorizations keep condition lists per field, and their location keys
            // carry the field name as a fourth part.
            if(authViewBean.isApartSetAuth()) {
                Map<String, List<FormAuthViewFieldBean>> partSetAuthMap = authViewBean.getFieldConditionAuths();
                for(Entry<String, List<FormAuthViewFieldBean>> partSetAuth : partSetAuthMap.entrySet()) {
                    List<FormAuthViewFieldBean> authViewFieldList = partSetAuth.getValue();
                    if(Strings.isNotEmpty(authViewFieldList)) {
                        FormFieldBean fieldBean = formBean.getFieldBeanByName(partSetAuth.getKey());
                        // Conditions on fields no longer in the form are skipped.
                        if(fieldBean == null) continue;
                        if (fieldBean.isMasterField()){
                            valueShareMap.put("detail", "权限条件分开设置-[" + ResourceUtil.getString("form.base.mastertable.label") + "]" + fieldBean.getDisplay());
                        } else {
                            valueShareMap.put("detail", "权限条件分开设置-[" + ResourceUtil.getString("formoper.dupform.label") + "]" + fieldBean.getDisplay());
                        }

                        for(FormAuthViewFieldBean viewFieldAuth : authViewFieldList) {
                            FormConditionActionBean authCondition = viewFieldAuth.getFormConditionActionBean();
                            if(authCondition == null) continue;
                            FormFormulaBean formulaBean = authCondition.getConditionFormulaBean();
                            if(formulaBean != null) {
                                Map<String,String> valueMap = new HashMap<String, String>();
                                valueMap.putAll(valueShareMap);
                                // For example, authorization 11, condition 22, formula 33 and
                                // field "f1" give "formView_11_22_33_f1"; mergeRedirectData splits
                                // this same layout.
                                String location = locationType + authViewBean.getId() + "_" + authCondition.getId() + "_" + formulaBean.getFormulaId().toString() + "_" + partSetAuth.getKey();
                                FormDesignUtil.redirectFormulaBean(formBean.getId(), location, formulaBean, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4Form.class);
                            }
                        }
                    }
                }
            } else {
                // In unified mode the conditions come from the nested authorizations, and the key
                // has only three parts after the prefix.
                valueShareMap.put("detail", "权限条件统一设置");
                for (Entry<Long, FormAuthViewBean> entry : authViewBean.getAuths().entrySet()) {
                    FormConditionActionBean authCondition = entry.getValue().getFormConditionActionBean();
                    if(authCondition == null) continue;
                    FormFormulaBean formulaBean = authCondition.getConditionFormulaBean();
                    if (formulaBean != null) {
                        Map<String,String> valueMap = new HashMap<String, String>();
                        valueMap.putAll(valueShareMap);
                        FormDesignUtil.redirectFormulaBean(formBean.getId(), locationType + authViewBean.getId() + "_" + authCondition.getId() + "_" + formulaBean.getFormulaId().toString(), formulaBean, businessRedirectDataBean, valueMap, BusinessRedirectResultBean4Form.class);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, FormBean formBean) throws BusinessException {
        // Only entries under "form" are considered, and an empty or missing list ends the method
        // at once.
        List<Map<String, Object>> redirectMapList = redirectData.get("form");
        if(Strings.isEmpty(redirectMapList)) return;
        for(Map<String, Object> orgMap : redirectMapList) {
            //校验修改内容必须是视图权限的条件
            String location = orgMap.get("location").toString();
            // Locations from other managers lack the "formView_" prefix and are skipped.
            if(!location.startsWith("formView_")) continue;
            location = location.replace("formView_", "");
            String oldValue = orgMap.get("oldValue").toString();
            String newValue = orgMap.get("newValue").toString();
            // Index 1 of the split result is used as the replacement value.
            newValue = FormDesignUtil.splitRole4OrgRedirect(newValue)[1];
            // "11_22_33_f1" splits into [11, 22, 33, f1]: index 0 is the authorization id, "22_33"
            // is the condition-and-formula key, and index 3 is the field name, read only in
            // apart-set mode.
            String[] locationArr = location.split("_");
            Long authViewId = Long.valueOf(locationArr[0]);
            // The authorization must exist in the form, because isApartSetAuth is called on it
            // directly.
            FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(authViewId);
            if(authViewBean.isApartSetAuth()) {
                List<FormAuthViewFieldBean> authViewFieldList = authViewBean.getFieldConditionAuths().get(locationArr[3]);
                if(Strings.isNotEmpty(authViewFieldList)) {
                    for(FormAuthViewFieldBean viewFieldAuth : authViewFieldList) {
                        FormConditionActionBean authCondition = viewFieldAuth.getFormConditionActionBean();
                        // Every condition in the field's list receives the same key, and the
                        // choice of which one matches is made inside updateFormula4Redirect.
                        if(authCondition != null)
                            FormDesignUtil.updateFormula4Redirect(locationArr[1] + "_" + locationArr[2], authCondition, oldValue, newValue, formBean);
                    }
                }
            } else {
                // Unified mode passes the key to every nested authorization's condition in the
                // same way.
                for (Entry<Long, FormAuthViewBean> entry : authViewBean.getAuths().entrySet()) {
                    FormConditionActionBean authCondition = entry.getValue().getFormConditionActionBean();
                    if(authCondition != null)
                        FormDesignUtil.updateFormula4Redirect(locationArr[1] + "_" + locationArr[2], authCondition, oldValue, newValue, formBean);
                }
            }
        }
    }

    /**
     * Injected dependency used by both import methods to detect id conflicts; it must be set
     * before import.
     */
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    /**
     * Injected dependency that supplies the upload folder for copied background attachments.
     */
    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }
}
