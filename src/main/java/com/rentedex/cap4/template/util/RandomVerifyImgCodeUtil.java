package com.rentedex.cap4.template.util;

public class RandomVerifyImgCodeUtil {
}
