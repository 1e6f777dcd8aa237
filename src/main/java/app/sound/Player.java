/*
 * Playback contract: setup calls, start/stop, looping type, state query, close.
 */
package app.sound;

public interface Player
{
    void close();

    int  getState ();
    void setLooping ( int type );

    void realize2 ();
    void prefetch2 ();
    void start   ();
    void stop    ();
}
