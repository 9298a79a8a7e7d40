// Stand-in for Trinea's android-common library (not served by any registry): the app only keeps
// a reference to the shared HTTP cache (BaseActivity.httpCache) and never calls it.
package cn.trinea.android.common.service;

public class HttpCache {
}
