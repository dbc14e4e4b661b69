/*
 * Holds one HTTP exchange's status code, body and send flag; clear() restores the defaults of no
 * code, no body and not sent.
 */
package kr.co.torrorex.iptime_smart_wizard;

public class ResponseData {
    public int http_code = -1;
    public String bodyData = null;
    public boolean bSendOK = false;

    public void clear() {
        http_code = -1;
        bodyData = null;
        bSendOK = false;
    }
}
