/*
 * Plugin with no Spring ties; greet("x") returns "hello x".
 */
package com.af.v4.system.restful.plugins;

public class PlainPlugin {
    public String greet(String name) {
        return "hello " + name;
    }
}
