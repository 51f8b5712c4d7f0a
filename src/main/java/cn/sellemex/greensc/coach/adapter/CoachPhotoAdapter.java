/*
 * Shows coach photos in a RecyclerView and lets a long press delete one from the server and from
 * the list. Each bind loads the map's "photo" URL with Ion into the holder's image view and
 * forwards short clicks to the registered listener with the row position. When a long-click
 * listener is set, a long press opens a confirmation dialog. Confirming calls DeletePhoto, which
 * shows a progress dialog and posts a delete request. Only a reply with error "no error" and
 * status "OK" removes the entry from FragmentCoachInfo.coach_photo_list and notifies the removal.
 * The context used for dialogs comes from an inflated row, so it exists only after
 * onCreateViewHolder has run.
 */
package cn.sellemex.greensc.coach.adapter;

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
import cn.sellemex.greensc.coach.data.CoachInfo;
import cn.sellemex.greensc.coach.data.CoachURLValue;
import cn.sellemex.greensc.coach.fragment.FragmentCoachInfo;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.List;
import java.util.Map;

public class CoachPhotoAdapter extends RecyclerView.Adapter<CoachPhotoAdapter.ItemViewHolder> {

    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    public void setLongListener(OnRecyclerViewLongItemClickListener longlistener) {
        this.longlistener = longlistener;
    }

    /**
     * Set from each newly inflated row; it owns the confirm dialog, the progress dialog and the
     * Ion request.
     */
    private Context context;
    private OnRecyclerViewItemClickListener listener;
    private OnRecyclerViewLongItemClickListener longlistener;
    private List<Map> items;
    /**
     * Progress dialog of the most recent delete. Each showprocessdialog call replaces this
     * reference, so dismissprocessdialog reaches only the latest one.
     */
    private ProgressDialog pd;

    public CoachPhotoAdapter(List<Map> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.coach_each_photo, viewGroup, false);
        context = v.getContext();
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        final Map map = items.get(position);
        Log.e("onBindViewHolder", ".............................." + map.toString());
        if (map != null) {

            // Each map must hold a "photo" entry. The same URL string is loaded into the image
            // view and sent as the image to delete.
            final String photourl = map.get("photo").toString();

            // Ion shows the placeholder drawable while loading and the error drawable if the load
            // fails.
            Ion.with(holder.photo)
                    .placeholder(R.drawable.load_error)
                    .error(R.drawable.default_image)
                    .load(photourl);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(holder.itemView, position);
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // The dialog opens only when a long-click listener has been registered, but
                    // the confirmation and deletion are handled here in the adapter.
                    if (longlistener != null) {
                        final AlertDialog dialog = new AlertDialog.Builder(context).create();
                        dialog.setTitle("是否要删除这张照片呢？");
                        View v = LayoutInflater.from(context).inflate(R.layout.school_info_choose_del_photo, null, false);
                        dialog.setView(v);
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                        TextView yes = (TextView) v.findViewById(R.id.del_photo_yes);
                        TextView no = (TextView) v.findViewById(R.id.del_photo_no);
                        yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // getAdapterPosition is read at confirmation time, so it still
                                // points at this photo if earlier rows were removed after the
                                // bind.
                                DeletePhoto(photourl, holder.getAdapterPosition());
                                dialog.dismiss();

                            }
                        });

                        no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                    }
                    // Returning true consumes the long press, even when no listener is set, so the
                    // short-click handler does not also fire.
                    return true;
                }
            });
        }
    }

    /**
     * Posts a form with action "delimg", the coach's auth code and id, and the photo URL to the
     * server path built from CoachURLValue, with a 4-second timeout (1000 * 4 ms). The callback
     * dismisses the progress dialog first on every outcome.
     */
    private void DeletePhoto(String photourl, final int index) {
        showprocessdialog("正在删除");
        String url = CoachURLValue.BASEServer + CoachURLValue.DeletePhoto + CoachURLValue.CoachRole;
        Log.e("DeletePhoto", "url>>>>>>>" + url);

        Ion.with(context)
                .load(url)
                .setTimeout(1000 * 4)
                .setBodyParameter("action", "delimg")
                .setBodyParameter("auth_code", CoachInfo.AUTH_CODE)
                .setBodyParameter("info[id]", CoachInfo.ID)
                .setBodyParameter("info[img]", photourl)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        dismissprocessdialog();
                        if (result != null) {
                            Log.e("DeletePhoto", "result>>>>" + result.toString());
                            if (result.get("error").getAsString().equals("no error")) {
                                if (result.get("status").getAsString().equals("OK")) {
                                    // index is the row's adapter position. Removing it from the
                                    // shared list and then calling notifyItemRemoved keeps the
                                    // RecyclerView in step, so the rows below shift up.
                                    FragmentCoachInfo.coach_photo_list.remove(index);
                                    notifyItemRemoved(index);
                                }
                            }
                        }

                        // A failed or timed-out request reaches here with an exception; it is only
                        // logged and the photo stays in the list.
                        if (e!=null){
                            Log.e("DeletePhoto","Exception>>>>"+e.toString());
                        }
                    }
                });
    }


    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;

        public ItemViewHolder(final View v) {
            super(v);
            photo = (ImageView) v.findViewById(R.id.coach_each_photo);
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, int position);
    }

    public interface OnRecyclerViewLongItemClickListener {
        void onLongClick(View view, int position);
    }

    /**
     * Creates a new dialog on every call, using the context captured from the inflated rows.
     */
    private void showprocessdialog(String s) {
        pd = new ProgressDialog(context);
        pd.setTitle(s);
        pd.setMessage("请稍后...");
        pd.show();
    }

    /**
     * The null and isShowing checks make this a no-op when no dialog is visible.
     */
    private void dismissprocessdialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }


}
