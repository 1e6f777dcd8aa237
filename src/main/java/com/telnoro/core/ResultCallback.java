package com.telnoro.core;

public abstract interface ResultCallback
{
	public abstract void onResult(int result);
}
