/*
 * Builds the relative path of a template package's config file with File.separator, so it reads
 * with backslashes on Windows; the private constructor blocks instances.
 */
package com.rentedex.cap4.template.constant;

import java.io.File;

/**
 * <p>Title       : 业务模板（自定义页面）的常量</p>
 */
public class CAPBusinessConstant {

    /**
     * 模板包中的配置文件（相对模板目录）：dist/static/config.json
     */
    public static final String DIST_STATIC_CONFIG_JSON = "dist" + File.separator + "static" + File.separator + "config.json";

    private CAPBusinessConstant() {
    }
}
