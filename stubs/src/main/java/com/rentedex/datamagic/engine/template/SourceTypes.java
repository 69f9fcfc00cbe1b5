/* Stand-in for the data-service engine: how configured attribute types become Java types in
 * generated sources (used by the engine itself). */
package com.rentedex.datamagic.engine.template;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ReturnConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;

/**
 * Turns the type names of a service's configuration into Java type names: the basic names
 * (String, Integer, Long, Object ...) into java.lang types, "ListArray" and "Map" into java.util
 * types of the element types their limit configuration names, and metadata object names into the
 * service's entity classes. A name that is neither becomes java.lang.Object, so the generated code
 * always compiles.
 */
public final class SourceTypes {

    public static final String CONTEXT_TYPE = "com.rentedex.datamagic.engine.domain.base.DataMagicContext";

    private final String entityPackage;
    private final Set<String> entities = new HashSet<String>();

    public SourceTypes(String entityPackage, Collection<MetadataConfig> metadatas) {
        this.entityPackage = entityPackage;
        if (metadatas != null) {
            for (MetadataConfig mc : metadatas) {
                if (mc != null && mc.getObjName() != null) {
                    entities.add(identifier(mc.getObjName()));
                }
            }
        }
    }

    /** The Java type of a value of the given type name and limit configuration (JSON). */
    public String of(String type, String limitConfig) {
        if (type == null || type.trim().isEmpty()) {
            return "java.lang.Object";
        }
        JSONObject limit = parse(limitConfig);
        if ("Object".equals(type)) {
            String entity = limit == null ? null : limit.getString("entityType");
            return entity != null && entities.contains(identifier(entity)) ? entityPackage + "." + identifier(entity) : "java.lang.Object";
        }
        if ("Customization".equals(type)) {
            return named(limit == null ? null : firstNonBlank(limit.getString("entityType"), limit.getString("type"), limit.getString("name")));
        }
        if ("ListArray".equals(type)) {
            JSONObject sub = limit == null ? null : limit.getJSONObject("subConfig");
            String element = sub != null ? mapType(sub) : named(limit == null ? null : limit.getString("entityType"));
            return "java.util.List<" + element + ">";
        }
        if ("Map".equals(type)) {
            return mapType(limit);
        }
        return named(type);
    }

    /** The Java type an argument takes. */
    public String argType(ServiceArgumentConfig arg) {
        return of(arg.getType(), arg.getLimitConfig());
    }

    /** The Java type a method returns; void when it has no return configuration. */
    public String returnType(ReturnConfig rc) {
        if (rc == null || rc.getType() == null || rc.getType().trim().isEmpty()) {
            return "void";
        }
        return of(rc.getType(), rc.getLimitConfig());
    }

    /**
     * The method's declaration without modifiers or body:
     * {@code Ret name(DataMagicContext context, A a, ...) throws Exception}.
     */
    public String declaration(ServiceMethodConfig mc) {
        StringBuilder sb = new StringBuilder();
        sb.append(returnType(mc.getReturnConfig())).append(' ').append(identifier(mc.getMethodName()))
                .append('(').append(CONTEXT_TYPE).append(" context");
        Set<String> used = new HashSet<String>();
        used.add("context");
        if (mc.getArgsConfig() != null) {
            for (ServiceArgumentConfig arg : mc.getArgsConfig()) {
                if (arg == null) {
                    continue;
                }
                String name = identifier(arg.getArgsName());
                while (!used.add(name)) {
                    name = name + "_";
                }
                sb.append(", ").append(argType(arg)).append(' ').append(name);
            }
        }
        sb.append(") throws Exception");
        return sb.toString();
    }

    private String mapType(JSONObject limit) {
        String key = named(limit == null ? null : firstNonBlank(limit.getString("keyType"), "String"));
        JSONObject sub = limit == null ? null : limit.getJSONObject("valueSubConfig");
        String valueType = limit == null ? null : limit.getString("velueType");
        String value = sub == null ? named(firstNonBlank(valueType, "Object"))
                : "ListArray".equals(valueType) ? "java.util.List<" + mapType(sub) + ">" : mapType(sub);
        return "java.util.Map<" + key + ", " + value + ">";
    }

    private String named(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "java.lang.Object";
        }
        String n = name.trim();
        if ("String".equals(n) || "Integer".equals(n) || "Long".equals(n) || "Object".equals(n) || "Boolean".equals(n)
                || "Double".equals(n) || "Float".equals(n) || "Short".equals(n) || "Byte".equals(n)) {
            return "java.lang." + n;
        }
        if ("Date".equals(n)) {
            return "java.util.Date";
        }
        if ("BigDecimal".equals(n)) {
            return "java.math.BigDecimal";
        }
        if ("Map".equals(n)) {
            return "java.util.Map<java.lang.String, java.lang.Object>";
        }
        if ("ListArray".equals(n) || "List".equals(n)) {
            return "java.util.List<java.lang.Object>";
        }
        String id = identifier(n);
        return entities.contains(id) ? entityPackage + "." + id : "java.lang.Object";
    }

    /** The name made a Java identifier: characters that may not appear become '_'. */
    public static String identifier(String name) {
        if (name == null || name.isEmpty()) {
            return "_";
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c);
            sb.append(ok ? c : '_');
        }
        return sb.toString();
    }

    /** The text as a Java string literal. */
    public static String literal(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(text.length() + 2).append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static JSONObject parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            Object o = JSON.parse(text);
            return o instanceof JSONObject ? (JSONObject) o : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) {
                return v;
            }
        }
        return null;
    }
}
