package com.weldanor.h5game.model;

public class OpenScreenADBean {
    public int stat; // 标识符 0 失败 1成功
    public String imgUrl; // 图片地址
    public String error; // 错误信息

    public static int STAT_SUCCESS = 1;
    public static int STAT_ERROR = 0;
}
