package com.rentedex.cap4.form.bean;

public class FormulaValidateResultBean {
}
