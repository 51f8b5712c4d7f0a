/*
 * Shows and edits a school's profile. On view creation it posts a profile request with Ion, using
 * the auth code and id from SchoolInfo, and parses the JSON reply. The reply fills the header
 * views and a horizontal photo strip, and the name and photo url are cached in the "SchoolInfo"
 * shared preferences. Network callbacks report back through the Handler with message codes: 1702
 * refreshes the photo adapter and the other codes show toasts. The static photo list is created
 * before the adapter wraps it, and later it is only cleared and refilled in place so the adapter
 * keeps seeing the same list.
 */
package cn.sellemex.greensc.school.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.school.activity.SchoolPostHeadImage;
import cn.sellemex.greensc.school.activity.SchoolPostNewPhoto;
import cn.sellemex.greensc.school.adapter.SchoolPhotoAdapter;
import cn.sellemex.greensc.school.data.SchoolInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One onClick serves all five clickable views, dispatching on the view id.
 */
public class FragmentSchoolInfo extends Fragment implements View.OnClickListener{

    private Context context;

    private ProgressDialog pd;

    private ImageView school_photo;
    private TextView name;
    private ImageView flush;
    private RatingBar star;
    private TextView score;
    private TextView earnings;
    private TextView address;
    private EditText info;
    private TextView addphoto;
    private RecyclerView photos_recyclerview;
    private Button commit;
    private Button exit;

    /**
     * Strings from the last parsed profile; only sname and sphoto are also written to shared
     * preferences.
     */
    private String sphoto;
    private String sname;
    private String sscore;
    private String ssalary;
    private String saddress;
    private String sinfo;

    /*
     *驾校照片列表
     * */
    public static List<Map> school_photo_list;

    /**
     * Wraps school_photo_list; it is told to redraw only through message 1702.
     */
    private SchoolPhotoAdapter schoolphotoadapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the Fragment attaches the returned view itself.
        View v=inflater.inflate(R.layout.school_fragment_info,container,false);

        context=getContext();

        // The order matters: the list must exist before InitialView hands it to the adapter, and
        // the request comes last because ProcessData writes into the views found by InitialView.
        InitialData();
        InitialView(v);
        GetSchoolInfo();

        return v;
    }

    /**
     * Posts the request as form fields; info[extra] is sent empty. Also called again from the
     * refresh icon.
     */
    private void GetSchoolInfo(){

        String url="http://203.0.113.10/greenServer/user/getprofile/role/33";
        Log.e("GetSchoolInfo","url>>>>>>>>"+url);
        Ion.with(context)
                .load(url)
                .setBodyParameter("action","getprofile")
                .setBodyParameter("auth_code", SchoolInfo.AUTH_CODE)
                .setBodyParameter("id",SchoolInfo.ID)
                .setBodyParameter("info[extra]", "")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Success needs both error "no error" and status "OK"; a null result from
                        // a network failure or any other reply falls through to message 1701.
                        if (result!=null){
                            Log.e("GetSchoolInfo","result>>>>"+result.toString());
                            if (result.get("error").getAsString().equals("no error")&&result.get("status").getAsString().equals("OK")){
                                JsonElement data=result.get("data");
                                ProcessData(data);
                                // Returning here skips the failure message below, so a successful
                                // reply never shows the 1701 toast.
                                return;
                            }
                        }
                        Message message=new Message();
                        message.what=1701;
                        handler.sendMessage(message);
                    }
                });
    }

    /**
     * A JSON null data sends 1701. Otherwise the fields are copied into the views, the photo list
     * is rebuilt and the prefs cache is updated.
     */
    private void ProcessData(JsonElement data){
        Message message=new Message();
        if (data.isJsonNull()){
            message.what=1701;
            handler.sendMessage(message);
        }else{
            JsonObject jsonObject=data.getAsJsonObject();
            // Only head_image and details may be JSON null and become ""; full_name, star, salary
            // and address are read directly.
            sphoto=(jsonObject.get("head_image").isJsonNull())?"":jsonObject.get("head_image").getAsString();
            sname=jsonObject.get("full_name").getAsString();
            sscore=jsonObject.get("star").getAsString();
            ssalary=jsonObject.get("salary").getAsString();
            saddress=jsonObject.get("address").getAsString();
            sinfo=(jsonObject.get("details").isJsonNull())?"":jsonObject.get("details").getAsString();

            if (sphoto!=null){
                // Ion shows the loading drawable while fetching and default_head if the load
                // fails.
                Ion.with(school_photo)
                        .error(R.drawable.default_head)
                        .placeholder(R.drawable.loading)
                        .load(sphoto);
            }

            name.setText(sname);
            score.setText(sscore);
            // The same score string drives both the text and the bar; for example "4.5" shows 4.5
            // stars. A non-numeric value makes parseFloat throw NumberFormatException.
            star.setRating(Float.parseFloat(sscore));
            earnings.setText(ssalary);
            address.setText(saddress);
            info.setText(sinfo);

            JsonElement je=jsonObject.get("imgs");
            // When imgs is JSON null, the previous photo list is kept and no refresh message is
            // sent.
            if (!je.isJsonNull()){
                JsonArray array=je.getAsJsonArray();

                // Clearing first keeps a repeated refresh from appending duplicate photos.
                school_photo_list.clear();

                for (int i=0;i<array.size();i++){
                    Map map=new HashMap();

                    // Each entry is a one-key map holding the photo address under "photo".
                    map.put("photo",array.get(i).getAsString());//照片地址

                    school_photo_list.add(map);
                }
                // 1702 makes the Handler call notifyDataSetChanged on the photo adapter.
                message.what=1702;
                handler.sendMessage(message);
            }

            // Caches the name and photo url in private preferences; commit() writes them
            // synchronously before returning.
            SharedPreferences sharedPreferences = context.getSharedPreferences("SchoolInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Name", sname);
            editor.putString("PhotoUrl", sphoto);
            editor.commit();
        }
    }

    private void InitialData(){
        school_photo_list=new ArrayList<>();
    }

    /**
     * Binds every view and registers this fragment as the click listener. The adapter is set up
     * here, so photos_recyclerview must be found first.
     */
    private void InitialView(View v){
        school_photo=(ImageView)v.findViewById(R.id.school_photo);
        name=(TextView)v.findViewById(R.id.school_name);
        flush=(ImageView)v.findViewById(R.id.school_flush_info);
        star=(RatingBar)v.findViewById(R.id.school_star);
        score=(TextView)v.findViewById(R.id.school_score);
        earnings=(TextView)v.findViewById(R.id.school_earnings);
        address=(TextView)v.findViewById(R.id.school_address);
        addphoto=(TextView)v.findViewById(R.id.school_info_add_photo);
        photos_recyclerview=(RecyclerView)v.findViewById(R.id.school_photos);
        info=(EditText)v.findViewById(R.id.school_info);
        commit=(Button)v.findViewById(R.id.school_commit);
        exit=(Button)v.findViewById(R.id.school_exit);

        setRecyclerViewAdapter();

        school_photo.setOnClickListener(this);
        flush.setOnClickListener(this);
        addphoto.setOnClickListener(this);
        commit.setOnClickListener(this);
        exit.setOnClickListener(this);
    }

    /**
     * Sends the typed description as info[details]. The reply maps to 1704 on success and 1703 on
     * a rejected reply. If no result arrives, an exception gives 1705; with neither a result nor
     * an exception, no message is sent.
     */
    private void UpdateSchoolInfo(String info){
        String url="http://203.0.113.10/greenServer/user/profileUpdate/role/33";
        Ion.with(context)
                .load(url)
                .setBodyParameter("action","updateprofile")
                .setBodyParameter("auth_code", SchoolInfo.AUTH_CODE)
                .setBodyParameter("id",SchoolInfo.ID)
                .setBodyParameter("info[details]", info)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Message message=new Message();
                        if (result!=null){
                            Log.e("UpdateSchoolInfo","result >>>>"+result.toString());
                            if (result.get("error").getAsString().equals("no error")&&result.get("status").getAsString().equals("OK")){
                                message.what=1704;
                                handler.sendMessage(message);
                            }else {
                                message.what=1703;
                                handler.sendMessage(message);
                            }
                        }else if(e!=null){
                            message.what=1705;
                            handler.sendMessage(message);
                            Log.e("UpdateSchoolInfo","Exception>>>>"+e.toString());
                        }
                    }
                });
    }

    /**
     * Both item listeners are empty, so photo taps and long presses do nothing. The strip scrolls
     * horizontally.
     */
    private void setRecyclerViewAdapter(){
        schoolphotoadapter=new SchoolPhotoAdapter(school_photo_list);
        schoolphotoadapter.setListener(new SchoolPhotoAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {

            }
        });
        schoolphotoadapter.setLongListener(new SchoolPhotoAdapter.OnRecyclerViewLongItemClickListener() {
            @Override
            public void onLongClick(View view, int position) {

            }
        });
        photos_recyclerview.setAdapter(schoolphotoadapter);
        photos_recyclerview.setItemAnimator(new DefaultItemAnimator());
        photos_recyclerview.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
        photos_recyclerview.setHasFixedSize(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.school_photo:
                Intent intent_s=new Intent(context, SchoolPostHeadImage.class);
                startActivity(intent_s);
                break;
            case R.id.school_flush_info:
                GetSchoolInfo();
                break;
            case R.id.school_info_add_photo:
                Intent intent_p=new Intent(context, SchoolPostNewPhoto.class);
                startActivity(intent_p);
                break;
            case R.id.school_commit:

                // The length check rejects only empty text; whitespace-only text is still
                // submitted.
                String information=info.getText().toString();
                if (information.length()>0){
                    UpdateSchoolInfo(information);
                }else{
                    Toast.makeText(context,"请输入驾校简介",Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.school_exit:
                // Clears the stored school data first, then closes the host activity.
                SchoolInfo.ClearSchoolInfo(context);
                getActivity().finish();
                break;
        }
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. Toasts and adapter updates from the Ion callbacks run there.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Codes 1701 to 1705 are the only ones handled; any other code is ignored apart from
            // the super call.
            switch (msg.what){
                case 1701:
                    Toast.makeText(context,"未获取驾校信息, 请稍后再试",Toast.LENGTH_SHORT).show();
                    break;
                case 1702:
                    schoolphotoadapter.notifyDataSetChanged();
                    break;
                case 1703:
                    Toast.makeText(context,"提交失败, 请稍后再试error==1703",Toast.LENGTH_SHORT).show();
                    break;
                case 1704:
                    Toast.makeText(context,"提交成功",Toast.LENGTH_SHORT).show();
                    break;
                case 1705:
                    Toast.makeText(context,"提交失败, 请稍后再试 error==1705",Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
