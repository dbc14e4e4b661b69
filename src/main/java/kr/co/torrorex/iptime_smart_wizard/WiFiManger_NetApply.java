/*
 * Applies a router's wired WAN settings (DHCP, PPPoE or static) and, for DHCP and automatic PPPoE,
 * polls until the link comes up. When mainAct.g.useServiceCgi is 1, DHCP and PPPoE go through JSON
 * requests to the network/interface/wan1 service endpoints; otherwise every setup uses plaintext
 * net_apply.cgi queries and info.cgi polling. The polling loops write their results into shared
 * state on mainAct.g (wan_ip, wan_mask, wan_gateway, wan_type and the detection, conflict and
 * PPPoE flags). They stop after 60 s, when mainAct.g.g_bFinishWizard becomes true, or on a final
 * status. When a poll fails, they reconnect Wi-Fi if the link to mainAct.g.item has dropped. Two
 * helpers also validate dotted IPv4 addresses and subnet masks, filling caller-supplied int
 * arrays.
 */
package kr.co.torrorex.iptime_smart_wizard;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * net_apply.cgi / 서비스 CGI 를 통한 유선 인터넷(WAN) 설정 헬퍼 모음.
 */
public class WiFiManger_NetApply {

    /**
     * Runs DHCP setup with from_netDiag false, so it blocks through the polling loop and returns
     * setDynamic's code.
     */
    public static int runAutoInternetSetting(MainActivity mainAct)
    {
        return setDynamic(mainAct, false);
    }

    //////////////////////////////////////////////////////////////////////////
    // 인터넷 유선 DHCP
    //
    public static int setDynamic(MainActivity mainAct, boolean from_netDiag)
    {
        // Service branch: returns HTTP_OK (200) on success, the service's error code when "result"
        // is null, or -1 when the request fails or any exception occurs.
        if (mainAct.g.useServiceCgi == 1) {
            int service_ret = -1;
            ResponseData responseData = new ResponseData();
            try {
                JSONObject jPostData = new JSONObject();
                jPostData.put("type", "dhcp");

                // A config request is accepted only if it returns 200 and its JSON body has a
                // non-null "result". Otherwise getSerivceErrorCode extracts the failure code from
                // that body.
                if (WiFiManager.callServiceRequest(mainAct, "network/interface/wan1/config", jPostData, responseData, -1) == HttpURLConnection.HTTP_OK) {
                    JSONObject jObjFullResult = new JSONObject(responseData.bodyData);
                    if (!jObjFullResult.isNull("result")) {
                        service_ret = HttpURLConnection.HTTP_OK;
                    }
                    else {
                        service_ret = WiFiManager.getSerivceErrorCode(jObjFullResult);

                    }
                }
            }
            catch (Exception ex) {
                service_ret = -1;
            }

            // From network diagnosis, the result returns as soon as the config is accepted or
            // rejected, without waiting for an address.
            if (from_netDiag)
            {
                return service_ret;
            }
            else
            {
                // Polling runs only after an accepted config. The 60 s limit is measured from
                // here, so slow requests eat into it, and a request still blocking at the limit
                // can push the total past 60 s.
                if (service_ret == HttpURLConnection.HTTP_OK) {
                    long start = System.currentTimeMillis();
                    while(true)
                    {
                        long diff = System.currentTimeMillis() - start;
                        if (diff > 60 * 1000)
                            break;
                        if (mainAct.g.g_bFinishWizard)
                            break;

                        // The buffer is reused across polls. Clearing it keeps a previous body
                        // from being parsed as the current one.
                        responseData.clear();
                        if (WiFiManager.callServiceRequest(mainAct, "network/interface/wan1/info", null, responseData, -1) == HttpURLConnection.HTTP_OK) {

                            // A getString call throws if a key such as "ip" or "gateway" is
                            // missing. The catch below ignores that, and the loop simply polls
                            // again.
                            try {
                                JSONObject jObjFullResult = new JSONObject(responseData.bodyData);
                                if (!jObjFullResult.isNull("result")) {
                                    // service_ret is reassigned on every poll, so the return value
                                    // reflects the latest response. If the 60 s limit is hit while
                                    // polls still succeed, 200 is returned and
                                    // bAuto_Internet_Detected is left unchanged.
                                    service_ret = HttpURLConnection.HTTP_OK;

                                    JSONObject jObjInfo = jObjFullResult.getJSONObject("result");

                                    String protocol_status = jObjInfo.getString("protocol_status");
                                    if (jObjInfo.getString("type").equals("dhcp")) {
                                        // wan_type is set to dynamic only while it is still
                                        // initial, so an earlier classification is never
                                        // overwritten.
                                        if (mainAct.g.wan_type == MainActivity.WAN_TYPE_INITIAL)
                                            mainAct.g.wan_type = MainActivity.WAN_TYPE_DYNAMIC;
                                    }

                                    // When the router reports the WAN on the same network as the
                                    // LAN, lanwan_samenet is set and polling stops without reading
                                    // any address.
                                    if (protocol_status.equals("block_by_same_network"))
                                    {
                                        //LAN, WAN IP 충돌
                                        mainAct.g.lanwan_samenet = 1;
                                        break;
                                    }
                                    else {
                                        mainAct.g.wan_ip = jObjInfo.getString("ip");
                                        mainAct.g.wan_mask = jObjInfo.getString("mask");
                                        mainAct.g.wan_gateway = jObjInfo.getString("gateway");

                                        if (mainAct.g.wan_gateway.isEmpty() || mainAct.g.wan_gateway.equals("0.0.0.0")) {
                                            // 게이트웨이 미할당: 다시 조회
                                        } else {
                                            // Only a real gateway marks the internet as detected
                                            // and triggers the DNS query.
                                            mainAct.g.bAuto_Internet_Detected = true;
                                            WiFiManager.queryDNS(mainAct);
                                            break;
                                        }
                                    }
                                } else {
                                    service_ret = WiFiManager.getSerivceErrorCode(jObjFullResult);
                                }
                            }
                            catch (Exception ex)
                            {

                            }
                        }
                        else {
                            // A failed info request may mean the phone left the router's Wi-Fi.
                            // The SSID is rejoined only when the connection to mainAct.g.item is
                            // no longer held.
                            if (!WiFiManager.isConnectionSustain(mainAct, mainAct.g.item)) {
                                WiFiManager.reconnectSSID(mainAct);//ConnectWifi
                            }
                        }

                        try {
                            // Spaces the polls about 300 ms apart. An interrupt is ignored and the
                            // loop continues.
                            Thread.sleep(300);
                        } catch (Exception e)
                        {

                        }
                    }
                }

                return service_ret;
            }
        }

        // Plaintext CGI path. http_code -1 with bSendOK set means the request was sent but no
        // response came back, and it is treated as accepted just like a 200 with a body.
        ResponseData responseData = new ResponseData();
        WiFiManager.getCommonQueryPlaintext(mainAct, "net_apply.cgi?act=wan_setup&wan_name=wan1&wan_type=dynamic", responseData);
        if ((responseData.http_code == HttpURLConnection.HTTP_OK && responseData.bodyData != null) ||
                (responseData.http_code == -1 && responseData.bSendOK)) {
            HashMap<String,String> body_map = new HashMap<String,String>();

            long start = System.currentTimeMillis();
            // Permits exactly one extra 2 s wait when the status is connected but the gateway is
            // still empty. On the second such poll, the empty gateway is accepted.
            boolean bRetriedEmptyGateway = false;
            while(true)
            {
                long diff = System.currentTimeMillis() - start;
                if (diff > 60 * 1000)
                    break;
                if (mainAct.g.g_bFinishWizard)
                    break;

                String sSetupFlag = "";
                // While setting up the router's own SSID, the flag is appended. For example, the
                // query becomes "info.cgi?act=net_info&iptime_setup=1".
                if (mainAct.g.item.isSetupSSID)
                    sSetupFlag= "&iptime_setup=1";

                body_map.clear();
                String command = String.format("info.cgi?act=net_info%s",sSetupFlag);
                // Each poll overwrites http_code, so the method returns the last poll's code. If
                // the setup request failed and no loop ran, it returns the setup request's code
                // instead.
                responseData.http_code = WiFiManager.getCommonQuery(mainAct, command,body_map);
                if (responseData.http_code == HttpURLConnection.HTTP_OK) {
                    String val = body_map.get("wan_type");
                    if (val != null) {
                        if (val.equals("dhcp")) {
                            if (mainAct.g.wan_type == MainActivity.WAN_TYPE_INITIAL)
                                mainAct.g.wan_type = MainActivity.WAN_TYPE_DYNAMIC;

                        }
                    }

                    // A missing or unrecognised wan_status, such as one still connecting, falls
                    // through to the next poll.
                    val = body_map.get("wan_status");
                    if (val == null)
                    {
                    }
                    else if (val.equals("lanwan_samenet"))
                    {
                        //LAN, WAN IP 충돌
                        mainAct.g.lanwan_samenet = 1;
                        break;
                    }
                    else if (val.equals("connected")) {

                        // The gateway is stored before the empty check. During the single retry,
                        // g.wan_gateway therefore holds null or an empty string.
                        mainAct.g.wan_gateway = body_map.get("gateway");

                        if ((mainAct.g.wan_gateway == null || mainAct.g.wan_gateway.length() == 0) && bRetriedEmptyGateway == false)
                        {
                            bRetriedEmptyGateway = true;
                            try {
                                Thread.sleep(2000);
                            } catch (Exception ex) {

                            }
                            // continue skips the 300 ms sleep, so this retry waits 2 s instead.
                            continue;
                        }

                        mainAct.g.wan_ip = body_map.get("wan_ip");
                        mainAct.g.wan_mask = body_map.get("wan_mask");

                        mainAct.g.bAuto_Internet_Detected = true;

                        WiFiManager.queryDNS(mainAct);

                        break;
                    }
                }
                else
                {
                    if (!WiFiManager.isConnectionSustain(mainAct, mainAct.g.item)) {
                        WiFiManager.reconnectSSID(mainAct);//ConnectWifi
                    }
                }

                try {
                    Thread.sleep(300);
                } catch (Exception e)
                {

                }
            }
        }

        return responseData.http_code;
    }


    //////////////////////////////////////////////////////////////////////////
    // 인터넷 유선 pppoe
    //
    public static  int setPPPoE(MainActivity mainAct, String account, String password)
    {
        // The service branch posts {"type":"pppoe","pppoe":{"id":account,"password":password}} and
        // returns as soon as the config is accepted or rejected. It never polls and never applies
        // the model-specific wait.
        if (mainAct.g.useServiceCgi == 1) {
            int service_ret = -1;

            try {
                JSONObject jPostData = new JSONObject();
                jPostData.put("type", "pppoe");

                JSONObject jObjPPPoE = new JSONObject();
                jObjPPPoE.put("id", account);
                jObjPPPoE.put("password", password);

                jPostData.put("pppoe", jObjPPPoE);

                ResponseData responseData = new ResponseData();
                if (WiFiManager.callServiceRequest(mainAct, "network/interface/wan1/config", jPostData, responseData, -1) == HttpURLConnection.HTTP_OK) {
                    JSONObject jObjFullResult = new JSONObject(responseData.bodyData);
                    if (!jObjFullResult.isNull("result")) {
                        service_ret = HttpURLConnection.HTTP_OK;
                    }
                    else {
                        service_ret = WiFiManager.getSerivceErrorCode(jObjFullResult);
                    }
                }
            }
            catch (Exception ex)
            {
                service_ret = -1;
            }

            return service_ret;
        }

        String encodeStrAccount="";
        String encodeStrPassword="";
        try
        {
            // Credentials are URL-encoded for the query string. For example, "a b&c" becomes
            // "a+b%26c", so an '&' cannot split the parameters.
            encodeStrAccount = java.net.URLEncoder.encode(account, "UTF-8");
            encodeStrPassword = java.net.URLEncoder.encode(password, "UTF-8");
        }
        catch(Exception e)
        {
            // If encoding throws, the account is sent empty while the password keeps whatever
            // value it had reached.
            encodeStrAccount = "";
        }
        String command = String.format("net_apply.cgi?act=wan_setup&wan_name=wan1&wan_type=pppoe&account=%s&password=%s", encodeStrAccount, encodeStrPassword);
        ResponseData responseData = new ResponseData();
        WiFiManager.getCommonQueryPlaintext(mainAct, command, responseData);//
        // Manual mode returns without polling. For the models matched by isEcosRouter, a
        // sent-but-unanswered request is reported as 200 after the fixed 20 s wait.
        if (!mainAct.g.bInternetSettingAuto)
        {
            if (isEcosRouter(mainAct)) {
                if ((responseData.http_code == HttpURLConnection.HTTP_OK) || (responseData.http_code == -1 && responseData.bSendOK)) {
                    responseData.http_code = HttpURLConnection.HTTP_OK;
                    waitForEcosManual(mainAct);
                }

            }
            return responseData.http_code;
        }

        // Automatic mode polls info.cgi like the DHCP path. It stops on an authentication failure
        // or a connected status, recording the result in the PPPoE flags.
        if ((responseData.http_code == HttpURLConnection.HTTP_OK && responseData.bodyData != null) ||
                (responseData.http_code == -1 && responseData.bSendOK)) {
            HashMap<String, String> body_map = new HashMap<String, String>();

            //wan_ip, wan_mask, gatway 를 추가로 넘겨줌.
            long start = System.currentTimeMillis();
            while (true) {
                long diff = System.currentTimeMillis() - start;
                if (diff > 60 * 1000)
                    break;
                if (mainAct.g.g_bFinishWizard)
                    break;

                String sSetupFlag = "";
                if (mainAct.g.item.isSetupSSID)
                    sSetupFlag = "&iptime_setup=1";

                body_map.clear();
                command = String.format("info.cgi?act=net_info%s", sSetupFlag);
                responseData.http_code = WiFiManager.getCommonQuery(mainAct, command, body_map);
                if (responseData.http_code == HttpURLConnection.HTTP_OK) {
                    // pppoe_authfail means the router rejected the ID or password. The flag lets
                    // the caller report bad credentials rather than a timeout.
                    String val = body_map.get("wan_status");
                    if (val == null) {
                    } else if (val.equals("pppoe_authfail")) {
                        //PPPoE ID/PW 오류
                        mainAct.g.bPPPoE_Auth_Fail = true;

                        break;
                    } else if (val.equals("connected")) {
                        // Marks the PPPoE connection as successful and copies the router's wan_ip,
                        // gateway and wan_mask into shared state, with no gateway check, before
                        // querying DNS.
                        mainAct.g.bPPPoE_Conn_Success = true;

                        mainAct.g.wan_ip = body_map.get("wan_ip");
                        mainAct.g.wan_gateway = body_map.get("gateway");
                        mainAct.g.wan_mask = body_map.get("wan_mask");

                        WiFiManager.queryDNS(mainAct);

                        break;
                    }
                } else {
                    if (!WiFiManager.isConnectionSustain(mainAct, mainAct.g.item)) {
                        WiFiManager.reconnectSSID(mainAct);//ConnectWifi
                    }
                }

                try {
                    Thread.sleep(300);
                } catch (Exception e) {

                }
            }
        }

        return responseData.http_code;
    }

    //////////////////////////////////////////////////////////////////////////
    // 인터넷 유선 static
    //
    public static void setStatic(MainActivity mainAct, String command, ResponseData responseData)
    {
        // The caller builds the complete static-address query and reads the outcome from
        // responseData.http_code. No polling happens here, only the model-specific wait.
        WiFiManager.getCommonQueryPlaintext(mainAct, command, responseData);//
        if (isEcosRouter(mainAct)) {
            if ((responseData.http_code == HttpURLConnection.HTTP_OK) || (responseData.http_code == -1 && responseData.bSendOK)) {
                responseData.http_code = HttpURLConnection.HTTP_OK;
                waitForEcosManual(mainAct);
            }

        }
    }





    /**
     * Blocks the calling thread for 20 s. Afterwards it rejoins the SSID only if the link was lost
     * and the wizard has not finished.
     */
    public static void waitForEcosManual(MainActivity mainAct) {
        try {
            Thread.sleep(20 * 1000);
        } catch (Exception e) {
        }

        if (!WiFiManager.isConnectionSustain(mainAct, mainAct.g.item)) {
            if (!mainAct.g.g_bFinishWizard) {
                WiFiManager.reconnectSSID(mainAct);
            }
        }
    }

    /**
     * Lowercases the model name and requires an exact match against five names, so "ipTIME Mini"
     * matches but any suffix or extra space does not.
     */
    public static boolean isEcosRouter(MainActivity mainAct)
    {
        String model = mainAct.g.item.modelName.toLowerCase();
        if (model.equals("iptime n104t") ||
                model.equals("iptime n5r1") ||
                model.equals("iptime n104r3") ||
                model.equals("iptime wre1") ||
                model.equals("iptime mini")) {
            return true;
        }
        return false;
    }

    /**
     * Needs at least four slots in ip_int, which is filled before the range checks, so it holds
     * parsed values even when the address is rejected. A non-numeric octet makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static boolean checkValidIP(String ip, int ip_int[])
    {
        boolean valid = false;

        // split drops trailing empty strings, so "1.2.3." yields three parts and is rejected.
        String octets[] = ip.split("\\.");
        if (octets != null && octets.length == 4)
        {
            for (int i = 0; i < octets.length; i++)
                ip_int[i] = Integer.parseInt(octets[i]);

            valid = true;
            for (int i = 0; i < 4 && valid; i++)
            {
                switch (i)
                {
                    case 0:
                        if (ip_int[i] <= 0 || ip_int[i] > 223)
                            valid = false;
                        break;
                    case 1:
                    case 2:
                        if (ip_int[i] < 0 || ip_int[i] > 255)
                            valid = false;
                        break;
                    case 3:
                        if (ip_int[i] <= 0 || ip_int[i] > 254)
                            valid = false;
                        break;
                }
            }
        }

        return valid;
    }

    public static boolean checkValidSubnetMask(String subnet_mask, int subnet_int[])
    {
        boolean valid = false;

        // These are the only octet values whose bits form a contiguous run of ones from the left.
        int legalMaskOctets[] = {255,254,252,248,240,224,192,128,0};
        String maskOctets[] = subnet_mask.split("\\.");
        if (maskOctets != null && maskOctets.length == 4)
        {
            valid = true;
            // Checking stops at the first illegal octet, so later slots of subnet_int are left as
            // they were.
            for (int i = 0; i < maskOctets.length && valid; i++)
            {
                subnet_int[i] = Integer.parseInt(maskOctets[i]);

                valid = false;
                for (int j = 0; j < legalMaskOctets.length; j++)
                {
                    if (subnet_int[i] == legalMaskOctets[j])
                    {
                        valid = true;
                        break;
                    }
                }
            }


            if (valid)
            {
                valid = true;

                if (subnet_int[0] != 255 && (subnet_int[1] != 0 || subnet_int[2] != 0 || subnet_int[3] != 0))
                    valid = false;

                // 255.20.0.0 => Fail
                if (subnet_int[1] != 255 && (subnet_int[2] != 0 || subnet_int[3] != 0))
                    valid = false;

                // 255.255.225.20
                if (subnet_int[2] != 255 && subnet_int[3] != 0)
                    valid = false;
            }
        }

        return valid;
    }

}
