// Stand-in for the China Telecom Egame SMS payment SDK, which can't be had here: the listener the game implements.
package cn.egame.terminal.smspay;

public interface EgamePayListener
{
    void payCancel(String alias);

    void payFailed(String alias, int errorCode);

    void paySuccess(String alias);
}
