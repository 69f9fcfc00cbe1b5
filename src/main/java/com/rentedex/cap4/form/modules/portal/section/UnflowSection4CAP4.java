/*
 * Portal section that shows the records of a form's no-workflow app, chosen by a
 * "formId|templateId" preference. isAllowUserUsed allows use only when the form is enabled and the
 * bound app grants the current user. getResolveFunction and mProjection both branch on the mobile
 * _style preference, so the resolve function matches the template that gets built. mProjection
 * resolves the form and its binding, builds a row right id and the list of fields to show, queries
 * master-table rows with a thread-local mobile flag set, and then fills an info, table or card
 * template. The cache, form and attachment managers are set through setters and must be set before
 * these methods run.
 */
package com.rentedex.cap4.form.modules.portal.section;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.DynamicFieldUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.portal.section.BaseSectionImpl;
import com.rentedex.ctp.portal.section.templete.BaseSectionTemplete;
import com.rentedex.ctp.portal.section.templete.mobile.MInfoCardStyleTemplete;
import com.rentedex.ctp.portal.section.templete.mobile.MInfoTemplete;
import com.rentedex.ctp.portal.section.templete.mobile.MTableTemplete;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public class UnflowSection4CAP4 extends BaseSectionImpl {

    private static final Log LOGGER = CtpLogFactory.getLog(UnflowSection4CAP4.class);

    /**
     * Supplies form definitions and the enabled check, and is read by both the access check and
     * mProjection.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    /**
     * Runs the master-table data query in mProjection.
     */
    private CAP4FormManager cap4FormManager;

    /**
     * Looks up image attachments for the info and card styles, using the record id and the stored
     * reference value.
     */
    private AttachmentManager attachmentManager;

    /**
     * Fetched from the application context when the section is created, unlike the managers set
     * through setters; it only turns numeric enum field values into item names.
     */
    private EnumManager                    enumManager            = (EnumManager) AppContext.getBean("enumManagerNew");


    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) { this.attachmentManager = attachmentManager; }

    /**获取相应构件实现类的id.
     *
     * @return unflowSection4CAP4
     */
    @Override
    public String getId() {
        return "unflowSection4CAP4";
    }

    @Override
    public String getName(Map<String, String> preference) {
        // A non-blank columnsName preference overrides the localized base name.
        String name = preference.get("columnsName");
        if(Strings.isBlank(name)){
            return getBaseName(preference);
        }else{
            return name;
        }
    }

    @Override
    public String getBaseName(Map<String, String> preference) {
        return ResourceUtil.getString("form.base.formtype.unflowform");
    }

    @Override
    public Integer getTotal(Map<String, String> preference) {
        return null;
    }

    @Override
    public String getIcon() {return null;}

    /**
     * 集团管理员，不提供此构件的添加方式，其余用户可看到此构件
     * @return 集团管理员返回false
     */
    @Override
    public boolean isAllowUsed() {
        User currentUser = AppContext.getCurrentUser();
        if(currentUser.isGroupAdmin()){
            return false;
        }
        return true;
    }

    /**
     * 从参数中获取 单个表单，或者用一个新建表单按钮
     * @param preference 参数
     * @return 是否允许该用户使用此构件
     */
    @Override
    public boolean isAllowUserUsed(Map<String, String> preference) {
        // 单独一个构件， 此构件的数字代表一个表单
        String designated_value = preference.get("designated_value");
        // designated_value holds "formId|templateId", for example "123|456".
        return isAllowUserUsed(designated_value);
    }

    /**
     * 检查当前用户是否可使用该无流程应用
     * @param singleBoardId value代表单个表单的某个无流程应用的id
     * @return 是否允许使用
     */
    public boolean isAllowUserUsed(String singleBoardId) {
        // Blank input is rejected. The value is split on a literal pipe, so "123|456" gives ids
        // ["123","456"].
        if (Strings.isBlank(singleBoardId)) { return false;}
        String[] ids = singleBoardId.split("[|]");
        // A first segment that is not all digits, such as "abc|1", is allowed with no form lookup;
        // only numeric form ids go through the checks below.
        if( ids.length > 0 && ! Strings.isDigits(ids[0])) {
            return true;
        }
        // A form id that is not in the cache denies use.
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(ids[0]));
        if (formBean == null) { return false;}
        try {
            // 表单未启用时不可用
            if (!cap4FormCacheManager.isEnabled(formBean)) {return false;}

            // 表单是否存在，表单模版是否存在
            FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(ids[1]);
            // The template id in ids[1] selects the bound app, which must exist and grant the
            // current user. A value with no second segment fails on ids[1] inside the try, and the
            // catch then returns false.
            if (bindAuthBean != null && bindAuthBean.checkRight(AppContext.currentUserId())) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            // Any exception from the enabled check or the right check is logged and treated as a
            // denial.
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public String getResolveFunction(Map<String, String> preference) {

        String requestFrom = preference.get("requestFrom");
        // Only a requestFrom of "mobile" picks a mobile template; any other value, or none, gets
        // the iframe template.
        if (Strings.isNotBlank(requestFrom) && "mobile".equals(requestFrom)) {
            //兼容老构件默认只搞成列表样式
            String style = preference.get("_style");
            if (Strings.isBlank(style)) {
                // This default must match the one in mProjection, so that the resolve function
                // fits the template built there.
                style = "listData";
            }
            // Every style other than pictureAndListData, listData2 and listData, including unknown
            // ones, resolves to the card template.
            if ("pictureAndListData".equals(style) || "listData2".equals(style)) {
                MInfoTemplete t = new MInfoTemplete();
                return t.getResolveFunction();
            } else if ("listData".equals(style)) {
                MTableTemplete t = new MTableTemplete();
                return t.getResolveFunction();
            } else {
                MInfoCardStyleTemplete t=new MInfoCardStyleTemplete();
                return t.getResolveFunction();
            }
        } else {
                return "iframeTemplete";
            }
    }

    /**
     * No desktop template is built here; outside mobile the section uses iframeTemplete, as chosen
     * in getResolveFunction.
     */
    @Override
    public BaseSectionTemplete projection(Map<String, String> preference) { return null;}

    @Override
    public BaseSectionTemplete mProjection(Map<String, String> preference) {
        String designated_value=preference.get("designated_value");
        String style = preference.get("_style");
        if (Strings.isBlank(style) ) {
            style = "listData";
        }
        // count defaults to 3 when absent and sets the page size of the FlipInfo below; a
        // non-numeric value throws NumberFormatException.
        String countStr=preference.get("count")!=null?preference.get("count"):"3";
        int count = Integer.valueOf(countStr);

        // designated_value must be non-null and hold two numeric parts, because both are parsed
        // with Long.valueOf.
        String[] formInfo=designated_value.split("\\|");
        //获取表单id
        Long formId = Long.valueOf(formInfo[0]);
        //获取模板id
        Long formTemplateId=Long.valueOf(formInfo[1]);
        //获取表单基础信息
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        // A missing form, or a missing binding for the template, yields null, so nothing is
        // rendered.
        if (formBean == null) { return null;}
        //获取关联应用基础信息
        FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(String.valueOf(formTemplateId));
        if (bindAuthBean == null) { return null;}
        // moreLink and moreLinkParam are shared by all three templates and open the unflow page
        // with this form id, template id and app name.
        String moreLink = "/rentedex/m3/apps/v5/cap4unflow/htmls/unflow/0/dist/index.html";
        String moreLinkParam = "{\"formId\":\""+formId+"\",\"appId\":\""+formTemplateId+"\",\"title\":\""+bindAuthBean.getName()+"\"}";
        //获取浏览权限id
        SimpleObjectBean browseObj = bindAuthBean.getAuthObjByName("browse");
        // rightId joins the browse right's phone value and value, with pipes turned into
        // underscores. Example: phone "a|b" and value "c|" give "a_b", then "a_b_", then "a_b_c_",
        // and finally "a_b_c" once the trailing underscore is trimmed. With no browse right it
        // stays empty.
        String rightId="";
        if(browseObj!=null){
            rightId+=browseObj.getPhoneValue().contains("|") ? browseObj.getPhoneValue().replaceAll("[|]", "_"):browseObj.getPhoneValue();
            if(Strings.isNotBlank(browseObj.getValue())){
                if(Strings.isNotBlank(rightId)){
                    // The separator is added only if the phone part does not already end with one,
                    // so phone "a|" yields "a_" with no second underscore.
                    rightId = rightId.endsWith("_")?rightId:(rightId+"_");
                }
                rightId+=browseObj.getValue().contains("|") ? browseObj.getValue().replaceAll("[|]", "_"):browseObj.getValue();

                // Trimming runs only when value is non-blank, so a right with only a phone value
                // such as "a|" keeps its trailing underscore.
                if(rightId.endsWith("_")){
                    rightId=rightId.substring(0, rightId.length()-1);
                }
            }
        }
        try {
            // The right check comes after rightId is built. A user without the right, or a
            // BusinessException, returns null.
            if (bindAuthBean != null && bindAuthBean.checkRight(AppContext.currentUserId())) {

            } else {
                return null;
            }
        } catch (BusinessException e) {
            LOGGER.error("检查对应用户是否有此应用绑定的使用权限异常", e);
            return null;
        }
        List<SimpleObjectBean> showFields = new ArrayList<SimpleObjectBean>();
        showFields = bindAuthBean.getShowFieldList();
        //重构显示字段名称，如果有特殊字段，则克隆后放入finalShowList
        List<SimpleObjectBean> finalShowList=new ArrayList<>();
        //核心数据修改，此处更改源数据显示字段名称，导致移除，删除移除显示后外面页面获取空
        for (SimpleObjectBean o : showFields) {
            // A value such as "Amount(Total)" is cloned, and the clone's value becomes "Total",
            // the text inside the parentheses. Names that contain "_" are cloned unchanged. If
            // cloning fails, the field is logged and left out of finalShowList.
            if (o.getValue().contains("(") || o.getName().contains("_")) {
                SimpleObjectBean newBean = null;
                try {
                    newBean = o.clone();
                    if(o.getValue().contains("(")){
                        String display = o.getValue().substring(o.getValue().indexOf("(") + 1, o.getValue().indexOf(")"));
                        newBean.setValue(display);
                    }
                    finalShowList.add(newBean);
                } catch (CloneNotSupportedException e) {
                    LOGGER.info("克隆出现异常."+e);
                }
            }
            else {
                finalShowList.add(o);
            }
        }
        //查询表单是否有附件字段
        String imgFiledName="";
        // Picks the first shown master-table attachment field as the image field and keeps the
        // part after the dot, so "t.f3" becomes "f3". Blank or unknown names are skipped; if no
        // field qualifies, imgFiledName stays empty.
        for(SimpleObjectBean one:finalShowList) {
            if(Strings.isBlank(one.getName())){continue;}
            FormFieldBean formFieldBean= findFormFieldBean(formBean, one.getName());
            if (formFieldBean == null) {continue;}
            boolean showImg=formFieldBean.isAttachment();
            boolean isMasterField = formFieldBean.isMasterField();
            if (showImg && isMasterField) {
                String[] nameParts = one.getName().split("\\.");
                imgFiledName = nameParts.length > 1 ? nameParts[1] : nameParts[0];
                break;
            }
        }
        String fieldValue="";
        Map<String,String> fieldMap=new HashMap<>();
        // source_value, when present, is JSON whose showFieldNameList is a comma-separated list of
        // field names. It narrows and reorders finalShowList: "t.f2,t.f1" keeps those two fields
        // in that order. If no name matches, the full list is kept.
        if(null !=preference.get("source_value")){
            fieldValue=preference.get("source_value");
            fieldMap= (Map<String, String>) JSONUtil.parseJSONString(fieldValue,Map.class);
        }
        List<SimpleObjectBean> beans=new ArrayList<>();
        if(!fieldMap.isEmpty()){
            String displayName= fieldMap.get("showFieldNameList");
            String[] fieldNameArray=displayName.split(",");
            for (String fieldName:fieldNameArray){
                for(SimpleObjectBean one:finalShowList){
                    if(one.getName().equals(fieldName)){
                        beans.add(one);
                    }
                }
            }
        }
        if(!beans.isEmpty()){
            finalShowList=beans;
        }
        //【1】 标记本次调用来自移动构件
        AppContext.putThreadContext("isMobile", "true");
        //【1】 flipinfo 控制返回参数
        FlipInfo flipInfo=new FlipInfo(1,count);
        //【1】 参数控制
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("formId", formId);
        params.put("formTemplateId", formTemplateId);
        // The row order comes from the binding's order-by list.
        params.put("sortStr", DynamicFieldUtil.getSortStr(bindAuthBean.getOrderByList()));
        // The image field is passed as customShowFields only when one was found; each row's value
        // for it is read later as the attachment reference.
        if (Strings.isNotBlank(imgFiledName)){
            Set<String> imgFieldNameSet=new HashSet<>();
            imgFieldNameSet.add(imgFiledName);
            params.put("customShowFields",imgFieldNameSet);
        }
        //【2】 查询主表数据
        try{
            // If the query throws, the error is logged and flipInfo stays the request object built
            // above. The finally block clears the isMobile flag on every path, so later work on
            // this thread does not see it.
            flipInfo=cap4FormManager.getFormMasterDataListByFormId(flipInfo,params);
        }catch (Exception e){
            LOGGER.error("无流程数据查询报错："+e.getMessage(),e);
        }finally {
            //【3】 调用完毕之后移除标记
            AppContext.removeThreadContext("isMobile");
        }
        List<Map<String,Object>> formDataListAll = flipInfo.getData();

        // Each inner list is one row. In the info and table styles it holds the row link first,
        // then one cell per shown field; the card style adds only the link.
        List<List<String>> listDatas = new ArrayList<List<String>>();


        // Info style: attachment fields are dropped, at most five fields become header fields (i
        // runs from 0 to 4), and each row gets an image, the row link and its cells.
        if(("pictureAndListData".equals(style) || "listData2".equals(style))) {
            MInfoTemplete t = new MInfoTemplete();
            //移除附件字段
            Iterator<SimpleObjectBean> s=finalShowList.iterator();
            while(s.hasNext()){
                SimpleObjectBean sob=s.next();
                FormFieldBean formFieldBean = findFormFieldBean(formBean, sob.getName());
                if (formFieldBean == null) {
                    continue;
                }
                boolean showImg=formFieldBean.isAttachment();
                if (showImg){
                    // Removing through the iterator filters the list in place without a
                    // ConcurrentModificationException. Fields unknown to the form stay in the
                    // list.
                    s.remove();
                }
            }
            t.setSubject(formBean.getFormName());
            //构建各个属性 start
            List<String> resultListParam = new ArrayList<>();
            int i=0;
            for(SimpleObjectBean one:finalShowList){
                if(i>4)break;
                MInfoTemplete.Field field = t.addField();
                field.setName(one.getName());
                field.setValue(one.getValue());
                i++;
            }

            // Each row map must carry an id; it is both the attachment lookup key and the
            // moduleId.
            for (Map<String, Object> lineValues : formDataListAll) {
                Long id = Long.valueOf(lineValues.get("id").toString());
                //构建图片信息
                MInfoTemplete.Field imgField = t.addImgField();
                // The placeholder image stays unless the row has a non-blank image reference, a
                // non-zero id and at least one attachment. Only the first attachment is shown, at
                // 90 by 90.
                imgField.setValue("/common/form/common/css/img/none.png");//默认图片
                String value = (String) lineValues.get(imgFiledName);
                if(Strings.isNotBlank(value) && id!=0L){
                    List<Attachment> atts = attachmentManager.getByReference(id,Long.valueOf(value));
                    if (atts != null && !atts.isEmpty()) {
                        Attachment att = atts.get(0);
                        imgField.setValue("/commonimage.do?method=showImage&id="+String.valueOf(att.getFileUrl())+"&size=custom&w=90&h=90");
                        //每行排除附件显示
                        lineValues.remove(imgFiledName);
                    }
                }
                //构建行信息
                List<String> formDataList = new ArrayList<String>();
                String rowLink = "/rentedex/m3/apps/v5/cap4/htmls/native/form/index.html";
                formDataList.add(rowLink);
                // rowsData is the open parameter for the row link: a JSON string with the row id,
                // rightId and template id. resultListParam keeps one entry per row, in the same
                // order as listDatas.
                String rowsData = "{\"formType\":\"main\",\"type\":\"browse\",\"title\":\""+bindAuthBean.getName()+"\"" +
                        ",\"params\":{\"rightId\":\""+rightId+"\",\"moduleId\":\""+lineValues.get("id")+"\"" +
                        ",\"moduleType\":\"42\",\"operateType\": \"2\",\"formTemplateId\":\""+formTemplateId+"\"}}";
                resultListParam.add(rowsData);
                for (SimpleObjectBean one :finalShowList) {
                    String key=one.getName();
                    // Row maps are keyed by the bare field name, so "t.f1" is read as "f1".
                    String[] s1=one.getName().split("\\.");
                    if(s1.length>1){
                        key=s1[1];
                    }
                    // Fields the form does not know get no cell, so such a row has fewer cells
                    // than the field list.
                    FormFieldBean formFieldBean = findFormFieldBean(formBean, one.getName());
                    if (formFieldBean == null) {
                        continue;
                    }

                    if(lineValues.get(key)!=null){
                        String formData = String.valueOf(lineValues.get(key));
                        if (Strings.isNotEmpty(formData)) {
                            // Enum fields stored as digit strings are shown by item name. If the
                            // lookup throws, the cell is an empty string; null or empty values
                            // also give an empty cell.
                            if(formFieldBean.isEnumField() && Strings.isDigits(formData)){
                                String enumName = "";
                                try {
                                    enumName = enumManager.getEItemNameById(Long.parseLong(formData));
                                }catch (Exception e){LOGGER.error("",e);}
                                formDataList.add(enumName);
                            }else{
                                formDataList.add(formData);
                            }
                        } else {
                            formDataList.add("");
                        }

                      }else{
                        formDataList.add("");
                      }



                }
                listDatas.add(formDataList);
            }

            // dataNum is the number of rows fetched.
            t.setDataNum(listDatas.size());
            t.setDataList(listDatas);
            t.setMoreLink(moreLink);
            t.setMoreLinkParam(moreLinkParam);
            t.setResultListParam(resultListParam);
            return t;
        }else if("listData".equals(style)){
            MTableTemplete t = new MTableTemplete();

            //移除附件字段
            Iterator<SimpleObjectBean> s=finalShowList.iterator();
            while(s.hasNext()){
                SimpleObjectBean sob=s.next();
                FormFieldBean formFieldBean = findFormFieldBean(formBean, sob.getName());
                if (formFieldBean == null) {
                    continue;
                }
                boolean showImg=formFieldBean.isAttachment();
                if (showImg){
                    s.remove();
                }
            }

            // Each remaining field adds a column head titled by its display value; the result size
            // is the number of columns.
            for(SimpleObjectBean one:finalShowList){
                MTableTemplete.TableHead tableHead = t.addTableHead();
                tableHead.setTitle(one.getValue());
            }
            t.setResultSize(finalShowList.size());


            List<String> resultListParam = new ArrayList<>();

            // Rows are built as in the info style, but with no image lookup and no limit on
            // fields.
            for (Map<String, Object> lineValues : formDataListAll) {


                //构建行信息
                List<String> formDataList = new ArrayList<String>();
                String rowLink = "/rentedex/m3/apps/v5/cap4/htmls/native/form/index.html";
                formDataList.add(rowLink);

                String rowsData = "{\"formType\":\"main\",\"type\":\"browse\",\"title\":\""+bindAuthBean.getName()+"\"" +
                        ",\"params\":{\"rightId\":\""+rightId+"\",\"moduleId\":\""+lineValues.get("id")+"\"" +
                        ",\"moduleType\":\"42\",\"operateType\": \"2\",\"formTemplateId\":\""+formTemplateId+"\"}}";
                resultListParam.add(rowsData);

                for (SimpleObjectBean one :finalShowList) {
                    String key=one.getName();
                    String[] s1=one.getName().split("\\.");
                    if(s1.length>1){
                        key=s1[1];
                    }
                    FormFieldBean formFieldBean = findFormFieldBean(formBean, one.getName());
                    if (formFieldBean == null) {
                        continue;
                    }

                    if(lineValues.get(key)!=null){
                        String formData = String.valueOf(lineValues.get(key));
                        if (Strings.isNotEmpty(formData)) {
                            if(formFieldBean.isEnumField() && Strings.isDigits(formData)){
                                String enumName = "";
                                try {
                                    enumName = enumManager.getEItemNameById(Long.parseLong(formData));
                                }catch (Exception e){LOGGER.error("",e);}
                                formDataList.add(enumName);
                            }else{
                                formDataList.add(formData);
                            }
                        } else {
                            formDataList.add("");
                        }

                    }else{
                        formDataList.add("");
                    }

                }
                listDatas.add(formDataList);
            }

            t.setDataNum(listDatas.size());
            t.setResult(listDatas);
            t.setMoreLink(moreLink);
            t.setMoreLinkParam(moreLinkParam);
            t.setResultListParam(resultListParam);
            return t;
        }else {
            MInfoCardStyleTemplete t=new MInfoCardStyleTemplete();
            List<String> resultListParam = new ArrayList<>();
            //多张图的话只显示第一张
            Iterator<SimpleObjectBean> s=finalShowList.iterator();
            // Keeps only the attachment field chosen as imgFiledName and removes other attachment
            // fields. When no image field was found, imgFiledName is empty and every attachment
            // field is removed.
            while(s.hasNext()){
                SimpleObjectBean sob=s.next();
                FormFieldBean formFieldBean = findFormFieldBean(formBean, sob.getName());
                if (formFieldBean == null) {
                    continue;
                }
                boolean showImg=formFieldBean.isAttachment();
                String key=sob.getName();
                String[] str=sob.getName().split("\\.");
                if(str.length>1){
                    key=str[1];
                }
                if (showImg && !imgFiledName.equals(key)){
                    s.remove();
                }
            }

            for (Map<String, Object> lineValues : formDataListAll) {
                //构建行信息
                List<String> formDataList = new ArrayList<String>();
                String rowLink = "/rentedex/m3/apps/v5/cap4/htmls/native/form/index.html";
                formDataList.add(rowLink);

                String rowsData = "{\"formType\":\"main\",\"type\":\"browse\",\"title\":\""+bindAuthBean.getName()+"\"" +
                        ",\"params\":{\"rightId\":\""+rightId+"\",\"moduleId\":\""+lineValues.get("id")+"\"" +
                        ",\"moduleType\":\"42\",\"operateType\": \"2\",\"formTemplateId\":\""+formTemplateId+"\"}}";
                resultListParam.add(rowsData);

                // Each record becomes one card keyed by its id.
                String id=lineValues.get("id").toString();
                MInfoCardStyleTemplete.UnWorkflowList unflowList = t.addUnWorkflowList(id);
                //循环填充每条记录内容,每条记录最多展示4个字段
                int i=0;
                for(SimpleObjectBean one:finalShowList){
                    // i counts only fields the form knows, since unknown fields continue before
                    // the increment. Four known fields are shown even if unknown ones come first.
                    if(i>3){
                        break;
                    }
                    String key=one.getName();
                    String[] s1=one.getName().split("\\.");
                    if(s1.length>1){
                        key=s1[1];
                    }
                    FormFieldBean formFieldBean = findFormFieldBean(formBean, one.getName());
                    if (formFieldBean == null) {
                        continue;
                    }

                        MInfoCardStyleTemplete.FieldList fieldList = unflowList.addFieldList();
                        // The display name is set only for non-null values; a null value gives a
                        // field with just an empty value.
                        if(lineValues.get(key)!=null){
                            String formfieldValue  = lineValues.get(key).toString();
                            fieldList.setDisplayName(one.getValue());
                            if(Strings.isBlank(formfieldValue)){
                                formfieldValue="";
                                fieldList.setDisplayNameValue(formfieldValue);
                            } else if(formFieldBean.isEnumField() && Strings.isDigits(formfieldValue)){
                                String enumName = "";
                                try {
                                    enumName = enumManager.getEItemNameById(Long.parseLong(formfieldValue));
                                }catch (Exception e){LOGGER.error("",e);}
                                fieldList.setDisplayNameValue(enumName);
                            }else{
                                fieldList.setDisplayNameValue(formfieldValue);
                            }

                        }else{
                            fieldList.setDisplayNameValue("");
                        }

                    i++;
                }
                // formDataList holds only the row link here, because card fields go into
                // unflowList; listDatas still gives the record count for setDataNum.
                listDatas.add(formDataList);


                //构建图片信息
                unflowList.setImgUrl("/common/form/common/css/img/none.png");//默认图片
                // The record id is parsed back from the string id, and the placeholder is replaced
                // by the first attachment found.
                String value = (String) lineValues.get(imgFiledName);
                if(Strings.isNotBlank(value)){
                    List<Attachment> atts = attachmentManager.getByReference(Long.valueOf(Long.parseLong(id)),Long.valueOf(value));
                    if (atts != null && !atts.isEmpty()) {
                        Attachment att = atts.get(0);
                            String url= "/commonimage.do?method=showImage&id="+String.valueOf(att.getFileUrl())+"&size=custom&w=90&h=90";
                            unflowList.setImgUrl(url);
                    }
                }

            }
            t.setDataNum(listDatas.size());
            t.setDataList(listDatas);
            t.setMoreLink(moreLink);
            t.setMoreLinkParam(moreLinkParam);
            t.setResultListParam(resultListParam);
            return t;
        }

    }

    private FormFieldBean findFormFieldBean(FormBean formBean, String fieldName) {
        // Strips everything up to the first dot, so "t.f3" becomes "f3" and both qualified and
        // bare names resolve; fieldName must be non-null.
        if (fieldName.contains(".")) {
            fieldName = fieldName.substring(fieldName.indexOf(".") + 1);
        }
        FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
        return formFieldBean;
    }

}
