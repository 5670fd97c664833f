/*
 * A null success reply becomes a leading null in results, and the list is passed to result.a.
 * Failures pass Messages.wrapError(error) there.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependVoidCallbackThird implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependVoidCallbackThird(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(Void r) {
    // The entries already present shift right by one.
    results.add(0, null);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    prependResult((Void) r);
  }
}
