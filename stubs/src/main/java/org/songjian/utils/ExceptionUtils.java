/* Stand-in for the utility library's exception helpers: only the members this module calls. */
package org.songjian.utils;

/**
 * new* methods build and return an exception; raise*, check* and assert* throw one. Everything thrown
 * is unchecked: a checked cause is wrapped in a RuntimeException.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    private static String format(String aFormat, Object... aArgs) {
        if (aFormat == null) {
            return null;
        }
        if (aArgs == null || aArgs.length == 0) {
            return aFormat;
        }
        return String.format(aFormat, aArgs);
    }

    /** The exception itself when it is unchecked, otherwise a RuntimeException around it. */
    public static RuntimeException newException(Throwable aEx) {
        if (aEx instanceof RuntimeException) {
            return (RuntimeException) aEx;
        }
        return new RuntimeException(aEx == null ? null : aEx.getMessage(), aEx);
    }

    public static RuntimeException newExceptionFormat(String aFormat, Object... aArgs) {
        return new RuntimeException(format(aFormat, aArgs));
    }

    public static UnsupportedOperationException newUnsupportedOperationException(String aOperation) {
        return new UnsupportedOperationException(aOperation);
    }

    public static void raiseException(String aMessage) {
        throw new RuntimeException(aMessage);
    }

    public static void raiseException(Throwable aEx) {
        throw newException(aEx);
    }

    public static void raiseExceptionFormat(String aFormat, Object... aArgs) {
        throw newExceptionFormat(aFormat, aArgs);
    }

    public static void raiseExceptionUnkownType(String aType) {
        throw new IllegalArgumentException("unknown type: " + aType);
    }

    public static void raiseUnsupportedOperationException(String aOperation) {
        throw newUnsupportedOperationException(aOperation);
    }

    /** Throws when aCondition is true. */
    public static void assertFormatNot(boolean aCondition, String aFormat, Object... aArgs) {
        if (aCondition) {
            raiseExceptionFormat(aFormat, aArgs);
        }
    }

    /** Throws a NullPointerException naming aName when aValue is null. */
    public static void checkNull(Object aValue, String aName) {
        if (aValue == null) {
            throw new NullPointerException(aName + " is null!");
        }
    }

    /** Throws a NullPointerException with the formatted message when aValue is null. */
    public static void checkNull_Message(Object aValue, String aFormat, Object... aArgs) {
        if (aValue == null) {
            throw new NullPointerException(format(aFormat, aArgs));
        }
    }

    /** Throws when the text is null. */
    public static void checkNull_Str(String aValue, String aName) {
        checkNull(aValue, aName);
    }

    /** Throws when the text is null, empty or whitespace only. */
    public static void checkBlankStr(String aValue, String aName) {
        if (StringUtils.isBlank(aValue)) {
            throw new IllegalArgumentException(aName + " is blank!");
        }
    }
}
