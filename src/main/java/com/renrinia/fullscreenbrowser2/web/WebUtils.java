/*
 * Declares an empty public class in the web package with no members.
 */
package com.renrinia.fullscreenbrowser2.web;

public class WebUtils {
}
