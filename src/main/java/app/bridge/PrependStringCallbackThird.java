/*
 * Success puts the String reply first in the shared results list and passes that list to result.a.
 * Failure passes Messages.wrapError(error) instead.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependStringCallbackThird implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependStringCallbackThird(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(String r) {
    results.add(0, r);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    // A non-null reply that isn't a String throws ClassCastException.
    prependResult((String) r);
  }
}
