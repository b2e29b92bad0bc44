/*
 * Contract for turning a CacheRequest into a CacheResponse in a single call.
 */
package app.cache;

import app.request.CacheRequest;
import app.request.CacheResponse;

public interface CacheTransformer {

    public abstract CacheResponse transform(CacheRequest input);
}
