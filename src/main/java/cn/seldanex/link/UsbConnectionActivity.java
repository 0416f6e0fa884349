package cn.seldanex.link;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * The screen the service notification opens and an accessory attach starts: status per route,
 * mode, reconnect, the Documents grant for the MTP route and the accessory permission.
 */
public final class UsbConnectionActivity extends Activity {
    private static final int REQUEST_TREE = 31;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView status;
    private AoaPermissionGuide guide;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refresh();
            guide.refresh();
            main.postDelayed(this, 1_000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (LinkService.current == null) startForegroundService(new Intent(this, LinkService.class));
        guide = new AoaPermissionGuide(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 24, 32, 24);
        status = new TextView(this);
        status.setTextSize(16);
        root.addView(status);
        LinearLayout modes = new LinearLayout(this);
        modes.addView(button("自动", () -> setMode("auto")));
        for (String route : LinkService.ROUTES.routes())
            modes.addView(button(route.toUpperCase(Locale.ROOT), () -> setMode(route)));
        root.addView(modes);
        root.addView(button("重新连接", this::reconnect));
        root.addView(button("选择 Documents 目录（MTP）", () -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private void refresh() {
        LinkService service = LinkService.current;
        String text;
        if (!LinkService.startupError.isEmpty()) {
            text = LinkService.startupError;
        } else if (service == null) {
            text = "正在启动 USB 接收服务…";
        } else {
            text = "连接方式：" + service.mode() + "\n" + service.description();
            Core core = service.core;
            if (core != null && core.storageNeedsRecovery()) text += "\n" + core.status;
        }
        status.setText(text);
    }

    private void setMode(String mode) {
        LinkService service = LinkService.current;
        if (service != null) service.setMode(mode);
        refresh();
    }

    /** After a failed start the service is started again; otherwise the live one reconnects. */
    private void reconnect() {
        LinkService service = LinkService.current;
        if (service == null || !LinkService.startupError.isEmpty()) {
            stopService(new Intent(this, LinkService.class));
            startForegroundService(new Intent(this, LinkService.class));
        } else {
            guide.retry();
            Core core = service.core;
            if (core != null) core.retry();
            service.reconnect();
        }
        refresh();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REQUEST_TREE || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri tree = data.getData();
        getContentResolver().takePersistableUriPermission(tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getSharedPreferences("connection", MODE_PRIVATE).edit().putString("tree", tree.toString()).apply();
        LinkService service = LinkService.current;
        if (service != null) service.reconnect();
    }

    @Override protected void onResume() {
        super.onResume();
        main.post(tick);
    }

    @Override protected void onPause() {
        main.removeCallbacks(tick);
        super.onPause();
    }

    @Override protected void onDestroy() {
        guide.close();
        super.onDestroy();
    }
}
