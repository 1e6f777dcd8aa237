package com.telnoro.core;

/** The landscape dialog's buttons: the same duties as the portrait ones. */
final class LandscapePayCallback extends PortraitPayCallback
{
	LandscapePayCallback(SmsBilling smsBilling)
	{
		super(smsBilling);
	}
}
