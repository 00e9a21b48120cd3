/*
 * Looks up node configuration rows through the DAO, either by process id plus node code or by task
 * id, and returns the first match copied into a value object. When nothing matches, both lookups
 * throw BpmException carrying the inputs instead of returning null.
 */
package com.evletix.fsc.bpm.service.impl;

import com.evletix.fsc.bpm.dao.BpmNodeConfigDao;
import com.evletix.fsc.bpm.exception.BpmException;
import com.evletix.fsc.bpm.po.BpmNodeConfig;
import com.evletix.fsc.bpm.service.BpmNodeConfigService;
import com.evletix.fsc.bpm.vo.BpmNodeConfigVo;

import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
* BPM节点表业务逻辑实现类
*/ 
@Service("bpmNodeConfigService")
@Transactional
public class BpmNodeConfigServiceImpl implements BpmNodeConfigService{

	@Autowired
	private BpmNodeConfigDao bpmNodeConfigDao;
	
	@Override
	public BpmNodeConfigVo findNodeConfigByProcessIdAndNodeCode(String processId,String nodeCode){
		List<BpmNodeConfig> nodeList = bpmNodeConfigDao.findNodeConfigByProcessIdAndNodeCode(processId, nodeCode);
		// Only the first row is used when several match; a null or empty list becomes null so that
		// it falls into the exception below.
		BpmNodeConfig bpmNodeConfig = nodeList!=null&&nodeList.size()>0?nodeList.get(0):null;
		if(bpmNodeConfig==null){
			throw new BpmException("***BPM-LOG***节点配置表中无对应节点存在！入参信息：processId="+processId+",nodeCode="+nodeCode);
		}
		BpmNodeConfigVo bpmNodeConfigVo = new BpmNodeConfigVo();
		// BeanUtils copies properties with matching names and compatible types, so a field the
		// value object lacks is not carried over.
		BeanUtils.copyProperties(bpmNodeConfig, bpmNodeConfigVo);
		return bpmNodeConfigVo;
	}
	
	@Override
	public BpmNodeConfigVo findNodeConfigByTaskId(Long taskId) {
		List<BpmNodeConfig> nodeList = bpmNodeConfigDao.findNodeConfigByTaskId(taskId);
		BpmNodeConfig bpmNodeConfig = nodeList!=null&&nodeList.size()>0?nodeList.get(0):null;
		if(bpmNodeConfig==null){
			throw new BpmException("***BPM-LOG***节点配置表中无对应节点存在或无对应task数据！入参信息：taskId="+taskId);
		}
		BpmNodeConfigVo bpmNodeConfigVo = new BpmNodeConfigVo();
		// Same copy as above, after the same first-row and not-found handling for the task id
		// lookup.
		BeanUtils.copyProperties(bpmNodeConfig, bpmNodeConfigVo);
		return bpmNodeConfigVo;
	}
}
