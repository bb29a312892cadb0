/*
 * Connects a Java object with a native message report handler for its whole lifetime: the
 * no-argument constructor allocates the native handler, owns it and links it to this object,
 * onMessageReport passes the message to the native function along with the address and this, and
 * delete frees the handler when owned.
 */
package nl.peldevel.service_tool_async;

/**
 * Wraps a native message report handler whose onMessageReport calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class MessageReportHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected MessageReportHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MessageReportHandlerProxy obj) {
    // Null gives address 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_MessageReportHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    // After release, delete and finalize only zero the address, and the native side is told
    // through change_ownership with false.
    swigCMemOwn = false;
    ServiceToolLibJNI.MessageReportHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.MessageReportHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public MessageReportHandlerProxy() {
    this(ServiceToolLibJNI.new_MessageReportHandlerProxy(), true);
    ServiceToolLibJNI.MessageReportHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onMessageReport(String message) {
    ServiceToolLibJNI.MessageReportHandlerProxy_onMessageReport(swigCPtr, this, message);
  }

}
