package com.rentedex.cap4.magic.vo;

public class RightAnnotationEntity {
}
