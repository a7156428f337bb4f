/*
 * Downloads the body of a URL over HTTP GET as a byte array. If a 301, 307 or 308 response reaches
 * the handler, it follows the Location header by calling itself again with a hop count. Each
 * getBytes call builds its own client with a retry strategy and closes it once the whole chain has
 * returned. Any other status, a missing Location header or too many hops yields null rather than
 * an exception.
 */
package com.solmeno.transform.http;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.util.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientWrapper {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientWrapper.class);
    /**
     * Compared with the hop count before following a redirect. Hops count from 0 and the test is
     * greater-than, so four redirects are followed and a fifth redirect response yields null.
     */
    private static final int MAX_REDIRECTS = 3;

    /**
     * Number of times contiguous requests can be retried.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    

    public byte[] getBytes(final String url) throws IOException {

        // DefaultHttpRequestRetryStrategy retries up to MAX_RETRY_ATTEMPTS times with a one-second
        // default interval. Try-with-resources closes the client only after every nested redirect
        // request has returned.
        try (final CloseableHttpClient httpclient = HttpClients.custom()
                .setRetryStrategy(new DefaultHttpRequestRetryStrategy(MAX_RETRY_ATTEMPTS, TimeValue.ofSeconds(1L)))
                .build()) {
            return getBytesInternal(httpclient, url);
        }

    }

    private byte[] getBytesInternal(CloseableHttpClient httpclient, final String url) throws IOException {
        return getBytesInternal(httpclient, url, 0);
    }

    /**
     * redirectCount is the number of redirects already followed to reach url.
     */
    private byte[] getBytesInternal(CloseableHttpClient httpclient, final String url, final int redirectCount) throws IOException {
        final HttpGet httpget = new HttpGet(url);

        // Create a custom response handler
        final HttpClientResponseHandler<byte[]> responseHandler = response -> {
                
            final int status = response.getCode();
            switch (status) {
                case HttpStatus.SC_OK:
                    final HttpEntity entity = response.getEntity();
                    // A 200 response without an entity also returns null, so callers cannot tell
                    // it apart from a failure.
                    return entity != null ? IOUtils.toByteArray(entity.getContent()) : null;
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_TEMPORARY_REDIRECT:
                case 308 :
                    //Attempt to redirect. Otherwise, fall through to return 'null'.
                    if(redirectCount > MAX_REDIRECTS)
                    {
                        logger.warn("Url exceeded max_redirect count={} url={}", redirectCount, url);
                        return null;
                    }
                    
                    final Header locationHeader = response.getHeader("Location");
                    if(locationHeader != null) {
                        logger.debug("redirecting to {}", url);
                        // The nested request runs on the same client from inside this handler, and
                        // its bytes become this response's result.
                        return getBytesInternal(httpclient, locationHeader.getValue(), redirectCount + 1);
                    }
                    else
                    {
                        logger.warn("Status code returned redirect directive but no location specified");
                    }
                    //Intentional fall through.
                default:
                    // Every status not handled above ends in null here.
                    return null;
            }
        };
        return httpclient.execute(httpget, responseHandler);

    }
}
