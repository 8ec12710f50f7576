package com.xiaomi.a3rd_party_device_oauth;

public final class R {
  private R() {}
}
