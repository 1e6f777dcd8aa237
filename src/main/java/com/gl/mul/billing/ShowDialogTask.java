/*
 * Acts on MulBilling's shared flags: it dismisses the dialog, confirms directly, or shows one of
 * two PayDialogs.
 */
package com.gl.mul.billing;

final class ShowDialogTask implements Runnable {

	@Override
	public final void run() {

		if (MulBilling.debugFlag != 0) {
			MulBilling.dismissDialog(true);
		} else {
			// With s = secondaryDialogFlag and d = directPayFlag, s+d equals s only when d is 0,
			// and equals d only when s is 0, even with int wraparound. So s=0,d=5 confirms
			// directly, s=1,d=0 shows the primary dialog, and s=2,d=3 shows the secondary one
			// without dismissing.
			if (MulBilling.secondaryDialogFlag + MulBilling.directPayFlag == MulBilling.secondaryDialogFlag
					|| MulBilling.secondaryDialogFlag + MulBilling.directPayFlag == MulBilling.directPayFlag) {
				if (MulBilling.secondaryDialogFlag == 0) {
					MulBilling.dismissDialog(true);
					MulBilling.payCallback.launchConfirm(
							MulBilling.g_activity, MulBilling.billingData);
				} else {
					MulBilling.dismissDialog(true);
					MulBilling.primaryDialog = new PayDialog(
							MulBilling.g_activity, MulBilling.billingData,
							true,
							MulBilling.payCallback);
					MulBilling.primaryDialog.show();
				}
			} else {
				MulBilling.secondaryDialog = new PayDialog(
						MulBilling.g_activity, MulBilling.billingData, false,
						MulBilling.payCallback);
				MulBilling.secondaryDialog.show();
			}
		}
	}
}
