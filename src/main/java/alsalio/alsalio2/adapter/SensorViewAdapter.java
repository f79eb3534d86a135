package alsalio.alsalio2.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import alsalio.alsalio2.R;
import alsalio.alsalio2.room.Room;
import alsalio.alsalio2.room.Rooms;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ExpandableAdapterUtilities;

/**
 * Adapts a Rooms collection into cards, one per room, each listing that room's sensors inside a
 * ListView nested in the RecyclerView item.
 */
public class SensorViewAdapter extends RecyclerView.Adapter<SensorViewAdapter.SensorViewViewHolder> {
    private Context context;
    private User user;
    private Rooms rooms;
    /**
     * The positions of the room cards whose sensors are folded away, kept per room rather than per
     * holder, so a recycled holder shows the state of the room it is bound to.
     */
    private SparseBooleanArray layoutHidden = new SparseBooleanArray();

    /**
     * Sensor view adapter constructor
     * @param context context
     * @param user user
     * @param rooms rooms
     */
    public SensorViewAdapter(Context context, User user, Rooms rooms) {
        this.context = context;
        this.user = user;
        this.rooms = rooms;
    }

    /**
     * Inflate the layout file
     */
    @Override
    public SensorViewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sensor_view_adapter, parent, false);
        return new SensorViewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SensorViewViewHolder holder, int position) {
        //Get the current room object
        Room room = rooms.getRoomsList().get(position);
        //Set location label
        holder.txt_local.setText(context.getString(R.string.dashboard_sensor_location, room.getServiceName(), room.getName()));
        // A recycled holder shows this room's folded state, and loses the hint an earlier room
        // without sensors added after the list.
        holder.layout_body.setVisibility(layoutHidden.get(position) ? View.GONE : View.VISIBLE);
        holder.img_chevron.setRotation(layoutHidden.get(position) ? 0 : -90);
        holder.layout_body.removeViews(1, holder.layout_body.getChildCount() - 1);
        //If there is sensors
        if (room.getSensors() != null && !room.getSensors().getSensors().isEmpty()) {
            //Set the list of sensors
            holder.list_sensors.setVisibility(View.VISIBLE);
            SensorAdapter sensorAdapter = new SensorAdapter(context, user, room.getSensors());
            holder.list_sensors.setAdapter(sensorAdapter);
            // The ListView sits inside a scrolling RecyclerView item, so it is given a fixed
            // height equal to all its rows instead of scrolling itself.
            ExpandableAdapterUtilities.changeListViewHeightBasedOnChildren(holder.list_sensors);

            //Define the bottom layout view of sensors visibility
            holder.layout_head.setOnClickListener(view -> {
                // Reads this room's own state, so a click on any card folds or opens that card.
                if (!layoutHidden.get(position)) {
                    holder.layout_body.setVisibility(View.GONE);
                    layoutHidden.put(position, true);
                    // A rotation of 0 marks the collapsed state and -90 the expanded state.
                    holder.img_chevron.setRotation(0);
                } else {
                    holder.layout_body.setVisibility(View.VISIBLE);
                    layoutHidden.put(position, false);
                    holder.img_chevron.setRotation(-90);
                }
            });
        } else {
            // The list and the header click of the room a recycled holder showed before go; the
            // hint is added once per bind, the one of an earlier bind having been removed above.
            holder.list_sensors.setVisibility(View.GONE);
            holder.layout_head.setOnClickListener(null);
            TextView textView = new TextView(context);
            //Define all text view targets
            textView.setTextColor(ContextCompat.getColor(context, R.color.colorText));
            textView.setHint(R.string.rooms_without_sensors);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size));
            textView.setGravity(Gravity.CENTER);
            // addView throws if the view already has a parent; the exception is printed and the
            // row stays bound.
            try {
                holder.layout_body.addView(textView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Get the rooms list size
     * @return number of rooms
     */
    @Override
    public int getItemCount() {
        return rooms.getRoomsList().size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rooms are inserted or removed.
        return position;
    }

    /**
     * All targets from layout
     */
    class SensorViewViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout_head;
        private TextView txt_local;
        private ImageView img_chevron;
        private LinearLayout layout_body;
        private ListView list_sensors;

        /**
         * Sensor view holder constructor
         * @param itemView layout view
         */
        private SensorViewViewHolder(View itemView) {
            super(itemView);
            layout_head = itemView.findViewById(R.id.layout_head);
            txt_local = itemView.findViewById(R.id.sensor_local);
            img_chevron = itemView.findViewById(R.id.arrow_to_details);
            layout_body = itemView.findViewById(R.id.layout_body);
            list_sensors = itemView.findViewById(R.id.sensors_list);
        }
    }
}
