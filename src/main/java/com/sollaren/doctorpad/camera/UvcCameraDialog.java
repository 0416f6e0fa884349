/*
 * Shows a full-screen dialog with a live camera preview, a shutter button and a back button, and
 * reports at most one outcome through Result. The device is started once the preview's surface
 * texture exists; its onReady enables the shutter and fills the status line. The shutter asks the
 * device for a JPEG, which is passed on with its metrics completed from the preview diagnostics.
 * The completed flag lets only the first photo or failure through, and released, set by release(),
 * silences every later callback.
 */
package com.sollaren.doctorpad.camera;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class UvcCameraDialog {
  interface Result {
    void onPhoto(byte[] jpeg, JSONObject diagnostics);

    void onError(String code);
  }

  private final Dialog dialog;
  private final UvcCameraDevice camera;
  private final Result result;
  private final TextureView preview;
  private final TextView status;
  private final Button shutter;
  /**
   * Set when the surface first becomes available, so the camera is started at most once even if
   * the texture is recreated.
   */
  private boolean started;
  private boolean released;
  private boolean completed;
  private int frameWidth;
  private int frameHeight;
  /**
   * Null until onReady, which is also what enables the shutter, so the capture callback always
   * finds it set.
   */
  private JSONObject diagnostics;

  UvcCameraDialog(Activity activity, Result result) {
    this.result = result;
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(20, 12, 20, 12);
    root.setBackgroundColor(Color.rgb(15, 23, 32));
    status = new TextView(activity);
    status.setTextColor(Color.WHITE);
    status.setTextSize(16);
    status.setText("正在连接 USB 高拍仪，请允许设备授权…");
    root.addView(status, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    FrameLayout previewFrame = new FrameLayout(activity);
    preview = new TextureView(activity);
    previewFrame.addView(preview, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(previewFrame, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        0,
        1));

    LinearLayout controls = new LinearLayout(activity);
    controls.setGravity(Gravity.CENTER);
    shutter = new Button(activity);
    shutter.setText("拍摄这一页");
    shutter.setEnabled(false);
    controls.addView(shutter);
    Button back = new Button(activity);
    back.setText("返回取消");
    controls.addView(back);
    root.addView(controls, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    dialog.setContentView(root);
    dialog.setCanceledOnTouchOutside(false);
    // Both a dialog cancel and the back button report cancelled; touching outside does not cancel.
    dialog.setOnCancelListener(ignored -> fail("cancelled"));
    back.setOnClickListener(ignored -> fail("cancelled"));

    camera = new UvcCameraDevice(activity, new UvcCameraDevice.Listener() {
      @Override public void onReady(JSONObject diagnosed) {
        if (released) return;
        diagnostics = diagnosed;
        frameWidth = diagnosed.optInt("width");
        frameHeight = diagnosed.optInt("height");
        fitPreview();
        shutter.setEnabled(true);
        // The measured rate is shown with one decimal only when it is a Number; otherwise the
        // status line shows a not-available text.
        Object measured = diagnosed.opt("previewFpsMeasured");
        status.setText(String.format(Locale.ROOT, "%s · %d×%d · 预览帧率%s",
            diagnosed.optString("previewFormat", "格式不可用"), frameWidth, frameHeight,
            measured instanceof Number
                ? String.format(Locale.ROOT, " %.1f fps", ((Number) measured).doubleValue())
                : "不可用"));
      }

      @Override public void onError(String code) { fail(code); }

      @Override public void onDisconnected() { fail("disconnected"); }
    });

    preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (released || started) return;
        started = true;
        camera.start(texture);
      }

      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        fitPreview();
      }

      // Losing the surface closes the camera and, unless release() caused it, ends the request as
      // cancelled; returning true lets the TextureView release the texture.
      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        camera.close();
        if (!released) fail("cancelled");
        return true;
      }

      @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    });

    shutter.setOnClickListener(ignored -> {
      // Clicks after release or while a capture is running are ignored; the shutter is not
      // re-enabled here.
      if (released || !shutter.isEnabled()) return;
      shutter.setEnabled(false);
      status.setText("正在生成本地 JPEG…");
      camera.capture(new UvcCameraDevice.Callback() {
        @Override public void onPhoto(byte[] jpeg, JSONObject metrics) {
          if (released || completed) return;
          try {
            // Only missing keys are filled from the preview diagnostics, so values the device
            // reported are kept; a missing previewFpsMeasured becomes JSON null.
            if (!metrics.has("format")) metrics.put("format", diagnostics.optString("previewFormat", "unknown"));
            if (!metrics.has("previewFps")) metrics.put("previewFps", diagnostics.opt("previewFpsMeasured") == null ? JSONObject.NULL : diagnostics.opt("previewFpsMeasured"));
          } catch (JSONException invalid) {
            fail("capture_failed");
            return;
          }
          // Set before handing off, so failures raised while the bridge releases the dialog are
          // ignored.
          completed = true;
          result.onPhoto(jpeg, metrics);
        }

        @Override public void onError(String code) { fail(code); }
      });
    });
  }

  void show() {
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      // The window is sized to fill the screen once shown and keeps the screen on while open.
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /** Scales the preview to fit the frame's aspect ratio inside the view. */
  private void fitPreview() {
    int viewWidth = preview.getWidth();
    int viewHeight = preview.getHeight();
    // Skipped until the view is laid out and onReady has supplied the frame size; each layout or
    // size change recomputes it.
    if (viewWidth <= 0 || viewHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) return;
    // TextureView stretches the frame to the view, so the matrix scales it back by the fit factor;
    // a 1920×1080 frame in a 1000×1000 view gives scale 0.5208, an x factor of 1.0 and a y factor
    // of 0.5625, centred in the view.
    float scale = Math.min((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
    Matrix matrix = new Matrix();
    float scaledWidth = frameWidth * scale;
    float scaledHeight = frameHeight * scale;
    matrix.setScale(scaledWidth / viewWidth, scaledHeight / viewHeight,
        viewWidth / 2f, viewHeight / 2f);
    preview.setTransform(matrix);
  }

  private void fail(String code) {
    // Reports only the first failure, and nothing after a photo or after release.
    if (released || completed) return;
    completed = true;
    result.onError(code);
  }

  void release() {
    if (released) return;
    // Setting released first makes the surface-destroyed callback skip its cancelled report;
    // repeated calls do nothing.
    released = true;
    camera.close();
    dialog.dismiss();
  }
}
