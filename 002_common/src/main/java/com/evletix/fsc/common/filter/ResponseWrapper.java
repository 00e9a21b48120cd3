/*
 * Provides a response wrapper that sends body writes into an in-memory buffer instead of the
 * wrapped response. Both getOutputStream and getWriter feed the same ByteArrayOutputStream, and
 * getResult returns the captured bytes. The body is not forwarded here, so a caller that wants the
 * client to receive it must write the result out itself.
 */
package com.evletix.fsc.common.filter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class ResponseWrapper extends HttpServletResponseWrapper {

	private ByteArrayOutputStream bytes;
	
	private HttpServletResponse response;
	
	private PrintWriter writer;


	 
    public ResponseWrapper(HttpServletResponse response) throws UnsupportedEncodingException {
        super(response);
        this.response = response;
        bytes = new ByteArrayOutputStream();
    }
 
    /**
     * 重写getOutputStream()方法，使打印在我们放在bytes中
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        // Each call returns a new stream object, but all of them write to the same buffer, so the
        // bytes accumulate in one place.
        return new MyServletOutputStream(bytes);
    }
 
    /**
     * 重写getWriter()方法，使输出写入bytes中
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        // The writer is created once and encodes characters as UTF-8 into the shared buffer.
        if (writer == null) {
            writer = new PrintWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
        }
        return writer;
    }
 
    public byte[] getResult() throws IOException {
        // Closing the writer flushes characters still held by the encoder; without it the trailing
        // text would be missing. Writes made through the writer after this point are lost.
        if (null != writer) {
            // 用PrintWriter获取的ServletOutputStream
            writer.close();
            return bytes.toByteArray();
        } else if (null != bytes) {
            // 用ServletOutputStream获取的ServletOutputStream
            bytes.flush();
            return bytes.toByteArray();
        } else {
            return bytes.toByteArray();
        }
    }
    
    class MyServletOutputStream extends ServletOutputStream {
        private ByteArrayOutputStream stream;
 
        public MyServletOutputStream(ByteArrayOutputStream stream) {
            this.stream = stream;
        }
        @Override
        public boolean isReady() {
        	return false;
        }

        @Override
        public void setWriteListener(WriteListener writeListener) {
        	
        }

        @Override
        public void write(int b) throws IOException {
            // Bulk writes come from OutputStream's default methods, which call this single-byte
            // write for each byte.
            stream.write(b); // 自定义ByteArrayOutputStream的实现
        }
    }

	  
}
