package com.talnolio.ls.validation;

import com.talnolio.ls.util.IpUtil;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Checks {@link IPAddressRange}: null or blank passes, anything else must be a valid range list.
 */
public class IPAddressRangeValidator implements ConstraintValidator<IPAddressRange, String> {

    @Override
    public void initialize(IPAddressRange constraint) {
        // the constraint has no attributes to read
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        return value == null || value.trim().isEmpty() || IpUtil.isValidRanges(value);
    }
}
