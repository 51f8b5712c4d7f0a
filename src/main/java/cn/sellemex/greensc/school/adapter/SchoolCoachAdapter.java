/*
 * Binds a list of map rows, one per coach, into RecyclerView items that show a photo, a name, a
 * monthly order count and a phone number. onCreateViewHolder inflates the row layout, and
 * ItemViewHolder looks up its four views once. onBindViewHolder fills those views from the map at
 * that position and passes row clicks to the listener given through setListener, along with the
 * bound position. The constructor keeps the caller's list reference, so the caller changes that
 * list and notifies the adapter itself.
 */
package cn.sellemex.greensc.school.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sellemex.greensc.R;

import com.koushikdutta.ion.Ion;

import java.util.List;
import java.util.Map;

public class SchoolCoachAdapter extends RecyclerView.Adapter<SchoolCoachAdapter.ItemViewHolder> {

    private List<Map> items;
    private OnRecyclerViewItemClickListener listener;
    private Context context;

    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public SchoolCoachAdapter(List<Map> items) {
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.school_each_coach, parent, false);
        context = view.getContext();
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        Map map = items.get(position);
        // A null entry returns early, so a recycled holder keeps its previous text, image and
        // click listener.
        if (map == null) {
            return;
        }
        // Ion loads the image asynchronously, showing the loading drawable meanwhile and the
        // default image on failure; with no photo key the image view is left as it was.
        if (map.get("photo") != null)
            Ion.with(holder.photo)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.default_image)
                    .load(map.get("photo").toString());
        // name, ordernum and phone are each read with toString(), so every coach map must carry
        // all three keys with non-null values.
        holder.name.setText(map.get("name").toString());
        holder.order_num.setText("本月订单数: " + map.get("ordernum").toString());
        holder.phone.setText(map.get("phone").toString());
        // The listener field is read at click time rather than bind time, so setListener can be
        // called after rows are already bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(holder.itemView, position);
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
        TextView name;
        TextView order_num;
        TextView phone;

        public ItemViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.school_each_coach_photo);
            name = (TextView) itemView.findViewById(R.id.school_each_coach_name);
            order_num = (TextView) itemView.findViewById(R.id.school_each_coach_order_num);
            phone = (TextView) itemView.findViewById(R.id.school_each_coach_phone);
        }
    }


    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, int position);
    }
}
