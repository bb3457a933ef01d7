package com.alnero.guninday;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class WebAppInterface extends AppCompatActivity {
    private static final String TAG = "WebAppInterface";
    /** Instantiate the interface and set the context */
    Context mContext;
    /**
     * Static, so the last values from outLink() are visible app-wide after the call.
     */
    public static String u_id, u_token;
    static String ftk;
    WebAppInterface(Context c) {
        mContext = c;
    }
    /**
     * The page passes a URL carrying user_token and user_id, which are posted with
     * MainActivity.token as a form body. A missing parameter comes back as null, and encode()
     * throws on null. The catch then logs it, and nothing is sent.
     */
    @JavascriptInterface
    public void outLink(String paramString) {
        Uri uri = Uri.parse(paramString);
        u_token = uri.getQueryParameter("user_token");
        u_id = uri.getQueryParameter("user_id");
        ftk = MainActivity.token;
        System.out.println(u_id);

        try {
            // 보낼 값들을 모두 스트링 형태이며, 각각의 인코딩이 필요합니다.
            String data = URLEncoder.encode("user_id", "UTF-8") +
                    "=" + URLEncoder.encode(u_id, "UTF-8");

            data += "&" + URLEncoder.encode("os_type", "UTF-8") +
                    "=" + URLEncoder.encode("AOS", "UTF-8");

            data += "&" + URLEncoder.encode("user_token", "UTF-8") +
                    "=" + URLEncoder.encode(u_token, "UTF-8");

            data += "&" + URLEncoder.encode("register_id", "UTF-8") +
                    "=" + URLEncoder.encode(ftk, "UTF-8");

            data += "&" + URLEncoder.encode("uuid", "UTF-8") +
                    "=" + URLEncoder.encode("12345678950", "UTF-8");


            // The background services poll with the user id in mytable; the last row wins.
            ContentValues values = new ContentValues();
            values.put("txt", u_id);
            new DBHelper(mContext, "newdb.db", null, 1).getWritableDatabase().insert("mytable", null, values);

            //데이터를 보낼 주소
            URL url = new URL(System.getProperty("server_url", "https://api.dday-app.example") + "/api/pushRegister");
            URLConnection connection = url.openConnection();
            // Requesting output turns the HTTP request into a POST.
            connection.setDoOutput(true);

            OutputStreamWriter routput = new OutputStreamWriter(connection.getOutputStream());

            //쓰기
            routput.write(data);
            routput.flush();


            // Reading the response completes the exchange. The body is only printed.
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

            String line;
            String page = "";

            while ((line = rd.readLine()) != null) {
                page += line;
            }

            System.out.println(page);

            routput.close();
            rd.close();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


}
