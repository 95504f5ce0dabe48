/*
 * Holds the update-check response, filled by Gson by field name. It is Serializable so UpdateUtil
 * can pass it as an Intent extra.
 */
package com.weldanor.h5game.model;

import java.io.Serializable;

public class UpdateInfo implements Serializable{
    private static final long serialVersionUID = 7085385902108265228L;
    public String appkey;
    public int version;
    public String packname;
    public String updatelog;
    public int filesize;
    public String md5;
    public String filename;
    public String updatetype;
    public String user_version;
    public String need_update;
    public String downurl;
    public String channel;

}
