/*
 * Public static ThreadLocals holding, for each thread separately, the login user JSON, a component
 * directory, a session id and a token.
 */
package com.af.v4.system.restful.utils;

import org.json.JSONObject;

public class ThreadResource {
    public static ThreadLocal<JSONObject> LoginUser = new ThreadLocal<>();
    public static ThreadLocal<String> ComponentDir = new ThreadLocal<>();
    public static ThreadLocal<Integer> SessionId = new ThreadLocal<>();
    public static ThreadLocal<String> Token = new ThreadLocal<>();
}
