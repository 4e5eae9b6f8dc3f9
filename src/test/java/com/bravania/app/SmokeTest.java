package com.bravania.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void localSignInReachesMain() {
        try (ActivityController<LoginActivity> c = T.start(LoginActivity.class)) {
            View r = T.root(c.get());
            T.type(r, "用户名", "tester"); T.type(r, "密码", "secret1"); T.checkAll(r);
            T.click(r, "登录");
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(T.st().loggedIn());
            try (ActivityController<MainActivity> m = T.start(MainActivity.class)) {
                assertTrue(T.dump(T.root(m.get())), T.has(T.root(m.get()), "总盈亏"));
            }
        }
    }
}
