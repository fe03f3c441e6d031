// Stand-in for the ad SDK (an ad service, not rebuilt here): the account types a request can carry.
package com.qq.e.comm.constants;

public enum LoginType {
    Unknow, WeiXin, QQ
}
