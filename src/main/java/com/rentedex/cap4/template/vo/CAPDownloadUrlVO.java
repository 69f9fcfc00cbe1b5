package com.rentedex.cap4.template.vo;

public class CAPDownloadUrlVO {
}
