/*
 * Mutable holder of six strings, a client id, a client secret and four URIs, each set and read
 * through a plain getter and setter with no checks, so a value never set reads back as null.
 */
package com.zalmeren.sso.client.bean;

public class ClientDetails {

    private String clientId;
    /**
     * Kept and returned exactly as given; nothing in this class masks or clears it.
     */
    private String clientSecret;
    private String accessTokenUri;
    private String userAuthorizationUri;
    private String userInfoUri;
    private String serviceValidateUri;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getAccessTokenUri() {
        return accessTokenUri;
    }

    public void setAccessTokenUri(String accessTokenUri) {
        this.accessTokenUri = accessTokenUri;
    }

    public String getUserAuthorizationUri() {
        return userAuthorizationUri;
    }

    public void setUserAuthorizationUri(String userAuthorizationUri) {
        this.userAuthorizationUri = userAuthorizationUri;
    }

    public String getUserInfoUri() {
        return userInfoUri;
    }

    public void setUserInfoUri(String userInfoUri) {
        this.userInfoUri = userInfoUri;
    }

    public String getServiceValidateUri() {
        return serviceValidateUri;
    }

    public void setServiceValidateUri(String serviceValidateUri) {
        this.serviceValidateUri = serviceValidateUri;
    }
}
