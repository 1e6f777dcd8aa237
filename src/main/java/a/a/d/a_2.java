package a.a.d;

import platform.base.app.AppBase;

/** The S800x480 build's name for AppBase: ah() on start, ai() on pause. */
public abstract class a_2 extends AppBase
{
    public abstract void ah();

    public abstract void ai();

    public void onAppStart()
    {
        ah();
    }

    public void onAppPause()
    {
        ai();
    }
}
