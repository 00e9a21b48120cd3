/*
 * Builds business-number requests and sends them as JSON by HTTP POST to a system service under
 * systemApiUrl, which produces the numbers and is told which ones were used or failed. A caller
 * fills a BusinessNoReqVo by adding BusinessNoConfigVo field configs in order, calls
 * produceBusinessNo, then passes the returned BusinessNoVo to deleteUsedBusinessNo on success or
 * recordSequenceNoIfFailed on failure. The remote calls print and swallow exceptions, and
 * produceBusinessNo signals failure by returning null.
 */
package com.evletix.fsc.common.util;

import com.alibaba.fastjson.JSON;
import com.evletix.fsc.common.constant.BusinessNoFieldType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.Assert;

/**
 * 通过系统服务生成和维护业务号
 */
public class BusinessNoUtil {

    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());
    private RedisTemplate<String, Object> redisTemplate;
    private HttpClientUtil httpClientUtil;
    /**
     * Endpoint names are appended with no separator, so this value must end in "/" to form paths
     * such as .../business_no/produce.
     */
    private String systemApiUrl;

    public BusinessNoUtil(RedisTemplate<String, Object> redisTemplate, HttpClientUtil httpClientUtil, String systemApiUrl) {
        Assert.notNull(redisTemplate, "RedisTemplate can not be null when init BusinessNoUtil!");
        Assert.notNull(httpClientUtil, "HttpClientUtil can not be null when init BusinessNoUtil!");
        this.redisTemplate = redisTemplate;
        this.httpClientUtil = httpClientUtil;
        this.systemApiUrl = systemApiUrl;
        // A null or empty url only logs a warning here; an empty value also passes the later
        // Assert.notNull checks.
        if(systemApiUrl == null || systemApiUrl.length() == 0) {
            LOG.warn("Init BusinessNoUtil failure! SystemApiUrl is not set in '*.yml'!");
        } else {
            LOG.debug("Init BusinessNoUtil finish.");
        }
    }

    /**
     * 业务号生成请求VO
     */
    public static class BusinessNoReqVo {
        /**
         * 按照字段的顺序拼接的字符串，不包括流水号和业务号
         */
        private String groupNo;

        /**
         * 当前配置项的最大序号，用于给新加入的配置项编号
         */
        private int currentSerialNo;

        /**
         * 业务编号类型
         */
        private String docType;

        /**
         * 配置项的集合
         */
        private List<BusinessNoConfigVo> businessNoConfigVoList;

        /**
         * groupNo starts empty so addConfig can append to it, and the counter starts at 0 so the
         * first config gets serialNo 1.
         */
        public BusinessNoReqVo(){
            this.businessNoConfigVoList = new ArrayList<>();
            this.currentSerialNo = 0;
            this.groupNo = "";
        }

        /**
         * Numbers configs 1, 2, 3 in call order, replacing any serialNo already set, and appends
         * fieldValue to groupNo except for SEQUENCENO and BUSINESSNO fields; e.g. values "X1",
         * "AB", then a SEQUENCENO give serialNos 1 to 3 and groupNo "X1AB". A null value on a
         * grouped field appends the text "null".
         */
        public void addConfig(BusinessNoConfigVo businessNoConfigVo) {
            currentSerialNo++;
            businessNoConfigVo.setSerialNo(currentSerialNo);
            businessNoConfigVoList.add(businessNoConfigVo);
            //序列号和业务号不参与分组
            if(!BusinessNoFieldType.SEQUENCENO.getFieldType().equals(businessNoConfigVo.getFieldName())
                    && !BusinessNoFieldType.BUSINESSNO.getFieldType().equals(businessNoConfigVo.getFieldName())){
                groupNo += businessNoConfigVo.getFieldValue();
            }
        }

        public String getGroupNo() {
            return groupNo;
        }

        /**
         * Replaces the accumulated value; later addConfig calls keep appending to the new one.
         */
        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }

        public List<BusinessNoConfigVo> getBusinessNoConfigVoList() {
            return businessNoConfigVoList;
        }

        /**
         * Neither resets the serial counter nor recomputes groupNo from the new list.
         */
        public void setBusinessNoConfigVoList(List<BusinessNoConfigVo> businessNoConfigVoList) {
            this.businessNoConfigVoList = businessNoConfigVoList;
        }

        public String getDocType() {
            return docType;
        }

        public void setDocType(String docType) {
            this.docType = docType;
        }
    }


    /**
     * 业务号组成字段的配置，按serialNo排序
     */
    public static class BusinessNoConfigVo {
    	/**
    	 * One logger per instance, used only by the five-argument constructor.
    	 */
    	final Logger logger = LoggerFactory.getLogger(this.getClass());
    	
        /**
         * 字段类型，对应BusinessNoFieldType的fieldType
         */
        private String fieldName;

        /**
         * 具体的值
         */
        private String fieldValue;

        /**
         * 由addConfig自动编号，无需传入
         */
        private int serialNo;

        /**
         * Stored as given; nothing here compares it with the length of fieldValue.
         */
        private int length;
        /**
         * 截取fieldValue的起始位置
         */
        private  int  cutStart;

        /**
         * Exclusive end index for substring, so cutStart 0 and cutEnd 2 keep two characters.
         */
        private int  cutEnd;

        /**
         * Skips every check below and leaves all fields at their defaults.
         */
        public BusinessNoConfigVo(){
        	
        }
        
        public BusinessNoConfigVo(String fieldName, String fieldValue, int length, int cutStart, int cutEnd) {
        	logger.info("The fieldType is " + fieldName);
        	logger.info("The fieldValue is " + fieldValue);
        	logger.info("The length is " + length);
        	logger.info("The range of values is " + cutStart + " ~ " + cutEnd);
        	this.fieldName = fieldName;
        	Assert.isTrue(length >= 0, "length must be greater than 0!");
        	Assert.isTrue(cutStart >= 0, "cutStart must be greater than 0!");
        	// Together with cutStart >= 0 this ensures at least one character is kept.
        	Assert.isTrue(cutStart < cutEnd, "cutStart must be less than cutEnd!");
            // The passed fieldValue is ignored for YEAR; the current year from Calendar at
            // construction time is cut instead, e.g. cutStart 2 and cutEnd 4 keep the last two
            // digits of a four-digit year, while a cutEnd past its length throws.
            if(BusinessNoFieldType.YEAR.getFieldType().equals(fieldName)){
            	this.fieldValue = String.valueOf(Calendar.getInstance().get(Calendar.YEAR)).substring(cutStart, cutEnd);
            } else if(!BusinessNoFieldType.SEQUENCENO.getFieldType().equals(fieldName)){
            	Assert.notNull(fieldValue, "fieldValue of fieldName[" + fieldName + "] can not be null!");
            	Assert.isTrue(cutEnd <= fieldValue.length(), "cutEnd can not be greater than fieldValue.length!");
            	this.fieldValue = fieldValue.substring(cutStart, cutEnd);
            }
            // Cut bounds and length are stored for every type, SEQUENCENO included.
            this.cutStart = cutStart;
            this.cutEnd = cutEnd;
            this.length = length;
        }
        
        /**
         * The class does not implement Comparable, so sorting needs an explicit comparator such as
         * this method reference; subtraction is fine for the small positive serial numbers
         * addConfig assigns.
         */
        public int compareTo(BusinessNoConfigVo businessNoConfigVo) {
        	return this.serialNo - businessNoConfigVo.getSerialNo();
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldValue() {
            return fieldValue;
        }

        public void setFieldValue(String fieldValue) {
            this.fieldValue = fieldValue;
        }

        public int getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(int serialNo) {
            this.serialNo = serialNo;
        }

        public int getCutStart() {
            return cutStart;
        }

        public void setCutStart(int cutStart) {
            this.cutStart = cutStart;
        }

        public int getCutEnd() {
            return cutEnd;
        }

        public void setCutEnd(int cutEnd) {
            this.cutEnd = cutEnd;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }
    }

    /**
     * Result of produceBusinessNo, also sent back to the service for used or failed numbers;
     * produceBusinessNo never fills sequenceNo.
     */
    public static class BusinessNoVo {

        /**
         * 生成的唯一编码
         */
        private String businessNo;

        /**
         *表示与规则中非序列号拼接的字符串
        */
        private String groupNo;

        /**
         * 序列号
         */
        private String sequenceNo;

        /**
         * 最大序列号
         */
        private int maxNo;


        public String getBusinessNo() {
            return businessNo;
        }

        public void setBusinessNo(String businessNo) {
            this.businessNo = businessNo;
        }

        public String getGroupNo() {
            return groupNo;
        }

        public void setGroupNo(String groupNo) {
            this.groupNo = groupNo;
        }

        public String getSequenceNo() {
            return sequenceNo;
        }

        public void setSequenceNo(String sequenceNo) {
            this.sequenceNo = sequenceNo;
        }

        public int getMaxNo() {
            return maxNo;
        }

        public void setMaxNo(int maxNo) {
            this.maxNo = maxNo;
        }
    }

    /**
     * 调用系统服务生成业务号，失败时返回null
     *
     * @param businessNoReqVo
     * @return
     */
    public BusinessNoVo produceBusinessNo(BusinessNoReqVo businessNoReqVo) {
        // The assertion throws before the try, so a missing url fails loudly, unlike HTTP or
        // parsing errors.
        Assert.notNull(systemApiUrl, "Invoke businessNoUtil.produceBusinessNo failure! SystemApiUrl is not set in '*.yml'!");
        String url = systemApiUrl + "business_no/produce";
        try {
        	// The response must expose businessNo, groupNo and maxNo to PropertyUtils, as bean
        	// properties or map keys.
        	Object object = httpClientUtil.requestPost(url, JSON.toJSONString(businessNoReqVo));
        	BusinessNoVo businessNoResVo = new BusinessNoVo();
        	// A missing property returns null and toString throws NullPointerException, which the
        	// catch below turns into a null result.
        	businessNoResVo.setBusinessNo(PropertyUtils.getProperty(object, "businessNo").toString());
        	businessNoResVo.setGroupNo(PropertyUtils.getProperty(object, "groupNo").toString());
        	// maxNo must be decimal integer text, or NumberFormatException leads to a null result.
        	businessNoResVo.setMaxNo(Integer.parseInt(PropertyUtils.getProperty(object, "maxNo").toString()));
        	return businessNoResVo;
        } catch (Exception e) {
            // Failures go to standard error, not to LOG.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将使用失败的业务号提交给系统服务记录
     *
     * @param businessNoResVo
     */
    public void recordSequenceNoIfFailed(BusinessNoVo businessNoResVo) {
    	Assert.notNull(systemApiUrl, "Invoke businessNoUtil.recordSequenceNoIfFailed failure! SystemApiUrl is not set in '*.yml'!");
        String url = systemApiUrl + "business_no/record_failed_no";
        try {
            // Errors are swallowed, so the caller cannot tell whether the number was recorded.
            httpClientUtil.requestPost(url, JSON.toJSONString(businessNoResVo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 成功使用businessNo后调用该方法，通知系统服务删除该号
     *
     * @param businessNoResVo
     */
    public void deleteUsedBusinessNo(BusinessNoVo businessNoResVo) {
    	Assert.notNull(systemApiUrl, "Invoke businessNoUtil.recordSequenceNoIfFailed failure! SystemApiUrl is not set in '*.yml'!");
        String url = systemApiUrl + "business_no/delete_used_no";
        try {
            // As with recording, a failed call is only printed, so the caller is not told the
            // number may still be held by the service.
            httpClientUtil.requestPost(url, JSON.toJSONString(businessNoResVo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void recordSequenceNosIfFailed(List<BusinessNoVo> businessNoResVos) {
        // Each number is posted on its own, and a failure on one does not stop the rest; a null
        // list throws NullPointerException.
        for (BusinessNoVo businessNoVo : businessNoResVos) {
        	recordSequenceNoIfFailed(businessNoVo);
        }
    }

}
