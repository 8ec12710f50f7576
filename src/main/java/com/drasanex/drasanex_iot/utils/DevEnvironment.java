/*
 * Maps the environment index stored in preferences to a fixed API base URL, with one host per
 * environment and two path versions. Each getter reads the index again on every call, so a changed
 * setting takes effect on the next URL built.
 */
package com.drasanex.drasanex_iot.utils;

public class DevEnvironment {

    /**
     * Values are matched by ordinal against the stored integer, so reordering these constants
     * changes which host each stored number selects.
     */
    public enum DevEnv{
        DEV,
        TEST,
        STAGE,
        PROD
    }

    final static String _DEV_HOST = "http://api-dev.devsite.example";
    final static String _TEST_HOST = "http://api-test.devsite.example";
    final static String _STAGE_HOST = "https://api-stage.vendor.example";
    final static String _PROD_HOST = "https://api.vendor.example";
    final static String _DEV_IOT_BASE_URL = _DEV_HOST + "/apis/iot/v1";
    final static String _TEST_IOT_BASE_URL = _TEST_HOST + "/apis/iot/v1";
    final static String _STAGE_IOT_BASE_URL = _STAGE_HOST + "/apis/iot/v1";
    final static String _PROD_IOT_BASE_URL = _PROD_HOST + "/apis/iot/v1";
    final static String _DEV_IOT_BASE_URL_V2 = _DEV_HOST + "/apis/iot/v2";
    final static String _TEST_IOT_BASE_URL_V2 = _TEST_HOST + "/apis/iot/v2";
    final static String _STAGE_IOT_BASE_URL_V2 = _STAGE_HOST + "/apis/iot/v2";
    final static String _PROD_IOT_BASE_URL_V2 = _PROD_HOST + "/apis/iot/v2";

    /**
     * Stored values 0, 1 and 2 pick DEV, TEST and STAGE, and any other number falls through to
     * PROD; a missing or unreadable setting comes back as 0 and so resolves to DEV.
     */
    public static String getBaseUrl(){
        int devEnv = SharedPreferencesUtils.getDevEnvironment();
        if(devEnv == DevEnv.DEV.ordinal()){
            return _DEV_IOT_BASE_URL;
        }else if(devEnv == DevEnv.TEST.ordinal()){
            return _TEST_IOT_BASE_URL;
        }else if(devEnv == DevEnv.STAGE.ordinal()) {
            return _STAGE_IOT_BASE_URL;
        }else{
            return _PROD_IOT_BASE_URL;
        }
    }

    public static String getBaseUrlV2(){
        int devEnv = SharedPreferencesUtils.getDevEnvironment();
        if(devEnv == DevEnv.DEV.ordinal()){
            return _DEV_IOT_BASE_URL_V2;
        }else if(devEnv == DevEnv.TEST.ordinal()){
            return _TEST_IOT_BASE_URL_V2;
        }else if(devEnv == DevEnv.STAGE.ordinal()) {
            return _STAGE_IOT_BASE_URL_V2;
        }else{
            return _PROD_IOT_BASE_URL_V2;
        }
    }
}
