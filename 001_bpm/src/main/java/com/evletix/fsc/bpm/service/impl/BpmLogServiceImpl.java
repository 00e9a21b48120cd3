/*
 * Stores and reads records of calls to BPM interfaces through BpmInterfaceLogDao. Each method
 * catches every exception from the DAO and only logs it, so logging problems do not reach the
 * caller. Inserts run in their own transaction; updates copy only a few fields into a fresh
 * object; the two finders return null when the query fails.
 */
package com.evletix.fsc.bpm.service.impl;

import com.evletix.fsc.bpm.constant.BpmConstants;
import com.evletix.fsc.bpm.dao.BpmInterfaceLogDao;
import com.evletix.fsc.bpm.po.BpmInterfaceLog;
import com.evletix.fsc.bpm.service.BpmLogService;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("bpmLogService")
public class BpmLogServiceImpl implements BpmLogService {
    private static final Logger LOGGER = LoggerFactory.getLogger(BpmLogServiceImpl.class);

    @Autowired
    private BpmInterfaceLogDao bpmInterfaceLogDao;

    /**
     * REQUIRES_NEW suspends any caller transaction, so a saved log row commits independently and
     * survives a rollback of the caller's work.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void insertBpmInterfaceLog(BpmInterfaceLog bpmInterfaceLog, String invokeResult) {
        // The success message is written for any result other than the failure constant, including
        // null.
        if (!BpmConstants.INVOKE_FAILURE.equals(invokeResult)) {
            LOGGER.info("***BPM-LOG***调用接口" + bpmInterfaceLog.getInvokeMethod() + "成功！");
        }
        try {
            bpmInterfaceLogDao.save(bpmInterfaceLog);
        } catch (Exception e) {
            LOGGER.error("***BPM-LOG***调用接口" + bpmInterfaceLog.getInvokeMethod() + "时插入日志表报错，异常信息：", e);
        }
    }

    @Override
    public void updateBpmInterfaceLogFlag(BpmInterfaceLog bpmInterfaceLog) {
        if (bpmInterfaceLog == null) {
            return;
        }
        try {
            // A fresh object carries only flag, updater, id, an update time of now and, when
            // usable, processInstanceId; the other fields of the argument are not copied.
            BpmInterfaceLog updateLog = new BpmInterfaceLog();
            updateLog.setFlag(bpmInterfaceLog.getFlag());
            updateLog.setUpdateTime(new Date());
            updateLog.setUpdaterCode(bpmInterfaceLog.getUpdaterCode());
            updateLog.setId(bpmInterfaceLog.getId());
            // processInstanceId为-1L时不更新该字段
            if (bpmInterfaceLog.getProcessInstanceId() != null && bpmInterfaceLog.getProcessInstanceId() != -1L) {
                updateLog.setProcessInstanceId(bpmInterfaceLog.getProcessInstanceId());
            }
            bpmInterfaceLogDao.updateById(updateLog);
        } catch (Exception e) {
            LOGGER.error("***BPM-LOG***更新日志表失败，BpmInterfaceLog的id=" + bpmInterfaceLog.getId() + ",异常信息：" + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<BpmInterfaceLog> findInterfaceLog(BpmInterfaceLog bpmInterfaceLog) {
        // Returns null rather than an empty list when the query throws, so callers must handle
        // null.
        List<BpmInterfaceLog> interfaceLog = null;
        try {
            interfaceLog = bpmInterfaceLogDao.findInterfaceLog(bpmInterfaceLog);
            System.out.println(bpmInterfaceLog);
        } catch (Exception e) {
            LOGGER.error("***BPM-LOG***查询调用bpm接口日志表失败，入参:" + bpmInterfaceLog, e);
        }
        return interfaceLog;
    }

    @Override
    public List<BpmInterfaceLog> findActiveInterfaceLog(BpmInterfaceLog bpmInterfaceLog) {
        // Returns null rather than an empty list when the query throws.
        List<BpmInterfaceLog> interfaceLog = null;
        try {
            interfaceLog = bpmInterfaceLogDao.findActiveInterfaceLog(bpmInterfaceLog);
            System.out.println(bpmInterfaceLog);
        } catch (Exception e) {
            LOGGER.error("***BPM-LOG***查询处于活动状态的流程相关调用bpm接口日志表失败，入参:" + bpmInterfaceLog, e);
        }
        return interfaceLog;
    }
}
