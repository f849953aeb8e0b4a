/*
 * Keeps the list of enabled payment items in static state shared by the whole process. init
 * creates one instance and only logs a warning if called again. setPaymentList replaces the stored
 * reference, and getPaymentList returns that same list.
 */
package app.payment;

import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

import websitedata.PaymentEnableData;

public class PaymentListManager {

    private static PaymentListManager instance;
    private static List<PaymentEnableData.PaymentItem> paymentList = new ArrayList<PaymentEnableData.PaymentItem>();

    public static void init() {
        if (instance == null) {
            instance = new PaymentListManager();
        } else {
            Logger.warn("PaymentListManager has already been created.");
        }
    }

    public static List<PaymentEnableData.PaymentItem> getPaymentList() {

        return paymentList;
    }

    public static void setPaymentList(List<PaymentEnableData.PaymentItem> paymentList) {
        PaymentListManager.paymentList = paymentList;
    }
}
