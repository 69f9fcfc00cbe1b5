/*
 * Converts field values between the raw and target types of a form-backed interface, so that data
 * passed in as arguments or returned as results fits the receiving field. The constructor fetches
 * the services by bean name and loads the interface definition; initTargetFieldMapper then fills
 * targetConvertDataType with one ConvertorType per form field name. convertArgs and convertResult
 * look up that per-field type, ask needConvert whether the two types differ, and if so call
 * convert. convert dispatches on the target input type to convertToText, convertToNumber,
 * convertToEnum, convertToDate or convertToOrg, and each of these switches on the raw input type.
 * initTargetFieldMapper must run before convertArgs or convertResult; otherwise every lookup
 * misses and values pass through unchanged.
 */
package com.rentedex.cap4.magic.convertor;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.common.lbs.vo.AttendanceListItem;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBean;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgLevel;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Abstract base for convertors: subclasses pass the business id, version id and method name to the
 * constructor and implement convertArgsData and convertResultData. They inherit the shared
 * field-type map and the conversion rules.
 */
public abstract class MagicConvertorFactory implements MagicConvertor {
    /**
     * Each service field is set from AppContext by bean name in the constructor. The conversion
     * methods below then use them without further null checks.
     */
    private EnumManager enumManagerNew;
    private OrgManager orgManager;
    private LbsManager lbsManager;
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    /**
     * Stays null when no interface definition is found or loading it throws a BusinessException,
     * so callers of getMagicServiceDetail must handle null.
     */
    private MagicServiceDetail detail;
    private CAP4FormCacheManager cap4FormCacheManager;
    private IMagicServiceSummaryDao magicServiceSummaryDao;

    private static final Log LOGGER = CtpLogFactory.getLog(MagicConvertorFactory.class);
    /**
     * 目标数据类型，这里的目标数据类型其实是指要将原始数据转换成的类型
     */
    Map<String,ConvertorType> targetConvertDataType = new HashMap<>();

    /**
     * 从AppContext获取所需的服务，并加载接口定义
     * @param businessID
     * @param versionID
     * @param methodName
     */
    protected MagicConvertorFactory(String businessID, String versionID, String methodName)  {

        // The beans are looked up before the try block because loading the definition below needs
        // both DAOs already assigned.
        this.enumManagerNew = (EnumManager) AppContext.getBean("enumManagerNew");
        this.orgManager = (OrgManager) AppContext.getBean("orgManager");
        this.lbsManager = (LbsManager) AppContext.getBean("lbsManager");
        this.magicInterfaceDefineDao =(IMagicInterfaceDefineDao) AppContext.getBean("magicInterfaceDefineDao");
        this.cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        this.magicServiceSummaryDao = (IMagicServiceSummaryDao) AppContext.getBean("magicServiceSummaryDao");
        // A BusinessException is only logged, so construction still succeeds; the object then
        // simply has no service detail.
        try {
            MagicInterfaceDefineEntity entity = this.magicInterfaceDefineDao.loadDefineById(businessID,versionID,methodName);
            if(null!=entity) {
                // Merges the service summary for the business and version with the method-level
                // definition entity into one detail object.
                this.detail = MagicPrivateUtils.convert(this.magicServiceSummaryDao.loadServiceInfo(businessID,versionID),entity);
            }
        } catch (BusinessException e) {
            LOGGER.error(e);
        }
    }

    /**
     * 根据表单id初始化目标字段的数据类型
     */
    protected void initTargetFieldMapper(long  formId) {
        // When the form is not in the cache, the map is left as it was and later lookups for its
        // fields return null.
        FormBean targetFormBean = this.cap4FormCacheManager.getForm(formId);
        if(null!=targetFormBean) {
            List<FormFieldBean> allFieldBean = targetFormBean.getAllFieldBeans();
            // Entries are keyed by field name and overwrite any earlier entry with the same name.
            // The map is never cleared, so fields from a previously initialised form stay in it.
            for (FormFieldBean ffb:allFieldBean) {
                ConvertorType ct = new ConvertorType();
                ct.setInputType(ffb.getInputType());
                ct.setFieldType(ffb.getFieldType());
                // Enum level and enum id are stored as strings: needConvert compares them as
                // strings, and convertToEnum parses the enum id back to a Long.
                ct.setEnumLevel(String.valueOf(ffb.getEnumLevel()));
                ct.setEnumValue(String.valueOf(ffb.getEnumId()));
                String digitNum = ffb.getDigitNum();
                // A blank precision becomes 0. A non-blank value that is not an integer makes
                // Integer.parseInt throw NumberFormatException out of this method, leaving the map
                // partly filled.
                if(Strings.isBlank(digitNum)) {
                    ct.setDigitNum(0);
                } else {
                    ct.setDigitNum(Integer.parseInt(digitNum));
                }
                String length = ffb.getFieldLength();
                // The length follows the same rule as the precision: blank means 0, and a
                // non-numeric value throws.
                if(Strings.isBlank(length)) {
                    ct.setLength(0);
                } else {
                    ct.setLength(Integer.parseInt(length));
                }
                targetConvertDataType.put(ffb.getName(),ct);
            }
        }

    }

    /**
     * 查看字段是否需要转换类型
     * @param rawDataType 原始字段格式类型
     * @param targetDataType 目标字段格式类型
     * @return true or false
     */
    protected boolean needConvert(ConvertorType rawDataType,ConvertorType targetDataType) {
        // If either side is null, the answer is no conversion. For example, a field name missing
        // from targetConvertDataType makes the value pass through unchanged.
        if(null!=rawDataType && null!=targetDataType) {
            int rawDigitNum = rawDataType.getDigitNum();
            String rawFieldType = rawDataType.getFieldType();
            String rawInputType = rawDataType.getInputType();
            int rawlength = rawDataType.getLength();


            int targetDigitNum = targetDataType.getDigitNum();
            String targetFieldType = targetDataType.getFieldType();
            String targetInputType = targetDataType.getInputType();
            int targetlength = targetDataType.getLength();

            // Without both field types and both input types there is nothing to compare, so no
            // conversion is attempted.
            if(Strings.isBlank(rawFieldType) || Strings.isBlank(targetFieldType) ||Strings.isBlank(rawInputType) ||Strings.isBlank(targetInputType)) {
                return false;
            }
            //如果两者的字段类型不一样，比如数值型与字符型等
            if(!targetFieldType.equals(rawFieldType)) {
                return true;
            }
            //如果两者的输入类型不一样
            if(!targetInputType.equals(rawInputType)) {
                return true;
            }

            //如果目标输入类型是单选、图片单选、下拉、图片下拉，就需要比较枚举类型
            if(FormFieldComEnum.RADIO.getKey().equals(targetInputType) ||
                    FormFieldComEnum.IMAGE_RADIO.getKey().equals(targetInputType) ||
                    FormFieldComEnum.SELECT.getKey().equals(targetInputType) ||
                    FormFieldComEnum.IMAGE_SELECT.getKey().equals(targetInputType)
            ) {
                // For enum-backed controls the length and precision checks are skipped; only the
                // enum id decides.
                String targetEnumValue = targetDataType.getEnumValue();

                String rawEnumValue = rawDataType.getEnumValue();

                // A null raw enum id always counts as different. For example, raw "5" against
                // target "5" means no conversion, while raw "5" against target "7" means
                // conversion.
                if(null!=rawEnumValue && rawEnumValue.equals(targetEnumValue)) {
                    return false;
                } else {
                    return true;
                }
            } else {
                //如果目标长度小于原始长度
                if (targetlength < rawlength) {
                    // Worked example: a raw TEXT field of length 100 against a target TEXT field
                    // of length 30 returns true. A target of length 100 or more falls through to
                    // the precision check.
                    return true;
                }
                //数值类型，如果目标数据类型的小数点位数小于原始类型的小数点位数
                else if ("DECIMAL".equals(targetFieldType) && targetDigitNum < rawDigitNum) {
                    // Worked example: a raw DECIMAL with 4 decimal places and a target DECIMAL
                    // with 2 returns true. Equal or wider target precision with no length loss
                    // returns false.
                    return true;
                } else {
                    return false;
                }
            }

        } else {
            return false;
        }
    }

    /**
     * 转换为目标枚举类型。
     * 文本（TEXT、TEXTAREA）按展示值或枚举项id匹配目标枚举项；
     * 单选、图片单选、下拉、图片下拉：枚举相同则直接返回原始值，否则按展示值匹配目标枚举项。
     * 其他不能转换的类型（人员、部门等）转换为空。
     * @param rawData
     * @param rawDataType
     * @param targetDataType
     * @return
     */
     protected Object convertToEnum(Object rawData,ConvertorType rawDataType,ConvertorType targetDataType) throws ConvertorException, BusinessException {
        // A null input stays null, and the type lookups below are never reached.
        if(null==rawData) {
            return null;
        }
        //原始格式类型
        String  inputType = rawDataType.getInputType();
        //目标枚举值
        String enumValue = targetDataType.getEnumValue();

        // The raw input type selects the branch. An input type key with no matching enum constant
        // gives a null result.
        FormFieldComEnum ffcm = FormFieldComEnum.getEnumByKey(inputType);

        Object result = null;
        if(null==ffcm) {
            return result;
        }
        switch (ffcm) {
            case TEXT:
                //文本域（TEXTAREA）
            case TEXTAREA:{
                // The target enum id is parsed inside the try block, so an unparsable id is caught
                // below and leaves the result null.
                Long enumId = 0l;
                try {
                    enumId  = Long.parseLong(enumValue);
                    CtpEnumBean allEnums = this.enumManagerNew.getEnum(enumId);
                    if(null!=allEnums) {
                        List<CtpEnumItem> items = allEnums.getItems();
                        for (CtpEnumItem items1 : items) {
                            // Each target item is matched against the text by display value or by
                            // id string, and the first match wins. For example, the text "Red"
                            // picks the id of the item whose display value is "Red".
                            if(items1.getShowvalue().equals(rawData.toString()) || items1.getId().toString().equals(rawData.toString()))  {
                                //展示值一致 或者真实值一致
                                result = items1.getId();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure here, such as a parse error or a lookup error, ends the branch
                    // with a null result instead of an exception.
                    break;
                }
                break;
            }
            case RADIO:
            case IMAGE_RADIO:
            case SELECT:
            case IMAGE_SELECT:{
                // Both fields use the same enum, so the stored item id is already valid for the
                // target.
                if(null!=rawDataType.getEnumValue()&& rawDataType.getEnumValue().equals(targetDataType.getEnumValue())) {
                    //如果两个是一样的 就直接返回原始值
                    result = rawData;
                    break;
                }
                // The raw value must be an item id. This parse runs outside the try block, so a
                // non-numeric value throws here; convert wraps that as a ConvertorException.
                CtpEnumItem item = this.enumManagerNew.getEnumItem(Long.valueOf(Long.parseLong(rawData.toString())));
                try {
                    Long enumId = Long.parseLong(enumValue);
                    CtpEnumBean allEnums = this.enumManagerNew.getEnum(enumId);
                    if(null!=allEnums && null!=item) {
                        List<CtpEnumItem> items = allEnums.getItems();
                        for (CtpEnumItem items1:items) {
                            // Items are matched across the two enums by display value only. If no
                            // target item shares the display text, the result stays null.
                            if(items1.getShowvalue().equals(item.getShowvalue())) {
                                //展示值一致
                                result = items1.getId();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    break;
                }
                break;
            }
            //如果原始数据是各种其他不能转换的类型（人员、部门等），则没办法转换到枚举，这种情况，转换为空。
            default:
                // Every other raw type, including CHECKBOX and the organization types, yields
                // null.
                break;
        }
        return result;
    }

    /**
     * 转到日期类型：只有原始类型为日期（EXTEND_DATE）或日期时间（EXTEND_DATETIME）时直接返回原始值，
     * 其他类型转换为空。
     * @param rawData
     * @param rawDataType
     * @param targetDataType
     * @return
     */
    protected Object convertToDate(Object rawData,ConvertorType rawDataType,ConvertorType targetDataType)  throws ConvertorException{
        // A null input stays null.
        if(null==rawData) {
            return null;
        }
        //原始格式类型
        String  inputType = rawDataType.getInputType();
        // An unknown raw input type key returns null.
        FormFieldComEnum ffcm = FormFieldComEnum.getEnumByKey(inputType);
        Object result = null;
        if(null==ffcm) {
            return result;
        }
        switch (ffcm) {

            case EXTEND_DATE:
            case EXTEND_DATETIME:{
                // The date value is returned as is, with no reformatting and no change between
                // date and datetime.
                result = rawData;
                break;
            }
            default:
                // Any non-date raw value, text included, becomes null instead of being parsed.
                break;
        }
        return result;
    }


    /**
     * 转换为组织机构类型（人员、单位、部门、岗位、职务级别）。
     * 文本按名称查找对应的组织实体，找到则转换为其id，多选时以逗号拼接；
     * 组织类型之间：单选与多选同类可直接使用，多选转单选取第一个，其他转换为空。
     * @param rawData
     * @param rawDataType
     * @param targetDataType
     * @return
     * @throws BusinessException
     */
    protected Object convertToOrg(Object rawData,ConvertorType rawDataType,ConvertorType targetDataType) throws  BusinessException{
        // A null input stays null. Otherwise the result is driven by the raw type first and then
        // by the target type.
        if(null==rawData) {
            return null;
        }
        //目标格式类型
        String targetInputType = targetDataType.getInputType();

        //原始格式类型
        String  inputType = rawDataType.getInputType();
        // An unknown raw input type key gives a null result.
        FormFieldComEnum ffcm = FormFieldComEnum.getEnumByKey(inputType);

        Object result = null;
        if(null==ffcm) {
            return result;
        }
        switch (ffcm) {
            case TEXT:
            //文本域（TEXTAREA）
            case TEXTAREA:{
                // For text input, only the organization target types are handled. Any other target
                // leaves the result null.
                if( FormFieldComEnum.EXTEND_MEMBER.getKey().equals(targetInputType)) {
                    // Names can repeat, so a single-member target takes the first member the
                    // lookup returns. No match leaves null.
                    List<V3xOrgMember> members = this.orgManager.getMemberByName(rawData.toString());
                    if(null!=members && !members.isEmpty()) {
                        result = members.get(0).getId();
                    }
                } else if(FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(targetInputType)) {
                    List<V3xOrgMember> members = this.orgManager.getMemberByName(rawData.toString());
                    // Every member with that name is collected. For example, two members with the
                    // same name give a string like "11,22".
                    if(null!=members) {
                        List<Long> ids = new ArrayList<>();
                        for (V3xOrgMember m:members) {
                            ids.add(m.getId());
                        }
                        result = Strings.join(ids,",");
                    }
                } else  if(FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(targetInputType)){
                    // Accounts are scanned for an exact, case-sensitive name match, and the first
                    // hit wins.
                    List<V3xOrgAccount> accounts = this.orgManager.getAllAccounts();
                    for (V3xOrgAccount a:accounts) {
                        if(a.getName().equals(rawData.toString())) {
                            result = a.getId();
                            break;
                        }
                    }
                } else  if(FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(targetInputType)){
                    // The multi-account target collects every account whose name matches exactly,
                    // then joins their ids with commas.
                    List<V3xOrgAccount> accounts = this.orgManager.getAllAccounts();
                    List<Long> ids = new ArrayList<>();
                    for (V3xOrgAccount a:accounts) {
                        if(a.getName().equals(rawData.toString())) {
                            ids.add(a.getId());
                        }
                    }
                    result = Strings.join(ids,",");
                } else if(FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(targetInputType)){
                    // The department lookup is limited to the current user's account, so a
                    // department of the same name in another account is not found.
                    List<V3xOrgDepartment> departs = this.orgManager.getDepartmentsByName(rawData.toString(), AppContext.currentAccountId());
                    if(!departs.isEmpty()) {
                        result = departs.get(0).getId();
                    }
                } else if(FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(targetInputType)){
                    List<V3xOrgDepartment> departs = this.orgManager.getDepartmentsByName(rawData.toString(), AppContext.currentAccountId());
                    List<Long> ids = new ArrayList<>();
                    for (V3xOrgDepartment d:departs) {
                        ids.add(d.getId());
                    }
                    result = Strings.join(ids,",");
                } else if(FormFieldComEnum.EXTEND_POST.getKey().equals(targetInputType)){
                    // Posts are also limited to the current account and matched by exact name.
                    List<V3xOrgPost> posts = this.orgManager.getAllPosts(AppContext.currentAccountId());
                    for (V3xOrgPost p:posts) {
                        if(p.getName().equals(rawData.toString())) {
                            result = p.getId();
                            break;
                        }
                    }
                } else if(FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(targetInputType)){
                    List<Long> ids = new ArrayList<>();
                    List<V3xOrgPost> posts = this.orgManager.getAllPosts(AppContext.currentAccountId());
                    for (V3xOrgPost p:posts) {
                        if(p.getName().equals(rawData.toString())) {
                            ids.add(p.getId());
                        }
                    }
                    result = Strings.join(ids,",");
                } else if(FormFieldComEnum.EXTEND_LEVEL.getKey().equals(targetInputType)){
                    // Job levels use the same current-account scope and exact-name rule as posts.
                    List<V3xOrgLevel> levels = this.orgManager.getAllLevels(AppContext.currentAccountId());
                    for (V3xOrgLevel l:levels) {
                        if(l.getName().equals(rawData.toString())) {
                            result = l.getId();
                            break;
                        }
                    }
                } else if(FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(targetInputType)){
                    List<Long> ids = new ArrayList<>();
                    List<V3xOrgLevel> levels = this.orgManager.getAllLevels(AppContext.currentAccountId());
                    for (V3xOrgLevel l:levels) {
                        if(l.getName().equals(rawData.toString())) {
                            ids.add(l.getId());
                        }
                    }
                    result = Strings.join(ids,",");
                }
                break;
            }
            // A single id is also a valid one-element multi value, so it passes unchanged to
            // either target. Any other organization type gives null.
            case EXTEND_MEMBER: {
                if(FormFieldComEnum.EXTEND_MEMBER.getKey().equals(targetInputType) || FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(targetInputType)) {
                    result = rawData;
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_MULTI_MEMBER: {
                if(FormFieldComEnum.EXTEND_MULTI_MEMBER.getKey().equals(targetInputType)) {
                    result = rawData;
                } else  if(FormFieldComEnum.EXTEND_MEMBER.getKey().equals(targetInputType)){
                    // Multi to single keeps the first id as a string. For example, "11,22" becomes
                    // "11".
                    String[] members = rawData.toString().split(",");
                    result = members[0];
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_ACCOUNT: {
                if(FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(targetInputType) || FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(targetInputType)) {
                    result = rawData;
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_MULTI_ACCOUNT: {
                if(FormFieldComEnum.EXTEND_MULTI_ACCOUNT.getKey().equals(targetInputType)) {
                    result = rawData;
                } else  if(FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(targetInputType)){
                    String[] accounts = rawData.toString().split(",");
                    result = accounts[0];
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_DEPARTMENT: {
                if(FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(targetInputType) || FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(targetInputType)) {
                    result = rawData;
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_MULTI_DEPARTMENT: {
                if(FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey().equals(targetInputType)) {
                    result = rawData;
                } else  if(FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(targetInputType)){
                    String[] departs = rawData.toString().split(",");
                    result = departs[0];
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_POST: {
                if(FormFieldComEnum.EXTEND_POST.getKey().equals(targetInputType) || FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(targetInputType)) {
                    result = rawData;
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_MULTI_POST: {
                if(FormFieldComEnum.EXTEND_MULTI_POST.getKey().equals(targetInputType)) {
                    result = rawData;
                } else  if(FormFieldComEnum.EXTEND_POST.getKey().equals(targetInputType)){
                    String[] posts = rawData.toString().split(",");
                    result = posts[0];
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_LEVEL: {
                if(FormFieldComEnum.EXTEND_LEVEL.getKey().equals(targetInputType) || FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(targetInputType)) {
                    result = rawData;
                } else {
                    result = null;
                }
                break;
            }
            case EXTEND_MULTI_LEVEL: {
                if(FormFieldComEnum.EXTEND_MULTI_LEVEL.getKey().equals(targetInputType)) {
                    result = rawData;
                } else  if(FormFieldComEnum.EXTEND_LEVEL.getKey().equals(targetInputType)){
                    String[] levels = rawData.toString().split(",");
                    result = levels[0];
                } else {
                    result = null;
                }
                break;
            }
            // Custom controls and map values have no organization meaning, so they map to null.
            case CUSTOM_CONTROL:
            case MAP_PHOTO:
            case MAP_LOCATE:
            case MAP_MARKED:{
                result = null;
                break;
            }
            case EXTEND_DOCUMENT:
            case EXTEND_IMAGE:
            case EXTEND_ATTACHMENT:
                //转换不了
                result = null;
                break;
            // Raw types not listed here, such as enums and dates, also give null.
            default:
                break;
        }

        return result;
    }

    /**
     * 转数值，按目标数值精度转换。
     * 文本按目标小数位数截断（向下取整），不能转为数字时抛出转换异常；
     * 枚举、组织、地图类型直接转为数值。
     * @param rawData
     * @param rawDataType
     * @param targetDataType
     * @return
     */
    protected Object convertToNumber(Object rawData,ConvertorType rawDataType,ConvertorType targetDataType) throws ConvertorException{
        // A null input stays null.
        if(null==rawData) {
            return null;
        }
        //原始格式类型
        String  inputType = rawDataType.getInputType();

        //目标小数点位数，例如2.12  应该取2位
        int targetDigitNum = targetDataType.getDigitNum();



        // An unknown raw input type key gives a null result.
        FormFieldComEnum ffcm = FormFieldComEnum.getEnumByKey(inputType);

        Object result = null;
        if(null==ffcm) {
            return result;
        }
        switch (ffcm) {
            case TEXT:
            //文本域（TEXTAREA）
            case TEXTAREA:{
                try {
                    BigDecimal b = new BigDecimal(rawData.toString());
                    // ROUND_DOWN truncates toward zero instead of rounding. For example, "3.789"
                    // with 2 target digits becomes 3.78, and "-3.789" becomes -3.78.
                    result = b.setScale(targetDigitNum,BigDecimal.ROUND_DOWN);
                } catch (NumberFormatException e) {
                    // Only text that cannot be parsed as a number raises this typed error. All
                    // other failures in this method surface as NumberFormatException.
                    ConvertorEnums.ErrorType type = ConvertorEnums.ErrorType.CONVERT_ERROR;
                    throw new ConvertorException(type,"无法将 " + rawData + "转换成数字");
                }
                break;
            }
            case EXTEND_MEMBER: {
                // Organization ids are parsed whole, without scaling to the target precision. A
                // non-numeric value throws NumberFormatException, which convert wraps.
                result = new BigDecimal(rawData.toString());
                break;
            }
            case EXTEND_ACCOUNT: {
                result = new BigDecimal(rawData.toString());
                break;
            }
            case EXTEND_DEPARTMENT: {
                result = new BigDecimal(rawData.toString());
                break;
            }
            case EXTEND_POST: {
                result = new BigDecimal(rawData.toString());
                break;
            }
            case EXTEND_LEVEL: {
                result = new BigDecimal(rawData.toString());
                break;
            }
            case EXTEND_MULTI_POST: {
                // Parsed the same way as the single organization types, so the value must be one
                // numeric token.
                result = new BigDecimal(rawData.toString());
                break;
            }
            case CHECKBOX:
            case RADIO:
            case IMAGE_RADIO:
            case SELECT:
            case IMAGE_SELECT:{
                // Enum and checkbox values are taken as their stored numeric value, not their
                // display text.
                result = new BigDecimal(rawData.toString());
                break;
            }
            case MAP_PHOTO:
            case MAP_LOCATE:
            case MAP_MARKED:{
                // Map values are turned into a number from their stored id.
                result = new BigDecimal(rawData.toString());
                break;
            }
            default:
                // Raw types not listed, such as dates, multi members and multi departments, give
                // null.
                break;
        }

        return result;
    }


    /**
     * 转文本类型，结果按目标字段长度截取。
     * 枚举转换为枚举项名称，日期格式化为字符串，组织类型转换为以逗号拼接的名称，
     * 地图标注、定位转换为地址；附件、图片、文档、拍照定位、自定义控件转换为空。
     */
    protected Object convertToText(Object rawData, ConvertorType rawDataType, ConvertorType targetDataType) throws BusinessException{
        // A null input stays null.
        if(null==rawData) {
            return null;
        }
        //目标长度，例如是30，就是目标字段的长度
        int targetLength = targetDataType.getLength();
        //原始长度  例如是100，就是原始字段的长度
        int rawLength = rawDataType.getLength();

        //原始格式类型
        String  inputType = rawDataType.getInputType();

        // An unknown raw input type key returns the raw object unchanged, because result starts as
        // rawData.
        FormFieldComEnum ffcm = FormFieldComEnum.getEnumByKey(inputType);

        // Starting from rawData means any case that does not assign result returns the input as
        // is.
        Object result = rawData;
        if(null==ffcm) {
            return result;
        }
        switch (ffcm) {
            case TEXT:
                //文本域（TEXTAREA）
            case TEXTAREA:{
                String temp  = rawData.toString();
                // Worked example with target length 30: a 20-character text is returned as a
                // String, a 35-character text is cut to its first 30 characters, and a text of
                // exactly 30 characters keeps the original raw object.
                if(temp.length()< targetLength) {
                    //如果不超长
                    result = temp;
                } else {
                    // This branch is reached when the text is at least targetLength long. It is
                    // cut whenever it is longer than the target.
                    if(temp.length() > targetLength) {
                        //按目标长度截取字符串
                        result = temp.substring(0, targetLength);
                    }
                }
                break;
            }
            case CHECKBOX: {
                // Checkbox values become their string form and are not shortened.
                result = rawData.toString();
                break;
            }
            case RADIO:
            case IMAGE_RADIO:
            case SELECT:
            case IMAGE_SELECT:{
                // The raw value must be an enum item id. The item's name is cut to the target
                // length, and an unknown id gives null.
                String data = this.enumManagerNew.getEItemNameById(Long.parseLong(rawData.toString()));
                if(null!=data && data.length() > targetLength) {
                    result = data.substring(0,targetLength);
                } else {
                    result = data;
                }
                break;
            }

            case EXTEND_DATE:
            case EXTEND_DATETIME:{
                // Date objects and Long epoch milliseconds are formatted with DateUtil's default
                // pattern. Any other value uses its string form, and the text is then cut to the
                // target length.
                if(rawData instanceof Date) {
                    result = DateUtil.format((Date)rawData);
                } else if(rawData instanceof Long) {
                    result = DateUtil.format(new Date((Long)rawData));
                } else {
                    result = rawData.toString();
                }
                if(null!=result && result.toString().length() > targetLength) {
                    result = result.toString().substring(0,targetLength);
                }
                break;
            }
            case FLOWDEALOPITION:
            case LINE_NUMBER:{
                // The flow opinion and line number values are cut like plain text, but are always
                // returned as a String.
                if(rawData.toString().length() > targetLength) {
                    result = rawData.toString().substring(0, targetLength);
                } else {
                    result = rawData.toString();
                }
                break;
            }
            // The empty case blocks fall through, so every organization type, single or multi,
            // ends up in the shared block after EXTEND_MULTI_LEVEL.
            case EXTEND_MEMBER:
            case EXTEND_MULTI_MEMBER:
            case EXTEND_ACCOUNT:{
            }
            case EXTEND_MULTI_ACCOUNT:{
            }
            case EXTEND_DEPARTMENT:{
            }
            case EXTEND_MULTI_DEPARTMENT:{
            }
            case EXTEND_POST:{
            }
            case EXTEND_MULTI_POST:{
            }
            case EXTEND_LEVEL:{
            }
            case EXTEND_MULTI_LEVEL:

                {
                String ids = rawData.toString();
                // A single id is handled as a one-element list, so one loop covers both single and
                // multi values.
                String[] idsArray = ids.split(",");
                List<String> names = new ArrayList<String>(idsArray.length);
                for (int x = 0; x < idsArray.length; x++) {
                    // Each element must be a numeric id, or NumberFormatException ends the method.
                    // Ids with no entity are skipped, so "11,22" with 22 unknown gives only the
                    // name for 11.
                    Long id = Long.parseLong(idsArray[x]);
                    V3xOrgEntity e= this.orgManager.getEntityOnlyById(id);
                    if(null!=e) {
                        names.add(e.getName());
                    }
                }
                // The names are joined with commas before the length cut, so a long list can be
                // cut in the middle of a name.
                result = Strings.join(names, ",");
                if(null!=result && result.toString().length() > targetLength) {
                    result = result.toString().substring(0,targetLength);
                }
                break;
            }
            case EXTEND_ATTACHMENT:
            case EXTEND_IMAGE:
            case EXTEND_DOCUMENT:
                //转换不了
                result = null;
                break;

            case MAP_MARKED:
            case MAP_LOCATE: {
                String id = rawData.toString();
                // The map value is an id of a location record. Its address becomes the text, cut
                // to the target length, and a missing record gives null.
                AttendanceListItem lbsItem = this.lbsManager.getAttendanceInfoById(Long.parseLong(id));
                if(null!=lbsItem) {
                    result = lbsItem.getLbsAddr();
                    if(null!=result && result.toString().length() > targetLength) {
                        result = result.toString().substring(0,targetLength);
                    }
                } else {
                    result  = null;
                }
                break;
            }
            case MAP_PHOTO:
            case CUSTOM_CONTROL:
                // This falls through to default and keeps the null.
                result = null;
            default:
                break;

        }
        return result;
    }

    /**
     * 初始化器
     * @param businessId
     * @param versionId
     * @param methodName
     */
    @Override
    public void init(String businessId, String versionId, String methodName) {

    }

    /**
     * 对方法中的参数进行转换
     * @param rawData
     * @param rawDataType
     * @param fieldName
     * @return
     * @throws ConvertorException
     */
    @Override
    public ConvertResult convertArgs(Object rawData, ConvertorType rawDataType,String fieldName) throws ConvertorException {
        //目标数据类型
        ConvertorType targetType = this.targetConvertDataType.get(fieldName);
        //比较两者结构是否一致，长度不一致或者数值类型的精度不一致，都需要进行转换。
        boolean needConvert = needConvert(rawDataType, targetType);
        // The target type comes from the map filled by initTargetFieldMapper, while the raw type
        // comes from the caller.
        ConvertResult result = new ConvertResult();
        result.setSource(rawData);
        result.setRawDataType(rawDataType);
        result.setTargetDataType(targetType);
        result.setNeedConvert(needConvert);
        result.setData(rawData);
        // convert builds its own result and checks needConvert again itself. The result prepared
        // here is only returned when the value passes through unchanged.
        if(needConvert) {
            return convert(rawData,rawDataType,targetType);
        }
        return result;
    }

    /**
     * 返回转化结果
     * @param rawData
     * @param fieldName
     * @param targetFieldType
     * @return
     */
    @Override
    public ConvertResult convertResult(Object rawData, String fieldName,ConvertorType targetFieldType) throws ConvertorException {
        //原始数据的类型，取自表单字段
        ConvertorType rawDataType = this.targetConvertDataType.get(fieldName);
        //比较两者结构是否一致，长度不一致或者数值类型的精度不一致，都需要进行转换。
        boolean needConvert = needConvert(rawDataType, targetFieldType);
        // For results the roles are swapped: the form field's type in the map is the raw side, and
        // the caller gives the target type.
        ConvertResult result = new ConvertResult();
        result.setRawDataType(rawDataType);
        result.setTargetDataType(targetFieldType);
        result.setNeedConvert(needConvert);
        result.setSource(rawData);


        if(needConvert) {
            // When conversion is needed, the prepared result is discarded in favour of the one
            // built by convert.
            return convert(rawData,rawDataType,targetFieldType);
        }
        // Data is set only on the pass-through path, because convert sets its own data.
        result.setData(rawData);
        return result;
    }

    /**
     * 转换的具体实现
     * @param rawData
     * @param rawDataType
     * @param targetDataType
     * @return
     */
    @Override
    public ConvertResult convert(Object rawData, ConvertorType rawDataType, ConvertorType targetDataType) throws ConvertorException {
        // The needConvert flag is set to true here even when the checks below let the value pass
        // through unchanged.
        ConvertResult results = new ConvertResult();
        results.setRawDataType(rawDataType);
        results.setTargetDataType(targetDataType);
        results.setNeedConvert(true);
        results.setSource(rawData);
        // A null value, or types that do not differ, gives a result whose data is the raw value.
        if (null!=rawData && needConvert(rawDataType,targetDataType)) {
            //目标格式类型
            String  inputType = targetDataType.getInputType();
            String targetFieldType = targetDataType.getFieldType();

            // Here the target input type chooses the converter; each converter then switches on
            // the raw type.
            FormFieldComEnum ffcm = FormFieldComEnum.getEnumByKey(inputType);
            Object result = rawData;
            if(null==ffcm) {
                // An unknown target input type key returns early, without setting any data on the
                // result.
                return results;
            }
            try {
                switch (ffcm) {
                    //文本
                    case TEXT:
                    case TEXTAREA:
                        // 目标字段的类型
                        if ("DECIMAL".equals(targetFieldType)) {
                            result = convertToNumber(rawData, rawDataType, targetDataType);
                        } else {
                            result = convertToText(rawData, rawDataType, targetDataType);
                        }
                        break;
                    //枚举
                    case CHECKBOX:
                    case RADIO:
                    case IMAGE_RADIO:
                    case SELECT:
                    case IMAGE_SELECT:
                        // Checkbox targets go to convertToEnum like the other enum controls, even
                        // though that method has no CHECKBOX branch of its own.
                        result = convertToEnum(rawData, rawDataType, targetDataType);
                        break;
                    //日期
                    case EXTEND_DATE:
                    case EXTEND_DATETIME:
                        result = convertToDate(rawData, rawDataType, targetDataType);
                        break;
                    // These targets all go through convertToOrg. Its text branch only produces a
                    // value for organization targets.
                    case FLOWDEALOPITION:
                    case LINE_NUMBER:
                    case EXTEND_MEMBER:
                    case EXTEND_MULTI_MEMBER:
                    case EXTEND_ACCOUNT:
                    case EXTEND_MULTI_ACCOUNT:
                    case EXTEND_DEPARTMENT:
                    case EXTEND_MULTI_DEPARTMENT:
                    case EXTEND_POST:
                    case EXTEND_MULTI_POST:
                    case EXTEND_LEVEL:
                    case EXTEND_MULTI_LEVEL:
                        result = convertToOrg(rawData, rawDataType, targetDataType);
                        break;
                    case EXTEND_DOCUMENT:
                    case EXTEND_ATTACHMENT:
                    case EXTEND_IMAGE:
                    case MAP_PHOTO:
                    case MAP_LOCATE:
                    case MAP_MARKED:

                    case CUSTOM_CONTROL:
                        // Target types that cannot be filled by conversion get null data instead
                        // of the raw value.
                        result = null;
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                ConvertorEnums.ErrorType type = ConvertorEnums.ErrorType.CONVERT_ERROR;
                throw new ConvertorException(type,e.getMessage());
            }


            // A converter may return null, and that null is stored as the converted data.
            results.setData(result);
            return results;
        }

        results.setData(rawData);
        return results;
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return this.magicInterfaceDefineDao;
    }

    /**
     * Returns null when the constructor found no interface definition or loading it failed.
     */
    public MagicServiceDetail getMagicServiceDetail() {
        return this.detail;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    /**
     * Subclasses supply the field-level conversion for arguments, given the source and target
     * field names.
     */
    public abstract Object convertArgsData(Object rawData, String rawFieldName, String targetFieldName);

    /**
     * The counterpart hook for result values, using the same pair of field names.
     */
    public abstract Object convertResultData(Object rawData, String rawFieldName, String targetFieldName);
}
