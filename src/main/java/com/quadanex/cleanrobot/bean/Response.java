/*
 * Carries one server reply: the command id it answers, an integer result code, an error string and
 * the payload as a Gson JsonObject, left unparsed for the caller to read field by field. toString
 * prints all four.
 */
package com.quadanex.cleanrobot.bean;

import com.google.gson.JsonObject;

/**
 * 功能描述：Server回复
 */

public class Response {
    private int cmdId;
    private int result;
    private String errstr;
    private JsonObject info;

    public int getCmdId() {
        return cmdId;
    }

    @Override
    public String toString() {
        return "Response{" +
                "cmdId=" + cmdId +
                ", result=" + result +
                ", errstr='" + errstr + '\'' +
                ", info=" + info +
                '}';
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getErrstr() {
        return errstr;
    }

    public void setErrstr(String errstr) {
        this.errstr = errstr;
    }

    public JsonObject getInfo() {
        return info;
    }

    public void setInfo(JsonObject info) {
        this.info = info;
    }
}
