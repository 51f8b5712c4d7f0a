/*
 * Binds time-slot maps to RecyclerView rows that show a time label and two check boxes mirroring
 * the "1vnstatus" and "1v1status" string flags. onCreateViewHolder inflates the row layout, and
 * the holder looks up its three views once. onBindViewHolder then only copies values from the map
 * at that position.
 */
package cn.sellemex.greensc.coach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.sellemex.greensc.R;

import java.util.ArrayList;
import java.util.Map;

public class CoachArrangeItemAdapter extends RecyclerView.Adapter<CoachArrangeItemAdapter.ItemViewHolder> {

    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }

    private Context context;
    private OnRecyclerViewItemClickListener listener;
    private ArrayList<Map> items;
    private int date;

    public CoachArrangeItemAdapter(ArrayList<Map> items, int date) {
        this.date = date;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.coach_arrange_item, viewGroup, false);
        // Takes the context of the most recently inflated row, so it is only set after the first
        // view holder has been created.
        context = v.getContext();
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        Map mapitems = items.get(position);
        holder.time.setText(mapitems.get("time").toString());
        // A box is checked only when its flag equals "true" exactly. This adapter writes nothing
        // back to the map when a box is toggled.
        holder.button_1vn.setChecked(mapitems.get("1vnstatus").equals("true"));
        holder.button_1v1.setChecked(mapitems.get("1v1status").equals("true"));
    }


    public static class ItemViewHolder extends RecyclerView.ViewHolder {


        TextView time;
        public CheckBox button_1vn;
        public CheckBox button_1v1;

        public ItemViewHolder(View v) {
            super(v);
            time = (TextView) v.findViewById(R.id.coach_arrange_item_time);
            button_1v1 = (CheckBox) v.findViewById(R.id.coach_arrange_1v1_button);
            button_1vn = (CheckBox) v.findViewById(R.id.coach_arrange_1vn_button);
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, int position);
    }
}
