package com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo;

public class PageDataItem {
}
