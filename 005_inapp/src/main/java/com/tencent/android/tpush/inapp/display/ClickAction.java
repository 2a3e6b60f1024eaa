package com.tencent.android.tpush.inapp.display;

/**
 * 内容组件的点击动作
 */
public interface ClickAction {

    /**
     * @param closed H5 传入的 closed 参数
     */
    void onClick(int closed);
}
