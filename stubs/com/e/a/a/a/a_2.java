package com.e.a.a.a;

/**
 * Stands in for the animation library class (obfuscated as com.e.a.a.a.a) that the app's
 * ViewAnimations extends. ViewAnimations only adds static helpers of its own and uses nothing
 * of this base, so it has no members.
 */
public class a_2 {
}
