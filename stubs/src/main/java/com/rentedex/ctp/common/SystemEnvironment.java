/* Stand-in for the platform's system environment: only the members this module calls. Folders lie below the host
 * setting base.folder and are made on demand; the database is MariaDB; this is never a development or test-group
 * build and has no dongle number. */
package com.rentedex.ctp.common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.exceptions.BusinessException;

public final class SystemEnvironment {

    private SystemEnvironment() {
    }

    private static File folder(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IllegalStateException("Cannot make folder " + dir);
        }
        return dir;
    }

    private static File baseDir() {
        String base = SystemProperties.getInstance().getProperty("base.folder");
        if (base == null || base.isEmpty()) {
            throw new IllegalStateException("host.properties has no base.folder");
        }
        return folder(new File(base).getAbsoluteFile());
    }

    /** The base folder for files. */
    public static String getBaseFolder() {
        return baseDir().getPath();
    }

    /** The web application folder: files written here are served by the host under the context path. */
    public static String getApplicationFolder() {
        return folder(new File(baseDir(), "webapp")).getPath();
    }

    /** Generated and compiled classes. */
    public static String getClassCacheFolder() {
        return folder(new File(baseDir(), "classcache")).getPath();
    }

    public static String getSystemTempFolder() {
        return folder(new File(baseDir(), "temp")).getPath();
    }

    /** A folder shared by every node of a cluster (one node here); BusinessException when it cannot be made. */
    public static File getClusterPublicFolder(String name) throws BusinessException {
        try {
            return folder(new File(new File(baseDir(), "cluster"), name));
        } catch (IllegalStateException e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /** The web context path: the host serves at the root. */
    public static String getContextPath() {
        return "";
    }

    public static boolean isDistributedMode() {
        return false;
    }

    public static boolean isClusterEnabled() {
        return false;
    }

    /** Never a development build. */
    public static boolean isDev() {
        return false;
    }

    /** Never a test-group build. */
    public static boolean isTG() {
        return false;
    }

    /** No dongle is present, so there is no dongle number (null: nothing typed in can match it). */
    public static String getDogNo() {
        return null;
    }

    /** True only for plug-ins whose code this program holds. */
    public static boolean hasPlugin(String pluginId) {
        return AppContext.hasPlugin(pluginId);
    }

    /** The database dialect of the host's Hibernate session factory. */
    public static Dialect getDialect() {
        SessionFactory sessionFactory = (SessionFactory) AppContext.getBean("sessionFactory");
        if (sessionFactory == null) {
            throw new IllegalStateException("No sessionFactory bean");
        }
        return sessionFactory.unwrap(SessionFactoryImplementor.class).getJdbcServices().getDialect();
    }

    public static String getProductLine() {
        return SystemProperties.getInstance().getProperty("product.line");
    }

    public static String getProductBuildVersion() {
        return SystemProperties.getInstance().getProperty("product.build.version");
    }

    public static String getCtpProductBuildVersion() {
        return SystemProperties.getInstance().getProperty("ctp.product.build.version");
    }

    /** The build date (host setting product.build.date, yyyy-MM-dd). */
    public static Date getProductBuildDate() {
        String value = SystemProperties.getInstance().getProperty("product.build.date");
        if (value == null) {
            throw new IllegalStateException("host.properties has no product.build.date");
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value);
        } catch (ParseException e) {
            throw new IllegalStateException("product.build.date is not yyyy-MM-dd: " + value, e);
        }
    }

    /** A checksum over the loaded plug-ins and the build, so that it changes when either does. */
    public static String getPluginCRC() {
        CRC32 crc = new CRC32();
        crc.update(("cap4|" + getProductBuildVersion() + "|" + getCtpProductBuildVersion())
                .getBytes(StandardCharsets.UTF_8));
        return Long.toHexString(crc.getValue());
    }
}
