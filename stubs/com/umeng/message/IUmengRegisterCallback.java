// Stand-in for the push service's client (not served by any registry): the callback that
// PushAgent.enable() hands the device's registration id to.
package com.umeng.message;

public interface IUmengRegisterCallback {

	void onRegistered(String registrationId);
}
