/*
 * Adapts LIKE searches and Chinese sorting to one database dialect. escape inserts the dialect's
 * escape marks around wildcard characters in a search value, setEscapeCharacter supplies the
 * clause to append after the LIKE pattern, and likeLowerCase and chineseOrderBy wrap SQL
 * fragments. Each escaper holds one JDBCProvider, chosen from ProviderType in the constructor, and
 * getInstance caches one escaper per type in a static map. Providers keep their escapable
 * characters in a static set per class. For Oracle and SQLite, the inserted prefix is the same
 * character their ESCAPE clause names.
 */
package com.rentedex.cap4.template.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 用于SQL数据库通配符的转义，主方法为escape
 */
class SQLWildcardEscaper {
    public static enum ProviderType {
        MySQL,
        SqlServer,
        Oracle,
        PostgreSQL,
        SQLite
    }

    /**
     * Stays generic only if the constructor gets a null type, since each ProviderType constant
     * picks its own provider.
     */
    private JDBCProvider provider = new GenericJDBCProvider();
    /**
     * One escaper per type, created on first request and returned by later calls; entries are
     * never removed.
     */
    private final static Map<ProviderType, SQLWildcardEscaper> InstanceHolder =
            new HashMap<ProviderType, SQLWildcardEscaper>();

    private SQLWildcardEscaper(ProviderType providerType) {
        if (ProviderType.SqlServer == providerType) {
            provider = new MsSqlJDBCProvider();
        } else if (ProviderType.PostgreSQL == providerType) {
            provider = new PostgreSQLJDBCProvider();
        } else if (ProviderType.Oracle == providerType) {
            provider = new OracleSQLJDBCProvider();
        } else if (ProviderType.MySQL == providerType) {
            provider = new MySQLJDBCProvider();
        } else if (ProviderType.SQLite == providerType) {
            provider = new SQLiteJDBCProvider();
        }
    }

    /**
     * 默认是MySQL驱动模式
     */
    public final static SQLWildcardEscaper getInstance() {
        // The no-argument form uses MySQL rules: a backslash prefix on %, _ and backslash.
        return SQLWildcardEscaper.getInstance(ProviderType.MySQL);
    }

    public final static SQLWildcardEscaper getInstance(ProviderType providerType) {
        if (!InstanceHolder.containsKey(providerType)) {
            synchronized (InstanceHolder) {
                InstanceHolder.put(providerType, new SQLWildcardEscaper(providerType));
            }
        }
        return InstanceHolder.get(providerType);
    }

    /**
     * 返回拼在LIKE条件后的转义声明，不需要时为空格
     */
    public String setEscapeCharacter() {
        // Oracle returns an ESCAPE clause, escape '\', and SQLite returns escape '/'. The others return a single space, so
        // the result can always be appended after a LIKE pattern. MySQL and PostgreSQL rely on
        // backslash being their default LIKE escape.
        return provider.appendEscape();
    }

    /**
     * 对当前数据库需要转义的通配符字符进行转义
     */
    public String escape(String s) {
        // s must be non-null, because new StringBuilder(null) throws NullPointerException.
        StringBuilder sb = new StringBuilder(s);
        for (int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            if (provider.requireEscape(ch)) {
                // Moving the index past the inserted prefix means the prefix is not examined
                // again. This matters because the backslash, / and [ prefixes are themselves in
                // their dialect's set and would otherwise be escaped without end. For example,
                // MySQL a%b gets a backslash inserted at 1, giving a\%b, and scanning resumes at
                // b.
                sb.insert(i, provider.getSearchStringEscapePrefix());
                i++;
                String suffix = provider.getSearchStringEscapeSuffix();
                // The suffix goes right after the escaped character. For example, SQL Server a%b
                // becomes a[%]b, with i moved onto the ] so the loop continues at b.
                sb.insert(i + 1, suffix);
                if (suffix.length() > 0) {
                    i++;
                }
            }
        }
        return sb.toString();
    }

    /**
     * 有些数据库需要在表字段前面加 lower(字段名)，因此可以通过这个函数进行处理
     * 如Oracle
     */
    public String likeLowerCase(String s) {
        // Only the Oracle provider wraps the column in lower(...); every other provider returns s
        // unchanged.
        return provider.likeLowerCase(s);
    }

    /**
     * 各数据库对汉语的排序处理不一样，通过这个方法进行转化
     */
    public String chineseOrderBy(String field) {
        // Returns the field wrapped for dialect ordering, with a space on each side so it can be
        // concatenated directly; the generic provider only adds the spaces.
        return provider.chineseOrderByConvert(field);
    }

    /**
     * The contract each dialect fills: which single characters to escape, with what prefix and
     * suffix, the clause to append after LIKE, and wrappers for lowercase matching and Chinese
     * ordering.
     */
    interface JDBCProvider {
        /**
         * 获取转义符
         */
        String getSearchStringEscapePrefix();

        /**
         * Text inserted after an escaped character; it is empty for every dialect except SQL
         * Server.
         */
        String getSearchStringEscapeSuffix();

        /**
         * 该字符是否需要转义
         */
        boolean requireEscape(char ch);


        /**
         * 搜索时附加的转义声明，为空则为不需要
         */
        String appendEscape();

        /**
         * 对字段转化为特定排序规则使用的SQL
         */
        String chineseOrderByConvert(String field);


        String likeLowerCase(String s);
    }

    /**
     * Uses the same escaping rules as MySQL but leaves the ordering field unwrapped;
     * MsSqlJDBCProvider builds on it.
     */
    private static class GenericJDBCProvider implements JDBCProvider {


        private static Set<String> set = new HashSet<String>();

        static {
            set.add("%");
            set.add("_");
            set.add("\\");
        }

        @Override
        public String getSearchStringEscapePrefix() {
            return "\\";
        }

        @Override
        public String getSearchStringEscapeSuffix() {
            return "";
        }

        @Override
        public boolean requireEscape(char ch) {
            // Each char is compared as a one-character string. The set is read through
            // getEscapeCharacters, so a subclass can swap it without overriding this method, as
            // MsSqlJDBCProvider does.
            return getEscapeCharacters().contains(ch + "");
        }

        protected Set<String> getEscapeCharacters() {
            return set;
        }


        @Override
        public String appendEscape() {
            return " ";
        }

        @Override
        public String chineseOrderByConvert(String field) {
            return " " + field + " ";
        }

        @Override
        public String likeLowerCase(String s) {
            return s;
        }
    }


    private static class MySQLJDBCProvider implements JDBCProvider {


        private static Set<String> set = new HashSet<String>();

        static {
            set.add("%");
            set.add("_");
            set.add("\\");
        }

        @Override
        public String getSearchStringEscapePrefix() {
            return "\\";
        }

        @Override
        public String getSearchStringEscapeSuffix() {
            return "";
        }

        @Override
        public boolean requireEscape(char ch) {
            return getEscapeCharacters().contains(ch + "");
        }

        protected Set<String> getEscapeCharacters() {
            return set;
        }

        @Override
        public String appendEscape() {
            return " ";
        }

        @Override
        public String chineseOrderByConvert(String field) {
            return " convert_gbk(" + field + ") ";
        }

        @Override
        public String likeLowerCase(String s) {
            return s;
        }
    }


    private static class SQLiteJDBCProvider implements JDBCProvider {


        private static Set<String> set = new HashSet<String>();

        static {
            // SQLite escapes with /, so / itself is in the set, along with the single quote,
            // brackets, parentheses, & and backslash.
            set.add("/");
            set.add("'");
            set.add("[");
            set.add("]");
            set.add("%");
            set.add("&");
            set.add("_");
            set.add("(");
            set.add(")");
            set.add("\\");
        }

        @Override
        public String getSearchStringEscapePrefix() {
            return "/";
        }

        @Override
        public String getSearchStringEscapeSuffix() {
            return "";
        }

        @Override
        public boolean requireEscape(char ch) {
            return getEscapeCharacters().contains(ch + "");
        }

        protected Set<String> getEscapeCharacters() {
            return set;
        }

        @Override
        public String appendEscape() {
            // Names / as the escape character, matching the prefix inserted by escape.
            return " escape '/' ";
        }

        @Override
        public String chineseOrderByConvert(String field) {
            return " convert_gbk(" + field + ") ";
        }

        @Override
        public String likeLowerCase(String s) {
            return s; // No Action.
        }
    }

    /**
     * Inherits requireEscape, appendEscape and ordering from the generic provider. Only the
     * character set and the bracket wrapping differ, so % becomes [%], and backslash is not
     * escaped here.
     */
    private static class MsSqlJDBCProvider extends GenericJDBCProvider implements JDBCProvider {


        private static Set<String> set = new HashSet<String>();

        static {
            set.add("%");
            set.add("_");
            set.add("[");
        }

        @Override
        protected Set<String> getEscapeCharacters() {
            return set;
        }

        @Override
        public String getSearchStringEscapePrefix() {
            return "[";
        }

        @Override
        public String getSearchStringEscapeSuffix() {
            return "]";
        }
    }

    private static class PostgreSQLJDBCProvider implements JDBCProvider {

        private static Set<String> set = new HashSet<String>();

        static {
            set.add("%");
            set.add("_");
            set.add("\\");
            // ? is escaped here in addition to the MySQL set.
            set.add("?");
        }

        @Override
        public String getSearchStringEscapePrefix() {
            return "\\";
        }

        @Override
        public String getSearchStringEscapeSuffix() {
            return "";
        }

        @Override
        public boolean requireEscape(char ch) {
            return getEscapeCharacters().contains(ch + "");
        }

        protected Set<String> getEscapeCharacters() {
            return set;
        }

        @Override
        public String appendEscape() {
            return " ";
        }

        @Override
        public String chineseOrderByConvert(String field) {
            // Orders by the field's GBK-encoded bytes, as produced by convert_to.
            return " convert_to(" + field + ", 'GBK') ";
        }

        @Override
        public String likeLowerCase(String s) {
            return s;
        }
    }

    private static class OracleSQLJDBCProvider implements JDBCProvider {

        private static Set<String> set = new HashSet<String>();

        static {
            set.add("%");
            set.add("\\");
            set.add("_");
        }

        @Override
        public String getSearchStringEscapePrefix() {
            return "\\";
        }

        @Override
        public String getSearchStringEscapeSuffix() {
            return "";
        }

        @Override
        public boolean requireEscape(char ch) {
            return getEscapeCharacters().contains(ch + "");
        }

        protected Set<String> getEscapeCharacters() {
            return set;
        }

        @Override
        public String appendEscape() {
            return " escape '\\' ";
        }

        @Override
        public String chineseOrderByConvert(String field) {
            // Orders by the Simplified Chinese pinyin sort named in the NLS_SORT argument.
            return " nlssort(" + field + ",'NLS_SORT=SCHINESE_PINYIN_M') ";
        }

        @Override
        public String likeLowerCase(String s) {
            return " lower(" + s + ")  ";
        }
    }
}
