package com.dorridor.gysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dorridor.gysdk.entity.GYOption;
import com.dorridor.gysdk.exception.GYException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GYSdkTest {

    @Test
    public void emptyAppKeyIsRefused() {
        GYOption option = new GYOption();
        option.setTargetId("user-1");
        option.setOaid("oaid-1");
        GYException e = assertThrows(GYException.class, () -> GYSdk.start(RuntimeEnvironment.getApplication(), option));
        assertEquals("GY_APPKEY_NULL:appKey is null", e.getMessage());
    }
}
