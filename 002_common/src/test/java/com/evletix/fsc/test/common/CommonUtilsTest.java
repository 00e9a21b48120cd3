/*
 * Unit tests for the shared helpers, run without a Spring context. They cover AES round trips with
 * the default key and a given key, the fixed uppercase hex digest from EncryptUtils, DateUtil's
 * time-of-day replacement and its range checks, property copying through Beans and Pages, and
 * ResponseWrapper capturing bytes written through either its stream or its writer.
 */
package com.evletix.fsc.test.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evletix.fsc.bpm.po.BpmTask;
import com.evletix.fsc.bpm.vo.BpmTaskResVo;
import com.evletix.fsc.common.filter.ResponseWrapper;
import com.evletix.fsc.common.util.AesUtil;
import com.evletix.fsc.common.util.Beans;
import com.evletix.fsc.common.util.DateUtil;
import com.evletix.fsc.common.util.EncryptUtils;
import com.evletix.fsc.common.util.Pages;
import com.evletix.fsc.core.model.Page;
import com.evletix.fsc.core.model.Pageable;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

class CommonUtilsTest {

    /**
     * Setting both the id and a matching name lets the copies be checked by either field.
     */
    private static BpmTask task(long id) {
        BpmTask task = new BpmTask();
        task.setTaskId(id);
        task.setTaskName("task" + id);
        return task;
    }

    @Test
    void aesAndMd5() {
        assertThat(AesUtil.decrypt(AesUtil.encrypt("text"))).isEqualTo("text");
        assertThat(AesUtil.aesDecrypt("k", AesUtil.aesEncrypt("k", "text"))).isEqualTo("text");
        assertThat(EncryptUtils.encrypt("abc")).isEqualTo("900150983CD24FB0D6963F7D28E17F72");
    }

    @Test
    void parseToSpecificDateKeepsTheDayAndChecksTheRanges() throws Exception {
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-10 23:59:00");
        // The day is kept and only the time changes: 23:59:00 becomes 08:05:03.
        assertThat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateUtil.parseToSpecificDate(date, 8, 5, 3)))
                .isEqualTo("2026-12-10 08:05:03");
        // The message shows the hour check rejects only values above 24, so 24 itself gets past
        // it. Minute and second are rejected above 59, and any negative value is rejected.
        assertThatThrownBy(() -> DateUtil.parseToSpecificDate(date, 25, 0, 0)).hasMessage("Hour can't be greater than 24");
        assertThatThrownBy(() -> DateUtil.parseToSpecificDate(date, 1, 60, 0)).hasMessage("Minute and second can't be greater than 59");
        assertThatThrownBy(() -> DateUtil.parseToSpecificDate(date, 1, 0, -1)).hasMessage("Any of hour, minute, second can't be less than 0");
    }

    @Test
    void beansAndPagesCopyProperties() {
        BpmTaskResVo copy = new BpmTaskResVo();
        Beans.copyProperties(task(1), copy);
        assertThat(copy.getTaskName()).isEqualTo("task1");
        assertThat(Beans.convert(task(2), BpmTaskResVo.class).getTaskId()).isEqualTo(2L);

        Pageable pageable = new Pageable(1, 2);
        // The page has only 2 items, yet the converted Page keeps the total of 7 and the same
        // Pageable instance. Only the content elements are converted.
        Page<BpmTaskResVo> page = Pages.convert(new Page<>(List.of(task(3), task(4)), pageable, 7), BpmTaskResVo.class);
        assertThat(page.getContent()).extracting(BpmTaskResVo::getTaskId).containsExactly(3L, 4L);
        assertThat(page.getTotal()).isEqualTo(7);
        assertThat(page.getPageable()).isSameAs(pageable);
        assertThat(Pages.convert(List.of(task(5)), BpmTaskResVo.class)).extracting(BpmTaskResVo::getTaskName).containsExactly("task5");
    }

    @Test
    void responseWrapperCapturesStreamAndWriter() throws Exception {
        ResponseWrapper streamWrapper = new ResponseWrapper(new MockHttpServletResponse());
        streamWrapper.getOutputStream().write("stream".getBytes(StandardCharsets.UTF_8));
        assertThat(new String(streamWrapper.getResult(), StandardCharsets.UTF_8)).isEqualTo("stream");
        ResponseWrapper writerWrapper = new ResponseWrapper(new MockHttpServletResponse());
        // Text written through the writer, including a non-ASCII character, comes back from
        // getResult as UTF-8 bytes. The stream and the writer both feed the captured result.
        writerWrapper.getWriter().write("writer \u4e2d");
        assertThat(new String(writerWrapper.getResult(), StandardCharsets.UTF_8)).isEqualTo("writer \u4e2d");
    }
}
