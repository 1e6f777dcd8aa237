/*
 * Reacts to a card-type spinner pick by storing the index in PayDialog.cardTypeIndex, loading the
 * matching price string array, and rebuilding PayDialog.priceSpinner's adapter from it, so the
 * price list follows the chosen type. CardPriceSelectListener later reads the same index to
 * resolve the selected price.
 */
package com.gl.mul.billing;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

final class CardTypeSelectListener implements AdapterView.OnItemSelectedListener {
    CardTypeSelectListener(PayDialog payDialog) {
    }

    @Override
    public final void onItemSelected(AdapterView<?> spinner, View view, int index, long id) {
        PayDialog.cardTypeIndex = String.valueOf(index);
        // Indices 0, 1 and 2 each select their own price array; anything else reuses
        // cardPriceCMCC.
        switch (index) {
        case 0:
            PayDialog.priceValues = PayDialog.g_activity.getResources()
                    .getStringArray(PayDialog.g_activity.getResources().getIdentifier("cardPriceCMCC", "array", PayDialog.g_activity.getPackageName()));
            break;
        case 1:
            PayDialog.priceValues = PayDialog.g_activity.getResources()
                    .getStringArray(PayDialog.g_activity.getResources().getIdentifier("cardPriceUnicom", "array", PayDialog.g_activity.getPackageName()));
            break;
        case 2:
            PayDialog.priceValues = PayDialog.g_activity.getResources().getStringArray(
                            PayDialog.g_activity.getResources().getIdentifier("cardPriceTelecom", "array", PayDialog.g_activity
                                            .getPackageName()));
            break;
        default:
            PayDialog.priceValues = PayDialog.g_activity.getResources().getStringArray(
                            PayDialog.g_activity.getResources().getIdentifier("cardPriceCMCC", "array", PayDialog.g_activity.getPackageName()));
            break;
        }
        // Entries are appended to PayDialog.priceList without clearing it first, so each selection
        // adds the new array's entries after the earlier ones.
        for (int i = 0; i < PayDialog.priceValues.length; i++) {
            PayDialog.priceList.add(PayDialog.priceValues[i]);
        }
        // The adapter is built from priceValues, not priceList, so the spinner shows only the
        // prices of the type just chosen.
        PayDialog.priceAdapter = new ArrayAdapter<String>(PayDialog.g_activity,
                        android.R.layout.simple_spinner_item, PayDialog.priceValues);
        PayDialog.priceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        PayDialog.priceSpinner.setAdapter(PayDialog.priceAdapter);
    }

    @Override
    public final void onNothingSelected(AdapterView spinner) {
    }

}
