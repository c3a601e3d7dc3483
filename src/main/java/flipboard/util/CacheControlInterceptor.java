/*
 * Passes each request through unchanged and rewrites the response's Cache-Control header to public
 * with a long max-age, so OkHttp's cache treats stored responses as fresh.
 */
package flipboard.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class CacheControlInterceptor implements Interceptor {
	@Override
	public Response intercept(Interceptor.Chain chain) throws IOException {
		Response response = chain.proceed(chain.request().newBuilder().build());

		int maxAge = 60 * 60 * 24 * 356; // read from cache for 356 days
		return response.newBuilder()
				.header("Cache-Control", "public,max-age=" + maxAge)
				.build();
	}
}
