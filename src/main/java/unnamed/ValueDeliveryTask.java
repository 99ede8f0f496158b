/*
 * Boxes a stored int and passes it to a ResponseHandler's transform, so the value can be delivered
 * by posting this task.
 */
package unnamed;

public final class ValueDeliveryTask implements Runnable {
    public final ResponseHandler handler;
    public final int value;

    public ValueDeliveryTask(ResponseHandler handler, int value) {
        this.handler = handler;
        this.value = value;
    }

    @Override
    public final void run() {
        this.handler.transform(Integer.valueOf(this.value));
    }
}
