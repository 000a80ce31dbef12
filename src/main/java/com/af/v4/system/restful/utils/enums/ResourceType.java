/*
 * Kinds of business resource; ResourceMapper picks its cache by this.
 */
package com.af.v4.system.restful.utils.enums;

/**
 * 业务资源类型
 */
public enum ResourceType {
    LOGIC,
    SQL
}
