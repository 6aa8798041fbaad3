/*
 * Bundles a JAX-RS response with the request that produced it and a map of multipart form-data
 * body parts, built through the static factory or the constructor.
 */
package CROSS.client;

import CROSS.http.HttpRequest;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;

public class CROSSHttpResponse {
	public final Response response;
	public final HttpRequest request;
	/**
	 * The only field left mutable, so the body-part map can be replaced after construction.
	 */
	public Map<String, FormDataBodyPart> mbp; // Map of Body Parts

	public static CROSSHttpResponse newInstance(Response response, HttpRequest topLevelRequest,
			Map<String, FormDataBodyPart> mbp) {
		return new CROSSHttpResponse(response, topLevelRequest, mbp);
	}

	public CROSSHttpResponse(Response response, HttpRequest req, Map<String, FormDataBodyPart> mbp) {
		this.response = response;
		this.request = req;
		this.mbp = mbp;
	}
}
