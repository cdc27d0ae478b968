package com.norretro.bluetoothunityapi;

import static org.junit.Assert.*;

import android.app.Activity;

import com.norretro.bluetoothunityapi.stubs.SerialModuleStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothHelperTest {
    private Activity activity;
    private SerialModuleStub module;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new SerialModuleStub("HC-05", "00:11:22:33:44:55");
    }

    @After
    public void tearDown() throws InterruptedException {
        module.close();
    }

    @Test
    public void factoryHelperFindsBondedDeviceByNameOrAddressAndById() {
        BluetoothHelper helper = BluetoothHelper.GetInstance(activity, "HC-05", false);
        assertTrue(helper.isDevicePaired());

        helper.setDeviceAddress("00:11:22:33:44:55");
        assertTrue(helper.isDevicePaired());

        helper.setDeviceName("nobody");
        assertFalse(helper.isDevicePaired());

        assertNotEquals(0, helper.getId());
        assertSame(helper, BluetoothHelper.GetInstanceById(helper.getId()));
    }
}
