/*
 * onFailure passes Messages.wrapError(error) to result.a. Success casts the reply to
 * Messages.TokenData, prepends it to results, and passes that list.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependTokenCallbackSecond implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependTokenCallbackSecond(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(Messages.TokenData r) {
    results.add(0, r);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    // A reply of another non-null type throws ClassCastException before results changes.
    prependResult((Messages.TokenData) r);
  }
}
