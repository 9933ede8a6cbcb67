/*
 * The start: Robolectric is the Android host here, so this does the host's part. It starts the ERP
 * stand-in server, launches WorkActivity with the launcher intent as the phone would, writes what
 * the screen shows to target/start.png and prints the bar's title, the banner, the URL the WebView
 * was given and the title of an open dialog. Run it with: mvn -q test -Dtest=Start
 */
package com.melravo.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test public void start() throws Exception {
    erp.ErpServer.start();
    WorkActivity activity = Robolectric.buildActivity(WorkActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    View screen = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888); screen.draw(new Canvas(bitmap));
    try (OutputStream output = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("title:  " + activity.title.getText());
    System.out.println("banner: " + (activity.status.getVisibility() == View.VISIBLE ? activity.status.getText() : ""));
    System.out.println("url:    " + shadowOf(activity.web).getLastLoadedUrl());
    System.out.println("dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : ""));
    System.out.println("screen: target/start.png");
  }
}
