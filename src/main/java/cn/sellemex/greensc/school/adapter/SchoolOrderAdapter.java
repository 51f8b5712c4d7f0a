/*
 * Renders a coach's orders as RecyclerView rows, where each map holds a student name, a type code
 * and a time. ItemViewHolder caches three text views. onBindViewHolder converts the type code to a
 * display label, fills the views and sends row clicks to the listener set through setListener,
 * together with the bound position.
 */
package cn.sellemex.greensc.school.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sellemex.greensc.R;

import java.util.List;
import java.util.Map;

public class SchoolOrderAdapter extends RecyclerView.Adapter<SchoolOrderAdapter.ItemViewHolder> {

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

    public SchoolOrderAdapter(List<Map> items) {
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.school_coach_order_item, parent, false);
        context = view.getContext();
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        Map map = items.get(position);
        // The label starts as the 1-to-1 text, so any code other than the two checked below, for
        // example "77", shows the same label as "66".
        String t = "1对1教学";
        // type, name and time are read with toString() on every bind, so each order map must hold
        // non-null values for all three keys.
        if (map.get("type").toString().equals("66"))
            t = "1对1教学";
        if (map.get("type").toString().equals("88"))
            t = "全包教学";
        holder.name.setText("学员: " + map.get("name").toString());
        holder.type.setText("类型: " + t);
        holder.time.setText(map.get("time").toString());

        // A new click listener is attached on each bind, so a recycled row reports the position it
        // was most recently bound to.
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

        TextView name;
        TextView type;
        TextView time;

        public ItemViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.school_coach_order_student_name);
            type = (TextView) itemView.findViewById(R.id.school_coach_order_type);
            time = (TextView) itemView.findViewById(R.id.school_coach_order_time);
        }
    }


    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, int position);
    }
}
