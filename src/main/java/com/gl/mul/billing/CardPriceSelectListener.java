/*
 * Records the user's pick in the price spinner into PayDialog's static fields. It chooses the
 * price string array that matches the card type stored in PayDialog.cardTypeIndex, then keeps the
 * first space-separated token of the chosen entry as the selected price.
 */
package com.gl.mul.billing;

import android.view.View;
import android.widget.AdapterView;

final class CardPriceSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * The PayDialog argument is ignored; all the state this listener touches lives in PayDialog
     * statics.
     */
    CardPriceSelectListener(PayDialog payDialog) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> spinner, View view, int index, long id) {
        PayDialog.selectedIndex = index;
        String[] prices;
        // cardTypeIndex is a decimal string written by CardTypeSelectListener, and parseInt throws
        // if it is null or not numeric. Any index other than 0, 1 or 2 falls back to the
        // cardPriceCMCC array.
        switch (Integer.parseInt(PayDialog.cardTypeIndex)) {
        case 0:
            prices = PayDialog.g_activity.getResources()
                    .getStringArray(PayDialog.g_activity.getResources().getIdentifier("cardPriceCMCC", "array", PayDialog.g_activity.getPackageName()));
            break;
        case 1:
            prices = PayDialog.g_activity.getResources()
                    .getStringArray(PayDialog.g_activity.getResources().getIdentifier("cardPriceUnicom", "array", PayDialog.g_activity.getPackageName()));
            break;
        case 2:
            prices = PayDialog.g_activity.getResources().getStringArray(
                            PayDialog.g_activity.getResources().getIdentifier("cardPriceTelecom", "array", PayDialog.g_activity
                                            .getPackageName()));
            break;
        default:
            prices = PayDialog.g_activity.getResources().getStringArray(
                            PayDialog.g_activity.getResources().getIdentifier("cardPriceCMCC", "array", PayDialog.g_activity.getPackageName()));
            break;
        }
        // An entry of "30 units" yields "30". index must lie inside the array, which holds when
        // the spinner's adapter was built from this same array.
        PayDialog.selectedPrice = prices[index].split(" ")[0];
    }

    @Override
    public final void onNothingSelected(AdapterView spinner) {
    }

}
