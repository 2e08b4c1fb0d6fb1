package com.zalmeren.sso.client.bean;

// 由 Gson 从 SSO 服务器返回的 JSON 填充
public class UserDetails {

    /**
     * The field names must match the JSON keys name and username.
     */
    private String name;
    private String username;

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }
}
