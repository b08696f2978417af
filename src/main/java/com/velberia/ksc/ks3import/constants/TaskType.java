/*
 * Names the supported source types and turns a source-type string into a type with
 * case-insensitive lookups. Every helper here compares against the constant names with
 * equalsIgnoreCase, so a null or unknown string never matches: it yields UNKNOWN or false.
 */
package com.velberia.ksc.ks3import.constants;

public enum TaskType {

    LOCAL,
    URL,
    KS3,
    OSS,
    QINIU,
    BOS,
    UPYUN,
    AWS,
    COS,
    AZURE,


    UNKNOWN;

    /**
     * For example, "oss" gives OSS and "ftp" gives UNKNOWN.
     */
    public static TaskType getTaskType(String srcType) {
        for (TaskType type : TaskType.values()) {
            if (type.name().equalsIgnoreCase(srcType)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Everything recognised except LOCAL counts as third-party, including URL and KS3. For
     * example, "url" returns true, while "local" and unknown strings return false.
     */
    public static boolean isThirdPartySrc(String srcType) {
        //返回true的分支只有第三方类型
        TaskType acType = TaskType.UNKNOWN;
        for (TaskType type : TaskType.values()) {
            if (type.name().equalsIgnoreCase(srcType)) {
                acType = type;
                break;
            }
        }
        return (acType != LOCAL && acType != UNKNOWN) ? true : false;
    }

    /**
     * This gives the same result as getTaskType(srcType) == UPYUN.
     */
    public static boolean isUpYun(String srcType) {
        TaskType acType = TaskType.UNKNOWN;
        for (TaskType type : TaskType.values()) {
            if (type.name().equalsIgnoreCase(srcType)) {
                acType = type;
                break;
            }
        }
        return acType == UPYUN ? true : false;
    }

    /**
     * The single-type checks like this one compare against one name directly, so a null input
     * returns false.
     */
    public static boolean isLocalSrcType(String srcType){
        if(LOCAL.name().equalsIgnoreCase(srcType)){
            return true;
        }
        return false;
    }

    public static boolean isKs3SrcType(String srcType){
        if(KS3.name().equalsIgnoreCase(srcType)){
            return true;
        }
        return false;
    }

    public static boolean isUrlSrcType(String srcType){
        if(URL.name().equalsIgnoreCase(srcType)){
            return true;
        }
        return false;
    }

    public static boolean isAzureSrcType(String srcType){
        if(AZURE.name().equalsIgnoreCase(srcType)){
            return true;
        }
        return false;
    }

    public static boolean isQiniuType(String srcType){
        if(QINIU.name().equalsIgnoreCase(srcType)){
            return true;
        }
        return false;
    }

}
