/*
 * Wraps a native response-handler object held as a raw address, and records whether Java owns it
 * so that delete frees it at most once. The public constructor creates the native object and then
 * connects it to this instance. onResponse forwards a string through the native layer along with
 * this object.
 */
package nl.peldevel.service_tool_async;

public class ResponseHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected ResponseHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(ResponseHandlerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * The address is zeroed after the first call, so later calls, including the one from finalize,
   * do nothing; native memory is freed only when owned.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_ResponseHandlerProxy(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    ServiceToolLibJNI.ResponseHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.ResponseHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public ResponseHandlerProxy() {
    this(ServiceToolLibJNI.new_ResponseHandlerProxy(), true);
    ServiceToolLibJNI.ResponseHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onResponse(String response) {
    ServiceToolLibJNI.ResponseHandlerProxy_onResponse(swigCPtr, this, response);
  }

}
