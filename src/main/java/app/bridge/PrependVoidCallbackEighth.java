/*
 * The Void cast accepts only null, after which null is prepended to results and the list goes to
 * result.a. Errors go through Messages.wrapError.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependVoidCallbackEighth implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependVoidCallbackEighth(ArrayList<Object> results, r7.a_2.e_2 result) {
    this.results = results;
    this.result = result;
  }

  @Override
  public void onFailure(Throwable error) {
    result.a(Messages.wrapError(error));
  }

  public void prependResult(Void r) {
    // Null is inserted whatever r holds.
    results.add(0, null);
    result.a(results);
  }

  @Override
  public void success(Object r) {
    prependResult((Void) r);
  }
}
