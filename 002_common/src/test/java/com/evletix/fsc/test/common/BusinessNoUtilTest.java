/*
 * Checks business number generation against the system service and Redis. Numbers are built from
 * configured segments, and each group's sequence rises with every call. Numbers recorded as failed
 * are handed out again before new ones, and an unreachable service gives null. The expected
 * sequences assume the counters for these groups start empty.
 */
package com.evletix.fsc.test.common;

import static org.assertj.core.api.Assertions.assertThat;

import com.evletix.fsc.common.util.BusinessNoUtil;
import com.evletix.fsc.common.util.BusinessNoUtil.BusinessNoConfigVo;
import com.evletix.fsc.common.util.BusinessNoUtil.BusinessNoReqVo;
import com.evletix.fsc.common.util.BusinessNoUtil.BusinessNoVo;
import com.evletix.fsc.common.util.HttpClientUtil;

import java.time.Duration;
import java.time.Year;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;

@SpringBootTest
class BusinessNoUtilTest {

    @Autowired
    private BusinessNoUtil businessNoUtil;

    /**
     * Three segments: text cut to 2 characters ("PAXYZ" gives "PA"), the 4-digit year, and a
     * 5-digit sequence. The group number is everything before the sequence, which is "PA" plus the
     * current year.
     */
    private static BusinessNoReqVo request(String prefix) {
        BusinessNoReqVo request = new BusinessNoReqVo();
        request.setDocType("POLICY");
        request.addConfig(new BusinessNoConfigVo("OtherType", prefix + "XYZ", 2, 0, 2));
        request.addConfig(new BusinessNoConfigVo("Year", null, 4, 0, 4));
        request.addConfig(new BusinessNoConfigVo("SequenceNo", null, 5, 0, 1));
        return request;
    }

    @Test
    void numbersComeFromTheSystemServiceAndFailedOnesAreHandedOutAgain() {
        String year = String.valueOf(Year.now().getValue());
        BusinessNoReqVo request = request("PA");
        assertThat(request.getGroupNo()).isEqualTo("PA" + year);
        BusinessNoVo first = businessNoUtil.produceBusinessNo(request);
        assertThat(first.getBusinessNo()).isEqualTo("PA" + year + "00001");
        assertThat(first.getGroupNo()).isEqualTo("PA" + year);
        assertThat(first.getMaxNo()).isEqualTo(1);
        BusinessNoVo second = businessNoUtil.produceBusinessNo(request("PA"));
        assertThat(second.getBusinessNo()).isEqualTo("PA" + year + "00002");

        // Both numbers are recorded as failed, then the second is marked used. Only the first is
        // left to reissue, so the next call returns it, and the call after that moves on to 00003.
        // "PB" is a separate group and starts at 00001.
        businessNoUtil.recordSequenceNosIfFailed(List.of(first, second));
        businessNoUtil.deleteUsedBusinessNo(second);
        assertThat(businessNoUtil.produceBusinessNo(request("PA")).getBusinessNo()).isEqualTo(first.getBusinessNo());
        assertThat(businessNoUtil.produceBusinessNo(request("PA")).getBusinessNo()).isEqualTo("PA" + year + "00003");
        assertThat(businessNoUtil.produceBusinessNo(request("PB")).getBusinessNo()).isEqualTo("PB" + year + "00001");
    }

    @Test
    void failedCallGivesNull(@Autowired @Qualifier("jsonRedisTemplate") RedisTemplate<String, Object> redisTemplate) {
        // Nothing listens on port 1 of the loopback address, so the call fails within the 2-second
        // timeout. produceBusinessNo returns null instead of throwing.
        BusinessNoUtil unreachable = new BusinessNoUtil(redisTemplate, new HttpClientUtil(Duration.ofSeconds(2)), "http://127.0.0.1:1/");
        assertThat(unreachable.produceBusinessNo(request("PA"))).isNull();
    }
}
