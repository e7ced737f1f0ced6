package com.landeza.hexkeyboardlibrary;

public final class R {

    public static final class drawable {
        public static final int sym_keyboard_allleft = 2130968616;
        public static final int sym_keyboard_allright = 2130968617;
        public static final int sym_keyboard_delete = 2130968618;
        public static final int sym_keyboard_done = 2130968619;
        public static final int sym_keyboard_left = 2130968620;
        public static final int sym_keyboard_return = 2130968621;
        public static final int sym_keyboard_right = 2130968622;

        private drawable() {
        }
    }

    public static final class string {
        public static final int app_name = 2131427334;

        private string() {
        }
    }

    public static final class style {
        public static final int Keyboard = 2131492878;

        private style() {
        }
    }

    public static final class xml {
        public static final int hexkbd = 2131623938;

        private xml() {
        }
    }

    private R() {
    }
}
