/*
 * Rewrites the legacy JSON configuration stored on a MagicInterfaceDefineEntity into the current
 * typed shapes, then serializes it back onto the same entity. Old lowercase keys such as objname,
 * displayname, limitconfig and argsname are read first, and the camelCase key wins whenever it is
 * present. updateEntity is the entry point: it merges metadata into a caller-supplied map, stamps
 * the sort value, rewrites the result and argument configs, and only then calls updateGuide.
 * updateGuide builds argument and result guides from the ext1 JSON (templates, fillback,
 * condition, fieldLimit, dataRight, resultKey). Display names come from getOldText, which keeps
 * only the "ch" text of an i18n object.
 */
package com.rentedex.cap4.magic.business.update;

import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.DataRightEntity;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.RightAnnotationEntity;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.config.ArgsConfigGuide;
import com.rentedex.datamagic.engine.domain.config.EntryAnnotation;
import com.rentedex.datamagic.engine.domain.config.EntryConfigItem;
import com.rentedex.datamagic.engine.domain.config.ResultConfigGuide;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.metadata.ObjAttributeDef;
import com.rentedex.datamagic.engine.domain.service.ReturnConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagicUpdateServiceUtils {

    /**
     * Private constructor, because every member is static and the class is used only as a set of
     * helpers.
     */
    private MagicUpdateServiceUtils() {
    }

    /**
     * 更新实体
     *
     * @param entity
     * @param updateSort
     * @param newMetadataConfigs
     */
    public static void updateEntity(MagicInterfaceDefineEntity entity, int updateSort, Map<String, MetadataConfig> newMetadataConfigs) {
        // Metadata is merged into the caller's map keyed by objName, so an objName already in the
        // map, or seen twice across entities, is overwritten by the later one; a blank string
        // contributes nothing.
        String metataConfigStr = entity.getMetadataConfig();
        if (Strings.isNotBlank(metataConfigStr)) {
            newMetadataConfigs.putAll(updateMetadata(metataConfigStr));
        }
        // The sort value is stored as its decimal string in ext3, for example sort 3 becomes "3".
        entity.setExt3(String.valueOf(updateSort));
        // 处理返回结果
        if (Strings.isNotBlank(entity.getResultConfig())) {
            entity.setResultConfig(JSONUtils.getJSonString(updateResultConfig(entity.getResultConfig())));
        }
        // 处理入参
        if (Strings.isNotBlank(entity.getArgsConfig())) {
            // The argument config must be rewritten before updateGuide runs, because updateGuide
            // parses this same field into ServiceArgumentConfig objects.
            entity.setArgsConfig(JSONUtils.getJSonString(updateArguments(entity.getArgsConfig())));
        }
        // 处理参数引导
        updateGuide(entity);
    }

    /**
     * limitconfig -> limitConfig
     *
     * @param resultConfig
     * @return
     */
    public static ReturnConfig updateResultConfig(String resultConfig) {
        ReturnConfig rc = new ReturnConfig();
        // Only limitConfig and type survive into the new ReturnConfig; every other key of the old
        // JSON object is dropped. For {"limitconfig":"a","limitConfig":"b"} the result has
        // limitConfig "b", because the presence of the camelCase key decides, not whether its
        // value is empty.
        Map<String, Object> oldR = (Map) JSONUtils.parseJSonStr_Class(resultConfig, Map.class);
        String limitConfig = ParamUtil.getString(oldR, "limitconfig");
        if (oldR.containsKey("limitConfig")) {
            limitConfig = ParamUtil.getString(oldR, "limitConfig");
        }
        String type = ParamUtil.getString(oldR, "type");
        rc.setLimitConfig(limitConfig);
        rc.setType(type);
        return rc;
    }

    /**
     * （1）displayname -> displayName
     * （2）objname->objName
     * （3）subAtts->subAtts
     *
     * @param oldMetadata
     * @return
     */
    public static Map<String, MetadataConfig> updateMetadata(String oldMetadata) {
        // Each element of the old JSON array becomes one MetadataConfig keyed by its resolved
        // objName, so two elements with the same name leave only the last one in the result.
        List<Map> old = new ArrayList<Map>();
        JSONUtils.parseJSonListObj_Class(oldMetadata, old, Map.class);
        Map<String, MetadataConfig> result = new HashMap<String, MetadataConfig>();
        for (Map m : old) {
            String objName = ParamUtil.getString(m, "objname");
            if (m.containsKey("objName")) {
                objName = ParamUtil.getString(m, "objName");
            }
            MetadataConfig mc = new MetadataConfig();
            mc.setObjName(objName);
            Object attributes = m.get("attributes");
            if (attributes != null) {
                // Attributes are converted recursively by updateMetadataAttrs; an element without
                // an attributes key keeps no attribute list.
                mc.setAttributes(updateMetadataAttrs((List) attributes));
            }

            Object displayName = m.get("displayname");
            if (m.containsKey("displayName")) {
                displayName = m.get("displayName");
            }

            if (displayName != null) {
                // The display value is expected to be an i18n JSON object; only a non-blank "ch"
                // text produces a MagicDisplay, otherwise the config gets no name.
                String name = getOldText(displayName);
                if (Strings.isNotBlank(name)) {
                    mc.addName(new MagicDisplay(name));
                }
            }
            result.put(objName, mc);
        }
        return result;
    }

    /**
     * ResultConfigGuide
     * ArgsConfigGuide
     *
     * @param entity
     */
    public static void updateGuide(MagicInterfaceDefineEntity entity) {
        // QUERY和TRIGGER_FEEDBACK不需要更新参数和返回值参考
        if (MagicEnums.BusinessMethodType.QUERY.getType() == entity.getServiceType() || MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType() == entity.getServiceType()) {
            return;
        }
        // 先处理入参
        List<ServiceArgumentConfig> argsList = new ArrayList<ServiceArgumentConfig>();
        // When called from updateEntity, this field already holds the rewritten camelCase argument
        // list, so argument names are read with getArgsName.
        JSONUtils.parseJSonListObj_Class(entity.getArgsConfig(), argsList, ServiceArgumentConfig.class);

        // A blank or unparseable ext1 leaves this map empty, and every later lookup then finds
        // nothing.
        Map<String, Object> ext1Mapper = new HashMap<String, Object>();
        if (Strings.isNotBlank(entity.getExt1())) {
            Map extMapper = (Map) JSONUtil.parseJSONString(entity.getExt1(), Map.class);
            if (extMapper != null) {
                ext1Mapper.putAll(extMapper);
            }
        }

        // fieldLimit maps a field id to a JSON string describing that field's limits; for every
        // listed field, only ids that have an entry here become guide items.
        Map fieldLimit = (Map) ext1Mapper.get("fieldLimit");
        List<ArgsConfigGuide> guideList = new ArrayList<ArgsConfigGuide>();
        // 遍历入参
        for (ServiceArgumentConfig e : argsList) {
            String name = e.getArgsName();
            // 模板
            if ("template".equals(name)) {
                // Each template map becomes one item named by its id. The otherConfig copies the
                // whole map, then sets name to the id and displayName to the template's name. For
                // example {id:"t1", name:"Leave"} gives the item "t1" with {id:"t1", name:"t1",
                // displayName:"Leave"}.
                List<Map<String, Object>> templet = (List<Map<String, Object>>) ext1Mapper.get("templates");
                ArgsConfigGuide tempalteGuide = new ArgsConfigGuide();
                EntryAnnotation tempalteGuideItem = new EntryAnnotation();
                for (Map<String, Object> t : templet) {
                    EntryConfigItem item = new EntryConfigItem();
                    item.setName(ParamUtil.getString(t, "id"));
                    Map<String, Object> otherConfig = new HashMap<String, Object>();
                    otherConfig.putAll(t);
                    otherConfig.put("name", ParamUtil.getString(t, "id"));
                    otherConfig.put("displayName", ParamUtil.getString(t, "name"));
                    item.setOtherConfig(otherConfig);
                    tempalteGuideItem.addItem(item);
                }
                tempalteGuide.setArgsName(name);
                tempalteGuide.setGuide(tempalteGuideItem);
                guideList.add(tempalteGuide);
            }
            if ("dataRight".equals(name)) { // 字段可写或者可见

                // The dataRight value in ext1 is itself a JSON string; when it parses,
                // updateDataRight decides from the service type whether any guide results, and a
                // null guide adds nothing.
                DataRightEntity rightEntity = JSONUtils.parseJSonStr_Class(ParamUtil.getString(ext1Mapper, "dataRight"), DataRightEntity.class);
                if (rightEntity != null) {
                    ArgsConfigGuide dataRightGuide = updateDataRight(rightEntity, entity);
                    if (dataRightGuide != null) {
                        guideList.add(dataRightGuide);
                    }
                }
            }
            // 表单照回字段
            if ("formData".equals(name)) {
                // fillback lists field ids. For each id with a fieldLimit entry, the limit JSON is
                // parsed, and its id and name are set to the field id. fieldTypeText is added when
                // fieldType matches a known FieldType, so an unknown or missing type just omits
                // that key.
                List fillback = (List) ext1Mapper.get("fillback");
                ArgsConfigGuide formData = new ArgsConfigGuide();
                formData.setArgsName("formData");
                EntryAnnotation entry = new EntryAnnotation();
                for (Object t : fillback) {
                    EntryConfigItem item = new EntryConfigItem();
                    if (fieldLimit.containsKey(t)) {
                        String limitStr = fieldLimit.get(t.toString()).toString();
                        Map limit = JSONUtils.parseJSonStr_Class(limitStr, Map.class);
                        limit.put("id", t);
                        limit.put("name", t);
                        // 补充字段类型名称
                        Enums.FieldType ft = Enums.FieldType.getEnumByKey(ParamUtil.getString(limit, "fieldType", ""));
                        if (ft != null) {
                            limit.put("fieldTypeText", ft.getText());
                        }
                        item.setName(t.toString());
                        item.setOtherConfig(limit);
                        entry.addItem(item);
                    }
                }
                formData.setGuide(entry);
                guideList.add(formData);
            }

            // 筛选条件
            if ("condition".equals(name)) {
                List fillback = (List) ext1Mapper.get("condition");
                // An empty or absent condition list adds no condition guide for this argument and
                // moves on to the next argument.
                if (fillback == null || fillback.isEmpty()) {
                    continue;
                }
                ArgsConfigGuide formData = new ArgsConfigGuide();
                formData.setArgsName("condition");
                EntryAnnotation entry = new EntryAnnotation();
                for (Object t : fillback) {
                    EntryConfigItem item = new EntryConfigItem();
                    if (fieldLimit.containsKey(t)) {
                        String limitStr = fieldLimit.get(t.toString()).toString();
                        Map limit = JSONUtils.parseJSonStr_Class(limitStr, Map.class);
                        limit.put("id", t);
                        limit.put("name", t);
                        // 补充字段类型名称
                        Enums.FieldType ft = Enums.FieldType.getEnumByKey(ParamUtil.getString(limit, "fieldType", ""));
                        if (ft != null) {
                            limit.put("fieldTypeText", ft.getText());
                        }
                        item.setName(t.toString());
                        item.setOtherConfig(limit);
                        entry.addItem(item);
                    }
                }
                formData.setGuide(entry);
                guideList.add(formData);
            }
        }
        // For TRIGGER_UPDATE the condition guide is built from ext1 whether or not a "condition"
        // argument exists, so a service that also declares that argument ends up with two
        // condition entries.
        if (MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType() == entity.getServiceType()) {// 更新数据状态变化
            List fillback = (List) ext1Mapper.get("condition");
            if (fillback != null && !fillback.isEmpty()) {
                ArgsConfigGuide formData = new ArgsConfigGuide();
                formData.setArgsName("condition");
                EntryAnnotation entry = new EntryAnnotation();
                for (Object t : fillback) {
                    EntryConfigItem item = new EntryConfigItem();
                    if (fieldLimit.containsKey(t)) {
                        String limitStr = fieldLimit.get(t.toString()).toString();
                        Map limit = JSONUtils.parseJSonStr_Class(limitStr, Map.class);
                        limit.put("id", t);
                        limit.put("name", t);
                        // 补充字段类型名称
                        Enums.FieldType ft = Enums.FieldType.getEnumByKey(ParamUtil.getString(limit, "fieldType", ""));
                        if (ft != null) {
                            limit.put("fieldTypeText", ft.getText());
                        }
                        item.setName(t.toString());
                        item.setOtherConfig(limit);
                        entry.addItem(item);
                    }
                }
                formData.setGuide(entry);
                guideList.add(formData);
            }

        }
        // RELATION_USER services get a dataRight guide even without a "dataRight" argument; with
        // one, the same guide is added twice.
        if (MagicEnums.BusinessMethodType.RELATION_USER.getType() == entity.getServiceType()) {
            DataRightEntity rightEntity = JSONUtils.parseJSonStr_Class(ParamUtil.getString(ext1Mapper, "dataRight"), DataRightEntity.class);
            if (rightEntity != null) {
                ArgsConfigGuide dataRightGuide = updateDataRight(rightEntity, entity);
                if (dataRightGuide != null) {
                    guideList.add(dataRightGuide);
                }
            }
        }
        // An empty guide list leaves whatever argsConfigGuide the entity already had.
        if (!guideList.isEmpty()) {
            entity.setArgsConfigGuide(JSONUtils.getJSonString(guideList));
        }
        // 返回值
        if (ext1Mapper.containsKey("resultKey")) {
            List fillback = (List) ext1Mapper.get("resultKey");
            ResultConfigGuide resultConfigGuide = new ResultConfigGuide();
            for (Object t : fillback) {
                EntryConfigItem item = new EntryConfigItem();
                if (fieldLimit.containsKey(t)) {
                    String limitStr = fieldLimit.get(t.toString()).toString();
                    Map limit = JSONUtils.parseJSonStr_Class(limitStr, Map.class);
                    limit.put("id", t);
                    limit.put("name", t);
                    // 补充字段类型名称
                    Enums.FieldType ft = Enums.FieldType.getEnumByKey(ParamUtil.getString(limit, "fieldType", ""));
                    if (ft != null) {
                        limit.put("fieldTypeText", ft.getText());
                    }
                    item.setName(t.toString());
                    item.setOtherConfig(limit);
                    resultConfigGuide.addItem(item);
                }
            }
            entity.setResultConfigGuide(JSONUtils.getJSonString(resultConfigGuide));
        }

    }


    /**
     * Collects PC and phone rights together and keeps those whose type is one of filterType. id
     * and name are viewId and rightId joined with a dot, for example "v1" and "r2" give "v1.r2".
     * displayName is rightName directly followed by viewName, with no separator.
     */
    public static List<Map<String, Object>> filterDataRight(DataRightEntity e, List<String> filterType) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<RightAnnotationEntity> rights = e.getPcRights();
        rights.addAll(e.getPhoneRights());
        for (RightAnnotationEntity s : rights) {
            if (filterType.contains(s.getType())) {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("id", s.getViewId() + "." + s.getRightId());
                data.put("name", s.getViewId() + "." + s.getRightId());
                data.put("displayName", s.getRightName() + s.getViewName());
                result.add(data);
            }
        }
        return result;
    }


    public static ArgsConfigGuide updateDataRight(DataRightEntity entity, MagicInterfaceDefineEntity service) {
        // The service type selects which authorization keys count: relation types use show, create
        // uses add, update uses update, and distribute accepts both add and update. An
        // unrecognized type returns null straight away.
        MagicEnums.BusinessMethodType bt = MagicEnums.BusinessMethodType.valueOfType(service.getServiceType());
        List<String> viewOpertaionType = new ArrayList<String>();
        List<Map<String, Object>> data = null;
        if (bt != null) {
            switch (bt) {
                case RELATION_USER:
                case RELATION:
                case RELATION_SYS:
                    viewOpertaionType.add(com.rentedex.cap4.form.util.Enums.FormAuthorizationType.show.getKey());
                    data = filterDataRight(entity, viewOpertaionType);
                    break;
                case TRIGGER_CREATE:
                    viewOpertaionType.add(com.rentedex.cap4.form.util.Enums.FormAuthorizationType.add.getKey());
                    data = filterDataRight(entity, viewOpertaionType);
                    break;
                case TRIGGER_UPDATE:
                    viewOpertaionType.add(com.rentedex.cap4.form.util.Enums.FormAuthorizationType.update.getKey());
                    data = filterDataRight(entity, viewOpertaionType);
                    break;
                case TRIGGER_DISTRIBUTE:
                    viewOpertaionType.add(com.rentedex.cap4.form.util.Enums.FormAuthorizationType.add.getKey());
                    viewOpertaionType.add(com.rentedex.cap4.form.util.Enums.FormAuthorizationType.update.getKey());
                    data = filterDataRight(entity, viewOpertaionType);
                    break;
                // Other known types leave data null, so the check below returns null and the
                // caller adds no dataRight guide.
                default: // 其他类型不处理
            }
        } else {
            return null;
        }
        // Null also comes back when no right matched the selected keys, so callers never receive a
        // guide with zero items.
        if (data == null || data.isEmpty()) {
            return null;
        }
        ArgsConfigGuide result = new ArgsConfigGuide();
        EntryAnnotation e = new EntryAnnotation();
        for (Map<String, Object> t : data) {
            EntryConfigItem item = new EntryConfigItem();
            // Each item is named by the "viewId.rightId" id, and the whole right map becomes its
            // otherConfig.
            item.setName(ParamUtil.getString(t, "id"));
            item.setOtherConfig(t);
            e.addItem(item);
        }

        result.setArgsName("dataRight");
        result.setGuide(e);
        return result;
    }

    /**
     * 更新方法入参
     * 1.displayname替换为displayName,并设置中文名称
     *
     * @param args
     * @return
     */
    public static List<ServiceArgumentConfig> updateArguments(String args) {

        // Each old argument map becomes a ServiceArgumentConfig that carries only type,
        // limitConfig, argsName and the Chinese display name; the camelCase keys override the
        // lowercase ones when present.
        List<ServiceArgumentConfig> result = new ArrayList<ServiceArgumentConfig>();
        List<Map> oldArgs = new ArrayList<Map>();
        JSONUtils.parseJSonListObj_Class(args, oldArgs, Map.class);
        for (Map m : oldArgs) {
            String argsName = ParamUtil.getString(m, "argsname");
            if (m.containsKey("argsName")) {
                argsName = ParamUtil.getString(m, "argsName");
            }
            String limitConfig = ParamUtil.getString(m, "limitconfig");
            if (m.containsKey("limitConfig")) {
                limitConfig = ParamUtil.getString(m, "limitConfig");
            }
            String type = ParamUtil.getString(m, "type");
            ServiceArgumentConfig serviceArgumentConfig = new ServiceArgumentConfig();
            serviceArgumentConfig.setType(type);
            serviceArgumentConfig.setLimitConfig(limitConfig);
            serviceArgumentConfig.setArgsName(argsName);

            Object displayName = m.get("displayname");
            if (m.containsKey("displayName")) {
                displayName = m.get("displayName");
            }
            // getOldText returns "" for a missing or malformed display value, and the blank check
            // then skips adding any name.
            String name = getOldText(displayName);
            if (Strings.isNotBlank(name)) {
                serviceArgumentConfig.addName(new MagicDisplay(name));
            }
            result.add(serviceArgumentConfig);
        }

        return result;
    }


    /**
     * Parses the value's string form as a JSON object and returns the "ch" entry of its nested
     * i18n object. For example {"i18n":{"ch":"Amount"}} gives "Amount", while {"en":"Amount"},
     * null or unparseable text gives "".
     */
    public static String getOldText(Object old) {
        if (old == null) {
            return "";
        }
        try {
            Map<String, Object> oldJSON = (Map<String, Object>) JSONUtils.parseJSonStr_Class(old.toString(), Map.class);
            if (oldJSON == null) {
                return "";
            }
            if (!oldJSON.containsKey("i18n")) {
                return "";
            }
            // If i18n is not an object, the cast fails and the catch below turns that failure into
            // "".
            return ParamUtil.getString((Map) oldJSON.get("i18n"), "ch");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds a fresh default provider mapping from the entity's method config and the form bean,
     * then carries over selected values from the old mapping. tableName goes into otherSet, and
     * dataRight and template go into argsMapping. An empty form bean yields an immutable empty
     * map, although the method conversion has already run by then.
     */
    public static Map<String, Object> updateProviderMappingSet(MagicInterfaceDefineEntity e, MagicFormBean mfb, Map oldSet) {
        ServiceMethodConfig msc = MagicPrivateUtils.convertToMethod(e);
        if (mfb.isNull()) {
            return Collections.emptyMap();
        }
        Map<String, Object> result = MagicCreateServiceUtils.setDefaultImplMapping(msc, mfb);
        Map<String, Object> otherMapping = (Map<String, Object>) result.get("otherSet");
        if (otherMapping != null) {
            // tableName is copied unconditionally, so an old set without it stores null under that
            // key.
            otherMapping.put("tableName", oldSet.get("tableName"));
        }
        Map<String, Object> argsMapping = (Map<String, Object>) result.get("argsMapping");
        if (argsMapping != null) {
            if (oldSet.containsKey("dataRight")) {
                argsMapping.put("dataRight", oldSet.get("dataRight"));
            }
            // dataRight and template are copied only when the old set has them, so the defaults
            // from setDefaultImplMapping stay otherwise.
            if (oldSet.containsKey("template")) {
                argsMapping.put("template", oldSet.get("template"));
            }
            result.put("argsMapping", argsMapping);
        }
        return result;
    }

    /**
     * 更新元数据属性
     *
     * @param attrs
     * @return
     */
    public static List<ObjAttributeDef> updateMetadataAttrs(List<Map> attrs) {
        // Converts each old attribute map into an ObjAttributeDef and recurses into subAtts, so
        // nesting depth in the output matches the input.
        List<ObjAttributeDef> result = new ArrayList<ObjAttributeDef>(attrs.size());
        for (Map m : attrs) {
            String name = ParamUtil.getString(m, "name");
            String type = ParamUtil.getString(m, "type");
            String limitConfig = ParamUtil.getString(m, "limitconfig");
            if (m.containsKey("limitConfig")) {
                limitConfig = ParamUtil.getString(m, "limitConfig");
            }
            ObjAttributeDef oad = new ObjAttributeDef();
            oad.setName(name);
            oad.setType(type);
            // A blank limitConfig is not set, so the new definition keeps its own default instead
            // of an empty string.
            if (Strings.isNotBlank(limitConfig)) {
                oad.setLimitConfig(limitConfig);
            }
            Object subAtts = m.get("subAtts");
            if (m.containsKey("subAtts")) {
                subAtts = m.get("subAtts");
            }
            if (subAtts != null) {
                // A non-null subAtts value is cast to a list of maps and converted with this same
                // method.
                oad.setSubAtts(updateMetadataAttrs((List) subAtts));
            }
            Object displayName = m.get("displayname");
            if (m.containsKey("displayName")) {
                displayName = m.get("displayName");
            }
            if (displayName != null) {
                // As with metadata and arguments, only a non-blank "ch" text from the i18n display
                // value adds a name.
                String text = getOldText(displayName);
                if (Strings.isNotBlank(text)) {
                    oad.addName(new MagicDisplay(text));
                }
            }
            result.add(oad);
        }
        return result;
    }
}
