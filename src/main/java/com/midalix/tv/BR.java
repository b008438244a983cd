/*
 * Declares a public class holding one constant, _all, fixed at zero.
 */
package com.midalix.tv;

public class BR {
  public static final int _all = 0;
}
