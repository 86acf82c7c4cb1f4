package com.dralarix.urlreader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        NetCompActivity a = Robolectric.buildActivity(NetCompActivity.class).setup().get();
        System.out.println("STARTED " + a);
    }
}
