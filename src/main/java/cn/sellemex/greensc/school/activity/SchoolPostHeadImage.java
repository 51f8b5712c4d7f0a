/*
 * Lets the user pick a gallery image, crop it to a square and upload it as the school's head
 * image. A fixed scratch file, add_photo.jpg under SchoolInfo.ImageDir, is emptied in onCreate and
 * filled with JPEG data when a crop result arrives. PostImageFile then sends that file with the
 * school id and auth code. Control runs from the gallery pick to the crop, then the file save,
 * then the commit click, then the Ion callback. The callback posts codes to handler, which shows
 * toasts and sets the activity result.
 */
package cn.sellemex.greensc.school.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.school.data.SchoolInfo;
import cn.sellemex.greensc.school.data.SchoolURLValue;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SchoolPostHeadImage extends AppCompatActivity implements View.OnClickListener {

    private ImageView addPhoto;
    private TextView addCommit;
    private Context context;
    /**
     * This scratch file is shared between the save and upload steps. Its existence and nonzero
     * length act as the "photo chosen" flag.
     */
    private File fphoto;

    /**
     * These request codes let onActivityResult tell a gallery pick from a crop result.
     */
    private static final int PHOTO_REQUEST_GALLERY = 1504;
    private static final int PHOTO_REQUEST_CUT = 1505;
    private Toolbar toolbar;
    /**
     * The upload URL, auth code and id are read once, when the activity object is created. A later
     * change to SchoolInfo is not seen by this instance.
     */
    protected String url = SchoolURLValue.BASEServer + SchoolURLValue.PostFile + SchoolURLValue.SchoolRole;
    protected String auth_code = SchoolInfo.AUTH_CODE;
    protected String id = SchoolInfo.ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_post_head_image_activity);
        this.context = this;

        this.toolbar = (Toolbar) findViewById(R.id.school_post_photo_toolbar);
        this.toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CreateNewPathFile();
        InitialView();
    }

    private void InitialView() {
        this.addPhoto = (ImageView) findViewById(R.id.school_add_photo);
        this.addCommit = (TextView) findViewById(R.id.school_commit_post);

        this.addPhoto.setOnClickListener(this);
        this.addCommit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.school_add_photo:
                gotoPickPhoto();
                break;
            case R.id.school_commit_post:
                // Before any crop the file is empty (length 0), so commit gives 1136. After a
                // successful upload handler deletes the file, so exists() is false and a repeat
                // commit gives 1136 again.
                if (this.fphoto.exists() && this.fphoto.length() > 0) {
                    PostImageFile();
                } else {
                    Message message = new Message();
                    message.what = 1136;
                    handler.sendMessage(message);
                }
                break;
            default:
                break;
        }
    }

    /*
     * 从相册获取
     */
    public void gotoPickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
    }

    /**
     * The file is deleted and recreated empty so an image left from an earlier visit is never
     * uploaded. SchoolPostNewPhoto uses the same directory and file name, so opening either screen
     * clears what the other saved. A failed createNewFile is only printed, and commit then reports
     * 1136.
     */
    private void CreateNewPathFile() {
        File path = new File(SchoolInfo.ImageDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        this.fphoto = new File(path + File.separator + "add_photo.jpg");
        if (this.fphoto.exists()) this.fphoto.delete();
        if (!this.fphoto.exists()) {
            try {
                this.fphoto.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results other than RESULT_OK, such as a cancelled pick or crop, are ignored and leave
        // the scratch file unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_GALLERY:
                    if (data != null) {
                        Uri uri = data.getData();
                        // The picked image goes straight to the crop step at 300 pixels. It is
                        // saved only after the crop returns.
                        startPhotoZoom(uri, 300);
                    }
                    break;
                case PHOTO_REQUEST_CUT:
                    if (data != null) {
                        setPicToView(data);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setPicToView(Intent picdata) {
        Bundle bundle = picdata.getExtras();
        // The crop activity returns the bitmap in the "data" extra because startPhotoZoom sets
        // return-data. If the extra is missing, nothing is saved and the preview stays as it was.
        if (bundle != null && bundle.getParcelable("data") != null) {
            Bitmap photo_data = bundle.getParcelable("data");
            // The file is written before the preview is updated, so the uploaded bytes match what
            // the user sees.
            SaveBitmapToFile(photo_data);
            this.addPhoto.setImageBitmap(photo_data);
        }
    }

    private void PostImageFile() {
        Log.e("PostImageFile", "url>>>>" + url);
        // This is a multipart upload of the scratch file as image/jpeg. The type field "head"
        // marks it as a head image.
        Ion.with(context)
                .load(url)
                .setMultipartParameter("action", "postimg")
                .setMultipartParameter("auth_code", auth_code)
                .setMultipartParameter("info[id]", id)
                .setMultipartParameter("info[type]", "head")
                .setMultipartFile("file", "image/jpeg", this.fphoto)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        Message message = new Message();
                        if (result != null) {
                            Log.e("PostImageFile", "result>>>>>>>>" + result.toString());
                            // The reply must carry error "no error" and status "OK" to count as
                            // success (1138). Any other reply gives 1139.
                            if (result.get("error").getAsString().equals("no error") && result.get("status").getAsString().equals("OK")) {
                                message.what = 1138;
                                handler.sendMessage(message);
                            } else {
                                message.what = 1139;
                                handler.sendMessage(message);
                            }
                        } else {
                            if (e != null) {
                                Log.e("PostImageFile", "Exception>>>>>>>>" + e.toString());
                            }
                            message.what = 1140;
                            handler.sendMessage(message);
                        }
                    }
                });
    }

    /**
     * This Handler is bound to the main thread's Looper, created during construction, so its
     * toasts and setResult run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1138:
                    Toast.makeText(context, "上传成功~", Toast.LENGTH_SHORT).show();
                    // setResult does not close the screen. The caller receives RESULT_OK only when
                    // the user leaves, and the deleted file makes a second commit report 1136.
                    if (fphoto.exists())
                        fphoto.delete();
                    setResult(RESULT_OK);
                    break;
                case 1136:
                    Toast.makeText(context, "请选择一张照片吧~", Toast.LENGTH_SHORT).show();
                    break;
                case 1139:
                    Toast.makeText(context, "上传失败~ error=1139", Toast.LENGTH_SHORT).show();
                    break;
                case 1140:
                    Toast.makeText(context, "上传失败~ error=1140", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Requests a square crop with a size by size output, so 300 gives 300 by 300. The bitmap comes
     * back in the result intent, not in a file.
     */
    private void startPhotoZoom(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);

        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * Overwrites the scratch file with the bitmap as JPEG at quality 100. Errors are only printed,
     * and the commit check then decides what happens from the file's length.
     */
    private void SaveBitmapToFile(Bitmap photo_data) {
        try {
            FileOutputStream fos = new FileOutputStream(this.fphoto);
            photo_data.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The toolbar's home arrow finishes the screen. Other menu items fall through to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
