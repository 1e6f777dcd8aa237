package com.gl.mul.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CdKeyDialogsTest {
    private final List<String> keys = new ArrayList<String>();
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the key dialog as the online session does, types the key and taps OK. */
    private CdKeyInputDialog enter(String key) {
        CdKeyInputDialog dialog = new CdKeyInputDialog(game, keys::add);
        dialog.show();
        ((EditText) dialog.findViewById(id("txt_input"))).setText(key);
        dialog.findViewById(id("btn_OK")).performClick();
        return dialog;
    }

    private int id(String name) {
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }

    @Test
    public void typedKeyGoesToTheCallback() {
        CdKeyInputDialog dialog = enter("ABCD-1234");

        assertEquals(List.of("ABCD-1234"), keys);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void emptyKeyIsPassedOnUnchecked() {
        enter("");

        assertEquals(List.of(""), keys);
    }

    @Test
    public void cancelClosesWithoutTheCallback() {
        CdKeyInputDialog dialog = new CdKeyInputDialog(game, keys::add);
        dialog.show();

        dialog.findViewById(id("btn_cancel")).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(keys.isEmpty());
    }

    @Test
    public void exchangeSuccessTapConfirmsTheExchange() {
        ExchangeSuccessDialog dialog = new ExchangeSuccessDialog(game, () -> keys.add("confirmed"));
        dialog.show();

        dialog.findViewById(id("btn_success")).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(List.of("confirmed"), keys);
    }
}
