package oracle.spatial.router.util;

import java.util.Locale;

/**
 * Finds the language that driving directions are given in.
 */
public class RouteTranslator
{
    /**
     * The locale of a language given by its name in English ("French") or its code ("fr");
     * English for a language not known.
     */
    public static Locale findLocale(String language)
    {
        for (Locale locale : Locale.getAvailableLocales())
        {
            if (locale.getCountry().length() == 0 && locale.getLanguage().length() > 0
                && (locale.getLanguage().equalsIgnoreCase(language)
                    || locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(language)))
                return locale;
        }
        return Locale.ENGLISH;
    }
}
