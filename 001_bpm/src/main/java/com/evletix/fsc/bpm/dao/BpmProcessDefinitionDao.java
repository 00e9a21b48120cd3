package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmProcessDefinition;
import com.evletix.fsc.mybatis.BaseDao;

import org.apache.ibatis.annotations.Mapper;

/**
 * 描述: <流程定义信息Dao>
 *
 */
@Mapper
public interface BpmProcessDefinitionDao extends BaseDao<BpmProcessDefinition, Integer> {


}
