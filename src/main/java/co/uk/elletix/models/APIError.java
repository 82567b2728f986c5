package co.uk.elletix.models;

import com.google.gson.annotations.Expose;

/**
 * Plain old java object (POJO) for API Error
 *
 */
public class APIError
{

	/**
	 * Gson honours Expose only when built to exclude fields that lack it.
	 */
	@Expose
	public int code;
	@Expose
	public String desc;

}
