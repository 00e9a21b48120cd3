/*
 * Task query filters. They pair single values with list counterparts for reference numbers and
 * product codes, and add a module, a user and a task id. Sub-task and assignment flags both
 * default to false.
 */
package com.evletix.fsc.bpm.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务查询参数
 */
@Getter
@Setter
public class BpmTaskReqVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long taskId;
    private String module;
    private String innerRefNo;
    private List<String> innerRefNos;
    private String productCode;
    private List<String> productCodeList;
    private Boolean includeSubTask = false;
    private String includeSubTaskStr;
    private Boolean isTaskAssign = false;
    private String userCode;
}
