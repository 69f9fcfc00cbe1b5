/* Stand-in for the data-service engine: what generated standard-service implementations call at
 * run time (used by generated code only). */
package com.rentedex.datamagic.engine.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;
import com.rentedex.datamagic.engine.domain.mapping.ArgumentMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;

/**
 * Hands a standard method call on to the mapped method of a service: each argument of the service
 * method is taken from the standard argument its mapping names (attributes renamed as the nested
 * mappings say), converted to the service method's parameter type; the result comes back the same
 * way, converted to the standard method's return type. Values are carried as JSON trees (fastjson).
 */
public final class MappingInvoker {

    private static final SerializeConfig SERIALIZE = new SerializeConfig(false);
    private static final ParserConfig PARSE = new ParserConfig(false);

    static {
        // Plain reflection: the classes met here may come from private class loaders.
        SERIALIZE.setAsmEnable(false);
        PARSE.setAsmEnable(false);
    }

    private MappingInvoker() {
    }

    /** A new instance of the service's implementation, loaded beside the calling class. */
    public static Object newTarget(Class<?> owner, String className) {
        try {
            return Class.forName(className, true, owner.getClassLoader()).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create the service implementation " + className, e);
        }
    }

    /**
     * Calls the service method mapped to the standard method and returns its result converted to
     * the standard method's return type (null for void).
     */
    public static Object invoke(Object self, Object target, String mappingJson, String serviceArgsJson, String standardMethod,
            String[] standardNames, Object[] standardValues) throws Exception {
        MethodMappingConfig hook = findHook(mappingJson, standardMethod);
        if (hook == null) {
            throw new UnsupportedOperationException("The service has no method mapped to " + standardMethod);
        }
        Map<String, Object> standard = new HashMap<String, Object>();
        DataMagicContext context = null;
        for (int i = 0; i < standardValues.length; i++) {
            if (standardValues[i] instanceof DataMagicContext) {
                context = (DataMagicContext) standardValues[i];
            }
            if (i < standardNames.length) {
                standard.put(standardNames[i], standardValues[i]);
            }
        }
        Map<String, List<String>> serviceArgs = JSON.parseObject(serviceArgsJson, new TypeReference<Map<String, List<String>>>() {
        });
        List<String> names = serviceArgs == null || serviceArgs.get(hook.getMethodName()) == null ? Collections.<String>emptyList()
                : serviceArgs.get(hook.getMethodName());
        Method method = findMethod(target.getClass(), hook.getMethodName(), names.size());
        Type[] types = method.getGenericParameterTypes();
        Class<?>[] classes = method.getParameterTypes();
        Object[] args = new Object[types.length];
        int named = 0;
        for (int i = 0; i < types.length; i++) {
            if (DataMagicContext.class.isAssignableFrom(classes[i])) {
                args[i] = context;
                continue;
            }
            String name = named < names.size() ? names.get(named) : method.getParameters()[i].getName();
            named++;
            ArgumentMappingConfig mapping = findArgument(hook.getArgsMapping(), name);
            if (mapping != null) {
                args[i] = convert(standard.get(mapping.getStandardArgsName()), children(mapping), true, types[i]);
            } else if (standard.containsKey(name)) {
                args[i] = convert(standard.get(name), Collections.<ArgumentMappingConfig>emptyList(), true, types[i]);
            }
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
        Method own = findOwnMethod(self.getClass(), standardMethod, standardValues.length);
        if (own == null || own.getReturnType() == void.class) {
            return null;
        }
        List<ArgumentMappingConfig> returns = hook.getReturnMapping() == null ? Collections.<ArgumentMappingConfig>emptyList()
                : hook.getReturnMapping().getMapping();
        return convert(result, returns, false, own.getGenericReturnType());
    }

    private static MethodMappingConfig findHook(String mappingJson, String standardMethod) {
        List<MethodMappingConfig> hooks = JSON.parseArray(mappingJson, MethodMappingConfig.class);
        if (hooks == null) {
            return null;
        }
        for (MethodMappingConfig h : hooks) {
            if (h != null && standardMethod.equals(h.getStandardMethodName())) {
                return h;
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> type, String name, int namedArgs) throws NoSuchMethodException {
        Method candidate = null;
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.isBridge()) {
                continue;
            }
            int count = 0;
            for (Class<?> p : m.getParameterTypes()) {
                if (!DataMagicContext.class.isAssignableFrom(p)) {
                    count++;
                }
            }
            if (count == namedArgs) {
                return m;
            }
            if (candidate == null) {
                candidate = m;
            }
        }
        if (candidate == null) {
            throw new NoSuchMethodException(type.getName() + "." + name);
        }
        return candidate;
    }

    private static Method findOwnMethod(Class<?> type, String name, int count) {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && !m.isBridge() && m.getParameterTypes().length == count) {
                return m;
            }
        }
        return null;
    }

    private static ArgumentMappingConfig findArgument(List<ArgumentMappingConfig> mappings, String name) {
        if (mappings != null) {
            for (ArgumentMappingConfig m : mappings) {
                if (m != null && name.equals(m.getArgumentName())) {
                    return m;
                }
            }
        }
        return null;
    }

    private static List<ArgumentMappingConfig> children(ArgumentMappingConfig mapping) {
        List<ArgumentMappingConfig> result = new ArrayList<ArgumentMappingConfig>();
        if (mapping.getMapping() != null) {
            result.addAll(mapping.getMapping());
        }
        if (mapping.getSubAttrMapping() != null) {
            result.addAll(mapping.getSubAttrMapping());
        }
        return result;
    }

    /** The value converted to the type, with its attributes renamed as the mappings say. */
    private static Object convert(Object value, List<ArgumentMappingConfig> mappings, boolean toService, Type type) {
        if (value == null) {
            return null;
        }
        if (mappings.isEmpty() && type instanceof Class && ((Class<?>) type).isInstance(value)) {
            return value;
        }
        Object tree = JSON.toJSON(value, SERIALIZE);
        if (!mappings.isEmpty()) {
            tree = rename(tree, mappings, toService);
        }
        return TypeUtils.cast(tree, type, PARSE);
    }

    private static Object rename(Object tree, List<ArgumentMappingConfig> mappings, boolean toService) {
        if (tree instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (Object item : (JSONArray) tree) {
                out.add(rename(item, mappings, toService));
            }
            return out;
        }
        if (!(tree instanceof JSONObject)) {
            return tree;
        }
        JSONObject source = (JSONObject) tree;
        JSONObject out = new JSONObject(true);
        for (ArgumentMappingConfig m : mappings) {
            if (m == null) {
                continue;
            }
            String from = toService ? m.getStandardArgsName() : m.getArgumentName();
            String to = toService ? m.getArgumentName() : m.getStandardArgsName();
            if (from == null || to == null || !source.containsKey(from)) {
                continue;
            }
            List<ArgumentMappingConfig> sub = children(m);
            Object v = source.get(from);
            out.put(to, sub.isEmpty() ? v : rename(v, sub, toService));
        }
        return out;
    }
}
