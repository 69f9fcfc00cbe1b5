package com.rentedex.cap4.form.modules.importandexport;

public class BusinessRedirectResultBean {
}
