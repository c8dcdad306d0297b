package controllers;

/**
 * Superclass of the controllers that serve whole HTML pages before or around the login (login,
 * activation, charts). Like {@link BaseController}, it asks for no login by itself.
 */
public class PrettyController extends BaseController {
}
