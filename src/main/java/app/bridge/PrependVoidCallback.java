/*
 * Success inserts null at index 0 of results and passes the list to result.a. Failure passes
 * Messages.wrapError(error) there.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependVoidCallback implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependVoidCallback(ArrayList<Object> results, r7.a_2.e_2 result) {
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
    // Only a null reply passes the Void cast.
    prependResult((Void) r);
  }
}
