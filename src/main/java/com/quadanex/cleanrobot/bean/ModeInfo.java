/*
 * Plain holder for one selectable mode: image resource ids for its enabled and disabled look, a
 * text resource id, whether it is enabled, and a new-version flag. It has no behaviour of its own;
 * callers set each value and read it back.
 */
package com.quadanex.cleanrobot.bean;

public class ModeInfo {

    private int mEnableImageResId;
    private int mDisableImageResId;
    private int mTextResId;
    private boolean mIsEnable;
    private boolean mNewVersion;

    public int getDisableImageResId() {
        return mDisableImageResId;
    }

    public void setDisableImageResId(int disableImageResId) {
        this.mDisableImageResId = disableImageResId;
    }

    public int getEnableImageResId() {
        return mEnableImageResId;
    }

    public void setEnableImageResId(int enableImageResId) {
        this.mEnableImageResId = enableImageResId;
    }

    public int getTextResId() {
        return mTextResId;
    }

    public void setTextResId(int textResId) {
        this.mTextResId = textResId;
    }

    public boolean isEnable() {
        return mIsEnable;
    }

    public void setEnable(boolean enable) {
        this.mIsEnable = enable;
    }

    public boolean isNewVersion() {
        return mNewVersion;
    }

    public void setNewVersion(boolean newVersion) {
        this.mNewVersion = newVersion;
    }
}
