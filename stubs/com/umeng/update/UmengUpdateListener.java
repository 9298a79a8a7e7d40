// Stand-in for the update service's client (not served by any registry): the listener that
// receives the answer of UmengUpdateAgent.update() (status 0 = newer version, 1 = none).
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int statusCode, UpdateResponse updateInfo);
}
