package kr.co.torrorex.iptime_smart_wizard;

/**
 * Interface for common popup handling.
 *
 * <p>This interface is used to communicate to the fragments
 * as soon as the popup button is clicked.</p>
 *
 */
public interface popupInterface {
	
	/**
	 * Sends the selected button of the popup.
	 * 
	 * @param bIsAllowed false means no (negative button), true means yes (positive button).
	 * 
	 *  */
	public void popupbuttonResult(boolean bIsAllowed);
	
}
