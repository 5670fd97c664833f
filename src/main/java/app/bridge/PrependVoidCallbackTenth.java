/*
 * Success prepends null to the caller's results list and passes that list to result.a. Errors pass
 * through Messages.wrapError to result.a.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependVoidCallbackTenth implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependVoidCallbackTenth(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(Void r) {
    results.add(0, null);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    // The cast throws ClassCastException unless the reply is null.
    prependResult((Void) r);
  }
}
