package com.qualerix.cxr.link;

/**
 * Resource ids for the {@code com.qualerix.cxr.link} package.
 */
@SuppressWarnings("unused")
public final class R {
    private R() { }

    public static final class xml {
        private xml() { }
        public static int network_security_config = 0x7f010000;
    }
}
