/*
 * Pairs a method name with its MagicMethodMapping in two private fields that have no accessors.
 */
package com.rentedex.cap4.magic.vo;

public class MagicServiceMapping {

    private String methodName;

    private MagicMethodMapping methodMapping;
}
