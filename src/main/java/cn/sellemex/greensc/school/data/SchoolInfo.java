/*
 * Holds the logged-in school's session values in static fields that the whole app shares.
 * Constructing an instance copies the saved values from the private "SchoolInfo" preferences file
 * and reads the device ID from TelephonyManager. That has to happen before anything reads
 * AUTH_CODE or ID, such as the photo-delete request. ClearSchoolInfo empties the preferences file
 * but does not reset the static fields.
 */
package cn.sellemex.greensc.school.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;

public class SchoolInfo {
    /**
     * Computed once, when the class loads, from the external storage root.
     */
    public static String ImageDir = Environment.getExternalStorageDirectory().toString() + File.separator + "SelleMex" + File.separator + "image";
    public static String AUTH_CODE = "";
    public static String ID = "";
    public static String Token = "";
    public static String Phone = "";
    public static String IMEI = "";
    public static String Name = "";
    public static String PhotoUrl = "";

    /**
     * Each missing key leaves its field as an empty string.
     */
    public SchoolInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchoolInfo", Context.MODE_PRIVATE);
        AUTH_CODE = sharedPreferences.getString("Auth_code", "");
        ID = sharedPreferences.getString("ID", "");
        Token = sharedPreferences.getString("Token", "");
        Phone = sharedPreferences.getString("Phone", "");
        Name = sharedPreferences.getString("Name", "");
        PhotoUrl = sharedPreferences.getString("PhotoUrl", "");
        GetPhoneInfo(context);
    }

    public void GetPhoneInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        IMEI = tm.getDeviceId();
    }

    public static void ClearSchoolInfo(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SchoolInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit() writes the cleared file synchronously, before the method returns.
        editor.clear();
        editor.commit();
    }
}
