// Stand-in for the Alipay payment SDK, which can't be had here: the callback the game implements.
package com.gl.alipay.billing;

public interface AlipayCallBacK
{
    void Alipay_cancel();

    void Alipay_fail();

    void Alipay_success();
}
