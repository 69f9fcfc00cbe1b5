package com.rentedex.cap4.form.modules.business;

public abstract class BusinessSourceType {
}
