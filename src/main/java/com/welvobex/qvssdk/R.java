package com.welvobex.qvssdk;

public final class R {
    private R() {}
    public static final class style {
        public static final int AppBaseTheme=0x7f0e0000;
        public static final int AppTheme=0x7f0e0001;
        private style() {}
    }
    public static final class string {
        public static final int app_name=0x7f0d0016;
        private string() {}
    }
    public static final class xml {
        public static final int config=0x7f100003;
        private xml() {}
    }
}
