package com.talnolio.ls.util;

import org.apache.commons.lang3.StringUtils;

import play.data.Form;

/**
 * Form validation helpers.
 */
public class ValidatorUtil {

    /**
     * Adds an error to the form; an empty field name adds a global error.
     */
    public static <T> void error(Form<T> form, String field, String message) {
        form.reject(field, message);
    }

    /**
     * @return true when the submitted value of the field is missing or blank
     */
    public static boolean isFieldEmpty(Form<?> form, String field) {
        return StringUtils.isBlank(form.field(field).value());
    }

    public static boolean isFieldNotEmpty(Form<?> form, String field) {
        return !isFieldEmpty(form, field);
    }
}
