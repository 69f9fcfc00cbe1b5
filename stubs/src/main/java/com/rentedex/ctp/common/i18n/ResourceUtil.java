/* Stand-in for the platform's message texts: only the members this module calls. Texts come from resource bundles on
 * the class path (the platform's bundle first, then the module's), read as UTF-8; {0}, {1} … are filled by
 * MessageFormat. A key that no bundle holds is answered with the key itself. */
package com.rentedex.ctp.common.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import com.rentedex.ctp.common.AppContext;

public final class ResourceUtil {

    /** The platform's bundle (stand-in host resources). */
    public static final String CTP_BUNDLE = "com.rentedex.ctp.common.i18n.CtpResources";

    /** The module's bundle. */
    public static final String CAP4_BUNDLE = "com.rentedex.cap4.i18n.CAP4Resources";

    private static final List<String> BUNDLES = new CopyOnWriteArrayList<String>(new String[] { CTP_BUNDLE, CAP4_BUNDLE });

    private static final ResourceBundle.Control UTF8 = new Utf8Control();

    private ResourceUtil() {
    }

    /** The text of the key in the current user's locale, parameters filled in; the key itself when unknown. */
    public static String getString(String key, Object... params) {
        return getStringByParams(currentLocale(), key, params);
    }

    /** The same as getString: the text with the parameters filled in. */
    public static String getStringByParams(String key, Object... params) {
        return getStringByParams(currentLocale(), key, params);
    }

    /** The text of the key in that locale, parameters filled in; the key itself when unknown. */
    public static String getStringByParams(Locale locale, String key, Object... params) {
        if (key == null) {
            return null;
        }
        String text = find(locale == null ? Locale.getDefault() : locale, key);
        if (text == null) {
            return key;
        }
        if (params == null || params.length == 0) {
            return text.indexOf('{') < 0 ? text : new MessageFormat(text).format(new Object[0]);
        }
        return new MessageFormat(text, locale == null ? Locale.getDefault() : locale).format(params);
    }

    private static String find(Locale locale, String key) {
        for (String name : new ArrayList<String>(BUNDLES)) {
            ResourceBundle bundle;
            try {
                bundle = ResourceBundle.getBundle(name, locale, ResourceUtil.class.getClassLoader(), UTF8);
            } catch (MissingResourceException e) {
                continue;
            }
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return null;
    }

    private static Locale currentLocale() {
        try {
            Locale l = AppContext.getLocale();
            return l == null ? Locale.getDefault() : l;
        } catch (RuntimeException e) {
            return Locale.getDefault();
        }
    }

    /** Reads .properties bundles as UTF-8, without falling back to the JVM's default locale. */
    private static final class Utf8Control extends ResourceBundle.Control {

        @Override
        public List<String> getFormats(String baseName) {
            return ResourceBundle.Control.FORMAT_PROPERTIES;
        }

        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            return null;
        }

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
                throws IllegalAccessException, InstantiationException, IOException {
            String resource = toResourceName(toBundleName(baseName, locale), "properties");
            InputStream in = loader.getResourceAsStream(resource);
            if (in == null) {
                return null;
            }
            try {
                return new PropertyResourceBundle(new InputStreamReader(in, StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        }
    }
}
