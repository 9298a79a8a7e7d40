// Stand-in for the update service's client (not served by any registry): what the service
// says about a newer version. The stand-in never reports one, so the app gets none.
package com.umeng.update;

public class UpdateResponse {

	/** The newer version's name, as the app shows it after "v". */
	public String version;
}
