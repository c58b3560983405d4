package com.utils;

import android.app.Activity;

/**
 * Singleton that keeps the activity and its IShareHelper for the share code.
 */
public class ShareInterface {

    private static ShareInterface instance = null;

    private Activity mActivity = null;
    private IShareHelper mShareHelper = null;

    public static ShareInterface getInstance() {
        if (instance == null)
            instance = new ShareInterface();
        return instance;
    }

    public void Init(Activity activity, IShareHelper shareHelper) {
        mActivity = activity;
        mShareHelper = shareHelper;
    }
}
