/*
 * Success casts the reply to List, puts it first in results, and passes results to result.a.
 * Failure passes Messages.wrapError(error).
 */
package app.bridge;

import java.util.ArrayList;
import java.util.List;

public class PrependListCallback implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependListCallback(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(List r) {
    // add(0, r) stores r as one nested element rather than merging its items.
    results.add(0, r);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    prependResult((List) r);
  }
}
