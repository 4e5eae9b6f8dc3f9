package com.bravania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bravania.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (its host here), as the README says: LoginActivity is launched,
 * pointed at -Dserver (the server_url setting; empty = local demo), and the screen is saved as
 * target/screens/login.png. With -Dlogin=name:password it signs in there and saves the screen it
 * reaches as main.png. Not part of the test suite (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test public void launch() throws Exception {
        String server = System.getProperty("server", "");
        T.app().getSharedPreferences("bravania_settings", 0).edit().putString("server_url", server).commit();
        File dir = new File("target/screens"); dir.mkdirs();
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            save(c.get(), new File(dir, "login.png"));
            String login = System.getProperty("login", "");
            if (login.contains(":")) {
                View r = T.root(c.get());
                T.type(r, "用户名", login.substring(0, login.indexOf(':'))); T.type(r, "密码", login.substring(login.indexOf(':') + 1));
                T.checkAll(r); T.click(r, "登录");
                Intent next = shadowOf(c.get()).getNextStartedActivity();
                if (next != null) try (ActivityController<MainActivity> m = T.start(MainActivity.class, next)) { save(m.get(), new File(dir, "main.png")); }
            }
        }
    }

    private static void save(Activity a, File f) throws Exception {
        T.idleFor(1500);
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("saved " + f.getAbsolutePath());
    }
}
