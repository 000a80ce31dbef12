package com.af.v4.system.common.redis;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the maker's Redis service: none of its members is called here, so it is empty.
 */
@Service
public class RedisService {
}
