package com.garreza.market;

public final class R {
  private R() {}

  public static final class array {
    private array() {}
    public static int additional_trusted_origins = 0x7f030000;
  }

  public static final class color {
    private color() {}
    public static int market_background = 0x7f060039;
  }

  public static final class drawable {
    private drawable() {}
    public static int brand_icon = 0x7f08004f;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001d;
    public static int asset_statements = 0x7f0d001e;
    public static int provider_authority = 0x7f0d002d;
  }

  public static final class xml {
    private xml() {}
    public static int filepaths = 0x7f100000;
  }
}
