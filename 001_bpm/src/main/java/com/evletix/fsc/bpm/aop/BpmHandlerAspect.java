/*
 * Spring AOP advice that wraps business-service methods under com.evletix.sg.tpsgi, picked by
 * method-name prefix, and drives the workflow engine through the task and process services. The
 * entry advice runs before the intercepted method. Every other advice runs after it returns
 * normally, so a BpmException thrown there reaches the caller instead of the return value. Each
 * engine call returns JSON whose resCode must equal RESPONSE_SUCCESS, otherwise resMsg is thrown.
 * The start and process handlers follow one pattern: fill the returned BpmMainVo, look up the node
 * config, and run its onExit callback as a gate. Only if that callback returns true do they call
 * the engine, and then the afterEnd callback runs, with interface-log flags set to "0" if it
 * fails.
 */
package com.evletix.fsc.bpm.aop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evletix.fsc.bpm.constant.BpmConstants;
import com.evletix.fsc.bpm.dao.BpmMainDao;
import com.evletix.fsc.bpm.dao.BpmQueryDao;
import com.evletix.fsc.bpm.exception.BpmException;
import com.evletix.fsc.bpm.po.BpmInterfaceLog;
import com.evletix.fsc.bpm.po.BpmMain;
import com.evletix.fsc.bpm.po.BpmTask;
import com.evletix.fsc.bpm.service.BpmLogService;
import com.evletix.fsc.bpm.service.BpmNodeConfigService;
import com.evletix.fsc.bpm.service.BpmProcessService;
import com.evletix.fsc.bpm.service.BpmTaskService;
import com.evletix.fsc.bpm.util.BeanManager;
import com.evletix.fsc.bpm.vo.BpmMainVo;
import com.evletix.fsc.bpm.vo.BpmNodeConfigVo;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * <p>
 *     核心业务处理类，通过aop切面统一处理流程启动、执行
 * </p>
 */
@Component
@Aspect
public class BpmHandlerAspect {

    private final static Logger LOGGER = LoggerFactory.getLogger(BpmHandlerAspect.class);

    @Autowired
    private BpmQueryDao bpmQueryDao;
    @Autowired
    private BpmMainDao bpmMainDao;
    @Autowired
    private BpmNodeConfigService bpmNodeConfigService;
    @Autowired
    private BpmLogService bpmLogService;
    @Autowired
    private BpmTaskService bpmTaskService;
    @Autowired
    private BpmProcessService bpmProcessService;

    /**
     * <p>流程任务入口回调方法,在调用接受任务接口之前进行统一业务校验。</p>
     * @param taskId 任务ID
     * @param userCode 操作人
     * @param businessId 业务ID
     */
    @Before("execution(* com.evletix.sg.tpsgi..*.*.bpmEntry*(..)) " +
            "&& args(taskId, userCode, businessId, ..)")
    public void beforeEntryTask(Long taskId, String userCode, String businessId) {

        // Task ids below 1 have no workflow task, so the advice returns quietly and the
        // intercepted method runs without any accept call.
        if(taskId < 1){
            LOGGER.info("***BPM-LOG***调用beforeEntryTask方法，入参taskId在工作流中无对应任务存在");
            return;
        }
        //0.查询节点配置信息
        BpmNodeConfigVo bpmNodeConfigVo = bpmNodeConfigService.findNodeConfigByTaskId(taskId);
        // Defaults to true, so when the node has no onEntry method configured the task is accepted
        // with no business check.
        Boolean doBpmApi = true;

        //1.获取配置文件中自定义的校验业务系统服务回调方法
        String onEntryMethod = bpmNodeConfigVo.getOnEntryMethod();
        if (StringUtils.isNotBlank(onEntryMethod)) {
            //1.1反射获取回调业务系统服务方法
            String[] split = onEntryMethod.split("\\.");
            String className = split[0];
            String methodName = split[1];
            Object bean = BeanManager.getBean(className);
            Class<?> clazz = bean.getClass();
            // The callback must take (Long, String, String) in the order taskId, userCode,
            // businessId, and its result is cast to Boolean.
            Method method = ReflectionUtils.findMethod(clazz, methodName, new Class[] {Long.class, String.class, String.class});

            //1.2 调用业务系统校验方法
            doBpmApi = (Boolean) ReflectionUtils.invokeMethod(method, bean, new Object[] {taskId, userCode, businessId});
        }

        //2.业务校验通过，调用工作流接口
        if (doBpmApi) {
            // Claims the task for userCode. Because this advice runs before the target, the
            // exception below stops the intercepted method from executing.
            String bpmResultJson = bpmTaskService.acceptTask(taskId, userCode);
            JSONObject jsonObject = JSON.parseObject(bpmResultJson);
            String resCode = jsonObject.getString("resCode");
            String resMsg = jsonObject.getString("resMsg");

            if(!BpmConstants.RESPONSE_SUCCESS.equals(resCode)){
                throw new BpmException(resMsg);
            }

        }

    }


    /**
     * <p>启动流程：
     *      1、若配置自动领取，则设置领取人信息，进行领取并开启流程，其他则直接开启流程</p>
     *      2、根据以上操作，若processInstanceId不为-1，则回调业务系统接口进行第3步操作，反之则不回调。
     * @param userCode 操作人
     * @param bpmMainVo 参数对象
     */
    @AfterReturning(
            value = "execution(* com.evletix.sg.tpsgi..*.*ServiceImpl.bpmStart*(..)) " +
                    "&& args(userCode, ..)",
            returning = "bpmMainVo")
    public void startProcessHandler(String userCode, BpmMainVo bpmMainVo) {
        // Runs after a bpmStart* method returns. Its first argument is bound as userCode and its
        // return value as bpmMainVo.
        LOGGER.info("BPM: start process, userCode:{}", userCode);
        if (bpmMainVo != null) {
            // Creator and user codes come from the intercepted call and are set before any
            // callback or service reads the object.
            bpmMainVo.setCreatorCode(userCode);
            bpmMainVo.setUserCode(userCode);
            String processId = bpmMainVo.getProcessId();
            // The node code is fixed to "Start" so that the config lookup and the callbacks both
            // see the start node.
            bpmMainVo.setNodeCode("Start");
            //0.查询节点配置信息
            BpmNodeConfigVo bpmNodeConfigVo = bpmNodeConfigService.findNodeConfigByProcessIdAndNodeCode(processId, "Start");
            bpmMainVo.setApproveInd(bpmNodeConfigVo.getApproveInd());

            //1.校验业务数据
            String onExitMethod = bpmNodeConfigVo.getOnExitMethod();
            // The Start node's onExit callback decides whether the process may start. A false
            // result leads to the "validation failed" exception in the else branch.
            Boolean doBpmApi = businessProcess(onExitMethod, bpmMainVo);

            //2. 业务校验通过，调用工作流接口
            if (doBpmApi) {
                BpmInterfaceLog acceptLog = null;
                // Passed to startProcess empty, with an initial capacity of 10.
                Map<String, Object> params = new HashMap<>(10);
                //增加是否自动领取任务的字段，进行判断，若为true，则进行领取操作
                Boolean autoAcceptFlag = bpmMainVo.getAutoAcceptFlag();
                // When auto-accept is set, the starting user is placed in actors before validation
                // and before the start call, so both see it.
                if (autoAcceptFlag) {
                    bpmMainVo.setActors(userCode);
                }
                //2.1 工作流参数校验
                bpmTaskService.bpmTransferValidation(bpmMainVo);

                //2.2 调用启动工作流接口
                String bpmResultJson = bpmProcessService.startProcess(processId, params, bpmMainVo);
                LOGGER.info("BPM: start process bpmProcessService.startProcess 返回值 is: " + bpmResultJson);
                LOGGER.info("BPM: start process bpmProcessService.startProcess 执行完，bpmmainvo is: " + JSONObject.toJSONString(bpmMainVo));
                JSONObject jsonObject = JSON.parseObject(bpmResultJson);
                String resCode = jsonObject.getString("resCode");
                String resMsg = jsonObject.getString("resMsg");
                // Kept so its flag can be reset to "0" if the afterEnd callback fails after the
                // instance has started.
                BpmInterfaceLog startLog = jsonObject.getObject("startLog", BpmInterfaceLog.class);
                Long processInstanceId = jsonObject.getLong("processInstanceId");
                LOGGER.info("BPM: start process bpmProcessService.startProcess 执行完，返回值中的processInstanceId是: " + processInstanceId);

                // A processInstanceId of -1 counts as failure even when resCode reports success.
                if(!BpmConstants.RESPONSE_SUCCESS.equals(resCode) || processInstanceId == -1){
                    throw new BpmException(resMsg);
                }
                // The first task of the new instance becomes the current task and is stored in the
                // object for the afterEnd callback. If there are no tasks, taskId stays unset and
                // no accept happens.
                List<BpmTask> taskList = bpmQueryDao.findTaskListByProcessInstanceId(processInstanceId);
                if (taskList != null && taskList.size() > 0) {
                    Long taskId = taskList.get(0).getTaskId();
                    bpmMainVo.setTaskId(taskId);
                    //2.3 判断是否自动领取任务，若为true，则进行领取操作。
                    if (autoAcceptFlag) {
                        // Reuses the same JSON variables for the accept call. acceptLog is
                        // captured so it can be flagged alongside startLog on a callback failure.
                        bpmResultJson = bpmTaskService.acceptTask(taskId, userCode);
                        jsonObject = JSON.parseObject(bpmResultJson);
                        resCode = jsonObject.getString("resCode");
                        resMsg = jsonObject.getString("resMsg");
                        acceptLog = jsonObject.getObject("acceptLog", BpmInterfaceLog.class);
                        if(!BpmConstants.RESPONSE_SUCCESS.equals(resCode)){
                            throw new BpmException(resMsg);
                        }
                    }
                }

                //3.1 回调业务系统接口，进行后续业务逻辑操作
                try{
                    String afterEndMethod = bpmNodeConfigVo.getAfterEndMethod();
                    // The afterEnd callback's Boolean result is ignored here. Only an exception
                    // from it matters.
                    businessProcess(afterEndMethod, bpmMainVo);
                }catch(Exception e){
                    //回调业务系统失败时，将start和accept接口日志的标志位更新为0
                    if(startLog != null && startLog.getId() != null){
                        startLog.setFlag("0");
                        startLog.setUpdaterCode(userCode);
                        bpmLogService.updateBpmInterfaceLogFlag(startLog);
                    }
                    if(acceptLog != null && acceptLog.getId() != null){
                        acceptLog.setFlag("0");
                        acceptLog.setUpdaterCode(userCode);
                        bpmLogService.updateBpmInterfaceLogFlag(acceptLog);
                    }
                    throw new BpmException("***BPM-LOG***回调业务系统更新文档接口异常！", e);
                }

                LOGGER.info("BPM: start process, bpmmainvo is: " + JSONObject.toJSONString(bpmMainVo));
            } else {
                throw new BpmException("***BPM-LOG***业务校验不通过，不能启动流程！");
            }
        } else {
            throw new BpmException("***BPM-LOG***bpmMainVo为null！");
        }
    }

    /**
     * <p>流程任务执行，在调用执行任务接口之前进行统一业务校验。</p>
     * @param taskId 任务ID
     * @param userCode 操作人
     * @param bpmMainVo 参数对象
     */
    @AfterReturning(
            value = "execution(* com.evletix.sg.tpsgi..*.*ServiceImpl.bpmProcess*(..)) "
                    + "&& args(taskId, userCode, ..)",
            returning = "bpmMainVo"
    )
    public void afterProcessTask(Long taskId, String userCode, BpmMainVo bpmMainVo) {

        // Rejects a missing return value and any taskId that is null, zero or negative.
        if (bpmMainVo == null || taskId == null || taskId <= 0) {
            throw new BpmException(MessageFormat.format(
                    "***BPM-LOG***taskId传值异常或bpmMainVo为null！taskId={0}", taskId));
        }
        bpmMainVo.setCreatorCode(userCode);
        bpmMainVo.setUserCode(userCode);

        List<BpmTask> taskList = bpmQueryDao.findTaskById(taskId);
        if (CollectionUtils.isEmpty(taskList)) {
            throw new BpmException("***BPM-LOG***无对应任务存在！");
        }
        BpmTask bpmTask = taskList.get(0);
        // Tasks still in Created, Ready or Reserved status are refused. Any other status passes on
        // to completion.
        if("Created".equals(bpmTask.getStatus()) || "Ready".equals(bpmTask.getStatus()) || "Reserved".equals(bpmTask.getStatus())){
            throw new BpmException(MessageFormat.format("***BPM-LOG***任务{0}为待处理状态，无法执行结束任务操作！", String.valueOf(taskId)));
        }
        String processId = bpmTask.getProcessId();
        // The task name serves as the node code for the config lookup and for the callbacks.
        String nodeCode = bpmTask.getTaskName();
        bpmMainVo.setProcessId(processId);
        bpmMainVo.setNodeCode(nodeCode);
        bpmMainVo.setContainerId(bpmTask.getContainerId());

        //主流程根据流程实例ID查询中间表数据，子任务根据对应主流程的流程实例ID查询中间表数据。
        BpmMain queryBpmMain = new BpmMain();
        // A parent id of -1 marks a main-process task, so its own instance id is used. For
        // example, parent 200 with instance 305 queries 200, while parent -1 with instance 200
        // also queries 200.
        queryBpmMain.setProcessInstanceId(bpmTask.getParentProcessInstanceId() != -1 ? bpmTask.getParentProcessInstanceId() : bpmTask.getProcessInstanceId());
        queryBpmMain.setValidInd(true);
        List<BpmMain> bpmMainList = bpmMainDao.findBpmMain(queryBpmMain);
        if (bpmMainList != null && bpmMainList.size() > 0) {
            // The first valid intermediate-table record supplies businessId and innerRefNo to the
            // object before the callbacks run.
            BpmMain bpmMain = bpmMainList.get(0);
            bpmMainVo.setBusinessId(bpmMain.getBusinessId());
            bpmMainVo.setInnerRefNo(bpmMain.getInnerRefNo());

            //0.查询节点配置信息
            BpmNodeConfigVo bpmNodeConfigVo = bpmNodeConfigService.findNodeConfigByProcessIdAndNodeCode(processId, nodeCode);
            bpmMainVo.setApproveInd(bpmNodeConfigVo.getApproveInd());

            //1.校验业务数据
            String onExitMethod = bpmNodeConfigVo.getOnExitMethod();
            Boolean doBpmApi = businessProcess(onExitMethod, bpmMainVo);

            // Declared outside the branch so that the finally block below can reach them.
            BpmInterfaceLog completeLog;
            String bpmInvokeResult;
            BpmInterfaceLog oldLog;

            //2. 业务校验通过，调用工作流接口
            if (doBpmApi) {
                //2.1 工作流参数校验
                bpmTaskService.bpmTransferValidation(bpmMainVo);

                Map<String, Object> params = new HashMap<>(10);
                //2.2 调用执行任务接口
                String bpmResultJson = bpmTaskService.completeTask(taskId, userCode, params, bpmMainVo);
                JSONObject jsonObject = JSON.parseObject(bpmResultJson);
                String resCode = jsonObject.getString("resCode");
                String resMsg = jsonObject.getString("resMsg");
                completeLog = jsonObject.getObject("completeLog", BpmInterfaceLog.class);
                bpmInvokeResult = jsonObject.getString("bpmInvokeResult");
                oldLog = jsonObject.getObject("oldLog", BpmInterfaceLog.class);
                // The engine failed before the try block was entered, so the log is written back
                // here and the finally block never runs for this path.
                if(!BpmConstants.RESPONSE_SUCCESS.equals(resCode)){
                    writebackLog(userCode, completeLog, bpmInvokeResult, oldLog);
                    throw new BpmException(resMsg);
                }

                //3.1 结束任务成功后，回调业务系统接口，进行后续业务逻辑操作
                try{
                    String afterEndMethod = bpmNodeConfigVo.getAfterEndMethod();
                    businessProcess(afterEndMethod, bpmMainVo);
                }catch(Exception e){
                    //回调业务系统失败时，将调用结果和日志标志位置为0，由finally中回写日志
                    bpmInvokeResult = BpmConstants.INVOKE_FAILURE;
                    completeLog.setFlag("0");
                    throw new BpmException("***BPM-LOG***回调业务系统更新文档异常！",  e);
                } finally {
                    // Also runs on success, so each completed call writes its log exactly once.
                    writebackLog(userCode, completeLog, bpmInvokeResult, oldLog);
                }
            } else {
                throw new BpmException("***BPM-LOG***业务校验不通过，不能流转！");
            }
        } else {
            throw new BpmException("***BPM-LOG***无对应BPM中间表数据存在！");
        }
    }

    /**
     * 工作流接口异常错误日志回写处理。
     * @param userCode 操作人员
     * @param log 接口日志对象
     * @param bpmInvokeResult  日志写入结果
     * @param oldLog  重复写入日志记录
     */
    public void writebackLog(String userCode, BpmInterfaceLog log, String bpmInvokeResult, BpmInterfaceLog oldLog){
        // With no prior record (null, or no id), the log is inserted together with the invoke
        // result.
        if(oldLog == null || oldLog.getId() == null){
            bpmLogService.insertBpmInterfaceLog(log, bpmInvokeResult);
        }else{
            // An existing record is updated only on INVOKE_SUCCESS. Copying oldLog's id into log
            // makes the flag update target that earlier row instead of a new one.
            if(BpmConstants.INVOKE_SUCCESS.equals(bpmInvokeResult)){
                log.setUpdaterCode(userCode);
                log.setId(oldLog.getId());
                bpmLogService.updateBpmInterfaceLogFlag(log);
            }
        }
    }

    /**
     * <p>根据taskId终止所对应的流程实例</p>
     *
     * @param taskId 任务ID
     * @param userCode 用户
     */
    @AfterReturning(value = "execution(* com.evletix.sg.tpsgi..*.*ServiceImpl.bpmAbortProcess*(..)) "
            + "&& args(taskId, userCode, ..)"
    )
    public void abortProcessInstance(Long taskId, String userCode) {

        // Unlike the process handler, a taskId of 0 passes this check. A blank userCode is
        // rejected.
        if (StringUtils.isBlank(userCode) || taskId == null || taskId < 0) {
            throw new BpmException(MessageFormat.format(
                    "***BPM-LOG***终止流程-taskId or userCode传值异常！taskId={0}, userCode={1}",
                    taskId, userCode));
        }
        //1.中断流程实例
        String bpmResultJson = bpmProcessService.abortProcessInstance(taskId, userCode);
        JSONObject jsonObject = JSON.parseObject(bpmResultJson);
        String resCode = jsonObject.getString("resCode");
        String resMsg = jsonObject.getString("resMsg");

        // This advice has no returning binding, so it throws on failure but changes nothing the
        // caller gets back.
        if(!BpmConstants.RESPONSE_SUCCESS.equals(resCode)){
            throw new BpmException(resMsg);
        }
    }

    /**
     * <p>向指定任务对应的流程实例发送信号</p>
     *
     * @param taskId 任务ID
     * @param signalName 信号名称
     * @param bpmMainVo 参数
     */
    @AfterReturning(value = "execution(* com.evletix.sg.tpsgi..*.*ServiceImpl.bpmSignal*(..)) "
            + "&& args(taskId, signalName, ..)",
            returning = "bpmMainVo"
    )
    public void signalProcessInstance(Long taskId, String signalName, BpmMainVo bpmMainVo) {

        // A blank signal name or a null or negative taskId is rejected before any lookup.
        if (StringUtils.isBlank(signalName) || taskId == null || taskId < 0) {
            throw new BpmException(MessageFormat.format(
                    "***BPM-LOG***发送信号给流程实例-taskId or signalName传值异常！taskId={0}, signalName={1}",
                    taskId, signalName));
        }

        List<BpmTask> taskList = bpmQueryDao.findTaskById(taskId);
        if (taskList == null || taskList.isEmpty()) {
            throw new BpmException(MessageFormat.format("***BPM-LOG***发送信号给流程实例-任务不存在！taskId={0}", taskId));
        }
        BpmTask bpmTask = taskList.get(0);
        String processId = bpmTask.getProcessId();
        String nodeCode = bpmTask.getTaskName();
        String containerId = bpmTask.getContainerId();
        // Uses the task's own instance id, not the parent's, as the signal target.
        Long processInstanceId = bpmTask.getProcessInstanceId();

        //0.dispatchSignal信号以参数集合作为信号值，其它信号直接使用dispatchSignal字段
        Object signalValue;
        // These fields are set before dispatch so that bpmTaskService.dispatch sees the task's
        // process, node and instance.
        bpmMainVo.setProcessId(processId);
        bpmMainVo.setNodeCode(nodeCode);
        bpmMainVo.setProcessInstanceId(processInstanceId);
        // This is a substring match, so any signal name containing "dispatchSignal" takes this
        // branch, e.g. "dispatchSignalA".
        if (signalName.contains("dispatchSignal")) {
            Map<String, Object> params = bpmTaskService.dispatch(bpmMainVo);
            if(StringUtils.isNotBlank(bpmMainVo.getTransFlag())){
                params.put("transFlag", bpmMainVo.getTransFlag());
            }
            // When the flag is true, the current taskId is sent as previousTaskId. userId is added
            // only for a non-blank user code.
            if(bpmMainVo.getObtainNextTaskIdFlag()){
                params.put("previousTaskId", taskId);
            }
            if (StringUtils.isNotBlank(bpmMainVo.getUserCode())) {
                params.put("userId", bpmMainVo.getUserCode());
            }
            signalValue = params;
        } else {
            // For every other signal, the object's dispatchSignal field is sent unchanged as the
            // signal value.
            signalValue = bpmMainVo.getDispatchSignal();
        }

        //1.发送信号给流程实例
        String bpmResultJson = bpmProcessService.signalProcessInstance(containerId, processInstanceId, signalName, signalValue);
        JSONObject jsonObject = JSON.parseObject(bpmResultJson);
        String resCode = jsonObject.getString("resCode");
        String resMsg = jsonObject.getString("resMsg");

        if(!BpmConstants.RESPONSE_SUCCESS.equals(resCode)){
            throw new BpmException(resMsg);
        }
    }


    /**
     * <p>动态回调业务系统实现类方法</p>
     * @param invokeMethod  Bean名称 + "." + 方法名 字符串
     * @param bpmMainVo 回调入参
     * @return Boolean 回调返回值
     */
    public Boolean businessProcess(String invokeMethod, BpmMainVo bpmMainVo){
        // Stays true when no method is configured or callbackFlag is false, so the caller proceeds
        // with the engine call.
        Boolean doBpmApi = true;
        // callbackFlag is read only when invokeMethod is non-blank, because of the short-circuit.
        if(StringUtils.isNotBlank(invokeMethod) && bpmMainVo.getCallbackFlag()){
            //1.反射获取回调业务系统服务方法
            String[] split = invokeMethod.split("\\.");
            String className = split[0];
            String methodName = split[1];
            Object bean = BeanManager.getBean(className);
            Class<?> clazz = bean.getClass();
            // Here the callback must take a single BpmMainVo, unlike the three-argument entry
            // callback.
            Method method = ReflectionUtils.findMethod(clazz, methodName, new Class[] {BpmMainVo.class});

            //2.调用业务系统服务方法
            doBpmApi = (Boolean) ReflectionUtils.invokeMethod(method, bean, new Object[] {bpmMainVo});
        }
        return doBpmApi;
    }

    /**
     * <p>设置任务的到期日</p>
     *
     * @param taskId 任务ID
     * @param expirationDate 到期日
     */
    @AfterReturning(value = "execution(* com.evletix.sg.tpsgi..*.*ServiceImpl.setTaskExpirationDate*(..)) "
            + "&& args(taskId, expirationDate, ..)"
    )
    public void setTaskExpirationDate(Long taskId, Date expirationDate) {
        // Delegates directly. Unlike the other advice, it makes no resCode check and throws
        // nothing itself.
        bpmTaskService.setTaskExpirationDate(taskId, expirationDate);
    }


}
