/*
 * Holds compile-time settings: the log tag that classes such as AlipayAuthHelper use, and nested
 * per-platform classes grouping app IDs, ad slot IDs, app names, backend notify paths and
 * timeouts. String and primitive constants are inlined into the classes that use them, so those
 * classes must be recompiled after a change. Slot IDs are stored as arrays, so a platform can list
 * several.
 */
package com.mivato.taskhub.config;

/**
 * 全局常量管理类
 */
public class Constants {

    // 日志标识
    public static final String TAG = "Daji";

    /**
     * 通用配置类
     */
    public static final class Common {

        // 失败最大重试次数
        public static final int MAX_RETRY_TIMES = 3;

        // 请求连接超时时间
        public static final int CONNECT_TIMEOUT_MS = 5000;

    }

    /**
     * 微信配置类
     */
    public static final class WxConfig {

        // 微信appId
        public static final String APP_ID = "YOUR_WX_APP_ID";

        // 微信商户号
        public static final String MCH_ID = "YOUR_WX_MCH_ID";

    }

    /**
     * 广点通激励视频
     */
    public static final class GdtConfig {

        // 应用ID
        public static final String APP_ID = "YOUR_GDT_APP_ID";

        // 广告位ID
        public static final class SlotId {

            // 激励视频
            public static final String[] REWARD_VIDEO = {"YOUR_GDT_REWARD_VIDEO_SLOT_ID"};

        }

        // 应用名称
        public static final String APP_NAME = "任务汇";

        // 激励视频后端通知接口路径
        public static final String REWARD_PATH = "/api/gdt/reward-video/notify-client";

        // 广告位过期时间（秒）
        public static final int AD_EXPIRE_TIME  = 30;

    }

    /**
     * Pangle穿山甲激励视频
     */
    public static final class PangleConfig {

        // 应用ID
        public static final String APP_ID = "YOUR_PANGLE_APP_ID";

        // 应用名称
        public static final String APP_NAME = "任务汇";

        // 测试模式
        public static final boolean DEBUG_MODE = true;

        // 广告位全局超时时间（秒）
        public static final int AD_TIMEOUT_SECONDS = 5;

        // 广告位过期时间（秒）
        public static final int AD_EXPIRE_TIME  = 30;

        // 广告位ID
        public static final class SlotId {

            // [聚合激励视频]
            public static final String[] GROMORE_REWARD_VIDEO = {"YOUR_GROMORE_REWARD_VIDEO_SLOT_ID"};

            // [纯穿山甲激励视频]
            public static final String[] SINGLE_REWARD_VIDEO = {"YOUR_PANGLE_REWARD_VIDEO_SLOT_ID"};

            // [开屏广告]
            public static final String SPLASH = "YOUR_PANGLE_SPLASH_SLOT_ID";

        }

        // 激励视频后端通知接口路径
        public static final String GROMORE_REWARD_PATH = "/api/reward-video/notify-client";
        /**
         * Notify path for the pure Pangle reward video (SINGLE_REWARD_VIDEO), kept separate from
         * the aggregated GROMORE_REWARD_PATH.
         */
        public static final String SINGLE_REWARD_PATH = "/api/csj/reward-video/notify-client";

    }

    /**
     * 百度激励视频
     */
    public static final class BaiduConfig {

        /**
         * Baidu application ID, laid out like the other platforms' APP_ID.
         */
        public static final String APP_ID = "YOUR_BAIDU_APP_ID";

        /**
         * final fixes only the array reference; the slot ID elements can still be changed at
         * runtime.
         */
        public static final class SlotId {

            // 激励视频
            public static final String[] REWARD_VIDEO = {"YOUR_BAIDU_REWARD_VIDEO_SLOT_ID"};

        }

        /**
         * Same app name as in the other platform configs.
         */
        public static final String APP_NAME = "任务汇";

        // 激励视频后端通知接口路径
        public static final String REWARD_PATH = "/api/baidu/reward-video/notify-client";

        // 广告位过期时间（秒）
        public static final int AD_EXPIRE_TIME  = 30;

    }

    /**
     * 快手激励视频
     */
    public static final class KsConfig {

        /**
         * Kuaishou application ID.
         */
        public static final String APP_ID = "YOUR_KS_APP_ID";

        /**
         * Slot IDs as an array, like the other platforms.
         */
        public static final class SlotId {

            // 激励视频
            public static final String[] REWARD_VIDEO = {"YOUR_KS_REWARD_VIDEO_SLOT_ID"};

        }

        /**
         * Same app name as in the other platform configs.
         */
        public static final String APP_NAME = "任务汇";

        // 激励视频后端通知接口路径
        public static final String REWARD_PATH = "/api/ks/reward-video/notify-client";

    }


}
