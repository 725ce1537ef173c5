/*
 * A Throwable that carries a response code and a message the user can read. The two-argument
 * constructor takes the message from a JSON body's "message" key. When there is no such message,
 * getResponseMessage picks a fixed text by code, in Chinese when Constants.isChines is true and in
 * English otherwise, and caches it in the field. Codes 0 and 1 are not HTTP statuses; they map to
 * the no-connectivity and timeout texts.
 */
package co.quadano.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerError extends Throwable {
    int responseCode;
    String responseMessage;
    /**
     * The message stays null here, so getResponseMessage always falls back to the text for the
     * code.
     */
    public ServerError(int responseCode) {
        this.responseCode= responseCode;
    }

    public ServerError(int responseCode, String response) {
        this.responseCode= responseCode;


        // For a body such as {"message":"x"} the message is "x". If the body has no "message" key
        // or is not valid JSON, only a stack trace is printed, the field stays null, and the
        // getter uses the text for the code.
        try {
            JSONObject obj = new JSONObject(response);
            if(obj.has("message"))
                responseMessage = obj.getString("message");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The text is resolved once. After the first call the field is non-null, so a later change to
     * Constants.isChines does not change the message. Example: code 404 with no body message and
     * isChines false gives "Sorry, No data found".
     */
    public String getResponseMessage() {

        if(responseMessage==null) {
            responseMessage="";
            switch (responseCode) {
                case 0:
                    if (Constants.isChines)
                        responseMessage = "没有互联网连接";
                    else
                        responseMessage = "Sorry, no Internet connectivity";
                    break;
                case 1:
                    if (Constants.isChines)
                        responseMessage = "请求超时";
                    else
                        responseMessage = "Sorry, Request timed out";
                    break;
                case 301:
                    if (Constants.isChines)
                        responseMessage = "您请求的数据已移到其他地方";
                    else
                        responseMessage = "Sorry, data you requested has been moved somewhere else";
                    break;
                case 304:
                    if (Constants.isChines)
                        responseMessage = "请求未完成";
                    else
                        responseMessage = "Sorry, request not completed.";
                    break;
                case 400:
                    if (Constants.isChines)
                        responseMessage = "错误的请求";
                    else
                        responseMessage = "Sorry, Bad request.";
                    break;
                case 401:
                    if (Constants.isChines)
                        responseMessage = "未经授权";
                    else
                        responseMessage = "Sorry, that was unauthorized";
                    break;

                case 404:
                    if (Constants.isChines)
                        responseMessage = "没有找到数据";
                    else
                        responseMessage = "Sorry, No data found";
                    break;
                // 204 has a case of its own, but it gives the same texts as 404.
                case 204:
                    if (Constants.isChines)
                        responseMessage = "没有找到数据";
                    else
                        responseMessage = "Sorry, No data found";
                    break;
                case 405:
                    if (Constants.isChines)
                        responseMessage = "不允许";
                    else
                        responseMessage = "Sorry, Not allowed";
                    break;
                case 500:
                    if (Constants.isChines)
                        responseMessage = "内部服务器错误";
                    else
                        responseMessage = "Sorry, Internal server error";
                    break;
                case 501:
                    if (Constants.isChines)
                        responseMessage = "无法处理该请求";
                    else
                        responseMessage = "Sorry, could not process that request";
                    break;
                case 503:
                    if (Constants.isChines)
                        responseMessage = "暂停服务";
                    else
                        responseMessage = "Sorry, service unavailable";
                    break;

                // Any code without a case, such as 403 or 502, gets the generic text.
                default:
                    if (Constants.isChines)
                        responseMessage = "发生一些错误";
                    else
                        responseMessage = "Some error occurred.";
                    break;
            }
        }
        return responseMessage;
    }
}
