/*
 * Sends one HTTP request whose body is the given form-encoded string and returns the whole
 * response body decoded as UTF-8, opening a new connection per call and keeping no state.
 */
package com.zalmeren.sso.client.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    /**
     * 以表单方式发送 params，返回应答内容；HTTP 错误状态时抛出异常
     */
    public static String createRequest(String uri, String method, String params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setRequestMethod(method);
        // Required before getOutputStream below, which otherwise throws a ProtocolException.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBytes("UTF-8"));
        }
        // getInputStream 在状态码 >= 400 时抛出 IOException
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads up to 4096 bytes per call until -1 and decodes only the full buffer, so a
            // multi-byte character split across reads stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), "UTF-8");
        }
    }
}
