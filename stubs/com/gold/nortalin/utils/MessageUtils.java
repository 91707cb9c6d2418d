// Stand-in for the platform framework's MessageUtils: resolves codes from the app's messages.properties.
package com.gold.nortalin.utils;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

public class MessageUtils {

    private static final ResourceBundleMessageSource MESSAGE_SOURCE = new ResourceBundleMessageSource();

    static {
        MESSAGE_SOURCE.setBasename("messages");
        MESSAGE_SOURCE.setDefaultEncoding("UTF-8");
    }

    public static String getMessage(String code, Object... args) {
        return MESSAGE_SOURCE.getMessage(code, args, LocaleContextHolder.getLocale());
    }
}
