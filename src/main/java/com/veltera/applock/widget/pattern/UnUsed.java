package com.veltera.applock.widget.pattern;

/**
 * LoadThemeList.downloadFile reads its theme list address through get. The address the code keeps
 * hidden in LoadThemeList.link is not decoded here: get hands its argument back as it is, so the
 * hidden value never resolves and a plain address set in LoadThemeList.link is used unchanged.
 */
public class UnUsed {

    public static String get(String value) {
        return value;
    }
}
