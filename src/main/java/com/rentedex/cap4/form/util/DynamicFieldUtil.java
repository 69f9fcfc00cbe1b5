package com.rentedex.cap4.form.util;

public class DynamicFieldUtil {
}
