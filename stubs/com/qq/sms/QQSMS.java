/*
 * Stand-in for com.qq.sms.QQSMS, Tencent's SMS-billing SDK, which no registry serves. It is
 * billing, so it is plain: it holds only the members PaySmsScreen calls, charges nothing, sends
 * nothing and grants nothing. It only hands PaySmsScreen the order text and the number of the SMS
 * that PaySmsScreen then sends through PayUtil.send (the phone's SMS service). That send fails
 * wherever no SMS can be sent (MicroEmulator), so every purchase answers unpaid.
 * The values are placeholders: the real SDK's order codes, service numbers and phone fields are
 * not known here.
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public class QQSMS {

    public QQSMS(MIDlet midlet) {
    }

    /** Billing mode: 0 = order by price (a(int)), 1 = order by OrderList entry (a(int, int)). */
    public static int a_5() {
        return 0;
    }

    /** Order for a price in yuan: {order text, number to send it to}. */
    public static String[] a(int price) {
        return new String[]{"QQSMS" + price, "0000"};
    }

    /** Order for the orderIndex-th OrderList entry: {order text, number to send it to}. */
    public String[] a(int orderIndex, int part) {
        return new String[]{"QQSMS" + orderIndex, "0000"};
    }

    /* Phone and SDK fields the order text carries; unknown here. */
    public static String a_3() {
        return "0";
    }

    public static String b() {
        return "0";
    }

    public static String c() {
        return "0";
    }

    public static String d() {
        return "0";
    }

    public static String e() {
        return "0";
    }
}
