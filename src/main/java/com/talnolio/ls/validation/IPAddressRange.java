package com.talnolio.ls.validation;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The annotated string is empty, or one or more IPv4 addresses or CIDR subnets separated by
 * commas, e.g. "192.168.1.0/24, 10.0.0.5" (the syntax {@link com.talnolio.ls.util.IpUtil} matches).
 */
@Documented
@Target({ FIELD, METHOD })
@Retention(RUNTIME)
@Constraint(validatedBy = IPAddressRangeValidator.class)
public @interface IPAddressRange {

    String message() default "Invalid IP address range. Use IPv4 addresses or subnets such as 192.168.1.0/24, separated by commas.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
