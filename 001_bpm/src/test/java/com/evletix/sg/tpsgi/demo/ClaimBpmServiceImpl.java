/*
 * Test business service for the process flow. Its bpm* methods do nothing or return the given
 * BpmMainVo unchanged. The node callbacks entry, checkOut and afterEnd each append a tag to the
 * shared CALLBACKS list, which records which callbacks ran and in what order.
 */
package com.evletix.sg.tpsgi.demo;

import com.evletix.fsc.bpm.vo.BpmMainVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 调用方系统的业务服务(测试)：bpm*方法由BpmHandlerAspect接管流程操作，其余为节点配置的回调
 */
@Service("claimBpmService")
public class ClaimBpmServiceImpl {

    /**
     * Static and never cleared here, so entries pile up across calls and across tests until a
     * caller clears the list.
     */
    public static final List<String> CALLBACKS = new ArrayList<>();

    public BpmMainVo bpmStartClaim(String userCode, BpmMainVo bpmMainVo) {
        return bpmMainVo;
    }

    public void bpmEntryTask(Long taskId, String userCode, String businessId) {
    }

    public BpmMainVo bpmProcessTask(Long taskId, String userCode, BpmMainVo bpmMainVo) {
        return bpmMainVo;
    }

    public void bpmAbortProcess(Long taskId, String userCode) {
    }

    public BpmMainVo bpmSignalProcess(Long taskId, String signalName, BpmMainVo bpmMainVo) {
        return bpmMainVo;
    }

    public void setTaskExpirationDate(Long taskId, Date expirationDate) {
    }

    public Boolean entry(Long taskId, String userCode, String businessId) {
        CALLBACKS.add("entry:" + taskId);
        return true;
    }

    public Boolean checkOut(BpmMainVo bpmMainVo) {
        CALLBACKS.add("checkOut:" + bpmMainVo.getNodeCode());
        // Only a desc of exactly "deny" gives false. A null or any other desc lets the node check
        // out.
        return !"deny".equals(bpmMainVo.getDesc());
    }

    public Boolean afterEnd(BpmMainVo bpmMainVo) {
        CALLBACKS.add("afterEnd:" + bpmMainVo.getNodeCode());
        // The tag is added before this check, so a failing afterEnd still shows up in CALLBACKS.
        if ("failEnd".equals(bpmMainVo.getDesc())) {
            throw new IllegalStateException("after end failed");
        }
        return true;
    }
}
