/*
 * Renders one row per time-slot map in a list, showing the "time" text and two check boxes bound
 * to the "1vnstatus" and "1v1status" string flags. getView reuses a recycled row through a
 * ViewHolder stored as the view's tag. It reads the row's "index" key and attaches check listeners
 * that write "true" or "false" back into FragmentArrange.datalist at [date][index], then ask the
 * list to rebind. The date given at construction picks which inner list of that shared structure
 * the rows write to.
 */
package cn.sellemex.greensc.coach.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.sellemex.greensc.R;
import cn.sellemex.greensc.coach.fragment.FragmentArrange;

import java.util.List;
import java.util.Map;

public class ArrangeItemListAdapter extends ArrayAdapter<Map>{
    private int resourcesid;
    private Context context;
    /**
     * Outer position in FragmentArrange.datalist that every check-box change writes under; it is
     * fixed for the adapter's lifetime.
     */
    private int date;
    class ViewHolder{
        String index;
        TextView time;
        CheckBox button_1vn;
        CheckBox button_1v1;
    }


   public ArrangeItemListAdapter(Context context, int resource, List<Map> objects,int date) {
       super(context, resource, objects);
       resourcesid = resource;
       this.context = context;
       this.date = date;
   }


    @Override
    public View getView(final int position,final View convertView, final ViewGroup parent) {
       final View view;
       final ViewHolder holder;
        final Map map = getItem(position); // 获取当前项的Map实例
       // A null convertView means there is no recycled row, so a new one is inflated and its child
       // views are cached in a holder so later binds skip findViewById.
       if (convertView == null){
           view = LayoutInflater.from(context).inflate(resourcesid,null);
           holder = new ViewHolder();
           holder.time = (TextView) view.findViewById(R.id.coach_arrange_item_time);
           holder.button_1vn = (CheckBox) view.findViewById(R.id.coach_arrange_1vn_button);
           holder.button_1v1 = (CheckBox) view.findViewById(R.id.coach_arrange_1v1_button);
           view.setTag(holder);
       }else{
           view = convertView;
           holder = (ViewHolder)view.getTag();
       }
       // Each map must carry an "index" key holding an integer string, and it selects the shared
       // entry rather than the list position: a row at position 0 with index "3" writes to
       // datalist.get(date).get(3).
       final int index = Integer.parseInt(map.get("index").toString());
       // Listeners are replaced on every bind, so a recycled row writes to the index of the map it
       // now shows.
       holder.button_1vn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if(isChecked){
                   FragmentArrange.datalist.get(date).get(index).put("1vnstatus","true");
                   holder.button_1vn.setChecked(true);
                   notifyDataSetChanged();
               }else{

                   FragmentArrange.datalist.get(date).get(index).put("1vnstatus","false");
                   holder.button_1vn.setChecked(false);
                   notifyDataSetChanged();
               }
           }
       });
       holder.button_1v1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
           @Override
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if(isChecked){
                   FragmentArrange.datalist.get(date).get(index).put("1v1status","true");
                   holder.button_1v1.setChecked(true);
                   notifyDataSetChanged();
               }else{
                   FragmentArrange.datalist.get(date).get(index).put("1v1status","false");
                   holder.button_1v1.setChecked(false);
                   notifyDataSetChanged();
               }
           }
       });
       holder.index = map.get("index").toString();
       holder.time.setText(map.get("time").toString());
       // Only the exact string "true" checks a box. The listeners are already attached, so this
       // setChecked runs them whenever it changes the box's state.
       holder.button_1vn.setChecked(map.get("1vnstatus").equals("true"));
       holder.button_1v1.setChecked(map.get("1v1status").equals("true"));
       return view;
   }
}
