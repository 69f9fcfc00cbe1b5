/* Stand-in for the data-service engine's template-based source generator: only the members this
 * module calls. */
package com.rentedex.datamagic.engine.service.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.rentedex.datamagic.engine.domain.DataMagicSourceCode;
import com.rentedex.datamagic.engine.domain.base.GenerationException;
import com.rentedex.datamagic.engine.domain.mapping.ImplEntityConfig;
import com.rentedex.datamagic.engine.domain.mapping.ServiceMapping;
import com.rentedex.datamagic.engine.domain.metadata.Metadata;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.metadata.ObjAttributeDef;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.enums.MetadaEnums.ObjectType;
import com.rentedex.datamagic.engine.service.GenerateService;
import com.rentedex.datamagic.engine.template.DataMagicMatchValue;
import com.rentedex.datamagic.engine.template.SourceTypes;
import com.rentedex.datamagic.engine.template.TemplateFormatUtls;
import com.rentedex.datamagic.engine.utils.GenerateUtils;
import com.rentedex.datamagic.engine.utils.PrivateUtils;

/**
 * Generates entity classes, service interfaces and standard-service implementations by filling the
 * engine's templates (entity.txt, service.txt, standardImpl.txt beside {@link TemplateFormatUtls}).
 * Names and packages follow {@link GenerateUtils}.
 */
public class GenerateServiceImplByTemplate implements GenerateService {

    @Override
    public Map<String, DataMagicSourceCode> generateMetadataCode(Metadata metadata) throws GenerationException {
        Map<String, DataMagicSourceCode> result = new LinkedHashMap<String, DataMagicSourceCode>();
        if (metadata == null || metadata.getMetadatas() == null) {
            return result;
        }
        String businessId = metadata.getBusinessId();
        String version = metadata.getVersion();
        String entityPackage = GenerateUtils.generateEntityPackage(businessId, version);
        SourceTypes types = new SourceTypes(entityPackage, metadata.getMetadatas());
        String template = TemplateFormatUtls.readTemplate("entity.txt");
        for (MetadataConfig mc : metadata.getMetadatas()) {
            if (mc == null || mc.getObjName() == null || mc.getObjName().trim().isEmpty()) {
                continue;
            }
            String className = SourceTypes.identifier(mc.getObjName());
            StringBuilder fields = new StringBuilder();
            StringBuilder accessors = new StringBuilder();
            Set<String> seen = new HashSet<String>();
            if (mc.getAttributes() != null) {
                for (ObjAttributeDef attr : mc.getAttributes()) {
                    if (attr == null || attr.getName() == null) {
                        continue;
                    }
                    String name = SourceTypes.identifier(attr.getName());
                    if (!seen.add(name)) {
                        continue;
                    }
                    String type = types.of(attr.getType(), attr.getLimitConfig());
                    String upper = PrivateUtils.toUpperInitial(name);
                    fields.append("\n    private ").append(type).append(' ').append(name).append(';');
                    accessors.append("\n    public ").append(type).append(" get").append(upper).append("() {\n        return ")
                            .append(name).append(";\n    }\n\n    public void set").append(upper).append('(').append(type)
                            .append(' ').append(name).append(") {\n        this.").append(name).append(" = ").append(name)
                            .append(";\n    }\n");
                }
            }
            DataMagicMatchValue match = new DataMagicMatchValue();
            match.put("packageName", entityPackage);
            match.put("className", className);
            match.put("objName", mc.getObjName());
            match.put("businessId", businessId);
            match.put("version", version);
            match.put("fields", fields.toString());
            match.put("accessors", accessors.toString());
            DataMagicSourceCode code = source(entityPackage + "." + className, TemplateFormatUtls.convert(template, match),
                    ObjectType.ENTITY);
            result.put(code.getName(), code);
        }
        return result;
    }

    @Override
    public DataMagicSourceCode generateStandardService(ServiceConfig config, List<MetadataConfig> metadatas)
            throws GenerationException {
        return serviceInterface(config, metadatas);
    }

    @Override
    public DataMagicSourceCode generateThirdService(ServiceConfig config, List<MetadataConfig> metadatas)
            throws GenerationException {
        return serviceInterface(config, metadatas);
    }

    @Override
    public List<DataMagicSourceCode> generateStandardServiceImpl(ServiceMapping mapping, ServiceConfig serviceConfig,
            Metadata standardMetadata, Metadata serviceMetadata, ServiceConfig standardConfig) throws GenerationException {
        if (mapping == null || serviceConfig == null || standardConfig == null) {
            throw new GenerationException("A standard implementation needs the mapping and both services.");
        }
        String standardId = firstNonBlank(standardConfig.getBusinessId(),
                standardMetadata == null ? null : standardMetadata.getBusinessId());
        String standardVersion = firstNonBlank(standardConfig.getVersion(),
                standardMetadata == null ? null : standardMetadata.getVersion());
        String serviceId = serviceConfig.getBusinessId();
        String serviceVersion = serviceConfig.getVersion();
        if (standardId == null || serviceId == null) {
            throw new GenerationException("A standard implementation needs the business ids of both services.");
        }
        String packageName = GenerateUtils.generateServiceImplPath(standardId);
        String className = GenerateUtils.generateServiceImplName(serviceId, serviceVersion, mapping.getMappingId());
        String interfaceName = GenerateUtils.generateServicePackage(standardId, standardVersion) + "."
                + GenerateUtils.generateServiceName(standardId);

        Map<String, List<String>> standardArgs = argumentNames(standardConfig);
        StringBuilder methods = new StringBuilder();
        Class<?> existing = loadInterface(interfaceName);
        if (existing != null) {
            // a method inherited from two interfaces is implemented once
            Set<String> signatures = new HashSet<String>();
            for (Method m : existing.getMethods()) {
                if (Modifier.isAbstract(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())
                        && signatures.add(m.getName() + java.util.Arrays.toString(m.getGenericParameterTypes()))) {
                    methods.append(reflectedMethod(m, standardArgs.get(m.getName())));
                }
            }
        } else {
            SourceTypes types = new SourceTypes(GenerateUtils.generateEntityPackage(standardId, standardVersion),
                    standardMetadata == null ? null : standardMetadata.getMetadatas());
            for (ServiceMethodConfig mc : standardConfig.getMethodConfig()) {
                if (mc != null && mc.getMethodName() != null) {
                    methods.append(configuredMethod(types, mc));
                }
            }
        }

        DataMagicMatchValue match = new DataMagicMatchValue();
        match.put("packageName", packageName);
        match.put("className", className);
        match.put("interfaceName", interfaceName);
        match.put("standardBusinessId", standardId);
        match.put("standardVersion", standardVersion);
        match.put("businessId", serviceId);
        match.put("version", serviceVersion);
        match.put("mappingId", mapping.getMappingId());
        match.put("mapping", SourceTypes.literal(JSON.toJSONString(mapping.getHookList())));
        match.put("serviceArgs", SourceTypes.literal(JSON.toJSONString(argumentNames(serviceConfig))));
        match.put("targetClass", SourceTypes.literal(targetClass(serviceConfig)));
        match.put("methods", methods.toString());
        List<DataMagicSourceCode> result = new ArrayList<DataMagicSourceCode>();
        result.add(source(packageName + "." + className,
                TemplateFormatUtls.convert(TemplateFormatUtls.readTemplate("standardImpl.txt"), match), ObjectType.IMPLEMENT));
        return result;
    }

    private DataMagicSourceCode serviceInterface(ServiceConfig config, List<MetadataConfig> metadatas) throws GenerationException {
        if (config == null || config.getBusinessId() == null) {
            throw new GenerationException("A service interface needs a service with a business id.");
        }
        String businessId = config.getBusinessId();
        String version = config.getVersion();
        SourceTypes types = new SourceTypes(GenerateUtils.generateEntityPackage(businessId, version), metadatas);
        StringBuilder methods = new StringBuilder();
        if (config.getMethodConfig() != null) {
            for (ServiceMethodConfig mc : config.getMethodConfig()) {
                if (mc != null && mc.getMethodName() != null) {
                    methods.append("\n    ").append(types.declaration(mc)).append(";\n");
                }
            }
        }
        String packageName = GenerateUtils.generateServicePackage(businessId, version);
        String className = GenerateUtils.generateServiceName(businessId);
        DataMagicMatchValue match = new DataMagicMatchValue();
        match.put("packageName", packageName);
        match.put("className", className);
        match.put("businessId", businessId);
        match.put("version", version);
        match.put("methods", methods.toString());
        return source(packageName + "." + className, TemplateFormatUtls.convert(TemplateFormatUtls.readTemplate("service.txt"), match),
                ObjectType.INTERFACE);
    }

    /** A method declared by an interface the program already holds, handed on through the mapping. */
    private String reflectedMethod(Method m, List<String> configuredNames) {
        Type[] params = m.getGenericParameterTypes();
        List<String> names = new ArrayList<String>();
        StringBuilder declaration = new StringBuilder();
        StringBuilder values = new StringBuilder();
        int configured = 0;
        for (int i = 0; i < params.length; i++) {
            String type = typeName(params[i]);
            if (i > 0) {
                declaration.append(", ");
                values.append(", ");
            }
            declaration.append(type).append(" p").append(i);
            values.append('p').append(i);
            if (SourceTypes.CONTEXT_TYPE.equals(type)) {
                names.add("context");
            } else {
                names.add(configuredNames != null && configured < configuredNames.size() ? configuredNames.get(configured) : "arg" + i);
                configured++;
            }
        }
        boolean mayThrow = false;
        StringBuilder throwsClause = new StringBuilder();
        for (Class<?> e : m.getExceptionTypes()) {
            throwsClause.append(throwsClause.length() == 0 ? " throws " : ", ").append(e.getName().replace('$', '.'));
            if (e == Exception.class || e == Throwable.class) {
                mayThrow = true;
            }
        }
        String returnType = typeName(m.getGenericReturnType());
        return method(m.getName(), returnType, declaration.toString(), throwsClause.toString(), names, values.toString(), mayThrow);
    }

    /** A method as the standard service's configuration declares it. */
    private String configuredMethod(SourceTypes types, ServiceMethodConfig mc) {
        List<String> names = new ArrayList<String>();
        StringBuilder declaration = new StringBuilder(SourceTypes.CONTEXT_TYPE + " p0");
        StringBuilder values = new StringBuilder("p0");
        names.add("context");
        int i = 1;
        if (mc.getArgsConfig() != null) {
            for (ServiceArgumentConfig arg : mc.getArgsConfig()) {
                if (arg == null) {
                    continue;
                }
                declaration.append(", ").append(types.argType(arg)).append(" p").append(i);
                values.append(", p").append(i);
                names.add(arg.getArgsName());
                i++;
            }
        }
        return method(SourceTypes.identifier(mc.getMethodName()), types.returnType(mc.getReturnConfig()), declaration.toString(),
                " throws Exception", names, values.toString(), true);
    }

    private String method(String name, String returnType, String declaration, String throwsClause, List<String> names,
            String values, boolean mayThrow) {
        StringBuilder nameArray = new StringBuilder();
        for (String n : names) {
            nameArray.append(nameArray.length() == 0 ? "" : ", ").append(SourceTypes.literal(n));
        }
        String call = "com.rentedex.datamagic.engine.runtime.MappingInvoker.invoke(this, target, MAPPING, SERVICE_ARGS, "
                + SourceTypes.literal(name) + ", new String[] {" + nameArray + "}, new Object[] {" + values + "})";
        String body;
        if ("void".equals(returnType)) {
            body = call + ";";
        } else {
            body = "return (" + boxed(returnType) + ") " + call + ";";
        }
        if (!mayThrow) {
            body = "try {\n            " + body + "\n        } catch (RuntimeException e) {\n            throw e;\n"
                    + "        } catch (Exception e) {\n            throw new IllegalStateException(e);\n        }";
        }
        return "\n    @Override\n    @SuppressWarnings(\"unchecked\")\n    public " + returnType + " " + name + "(" + declaration + ")"
                + throwsClause + " {\n        " + body + "\n    }\n";
    }

    private static Class<?> loadInterface(String name) {
        ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(), GenerateServiceImplByTemplate.class.getClassLoader()};
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            try {
                Class<?> c = Class.forName(name, false, loader);
                return c.isInterface() ? c : null;
            } catch (ClassNotFoundException | LinkageError e) {
                // not held by the program: generated from the configuration instead
            }
        }
        return null;
    }

    /** The service's implementation class: the configured one, or the generated one. */
    private static String targetClass(ServiceConfig serviceConfig) {
        if (serviceConfig.getImplsConfigs() != null) {
            for (ImplEntityConfig impl : serviceConfig.getImplsConfigs()) {
                if (impl != null && impl.getPath() != null && !impl.getPath().trim().isEmpty()) {
                    return impl.getPath().trim();
                }
            }
        }
        return GenerateUtils.generateServiceImplPath(serviceConfig.getBusinessId()) + "."
                + GenerateUtils.generateServiceImplName(serviceConfig.getBusinessId(), serviceConfig.getVersion(), "0");
    }

    private static Map<String, List<String>> argumentNames(ServiceConfig config) {
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        if (config.getMethodConfig() == null) {
            return result;
        }
        for (ServiceMethodConfig mc : config.getMethodConfig()) {
            if (mc == null || mc.getMethodName() == null || result.containsKey(mc.getMethodName())) {
                continue;
            }
            List<String> names = new ArrayList<String>();
            if (mc.getArgsConfig() != null) {
                for (ServiceArgumentConfig arg : mc.getArgsConfig()) {
                    if (arg != null) {
                        names.add(arg.getArgsName());
                    }
                }
            }
            result.put(mc.getMethodName(), names);
        }
        return result;
    }

    private static String typeName(Type type) {
        return type.getTypeName().replace('$', '.');
    }

    private static String boxed(String type) {
        switch (type) {
            case "boolean":
                return "java.lang.Boolean";
            case "byte":
                return "java.lang.Byte";
            case "char":
                return "java.lang.Character";
            case "short":
                return "java.lang.Short";
            case "int":
                return "java.lang.Integer";
            case "long":
                return "java.lang.Long";
            case "float":
                return "java.lang.Float";
            case "double":
                return "java.lang.Double";
            default:
                return type;
        }
    }

    private static DataMagicSourceCode source(String name, String text, ObjectType type) {
        DataMagicSourceCode code = new DataMagicSourceCode();
        code.setSourceId(PrivateUtils.generateMD5(name));
        code.setName(name);
        code.setSource(text);
        code.setCodeType(type);
        return code;
    }

    private static String firstNonBlank(String a, String b) {
        return a != null && !a.trim().isEmpty() ? a : b;
    }
}
