/* Stand-in for the data-service engine's source templates: only the members this module calls. */
package com.rentedex.datamagic.engine.template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.rentedex.datamagic.engine.domain.base.GenerationException;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;
import com.rentedex.datamagic.engine.template.vo.TemplateVo;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

/**
 * Fills ${name} placeholders of source templates. Besides the values given, ${doubleQuote} is a
 * double quote and ${lineSeparator} a line break; a placeholder without a value becomes empty.
 * Values are put in as they are (a value holding ${...} stays as written).
 */
public final class TemplateFormatUtls {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    /** Implementation templates made by generateServiceTemplate, by business id and version. */
    private static final Map<String, String> SERVICE_TEMPLATES = new ConcurrentHashMap<String, String>();

    private TemplateFormatUtls() {
    }

    /** The template with its placeholders filled from the values. */
    public static String convert(String template, DataMagicMatchValue match) {
        if (template == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer(template.length() + 256);
        while (m.find()) {
            String key = m.group(1);
            String value = match == null ? null : match.get(key);
            if (value == null) {
                if ("doubleQuote".equals(key)) {
                    value = "\"";
                } else if ("lineSeparator".equals(key)) {
                    value = "\n";
                } else {
                    value = "";
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Fills the implementation template last made by {@link #generateServiceTemplate} for the
     * business id and version.
     */
    public static String convert(String businessId, String version, DataMagicMatchValue match) {
        String template = SERVICE_TEMPLATES.get(key(businessId, version));
        if (template == null) {
            throw new IllegalStateException("No implementation template was generated for " + key(businessId, version));
        }
        return convert(template, match);
    }

    /**
     * The template of a service's implementation class: its methods as the interface declares them,
     * each with the placeholder ${methodName} as its body, and the placeholders ${packageName},
     * ${imports}, ${className} and ${interfaceName} left to fill.
     */
    public static TemplateVo generateServiceTemplate(ServiceConfig config, List<MetadataConfig> metadatas)
            throws GenerationException {
        if (config == null || config.getBusinessId() == null) {
            throw new GenerationException("A service template needs a service with a business id.");
        }
        String businessId = config.getBusinessId();
        String version = config.getVersion();
        SourceTypes types = new SourceTypes(GenerateUtils.generateEntityPackage(businessId, version), metadatas);
        StringBuilder methods = new StringBuilder();
        if (config.getMethodConfig() != null) {
            for (ServiceMethodConfig mc : config.getMethodConfig()) {
                if (mc == null || mc.getMethodName() == null) {
                    continue;
                }
                methods.append("\n    @Override\n    public ").append(types.declaration(mc)).append(" {\n        ${")
                        .append(mc.getMethodName()).append("}\n    }\n");
            }
        }
        DataMagicMatchValue match = new DataMagicMatchValue();
        match.put("packageName", "${packageName}");
        match.put("imports", "${imports}");
        match.put("className", "${className}");
        match.put("interfaceName", "${interfaceName}");
        match.put("businessId", businessId);
        match.put("version", version);
        match.put("methods", methods.toString());
        String content = convert(readTemplate("serviceImpl.txt"), match);
        SERVICE_TEMPLATES.put(key(businessId, version), content);
        TemplateVo vo = new TemplateVo();
        vo.setBusinessId(businessId);
        vo.setVersion(version);
        vo.setContent(content);
        return vo;
    }

    /** A template of the engine, read from the class path next to this class. */
    public static String readTemplate(String name) throws GenerationException {
        InputStream in = TemplateFormatUtls.class.getResourceAsStream(name);
        if (in == null) {
            throw new GenerationException("Missing engine template " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GenerationException("Cannot read engine template " + name, e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    private static String key(String businessId, String version) {
        return businessId + "_" + version;
    }
}
