/*
 * Shows and edits a coach's profile. On view creation it fetches the profile over HTTP with Ion
 * and fills the header, price, intro, label and area widgets from the JSON. It caches the name,
 * photo URL and prices in SharedPreferences and in the static CoachInfo fields, and loads the
 * photo wall into a horizontal RecyclerView. The commit button runs the other way: it validates
 * the inputs into the same string fields and posts them back. Network results reach the UI as
 * handler message codes, and coach_photo_list is shared with the adapter, so refilling it needs a
 * 1136 message to redraw.
 */
package cn.sellemex.greensc.coach.fragment;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.activity.CoachPostHeadImage;
import cn.sellemex.greensc.coach.activity.CoachPostNewPhoto;
import cn.sellemex.greensc.coach.adapter.CoachPhotoAdapter;
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.GetItemPosition;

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
 * The fragment is the click listener for its five clickable views. The s-prefixed strings hold the
 * last loaded or entered values and are shared by loading, caching and submitting.
 */
public class FragmentCoachInfo extends Fragment implements View.OnClickListener
{
    private CoachPhotoAdapter coachphotoadapter;
    private ImageView coach_photo,flush_info;
    private TextView name,earnings,score,order_num,addPhoto;
    private RecyclerView photos_recyclerview;
    private RatingBar star;
    private EditText info;
    private EditText price_1v1;
    private EditText price_1vn;
    private Spinner area;
    private CheckBox checkBox_1vn;
    private CheckBox checkBox_1v1;
    /**
     * Matches the three label checkboxes bound in InitialView; the tags string carries one
     * character per label.
     */
    private static final int labels_num=3;
    private CheckBox labels[];
    private Button commit,exit;
    private Context context;
    private String sname,searnings,sscore,sorder_num,slabels,sphotourl,sprice_1v1,sprice_1vn,sinfo,sarea;
    /**
     * Static and public, so it outlives a single fragment instance; InitialData replaces it with a
     * new list on each onCreateView, before the adapter is built on it.
     */
    public static List<Map> coach_photo_list;//照片集

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view=inflater.inflate(R.layout.coach_fragment_info,container,false);
        context=this.getContext();
        // Order matters: the list must exist before InitialView hands it to the adapter, and the
        // views must be bound before the fetch callback writes into them.
        InitialData();
        InitialView(view);
        GetCoachInfo();
        return  view;
    }

    /**
     * Also rerun by the refresh icon and by message 1138; each call sends a fresh request.
     */
    private void GetCoachInfo()
    {
        String url="http://203.0.113.76/greenServer/index.php/user/getprofile/role/44";
         Log.e("GetCoachInfo","url>>>>>>>>>"+url);
        Ion.with(context).load(url).setBodyParameter("action","getprofile").setBodyParameter("auth_code", CoachInfo.AUTH_CODE)
                .setBodyParameter("id",CoachInfo.ID).setBodyParameter("info[dsds]","").asJsonObject().setCallback(new FutureCallback<JsonObject>()
        {
            @Override
            public void onCompleted(Exception e, JsonObject result)
            {
                // Only a non-null result whose error is "no error" and whose status is "OK"
                // reaches ProcessData; any other outcome, a failed request included, leaves the
                // screen as it was.
                if(result!=null)
                {
                    Log.e("GetCoachInfo","result>>>>"+result.toString());
                    if(result.get("error").getAsString().equals("no error"))
                    {
                        if(result.get("status").getAsString().equals("OK"))
                        {
                            JsonElement data=result.get("data");
                            ProcessData(data);
                        }
                    }
                }
            }
        });
    }

    private void ProcessData(JsonElement data)
    {
        Message message=new Message();
        // A JSON null data field still sends 1136, so the photo wall redraws from whatever the
        // list holds.
        if(data.isJsonNull())
        {
            message.what=1136;
            handler.sendMessage(message);
        }
        else {


            JsonObject jsonobject = data.getAsJsonObject();
            // full_name, salary, star and training_times must be present and non-null. The other
            // fields fall back: tags to "000" (all labels unchecked), area to 不限, and the rest to
            // an empty string.
            sname = jsonobject.get("full_name").getAsString();
            searnings = jsonobject.get("salary").getAsString();
            sscore = jsonobject.get("star").getAsString();
            sorder_num = jsonobject.get("training_times").getAsString();
            slabels = jsonobject.get("tags").isJsonNull() ? "000" : jsonobject.get("tags").getAsString();
            sphotourl = jsonobject.get("head_image").isJsonNull() ? "" : jsonobject.get("head_image").getAsString();
            sprice_1v1 = jsonobject.get("otof").isJsonNull() ? "" : jsonobject.get("otof").getAsString();
            sprice_1vn = jsonobject.get("lsf").isJsonNull() ? "" : jsonobject.get("lsf").getAsString();
            Log.e("Price>>>>>>","price1v1>>>>"+sprice_1v1);
            Log.e("Price>>>>>>","price1vn>>>>"+sprice_1vn);
            sinfo = jsonobject.get("information").isJsonNull() ? "" : jsonobject.get("information").getAsString();
            sarea = jsonobject.get("area").isJsonNull()?"不限":jsonobject.get("area").getAsString();
            JsonElement photos = jsonobject.get("imgs");
            Ion.with(coach_photo).placeholder(R.drawable.default_head).error(R.drawable.load_error).load(sphotourl);
            name.setText(sname);
            earnings.setText(searnings);
            // star must parse as a float; for example "4.5" gives 4.5 stars and the same text in
            // score.
            star.setRating(Float.parseFloat(sscore));
            score.setText(sscore);
            order_num.setText(sorder_num + "预约");
            info.setText(sinfo);
            // A non-empty price checks its type and fills its field; an empty one leaves that
            // checkbox and field as they were.
            if(!sprice_1vn.equals("")) {
                checkBox_1vn.setChecked(true);
                price_1vn.setText(sprice_1vn);
            }
            if(!sprice_1v1.equals(""))
            {
                checkBox_1v1.setChecked(true);
                price_1v1.setText(sprice_1v1);
            }
            // Each character sets one label, which is checked only for '1'. For example "101"
            // checks the first and third labels and unchecks the second.
            char temp[] = slabels.toCharArray();
            for (int i = 0; i < temp.length; i++) {
                labels[i].setChecked(temp[i] == '1');
            }
            // Caching happens before the area and photos are processed.
            SaveCoachInfo();
            // GetItemPosition turns the area text into a spinner index.
            area.setSelection(GetItemPosition.getPosition(sarea));
            ProcessPhoto(photos);
        }
    }//——ProcessData()

    /**
     * Keeps the name, photo URL and prices in the CoachInfo preferences file and in the static
     * CoachInfo fields, so other screens can read them without a request. commit() writes
     * synchronously. After a successful submit it runs again, so the stored prices are the values
     * just sent.
     */
    private void SaveCoachInfo()
    {
        SharedPreferences sharedPreferences=context.getSharedPreferences("CoachInfo",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("Name",sname);
        editor.putString("PhotoUrl",sphotourl);
        editor.putString("Price_1vn",sprice_1vn);
        editor.putString("Price_1v1",sprice_1v1);
        editor.commit();
        CoachInfo.Name=sname;
        CoachInfo.PhotoUrl=sphotourl;
        CoachInfo.Price_1vn=sprice_1vn;
        CoachInfo.Price_1v1=sprice_1v1;
    }


    private void ProcessPhoto(JsonElement photos)
    {
       // A missing or null imgs field keeps the previous list and sends no redraw.
       if(photos==null||photos.isJsonNull())
       {
           return;
       }
        else
       {
           JsonArray array=photos.getAsJsonArray();
           // The list is cleared and refilled in place because the adapter was constructed with
           // this same list object.
           coach_photo_list.clear();
           for(int i=0;i<array.size();i++)
           {
               // Each photo becomes a map with the single key "photo" holding its URL string.
               Map map=new HashMap();
               map.put("photo",array.get(i).getAsString());
               coach_photo_list.add(map);
           }
           Message message=new Message();
           message.what=1136;
           handler.sendMessage(message);
       }

    }

    private void InitialData()
    {
        coach_photo_list = new ArrayList<>();
    }

    private void InitialView(View v)
    {
        // The array has to be allocated before the three labels are bound into it.
        labels=new CheckBox[labels_num];
        coach_photo=(ImageView) v.findViewById(R.id.coach_photo);
        name=(TextView) v.findViewById(R.id.coach_name);
        flush_info=(ImageView) v.findViewById(R.id.coach_flush_info);
        earnings=(TextView) v.findViewById(R.id.coach_earnings);
        star=(RatingBar) v.findViewById(R.id.coach_star);
        score=(TextView) v.findViewById(R.id.coach_score);
        order_num=(TextView) v.findViewById(R.id.coach_order_num);

        addPhoto=(TextView)v.findViewById(R.id.coach_info_add_photo);
        photos_recyclerview=(RecyclerView) v.findViewById(R.id.coach_photos);
        checkBox_1vn=(CheckBox) v.findViewById(R.id.coach_info_1vn_checkbox);
        checkBox_1v1=(CheckBox) v.findViewById(R.id.coach_info_1v1_checkbox);
        price_1vn=(EditText) v.findViewById(R.id.coach_info_1vn_price);
        price_1v1=(EditText) v.findViewById(R.id.coach_info_1v1_price);
        info=(EditText) v.findViewById(R.id.coach_info);
        labels[0]=(CheckBox) v.findViewById(R.id.coach_label1);
        labels[1]=(CheckBox) v.findViewById(R.id.coach_label2);
        labels[2]=(CheckBox) v.findViewById(R.id.coach_label3);
        area=(Spinner) v.findViewById(R.id.coach_area);
        commit=(Button) v.findViewById(R.id.coach_info_commit);
        exit=(Button) v.findViewById(R.id.coach_exit);

        // Needs the RecyclerView found above and the list from InitialData.
        setRecyclerViewAdapter();

        coach_photo.setOnClickListener(this);
        flush_info.setOnClickListener(this);
        commit.setOnClickListener(this);
        addPhoto.setOnClickListener(this);
        exit.setOnClickListener(this);



    }//——InitialView

    /**
     * Photos are laid out horizontally. setHasFixedSize tells RecyclerView that data changes do
     * not alter its own size.
     */
    private void setRecyclerViewAdapter()//设置照片墙的RecyclerView
    {
        coachphotoadapter=new CoachPhotoAdapter(coach_photo_list);
        coachphotoadapter.setListener(new CoachPhotoAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, int position) {

            }
        });

        coachphotoadapter.setLongListener(new CoachPhotoAdapter.OnRecyclerViewLongItemClickListener() {
            @Override
            public void onLongClick(View view, int position) {

            }
        });
        photos_recyclerview.setAdapter(coachphotoadapter);
        photos_recyclerview.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false);
        photos_recyclerview.setLayoutManager(linearLayoutManager);
        photos_recyclerview.setHasFixedSize(true);
    }

    /**
     * The head-image and new-photo screens start for a result with request codes 1188 and 1187.
     * Exit clears the stored coach data through CoachInfo.ClearCoachInfo and finishes the host
     * activity.
     */
    @Override
    public void onClick(View v)
    {
       switch (v.getId())
       {
           case R.id.coach_photo:
               Intent intent_h=new Intent(context, CoachPostHeadImage.class);
               startActivityForResult(intent_h,1188);
               break;
           case R.id.coach_flush_info:
               GetCoachInfo();
               break;
           case R.id.coach_info_add_photo:
               Intent intent_p=new Intent(context, CoachPostNewPhoto.class);
               startActivityForResult(intent_p,1187);
               break;
           case R.id.coach_info_commit:
               GetInputInfo();
               break;
           case R.id.coach_exit:
               CoachInfo.ClearCoachInfo(context);
               this.getActivity().finish();
               break;
       }
    }

    /**
     * Checks run in order and the first failure shows a toast and stops: at least one type
     * checked, a price for each checked type, a non-empty intro. Only then are the labels and area
     * read and the update sent.
     */
    private void GetInputInfo()
    {
        // Both prices are reset first, so an unchecked type is submitted as an empty string. For
        // example, with only 1v1 checked, sprice_1vn goes out as "".
        sprice_1vn="";
        sprice_1v1="";
        if(!checkBox_1vn.isChecked()&&!checkBox_1v1.isChecked())
        {
            Toast.makeText(context,"请至少勾选一个类型",Toast.LENGTH_SHORT).show();
            checkBox_1vn.requestFocus();
            return;
        }
        if(checkBox_1vn.isChecked())
        {
            sprice_1vn=price_1vn.getText().toString();
            if(sprice_1vn.length()==0)
            {
                Toast.makeText(context,"请输入包干价格",Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if(checkBox_1v1.isChecked())
        {
            sprice_1v1=price_1v1.getText().toString();
            if(sprice_1v1.length()==0)
            {
                Toast.makeText(context,"请输入1对1价格",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        sinfo=info.getText().toString();
        if(sinfo.length()==0)
        {
            Toast.makeText(context,"请输入您的简介",Toast.LENGTH_SHORT).show();
            return;
        }

        // Rebuilds tags in label order, in the format ProcessData reads; checking the first and
        // third labels gives "101".
        slabels="";
        for(int i=0;i<labels.length;i++)
        {
            if(labels[i].isChecked())
            {
                slabels+="1";
            }
            else
            {
                slabels+="0";
            }
        }
        // Sends the spinner's displayed text as the area, the reverse of the GetItemPosition
        // lookup.
        sarea=area.getSelectedItem().toString();

        Log.e("GetInputInfo","price_1vn>>>"+sprice_1vn);
        Log.e("GetInputInfo","price_1v1>>>"+sprice_1v1);
        Log.e("GetInputInfo","info>>>"+sinfo);
        Log.e("GetInputInfo","labels>>>"+slabels);
        Log.e("GetInputInfo","area>>>"+sarea);


        UpdateCoachInfo();

    }//——GetInputInfo()


    /**
     * Posts the validated fields as info[...] form parameters. The 1v1 price goes as otof and the
     * package price as lsf, the same keys ProcessData reads.
     */
    private void UpdateCoachInfo()
    {
      String url="http://203.0.113.76/greenServer/index.php/user/profileUpdate/role/44";
        Log.e("UpdateCoachInfo","url>>>>>>>"+url);
       Ion.with(context).load(url).setBodyParameter("action","updateprofile").setBodyParameter("auth_code",CoachInfo.AUTH_CODE).setBodyParameter("id",CoachInfo.ID)
                                  .setBodyParameter("info[information]",sinfo).setBodyParameter("info[tags]",slabels).setBodyParameter("info[otof]",sprice_1v1)
                                   .setBodyParameter("info[lsf]",sprice_1vn).setBodyParameter("info[area]",sarea).asJsonObject().setCallback(new FutureCallback<JsonObject>()
       {
           @Override
           public void onCompleted(Exception e, JsonObject result)
           {
              // Outcome codes: a full success sends 1746 and returns early. A result that is not
              // OK sets 1747. An exception sets 1748, which wins if both apply. With neither a
              // result nor an exception the message goes out with what 0, which no handler case
              // matches.
              Message message=new Message();
               if(result!=null)
               {
                   Log.e("UpdateCoachInfo","result>>>>"+result.toString());
                   if(result.get("error").getAsString().equals("no error"))
                   {
                       if(result.get("status").getAsString().equals("OK"))
                       {
                           message.what=1746;
                           handler.sendMessage(message);
                           return;
                       }
                   }

                   message.what=1747;
               }
               if(e!=null)
               {
                   Log.e("UpdateCoachInfo","Exception>>>"+e.toString());
                   message.what=1748;
               }

               handler.sendMessage(message);
           }
       });
    }

    /**
     * Starts the new-photo screen with request code 1196, a different code from the add-photo
     * click in onClick.
     */
    private void AddPhoto()
    {
        Intent intent=new Intent(context, CoachPostNewPhoto.class);
        startActivityForResult(intent,1196);
    }



    /**
     * Bound to the Looper of the thread that constructs the fragment. 1136 redraws the photo wall;
     * 1138 reports an upload success and reloads the profile; 1139 and 1140 report upload
     * failures. 1746 confirms a submit and recaches the prices; 1747 and 1748 report submit
     * failures.
     */
    public Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1136:
                    coachphotoadapter.notifyDataSetChanged();
                    break;
                case 1138:
                    Toast.makeText(context,"上传成功~",Toast.LENGTH_SHORT).show();
                    GetCoachInfo();
                    break;
                case 1139:
                    Toast.makeText(context,"上传失败~ error=1139",Toast.LENGTH_SHORT).show();
                    break;
                case 1140:
                    Toast.makeText(context,"上传失败~ error=1140",Toast.LENGTH_SHORT).show();
                    break;
                case 1746:
                    Toast.makeText(context,"提交成功",Toast.LENGTH_SHORT).show();
                    SaveCoachInfo();
                    break;
                case 1747:
                    Toast.makeText(context,"提交失败 error=1747",Toast.LENGTH_SHORT).show();
                    break;
                case 1748:
                    Toast.makeText(context,"提交失败 error=1748",Toast.LENGTH_SHORT).show();
                    break;

            }

            // Codes with no case, such as 0, reach only the base handler.
            super.handleMessage(msg);
        }
    };//---handler
}
