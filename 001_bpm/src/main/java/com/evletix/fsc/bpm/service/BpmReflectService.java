package com.evletix.fsc.bpm.service;

import com.evletix.fsc.bpm.vo.BpmMainVo;

/**
 * BPM 反射事件
 *
 */
public interface BpmReflectService {

    /**
     * 流程结束
     * @param bpmMainVo 审核信息
     */
    void afterNotificationEnd(BpmMainVo bpmMainVo);
}
