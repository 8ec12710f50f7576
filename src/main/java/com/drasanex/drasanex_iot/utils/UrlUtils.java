/*
 * Builds request URLs on the environment's base URL: the v2 base for writing one device property,
 * the v1 base for setting a scene.
 */
package com.drasanex.drasanex_iot.utils;

public class UrlUtils {

    public static String getDevicePropertyUrl(String productId,String deviceId,String propertyName){

        return DevEnvironment.getBaseUrlV2() + "/thing/control/" + productId +  "/"  + deviceId + "/w/properties/" + propertyName;
    }

    public static String getSetSceneUrl(String deviceId){

        return DevEnvironment.getBaseUrl() + "/controll/device/w/scene/" + deviceId;
    }

}
