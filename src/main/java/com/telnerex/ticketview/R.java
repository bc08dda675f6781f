package com.telnerex.ticketview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int tv_anchor1 = 2130969880;
        public static final int tv_anchor2 = 2130969881;
        public static final int tv_circleRadius = 2130969882;
        public static final int tv_circleSpace = 2130969883;
        public static final int tv_dashColor = 2130969884;
        public static final int tv_dashSize = 2130969885;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886112;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] TicketView = {2130969880, 2130969881, 2130969882, 2130969883, 2130969884, 2130969885};
        public static final int TicketView_tv_anchor1 = 0;
        public static final int TicketView_tv_anchor2 = 1;
        public static final int TicketView_tv_circleRadius = 2;
        public static final int TicketView_tv_circleSpace = 3;
        public static final int TicketView_tv_dashColor = 4;
        public static final int TicketView_tv_dashSize = 5;

        private styleable() {
        }
    }
}
