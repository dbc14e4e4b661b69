/*
 * Holds static animation tables: each array ending in Index or Inx lists image resource ids in
 * play order, and the array declared right after it holds one duration value per frame at the same
 * position. Callers pass a pair together, as CaptchaRefreshHanderClass does with waitingAuthIndex
 * and waitingAuthDur for its relogin wait screen, or failIndex and failDur for its error screen,
 * both through mMain.showCommonUI. Every pair here has equal lengths, so adding, removing or
 * reordering a frame means editing both arrays of its pair in step.
 */
package kr.co.torrorex.iptime_smart_wizard;

/**
 * Has no methods or instance state; every member is a static array read through the class name.
 */
public class AniFrame {
	
	public static int[] greetingInx = { 
		R.drawable.ani_greeting_01,
		R.drawable.ani_greeting_02,
		R.drawable.ani_greeting_03,
		R.drawable.ani_greeting_04,
		R.drawable.ani_greeting_05,
		R.drawable.ani_greeting_06 };
	/**
	 * Six frames at 300 each, 1800 in all for one pass.
	 */
	public static int[] greetingDur = { 300, 300, 300, 300, 300, 300 };
	
	public static int[] powerInx = { 
		R.drawable.ani_power_01,
		R.drawable.ani_power_02,
		R.drawable.ani_power_03,
		R.drawable.ani_power_04,
		R.drawable.ani_power_05,
		R.drawable.ani_power_06,
		R.drawable.ani_power_07,
		R.drawable.ani_power_08,
		R.drawable.ani_power_09,
		R.drawable.ani_power_10,
		R.drawable.ani_power_11,
		R.drawable.ani_power_12,
		R.drawable.ani_power_13,
		R.drawable.ani_power_14 };
	/**
	 * Frames 2, 4, 6 and 14 hold for 2000 and the other ten for 1000, so one pass sums to 18000.
	 */
	public static int[] powerDur = {1000, 2000, 1000, 2000, 1000, 2000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 2000};	
	
	
	public static int[] waitingIndex = { 
		R.drawable.ani_waiting_01,
		R.drawable.ani_waiting_02,
		R.drawable.ani_waiting_03,
		R.drawable.ani_waiting_04,
		R.drawable.ani_waiting_05,
		R.drawable.ani_waiting_06, 
		R.drawable.ani_waiting_07,
		R.drawable.ani_waiting_08,
		R.drawable.ani_waiting_09,
		R.drawable.ani_waiting_10,
		R.drawable.ani_waiting_11,
		R.drawable.ani_waiting_12,
		R.drawable.ani_waiting_13,
		R.drawable.ani_waiting_14 };
	/**
	 * Fourteen equal 300 steps, matching the fourteen waiting frames.
	 */
	public static int[] waitingDur = { 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300 };
	
	
	/**
	 * Shown while CaptchaRefreshHanderClass.prepareLogin runs its relogin thread.
	 */
	public static int[] waitingAuthIndex = { 
		R.drawable.ani_waiting_auth_01,
		R.drawable.ani_waiting_auth_02,
		R.drawable.ani_waiting_auth_03,
		R.drawable.ani_waiting_auth_04,
		R.drawable.ani_waiting_auth_05,
		R.drawable.ani_waiting_auth_06,
		R.drawable.ani_waiting_auth_07,
		R.drawable.ani_waiting_auth_08,
		R.drawable.ani_waiting_auth_09,
		R.drawable.ani_waiting_auth_10,
		R.drawable.ani_waiting_auth_11,
		R.drawable.ani_waiting_auth_12 };
	/**
	 * Twelve entries to match the twelve auth-wait frames.
	 */
	public static int[] waitingAuthDur = { 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300 };
	
	
	
	public static int[] wifisuccessIndex = { 
		R.drawable.ani_wifi_success_01,
		R.drawable.ani_wifi_success_02,
		R.drawable.ani_wifi_success_03,
		R.drawable.ani_wifi_success_04,
		R.drawable.ani_wifi_success_05,
		R.drawable.ani_wifi_success_06,
		R.drawable.ani_wifi_success_07,
		R.drawable.ani_wifi_success_08,
		R.drawable.ani_wifi_success_09,
		R.drawable.ani_wifi_success_10,
		R.drawable.ani_wifi_success_11,
		R.drawable.ani_wifi_success_12, 
		R.drawable.ani_wifi_success_13,
		R.drawable.ani_wifi_success_14,
		R.drawable.ani_wifi_success_15};
	/**
	 * Fifteen entries, one per wifi success frame; adding a sixteenth frame needs a sixteenth
	 * value here.
	 */
	public static int[] wifisuccesshDur = { 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300,300 ,300,300};
	
	
	/**
	 * Shown by CaptchaRefreshHanderClass when relogin fails with a code other than 200 or 502, or
	 * when the captcha image cannot be loaded.
	 */
	public static int[] failIndex = { 
		R.drawable.ani_fail_01, 
		R.drawable.ani_fail_02		
	 };
	/**
	 * Two frames held 900 each, so the pair alternates every 900.
	 */
	public static int[] failDur = { 900, 900 };
	
	/**
	 * Plays frames 01 to 10 once, then repeats 09 and 10 nine more times, then plays 29, 30 and 31
	 * followed by four more 30/31 pairs, 39 entries in all; resource ids may appear more than
	 * once.
	 */
	public static int[] resetIndex = { 
			R.drawable.ani_reset_01, 
			R.drawable.ani_reset_02, 
			R.drawable.ani_reset_03,
			R.drawable.ani_reset_04,
			R.drawable.ani_reset_05,
			R.drawable.ani_reset_06,
			R.drawable.ani_reset_07,
			R.drawable.ani_reset_08,
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10,
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10, 
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10,
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10,
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10,
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10,
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10,
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10, 
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10,
			R.drawable.ani_reset_09,
			R.drawable.ani_reset_10,
			R.drawable.ani_reset_29,
			R.drawable.ani_reset_30,
			R.drawable.ani_reset_31,
			R.drawable.ani_reset_30, 
			R.drawable.ani_reset_31,
			R.drawable.ani_reset_30,
			R.drawable.ani_reset_31,
			R.drawable.ani_reset_30,
			R.drawable.ani_reset_31,
			R.drawable.ani_reset_30,
			R.drawable.ani_reset_31};
	/**
	 * Rows map onto resetIndex: the first eight values time frames 01 to 08, the next twenty (12
	 * then 8) give 200 to each entry of the 09/10 alternation for 4000 in total, and the last
	 * eleven give 1000 to frame 29 and each following 30/31 entry.
	 */
	public static int[] resetDur = { 1000, 2000, 2000, 1000, 2000, 1000, 1000,1000,
		200,200,200,200, 200, 200, 200, 200,200,200,200,200,	
		200,200,200,200, 200, 200, 200, 200,
		1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,1000,1000,1000};
	
	

	public static int[] wanconnIndex = { 
		R.drawable.ani_wan_conn_01,
		R.drawable.ani_wan_conn_02,
		R.drawable.ani_wan_conn_03,
		R.drawable.ani_wan_conn_04,
		R.drawable.ani_wan_conn_05,
		R.drawable.ani_wan_conn_06,
		R.drawable.ani_wan_conn_07,
		R.drawable.ani_wan_conn_08 };
	/**
	 * The first frame holds 1000, the six middle frames 500 each and the last 2000, so one pass
	 * sums to 6000.
	 */
	public static int[] wanconnDur = { 1000, 500, 500, 500, 500, 500, 500,2000  };

	public static int[] lanconnIndex = { 
		R.drawable.ani_lan_conn_01,
		R.drawable.ani_lan_conn_02,
		R.drawable.ani_lan_conn_03,
		R.drawable.ani_lan_conn_04,
		R.drawable.ani_lan_conn_05,
		R.drawable.ani_lan_conn_06};
	/**
	 * Uneven timing: 1000, then 2000, then steps that shrink from 300 to 100.
	 */
	public static int[] lanconnDur = { 1000, 2000, 300, 200, 200, 100 };
	
	
	
	/**
	 * These frames come from R.mipmap rather than R.drawable like every other table, so they must
	 * stay in the mipmap resources.
	 */
	public static int[] wanportIndex = { 
		R.mipmap.ani_wan_port_01,
		R.mipmap.ani_wan_port_02,
		R.mipmap.ani_wan_port_03,
		R.mipmap.ani_wan_port_04 };
	/**
	 * Four frames at 300 each.
	 */
	public static int[] wanportDur = { 300, 300, 300, 300  };
	
	

	public static int[] intersearchIndex = { 
		R.drawable.ani_inter_search_01,
		R.drawable.ani_inter_search_02,
		R.drawable.ani_inter_search_03,
		R.drawable.ani_inter_search_04,
		R.drawable.ani_inter_search_05,
		R.drawable.ani_inter_search_06,
		R.drawable.ani_inter_search_07,
		R.drawable.ani_inter_search_08  };
	/**
	 * Eight equal 300 steps for the eight search frames.
	 */
	public static int[] intersearchDur = { 300, 300, 300, 300, 300,300,300,300 };
	
	public static int[] wizardintersucIndex = { 
		R.drawable.ani_wizard_inter_suc_01,
		R.drawable.ani_wizard_inter_suc_02,
		R.drawable.ani_wizard_inter_suc_03,
		R.drawable.ani_wizard_inter_suc_04,
		R.drawable.ani_wizard_inter_suc_05,
		R.drawable.ani_wizard_inter_suc_06,
		R.drawable.ani_wizard_inter_suc_07,
		R.drawable.ani_wizard_inter_suc_08,
		R.drawable.ani_wizard_inter_suc_09,
		R.drawable.ani_wizard_inter_suc_10,
		R.drawable.ani_wizard_inter_suc_11, 
		R.drawable.ani_wizard_inter_suc_12 };
	/**
	 * Twelve entries to match the twelve frames above.
	 */
	public static int[] wizardintersucDur = { 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300 };
		
	public static int[] pppoeconnIndex = { 
		R.drawable.ani_pppoe_conn_01,
		R.drawable.ani_pppoe_conn_02,
		R.drawable.ani_pppoe_conn_03,
		R.drawable.ani_pppoe_conn_04,
		R.drawable.ani_pppoe_conn_05,
		R.drawable.ani_pppoe_conn_06, 
		R.drawable.ani_pppoe_conn_07,
		R.drawable.ani_pppoe_conn_08,
		R.drawable.ani_pppoe_conn_09,
		R.drawable.ani_pppoe_conn_10,
		R.drawable.ani_pppoe_conn_11,
		R.drawable.ani_pppoe_conn_12};
	/**
	 * Twelve equal 300 steps for the PPPoE frames.
	 */
	public static int[] pppoeconnDur = { 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300 };
			
	
	public static int[] dnslookupIndex = { 
		R.drawable.ani_dns_lookup_01,
		R.drawable.ani_dns_lookup_02,
		R.drawable.ani_dns_lookup_03,
		R.drawable.ani_dns_lookup_04,
		R.drawable.ani_dns_lookup_05,
		R.drawable.ani_dns_lookup_06,
		R.drawable.ani_dns_lookup_07,
		R.drawable.ani_dns_lookup_08,
		R.drawable.ani_dns_lookup_09,
		R.drawable.ani_dns_lookup_10,
		R.drawable.ani_dns_lookup_11,
		R.drawable.ani_dns_lookup_12,
		R.drawable.ani_dns_lookup_13,
		R.drawable.ani_dns_lookup_14 };
	/**
	 * Fourteen equal 300 steps, 4200 per pass.
	 */
	public static int[] dnslookupDur = { 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300 };
	
	public static int[] internetsucIndex = { 
		R.drawable.ani_internet_suc_01,
		R.drawable.ani_internet_suc_02,
		R.drawable.ani_internet_suc_03,
		R.drawable.ani_internet_suc_04,
		R.drawable.ani_internet_suc_05,
		R.drawable.ani_internet_suc_06,
		R.drawable.ani_internet_suc_07,
		R.drawable.ani_internet_suc_08,
		R.drawable.ani_internet_suc_09,
		R.drawable.ani_internet_suc_10,
		R.drawable.ani_internet_suc_11,
		R.drawable.ani_internet_suc_12,
		R.drawable.ani_internet_suc_13  };
	/**
	 * Thirteen entries to match the thirteen success frames.
	 */
	public static int[] internetsucDur = { 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300, 300 };
	
	public static int[] internetfailIndex = { 
			R.drawable.ani_internet_fail_01,
			R.drawable.ani_internet_fail_02};
	/**
	 * Two frames at 500 each, alternating faster than failDur's 900.
	 */
	public static int[] internetfailDur = { 500, 500 };
	
}
