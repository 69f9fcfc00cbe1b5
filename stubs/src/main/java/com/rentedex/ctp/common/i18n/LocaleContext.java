/* Stand-in for the platform's locale context: only the members this module calls. */
package com.rentedex.ctp.common.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class LocaleContext {

    /** The locales the platform offers, the default first. */
    private static final List<Locale> LOCALES = Arrays.asList(Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH,
            Locale.TRADITIONAL_CHINESE);

    private LocaleContext() {
    }

    public static List<Locale> getAllLocales() {
        return new ArrayList<Locale>(LOCALES);
    }
}
