/*
 * Declares an empty public class with no fields or methods.
 */
package cn.sellemex.greensc.common;

public class CommonMethod {
}
