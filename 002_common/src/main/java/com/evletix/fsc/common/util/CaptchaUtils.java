/*
 * Declares an empty public class with no fields or methods.
 */
package com.evletix.fsc.common.util;

public class CaptchaUtils {

}
