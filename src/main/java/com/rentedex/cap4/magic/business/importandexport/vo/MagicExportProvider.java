package com.rentedex.cap4.magic.business.importandexport.vo;

public class MagicExportProvider {
}
