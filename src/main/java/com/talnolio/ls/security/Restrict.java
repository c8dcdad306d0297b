package com.talnolio.ls.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import models.Permission;

import play.mvc.With;

/**
 * Lets an action (or every action of a controller) run only for a logged-in GUI user whose role
 * holds the given permission. {@link RestrictAction} does the check.
 */
@With(RestrictAction.class)
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Restrict {

  /**
   * @return the permission the current user's role must hold
   */
  Permission value();
}
