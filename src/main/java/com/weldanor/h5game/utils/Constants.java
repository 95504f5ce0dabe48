/*
 * Holds shared string constants; UpdateUtil sends UPDATE_APP_KEY as the appkey request parameter.
 */
package com.weldanor.h5game.utils;

/**
 * 定义全局的常量
 */
public class Constants {
    public static final String BASEURL = "";

    public static final String APP_ID="";
    /**
     * 检查更新时的appKey
     */
    public static final String UPDATE_APP_KEY = "";


    public static final String SP_URL = "sp_url";//sp保存URL


    public static final String WEB_USER_AGENT = "2345h5game_android_app_index";

}
