/*
 * Before API 23, treats a load progress of 100 as the page being finished. It then calls
 * handlePageFinished with the current URL, unless the UIWeb already marks the page as handled.
 */
package com.e1c.mobile;

import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class WebPageProgressClient extends WebChromeClient
{
	public final UIWeb web;
	
	public WebPageProgressClient (UIWeb web)
	{
		this.web = web;
	}
	
	@Override
	public final void onProgressChanged(WebView view, int newProgress)
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !web.pageFinishedHandled && newProgress == 100)
			web.handlePageFinished(view.getUrl());
	}
}
