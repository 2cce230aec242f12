package com.alibaba.ty.conv;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 2131886392;
        private string() {}
    }
}
