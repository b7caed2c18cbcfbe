package com.veldator.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (see README): launches the app as Android does, the manifest's App and then
 * the launcher activity, follows the screens it opens, prints the visible texts of the screen it
 * reaches and saves that screen as target/screen.png. -Dlaunch.link=URI rides along as the
 * launch intent's data.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends AppTestBase {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.veldator.android");
        String link = System.getProperty("launch.link", "");
        if (!link.isEmpty()) {
            intent.setData(android.net.Uri.parse(link));
        }
        Activity screen = null;
        for (; intent != null; intent = nextStarted()) {
            screen = launch(intent);
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }
        Thread.sleep(1000);
        idle();
        View root = screen.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
