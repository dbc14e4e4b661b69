/*
 * Downloads an image over HTTP and decodes it into a Bitmap. Any failure becomes null: a status
 * other than 200, a thrown exception, or data that BitmapFactory cannot decode.
 */
package kr.co.torrorex.iptime_smart_wizard;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionHelper {

    // 공유기의 CAPTCHA 이미지를 받아온다 (실패하면 null)
    public static Bitmap getBitampFromURL(String url) {
        // Declared outside the try so that finally can disconnect it even when opening the
        // connection or reading from it throws.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
