/*
 * Holds an opaque native address with no ownership or cleanup; getCPtr yields 0 for a null object.
 */
package nl.peldevel.service_tool_async;

public class SWIGTYPE_p_f_p_q_const__char__void {
  private transient long swigCPtr;

  protected SWIGTYPE_p_f_p_q_const__char__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_q_const__char__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__char__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
