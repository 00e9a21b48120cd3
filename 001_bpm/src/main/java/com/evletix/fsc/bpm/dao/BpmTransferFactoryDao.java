package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmTransferFactory;
import com.evletix.fsc.mybatis.BaseDao;

import org.apache.ibatis.annotations.Mapper;

/**
 * 描述: <待办事宜移交Dao>
 *
 */
@Mapper
public interface BpmTransferFactoryDao extends BaseDao<BpmTransferFactory, Integer> {

}
