package com.ixmelix.apiservice;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IxmelixApiCommandFactoryTest {

    @Test
    public void dimToCommandCarriesDeviceAndLevelUnderTheKeysTheServiceReads() {
        int before = IxmelixApiCommandFactory.messageId;
        Message msg = IxmelixApiCommandFactory.makeDimToCommandMsg("client", "1A2B3C", 40);
        Bundle data = msg.getData();
        assertEquals(IxmelixApiCommandFactory.MSG_COMMAND, msg.what);
        assertEquals(IxmelixApiCommandFactory.VAL_COMMAND_DIM_TO, data.getString(IxmelixApiCommandFactory.KEY_COMMAND));
        assertEquals("1A2B3C", data.getString(IxmelixApiCommandFactory.KEY_DEVICE_ID));
        assertEquals(40, data.getInt(IxmelixApiCommandFactory.KEY_DIM_LEVEL));
        assertEquals(before + 1, data.getInt(IxmelixApiCommandFactory.KEY_MESSAGE_ID));
    }
}
