/*
 * Empty utility class with no members or behavior.
 */
package com.renmelia.screen;

public class ScreenUtils {
}
