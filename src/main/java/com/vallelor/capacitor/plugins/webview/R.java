package com.vallelor.capacitor.plugins.webview;

public final class R {
  private R() {}

  public static final class color {
    public static int progress_bar_color = 2131100426;
    public static int webview_back_arrow_color = 2131100443;
  }

  public static final class drawable {
    public static int ic_webview_x_close = 2131230900;
  }

  public static final class id {
    public static int pluginWebView = 2131296655;
    public static int webViewActivity = 2131296810;
    public static int webViewCloseXButton = 2131296811;
    public static int webViewLoadingProgress = 2131296812;
    public static int webviewTitleText = 2131296815;
  }

  public static final class layout {
    public static int activity_web_view = 2131492894;
    public static int webview_actionbar_content = 2131493002;
  }
}
