/*
 * Holds the signed-in coach's profile in static fields that other classes read directly.
 * Constructing an instance reloads the fields from the private "CoachInfo" preferences and reads
 * the device ID. ClearCoachInfo wipes that preference store.
 */
package cn.sellemex.greensc.coach.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

public class CoachInfo {
    /**
     * Computed once when the class loads, from the external storage root plus SelleMex/image.
     */
    public static String ImageDir = Environment.getExternalStorageDirectory().toString()+ File.separator+"SelleMex"+File.separator+"image";
    public static String AUTH_CODE = "";
    public static String ID = "";
    public static String Phone = "";
    public static String Token = "";
    public static String Name = "";
    public static String PhotoUrl = "";
    public static String Price_1vn = "";
    public static String Price_1v1 = "";
    public static String IMEI = "";

    /**
     * A missing key loads as an empty string, which differs from "0", the value FragmentArrange
     * treats as an unset price.
     */
    public CoachInfo(Context context){
        SharedPreferences preferences = context.getSharedPreferences("CoachInfo",Context.MODE_PRIVATE);
        AUTH_CODE = preferences.getString("Auth_code","");
        ID = preferences.getString("ID","");
        Token = preferences.getString("Token","");
        Phone = preferences.getString("Phone","");
        Name = preferences.getString("Name","");
        PhotoUrl = preferences.getString("PhotoUrl","");
        Price_1vn = preferences.getString("Price_1vn","");
        Price_1v1 = preferences.getString("Price_1v1","");
        GetPhoneInfo(context);
    }

    public void GetPhoneInfo(Context context){
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        IMEI = tm.getDeviceId();
    }

    /**
     * Only the stored preferences are cleared; the static fields keep their values until the
     * constructor runs again.
     */
    public static void ClearCoachInfo(Context context){
        SharedPreferences preferences = context.getSharedPreferences("CoachInfo",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }
}
