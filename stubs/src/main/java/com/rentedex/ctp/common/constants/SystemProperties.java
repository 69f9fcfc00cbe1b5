/* Stand-in for the platform's system properties: the stand-in host's settings (host.properties on the class path),
 * read once. Only the members this module calls. */
package com.rentedex.ctp.common.constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

public final class SystemProperties {

    /** The settings file on the class path. */
    public static final String RESOURCE = "host.properties";

    private static final SystemProperties INSTANCE = new SystemProperties();

    private final Properties properties = new Properties();

    private SystemProperties() {
        InputStream in = SystemProperties.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException(RESOURCE + " is not on the class path");
        }
        try {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            try {
                properties.load(reader);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
    }

    public static SystemProperties getInstance() {
        return INSTANCE;
    }

    /** The value, trimmed, or null when it is not set. */
    public String getProperty(String key) {
        String value = properties.getProperty(key);
        return value == null ? null : value.trim();
    }

    /** The names of the settings held. */
    public Set<String> getPropertyNames() {
        return properties.stringPropertyNames();
    }

    /** Replaces a setting for this run (the host points the cloudapp.* addresses at the port it serves). */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** The value as an Integer, or null when it is not set or not a number. */
    public Integer getIntegerProperty(String key) {
        String value = getProperty(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
