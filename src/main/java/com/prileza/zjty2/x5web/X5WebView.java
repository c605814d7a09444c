/*
 * WebView subclass whose only constructor takes layout attributes, so it is created by inflating a
 * layout.
 */
package com.prileza.zjty2.x5web;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * 游戏页面使用的X5内核WebView，由布局activity_webview_test创建
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
