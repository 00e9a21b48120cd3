package com.evletix.fsc.bpm.po;

/**
 * BpmMessageProcess的查询条件
 */
public class BpmMessageProcessExample {

}
