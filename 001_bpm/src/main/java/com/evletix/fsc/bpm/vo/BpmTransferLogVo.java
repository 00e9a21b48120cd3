/*
 * Transfer-log view holding the log row's fields plus two extra dates, sCreateTime and
 * eCreateTime. Lombok accessors are switched off for those two and written by hand as
 * getsCreateTime, seteCreateTime and so on. This keeps the bean property names sCreateTime and
 * eCreateTime; Lombok's getSCreateTime would give SCreateTime instead.
 */
package com.evletix.fsc.bpm.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * 任务转办历史
 */
@Getter
@Setter
public class BpmTransferLogVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;
    private Long taskId;
    private Long processInstanceId;
    private String userId;
    private String preHandlerCode;
    private String creatorCode;
    private Date createTime;
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Date sCreateTime;
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private Date eCreateTime;

    public Date getsCreateTime() {
        return sCreateTime;
    }

    public void setsCreateTime(Date sCreateTime) {
        this.sCreateTime = sCreateTime;
    }

    public Date geteCreateTime() {
        return eCreateTime;
    }

    public void seteCreateTime(Date eCreateTime) {
        this.eCreateTime = eCreateTime;
    }
}
