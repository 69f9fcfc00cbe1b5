package com.rentedex.cap4.template.util.mall;

public class Authcode {
}
