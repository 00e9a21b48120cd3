/*
 * Writes a BaseResponse as a UTF-8 JSON body and flushes it, which commits the response.
 */
package com.evletix.fsc.core.util;

import com.alibaba.fastjson.JSON;
import com.evletix.fsc.core.model.BaseResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.http.MediaType;

public class ResponseUtil {

    /**
     * 以JSON格式返回错误信息
     */
    public static void sendErrorResponse(HttpServletRequest request, HttpServletResponse response,
                                         BaseResponse<String> result) throws IOException {
        // Charset and content type are set before the body is written, so they go out with the
        // headers when the response commits.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getOutputStream().write(JSON.toJSONBytes(result));
        // Flushing commits the status and headers, so later code can no longer reset the body.
        response.flushBuffer();
    }
}
