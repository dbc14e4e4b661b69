/*
 * Lets the user pick a new LAN address for the router when it conflicts with the network or shares
 * the WAN range, then applies it. onActivityCreated fills the form and computes a recommended
 * address. The next button runs prepareChangeIPAddr, which validates the entry step by step and
 * starts ActionThread. The thread sends the change over one of two request styles, may wait for a
 * reboot and reconnect, stores the result code in connectionResult and posts showUI to the
 * activity handler, which moves on or shows an error. While the view exists, imgUpdate alternates
 * two pictures every 500 ms.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChangeIPAddress extends PageFragment implements View.OnClickListener{
	
	MainActivity mMain;
	
	ImageView imageView, auto_set_img;
	LinearLayout auto_set_layout;
	TextView message, currentip;
	EditText ipaddr;
	ActionThread actionThread;
	
	final int QUERY_CHANGE_IP = 0;
	
	String title, titleDesc;
	
	/**
	 * Stays -1 until ActionThread writes the final code just before posting showUI, so showUI
	 * always reads the value of the latest run.
	 */
	private int connectionResult = -1;
	private int[] imageChange;
	/**
	 * Selects which of the two imageChange frames is shown, toggled between 0 and 1 by imgUpdate.
	 */
	private int imgIndex = 0;
	/**
	 * Reset to false in onActivityCreated so that onResume schedules imgUpdate only once per
	 * created view.
	 */
	private boolean bResumed = false;
	boolean bUseRecommendedIP = true;	//default: 기본적으로는 추천IP로 설정되도록 함..
	
	String confirmIP;	//유효성체크후 확정된 IP
	String recommandedIP;	//추천 IP
	/**
	 * Each array holds four octets, and -1 marks an octet that was never parsed; a source with
	 * fewer than four parts leaves the rest at -1.
	 */
	int[] ip = {-1, -1, -1, -1};
	int[] netmask = {-1, -1, -1, -1};
	int[] change_ip = {-1, -1, -1, -1};	//입력한 IP
	

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if(context instanceof Activity)
			mMain = (MainActivity)context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.change_ip_address, container, false);
		
		ipaddr = v.findViewById(R.id.ipaddr);
		auto_set_layout = v.findViewById(R.id.auto_set_layout);
		message = v.findViewById(R.id.message);
		currentip = v.findViewById(R.id.currentip);
		auto_set_layout.setOnClickListener(this);
		auto_set_img = v.findViewById(R.id.auto_set_img);
		
		imageView = v.findViewById(R.id.imageView);
		
		connectionResult = -1;
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//타이틀 및 문단 설정..
		title = "ipTIME의 IP주소 변경";
		if(mMain.g.bInitial_IP_Conflict)
			titleDesc = "내부 네트워크 IP주소 변경";
		else
			titleDesc = "공유기 모드 IP주소 변경";
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(true, true, false);
		
		currentip.setText(mMain.g.iptime_ip!=null ? mMain.g.iptime_ip : "");
		
		bResumed = false;
		imageChange = new int[2];
		if(mMain.g.bInitial_IP_Conflict) {
			imageChange[0] = R.drawable.noti_connected_other_1;
			imageChange[1] = R.drawable.noti_connected_other_2;
			
			message.setText("네트워크에 IP주소 충돌이 발견되었습니다.\n정상적인 인터넷 연결을 위해서는 IP주소 변경이 필요합니다.");
		} else {
			imageChange[0] = R.drawable.lan_wan_same_1;
			imageChange[1] = R.drawable.lan_wan_same_2;
			
			message.setText("내 네트워크가 WAN과 동일한 네트워크 범위로 설정되어 있습니다.\n공유기 모드로 사용하기 위해 내 네트워크를 WAN과 다른 네트워크로 설정해야 됩니다.");
		}
		
		imageView.setImageResource(imageChange[0]);
		
		//"IP 주소 자동설정" 초기화...
		bUseRecommendedIP = true;
		auto_set_img.setImageResource(R.drawable.btn_bcheck_check);
		ipaddr.setEnabled(false);
		
		//서브넷마스크 (값이 없으면 기본값 사용)
		String netmask_string = "255.255.255.0";
		if(mMain.g.iptime_subnet!=null)
			netmask_string = mMain.g.iptime_subnet;
		
		//1. 현재 IP주소를 숫자로 변환
		String[] ip_string = mMain.g.iptime_ip!=null ? mMain.g.iptime_ip.split("\\.") : null;
		// Only the first four dot-separated parts are read, and a null current address leaves ip
		// all -1.
		for(int i=0; ip_string!=null && i<ip_string.length && i<4; i++) {
			ip[i] = Integer.parseInt(ip_string[i]);
		}
		
		//2. 추천 IP주소를 설정해서 내 텍스트박스에 넣음..
		int[] recommandIP = {-1, -1, -1, -1};
		// Outside router mode, or in the conflict case, the recommendation keeps the current first
		// three octets and only searches for a free last octet.
		if(!mMain.g.isRouterMode || mMain.g.bInitial_IP_Conflict) {
			/*
			 * 공유기 모드가 아니거나 IP 충돌인 경우:
			 * 현재 대역에서 사용중이지 않은 마지막 자리를 250부터 찾음
			*/ 
			ArrayList<Integer> usedLastOctets = new ArrayList<Integer>();
			if(mMain.g.network_list.size() > 0) {
				for(int i=0; i<mMain.g.network_list.size(); i++) {
					WizardData.NetworkElem rn = mMain.g.network_list.get(i);
					if(rn.ipaddr!=null) {
						String[] ap_string = rn.ipaddr.split("\\.");
						if(ap_string != null && ap_string.length==4) {	//XXX.XXX.XXX.XXX
							try {
								int body = Integer.parseInt(ap_string[3]);
								usedLastOctets.add(body);
							} catch (Exception e) {
							}
						}
					}
				}
			}
			int idxIP = 250;
			// Counts down from 250 and skips the router's own last octet and any last octet seen
			// in network_list. For example, with ip[3]=250 and 249 in use, it stops at 248; if
			// 2..250 are all taken, it ends at 1.
			while(idxIP > 1) {
				if(idxIP==ip[3] || usedLastOctets.contains(idxIP)) {	//250부터 Down count..
					idxIP--;	//현재 IP와 같거나, 네트워크 목록에 포함된 IP인 경우 IP-1 확인..
					continue;
				} else {
					break;
				}
			}
			recommandIP[0] = ip[0];
			recommandIP[1] = ip[1];
			recommandIP[2] = ip[2];
			recommandIP[3] = idxIP;
		} else {
			//서브넷마스크를 숫자로 변환
			String[] netmask_parts = netmask_string.split("\\.");
			// netmask is filled only here, which is the same router-mode, no-conflict case in
			// which prepareChangeIPAddr later compares subnets.
			for(int i=0; netmask_parts!=null && i<netmask_parts.length && i<4; i++) {
				netmask[i] = Integer.parseInt(netmask_parts[i]);
			}
			
			//현재 네트워크의 브로드캐스트 주소 + 2
			int ip_org = (ip[0] & netmask[0]) | ((~netmask[0])&0xFF);
			ip_org = ip_org << 8;
			ip_org = ip_org | ((ip[1]&netmask[1]) | ((~netmask[1])&0xFF));
			ip_org = ip_org << 8;
			ip_org = ip_org | ((ip[2]&netmask[2]) | ((~netmask[2])&0xFF));
			ip_org = ip_org << 8;
			ip_org = ip_org | ((ip[3]&netmask[3]) | ((~netmask[3])&0xFF));
			ip_org += 2;
			// The cast binds before & 0xFF, so each octet comes out as 0..255 even when the top
			// bit makes ip_org negative.
			recommandIP[0] = (byte)(ip_org>>24)&0xFF;
			recommandIP[1] = (byte)(ip_org>>16)&0xFF;
			recommandIP[2] = (byte)(ip_org>>8)&0xFF;
			recommandIP[3] = (byte)(ip_org)&0xFF;
		}
		String ip_recommand = String.format("%d.%d.%d.%d", recommandIP[0], recommandIP[1], recommandIP[2], recommandIP[3]);
		recommandedIP = ip_recommand;	//추천 IP값 저장
		ipaddr.setText(ip_recommand);	//화면에 추천 IP 설정..
		
		
	}
	
	@Override
	public void fireButtonEvent(boolean isNext) {
		// Next checks the Wi-Fi link before validating. Back returns to the network info page in
		// the conflict case and to the internet setting type page otherwise.
		if(isNext) {
	        if(!mMain.checkWiFIConnection()) {
	            return;
	        }
			prepareChangeIPAddr();
		}else {
			if(mMain.g.bInitial_IP_Conflict)
				mMain.movePage(MainActivity.PAGE_NETWORK_INFO, false);
			else
				mMain.movePage(MainActivity.PAGE_INTERNET_SETTING_TYPE, false);
		}
	}
	
	@Override
	public void fireCommonUIButtonEvent(int checkState, int conf) {

		// Restores this page's title, buttons and form after the shared waiting or error screen is
		// dismissed.
		mMain.setTitle(title, titleDesc);
		mMain.setButtonStatus(true, true, false);
		mMain.showCommonUI(false, null, null, null, false);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.auto_set_layout:
			// Checking the box again puts back the recommended address and discards any manual
			// edit. Unchecking only unlocks the field and keeps its current text.
			bUseRecommendedIP = !bUseRecommendedIP;
			if(bUseRecommendedIP) {
				auto_set_img.setImageResource(R.drawable.btn_bcheck_check);
				ipaddr.setText(recommandedIP);
				ipaddr.setEnabled(false);
			}
			else {
				auto_set_img.setImageResource(R.drawable.btn_bcheck_uncheck);
				ipaddr.setEnabled(true);
			}
			break;
		}
	}
	
	//IP 주소변경 요청 하기..
	public void prepareChangeIPAddr() {
		
		//화면에 적힌 값....
		String strIPAddress = ipaddr.getText().toString();

		boolean bCheckIP = true;
		
		//1. 주소값체크를 위한 함수 호출전에, 빈 값이 들어오는 경우 예외처리..
		if(ipaddr.length() <= 0) {
			//IP주소를 입력하라고 팝업 띄우기....
			mMain.showPopup("알림", "변경할 IP주소를 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		}else if(strIPAddress.equals(mMain.g.iptime_ip)) {
			//현재 IP와 동일한 값 입력 체크
			mMain.showPopup("알림", "IP주소를 변경해야 합니다.", MainActivity.POPUP_OPTION_ERROR, null);
			return;
		} else {
			bCheckIP = true;
		}
		
		if(bCheckIP) {
			//2. 입력한 IP주소에 대한 유효성 검사를 수행..
			change_ip[0] = -1;
			change_ip[1] = -1;
			change_ip[2] = -1;
			change_ip[3] = -1;
			// checkValidIP fills change_ip with the parsed octets, and step 4 depends on those
			// values; that is why they are reset to -1 first.
			if(!WiFiManger_NetApply.checkValidIP(strIPAddress, change_ip)) {
				//잘못된 범위의 IP주소입니다.
				mMain.showPopup("알림", "잘못된 범위의 IP주소 입니다.", MainActivity.POPUP_OPTION_ERROR, null);
				return;
			} else {
				bCheckIP = true;
			}
		}
		
		if(bCheckIP) {
			//3. 입력한 IP주소가 이미 사용중(단말)인지 체크 => 그러면 안됨..!!

			boolean bDuplicatedIP = false;
			if(mMain.g.network_list != null && mMain.g.network_list.size() > 0) {
				for(WizardData.NetworkElem rn : mMain.g.network_list) {
					// An exact string match against each device address; differently written forms
					// of one address are not caught.
					if(strIPAddress.equals(rn.ipaddr)) {
						bDuplicatedIP = true;
					}
				}
			}

			if(bDuplicatedIP) {
				//사용중인 IP주소입니다. 다른 IP주소를 입력하세요.
				mMain.showPopup("알림", "사용 중인 IP주소 입니다. 다른 IP주소를 입력하세요.", MainActivity.POPUP_OPTION_ERROR, null);
				return;
			} else {
				bCheckIP = true;
			}

		}
		
		if(bCheckIP) {
			//4. 공유기 모드에서 입력한 IP주소가 WAN과 겹치는 네트워크 대역에 있는지 확인
			//	-> 안내문구와 함께, "자동설정"을 사용하도록 유도
			if(mMain.g.isRouterMode && !mMain.g.bInitial_IP_Conflict) {
				// Masks both the current address and the entered address with netmask, octet by
				// octet. Equal results mean the entry is still in the range this page must move
				// away from.
				if( (ip[0]&netmask[0]) == ((change_ip[0]&netmask[0]))  &&
					(ip[1]&netmask[1]) == ((change_ip[1]&netmask[1]))  &&
					(ip[2]&netmask[2]) == ((change_ip[2]&netmask[2]))  &&
					(ip[3]&netmask[3]) == ((change_ip[3]&netmask[3]))  ) {
					//같은대역이다..
					bCheckIP = false;
					
					mMain.showPopup("알림", "WAN과 동일한 네트워크 입니다.\n'IP주소 자동설정' 옵션사용을 권장합니다.", MainActivity.POPUP_OPTION_ERROR, null);
				}
			}
			
		}
		
		if(bCheckIP) {
			//마지막.. 유효성 검사 모두 통과됨...
			confirmIP = strIPAddress;
			actionThread = new ActionThread(QUERY_CHANGE_IP);
			actionThread.start();
			

			//화면 갱신...
			mMain.setButtonStatus(false, false, false);
			mMain.setTitle("ipTIME의 IP주소 변경", "현재 설정중인 ipTIME의 IP주소 변경");
			mMain.showCommonUI(true, "ipTIME의 IP주소를 변경하고 있습니다.", AniFrame.waitingIndex, AniFrame.waitingDur, false);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!bResumed) {
			mMain.mHandler.postDelayed(imgUpdate, 500);
		}
		bResumed = true;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// imgUpdate reposts itself indefinitely, so it has to be removed here or it would keep
		// touching a destroyed view.
		mMain.mHandler.removeCallbacks(imgUpdate);
	}
	
	final Runnable showUI = new Runnable() {
		public void run() {
			mMain.setTitle(title, titleDesc);
			mMain.setButtonStatus(true, true, false);
			mMain.showCommonUI(false, null, null, null, false);
			
			// 200 saves confirmIP as the router's address and opens the result page. For 502,
			// login types 3 and 4 refresh the captcha and other types get the common error screen.
			// Any other code shows the error screen, unless the Wi-Fi check fails, in which case
			// it returns at once.
			switch(connectionResult) {
			case 200:	//통신 성공.. -> 다음 화면으로 이동
				//변경된 IP주소 저장
				mMain.g.iptime_ip = confirmIP;	 
				
				//다음 페이지로 이동..
				mMain.movePage(MainActivity.PAGE_CHANGE_IP_ADDRESS_RESULT,  true);
				break;
			case 502:	//CAPTCHA Page Case..

				if(mMain.g.loginType == 3 || mMain.g.loginType == 4) {
					//captcha 갱신
					mMain.showCaptchaRefresh();
				} else {
					//에러메시지를 띄워주어야 함..
					if(!mMain.checkWiFIConnection()) {
						return;
					}
					
					mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
					mMain.setButtonStatus(false, true, false);
					mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
				}
				break;
			default:	//통신 실패..
				if(!mMain.checkWiFIConnection()) {
					return;
				}
				
				mMain.setTitle(mMain.getString(R.string.common_err_title), mMain.getString(R.string.common_err_sub_title));
				mMain.setButtonStatus(false, true, false);
				mMain.showCommonUI(true, mMain.getString(R.string.common_err_desc), AniFrame.failIndex, AniFrame.failDur, false);
				break;
			}
			
		}//end run..
	};
	
	final Runnable imgUpdate = new Runnable() {
		public void run() {
			imgIndex = imgIndex==0?1:0;
			imageView.setImageResource(imageChange[imgIndex]);
			
			// Reschedules itself, so frames alternate every 500 ms from the first post in onResume
			// until onDestroyView.
			mMain.mHandler.postDelayed(imgUpdate, 500);
		}
	};
	
	class ActionThread extends Thread {
		public int nQueryMode;
		
		ActionThread(int queryMode) {
			nQueryMode = queryMode; 
		}
		
		/**
		 * Runs off the UI thread because it blocks on network calls and on sleeps of up to 100 s
		 * plus 90 s. It reports back only through connectionResult and the handler post at the
		 * end.
		 */
		public void run() {
			long queryTime;
			queryTime = System.currentTimeMillis();
			
			ResponseData rdata = new ResponseData();
			//IP 주소값 변경
			if(mMain.g.useServiceCgi == 1) {
				int nErrorCode = 0;

				//명령 실행
				String netmask_string = "255.255.255.0";	//Setup SSID 모드이거나 값이 없으면 255.255.255.0 사용
				if(!mMain.g.item.isSetupSSID && mMain.g.iptime_subnet!=null)
					netmask_string = mMain.g.iptime_subnet;
				nErrorCode = WiFiManager.serviceChangeIPAddress(mMain, confirmIP, netmask_string, null, mMain.g.item.isSetupSSID);
				// An error code of 0 becomes 200, and any other code is kept as the result.
				rdata.http_code = (nErrorCode == 0 ? 200 : nErrorCode);
				
				//변경된 IP에 맞게 DHCP 범위 설정 (수동 설정이 아닌 경우)
				if(nErrorCode == 0) {
					WiFiManager.setServiceDhcpdRangeIfNotManual(mMain, confirmIP, netmask_string);
					
					if(mMain.g.item.isSetupSSID) {
						// In Setup SSID mode only the WAN interface is reloaded, and its reply
						// does not change the result.
						WiFiManager.callServiceRequest(mMain, "network/interface/wan1/reload ", null, rdata, -1);	//딱히 응답부분을 별도로 분석하지 않아도 될 듯..
					} else {
						//재부팅한다..
						rdata.clear();
						int resCode = WiFiManager.callServiceRequest(mMain, "reboot/now", null, rdata, -1);
						// After a 200 reply, a non-null "result" in the reboot answer means
						// success, and an "error" field sets the code from the router's error. A
						// -1027 reply is also treated as success with an empty body.
						if(resCode==200) {
							try {
								JSONObject jsonObj = new JSONObject(rdata.bodyData);
								if(!jsonObj.isNull("result")) {
									rdata.http_code = 200;
								} else {
									if(!jsonObj.isNull("error")) {
										rdata.http_code = WiFiManager.getSerivceErrorCode(jsonObj);
									}
								}
								
							} catch(Exception ex) {
							}
						} else if(resCode == -1027) {
							rdata.http_code = 200;
							rdata.bodyData = "";
						}
					}
					
				}
			} else {
				String queryString = null;
				if(mMain.g.item.isSetupSSID) {
					queryString = String.format("net_apply.cgi?act=lan_setup&cmd=lan_config&ip=%s&mask=255.255.255.0&onthefly=1", confirmIP);
				} else {
					queryString = String.format("net_apply.cgi?act=lan_setup&cmd=lan_config&ip=%s&mask=%s", confirmIP, mMain.g.iptime_subnet!=null ? mMain.g.iptime_subnet : "255.255.255.0");
				}
				WiFiManager.getCommonQueryPlaintext(mMain, queryString, rdata);
			}
				
			// Success means a 200 with a body, or -1 when the request is marked as sent.
			if(	(rdata.http_code == 200 && rdata.bodyData != null) ||
				(rdata.http_code == -1 && rdata.bSendOK) )
			{
				if(!mMain.g.item.isSetupSSID) {
					//1. 연결을 끊고, 재부팅 대기 후 다시 접속 시도..
				    WiFiManager.disconnectFromSSID(mMain);
					
					// reboot_time is in seconds. For example, 45 gives 45000 ms and 120 gives
					// 120000, capped to 100000. Routers detected by isEcosRouter wait a fixed 10 s
					// instead.
					int rebootDelayTime = 60000;	//default 60s
					if(mMain.g.reboot_time > 0)
						rebootDelayTime = mMain.g.reboot_time*1000;	//to msec
					if(rebootDelayTime >= 100000)	//최대 100초로 제한..
						rebootDelayTime = 100000;
					try {
						if(WiFiManger_NetApply.isEcosRouter(mMain))
							Thread.sleep(10000);
						else
							Thread.sleep(rebootDelayTime);
					} catch(Exception ex) {}
					
					long connectingStart = System.currentTimeMillis();
					// Retries connectToSSID every second until it returns 0 or 90 s pass; the
					// result code is not changed either way.
					while(System.currentTimeMillis() - connectingStart <= 90000) {	//최대 90초 동안 접속 시도..
						if(WiFiManager.connectToSSID(mMain, mMain.g.item) == 0) {
							//접속 성공..
							break;
						} else {
							try {
								//1초 sleep
								Thread.sleep(1000);
							} catch(Exception ex) {}
						}
					}
				} else {
					//WiFi설정모드(Setup SSID)에서,
					if(mMain.g.isRouterMode && !mMain.g.bInitial_IP_Conflict) {
						//공유기모드인 경우 : WAN을 동적 IP로 설정..
						if(mMain.g.useServiceCgi == 1)
							WiFiManger_NetApply.setDynamic(mMain, true);
						else {
							ResponseData rdata2 = new ResponseData(); 
							WiFiManager.getCommonQueryPlaintext(mMain, "net_apply.cgi?act=wan_setup&wan_name=wan1&wan_type=dynamic", rdata2);
						}
					}
				}
			}
			
			//IP 주소충돌 페이지에서 진입한 경우, WAN 포트 연결 상태를 다시 확인..
			if(mMain.g.bInitial_IP_Conflict) {
				
				if(mMain.g.useServiceCgi == 1) {
					// Any value other than 1 counts as not connected.
					mMain.g.bInitial_WANPort_Connected = (WiFiManager.getWanConnected(mMain)==1);	//1이 아닌 값은 false(미연결로 처리)
				} else {
					//HashMap에 값을 저장해서 사용..
					HashMap<String,String> mapResult = new HashMap<String,String>();
					String queryString = String.format("info.cgi?act=net_info%s", mMain.g.item.isSetupSSID?"&iptime_setup=1":"");
					
					int queryResult = WiFiManager.getCommonQuery(mMain, queryString, mapResult);
					// If the query does not return 200, bInitial_WANPort_Connected keeps its
					// previous value.
					if(queryResult == 200) {
						
						String wan_status = mapResult.get("wan_status"); if(wan_status==null) wan_status = "";
						
						//"wan_status"가 connected가 아니면 미연결로 처리한다.
						if(wan_status.equals("connected"))
							mMain.g.bInitial_WANPort_Connected = true;
						else
							mMain.g.bInitial_WANPort_Connected = false;
					}
				}
			}
			
			//1초 이내에 끝난 경우 1.5초 추가 대기
			if(System.currentTimeMillis() - queryTime <= 1000) {
				try {
					Thread.sleep(1500);
				} catch(Exception ex) {}
			}
			
			//화면 전환..
			connectionResult = rdata.http_code;
			mMain.mHandler.post(showUI);
			

		}
	}
	
}
