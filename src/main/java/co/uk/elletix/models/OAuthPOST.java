/*
 * JSON body carrying an OAuth provider name and an authorisation code.
 */
package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

public class OAuthPOST {

	@Expose
	public String provider;

	@Expose
	public String code;

}
