package de.beltevia.media;

/**
 * Resource identifiers for the resources in res/.
 */
public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f03000b;
        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_BelteviaMedia = 0x7f0d0029;
        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 0x7f0f0000;
        private xml() {
        }
    }
}
