/*
 * Binds a list of favorites, each pairing a parameter with its sensor, to dashboard tiles in a
 * RecyclerView. onBindViewHolder reads the favorite at a position and draws one of two tiles. A
 * sensor without an id gets a placeholder tile. Any other sensor gets a full tile showing its
 * value, date, alarm colour and tags, plus a star on tab 1. A tap fetches the sensor again through
 * the adapter's one ServerConnection and opens ChartActivity with it. A long press asks to add or
 * remove the parameter as a favorite on the server; on success it updates the parameter's flag,
 * removes the favorite from favoritesList on removal, and rebinds every row.
 */
package alsalio.alsalio2.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.VectorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import alsalio.alsalio2.ChartActivity;
import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.favorite.Favorite;
import alsalio.alsalio2.favorite.Favorites;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.parameter.ParameterType;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.sensor.SensorType;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ErrorMessage;
import alsalio.alsalio2.utils.ServerConnection;
import alsalio.alsalio2.utils.Utilities;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder> {

    /**
     * Used to inflate rows, read resources and colours, build dialogs and start ChartActivity, so
     * it has to be able to do all four.
     */
    private Context context;
    private User user;
    private Favorites favoritesList;
    /**
     * Only the value 1 is tested; it adds the favorite star beside the sensor name.
     */
    private int tabSelected;
    /**
     * One connection is created per adapter and shared by the tap and long-press handlers of every
     * row.
     */
    private ServerConnection serverConnection;

    public DashboardAdapter(Context context, User user, Favorites favoritesList, int tabSelected) {
        this.context = context;
        this.user = user;
        this.favoritesList = favoritesList;
        this.tabSelected = tabSelected;
        this.serverConnection = new ServerConnection();
    }

    @NonNull
    @Override
    public DashboardAdapter.DashboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.dashboard_adapter, parent, false);
        return new DashboardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DashboardViewHolder holder, final int position) {
        // The favorite at this position supplies both the parameter and the sensor; every later
        // branch reads these captured objects, so the click handlers keep them, and a removal
        // takes out this favorite itself, even after the list changes.
        final Parameter parameter = favoritesList.getFavorites().get(position).getParameter();
        final Sensor sensor = favoritesList.getFavorites().get(position).getSensor();
        final Favorite favorite = favoritesList.getFavorites().get(position);
        // A sensor without an id is drawn as a placeholder: only the disabled tag stays visible
        // and the click handlers a recycled holder's previous binding attached are removed.
        if(favoritesList.getFavorites().get(position).getSensor().getId() == null){
            holder.layoutWidget.setOnClickListener(null);
            holder.layoutWidget.setOnLongClickListener(null);
            holder.layoutWidget.setBackground(ContextCompat.getDrawable(context, R.drawable.logo));
            holder.txt_sensorLocal.setVisibility(View.GONE);
            holder.txt_sensorName.setVisibility(View.GONE);
            holder.txt_value.setVisibility(View.GONE);
            holder.txt_datetime.setVisibility(View.GONE);
            holder.txt_parameterName.setVisibility(View.GONE);
            holder.img_transport.setVisibility(View.GONE);
            holder.txt_sensorDisabled.setVisibility(View.VISIBLE);
            holder.txt_organizationName.setVisibility(View.GONE);
            holder.layoutParameterInfo.setVisibility(View.GONE);
            holder.txt_virtual.setVisibility(View.GONE);
        } else {
            // A recycled holder may last have been a placeholder, so these views are made visible
            // again here. The transport icon, virtual tag and disabled tag are set further down
            // for each sensor.
            holder.layoutWidget.setBackground(ContextCompat.getDrawable(context, R.drawable.edit_text_background));
            holder.txt_sensorLocal.setVisibility(View.VISIBLE);
            holder.txt_sensorName.setVisibility(View.VISIBLE);
            holder.txt_value.setVisibility(View.VISIBLE);
            holder.txt_datetime.setVisibility(View.VISIBLE);
            holder.txt_parameterName.setVisibility(View.VISIBLE);
            holder.txt_organizationName.setVisibility(View.VISIBLE);
            holder.layoutParameterInfo.setVisibility(View.VISIBLE);

            if(tabSelected == 1){
                VectorDrawable vectorDrawable;
                if(parameter.isFavorite()){
                    // star filled icon
                    vectorDrawable = (VectorDrawable) ContextCompat.getDrawable(context, R.drawable.ic_star_filled);
                } else {
                    // star empty icon
                    vectorDrawable = (VectorDrawable) ContextCompat.getDrawable(context, R.drawable.ic_star_empty);
                }
                // Star size in pixels: 70 by default, 80 on screens bigger than the large class.
                int size = 70;
                // Masking screenLayout keeps only the size class. Of the standard classes, only
                // extra-large compares greater than SCREENLAYOUT_SIZE_LARGE, so only extra-large
                // screens get 80.
                int screenSize = context.getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK;
                // change star icon size to fit the screen used
                if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    size = 80;
                }
                // The vector is drawn into a size-by-size bitmap, whatever its intrinsic size.
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                vectorDrawable.setBounds(0, 0, size, size);
                vectorDrawable.draw(canvas);
                Drawable star = new BitmapDrawable(bitmap);
                // The star goes at the right of the name, replacing any compound drawables the
                // text view had.
                holder.txt_sensorName.setCompoundDrawablesWithIntrinsicBounds(null, null, star, null);
                holder.txt_sensorName.setCompoundDrawablePadding(5);
            }
            holder.txt_sensorLocal.setText(sensor.getRoomDescription());
            // The full description is preferred; the short one is shown only when the full one is
            // null.
            if(sensor.getFullDescription() != null){
                holder.txt_sensorName.setText(sensor.getFullDescription());
            } else {
                holder.txt_sensorName.setText(sensor.getShortDescription());
            }
            // sensor is Transport ?
            if(sensor.getSensorType().equals(SensorType.TRANSPORT)) {
                holder.img_transport.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_truck));
                holder.img_transport.setVisibility(View.VISIBLE);
            } else {
                holder.img_transport.setVisibility(View.GONE);
            }
            // is a virtual sensor ?
            if(sensor.isVirtual()){
                holder.txt_virtual.setVisibility(View.VISIBLE);
            } else {
                holder.txt_virtual.setVisibility(View.GONE);
            }

            // set sensor as disabled
            if(!sensor.isEnable()){
                holder.txt_sensorDisabled.setVisibility(View.VISIBLE);
                // setTextSize(float) takes sp units, while the padding, stroke width and corner
                // radius below are in pixels. Together they draw a rounded accent outline around
                // the tag.
                holder.txt_sensorDisabled.setTextSize(10);
                holder.txt_sensorDisabled.setPadding(8, 5, 8, 5);
                GradientDrawable gd = new GradientDrawable();
                gd.setStroke(1, ContextCompat.getColor(context, R.color.colorAccent));
                gd.setCornerRadius(20);
                holder.txt_sensorDisabled.setBackground(gd);
            } else {
                holder.txt_sensorDisabled.setVisibility(View.GONE);
            }

            // Without a last value, the tile shows the no-data text and colour. The date line then
            // carries the last error event when it is non-empty, and is hidden otherwise. The
            // alarm icon is hidden either way.
            if(parameter.getLastValue() == null){
                holder.txt_value.setText(R.string.dashboard_widget_without_data);
                holder.layoutParameterInfo.setBackgroundColor(context.getResources().getColor(R.color.color_no_data));
                if(parameter.getLastErrorEvent() != null && !parameter.getLastErrorEvent().isEmpty()){
                    holder.txt_datetime.setText(parameter.getLastErrorEvent());
                } else {
                    holder.txt_datetime.setVisibility(View.GONE);
                }
                holder.img_alarm.setVisibility(View.GONE);
            } else {
                // Parameter is binary ?
                if(parameter.getParameterType().equals(ParameterType.binary)){
                    holder.txt_value.setText(parameter.getLastValue());
                } else {
                    holder.txt_value.setText(context.getString(R.string.dashboard_value_with_unit, parameter.getLastValue(), parameter.getUnit()));
                }
                // When there is no last date, the date text and its error bubble are hidden.
                if(parameter.getLastDate() != null){
                    holder.txt_datetime.setText(parameter.getLastDate());
                    // is a error event ?
                    if(parameter.getLastErrorEvent() != null && !parameter.getLastErrorEvent().isEmpty()) {
                        Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_speech_bubble_alert);
                        if(img != null){
                            img.setTint(ContextCompat.getColor(context, R.color.colorAccent));
                            holder.txt_datetime.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, img, null);
                        }
                    } else {
                            // Clears any alert bubble left on a recycled date view by an earlier
                            // binding.
                            holder.txt_datetime.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                    }
                } else {
                    holder.txt_datetime.setVisibility(View.GONE);
                }
                // A null alarm colour falls back to the no-data colour, and img_alarm is then
                // hidden.
                if(parameter.getColorAlarmStatus() != null){
                    // The alarm colour itself becomes the info panel background; the icon and
                    // blink only appear while the parameter is under alarm.
                    holder.layoutParameterInfo.setBackgroundColor(parameter.getColorAlarmStatus());
                    if(parameter.isUnderAlarm()){
                        // SRC_ATOP tints the alarm icon's visible pixels with the accent colour.
                        holder.img_alarm.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
                        holder.img_alarm.setVisibility(View.VISIBLE);
                        Utilities.isToBlink(context, parameter, holder.img_alarm, holder.txt_value);
                    } else {
                        holder.img_alarm.setVisibility(View.GONE);
                        // Stops any animation still running on the value view, for example one
                        // left by an earlier binding of this recycled holder.
                        holder.txt_value.clearAnimation();
                    }
                } else {
                    holder.layoutParameterInfo.setBackgroundColor(context.getResources().getColor(R.color.color_no_data));
                    holder.img_alarm.setVisibility(View.GONE);
                }
            }
            holder.txt_parameterName.setText(parameter.getName());
            // The location line is filled from the sensor's organization and service descriptions
            // through the dashboard_sensor_location string.
            holder.txt_organizationName.setText(context.getString(R.string.dashboard_sensor_location, sensor.getOrganizationDescription(),
                    sensor.getServiceDescription()));

            // A tap fetches the sensor again by id rather than using the bound one. The result's
            // first key is a status code, and under REQUEST_RESULT_OK it holds the new sensor.
            holder.layoutWidget.setOnClickListener(v -> {
                serverConnection.getSensorById(context, user, sensor.getId(), result -> {
                    if (result != null && result.keyAt(0) == DashboardActivity.REQUEST_RESULT_OK) {
                        Sensor newSensor = result.get(DashboardActivity.REQUEST_RESULT_OK);
                        Intent chartActivity = new Intent(context, ChartActivity.class);
                        // ChartActivity receives the user and the newly fetched sensor under the
                        // keys "user" and "sensor".
                        chartActivity.putExtra("user", user);
                        chartActivity.putExtra("sensor", newSensor);
                        context.startActivity(chartActivity);
                    } else {
                        // With no result at all, a null error code is passed, so ErrorMessage gets
                        // only the fallback text.
                        Integer errorCode = null;
                        if (result != null) {
                            errorCode = result.keyAt(0);
                        }
                        ErrorMessage.showErrorMessage(context, errorCode, context.getString(R.string.error_get_widgets));
                    }
                });
            });
            // Returning true consumes the long press, so the tap listener does not also run.
            holder.layoutWidget.setOnLongClickListener(v -> {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                // The not-available text is written into the sensor object itself, so it stays
                // after the dialog closes.
                if(sensor.getShortDescription() == null){
                    sensor.setShortDescription(context.getString(R.string.not_available));
                }
                String button;
                // The flag chooses the message and the button label when the dialog opens. The
                // positive button reads it again when pressed.
                if(parameter.isFavorite()){
                    alertDialog.setMessage(context.getString(R.string.dashboard_remove_favorite, parameter.getName(),
                            sensor.getShortDescription(), sensor.getServiceDescription(), sensor.getRoomDescription()));
                    button = context.getString(R.string.alert_dialog_remove);
                } else {
                    alertDialog.setMessage(context.getString(R.string.dashboard_add_favorite, parameter.getName(),
                            sensor.getShortDescription(), sensor.getServiceDescription(), sensor.getRoomDescription()));
                    button = context.getString(R.string.alert_dialog_add);
                }
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, button,
                        (dialog, which) -> {
                            if(parameter.isFavorite()){
                                serverConnection.removeWidget(context, user, sensor.getId(), parameter.getId(), result -> {
                                    // result is checked for null before being compared with
                                    // REQUEST_RESULT_OK; a failure passes the code, or null, to
                                    // ErrorMessage.
                                    if(result != null && result == DashboardActivity.REQUEST_RESULT_OK){
                                        parameter.setFavorite(false);
                                        // The captured favorite is removed, wherever earlier
                                        // removals have shifted it, and notifyDataSetChanged
                                        // rebinds every row.
                                        favoritesList.getFavorites().remove(favorite);
                                        DashboardAdapter.this.notifyDataSetChanged();
                                    } else {
                                        ErrorMessage.showErrorMessage(context, result, context.getString(R.string.error_remove_widgets));
                                    }
                                });
                            } else {
                                serverConnection.addWidget(context, user, sensor.getId(), parameter.getId(), result -> {
                                    if(result != null && result == DashboardActivity.REQUEST_RESULT_OK){
                                        parameter.setFavorite(true);
                                        // Adding only flips the flag, with no change to the list.
                                        // The rebind then redraws the tile's star as filled.
                                        DashboardAdapter.this.notifyDataSetChanged();
                                    } else {
                                        ErrorMessage.showErrorMessage(context, result, context.getString(R.string.error_add_widget));
                                    }
                                });
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.alert_dialog_cancel),
                        (dialog, which) -> alertDialog.dismiss());
                // The buttons are recoloured in the show listener because the dialog's buttons are
                // only looked up once it is showing.
                alertDialog.setOnShowListener(dialog -> {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    //noinspection ConstantConditions
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                });
                alertDialog.show();
                return true;
            });
        }
    }

    @Override
    public int getItemCount() {
        // Read from the list each time, so a favorite removed in the long-press handler drops out
        // of the count once notifyDataSetChanged runs.
        return favoritesList.getFavorites().size();
    }

    /**
     * Ids are just positions, so a row's id changes when a favorite before it is removed.
     */
    @Override
    public long getItemId(int position) { return position; }

    /**
     * Looks up each tile's views once per inflated row; onBindViewHolder then only changes their
     * content and visibility.
     */
    class DashboardViewHolder extends RecyclerView.ViewHolder{
        private ConstraintLayout layoutWidget;
        private TextView txt_sensorLocal;
        private TextView txt_sensorName;
        private ConstraintLayout layoutParameterInfo;
        private ImageView img_alarm;
        private TextView txt_value;
        private TextView txt_datetime;
        private TextView txt_parameterName;
        private ImageView img_transport;
        private TextView txt_sensorDisabled;
        private TextView txt_organizationName;
        private TextView txt_virtual;

        /**
         * Each id must exist in the dashboard_adapter layout. Otherwise the field is null and the
         * first bind that touches it throws.
         */
        private DashboardViewHolder(View itemView) {
            super(itemView);
            layoutWidget = itemView.findViewById(R.id.layout_widget);
            txt_sensorLocal = itemView.findViewById(R.id.dashboard_sensor_local);
            txt_sensorName = itemView.findViewById(R.id.dashboard_sensor_name);
            layoutParameterInfo = itemView.findViewById(R.id.dashboard_sensor_parameter_info);
            img_alarm = itemView.findViewById(R.id.dashboard_sensor_parameter_value_alarm);
            txt_value = itemView.findViewById(R.id.dashboard_sensor_parameter_value);
            txt_datetime = itemView.findViewById(R.id.dashboard_sensor_parameter_datetime);
            txt_parameterName = itemView.findViewById(R.id.dashboard_sensor_parameter_name);
            img_transport = itemView.findViewById(R.id.dashboard_sensor_transport);
            txt_sensorDisabled = itemView.findViewById(R.id.sensor_disabled);
            txt_organizationName = itemView.findViewById(R.id.dashboard_organization_name);
            txt_virtual = itemView.findViewById(R.id.tag_virtual_sensor);
        }
    }

}
