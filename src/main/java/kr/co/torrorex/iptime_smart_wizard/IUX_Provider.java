/*
 * Hands the saved router model, account, DDNS address and remote port to a caller that passes
 * "ipTIME_Mobile_Manager" as the sort order, reading them from the wizard's private preferences.
 * The values can be read only once: a successful query deletes them, so the next query returns
 * null until they are saved again. Insert, update and delete change nothing.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class IUX_Provider extends ContentProvider {
    public static final String AUTHORITY = "kr.co.torrorex.iptime_smart_wizard";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // ipTIME Mobile Manager 에서 필요한 정보 제공
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String modelKey = "model";
        String[] columns = {modelKey, "account", "ddns_addr", "remote_port"};

        // The sort order argument acts as the caller check, and any other value, including null,
        // gets null. The URI, projection and selection are not used.
        if("ipTIME_Mobile_Manager".equals(sortOrder) == false)
            return null;

        SharedPreferences pref = getContext().getSharedPreferences(MainActivity.WIZARD_PREF, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String model = pref.getString(modelKey, null);
        String account = pref.getString("account", null);
        String ddns_addr = pref.getString("ddns_addr", null);
        String remote_port = pref.getString("remote_port", null);

        // A row is returned only when all four keys exist. If any key is missing, nothing is
        // removed and the result is null.
        if(model != null && account != null && ddns_addr != null && remote_port != null) {
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] data = {model, account, ddns_addr, remote_port};
            cursor.addRow(data);

            // Data remove
            editor.remove(modelKey);
            editor.remove("account");
            editor.remove("ddns_addr");
            editor.remove("remote_port");
            // commit writes synchronously, so the keys are gone before the cursor is returned.
            editor.commit();

            return cursor;
        } else {
            return null;
        }
    }

    public boolean onCreate() {
        return true;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return uri;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
