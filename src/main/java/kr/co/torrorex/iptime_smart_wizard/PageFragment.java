/*
 * Base for wizard pages, giving no-op hooks for button, extra-button, reconnect and common-UI
 * events that pages override.
 */
package kr.co.torrorex.iptime_smart_wizard;

import androidx.fragment.app.Fragment;

public class PageFragment extends Fragment {

    public void fireButtonEvent(boolean right) {}

    public void fireExtraButtonEvent() {}

    public void fireAfterReconnect() {}

    public void fireCommonUIButtonEvent(int checkState, int conf) {}
}
