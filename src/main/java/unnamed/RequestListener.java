/*
 * Single-method callback that ApiClient fires once a request has been sent, and that HelloRequest
 * uses as its deferred call.
 */
package unnamed;

public interface RequestListener {

    Object invoke();
}
