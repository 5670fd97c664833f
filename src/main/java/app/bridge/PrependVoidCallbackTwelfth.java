/*
 * Success casts the reply to Void, which lets only null through, then prepends null to results and
 * passes them to result.a. Failure passes Messages.wrapError(error).
 */
package app.bridge;

import java.util.ArrayList;

public class PrependVoidCallbackTwelfth implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependVoidCallbackTwelfth(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(Void r) {
    // The caller's list is changed directly.
    results.add(0, null);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    prependResult((Void) r);
  }
}
