/*
 * Maps a case-insensitive ACL name to a KS3 canned ACL value through a static table keyed by
 * lowercased names; input is trimmed, and null is treated as empty.
 */
package com.velberia.ksc.ks3import.utils;

import com.ksyun.ks3.dto.CannedAccessControlList;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CannedAclUtil {

    private static Map<String, CannedAccessControlList> aclMap = new HashMap<String, CannedAccessControlList>(2);

    static {
        aclMap.put("Private".toLowerCase(), CannedAccessControlList.Private);
        aclMap.put("PublicRead".toLowerCase(),
                CannedAccessControlList.PublicRead);
    }

    /**
     * 将字符串表示的acl定义转化为CannedAccessControlList的相应枚举值，字符串不区分大小写。
     *
     * @param cannedAclConfig acl字符串
     * @return 对应的枚举值，无法识别时为null
     */
    public static CannedAccessControlList getCannedAclEnumValue(String cannedAclConfig) {
        // Only "private" and "publicread" are registered, so input such as " PublicRead " matches,
        // and any other text, including empty, returns null.
        return aclMap.get(StringUtils.trimToEmpty(cannedAclConfig).toLowerCase());
    }
}
