/*
 * On each timer run, sets a Bundle with logo set to 1 as the data of the shared
 * MulBilling.telecomMessage and sends that message through telecomHandler.
 */
package com.gl.mul.billing;

import android.os.Bundle;

import java.util.TimerTask;

final class LogoTimerTask extends TimerTask {

	@Override
	public final void run() {
		Bundle b = new Bundle();
		b.putInt("logo", 1);
		MulBilling.telecomMessage.setData(b);
		MulBilling.telecomHandler.sendMessage(MulBilling.telecomMessage);
	}
}
