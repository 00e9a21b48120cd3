/*
 * Starts the registration workflow once a notification ends for a submitted application, and turns
 * a failed start into an unchecked exception. The Spring service hands the start to the injected
 * process service and reads its JSON reply for a result code, a message and a process instance id.
 */
package com.evletix.fsc.bpm.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evletix.fsc.bpm.constant.BpmConstants;
import com.evletix.fsc.bpm.service.BpmProcessService;
import com.evletix.fsc.bpm.service.BpmReflectService;
import com.evletix.fsc.bpm.vo.BpmMainVo;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("bpmReflectService")
public class BpmReflectServiceImpl implements BpmReflectService{
	@Autowired
	private BpmProcessService bpmProcessService;

	@Override
	public void afterNotificationEnd(BpmMainVo bpmVo) {
		String processId = bpmVo.getProcessId();
		processId = "registration";
		//新单登记
		String flag = bpmVo.getTransFlag();
		//提交申请时 transFlag 为 1，才启动流程
		if("1".equals(flag)){
			// Starts with an empty variables map; the reply comes back as a JSON string.
			String result = bpmProcessService.startProcess(processId, new HashMap<>(), bpmVo);
			JSONObject jsonObject = JSON.parseObject(result);
			String resCode = jsonObject.getString("resCode");
			String resMsg = jsonObject.getString("resMsg");
			Long processInstanceId = jsonObject.getLong("processInstanceId");
			if (!BpmConstants.RESPONSE_SUCCESS.equals(resCode) || processInstanceId == -1) {
				throw new RuntimeException(resMsg);
			}
		}
	}
}
