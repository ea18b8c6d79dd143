package de.welbeno.tv.shell;

/**
 * Values the page reads through Bridge.info.
 */
public final class Config {
  /** Varlık klasörü altındaki uygulama adı. */
  public static final String APP = "patron";

  /** Açılış sayfası (assets altında). */
  public static final String START = "patron/index.html";

  /** Uygulama sürümü. */
  public static final String VERSION = "1.1.0";

  /** Uzak hata ayıklama (chrome://inspect). */
  public static final boolean WEBDEBUG = false;
}
