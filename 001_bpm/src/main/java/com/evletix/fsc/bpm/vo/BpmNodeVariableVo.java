/*
 * Routing variables for one node: the target process and node, actor, group and excluded-actor
 * lists, a dispatch rule and payload, and a check flag that defaults to true. multiInstanceList
 * nests further entries of this same type.
 */
package com.evletix.fsc.bpm.vo;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 节点流转变量
 */
@Getter
@Setter
public class BpmNodeVariableVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String processId;
    private String nodeCode;
    private String actors;
    private String groups;
    private String exclActors;
    private String dispatchRuleCode;
    private Boolean checkInd = true;
    private JSONObject dispatchVo;
    private List<BpmNodeVariableVo> multiInstanceList;
}
