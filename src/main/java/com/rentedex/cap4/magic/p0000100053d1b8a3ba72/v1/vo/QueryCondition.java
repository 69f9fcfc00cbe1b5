package com.rentedex.cap4.magic.p0000100053d1b8a3ba72.v1.vo;

public class QueryCondition {
}
