/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.midalix.tv;

public class DataBindingTriggerClass {}
