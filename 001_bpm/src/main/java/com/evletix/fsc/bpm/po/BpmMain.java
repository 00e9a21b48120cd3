/*
 * Lombok-accessor row type that links a business id and inner reference number to a process
 * definition, container and instance. It also holds a platform and product, a description, a
 * validity flag and timestamps.
 */
package com.evletix.fsc.bpm.po;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 业务与流程实例的关联(bpm_main)
 */
@Getter
@Setter
public class BpmMain implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private String businessId;
    private String innerRefNo;
    private String platformCode;
    private String productCode;
    private String processId;
    private String containerId;
    private Long processInstanceId;
    private String processDesc;
    private Boolean validInd;
    private Date inTime;
    private Date createTime;
}
