package com.rentedex.cap4.form.util.sqlite;

public class CAPSQLiteUtil {
}
