// Stand-in for the platform framework's JsonObject: the code, message and data of a JSON answer.
package com.gold.nortalin.web.json;

public class JsonObject {

    public static final JsonObject SUCCESS = new JsonObject(null, 0, null);
    public static final JsonObject FAIL = new JsonObject(null, 1, null);

    private int code;
    private String message;
    private Object data;

    public JsonObject() {
    }

    public JsonObject(Object data) {
        this.data = data;
    }

    public JsonObject(Object data, int code, String message) {
        this.data = data;
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
