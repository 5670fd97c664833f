/*
 * Success prepends null to the shared results list and passes that list to result.a. Failure
 * passes Messages.wrapError(error) to result.a instead.
 */
package app.bridge;

import java.util.ArrayList;

public class PrependVoidCallbackEleventh implements Messages.Reply {
  public final ArrayList<Object> results;
  public final r7.a_2.e_2 result;

  public PrependVoidCallbackEleventh(ArrayList<Object> results, r7.a_2.e_2 result) {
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
    // Any non-null reply throws ClassCastException here.
    prependResult((Void) r);
  }
}
