/*
 * Wraps an HTTP request so that getRemoteUser returns the user name given at construction, while
 * all other calls reach the wrapped request.
 */
package com.zalmeren.sso.client.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SytClientHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private String remoteUser;
    public SytClientHttpServletRequestWrapper(HttpServletRequest request, String remoteUser) {
        super(request);
        this.remoteUser = remoteUser;
    }

    public String getRemoteUser() {
        return this.remoteUser;
    }
}
