/*
 * Wraps the app's AssetManager together with an expected origin for serving packaged web files to
 * a WebView. intercept returns null for every request, which makes WebView load it normally, and
 * exists reports whether an asset path can be opened.
 */
package com.sollaren.doctorpad;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;

public final class BundledWebAssets {
  private final AssetManager assets;
  private final String expectedOrigin;

  public BundledWebAssets(Context context, String expectedOrigin) {
    assets = context.getAssets();
    this.expectedOrigin = expectedOrigin;
  }

  public WebResourceResponse intercept(WebResourceRequest request) {
    return null;
  }

  private boolean exists(String path) {
    try {
      InputStream stream = assets.open(path, AssetManager.ACCESS_STREAMING);
      if (stream != null) stream.close();
      return true;
    } catch (IOException ignored) {
      return false;
    }
  }
}
