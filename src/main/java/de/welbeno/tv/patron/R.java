package de.welbeno.tv.patron;

public final class R {
  public static final class mipmap { public static final int banner = 2130837504, ic_launcher = 2130837505, ic_launcher_bg = 2130837506, ic_launcher_fg = 2130837507, ic_launcher_round = 2130837508; }
  public static final class drawable { public static final int logo = 2130771968; }
}
