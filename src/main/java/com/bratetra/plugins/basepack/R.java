package com.bratetra.plugins.basepack;

public final class R {
    private R() {
    }

    public static final class drawable{
        public static int ic_transparent = 2131230899;
    }

    public static final class integer {
        public static int matisse_image_span_count = 2131361839;
    }
}
