/*
 * Picks one database-specific SQLWildcardEscaper on first use and forwards LIKE escaping,
 * escape-clause text, case-insensitive LIKE and Chinese-order ORDER BY requests to it. The escaper
 * is cached in a static field, so the database type seen on the first call decides the dialect for
 * every later call, whatever type is passed afterwards.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.cap4.template.util.SQLWildcardEscaper.ProviderType;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

/**
 * 按数据库类型对SQL语句中的各个通配符进行转义。
 */
public class SQLWildcardUtil {

    /**
     * Stays null until initEscape runs; once set, it is never replaced.
     */
    private static SQLWildcardEscaper escaper = null;


    private static void initEscape(String type) {

        if (SQLWildcardUtil.escaper == null) {
            // A blank type, which the three no-type methods pass as an empty string, falls back to
            // the type reported by JDBCAgent.
            if (Strings.isBlank(type)) {
                type = JDBCAgent.getDBType();
            }
            ProviderType provider;
            if ("MySQL".equalsIgnoreCase(type)) {// 对应建库的类型判断
                provider = ProviderType.MySQL;
            } else if ("Microsoft SQL Server".equalsIgnoreCase(type)) {
                provider = ProviderType.SqlServer;
            } else if ("Oracle".equalsIgnoreCase(type)) {
                provider = ProviderType.Oracle;
            } else if ("PostgreSQL".equalsIgnoreCase(type)) {
                provider = ProviderType.PostgreSQL;
            } else if ("SQLite".equalsIgnoreCase(type)) {
                provider = ProviderType.SQLite;
            } else {// 默认直接用MySql，以免出现空指针等情况
                provider = ProviderType.MySQL;
            }
            SQLWildcardUtil.escaper = SQLWildcardEscaper.getInstance(provider);

        }
    }


    /**
     * 对语句中的LIKE中的特殊字符进行转义
     */
    public static String escape(String type, String str) {
        // A null input returns null without initializing the escaper.
        if (str == null) {
            return str;
        }
        initEscape(type);
        return escaper.escape(str);
    }


    public static String setEscapeCharacter() {
        initEscape("");
        return escaper.setEscapeCharacter();
    }


    public static String likeLowerCase(String str) {
        initEscape("");
        return escaper.likeLowerCase(str);
    }

    public static String chineseOrderBy(String field) {
        initEscape("");
        return escaper.chineseOrderBy(field);
    }
}
