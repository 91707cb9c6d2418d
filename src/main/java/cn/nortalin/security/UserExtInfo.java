/*
 * Contract for looking up a user's extended information, returned as a ValueMap, by user id.
 */
package cn.nortalin.security;

import com.gold.nortalin.service.ValueMap;

public interface UserExtInfo {
    ValueMap getUserExtInfo(String userId);
}
