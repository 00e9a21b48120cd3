/*
 * Creates, reads and updates message-process records through BpmMessageProcessDao, stamping
 * validity and audit fields from the given user code. The class-level @Transactional makes each
 * public method run in a transaction.
 */
package com.evletix.fsc.bpm.service.impl;

import com.evletix.fsc.bpm.dao.BpmMessageProcessDao;
import com.evletix.fsc.bpm.po.BpmMessageProcess;
import com.evletix.fsc.bpm.service.BpmMessageProcessService;

import jakarta.annotation.Resource;

import java.util.Date;
import java.util.Optional;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class BpmMessageProcessServiceImpl implements BpmMessageProcessService {

    @Resource
    private BpmMessageProcessDao bpmMessageProcessDao;

    @Override
    public void createNewMessage(BpmMessageProcess message, String userCode) {
        // Any caller-supplied msgId is cleared before saving; the record is marked valid, and each
        // timestamp comes from its own new Date() call, so they can differ slightly.
        message.setMsgId(null)
                .setValidInd(true)
                .setValidDate(new Date())
                .setCreateTime(new Date())
                .setUpdateTime(new Date())
                .setUserCode(userCode)
                .setUpdaterCode(userCode)
                .setCreatorCode(userCode);
        bpmMessageProcessDao.save(message);
    }

    @Override
    public Optional<BpmMessageProcess> findById(Integer id) {
        // A null id returns empty without querying the DAO; a missing record also becomes empty
        // through ofNullable.
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(bpmMessageProcessDao.findById(id));
    }

    @Override
    public void updateById(BpmMessageProcess message, String userCode) {
        // Only the update time and updater are stamped; every other field is saved as the caller
        // set it.
        message.setUpdateTime(new Date())
                .setUpdaterCode(userCode);
        bpmMessageProcessDao.updateById(message);
    }
}
