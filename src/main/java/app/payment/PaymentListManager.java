package app.payment;

import data.PaymentData;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class PaymentListManager {

    private static PaymentListManager instance;
    private static List<PaymentData.PaymentItem> paymentList = new ArrayList<PaymentData.PaymentItem>();

    public static void init() {
        if (instance == null) {
            instance = new PaymentListManager();
        } else {
            Logger.warn("PaymentListManager has already been created.");
        }
    }

    public static List<PaymentData.PaymentItem> getPaymentList() {

        return paymentList;
    }

    public static void setPaymentList(List<PaymentData.PaymentItem> paymentList) {
        PaymentListManager.paymentList = paymentList;
    }
}
