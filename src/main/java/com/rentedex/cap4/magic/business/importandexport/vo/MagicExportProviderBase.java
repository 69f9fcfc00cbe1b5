/*
 * Empty common supertype that lets external and internal provider info share one declared type.
 */
package com.rentedex.cap4.magic.business.importandexport.vo;

public class MagicExportProviderBase {
}
