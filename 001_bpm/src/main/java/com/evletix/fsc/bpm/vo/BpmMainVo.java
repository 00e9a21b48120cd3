/*
 * Mutable parameter-and-result bean for process operations. It carries the process, instance, task
 * and business identifiers, node routing and actor lists, and behaviour flags. autoAcceptFlag,
 * obtainNextTaskIdFlag and autoProgress start false, while callbackFlag and checkInd start true.
 * multiBranchMap starts as an empty map, but multiInstanceList starts null, so only the latter
 * needs a null check before use.
 */
package com.evletix.fsc.bpm.vo;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 流程操作参数及流程实例信息
 */
@Getter
@Setter
public class BpmMainVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String processId;
    private String containerId;
    private Long processInstanceId;
    private Long taskId;
    private String businessId;
    private String innerRefNo;
    private String platformCode;
    private String productCode;
    private String desc;
    private String processDesc;
    private String nodeCode;
    private String nextNodeCode;
    private String actors;
    private String groups;
    private String exclActors;
    private String userCode;
    private String creatorCode;
    private String transFlag;
    private String approveInd;
    private Boolean autoAcceptFlag = false;
    private Boolean callbackFlag = true;
    private Boolean obtainNextTaskIdFlag = false;
    private Boolean checkInd = true;
    private Boolean autoProgress = false;
    private Object dispatchSignal;
    private JSONObject dispatchVo;
    private Map<String, BpmNodeVariableVo> multiBranchMap = new HashMap<>();
    private List<Map<String, BpmNodeVariableVo>> multiInstanceList;
}
