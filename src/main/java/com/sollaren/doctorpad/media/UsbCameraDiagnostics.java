/*
 * Builds a plain-text report of device, permission, WebView, USB device and system camera facts,
 * then shows it in a scrollable, selectable dialog that can copy or regenerate it. show calls
 * collect once for each dialog. collect walks the USB device list and the camera list in separate
 * guarded sections, counting video-class USB devices and external-facing cameras. It then picks
 * one verdict line from those counts and from whether each section finished.
 */
package com.sollaren.doctorpad.media;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollaren.doctorpad.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Shows USB and system camera discovery facts for the device. */
public final class UsbCameraDiagnostics {
    private UsbCameraDiagnostics() {}

    /**
     * The report is collected once here, and the copy lambda captures that same string, so copying
     * gives exactly what is on screen. Refresh calls show again, which opens a new dialog with a
     * freshly collected report.
     */
    public static void show(Activity activity) {
        String details = collect(activity);
        TextView text = new TextView(activity);
        text.setText(details);
        text.setTextSize(15f);
        text.setTextIsSelectable(true);
        // Converts 16 dp to pixels using the display density, truncating the result; at density
        // 2.0 this gives 32 px on every side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(text);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.camera_diagnostics)
            .setMessage(R.string.camera_diagnostics_description)
            .setView(scroll)
            .setPositiveButton(R.string.camera_diagnostics_copy, (dialog, which) -> {
                ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
                // The clipboard service lookup may return null, in which case the copy is skipped
                // without any message.
                if (clipboard != null) {
                    String label = activity.getString(R.string.camera_diagnostics);
                    clipboard.setPrimaryClip(ClipData.newPlainText(label, details));
                }
            })
            .setNeutralButton(R.string.camera_diagnostics_refresh, (dialog, which) -> show(activity))
            .setNegativeButton(R.string.camera_diagnostics_close, null)
            .show();
    }

    /**
     * Appends sections in a fixed order. Failures in the USB or camera section are written into
     * the text and leave that section's availability flag false, and the verdict at the end reads
     * those flags.
     */
    private static String collect(Context context) {
        StringBuilder out = new StringBuilder("Sollaren USB camera diagnostics v5\n");
        out.append("平板：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
            .append("Android：").append(Build.VERSION.RELEASE).append(" / API ")
            .append(Build.VERSION.SDK_INT).append('\n');
        out.append("App：").append("com.sollaren.doctorpad").append(' ')
            .append("0.2.3-device-test").append('\n');

        boolean hasCameraPermission =
            context.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        out.append("相机权限：").append(hasCameraPermission ? "已允许" : "未允许").append('\n');
        boolean usbHostFeature = context.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_USB_HOST);
        out.append("USB Host：").append(usbHostFeature ? "支持" : "系统未声明支持").append('\n');
        // This returns null when no WebView provider package is known, in which case the line is
        // left out rather than printed empty.
        PackageInfo webView = WebView.getCurrentWebViewPackage();
        if (webView != null) {
            out.append("WebView：").append(webView.packageName).append(' ')
                .append(webView.versionName).append('\n');
        }

        out.append("\nUSB 设备\n");
        int usbVideoDevices = 0;
        // Set only after the whole device loop completes, so an exception partway through still
        // counts as an unavailable list.
        boolean usbDeviceListAvailable = false;
        try {
            UsbManager manager = context.getSystemService(UsbManager.class);
            if (manager == null) {
                out.append("USB 服务不可用\n");
            } else {
                List<UsbDevice> devices = new ArrayList<>(manager.getDeviceList().values());
                // The device map's iteration order is not fixed, so sorting by device id keeps the
                // listing stable across refreshes.
                devices.sort(Comparator.comparingInt(UsbDevice::getDeviceId));
                out.append("数量：").append(devices.size()).append('\n');
                for (UsbDevice device : devices) {
                    // Starts from the device-level class; the interface loop below can still mark
                    // the device as video when any interface declares the video class.
                    boolean hasVideoInterface = device.getDeviceClass()
                        == UsbConstants.USB_CLASS_VIDEO;
                    out.append("- ")
                        .append(device.getProductName() == null ? "未命名设备"
                            : device.getProductName())
                        .append(String.format(Locale.ROOT, " VID=%04x PID=%04x",
                            device.getVendorId(), device.getProductId()))
                        .append(" class=").append(device.getDeviceClass())
                        .append(" interfaces=[");
                    for (int i = 0; i < device.getInterfaceCount(); i++) {
                        int interfaceClass = device.getInterface(i).getInterfaceClass();
                        // Interface classes are listed comma-separated in interface index order,
                        // for example [14,14,1].
                        if (i > 0) out.append(',');
                        out.append(interfaceClass);
                        if (interfaceClass == UsbConstants.USB_CLASS_VIDEO) {
                            hasVideoInterface = true;
                        }
                    }
                    if (hasVideoInterface) usbVideoDevices++;
                    out.append("] 视频类接口=").append(hasVideoInterface)
                        .append(" USB访问授权=").append(manager.hasPermission(device))
                        .append('\n');
                }
                usbDeviceListAvailable = true;
            }
        } catch (RuntimeException ex) {
            out.append("USB 设备信息不可用：")
                .append(ex.getClass().getSimpleName()).append('\n');
        }

        int externalCameras = 0;
        boolean cameraListAvailable = false;
        out.append("\n系统相机\n");
        // The broader Exception catch below is needed because getCameraIdList and
        // getCameraCharacteristics throw the checked CameraAccessException.
        try {
            CameraManager manager = context.getSystemService(CameraManager.class);
            if (manager == null) {
                out.append("相机服务不可用\n");
            } else {
                String[] ids = manager.getCameraIdList();
                out.append("数量：").append(ids.length).append('\n');
                for (String id : ids) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    // LENS_FACING may be absent, so the null check comes first. Only
                    // external-facing cameras are counted, and any facing other than front, back
                    // or external is shown as unknown.
                    boolean external = facing != null
                        && facing == CameraMetadata.LENS_FACING_EXTERNAL;
                    if (external) externalCameras++;
                    String facingName = external ? "外接"
                        : facing == null ? "未知"
                        : facing == CameraMetadata.LENS_FACING_FRONT ? "前置"
                        : facing == CameraMetadata.LENS_FACING_BACK ? "后置"
                        : "未知";
                    out.append("- cameraId=").append(id)
                        .append(" facing=").append(facingName).append('\n');
                }
                cameraListAvailable = true;
            }
        } catch (Exception ex) {
            out.append("相机信息不可用：")
                .append(ex.getClass().getSimpleName()).append('\n');
        }

        out.append("\n判断\n");
        // The verdict checks run in priority order. An incomplete read outranks everything, then
        // comes no USB video device, then no external system camera. The last branch applies only
        // when both counts are nonzero.
        if (!usbDeviceListAvailable || !cameraListAvailable) {
            out.append("信息读取未完成，需进一步核对设备权限或系统支持。\n");
        } else if (usbVideoDevices == 0) {
            out.append("USB 列表中未发现视频类设备，请核对 OTG 连接、供电或设备协议。\n");
        } else if (externalCameras == 0) {
            out.append("USB 视频设备已识别，但系统相机未提供外接摄像头；拍摄将使用原生 USB/UVC 接入。\n");
        } else {
            out.append("系统已提供外接摄像头，需继续核对网页设备枚举和选择。\n");
        }
        out.append('\n').append(UvcCameraBridge.diagnostics()).append('\n');
        return out.toString();
    }
}
