/*
 * Wraps one native status-report handler: the public constructor allocates it, marks it owned and
 * connects it to this object so native reports reach onStatusReport, which subclasses override.
 * delete(), also run from finalize, frees the native object only while this wrapper owns it.
 */
package nl.peldevel.service_tool_async;

public class StatusReportHandlerProxy {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  protected StatusReportHandlerProxy(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StatusReportHandlerProxy obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // Zeroing swigCPtr afterwards makes repeated calls no-ops.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ServiceToolLibJNI.delete_StatusReportHandlerProxy(swigCPtr);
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
    ServiceToolLibJNI.StatusReportHandlerProxy_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ServiceToolLibJNI.StatusReportHandlerProxy_change_ownership(this, swigCPtr, true);
  }

  public StatusReportHandlerProxy() {
    // The pointer and ownership flag must be stored by this() before director_connect reads them.
    this(ServiceToolLibJNI.new_StatusReportHandlerProxy(), true);
    ServiceToolLibJNI.StatusReportHandlerProxy_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void onStatusReport(String message) {
    ServiceToolLibJNI.StatusReportHandlerProxy_onStatusReport(swigCPtr, this, message);
  }

}
