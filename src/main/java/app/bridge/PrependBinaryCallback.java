/*
 * Success casts the reply to Messages.BinaryData and hands the results list to result.a. Failure
 * hands Messages.wrapError(error) there instead.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependBinaryCallback implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependBinaryCallback(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(Messages.BinaryData r) {
    // Inserting at index 0 moves every existing entry right by one.
    results.add(0, r);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    prependResult((Messages.BinaryData) r);
  }
}
