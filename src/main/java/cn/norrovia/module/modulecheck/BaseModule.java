/*
 * Abstract contract for a screen module: each subclass builds its views, answers clicks, exposes a
 * container view and tears itself down.
 */
package cn.norrovia.module.modulecheck;

import android.view.View;

/**
 * 检查界面中的一个模块：建立视图、绑定按钮、给出容器、移除视图
 */
public abstract class BaseModule {

    public abstract void initData();

    public abstract void initView();

    public abstract void onClick();

    public abstract View getContainer();

    public abstract void removeView();

    public abstract void onDestroy();
}
