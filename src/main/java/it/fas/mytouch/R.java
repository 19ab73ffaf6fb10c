package it.fas.mytouch;

/**
 * Wrapper class for Android's R resources.
 */
public final class R {

    /**
     * Default constructor, set as private.
     */
    private R() {
    }

    /**
     * Wrapper class for color resources.
     */
    public static final class color {

        /**
         * Default constructor, set as private.
         */
        private color() {
        }

        public static final int ic_launcher_background = 0x7F050033;
    }

    /**
     * Wrapper class for drawable resources.
     */
    public static final class drawable {

        /**
         * Default constructor, set as private.
         */
        private drawable() {
        }

        public static final int ic_stat_name = 0x7F070057;
    }

    /**
     * Wrapper class for id resources.
     */
    public static final class id {

        /**
         * Default constructor, set as private.
         */
        private id() {
        }

        public static final int myLayout = 0x7F080065;
    }

    /**
     * Wrapper class for layout resources.
     */
    public static final class layout {

        /**
         * Default constructor, set as private.
         */
        private layout() {
        }

        public static final int activity_main = 0x7F0B001C;
    }

    /**
     * Wrapper class for mipmap resources.
     */
    public static final class mipmap {

        /**
         * Default constructor, set as private.
         */
        private mipmap() {
        }

        public static final int ic_launcher = 0x7F0C0000;

        public static final int ic_launcher_foreground = 0x7F0C0001;

        public static final int ic_launcher_round = 0x7F0C0002;
    }

    /**
     * Wrapper class for string resources.
     */
    public static final class string {

        /**
         * Default constructor, set as private.
         */
        private string() {
        }

        public static final int app_name = 0x7F0D001C;

        public static final int error_report = 0x7F0D001D;

        public static final int hello_world = 0x7F0D001E;
    }

    /**
     * Wrapper class for xml resources.
     */
    public static final class xml {

        /**
         * Default constructor, set as private.
         */
        private xml() {
        }

        public static final int device_admin = 0x7F100000;

        public static final int device_filter = 0x7F100001;
    }
}
