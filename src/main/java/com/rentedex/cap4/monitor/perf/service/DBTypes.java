/*
 * Database kinds that SQLExplainFactory maps to an explain service.
 */
package com.rentedex.cap4.monitor.perf.service;

/**
 * @Title DBTypes
 */
public enum DBTypes {

    MySQL, Oracle, SQLServer, PostgreSQL

}
