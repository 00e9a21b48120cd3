package com.evletix.fsc.bpm.po;

/**
 * BpmAssignConfig的查询条件
 */
public class BpmAssignConfigExample {

}
