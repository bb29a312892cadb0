/*
 * Callbacks the response handler uses to mark a reply received and wake the queue's waiting
 * consumer.
 */
package nl.peldevel.servicetoolapp.protocol;

public interface StlResponseHandlerListener {
    void receivedResponse();
    void notifyStlConsumer();
}
