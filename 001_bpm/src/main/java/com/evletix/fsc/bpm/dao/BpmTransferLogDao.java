package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmTransferLog;
import com.evletix.fsc.core.dao.BaseDao;

import org.apache.ibatis.annotations.Mapper;

/**
 * 描述: BpmTransferLogDao
 *
 */
@Mapper
public interface BpmTransferLogDao extends BaseDao<BpmTransferLog, Integer> {

}
