package kr.co.torrorex.iptime_smart_wizard;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * This class is handling common data used in setup processing.
 *
 * <p>This serves data shared between several pages.</p>
 *
 */
public class WizardData {
    public static final String WL_IPTIME_HELPER_SSID ="iptime_setup";
    /**
     * Firmware threshold in the same float form as firm_version.
     */
    public static final float MINIMUM_FIRMWARE_SESSION_NEED_CAPTCHA = 9.98f;
    public float firm_version;
    public boolean isRouterMode = false;
    /**
     * -1 means not yet determined. The auth page treats 0 as needing no login.
     */
    public int loginType=-1;
    public boolean bInternetSettingAuto =false;
    public boolean bAuto_Internet_Detected = false; // if internet settings are detected, true.
    public String device_MAC_Address;
    public DHCPInSameNetwork dhcpInSameNetwork;
    public int wan_type = -1; //detected wan type
    public int lanwan_samenet = -1; // LAN network and WAN network is the same or not.
    public boolean bIsAP_Router = false;
    public boolean bPPPoE_Auth_Fail = false; //PPPoE connection failed for password or id problem.
    public boolean bPPPoE_Conn_Success = false;
    public boolean bInternetConnectionOK = false; // it is true, if internet connection is succeed.
    public boolean bInitial_IP_Conflict = false;
    public boolean bInitial_WANPort_Connected = false;
    /**
     * -1 until queried; 1 selects the service-CGI flow.
     */
    public int useServiceCgi;
    public int reboot_time; // rebooting time
    public boolean g_bFinishWizard = false;
    public ItemData item;
    public ArrayList<NetworkElem> network_list;
    public ArrayList<ItemData> mScanList;

    public String pppoe_id;
    public String pppoe_pw;
    public String dns1;
    public String dns2;
    public String ip;
    public String mask;
    public String wan_ip;
    public String wan_mask;
    public String wan_gateway;
    public String wan_fdns;
    public String wan_sdns;
    public String gateway;
    public String ddns_address;
    public String ddns_email;
    public String remote_port;
    // for auth by challenge
    public String base64_auth;
    // for session login
    public String usrid;
    public String usrpw;
    public String cookie;
    public Bitmap catchaBitmap;
    public String captha_img_filename;
    public String captcha_code;

    public String iptime_ip;
    public String iptime_subnet;
    public String iptime_dhcp;

    public WizardData() {
        init();
    }
    /**
     * Resets only the flags and counters listed here. The strings, item, mScanList, firm_version,
     * isRouterMode and bPPPoE_Conn_Success keep their earlier values. network_list and
     * dhcpInSameNetwork are replaced by new objects, so references taken before still see the old
     * data.
     */
    public void init(){
        loginType = -1;
         wan_type = -1;
         lanwan_samenet = -1;
         bIsAP_Router = false;
         bInternetSettingAuto =false;
         bAuto_Internet_Detected = false;
         bPPPoE_Auth_Fail = false;
         bInitial_IP_Conflict = false;
         bInitial_WANPort_Connected = false;
         bInternetConnectionOK = false;
         g_bFinishWizard = false;
        network_list = new ArrayList<NetworkElem>();
        dhcpInSameNetwork= new DHCPInSameNetwork();
        useServiceCgi = -1;
        reboot_time = -1;
    }
    /**
     * Data model for neighbor network.
     *
     */
    public static class NetworkElem{
        public String type;
        public String supportIUX;
        public int port;

        public String model;
        public String hostName;
        public String ipaddr;
    }


    /**
     * Data model for network settings in the same network.
     *
     */
    public class DHCPInSameNetwork{
        /**
         * This is an inner class, so each instance is tied to the WizardData that created it in
         * init.
         */
        boolean bDhcp=false;

        public String ip;
        public String subnet;
        public String gateway;
        public String internet;
        public String dns;
        public String sdns;

        /**
         * Requires only ip, subnet, gateway and internet to be non-null. Empty strings pass, and
         * dns, sdns and bDhcp are not checked.
         */
        public boolean hasRequiredFields(){
            if(ip == null)
                return false;
            if(subnet == null)
                return false;
            if(gateway == null)
                return false;
            if(internet == null)
                return false;
            return true;
        }
        /**
         * Clears this object in place, while WizardData.init replaces it with a new one.
         */
        public void init(){
            bDhcp=false;
            ip = null;
            subnet = null;
            gateway = null;
            dns = null;
            sdns = null;
            internet = null;
        }
    }

}
