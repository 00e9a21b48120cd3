package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmMain;
import com.evletix.fsc.mybatis.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 描述: <流程主信息Dao>
 *
 */
@Mapper
public interface BpmMainDao extends BaseDao<BpmMain, Integer> {

    /**
     * 查询流程主信息
     * @param bpmMain
     * @return
     */
    List<BpmMain> findBpmMain(BpmMain bpmMain);

}
