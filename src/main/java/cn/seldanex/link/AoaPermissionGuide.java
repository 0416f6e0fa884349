/*
 * Drives the accessory permission prompt for an Activity. refresh asks the gate whether to call
 * UsbManager.requestPermission, a detach broadcast resets both the gate and the error flag, and
 * retry clears both before refreshing again. The receiver is registered in the constructor, so
 * close must be called to unregister it.
 */
package cn.seldanex.link;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.widget.Toast;

final class AoaPermissionGuide {
    private final Activity activity;
    private final AccessoryPermissionGate gate = new AccessoryPermissionGate();
    private boolean errorShown;
    private final BroadcastReceiver detach = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            gate.detached();
            errorShown = false;
        }
    };

    AoaPermissionGuide(Activity activity) {
        this.activity = activity;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        // On SDK 33 and later the three-argument form is used, and the receiver is registered as
        // not exported.
        if (Build.VERSION.SDK_INT >= 33)
            activity.registerReceiver(detach, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(detach, filter);
    }

    void refresh() {
        // Nothing happens unless the "aoa" route is allowed and a LinkService instance exists.
        if (!LinkService.ROUTES.allows("aoa") || LinkService.current == null) return;
        try {
            UsbManager manager = activity.getSystemService(UsbManager.class);
            UsbAccessory accessory = LinkService.compatibleAccessory(manager);
            boolean permitted = accessory != null && manager.hasPermission(accessory);
            // Window focus is passed as the foreground flag, so no prompt is raised while the
            // activity lacks focus.
            if (gate.shouldRequest(accessory != null, permitted, activity.hasWindowFocus())) {
                // setPackage limits the reply broadcast to this app, and FLAG_UPDATE_CURRENT
                // reuses the PendingIntent registered under request code 21.
                Intent result = new Intent(activity.getPackageName() + ".USB_PERMISSION")
                        .setPackage(activity.getPackageName());
                PendingIntent pending = PendingIntent.getBroadcast(activity, 21, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                manager.requestPermission(accessory, pending);
            }
        } catch (Exception e) {
            // errorShown limits the toast to one per attachment or retry, so repeated refresh
            // failures do not stack messages.
            if (!errorShown) {
                errorShown = true;
                Toast.makeText(activity, "配件授权未完成：" + e.getMessage()
                        + "；可点连接设置重试", Toast.LENGTH_LONG).show();
            }
        }
    }

    void retry() {
        errorShown = false;
        gate.retry();
        refresh();
    }

    void close() {
        activity.unregisterReceiver(detach);
    }
}
