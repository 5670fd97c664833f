/*
 * Success inserts null ahead of the existing results and passes the list to result.a. Failure
 * passes the value from Messages.wrapError(error).
 */
package app.bridge;

import java.util.ArrayList;

public class PrependVoidCallbackSecond implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependVoidCallbackSecond(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(Void r) {
    // A null placeholder is always added, since r can only be null.
    results.add(0, null);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    prependResult((Void) r);
  }
}
