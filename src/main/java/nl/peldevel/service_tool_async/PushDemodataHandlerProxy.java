package nl.peldevel.service_tool_async;

/**
 * Wraps a native demo data request handler whose onPushDemodata calls are passed to this Java object. swigCPtr holds the
 * native address, and swigCMemOwn says whether this object must free it.
 */
public class PushDemodataHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected PushDemodataHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PushDemodataHandlerProxy obj) {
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
        ServiceToolLibJNI.delete_PushDemodataHandlerProxy(swigCPtr);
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
    ServiceToolLibJNI.PushDemodataHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.PushDemodataHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public PushDemodataHandlerProxy() {
    this(ServiceToolLibJNI.new_PushDemodataHandlerProxy(), true);
    ServiceToolLibJNI.PushDemodataHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onPushDemodata() {
    ServiceToolLibJNI.PushDemodataHandlerProxy_onPushDemodata(swigCPtr, this);
  }

}
