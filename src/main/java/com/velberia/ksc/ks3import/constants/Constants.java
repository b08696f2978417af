/*
 * Gathers the shared size limits, retry counts, intervals, status codes, separators and message
 * keys used across the import tool, plus two small enums that pair a state with its display text.
 * The fields up to DEFAULT_RELOAD_INTERVAL are static final. Many later string, int and long
 * fields are public static without final, so any class can reassign them at runtime and every
 * reader then sees the new value. Byte sizes carry an L suffix or a long factor so that their
 * products do not overflow int.
 */
package com.velberia.ksc.ks3import.constants;

public class Constants {

    // 任务启动类型
    public static final int START_TYPE_NORMAL = 0;
    /**
     * Start types are compared as plain ints, so the three values must stay distinct.
     */
    public static final int START_TYPE_PAUSE = 1;
    public static final int START_TYPE_RECOVER = 2;

    /**
     * Equals 1024^3. FILE_SIZE_10TB below is this value times 10240.
     */
    public static final long FILE_SIZE_1GB = 1073741824L; // 1GB
    public static final long FILE_SIZE_10TB = 10995116277760L;  // 大文件10TB

    public static final long PART_SIZE_1GB = 1073741824L; // 1G
    /**
     * 5 × 1073741824 = 5368709120, which is too large for an int, hence the long literal.
     */
    public static final long PART_SIZE_5GB = 5368709120L ; // 分片大小5G
    /**
     * The trailing L makes the whole product long: 100 × 1024 × 1024 = 104857600.
     */
    public static final long PART_SIZE_100MB = 100 * 1024 * 1024L;  // 100M

    /**
     * It is declared long even though the value is small, so it compares directly with file sizes.
     */
    public static final long LOCALDB_LIMIT_SIZE = 1000; // sqllite入库时，默认的最小文件大小

    // 超时参数
    public static final int READ_TIMEOUT = 60000;

    // 重试次数
    public static final int DEFAULT_RETRY_TIME = 3;
    /**
     * The part-level and database retry limits are kept separate from DEFAULT_RETRY_TIME, so each
     * can be tuned alone.
     */
    public static final int PART_RETRY = 3;
    public static final int DB_FAIL_RETRY = 3;

    // 数据库进度ID
    public static final int MIGRATE_PROGRESS_ID = 1;

    /**
     * This is not the same limit as MAX_PARTS_FILE, which is ten times larger.
     */
    public static final int MAX_PARTS = 1000;   // 金山云一个分片的最大分片数

    public static final String OS_NAME_WIN = "windows";
    public static final String OS_NAME_LINUX = "linux";
    public static final String CACHE_FILE_PREFIX = "TempFile_";
    /**
     * The separator is read once, when the class is initialised, from the JVM's file.separator
     * property: "\" on Windows and "/" elsewhere.
     */
    public static final String FILE_SEPERATOR = System.getProperties().getProperty("file.separator");
    /**
     * This is a multi-character delimiter. If it is passed to String.split it is read as a regex,
     * but none of its characters is special there.
     */
    public static final String SPLIT_SEPERATOR = ";,;,;";
    public static final String CHAR_SET = "UTF-8";
    public static final int DEFAULT_NUM = 200;  // 分页查询的默认条数
    /**
     * The value is in seconds, not milliseconds.
     */
    public static final long SHUTDOWN_TIME_AWAIT = 10L; // 所有上传线程，关闭时候的等待时长，单位：秒

    /**
     * This prefix marks user-metadata header names for OSS sources. COS_USER_META_PREFIX below
     * plays the same role for COS.
     */
    public static final String OSS_USER_META_PREFIX = "x-oss-meta-";   // user_meta前缀

    /**
     * These are field names and type values for UPYUN listing entries. UP_YUN_DEFAULT_SIZE is a
     * boxed Long zero.
     */
    public static final String UP_YUN_DATE = "date";
    public static final String UP_YUN_SIZE = "size";
    public static final String UP_YUN_TYPE = "type";
    public static final String UP_YUN_TYPE_FOLDER = "folder";
    public static final String UP_YUN_TYPE_FILE = "file";
    public static final String UP_YUN_SEPARATOR = "/";
    public static final Long UP_YUN_DEFAULT_SIZE = 0L;

    public static final String COS_USER_META_PREFIX = "x-cos-meta-";

    /**
     * This is the wildcard used in BOS grants to mean all users.
     */
    public static final String BOS_ALL_USER_SIGN = "*";

    // 读单个文件大小上限
    public static final long DEFAULT_SINGLE_FILE_SIZE_TRANS_200MB = 200 * 1024 * 1024L;

    // 默认分片大小
    public static final long DEFAULT_PART_SIZE_TRANS_100MB = 100 * 1024 * 1024L;

    // 初始化对应文件类型的线程池参数
    public static final int DEFAULT_PART_POOL_SIZE = 10;    // 默认单个大文件的分片个数

    /**
     * Compare with MAX_PARTS above, which is 1000.
     */
    public static final int MAX_PARTS_FILE = 10000;   // 单文件最大分片数量
    /**
     * The incremental-mode interval is bounded to 60..3600, and its count is capped at 30.
     */
    public static final int MIN_INCREMENTAL_MODE_INTERVAL = 60;
    public static final int MAX_INCREMENTAL_MODE_INTERVAL = 3600;
    public static final int MAX_INCREMENTAL_MODE_COUNT = 30;
    /**
     * The default send interval of 1800 sits above the minimum of 60.
     */
    public static final int MIN_SEND_MESSAGE_INTERVAL = 60;
    public static final int DEFAULT_SEND_MESSAGE_INTERVAL = 1800;
    public static final int DEFAULT_RELOAD_INTERVAL = 60;

    //bucket默认的ACL值
    public static final String DEFAULT_CANNED_ACL = "Private";
    /**
     * DEFAULT_CANNED_ACL is capitalised as "Private" while CONSTANT_ACL_PRIVATE is "private", so
     * any case-sensitive comparison between them fails.
     */
    public static final String OTHER_CANNED_ACL = "default";

    //堡垒机迁移工具路径配置
    public static String CONSTANT_EQUAL_SIGN = "=";
    public static String CONSTANT_SLASH_SIGN = "/";
    public static String CONSTANT_SPLIT_SIGN = "|";
    /**
     * In Java source "\\" is a single backslash character, despite the field's name.
     */
    public static String CONSTANT_DOUBLE_BACKSLASH_SIGN = "\\";
    /**
     * The line separator is platform-dependent and read once from a system property: "\r\n" on
     * Windows and "\n" on Linux.
     */
    public static String NEXT_LINE = System.getProperty("line.separator");
    public static String CONSTANT_PARAMETER_C = "-c";
    public static int CONSTANT_PARAMETER_NUMBER_THREE = 3;
    public static String CONSTANT_RESPONSE_OK = "ok";
    public static String CONSTANT_ACL_PRIVATE = "private";
    public static String CONSTANT_ACL_PUBLIC_READ = "publicRead";
    /**
     * The prefix includes the colon, so "https:" does not start with it.
     */
    public static String CONSTANT_URL_HTTP = "http:";
    public static String CONSTANT_SRC_TYPE_URL = "url";
    public static String CONSTANT_SRC_TYPE_LOCAL = "local";
    /**
     * 60000 milliseconds is 60 seconds.
     */
    public static long THREAD_PAUSE_TIME_60S = 60000L;

    // 线程列表
    public static String COMMIT_DB = "DB";
    /**
     * Of these thread labels, COMMIT_DB is the only one whose value differs from its field name.
     */
    public static String SEND_MSG = "SEND_MSG";
    public static String ONLINE_TASK_PROGRESS = "ONLINE_TASK_PROGRESS";
    public static String RELOAD_CONFIG = "RELOAD_CONFIG";
    public static String THROUGHPUT_TIME_SECTION = "THROUGHPUT_TIME_SECTION";
    public static String SYNCHRONIZATION = "SYNCHRONIZATION";
    public static String RETRY = "RETRY";

    // 进度统计
    public static String PROGRESS_NUM = "NUM";

    // 对应StartOptions中的最后一个可选参数
    public static int TASK_ENABLE_PAUSE = 2;
    /**
     * The values 2 and 4 occupy separate bits.
     */
    public static int TASK_ENABLE_STOP = 4;

    /**
     * 5 × 1024 × 1024 is computed in int (5242880) and then widened to long. That fits in an int,
     * but larger factors would need an L.
     */
    public static long PART_SIZE_5MB = 5 * 1024 * 1024;
    public static long PART_SIZE_100KB = 100 * 1024;

    /**
     * COPY and LEVEL name the two multi-bucket modes. MULTI_MODE_FAIL_BUCKET is a file name for
     * the buckets that failed.
     */
    public static String MULTI_MODE_COPY = "COPY";
    public static String MULTI_MODE_LEVEL = "LEVEL";

    public static String MULTI_MODE_FAIL_BUCKET = "multi_bucket_failed.txt";

    public static String MIGRATE_PROGRESS = "migrate_progress";

    // 文件指纹
    public static int FILE_MIGRATE_STATUS_UNCONSUMED = 0;
    /**
     * A fingerprint record is 0 until it is consumed and 1 afterwards.
     */
    public static int FILE_MIGRATE_STATUS_CONSUMED = 1;

    //迁移状态码
    public static final int MIGRATION_TYPE_UNSTART = 0;
    /**
     * The migration status codes are not contiguous (0, 2, 3, 7), so they cannot be used as array
     * indexes.
     */
    public static final int MIGRATION_TYPE_RUN = 2;
    public static final int MIGRATION_TYPE_COMPLETED = 3;
    public static final int MIGRATION_TYPE_INTERRUPT = 7;

    //定值参数
    public static final int ONLINE_TASK_PROGRESS_INTERVAL = 10;

    //注册消息常量
    public static String TAG_TEXT = "plain_text";
    /**
     * These are message-card tags and keys. LARK_CARD holds the same value as INTERACTIVE below.
     */
    public static String TAG_MD = "lark_md";
    public static String LARK_CARD = "interactive";
    public static String SUCCESS_MSG = "success";
    public static String ELEMENT_DIV = "div";
    public static String MSG_TYPE = "msg_type";
    public static String INTERACTIVE = "interactive";
    public static String CARD = "card";
    /**
     * The color names are uppercase strings, with the spellings kept exactly as written.
     */
    public static String COLOR_BLUE = "BLUE";
    public static String COLOR_RED = "RED";
    public static String COLOR_GREEN = "GREEN";
    public static String COLOR_YELLOW = "YELLOW";
    public static String COLOR_TUEQUOISE = "TUEQUOISE";
    public static String COLOR_VIOLET = "VIOLET";
    public static String COLOR_ORANGE = "ORANGE";
    public static String COLOR_CARMINE = "CARMINE";
    public static String COLOR_GREY = "GREY";
    public static String COLOR_WATHET = "WATHET";
    /**
     * RUNNING_PROGRESS, INTERRUPT_MSG and CHECK_FAILED are keys for progress, stop-signal and
     * failed-parameter messages.
     */
    public static String RUNNING_PROGRESS = "RUNNING_PROGRESS";
    public static String INTERRUPT_MSG = "RECEIVE_STOP_SIGNAL";
    public static String CHECK_FAILED ="CHECK_PARAMS_FAILED";

    //提交迁移报告
    public static String REPORT_API_URL = "http://report.example:8001/api/v1/task/report";
    /**
     * Report object names use this folder and file prefix. The three suffixes tell the total,
     * completed and error lists apart.
     */
    public static String REPORT_DIRECTION_PREFIX = "ks3_dts_import_report/";
    public static String REPORT_FILE_PREFIX = "report_ks3_";
    public static String TOTAL_FILE_SUFFIX = "_total_list.txt";
    public static String OK_FILE_SUFFIX = "_completed_list.txt";
    public static String FAIL_FILE_SUFFIX = "_error_list.txt";
    /**
     * These ints select which list to produce: 1 for completed, 2 for failed, 3 for total.
     */
    public static final int OK_FILES = 1;
    public static final int FAIL_FILES = 2;
    public static final int TOTAL_FILES = 3;
    //新／更新响应码
    public static String TASK_API_SUCCESS= "10000";
    /**
     * TASK_API_SUCCESS is the string "10000", not a number. The two Chinese texts are the success
     * messages for an update and for a create.
     */
    public static String UPDATE_SUCCESS = "更新进度成功";
    public static String ADD_SUCCESS = "创建成功";
    //报告状态码
    public static final int MIGRATION_REPORT_UNSTART = 0;
    /**
     * The report state moves through 0 (not started), 1 (init), 2 (building), then 3 (error) or 4
     * (success).
     */
    public static final int MIGRATION_REPORT_INIT = 1;
    public static final int MIGRATION_REPORT_BUILDING = 2;
    public static final int MIGRATION_REPORT_ERROR = 3;
    public static final int MIGRATION_REPORT_SUCCESS = 4;

    //cloud query
    public enum  taskStatus {
        /**
         * val() returns the Chinese label: "完成" for FINISHED and "进行中" for RUNNING.
         */
        FINISHED("完成"),
        RUNNING("进行中");
        private String msg;
        taskStatus(String msg) {
            this.msg = msg;
        }

        public String val() {
            return this.msg;
        }
    }

    public enum MigrateType{
        /**
         * ALL is a full migration and INCREMENT an incremental one, and val() gives each one's
         * Chinese label.
         */
        ALL("全量迁移"),
        INCREMENT("增量迁移");
        private String msg;
        MigrateType(String msg) {
            this.msg = msg;
        }

        public String val() {
            return this.msg;
        }
    }



}
