package com.rentedex.cap4.form.bean.button;

public class CommonBtn {
}
