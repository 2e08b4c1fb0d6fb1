/*
 * Servlet filter that logs users in against a remote authorization server whose client id, secret
 * and base URL come from filter init parameters. doFilter tries these in order: a syt_ticket
 * validated by POST, then an access token from a parameter, header or Authorization header, then a
 * URL regex bypass, then a username already in the session, then an authorization code exchanged
 * for a token after its state is matched against the session. If none of these applies, the
 * browser is redirected to the authorize endpoint with a fresh random state. The ticket and token
 * paths store the username in the session and pass on a request wrapper whose remote user is the
 * user's name. initConfiguration must run before doFilter, because every step reads clientDetails.
 */
package com.zalmeren.sso.client.validation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zalmeren.sso.client.bean.ClientDetails;
import com.zalmeren.sso.client.bean.UserDetails;
import com.zalmeren.sso.client.http.HttpClient;
import com.zalmeren.sso.client.http.SytClientHttpServletRequestWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationFilter implements Filter {

    /**
     * Filled by initConfiguration with the client credentials and the four endpoint URIs derived
     * from serverName.
     */
    protected ClientDetails clientDetails;
    protected static String POST = "POST";
    protected static String redirectCallbackUrl = "/sso/client/login";
    /**
     * Static, so the value set by the most recently initialised instance applies to every
     * instance; it stays null when the init parameter is absent, which turns the bypass off.
     */
    protected static String notCheckUrlRegex;
    /**
     * Session attribute keys: a non-null username under the first is all that checkIsAuthorized
     * looks for, and the second holds the pending state until the matching code arrives.
     */
    protected final static String sytAuthUsername = "_currentUsername";
    protected final static String sytAuthState = "_currentState";

    public void init(FilterConfig filterConfig) throws ServletException {
        initConfiguration(filterConfig);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        try {

            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();

            // The ticket is checked first, so a request that carries a ticket never reaches the
            // token, bypass or session checks.
            String ticket =  request.getParameter("syt_ticket");
            // service 验证
            if(!isEmpty(ticket)) {
                String params = "syt_ticket=" + ticket;
                String result = null;
                try {
                    result = HttpClient.createRequest(clientDetails.getServiceValidateUri(), POST, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The validation reply is read as a JSON object: code "00001" means rejection and
                // its info text becomes the exception message; otherwise info is an object mapped
                // onto UserDetails.
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(result);
                if("00001".equals(jsonObject.get("code").getAsString()))
                    throw new ServletException(jsonObject.get("info").getAsString());

                JsonObject info = jsonObject.getAsJsonObject("info");
                UserDetails userDetails = new Gson().fromJson(info, UserDetails.class);
                // 处理登录成功后的逻辑，你可沒自己定制，如得到当前登录用户（写入session等）
                authorizedSuccess(userDetails, request, response);
                // 调用下一个过滤器
                filterChain.doFilter(newRequestWrapper(request, userDetails.getName()), response);
                return;
            }

            // 得到token后，判断token是否有效， 获取用户信息
            String access_token = request.getParameter("access_token");
            // The access_token parameter wins, then an access_token header, then extractToken; a
            // request with only "Authorization: Bearer abc" gives "abc".
            access_token = isEmpty(access_token)?request.getHeader("access_token"):access_token;
            access_token = isEmpty(access_token)?extractToken(request):access_token;

            // if current request need check access_token
            if(!isEmpty(access_token)){
                // A token, like a ticket, is checked before the regex bypass and the session, so
                // each request that carries one triggers a user-info call.
                getUserByToken(access_token, filterChain, request, response);
                return;
            }

            // relative request uri
            String requestURI = request.getRequestURI();

            // String.matches needs the regex to match the whole URI, including the context path;
            // for example "/static/.*" lets "/static/app.js" through but not "/app/static/x".
            if(!isEmpty(notCheckUrlRegex) && requestURI.matches(notCheckUrlRegex)) {
                filterChain.doFilter(request, response);
                return;
            }

            // pass the request on when the session is already authorized
            if(checkIsAuthorized(request, response)) {
                // 调用下一个过滤器
                filterChain.doFilter(request, response);
                return ;
            }

            // 参数中没有access_token，就看看code是不是存在
            String code = request.getParameter("code");
            String state = request.getParameter("state");
            // get access_token
            if(!isEmpty(code)) {

                // 检查缓存的state是否匹配,不匹配则返回未认证
                String cacheState =  cacheState(request);
                // The code is accepted only if a state was cached in this session and the
                // request's state equals it; a missing or different state gets a 401.
                if(!isEmpty(cacheState)) {
                    if(isEmpty(state)) {
                        out(response, 401, "Unauthorized");
                        return;
                    }
                    if(!cacheState.equals(state)) {
                        out(response, 401, "Unauthorized");
                        return;
                    }
                    // 一次性使用，释放内存
                    removeState(request);
                } else {
                    out(response, 401, "Unauthorized");
                    return;
                }

                // Standard authorization_code grant, with the client id and secret sent in the
                // POST body.
                String params = "grant_type=authorization_code&client_id=" + clientDetails.getClientId() + "&client_secret="+clientDetails.getClientSecret()+ "&code=" + code;
                String result = null;
                try {
                    // If this request throws, a 500 is written and result stays null, so control
                    // falls to the empty-result branch.
                    result = HttpClient.createRequest(clientDetails.getAccessTokenUri(), POST, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    out(response, 500, e.getMessage());
                }

                //返回access_token
                if (!isEmpty(result)) {
                    // The TypeToken keeps the generic type for Gson so the reply parses as
                    // Map<String, String>; only its access_token entry is used.
                    Type type = new TypeToken<Map<String, String>>(){}.getType();
                    Map<String, String> resultMap = gson.fromJson(result, type);
                    // 获取用户详细信息
                    getUserByToken(resultMap.get("access_token"), filterChain, request, response);
                    return;
                } else {
                    out(response, 500, "未获取到access_token信息");
                    return;
                }
            } else {
                // 需要获得授权Code

                // 生成随机数，并缓存
                String randomState = randomStateCode();
                // The state goes into the session before the redirect so that the later code
                // request from this browser can be compared against it.
                cacheState(randomState, request);
                //随机数生成后，连同client_id，跳转到认证中心
                String params = "client_id="+clientDetails.getClientId()+"&response_type=code&state="+randomState;
                response.sendRedirect(clientDetails.getUserAuthorizationUri() + "?" + params);
            }
        } catch(Exception e){
            // The authorizedFailed hook runs before the rethrow; Java's precise rethrow lets the
            // catch of Exception rethrow only the IOException and ServletException that the try
            // body can throw.
            authorizedFailed(e, request, response);
            throw e;
        }
    }

    /**
     * Posts the token to the user-info URI, maps the whole reply onto UserDetails, records it
     * through authorizedSuccess and continues the chain; if the call throws, a 500 is written and
     * the chain stops.
     */
    protected void getUserByToken(String access_token, FilterChain filterChain, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        String params = "access_token=" + access_token;
        String result = null;
        try {
            result = HttpClient.createRequest(clientDetails.getUserInfoUri(), POST, params);
        } catch (Exception e) {
            out(response, 500, e.getMessage());
            return;
        }
        UserDetails userDetails = (new Gson()).fromJson(result, UserDetails.class);
        // 处理登录成功后的逻辑，你可沒自己定制，如得到当前登录用户（写入session等）
        authorizedSuccess(userDetails, request, response);
        // 调用下一个过滤器
        filterChain.doFilter(newRequestWrapper(request, userDetails.getName()), response);
    }

    /**
     * The remote user is taken from getName, while authorizedSuccess stores getUsername in the
     * session.
     */
    private SytClientHttpServletRequestWrapper newRequestWrapper(HttpServletRequest request, String remoteUser) {
        return new SytClientHttpServletRequestWrapper(request, remoteUser);
    }

    @Override
    public void destroy() {}

    /**
     * 授权检查是否成功
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected boolean checkIsAuthorized(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getSession() creates a session when none exists, so this check always returns a session
        // for each unauthenticated request.
        HttpSession session = request.getSession();
        Object currentUsername = session.getAttribute(sytAuthUsername);
        if(currentUsername != null ) {
            return true;
        }
        return false;
    }

    /**
     * 授权成功后调用
     * @param request
     * @param response
     */
    protected void authorizedSuccess(UserDetails userDetails, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Once this attribute is set, later requests in the same session pass through
        // checkIsAuthorized without any call to the server.
        HttpSession session = request.getSession();
        String currentUsername = userDetails.getUsername();
        session.setAttribute(sytAuthUsername, currentUsername);
    }

    /**
     * 授权失败调用
     * @param e
     * @param request
     * @param response
     */
    protected void authorizedFailed(Exception e, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }

    /**
     * 缓存state
     * @param state
     * @param request
     */
    protected void cacheState(String state, HttpServletRequest request) throws ServletException, IOException {
        // The two cacheState overloads write and read the same session attribute; removeState
        // clears it.
        request.getSession().setAttribute(sytAuthState, state);
    }

    /**
     * 缓存state
     * @return
     */
    protected String  cacheState(HttpServletRequest request) throws ServletException, IOException  {
        return (String) request.getSession().getAttribute(sytAuthState);
    }

    /**
     * 删除状态
     * @param request
     */
    protected void removeState(HttpServletRequest request) throws ServletException, IOException {
        request.getSession().removeAttribute(sytAuthState);
    }

    /**
     * 有些错误需要输出
     * @param response
     * @param retString
     * @throws IOException
     */
    protected void out(HttpServletResponse response, int status, String retString) throws IOException {
        // Writes a body like {"code":"401", "info":"Unauthorized"} and closes the writer, so the
        // response is committed and nothing more can be written to it.
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Cache-Control", "no-cache");
        response.setContentType("text/json;charset=UTF-8");
        response.setStatus(status);
        PrintWriter out = response.getWriter();
        out.print("{\"code\":\"" + status + "\", \"info\":\"" + retString+ "\"}");
        out.flush();
        out.close();
    }

    protected String  randomStateCode() {
        SecureRandom random = new SecureRandom();
        // nextInt(16) gives 0 to 15, so the state is 1 to 16 characters long, each drawn from the
        // 62 letters and digits; for example, a draw of 7 gives 8 characters.
        int len =  random.nextInt(16) + 1;
        StringBuilder builder = new StringBuilder();
        String chs = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        char[] chars = chs.toCharArray();
        for (int i = 0; i < len; i++)
        {
            char ch = chars[random.nextInt(chars.length)];
            builder.append(ch);
        }
        return builder.toString();
    }

    /**
     * Extract the access token from the header.
     *
     * @param request
     *            the request.
     * @return The token, or null if no OAuth authorization header was supplied.
     */
    protected String extractToken(HttpServletRequest request) {
        // first check the header...
        String token = extractHeaderToken(request);

        // bearer type allows a request parameter as well
        if (token == null) {
            // This falls back to the access_token parameter when no Bearer header is present and
            // records "Bearer" as the token type.
            token = request.getParameter("access_token");
            if (token != null) {
                request.setAttribute("OAuth2AuthenticationDetails.ACCESS_TOKEN_TYPE", "Bearer");
            }
        }

        return token;
    }

    /**
     * Extract the OAuth bearer token from a header.
     *
     * @param request
     *            The request.
     * @return The token, or null if no OAuth authorization header was supplied.
     */
    protected String extractHeaderToken(HttpServletRequest request) {
        // The Authorization headers are scanned in order, and the first whose value starts with
        // "bearer" in any letter case is used; the prefix keeps its original case in the request
        // attribute.
        Enumeration<String> headers = request.getHeaders("Authorization");
        while (headers.hasMoreElements()) {
            String value = headers.nextElement();
            if ((value.toLowerCase().startsWith("Bearer".toLowerCase()))) {

                String authHeaderValue = value.substring("Bearer".length()).trim();

                request.setAttribute("OAuth2AuthenticationDetails.ACCESS_TOKEN_TYPE",
                        value.substring(0, "Bearer".length()).trim());
                // Only text before the first comma is kept, so "Bearer abc,def" yields "abc"; a
                // comma at index 0 is ignored and the value is kept whole.
                int commaIndex = authHeaderValue.indexOf(',');
                if (commaIndex > 0) {
                    authHeaderValue = authHeaderValue.substring(0, commaIndex);
                }
                return authHeaderValue;
            }
        }

        return null;
    }

    /**
     * Strips trailing slashes one at a time by recursion, so "S//" becomes "S".
     */
    private static String  replacePostfix(String serverName) {
        if(serverName.endsWith("/")) {
            return replacePostfix(serverName.substring(0, serverName.length() - 1));
        }
        return serverName;
    }

    /**
     * clientId, clientSecret and serverName are required; each endpoint is serverName with its
     * trailing slashes stripped plus a fixed path, so "S/" gives "S/oauth/token".
     */
    public void initConfiguration(FilterConfig config) throws ServletException {
        clientDetails = new ClientDetails();
        clientDetails.setClientId(config.getInitParameter("clientId"));
        clientDetails.setClientSecret(config.getInitParameter("clientSecret"));
        String serverName = config.getInitParameter("serverName");

        if(isEmpty(clientDetails.getClientId())) {
            throw new ServletException("clientId is required.");
        }

        if(isEmpty(clientDetails.getClientSecret())) {
            throw new ServletException("clientSecret is required.");
        }

        if(isEmpty(serverName)) {
            throw new ServletException("serverName is required.");
        }

        // strip trailing slashes
        serverName = replacePostfix(serverName);

        clientDetails.setAccessTokenUri(serverName + "/oauth/token");
        clientDetails.setUserAuthorizationUri(serverName + "/oauth/authorize");
        clientDetails.setUserInfoUri(serverName + "/user/me");
        clientDetails.setServiceValidateUri(serverName + "/serviceValidate");
        notCheckUrlRegex = config.getInitParameter("notCheckUrlRegex");

    }

    // is empty object
    protected static boolean  isEmpty(Object param) {
        // Only null and the empty string count as empty; a value of spaces is treated as present.
        return param == null || "".equals(param);
    }
}
