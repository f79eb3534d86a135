/*
 * Starts AutoUpdateService when a scan of the running services finds none whose class name
 * contains its name.
 */
package alsalio.alsalio2.autoUpdate;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class AutoUpdateServiceTools {
    private Context context;

    /**
     * Auto update service constructor
     *
     * @param context context
     */
    public AutoUpdateServiceTools(Context context) {
        this.context = context;
    }

    /**
     * Check if the auto update service is running, start it otherwise
     */
    public void startAutoUpdateServiceIfNotRunning() {
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The match is by substring of the class name, so any running service whose name contains
        // AutoUpdateService counts; on newer Android versions this list covers only the app's own
        // services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().contains("AutoUpdateService")) {
                isServiceRunning = true;
                break;
            }
        }
        if (!isServiceRunning) {
            Intent intent = new Intent(context, AutoUpdateService.class);
            // Starting the service runs onStartCommand, which builds and connects the Pusher
            // client.
            context.startService(intent);
        }
    }
}
