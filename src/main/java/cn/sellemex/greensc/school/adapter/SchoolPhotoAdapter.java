/*
 * Shows a school's photos in a RecyclerView and lets a long press delete one on the server. Each
 * row with a photo URL loads its image with Ion and sends plain clicks to the item listener. A
 * long press opens a confirm dialog, but only when a long-click listener has been set. Its yes
 * button calls DeletePhoto with the URL and the holder's current position. DeletePhoto shows a
 * progress dialog and posts the request with SchoolInfo's stored credentials; when the reply
 * reports success it removes the entry from the fragment's static photo list and notifies the
 * adapter.
 */
package cn.sellemex.greensc.school.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.school.data.SchoolInfo;
import cn.sellemex.greensc.school.data.SchoolURLValue;
import cn.sellemex.greensc.school.fragment.FragmentSchoolInfo;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;
import java.util.Map;

public class SchoolPhotoAdapter extends RecyclerView.Adapter<SchoolPhotoAdapter.ItemViewHolder> {

    private List<Map> items;
    private OnRecyclerViewItemClickListener listener;
    private Context context;
    /**
     * Works as a switch for deletion: the long-press handler opens the confirm dialog only when
     * this is non-null.
     */
    private OnRecyclerViewLongItemClickListener longlistener;

    /**
     * Shared by showprocessdialog and dismissprocessdialog; each call to show replaces this
     * reference with a newly built dialog.
     */
    private ProgressDialog pd;

    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }
    public void setLongListener(OnRecyclerViewLongItemClickListener longlistener){
        this.longlistener = longlistener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SchoolPhotoAdapter(List<Map> items) {
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.school_each_photo, parent, false);
        // Stored here because the constructor takes no context, and the confirm dialog, the
        // progress dialog and the Ion request all need one, so at least one row must be inflated
        // before any of them run.
        context = view.getContext();
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        Map map = items.get(position);
        // A map without a photo key gets no image load and no click or long-click handlers.
        if (map.get("photo") != null) {
            Ion.with(holder.photo)
                    .placeholder(R.drawable.linda)
                    .error(R.drawable.john)
                    .load(map.get("photo").toString());
            // Captured as a final local so the confirm dialog can still send this URL after the
            // bind has returned.
            final String photourl = map.get("photo").toString();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(holder.itemView, position);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longlistener != null){
                        final AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("是否要删除这张照片呢？");
                        View view = LayoutInflater.from(context).inflate(R.layout.school_info_choose_del_photo, null, false);
                        dialog.setView(view);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                        final TextView yes = (TextView) view.findViewById(R.id.del_photo_yes);
                        TextView no = (TextView) view.findViewById(R.id.del_photo_no);
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // getAdapterPosition is read when yes is tapped, not at bind time,
                                // so the index still points at this row even if rows above it were
                                // removed after binding.
                                DeletePhoto(photourl, holder.getAdapterPosition());
                                dialog.dismiss();
                            }
                        });
                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                    // Returning true consumes the long press even when no dialog opened, so no
                    // plain click follows it.
                    return true;
                }
            });
        }
    }

    private void DeletePhoto(String photourl, final int index) {
        showprocessdialog("正在删除");
        // Concatenates BASEServer, the delete path and the role code, so the request goes to
        // BASEServer followed by /user/delImage/role/33.
        String url = SchoolURLValue.BASEServer + SchoolURLValue.DeletePhoto + SchoolURLValue.SchoolRole;
        Log.e("DeletePhoto", "url>>>>>>>" + url);
        Ion.with(context)
                .load(url)
                .setTimeout(4000)
                .setBodyParameter("action", "delimg")
                .setBodyParameter("auth_code", SchoolInfo.AUTH_CODE)
                .setBodyParameter("info[id]", SchoolInfo.ID)
                .setBodyParameter("info[img]", photourl)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // Dismissed first so the progress dialog closes on success, on an error
                        // reply and on failure alike.
                        dismissprocessdialog();
                        if (result != null) {
                            Log.e("DeletePhoto", "result>>>>" + result.toString());
                            String error = result.get("error").getAsString();
                            String status = result.get("status").getAsString();
                            // Both fields must match these exact strings; any other reply leaves
                            // the list and the rows unchanged.
                            if (error.equals("no error") && status.equals("OK")) {
                                // The entry is removed from the fragment's static list and then
                                // notified at the same index, so rows stay in step only when that
                                // list is the one this adapter was given.
                                FragmentSchoolInfo.school_photo_list.remove(index);
                                notifyItemRemoved(index);
                            }
                        }
                        if (e != null) {
                            Log.e("DeletePhoto", "Exception>>>>" + e.toString());
                        }
                    }
                });
    }


    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView photo;

        public ItemViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.school_each_photo);
        }
    }


    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, int position);
    }
    public interface OnRecyclerViewLongItemClickListener{
        void onLongClick(View view,int position);
    }

    private void showprocessdialog(String title) {
        pd = new ProgressDialog(context);
        pd.setTitle(title);
        pd.setMessage("请稍后...");
        pd.show();
    }

    private void dismissprocessdialog() {
        // The checks make this a no-op when no dialog was ever shown or it has already been
        // dismissed.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
