/*
 * Lists upcoming schedule entries with the student's "name", a type label, the "time" text and a
 * cancel icon. Each bind sets two click handlers: the cancel icon reports to the cancel-button
 * listener and the whole row to the item listener. Both receive the row view and the holder's
 * current adapter position. Both listeners are optional and set separately, and the adapter only
 * reports clicks, leaving any action on a cancel to the listener.
 */
package cn.sellemex.greensc.coach.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sellemex.greensc.R;

import java.util.List;
import java.util.Map;

public class CoachScheduleWilldoAdapter extends RecyclerView.Adapter<CoachScheduleWilldoAdapter.ItemViewHolder> {
    public void setListener(OnRecyclerViewItemClickListener listener) {
        this.listener = listener;
    }
    /**
     * Stores the handler for the cancel icon; row clicks use the separate listener field and
     * setter.
     */
    public void setButtonClickListener(OnCancelButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    private Context context;
    private OnRecyclerViewItemClickListener listener;
    private OnCancelButtonClickListener buttonClickListener;
    private List<Map> items;


    public CoachScheduleWilldoAdapter(List<Map> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.coach_schedule_willdo_item, viewGroup, false);
        context = v.getContext();
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        final Map item = items.get(position);

        // A null entry skips binding entirely, so a recycled row keeps its previous texts and
        // handlers.
        if (item!=null){
            // Starts from the first label, so every type except "88" shows it; the "66" branch
            // leaves the default unchanged.
            String type = "1对1教学";
            if (item.get("type").toString().equals("66")){
                type = "1对1教学";
            }
            if (item.get("type").toString().equals("88")){
                type = "全包教学";
            }
            holder.name.setText("学员: "+item.get("name").toString());
            holder.type.setText("类型: "+type);
            holder.time.setText(item.get("time").toString());
            holder.cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (buttonClickListener!=null){
                        // getAdapterPosition is read at tap time, so the position follows removals
                        // made since the bind. It can be RecyclerView.NO_POSITION (-1) while the
                        // row is being removed, and the listener receives that value as is.
                        buttonClickListener.onClick(holder.itemView,holder.getAdapterPosition());
                    }
                }
            });
            // The icon is a child of the row and has its own click listener, so taps on it go to
            // the cancel handler rather than to this one.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener!=null){
                        listener.onClick(holder.itemView,holder.getAdapterPosition());
                    }
                }
            });
        }

    }

    /**
     * Delegates to the default view type, so every row uses the single layout inflated in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public static final class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView name,type,time;

        ImageView cancel;
        public ItemViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.coach_schedule_will_name);
            type = (TextView) itemView.findViewById(R.id.coach_schedule_will_type);
            time = (TextView) itemView.findViewById(R.id.coach_schedule_will_time);
            cancel = (ImageView) itemView.findViewById(R.id.coach_schedule_will_cancel);
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onClick(View view, int position);
    }
    /**
     * Kept separate from the row-click interface, though both have the same signature, so a caller
     * can register a different handler for cancel taps than for row taps.
     */
    public interface OnCancelButtonClickListener{
        void onClick(View view,int position);
    }

}
