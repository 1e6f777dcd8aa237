package com.gl.mul.billing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Pay dialog: a prepaid card's type and price with a confirm button (the card flow), a pay button
 * (the listener's confirm step, primary dialog only), close and exit. Its state is static and
 * shared with the listeners, so the latest dialog's values are the ones used.
 */
public final class PayDialog extends Dialog {
    static Activity g_activity;
    static String cardTypeIndex;
    static String[] priceValues;
    static List<String> priceList = new ArrayList<String>();
    static ArrayAdapter<String> priceAdapter;
    static Spinner priceSpinner;
    static int selectedIndex;
    static String selectedPrice;
    static PaymentListener paymentListener;
    static PaymentUrlBuilder paymentUrlBuilder;

    public PayDialog(Activity activity, PaymentUrlBuilder urlBuilder, boolean secondary, PaymentListener listener) {
        super(activity, activity.getResources().getIdentifier("dialog", "style", activity.getPackageName()));
        PayDialog.g_activity = activity;
        PayDialog.paymentUrlBuilder = urlBuilder;
        PayDialog.paymentListener = listener;
        this.setContentView(activity.getResources().getIdentifier("cn_billing_pay", "layout", activity.getPackageName()));
        ((TextView) this.findViewById(activity.getResources().getIdentifier("txt_item", "id", activity.getPackageName())))
                .setText(urlBuilder.description + " " + urlBuilder.contentPrice);
        Spinner typeSpinner = (Spinner) this.findViewById(activity.getResources().getIdentifier("spn_card_type", "id", activity.getPackageName()));
        PayDialog.priceSpinner = (Spinner) this.findViewById(activity.getResources().getIdentifier("spn_card_price", "id", activity.getPackageName()));
        // The type spinner's first selection fills the price spinner, whose selection sets the price.
        typeSpinner.setOnItemSelectedListener(new CardTypeSelectListener(this));
        PayDialog.priceSpinner.setOnItemSelectedListener(new CardPriceSelectListener(this));
        this.findViewById(activity.getResources().getIdentifier("btn_confirm", "id", activity.getPackageName()))
                .setOnClickListener(new ConfirmClickListener(this));
        this.findViewById(activity.getResources().getIdentifier("btn_close", "id", activity.getPackageName()))
                .setOnClickListener(new DismissClickListener(this));
        View payButton = this.findViewById(activity.getResources().getIdentifier("btn_pay", "id", activity.getPackageName()));
        View exitButton = this.findViewById(activity.getResources().getIdentifier("btn_exit", "id", activity.getPackageName()));
        // The secondary dialog is shown when direct pay is off, so it has no pay button.
        if (secondary) {
            payButton.setVisibility(View.GONE);
            exitButton.setOnClickListener(new DialogExitListener(this));
        } else {
            payButton.setOnClickListener(new PayClickListener(this));
            exitButton.setOnClickListener(new AppExitListener(this));
        }
    }

    /**
     * Prepaid-card flow, off the UI thread: the order page answers "SUCCESS ... <purchase id>",
     * the billing page is called with that id, and the check page answers with a success code
     * only once the purchase is paid. Paid goes back to the game; unpaid keeps the dialog and
     * says so.
     */
    static void confirmPayment() {
        new Thread() {
            @Override
            public void run() {
                HttpFetcher fetcher = new HttpFetcher();
                fetcher.requestUrl = paymentUrlBuilder.buildShenzhouOrderUrl();
                String purchaseId = PaymentUrlBuilder.parseSuccessCode(fetcher.fetchContent());
                String checkCode = "";
                if (!purchaseId.equals("")) {
                    fetcher.requestUrl = paymentUrlBuilder.buildShenzhouBillingUrl(purchaseId);
                    fetcher.fetchContent();
                    fetcher.requestUrl = paymentUrlBuilder.buildShenzhouCheckUrl(purchaseId);
                    checkCode = PaymentUrlBuilder.parseSuccessCode(fetcher.fetchContent());
                }
                final boolean paid = !checkCode.equals("");
                g_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (paid) {
                            MulBilling.dismissDialog(true);
                            g_activity.finish();
                        } else {
                            Toast.makeText(g_activity, g_activity.getResources().getIdentifier("cn_billing_card_unpaid", "string",
                                    g_activity.getPackageName()), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }.start();
    }
}
