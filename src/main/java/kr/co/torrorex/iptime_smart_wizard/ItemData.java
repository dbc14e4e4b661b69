/*
 * Holds plain data for one router or network entry: its model, the current SSID and new SSID/key
 * for each band, per-band completion flags, and fields for a scanned network. It has no logic of
 * its own.
 */
package kr.co.torrorex.iptime_smart_wizard;

public class ItemData {
    public String modelName;
    public String SSID_2GHz;
    public String SSID_5GHz;
    public String SSID_5GHz_2;
    public String SSID_6GHz;
    public String new_2GHz_SSID;
    public String new_2GHz_KEY;
    public String new_5GHz_SSID;
    public String new_5GHz_KEY;
    public String new_5GHz_SSID_2;
    public String new_5GHz_KEY_2;
    public String new_6GHz_SSID;
    public String new_6GHz_KEY;
    public String SSID_2GHz_MAC;
    public String SSID_5GHz_MAC;
    public boolean has11Be_mode_2g;
    public boolean has11Be_mode_5g;
    public boolean has11Be_mode_5g2;
    /**
     * These flags start false for each new item.
     */
    public boolean bis2GHz_set_complete = false;
    public boolean bis5GHz_set_complete = false;
    public boolean bis5GHz_set_complete_2 = false;
    public boolean bis6GHz_set_complete = false;

    /**
     * The fields from here down describe one scanned network entry.
     */
    public String SSID;                // SSID 정보
    public String authdesc;                // Security Authentication
    public int connectionType; // connection info
    public int signalQuality;            // signal quality
    public int frequency;                // wifi 주파수
    public String BSSID;            // AP Mac Address
    public String password;                // password
    public boolean isSetupSSID;        // 설정 가능한 Ssid 인지 리스트에 보여질 Ssid인지를 구분
    public boolean bIsSupportIUX;                // IUX 지원 유무
    public int router_type;
}
