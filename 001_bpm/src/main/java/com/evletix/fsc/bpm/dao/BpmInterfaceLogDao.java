package com.evletix.fsc.bpm.dao;

import com.evletix.fsc.bpm.po.BpmInterfaceLog;
import com.evletix.fsc.mybatis.BaseDao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 描述: <接口日志信息Dao>
 *
 */
@Mapper
public interface BpmInterfaceLogDao extends BaseDao<BpmInterfaceLog, Integer> {

    /**
     * 查询接口日志
     * @param bpmInterfaceLog
     * @return
     */
    List<BpmInterfaceLog> findInterfaceLog(BpmInterfaceLog bpmInterfaceLog);
    /**
     * 查询激活的接口日志
     * @param bpmInterfaceLog
     * @return
     */
    List<BpmInterfaceLog> findActiveInterfaceLog(BpmInterfaceLog bpmInterfaceLog);

}
