/*
 * On submit, dismisses the cd-key dialog first, then hands the field's current text, which may be
 * empty, to the static CdKeyInputDialog.callback.
 */
package com.gl.mul.billing;

import android.view.View;
import android.widget.EditText;

final class CdKeySubmitListener implements View.OnClickListener {
    private CdKeyInputDialog dialog;
    private final EditText cdKeyInput;

    CdKeySubmitListener(CdKeyInputDialog dialog, EditText cdKeyInput) {
        this.dialog = dialog;
        this.cdKeyInput = cdKeyInput;
    }

    @Override
    public final void onClick(View v) {
        this.dialog.dialogSelf.dismiss();
        CdKeyInputDialog.callback.submitCdKey(this.cdKeyInput.getText().toString());
    }
}
