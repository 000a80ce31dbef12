package com.af.v4.system.common.log.enums;

/**
 * Stand-in for the maker's operation kinds that the operation log records.
 */
public enum BusinessType {
    LOGIC,
    CLEAR_CACHE
}
