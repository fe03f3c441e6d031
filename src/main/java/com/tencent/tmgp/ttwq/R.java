package com.tencent.tmgp.ttwq;

public final class R {
	private R() {}
}
