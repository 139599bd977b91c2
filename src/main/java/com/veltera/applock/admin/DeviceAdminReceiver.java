package com.veltera.applock.admin;

/**
 * The device administrator SettingFragment activates for its uninstall protection: while it is
 * active, the app cannot be uninstalled. It asks for no policy (res/xml/device_admin.xml).
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
