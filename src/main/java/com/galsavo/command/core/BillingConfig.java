package com.galsavo.command.core;

/**
 * The SMS command words of the billing SDK: the command that starts the SMS, the channel code
 * after it and the trailer after the item. The gateway's own words are not in the repo; these
 * placeholders stand in their place.
 */
public final class BillingConfig
{
	private static BillingConfig instance = null;

	private final String command = "00";
	private final String channelCode = "00000000";
	private final String trailerCode = "0";

	public static BillingConfig getInstance() {
		if (instance == null) {
			instance = new BillingConfig();
		}
		return instance;
	}

	public String getCommand() {
		return command;
	}

	public String getChannelCode() {
		return channelCode;
	}

	public String getTrailerCode() {
		return trailerCode;
	}
}
