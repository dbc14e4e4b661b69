/*
 * Holds one channel's number, frequency and label, the SSIDs counted and listed on it, and an
 * optimal flag.
 */
package kr.co.torrorex.iptime_smart_wizard;

public class ChannelData {
	public String channel_number;
	public String frequency;
	public String display_nummber;
	public int countOfSSIDinChannel = 0;
	public StringBuffer occupiedSSIDList = new StringBuffer("");
	public boolean bIsOptimal = false;
	public ChannelData() { }
}
